/*
 * Runs the app's settings screen. The activity shows an ad banner, asks for storage access, and
 * swaps preference fragments into one container. The Colors and Licenses screens are pushed on the
 * back stack, with the action bar title set through TitleCallback and restored on back.
 * SettingsFragment listens for shared preference changes to start or stop the lockscreen service
 * and to keep the override-home checkbox in step with the lockscreen setting. Override-home is
 * switched on by enabling the FSLauncher component and opening the home chooser, and off by
 * disabling it and clearing the package's preferred activities. Two static flags let
 * scheduleFinish close a live settings screen at its next resume.
 */
package pl.meltatix.fingerscanner.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;

import java.util.List;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.activities.FSLauncher;
import pl.meltatix.fingerscanner.activities.FakeHome;
import pl.meltatix.fingerscanner.services.FSLockscreenService;
import pl.meltatix.fingerscanner.support.AdsHelper;
import pl.meltatix.fingerscanner.support.AppLog;
import pl.meltatix.fingerscanner.support.PreferenceStore;
import pl.meltatix.fingerscanner.support.WallpaperHelper;

/**
 * Settings activity hosting the preference fragments.
 */
public class FSSettings extends AppCompatActivity implements TitleCallback {

    /**
     * The ad view
     */
    private AdView adView;
    /**
     * The prefs
     */
    private PreferenceStore prefs;
    /**
     * The is alive
     */
    private static boolean isAlive;
    /**
     * The finish on resume
     */
    private static boolean finishOnResume;

    /*
    * (non-Javadoc)
    * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        // The main settings fragment fills R.id.settingsContent. ColorsFragment and
        // LicensesFragment later replace it in the same container, and onBackPressed pops back to
        // it.
        getFragmentManager().beginTransaction().replace(R.id.settingsContent, new SettingsFragment()).commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // prefs must be set before checkStoragePermission below, which reads it through
        // prefs.hasPermission.
        prefs = new PreferenceStore(this);
        this.adView = (AdView) findViewById(R.id.adViewSett);
        adView.loadAd(AdsHelper.buildAdRequest());
        checkStoragePermission();
        // isAlive is static and shared by all instances. It stays true from here until onDestroy,
        // and scheduleFinish only raises finishOnResume while it is true.
        isAlive = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, then the result is passed to whichever fragment currently occupies
        // R.id.settingsContent.
        super.onActivityResult(requestCode, resultCode, data);
        // The wallpaper picker (1011) is started from this activity, so its result is handed on.
        getFragmentManager().findFragmentById(R.id.settingsContent).onActivityResult(requestCode, resultCode, data);
    }

    /*
    * (non-Javadoc)
    * @see android.support.v4.app.FragmentActivity#onResume()
    */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before finish so each request is used once. Because it is static, a
        // request made while this screen was in the background closes it as soon as it comes back
        // to the foreground.
        if (finishOnResume) {
            finishOnResume = false;
            finish();
        }

