/*
 * Lets the user choose a wallpaper option from a single-choice list in which the entry at index 2
 * keeps the dialog open and shows an extra button that opens a wallpaper picker. The persisted
 * string is read back with parseInt as an index into the entries, which works when each entry
 * value is its own index. When the stored value is "0", dependent preferences are disabled.
 */
package pl.meltatix.fingerscanner.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.support.WallpaperHelper;

public class WallpaperListPreference extends ListPreference {

	private int selectedIndex;
	
	private WallpaperHelper wallpaperHelper;
	
	private Button selectButton, cancelButton;
	

	public WallpaperListPreference(Context context) {
		this(context, null);
	}
	
	
	public WallpaperListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.wallpaperHelper = new WallpaperHelper(context);
	}
	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final CharSequence[] entries = getEntries();
		final CharSequence[] entryValues = getEntryValues();
		
		// The stored value is parsed again each time the dialog opens, so the checked item matches
		// what was last persisted.
		selectedIndex = Integer.parseInt(getPersistedString("0"));
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A tap is persisted at once; the dialog buttons never save a choice.
				persistString(entryValues[which].toString());
				setSummary(entries[which] + "");
				notifyDependencyChange(shouldDisableDependents());
				
				// If no custom wallpaper exists yet, choosing entry 2 goes straight to the picker
				// and closes the dialog.
				if(wallpaperHelper.hasCustomWallpaper() == false && which == 2) {
					wallpaperHelper.openWallpaperPicker();
					dialog.dismiss();
				}
				
				// Tapping entry 2 when it is already selected closes the dialog.
				if(selectedIndex == 2 && which == 2) dialog.dismiss();
				
				selectedIndex = which;
				
				// Entry 2 shows the select button and turns the negative button into OK. Any other
				// entry hides the select button and closes the dialog at once.
				if(selectedIndex == 2) {
					selectButton.setVisibility(View.VISIBLE);
					cancelButton.setText("OK");
				} else {
					cancelButton.setText(R.string.cance);
					selectButton.setVisibility(View.GONE);
					dialog.dismiss();
				}
			}
		};
		
		builder.setSingleChoiceItems(entries, selectedIndex, listener);
	}
	
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		// The dialog buttons exist only after super.showDialog has built and shown the dialog, so
		// they are fetched afterwards.
		final AlertDialog dialog = (AlertDialog)getDialog();
		selectButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		selectButton.setText(R.string.select_wallpaper);
		
		if(selectedIndex == 2) {
			cancelButton.setText("OK");
			selectButton.setVisibility(View.VISIBLE);
		}
		
		selectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				wallpaperHelper.openWallpaperPicker();
				dialog.dismiss();
			}
		});
	}
	
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		CharSequence[] entries = getEntries();
		
		if(restoreValue == true) {
			selectedIndex = Integer.parseInt(getPersistedString("0"));
		} else {
			selectedIndex = Integer.parseInt(defaultValue.toString());
		}
		
		// Writes the index back, so that a default value also becomes the persisted value.
		persistString(Integer.toString(selectedIndex));
		setSummary(entries[selectedIndex] + "");
	}
	
	
	
	@Override
	public boolean shouldDisableDependents() {
		return "0".equals(getPersistedString("0"));
	}
}
