/*
 * Edits an integer with a seek bar in a dialog and shows it with a percent sign. The bar runs from
 * 0 to max minus min, so each progress value is shifted by the minimum to get the real value.
 * Moving the bar only changes currentValue; the value is persisted only when the dialog closes
 * with a positive result. The limits come from the android "max" attribute and a "min" attribute
 * in a custom namespace, which default to 255 and 0.
 */
package pl.meltatix.fingerscanner.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.support.AppLog;

public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	private int currentValue;
	private int minValue = 0, maxValue = 255;
	private TextView valueText;


	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
		setDialogLayoutResource(R.layout.slider_preference);
	}
	
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A default given as a resource attribute is read as an int, and 0 is used if it has none.
		return a.getInt(index, 0);
	}
	
	
	private void readAttributes(AttributeSet attrs) {

		String ns = "http://schemas.android.com/apk/res/android";
		maxValue = attrs.getAttributeIntValue(ns, "max", 255);
		ns = "http://meltatix.pl";
		minValue = attrs.getAttributeIntValue(ns, "min", 0);
		
	}
	

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		SeekBar sb = (SeekBar)view.findViewById(R.id.sb);
		valueText = (TextView)view.findViewById(R.id.tvSliderValue);
		
		// The bar cannot start below zero, so its range is shifted: with min 10 and max 90 it runs
		// from 0 to 80, and a stored 50 sits at progress 40.
		sb.setMax(maxValue - minValue);
		sb.setOnSeekBarChangeListener(this);
		currentValue = getPersistedInt(0);
		sb.setProgress(currentValue - minValue);
		valueText.setText(currentValue + " %");
	}
	
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if(positiveResult) {
			// Cancelling the dialog keeps the stored value, even though currentValue already holds
			// the slider position.
			persistInt(currentValue);
			setSummary(currentValue + " %");
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int value = progress + minValue;
		
        // Keeps the value within min and max even if the bar reports progress outside its range.
        if (value > maxValue)
            value = maxValue;
        else if (value < minValue)
            value = minValue;
		
		// If a change listener rejects the value, the bar goes back to the last accepted value,
		// and currentValue and the label stay unchanged.
		if (!callChangeListener(value)) {
			seekBar.setProgress(currentValue - minValue);
            return;
        }
		
		currentValue = value;
		valueText.setText(currentValue + " %");
	}

	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	}

	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {	}
	

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
            currentValue = getPersistedInt(0);
        } else {
        	int d = 0;
        	try {
        		// A default that is not an Integer, such as null or text, is logged, and 0 is
        		// stored in its place.
        		d = (Integer)defaultValue;
        	} catch(Exception ex) {
        		AppLog.error("Slider Preference", "Invalid default value: " + defaultValue);
        	}
        	persistInt(d);
        	currentValue = d;
        }
		
		setSummary(currentValue + " %");
	}
}
