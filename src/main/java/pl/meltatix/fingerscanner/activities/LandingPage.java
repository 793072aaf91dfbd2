/*
 * Shows the home screen, with a styled title and five navigation buttons, and runs one-time setup
 * when the app starts. onCreate reads the shared preferences for two things: it migrates the
 * stored scanning time when the saved version code differs, and it opens the how-to-use screen on
 * the first run. The ad listener and showInterstitialIfDue share lastAdTime, so every closed ad
 * restarts a 90-second interval before the next full-screen ad may appear. The static active and
 * finishRequested flags let requestFinish close this screen at its next onResume. onTouch only
 * resizes button text; the public one-View methods do the navigation.
 */
package pl.meltatix.fingerscanner.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.activities.howtouse.HowToUseActivity;
import pl.meltatix.fingerscanner.activities.settings.FSSettings;
import pl.meltatix.fingerscanner.support.AdsHelper;
import pl.meltatix.fingerscanner.support.AppLog;
import pl.meltatix.fingerscanner.support.DisplayUnits;

public class LandingPage extends AppCompatActivity implements View.OnTouchListener {

	/**
	 * Static so that requestFinish can read it without an instance. It is set true at the end of
	 * onCreate and false in onDestroy.
	 */
	private static boolean active;
	// the first interstitial becomes due two seconds after start
	private long lastAdTime=System.currentTimeMillis() - 90*1000 + 2*1000;
	private AdView adView;
    /**
     * Set only while an instance is active. The next onResume consumes it, clears it and finishes
     * the activity.
     */
    private static boolean finishRequested;
    /**
     * Reloaded after each close so a fresh ad is ready. showInterstitial shows it only if it has
     * already loaded.
     */
    private InterstitialAd interstitialAd;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Lets the layout draw behind the status bar. These flags exist only from API 16, hence
        // the check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

		setContentView(R.layout.landing_page);

		Typeface font_pro= Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
		Typeface font_pro_bold=Typeface.createFromAsset(getAssets(), "fonts/GOTHICB.TTF");

		// The shadow radius comes from 5dp and is capped at 25 px, so it stays modest on dense
		// screens.
		float shadowRadius=Math.min(25, DisplayUnits.dpToPx(this,5));

		TextView tv_finger=(TextView)findViewById(R.id.tv_lp_finger);
		tv_finger.setTypeface(font_pro);
		// The shadow falls straight down by its own radius, in black at alpha 0x60.
		tv_finger.setShadowLayer(shadowRadius, 0, shadowRadius, 0x60000000);

		TextView tv_scanner=(TextView)findViewById(R.id.tv_lp_scanner);
		tv_scanner.setTypeface(font_pro);
		tv_scanner.setShadowLayer(shadowRadius, 0, shadowRadius, 0x60000000);

		Button pview=(Button)findViewById(R.id.b_lp_preview);
		Button settings=(Button)findViewById(R.id.b_lp_settings);
		Button htu=(Button)findViewById(R.id.b_lp_htu);
		Button rate=(Button)findViewById(R.id.b_lp_rate);
		Button share=(Button)findViewById(R.id.b_lp_share);
		pview.setTypeface(font_pro_bold);
		settings.setTypeface(font_pro_bold);
		htu.setTypeface(font_pro_bold);
		rate.setTypeface(font_pro_bold);
		share.setTypeface(font_pro_bold);
		// Only resizes text. onTouch returns false, so the buttons still receive their normal
		// clicks.
		pview.setOnTouchListener(this);
		settings.setOnTouchListener(this);
		htu.setOnTouchListener(this);
		rate.setOnTouchListener(this);
		share.setOnTouchListener(this);

		SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
		// Runs before the first-run check, so the version and any migrated scanning time are
		// stored on every start.
		checkAppVersion(sp);
		// Defaults to true, so a fresh install opens the tutorial once. The flag is written false
		// before the launch, so the tutorial does not open again.
		boolean initRun=sp.getBoolean("fingerscanner_key_initrun", true);
		if(initRun){
			sp.edit().putBoolean("fingerscanner_key_initrun", false).apply();
			startActivity(new Intent(this, HowToUseActivity.class));
		}

        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(AdsHelper.buildAdRequest());
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Restarts the 90-second interval from the moment the ad closed, then preloads the
                // next ad.
                lastAdTime=System.currentTimeMillis();
                interstitialAd.loadAd(AdsHelper.buildAdRequest());
				// Resets the flag that showInterstitial set when the ad appeared.
				FingerScanner.onCallMode=false;
            }
        });

		adView=(AdView)findViewById(R.id.adViewLanding);
        adView.loadAd(AdsHelper.buildAdRequest());

		active=true;
	}


	/**
	 * Compares the stored version code with the installed one, then stores the installed one. Any
	 * mismatch, including nothing stored (-1), goes to migrateScanningTime. If the package lookup
	 * fails, nothing is saved.
	 */
	private void checkAppVersion(SharedPreferences prefs) {
		try {
			int savedVersion=prefs.getInt("fingerscanner_key_appversion", -1);
			int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if(savedVersion!=currentVersion){
				migrateScanningTime(savedVersion, currentVersion, prefs);

			}
			AppLog.info("LandingPage", "saved current version: "+currentVersion);
			prefs.edit().putInt("fingerscanner_key_appversion", currentVersion).apply();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Acts only when no version was ever stored (-1). Stored scanning times 0 to 2 are raised by
	 * two, so "1" becomes "3"; values of 3 or more are kept. A missing value defaults to "3" and
	 * is written back unchanged. Integer.parseInt throws on a non-numeric string, and nothing here
	 * catches that.
	 */
	private void migrateScanningTime(int oldVersion, int newVersion, SharedPreferences prefs){
		if(oldVersion==-1) {
			int value=Integer.parseInt(prefs.getString("fingerscanner_key_scanningtime", "3"));
			if(value>=0 && value<=2)
				value+=2;
			prefs.edit().putString("fingerscanner_key_scanningtime", String.valueOf(value)).apply();
			AppLog.info("LandingPage", "Applied new scanning time: "+value);
		}
	}


	@Override protected void onResume() {
		super.onResume();
        // Finishing here, rather than in requestFinish, lets other code close this screen without
        // holding a reference to it.
        if(finishRequested){
            finishRequested=false;
            finish();
        }

		if(adView!=null)
			adView.resume();
	}


	@Override protected void onPause() {
		super.onPause();
		if(adView!=null)
			adView.pause();
	}


	@Override public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		active=false;
		if(adView!=null)
			adView.destroy();
	}


	/**
	 * Clear-top plus single-top reuses an existing scanner instance rather than stacking a new
	 * one. The ad check runs after the launch, so a due ad shows over the scanner.
	 */
	public void startPreview(View view) {
		Intent intent=new Intent(this, FingerScanner.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		showInterstitialIfDue();
	}


	public void startSettings(View view) {
		Intent intent=new Intent(this, FSSettings.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		showInterstitialIfDue();
	}


	public void startHTU(View view) {
		Intent intent=new Intent(this, HowToUseActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		showInterstitialIfDue();
	}


	/**
	 * An ad is due once more than 90 s have passed since lastAdTime. For example, after an ad
	 * closes at t=0, a tap at 89 s shows nothing and a tap at 91 s calls showInterstitial.
	 */
	private void showInterstitialIfDue() {
		long currentTimeMillis = System.currentTimeMillis();
		AppLog.debug("LandingPage", "time left to show ad: "+(lastAdTime+90*1000L-currentTimeMillis)/1000L+"s");
		if(currentTimeMillis>lastAdTime+ 90*1000L) {
            showInterstitial(1f);
        }
	}

    /**
     * Shows the ad when chance exceeds a random float in [0, 1). The 1f passed by
     * showInterstitialIfDue always exceeds it, so only the loaded check can skip the ad. When
     * skipped, lastAdTime is unchanged and the next tap tries again.
     */
    private void showInterstitial(double chance) {
        float random=new Random().nextFloat();
        AppLog.debug("LandingPage", "show interstitial: loaded:" + interstitialAd.isLoaded()+" chance:"+chance+" > "+random);
        if(chance>random) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
				// Stays true until onAdClosed resets it.
				FingerScanner.onCallMode=true;
            }
        }
    }


    /**
     * Opens this package's page through the market scheme. If no app handles that scheme, a toast
     * appears instead.
     */
    public void rate(View view) {
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			AppLog.debug("LandingPage", "Rate app " + uri);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Hands a fixed plain-text message to a chooser, so the user picks the receiving app.
	 */
	public void share(View view) {
		try {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Finger Scanner: \nhttps://play.google.com/store/apps/details?id=pl.meltatix.fingerscanner");
			String chooserTitle = "Share";
			startActivity(Intent.createChooser(sendIntent, chooserTitle));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Can't find application", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}


	// enlarges the button text while it is pressed
	@Override public boolean onTouch(View v, MotionEvent event) {
		float size;
		// The base size is re-read in pixels on every event. Down and move enlarge it by 20%, and
		// any other action, such as up or cancel, restores it.
		size = getResources().getDimension(R.dimen.navigation_button_size);
		if(event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE){
			size*=1.2;
		}
		((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		return false;
	}


	/**
	 * Has an effect only while an instance is alive. The actual finish happens on that instance's
	 * next onResume.
	 */
	public static void requestFinish(){
        if(active)
		    finishRequested=true;
	}
}
