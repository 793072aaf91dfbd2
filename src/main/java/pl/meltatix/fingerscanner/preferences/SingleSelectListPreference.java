/*
 * A list setting that saves as soon as a choice is tapped. The dialog marks the stored value as
 * checked. A tap persists that entry's value, shows its label as the summary and closes the
 * dialog.
 */
package pl.meltatix.fingerscanner.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class SingleSelectListPreference extends ListPreference {

    @SuppressWarnings("unused")
    public SingleSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public SingleSelectListPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Get the list of entries and values
        final CharSequence[] entries = getEntries();
        // The stored value, or "1" when none is stored, picks the checked row. A value missing
        // from entryValues gives index -1, and then no row is checked.
        final CharSequence[] entryValues = getEntryValues();

        // Validate the arrays for safety
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            // Entries and values pair up by index, so both must exist and have equal lengths.
            throw new IllegalStateException(
                    "SingleSelectListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // Set the choices for the adapter
        builder.setSingleChoiceItems(entries, findIndexOfValue(getPersistedString("1")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped index into both arrays.
                        persistString(entryValues[which].toString());
                        setSummary(entries[which]);
                        dialog.dismiss();
                    }
                });
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        CharSequence[] entries = getEntries();
        int index;

        String newValue;

        // The chosen value is written back and its label becomes the summary. With values 1 and 2,
        // entries Small and Large, and value 2, the summary is Large. An unknown value clears the
        // summary.
        if (restoreValue) {
            newValue = getPersistedString("");
        } else {
            newValue = defaultValue.toString();
        }
        persistString(newValue);
        index = findIndexOfValue(newValue);

        if (index != -1) {
            setSummary(entries[index].toString());
        } else {
            setSummary("");
        }
    }
}
