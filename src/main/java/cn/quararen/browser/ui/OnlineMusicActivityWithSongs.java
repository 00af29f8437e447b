/*
 * Shows a list of songs loaded either from a category's song-list URL or from a search query, lets
 * the user preview a song by tapping its row, and downloads either the checked songs or a single
 * song picked from a context menu. prepareSongList fetches the list on a background task; its
 * result goes through loadSongList and sets mLoadingSongListStatus, and SongsAdapter draws either
 * a header plus song rows or a single status row from that status. Tapping a row resolves the
 * song's playable candidates, trying a finished local download before MusicInfoCenter.getSongInfo,
 * and hands the first candidate to AsyncMusicPlayer. AsyncPlayerObserver stores each player status
 * in mPlayingStatus and supplies the next candidate URL when one fails. A playing song is
 * highlighted only while the URL and provider recorded with it still equal mLastRunUrl and
 * mLastRunProvider.
 */
package cn.quararen.browser.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.model.MusicDownloadHelper;
import cn.quararen.common2.musicsearch.AsyncMusicPlayer;
import cn.quararen.common2.musicsearch.MusicInfoCenter;
import cn.quararen.common2.musicsearch.MusicInfoSongCategoryList;
import cn.quararen.common2.musicsearch.MusicInfoSongItemDescription;
import cn.quararen.common2.musicsearch.MusicInfoSongList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Relies on the inherited mMusicSearchResultListView for the song rows and on the inherited search
 * and refresh hooks, which it overrides below.
 */
public class OnlineMusicActivityWithSongs extends OnlineMusicActivity implements AdapterView.OnItemClickListener {
    private static final String LOG_TAG = "browser/OnlineMusicActivity/WithSongs";
    /**
     * The category extra must hold a serializable SongCategoryItem; when present it wins over the
     * query extras.
     */
    public static final String INTENT_EXTRA_CATEGORY_ITEM = "browser/OnlineMusicActivityWithSongs/Category";
    /**
     * A query is only run when both this extra and the provider extra are non-empty.
     */
    public static final String INTENT_EXTRA_SONG_QUERY = "browser/OnlineMusicActivityWithSongs/Query";
    public static final String INTENT_EXTRA_SONG_QUERY_PROVIDER = "browser/OnlineMusicActivityWithSongs/QueryProvider";
    
    private SongsAdapter mSongsAdapter;
    
    /**
     * Non-null only while the shown list came from a category; a search clears it so the header
     * title falls back to the query keyword.
     */
    private MusicInfoSongCategoryList.SongCategoryItem mSongCategory;
    private MusicInfoSongList mSongList;
    /**
     * URL and provider of the most recent accepted prepareSongList call; refresh reuses them, and
     * playing info is matched against them to decide whether it belongs to the shown list.
     */
    private String mLastRunUrl;
    private String mLastRunProvider;
    /**
     * Keyword of the most recent search, used as the header title when no category is set.
     */
    private String mLastRunQueryKeyword;
    /**
     * Zero-based song indexes without the header offset; cleared whenever a new list is loaded
     * because old indexes would point at different songs.
     */
    private HashSet<Integer> mCheckedSongPositions = new HashSet<Integer>();
    /**
     * At most one list load runs at a time; a new prepareSongList cancels an unfinished one.
     */
    private AsyncTask<Void, Void, MusicInfoSongList> mLoadingSongListAsyncTask;
    private static final int LoadingSongList_Status_Failed = -1;
    private static final int LoadingSongList_Status_Running = 0;
    private static final int LoadingSongList_Status_Success = 1;
    private static final int LoadingSongList_Status_Success_NotMatch = 2;
    /**
     * Drives getCount, getView and click handling. The int field starts at 0, which equals
     * Running, so before any load finishes the adapter shows the loading row.
     */
    private int mLoadingSongListStatus;
    /**
     * Background lookup of a tapped song's candidates; cancelled on a new tap and in onStop so a
     * stale lookup does not start playback.
     */
    private AsyncTask<Void, Void, PlayingSongInfo> mLoadingSongInfoAsyncTask;
    private AsyncPlayerObserver mAsyncPlayerObserver;
    private AsyncMusicPlayer mMediaPlayer;
    /**
     * Last status reported by the player; it may belong to an older list, so readers go through
     * getPlayerStatus or getPlayingSongInfo.
     */
    private AsyncMusicPlayer.PlayerStatus mPlayingStatus;

    private Button mDownloadCheckedButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mSongsAdapter = new SongsAdapter();
        // The adapter reads the activity's fields directly, so every state change below ends with
        // notifyDataSetChanged.
        mMusicSearchResultListView.setAdapter(mSongsAdapter);
        mMusicSearchResultListView.setOnItemClickListener(this);
        
