package com.calvidor.guessmyday;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part in the tests: launches MainActivity and drives its surface and touches. */
final class GameHost
{
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    GameHost()
    {
        // Robolectric's MediaPlayer decodes no file: every sound is a minute long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
    }

    /** Stores settings as an earlier run would have, before the next launch. */
    static void storeSettings(String key1, boolean value1, String key2, boolean value2)
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", Context.MODE_PRIVATE)
                .edit().putBoolean(key1, value1).putBoolean(key2, value2).commit();
    }

    /** The splash fade ends at the first layout, and the game screen comes up. */
    GameHost showGame()
    {
        controller.visible();
        return this;
    }

    DisplaySurfaceView.Display display()
    {
        return (DisplaySurfaceView.Display)((DisplaySurfaceView)Shadow.extract(activity.gameView)).getFakeSurfaceHolder();
    }

    void surfaceCreated()
    {
        for(SurfaceHolder.Callback callback : display().getCallbacks())
        {
            callback.surfaceCreated(display());
        }
    }

    void surfaceDestroyed()
    {
        for(SurfaceHolder.Callback callback : display().getCallbacks())
        {
            callback.surfaceDestroyed(display());
        }
    }

    /** Waits in real time: Robolectric's SystemClock.sleep only moves its own clock. */
    static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Polls the condition, delivering the game's messages, for up to ten seconds. */
    void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what + ", game state " + activity.gameThread.state
                    + ", thread alive " + activity.gameThread.isAlive(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            pause(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y)
    {
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Surface up, the tutorial shown, then dismissed by the first touch. */
    GameHost play()
    {
        showGame();
        surfaceCreated();
        waitFor("the tutorial", () -> activity.gameThread.state == 5);
        touch(MotionEvent.ACTION_DOWN, 1, 1);
        waitFor("play", () -> activity.gameThread.frameCount > 0);
        return this;
    }

    /** A swipe to the right across the upper half of wheel one, released after the given time. */
    void swipe(long millis)
    {
        GameThread game = activity.gameThread;
        // A quarter of wheel one's size, which follows the screen height.
        float quarter = GameThread.screenHeight * 623 / 1024 / 4;
        float y = game.wheelCenterY - quarter;
        touch(MotionEvent.ACTION_MOVE, game.wheelCenterX - quarter, y);
        pause(millis);
        touch(MotionEvent.ACTION_MOVE, game.wheelCenterX + quarter, y);
        touch(MotionEvent.ACTION_UP, game.wheelCenterX + quarter, y);
    }

    /** Spins, taps the Ready button once it lights, and waits for the prediction. */
    void spinToPrediction()
    {
        swipe(400);
        waitFor("the Ready button", () -> activity.gameThread.buttonActive);
        touch(MotionEvent.ACTION_DOWN, GameThread.screenWidth * 458 / 600 + 10, GameThread.screenHeight * 912 / 1024 + 10);
        waitFor("the prediction", () -> activity.predictionText.getText().toString().startsWith("What will happen"));
    }

    /** Ends the game so that no game thread outlives the test. */
    void end()
    {
        if(activity.gameThread != null && activity.gameThread.isAlive())
        {
            activity.gameThread.stopGame();
        }
    }
}
