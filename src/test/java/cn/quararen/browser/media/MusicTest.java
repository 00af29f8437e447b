/*
 * Robolectric tests of online music. A music site opened in the browser shows the music button,
 * which opens provider charts, then a song list with previews and downloads. Engine replaces
 * MediaPlayer's data-source step: it records each source, reads the bytes, and lets only a WAV
 * play, with the length taken from its header. Downloads go through the download service into the
 * music metadata provider, and tests poll its status column. Every test starts from a launched
 * browser, a running download service and an empty sources list.
 */
package cn.quararen.browser.media;

import static cn.quararen.browser.media.Media.*;
import static cn.quararen.stubs.MusicService.FILES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.Tab;
import cn.quararen.browser.model.MetadataDataProvider;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.common2.downloadmanager.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J23: online music from the browser's music button, on the music search stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTest.Engine.class)
public class MusicTest {
	/** The media engine's part: it reads the source (a file, or a url through the network); a WAV plays for its length, anything else fails to open. */
	@Implements(MediaPlayer.class)
	public static class Engine extends ShadowMediaPlayer {
		/**
		 * Runs for every URI data source the app gives the player, on the thread that calls it.
		 */
		@Implementation
		protected void setDataSource(Context c, Uri uri, Map<String, String> h, List<HttpCookie> k) throws IOException {
			// The source is recorded before reading, so sources that then fail to open still
			// appear in sources.
			sources.add(uri.toString());
			byte[] b;
			// A URI with no scheme is read as a local path, as for a downloaded file; any other is
			// opened through java.net.URL, so http links reach the test server. A read failure
			// propagates as IOException.
			try (InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath()) : new URL(uri.toString()).openStream()) {
				b = in.readAllBytes();
			}
			ByteBuffer w = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			// Anything shorter than the 44-byte header, or whose int at offset 8 differs from the
			// constant, cannot be opened.
			if (b.length < 44 || w.getInt(8) != 0x45564157) throw new IOException("not audio: " + uri);
			// Length in ms is data bytes times 1000 divided by the header's int at offset 28. A
			// 32044-byte file with 8000 there gives 32000*1000/8000 = 4000 ms.
			addMediaInfo(DataSource.toDataSource(uri.toString()), new MediaInfo((b.length - 44) * 1000 / w.getInt(28), 0));
			// Media info is added first because the shadow looks up info for the source when it is
			// set.
			super.setDataSource(c, uri, h, k);
		}
	}

	private static final int LIST = R.id.music_search_result_listview;
	/** Each source that the engine was asked to open, in order. */
	static final List<String> sources = new CopyOnWriteArrayList<String>();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private QuaraRenBrowserActivity mBrowser;

	@Before
	public void launch() throws Exception {
		mBrowser = AppStart.launch();
		startDownloadService();
		// Cleared after the service starts, so only sources opened by the test body are compared.
		sources.clear();
	}

	@Test
	public void musicButtonChartsSongsPreviewAndDownload() throws Exception {
		Activity charts = site("http://mp3.sogou.com/");
		// The charts list starts with New songs, so row 0 of the charts is that category.
		assertEquals(List.of("New songs", "Pop", "Rock", "Folk"), rows(charts, LIST));
		charts.findViewById(R.id.music_search_go).performClick();
		// An empty search shows an input error and starts no screen.
		assertEquals(mApp.getString(R.string.error_empty_text_input), ((EditText) charts.findViewById(R.id.music_search_input)).getError().toString());
		assertNull(shadowOf(mApp).getNextStartedActivity());
		tap(charts, LIST, 0);
		Activity songs = next();
		// Row 0 of a song list is a header with the count and a select-all control, so songs start
		// at row 1.
		assertEquals(List.of("New songs/3 songs/Select all", "Morning Rain/Lin Yue/Seasons", "Night Train/Stone Road/Tracks", "Silver Bell/Mei Hua/Lanterns"), rows(songs, LIST));

		tap(songs, LIST, 1);
		toast("Playing Morning Rain");
		assertEquals(1, playing(songs));
		// A preview plays the remote file; nothing is downloaded yet.
		assertEquals(List.of(FILES + "song/101.wav"), sources);
		play(2000);
		int percent = ((ProgressBar) list(songs, LIST).getChildAt(1).findViewById(R.id.music_play_playing_progress)).getProgress();
		// After 2 s of player time the song's progress bar is between 0 and 100 percent.
		assertTrue(percent > 0 && percent < 100); // part of the 4 s song (real time: the machine's load decides how much)
		// 2000 + 2100 ms passes the 4000 ms length, so the player completes and no row shows a
		// bar.
		play(2100); // the song ends
		assertEquals(-1, playing(songs));

		menu(songs, LIST, 1, R.string.music_download);
		assertEquals("Downloading Morning Rain", ShadowToast.getTextOfLatestToast());
		File file = new File(AppSettings.getStorageDir(), "Morning Rain.wav");
		// 2 is the status the tests wait for once the file is stored; the failed download in
		// candidateFallback ends at 3.
		waitUntil(() -> status("Morning Rain") == 2);
		assertEquals(file.getPath(), meta("name = ?", "Morning Rain").getAsString("localpath"));
		tap(songs, LIST, 1);
		toast("Playing Morning Rain");
		// Once downloaded, the preview opens the local file, a scheme-less path, instead of the
		// link.
		assertEquals(file.getPath(), sources.get(1));

		((EditText) songs.findViewById(R.id.music_search_input)).setText("moon");
		songs.findViewById(R.id.music_search_go).performClick();
		AppStart.settle();
		// A new search leaves no row playing; the new header carries the query as its title.
		assertEquals(-1, playing(songs));
		assertEquals(List.of("moon/1 songs/Select all", "Paper Moon/Mei Hua/Lanterns"), rows(songs, LIST));
	}

	/** The music button shows on music sites only and opens their provider's charts; the provider dialog switches the charts and the search. */
	@Test
	public void providerChoice() throws Exception {
		Tab tab = mBrowser.getTabController().getCurrentTab();
		tab.doNavigation("http://www.example.com/music/");
		// Robolectric's WebView loads nothing, so page-finished is fired by hand for the browser
		// to judge the site.
		shadowOf(tab.getWebView()).getWebViewClient().onPageFinished(tab.getWebView(), "http://www.example.com/music/");
		shadowOf(Looper.getMainLooper()).idle();
		// A page that is not a music site hides the music button.
		assertEquals(View.GONE, mBrowser.findViewById(R.id.ImageButtonMusic).getVisibility());
		// The host picks the provider; the path and query do not matter.
		Activity charts = site("http://mp3.baidu.com/list?x=1");
		View button = charts.findViewById(R.id.music_choose_song_provider);
		assertEquals(R.drawable.search_icon_baidu, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(List.of("New songs", "Pop", "Rock", "Folk"), rows(charts, LIST));
		// Each pass opens the provider dialog and picks its first item; after two picks the button
		// shows another provider's icon.
		for (int twice = 0; twice < 2; twice++) {
			button.performClick();
			shadowOf(dialog().getListView()).performItemClick(0);
			AppStart.settle();
		}
		assertEquals(R.drawable.search_icon_google, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(List.of("New songs", "Pop", "Rock"), rows(charts, LIST));
		// That provider's category list was requested exactly once over both picks.
		assertEquals(1, AppStart.server.requests.stream().filter(r -> r.endsWith("categories.php?provider=google")).count());
		((EditText) charts.findViewById(R.id.music_search_input)).setText("Stone");
		charts.findViewById(R.id.music_search_go).performClick();
		// The search goes to the provider in use, which finds one song.
		assertEquals(List.of("Stone/1 songs/Select all", "Old Bridge/Stone Road/Tracks"), rows(next(), LIST));
	}

	/** A preview or a download whose link fails goes on with the song's next candidate; with none left it fails. */
	@Test
	public void candidateFallback() throws Exception {
		tap(site("http://mp3.sogou.com/"), LIST, 0);
		Activity songs = next();
		tap(songs, LIST, 2);
		toast("Playing Night Train");
		// Night Train's first link cannot be read, so the engine is asked again with the next
		// candidate, which plays.
		assertEquals(List.of(FILES + "lost/103.mp3", FILES + "song/103.wav"), sources);
		tap(songs, LIST, 3);
		// When every candidate of Silver Bell fails, a toast says so and nothing plays.
		toast("Silver Bell could not be played.");
		assertEquals(-1, playing(songs));

		menu(songs, LIST, 2, R.string.music_download);
		menu(songs, LIST, 3, R.string.music_download);
		waitUntil(() -> status("Night Train") == 2 && status("Silver Bell") == 3);
		// The stored web URL is the candidate that worked; 40044 bytes is that file's length on
		// disk.
		assertEquals(FILES + "song/103.wav", meta("name = ?", "Night Train").getAsString("weburl"));
		assertEquals(40044, new File(AppSettings.getStorageDir(), "Night Train.wav").length());
		// The failed download keeps the 404 error code and leaves no file behind.
		assertEquals(404, (int) meta("name = ?", "Silver Bell").getAsInteger("dm_errorcode"));
		assertFalse(new File(AppSettings.getStorageDir(), "Silver Bell.mp3").exists());
	}

	/** Checked songs download with their metadata; a song downloaded through one provider plays from its file under another while the file is there. */
	@Test
	public void checkedSongsDownloadWithMetadata() throws Exception {
		// Charts row 2 is the Rock category.
		tap(site("http://mp3.baidu.com/"), LIST, 2);
		Activity songs = next();
		// Select all checks every song and turns the header's control into Select none.
		list(songs, LIST).getChildAt(0).findViewById(R.id.music_bangdan_item_selectall).performClick();
		assertEquals(List.of("Rock/2 songs/Select none", "Night Train/Stone Road/Tracks", "Old Bridge/Stone Road/Tracks"), rows(songs, LIST));
		songs.findViewById(R.id.music_toolbar_download_checked_button).performClick();
		waitUntil(() -> status("Night Train") == 2 && status("Old Bridge") == 2);
		ContentValues m = meta("name = ?", "Old Bridge");
		File file = new File(AppSettings.getStorageDir(), "Old Bridge.wav");
		// The row keeps song details, provider and its id, length in seconds, web URL, extension,
		// byte size and local path; values are compared as strings.
		assertEquals(List.of("Stone Road", "Tracks", "baidu", "105", "4", FILES + "song/105.wav", "wav", "32044", file.getPath()),
				List.of(m.get("artist"), m.get("album"), m.get("source"), m.get("sourceid"), m.get("duration"), m.get("weburl"), m.get("fileext"),
						m.get("filesize"), m.get("localpath")).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
		// The download manager's row is linked to the metadata row by an entity URI ending in the
		// metadata _id.
		try (Cursor c = mApp.getContentResolver().query(AppSettings.getDownloadProviderContentUri(), new String[] { "title", "status" }, "entity = ?",
				new String[] { MetadataDataProvider.METADATA_MUSIC_URI + "/" + m.get("_id") }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Old Bridge.wav", c.getString(0));
			assertEquals(200, c.getInt(1));
		}

		// Another provider's charts list the same song at the same rows.
		tap(site("http://www.google.cn/music/top"), LIST, 2);
		songs = next();
		tap(songs, LIST, 1);
		toast("Playing Old Bridge");
		// Tapping the playing row again stops it.
		tap(songs, LIST, 1); // stops it
		file.delete();
		// With the file deleted, the preview tries the stored path and then falls back to the web
		// link, as the two sources show.
		tap(songs, LIST, 1);
		waitUntil(() -> sources.size() == 2);
		assertEquals(List.of(file.getPath(), FILES + "song/105.wav"), sources);
	}

	/** Opens a music site in the browser and taps the music button. */
	private Activity site(String url) throws Exception {
		Tab tab = mBrowser.getTabController().getCurrentTab();
		WebView web = tab.getWebView();
		// Navigation alone fires no page callbacks here, so page-finished is fired by hand, then
		// the looper is idled for the button's update.
		tab.doNavigation(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idle();
		View music = mBrowser.findViewById(R.id.ImageButtonMusic);
		assertEquals(View.VISIBLE, music.getVisibility());
		music.performClick();
		// The music button starts the charts screen, which next() builds.
		return next();
	}

	/** The row (header included) that shows a song playing, or -1. */
	private static int playing(Activity a) {
		// The index counts the header as row 0. Rows without a progress bar are skipped, so the
		// header never matches.
		ListView l = list(a, LIST);
		for (int i = 0; i < l.getChildCount(); i++) {
			View bar = l.getChildAt(i).findViewById(R.id.music_play_playing_progress);
			if (bar != null && bar.getVisibility() == View.VISIBLE) return i;
		}
		return -1;
	}

	/** Waits for the toast. */
	private static void toast(String text) throws InterruptedException {
		// The latest toast must show this exact text within about 10 s.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Lets the player play on for the time. */
	private static void play(int ms) throws InterruptedException {
		// The looper clock advances in 100 ms steps, so 2000 ms is 20 steps. Short real sleeps let
		// background threads keep pace with the advanced clock.
		for (int t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		AppStart.settle();
	}

	/** The metadata status of the song's download (0 before it starts). */
	private int status(String name) {
		ContentValues v = meta("name = ?", name);
		// A song with no metadata row yet counts as 0.
		return v == null ? 0 : v.getAsInteger("status");
	}

	/** The music metadata row that the selection finds (null if none). */
	private static ContentValues meta(String selection, String... args) {
		return row(MetadataDataProvider.METADATA_MUSIC_URI, selection, args);
	}
}
