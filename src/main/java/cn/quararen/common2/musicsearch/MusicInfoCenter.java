/*
 * Maps music-site urls to a provider name, builds request urls for the single search server, and
 * fetches and SAX-parses its XML answers into chart lists, song lists and per-song candidate
 * lists. Every network call goes through downloadAndParse. It downloads the whole answer as a
 * UTF-8 string, turns it back into bytes and feeds it to the given handler. It returns false on an
 * empty body or on an I/O or parser-setup error, and the public callers turn that false into null.
 * A song info answer is read by the nested handler straight into a description object made
 * beforehand, so that object carries the song, its provider and every candidate in answer order.
 */
package cn.quararen.common2.musicsearch;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.common.Network;
import cn.quararen.common.SaxXmlParserWrapper;
import cn.quararen.common2.musicsearch.xmlparser.XmlParserGoogleSongList;
import cn.quararen.common2.musicsearch.xmlparser.XmlParserSongCategoryList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Music search service, one for all providers (google, baidu, sogou). Plain GET, values URL-encoded
 * UTF-8; answers are UTF-8 XML, compact, with no entities and no empty elements (the list parsers
 * keep only the last text chunk); a field without a value is left out.
 * - charts: http://music-search.example/music/categories.php?provider=P
 *   <categories><data><id>ID</id><name>N</name><tcount>100</tcount><isnew>0|1</isnew>[<url>songs url</url>]</data>...</categories>
 * - chart songs: http://music-search.example/music/songlist.php?provider=P&id=ID
 *   search: http://music-search.example/music/search.php?provider=P&q=QUERY
 *   <songs><song><id>ID</id><name>N</name><artist>A</artist><artistId>..</artistId><album>..</album><albumId>..</albumId>
 *   <duration>seconds</duration><canBeDownloaded>true|false</canBeDownloaded>, also hasFullLyrics, canBeStreamed,
 *   hasSimilarSongs, hasRecommendation</song>...</songs>
 * - song info: http://music-search.example/music/songinfo.php?provider=P&id=SONG_ID
 *   <songinfo><candidate><musicUrl>http://.../a.mp3</musicUrl>[<lrcUrl>..</lrcUrl><albumThumbnailUrl>..</albumThumbnailUrl>
 *   <genre>..</genre><producer>..</producer><language>..</language>]</candidate>...</songinfo>
 *   candidates in the order they are to be tried.
 */
public class MusicInfoCenter
{
	private static final String LOG_TAG = "common2/musicsearch/MusicInfoCenter";

	/**
	 * Every request url starts with this base; each method below appends the page name and its
	 * query parameters.
	 */
	private static final String SERVER_URL = "http://music-search.example/music/";

	/**
	 * Music site (host and path prefix) of each provider.
	 */
	private static final String[][] MUSIC_SITES = {
		{ "www.google.cn/music", "google" },
		{ "mp3.baidu.com", "baidu" },
		{ "mp3.sogou.com", "sogou" },
	};

	/**
	 * Returns the provider whose music site the url is on, or null.
	 */
	public static String isSupportedMusicWebSite(String url)
	{
		// Null or empty input returns null before Uri.parse is ever called.
		if(TextUtils.isEmpty(url)) return null;
		Uri uri = Uri.parse(url);
		// A relative url, or one without an authority, has no host and so matches no site.
		if(uri.getHost() == null) return null;
		String site = uri.getHost().toLowerCase() + uri.getPath();
		for(String[] aSite : MUSIC_SITES)
		{
			// Prefix match in table order, so the first row that matches decides the provider.
			if(site.startsWith(aSite[0])) return aSite[1];
		}
		return null;
	}

	public static String getSongCategoryUrl(String rawId, String provider)
	{
		// Uri.encode escapes characters such as space, & and =, so an id like "a b&c" is sent as
		// "a%20b%26c" and stays one parameter value.
		return SERVER_URL + "songlist.php?provider=" + Uri.encode(provider) + "&id=" + Uri.encode(rawId);
	}

	public static String getSearchSongUrl(String q, String provider)
	{
		// Same shape as the chart url but against search.php; a query such as "love song" is sent
		// as q=love%20song.
		return SERVER_URL + "search.php?provider=" + Uri.encode(provider) + "&q=" + Uri.encode(q);
	}

	/**
	 * Stops the song preview that is playing, if any.
	 */
	public static void stopPlayerAndReset()
	{
		// Does nothing when no player is recorded as active.
		if(AsyncMusicPlayer.sActive != null) AsyncMusicPlayer.sActive.stop();
	}

	/**
	 * Network call; null on failure.
	 */
	public static MusicInfoSongCategoryList getSongCategoryList(Context context, String provider)
	{
		// A new parser is made on each call, so concurrent calls share no parse state.
		XmlParserSongCategoryList parser = new XmlParserSongCategoryList(provider);
		// The parser is filled only while downloadAndParse runs; its result is read only after a
		// true return, and on false the partly filled parser is dropped.
		if(!downloadAndParse(context, SERVER_URL + "categories.php?provider=" + Uri.encode(provider), parser)) return null;
		return parser.getResult();
	}

