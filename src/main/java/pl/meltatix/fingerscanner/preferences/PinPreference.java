/*
 * Sets a four-character PIN in two steps. The first press of Continue holds the typed text as
 * pending and clears the field. The second press compares the re-entry and persists it on a match.
 * The stored string "-1" means no PIN; when another value is stored, the prompts add a warning.
 * All entry state is reset each time the dialog view is bound.
 */
package pl.meltatix.fingerscanner.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.support.AppLog;

public class PinPreference extends DialogPreference {
	private Button continueButton;
	private EditText pinInput;
	private TextView messageView;
	/**
	 * Both start at the no-PIN value, and savedPin changes only after a confirmed match.
	 */
	private String savedPin = "-1";
	private String pendingPin = "-1";
	private boolean confirming = false;
	private boolean pinExists = false;
	private String confirmMessage;

	public PinPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.pin_preference);
		confirmMessage = context.getString(R.string.pin_confirm) + "\n\n" + context.getString(R.string.pin_warning);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		confirming = false;
		savedPin = "-1";
		pendingPin = "-1";

		pinInput = (EditText) view.findViewById(R.id.etPin);
		messageView = (TextView) view.findViewById(R.id.tvMessage);

		pinInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// continueButton is assigned only in showDialog, after this view is bound, so an
				// early text change would fail on null; the catch logs that case.
				try {
					// Continue is enabled at exactly four characters.
					if (s.length() == 4) {
						continueButton.setEnabled(true);
					} else {
						continueButton.setEnabled(false);
					}
					// While confirming, any typing replaces an earlier mismatch notice with the
					// confirm prompt.
					if (confirming) {
						messageView.setText(R.string.pin_confirm);
						if (pinExists) {
							messageView.setText(confirmMessage);
						}
					}
				} catch (Exception e) {
					AppLog.debug("PinPreference", "onTextChanged Error");
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void showDialog(Bundle state) {
		// super.showDialog creates and binds the dialog, so the views and the positive button
		// exist only after this call.
		super.showDialog(state);
		pinExists = false;

		final String message = (getContext().getString(R.string.pin_enter)) + "\n" + getContext().getString(R.string.pin_description);
		final String warning = (getContext().getString(R.string.pin_enter)) + "\n" + getContext().getString(R.string.pin_description) + "\n\n" + getContext().getString(R.string.pin_warning);

		if (!getPersistedString("-1").equals("-1")) {
			pinExists = true;
		}
		if (!pinExists) {
			messageView.setText(message);
		} else {
			messageView.setText(warning);
		}

		final AlertDialog dialog = (AlertDialog) getDialog();

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		continueButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		continueButton.setText(R.string.continu);
		continueButton.setEnabled(false);

		// A listener set on the button itself replaces the dialog's own click handling, so
		// pressing the button no longer closes the dialog by itself.
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (confirming) {
					if (pinInput.getText().toString().equals(pendingPin)) {
						savedPin = pendingPin;
						dialog.dismiss();
						// The close does not go through the dialog's positive-button handling, so
						// the save is triggered here explicitly.
						onDialogClosed(true);
					} else {
						messageView.setText(R.string.pin_not_match);
						// Selecting the text lets the next entry replace the wrong one.
						pinInput.selectAll();
					}
				} else {
					pendingPin = pinInput.getText().toString();
					pinInput.setText("");
					messageView.setText(R.string.pin_confirm);
					if (pinExists) {
						messageView.setText(confirmMessage);
					}
					confirming = true;
					continueButton.setText("OK");
				}
			}
		});
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			persistString(savedPin);
		}
	}
}
