/*
 * A checkbox setting that works only on devices that report a camera. Camera support is read once
 * in the constructor. After the stored value is restored, a device without a camera gets the box
 * unchecked, disabled and labelled as unsupported.
 */
package pl.meltatix.fingerscanner.preferences;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import pl.meltatix.fingerscanner.R;

public class CameraCheckBoxPreference extends CheckBoxPreference {

    private boolean cameraSupported = false;

    public CameraCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);

        if (!cameraSupported) {
            this.setChecked(false);
            this.setEnabled(false);
            this.setSummary(R.string.camera_not_supported);
        }
    }
}
