/*
 * Lets the user pick a typeface and stores the choice as a string: either the marker for the
 * bundled Gothic asset or the absolute path of a .ttf or .otf file. The dialog lists the default
 * entry first. When both storage permissions are granted, a background task scans the fonts folder
 * and adds each loadable file as it goes. Tapping a row saves its value, updates the summary and
 * closes the dialog. The stored path is checked again each time the row view is created, and a
 * missing file falls back to the default.
 */
package pl.meltatix.fingerscanner.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.DialogPreference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.listeners.ScrollListenerAdapter;
import pl.meltatix.fingerscanner.support.AppLog;

@SuppressWarnings("deprecation")
public class FontListPreference extends DialogPreference implements AdapterView.OnItemClickListener {

	private static final String TAG = "FontListPreference";

	/**
	 * Stored value meaning the bundled asset font rather than a file path.
	 */
	private static final String FONT_PATH_DEFAULT = "gothic_default";

	/**
	 * One list row: the display name, the stored value it stands for, and the typeface used to
	 * draw both row texts. Ordering is case-sensitive by name.
	 */
	private class FontEntry implements Comparable<FontEntry> {

		String fontPath;
		String fontName;
		Typeface typeface;

		@Override
		public int compareTo(FontEntry another) {
			return this.compareByName(another);
		}

		FontEntry(String name, String path, Typeface typeface) {
			fontName = name;
			fontPath = path;
			this.typeface = typeface;
		}

		public int compareByName(FontEntry another) {
			return fontName.compareTo(another.fontName);
		}

	}

