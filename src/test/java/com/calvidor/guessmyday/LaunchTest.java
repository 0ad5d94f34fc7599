/*
 * Checks the launch path under Robolectric: the splash screen with its logo sound, the switch to
 * the game screen on showGame, and how stored settings set the menu labels and the game's flags.
 * These tests register no display shadow, and none of them creates a surface.
 */
package com.calvidor.guessmyday;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void splashPlaysTheLogoThenTheGameScreenComesUp()
    {
        GameHost host = new GameHost();
        assertNotNull(host.activity.findViewById(R.id.splashlayout));
        // The logo sound plays from creation, before the first layout ends the splash.
        assertTrue(host.activity.mediaPlayer.isPlaying());

        host.showGame();
        MainActivity activity = host.activity;
        // The splash player is released to null once the game screen comes up.
        assertNull(activity.mediaPlayer);
        assertNotNull(activity.gameView);
        assertSame(activity.gameView.getGameThread(), activity.gameThread);
        Button[] menu = { activity.resumeButton, activity.soundButton, activity.musicButton,
                activity.voiceButton, activity.vibrateButton, activity.exitButton };
        // The labels follow the defaults, with voice the only setting off; every menu button
        // starts hidden and shares the one game font instance.
        String[] labels = { "Resume", "Sound on", "Music on", "Voice off", "Vibration on", "Exit" };
        for(int i = 0; i < menu.length; i++)
        {
            assertEquals(labels[i], menu[i].getText().toString());
            assertEquals(View.INVISIBLE, menu[i].getVisibility());
            assertSame(MainActivity.gameFont, menu[i].getTypeface());
        }
        // The loading text stays visible because no surface has been created yet.
        assertEquals(View.VISIBLE, activity.loadingText.getVisibility());
        assertSame(MainActivity.gameFont, activity.loadingText.getTypeface());
    }

    @Test
    public void storedSettingsLabelTheButtonsAndSilenceTheSplash()
    {
        // Two calls are needed since storeSettings takes two pairs, and all four values are
        // written before the activity starts.
        GameHost.storeSettings("sound", false, "music", false);
        GameHost.storeSettings("voice", true, "vibrate", false);
        GameHost host = new GameHost();
        // With sound off the splash player exists but stays silent.
        assertFalse(host.activity.mediaPlayer.isPlaying());

        host.showGame();
        MainActivity activity = host.activity;
        assertEquals("Sound off", activity.soundButton.getText().toString());
        assertEquals("Music off", activity.musicButton.getText().toString());
        assertEquals("Voice on", activity.voiceButton.getText().toString());
        assertEquals("Vibration off", activity.vibrateButton.getText().toString());
        assertFalse(activity.gameThread.soundEnabled || activity.gameThread.musicEnabled
                || activity.gameThread.vibrationEnabled);
        assertTrue(activity.gameThread.speechEnabled);
    }

    @Test
    public void backOnTheSplashSaysGoodbyeAndFinishes()
    {
        GameHost host = new GameHost();
        // Back on the splash shows a toast, finishes the activity and releases the splash player.
        host.activity.onBackPressed();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity.isFinishing());
        assertNull(host.activity.mediaPlayer);
    }
}