	/**
	 * Network call; null on failure.
	 */
	public static MusicInfoSongList findSongsWithRawUrl(Context context, String url, String provider)
	{
		// This parser serves every provider, because all song answers share the <songs> format.
		XmlParserGoogleSongList parser = new XmlParserGoogleSongList();
		if(!downloadAndParse(context, url, parser)) return null;
		MusicInfoSongList ret = parser.getResultSongList();
		// The parsed list carries no provider of its own, so the caller's provider is stamped on
		// it; getSongInfo(context, songList, position) later reads it back to build the
		// songinfo.php request.
		ret.Provider = provider;
		return ret;
	}

	/**
	 * Position must index an existing entry of Songs; the provider is taken from the list rather
	 * than passed in.
	 */
	public static MusicInfoSongItemDescription getSongInfo(Context context, MusicInfoSongList songList, int position)
	{
		return getSongInfo(context, songList.Songs.get(position), songList.Provider);
	}

	/**
	 * Network call: the song with its candidate urls; null on failure.
	 */
	public static MusicInfoSongItemDescription getSongInfo(Context context, MusicInfoSongList.SongItem song, String provider)
	{
		// The description is built from the song before any download, so the handler only has to
		// append candidates to it.
		MusicInfoSongItemDescription ret = new MusicInfoSongItemDescription(song);
		ret.Provider = provider;
		// Only the song's Id is sent. On failure the partly built description is discarded and
		// null returned. An answer with no candidate elements still returns the description, with
		// an empty candidate list.
		if(!downloadAndParse(context, SERVER_URL + "songinfo.php?provider=" + Uri.encode(provider) + "&id=" + Uri.encode(song.Id),
				new SongCandidatesHandler(ret))) return null;
		return ret;
	}

	/**
	 * Returns true only when a non-empty body was downloaded and the parse ran to the end; the
	 * handler keeps whatever it read, so callers must check the result before using it.
	 */
	private static boolean downloadAndParse(Context context, String url, DefaultHandler handler)
	{
		try
		{
			// The whole answer is held in memory as one string before parsing starts.
			String response = Network.downloadXml(context, new URL(url), true, null, "utf-8", null);
			if(TextUtils.isEmpty(response)) return false;
			// The string is encoded back to UTF-8 bytes to give the parser a stream, matching the
			// UTF-8 that the answers use.
			SaxXmlParserWrapper.parse(new ByteArrayInputStream(response.getBytes("utf-8")), handler);
			return true;
		}
		catch(IOException e) { Log.e(LOG_TAG, "error", e); }
		catch(SaxXmlParserWrapper.ConfigParserException e) { Log.e(LOG_TAG, "error", e); }
		// Reached only after one of the two logged exceptions; any other exception passes up to
		// the caller.
		return false;
	}

	/**
	 * Reads the candidate elements of a song info answer.
	 */
	private static class SongCandidatesHandler extends DefaultHandler
	{
		/**
		 * The description being filled; its SongCandidates list gains one item per <candidate>
		 * start tag.
		 */
		private MusicInfoSongItemDescription mResult;
		/**
		 * Text of the element currently open. It is cleared at every start tag, so it holds only
		 * the text since the last start, which is enough because the answers have no mixed
		 * content.
		 */
		private StringBuilder mValue = new StringBuilder();

		public SongCandidatesHandler(MusicInfoSongItemDescription result)
		{
			mResult = result;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// A parser that is not namespace-aware may give an empty localName, so qName is used
			// in its place.
			if(TextUtils.isEmpty(localName)) localName = qName;
			// Clearing here makes a leaf's value exactly the text between its tags; e.g.
			// <musicUrl> a.mp3 </musicUrl> collects " a.mp3 ", which endElement trims to "a.mp3".
			mValue.setLength(0);
			// Matched case-insensitively; every later field lands on this new candidate until the
			// next <candidate> starts.
			if(localName.equalsIgnoreCase("candidate")) mResult.SongCandidates.add(new MusicInfoSongItemDescription.SongCandidateItem());
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			// SAX may split one text node over several calls, so chunks are appended rather than
			// assigned.
			mValue.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if(TextUtils.isEmpty(localName)) localName = qName;
			// End tags seen before the first <candidate>, such as </songinfo> in an empty answer,
			// are ignored.
			if(mResult.SongCandidates.size() <= 0) return;
			// Always the last candidate, so each field goes to the one opened most recently.
			MusicInfoSongItemDescription.SongCandidateItem current = mResult.SongCandidates.get(mResult.SongCandidates.size() - 1);
			String value = mValue.toString().trim();
			// Closing </candidate> and any unknown element name match no branch, so they change
			// nothing.
			if(localName.equalsIgnoreCase("musicUrl")) current.MusicUrl = value;
			else if(localName.equalsIgnoreCase("lrcUrl")) current.LrcUrl = value;
			else if(localName.equalsIgnoreCase("albumThumbnailUrl")) current.AlbumThumbnailUrl = value;
			else if(localName.equalsIgnoreCase("genre")) current.Genre = value;
			else if(localName.equalsIgnoreCase("producer")) current.Producer = value;
			else if(localName.equalsIgnoreCase("language")) current.Language = value;
		}
	}
}
