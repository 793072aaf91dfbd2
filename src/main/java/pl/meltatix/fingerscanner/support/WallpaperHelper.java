package pl.meltatix.fingerscanner.support;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;

import java.io.File;
import java.io.IOException;

import pl.meltatix.fingerscanner.R;

/**
 * Sets the home background and dim overlay on the activity and returns the chosen bitmap.
 */
public class WallpaperHelper {
    private Activity activity;
    private Context context;

    /**
     * Types of available wallpapers
     *
     * @see WallpaperHelper#getWallpaper(WallpaperType, double)
     */
    public enum WallpaperType {
        WALLPAPER_DEFAULT,
        WALLPAPER_CURRENT,
        WALLPAPER_CUSTOM
    }

    public WallpaperHelper(Context context) {

        this.context = context;
        // The context must be an Activity; any other context throws ClassCastException here.
        this.activity = (Activity)this.context;
    }

    /**
     * Load wallpaper of selected type.
     * Sets bitmap to lockscreen background and dim the background to provided percentage
     *
     * @param type type of wallpaper to load
     * @param dim wallpaper dim in percent
     * @return bitmap of loaded wallpaper
     */
    public Bitmap getWallpaper(WallpaperType type, double dim) {
        // Each branch also replaces the background of flHome. The default branch ignores dim and
        // leaves the dim overlay as it was.
        switch (type) {
            case WALLPAPER_DEFAULT:
                return loadDefaultWallpaper();
            case WALLPAPER_CURRENT:
                return loadSystemWallpaper(dim);
            case WALLPAPER_CUSTOM:
                return loadCustomWallpaper(dim);
            default:
                return loadDefaultWallpaper();
        }

    }

    /**
     * Load android system wallpaper, dim to provided percentage value
     *
     * @param dim percentage value to dim background, 100% - completely black background
     * @return bitmap of loaded wallpaper
     */
    private Bitmap loadSystemWallpaper(double dim) {
        //add android system wallpaper
        Drawable wallpaper = WallpaperManager.getInstance(this.context).getDrawable();

        //on this device background can't be fetched, so load default background from our resources
        if (wallpaper == null) {
            Log.e("WallpaperSelector", "can't decode background file");
            return loadDefaultWallpaper();
        }

        //dim background to given value
        View dimView = this.activity.findViewById(R.id.ivDimBackground);
        // Converts a percentage to alpha: 40 gives 102 (0x66), which shifts to 0x66000000, a
        // translucent black. Only the low eight bits are kept, so values above 100 wrap.
        int alpha =(int) (dim * 2.55) & 0xFF;
        alpha = alpha << 24;
        dimView.setBackgroundColor(alpha);

        this.activity.findViewById(R.id.flHome).setBackground(wallpaper);

        // Requires the system wallpaper drawable to be a BitmapDrawable; other drawable types
        // throw ClassCastException.
        return ((BitmapDrawable) wallpaper).getBitmap();
    }

    /**
     * Load custom user wallpaper from application files directory, dim to provided percentage value
     *
     * @param dim percentage value to dim background, 100% - completely black background
     * @return bitmap of loaded wallpaper
     */
    private Bitmap loadCustomWallpaper(double dim) {
        //add user wallpaper
        Bitmap background = loadCustomBitmap();

        //on error load default background
        if (background == null) {
            Log.e("WallpaperSelector", "can't decode background file");
            return loadDefaultWallpaper();
        }

        BitmapDrawable wallpaper = new BitmapDrawable(context.getResources(), background);

        //dim background to given value
        View dimView = this.activity.findViewById(R.id.ivDimBackground);
        // Same dimming as for the system wallpaper.
        int alpha =(int) (dim * 2.55) & 0xFF;
        alpha = alpha << 24;
        dimView.setBackgroundColor(alpha);

        this.activity.findViewById(R.id.flHome).setBackground(wallpaper);

        return background;
    }

