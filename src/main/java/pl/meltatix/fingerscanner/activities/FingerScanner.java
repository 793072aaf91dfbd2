/*
 * Shows a clock-and-scanner screen that unlocks after a simulated fingerprint scan or a PIN,
 * optionally in lockscreen mode. The camera is opened by a CameraInitThread, and handler messages
 * choose camera mode, no-camera mode or the refused-permission path. Touching the scanner view
 * starts a sound, an animation and a 500 ms ScanTask timer. In camera mode one picture is taken at
 * touch-down and another near the end of the scan, and each is analysed into a score.
 * accumulateScore adds fixed codes from both pictures and the final tick, and only an exact total
 * leads to the threshold check. Lifting the finger or leaving the touch area resets all scan
 * state, and pausing releases the camera and the timer so that onResume can start them again.
 */
package pl.meltatix.fingerscanner.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.activities.howtouse.HowToUseActivity;
import pl.meltatix.fingerscanner.activities.settings.FSSettings;
import pl.meltatix.fingerscanner.listeners.AnimationEndListener;
import pl.meltatix.fingerscanner.services.FSLockscreenService;
import pl.meltatix.fingerscanner.support.AppLog;
import pl.meltatix.fingerscanner.support.CameraInitThread;
import pl.meltatix.fingerscanner.support.DisplayUnits;
import pl.meltatix.fingerscanner.support.ImageAnalyzer;
import pl.meltatix.fingerscanner.support.PreferenceStore;
import pl.meltatix.fingerscanner.support.WallpaperHelper;
import pl.meltatix.fingerscanner.views.FingerprintScannerView;
import pl.meltatix.fingerscanner.views.PinModeView;

public class FingerScanner extends AppCompatActivity implements OnClickListener, OnTouchListener, PinModeView.PinInputListener {

   //constants
   private static final String TAG = "FingerScanner";
   /**
    * Suffixes for the "scanning" text, chosen by tickCount modulo 5: tick 1 gives ".", tick 4
    * gives "...." and tick 5 wraps back to no dots.
    */
   private static final String[] scanDots = {"", ".", "..", "...", "...."};
   /**
    * Indexed by the zero-based Calendar.MONTH, so index 0 is January and index 11 is December.
    */
   private static final int[] monthNames = {
         R.string.january,
         R.string.february,
         R.string.march,
         R.string.april,
         R.string.may,
         R.string.june,
         R.string.july,
         R.string.august,
         R.string.september,
         R.string.october,
         R.string.november,
         R.string.december
   };
   /**
    * Public static flags live for the whole process and are visible to other classes; onCreate
    * resets lockscreenMode from the launching intent.
    */
   public static boolean lockscreenMode = false;
   public static boolean onCallMode = false;
   public static boolean activityRunning = false;

