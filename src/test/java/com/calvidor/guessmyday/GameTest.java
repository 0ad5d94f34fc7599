/*
 * Drives the running game end to end under Robolectric. Each test builds a GameHost, which
 * launches MainActivity, feeds it surface callbacks and touches, and polls until the game thread
 * reaches a state or the views change. The display shadow registered in @Config gives the game
 * loop a bitmap canvas and counts its locks and frames, and the tests read these counts to tell
 * whether the loop is drawing. The numeric states the tests wait for belong to the game thread: 5
 * where the tutorial waits, 6 in play, 9 with a prediction shown and 10 under the pause menu.
 * Stored settings are written before the host is built, so they are in place when the activity
 * starts.
 */
package com.calvidor.guessmyday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Without the DisplaySurfaceView shadow the game view's holder would give no canvas, and the frame
 * and lock counts these tests check would not exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplaySurfaceView.class)
public class GameTest
{
    private GameHost host;

    @After
    public void endTheGame()
    {
        // A game thread left running would keep locking the display after the test; end stops it
        // only while it is alive, so a test that already exited passes through.
        host.end();
    }

    /**
     * Checks all six pause-menu buttons together, since the menu shows and hides as one block.
     */
    private static void assertMenuVisibility(MainActivity activity, int visibility)
    {
        for(Button button : new Button[] { activity.resumeButton, activity.soundButton, activity.musicButton,
                activity.voiceButton, activity.vibrateButton, activity.exitButton })
        {
            assertEquals(visibility, button.getVisibility());
        }
    }

    @Test
    public void levellingThenTutorialThenPlayWithBackgroundMusic()
    {
        // Only the splash is dismissed here, and the tutorial is reached by hand rather than
        // through play(), so the frames drawn before it can be counted.
        host = new GameHost().showGame();
        host.surfaceCreated();
        // The thread loads the sounds between setting state 5 and sending its message.
        host.waitFor("the tutorial", () -> host.activity.gameThread.state == 5
                && host.activity.loadingText.getVisibility() == View.INVISIBLE);
        // At least 31 canvases must have been drawn before the tutorial, so the screen before it
        // was rendered for a stretch; at 16 ms per lock that is about half a second.
        assertTrue(host.display().frames >= 31);

        host.touch(MotionEvent.ACTION_DOWN, 1, 1);
        host.waitFor("play", () -> host.activity.gameThread.state == 6);
        MediaPlayer track = host.activity.gameThread.bgMusic;
        // The test waits for the track to play and for its completion listener to be set before it
        // simulates the end of the track.
        host.waitFor("the track", () -> track.isPlaying() && shadowOf(track).getOnCompletionListener() != null);
        // Ending the track must make the game start a different MediaPlayer, not replay the same
        // one, which the next two asserts check.
        shadowOf(track).invokeCompletionListener();
        assertNotSame(track, host.activity.gameThread.bgMusic);
        assertTrue(host.activity.gameThread.bgMusic.isPlaying());
    }

