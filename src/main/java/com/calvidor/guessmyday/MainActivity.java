/*
 * Drives the app's screens and settings. onCreate shows a splash layout, may play a logo sound,
 * and starts a long fade whose SplashListener calls showMainScreen. That method inflates the game
 * layout, styles the buttons and texts, and hands them, the settings and the animations to
 * GameView and its GameThread. Settings are four booleans in the GameSettings preferences,
 * mirrored in settingFlags. Each setting button flips the stored value, reloads the flags and
 * passes them to the game thread. gameThread stays null until the main screen is built, and back,
 * leave and restart handling branch on that.
 */
package com.calvidor.guessmyday;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

 public class MainActivity extends Activity implements View.OnClickListener
 {
     Button resumeButton;
     Button exitButton;
     Button soundButton;
     Button musicButton;
     Button voiceButton;
     Button vibrateButton;
     TextView predictionText;
     TextView levelText;
     TextView loadingText;
     TextView floatingText;
     AdView adView;
     public Animation[] scaleAnimations = new Animation[6];
     public   Animation fadeAnimation;
     GameThread gameThread;
     MediaPlayer mediaPlayer;
     public int screenWidth;
     public int screenHeight;
     /**
      * Static but set through an instance in showMainScreen. Buttons and texts styled before that
      * would get a null typeface.
      */
     public static Typeface gameFont;
     public int state = 0;
     GameView gameView;
     /**
      * Index 0 is sound, 1 music, 2 voice and 3 vibrate, filled only by loadSettings.
      */
     boolean[] settingFlags = new boolean[4];


     /**
      * Sizes come from onCreate's metrics using integer division. With a height of 800, the text
      * size is 800 / 35 = 22; with a width of 480, the width is 480 / 1.6 = 300 px. The touch
      * listener gives press colours, and clicks go to onClick.
      */
     private void styleButton(Button button)
     {
         button.setTextSize(screenHeight / 35);
         button.setTextColor(0xffffe4e1);
         button.setWidth((int)(screenWidth / 1.6));
         button.setTypeface(gameFont);
         button.setOnTouchListener(new TouchColorListener());
         button.setOnClickListener(this);
     }

     /**
      * Widths above 320 divide by 17, for example 480 / 17 = 28. Otherwise they divide by 14, for
      * example 320 / 14 = 22.
      */
     private void styleText(TextView text)
     {
         text.setTypeface(gameFont);
         if(screenWidth > 320)
         {
             text.setTextSize(screenWidth / 17);
         }
         else
         {
             text.setTextSize(screenWidth / 14);
         }
     }

     // Sets up the main game screen once the splash animation has ended.
     static void showMainScreen(MainActivity activity)
     {
        // Must come first, because the findViewById lookups below search this layout and the
        // splash views are gone after it.
        activity.setContentView(R.layout.main);

        activity.gameFont = Typeface.createFromAsset(activity.getAssets(), "data/fonts/divination.ttf");
        // Releases the splash logo player. Setting it to null makes the later null checks in
        // onBackPressed, onClick and onUserLeaveHint skip it.
        if(activity.mediaPlayer != null)
        {
        	activity.mediaPlayer.stop();
        	activity.mediaPlayer.release();
        	activity.mediaPlayer = null;
        }
        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        // This pair goes only to GameThread.setScreenSize. The styling helpers use screenWidth and
        // screenHeight from onCreate's metrics instead.
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        activity.resumeButton = (Button)activity.findViewById(R.id.buttonresume);
        activity.resumeButton.setText("Resume");
        activity.styleButton(activity.resumeButton);
        // The menu buttons start hidden and are shown only when GameHandler gets STATE_PAUSED.
        activity.resumeButton.setVisibility(View.INVISIBLE);
        activity.exitButton = (Button)activity.findViewById(R.id.buttonexit);
        activity.exitButton.setText("Exit");
        activity.styleButton(activity.exitButton);
        activity.exitButton.setVisibility(View.INVISIBLE);
        activity.soundButton = (Button)activity.findViewById(R.id.buttonsound);
        // settingFlags were already read by playMusic during onCreate, so these labels match the
        // stored settings.
        activity.soundButton.setText(activity.settingFlags[0] ? "Sound on" : "Sound off");
        activity.styleButton(activity.soundButton);
        activity.soundButton.setVisibility(View.INVISIBLE);
        activity.musicButton = (Button)activity.findViewById(R.id.buttonmusic);
        activity.musicButton.setText(activity.settingFlags[1] ? "Music on" : "Music off");
        activity.styleButton(activity.musicButton);
        activity.musicButton.setVisibility(View.INVISIBLE);
        activity.voiceButton = (Button)activity.findViewById(R.id.buttonvoice);
        activity.voiceButton.setText(activity.settingFlags[2] ? "Voice on" : "Voice off");
        activity.styleButton(activity.voiceButton);
        activity.voiceButton.setVisibility(View.INVISIBLE);
        activity.vibrateButton = (Button)activity.findViewById(R.id.buttonvibrate);
        activity.vibrateButton.setText(activity.settingFlags[3] ? "Vibration on" : "Vibration off");
        activity.styleButton(activity.vibrateButton);
        activity.vibrateButton.setVisibility(View.INVISIBLE);
        activity.gameView = (GameView)activity.findViewById(R.id.game);
        activity.adView = (AdView)activity.findViewById(R.id.adViewMain);
        activity.floatingText = (TextView)activity.findViewById(R.id.floatingtext);
        activity.loadingText = (TextView)activity.findViewById(R.id.loading);
        activity.styleText(activity.loadingText);
        activity.loadingText.setVisibility(View.VISIBLE);
        activity.levelText = (TextView)activity.findViewById(R.id.textlevel);
        activity.styleText(activity.levelText);
        activity.levelText.setVisibility(View.INVISIBLE);
        activity.predictionText = (TextView)activity.findViewById(R.id.textprediction);
        activity.styleText(activity.predictionText);
        activity.predictionText.setVisibility(View.VISIBLE);
        activity.floatingText = (TextView)activity.findViewById(R.id.floatingtext);
        activity.styleText(activity.floatingText);
        activity.floatingText.setVisibility(View.INVISIBLE);
        // The thread already exists, because GameView created it in its constructor while the
        // layout was inflated.
        activity.gameThread = activity.gameView.getGameThread();
        activity.gameThread.setActivity(activity);
        activity.gameThread.setGameView(activity.gameView);
        
        activity.loadSettings();
        // settingFlags is reloaded just before, so the thread starts with the stored values.
        activity.gameThread.applySettings(activity.settingFlags);        
        GameThread.setScreenSize(width, height);
        activity.gameView.setActivity(activity);
        // GameView's hideButtons and showButtons use these references, so they must be copied
        // before GameHandler handles a state message.
        activity.gameView.exitButton = activity.exitButton;
        activity.gameView.soundButton = activity.soundButton;
        activity.gameView.musicButton = activity.musicButton;
        activity.gameView.voiceButton = activity.voiceButton;
        activity.gameView.vibrateButton = activity.vibrateButton;
        activity.gameView.resumeButton = activity.resumeButton;
        activity.gameView.predictionText = activity.predictionText;
        activity.gameView.levelText = activity.levelText;
        activity.gameView.loadingText = activity.loadingText;
        activity.gameView.floatingText = activity.floatingText;
        activity.gameView.predictionText = activity.predictionText;
        activity.gameView.adView = activity.adView;
        // The splash's fade_long animation held in fadeAnimation is replaced here by the short
        // fade used for predictions.
        activity.fadeAnimation = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.fade);
        activity.scaleAnimations[0] = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.scale_center);
        activity.scaleAnimations[1] = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.scale_top_left);
        activity.scaleAnimations[2] = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.scale_top_right);
        activity.scaleAnimations[3] = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.scale_bottom_left);
        activity.scaleAnimations[4] = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.scale_bottom_right);
        activity.scaleAnimations[5] = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.scale_center);
        activity.gameView.fadeAnimation = activity.fadeAnimation;
        // This replaces GameView's own six-slot array with the loaded one, so GameHandler draws
        // from these animations.
        activity.gameView.scaleAnimations = activity.scaleAnimations;
     }

     /** Called when the activity is first created. */
     public void onCreate(Bundle savedInstanceState)
     {
         // requestWindowFeature must run before any setContentView, so the window setup comes
         // first.
         super.onCreate(savedInstanceState);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

         DisplayMetrics metrics = new DisplayMetrics();
         ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
         Log.e("Guess My Day", "Metric: density " + metrics.density);
         Log.e("Guess My Day", "Metric: densityDpi "    + metrics.densityDpi);
         Log.e("Guess My Day", "Metric: scaledDensity "    + metrics.scaledDensity);
         Log.e("Guess My Day", "Metric: heightPixels " + metrics.heightPixels);
         // Stored for styleButton and styleText, which run later in showMainScreen.
         screenHeight = metrics.heightPixels;
         Log.e("Guess My Day", "Metric: widthPixels " + metrics.widthPixels);
         screenWidth = metrics.widthPixels;
         Log.e("Guess My Day", "Metric: density " + metrics.xdpi);
         Log.e("Guess My Day", "Metric: density " + metrics.ydpi);

         setContentView(R.layout.splash);
         // The logo sound plays once (looping false), and only when the music setting is on.
         // create returns null if the resource cannot be prepared, which playMusic checks.
         mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.logo);
         playMusic(false);
         fadeAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_long);
         // When the fade ends, SplashListener builds the main screen.
         fadeAnimation.setAnimationListener(new SplashListener(this));
         findViewById(R.id.splashlayout).startAnimation(fadeAnimation);
     }

     /**
      * Rereads the preferences first, so the music flag is current even before the main screen
      * exists.
      */
     private void playMusic(final Boolean looping)
     {
    	 loadSettings();
    	 if(settingFlags[1] && mediaPlayer != null)
    	 {
    	     mediaPlayer.setLooping(looping);
    	     mediaPlayer.start();
    	 }
     }
     
     private void updateButtonLabels()
     {
    	 soundButton.setText(settingFlags[0] ? "Sound on": "Sound off");
    	 musicButton.setText(settingFlags[1] ? "Music on" : "Music off");
    	 voiceButton.setText(settingFlags[2] ? "Voice on" : "Voice off");
    	 vibrateButton.setText(settingFlags[3] ? "Vibration on" : "Vibration off");
     }

     /**
      * Defaults apply when a key was never written: sound on, music on, voice off, vibrate on.
      */
     final void loadSettings()
     {
         SharedPreferences preferences = getSharedPreferences("GameSettings", MODE_PRIVATE);
         settingFlags[0] = preferences.getBoolean("sound", true);
         settingFlags[1] = preferences.getBoolean("music", true);
         settingFlags[2] = preferences.getBoolean("voice", false);
         settingFlags[3] = preferences.getBoolean("vibrate", true);
     }

     public final void flushPreferences()
     {
         getSharedPreferences("GameSettings", MODE_PRIVATE).edit().commit();
     }

     /**
      * During play this only toggles pause. While gameThread is still null, on the splash, back
      * stops the logo sound, shows a farewell toast and finishes.
      */
     public void onBackPressed()
     {
         if(gameThread != null)
         {
             gameThread.togglePause();
         }
         if(gameThread == null)
         {
             if(mediaPlayer != null)
             {
                 mediaPlayer.stop();
                 mediaPlayer.release();
                 mediaPlayer = null;
             }
             // Math.random() * 5 lies in [0, 5), so 1 + that truncates to 1 to 5. Every case is
             // reachable with about a one-in-five chance.
             switch((int)(1.0 + Math.random() * 5D))
             {
             case 1:
                 Toast.makeText(this, "Enjoy again next time.", Toast.LENGTH_LONG).show();
                 break;

             case 2:
                 Toast.makeText(this, "Do not ask too much...", Toast.LENGTH_LONG).show();
                 break;

             case 3:
                 Toast.makeText(this, "Goodbye...", Toast.LENGTH_LONG).show();
                 break;

             case 4:
                 Toast.makeText(this, "Asking too much can be bad...", Toast.LENGTH_LONG).show();
                 break;

             case 5:
                 Toast.makeText(this, "Clean your karma with Ads.", Toast.LENGTH_LONG).show();
                 break;
             }
             finish();
         }
     }

     /**
      * Each setting case writes the inverse of the current flag, commits it and reloads, so
      * settingFlags matches what was saved before the labels and thread are updated. For example,
      * music true writes false, the reload gives false, and the player stops.
      */
     public void onClick(View v)
     {
         SharedPreferences preferences = getSharedPreferences("GameSettings", MODE_PRIVATE);
         SharedPreferences.Editor editor = preferences.edit();
         switch(v.getId())
         {
         case R.id.buttonexit:
             if(mediaPlayer != null)
             {
                 mediaPlayer.stop();
                 mediaPlayer.release();
                 mediaPlayer = null;
             }
             if(gameThread != null)
             {
                 // Stops the game thread before finish so it does not keep running after the
                 // activity closes.
                 gameThread.stopGame();
             }
             finish();
             break;

         case R.id.buttonsound:
        	 editor.putBoolean("sound", !settingFlags[0]);
             editor.commit();
             loadSettings();
        	 updateButtonLabels();
        	 if(settingFlags[0])
         	{
         		gameThread.soundEnabled = true;
         	}
         	else
         	{
         		gameThread.soundEnabled = false;
         	}
        	 gameThread.applySettings(settingFlags);
             break;

         case R.id.buttonmusic:
        	 editor.putBoolean("music", !settingFlags[1]);
             editor.commit();
             loadSettings();
        	 updateButtonLabels();
             if(!settingFlags[1] && mediaPlayer != null)
             {
                 // Only the activity's own player is stopped here. The thread's background music
                 // is affected through musicEnabled and applySettings.
                 mediaPlayer.stop();
             }
             if(settingFlags[1])
             {
            	 gameThread.musicEnabled = true;
             }
             else
             {
            	 gameThread.musicEnabled = false;
             }
         	gameThread.applySettings(settingFlags);
             break;

         case R.id.buttonvoice:
        	 editor.putBoolean("voice", !settingFlags[2]);
             editor.commit();
             loadSettings();
         	 updateButtonLabels();
         	if(settingFlags[2])
         	{
         		gameThread.speechEnabled = true;
         	}
         	else
         	{
         		gameThread.speechEnabled = false;
         	}
         	break;

         case R.id.buttonvibrate:
        	 editor.putBoolean("vibrate", !settingFlags[3]);
             editor.commit();
             loadSettings();
        	 updateButtonLabels();
        	 gameThread.applySettings(settingFlags);
        	 if(settingFlags[3])
             {
        		 gameThread.vibrationEnabled = true;
             }
             else
             {
            	 gameThread.vibrationEnabled = false;
             }
        	 break;

         case R.id.buttonresume:
             if(gameThread != null)
             {
                 gameThread.resumeGame();
             }
             gameView.hideButtons();
             // Resuming brings the prediction back after the pause menu hid it.
             gameView.predictionText.setVisibility(View.VISIBLE);
             gameView.requestLayout();
             break;

         }
     }

     /**
      * Called when the user leaves the app, for example with the home key. Before the main screen
      * exists it calls onStop directly; otherwise it pauses the thread's background track. Either
      * way the activity's own player, if any, is paused.
      */
     protected void onUserLeaveHint()
     {
         if(gameThread == null)
         {
             onStop();
         }
         else
         if(gameThread.bgMusic != null)
         {
             gameThread.bgMusic.pause();
         }
         if(mediaPlayer != null)
         {
             mediaPlayer.pause();
         }
     }

     public void onRestart()
     {
         // Looping music restarts only when state is 3 and a player exists, and playMusic still
         // checks the music flag.
         if(state == 3)
         {
             if(mediaPlayer != null)
             {
                 playMusic(true);
             }
         }
         super.onRestart();
     }

     public boolean onKeyDown(int keyCode, KeyEvent event)
     {
         // The menu key toggles pause and is consumed, even on the splash when there is no thread
         // yet. Other keys get the default handling.
         if(keyCode == KeyEvent.KEYCODE_MENU)
         {
             if(gameThread != null)
             {
                 gameThread.togglePause();
             }
             return true;
         } else
         {
             return super.onKeyDown(keyCode, event);
         }
     }


}
