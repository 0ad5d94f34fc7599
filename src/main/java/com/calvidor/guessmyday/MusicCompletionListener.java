/*
 * When a background track finishes, loads another random track through the game thread and starts
 * it, so music plays track after track.
 */
package com.calvidor.guessmyday;

import android.media.MediaPlayer;

final class MusicCompletionListener implements MediaPlayer.OnCompletionListener
{

    MusicCompletionListener(GameThread g)
    {
        game = g;
    }

    public final void onCompletion(MediaPlayer player)
    {
        game.loadRandomMusic();
        game.bgMusic.start();
    }

    final GameThread game;
}