   /**
    * Set from outside through setCamera; it stays null when no camera could be opened, and
    * releaseCamera nulls it again.
    */
   private Camera camera;
   /**
    * Bounds in the parent's coordinates; ACTION_MOVE events outside it cancel the scan once it has
    * a positive right edge.
    */
   private Rect touchArea;
   private Timer scanTimer;
   private Calendar calendar;
   private PreferenceStore settings;
   private AlphaAnimation fadeIn;
   private Context appContext;
   private PreferenceStore.AppearanceSettings themeConfig;
   private PreferenceStore.FeedbackSettings feedbackSettings;
   private PreferenceStore.ProtectionSettings unlockSettings;
   private MediaPlayer mediaPlayer;
   private Uri soundUri;
   private Vibrator vibrator;
   private TextView statusText;
   private TextView progressText;
   private TextView minutesText;
   private TextView hoursText;
   private TextView dateText;
   private TextView carrierText;
   private FingerprintScannerView scannerView;
   private Button modeToggle;
   private Bitmap scanSprite;
   private PinModeView pinView;
   /**
    * The result of analyze supplies the display colour stored in scores for each picture.
    */
   private ImageAnalyzer analyzer = new ImageAnalyzer();
   /**
    * Runtime mode chosen by the handler, which is separate from the isUseCamera preference; the
    * final tick counts towards the unlock sum only when both are true.
    */
   private boolean useCamera = true;
   private boolean lockscreenScanAllowed = false;
   private boolean touchEnabled = false;
   /**
    * Running sum of the result codes 11, 23 and 34; see accumulateScore.
    */
   private int unlockScore = 0;
   /**
    * Colour scores of the first and second pictures. The value 256 marks a step that has not
    * produced a picture yet, and it fails both threshold rules.
    */
   private int[] scores = new int[] {256, 256};
   /**
    * Index into scores for the next processed picture; ScanTask sets it to 1 before the second
    * picture.
    */
   private int scanStep = 0;
   /**
    * Tick on which ScanTask takes the second picture, one tick before the scan ends.
    */
   private int scanSteps = 2;
   /**
    * Set in onPause and cleared in onResume, so that a camera which finished opening during a
    * pause is released at once.
    */
   private boolean paused = false;
   private boolean scanning = false;
   /**
    * True from takePicture until onPictureTaken, and a new touch-down is ignored during that time.
    */
   private boolean capturing = false;
   /**
    * Tells a pending ScanTask tick to cancel itself without doing anything else.
    */
   private boolean scanCancelled = false;
   @SuppressLint("HandlerLeak")
   private final Handler handler = new Handler() {
      @Override
      @SuppressLint("ClickableViewAccessibility")
      public void handleMessage(Message msg) {
         // Message codes: 0 means a camera is ready, 1 means none is used, and 2 means the camera
         // permission was refused, which shows a toast and then also falls back to no-camera mode.
         switch (msg.what) {
            case 0:
               startCameraMode();
               break;
            case 1:
               startNoCameraMode();
               break;
            case 2:
               Toast.makeText(FingerScanner.this, R.string.permission_camera_rejected, Toast.LENGTH_LONG).show();
               startNoCameraMode();
               break;
            default:
               break;
         }
      }
   };

   private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