        // The banner is resumed and paused together with the activity and destroyed in onDestroy.
        if (adView != null) {
            adView.resume();
        }
    }

    /*
    * (non-Javadoc)
    * @see android.support.v4.app.FragmentActivity#onPause()
    */
    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /*
    * (non-Javadoc)
    * @see android.support.v4.app.FragmentActivity#onDestroy()
    */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so that a scheduleFinish call made while no settings screen exists leaves
        // finishOnResume false and does not close the next settings screen that is opened.
        isAlive = false;
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * The Class SettingsFragment.
     */
    public static class SettingsFragment extends PreferenceFragment implements
            OnSharedPreferenceChangeListener, OnPreferenceClickListener {

        /**
         * The override home pref.
         */
        private CheckBoxPreference overrideHomePref;
        /**
         * The prefs.
         */
        private PreferenceStore prefs;
        /**
         * The wallpaper prefs.
         */
        private WallpaperHelper wallpaperPrefs;
        /**
         * The title callback.
         */
        private TitleCallback titleCallback;


        /*
        * (non-Javadoc)
        * @see android.app.Fragment#onAttach(android.app.Activity)
        */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host activity must implement TitleCallback, or this cast throws
            // ClassCastException. FSSettings does, and the reference is dropped again in onDetach.
            titleCallback = (TitleCallback) activity;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pairs with the registration in onCreate, so no change events reach this fragment
            // after it is destroyed.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        }

        /*
        * (non-Javadoc)
        * @see android.app.Fragment#onDetach()
        */
        @Override
        public void onDetach() {
            super.onDetach();
            titleCallback = null;
        }

        /*
        * (non-Javadoc)
        * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
        */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // The listener stays registered from here until onDestroy.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
            prefs = new PreferenceStore(getActivity());
            wallpaperPrefs = new WallpaperHelper(getActivity());
            // overrideHomePref and prefs must both be set before updateOverrideState and
            // saveThirdPartyLauncher run, since both read them.
            overrideHomePref = (CheckBoxPreference) findPreference("fingerscanner_key_overridehome");
            overrideHomePref.setOnPreferenceClickListener(this);
            findPreference("fingerscanner_key_colors").setOnPreferenceClickListener(this);
            findPreference("fingerscanner_key_licenses").setOnPreferenceClickListener(this);
            // Each time the fragment is created, the lockscreen service is brought in line with
            // the stored setting and then the current home app is recorded.
            updateOverrideState();
            saveThirdPartyLauncher();
        }

        /**
         * Update override state.
         */
        private void updateOverrideState() {
            // The service is started when the stored lockscreen flag is on and stopped when it is
            // off. The summary switches between the warning and the enable hint, the same way
            // onSharedPreferenceChanged does.
            boolean isLockscreen = prefs.isLockScreen();
            toggleLockscreenService(isLockscreen);
            overrideHomePref.setSummary(isLockscreen ? R.string.override_home_warning : R.string.override_enable);
        }

        /**
         * Toggle lockscreen service, depending on Shared Preferences changes
         *
         * @param startService the start service
         */
        private void toggleLockscreenService(boolean startService) {
            // A preference change can arrive while the fragment has no activity. getActivity then
            // returns null, and nothing is started or stopped.
            if (getActivity() == null) {
                return;
            }
            if (startService) {
                AppLog.info("FingerScanner settings", "Starting lockscreen service");
                getActivity().startService(new Intent(getActivity(), FSLockscreenService.class));
            } else {
                AppLog.info("FingerScanner settings", "Stopping lockscreen service");
                getActivity().stopService(new Intent(getActivity(), FSLockscreenService.class));
            }
        }

        /**
         * Save third party launcher.
         */
        private void saveThirdPartyLauncher() {
            // Example: the override box is checked and the default home resolves to another
            // package. The box is then unchecked, the FSLauncher component is disabled, and that
            // package and activity name are saved. If the default home is this app, nothing is
            // saved and the earlier values stay.
            ActivityInfo info = findDefaultLauncher();
            AppLog.debug("FingerScanner settings", "Current launcher: " + info.packageName);
            if (overrideHomePref.isChecked()) {
                resetOverrideHome(info);
            }
            // for sure we don't want to remember FingerScanner ;)
            if (!info.packageName.equals(getActivity().getPackageName())) {
                prefs.saveString("fingerscanner_key_launcherpackage", info.packageName);
                prefs.saveString("fingerscanner_key_launchername", info.name);
                AppLog.debug("FingerScanner settings", "SAVED NEW 3rd PARTY LAUNCHER INFO");
            }
        }

        /**
         * Find default launcher.
         *
         * @return the activity info
         */
        private ActivityInfo findDefaultLauncher() {
            // Resolves the HOME intent with MATCH_DEFAULT_ONLY. A result from the "android"
            // package is treated as no chosen launcher, and the full candidate list is used
            // instead.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ActivityInfo defaultLauncher = getActivity().getPackageManager().resolveActivity(intent, PackageManager
                    .MATCH_DEFAULT_ONLY).activityInfo;
            AppLog.debug("FingerScanner settings", "defaultLauncher: " + defaultLauncher.packageName);
            if (!defaultLauncher.packageName.equals("android")) {
                return defaultLauncher;
            }
            // The candidates are logged by index for debugging only.
            List<ResolveInfo> results = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager
                    .MATCH_DEFAULT_ONLY);

            for (int i = 0; i < results.size(); i++) {
                AppLog.debug("FingerScanner settings", i + ". Available launcher: " + results.get(i).activityInfo
                        .packageName);
            }

            // Only the first entry is checked against this app, and if it matches, the second is
            // taken. The list must hold at least two entries in that case, and at least one
            // otherwise, for these get calls to succeed.
            if (results.get(0).activityInfo.packageName.equals(getActivity().getPackageName())) {
                return results.get(1).activityInfo;
            }
            return results.get(0).activityInfo;
        }

        /**
         * Resets the override home.
         *
         * @param info the info
         */
        private void resetOverrideHome(ActivityInfo info) {
            // When the given launcher is this app, the box and component stay unchanged. Otherwise
            // both are switched off.
            if (!info.packageName.equals(getActivity().getPackageName())) {
                overrideHomePref.setChecked(false);
                setOverrideHomeEnabled(false);
            }
        }

        /*
        * (non-Javadoc)
        * @see android.preference.PreferenceFragment#onActivityResult(int, int, android.content.Intent)
        */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Request 1011 coming back with no custom wallpaper stored resets the background to
            // the default type, shows the first wallpaper entry as the summary and tells the
            // dependents (the tint), as WallpaperListPreference's own click does.
            if (requestCode == 1011 && !wallpaperPrefs.hasCustomWallpaper()) {
                Preference backgroundPref = findPreference("fingerscanner_key_background");
                backgroundPref.setSummary(getResources().getStringArray(R.array.pref_wallpaper_entries)[0]);
                prefs.setBackground(WallpaperHelper.WallpaperType.WALLPAPER_DEFAULT);
                backgroundPref.notifyDependencyChange(backgroundPref.shouldDisableDependents());
                AppLog.warn("FingerScanner settings", "No custom wallpaper set. Returning to default");
            }
        }

        /*
        * (non-Javadoc)
        * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged
        * (android.content.SharedPreferences, java.lang.String)
        */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            // Only these two keys are handled; changes to any other key are ignored.
            if (key.equals("fingerscanner_key_aslockscreen")) {
                boolean isLockscreen = prefs.isLockScreen();
                toggleLockscreenService(isLockscreen);
                // Switching lockscreen off also unchecks override-home and disables the FSLauncher
                // component. Switching it on only changes the summary to the warning.
                if (!isLockscreen) {
                    if (overrideHomePref.isChecked()) {
                        overrideHomePref.setChecked(false);
                        setOverrideHomeEnabled(false);
                    }
                    overrideHomePref.setSummary(R.string.override_enable);
                } else {
                    overrideHomePref.setSummary(R.string.override_home_warning);
                }
            } else if (key.equals("fingerscanner_key_scanningtime")) {
                // The value is stored as a string. The warning shows only for exactly "2", and a
                // missing value reads as "3", so it shows no warning.
                if (sharedPreferences.getString(key, "3").equals("2")) {
                    showShortTimeWarning();
                }
            }
        }

        /**
         * Sets the override home enabled.
         *
         * @param enabled the new override home enabled
         */
        private void setOverrideHomeEnabled(boolean enabled) {
            // Both directions change the FSLauncher component with DONT_KILL_APP, so the change
            // does not kill the running app process.
            AppLog.debug("FingerScanner settings", "set OverrideHome Enabled: " + enabled);
            if (getActivity() == null) {
                return;
            }
            int enable = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager
                    .COMPONENT_ENABLED_STATE_DISABLED;
            ComponentName alias = new ComponentName(getActivity(), FSLauncher.class);
            PackageManager pm = getActivity().getPackageManager();
            pm.setComponentEnabledSetting(alias, enable, PackageManager.DONT_KILL_APP);

            // FakeHome is enabled only while the HOME intent carrying the choose-default extra is
            // started, and it is disabled right after startActivity returns.
            if (enabled) {
                ComponentName fakeHome = new ComponentName(getActivity(), FakeHome.class);
                pm.setComponentEnabledSetting(fakeHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager
                        .DONT_KILL_APP);
                Intent selector = new Intent(Intent.ACTION_MAIN);
                selector.addCategory(Intent.CATEGORY_HOME);
                selector.addCategory(Intent.CATEGORY_DEFAULT);
                selector.putExtra("fingerscanner_key_choosedefaultlauncher", true);
                startActivity(selector);
                // disable the FakeHome component again
                pm.setComponentEnabledSetting(fakeHome, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager
                                .DONT_KILL_APP);
            } else {
                // clear the mapping between our App and default Launchers list
                pm.clearPackagePreferredActivities(getActivity().getPackageName());
            }
        }

        /**
         * Show short time warning.
         */
        private void showShortTimeWarning() {
            // The warning is skipped when the fragment has no activity.
            if (getActivity() == null) {
                return;
            }
            new AlertDialog.Builder(getActivity()).setMessage(R.string.short_time_warning).setPositiveButton(android
                    .R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }

        /*
        * (non-Javadoc)
        * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
        */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning true marks the click as handled. Unknown keys return false so the default
            // handling goes ahead.
            String key = preference.getKey();
            switch (key) {
                case "fingerscanner_key_overridehome":
                    CheckBoxPreference pref = (CheckBoxPreference) preference;
                    // For a checkbox, this listener runs after the framework has toggled it, so
                    // isChecked is the state the user just chose. A tick is undone until the user
                    // confirms, while an untick disables the override at once.
                    if (pref.isChecked()) {
                        pref.setChecked(false); // prevent from toggling automatically
                        confirmOverrideHome(pref);
                    } else {
                        setOverrideHomeEnabled(false);
                    }
                    return true;
                case "fingerscanner_key_colors":
                    // The title is set before the swap, and onBackPressed restores the settings
                    // label when this entry is popped.
                    titleCallback.setActionBarTitle(preference.getTitle().toString());
                    getFragmentManager().beginTransaction().replace(R.id.settingsContent, new ColorsFragment())
                            .addToBackStack(ColorsFragment.class.getSimpleName()).commit();
                    return true;
                case "fingerscanner_key_licenses":
                    titleCallback.setActionBarTitle(preference.getTitle().toString());
                    getFragmentManager().beginTransaction().replace(R.id.settingsContent, new LicensesFragment())
                            .addToBackStack(LicensesFragment.class.getSimpleName()).commit();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Confirm override home.
         *
         * @param pref the pref
         */
        private void confirmOverrideHome(final CheckBoxPreference pref) {
            if (getActivity() == null) {
                return;
            }

            // One listener serves both buttons. Only the positive button enables the override and
            // re-checks the box, so cancelling leaves it unchecked as set in onPreferenceClick.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        setOverrideHomeEnabled(true);
                        pref.setChecked(true);
                    }
                    dialog.dismiss();
                }
            };

            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.override_home).toUpperCase())
                    .setMessage(R.string.override_home_notice)
                    .setPositiveButton(R.string.continu, listener).setNegativeButton(R.string.cance, listener).show();

        }

    }

    /**
     * The Class ColorsFragment.
     */
    public static class ColorsFragment extends PreferenceFragment {

        /*
        * (non-Javadoc)
        * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
        */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Shows the colour preferences; SettingsFragment pushes this screen onto the back
            // stack, so back returns to the main list.
            addPreferencesFromResource(R.xml.colors_pref);
        }
    }

    /**
     * The Class LicensesFragment.
     */
    public static class LicensesFragment extends PreferenceFragment {

        /*
        * (non-Javadoc)
        * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
        */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Shows the licence entries; it is reached and left the same way as ColorsFragment.
            addPreferencesFromResource(R.xml.licences_pref);
        }
    }

    /*
    * (non-Javadoc)
    * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate acts as back, so it pops a nested screen before it
            // closes the activity.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
    * (non-Javadoc)
    * @see android.support.v4.app.FragmentActivity#onBackPressed()
    */
    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns true only when a nested screen was popped, and then the
        // title goes back to the settings label. Otherwise back is handled as usual and the
        // activity closes.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.settings_label);
            }
        }
    }

    /**
     * @see pl.meltatix.fingerscanner.activities.settings.TitleCallback#setActionBarTitle(java.lang.String)
     */
    @Override
    public void setActionBarTitle(String title) {
        // Called by SettingsFragment through TitleCallback; does nothing when there is no action
        // bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Check storage permission.
     */
    private void checkStoragePermission() {
        // The dialog shows when either storage permission is missing and one of two things holds:
        // the system says a rationale should be shown, or prefs.hasPermission reports
        // READ_EXTERNAL_STORAGE. If both permissions are granted, or neither condition holds,
        // nothing happens.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                showPermissionDialog();
            } else if (prefs.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                /*
				 * No explanation needed, we can request the permission once more.
				 */
                showPermissionDialog();
            }
        }
    }

    /**
     * Show permission dialog.
     */
    private void showPermissionDialog() {
        // The dialog cannot be cancelled, so Continue is the only way out. It requests both
        // permissions together under request code 9007.
        new AlertDialog.Builder(this, R.style.LightDialogTheme).setTitle(R.string
                .permission_required).setCancelable(false).setMessage(getString(R.string
                .permission_storage_rationale)).setPositiveButton(R.string.continu, new DialogInterface.OnClickListener
                () {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(FSSettings.this, new String[]{Manifest.permission
                        .READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9007);
                // Right after the request, the READ_EXTERNAL_STORAGE entry in prefs is revoked.
                // This is the same entry that checkStoragePermission reads through hasPermission.
                prefs.revokePermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Schedule finish.
     */
    public static void scheduleFinish() {
        // Static, so it can be called without an instance; it only sets the flag. Example: if it
        // is called while settings is in the background, finishOnResume becomes true and the
        // screen closes when brought back. If it is called after onDestroy, nothing changes.
        if (isAlive) {
            finishOnResume = true;
        }
    }

}
