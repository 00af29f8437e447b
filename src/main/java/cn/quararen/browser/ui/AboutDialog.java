/*
 * Shows an About dialog, as a settings preference, that reports the app's version and offers to
 * start an upgrade when the version checker finds one. The constructor asks the checker once and
 * stores the answer in mHasNewVersion. That flag then picks the button labels, the message text
 * built in onBindDialogView, and whether a positive close launches the upgrade in onDialogClosed.
 * The version line joins the package's version name and code with a suffix chosen from the build
 * channel.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.browser.util.QuaraRenVersionChecker;
import cn.quararen.common.Misc;

public class AboutDialog extends DialogPreference {
    private Context mContext;
    private QuaraRenVersionChecker mVersionChecker;

    /**
     * Set only in the constructor, so the dialog keeps reflecting the upgrade state found when the
     * preference was created.
     */
    private boolean mHasNewVersion = false;

    public AboutDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mVersionChecker = new QuaraRenVersionChecker(mContext);

        if (QuaraRenVersionChecker.canUpgrade(mVersionChecker, mContext)) {
            mHasNewVersion = true;
        }

        // With an upgrade the dialog has decline and accept buttons; without one, passing null
        // removes the negative button and the positive button only closes.
        if (mHasNewVersion) {
            setNegativeButtonText(R.string.app_upgradeNo);
            setPositiveButtonText(R.string.app_upgradeYes);
        } else {
            setNegativeButtonText(null);
            setPositiveButtonText(R.string.close);
        }

        setDialogLayoutResource(R.layout.browser_about_dialog);
        setDialogIcon(R.drawable.icon);
        setDialogTitle(R.string.pref_about_detail);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TextView tv = (TextView)view.findViewById(R.id.browser_about_dialog_message1);
        PackageInfo packageInfo = Misc.getPackageInfo(mContext);

        // Suffix appended directly after the build number with no separator; stable builds and any
        // channel not matched below get an empty string.
        String channel = "";
        QuaraRenVersionChecker.ChannelType ct = QuaraRenVersionChecker.getChannelType();
        if (ct == QuaraRenVersionChecker.ChannelType.ReleaseStable) {
            channel = "";
        } else if (ct == QuaraRenVersionChecker.ChannelType.ReleaseTesting) {
            channel = mContext.getResources().getString(R.string.about_vip_version);
        } else if (ct == QuaraRenVersionChecker.ChannelType.ReleaseDev) {
            channel = "hz";
        } else if (ct == QuaraRenVersionChecker.ChannelType.Debug) {
            channel = "kk";
        }

        // For versionName 2.1 and versionCode 35 on a stable build, the else branch gives the app
        // name followed by "2.1 Build 35"; with an upgrade, the new-version notice comes first,
        // then a blank line, then the current-version label and the same numbers.
        if (mHasNewVersion) {
            tv.setText(String.format("%s\n\n%s %s Build %d%s",
                    mContext.getString(R.string.pre_about_dialog_new_version),
                    mContext.getString(R.string.pre_about_dialog_cur_version),
                    packageInfo.versionName, packageInfo.versionCode,
                    channel));
        } else {
            tv.setText(String.format(
                    "%s %s Build %d%s",
                    mContext.getString(R.string.app_name), packageInfo.versionName,
                    packageInfo.versionCode, channel));
        }

        View v_credit = view.findViewById(R.id.about_dialog_credit);
        // The credit view stays visible only when LanguageUtil reports the international version;
        // otherwise GONE removes it from the layout.
        if (!LanguageUtil.isInternationalVersion()) {
            v_credit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The upgrade starts only when the positive button closed the dialog and an upgrade was
        // found. The context is cast to Activity, so this preference must be created with an
        // Activity context.
        if (positiveResult) {
            if (mHasNewVersion) {
                mVersionChecker.startUpgradeDirectly((Activity)mContext);
            }
        }

        super.onDialogClosed(positiveResult);
    }
}
