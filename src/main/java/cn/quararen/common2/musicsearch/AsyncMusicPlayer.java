/*
 * Each play call stops this player's previous song, starts a fresh HandlerThread and creates a
 * Song that opens the URI there with an asynchronous prepare. The Song's listener callbacks and
 * its once-a-second progress runnable post statuses through mObserverHandler, and report hands
 * them to the single observer. stop marks the song stopped, queues its release on the player
 * thread, quits that thread after the queued work and reports STOPPED at once. sActive holds the
 * player that last started playing.
 */
package cn.quararen.common2.musicsearch;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Plays one song at a time with a MediaPlayer on its own thread, and reports each PlayerStatus to
 * its observer on the thread that created it. A song that fails to load or play falls back to the
 * next candidate.
 */
public class AsyncMusicPlayer extends Observable
{
	/**
	 * Supplies the next url to try after a candidate failed, or null when none is left.
	 */
	public interface OnPlayIOException
	{
		Uri getNextCandidate(Object tag);
	}

	/**
	 * type: 0 failed, 1 preparing, 2 started, 3 stopped, 4 progress, 5 buffering; tag is the play
	 * command's tag; progress and duration in ms.
	 */
	public static class PlayerStatus
	{
		public int type;
		public Object tag;
		public int progress;
		public int duration;
	}

	private static final int STATUS_FAILED = 0;
	private static final int STATUS_PREPARING = 1;
	private static final int STATUS_STARTED = 2;
	private static final int STATUS_STOPPED = 3;
	private static final int STATUS_PROGRESS = 4;
	private static final int STATUS_BUFFERING = 5;
	private static final int PROGRESS_INTERVAL_MS = 1000;

	/**
	 * The player of the song that plays now; MusicInfoCenter.stopPlayerAndReset stops it.
	 */
	static AsyncMusicPlayer sActive;

	private String mTag;
	/**
	 * Bound to the constructing thread's looper, so the constructor must run on a thread with a
	 * Looper, such as the main thread.
	 */
	private Handler mObserverHandler = new Handler();
	private HandlerThread mThread;
	private Song mSong;

	public AsyncMusicPlayer(String tag)
	{
		mTag = tag;
	}

	public void setPlayerObserver(Observer observer)
	{
		// The new observer replaces any earlier ones.
		deleteObservers();
		addObserver(observer);
	}

	public void play(Context context, Uri uri, OnPlayIOException onPlayIOException, Object tag)
	{
		stop();
		sActive = this;
		mThread = new HandlerThread(mTag);
		mThread.start();
		// Only the application context is kept, so a playing song does not hold on to an activity.
		final Song song = new Song(context.getApplicationContext(), onPlayIOException, tag, new Handler(mThread.getLooper()));
		final Uri first = uri;
		mSong = song;
		// open runs on the player thread, so setDataSource and the prepare do not block the
		// caller.
		song.mHandler.post(new Runnable() {
			public void run() { song.open(first); }
		});
	}

	public void stop()
	{
		if(mSong == null) return;
		final Song song = mSong;
		mSong = null;
		// Set before the release is queued, so any status the song posts from now on is dropped by
		// the check in post.
		song.mStopped = true;
		song.mHandler.post(new Runnable() {
			public void run() { song.release(); }
		});
		// quitSafely lets the release that is already queued run first; progress runnables delayed
		// into the future are discarded.
		mThread.quitSafely();
		mThread = null;
		if(sActive == this) sActive = null;
		// STOPPED is reported directly, because post would drop it now that mStopped is set.
		report(song, STATUS_STOPPED, 0, 0);
	}

	private void report(Song song, int type, int progress, int duration)
	{
		PlayerStatus status = new PlayerStatus();
		status.type = type;
		status.tag = song.mCmdTag;
		status.progress = progress;
		status.duration = duration;
		// Observable sends nothing unless setChanged is called before each notifyObservers.
		setChanged();
		notifyObservers(status);
	}

	/**
	 * One play command; its methods run on the player thread.
	 */
	private class Song implements Runnable, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener
	{
		private Context mContext;
		private OnPlayIOException mOnPlayIOException;
		private Object mCmdTag;
		private Handler mHandler;
		private MediaPlayer mPlayer;
		private boolean mBuffering;
		/**
		 * Set and read on the observer's thread, so no status of a stopped song reaches it.
		 */
		private boolean mStopped;

		Song(Context context, OnPlayIOException onPlayIOException, Object cmdTag, Handler handler)
		{
			mContext = context;
			mOnPlayIOException = onPlayIOException;
			mCmdTag = cmdTag;
			mHandler = handler;
		}

		void open(Uri uri)
		{
			// A retry reuses the same Song, so the failed player is released and its progress
			// runnable removed first.
			release();
			post(STATUS_PREPARING, 0, 0);
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnInfoListener(this);
			try
			{
				// a uri without scheme is a local file
				mPlayer.setDataSource(mContext, uri);
				mPlayer.prepareAsync();
			}
			catch(IOException e)
			{
				Log.e(mTag, "error", e);
				// A source that cannot be opened moves straight on to the next candidate, just as
				// an asynchronous error does.
				playNextCandidate();
			}
		}

		void release()
		{
			mHandler.removeCallbacks(this);
			mBuffering = false;
			if(mPlayer != null)
			{
				mPlayer.release();
				mPlayer = null;
			}
		}

		private void playNextCandidate()
		{
			// With no callback, or when it returns null, the chain of candidates ends in FAILED.
			Uri next = mOnPlayIOException == null ? null : mOnPlayIOException.getNextCandidate(mCmdTag);
			if(next != null)
			{
				open(next);
			}
			else
			{
				release();
				post(STATUS_FAILED, 0, 0);
			}
		}

		private void post(final int type, final int progress, final int duration)
		{
			mObserverHandler.post(new Runnable() {
				// The check runs on the observer's thread at delivery time, so a status queued
				// just before stop is still dropped.
				public void run() { if(!mStopped) report(Song.this, type, progress, duration); }
			});
		}

		public void onPrepared(MediaPlayer mp)
		{
			mp.start();
			post(STATUS_STARTED, 0, mp.getDuration());
			// The first progress tick comes one second after start; run then reschedules itself
			// until release removes it.
			mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
		}

		/**
		 * Reports the progress every second while the song plays.
		 */
		public void run()
		{
			if(mPlayer == null) return;
			// While buffering, ticks report nothing but keep being scheduled, so reports return
			// after BUFFERING_END.
			if(!mBuffering) post(STATUS_PROGRESS, mPlayer.getCurrentPosition(), mPlayer.getDuration());
			mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
		}

		public boolean onInfo(MediaPlayer mp, int what, int extra)
		{
			if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
			{
				mBuffering = true;
				post(STATUS_BUFFERING, mp.getCurrentPosition(), mp.getDuration());
			}
			else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
			{
				mBuffering = false;
			}
			// Returning false tells MediaPlayer the info was not handled here.
			return false;
		}

		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			Log.e(mTag, "MediaPlayer error: " + what + ", " + extra);
			playNextCandidate();
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}

		public void onCompletion(MediaPlayer mp)
		{
			// A finished song releases its player and reports STOPPED, the same status that a stop
			// call sends.
			release();
			post(STATUS_STOPPED, 0, 0);
		}
	}
}