        // Keeps focus on the rows rather than on child views such as the checkbox.
        mMusicSearchResultListView.setItemsCanFocus(false);
        
        // Long presses on rows reach onCreateContextMenu and onContextItemSelected in this class.
        mMusicSearchResultListView.setOnCreateContextMenuListener(this);
        
        // One player serves the whole activity; the same observer receives status updates and is
        // asked for fallback candidates.
        mMediaPlayer = new AsyncMusicPlayer(LOG_TAG);
        mAsyncPlayerObserver = new AsyncPlayerObserver();
        mMediaPlayer.setPlayerObserver(mAsyncPlayerObserver);
        
        mDownloadCheckedButton = (Button) findViewById(R.id.music_toolbar_download_checked_button);
        mDownloadCheckedButton.setVisibility(View.VISIBLE);
        // Resolves every checked song in the background and starts each download as soon as that
        // song resolves.
        mDownloadCheckedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @SuppressWarnings("unchecked")
                AsyncTask<Object, MusicInfoSongItemDescription, List<MusicInfoSongItemDescription> > task = new AsyncTask<Object, MusicInfoSongItemDescription, List<MusicInfoSongItemDescription> >() {
                    
                    @Override
                    protected List<MusicInfoSongItemDescription> doInBackground(Object... params) {
                        
                        List<MusicInfoSongItemDescription> ret = new ArrayList<MusicInfoSongItemDescription>();
                        
                        // The first parameter is the song list and the second a clone of the
                        // checked positions, so checkbox changes during the run do not alter the
                        // set being iterated.
                        MusicInfoSongList songList = (MusicInfoSongList)params[0];
                        HashSet<Integer> allPosition = (HashSet<Integer>)params[1];
                        for(Integer pos : allPosition) {
                            // May return null or a description without candidates; only
                            // descriptions with at least one candidate count as results.
                            MusicInfoSongItemDescription songCandiates = MusicInfoCenter.getSongInfo(OnlineMusicActivityWithSongs.this, songList, pos);
                            if (songCandiates != null && songCandiates.SongCandidates != null && songCandiates.SongCandidates.size() > 0) {
                                ret.add(songCandiates);
                            }
                            // Every lookup is published, null included; onProgressUpdate filters
                            // them, so downloads begin one by one on the UI thread instead of
                            // after the whole loop.
                            publishProgress(songCandiates);
                        }
                        return ret;
                    }

                    @Override
                    protected void onProgressUpdate(MusicInfoSongItemDescription ... values) {
                        super.onProgressUpdate(values);
                        if (values != null && values.length > 0 && values[0] != null) {
                            MusicInfoSongItemDescription item = values[0]; 
                            if (item != null && item.SongCandidates != null && item.SongCandidates.size() > 0) {
                                MusicDownloadHelper.startDownload(OnlineMusicActivityWithSongs.this, item);
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(List<MusicInfoSongItemDescription> result) {
                        super.onPostExecute(result);
                        // The failure toast appears only when no checked song resolved: with three
                        // songs checked and one resolved, the result has one entry and nothing is
                        // shown.
                        if (!isCancelled()) {
                            if (result.size() == 0) {
                                Toast.makeText(OnlineMusicActivityWithSongs.this, R.string.music_download_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                };
                
                // Does nothing without a non-empty list and at least one checked song.
                if (mSongList != null && mSongList.Songs != null && mSongList.Songs.size() != 0 && mCheckedSongPositions.size() != 0) {
                    task.execute(mSongList, mCheckedSongPositions.clone());
                    
                    // The started message takes the song name in the context-menu path; here an
                    // empty string fills that argument.
                    Toast.makeText(OnlineMusicActivityWithSongs.this, String.format(getResources().getText(R.string.music_download_started).toString(), ""), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        Intent intent = getIntent();
        if (intent != null) {
            // A category found in the intent is used instead of the query; with neither extra
            // usable no load starts and the status stays at Running.
            mSongCategory = (MusicInfoSongCategoryList.SongCategoryItem)intent.getSerializableExtra(INTENT_EXTRA_CATEGORY_ITEM);
            if (mSongCategory != null) {
                prepareSongsByCategory(mSongCategory);
            } else {
                String query = intent.getStringExtra(INTENT_EXTRA_SONG_QUERY);
                String provider = intent.getStringExtra(INTENT_EXTRA_SONG_QUERY_PROVIDER);
                
                if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(provider)) {
                    prepareSongsByQuery(query, provider);
                    updateSearchText(query);
                }
            }
        }
    }
    
    /**
     * Changing provider does not reload the shown list.
     */
    @Override
    protected void onProviderChanged(String oldProvider, String newProvider) {
        // do nothing
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without songs there is no download to offer, so the item goes to the superclass.
        if (mSongList == null || mSongList.Songs == null || mSongList.Songs.size() == 0) {
            return super.onContextItemSelected(item);
        }
        
        // MenuItem.getMenuInfo(): this method applies only to menu items that are shown in views
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)(item.getMenuInfo());
        int targetPosition = menuInfo.position ;
        
        // A header row exists whenever the list is non-empty, which the check above guarantees, so
        // row 0 is the header and song indexes are one less: row 3 is song index 2.
        if (hasHeaderForListView()) {
            if (targetPosition == 0) {
                return super.onContextItemSelected(item);
            } else {
                targetPosition--;
            }
        }
        
        // Rejects positions past the end of the list, which would otherwise fail in the get call
        // below.
        if (targetPosition >= 0 && targetPosition < mSongList.Songs.size()) {
            new AsyncTask<Object, Void, MusicInfoSongItemDescription>() {

                @Override
                protected MusicInfoSongItemDescription doInBackground(Object... params) {
                    // Parameters are the list and the song index passed to execute below.
                    MusicInfoSongItemDescription songCandiates = MusicInfoCenter.getSongInfo(OnlineMusicActivityWithSongs.this, (MusicInfoSongList)params[0], (Integer)params[1]);
                    return songCandiates;
                }

                @Override
                protected void onPostExecute(MusicInfoSongItemDescription result) {
                    super.onPostExecute(result);
                    if (!isCancelled()) {
                        // A null result means the lookup failed; an empty candidate list means
                        // nothing playable was found; otherwise the first-resolved description is
                        // handed to the download helper.
                        if (result == null) {
                            Toast.makeText(OnlineMusicActivityWithSongs.this, R.string.music_download_failed, Toast.LENGTH_SHORT).show();
                        } else if (result.SongCandidates == null || result.SongCandidates.size() == 0) {
                            Toast.makeText(OnlineMusicActivityWithSongs.this, R.string.search_no_song_found, Toast.LENGTH_SHORT).show();
                        } else {
                            MusicDownloadHelper.startDownload(OnlineMusicActivityWithSongs.this, result);
                        }
                    }
                }
            }.execute(mSongList, targetPosition);
            
            // The started message is shown at once, before the background lookup finishes.
            Toast.makeText(OnlineMusicActivityWithSongs.this, String.format(getResources().getText(R.string.music_download_started).toString(), mSongList.Songs.get(targetPosition).Name), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            Toast.makeText(this, R.string.music_download_failed, Toast.LENGTH_SHORT).show();
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A menu is offered only for song rows in the results list, never for the header or when
        // the list is empty.
        if (v != mMusicSearchResultListView) {
            // ignore
        } else if (mSongList == null || mSongList.Songs == null || mSongList.Songs.size() == 0) {
            // ignore
        } else {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            if (hasHeaderForListView() && info.position == 0) {
                // ignore
            } else {
                menu.setHeaderTitle(R.string.app_name_music);
                // The single item is not checked by id in onContextItemSelected, so any selection
                // from this menu starts a download.
                menu.add(R.string.music_download);
            }
        }
    }
    
    @Override
    protected void refresh() {
        // Reloads the last URL and provider; if none were ever set, prepareSongList returns
        // without doing anything.
        prepareSongList(mLastRunUrl, mLastRunProvider);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Stops a pending preview lookup and playback when the activity leaves the screen; the
        // list-loading task keeps running.
        if (mLoadingSongInfoAsyncTask != null && mLoadingSongInfoAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadingSongInfoAsyncTask.cancel(true);
        }
        mMediaPlayer.stop();
    }
    
    @Override
    protected void onHandleSearchRequest(String query, String provider) {
        // Same steps as prepareSongsByQuery; the assignments after the call still happen before
        // the fetch result is handled on the UI thread, so the header shows the new keyword.
        prepareSongList(MusicInfoCenter.getSearchSongUrl(query, provider), provider);
        mSongCategory = null;
        mLastRunQueryKeyword = query;
    }
    
    private void prepareSongsByCategory(MusicInfoSongCategoryList.SongCategoryItem cat) {
        // Category loads keep mSongCategory set, so its name becomes the header title.
        prepareSongList(cat.SongListUrl, cat.Provider);
    }

    /**
     * Clears the category so getHeaderTitle falls back to the keyword set here.
     */
    private void prepareSongsByQuery(String query, String provider) {
        prepareSongList(MusicInfoCenter.getSearchSongUrl(query, provider), provider);
        mSongCategory = null;
        mLastRunQueryKeyword = query;
    }
    
    private void prepareSongList(final String url, final String provider) {
        // An empty URL or provider leaves the current list, status and last-run values untouched.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(provider)) {
            return;
        }
        mLastRunUrl = url;
        mLastRunProvider = provider;
        // The old mSongList stays until the result arrives, so with a previous 20-song list
        // getCount returns 2: the old header and a loading row.
        mLoadingSongListStatus = LoadingSongList_Status_Running;
        
        // Cancelling keeps an older, slower request from replacing the result of this one.
        if (mLoadingSongListAsyncTask != null && mLoadingSongListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadingSongListAsyncTask.cancel(true);
        }
        mLoadingSongListAsyncTask = new AsyncTask<Void, Void, MusicInfoSongList>() {

            @Override
            protected MusicInfoSongList doInBackground(Void... params) {
                // Network fetch on the background thread; a null result marks failure.
                MusicInfoSongList songList = MusicInfoCenter.findSongsWithRawUrl(OnlineMusicActivityWithSongs.this, url, provider);
                return songList;
            }

            @Override
            protected void onPostExecute(MusicInfoSongList result) {
                super.onPostExecute(result);
                // A cancelled task leaves all state alone, so only the newest request updates the
                // list.
                if (!isCancelled()) {
                    // Stores the list and clears selection before the status is set, and both
                    // happen on the UI thread before the adapter refresh below.
                    loadSongList(result);
                    mLoadingSongListAsyncTask = null;
                    
                    // Null gives Failed, an empty or missing song list gives Success_NotMatch,
                    // anything else Success; only Success shows song rows.
                    if (result == null) {
                        mLoadingSongListStatus = LoadingSongList_Status_Failed;
                    } else {
                        if (result.Songs == null || result.Songs.size() == 0) {
                            mLoadingSongListStatus = LoadingSongList_Status_Success_NotMatch;
                        }else {
                            mLoadingSongListStatus = LoadingSongList_Status_Success;
                        }
                    }
                    mSongsAdapter.notifyDataSetChanged();
                }
            }
            
        };
        mLoadingSongListAsyncTask.execute();
        
        // Redraws right away so the loading row appears while the fetch runs.
        mSongsAdapter.notifyDataSetChanged();
    }

    private void loadSongList(MusicInfoSongList result) {
        // Playback stops because the playing song's index would no longer match the new list.
        mMediaPlayer.stop();
        
        mSongList = result;
        mCheckedSongPositions.clear();
        mSongsAdapter.notifyDataSetChanged();
    }
    
    /**
     * Passed to the player as the tag and returned inside each status; the URL and provider record
     * which list the song came from, and CurrentPlayingCandidateIndex is advanced in place by
     * getNextCandidate.
     */
    private static class PlayingSongInfo {
        public String SongListUrl;
        public String SongListProvider;
        public int SongPosition;
        public int CurrentPlayingCandidateIndex;
        public MusicInfoSongItemDescription SongItemDescription;
    }
    
    private void playSong(PlayingSongInfo info) {
        mMediaPlayer.stop();
        // Plays the candidate at the current index, 0 for a new lookup, with info as the tag so
        // later status updates and fallbacks can find it.
        mMediaPlayer.play(this, Uri.parse(info.SongItemDescription.SongCandidates.get(info.CurrentPlayingCandidateIndex).MusicUrl), mAsyncPlayerObserver, info);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from the results list start a preview.
        if (mMusicSearchResultListView == parent) {
            onSongInListClicked(position);
        }
    }
    
    private class AsyncPlayerObserver implements Observer, AsyncMusicPlayer.OnPlayIOException {

        @Override
        public void update(Observable observable, Object data) {
            // Statuses carry the PlayingSongInfo tag given to play in playSong.
            if (data != null) {
                AsyncMusicPlayer.PlayerStatus status = (AsyncMusicPlayer.PlayerStatus)data;
                PlayingSongInfo info = (PlayingSongInfo)status.tag;
                // Types 0 and 2 show the failed or started message with the song name; 0 and 3
                // clear the stored status, while 1, 2, 4 and 5 keep it for drawing; any other type
                // throws.
                switch (status.type) {
                case 0:
                    Toast.makeText(OnlineMusicActivityWithSongs.this, String.format(getText(R.string.music_preview_failed).toString(), info.SongItemDescription.SongInfo.Name), Toast.LENGTH_SHORT).show();
                    mPlayingStatus = null;
                    break;
                case 1:
                    mPlayingStatus = status;
                    break;
                case 2:
                    Toast.makeText(OnlineMusicActivityWithSongs.this, String.format(getText(R.string.music_preview_started).toString(), info.SongItemDescription.SongInfo.Name), Toast.LENGTH_SHORT).show();
                    mPlayingStatus = status;
                    break;
                case 3:
                    mPlayingStatus = null;
                    break;
                case 4:
                    mPlayingStatus = status;
                    break;
                case 5:
                    mPlayingStatus = status;
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown status type: " + status.type);
                }
                // Redraws so the playing row's progress bar follows each status.
                mSongsAdapter.notifyDataSetChanged();
            }
        }
        
        @Override
        public Uri getNextCandidate(Object cmdTag) {
            if (cmdTag == null) {
                return null;
            }
            PlayingSongInfo info = (PlayingSongInfo)cmdTag;
            Log.e(LOG_TAG, "getNextCandidate... failed url: " + info.SongItemDescription.SongCandidates.get(info.CurrentPlayingCandidateIndex).MusicUrl);
            if (info.CurrentPlayingCandidateIndex + 1 < info.SongItemDescription.SongCandidates.size()) {
                // Incremented on the shared tag object, so later statuses and redraws see the
                // candidate now in use.
                ++info.CurrentPlayingCandidateIndex;
                String newurl = info.SongItemDescription.SongCandidates.get(info.CurrentPlayingCandidateIndex).MusicUrl;
                Log.i(LOG_TAG, "switching to url: " + newurl);
                return Uri.parse(newurl);
            }
            return null;
        }
    }
    
    /**
     * Returns the stored status only when its song came from the currently shown list; otherwise
     * null, which leaves the progress bar untouched.
     */
    private AsyncMusicPlayer.PlayerStatus getPlayerStatus() {
        AsyncMusicPlayer.PlayerStatus st = null;
        
        if (mPlayingStatus != null && mPlayingStatus.tag != null) {
            PlayingSongInfo info = (PlayingSongInfo)mPlayingStatus.tag;
            if (!TextUtils.isEmpty(info.SongListUrl) && !TextUtils.isEmpty(info.SongListProvider)) {
                if (info.SongListUrl.equals(mLastRunUrl) && info.SongListProvider.equals(mLastRunProvider)) {
                    st = mPlayingStatus;
                }
            }
        }
        
        return st;
    }
    
    /**
     * Same match as getPlayerStatus but returns the tag; an empty recorded URL or provider also
     * yields null.
     */
    private PlayingSongInfo getPlayingSongInfo() {
        PlayingSongInfo info = null;
        
        if (mPlayingStatus != null && mPlayingStatus.tag != null) {
            info = (PlayingSongInfo)mPlayingStatus.tag;
            if (!TextUtils.isEmpty(info.SongListUrl) && !TextUtils.isEmpty(info.SongListProvider)) {
                if (!info.SongListUrl.equals(mLastRunUrl) || !info.SongListProvider.equals(mLastRunProvider)) {
                    info = null;
                }
            }else {
                info = null;
            }
        }
        
        return info;
    }
    
    private void onSongInListClicked(int songListPosition) {
        
        // Only a successfully loaded list starts previews; a failed load is retried by the tap
        // itself.
        switch(mLoadingSongListStatus) {
        case LoadingSongList_Status_Success:
            // Row 0 is the header; later rows shift down by one to become song indexes.
            if (hasHeaderForListView()) {
                if (songListPosition == 0) {
                    return;
                }
                songListPosition--;
            }
            int currentPlayingPosition = -1;
            
            PlayingSongInfo info = getPlayingSongInfo();
            if (info != null) {
                currentPlayingPosition = info.SongPosition;
            }
            
            // Stops playback and any pending lookup before deciding what to do, so tapping the
            // playing song, say index 4 while 4 plays, just stops it and starts nothing new.
            mMediaPlayer.stop();
            if (mLoadingSongInfoAsyncTask != null && mLoadingSongInfoAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadingSongInfoAsyncTask.cancel(true);
            }
            if (currentPlayingPosition != songListPosition) {
                final int songPosition = songListPosition;
                // The name is read now on the UI thread for the failure message later.
                final String songName = mSongList.Songs.get(songListPosition).Name;
                mLoadingSongInfoAsyncTask = new AsyncTask<Void, Void, PlayingSongInfo>() {

                    @Override
                    protected PlayingSongInfo doInBackground(Void... params) {
                        PlayingSongInfo ret = null;
                        // Checked again here because loadSongList can replace mSongList on the UI
                        // thread while this runs.
                        if (mSongList != null && mSongList.Songs != null && mSongList.Songs.size() > songPosition) {
                            
                            ret = new PlayingSongInfo();
                            // Records the list identity so a later list change stops this song
                            // from being highlighted.
                            ret.SongListUrl = mLastRunUrl;
                            ret.SongListProvider = mLastRunProvider;
                            ret.SongPosition = songPosition;
                            ret.CurrentPlayingCandidateIndex = 0;
                            
                            // The local record is looked up with the list's provider.
                            MusicInfoSongItemDescription.FileDownloadInfo fileInfo = MusicDownloadHelper.getLocalDownloadInfo(OnlineMusicActivityWithSongs.this,
                                    mSongList.Songs.get(songPosition), mSongList.Provider);
                            // status 2: the song has already been downloaded locally
                            if (fileInfo != null && !TextUtils.isEmpty(fileInfo.LocalPath) && fileInfo.DownloadingStatus == 2) {
                                try {
                                    File file = new File(fileInfo.LocalPath);
                                    // When the downloaded file exists, a single candidate pointing
                                    // at the local path is built and returned without any network
                                    // lookup.
                                    if (file.exists() && !file.isDirectory()) {
                                        MusicInfoSongItemDescription ret1 = new MusicInfoSongItemDescription(mSongList.Songs.get(songPosition));
                                        ret1.Provider = mSongList.Provider;
                                        MusicInfoSongItemDescription.SongCandidateItem item = new MusicInfoSongItemDescription.SongCandidateItem();
                                        item.MusicUrl = fileInfo.LocalPath;
                                        item.LrcUrl = fileInfo.LyricUrl;
                                        item.AlbumThumbnailUrl = fileInfo.AlbumUrl;
                                        ret1.SongCandidates.add(item );
                                        
                                        ret.SongItemDescription = ret1;
                                        
                                        return ret;
                                    }
                                } catch (SecurityException e) {
                                    Log.e(LOG_TAG, "error", e);
                                }
                            }
                            
                            // Skips the network request when a newer tap or onStop already
                            // cancelled this lookup.
                            if (isCancelled()) {
                                ret = null;
                            } else {
                                // May be null; onPostExecute treats a null description as a failed
                                // preview.
                                MusicInfoSongItemDescription songCandiates = MusicInfoCenter.getSongInfo(OnlineMusicActivityWithSongs.this, mSongList, songPosition);
                                ret.SongItemDescription = songCandiates;
                            }
                        }
                        return ret;
                    }

                    @Override
                    protected void onPostExecute(PlayingSongInfo result) {
                        super.onPostExecute(result);
                        // A cancelled lookup must not start playback, since another song may
                        // already be loading.
                        if (!isCancelled()) {
                            mLoadingSongInfoAsyncTask = null;
                            // Null means the list changed or the lookup failed; an empty candidate
                            // list means nothing playable was found.
                            if (result == null || result.SongItemDescription == null) {
                                Toast.makeText(OnlineMusicActivityWithSongs.this, String.format(getResources().getText(R.string.music_preview_failed).toString(), songName), Toast.LENGTH_SHORT).show();
                            } else {
                                if (result.SongItemDescription.SongCandidates == null || result.SongItemDescription.SongCandidates.size() == 0) {
                                    Toast.makeText(OnlineMusicActivityWithSongs.this, R.string.search_no_song_found, Toast.LENGTH_SHORT).show();
                                }else {
                                    playSong(result);
                                }
                            }
                        }
                    }
                    
                };
                mLoadingSongInfoAsyncTask.execute();
            }
            
            break;
        // While loading, or when the search matched nothing, taps are ignored.
        case LoadingSongList_Status_Running:
        case LoadingSongList_Status_Success_NotMatch:
            // do nothing
            break;
        // Tapping the failure row reloads the last URL and provider.
        case LoadingSongList_Status_Failed:
            // retry
            refresh();
            break;
       default:
            throw new IllegalArgumentException("Bad status");
        }
    }

    /**
     * Returns a whole percent only for type 4 statuses with a duration above 1000, otherwise 0;
     * progress 30000 of 120000 gives 3000000 / 120000 = 25, multiplying first so integer division
     * keeps the percent.
     */
    private int getPlayingPercent(AsyncMusicPlayer.PlayerStatus st) {
        if (st == null) {
            return 0;
        }
        // status type 4 carries the playback progress
        if (st.type == 4 && st.duration > 1000 ) {
            return st.progress * 100 / st.duration;
        }
        
        return 0;
    }
    
    /**
     * A null status leaves the bar as it was; type 4 shows the percent, type 2 a determinate bar
     * at 0, types 1 and 5 an indeterminate bar, and other types change nothing.
     */
    private void updateProgressBarStatus(AsyncMusicPlayer.PlayerStatus st, ProgressBar progressBar) {
        if (st == null) {
            return;
        }
        switch(st.type) {
        case 4:
            progressBar.setIndeterminate(false);
            progressBar.setProgress(getPlayingPercent(st));
            break;
        case 5:
            progressBar.setIndeterminate(true);
            break;
        case 2:
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
            break;
        case 1:
            progressBar.setIndeterminate(true);
            break;
        }
    }
    
    /**
     * The header row exists exactly when the current list has songs; every position shift in this
     * class depends on this test.
     */
    private boolean hasHeaderForListView() {
        return (mSongList != null && mSongList.Songs != null && mSongList.Songs.size() != 0);
    }
    
    /**
     * A category name wins; after a search the keyword is used.
     */
    private String getHeaderTitle() {
        return mSongCategory != null ? mSongCategory.Name : mLastRunQueryKeyword;
    }
    
    private class SongsAdapter extends BaseAdapter {
        private LinearLayout mBangdanHeader;
        private LinearLayout mLoadingStatus;
        
        @Override
        public int getCount() {
            int cnt = 0;
            switch(mLoadingSongListStatus) {
            case LoadingSongList_Status_Failed:
            case LoadingSongList_Status_Running:
            case LoadingSongList_Status_Success_NotMatch:
                cnt = (hasHeaderForListView() ? 1 : 0) + 1;
                break;
            case LoadingSongList_Status_Success:
                cnt = mSongList.Songs.size() + (hasHeaderForListView() ? 1 : 0);
                break;
           default:
                throw new IllegalArgumentException("Bad status");
            }
            return cnt;
        }

        @Override
        public Object getItem(int position) {
            // Items carry no objects or ids; clicks and the context menu work from positions
            // alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent) {
            LinearLayout ll = null;
            if (position == 0 && hasHeaderForListView()) {
                // The header is inflated fresh on every call and never reused as a convertView;
                // the field just holds the latest one.
                mBangdanHeader = (LinearLayout)LayoutInflater.from(OnlineMusicActivityWithSongs.this).inflate(R.layout.music_bangdan_header, null);
                ((TextView)mBangdanHeader.findViewById(R.id.music_bangdan_title)).setText(getHeaderTitle());
                int songCount = 0;
                if (mSongList != null && mSongList.Songs != null) {
                    songCount = mSongList.Songs.size();
                }
                ((TextView)mBangdanHeader.findViewById(R.id.music_bangdan_item_count)).setText(String.format(getResources().getText(R.string.music_item_count).toString(), songCount));

                if (songCount > 0) {
                    ((TextView)mBangdanHeader.findViewById(R.id.music_bangdan_item_selectall)).setVisibility(View.VISIBLE);
                    
                    // Shows select-all while some song is unchecked and the reversed label once
                    // all are checked.
                    if (songCount > mCheckedSongPositions.size()) {
                        ((TextView)mBangdanHeader.findViewById(R.id.music_bangdan_item_selectall)).setText(R.string.music_select_all);
                    } else {
                        ((TextView)mBangdanHeader.findViewById(R.id.music_bangdan_item_selectall)).setText(R.string.music_select_all_reversed);
                    }
                    
                    ((TextView)mBangdanHeader.findViewById(R.id.music_bangdan_item_selectall)).setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            
                            int songCount = 0;
                            if (mSongList != null && mSongList.Songs != null) {
                                songCount = mSongList.Songs.size();
                            }
                            
                            // Selects every index when any is missing, otherwise clears all; the
                            // redraw updates the rows and this label.
                            if (songCount > mCheckedSongPositions.size()) {
                                for(int i = 0 ; i < mSongList.Songs.size() ; ++ i) {
                                    mCheckedSongPositions.add(i);
                                }
                            } else {
                                mCheckedSongPositions.clear();
                            }
                            
                            mSongsAdapter.notifyDataSetChanged();
                        }
                    });
                    
                } else {
                    ((TextView)mBangdanHeader.findViewById(R.id.music_bangdan_item_selectall)).setVisibility(View.GONE);
                }
                
                ll = mBangdanHeader;
            } else {
                // Song index for this row, corrected for the header.
                final int currentPosition = hasHeaderForListView() ? (position - 1) : position;
                switch(mLoadingSongListStatus) {
                case LoadingSongList_Status_Failed:
                case LoadingSongList_Status_Running:
                case LoadingSongList_Status_Success_NotMatch:
                    // The status row is inflated once and reused for every non-success status.
                    if (mLoadingStatus == null) {
                        mLoadingStatus = (LinearLayout)LayoutInflater.from(OnlineMusicActivityWithSongs.this).inflate(R.layout.listview_item_loading_in_progress, null);
                    }
                    // Running shows a spinner, Failed an error indicator with a retry button, and
                    // Success_NotMatch only the no-song text.
                    if (mLoadingSongListStatus == LoadingSongList_Status_Running) {
                        mLoadingStatus.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.VISIBLE);
                        mLoadingStatus.findViewById(R.id.listview_item_error_indicator).setVisibility(View.GONE);
                        
                        ((TextView)mLoadingStatus.findViewById(R.id.listview_item_loading_result)).setText(R.string.downloading_in_progress);
                        ((Button)mLoadingStatus.findViewById(R.id.listview_item_loading_result_action_button)).setVisibility(View.GONE);
                    } else if (mLoadingSongListStatus == LoadingSongList_Status_Failed) {
                        mLoadingStatus.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.GONE);
                        mLoadingStatus.findViewById(R.id.listview_item_error_indicator).setVisibility(View.VISIBLE);
                        ((TextView)mLoadingStatus.findViewById(R.id.listview_item_loading_result)).setText(R.string.downloading_music_failed);
                        
                        ((Button)mLoadingStatus.findViewById(R.id.listview_item_loading_result_action_button)).setVisibility(View.VISIBLE);
                        ((Button)mLoadingStatus.findViewById(R.id.listview_item_loading_result_action_button)).setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // Retry reloads the last URL and provider.
                                refresh();
                            }
                        });
                    } else if (mLoadingSongListStatus == LoadingSongList_Status_Success_NotMatch) {
                        mLoadingStatus.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.GONE);
                        mLoadingStatus.findViewById(R.id.listview_item_error_indicator).setVisibility(View.GONE);
                        ((TextView)mLoadingStatus.findViewById(R.id.listview_item_loading_result)).setText(R.string.search_no_song_found);
                    }
                    
                    ll = mLoadingStatus;
                    break;
                case LoadingSongList_Status_Success:
                    // A recycled view is reused only if it is a song row, found by its title view,
                    // since the header and status rows are also LinearLayouts.
                    if (convertView instanceof LinearLayout && convertView.findViewById(R.id.music_title) != null) {
                        ll = (LinearLayout)convertView;
                    } else {
                        ll = (LinearLayout)LayoutInflater.from(OnlineMusicActivityWithSongs.this).inflate(R.layout.music_song_info_item, null);
                    }
                    
                    // Song index currently playing from this list, or -1 if nothing from this list
                    // plays.
                    int currentPlayingPosition = -1;
                    PlayingSongInfo info = getPlayingSongInfo();
                    if (info != null) {
                        currentPlayingPosition = info.SongPosition;
                    }
                    // The playing color wins over the selected color; unchecked rows have their
                    // background cleared because the view may be recycled.
                    if (currentPosition == currentPlayingPosition) {
                        ll.setBackgroundColor(getResources().getColor(R.color.music_song_playing));
                    } else {
                        if (mCheckedSongPositions.contains(currentPosition)) {
                            ll.setBackgroundColor(getResources().getColor(R.color.music_song_selected));
                        } else {
                            ll.setBackgroundResource(0);
                        }
                    }
                    ((TextView)ll.findViewById(R.id.music_title)).setText(mSongList.Songs.get(currentPosition).Name);
                    ((TextView)ll.findViewById(R.id.music_album)).setText(mSongList.Songs.get(currentPosition).Album);
                    ((TextView)ll.findViewById(R.id.music_artist)).setText(mSongList.Songs.get(currentPosition).Artist);
                    
                    ProgressBar progressBar = (ProgressBar)ll.findViewById(R.id.music_play_playing_progress);
                    
                    // Only the playing row shows the stop icon and a progress bar driven by the
                    // matching player status.
                    if (currentPosition == currentPlayingPosition) {
                        ((FrameLayout)ll.findViewById(R.id.music_play_and_stop_framelayout)).setBackgroundResource(R.drawable.music_play_stop_butt_bg);
                        progressBar.setVisibility(View.VISIBLE);
                        updateProgressBarStatus(getPlayerStatus(), progressBar);
                        
                        ((ImageView)ll.findViewById(R.id.music_play_and_stop)).setVisibility(View.VISIBLE);
                        ((ImageView)ll.findViewById(R.id.music_play_and_stop)).setBackgroundResource(R.drawable.music_stop);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        ((FrameLayout)ll.findViewById(R.id.music_play_and_stop_framelayout)).setBackgroundResource(R.drawable.music_play);
                        ((ImageView)ll.findViewById(R.id.music_play_and_stop)).setVisibility(View.GONE);
                    }
                    
                    CheckBox checkbox = (CheckBox)ll.findViewById(R.id.music_selection_checkbox);
                    // State and listener are set on every bind because a recycled checkbox may
                    // belong to another position.
                    checkbox.setChecked(mCheckedSongPositions.contains(currentPosition));
                    
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if (((CheckBox)v).isChecked()) {
                                mCheckedSongPositions.add(currentPosition);
                            } else {
                                // HashSet has only remove(Object), so the int is boxed and removed
                                // by value, not by index.
                                mCheckedSongPositions.remove(currentPosition);
                            }
                            // Redraws so the row color and header label follow the change.
                            mSongsAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
               default:
                    throw new IllegalArgumentException("Bad status");
                }
            }
            
            return ll;            
        }
    }
    
}
