/*
 * Wraps the app's default SharedPreferences. Writers store single values with apply. Readers
 * gather related keys into AppearanceSettings, ProtectionSettings and FeedbackSettings snapshots,
 * and each read falls back to the same default as the matching field initialiser. Wallpaper types
 * are stored as the strings "0", "1" and "2" through a map filled in the constructor, and
 * parseWallpaper maps a stored string back to a type. Several numeric settings are stored as
 * strings and parsed with Integer.parseInt on every read.
 */
package pl.meltatix.fingerscanner.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Centralize storing and getting preferences.
 * Aware of available wallpaper names
 */
public class PreferenceStore {
    /**
     * Default shared preferences of the given context; every key used in this class lives there.
     */
    private final SharedPreferences prefs;
    /** list of wallpaper types name in string format to store in preferences */
    private final Map<WallpaperHelper.WallpaperType, String> wallpaperNames = new HashMap<>();

    public PreferenceStore(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Values must stay distinct, because parseWallpaper returns the first matching entry and
        // HashMap iteration order is unspecified.
        wallpaperNames.put(WallpaperHelper.WallpaperType.WALLPAPER_DEFAULT, "0");
        wallpaperNames.put(WallpaperHelper.WallpaperType.WALLPAPER_CURRENT, "1");
        wallpaperNames.put(WallpaperHelper.WallpaperType.WALLPAPER_CUSTOM, "2");
    }

    public void saveString(String key, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so a read right after
        // this sees the value, but a write failure is not reported.
        editor.apply();
    }

    public void setPincode(String pincode) {
        // getProtection reads this same key as pinCode, and a missing value reads as "-1".
        saveString("fingerscanner_key_pincode", pincode);
    }

    public String getLauncherPackage() {
        // Returns null until a launcher package has been stored.
        return this.prefs.getString("fingerscanner_key_launcherpackage", null);
    }

    public String getLauncherName() {
        return this.prefs.getString("fingerscanner_key_launchername", null);
    }

    public void setBackground(WallpaperHelper.WallpaperType type) {
        // Stores the type's code, e.g. WALLPAPER_CUSTOM as "2", which getAppearance turns back
        // into a type through parseWallpaper.
        saveString("fingerscanner_key_background", wallpaperNames.get(type));
    }

    public boolean isLockScreen() {
        return this.prefs.getBoolean("fingerscanner_key_aslockscreen", false);
    }

    public void revokePermission(String permissionName) {
        // Stores false under "permission_" plus the name, the key that hasPermission reads.
        this.prefs.edit().putBoolean("permission_" + permissionName, false).apply();
    }

    public boolean hasPermission(String permissionName) {
        // The default is true, so a permission counts as held until revokePermission records
        // otherwise; nothing in this class sets it back to true.
        return this.prefs.getBoolean("permission_" + permissionName, true);
    }

    public AppearanceSettings getAppearance() {
        AppearanceSettings settings = new AppearanceSettings();
        settings.showCarrierName = this.prefs.getBoolean("fingerscanner_key_showcarriername", false);
        settings.backgroundTint = this.prefs.getInt("fingerscanner_key_backgroundtint", 0);
        // A string that matches no map value falls back to WALLPAPER_DEFAULT.
        settings.background = parseWallpaper(this.prefs.getString("fingerscanner_key_background", "0"));
        // Colour defaults are ARGB ints and must match the field initializers in
        // AppearanceSettings.
        settings.timeColor = this.prefs.getInt("fingerscanner_key_timecolor", -14671840);
        settings.dateColor = this.prefs.getInt("fingerscanner_key_datecolor", -6915410);
        settings.carrierNameColor = this.prefs.getInt("fingerscanner_key_carriernamecolor", -11250604);
        settings.helpTextColor = this.prefs.getInt("fingerscanner_key_helptextcolor", Color.BLACK);
        // Stored as a string, e.g. "1" gives 1; a non-numeric stored value makes parseInt throw
        // NumberFormatException.
        settings.fingerprintColor = Integer.parseInt(this.prefs.getString("fingerscanner_key_fingerprintcolor", "0"));
        settings.clockShadow = this.prefs.getBoolean("fingerscanner_key_clockshadow", true);
        // Also a string setting; the default "1" parses to the field's initial value 1.
        settings.clockSize = Integer.parseInt(this.prefs.getString("fingerscanner_key_clocksize", "1"));
        settings.font = this.prefs.getString("fingerscanner_key_font", "gothic_default");
        return settings;
    }

