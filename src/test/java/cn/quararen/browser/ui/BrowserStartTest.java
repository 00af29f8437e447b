package cn.quararen.browser.ui;

import static org.junit.Assert.assertNotNull;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp")
public class BrowserStartTest {
	@Test
	public void launcherOpensBrowserOnHomePage() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		assertNotNull(browser.findViewById(R.id.WebViewFlipper));
		AppStart.shot(browser, "target/screen.png");
	}
}