    private Bitmap loadDefaultWallpaper() {
        this.activity.findViewById(R.id.flHome).setBackgroundResource(R.drawable.fs_def_wallpaper);
        // Decodes a separate copy of the resource from the one the view shows.
        return BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.fs_def_wallpaper);
    }

    /**
     * Load custom wallpaper bitmap from application files directory
     *
     * @return bitmap of loaded wallpaper
     */
    private Bitmap loadCustomBitmap() {
        if (!hasCustomWallpaper()) {
            return null;
        }

        File backgroundFile = getCustomWallpaperFile();
        // decodeFile returns null for an undecodable file, which sends the caller to the default
        // wallpaper.
        return BitmapFactory.decodeFile(backgroundFile.getPath());
    }

    /**
     * Check if custom wallpaper file exists and is not empty
     *
     * @return true if custom wallpaper file exists and is not empty
     */
    public boolean hasCustomWallpaper() {
        File backgroundFile = getCustomWallpaperFile();
        return backgroundFile != null && backgroundFile.length() > 0;

    }

    /**
     * Get custom wallpaper file from application files directory
     *
     * @return file of custom wallpaper or null if it's not found
     */
    private File getCustomWallpaperFile() {
        File rootPath = getWallpaperDirectory();

        // This file name must match the one in createCustomWallpaperFile.
        File backgroundFile = new File(rootPath, "custom_background.jpg");
        // An empty file, such as one pre-created for the picker, counts as no wallpaper.
        if (backgroundFile.isFile() && backgroundFile.length() > 0) {
            return backgroundFile;
        }

        return null;
    }

    public void openWallpaperPicker() {
        // preparing screen parameters
        Display defaultDisplay = this.activity.getWindowManager().getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        // The crop keeps the usable screen ratio: 1080x1920 with a 75 px status bar gives
        // 1080x1845.
        int height = defaultDisplay.getHeight() - getStatusBarHeight();

        Log.d("WallpaperSelector", "width: " + width + " height: " + height);

        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", "true");
        intent.putExtra("noFaceDetection", true);
        // The cropped image is written straight into the custom wallpaper file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropOutputUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // The result arrives in the activity's onActivityResult with request code 1011, which must
        // match there.
        this.activity.startActivityForResult(intent, 1011);
    }

    /**
     * Returns the height of the status bar.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is not found, leaving the height at 0.
        if (resourceId > 0) {
            result = this.context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Create and get prepared for output file URI to store cropped, custom wallpaper
     *
     * @return file uri for custom wallpaper
     */
    private Uri getCropOutputUri() {
        File cropFile;

        try {
            // The file is created in advance so the crop output has a target.
            cropFile = createCustomWallpaperFile();
            return Uri.fromFile(cropFile);
        } catch (NullPointerException npe) {
            Log.e("WallpaperSelector", "File uri is null");
            return null;
        }
    }

    /**
     * Create custom wallpaper file
     *
     * @return custom wallpaper file, also when creating it fails
     */
    private File createCustomWallpaperFile() {
        File rootPath = getWallpaperDirectory();

        // An empty .nomedia file keeps media scanners from indexing this directory.
        File nomediaFile = new File(rootPath, ".nomedia");
        File backgroundFile = new File(rootPath, "custom_background.jpg");

        try {
            // createNewFile leaves an existing file untouched and returns false, so the old image
            // stays until it is overwritten.
            nomediaFile.createNewFile();
            backgroundFile.createNewFile();
        } catch (IOException ex) {
            Log.e("WallpaperSelector", "can't create file");
            // The path is returned even when creation fails.
            return backgroundFile;
        }

        return backgroundFile;
    }

    /**
     * Get wallpaper directory where custom wallpaper should be stored
     *
     * @return wallpaper directory
     */
    private File getWallpaperDirectory() {
        File rootPath;

        // Uses app-specific external storage when mounted, otherwise internal files, so the
        // wallpaper location follows the storage state.
        if (isExternalStorageMounted()) {
            rootPath = this.context.getExternalFilesDir(null);
        } else {
            rootPath = this.context.getFilesDir();
        }

        if (!rootPath.isDirectory()) {
            rootPath.mkdirs();
        }
        Log.d("WallpaperSelector", "custom wallpaper file path: " + rootPath);
        return  rootPath;
    }

    private boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();

        // A read-only mount counts as not mounted.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }
}
