/*
 * Playback runs on the main thread. Started intents arrive in onStartCommand, and MediaPlayer
 * callbacks come on the looper of the thread that created the player. The ticker and playlist
 * hand-overs from the manager's worker thread are posted to the main looper. A PLAY naming an
 * unloaded playlist is parked in the pending fields and completed by receivePlaylist. startTrack
 * always releases the old player and builds a new one, and callbacks compare their player with the
 * held one so events from an earlier player are ignored. setState is the one place that records
 * status in the cache map, broadcasts STATE_CHANGED and starts or stops the ticker.
 */
package com.mivorio.dev137436.app312524;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist's items with one MediaPlayer: PLAY (a track index, optional SEEK_TO), PAUSE,
 * STOP, PREVIOUS and NEXT arrive as started intents, screens bind to read the state. A downloaded
 * episode (in the current cache map, "audio_cache.dat") plays from its file, anything else from its
 * address. When a track ends the playlist advances by its repeat mode. State, position (every
 * second while playing), track changes and errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Idle,
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.mivorio.dev137436.app312524.audio.action.";
    public static final String ACTION_PLAY = ACTION + "PLAY";
    public static final String ACTION_PAUSE = ACTION + "PAUSE";
    public static final String ACTION_STOP = ACTION + "STOP";
    public static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION + "NEXT";

    private static final String EXTRA = "com.mivorio.dev137436.app312524.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = EXTRA + "SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_TITLE = EXTRA + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA + "STATE";
    public static final String EXTRA_CURRENT_ITEM = EXTRA + "CURRENT_ITEM";
    public static final String EXTRA_FILE = EXTRA + "FILE";
    public static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    private static final String BROADCAST = "com.mivorio.dev137436.app312524.broadcast.";
    public static final String STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    public static final String POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    public static final String TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    public static final String ERROR = BROADCAST + "ERROR";

    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist manager's static hand-over. */
    private static volatile AudioService instance;

    /**
     * Copied from any started intent that carries PLAYER_TYPE and echoed in every STATE_CHANGED.
     */
    public int playerType;
    /** Index in the playlist of the track the player holds, -1 when none. */
    public int playingIndex = -1;
    public PlaybackState currentState = PlaybackState.Idle;

    private Playlist playlist;
    private AudioItem currentItem;
    private String title;
    private MediaPlayer player;
    private boolean prepared;
    /**
     * streaming and cachedFile describe the held player's source and are reset by releasePlayer;
     * streaming chooses STREAMING over PLAYING in setState.
     */
    private boolean streaming;
    private boolean cachedFile;
    private boolean autoStart = true;
    private boolean active;
    /**
     * Start offset in ms for the preparing track; 0 or below means the beginning.
     */
    private int seekOnPrepared = -1;
    /** A PLAY for a playlist this service does not hold waits here until it is loaded. */
    private String pendingPlaylistId;
    /**
     * The parked PLAY's index and seek, meaningful only while pendingPlaylistId is set.
     */
    private int pendingIndex = -1;
    private int pendingSeek = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reschedules itself only while Playing, and setState removes it before
            // posting it again, so at most one runs at a time.
            if (AudioService.this.currentState == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                AudioService.this.handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // This main-looper handler runs the ticker on the same thread as the service's other
        // paths.
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this only if it still points at this object; handOver reads it when its
        // runnable runs, so a playlist arriving while no service exists is dropped.
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BinderHolder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every action, not only PLAY, updates playerType when the extra is present.
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // PREVIOUS and NEXT do nothing without a playlist or when it cannot move; a seek
                // of -1 starts the new track from the beginning.
                if (this.playlist != null && this.playlist.previous()) {
                    startTrack(this.playlist.getCurrentIndex(), -1);
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (this.playlist != null && this.playlist.advance(Playlist.AdvanceType.MANUAL)) {
                    startTrack(this.playlist.getCurrentIndex(), -1);
                }
            }
        }
        // START_NOT_STICKY means the service is not restarted with a null intent after its process
        // is killed.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // The fallback title changes only when the extra is present, so a later PLAY without it
        // keeps the earlier title.
        if (intent.hasExtra(EXTRA_TITLE)) {
            this.title = intent.getStringExtra(EXTRA_TITLE);
        }
        this.active = true;
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id plays from the held playlist, and an id matching the held one also plays at
        // once.
        if (id != null && (this.playlist == null || !id.equals(this.playlist.id))) {
            // Played once the manager hands the playlist over (onPlaylistLoaded).
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            this.pendingPlaylistId = id;
            this.pendingIndex = index;
            this.pendingSeek = seek;
            if (load != null) {
                try {
                    // After a successful send, the request stays parked until receivePlaylist gets
                    // a playlist with this id.
                    load.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // reported below
                }
            }
            // With no load intent or a cancelled one, the parked request is dropped and an error
            // is broadcast.
            this.pendingPlaylistId = null;
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        play(index, seek);
    }

    /** Plays the track (the current one for an invalid index); resumes it when it is the paused one. */
    private void play(int index, int seek) {
        if (this.playlist == null || this.playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!this.playlist.isValidIndex(index)) {
            // An invalid index falls back to the playlist's current index, or 0 when that is -1.
            // For example, index 9 in a five-track list whose current index is 2 plays track 2.
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        AudioItem item = this.playlist.getItem(index);
        // This is the resume path: the same ready track at the same index continues in place
        // instead of being rebuilt, and it seeks only when a seek of 0 or more was asked.
        if (isReady() && index == this.playingIndex && item.isSameAs(this.currentItem)
                && (this.currentState == PlaybackState.Paused || this.currentState == PlaybackState.Playing)) {
            this.playlist.setCurrentIndex(index);
            if (seek >= 0) {
                this.player.seekTo(seek);
            }
            if (this.currentState == PlaybackState.Paused) {
                this.player.start();
            }
            setState(PlaybackState.Playing);
            return;
        }
        startTrack(index, seek);
    }

    /** Prepares the track from its source and starts it when prepared. */
    private void startTrack(int index, int seek) {
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player goes first, clearing prepared, streaming, cachedFile and the ticker
        // before the new source sets them.
        releasePlayer();
        // Only a switch to a different address marks the previous item STOPPED; replaying the same
        // item leaves its status for setState to change.
        if (this.currentItem != null && !item.isSameAs(this.currentItem)) {
            storeStatus(this.currentItem, CacheItem.CacheStatus.STOPPED);
        }
        this.playlist.setCurrentIndex(index);
        this.playingIndex = index;
        this.currentItem = item;
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset items resolve under the playlist's folder: folder "intro" and uri "a.mp3"
                // open "intro/a.mp3". For assets, streaming and cachedFile stay false.
                String path = this.playlist.folder != null ? this.playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // Only downloadable items look in the cache. A local file or live stream uses its
                // address directly, and only a remote item without a cached file counts as
                // streaming.
                String path = item.isDownloadable() ? getCachedPath(item.uri) : null;
                this.cachedFile = path != null;
                this.streaming = path == null && item.isRemote();
                mp.setDataSource(path != null ? path : item.uri);
            }
            // player is set before prepareAsync so that onPrepared's identity check accepts this
            // player.
            this.player = mp;
            this.seekOnPrepared = seek;
            broadcast(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED));
            setState(PlaybackState.Preparing);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // If the failure came before player was set, mp is released here; otherwise
            // releasePlayer releases it, so it is released exactly once.
            if (this.player != mp) {
                mp.release();
            }
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.toString());
        }
    }

    /** The downloaded file of the address, when the current cache map has one that exists. */
    private static String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.findCacheMap(CACHE_FILE);
        // hasEntry requires the downloaded flag and a path, and the file must also still exist;
        // otherwise playback falls back to the item's address.
        if (map != null && map.hasEntry(uri)) {
            String path = map.getFilePath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Records the item's playback status in the current cache map, whose listener reports the change. */
    private static void storeStatus(AudioItem item, CacheItem.CacheStatus status) {
        AudioCacheMap map = AudioCacheService.findCacheMap(CACHE_FILE);
        if (map != null && item != null && status != null) {
            map.setStatus(item.uri, status);
        }
    }

    /** Pauses playback; a track still preparing stays paused once it is ready. */
    private void pause() {
        if (this.player != null && this.currentState == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
        } else if (this.player != null && this.currentState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        this.active = false;
        this.pendingPlaylistId = null;
        // Stopped is broadcast only when a player existed; the service stops itself either way.
        if (this.player != null) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        // Removing the ticker here keeps it from reading a released player.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.positionTicker);
        }
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
        this.streaming = false;
        this.cachedFile = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        this.prepared = true;
        // Only a positive offset seeks, since 0 and -1 both mean the beginning; the value is then
        // cleared so the next track does not inherit it.
        if (this.seekOnPrepared > 0) {
            mp.seekTo(this.seekOnPrepared);
        }
        this.seekOnPrepared = -1;
        if (this.currentState == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        // The next track starts from the beginning. With autoStart off, or when advance returns
        // false, the player is released and the state becomes Stopped.
        if (this.autoStart && this.playlist != null && this.playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(this.playlist.getCurrentIndex(), 0);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.player) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError("MediaPlayer error " + what + "/" + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    /** The manager loaded a playlist (on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** The manager expanded a playlist (on its worker thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // This is called on the manager's worker thread, and posting moves the hand-over onto the
        // main thread. instance is read only when the runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.receivePlaylist(playlist);
                }
            }
        });
    }

    /** Plays a waiting PLAY for this playlist, or refreshes the held one that isSameAs it. */
    private void receivePlaylist(Playlist newPlaylist) {
        if (newPlaylist.size() == 0 || newPlaylist == this.playlist) {
            return;
        }
        // A parked PLAY for this id takes priority; otherwise only a newer copy of the held
        // playlist replaces it, and any other playlist is ignored.
        if (this.pendingPlaylistId != null && this.pendingPlaylistId.equals(newPlaylist.id)) {
            this.pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(this.pendingIndex, this.pendingSeek);
        } else if (newPlaylist.isSameAs(this.playlist)) {
            // The playing track is found again by its address in the new copy, so a reload that
            // reorders items keeps the same track current. For example, a track that moved from 3
            // to 5 makes playingIndex 5.
            int index = this.playingIndex != -1 ? newPlaylist.indexOf(this.currentItem.uri) : -1;
            if (this.playingIndex != -1) {
                newPlaylist.setCurrentIndex(index);
                this.playingIndex = index;
            }
            // The new copy takes over the current playback state.
            newPlaylist.playbackState = this.currentState;
            this.playlist = newPlaylist;
        }
    }

    private void setState(PlaybackState state) {
        this.currentState = state;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        // Playing maps to STREAMING or PLAYING depending on the source, Paused to PAUSED and
        // Stopped to STOPPED. Preparing and Idle pass null, which storeStatus ignores, so the
        // cache record keeps its previous status.
        storeStatus(this.currentItem, state == PlaybackState.Playing
                ? (this.streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING)
                : state == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
                : state == PlaybackState.Stopped ? CacheItem.CacheStatus.STOPPED : null);
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        // getCurrentItem is never null here; it falls back to AudioItem.empty().
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcast(intent);
        this.handler.removeCallbacks(this.positionTicker);
        if (state == PlaybackState.Playing) {
            // The first position goes out on the next loop turn, then once a second while Playing
            // lasts.
            this.handler.post(this.positionTicker);
        }
    }

    private void broadcastPosition(int position) {
        // This skips the -1 that getPosition returns when no track is ready.
        if (this.currentItem != null && position >= 0) {
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_FILE, this.currentItem.uri)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    private void broadcastError(String message) {
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** Holds the playlist; a different one is no longer the source of the playing track. */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null && !newPlaylist.isSameAs(this.playlist)) {
            // Resetting playingIndex keeps play() off the resume path, so the next PLAY rebuilds
            // the player from the new playlist.
            this.playingIndex = -1;
        }
        this.playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playbackState = this.currentState;
        }
    }

    /** Whether the next track starts by itself when one ends (default true). */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Whether a screen has put the service to use (set again by PLAY, cleared by STOP). */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        return this.playlist != null && this.playlist.order != null ? this.playlist.order : Playlist.PlaybackMode.SEQUENTIAL;
    }

    /** Position in ms, -1 when no track is ready. */
    public int getPosition() {
        return isReady() ? this.player.getCurrentPosition() : -1;
    }

    /** Length in ms, 0 when no track is ready. */
    public int getDuration() {
        return isReady() ? this.player.getDuration() : 0;
    }

    /** Seeks the ready track, or sets where the preparing one starts. */
    public void seekTo(int ms) {
        // With no player at all, the seek is dropped.
        if (isReady()) {
            this.player.seekTo(ms);
            broadcastPosition(ms);
        } else if (this.player != null) {
            this.seekOnPrepared = ms;
        }
    }

    public boolean isReady() {
        return this.player != null && this.prepared;
    }

    public boolean isPlaying() {
        return this.currentState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.currentState == PlaybackState.Paused;
    }

    /** A track is loaded in the player (preparing, playing or paused). */
    public boolean isStarted() {
        return this.player != null;
    }

    public boolean isStreaming() {
        return this.player != null && this.streaming;
    }

    public boolean isPlayingCachedFile() {
        return this.player != null && this.cachedFile;
    }

    /** The item last played, AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        return this.currentItem != null ? this.currentItem : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return this.currentState;
    }

    public int getPlayerType() {
        return this.playerType;
    }

    public String getTrackTitle() {
        // The title comes from the item's own title, then the last PLAY's TITLE extra, then the
        // no_track string.
        if (this.currentItem != null && !TextUtils.isEmpty(this.currentItem.title)) {
            return this.currentItem.title;
        }
        return !TextUtils.isEmpty(this.title) ? this.title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
