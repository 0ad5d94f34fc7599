/*
 * Runs the render and game loop of a three-wheel fortune spinner on a locked SurfaceHolder canvas,
 * and drives it through a numeric state: 4 levelling, 5 tutorial, 6 play, 9 result, 8 reset, 10
 * paused. Each pass of run locks the canvas and loads bitmaps and media on the first frame. It
 * then advances the state, lets updateWheel move and draw the wheels and the bar, and posts the
 * frame. handleTouch and the frame body both synchronize on surfaceHolder, so touch input never
 * interleaves with a frame. A drag sets spinVelocity, and release turns swipe speed into force,
 * which updateWheel decays frame by frame until the outer wheel stops and state 9 builds a spoken
 * prediction. Results and state names reach the UI through the Handler, and markRunning must
 * precede start while stopGame ends the loop and releases media.
 */
package com.calvidor.guessmyday;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Game Thread.
 */
final class GameThread extends Thread implements
		TextToSpeech.OnInitListener {
	/**
	 * Handle to the surface manager object we interact with
	 */
	private SurfaceHolder surfaceHolder;

	/**
	 * Handle to the application context, used to e.g. fetch Drawables.
	 */
	private Context context;

	/**
	 * Used to store MainActivity for accessing from thread
	 */
	public MainActivity activity;

	/**
	 * Used to store GameView for accessing from thread
	 */
	public GameView gameView;

	/**
	 * Screen size in pixels
	 */
	public static int screenWidth;
	/**
	 * Static and set by setScreenSize before the first frame; every layout number below is a
	 * fraction of a 600 by 1024 reference, e.g. on a 1200 by 2048 screen the button's x is 1200 *
	 * 458 / 600 = 916.
	 */
	public static int screenHeight;

	/**
	 * For pushable button
	 */
	private Rect buttonRect;

	/**
	 * Spin tick counters of the three wheels
	 */
	private double spinTicks1;
	/**
	 * The sign of each tick counter holds the spin direction and its magnitude grows by one each
	 * frame; the wheel's per-frame step is force minus magnitude / 30, so a counter of 0 means the
	 * wheel is idle.
	 */
	private double spinTicks2;
	private double spinTicks3;
	/**
	 * Static peak step in degrees per frame for all three wheels, chosen from swipe speed tiers
	 * 3.5, 10, 25 or 35; resetState returns it to zero.
	 */
	public static double force = 0;

	/**
	 * Images
	 */
	private Bitmap backgroundImage;
	/**
	 * Drawn over the whole screen only in state 5.
	 */
	private Bitmap tutorialImage;
	private Bitmap presentCircleImage;
	private Bitmap presentBorderImage;
	private Bitmap questionManImage;
	
	/**
	 * Each shadow is drawn unrotated and centred on the screen, under its rotating wheel.
	 */
	private Bitmap pentacleOneShadowImage;
	private Bitmap pentacleOneImage;
	private Bitmap pentacleTwoShadowImage;
	private Bitmap pentacleTwoImage;
	private Bitmap pentacleThreeShadowImage;
	private Bitmap pentacleThreeImage;

	/**
	 * Narrow needle that is rotated about its bottom centre while a spin runs; its final angle
	 * feeds the printed probability.
	 */
	private Bitmap barImage;

	/**
	 * The ready image is drawn only while buttonActive, and its size also defines the touch area
	 * in handleTouch.
	 */
	private Bitmap buttonReadyImage;
	private Bitmap buttonNotReadyImage;

	/**
	 * Wheel variables
	 */
	private float angle1, angle2, angle3;
	/**
	 * Rotation pivots, recomputed every frame in updateWheel from each wheel's left, top and size.
	 */
	float centerX1, centerY1;
	float centerX2, centerY2;
	float centerX3, centerY3;
	float barCenterX, barCenterY;
	/**
	 * Fixed at the first frame and used only by handleTouch for the drag hit test.
	 */
	float wheelCenterX, wheelCenterY;

	/**
	 * Straight-line release distance in pixels and that distance per millisecond of the gesture.
	 */
	float swipeDistance;
	float swipeSpeed;
	/**
	 * Frame pacing values; elapsedMillis first holds nanoseconds and is then divided by 1e6.
	 */
	double currentNanoTime;
	double elapsedMillis;

	/**
	 * Set true while the matching tick counter is non-zero and false when its decay runs out.
	 */
	boolean spinning1 = true;
	boolean spinning2 = true;
	boolean spinning3 = true;
	/**
	 * Last 30-degree sector of angle1, 0 to 12, that produced a tick sound; a tick plays only when
	 * the sector changes.
	 */
	private double sectorIndex;
	/**
	 * Degrees; moves 10 per frame and turns back once past 45 or below -45, so it can reach about
	 * 55 either way.
	 */
	private float barAngle;

	/**
	 * Frames spent in state 4; the 31st frame leaves levelling.
	 */
	private long levelFrames;
	/**
	 * Nanosecond timestamp of the last paced frame; startLevelling sets it 5000 ns in the past.
	 */
	private double lastFrameTime;

	/**
	 * Sound pool ids by sound number
	 */
	private HashMap soundIds;
	/**
	 * Counts paced frames in state 6.
	 */
	int frameCount;
	/**
	 * True while the outer wheel is in its button window; cleared by resetState and by pressing
	 * the button.
	 */
	boolean buttonActive = false;
	/**
	 * Set by pressing the ready button; updateWheel then decays the outer wheel twice as fast and
	 * slows the bar.
	 */
	boolean quickSpin = false;

	/**
	 * Built once per result in state 9, capitalised and ended with a full stop.
	 */
	String outcomeText = "";
	String warningText = "";
	/**
	 * Stays true until the first touch in state 5, and after levelling it chooses state 5 over
	 * state 6.
	 */
	boolean showIntro = true;

	/**
	 * Lowercase phrases that state 9 turns into sentences; also one of the three lists used for
	 * floating text on release.
	 */
	String[] positiveOutcomes = { "learning more",
			"being clever for once", "communicating more and renewing your contacts",
			"acting as an example", "being granted with money",
			"organizing your ideas efficiently", "sharing your time between love and affairs",
			"showing determination",
			"giving attention to close relative", "going out from your cave",
			"getting closer to your friends", "solving private problems",
			"taking care of your environment", "improving your environment",
			"promoting interests of beloved ones", "strengthening affection",
			"showing attention to others",
			"displaying your ability", "improving your physical condition",
			"displaying self-command", "erasing debts",
			"finding relaxing moments", "getting your views approved",
			"being aware of family needs", "convincing hierarchy",
			"improving common projects", "increasing income",
			"attending to emotional needs",
			"finding necessary work", "following through on projects",
			"improving your budget", "facing difficulties", "being loyal",
			"handling finances safely", "improving your conditions",
			"being dependable", "trusting your judgment",
			"improving your talents", "handling responsibilities",
			"forgetting about the details",
			"having a real good time", "forgetting past conflicts",
			"making promotion of your plans",
			"brainstorming on new strategies", "accepting responsibilities",
			"sharing your concerns openly", "discovering new potential resources",
			"strengthening cooperation", "serve the community",
			"taking care of your physical condition",
			"getting psychological rest",
			"occupying the job scene", "showing integrity in your plans",
			"educating the subordinates", "preserving harmony",
			"obtaining financial gain", "seeking recognition",
			"spending money for yourself", "facing others' point of view",
			"taking right factual decisions", "displaying goof mood",
			"taking a right decision", "avoiding trap",
			"displaying satisfaction", "keeping distance with minor issue",
			"convincing about your short term goal", "taking care of the beloved",
			"going in the right decision", "finding the righ information",
			"adding value thanks to a decision",
			"doing what you committed to", "recovering from your delays",
			"liaising with an acquaintance",
			"being better known", "teaching better",
			"finding a lost object", "getting a new friend",
			"winning a game", "being more tender",
			"being offered a present", "organizing a meeting",
			"being told a secret", "eating less",
			"receiving a love declaration", "meeting with a valuable person",
			"being in peace with yourself", "meditating on your actions",
			"being more patient with your partner",
			"living a good moment with your family", "getting more security from your partner",
			"finding something rare", "taking your time to understand an issue",
			"having a good idea", "discussing more to clarify a problem",
			"receiving true compliments", "receiving a proposal by mail",
			"getting good news by mail", "saying the truth",
			"discovering the true love","doing the good choice",
			"living a love strike", "being more sexy",
			"obtaining good results to a test"
	};
	/**
	 * Used for the warning line and for floating text, but never for the outcome line.
	 */
	String[] negativeOutcomes = {
			"displaying too much self-confidence", "being possessive",
			"being secretive", "being jealous",
			"becoming depressed", "making risky moves",
			"thinking you are the best", "displaying lack of control",
			"displaying your bad mood", "accepting showdowns with others",
			"being scared by horror", "being ruled by selfish motivations",
			"sticking to a screen", "emphasizing the bad side of things",
			"not getting any rest", "inviting romantic entanglements",
			"being unsympathetic", "mingling with unreliable companions",
			"loosing your self control", "ignoring worthwhile friends",
			"wasting funds", "lying to yourself",
			"making decisions selfishly", "mixing up communications",
			"disclosing views too early", "neglecting your share of duties",
			"failing to be loyal and dependable", "lowering your reputation",
			"inviting trouble with loved ones", "hiding from reality",
			"being affected by business constraints", "refusing the truth",
			"handling finances extravagantly", "stirring up troubles",
			"inviting romantic entanglements", "over-estimating your troubles",
			"thinking in negative terms", "being unproductive",
			"rejecting friendliness", "making harmful affection",
			"being vague", "loosing time with uninteresting people",
			"neglecting your family", "being outlaw",
			"making errors in plans", "not keeping abreast of personal matters",
			"allowing people to waste your time", "allowing people to hurt you",
			"wasting your skills", "revealing secret projects",
			"trusting an acquaintance", "waiting for support",
			"acting in anger", "rejecting responsibilities",
			"feeling superior", "being critical",
			"doubting your skills", "counting on others",
			"being too personal", "judging other quickly",
			"overlooking possible gains", "displaying discontent",
			"lying to hierarchy", "showing overplay",
			"giving a bad impression", "being too arbitrary",
			"injuring yourself physically", "being infected",
			"being cheated", "falling into a trap",
			"being manipulated by subordinate", "accepting a wrong decision",
			"accepting to be wrong", "being trapped by wrong feelings",
			"polishing your look", "taking care of you",
			"preserving from attacks", "not doing your homework",
			"not repairing your mistake", "not being forgiven",
			"regretting the past", "having stomach pains",
			"drinking too much", "eating too much",
			"smoking area", "eating junk food",
			"taking much sugar", "watching TV too much",
			"getting into closed area", "driving too fast",
			"causing an accident", "getting in touch with doctor",
			"breaking-up", "speaking with a liar",
			"being obsessed by one thought", "exchanging with a nasty person",
			"being delayed", "getting nervous",
			"not controlling your stress", "speaking before thinking",
			"doing the wrong choice", "facing unexpected reactions from a relationship",
			"grabbing a work opportunity", "committing yourself in romance",
			"getting problems while travelling", "doing a strong move",
			"shouting out the wrong person", "being insulting",
			"displaying vulgarity", "loosing your self confidence",
			"underestimating a potential enemy" };
	/**
	 * The only list that can feed both the outcome line and the warning line.
	 */
	String[] neutralOutcomes = { "showing an interest in neighbors",
			"thinking in practically", "associating with people",
			"welcoming new practices",
			"staying quiet", "complying with others’ requests",
			"looking for support", "heeding counsel",
			"showing strength", "heeding any views",
			"going along with changes", "developing risky tactics",
			"arguing with important people", "adding acquaintances to your circle",
			"sticking to ideals", "patching up issues",
			"cleaning away life’s debris", "showing initiative",
			"making purchases", "approaching romance optimistically",
			"changing your habits", "trying to keep relationships happy",
			"making ideal plans", "engaging in social activity",
			"allowing partners to spend", "trying to do more than you can",
			"ignoring authority", "arguing over different views",
			"hiding your feelings", "being uncooperative",
			"pursuing your own pleasure", "spending money",
			"making changes", "accepting showdowns",
			"accepting counsel from anybody", "drawing conclusions",
			"travelling for business affairs", "being pragmatic",
			"complying with others’ views", "conserving money",
			"communicating with others", "being temperamental",
			"being unpredictable", "reviewing your priorities",
			"assuming risky decision", "standing back",
			"taking quick decisions", "being impetuous",
			"obeying your feelings", "doing physical efforts",
			"following your instincts", "care about money",
			"communicating much", "saying the truth",
			"trying to face the real issues", "overestimating yourself",
			"laying a bet", "saving money",
			"questioning yourself", "being inventive",
			"being conservative", "postponing a conflict",
			"being cooperative", "getting deep in explanations",
			"playing a role", "forgetting past failures",
			"considering being defeated", "finding an escape",
			"trying to be honest", "lying for a good cause",
			"easing off", "allocating more time to an action",
			"doing exercice", "taking your time",
			"displaying your authority", "facing family issues that will not last",
			"changing your look", "loosing your energy unexpectedly",
			"having a fall" };

	/**
	 * 4 levelling, 5 tutorial, 6 play, 8 reset, 9 result, 10 paused; it starts at 1, which no
	 * branch in run handles.
	 */
	int state = 1;
	boolean spareFlag1 = false;
	int spareCounter1 = 0;
	int spareCounter2 = 0;
	int spareCounter3 = 0;
	/**
	 * Prediction text sent to the Handler; an empty string clears what the UI shows.
	 */
	String messageText = " ";
	Double spareDouble = 0.0;
	int spareInt = 0;
	/**
	 * Boolean fields to keep track of whether we're playing sound yet
	 */
	Boolean musicPlaying = false;
	Boolean spareFlag2 = false;

	/**
	 * One of four tracks picked by loadRandomMusic each time levelling ends.
	 */
	MediaPlayer bgMusic;
	/**
	 * wheelSound is the per-sector tick and wheelLoopSound the continuous spin sound, both created
	 * on the first frame.
	 */
	MediaPlayer wheelSound;
	MediaPlayer wheelLoopSound;
	/**
	 * Recreated each time levelling ends, releasing the previous pool.
	 */
	SoundPool soundPool;
	AudioManager audioManager;

	/**
	 * Target frame time in milliseconds
	 */
	private int frameDelayMillis = 15;
	public int spareInt2 = 0;

	/**
	 * Volume of the sound effects
	 */
	float currentVolume;
	/**
	 * volume is half the music stream's current fraction of its maximum, e.g. 6 of 15 gives 0.4 /
	 * 2 = 0.2.
	 */
	float maxVolume;
	float volume;
	private Random random = new Random();
	/**
	 * Gates the one-time bitmap, volume, sound and speech setup at the top of the first frame.
	 */
	private boolean firstFrame = true;

	/**
	 * Game states
	 */
	private boolean levelStartPending = true;
	/**
	 * Alternates between the play and result states: state 6 consumes true once (reset and
	 * STATE_GAMING), and state 9 consumes false once (builds the result).
	 */
	private boolean levelReady = true;
	/**
	 * Set when pausing and cleared by resumeGame.
	 */
	private boolean resumePending = true;

	/**
	 * Used to signal the thread whether the render loop should keep running.
	 */
	private boolean running = false;

	/**
	 * Set once the game is being stopped.
	 */
	public boolean stopping = false;

	/**
	 * 
	 * Used to display message data
	 */
	public Message outMessage;
	/**
	 * One Bundle reused by most messages, so keys put earlier stay in it; togglePause replaces it
	 * with a fresh one.
	 */
	public Bundle messageData = new Bundle();
    /**
     * Handler used to store a reference to the Views Handler so we can send it
     * messages
     */
    private Handler handler;
    /**
     * Guards renderHeld; run waits on this lock after each posted frame while renderHeld is true.
     */
    private Object renderLock = new Object();
    private boolean renderHeld;

	/**
	 * Lets the button-ready sound play once per spin; resetState sets it back.
	 */
	public boolean firstTickPending = true;

	/**
	 * 
	 * Used to hold prediction string value
	 */
	String predictionText = "";

	/**
	 * 
	 * Used to hold floating string value
	 */
	String floatingText = "";

	/**
	 * positions of pics *
	 */
	private float pentacleOneLeft = -0.02f;
	/**
	 * Fractional start values; the first frame overwrites position and size with pixel values from
	 * the scaled bitmaps.
	 */
	private float pentacleOneTop = 0.234375f;
	private float pentacleOneSize = 1.0383333f;

	/**
	 * The source rect covers the whole bitmap, and the destination rect is rebuilt around the
	 * pivot every frame.
	 */
	private Rect pentacleOneSrcRect = new Rect();
	private Rect pentacleOneDstRect = new Rect();

	private float pentacleTwoLeft = 0.09166667f;
	private float pentacleTwoTop = 0.30078125f;
	private float pentacleTwoSize = 0.8066667f;

	private Rect pentacleTwoSrcRect = new Rect();
	private Rect pentacleTwoDstRect = new Rect();

	private float pentacleThreeLeft = 0.23833333f;
	private float pentacleThreeTop = 0.38476562f;
	private float pentacleThreeSize = 0.51666665f;

	private Rect pentacleThreeSrcRect = new Rect();
	private Rect pentacleThreeDstRect = new Rect();

	private float barLeft;
	private float barTop;
	private float barWidth;
	private float barHeight;

	private Rect barSrcRect = new Rect();
	private Rect barDstRect = new Rect();

	private Paint paint = new Paint();
	/**
	 * Direction of the bar's swing: true adds the step and false subtracts it.
	 */
	private boolean barGrowing = true;
	/**
	 * Shared by every rotation, so each draw calls setRotate or reset before use and clears the
	 * canvas matrix afterwards.
	 */
	private Matrix matrix = new Matrix();

	/**
	 * Latest touch point and drag offsets; drag start (0, 0) means no drag has begun.
	 */
	public float touchX = 0;
	public float touchY = 0;
	public float dragDeltaX = 0;
	public float dragDeltaY = 0;
	public float dragStartY = 0;
	public float dragStartX = 0;
	/**
	 * Horizontal drag distance in pixels since the drag began; passed to updateWheel as spin and
	 * zero when idle.
	 */
	public float spinVelocity = 0f;
	/**
	 * Keeps the unnegated spin so the third wheel turns the same way as the first.
	 */
	public float wheelDelta = 0f;
	public float wheelDeltaSaved = 0f;
	/**
	 * dragging means a finger is turning the wheels, and spinning means a released spin is
	 * decaying.
	 */
	boolean dragging = false;
	boolean spinning = false;
	/**
	 * Wall-clock milliseconds of the drag start, and the gesture length measured on release.
	 */
	double swipeStartTime = 0;
	double swipeDuration = 0;

	// Preferences
	public boolean soundEnabled = true;
	/**
	 * Written by applySettings in the order sound, music, speech, vibration.
	 */
	public boolean musicEnabled = true;
	public boolean vibrationEnabled = true;
	public boolean speechEnabled = true;

	/**
	 * Fetched in the constructor while vibrationEnabled still holds its default true.
	 */
	private Vibrator vibrator;

	// TTS
	private TextToSpeech tts;

	/**
	 * activity and gameView stay null until their setters run; stopGame and state 8 call activity,
	 * so setActivity must come first.
	 */
	public GameThread(SurfaceHolder surfaceHolder, Context context,
			Handler handler) {
		this.surfaceHolder = surfaceHolder;
		this.context = context;
		activity = null;
		gameView = null;
		this.handler = handler;
		if (vibrationEnabled) {
			this.vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}

	}

	/*
	 * Play a sound
	 */
	private void playSound(int which) {
		// soundIds keys 1 to 4 map to SoundPool ids loaded when levelling ends, so this needs a
		// finished level; it plays at priority 1, once, at normal rate.
		if (soundEnabled) {
			soundPool.play((Integer) soundIds.get(which), volume,
					volume, 1, 0, 1f);
		}
	}

	/**
	 * Must run before the first frame, because every bitmap scale and position is derived from
	 * these values.
	 */
	public static void setScreenSize(int screenWidth, int screenHeight) {
		GameThread.screenWidth = screenWidth;
		GameThread.screenHeight = screenHeight;
	}

	private void drawPentacleOne(Canvas c) {
		// The shadow is centred on the screen using its width on both axes, because the scaled
		// shadows are square.
		c.drawBitmap(pentacleOneShadowImage, screenWidth / 2
				- (pentacleOneShadowImage.getWidth() / 2), screenHeight / 2
				- (pentacleOneShadowImage.getWidth() / 2), null);

		// draw pentacle
		matrix.setRotate(angle1, centerX1, centerY1);
		// The destination rect below is drawn through this rotation about the wheel's centre.
		c.setMatrix(matrix);// every change after this will be with matrix
		// Inverse of the centre calculation in updateWheel, so left and top keep their values
		// frame to frame.
		pentacleOneLeft = centerX1 - (pentacleOneSize / 2);
		pentacleOneTop = centerY1 - (pentacleOneSize / 2);

		pentacleOneDstRect.left = (int) pentacleOneLeft;
		pentacleOneDstRect.top = (int) pentacleOneTop;
		pentacleOneDstRect.right = (int) pentacleOneLeft + (int) pentacleOneSize;
		pentacleOneDstRect.bottom = (int) pentacleOneTop + (int) pentacleOneSize;
		c.drawBitmap(pentacleOneImage, pentacleOneSrcRect, pentacleOneDstRect,
				null);
		// Clearing the matrix keeps the shadows and buttons drawn later unrotated.
		c.setMatrix(null);// reset to normal view
		// Sounds play only for a released spin that still has drag velocity.
		if (spinning && spinVelocity != 0) {
			// play wheel sound
			if (soundEnabled == true) {
				if (wheelLoopSound != null) {
					wheelLoopSound.start();
				}
			}
			// tick once each time the wheel enters another 30 degree sector
			if (angle1 > 0 && angle1 < 30) {
				// Positive and negative angles of the same size share an index, e.g. 95 and -95
				// both give sector 3, and moving on to 125 gives 4 and a tick; exactly 0 falls in
				// no band.
				if (sectorIndex != 0) {
					sectorIndex = 0.0;
					playWheelSound();
				}
			}
			if (angle1 >= 30 && angle1 < 60) {
				if (sectorIndex != 1) {
					sectorIndex = 1.0;
					playWheelSound();
				}
			}
			if (angle1 >= 60 && angle1 < 90) {
				if (sectorIndex != 2) {
					sectorIndex = 2.0;
					playWheelSound();
				}
			}
			if (angle1 >= 90 && angle1 < 120) {
				if (sectorIndex != 3) {
					sectorIndex = 3.0;
					playWheelSound();
				}
			}
			if (angle1 >= 120 && angle1 < 150) {
				if (sectorIndex != 4) {
					sectorIndex = 4.0;
					playWheelSound();
				}
			}
			if (angle1 >= 150 && angle1 < 180) {
				if (sectorIndex != 5) {
					sectorIndex = 5.0;
					playWheelSound();
				}
			}
			if (angle1 >= 180 && angle1 < 210) {
				if (sectorIndex != 6) {
					sectorIndex = 6.0;
					playWheelSound();
				}
			}
			if (angle1 >= 210 && angle1 < 240) {
				if (sectorIndex != 7) {
					sectorIndex = 7.0;
					playWheelSound();
				}
			}
			if (angle1 >= 240 && angle1 < 270) {
				if (sectorIndex != 8) {
					sectorIndex = 8.0;
					playWheelSound();
				}
			}
			if (angle1 >= 270 && angle1 < 300) {
				if (sectorIndex != 9) {
					sectorIndex = 9.0;
					playWheelSound();
				}
			}
			if (angle1 >= 300 && angle1 < 330) {
				if (sectorIndex != 10) {
					sectorIndex = 10.0;
					playWheelSound();
				}
			}
			if (angle1 >= 330 && angle1 < 360) {
				if (sectorIndex != 11) {
					sectorIndex = 11.0;
					playWheelSound();
				}
			}
			if (angle1 >= 360) {
				if (sectorIndex != 12) {
					sectorIndex = 12.0;
					playWheelSound();
				}
			}
			if (angle1 < 0 && angle1 > -30) {
				if (sectorIndex != 0) {
					sectorIndex = 0.0;
					playWheelSound();
				}
			}
			if (angle1 <= -30 && angle1 > -60) {
				if (sectorIndex != 1) {
					sectorIndex = 1.0;
					playWheelSound();
				}
			}
			if (angle1 <= -60 && angle1 > -90) {
				if (sectorIndex != 2) {
					sectorIndex = 2.0;
					playWheelSound();
				}
			}
			if (angle1 <= -90 && angle1 > -120) {
				if (sectorIndex != 3) {
					sectorIndex = 3.0;
					playWheelSound();
				}
			}
			if (angle1 <= -120 && angle1 > -150) {
				if (sectorIndex != 4) {
					sectorIndex = 4.0;
					playWheelSound();
				}
			}
			if (angle1 <= -150 && angle1 > -180) {
				if (sectorIndex != 5) {
					sectorIndex = 5.0;
					playWheelSound();
				}
			}
			if (angle1 <= -180 && angle1 > -210) {
				if (sectorIndex != 6) {
					sectorIndex = 6.0;
					playWheelSound();
				}
			}
			if (angle1 <= -210 && angle1 > -240) {
				if (sectorIndex != 7) {
					sectorIndex = 7.0;
					playWheelSound();
				}
			}
			if (angle1 <= -240 && angle1 > -270) {
				if (sectorIndex != 8) {
					sectorIndex = 8.0;
					playWheelSound();
				}
			}

			if (angle1 <= -270 && angle1 > -300) {
				if (sectorIndex != 9) {
					sectorIndex = 9.0;
					playWheelSound();
				}
			}

			if (angle1 <= -300 && angle1 > -330) {
				if (sectorIndex != 10) {
					sectorIndex = 10.0;
					playWheelSound();
				}
			}

			if (angle1 <= -330 && angle1 > -360) {
				if (sectorIndex != 11) {
					sectorIndex = 11.0;
					playWheelSound();
				}
			}
			if (angle1 <= -360) {
				if (sectorIndex != 12) {
					sectorIndex = 12.0;
					playWheelSound();
				}
			}

		}
		// Keeps angle1 strictly inside -360 to 360 so the sector bands above stay valid.
		if (angle1 >= 360 || angle1 <= -360) {
			angle1 = 0;
		}
	}

	/**
	 * Moves and draws the three wheels and the bar for one frame from spin, the current drag
	 * velocity, and ends a spin by setting state 9. Drag input turns the wheels directly, the
	 * first frame of a spin sets the sign of each tick counter, and later frames decay each wheel
	 * until its step reaches zero.
	 */
	private void updateWheel(Canvas c, float spin) {
		// draw pentacleONE
		centerX1 = pentacleOneLeft + (pentacleOneSize / 2);
		centerY1 = pentacleOneTop + (pentacleOneSize / 2);

		matrix.reset();
		if (dragging) {
			// While dragging, each frame adds spin / 20 degrees, e.g. a 100 px drag turns the
			// wheel 5 degrees per frame.
			angle1 = angle1 + spin / 20;
		}
		// On the first spinning frame this moves the counter off zero in the drag's direction,
		// which starts the decay branch at the end of the method.
		if (spinning) {
			if (spin > 0.0) {
				spinTicks1 += 1;
			}
			if (spin < 0) {
				spinTicks1 -= 1;
			}

		}
		// A spin with force but no drag velocity is cancelled before any tick counter can start.
		if (spin == 0 && spinning == true && force > 0) {
			resetState();
		}
		drawPentacleOne(c);
		// draw pentacleTWO, turning the other way
		wheelDelta = spin;
		// Negated so the middle wheel turns against the outer one.
		spin = -spin;

		centerX2 = pentacleTwoLeft + (pentacleTwoSize / 2);
		centerY2 = pentacleTwoTop + (pentacleTwoSize / 2);

		matrix.reset();
		if (dragging) {
			angle2 = angle2 + spin / 20;
		}
		if (spinning) {
			// The same speed tiers as on release, reapplied each spinning frame from swipeSpeed.
			if (swipeSpeed < 0.5) {
				force = 3.5;
			}
			if (swipeSpeed >= 0.5 && swipeSpeed < 1.5) {
				force = 10;
			}
			if (swipeSpeed >= 1.5 && swipeSpeed < 3) {
				force = 25;
			}
			if (swipeSpeed >= 3) {
				force = 35;
			}
			if (spin > 0) {
				spinTicks2 += 1;
			}
			if (spin < 0) {
				spinTicks2 -= 1;
			}

		}
		drawPentacleTwo(c);

		// Decay example: with force 10 the step is 10 - ticks / 30, about 9 degrees at tick 31 and
		// 0 at tick 300, so the wheel slows to a stop over about 300 frames.
		if (spinTicks2 > 0) {
			spinning2 = true;
			spinTicks2 += 1;
			double tmp = force - (spinTicks2 / 30);
			if (tmp > 0)
				angle2 = (float) (angle2 + tmp);
			else {
				resetState();
				spinning2 = false;
			}
		} else if (spinTicks2 < 0) {
			spinning2 = true;
			spinTicks2 -= 1;
			double tmp = force + (spinTicks2 / 30);
			if (tmp > 0)
				angle2 = (float) (angle2 - tmp);
			else {
				spinTicks2 = 0;
				force = 0;
				spinning2 = false;
			}
		}
		
		// draw pentacleTHREE
		wheelDeltaSaved = wheelDelta;
		// Restores the original sign so the inner wheel turns with the outer one.
		spin = wheelDeltaSaved;

		centerX3 = pentacleThreeLeft + (pentacleThreeSize / 2);
		centerY3 = pentacleThreeTop + (pentacleThreeSize / 2);

		matrix.reset();
		if (dragging) {
			angle3 = angle3 + spin / 20;
		}
		if (spinning) {
			if (swipeSpeed < 0.5) {
				force = 3.5;
			}
			if (swipeSpeed >= 0.5 && swipeSpeed < 1.5) {
				force = 10;
			}
			if (swipeSpeed >= 1.5 && swipeSpeed < 3) {
				force = 25;
			}
			if (swipeSpeed >= 3) {
				force = 35;
			}
			if (spin > 0) {
				spinTicks3 += 1;
			}
			if (spin < 0) {
				spinTicks3 -= 1;
			}

		}
		drawPentacleThree(c);

		if (spinTicks3 > 0) {
			spinning3 = true;
			spinTicks3 += 1;
			double tmp = force - (spinTicks3 / 30);
			if (tmp > 0)
				angle3 = (float) (angle3 + tmp);
			else {
				resetState();
				spinning3 = false;
			}
		} else if (spinTicks3 < 0) {
			spinning3 = true;
			spinTicks3 -= 1;
			double tmp = force + (spinTicks3 / 30);
			if (tmp > 0)
				angle3 = (float) (angle3 - tmp);
			else {
				spinTicks3 = 0;
				force = 0;
				spinning3 = false;
			}
		}

		// draw indicator bar
		barCenterX = barLeft + (barWidth / 2);
		barCenterY = barTop + (barHeight);

		// Remaining step of the outer wheel, compared with fractions of force to slow the bar
		// during a quick spin.
		double forceReduction1 = force - (spinTicks1 / 30);// to sink with angle1
		if (spinning && spinVelocity != 0) {
			// With equal bounds randomInt returns 10, so the bar moves 10 degrees per frame unless
			// quickSpin lowers it.
			int barMoveTick = randomInt(10, 10);
			// Quick spin steps 5, 3 or 1 as the outer wheel's remaining speed falls below 60% and
			// then 30% of force, e.g. force 25 with 10 left (40%) gives 3; exactly 60% or 30%
			// keeps 10.
			if (quickSpin) {
				if (forceReduction1 > (force * 6) / 10) {
					barMoveTick = 5;
				}
				if (forceReduction1 < (force * 6) / 10
						&& forceReduction1 > (force * 3) / 10) {
					barMoveTick = 3;
				}
				if (forceReduction1 < (force * 3) / 10) {
					barMoveTick = 1;
				}
			}
			// Reverses after crossing 45 or -45, which can overshoot by up to one step.
			if (barGrowing) {
				barAngle = barMoveTick + barAngle;
				if (barAngle > 45) {
					barGrowing = false;
				}
			} else {
				barAngle = barAngle - barMoveTick;
				if (barAngle < -45) {
					barGrowing = true;
				}
			}
		} else {
			// Once the drag velocity is zero the spin flag drops here, even if a tick counter is
			// still decaying.
			spinning = false;
		}

		// Same matrix pattern as the wheels, with the rotation taken about the bar's bottom
		// centre.
		matrix.setRotate(barAngle, barCenterX, barCenterY);
		c.setMatrix(matrix);// every change after this will be with matrix
		barLeft = barCenterX - (barWidth / 2);
		barTop = barCenterY - (barHeight);

		barDstRect.left = (int) barLeft;
		barDstRect.top = (int) barTop;
		barDstRect.right = (int) barLeft + (int) barWidth;
		barDstRect.bottom = (int) barTop + (int) barHeight;

		c.drawBitmap(barImage, barSrcRect, barDstRect, null);
		c.setMatrix(null);// reset to normal view
		// The outer wheel ends the spin. In normal mode the button is live while the step lies
		// between 40% and 80% of force, e.g. force 10 gives steps 4 to 8, which is ticks 60 to
		// 180.
		if (spinTicks1 > 0) {
			spinning1 = true;
			spinTicks1 += 1;
			double tmp = force - (spinTicks1 / 30);
			// quickSpin halves the decay time with / 15; if that is already negative it retries
			// with / 20, and a result that is still negative stops the wheel.
			if (quickSpin) {
				tmp = force - (spinTicks1 / 15);
				if (tmp < 0) {
					tmp = force - (spinTicks1 / 20);
				}
			} else {
				if (tmp < (force * 8) / 10 && tmp > (force * 4) / 10) {
					buttonActive = true;
					if (firstTickPending) {
						playSound(2);// play hand ready sound
						firstTickPending = false;
					}
				} else {
					buttonActive = false;
				}
			}
			// A step of zero or less stops the spin: resetState zeroes every counter, so the decay
			// branches stop on the next frame and state 9 shows the result.
			if (tmp > 0)
				angle1 = (float) (tmp + angle1);
			else {
				resetState();
				if (vibrationEnabled) {
					vibrator.vibrate(100);
				}
				state = 9;
				playSound(4);// play pushed & pushable ready sound
			}
		} else if (spinTicks1 < 0) {
			spinning1 = true;
			spinTicks1 -= 1;
			double tmp = force + (spinTicks1 / 30);
			if (quickSpin) {
				tmp = force + (spinTicks1 / 15);
				if (tmp < 0) {
					tmp = force + (spinTicks1 / 20);
				}
			} else {
				if (tmp < (force * 8) / 10 && tmp > (force * 4) / 10) {
					buttonActive = true;
					if (firstTickPending) {
						playSound(2);// play hand ready sound
						firstTickPending = false;
					}
				} else {
					buttonActive = false;
				}
			}
			if (tmp > 0)
				angle1 = (float) (angle1 - tmp);
			else {
				if (vibrationEnabled) {
					vibrator.vibrate(100);
				}
				resetState();
				state = 9;
				playSound(4);// play pushed & pushable ready sound
			}
		}
	}

	/**
	 * Inclusive on both ends: min plus the floor of a random fraction times (max - min + 1), e.g.
	 * (1, 4) gives 1 to 4 and (10, 10) gives 10.
	 */
	private static int randomInt(int min, int max) {
		return (int) (min + (Math.random() * ((max - min) + 1)));
	}

	/**
	 * Same drawing steps as drawPentacleOne, for the middle wheel, with no sector sounds.
	 */
	private void drawPentacleTwo(Canvas c) {
		c.drawBitmap(pentacleTwoShadowImage, screenWidth / 2
				- (pentacleTwoShadowImage.getWidth() / 2), screenHeight / 2
				- (pentacleTwoShadowImage.getWidth() / 2), null);

		// draw pentacle
		matrix.setRotate(angle2, centerX2, centerY2);
		c.setMatrix(matrix);// every change after this will be with matrix
		pentacleTwoLeft = centerX2 - (pentacleTwoSize / 2);
		pentacleTwoTop = centerY2 - (pentacleTwoSize / 2);

		pentacleTwoDstRect.left = (int) pentacleTwoLeft;
		pentacleTwoDstRect.top = (int) pentacleTwoTop;
		pentacleTwoDstRect.right = (int) pentacleTwoLeft + (int) pentacleTwoSize;
		pentacleTwoDstRect.bottom = (int) pentacleTwoTop + (int) pentacleTwoSize;
		c.drawBitmap(pentacleTwoImage, pentacleTwoSrcRect, pentacleTwoDstRect,
				null);
		c.setMatrix(null);// reset to normal view
		if (angle2 >= 360 || angle2 <= -360) {
			angle2 = 0;
		}
	}

	/**
	 * Stores the text under "prediction" in the shared bundle and posts it; an empty string clears
	 * the display.
	 */
	private void sendPrediction(String prediction) {
		predictionText = prediction;
		outMessage = handler.obtainMessage();
		messageData.putString("prediction", predictionText);
		outMessage.setData(messageData);
		handler.sendMessage(outMessage);
	}

	private void drawPentacleThree(Canvas c) {
		c.drawBitmap(pentacleThreeShadowImage, screenWidth / 2
				- (pentacleThreeShadowImage.getWidth() / 2), screenHeight / 2
				- (pentacleThreeShadowImage.getWidth() / 2), null);

		// draw pentacle
		matrix.setRotate(angle3, centerX3, centerY3);
		c.setMatrix(matrix);// every change after this will be with matrix
		pentacleThreeLeft = centerX3 - (pentacleThreeSize / 2);
		pentacleThreeTop = centerY3 - (pentacleThreeSize / 2);

		pentacleThreeDstRect.left = (int) pentacleThreeLeft;
		pentacleThreeDstRect.top = (int) pentacleThreeTop;
		pentacleThreeDstRect.right = (int) pentacleThreeLeft
				+ (int) pentacleThreeSize;
		pentacleThreeDstRect.bottom = (int) pentacleThreeTop
				+ (int) pentacleThreeSize;
		c.drawBitmap(pentacleThreeImage, pentacleThreeSrcRect,
				pentacleThreeDstRect, null);
		c.setMatrix(null);// reset to normal view
		if (angle3 >= 360 || angle3 <= -360) {
			angle3 = 0;
		}
	}

	/**
	 * A new tick starts only after the previous one finishes, so sector changes that arrive during
	 * a tick play no sound.
	 */
	private void playWheelSound() {
		if (soundEnabled == true) {
			if (wheelSound != null && !wheelSound.isPlaying()) {
				wheelSound.start();
			}
		}
	}

	/**
	 * Returns touch and spin inputs to idle and zeroes force and every tick counter; the angles
	 * and state are untouched, so the wheels stay where they stopped.
	 */
	private void resetState() {
		spinning = false;
		dragging = false;
		spinVelocity = 0;
		swipeSpeed = 0;
		swipeDistance = 0;
		swipeStartTime = 0;
		dragStartX = 0;
		dragStartY = 0;
		buttonActive = false;
		quickSpin = false;
		firstTickPending = true;
		spinTicks2 = 0;
		spinTicks3 = 0;
		spinTicks1 = 0;
		force = 0;
		if (soundEnabled == true) {
			if (wheelLoopSound != null) {
				wheelLoopSound.setLooping(false);
			}
		}
	}

	/**
	 * Picks one of four raw tracks with randomInt(1, 4) and plays it at half volume on both
	 * channels.
	 */
	public final void loadRandomMusic() {
		switch (randomInt(1, 4)) {
		case 1:
			try {
				bgMusic = MediaPlayer.create(context,
						com.calvidor.guessmyday.R.raw.one);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case 2:
			try {
				bgMusic = MediaPlayer.create(context,
						com.calvidor.guessmyday.R.raw.two);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				bgMusic = MediaPlayer.create(context,
						com.calvidor.guessmyday.R.raw.three);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				bgMusic = MediaPlayer.create(context,
						com.calvidor.guessmyday.R.raw.four);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		bgMusic.setVolume(0.5f, 0.5f);
	}

	/**
	 * Sets the game view.
	 * 
	 * @param gameView
	 *            the new game view
	 */
	public final void setGameView(GameView gameView) {
		this.gameView = gameView;
	}

	public final void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Stores the text and posts it under "floatingText" in the shared bundle.
	 */
	public final void showFloatingText(String floatingText) {
		this.floatingText = floatingText;
		outMessage = handler.obtainMessage();
		messageData.putString("floatingText", floatingText);
		outMessage.setData(messageData);
		handler.sendMessage(outMessage);
	}

	/**
	 * Clears only the local field and posts no message.
	 */
	public final void clearFloatingText() {
		this.floatingText = "";
	}

	/**
	 * Starts the levelling phase.
	 */
	public final void startLevelling() {
		// Taken under the surface lock so the loop sees the new state between frames.
		synchronized (surfaceHolder) {
			// Puts lastFrameTime just in the past so the first paced frame measures a small
			// elapsed time.
			lastFrameTime = System.nanoTime() - 5000;
			state = 4;
		}
	}

	/**
	 * Applies the sound, music, speech and vibration preference values
	 */
	public final void applySettings(boolean[] settings) {
		// Indexes 0 to 3 are sound, music, speech and vibration, so the array needs at least four
		// entries.
		if (settings[0] == true) {
			soundEnabled = true;
		} else {
			soundEnabled = false;
		}
		if (settings[1] == true) {
			musicEnabled = true;
		} else {
			musicEnabled = false;
		}
		if (settings[2] == true) {
			speechEnabled = true;
		} else {
			speechEnabled = false;
		}
		if (settings[3] == true) {
			vibrationEnabled = true;
		} else {
			vibrationEnabled = false;
		}
	}

	/**
	 * Stops the game
	 */
	public final void stopGame() {
		// Must run on another thread, because join on the game thread itself would wait forever;
		// an interrupted join repeats the block, and media already released is skipped because it
		// was set to null.
		boolean retry = true;
		stopping = true;
		activity.flushPreferences();
		while (retry) {
			try {
				if (musicEnabled == true) {
					if (bgMusic != null) {
						bgMusic.stop();
						bgMusic.release();
						bgMusic = null;
					}
				}
				if (tts != null) {
					tts.stop();
					tts.shutdown();
					tts = null;
				}
				running = false;
				join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		// The thread has ended, so its sounds can go.
		if (soundPool != null) {
			// The join has returned, so no frame can still be calling playSound on the pool.
			soundPool.release();
		}
		if (wheelSound != null) {
			wheelSound.release();
		}
		if (wheelLoopSound != null) {
			wheelLoopSound.release();
		}
		// Closes the activity once the loop and media are gone.
		activity.finish();
	}

	/**
	 * Resumes from a pause.
	 */
	public final void resumeGame() {

		// Restarts music and cancels any spin that was under way when paused, then returns to
		// play.
		if (musicEnabled == true) {
			if (bgMusic != null && !bgMusic.isPlaying()) {
				bgMusic.start();
			}
		}
		musicPlaying = true;
		if (spinning) {
			resetState();
		}
		resumePending = false;
		state = 6;
	}

	/**
	 * Toggles between the paused and the gaming state.
	 * 
	 * @return true, if the state was toggled
	 */
	public final boolean togglePause() {
		// Only states 6 and 10 toggle, and each sends its new state name in a fresh bundle; any
		// other state returns false and posts nothing.
		outMessage = handler.obtainMessage();
		messageData = new Bundle();
		if (state == 6) {

			if (musicEnabled == true) {
				if (bgMusic != null) {
					if (bgMusic.isPlaying()) {
						bgMusic.pause();
					}
				}
			}
			musicPlaying = false;
			resumePending = true;
			state = 10;
			messageData.putString("STATE", "STATE_PAUSED");
			outMessage.setData(messageData);
			handler.sendMessage(outMessage);
			return true;
		}
		if (state == 10) {

			resumeGame();
			messageData.putString("STATE", "STATE_GAMING");
			outMessage.setData(messageData);
			handler.sendMessage(outMessage);
			return true;
		}
		return false;
	}
	
    /**
     * The loop finishes and posts the current frame, then blocks until releaseRendering.
     */
    public final void holdRendering() {
        synchronized (renderLock) {
            renderHeld = true;
        }
    }
	
    public final void releaseRendering() {
        synchronized (renderLock) {
            // notifyAll wakes the loop's wait at the end of run.
            renderHeld = false;
            renderLock.notifyAll();
        }
    }

	/*
	 * Used to signify the loop should run
	 */
	public void markRunning() {
		// Must be called before start, or run sees running false and returns at once.
		running = true;
	}

    /**
     * Handles a touch event on the game surface.
     */
	public final boolean handleTouch(MotionEvent event) {

		// Runs under the same lock as a frame, so state changes here land between frames; every
		// path returns true.
		synchronized (surfaceHolder) {

			// The first touch on the tutorial dismisses it and falls straight into state 6
			// handling for the same event.
			if (state == 5) {// show tutorial in first time
				showIntro = false;
				state = 6;
			}

			if (state == 6) {
				// The hit rect uses the same position and size as the drawn ready image, and a
				// press only counts on ACTION_DOWN while the button is live.
				if (buttonActive && event.getAction() == MotionEvent.ACTION_DOWN) {

					buttonRect = new Rect((screenWidth * 458 / 600),
							(screenHeight * 912 / 1024),
							(screenWidth * 458 / 600)
									+ buttonReadyImage.getWidth(),
							(screenHeight * 912 / 1024)
									+ buttonReadyImage.getHeight());
					boolean wasButtonReadyHit = buttonRect.contains(
							(int) event.getX(), (int) event.getY());
					if (wasButtonReadyHit) {
						quickSpin = true;
						buttonActive = false;
						playSound(3);
						return true;
					}
				}

				// A drag counts only when no spin is running and the touch is above the wheel
				// centre within half the outer wheel's size, e.g. within 311 px when the wheel is
				// 623 px.
				if (!spinning && event.getAction() == MotionEvent.ACTION_MOVE) {
					if (event.getY() < wheelCenterY) {
						float distanceFromCenter = (float) Math.sqrt((event
								.getX() - wheelCenterX)
								* (event.getX() - wheelCenterX)
								+ (event.getY() - wheelCenterY)
								* (event.getY() - wheelCenterY));
						if (distanceFromCenter < pentacleOneSize / 2) {
							touchX = event.getX();
							touchY = event.getY();
							spinVelocity = 0;
							dragging = true;
							// Zeroed drag start means a new gesture, so the first qualifying move
							// records the start point and time.
							if (dragStartY == 0 && dragStartX == 0) {
								if (touchY < wheelCenterY) {
									dragStartY = touchY;
								}
								dragStartX = touchX;
								swipeStartTime = System.currentTimeMillis();
							}
							if (dragging) {
								dragDeltaX = touchX - dragStartX;
								dragDeltaY = touchY - dragStartY;
								if (touchY < wheelCenterY) {
									// Horizontal offset becomes the velocity, so dragging right
									// gives positive angles, which turn clockwise on an Android
									// canvas.
									spinVelocity = dragDeltaX;
								}
							}
							return true;
						}
					}
					// A move outside the wheel area clears any prediction on screen.
					messageText="";
					sendPrediction(messageText);
					return true;
				}
				// Swipe speed is distance over duration in px/ms, e.g. 300 px in 200 ms is 1.5,
				// which gives force 25.
				if (event.getAction() == MotionEvent.ACTION_UP && dragging) {
					swipeDuration = System.currentTimeMillis() - swipeStartTime;
					touchX = event.getX();
					touchY = event.getY();
					swipeSpeed = 0;
					swipeDistance = (float) Math.sqrt((touchX - dragStartX)
							* (touchX - dragStartX) + (touchY - dragStartY)
							* (touchY - dragStartY));
					swipeSpeed = (float) (swipeDistance / swipeDuration);
					if (swipeSpeed < 0.5) {
						force = 3.5;
					}
					if (swipeSpeed >= 0.5 && swipeSpeed < 1.5) {
						force = 10;
					}
					if (swipeSpeed >= 1.5 && swipeSpeed < 3) {
						force = 25;
					}
					if (swipeSpeed >= 3) {
						force = 35;
					}
					swipeStartTime = 0;
					dragging = false;
					spinning = true;
					// The first floating text of the spin; FloatingTextListener chains the next.
					String[] outcomes = new String[][] { positiveOutcomes, negativeOutcomes, neutralOutcomes }[randomInt(0, 2)];
					showFloatingText(outcomes[randomInt(0, outcomes.length - 1)]);
					// Cleared so the next gesture records a new start point.
					dragStartX = 0;
					dragStartY = 0;
					return true;
				}
			}

			// A tap on the result stops speech, clears the text and returns to play, where
			// levelReady being true triggers one reset and STATE_GAMING.
			if (state == 9
					&& event.getAction() == MotionEvent.ACTION_DOWN) {
				if (speechEnabled == true) {
					if (tts.isSpeaking()) {
						tts.stop();
					}
				}
				messageText="";
				sendPrediction(messageText);
				state = 6;

			}

		}

		return true;

	}

	/**
	 * Each pass draws one frame; frames whose canvas is null are skipped, and renderHeld can block
	 * the loop between frames.
	 */
	@Override
	public final void run() {

		Canvas c;

		// Read at the top of each frame, so clearing it in stopGame ends the loop after the frame
		// in progress.
		while (running) {

			c = null;
			try {
				// lockCanvas returns null while the surface is not ready or is going: that frame
				// is skipped, and the unlock in finally runs only for a real canvas.
				c = surfaceHolder.lockCanvas(null);
				if (c != null) synchronized (surfaceHolder) {

					/*
					 * Initialise as necessary.
					 */
					if (firstFrame) {
						// load bitmaps
						Resources res = context.getResources();
						// ARGB_8888 with dithering applies only to the wheel and shadow bitmaps;
						// the others decode with default options.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						options.inDither = true;

						// Load the image
						pentacleOneShadowImage = BitmapFactory.decodeResource(
								res,
								com.calvidor.guessmyday.R.drawable.pentacleoneshadow,
								options);
						// Wheel sizes are fractions of screen height so the squares fit
						// vertically, e.g. at 1024 px the outer wheel is 623 px and its shadow 694
						// px.
						pentacleOneShadowImage = Bitmap.createScaledBitmap(
								pentacleOneShadowImage,
								(screenHeight * 694 / 1024),
								(screenHeight * 694 / 1024), true);
						pentacleOneImage = BitmapFactory.decodeResource(res,
								com.calvidor.guessmyday.R.drawable.pentacleone,
								options);
						pentacleOneImage = Bitmap.createScaledBitmap(
								pentacleOneImage, (screenHeight * 623 / 1024),
								(screenHeight * 623 / 1024), true);
						
						pentacleTwoShadowImage = BitmapFactory.decodeResource(
								res,
								com.calvidor.guessmyday.R.drawable.pentacletwoshadow,
								options);
						pentacleTwoShadowImage = Bitmap.createScaledBitmap(
								pentacleTwoShadowImage,
								(screenHeight * 538 / 1024),
								(screenHeight * 538 / 1024), true);

						pentacleTwoImage = BitmapFactory.decodeResource(res,
								com.calvidor.guessmyday.R.drawable.pentacletwo,
								options);
						pentacleTwoImage = Bitmap
								.createScaledBitmap(
										pentacleTwoImage,
										(screenHeight * 484 / 1024),
										(screenHeight * 484 / 1024), true);
						pentacleThreeShadowImage = BitmapFactory
								.decodeResource(
										res,
										com.calvidor.guessmyday.R.drawable.pentaclethreeshadow,
										options);
						pentacleThreeShadowImage = Bitmap
								.createScaledBitmap(
										pentacleThreeShadowImage,
										(screenHeight * 368 / 1024),
										(screenHeight * 368 / 1024), true);

						pentacleThreeImage = BitmapFactory.decodeResource(res,
								com.calvidor.guessmyday.R.drawable.pentaclethree,
								options);
						pentacleThreeImage = Bitmap.createScaledBitmap(
								pentacleThreeImage,
								(screenHeight * 310 / 1024),
								(screenHeight * 310 / 1024), true);

						backgroundImage = BitmapFactory.decodeResource(
								context.getResources(),
								com.calvidor.guessmyday.R.drawable.fond);
						backgroundImage = Bitmap.createScaledBitmap(
								backgroundImage, screenWidth, screenHeight,
								true);
						tutorialImage = BitmapFactory.decodeResource(
								context.getResources(),
								com.calvidor.guessmyday.R.drawable.tuto);
						tutorialImage = Bitmap.createScaledBitmap(
								tutorialImage, screenWidth, screenHeight,
								true);

						barImage = BitmapFactory
								.decodeResource(context.getResources(),
										com.calvidor.guessmyday.R.drawable.vubar);
						// screenWidth * 2 / 600 is 0 below 300 px width, and createScaledBitmap
						// rejects a width of 0, so the bar then gets 1 px.
						if (screenWidth * 2 / 600 <= 0) {
							barImage = Bitmap.createScaledBitmap(barImage, 1,
									(screenHeight * 95 / 1024), true);
						} else {
							barImage = Bitmap.createScaledBitmap(barImage,
									screenWidth * 2 / 600,
									(screenHeight * 95 / 1024), true);
						}

						buttonReadyImage = BitmapFactory.decodeResource(
								context.getResources(),
								com.calvidor.guessmyday.R.drawable.buttonready);
						// The buttons are square and scaled by width, at 96/600 of the screen.
						buttonReadyImage = Bitmap.createScaledBitmap(
								buttonReadyImage, screenWidth * 96 / 600,
								screenWidth * 96 / 600, true);

						buttonNotReadyImage = BitmapFactory.decodeResource(
								context.getResources(),
								com.calvidor.guessmyday.R.drawable.buttonnotready);
						buttonNotReadyImage = Bitmap.createScaledBitmap(
								buttonNotReadyImage, screenWidth * 96 / 600,
								screenWidth * 96 / 600, true);

						presentCircleImage = BitmapFactory
								.decodeResource(
										context.getResources(),
										com.calvidor.guessmyday.R.drawable.presentscreencircle);
						presentCircleImage = Bitmap.createScaledBitmap(
								presentCircleImage, (screenHeight * 694 / 1024),
								(screenHeight * 694 / 1024), true);

						presentBorderImage = BitmapFactory
								.decodeResource(
										context.getResources(),
										com.calvidor.guessmyday.R.drawable.presentscreenborder);
						presentBorderImage = Bitmap.createScaledBitmap(
								presentBorderImage, screenHeight, screenHeight,
								true);

						questionManImage = BitmapFactory.decodeResource(
								context.getResources(),
								com.calvidor.guessmyday.R.drawable.questionman);
						questionManImage = Bitmap.createScaledBitmap(
								questionManImage, (screenWidth * 539 / 600),
								(screenHeight * 567 / 1024), true);

						// Centres each wheel; height also uses the width because the bitmaps are
						// square.
						pentacleOneLeft = (screenWidth / 2 - pentacleOneImage
								.getWidth() / 2);
						pentacleOneTop = (screenHeight / 2 - pentacleOneImage
								.getWidth() / 2);
						// Size equals the scaled bitmap width, so the destination rect draws the
						// bitmap unscaled.
						pentacleOneSize = pentacleOneImage.getWidth();

						pentacleOneSrcRect.left = 0;
						pentacleOneSrcRect.top = 0;
						pentacleOneSrcRect.right = pentacleOneImage.getWidth();
						pentacleOneSrcRect.bottom = pentacleOneImage
								.getHeight();

						// The touch centre matches the outer wheel's pivot at load time.
						wheelCenterX = pentacleOneLeft + (pentacleOneSize / 2);
						wheelCenterY = pentacleOneTop + (pentacleOneSize / 2);

						pentacleTwoLeft = (screenWidth / 2 - pentacleTwoImage
								.getWidth() / 2);
						pentacleTwoTop = (screenHeight / 2 - pentacleTwoImage
								.getWidth() / 2);
						pentacleTwoSize = pentacleTwoImage.getWidth();

						pentacleTwoSrcRect.left = 0;
						pentacleTwoSrcRect.top = 0;
						pentacleTwoSrcRect.right = pentacleTwoImage.getWidth();
						pentacleTwoSrcRect.bottom = pentacleTwoImage
								.getHeight();

						pentacleThreeLeft = (screenWidth / 2 - pentacleThreeImage
								.getWidth() / 2);
						pentacleThreeTop = (screenHeight / 2 - pentacleThreeImage
								.getWidth() / 2);
						pentacleThreeSize = pentacleThreeImage.getWidth();

						pentacleThreeSrcRect.left = 0;
						pentacleThreeSrcRect.top = 0;
						pentacleThreeSrcRect.right = pentacleThreeImage
								.getWidth();
						pentacleThreeSrcRect.bottom = pentacleThreeImage
								.getHeight();

						// The bar is anchored near the lower left, at 134/600 across and 922/1024
						// down.
						barLeft = screenWidth * 134 / 600;
						barTop = screenHeight * 922 / 1024;
						barWidth = barImage.getWidth();
						barHeight = barImage.getHeight();

						barSrcRect.left = 0;
						barSrcRect.top = 0;
						barSrcRect.right = barImage.getWidth();
						barSrcRect.bottom = barImage.getHeight();

						// setup volume
						audioManager = (AudioManager) context
								.getSystemService(Context.AUDIO_SERVICE);
						// Effect volume follows the music stream, see volume above.
						currentVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						maxVolume = audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						volume = currentVolume / maxVolume;
						volume = volume / 2;

						// load sounds
						wheelSound = MediaPlayer.create(context,
								com.calvidor.guessmyday.R.raw.wheel);
						wheelLoopSound = MediaPlayer.create(context,
								com.calvidor.guessmyday.R.raw.wheelloop);

						// init TTS
						tts = new TextToSpeech(context, this);

						// Cleared so this setup runs once for the life of the thread.
						firstFrame = false;
					}

					if (state == 4) {// levelling: wait some frames, then
										// load music and sounds
						if (levelStartPending) {
							outMessage = handler.obtainMessage();
							messageData.putString("STATE", "STATE_LEVELLING");
							outMessage.setData(messageData);
							handler.sendMessage(outMessage);
							levelStartPending = false;
							System.gc();
						}
						levelFrames++;
						// Play starts on the 31st levelling frame. First-time players, with
						// showIntro still true, see the tutorial state 5 first.
						if (levelFrames > 30) {
							// start game
							if (showIntro) {
								state = 5;
							} else {
								state = 6;
							}
							levelStartPending = true;

							// Music is chosen only when enabled, so bgMusic may stay null or keep
							// an earlier level's player.
							if (musicEnabled == true) {
								loadRandomMusic();
							}

							// load sound pool, releasing the one of an earlier level
							if (soundPool != null) {
								soundPool.release();
							}
							// Up to 15 simultaneous streams on the music stream; each load's last
							// argument is its priority.
							soundPool = new SoundPool(15,
									AudioManager.STREAM_MUSIC, 100);
							soundIds = new HashMap();
							// Keys used by playSound: 2 plays when the button becomes live, 3 when
							// it is pressed and 4 when the wheel stops.
							soundIds.put(1, soundPool.load(context,
									com.calvidor.guessmyday.R.raw.wheel, 1));
							soundIds.put(2, soundPool.load(context,
									com.calvidor.guessmyday.R.raw.pushable, 2));
							soundIds.put(3, soundPool.load(context,
									com.calvidor.guessmyday.R.raw.pushed, 3));
							soundIds.put(4, soundPool.load(context,
									com.calvidor.guessmyday.R.raw.pushedpushable, 4));

							// Counter and music flag are reset so the next levelling and the next
							// play state start clean.
							levelFrames = 0;
							musicPlaying = false;
						}
					}

					if (state == 5) {// prepare to game tutorial
						// Unlike state 6, this sends STATE_GAMING on every tutorial frame.
						outMessage = handler.obtainMessage();
						messageData.putString("STATE", "STATE_GAMING");
						outMessage.setData(messageData);
						handler.sendMessage(outMessage);

					}

					if (state == 6) {// prepare to game
						// musicPlaying makes the start happen once per entry into play.
						if (!musicPlaying) {
							if (musicEnabled == true) {
								if (bgMusic != null) {
									bgMusic.start();
								}
							}
							musicPlaying = true;
						}

						if (musicEnabled == true) {
							if (bgMusic != null) {
								// Registers a new MusicCompletionListener for this thread on every
								// play frame.
								bgMusic.setOnCompletionListener(new MusicCompletionListener(
										this));

							}
						}
						// True on entering play from levelling or from a result, so the reset and
						// state message happen once.
						if (levelReady) {
							resetState();// reset wheel state

							outMessage = handler.obtainMessage();
							messageData.putString("STATE", "STATE_GAMING");
							outMessage.setData(messageData);
							handler.sendMessage(outMessage);
							levelReady = false;
						}

						try {
					
							currentNanoTime = System.nanoTime();

							// next frame not ready to render or over
							// frame-rate?
							if (lastFrameTime > currentNanoTime) {
							} else {

								// Nanoseconds here, converted to milliseconds on the next line.
								elapsedMillis = currentNanoTime - lastFrameTime;

								elapsedMillis = elapsedMillis
										/ Math.pow(10.0, 6);

								// sleep for the rest of the frame time
								if (elapsedMillis < frameDelayMillis) {
									synchronized (this) {
										Thread.sleep((long) (frameDelayMillis - elapsedMillis));
									}

								} else {
	
									Thread.yield();
								}

								// we can count FPS's here
								switch (state) {
								case (6):// we are gaming
									frameCount++;
									break;
								}

								// Pacing measures from this frame's start on the next pass.
								lastFrameTime = currentNanoTime;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (state == 9) {// prepare to view result
						if (!musicPlaying) {
							if (musicEnabled == true) {
								if (bgMusic != null) {
									bgMusic.start();
								}
							}
							musicPlaying = true;
						}
						// levelReady is false after play consumed it, so the result is built once
						// per stop.
						if (!levelReady) {// result not shown yet
							// prepare result
							outcomeText = "";
							// Each line is a coin flip: the outcome comes from positive or neutral
							// phrases, and the warning from negative or neutral phrases.
							int randomResultIndex = randomInt(1, 2);
							if (randomResultIndex == 1) {
								int randomOutcome = randomInt(0,
										positiveOutcomes.length - 1);
								outcomeText = positiveOutcomes[randomOutcome];
							}
							if (randomResultIndex == 2) {
								int randomOutcome = randomInt(0,
										neutralOutcomes.length - 1);
								outcomeText = neutralOutcomes[randomOutcome];
							}
							// Adds a full stop and capitalises the first letter, e.g. "being
							// loyal" becomes "Being loyal.".
							outcomeText = outcomeText + ".";
							char letters[] = outcomeText.toCharArray();
							letters[0] = Character.toUpperCase(letters[0]);
							outcomeText = new String(letters);

							warningText = "";
							int randomResultIndex2 = randomInt(1, 2);
							if (randomResultIndex2 == 1) {
								int randomOutcome = randomInt(0,
										negativeOutcomes.length - 1);
								warningText = negativeOutcomes[randomOutcome];
							}
							if (randomResultIndex2 == 2) {
								int randomOutcome = randomInt(0,
										neutralOutcomes.length - 1);
								warningText = neutralOutcomes[randomOutcome];
							}
							warningText = warningText + ".";
							char letters2[] = warningText.toCharArray();
							letters2[0] = Character.toUpperCase(letters2[0]);
							warningText = new String(letters2);

							messageText = "What will happen : \n";
							messageText = messageText + outcomeText;
							messageText = messageText + "\n \n";
							messageText = messageText + "Watch out for : \n";
							messageText = messageText + warningText;
							messageText = messageText + "\n \n ";

							// Probability is the bar angle plus 50, moved by 0 to 3 up or down
							// depending on whether the clock millisecond is even, then clamped to
							// 0 to 100; e.g. angle 30 gives 77 to 83.
							int percent = (int) (barAngle + 50);
	
							if (System.currentTimeMillis() % 2 == 0) {
								int randPlus = randomInt(0, 3);
								percent = percent + randPlus;
							} else {
								int randMinus = randomInt(0, 3);
								percent = percent - randMinus;
							}
							if (percent < 0) {
								percent = 0;
							}
							if (percent > 100) {
								percent = 100;
							}

							messageText = messageText + "Probability : "
									+ percent + "%";

							// Speech is slowed slightly and raised in pitch; QUEUE_FLUSH drops
							// anything still being spoken.
							if (speechEnabled == true) {
								tts.setSpeechRate(0.8f);
								tts.setPitch(1.15f);
								tts.speak(messageText, TextToSpeech.QUEUE_FLUSH,
										null);
							}
							// The prediction goes out first, then the state message, both in the
							// shared bundle.
							sendPrediction(messageText);
							// start game after showing prediction
							outMessage = handler.obtainMessage();
							messageData.putString("STATE", "STATE_GAMING");
							outMessage.setData(messageData);
							handler.sendMessage(outMessage);

							// Lets the next return to state 6 perform its one reset and message.
							levelReady = true;

						}
					}

					// Saves preferences, stops and releases the music, and sends the loop back
					// through levelling, which picks new music.
					if (state == 8) {// reset game

						// saving preference
						activity.flushPreferences();

						musicPlaying = false;
						if (musicEnabled == true) {
							if (bgMusic != null) {
								bgMusic.stop();
								bgMusic.release();
							}
						}

						state = 4;// back to levelling

					}

					// draw background under the others
					c.drawBitmap(backgroundImage, 0, 0, null);

					// The wheel keeps updating under the tutorial overlay, which is drawn last.
					if (state == 5) { // show tutorial once time
						updateWheel(c, spinVelocity);
						// show button
						c.drawBitmap(buttonReadyImage, (screenWidth * 458 / 600),
								(screenHeight * 912 / 1024), null);
						// Each save here is undone by restoreToCount(1) at the end of the frame.
						c.save();
						// draw tutorial over the game
						c.drawBitmap(tutorialImage, 0, 0, null);

					}

					if (state == 6) {// draw wheel only
						// The ready image shows only during the button window; otherwise the
						// not-ready image below takes its place.
						updateWheel(c, spinVelocity);

						// draw buttons layer
						if (buttonActive) {
							c.drawBitmap(buttonReadyImage, (screenWidth * 458 / 600),
									(screenHeight * 912 / 1024), null);
						}
						c.save();

					}

					if (state == 9) {// draw present
						// The wheels are drawn once more after updateWheel, then the border,
						// circle and figure overlay them.
						updateWheel(c, spinVelocity);
						drawPentacleOne(c);
						drawPentacleTwo(c);
						drawPentacleThree(c);
						c.drawBitmap(presentBorderImage, 0, 0, null);
						c.drawBitmap(
								presentCircleImage,
								screenWidth / 2
										- (presentCircleImage.getWidth() / 2),
								screenHeight / 2
										- (presentCircleImage.getHeight() / 2),
								null);
						c.drawBitmap(questionManImage, screenWidth * 218 / 600, screenHeight * 656 / 1024, null);

						c.save();

					}

					// show not ready button while gaming or paused
					if ((!buttonActive && state == 6) || state == 10) {
						// The not-ready image fills the button spot in play outside the window and
						// whenever the game is paused.
						c.drawBitmap(buttonNotReadyImage,
								(screenWidth * 458 / 600),
								(screenHeight * 912 / 1024), null);
					}
					// Restores the canvas to its state before any save in this frame.
					c.restoreToCount(1);

				}

			} finally {
				// don't leave the surface in an inconsistent state
				if (c != null) {
					// Posts the drawn frame and releases the canvas lock.
					surfaceHolder.unlockCanvasAndPost(c);
				}
			
			}
			   // The hold is checked after the surface lock is released, so touch handling can
			   // still run while rendering is held.
			   synchronized (renderLock) {
	                while (renderHeld) {
	                    try {
	                        renderLock.wait();
	                    } catch (InterruptedException e) {
	                        System.out.println("Exception");
	                    }
	                }
			   }
		}
	}

	@Override
	public final void onInit(int status) {
		// Selects US English only when the engine started; on failure the engine stays on its
		// default language.
		if (status == TextToSpeech.SUCCESS) {
			tts.setLanguage(Locale.US);
		}

	}
}
