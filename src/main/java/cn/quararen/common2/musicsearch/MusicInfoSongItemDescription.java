/*
 * Pairs a song from a song list with the candidate sources found for it, each giving genre,
 * producer, thumbnail, music and lyric URLs and language. Candidates start as an empty list, and
 * the provider is left unset by the constructor. FileDownloadInfo separately describes one
 * downloaded file by its web URL, local path, status, extension, size and related album and lyric
 * URLs.
 */
package cn.quararen.common2.musicsearch;

import java.io.Serializable;
import java.util.ArrayList;

public class MusicInfoSongItemDescription implements Serializable
{
	private static final long serialVersionUID = -3848688079883413568L;
	
	public static class SongCandidateItem implements Serializable
	{
		private static final long serialVersionUID = 2457096028994607695L;
		
		public String Genre;
		public String Producer;
		public String AlbumThumbnailUrl;
		public String MusicUrl;
		public String LrcUrl;
		public String Language;
	}
	
	public MusicInfoSongList.SongItem SongInfo;
	
	public ArrayList<SongCandidateItem> SongCandidates = new ArrayList<SongCandidateItem>();
	
	public String Provider;
	
	public MusicInfoSongItemDescription(MusicInfoSongList.SongItem songInfo)
	{
		// Keeps the reference it is given and does not check it, so a null song is accepted.
		SongInfo = songInfo;
	}
	
	public static class FileDownloadInfo implements Serializable
	{
		private static final long serialVersionUID = -2661954953218102475L;

		public String WebUrl;
		public String LocalPath;
		public int DownloadingStatus;
		
		public String FileExtension;
		public int FileSizeBytes;
		
		public String AlbumUrl;
		public String LyricUrl;
	}
	
}
