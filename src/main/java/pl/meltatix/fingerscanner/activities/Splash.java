/*
 * Blanks the window, makes sure the camera permission is granted, then initializes the ads SDK and
 * opens LandingPage. checkCameraPermission either continues at once or asks the system. The
 * system's answer arrives later through onRequestPermissionsResult, which then takes the same path
 * or ends in a dialog.
 */
package pl.meltatix.fingerscanner.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.ads.MobileAds;

import pl.meltatix.fingerscanner.R;

/**
 * Requests the camera permission, initializes AdMob and then opens the landing page.
 */
public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // An empty view is the content; no layout is inflated.
        setContentView(new View(this));

        checkCameraPermission();
	}

    /**
     * Either continues straight to startAfterPermission or hands control to the system prompt,
     * whose result comes back asynchronously.
     */
    private void checkCameraPermission() {
        // The request code 9006 must match the one checked in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9006);
        else
            startAfterPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored. An empty result array, which Android returns when the
        // request is interrupted, counts as a denial.
        if(requestCode==9006){
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                startAfterPermission();
            else
                showPermissionDenied();
        }
    }

    private void showPermissionDenied() {
        // Not cancelable, so back or outside taps cannot dismiss it. OK closes the splash without
        // opening the app.
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(R.string.permission_required)
                .setCancelable(false)
                .setMessage(R.string.permission_no_camera)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    private void startAfterPermission(){
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Posted on the main looper. After 400 ms it opens LandingPage and finishes the splash, so
        // back never returns here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i=new Intent(Splash.this, LandingPage.class);
                startActivity(i);
                Splash.this.finish();
            }
        }, 400);
    }
}
