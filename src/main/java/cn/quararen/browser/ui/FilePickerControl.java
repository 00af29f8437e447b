/*
 * setCurrentPath rebuilds mItems for a folder, updates the path and free-space texts and refreshes
 * the list. A click on a folder row calls it again, a click on a file row sets mSelectedFile, and
 * the null row opens a dialog that creates a folder and enters it. The adapter reads mItems and
 * mSelectedFile on every getView, so each change to them is followed by notifyDataSetChanged.
 * mCurrent stays null until setCurrentPath runs, so it must be called before getPath or before the
 * user can click.
 */
package cn.quararen.browser.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.quararen.browser.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the folders under a path, for a dialog to pick a folder or, with showFiles, a file that
 * passes the filter. Rows: "up" (when there is a parent), "new folder" (folders only), sub-folders,
 * then files.
 */
public class FilePickerControl {
	private Context mContext;
	private boolean mShowFiles;
	private FileFilter mFilter;
	private View mView;
	private TextView mCurrentFolder;
	private TextView mAvailableStorage;
	private File mCurrent;
	private File mSelectedFile;
	private boolean mHasUp;
	// A null entry is the "new folder" row; entry 0 is the parent when mHasUp.
	private List<File> mItems = new ArrayList<File>();
	/**
	 * The "up" row shows a label but holds the parent File, so clicking it enters the parent like
	 * any other folder.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.file_picker_folder, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.folder_name);
			File f = mItems.get(position);
			// Null rows never match; mSelectedFile is only ever set from a file row.
			boolean selected = f != null && f.equals(mSelectedFile);
			// Style, background and icon are set for every row because a recycled view may still
			// carry another row's highlight or icon.
			name.setTextAppearance(mContext, selected ? R.style.folder_picker_reversed_text : R.style.folder_picker_normal_text);
			convertView.setBackgroundColor(selected
					? mContext.getResources().getColor(R.color.file_picker_selected_file_background) : Color.TRANSPARENT);
			name.setCompoundDrawablesWithIntrinsicBounds(f == null ? R.drawable.file_picker_new_folder : 0, 0, 0, 0);
			if (f == null) {
				name.setText(R.string.file_picker_new_folder);
				name.setTextColor(mContext.getResources().getColor(R.color.file_picker_new_folder));
			} else if (position == 0 && mHasUp) {
				name.setText(R.string.file_picker_up);
			} else {
				name.setText(f.getName());
			}
			return convertView;
		}
	};

	public FilePickerControl(Context context) {
		this(context, false, null);
	}

	/**
	 * The filter is consulted only when showFiles is true. That mode also drops the "new folder"
	 * row, so a file picker cannot create folders.
	 */
	public FilePickerControl(Context context, boolean showFiles, FileFilter filter) {
		mContext = context;
		mShowFiles = showFiles;
		mFilter = filter;
		// Inflated without a parent; the caller puts getView() into its dialog.
		mView = LayoutInflater.from(context).inflate(R.layout.file_picker_folders, null);
		mCurrentFolder = (TextView) mView.findViewById(R.id.current_folder);
		mAvailableStorage = (TextView) mView.findViewById(R.id.available_storage);
		ListView list = (ListView) mView.findViewById(R.id.folders);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mItems directly because the list has no header rows.
				File f = mItems.get(position);
				if (f == null) {
					askNewFolder();
				} else if (f.isDirectory()) {
					setCurrentPath(f.getPath());
				} else {
					mSelectedFile = f;
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public View getView() {
		return mView;
	}

	/** The picked file, else the current folder. */
	public String getPath() {
		// A file picked in this folder wins; any folder change clears it in setCurrentPath.
		return mSelectedFile != null ? mSelectedFile.getPath() : mCurrent.getPath();
	}

	public void setCurrentPath(String path) {
		mCurrent = new File(path);
		// A selection never carries over to another folder.
		mSelectedFile = null;
		mItems.clear();
		File parent = mCurrent.getParentFile();
		// "/sdcard" has the parent "/" and so gets an "up" row; "/" has no parent and gets none.
		mHasUp = parent != null;
		if (mHasUp) {
			mItems.add(parent);
		}
		if (!mShowFiles) {
			mItems.add(null);
		}
		// listFiles gives null for a path that is not a readable directory; the list then holds
		// only the "up" and "new folder" rows.
		File[] files = mCurrent.listFiles();
		if (files != null) {
			// Sorted once, ignoring case. Both passes below keep this order, so "A" comes before
			// "b", folders first and then files.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File f : files) {
				// Hidden folders are skipped; the file pass does not check for hidden files.
				if (f.isDirectory() && !f.isHidden()) {
					mItems.add(f);
				}
			}
			for (File f : files) {
				if (mShowFiles && f.isFile() && mFilter.accept(f)) {
					mItems.add(f);
				}
			}
		}
		mCurrentFolder.setText(mCurrent.getPath());
		long available = 0;
		// StatFs is asked only for an existing directory; for any other path the free space shows
		// as 0.
		if (mCurrent.isDirectory()) {
			StatFs fs = new StatFs(mCurrent.getPath());
			// The cast comes before the multiply so the product cannot overflow int: 1,000,000
			// blocks of 4096 bytes is 4,096,000,000, which is more than an int can hold.
			available = (long) fs.getAvailableBlocks() * fs.getBlockSize();
		}
		mAvailableStorage.setText(mContext.getString(R.string.file_picker_available_storage,
				Formatter.formatFileSize(mContext, available)));
		mAdapter.notifyDataSetChanged();
	}

	private void askNewFolder() {
		final EditText name = new EditText(mContext);
		name.setSingleLine();
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.file_picker_input_folder_name)
				.setView(name)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed name is taken relative to the folder shown. When mkdirs
						// fails or the folder already exists, the dialog closes and the list stays
						// as it was.
						File f = new File(mCurrent, name.getText().toString().trim());
						if (f.mkdirs()) {
							setCurrentPath(f.getPath());
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
