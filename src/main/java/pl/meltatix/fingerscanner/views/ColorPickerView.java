/*
 * A color picker that paints a hue-and-lightness palette into a bitmap matching the surface size,
 * then maps touches onto pixels of that bitmap. surfaceChanged stores the size and rebuilds the
 * palette; onTouchEvent clamps the touch to the bitmap, reads that pixel's color and passes it to
 * the preference; onDraw paints the palette and a ring marker at the last touch point.
 */
package pl.meltatix.fingerscanner.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import pl.meltatix.fingerscanner.support.AppLog;
import pl.meltatix.fingerscanner.preferences.ColorPreference;

public class ColorPickerView extends SurfaceView implements SurfaceHolder.Callback {
    private Paint paint;
    private ColorPreference preference;
    private int color;
    /**
     * Defaults used for clamping touches until surfaceChanged supplies the real size.
     */
    private int width = 100;
    private int height = 120;
    private int touchX = 0;
    private int touchY = 0;

    private Bitmap palette;

    public ColorPickerView(ColorPreference preference) {
        super(preference.getContext());
        this.preference = preference;
        this.paint = new Paint();
        getHolder().addCallback(this);
        // SurfaceView skips onDraw by default; clearing this flag lets onDraw paint the palette
        // and marker.
        setWillNotDraw(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLog.debug("ColorSurfaceChanged", "width " + width + " height " + height);
        this.width = width;
        this.height = height;
        palette = createPalette();
        invalidate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = Math.round(event.getX());
        touchY = Math.round(event.getY());
        // Clamps each coordinate to 0..width-1 and 0..height-1 because getPixel throws outside the
        // bitmap; with width 300, an x of 305.4 rounds to 305 and becomes 299.
        if (touchX < 0) {
            touchX = 0;
        }
        if (touchX >= width) {
            touchX = width - 1;
        }
        if (touchY < 0) {
            touchY = 0;
        }
        if (touchY >= height) {
            touchY = height - 1;
        }

        try {
            color = palette.getPixel(touchX, touchY);
        } catch (IllegalArgumentException ex) {
            AppLog.error("ColorSurface", "color surface error");
            ex.printStackTrace();
        }

        preference.setColor(color);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (palette != null) {
            canvas.drawBitmap(palette, 0, 0, null);
        }
        paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(Color.WHITE);
            // A white 4dp ring around a black 3dp ring keeps the marker visible over both light
            // and dark parts of the palette.
            canvas.drawCircle(touchX, touchY, dpToPx(4), paint);

            paint.setColor(Color.BLACK);
            canvas.drawCircle(touchX, touchY, dpToPx(3), paint);
        }


    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    private Bitmap createPalette() {
        // initialize the Bitmap with the view's width and height
        Bitmap bitmap =
                Bitmap.createBitmap(width,
                        height,
                        Bitmap.Config.ARGB_8888);

        Canvas canvasBitmap = new Canvas(bitmap);

        Paint shaderPaint = new Paint();

        int [] rainBow = {
                Color.RED, Color.YELLOW, Color.GREEN,
                Color.CYAN, Color.BLUE, Color.MAGENTA,
                Color.RED, Color.WHITE };
        int [] lightning = {
                Color.WHITE, 0x00FFFFFF, Color.BLACK };

        // Horizontal hue sweep; with null positions the eight stops are spaced evenly, so the
        // right edge ends in white.
        shaderPaint.setShader(
                new LinearGradient(
                        0, 0, width, 0, rainBow,
                        null, Shader.TileMode.CLAMP));

        canvasBitmap.drawRect( 0, 0, width, height,
                shaderPaint);

        // Vertical overlay from white through transparent to black: top rows lighten, the middle
        // keeps the pure hue, bottom rows darken.
        shaderPaint.setShader( new LinearGradient(
                0, 0, 0, height, lightning,
                null, Shader.TileMode.MIRROR)
        );
        canvasBitmap.drawRect( 0, 0, width, height,
                shaderPaint);

        shaderPaint.setShader(null);
        shaderPaint.setStyle(Paint.Style.STROKE);
        shaderPaint.setColor(Color.LTGRAY);
        shaderPaint.setStrokeWidth(2f);

        return bitmap;
    }

    /**
     * The cast truncates the result; at density 2.0, 4dp gives 8px.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }
}
