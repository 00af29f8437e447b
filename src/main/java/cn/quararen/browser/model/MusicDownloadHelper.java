/*
 * Queues music downloads and keeps a music metadata row in step with each download-manager task.
 * startDownload inserts a metadata row holding the song and its serialized candidate list, then
 * starts a download task whose "entity" column carries that row's URI. handleDownloadCompleteEvent
 * follows that column back from a finished task, records the result, and on errors other than 492
 * restarts the task with the next candidate link. retryQuaraRenMusicDownload fetches fresh
 * candidates through MusicInfoCenter and starts over, while the delete, move and lookup helpers
 * keep the task row, the metadata row and the local file consistent.
 */
package cn.quararen.browser.model;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.common.FileNameUtils;
import cn.quararen.common.ObjectSerializer;
import cn.quararen.common2.downloadmanager.DownloadProviderHelper;
import cn.quararen.common2.downloadmanager.Downloads;
import cn.quararen.common2.musicsearch.MusicInfoCenter;
import cn.quararen.common2.musicsearch.MusicInfoSongItemDescription;
import cn.quararen.common2.musicsearch.MusicInfoSongList;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class MusicDownloadHelper {
	private static final String LOG_TAG = "browser/MusicDownloadHelper";

	/**
	 * Fills the metadata from the first candidate only; the other candidates survive only inside
	 * the serialized source_candidates value. SongCandidates must hold at least one entry, since
	 * get(0) is called unguarded. Returns false before anything is inserted if serialization fails
	 * or the URL extension cannot be parsed.
	 */
	public static boolean startDownload(Context context, MusicInfoSongItemDescription aSong) {
		ContentValues metavalues = new ContentValues();
		// handleDownloadCompleteEvent later overwrites this status with 2 on success or 3 once
		// every link has failed.
		metavalues.put("status", 1);
		metavalues.put("create_date", new Date().getTime());
		metavalues.put("name", aSong.SongInfo.Name);
		metavalues.put("artist", aSong.SongInfo.Artist);
		metavalues.put("album", aSong.SongInfo.Album);
		metavalues.put("source", aSong.Provider);
		metavalues.put("sourceid", aSong.SongInfo.Id);
		metavalues.put("weburl", aSong.SongCandidates.get(0).MusicUrl);
		metavalues.put("lrc_weburl", aSong.SongCandidates.get(0).LrcUrl);
		metavalues.put("albumphoto_weburl", aSong.SongCandidates.get(0).AlbumThumbnailUrl);
		metavalues.put("duration", aSong.SongInfo.DurationInSecond);
		try {
			// The whole description is stored so that handleDownloadCompleteEvent and
			// retryQuaraRenMusicDownload can later rebuild the candidate list from this row alone.
			metavalues.put("source_candidates", ObjectSerializer.serialize(aSong));
		} catch (IOException e) {
			Log.e(LOG_TAG, "error", e);
			return false;
		}
		String fileext = null;
		try {
			fileext = FileNameUtils.getFileExtensionFromUrl(aSong.SongCandidates.get(0).MusicUrl);
		} catch(IllegalArgumentException e) {
			Log.e(LOG_TAG, "error", e);
			return false;
		}
		ContentResolver mResolver = context.getContentResolver();
		// The returned row URI is put into the task's "entity" column below; that is the only link
		// from a download task back to its metadata.
		Uri newMusicMetaUri = mResolver.insert(MetadataDataProvider.METADATA_MUSIC_URI, metavalues);
		ContentValues dmValues = new ContentValues();
		dmValues.put("status", -100);
		dmValues.put("entity", newMusicMetaUri.toString());
		// With extension "mp3" and name "Song", both the file-name hint and the title become
		// "Song.mp3"; with no extension the hint is null and the title is just "Song".
		DownloadProviderHelper.startDownload(context, aSong.SongCandidates.get(0).MusicUrl,
				TextUtils.isEmpty(fileext) ? null : aSong.SongInfo.Name + "." + fileext,
				TextUtils.isEmpty(fileext) ? aSong.SongInfo.Name : aSong.SongInfo.Name + "." + fileext, dmValues);		
		// True means the download was requested; any result of
		// DownloadProviderHelper.startDownload is not checked.
		return true;
	}

	/**
	 * Returns false only when the task cannot be queried or carries no entity URI; an empty cursor
	 * and every status branch still return true.
	 */
	public static boolean handleDownloadCompleteEvent(Context context, Uri downloadUri) {
		Cursor cTask = context.getContentResolver().query(downloadUri,
				new String[] { "_id", "uri", "status", "entity",
						"total_bytes", "_data" }, null, null, null);
		if (cTask == null) {
			return false;
		}
		if (cTask.moveToFirst()) {
			String metaUri = cTask.getString(cTask.getColumnIndex("entity"));
			if(TextUtils.isEmpty(metaUri)) {
				cTask.close();
				return false;
			}
			Log.v("common2/downloadmanager", "DownloadReceiver update music meta. Uri: " + metaUri);
			Uri metaUriObj = Uri.parse(metaUri);
			int dmStatus = cTask.getInt(cTask.getColumnIndex("status"));
			ContentValues metaValues = new ContentValues();
			// The raw download-manager status is kept in dm_errorcode before dmStatus is reused
			// for the metadata's own status code.
			metaValues.put("dm_errorcode", dmStatus);
			metaValues.put("filesize",
					cTask.getInt(cTask.getColumnIndex("total_bytes")));
			if (Downloads.isStatusSuccess(dmStatus)) {				
				dmStatus = 2;
				metaValues.put("status", dmStatus);
				String localfilepath = cTask.getString(cTask.getColumnIndex("_data"));
				if(!TextUtils.isEmpty(localfilepath)) {
					metaValues.put("localpath", localfilepath);
					metaValues.put("fileext", FileNameUtils.getFileExtension(localfilepath));
				}
			} else if (Downloads.isStatusError(dmStatus)) {
				// A 492 status marks the song failed at once, without trying the remaining
				// candidates.
				if (dmStatus == 492) {
					Log.v(LOG_TAG, String.format("music download failed: (dm error code: %d): %s", dmStatus,
							metaUri));
					metaValues.put("status", 3);
				} else {
					// Reads back the candidate list that startDownload serialized into the
					// metadata row; a failed deserialization leaves musicMeta null, which counts
					// as all links failed.
					MusicInfoSongItemDescription musicMeta = null;
					Cursor cMusicMeta = context.getContentResolver().query(metaUriObj,
							new String[] { "_id", "source_candidates" }, null,
							null, null);
					if (cMusicMeta.moveToFirst()) {
						String songInfoString = cMusicMeta.getString(cMusicMeta
								.getColumnIndex("source_candidates"));
						try {
							musicMeta = (MusicInfoSongItemDescription) ObjectSerializer.deserialize(songInfoString);
						} catch (IOException e) {
							Log.e(LOG_TAG, "error", e);
						} catch (ClassNotFoundException e) {
							Log.e(LOG_TAG, "error", e);
						}
					}
					cMusicMeta.close();
					boolean fail_for_alllinks = false;
					if (musicMeta == null || musicMeta.SongCandidates == null
							|| musicMeta.SongCandidates.size() == 0) {
						fail_for_alllinks = true;
					}
					// Finds which candidate the failed task was fetching by comparing the task's
					// uri column with each candidate URL normalized by guessFileName; if several
					// match, the last index wins.
					int currentFailedIndex = -1;
					if (!fail_for_alllinks) {
						String uri = cTask.getString(cTask.getColumnIndex("uri"));
						for (int i = 0; i < musicMeta.SongCandidates.size(); i++) {
							try {
								FileNameUtils.UriAndFileName uriForCandidate = FileNameUtils.guessFileName(musicMeta.SongCandidates.get(i).MusicUrl);
								if (uri.equals(uriForCandidate.Uri.toString())) {
									currentFailedIndex = i;
								}
							} catch (IllegalArgumentException e) {
								Log.e(LOG_TAG, "error", e);
							}
						}
						// No match, or a match on the last candidate, means nothing is left to
						// try. With three candidates, a failure at index 1 moves on to index 2,
						// while a failure at index 2 sets status 3.
						if (currentFailedIndex != -1) {
							if (currentFailedIndex >= (musicMeta.SongCandidates.size() - 1)) {
								fail_for_alllinks = true;
							}
						} else {
							fail_for_alllinks = true;
						}
					}
					if(fail_for_alllinks) {
						int candidateCount = (musicMeta == null || musicMeta.SongCandidates == null) ? 0
								: musicMeta.SongCandidates.size();
						Log.v(LOG_TAG, String.format("music download failed: (%d): %s", candidateCount,
								metaUri));						
						metaValues.put("status", 3);
					} else {
						// The log shows the next candidate as 1-based: a failure at index 1 logs
						// "3/3".
						Log.v(LOG_TAG,
								String.format("trying next link for music (%d/%d): %s", currentFailedIndex + 2,
										musicMeta.SongCandidates.size(), metaUri));
						currentFailedIndex++;
						metaValues.put("weburl", musicMeta.SongCandidates.get(currentFailedIndex).MusicUrl);
						metaValues.put("lrc_weburl", musicMeta.SongCandidates.get(currentFailedIndex).LrcUrl);
						metaValues.put("albumphoto_weburl", musicMeta.SongCandidates.get(currentFailedIndex).AlbumThumbnailUrl);
						// The failed task row is deleted before the replacement is started, and
						// the replacement carries the old task's _id and the same entity URI.
						context.getContentResolver().delete(downloadUri, null, null);
						// Unlike startDownload, an unparsable extension is only logged here, and
						// the download falls back to the bare song name.
						String fileext = null;
						try {
							fileext = FileNameUtils.getFileExtensionFromUrl(musicMeta.SongCandidates.get(currentFailedIndex).MusicUrl);
						} catch (IllegalArgumentException e) {
							Log.e(LOG_TAG, "error", e);
						}
						ContentValues dmValues = new ContentValues();
						dmValues.put("_id", cTask.getLong(cTask.getColumnIndex("_id")));
						dmValues.put("status", -100);
						dmValues.put("entity", metaUri);
						DownloadProviderHelper.startDownload(context, musicMeta.SongCandidates.get(currentFailedIndex).MusicUrl,
								TextUtils.isEmpty(fileext) ? null : musicMeta.SongInfo.Name + "." + fileext,
								TextUtils.isEmpty(fileext) ? musicMeta.SongInfo.Name : musicMeta.SongInfo.Name + "." + fileext, dmValues);
					}
				}
			}			
			// Runs for success, final failure and retry alike; on a retry the status is left
			// unchanged and only the web URLs move to the new candidate.
			context.getContentResolver().update(metaUriObj, metaValues, null, null);
		}
		cTask.close();
		return true;
	}
	
	/**
	 * dmUri is the metadata row URI. Needs stored candidates and a non-empty Provider, asks
	 * MusicInfoCenter for fresh song info, then deletes the old task, metadata row and file before
	 * startDownload inserts new ones. Every lookup failure returns false before anything is
	 * deleted.
	 */
	public static boolean retryQuaraRenMusicDownload(Context context, Uri downloadUri, String dmUri,
			String destFilePath) {
		Uri metaUriObj = Uri.parse(dmUri);
		Cursor cMusicMeta = context.getContentResolver().query(metaUriObj,
				new String[] { "_id", "source_candidates" }, null, null, null);
		try {
			if(cMusicMeta.moveToFirst()) {
				String songInfoString = cMusicMeta.getString(cMusicMeta
						.getColumnIndex("source_candidates"));
				MusicInfoSongItemDescription musicMeta = null;
				try {
					musicMeta = (MusicInfoSongItemDescription) ObjectSerializer.deserialize(songInfoString);
				} catch (IOException e) {
					Log.e(LOG_TAG, "error", e);
					return false;
				} catch (ClassNotFoundException e) {
					Log.e(LOG_TAG, "error", e);
					return false;
				}
				if (musicMeta == null || musicMeta.SongCandidates == null || musicMeta.SongCandidates.size() == 0
						|| TextUtils.isEmpty(musicMeta.Provider)) {
					Log.e(LOG_TAG, "Not able to re-download the music meta info");
					return false;
				} else {
					musicMeta = MusicInfoCenter.getSongInfo(context, musicMeta.SongInfo, musicMeta.Provider);
					if(musicMeta == null || musicMeta.SongCandidates == null || musicMeta.SongCandidates.size() == 0) {
						Log.e(LOG_TAG, "Not able to re-download the music meta info");
						return false;
					}
					deleteDownloadTask(context, downloadUri, dmUri, destFilePath);
					return startDownload(context, musicMeta);
				}
			} else {
				return false;
			}
		} finally {
			// The finally block closes the cursor on every return path, including the early false
			// returns.
			cMusicMeta.close();
		}
	}
	
	/**
	 * Carries the chosen list index so the single-choice listener can record it and the
	 * positive-button listener can read it.
	 */
	public static class DownloadConfirmableDialogBuilder extends AlertDialog.Builder {
		public int SelectedItem;

		public DownloadConfirmableDialogBuilder(Context arg0) {
			super(arg0);
		}
	}
	
	/**
	 * Choice 0 removes only the download task; choice 1 also removes the metadata row and the
	 * downloaded file. The dialog is not cancelable, so it closes only through one of its two
	 * buttons.
	 */
	public static void confirmAndDeleteDownloadTask(final Context context, final Uri downloadUri,
			final String dmUri, final String destFilePath) {
		CharSequence[] choices = { context.getResources().getText(R.string.download_delete_task_only),
				context.getResources().getText(R.string.download_delete_task_and_file) };
		final DownloadConfirmableDialogBuilder builder = new DownloadConfirmableDialogBuilder(context);
		builder.setTitle(R.string.app_name);
		builder.SelectedItem = 0;
		builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				builder.SelectedItem = item;
			}
		});
		builder.setCancelable(false).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Passing null for both makes deleteDownloadTask skip the metadata row and the
				// file.
				deleteDownloadTask(context, downloadUri,
						builder.SelectedItem == 1 ? dmUri : null,
						builder.SelectedItem == 1 ? destFilePath : null);
				Toast.makeText(context, R.string.download_delete_task_success, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.do_not_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog mSaveDialog = builder.create();
		mSaveDialog.show();
	}

	/**
	 * Records a moved file's new path in the task's _data column and, when a metadata URI is
	 * given, in its localpath column.
	 */
	public static void onFileMoved(Context context, Uri downloadUri, String dmUri,
			String destFilePath) {
		ContentValues values = new ContentValues();
		values.put("_data", destFilePath);
		context.getContentResolver().update(downloadUri, values, null, null);
		if(!TextUtils.isEmpty(dmUri)) {
			// Clearing stops the _data entry from also being written into the metadata row.
			values.clear();
			values.put("localpath", destFilePath);
			context.getContentResolver().update(Uri.parse(dmUri), values, null, null);
		}
	}

	/**
	 * Deletes the metadata row when dmUri is non-empty, then the task, then the file only if it
	 * exists and is not a directory. A SecurityException is logged and swallowed, the result of
	 * File.delete is ignored, and the method returns false in every case.
	 */
	public static boolean deleteDownloadTask(Context context, Uri downloadUri,
			String dmUri, String destFilePath) {
		if (!TextUtils.isEmpty(dmUri)) {
			context.getContentResolver().delete(Uri.parse(dmUri), null, null);
		}
		context.getContentResolver().delete(downloadUri, null, null);		
		// delete downloaded file
		if (!TextUtils.isEmpty(destFilePath)) {
			try {
				File f = new File(destFilePath);
				if (f.exists() && !f.isDirectory()) {
					f.delete();
				}
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "error", e);
			}
		}
		return false;
	}

	/**
	 * Matches a stored song either by source plus source id or by name, artist and album together,
	 * and copies the first matching row into a FileDownloadInfo; returns null when nothing
	 * matches.
	 */
	public static MusicInfoSongItemDescription.FileDownloadInfo getLocalDownloadInfo(Context context,
			MusicInfoSongList.SongItem aSong, String source) {
		MusicInfoSongItemDescription.FileDownloadInfo info = null;
		// A null song or empty source yields null without querying.
		if (aSong == null || TextUtils.isEmpty(source)) {
			return null;
		}
		Cursor cMatchingSong = context.getContentResolver().query(MetadataDataProvider.METADATA_MUSIC_URI,
				new String[] { "albumphoto_weburl", "weburl",
						"lrc_weburl", "fileext", "filesize",
						"localpath", "status" },
				String.format("((%s=?) AND (%s=?)) OR ((%s=?) AND (%s=?) AND (%s=?))", "source",
						"sourceid", "name", "artist",
						"album"),
				new String[] { source, aSong.Id, (aSong.Name == null ? "" : aSong.Name),
						(aSong.Artist == null ? "" : aSong.Artist), (aSong.Album == null ? "" : aSong.Album) }, null);
		try {
			if (cMatchingSong != null && cMatchingSong.moveToFirst()) {
				info = new MusicInfoSongItemDescription.FileDownloadInfo();
				info.AlbumUrl = cMatchingSong.getString(cMatchingSong.getColumnIndex("albumphoto_weburl"));
				info.WebUrl = cMatchingSong.getString(cMatchingSong.getColumnIndex("weburl"));
				info.LyricUrl = cMatchingSong.getString(cMatchingSong.getColumnIndex("lrc_weburl"));
				info.FileExtension = cMatchingSong
						.getString(cMatchingSong.getColumnIndex("fileext"));
				info.FileSizeBytes = cMatchingSong
						.getInt(cMatchingSong.getColumnIndex("filesize"));
				info.LocalPath = cMatchingSong.getString(cMatchingSong.getColumnIndex("localpath"));
				info.DownloadingStatus = cMatchingSong
						.getInt(cMatchingSong.getColumnIndex("status"));
			}
		} finally {
			if (cMatchingSong != null) {
				cMatchingSong.close();
			}
		}
		return info;
	}
}