	public FontListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.fonts_dialog);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		final View fontsListTopDivider = view.findViewById(R.id.listTopDivider);
		final View fontsListBottomDivider = view.findViewById(R.id.listBottomDivider);

		ListView fontList = (ListView) view.findViewById(R.id.fontsList);

		FontListAdapter adapter = createAdapter();
		fontList.setAdapter(adapter);

		fontList.setOnItemClickListener(this);
		fontList.setOnScrollListener(new ScrollListenerAdapter() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The top divider is hidden only while the first row sits flush with the list top,
				// or when there is no child yet.
				if (firstVisibleItem == 0) {
					View firstChild = view.getChildAt(0);
					int topY = 0;
					if (firstChild != null) {
						topY = firstChild.getTop();
					}
					fontsListTopDivider.setVisibility(topY == 0 ? View.INVISIBLE : View.VISIBLE);
				}

				// When the last row is on screen, the bottom divider hides once that row ends
				// exactly at the list's bottom edge; a row bottom of 500 in a list 500 tall gives
				// 0. Otherwise the divider stays shown.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					View lastChild = view.getChildAt(view.getChildCount() - 1);
					int bottomY = 0;
					if (lastChild != null) {
						bottomY = lastChild.getBottom() - view.getHeight();
					}
					fontsListBottomDivider.setVisibility(bottomY == 0 ? View.INVISIBLE : View.VISIBLE);
				} else {
					fontsListBottomDivider.setVisibility(View.VISIBLE);
				}
			}
		});

		// add 'default' item
		adapter.add(new FontEntry(getContext().getString(R.string.def), FONT_PATH_DEFAULT, Typeface.createFromAsset(getContext().getAssets(), "fonts/GOTHIC.TTF")));
		// The default entry is in place before the loader task starts, so it stays the first row.
		adapter.notifyDataSetChanged();

		TextView messageTextView = (TextView) view.findViewById(R.id.message);
		// Fonts are scanned only when both storage permissions are granted. The message names the
		// folder, and getFontsDir may create that folder on the way.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

			String message = getContext().getString(R.string.pref_font_path_message, getFontsDir());
			messageTextView.setText(message);

			// load fonts
			new FontLoadTask(adapter, view.findViewById(R.id.fontsLoader)).execute();
		} else {
			messageTextView.setTextColor(0xfff44336);
			messageTextView.setText(R.string.permission_no_storage);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		FontEntry font = (FontEntry) adapterView.getItemAtPosition(position);
		AppLog.debug(TAG, "selected font: " + font.fontPath);
		// The stored value is the entry's path or the default marker, and the displayed name
		// becomes the summary.
		persistString(font.fontPath);
		setSummary(font.fontName);
		getDialog().dismiss();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Re-runs the restore logic whenever the row view is made, so a font file deleted since
		// the last visit is noticed and replaced by the default.
		onSetInitialValue(true, null);
		return super.onCreateView(parent);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String fontPath;
		if (restoreValue) {
			fontPath = getPersistedString(FONT_PATH_DEFAULT);
		} else {
			fontPath = defaultValue.toString();
		}

		if (FONT_PATH_DEFAULT.equals(fontPath)) {
			setSummary(getContext().getString(R.string.def));
		} else {
			// A path is kept only while its file exists. The summary is the file name without its
			// extension, so /x/Fonts/Roboto.ttf shows Roboto.
			if (new File(fontPath).exists()) {
				int idx = fontPath.lastIndexOf("/");
				String fileName = fontPath;
				if (idx > 0) {
					fileName = fontPath.substring(idx + 1);
				}
				setSummary(stripExtension(fileName));
			} else {
				setSummary(getContext().getString(R.string.def));
				fontPath = FONT_PATH_DEFAULT;
			}
		}
		// Always written back, so a fallback to the default replaces the missing path in storage.
		persistString(fontPath);
	}

	private FontListAdapter createAdapter() {
		FontListAdapter adapter = new FontListAdapter(getContext(), R.layout.font_list_row, new ArrayList<FontEntry>());
		String persistedPath = getPersistedString(FONT_PATH_DEFAULT);
		// The row matching the stored value is highlighted. This stays fixed for the adapter's
		// life, since a tap closes the dialog.
		adapter.setSelectedFont(persistedPath);
		return adapter;
	}

	private File getFontsDir() {
		File outFile;
		// Falls back to app-private storage when external storage is not mounted. A failed mkdirs
		// is only logged, and the File is returned anyway.
		if (isExternalStorageMounted()) {
			outFile = new File(Environment.getExternalStorageDirectory() + "/FingerScanner/Fonts");
		} else {
			outFile = getContext().getFilesDir();
		}
		if (!outFile.isDirectory()) {
			boolean created = outFile.mkdirs();
			AppLog.debug(TAG, "creating fonts dir: " + created);
		}
		return outFile;
	}

	private boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private boolean isFontFile(File f) {
		return (getExtension(f.getName()).equals("TTF") || getExtension(f.getName()).equals("OTF"));
	}

	private String getExtension(String fName) {
		// Upper-cased text after the last dot; the whole name when there is no dot
		return fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toUpperCase();
	}

	private String stripExtension(String fName) {
		int idx = fName.lastIndexOf(".");
		if (idx > 0) {
			return fName.substring(0, idx);
		}
		return fName;
	}

	private class FontLoadTask extends AsyncTask<Void, FontEntry, Void> {
		private final FontListAdapter adapter;
		private View loader;

		FontLoadTask(FontListAdapter adapter, View loader) {
			this.adapter = adapter;
			this.loader = loader;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loader.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs off the main thread, so building typefaces from files does not block the UI.
			// listFiles returns null for an unreadable folder, and then nothing is added.
			File fontsDirFile = getFontsDir();

			File[] fonts = fontsDirFile.listFiles();
			if (fonts != null) {
				for (File font : fonts) {
					if (isFontFile(font)) {
						try {
							Typeface typeface = Typeface.createFromFile(font.getAbsolutePath());
							// Each entry is sent separately, so the list grows while the scan
							// continues. No sorting is done, so rows follow the order listFiles
							// returns.
							publishProgress(new FontEntry(stripExtension(font.getName()), font.getAbsolutePath(), typeface));
						} catch (RuntimeException e) {
							// A file that no typeface can be made from is left out of the list.
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(FontEntry... values) {
			super.onProgressUpdate(values);
			// Runs on the main thread. Each publishProgress call above carries exactly one entry.
			adapter.add(values[0]);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			loader.setVisibility(View.GONE);
		}
	}

	private class FontListAdapter extends ArrayAdapter<FontEntry> {

		private int layoutResource;
		private Context context;
		/**
		 * ArrayAdapter keeps the list it is given, so entries added through add() are the ones
		 * read back here by position.
		 */
		private ArrayList<FontEntry> items;
		private String selectedFont = "";

		public void setSelectedFont(String fontPath) {
			this.selectedFont = fontPath;
		}

		FontListAdapter(Context context, int layoutRes, ArrayList<FontEntry> items) {
			super(context, layoutRes, items);
			this.layoutResource = layoutRes;
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;

			if (row == null) {
				// Inflation casts the context to an Activity, so the preference must live in an
				// activity context.
				Activity activity = (Activity) context;
				LayoutInflater inflater = activity.getLayoutInflater();
				row = inflater.inflate(layoutResource, parent, false);

				holder = new ViewHolder();
				holder.nameView = (TextView) row.findViewById(R.id.tvFontName);
				holder.sampleView = (TextView) row.findViewById(R.id.tvFontSample);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			FontEntry font = items.get(position);
			holder.nameView.setText(font.fontName);
			holder.nameView.setTypeface(font.typeface);
			holder.sampleView.setTypeface(font.typeface);

			// Both branches set colors because a recycled row keeps the color of the font it
			// showed before.
			if (font.fontPath.equals(selectedFont)) {
				//noinspection deprecation
				holder.nameView.setTextColor(getContext().getResources().getColor(R.color.colorSettingsAccent));
				//noinspection deprecation
				holder.sampleView.setTextColor(getContext().getResources().getColor(R.color.colorSettingsAccent));
			} else {
				holder.nameView.setTextColor(0xff323232);
				holder.sampleView.setTextColor(0xff323232);
			}
			return row;
		}

		private class ViewHolder {
			TextView nameView;
			TextView sampleView;
		}
	}
}
