/*
 * Provides a keypad for a four-digit PIN shown as bullets. It checks the entry against a stored
 * PIN or, when the stored PIN is "-1", sets a new PIN that must be typed twice. Digit buttons go
 * to handleDigit, the undo button removes the last digit, and results go to the PinInputListener:
 * onPinEntered with a new PIN or onPinVerified on a match. setPin and setOnPinInputListener must
 * be called before the first digit, because handleDigit uses both without checking for null.
 */
package pl.meltatix.fingerscanner.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.meltatix.fingerscanner.R;

public class PinModeView extends FrameLayout implements View.OnClickListener {

	private String pin, enteredPin = "", newPin = null;
	private PinInputListener listener;
	private TextView pinText, statusText;
	private Context context;
	private int textColor;


	public PinModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public PinModeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	private void init() {
		context = getContext();
		View v = inflate(context, R.layout.pin_mode, null);
		// The inflated layout is added as a child, so the findViewById calls below can find its
		// text views and buttons.
		addView(v);
		
		pinText = (TextView) findViewById(R.id.tvPin);
		statusText = (TextView) findViewById(R.id.tvPinStatus);
		
		findViewById(R.id.b0).setOnClickListener(this);
		findViewById(R.id.b1).setOnClickListener(this);
		findViewById(R.id.b2).setOnClickListener(this);
		findViewById(R.id.b3).setOnClickListener(this);
		findViewById(R.id.b4).setOnClickListener(this);
		findViewById(R.id.b5).setOnClickListener(this);
		findViewById(R.id.b6).setOnClickListener(this);
		findViewById(R.id.b7).setOnClickListener(this);
		findViewById(R.id.b8).setOnClickListener(this);
		findViewById(R.id.b9).setOnClickListener(this);
		findViewById(R.id.bUndo).setOnClickListener(this);
		pinText.setText("");
	}


	public void applyStyle(int textColor, Typeface typeFace) {
		this.textColor = textColor;
		statusText.setTextColor(textColor);
		pinText.setTextColor(textColor);
		statusText.setTypeface(typeFace);
		pinText.setTypeface(typeFace, Typeface.BOLD);
	}


	public void setPin(String pin) {
		this.pin = pin;
		if(pin.equals("-1"))
			statusText.setText(R.string.create_new_pin);
	}


	public void setOnPinInputListener(PinInputListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	public void onClick(View v) {
		if(v.getId() != R.id.bUndo) {
			handleDigit(v);
		} else {
			if (enteredPin.length() > 0)
				enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
			
			// Builds a string of NUL characters as long as the entry and replaces each with a
			// bullet, so three digits show as three bullets.
			pinText.setText(new String(new char[enteredPin.length()]).replace("\0", "\u2022"));
		}
	}


	private void handleDigit(View v) {
		// Digits beyond the fourth are ignored until undo or a reset clears the entry.
		if(enteredPin.length() >= 4) return;		
		enteredPin += digitOf(v);
		pinText.setText(new String(new char[enteredPin.length()]).replace("\0", "\u2022"));
		
        String accessOkText = context.getString(R.string.accessOK);
        String accessErrText = context.getString(R.string.accessERR);
		
        // A pin of "-1" means no pin is set yet: the new one has to be entered twice
        if(pin.equals("-1")) {
			// The first four digits are stored in newPin and cleared. The next four are compared
			// with newPin, and on a match they become the PIN.
			if(newPin != null && enteredPin.equals(newPin)) {
				statusText.setTextColor(0xFF99CC00);
				statusText.setText(accessOkText);
				pin = newPin;
				newPin = null;
				// enteredPin is not cleared here, so further digits are dropped by the length
				// check.
				listener.onPinEntered(pin);
			} else if(newPin != null && enteredPin.length() == 4) {
				statusText.setText(R.string.pin_not_match);
				// The mismatched confirmation is cleared, so the next digit starts it again.
				enteredPin = "";
	 		} else if(enteredPin.length() == 4) {
	 			newPin = enteredPin;
	 			statusText.setText(R.string.pin_confirm);
	 			enteredPin = "";
	 			pinText.setText("");
	 		} else if(newPin != null) {
	 			statusText.setText(R.string.pin_confirm);
	 		}
        } else if(pin.length() == 4 && enteredPin.equals(pin)) {
            statusText.setTextColor(0xFF99CC00);
            statusText.setText(accessOkText);
            listener.onPinVerified();
        } else if (enteredPin.length() == 4) {
            statusText.setText(accessErrText);
            statusText.setTextColor(0xFFFF4444);
            // A wrong PIN clears the entry. The next digit goes to the last branch and restores
            // the prompt and the normal text colour.
            enteredPin = "";
        } else {
            statusText.setText(R.string.pin_enter);
            statusText.setTextColor(textColor);
        }
	}


	private String digitOf(View v) {
		switch (v.getId()) {
			case R.id.b0:
				return "0";
			case R.id.b1:
				return "1";
			case R.id.b2:
				return "2";
			case R.id.b3:
				return "3";
			case R.id.b4:
				return "4";
			case R.id.b5:
				return "5";
			case R.id.b6:
				return "6";
			case R.id.b7:
				return "7";
			case R.id.b8:
				return "8";
			case R.id.b9:
				return "9";
			default:
				// Returns an empty string for any view without a digit id, so that tap adds
				// nothing to the entry.
				return "";				
		}
	}


	public interface PinInputListener {
		public void onPinEntered(String newPin);
		public void onPinVerified();
	}
}
