/*
 * Hosts the game's drawing surface and ties the Android surface lifecycle to the GameThread it
 * creates. The surface callbacks start the thread on first creation and later hold or release its
 * rendering. Touches are passed to the thread. The widget and animation fields stay null until
 * MainActivity.showMainScreen assigns them, and GameHandler uses them to show or hide the menu and
 * texts. randomInt is the shared helper for random picks in the other classes.
 */
package com.calvidor.guessmyday;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.AdView;

class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener
{
    public Animation fadeAnimation;
    /**
     * Replaced by MainActivity's array in showMainScreen, so the animations GameHandler picks from
     * are the ones loaded there.
     */
    public Animation[] scaleAnimations = new Animation[6];
    public TextView loadingText;
    public MainActivity activity;
    public TextView floatingText;
    public Button resumeButton;
    public Button exitButton;
    public TextView predictionText;
    public TextView levelText;
    public Button soundButton;
    public Button musicButton;
    public Button voiceButton;
    public Button vibrateButton;
	public AdView adView;
	GameThread gameThread;
	/**
	 * Guards the one-time Thread.start(), which throws if called a second time on the same thread.
	 */
	private boolean started;

	public GameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		setOnTouchListener(this);
		this.activity = null;

		// The GameHandler is built in this constructor, which runs when the layout is inflated.
		// Its messages are therefore handled on that thread's looper, where the widgets can be
		// changed.
		gameThread = new GameThread(holder, context, new GameHandler(this));
		
		setFocusable(true);
	}

    /**
     * Returns a whole number from 0 to max inclusive. Math.random() is below 1, so for max = 5 the
     * product lies in [0, 6) and truncates to 0 to 5, each about equally likely. For max = 0 it
     * returns 0.
     */
    static int randomInt(int max)
    {
        return (int) (Math.random() * (max + 1));
    }

    public final GameThread getGameThread()
	{
		return gameThread;
	}

    public final void setActivity(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Relies on the button fields set by showMainScreen. Calling it before then meets null fields.
     */
    public final void hideButtons()
    {
        exitButton.setVisibility(View.INVISIBLE);
        voiceButton.setVisibility(View.INVISIBLE);
        soundButton.setVisibility(View.INVISIBLE);
        musicButton.setVisibility(View.INVISIBLE);
        vibrateButton.setVisibility(View.INVISIBLE);
        resumeButton.setVisibility(View.INVISIBLE);
    }

    public final void showButtons()
    {
        exitButton.setVisibility(View.VISIBLE);
        resumeButton.setVisibility(View.VISIBLE);
        voiceButton.setVisibility(View.VISIBLE);
        soundButton.setVisibility(View.VISIBLE);
        musicButton.setVisibility(View.VISIBLE);
        vibrateButton.setVisibility(View.VISIBLE);
    }

    public final void hideLevelText()
    {
        levelText.setVisibility(View.INVISIBLE);
     }

 /**
  * Any error in the thread's touch handling is printed and the touch is reported as consumed, so a
  * failing touch does not propagate out of the listener.
  */
 public boolean onTouch(View v, MotionEvent event)
 {
     try
     {
         return gameThread.handleTouch(event);
     }
     catch(Throwable t)
     {
         t.printStackTrace();
         return true;
     }
 }

 public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
 {
 }

 /**
  * The first creation marks the thread running before starting it and then begins levelling. A
  * surface created again, after surfaceDestroyed, only releases the held rendering. It resumes
  * background music when music is enabled, a track exists and the state is not 10, then marks the
  * thread running.
  */
 public void surfaceCreated(SurfaceHolder holder)
 {
     if(!started)
     {
         started = true;
         gameThread.markRunning();
         gameThread.start();
         gameThread.startLevelling();
     }
     else
     {
         gameThread.releaseRendering();
         if(gameThread.musicEnabled && gameThread.bgMusic != null && gameThread.state != 10)
         {
             gameThread.bgMusic.start();
         }
         gameThread.markRunning();
     }
 }

 /**
  * Pairs with releaseRendering in surfaceCreated, so the thread does not draw while no surface
  * exists.
  */
 public void surfaceDestroyed(SurfaceHolder holder)
 {
     gameThread.holdRendering();
 }

}
