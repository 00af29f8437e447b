/*
 * Tests the update check against the update server. A release folder made by Screens.release, with
 * offer adding mustupgrade.txt, is assigned to UpdateService.releases. A launch must then show or
 * withhold the upgrade prompt, and the About entry must report the new version. Upgrade must
 * download the APK and start the package installer on it. Don't ask also lets the yellow-page data
 * update run. Other tests cover the forced upgrade past a deadline and which version codes prompt.
 * After each test the releases are removed and the yellow-page data is reloaded from
 * VersionableYellowPageInfo's stream, undoing the update one test installs.
 */
package cn.quararen.browser.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.model.BrowserYellowPageDataProvider;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.util.VersionableYellowPageInfo;
import cn.quararen.stubs.UpdateService;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	@After
	public void noReleases() throws Exception {
		UpdateService.releases = null;
		Context c = RuntimeEnvironment.getApplication();
		BrowserYellowPageDataProvider.initialize(c, true, VersionableYellowPageInfo.getInstance().getInputStream(c));
	}

	/** The upgrade prompt if one shows. */
	static AlertDialog prompt() {
		AlertDialog d = Screens.dialog();
		// Returns null when there is no dialog, the dialog is not showing, or its title differs,
		// so another dialog on screen does not count as the prompt.
		return d != null && d.isShowing() && "New version".equals(shadowOf(d).getTitle().toString()) ? d : null;
	}

	/** The update server offers version v with its update text and the line of its mustupgrade.txt. */
	static void offer(int v, String text, String mustUpgrade) throws Exception {
		File rel = Screens.release(v, text);
		// The line is a version code and a date. As the tests show, for the running build 131, a
		// code of 131 or above forces the upgrade, and the date decides whether it can still be
		// put off.
		Files.writeString(new File(rel, "mustupgrade.txt").toPath(), mustUpgrade);
		UpdateService.releases = rel;
	}

	/** "Upgrade" downloads version 132 and hands it to the installer. */
	static void upgrades() throws Exception {
		// The positive button is Upgrade. settle() lets the download finish before the installer
		// intent is read.
		Screens.press(DialogInterface.BUTTON_POSITIVE);
		AppStart.settle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the intent points to must hold exactly what Screens.release wrote for 132.
		assertEquals("APK 132", Files.readString(new File(install.getData().getPath()).toPath()));
	}

	/** J30: the About entry tells of the newer version found at start and upgrades to it. */
	@Test
	public void aboutDialogUpgrades() throws Exception {
		UpdateService.releases = Screens.release(132, "Faster pages");
		// Version 132 is newer than the running 1.3.1 build 131. The About summary already shows
		// this when settings opens, because the check ran at launch.
		PreferenceActivity common = Screens.<PreferenceActivity>tab(Screens.settings(AppStart.launch()).get(), 0).get();
		assertEquals("A new version is available", common.findPreference("pre_about_dialog").getSummary());
		Screens.tap(common, "pre_about_dialog");
		assertEquals("A new version is available.\n\nCurrent version: 1.3.1 Build 131",
				((TextView) Screens.dialog().findViewById(R.id.browser_about_dialog_message1)).getText().toString());
		upgrades();
	}

	/** J32: at start the newer version is offered with its update text, downloaded and handed to the installer. */
	@Test
	@Config(qualifiers = "zh")
	public void startOffersUpgrade() throws Exception {
		// The zh qualifier makes this the Chinese build, whose prompts are on by default, so the
		// prompt shows at start.
		UpdateService.releases = Screens.release(132, "Faster pages");
		AppStart.launch();
		AlertDialog d = Screens.dialog();
		assertEquals("New version", shadowOf(d).getTitle().toString());
		// The prompt's view is a TextView holding the release's update text.
		assertEquals("Faster pages", ((TextView) shadowOf(d).getView()).getText().toString());
		upgrades();
	}

	/** "Don't ask" stops the prompt for later starts and lets the yellow-page data upgrade run. */
	@Test
	@Config(qualifiers = "zh")
	public void dontAskThenYellowPagesUpgrade() throws Exception {
		File rel = Screens.release(132, "Faster pages");
		new File(rel, "data").mkdirs();
		// Only the cn file, version 4, is expected to end up in files/data and set the local
		// version. The en file with version 9 is left out.
		Files.writeString(new File(rel, "data/yellowpage_cn_v4.json").toPath(),
				"{\"yellowpage\":[{\"cat\":\"Shops\",\"sites\":[{\"title\":\"Shop\",\"url\":\"http://shop.example/\"}]}]}");
		Files.writeString(new File(rel, "data/yellowpage_en_v9.json").toPath(), "{}");
		UpdateService.releases = rel;
		QuaraRenBrowserActivity b = AppStart.launch();
		assertNotNull(prompt());
		// The negative button is Don't ask. It must store the prompt flag as false and let the
		// yellow-page download follow.
		Screens.press(DialogInterface.BUTTON_NEGATIVE);
		AppStart.settle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(b).getBoolean("pref_prompt_for_apkupgrade", true));
		assertEquals("Shops", BrowserYellowPageDataProvider.getCategories(b).get(0)._title);
		assertEquals(4, VersionableYellowPageInfo.getInstance().getLocalVersion(b));
		assertArrayEquals(new String[] {"yellowpage_cn_v4.json"}, new File(b.getFilesDir(), "data").list());
		AppStart.launch();
		// The third launch finds the flag off and shows no prompt.
		assertNull(prompt());
	}

	/**
	 * A version at or below mustUpgradeVer: before the deadline (Chinese build) the prompt names the date and may be
	 * put off; past it (international build, prompts off) it must upgrade: no way to cancel, and "Later" quits.
	 */
	@Test
	public void mustUpgradeByDeadline() throws Exception {
		// Round false: Chinese build, deadline 2999-01-01. The prompt can be cancelled, names the
		// date, and Later keeps the app running. Round true: US build, deadline 2000-01-01,
		// already past. The prompt cannot be cancelled, and Later finishes the activity and kills
		// the process.
		for (boolean forced : new boolean[] {false, true}) {
			// newInstall clears stored preferences between rounds. The forced round uses the
			// international build, whose prompts are off, so the forced prompt shows even then.
			Screens.newInstall(forced ? Locale.US : Locale.CHINESE);
			offer(132, "Faster pages", forced ? "131 2000-01-01" : "131 2999-01-01");
			QuaraRenBrowserActivity b = AppStart.launch();
			AlertDialog d = prompt();
			assertEquals(!forced, shadowOf(d).isCancelable());
			assertEquals((forced ? "This version is no longer supported. Please upgrade now."
					: "This version is no longer supported after 2999-01-01. Please upgrade.") + "\n\nFaster pages",
					((TextView) shadowOf(d).getView()).getText().toString());
			Screens.press(DialogInterface.BUTTON_NEUTRAL);
			assertEquals(forced, b.isFinishing());
			assertEquals(forced, ShadowProcess.wasKilled(Process.myPid()));
		}
	}

	/** Only a newer version is offered, and only a version at or below mustUpgradeVer is forced. */
	@Test
	public void versionComparison() throws Exception {
		// 131 equals the running version, so there is no prompt, yet remote_version is still
		// stored.
		offer(131, "Same", "131 2000-01-01");
		QuaraRenBrowserActivity b = AppStart.launch();
		assertNull(prompt());
		assertEquals(131, PreferenceManager.getDefaultSharedPreferences(b).getInt("remote_version", 0));
		// 132 is newer, but the running 131 is above mustUpgradeVer 130, so the upgrade is not
		// forced. Under the default international build prompts are off, so no prompt shows
		// either.
		offer(132, "Newer", "130 2000-01-01");
		b = AppStart.launch();
		assertNull(prompt());
		assertEquals(132, PreferenceManager.getDefaultSharedPreferences(b).getInt("remote_version", 0));
	}
}
