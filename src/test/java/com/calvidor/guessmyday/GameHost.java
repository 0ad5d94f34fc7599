package com.calvidor.guessmyday;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part in the tests: launches MainActivity. */
final class GameHost
{
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    GameHost()
    {
        // Robolectric's MediaPlayer decodes no file: every sound is one second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
    }

    /** The splash fade ends at the first layout, and the game screen comes up. */
    GameHost showGame()
    {
        controller.visible();
        return this;
    }
}
