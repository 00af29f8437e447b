/*
 * Launches the browser with AppStart.launch() on a 320 by 480 dp screen with native graphics. It
 * checks that the current tab shows the home page and that the second cell (index 1) of its site
 * grid reads "Google". It then saves the screen with AppStart.shot.
 */
package cn.quararen.browser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J1, and the README's start command: mvn -q test -Dtest=BrowserStartTest [-Durl=ADDRESS] saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp")
public class BrowserStartTest {
	@Test
	public void launcherOpensBrowserOnHomePage() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		View home = browser.getTabController().getCurrentTab().getContainer().findViewById(R.id.home_page);
		assertTrue(home.isShown());
		GridView sites = (GridView) home.findViewById(R.id.homepage_barcon_grid);
		assertEquals("Google", ((TextView) sites.getChildAt(1).findViewById(R.id.barcon_text)).getText().toString());
		// When the url system property is set, that address is delivered as an ACTION_VIEW intent
		// and must be the exact url given to the WebView; without it the check is skipped.
		String url = System.getProperty("url");
		if (url != null) {
			browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			AppStart.settle();
			assertEquals(url, shadowOf(browser.getTabController().getCurrentTab().getWebView()).getLastLoadedUrl());
		}
		AppStart.shot(browser, "target/screen.png");
	}
}
