/*
 * Preference whose dialog picks a download folder, stored as a string that defaults to the storage
 * directory from AppSettings. Without mounted external storage the dialog shows only a message and
 * nothing is saved; otherwise a reused picker opens at the persisted path, and the positive button
 * persists the chosen path and notifies the change listener.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.quararen.browser.R;
import cn.quararen.common2.downloadmanager.AppSettings;

public class FilePickerPreference extends DialogPreference {
    private FilePickerControl mFilePicker;
    private String mDefaultValue;
    private boolean mSdcardMounted;


    public FilePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFilePicker = new FilePickerControl(context);
        setDefaultValue(AppSettings.getDefaultStorageDir());
        setDialogTitle(context.getString(R.string.pref_download_folder_picker_title));
        setDialogIcon(R.drawable.empty);
    }

    @Override
    public void setDefaultValue(Object obj) {
        super.setDefaultValue(obj);
        // Kept so onCreateDialogView can fall back to it when nothing has been persisted yet.
        mDefaultValue = (String) obj;
    }


    @Override
    protected View onCreateDialogView() {
        View v = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
            setDialogMessage(R.string.file_picker_sdcard_not_found);
            mSdcardMounted = false;
            v = super.onCreateDialogView();
        } else {
            v = mFilePicker.getView();
            // The same picker view is reused each time the dialog opens, so it is detached from
            // the previous layout first; a view that has a parent cannot be added to another.
            if (v.getParent() != null) {
                ViewGroup p = (ViewGroup) v.getParent();
                p.removeView(v);
            }
            mFilePicker.setCurrentPath(getPersistedString(mDefaultValue));
            mSdcardMounted = true;
        }
        return v;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // Set in onCreateDialogView; without storage the picker was never shown, so its path is
        // not saved.
        if (mSdcardMounted) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                persistString(mFilePicker.getPath());
                callChangeListener(mFilePicker.getPath());
            }
        }
    }

}