      @Override
      public void onPictureTaken(byte[] data, Camera camera) {
         // Cleared first so that a failed decode below still allows the next touch-down.
         capturing = false;
         try {
            AppLog.debug(TAG, "picture taken");
            // A null result makes processPicture return without scoring, so the sum never reaches
            // 11 and the second-picture tick later resets the scan.
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            processPicture(bm);
         } catch (OutOfMemoryError e) {
            AppLog.error(TAG, "onPictureTaken OutOfMemoryError");
            e.printStackTrace();
         }
         try {
            // The Android camera stops its preview after takePicture, so it is restarted here for
            // the second picture.
            camera.startPreview();
         } catch (Exception e) {
            AppLog.error(TAG, "onPictureTaken cant start preview");
            e.printStackTrace();
         }
      }
   };
   private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, Intent intent) {
         String action = intent.getAction();
         // Calendar.getInstance reads the default time zone when it is called, so the calendar is
         // created again before the clock is redrawn.
         if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            initCalendar();
         }
         updateClock();
      }
   };
   /**
    * Lets any sender of the KILL_ACTIVITY broadcast close the scanner.
    */
   private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         closeActivity();
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Lays the content out behind the status and navigation bars while keeping the insets
      // stable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         getWindow().getDecorView().setSystemUiVisibility(
               View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }
      // Lets the activity appear over the keyguard and dismiss it when it comes to the front.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      setContentView(R.layout.fingerscanner);
      appContext = getApplicationContext();
      activityRunning = true;

      statusText = (TextView) findViewById(R.id.tvStatus);
      progressText = (TextView) findViewById(R.id.tvProgress);
      scannerView = (FingerprintScannerView) findViewById(R.id.touchSurfaceView);
      minutesText = (TextView) findViewById(R.id.tvMinutes);
      hoursText = (TextView) findViewById(R.id.tvHours);
      dateText = (TextView) findViewById(R.id.tvDate);
      carrierText = (TextView) findViewById(R.id.tvCarrierName);
      pinView = (PinModeView) findViewById(R.id.pinMode);
      modeToggle = (Button) findViewById(R.id.bUnlockModeToggle);
      settings = new PreferenceStore(appContext);
      themeConfig = settings.getAppearance();
      feedbackSettings = settings.getFeedback();
      unlockSettings = settings.getProtection();
      // The wallpaper bitmap is used only to pick the navigation bar colour, on API 21 and later
      // where that colour can be set.
      Bitmap bg = new WallpaperHelper(this).getWallpaper(themeConfig.getBackground(), themeConfig.getBackgroundTint());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         applyNavigationColor(bg);
      }
      applyTheme();
      updateCarrier();
      initCalendar();
      updateClock();
      setupFadeIn();
      modeToggle.setOnClickListener(this);
      pinView.setPin(unlockSettings.getPinCode());
      pinView.setOnPinInputListener(this);
      soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_ready);
      vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
      // With a scanning time of 4 ticks (2 seconds), scanSteps becomes 3, so the second picture is
      // taken at 1.5 seconds.
      scanSteps = unlockSettings.getScanningTime() - 1;
      AppLog.debug(TAG, "step: " + scanSteps + " scanTime:" + unlockSettings.getScanningTime());
      // The view's sleep time scales with the scanning time; for a scanning time of 4 it is about
      // 1.74.
      scannerView.setSleepTime(unlockSettings.getScanningTime() / 2.3f);
      lockscreenMode = false;
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         // Both extras default to false when they are missing.
         lockscreenMode = extras.getBoolean("IS_LOCKSCREEN");
         boolean fromOutGoingCallReceiver = extras.getBoolean("IS_ONCALL");
         // A launch flagged as coming from a call closes the screen right away; receivers are
         // still registered below, and onDestroy unregisters them.
         if (fromOutGoingCallReceiver) {
            closeActivity();
         }
      }

      registerReceivers();
   }

   // Tints the navigation bar with a color taken from the wallpaper's palette
   private void applyNavigationColor(Bitmap bg) {
      // Palette works asynchronously, and the listener may run after onCreate has returned.
      Palette.from(bg).generate(new Palette.PaletteAsyncListener() {
         @Override
         public void onGenerated(Palette palette) {
            // The current navigation bar colour is the fallback when the palette finds no dominant
            // swatch.
            getWindow().setNavigationBarColor(palette.getDominantColor(getWindow().getNavigationBarColor()));
         }
      });
   }

   /**
    * Copies the appearance settings onto the scanner, the clock texts and the PIN view; it reads
    * themeConfig, so it must run after the settings are loaded.
    */
   private void applyTheme() {
      scannerView.setFingerprintColor(themeConfig.getFingerprintColor());
      Typeface timeFont = loadTypeface();
      hoursText.setTypeface(timeFont);
      minutesText.setTypeface(timeFont);
      dateText.setTypeface(timeFont);
      carrierText.setTypeface(timeFont);
      statusText.setTypeface(timeFont);
      progressText.setTypeface(timeFont);
      dateText.setTextColor(themeConfig.getDateColor());
      minutesText.setTextColor(themeConfig.getTimeColor());
      hoursText.setTextColor(themeConfig.getTimeColor());
      carrierText.setTextColor(themeConfig.getCarrierNameColor());
      statusText.setTextColor(themeConfig.getHelpTextColor());
      progressText.setTextColor(themeConfig.getHelpTextColor());
      applyTimeTextSize(themeConfig.getClockSize());
      if (themeConfig.isClockShadow()) {
         // The shadow sizes are converted from dp so they look the same on every screen density;
         // hours and minutes get a larger, offset shadow, and the date and carrier get a 1 dp one.
         float shadowPixels = DisplayUnits.dpToPx(this, 2.5f);
         float shadowOffsetPixels = DisplayUnits.dpToPx(this, 1.5f);
         float smallShadowPixels = DisplayUnits.dpToPx(this, 1f);
         int shadowColor = 0xFF303030;
         minutesText.setShadowLayer(shadowPixels, shadowOffsetPixels, shadowOffsetPixels, shadowColor);
         hoursText.setShadowLayer(shadowPixels, shadowOffsetPixels, shadowOffsetPixels, shadowColor);
         dateText.setShadowLayer(smallShadowPixels, smallShadowPixels, smallShadowPixels, shadowColor);
         carrierText.setShadowLayer(smallShadowPixels, smallShadowPixels, smallShadowPixels, shadowColor);
      }
      pinView.applyStyle(themeConfig.getHelpTextColor(), timeFont);
   }

   /**
    * The font setting is either the "gothic_default" marker or a file path.
    */
   private Typeface loadTypeface() {
      if ("gothic_default".equals(themeConfig.getFont())) {
         return Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
      }
      File fontFile = new File(themeConfig.getFont());
      int legacyStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
      // The bundled Gothic font is used whenever the external storage read permission is missing
      // or the file does not exist, so a stale path never leaves the clock without a typeface.
      if (legacyStoragePermission != PackageManager.PERMISSION_GRANTED || !fontFile.exists()) {
         return Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
      }
      return Typeface.createFromFile(fontFile);
   }

   /**
    * Sizes 0, 1 and 2 map to 50, 65 and 80 dp; any other value falls back to the middle size.
    */
   private void applyTimeTextSize(int size) {
      switch (size) {
         case 0:
            minutesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
            hoursText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
            break;
         case 1:
            minutesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65);
            hoursText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65);
            break;
         case 2:
            minutesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 80);
            hoursText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 80);
            break;
         default:
            minutesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65);
            hoursText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65);
            break;
      }
   }

   private void updateCarrier() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // The name is always set, and the setting only switches visibility. INVISIBLE keeps the
      // view's space in the layout.
      carrierText.setText(tm.getNetworkOperatorName().toUpperCase());
      if (themeConfig.isShowCarrierName()) {
         carrierText.setVisibility(View.VISIBLE);
      } else {
         carrierText.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * The progress text becomes visible only when the fade ends while a scan is still running, so a
    * finger lifted during the 350 ms fade leaves it hidden.
    */
   private void setupFadeIn() {
      fadeIn = new AlphaAnimation(0.0f, 1.0f);
      fadeIn.setDuration(350);
      fadeIn.setAnimationListener(new AnimationEndListener() {
         @Override
         public void onAnimationEnd(Animation animation) {
            if (scanning) {
               progressText.setVisibility(View.VISIBLE);
            }
         }
      });
   }

   private void registerReceivers() {
      IntentFilter killFilter;
      try {
         killFilter = new IntentFilter("pl.meltatix.fingerscanner.KILL_ACTIVITY");
         IntentFilter filter = new IntentFilter();
         // TIME_TICK arrives each minute and redraws the clock; the two change actions also make
         // the calendar again.
         filter.addAction(Intent.ACTION_TIME_TICK);
         filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
         filter.addAction(Intent.ACTION_TIME_CHANGED);
         registerReceiver(timeReceiver, filter);
         registerReceiver(killReceiver, killFilter);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Shown until the camera thread reports which mode to use.
      statusText.setText(R.string.initializing);
   }

   @Override
   protected void onResume() {
      super.onResume();
      AppLog.debug(TAG, "onResume isServiceMode: false isOnCall " + FSLockscreenService.isOnCall);
      // While a call is active, the camera is not opened and the paused flag keeps its old value.
      if (!FSLockscreenService.isOnCall) {
         paused = false;
         startScanThread();
      }
   }

   private void startScanThread() {
      // Touches are ignored until the handler message enables them in one of the start modes.
      touchEnabled = false;
      statusText.setText(R.string.initializing);
      progressText.setVisibility(View.INVISIBLE);
      new CameraInitThread(this, scannerView).start();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // In lockscreen mode the task is brought back to the front so the scanner stays in front
      // when something else covers it.
      if (lockscreenMode) {
         ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
         am.moveTaskToFront(getTaskId(), 0);
      }
      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      boolean isScreenOn = powerManager.isScreenOn();
      // The scanner is closed only when it loses focus with the screen on outside lockscreen and
      // call modes. A pause caused by the screen turning off keeps it alive so it can show again.
      boolean needFinish = isScreenOn && !lockscreenMode && !onCallMode;
      AppLog.debug(TAG, "onPause, finish: " + needFinish);
      if (needFinish) {
         finish();
      }
      if (!isFinishing()) {
         statusText.setText(R.string.initializing);
      }
      // The camera, the timer and the touch listener are always released on pause, even when the
      // activity stays alive.
      stopScanning();
      paused = true;
   }

   /**
    * Detaching the touch listener stops a half-finished touch from starting a new scan while no
    * camera or timer exists.
    */
   private void stopScanning() {
      scannerView.stopAnimation();
      cancelScanTimer();
      releaseCamera();
      scannerView.setOnTouchListener(null);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      AppLog.debug(TAG, "onDestroy");
      touchArea = null;
      // Clears the thread's static initializing state so a later instance can start a new camera
      // init.
      CameraInitThread.resetInitializing();
      try {
         // The sprite may never have been set, so any failure here is only logged.
         scanSprite.recycle();
         scanSprite = null;
      } catch (Exception e) {
         AppLog.error(TAG, "scanSprite recycle ERROR");
      }
      try {
         // Both receivers are unregistered in one try block, so a failure on the first one also
         // skips the second.
         unregisterReceiver(timeReceiver);
         unregisterReceiver(killReceiver);
         AppLog.debug(TAG, "Receiver unregistered");
      } catch (Exception e) {
         e.printStackTrace();
      }
      activityRunning = false;
   }

   @Override
   public void onBackPressed() {
      // In lockscreen mode the back key does nothing, so the screen can only be left by unlocking.
      if (!lockscreenMode) {
         closeActivity();
      }
   }

   /**
    * Cancelling the Timer also drops its scheduled ScanTask; nulling it makes repeated calls
    * harmless.
    */
   private void cancelScanTimer() {
      if (scanTimer != null) {
         scanTimer.cancel();
         scanTimer = null;
      }
   }

   private void releaseCamera() {
      if (camera != null) {
         AppLog.debug(TAG, "camera release");
         // The preview callback is detached before stopping and releasing, so no frame reaches a
         // released camera. capturing is cleared because a pending picture can no longer arrive.
         camera.setPreviewCallback(null);
         camera.stopPreview();
         camera.release();
         camera = null;
         capturing = false;
      }
   }

   /**
    * Called from the handler after the camera has been stored through setCamera.
    */
   private void startCameraMode() {
      AppLog.info(TAG, "CAMERA mode");
      useCamera = true;
      startCameraPreview(camera);
      statusText.setText(R.string.place_your_finger);
      touchEnabled = true;
      scannerView.setOnTouchListener(this);
      // onPause may run while the camera thread is working; in that case the camera that was just
      // opened is released right away.
      if (paused) {
         releaseCamera();
      }
   }

   private void startCameraPreview(Camera camera) {
      if (camera == null) {
         AppLog.error(TAG, "No camera instance on startCameraPreview");
         fallBackToNoCamera();
         return;
      }
      try {
         // An offscreen SurfaceTexture gives the preview a target without showing it. A failure is
         // only logged, and the preview start below then decides whether to fall back.
         camera.setPreviewTexture(new SurfaceTexture(124));
      } catch (IOException ioe) {
         AppLog.error(TAG, "set preview texture error. " + ioe.getMessage());
      }
      try {
         camera.startPreview();
      } catch (RuntimeException e) {
         AppLog.error(TAG, "error starting camera preview. " + e.getMessage());
         fallBackToNoCamera();
      }
   }

   private void fallBackToNoCamera() {
      Toast.makeText(appContext, "Unknown camera error, falling back to no camera mode.", Toast.LENGTH_LONG).show();
      startNoCameraMode();
   }

   /**
    * Touches still work without a camera, and ScanTask then grants access when the scanning time
    * ends.
    */
   private void startNoCameraMode() {
      AppLog.info(TAG, "NO CAMERA mode");
      useCamera = false;
      // While paused, the status keeps the "initializing" text set by onPause.
      if (!paused) {
         statusText.setText(R.string.place_your_finger);
      }
      touchEnabled = true;
      scannerView.setOnTouchListener(this);
   }

   @Override
   @SuppressLint("SetTextI18n")
   public boolean onTouch(View v, MotionEvent event) {
      // Events are consumed but ignored until one of the start modes has run.
      if (!touchEnabled) return true;
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         // A touch-down while a picture is pending is swallowed, so one scan never has two
         // pictures in flight.
         if (capturing) return true;
         scanning = true;
         scanCancelled = false;
         scanStep = 0;
         unlockScore = 0;
         statusText.setText(R.string.scanning);
         if (feedbackSettings.isPlaySounds()) {
            playSound(soundUri, true);
         }
         scannerView.startAnimation();
         // A picture is taken only when the preference allows it and a camera exists, so the
         // setting alone decides when an open camera is used.
         if (unlockSettings.isUseCamera() && camera != null) {
            takePicture();
         }
         scanTimer = new Timer();
         // The first tick runs 500 ms after touch-down and then every 500 ms, so a scanning time
         // of N ticks lasts N × 0.5 seconds.
         scanTimer.schedule(new ScanTask(), 500, 500);

      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
         // The touch position is local to the view, so the view's left and top are added to
         // compare it with touchArea in the parent's coordinates.
         if (!touchArea.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()) && touchArea.right > 0) {
            resetScan();
         }
      } else {
         // Any other action, such as ACTION_UP or ACTION_CANCEL, ends the scan.
         resetScan();
      }
      return true;
   }

   /**
    * capturing is set before the call so that the touch-down guard sees it at once.
    */
   private void takePicture() {
      try {
         capturing = true;
         camera.takePicture(null, null, pictureCallback);
      } catch (Exception e) {
         AppLog.error(TAG, "takePicture cant process data Error: " + e.getMessage());
         e.printStackTrace();
         Toast.makeText(appContext, "Unknown camera error", Toast.LENGTH_LONG).show();
         // On failure the scan is marked cancelled so a pending tick stops itself, everything is
         // released, and the camera setup runs again from scratch.
         scanCancelled = true;
         stopScanning();
         startScanThread();
      }
   }

   /**
    * Scores one picture into scores[scanStep] and adds that step's result code; a step other than
    * 0 or 1 stores the score without adding a code.
    */
   protected void processPicture(Bitmap bm) {
      if (bm == null) {
         return;
      }
      ImageAnalyzer.AnalysisResult result = analyzer.analyze(bm);
      scores[scanStep] = result.getDisplayColor();
      if (scanStep == 0) {
         if (scanning) {
            // The first picture fades in the progress text; the fade listener shows it only if the
            // finger is still down.
            progressText.startAnimation(fadeIn);
         }
         accumulateScore(11);
      } else if (scanStep == 1) {
         accumulateScore(23);
      }
   }

   // The first picture (11), the second picture (23) and the final tick (34) must add up to exactly 68
   private void accumulateScore(int resultCode) {
      unlockScore += resultCode;
      AppLog.debug(TAG, "calculateUnlockState result: " + unlockScore);
      // Partial sums are kept: 11 after the first picture, and 34 after the second. Adding 34 from
      // the final tick gives exactly 68, whether or not it comes before the second picture.
      if (unlockScore < 68) return;
      // Too large a sum, for example a repeated code, counts as a failed scan.
      if (unlockScore > 68) {
         showAccessError();
         unlockScore = 0;
         return;
      }
      if (checkUnlockThreshold()) {
         showAccessGranted();
      } else {
         showAccessError();
      }
      unlockScore = 0;
   }

   private boolean checkUnlockThreshold() {
      if (unlockSettings.isProtectionEnabled()) {
         // With protection on, the second score must exceed the first by more than 55% of the
         // second, and the first must be at most 110. For example, 40 and 200 pass, because 160 >
         // 110 and 40 ≤ 110, while 150 and 200 fail.
         return scores[1] - scores[0] > (scores[1] * 0.55f) && scores[0] <= 110;
      } else {
         // Without protection, both scores must be 35 or lower; the starting value of 256 always
         // fails here.
         return scores[0] <= 35 && scores[1] <= 35;
      }
   }

   private void showAccessError() {
      if (feedbackSettings.isPlaySounds()) {
         stopSound();
      }
      scannerView.stopAnimation();
      if (feedbackSettings.isVibrate()) {
         vibrator.vibrate(500);
      }
      progressText.setVisibility(View.INVISIBLE);
      // The error colour stays on the status text until resetScan restores the theme colour at the
      // next touch-up.
      statusText.setTextColor(0xFFFF4444);
      statusText.setText(R.string.accessERR);

      if (feedbackSettings.isPlaySounds()) {
         playSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_error), false);
      }
   }

   private void showAccessGranted() {
      if (feedbackSettings.isPlaySounds()) {
         stopSound();
      }
      scannerView.stopAnimation();
      if (feedbackSettings.isVibrate()) {
         vibrator.vibrate(200);
      }
      progressText.setVisibility(View.INVISIBLE);
      statusText.setTextColor(0xFF99CC00);
      statusText.setText(R.string.accessOK);
      // The view is disabled before the activity closes, so no further touch starts another scan.
      scannerView.setEnabled(false);
      closeActivity();
      if (feedbackSettings.isPlaySounds()) {
         // The success sound starts after finish(), because finishing does not stop it at once.
         playSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_good), false);
      }
   }

   /**
    * Returns all scan state to idle, including the score sentinels, so the next touch-down starts
    * from step 0 with nothing stored.
    */
   @SuppressLint("SetTextI18n")
   private void resetScan() {
      scanStep = 0;
      unlockScore = 0;
      scanning = false;
      if (feedbackSettings.isPlaySounds()) {
         stopSound();
      }
      if (feedbackSettings.isVibrate()) {
         vibrator.cancel();
      }
      cancelScanTimer();
      scannerView.stopAnimation();
      statusText.setTextColor(themeConfig.getHelpTextColor());
      statusText.setText(R.string.place_your_finger);
      progressText.setVisibility(View.INVISIBLE);
      scores[0] = 256;
      scores[1] = 256;
   }

   private void initCalendar() {
      calendar = Calendar.getInstance();
   }

   private void updateClock() {
      // The calendar is reused and set to the current time, so it keeps the time zone that was
      // current when initCalendar ran.
      calendar.setTimeInMillis(System.currentTimeMillis());
      // Hours are shown in 24-hour form with the colon in the hours view: 9:05 becomes "09:" and
      // "05".
      hoursText.setText(String.format(Locale.ROOT, "%02d:", calendar.get(Calendar.HOUR_OF_DAY)));
      minutesText.setText(String.format(Locale.ROOT, "%02d", calendar.get(Calendar.MINUTE)));
      int month = calendar.get(Calendar.MONTH);
      String monthName = getString(monthNames[month]);
      dateText.setText(
            String.format(Locale.ROOT, "%d %s %d", calendar.get(Calendar.DAY_OF_MONTH), monthName, calendar.get(Calendar.YEAR)));
   }

   @Override
   public void onClick(View view) {
      if (view.getId() == R.id.bUnlockModeToggle) {
         // The layouts are swapped both by animation and by visibility; the button background then
         // shows the icon of the other mode.
         final RelativeLayout scanMode = (RelativeLayout) findViewById(R.id.scanMode);
         Animation out = AnimationUtils.loadAnimation(appContext, R.anim.animation_out);
         Animation in = AnimationUtils.loadAnimation(appContext, R.anim.animation_in);
         if (scanMode.getVisibility() == View.VISIBLE) {
            scanMode.startAnimation(out);
            pinView.startAnimation(in);
            scanMode.setVisibility(View.GONE);
            pinView.setVisibility(View.VISIBLE);
            modeToggle.setBackgroundResource(R.drawable.toggle_touch);
         } else if (pinView.getVisibility() == View.VISIBLE) {
            scanMode.startAnimation(in);
            pinView.startAnimation(out);
            scanMode.setVisibility(View.VISIBLE);
            pinView.setVisibility(View.GONE);
            modeToggle.setBackgroundResource(R.drawable.toggle_pin);
         }
      }
   }

   /**
    * A new player is made only when none exists, so while a sound is active a second call plays
    * nothing until stopSound releases it.
    */
   private void playSound(final Uri soundUri, final boolean looping) {
      try {
         if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(appContext, soundUri);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
               @Override
               public void onCompletion(MediaPlayer mp) {
                  // A non-looping sound releases its player when it finishes, which lets the next
                  // call create a new one.
                  if (!looping) {
                     stopSound();
                  }
               }
            });
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // When the system stream is muted the player is left unprepared and silent; it stays
            // in the field until stopSound.
            if (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0) {
               mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
               mediaPlayer.setLooping(looping);
               mediaPlayer.prepare();
               mediaPlayer.start();
            }
         }
      } catch (Exception e) {
         AppLog.debug(TAG, "media player error");
      }
   }

   /**
    * Called before every result sound and on reset, so a looping scan sound never overlaps with
    * the next one.
    */
   private void stopSound() {
      try {
         mediaPlayer.stop();
      } catch (Exception e) {
         AppLog.debug(TAG, "media player release error");
      }
      // A player that was never prepared can't be stopped; it is released all the same.
      if (mediaPlayer != null) {
         mediaPlayer.release();
         mediaPlayer = null;
      }
   }

   public void closeActivity() {
      // In lockscreen mode the finish requests of HowToUseActivity, LandingPage and FSSettings are
      // also called before this one finishes.
      if (lockscreenMode) {
         HowToUseActivity.requestFinish();
         LandingPage.requestFinish();
         FSSettings.scheduleFinish();
      }
      // Cleared before finish() so that the next onPause does not bring the task back to the
      // front.
      lockscreenMode = false;
      finish();
      AppLog.debug(TAG, "scanner activity killed");
      activityRunning = false;
   }

   @Override
   public void onPinVerified() {
      closeActivity();
   }

   @Override
   public void onPinEntered(String pin) {
      // A PIN entered this way is stored as the new PIN code before the screen closes.
      settings.setPincode(pin);
      closeActivity();
   }

   public void setTouchArea(Rect touchArea) {
      this.touchArea = touchArea;
   }

   /**
    * In camera mode the final tick is scored only when this is true; otherwise the end of the scan
    * grants access directly.
    */
   public void setLockscreenScanAllowed(boolean allowed) {
      this.lockscreenScanAllowed = allowed;
   }

   //***** ***** ***** ***** ***** ***** *****
   // ScanTask
   //***** ***** ***** ***** ***** ***** *****
   private class ScanTask extends TimerTask {
      private int tickCount = 0;

      @Override
      public void run() {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (scanCancelled) {
                  // Cancels only this task; the Timer itself is cancelled by cancelScanTimer.
                  ScanTask.this.cancel();
                  return;
               }
               tickCount++;
               if (scanning) {
                  String text = getString(R.string.scanning) + scanDots[tickCount % scanDots.length];
                  statusText.setText(text);
               }
               // At tick scanSteps the second picture is taken only if the first one has already
               // scored 11. Otherwise the scan is reset and the overload toast is shown.
               if (tickCount == scanSteps && unlockSettings.isUseCamera() && camera != null) {
                  if (unlockScore == 11) {
                     scanStep = 1;
                     takePicture();
                  } else {
                     resetScan();
                     Toast.makeText(appContext, getString(R.string.error_overload), Toast.LENGTH_LONG).show();
                  }
               }
               // With a scanning time of 4, this branch runs at tick 4, about 2 seconds after
               // touch-down.
               if (tickCount >= unlockSettings.getScanningTime()) {
                  if (unlockSettings.isUseCamera() && lockscreenScanAllowed && useCamera) {
                     accumulateScore(34);
                  } else {
                     showAccessGranted();
                  }
                  // The task stops itself after the final tick, so its result runs once per scan.
                  ScanTask.this.cancel();
               }
            }
         });
      }
   }

   /**
    * Used together with setCamera by code outside this class.
    */
   public Camera getCamera() {
      return camera;
   }

   public void setCamera(Camera camera) {
      this.camera = camera;
   }

   public boolean isPaused() {
      return paused;
   }

   public Handler getHandler() {
      return handler;
   }

   /**
    * The sprite is set from outside and recycled in onDestroy.
    */
   public Bitmap getScanSprite() {
      return scanSprite;
   }

   public void setScanSprite(Bitmap scanSprite) {
      this.scanSprite = scanSprite;
   }
}