    public ProtectionSettings getProtection() {
        ProtectionSettings protectionSettings = new ProtectionSettings();
        protectionSettings.useCamera = this.prefs.getBoolean("fingerscanner_key_usecamera", true);
        // Stored as a string; the default "3" parses to 3, matching the field initialiser.
        protectionSettings.scanningTime = Integer.parseInt(this.prefs.getString("fingerscanner_key_scanningtime", "3"));
        protectionSettings.pinCode = this.prefs.getString("fingerscanner_key_pincode", "-1");
        // Protection is on only for the exact string "1"; any other value, including the default
        // "0", leaves it off.
        protectionSettings.protectionEnabled = this.prefs.getString("fingerscanner_key_protection", "0").equals("1");
        return protectionSettings;
    }

    public FeedbackSettings getFeedback() {
        FeedbackSettings settings = new FeedbackSettings();
        settings.playSounds = this.prefs.getBoolean("fingerscanner_key_sounds", false);
        settings.vibrate = this.prefs.getBoolean("fingerscanner_key_vibrate", true);
        return settings;
    }

    private WallpaperHelper.WallpaperType parseWallpaper(String background) {
        // Reverse lookup by value, e.g. "1" returns WALLPAPER_CURRENT.
        for (Map.Entry<WallpaperHelper.WallpaperType, String> entry : wallpaperNames.entrySet()) {
            if (entry.getValue().equals(background)) {
                return entry.getKey();
            }
        }

        return WallpaperHelper.WallpaperType.WALLPAPER_DEFAULT;
    }

    /**
     * Filled by getFeedback; sounds default to off and vibration to on, both here and in the
     * reads.
     */
    public static class FeedbackSettings {
        private boolean playSounds = false;
        private boolean vibrate = true;

        public boolean isPlaySounds() {
            return playSounds;
        }

        public boolean isVibrate() {
            return vibrate;
        }
    }

    /**
     * Filled by getProtection; each initialiser equals the parsed default used there.
     */
    public static class ProtectionSettings {
        private boolean useCamera = true;
        private boolean protectionEnabled = false;
        private String pinCode = "-1";
        private int scanningTime = 3;

        public boolean isUseCamera() {
            return useCamera;
        }

        public boolean isProtectionEnabled() {
            return protectionEnabled;
        }

        public String getPinCode() {
            return pinCode;
        }

        public int getScanningTime() {
            return scanningTime;
        }
    }

    /**
     * Filled by getAppearance; the colour fields hold ARGB ints exactly as stored.
     */
    public static class AppearanceSettings {
        private boolean showCarrierName = false;
        private int backgroundTint = 0;
        private WallpaperHelper.WallpaperType background = WallpaperHelper.WallpaperType.WALLPAPER_DEFAULT;
        private int timeColor = -14671840;
        private int dateColor = -6915410;
        private int carrierNameColor = -11250604;
        private int helpTextColor = Color.BLACK;
        /**
         * CameraInitThread chooses its scan sprite by whether this is 0 or any other value.
         */
        private int fingerprintColor = 0;
        private boolean clockShadow = true;
        private int clockSize = 1;
        private String font = "gothic_default";

        public boolean isShowCarrierName() {
            return showCarrierName;
        }

        public int getBackgroundTint() {
            return backgroundTint;
        }

        public WallpaperHelper.WallpaperType getBackground() {
            return background;
        }

        public int getTimeColor() {
            return timeColor;
        }

        public int getDateColor() {
            return dateColor;
        }

        public int getCarrierNameColor() {
            return carrierNameColor;
        }

        public int getHelpTextColor() {
            return helpTextColor;
        }

        public int getFingerprintColor() {
            return fingerprintColor;
        }

        public boolean isClockShadow() {
            return clockShadow;
        }

        public int getClockSize() {
            return clockSize;
        }

        public String getFont() {
            return font;
        }
    }
}