    @Test
    public void spinStopsOnReadyVibratesAndSpeaksThePrediction()
    {
        // Voice is off by default, so it is switched on here together with vibration before the
        // launch reads the settings.
        GameHost.storeSettings("voice", true, "vibrate", true);
        host = new GameHost().play();
        host.spinToPrediction();

        String prediction = host.activity.predictionText.getText().toString();
        assertTrue(prediction, prediction.contains("Watch out for :"));
        // The optional minus sign lets an out-of-range value still match, so it fails the range
        // check below rather than the find.
        Matcher probability = Pattern.compile("Probability : (-?\\d+)%").matcher(prediction);
        assertTrue(prediction, probability.find());
        int percent = Integer.parseInt(probability.group(1));
        assertTrue(prediction, percent >= 0 && percent <= 100);
        // The shadow Vibrator records the length of the last vibration, and the prediction must
        // buzz for 100 ms.
        assertEquals(100, shadowOf((Vibrator)host.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The spoken text must be the whole prediction as displayed.
        assertEquals(prediction, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // The Ready button's sound, the tap's, and the stop's.
        for(int sound : new int[] { R.raw.pushable, R.raw.pushed, R.raw.pushedpushable })
        {
            // The shadow SoundPool remembers every resource played since launch, so neither order
            // nor count is checked.
            assertTrue(shadowOf(host.activity.gameThread.soundPool).wasResourcePlayed(sound));
        }
    }

    @Test
    public void withVibrationAndVoiceOffThePredictionIsOnlyShown()
    {
        // With both off, the same spin must leave the vibrator and the voice untouched.
        GameHost.storeSettings("voice", false, "vibrate", false);
        host = new GameHost().play();
        host.spinToPrediction();

        // Zero means no vibration was ever requested.
        assertEquals(0, shadowOf((Vibrator)host.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The test relies on a TextToSpeech instance existing with voice off; nothing may have
        // been spoken on it.
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void swipeSpeedSetsTheForceAndASpinWithoutReadyEndsWithoutPrediction()
    {
        host = new GameHost().play();
        host.swipe(400);
        // The force is a static field, read off the class; a 400 ms swipe across half of wheel one
        // gives 3.5.
        assertEquals(3.5, GameThread.force, 0);
        host.waitFor("the spin's end", () -> !host.activity.gameThread.spinning);
        // Without a tap on Ready the spin ends back in play, with no prediction text.
        assertEquals(6, host.activity.gameThread.state);
        assertEquals("", host.activity.predictionText.getText().toString());

        host.swipe(0);
        // With no pause the same swipe distance gives ten times the force, 35.
        assertEquals(35, GameThread.force, 0);
    }

    @Test
    public void aReleasedSwipeFloatsAnOutcomeWithAScaleAnimation()
    {
        host = new GameHost().play();
        host.swipe(400);
        host.waitFor("the floating text", () -> host.activity.floatingText.getVisibility() == View.VISIBLE);

        GameThread game = host.activity.gameThread;
        // The shown outcome must come from one of the three lists (positive, negative or neutral),
        // so the lists are merged to check membership.
        List<String> outcomes = new ArrayList<>(Arrays.asList(game.positiveOutcomes));
        outcomes.addAll(Arrays.asList(game.negativeOutcomes));
        outcomes.addAll(Arrays.asList(game.neutralOutcomes));
        assertTrue(outcomes.contains(host.activity.floatingText.getText().toString()));
        // Its animation must be one of the activity's prebuilt scale animations.
        assertTrue(Arrays.asList(host.activity.scaleAnimations).contains(host.activity.floatingText.getAnimation()));
    }

    @Test
    public void aTouchLeavesTheResultAndAMoveOutsideTheWheelClearsThePrediction()
    {
        host = new GameHost().play();
        host.spinToPrediction();
        // After the tap on Ready the game sits in state 9 with the prediction shown.
        assertEquals(9, host.activity.gameThread.state);

        // A touch down takes the game from the result back to play and clears the text.
        host.touch(MotionEvent.ACTION_DOWN, 1, 1);
        host.waitFor("the prediction cleared", () -> host.activity.predictionText.getText().length() == 0);
        assertEquals(6, host.activity.gameThread.state);

        // The text is set by hand because the previous step already emptied it, so only the move
        // below can clear it.
        host.activity.predictionText.setText("What will happen");
        // A move at the bottom-left corner lies outside the wheel and must clear a prediction even
        // during play.
        host.touch(MotionEvent.ACTION_MOVE, 1, GameThread.screenHeight - 1);
        host.waitFor("the prediction cleared", () -> host.activity.predictionText.getText().length() == 0);
    }

    @Test
    public void backAndMenuPauseWhileTheLoopRunsAndBackOrResumeReturnsToPlay()
    {
        host = new GameHost().play();
        MainActivity activity = host.activity;
        // The track must be playing first, so that the silence checked after the pause is a real
        // change.
        host.waitFor("the track", () -> activity.gameThread.bgMusic.isPlaying());

        // Back during play opens the pause menu (state 10), hides the prediction and pauses the
        // music.
        activity.onBackPressed();
        host.waitFor("the pause menu", () -> activity.exitButton.getVisibility() == View.VISIBLE);
        assertEquals(10, activity.gameThread.state);
        assertMenuVisibility(activity, View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.predictionText.getVisibility());
        assertFalse(activity.gameThread.bgMusic.isPlaying());
        // The loop keeps drawing while paused, so the frame count taken here must grow by more
        // than five.
        int frames = host.display().frames;
        host.waitFor("paused frames", () -> host.display().frames > frames + 5);

        // A second back closes the menu and returns to play.
        activity.onBackPressed();
        host.waitFor("play", () -> activity.exitButton.getVisibility() == View.INVISIBLE);
        assertEquals(6, activity.gameThread.state);
        assertMenuVisibility(activity, View.INVISIBLE);

        // The Menu key must be consumed, and it opens the same menu.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        host.waitFor("the pause menu", () -> activity.resumeButton.getVisibility() == View.VISIBLE);
        // Resume takes effect on the main thread at once, so state, menu and music are checked
        // with no wait.
        activity.resumeButton.performClick();
        assertEquals(6, activity.gameThread.state);
        assertMenuVisibility(activity, View.INVISIBLE);
        assertTrue(activity.gameThread.bgMusic.isPlaying());
    }

    @Test
    public void eachSettingButtonFlipsItsLabelStoredValueAndGameFlag()
    {
        // Only the game screen is needed, because the flags are read from the game thread, which
        // exists before any surface.
        host = new GameHost().showGame();
        MainActivity activity = host.activity;
        GameThread game = activity.gameThread;
        Button[] buttons = { activity.soundButton, activity.musicButton, activity.voiceButton, activity.vibrateButton };
        String[] keys = { "sound", "music", "voice", "vibrate" };
        String[] labels = { "Sound", "Music", "Voice", "Vibration" };
        // These are the defaults when nothing is stored, and voice is the only one off; they also
        // serve as the getBoolean fallback.
        boolean[] defaults = { true, true, false, true };
        for(int i = 0; i < buttons.length; i++)
        {
            // One click flips each button from its default, so the expected value is the opposite.
            buttons[i].performClick();
            boolean on = !defaults[i];
            assertEquals(labels[i] + (on ? " on" : " off"), buttons[i].getText().toString());
            assertEquals(on, activity.getSharedPreferences("GameSettings", Context.MODE_PRIVATE).getBoolean(keys[i], defaults[i]));
            // The flags are read afresh on each pass, since booleans are copied when the array is
            // built.
            boolean[] flags = { game.soundEnabled, game.musicEnabled, game.speechEnabled, game.vibrationEnabled };
            assertEquals(labels[i], on, flags[i]);
        }
    }

    @Test
    public void exitEndsTheGameThreadAndFinishes()
    {
        host = new GameHost().play();
        host.activity.onBackPressed();
        host.waitFor("the pause menu", () -> host.activity.exitButton.getVisibility() == View.VISIBLE);
        // Right after the click the thread must already be dead, the music released to null and
        // speech shut down, so exit ends the thread before it returns.
        host.activity.exitButton.performClick();
        assertFalse(host.activity.gameThread.isAlive());
        assertNull(host.activity.gameThread.bgMusic);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void homePausesMusicAndANewSurfaceResumesRenderingAndMusic()
    {
        host = new GameHost().play();
        GameThread game = host.activity.gameThread;
        host.waitFor("the track", () -> game.bgMusic.isPlaying());

        // Leaving for the home screen pauses the music at once, before any surface change.
        host.activity.onUserLeaveHint();
        assertFalse(game.bgMusic.isPlaying());
        // The surface goes before its callback comes, so the lock gives no canvas for a while.
        host.display().valid = false;
        int locks = host.display().locks;
        // Three more locks show that the loop keeps trying, and survives, while the lock gives no
        // canvas.
        host.waitFor("locks without a canvas", () -> host.display().locks > locks + 2);
        // Only now does the callback come, after the surface has already gone.
        host.surfaceDestroyed();
        // The 100 ms let a frame already under way finish; after that no canvas may be drawn for
        // 200 ms.
        GameHost.pause(100);
        int frames = host.display().frames;
        GameHost.pause(200);
        assertEquals(frames, host.display().frames);

        // The surface is made valid before its callback, the order in which a surface comes back.
        host.display().valid = true;
        host.surfaceCreated();
        // Rendering and the track must both resume with the new surface, with no other call from
        // the test.
        host.waitFor("rendering", () -> host.display().frames > frames + 5);
        assertTrue(game.bgMusic.isPlaying());
    }
}
