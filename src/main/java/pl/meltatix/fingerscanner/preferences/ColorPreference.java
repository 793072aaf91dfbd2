/*
 * Stores one ARGB int that is picked in a dialog with three tabs, all editing the same value: RGB
 * sliders, a hex text field and a ColorPickerView palette. The color field is the working value.
 * updateViews copies it into every slider, swatch and the palette, and setColor also rewrites the
 * hex text, so the dialog views must be bound before either method runs. Nothing is written to
 * storage until the dialog closes with OK; the row preview is then rebuilt with the new color.
 */
package pl.meltatix.fingerscanner.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Locale;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.listeners.TextChangedListenerAdapter;
import pl.meltatix.fingerscanner.support.AppLog;
import pl.meltatix.fingerscanner.views.ColorPickerView;

public class ColorPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Working color. It is reloaded from storage on each row bind and each dialog bind, so an edit
     * cancelled in the dialog does not survive.
     */
    private int color = 0;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWidgetLayoutResource(R.layout.color_preference);
        this.setDialogLayoutResource(R.layout.tab_colorpicker);

        this.context = context;
        this.attributes = attrs;
    }

    private Context context;
    private AttributeSet attributes;
    private ImageView preview;
    private ViewGroup previewContainer;

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // The preference layout contains an ImageView for displaying the saved color
        // as soon as the preference is created. We'll bind a new one so that we can
        // color it programmatically
        color = getPersistedInt(0);
        // A fresh preview view replaces whatever the container held, so each bind leaves exactly
        // one swatch, and it fills the container.
        preview = new ImageView(context, attributes);
        try {
            ViewParent parent = preview.getParent();

            previewContainer = (ViewGroup) view.findViewById(R.id.llColorImage_container);
            if (parent != previewContainer) {
                if (parent != null)
                    ((ViewGroup) parent).removeView(preview);
                previewContainer.removeAllViews();
                previewContainer.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } catch (Exception e) {
            AppLog.error("ColorPreference", "Error binding view: " + e.toString());
        }
        // If this preference is disabled when the view is rebound, we need to
        // apply the corresponding transformation
        if (isEnabled()) {
            preview.setBackgroundColor(color);
        } else {
            // A disabled preference shows a fixed grey swatch instead of its stored color.
            preview.setBackgroundColor(0xFFCACACA);
        }
    }

    // Color picking
    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;
    private EditText hexInput;
    private TextView hexStatus;
    private View rgbDisplay;
    private View hexDisplay;
    private View paletteDisplay;
    private ColorPickerView colorSurface;

    /**
     * Slider components. updateViews overwrites them from the loaded color before the user can
     * move a slider.
     */
    private int red = 255;
    private int green = 0;
    private int blue = 0;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setTitle(null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        LinearLayout layoutRGB = (LinearLayout) view.findViewById(R.id.tab_rgb);
        LinearLayout layoutHEX = (LinearLayout) view.findViewById(R.id.tab_hex);
        LinearLayout layoutPALETTE = (LinearLayout) view.findViewById(R.id.tab_gradient);

        redSeekBar = (SeekBar) layoutRGB.findViewById(R.id.sbRed);
        greenSeekBar = (SeekBar) layoutRGB.findViewById(R.id.sbGreen);
        blueSeekBar = (SeekBar) layoutRGB.findViewById(R.id.sbBlue);
        hexInput = (EditText) layoutHEX.findViewById(R.id.etEnterHEX);
        hexStatus = (TextView) layoutHEX.findViewById(R.id.tvHEX);
        // The swatch id repeats in each tab. The RGB swatch is therefore the first match in the
        // whole dialog, while the other two are looked up inside their own tab.
        rgbDisplay = view.findViewById(R.id.colorDisplay);
        hexDisplay = layoutHEX.findViewById(R.id.colorDisplay);
        paletteDisplay = layoutPALETTE.findViewById(R.id.colorDisplay);
        LinearLayout colorSurfaceContainer = (LinearLayout) layoutPALETTE.findViewById(R.id.llColorSurfaceContainer);

        // Cleared first so that binding the dialog again does not stack a second picker beside the
        // old one.
        colorSurfaceContainer.removeAllViews();

        colorSurface = new ColorPickerView(this);
        colorSurface.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        colorSurfaceContainer.addView(colorSurface);

        redSeekBar.setMax(255);
        greenSeekBar.setMax(255);
        blueSeekBar.setMax(255);

        hexStatus.setText("");

        TabHost tabs = (TabHost) view.findViewById(R.id.tabhost);

        // setup() must come before addTab when the TabHost is not hosted by a TabActivity.
        tabs.setup();

        TabHost.TabSpec rgbTab = tabs.newTabSpec("rgb");
        rgbTab.setContent(R.id.tabColorSeekbar);
        rgbTab.setIndicator("RGB");
        tabs.addTab(rgbTab);

        TabHost.TabSpec hexTab = tabs.newTabSpec("hex");
        hexTab.setContent(R.id.tab_hex);
        hexTab.setIndicator("HEX");
        tabs.addTab(hexTab);

        TabHost.TabSpec gradientTab = tabs.newTabSpec("palette");
        gradientTab.setContent(R.id.tab_gradient);
        gradientTab.setIndicator("PALETTE");
        tabs.addTab(gradientTab);

        redSeekBar.setMax(255);
        greenSeekBar.setMax(255);
        blueSeekBar.setMax(255);

        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);

        // Every text change, whether typed or set by setColor, is parsed and pushed into the other
        // views.
        hexInput.addTextChangedListener(new TextChangedListenerAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyHexInput();
            }
        });

        // Loads the stored color into all tabs. This must follow the lookups above, because
        // updateViews writes into those views.
        setColor(getPersistedInt(0));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // updateViews moves the sliders with setProgress, which calls back here with fromUser
        // false. Skipping those calls keeps a programmatic update from re-entering setColor.
        if (fromUser) {
            switch (seekBar.getId()) {
                case R.id.sbBlue:
                    blue = progress;
                    break;
                case R.id.sbGreen:
                    green = progress;
                    break;
                case R.id.sbRed:
                    red = progress;
                    break;
            }
            // Color.rgb always yields an opaque color, so moving a slider drops any alpha. For
            // example, red 255, green 0, blue 0 gives 0xFFFF0000.
            setColor(Color.rgb(red, green, blue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    private void applyHexInput() {
        String enteredInput = hexInput.getText().toString();

        try {
            // Only six or eight hex digits parse, such as 3366CC or 803366CC. Anything else,
            // including non-hex characters, throws IllegalArgumentException.
            int value = Color.parseColor("#" + enteredInput);
            // Calls updateViews rather than setColor, so the text the user is typing is left
            // untouched.
            updateViews(value);

            hexStatus.setTextColor(Color.BLACK);
            hexStatus.setText(R.string.hex_correct);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

            hexStatus.setTextColor(Color.RED);
            hexStatus.setText(R.string.hex_invalid);
        }
    }

    public void setColor(int color) {
        updateViews(color);

        // Setting the text calls applyHexInput again, which parses it back. Only a leading "FF",
        // the alpha byte of an opaque color, is dropped: 0xFF3366CC is shown as "3366CC", while
        // 0x80FF0000 keeps all eight digits.
        hexInput.setText(Integer.toHexString(this.color).toUpperCase(Locale.getDefault()).replaceFirst("^FF", ""));
        hexInput.setSelection(hexInput.getText().length());
    }

    private void updateViews(int color) {
        // Also refreshes the red, green and blue fields, so the next slider move builds on this
        // color rather than on stale components.
        this.color = color;

        redSeekBar.setProgress(Color.red(this.color));
        red = Color.red(this.color);
        greenSeekBar.setProgress(Color.green(this.color));
        green = Color.green(this.color);
        blueSeekBar.setProgress(Color.blue(this.color));
        blue = Color.blue(this.color);

        rgbDisplay.setBackgroundColor(this.color);
        hexDisplay.setBackgroundColor(this.color);
        paletteDisplay.setBackgroundColor(this.color);

        colorSurface.setColor(this.color);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // User clicked OK, save the chosen color
            persistInt(color);

            // The row preview is replaced by a new view colored with the saved value, placed in
            // the container found by the last onBindView.
            preview = new ImageView(context, attributes);

            previewContainer.removeAllViews();
            previewContainer.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            preview.setBackgroundColor(color);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Without a stored value, the XML default is both persisted and adopted. A default that is
        // not an Integer is logged and replaced by 0.
        if (restoreValue) {
            color = getPersistedInt(0);
        } else {
            int tmpColor;
            try {
                tmpColor = (Integer) defaultValue;
            } catch (Exception e) {
                AppLog.error("ColorPreference", "Invalid default value: " + defaultValue.toString());
                tmpColor = 0;
            }
            persistInt(tmpColor);
            color = tmpColor;
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an integer, giving 0 when the attribute is absent.
        return a.getInteger(index, 0);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean shouldDisable) {
        // Beyond the base handling, the enabled state follows the dependency directly, and the
        // next onBindView then shows the grey swatch.
        super.onDependencyChanged(dependency, shouldDisable);
        // Disable the preference
        setEnabled(!shouldDisable);
    }
}
