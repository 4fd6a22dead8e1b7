/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services, a playback service and a cache service. onStart fetches the
 * playlist, loads the track into the detail views, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them so the next onStart
 * can repeat the cycle. When the services connect, this screen's playlist is reconciled with the
 * playback service's and saved progress is restored from the cache. The receivers then keep the
 * play and pause buttons, seek bar, time, status text, download progress and menu items in step
 * with the services. User actions from buttons, the context menu and the options menu either call
 * a bound service directly or, when it is not bound, send it a start intent.
 */
package com.mivorio.dev137436.app312524;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app312524.AudioService.PlaybackState;
import com.mivorio.dev137436.app312524.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast7025_Episode extends MivorioActivity {
	/**
	 * Position of this screen's class name in the resource class arrays, searched once in onCreate
	 * and passed to TitleResolver; stays -1 when no entry matches.
	 */
	int activityIndex = -1;
	
	// Detail view
	private Playlist playlist;
	/**
	 * Index of the displayed item in playlist; -1 means nothing is loaded yet. It is saved under
	 * "Track" across recreation and compared with the playback service's playingIndex to decide
	 * whether live position updates belong to this screen.
	 */
	private int trackIndex = -1;
	
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts;
	 * applyToolbarColor replaces it with the theme colour or a swatch text colour.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int swatchColor;

	/**
	 * Read in onCreateOptionsMenu: when true the share item is pinned to the bar with an icon,
	 * otherwise it is removed from the menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Mode used by the play button and the Play context item; onStart refreshes it from
	 * PodcastPreferences so preference changes apply on return to the screen.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView timeCurrentView, timeTotalView;
	
    /**
     * Options menu items kept from onCreateOptionsMenu so updateCurrentTrackItem and
     * updateDownloadMenu can change their visibility outside onPrepareOptionsMenu; all are null
     * until the menu has been created.
     */
    private MenuItem currentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
	
	private TextView statusView;
	
	/**
	 * Posts the delayed status refresh that follows a cache deletion.
	 */
	private final Handler handler = new Handler();
	
	
	// Audio service
	private AudioService audioService;
	/**
	 * audioBound turns true only once onServiceConnected yields a non-null service;
	 * audioBindRequested is set before bindService so a second onStart does not bind again while
	 * the first connection is pending. onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private AudioServiceReceiver audioReceiver;
	
	// Cache service
	private AudioCacheService audioCacheService;
	/**
	 * Same pair for the cache service, except cacheBound is set on connection even when the binder
	 * holds no service reference.
	 */
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	private AudioCacheServiceReceiver cacheReceiver;
	
	// File download receiver
	private FileDownloaderReceiver fileDownloadReceiver;
	
	/**
	 * All three receivers register with this local manager, so only broadcasts sent inside the app
	 * process reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	// Blinker: toggles the current time while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;

	/**
	 * Static, so shared by every instance; gates the download entries of both the context menu and
	 * the options menu.
	 */
	private static boolean downloadEnabled = true;
	
	private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app312524.broadcast.NOW_PLAYING_TEXT_CHANGED"; 

	// Parent checker
	private static ParentChecker parentChecker = new ParentChecker();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Must be set before onStart, which registers the receivers on this manager.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    
	    setToolbarTitle(R.string.Podcast7025_activity_title);
		
		// The control panel is a stub replaced by the episode controls layout; with NO_ID as the
		// inflated id the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing either button or the buttons area opens the playback menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Looks for this class in two arrays by prefixing each entry with the package name; the
		// labelled break ends both loops at the first hit, so the index refers to whichever array
		// matched first. With package com.mivorio.dev137436.app312524, an entry "Podcast7025"
		// matches because the joined text equals the fully qualified name.
		if (activityIndex == -1) {
			int[] classIds = new int[] { R.array.activity_000_classes, R.array.hidden_activity_classes };
			search:
	        for (int classId : classIds) {
				String[] classes = this.getResources().getStringArray(classId);
				
				String prefix = this.getPackageName() + ".";
				for (int i = 0, count = classes.length; i < count; i++) {
					if ("com.mivorio.dev137436.app312524.Podcast7025".equals(prefix + classes[i])) {
						activityIndex = i;
						break search;
					}
				}
	        }
		}
		
		if (savedInstanceState != null) {
			// The restored index is loaded here only if a playlist is already set; otherwise
			// onStart loads it once it has fetched the playlist from Podcast7025_PlaylistManager.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		// Check if there's a playlist and use the last selected item if not already set
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// A missing extra yields -1, which loadTrack ignores when the playlist returns no
				// item for it.
				int position = intent.getIntExtra("TRACK_INDEX",  -1);
				playlist = Podcast7025_PlaylistManager.getCurrentPlaylist();
				loadTrack(position);
			}
		}

		// The same ads layout is filled again from onDelayedAdLoad.
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAds(this, contentAdLayout);

		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor resolve the colour from the theme's toolbar_theme attribute.
		applyToolbarColor(-1);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAds(this, contentAdLayout);
	}
	
	@Override
	protected boolean isToolbarEnabled()  {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()  {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isAllowed(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onBackPressed() {
	    finish();
	    super.onBackPressed();
	}
	
	/**
	 * Puts the bar and current time back at the start, used when the service reports Stopped or a
	 * state change for another track.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private void setCurrentTime(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}
	/**
	 * The item's uri is the key for every cache-service call and the value compared with the
	 * FROM_URI and FILE extras of broadcasts; without a playlist or item an empty string is
	 * returned.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private void setTotalTime(String time) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}
	
	/**
	 * Started while the shown track is paused, so the time flashes.
	 */
	private void startBlink() {
		if (blinker != null)
			blinker.start();
	}
	/**
	 * Stops only when the time view is known and then forces it visible, so a blink cycle never
	 * leaves the time hidden.
	 */
	private void stopBlink() {
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * startService keeps the service running beyond this screen's binding. Binding happens only
	 * when not yet bound, and onServiceConnected then refreshes the progress UI; when already
	 * bound the refresh is done here instead.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateProgressUi();
		}
	}
	
	/**
	 * Seek bar position used as the SEEK_TO start point and saved as cache progress; 0 when the
	 * bar cannot be found.
	 */
	private int getSeekProgress()  {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
    	return 0;
	}
	private SeekBar getSeekBar()  {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	private void setStatusText(String status) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setText(status);
		}		
	}
	/**
	 * READY and STOPPED clear the status line; every other status shows its own label.
	 */
	private void setStatusView(CacheStatus status) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			switch (status) {
			case READY:
			case STOPPED:
				statusView.setText("");
				break;
				
			default:
				statusView.setText(status.getLabel(this));
				break;
			}
		}
	}
	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text in place.
	 */
	private void updateStatus(String file) {
		if (audioCacheService != null) {
			setStatusView(audioCacheService.getStatus(file));
		}
	}
	private void hideDownloadProgress()  {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Null or empty input never matches, so broadcasts without a file cannot be taken for the
	 * shown track.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0
				? file.equals(getCurrentFile())
				: false;
	}
	
	/**
	 * Adds the entry only when no item with that id is present, so the menu holds at most one
	 * entry per id.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int labelId) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, labelId);		
	}
	
	/**
	 * True when the playback service holds this same playlist, whichever track it plays.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track index.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.playingIndex == trackIndex; 
	}
	/**
	 * Uses only the playlist's own current index, so it needs no bound service.
	 */
	private boolean isNowPlayingTrack() {
		return playlist != null ? playlist.getCurrentIndex() == trackIndex : false;
	}
	
	/**
	 * Only positive saved positions are applied; zero or no entry leaves the bar as it is.
	 * Positions share the bar's units, milliseconds when loadTrack set the maximum from the
	 * duration: a saved 45000 on a bar of maximum 120000 sits at 37.5 %.
	 */
	private void restoreProgress(String file) {
    	if (audioCacheService != null) {
    		int position = audioCacheService.getProgress(file);
    		if (position > 0 && getSeekBar() != null) {
    			// Without a known duration the bar's maximum is raised, so the position is not clamped.
    			seekBar.setMax(Math.max(seekBar.getMax(), position));
    			seekBar.setProgress(position);
    			setCurrentTime(TextFormatter.formatTime(position));
    		}
    	}
	}
	/**
	 * Without the cache service the status is taken as NONE.
	 */
	private CacheStatus getStatusFor(String file) {
		return audioCacheService != null
				? audioCacheService.getStatus(file)
				: CacheStatus.NONE;
	}
	private boolean isDownloading(String file) {
		if (audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheStatus.DOWNLOADING;
	}
	/**
	 * Any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, so NONE,
	 * CANCELLED and ERROR all offer it; false while the cache service is unbound.
	 */
	private boolean canDownload(String file)  {
		if (audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(file);
		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
    /**
     * Fills every detail view from the item at the given index and then brings status, progress,
     * menus and buttons up to date. If there is no playlist or no item at that index, nothing
     * changes and trackIndex keeps its old value.
     */
    private void loadTrack(int trackIndex) {
    	if (playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null) {
		    	this.trackIndex = trackIndex;
		    	
		    	String title = item.title;
		    	String description = item.description;
		    	String artist = "";
		    	String date = "";
		    	
		    	if (item.date != null && item.date.length() > 0) {
			    	// A parsable date is shown relative to now with minute resolution and
			    	// abbreviated units; one that cannot be parsed is shown as the raw text.
			    	Date d = DateUtils2.parseDate(item.date);
			    	Date now = new Date();
			    	if (d != null) {
			    		date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
			    				DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			    	}
			    	else {
			    		date = item.date;
			    	}
		    	}
		    	
		    	TextView titleView = (TextView) findViewById(R.id.title_text);
		    	if (titleView != null)
		    		titleView.setText(title);
		    	
		    	TextView trackView = (TextView) findViewById(R.id.track_text);
		    	// The position is shown one-based: index 2 in a playlist of 10 gives the arguments
		    	// 3 and 10.
		    	String trackDesc = this.trackIndex != -1 && playlist != null
			    	? getString(R.string.x_of_y, this.trackIndex + 1, playlist.size())
			    	: null;
		    	if (trackDesc != null) {
		    		if (trackView != null) {
		    			trackView.setText(trackDesc);
		    			trackView.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else {
		    		if (trackView != null) {
		    			trackView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	TextView dateView = (TextView) findViewById(R.id.date_text);
		    	if (date != null && date.length() > 0) {
		    		if (dateView != null)  {
		    			dateView.setText(date);
		    			dateView.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else {
		    		if (dateView != null)  {
		    			dateView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	TextView bodyView = (TextView) findViewById(R.id.description_text);
		    	if (bodyView != null) {
		    		// A null description is replaced with the no-description text; an empty one is
		    		// shown as it is.
		    		if (description == null) {
		    			description = getString(R.string.no_description);
		    		}
		    		bodyView.setText(description);
		    	}
		    	
		    	TextView authorHeading = (TextView) findViewById(R.id.artist_heading);
		    	View authorLine = findViewById(R.id.artist_line);
		    	TextView authorText = (TextView) findViewById(R.id.artist_text);
		    	// The heading, divider and text for the author are shown only for a non-empty
		    	// artist; otherwise all three are hidden.
		    	if (artist.length() > 0) {
		    		if (authorHeading != null)
		    			authorHeading.setVisibility(View.VISIBLE);
		    		if (authorLine != null)
		    			authorLine.setVisibility(View.VISIBLE);
		    		if (authorText != null) {
				    	authorText.setText(artist);
				    	authorText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else {
		    		if (authorHeading != null)
		    			authorHeading.setVisibility(View.GONE);
		    		if (authorLine != null)
		    			authorLine.setVisibility(View.GONE);
		    		if (authorText != null)
		    			authorText.setVisibility(View.GONE);
		    	}
		    	
		    	// The download progress bar is hidden unless this file is downloading, so a bar
		    	// from the previous track does not stay on screen.
		    	updateStatus(item.uri);
		    	if (getStatusFor(item.uri) != CacheStatus.DOWNLOADING)
		    		hideDownloadProgress();
		    	// The duration is in seconds and the bar works in milliseconds: 90 becomes a
		    	// maximum of 90000. With no positive duration the previous maximum and total time
		    	// stay.
		    	if (item.duration > 0) {
		    		setTotalTime(TextFormatter.formatDuration(item.duration));
		    		if (getSeekBar() != null) {
		    			seekBar.setMax(item.duration * 1000);
		    		}
		    	}
		    	// After the maximum is set, so the bar does not clamp the position to the last track's.
		    	restoreProgress(item.uri);
		    	
		    	// These steps read trackIndex, so they run only after it has been updated above.
		    	updateCurrentTrackItem();
		    	updateDownloadMenu();
		    	syncWithService();
		    	
		        getActivityTitleForAnalytics();
		        new StringBuilder("Podcast (").append(TitleResolver.resolve(this, activityIndex)).append(")");
	    	}
    	}
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast7025_activity_title);
	}
    
    /**
     * Polls the service once a second while it plays and moves the bar only if the service is on
     * this playlist and the shown track. It reposts itself only while playing, so pausing or
     * stopping ends the loop; updateProgressUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlaylistActive = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
				boolean canUpdate = isPlaylistActive && audioService.playingIndex == trackIndex;
				if (canUpdate) {
					final int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TextFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
    /**
     * Starts the shown track using the preferred play mode read in onStart.
     */
    final private class PlayClickListener implements View.OnClickListener  {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
	        getActivityTitleForAnalytics();
		}
	};
	final private PlayClickListener playClickListener = new PlayClickListener();
	
    final private class PauseClickListener implements View.OnClickListener  {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	};
	final private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Shows exactly one of the two buttons and points the surrounding buttons area at the matching
	 * action, so a tap there pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisible(boolean playing)  {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private void pausePlayback() {
		// Acts only while the service is on the shown track; the cache entry is marked PAUSED
		// before the PAUSE intent is sent.
		if (audioService != null && isPlayingCurrentTrack()) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			Intent intent = new Intent("com.mivorio.dev137436.app312524.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Local and asset files always play directly, and live streams always stream. Remote
	 * downloadable items play the cached copy if present, stream in STREAM mode, or otherwise
	 * download first with autoplay. The seek bar position is sent as SEEK_TO and stored in the
	 * cache so playback resumes where the bar shows.
	 */
	private void startPlayback(PlayMode playMode) {
		// Nothing happens for an invalid index or without a playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service receives this playlist before the PLAY intent, so the TRACK_INDEX extra
			// refers to it; player type 2 is the value the state receiver checks before applying
			// broadcasts.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocal() && !item.isAsset()) {
					if (!item.stream.isLive() && item.isDownloadable()) {
						if (audioCacheService != null) {
							if (audioCacheService.isAvailable(item.uri)) {
								// Already in the cache: play the local copy
								Intent intent = new Intent("com.mivorio.dev137436.app312524.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev137436.app312524.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 2);
								// The same position is stored in the cache so a later
								// restoreProgress agrees with where playback starts.
								int position = getSeekProgress();
								intent.putExtra("com.mivorio.dev137436.app312524.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// STREAMING is shown only if the service's current item is this
								// file and it reports streaming; otherwise PLAYING.
								setStatusView(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
										? CacheStatus.STREAMING : CacheStatus.PLAYING);
								startAndBind(intent);
							}
							else if (playMode == PlayMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev137436.app312524.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev137436.app312524.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 2);
								int position = getSeekProgress();
								intent.putExtra("com.mivorio.dev137436.app312524.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// Here the choice is reversed: PLAYING only if the service already
								// plays this file from the cached copy, otherwise STREAMING.
								setStatusView(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
										? CacheStatus.PLAYING : CacheStatus.STREAMING);
								startAndBind(intent);
							}
							else if (canDownload(item.uri)) {
								// Download first, playback starts from the cache
								String url = item.uri;
								// Reached only in a mode other than STREAM when the file is not
								// cached and not queued, downloading, downloaded or playing; an
								// empty uri does nothing.
								if (url != null && url.length() > 0) {
									if (StorageUtils.isMounted()) {
										// The bar position is stored first, so the playback
										// started after the download can resume from it.
										audioCacheService.setProgress(item.uri, getSeekProgress());
										// The play intent starts playback once the download finishes.
										if (!audioCacheService.download(url, false, true, Podcast7025.buildPlayPendingIntent(this,
												playlist, trackIndex, item.title, RequestCodes.next()))) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else {
							// Every remote downloadable item needs the cache service; while it is
							// unbound only this message appears.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
					else {
						// A live stream is never cached, so it always streams
						Intent intent = new Intent("com.mivorio.dev137436.app312524.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev137436.app312524.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 2);
						// No SEEK_TO is sent and no progress saved, as a live stream has no
						// position to resume.
						setStatusView(CacheStatus.STREAMING);
						startAndBind(intent);
					}
				}
				else {
					// Local and asset items skip every cache check; their progress is still stored
					// when the cache service is bound.
					Intent intent = new Intent("com.mivorio.dev137436.app312524.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev137436.app312524.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 2);
					int position = getSeekProgress();
					intent.putExtra("com.mivorio.dev137436.app312524.extra.SEEK_TO", position);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, position);
					setStatusView(CacheStatus.PLAYING);
					startAndBind(intent);
				}
			}
		}
	}
	
	/**
	 * -1 resolves the theme's toolbar_theme attribute to a style and reads its colour; if the
	 * attribute does not resolve, the previous toolbarColor is kept. SRC_IN keeps the icon shapes
	 * and replaces their colour with the tint.
	 */
	private void applyToolbarColor(int color) {
	    if (color == -1) {
	    	// Theme colour
	    	int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	    	if (resId != 0) {
	    		resId = ThemeUtils.resolveStyle(this, resId);
	    		color = ThemeUtils.readColor(resId);
	    		toolbarColor = color;
	    	}
	    }
	    else {
	    	toolbarColor = color;
	    }
	    
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	    
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
	}
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			swatchColor = color;
		
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
			
			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
		}
		
		applyToolbarColor(textColor);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isAvailable(getCurrentFile())) {
				// Download
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				// Stream
				boolean canStream = false;
				String currentFile = getCurrentFile();
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(currentFile);
					canStream = status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				// Stop, if current track is playing
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				// Stop, if current track is playing
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete
			if (audioCacheService.isAvailable(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// Every handled id returns true; other ids go to the superclass.
		switch (item.getItemId()) {
		// Download
		case 11: // Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code from RequestCodes.next() keeps this pending intent
					// distinct from earlier ones, so autoplay targets this track.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast7025.buildPlayPendingIntent(this,
						playlist, trackIndex, audioItem.title,
						requestCode);
					
					if (audioCacheService != null) {
						audioCacheService.download(getCurrentFile(), false, true, pendingIntent);
					}
					else {
						// When the cache service is not bound the same request goes out as a start
						// intent carrying the uri, the autoplay flag and the pending intent.
						intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12: // Download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			}
			else {
				intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13: // Cancel Download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
	        return true;
	        
		// Play and stream
		case 14: // Stream
			startPlayback(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
			
		case 15: // Play
			startPlayback(playMode);
	        getActivityTitleForAnalytics();
			return true;
	        
		case 16: // Pause
			// Pause is applied only while the service plays the shown track.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
	        return true;
	        
		case 17: // Stop
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev137436.app312524.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
	        return true;
	        
		case 18: // Rewind
			// The service seeks to 0 and the saved progress of the playlist's current item is
			// cleared; the bar is reset only if the service is on the shown track, since otherwise
			// it shows a different item's position.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
	        return true;
	        
		// Cache menu items
		case 19: // Delete from cache
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			}
			else {
				intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        currentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // Hide share if necessary
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
            	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (share != null) {
            		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		share.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        // Jumps to the playlist's current track; with no current track or no playlist a toast
        // explains why and the item still counts as handled.
        case R.id.goto_current_track:
        	int resId = 0;
        	if (playlist != null) {
        		int index = playlist.getCurrentIndex();
        		if (index != -1) {
        			loadTrack(index);
        			return true;
        		}
        		
        		resId = R.string.no_current_track;
        	}
        	else {
        		resId = R.string.error_no_playlist;
        	}
        	
        	Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
        	return true;
        	
        case R.id.download:
        	if (audioCacheService != null) {
        		audioCacheService.download(getCurrentFile(), false);
        	}
        	else {
				intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY", false);
				startService(intent);
        	}
	        return true;
	        
        case R.id.cancel_download:
        	if (audioCacheService != null) {
        		audioCacheService.cancelDownload(getCurrentFile());
        	}
	        return true;
	        
        case R.id.delete:
        	if (audioCacheService != null) {
        		audioCacheService.deleteCachedFile(getCurrentFile());
        	}
        	else {
				intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
        	}
	        return true;
	        
        case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
	        return true;
	        
        case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev137436.app312524.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
	        return true;
	        
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
            
        // Builds "title (author, source, date) uri", leaving out missing parts and their commas.
        // Example: title "Ep 5", author "Ann", no source and a parsable date give "Ep 5 (Ann, "
        // then the short date, then ") " and the uri, wrapped in the listening_to text.
        case R.id.share: {
			String messageBody = "";
			String title = getTitle().toString();
			
			// Title, header, url
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					title = audioItem.title;
					String author = audioItem.artist;
					String source = audioItem.album;
					String date = audioItem.date;
					
					boolean haveAuthor = author != null && author.length() > 0;
					boolean haveSource = source != null && source.length() > 0;
					boolean haveDate = date != null && date.length() > 0;
					
					if (haveAuthor || haveSource || haveDate) {
						title += " (";
								
						if (haveAuthor) {
							title += author;
							if (haveSource) {
								title += ", " + source;
							}
							if (haveDate) {
								Date d = DateUtils2.parseDate(date);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (haveSource) {
							title += source;
							if (haveDate) {
								Date d = DateUtils2.parseDate(date);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (haveDate) {
							Date d = DateUtils2.parseDate(date);
							if (d != null) {
								title += DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						
						title += ")";
					}
					
					title += " ";
					title += audioItem.uri;
					messageBody = title;
				}
			}
			else {
				messageBody = title;
			}
	        
	        intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, messageBody));
			
	        startActivity(intent);
        	}
        	
            return true;
            
        default:
        	break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Go to current track is visible only when the service holds this playlist and its current
    	// index is set and differs from the shown track.
    	if (currentTrackItem != null) {
	    	if (playlist != null && audioService != null) {
	    		boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
	    		int index = playlist.getCurrentIndex();
	    		currentTrackItem.setVisible(isActivePlaylist && index != -1 && index != trackIndex);
	    	}
	    	else {
	    		currentTrackItem.setVisible(false);
	    	}
    	}
    	
    	// Download entries need downloads enabled, a bound cache service and a playlist; otherwise
    	// all three are hidden.
    	if (downloadEnabled && audioCacheService != null && playlist != null) {
    		String file = getCurrentFile();
	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean canDownload = item != null && item.isDownloadable() && !audioCacheService.isAvailable(file);
	    		
    		if (downloadItem != null)
    			downloadItem.setVisible(canDownload && canDownload(file));

    		if (cancelDownloadItem != null)
    			cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(file));

    		if (deleteItem != null)
    			deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isAvailable(getCurrentFile()));
    	}
    	else {
    		if (downloadItem != null)
    			downloadItem.setVisible(false);
    		if (cancelDownloadItem != null)
    			cancelDownloadItem.setVisible(false);
    		if (deleteItem != null)
    			deleteItem.setVisible(false);
    	}
    	
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Visibility changes only when the wanted state differs, and only then is the menu
	 * invalidated, so repeated calls do not rebuild it.
	 */
	private void updateCurrentTrackItem() {
    	if (currentTrackItem != null) {
    		boolean wantVisible = audioService != null && (
					trackIndex != -1 &&
					isPlaylistActive() &&
					!isNowPlayingTrack());
    		boolean isVisible = currentTrackItem.isVisible();
    		
    		if (isVisible != wantVisible) {
    			currentTrackItem.setVisible(wantVisible);
    			supportInvalidateOptionsMenu();
    		}
    	}
	}
    
    /**
     * Computes the wanted visibility of download, cancel and delete and invalidates the menu once
     * at the end, only if at least one item changed.
     */
    private void updateDownloadMenu() {
    	boolean invalidate = false;
    	
    	if (audioCacheService != null && playlist != null) {
    		String file = getCurrentFile();
	    	boolean canDownload = false;
	    	AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				canDownload = item.isDownloadable() && !audioCacheService.isAvailable(file);
			}
			
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean wanted = canDownload && canDownload(file);
				
				if (wanted != isVisible) {
					downloadItem.setVisible(wanted);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean wanted = canDownload && isDownloading(file);
				if (wanted != isVisible) {
					cancelDownloadItem.setVisible(wanted);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean wanted = item != null && item.isDownloadable() && audioCacheService.isAvailable(getCurrentFile());
				
				if (wanted != isVisible) {
					deleteItem.setVisible(wanted);
					invalidate = true;
				}
			}
    	}
    	else {
    		if (downloadItem != null && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			invalidate = true;
    		}
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
    			cancelDownloadItem.setVisible(false);
    			invalidate = true;
    		}
    		if (deleteItem != null && deleteItem.isVisible()) {
    			deleteItem.setVisible(false);
    			invalidate = true;
    		}
    	}
    	
    	if (invalidate)
    		supportInvalidateOptionsMenu();
    }
    
    /**
     * Maps the service's playback state onto buttons, blinking and status. Preparing shows
     * buffering only for a downloadable item that is not cached, and Preparing or any other state
     * returns before the status line is touched.
     */
    private void syncWithService() {
    	if (audioService != null) {
    		setPlayPauseVisible(audioService.isPlaying());
    		
    		PlaybackState playbackState = audioService.getPlaybackState();
    		CacheStatus status;
    		if (playbackState == PlaybackState.Playing) {
    			updateProgressUi();
    			stopBlink();
    			// The cache status takes precedence; PLAYING is only the fallback for a file with
    			// no cache entry.
    			status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
    		}
    		else if (playbackState == PlaybackState.Paused) {
    			startBlink();
    			status = CacheStatus.PAUSED;
    		}
    		else if (playbackState == PlaybackState.Stopped) {
    			resetSeekBar();
    			stopBlink();
    			status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
    		}
    		else {
    			if (playbackState == PlaybackState.Preparing) {
    				stopBlink();
    				if (playlist != null) {
    					AudioItem item = playlist.getItem(trackIndex);
    					if (item != null && item.isDownloadable()) {
    						if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
    							setStatusText(getString(R.string.buffering));
    						}
    					}
    				}
    			}
    			return;
    		}
    		setStatusView(status);
    	}
    }
    
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces the old one, so a later onStart reads its TRACK_INDEX.
			setIntent(intent);
			
			// The manager's playlist replaces this one only when it is non-null; an index of -1
			// leaves the shown track as it is.
			Playlist playlist = Podcast7025_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}

			int position = intent.getIntExtra("TRACK_INDEX",  -1);
			if (position != -1) {
				loadTrack(position);
			}
		}
	}
    
    @Override
	public void onPause() {
    	super.onPause();
    }

	@Override
	public void onResume() {
		super.onResume();
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The playlist comes from the shared manager only when none is set, so a playlist adopted
		// from the service survives a stop and start.
		if (playlist == null) {
			playlist = Podcast7025_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			int position = -1;
			// A track already shown is reloaded to refresh its views; otherwise the intent's
			// TRACK_INDEX is used.
			if (this.trackIndex != -1) {
				position = this.trackIndex;
				loadTrack(position);
			}
			else {
				Intent intent = this.getIntent();
				if (intent != null) {
					position = intent.getIntExtra("TRACK_INDEX",  -1);
					if (position != -1) {
						loadTrack(position);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The playback service is only bound here; startAndBind starts it when playback begins.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev137436.app312524.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 2); 
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, and BIND_IMPORTANT raises its priority
		// while this screen is bound.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.loadIfNotFound("Podcast7025_cache.dat");
			}
		}
		
        // Each receiver is registered only when its field is null; onStop clears the fields, so
        // every start registers each receiver once.
        if (audioReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app312524.broadcast.STATE_CHANGED");
        	intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        	intentFilter.addAction("com.mivorio.dev137436.app312524.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null)
        		broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        
        if (fileDownloadReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app312524.FileDownloader.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.FileDownloader.broadcast.PROGRESS");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.FileDownloader.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.FileDownloader.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	fileDownloadReceiver = new FileDownloaderReceiver();
        	if (fileDownloadReceiver != null)
        		broadcastManager.registerReceiver(fileDownloadReceiver, intentFilter);
        }
        
        if (cacheReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app312524.AudioCache.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.LOADED");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.DOWNLOADING");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.STATUS_CHANGE");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.ALREADY_IN_CACHE");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.DELETED");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	cacheReceiver = new AudioCacheServiceReceiver();
        	if (cacheReceiver != null)
        		broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        
        // Until the playback service connects this only looks up the seek bar; the connection
        // callback calls it again.
        updateProgressUi();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onStop() {
		super.onStop();
		
		// Runs before the references are cleared, while the cache service may still be held.
		AudioCacheService.saveCache(this, audioCacheService);
		
		// A requested bind is released too, even if it never connected. Both flags are reset with
		// the reference so the next onStart binds again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloadReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared so the lazy lookups find the views again after the next start.
		statusView = null;
		seekBar = null;
	}
    
    /**
     * Handles PROGRESS, CANCELLED and ERROR from the file downloader, each only for the shown
     * track's uri; the registered DOWNLOADED action has no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
        	if ("com.mivorio.dev137436.app312524.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
        	    	// Update status
        			long progress = intent.getLongExtra("com.mivorio.dev137436.app312524.extra.PROGRESS_BYTES", 0);
        			long filesize = intent.getLongExtra("com.mivorio.dev137436.app312524.extra.TOTAL_BYTES", 0);
        	    	// With a known total, text and bar both show progress, and the bar hides once
        	    	// the progress units reach the total's units; with an unknown total only the
        	    	// byte count is shown.
        	    	if (filesize > 0) {
        	    		String progressText = TextFormatter.formatProgress(context, progress, filesize,
        	    				context.getString(R.string.downloading_x_of_y_bytesize));
        	    		setStatusText(progressText);
        	    		
        	    		if (downloadProgress == null) {
        	    			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        	    		}
        	    		if (downloadProgress != null) {
        	    			downloadProgress.setMax(TextFormatter.toProgressUnits(filesize));
        	    			downloadProgress.setProgress(TextFormatter.toProgressUnits(progress));
        	    			downloadProgress.setVisibility(TextFormatter.toProgressUnits(progress) < TextFormatter.toProgressUnits(filesize)
        	    					? View.VISIBLE : View.GONE);
        	    		}
        	    	}
        	    	else {
        	    		String progressText = TextFormatter.formatProgress(context, progress,
        	    				context.getString(R.string.downloading_x_bytesize));
        	    		setStatusText(progressText);
        	    	}
        	    	
        	    	updateDownloadMenu();
        		}
    		}
    		else if ("com.mivorio.dev137436.app312524.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
        			setStatusView(CacheStatus.CANCELLED);
        			hideDownloadProgress();
                	updateDownloadMenu();
        		}
        	}
        	else if ("com.mivorio.dev137436.app312524.FileDownloader.broadcast.ERROR".equals(action)) {
        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
        			String message = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.ERROR_MESSAGE");
        			if (message != null && message.length() > 0) {
        				// A message from the downloader is shown in the error text; without one
        				// the generic ERROR label is used.
        				setStatusText(context.getString(R.string.error_message, message));
        			}
        			else {
        				setStatusView(CacheStatus.ERROR);
        			}
        			hideDownloadProgress();
                	updateDownloadMenu();
        		}
        	}
		}
    }
    
    /**
     * Keeps status and menus in step with cache broadcasts, each only for the shown track's file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.LOADED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
	        	// Only loads of either of the two cache files used by this screen refresh the
	        	// menu.
	        	if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast7025_cache.dat"))) {
	        		updateDownloadMenu();
	        	}
	        }
	        else if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	        		updateDownloadMenu();
	        	}
	        }
	        else if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	        		"com.mivorio.dev137436.app312524.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	        		// ALREADY_IN_CACHE is handled the same as a finished download.
	        		hideDownloadProgress();
	        		updateDownloadMenu();
	        		setStatusView(CacheStatus.DOWNLOADED);
	        		
	        		if (fromUri != null) {
	        			if (audioCacheService != null && playlist != null) {
	        				// -1 marks "the service is not playing this track", so only the status is
	        				// stored. Otherwise its current position is stored together with
	        				// DOWNLOADED so playback can resume there from the cached file.
	        				int position = -1;
	        				if (isPlayingCurrentTrack()) {
	        					position = audioService.getPosition();
	        				}
	        				
	        				if (position != -1) {
	        					audioCacheService.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
	        				}
	        				else {
	        					audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
	        				}
	        			}
	        		}
	        	}
	        }
	        else if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.DELETED".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	        		// The deleted text stays for 4.5 s, after which the line shows the service's
	        		// playing or paused state, otherwise the cache status.
	        		setStatusText(context.getString(R.string.status_deleted));
	        		if (handler != null) {
		        		handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
							    if (audioService != null) {
							    	if (audioService.isPlaying()) {
							    		setStatusView(CacheStatus.PLAYING);
							    	}
							    	else if (audioService.isPaused()) {
							    		setStatusView(CacheStatus.PAUSED);
							    	}
							    	else {
							    		if (audioCacheService != null) {
							    			setStatusView(audioCacheService.getStatus(getCurrentFile()));
							    		}
							    	}
							    }
							    else if (audioCacheService != null) {
							    	setStatusView(audioCacheService.getStatus(getCurrentFile()));
							    }
							    
							    updateDownloadMenu();
							}
						}, 4500);
	        		}
	        		
	        		Toast.makeText(Podcast7025_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        	}
	        }
	        else if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	        		setStatusView(CacheStatus.CANCELLED);
	        		updateDownloadMenu();
	        	}
	        }
	        else if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.ERROR".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	        		String message = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.ERROR_MESSAGE");
	        		if (message != null && message.length() > 0) {
	        			setStatusText(context.getString(R.string.error_message, message));
	        		}
	        		else {
	        			setStatusView(CacheStatus.ERROR);
	        		}
	        		updateDownloadMenu();
	        	}
	        }
	        else if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	String fromFile = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILE");
	        	if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
	        		String status = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.STATUS");
		        	if (status != null) {
		        		// The extra must be the name of a CacheStatus constant; valueOf throws for
		        		// any other string.
		        		CacheStatus cacheStatus = CacheStatus.valueOf(status);
		        		
		        		setStatusView(cacheStatus);
			        	updateDownloadMenu();
		        	}
	        	}
	        }
		}
	};
    
    /**
     * Applies playback broadcasts to this screen only when they concern the shown track; other
     * broadcasts reset the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev137436.app312524.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.STATE");
	        	int playerType = intent.getIntExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 0);
	        	
	        	AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev137436.app312524.extra.CURRENT_ITEM");
	        	// All must hold: player type 2, a playlist, an item in the broadcast, the
	        	// playlist's current index on the shown track, and that item being the playlist's
	        	// current one. If the service plays track 5 while track 3 is shown, the else
	        	// branch resets the bar and shows play.
	        	boolean canUpdate = playerType == 2 &&
	        			playlist != null &&
	        			audioItem != null &&
	        			playlist.getCurrentIndex() == trackIndex &&
	        			audioItem.isSameAs(playlist.getCurrentItem()); 
	        	if (canUpdate) {
		        	final PlaybackState playbackState = PlaybackState.valueOf(state);
		        	setPlayPauseVisible(playbackState == PlaybackState.Playing);
		        	
		        	CacheStatus status;
		        	if (playbackState == PlaybackState.Playing) {
		        		updateProgressUi();
		        		stopBlink();
		        		status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
		        	}
		        	else if (playbackState == PlaybackState.Paused) {
		        		startBlink();
		        		status = CacheStatus.PAUSED;
		        	}
		        	else if (playbackState == PlaybackState.Stopped) {
		        		resetSeekBar();
		        		stopBlink();
		        		status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
		        	}
		        	else if (playbackState == PlaybackState.Preparing) {
		        		stopBlink();
		        		if (playlist != null) {
		        			AudioItem item = playlist.getItem(trackIndex);
		        			if (item != null && item.isDownloadable()) {
		        				if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
		        					setStatusText(getString(R.string.buffering));
		        				}
		        			}
		        		}
		        		return;
		        	}
		        	else {
		        		// State might be Idle
		        		return;
		        	}
		        	setStatusView(status);
		        	
		        	// Only on Playing can the go-to-current item need to change.
		        	if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
		        		updateCurrentTrackItem();
		        	}
	        	}
	        	else {
	        		resetSeekBar();
	        		setPlayPauseVisible(false);
	        		stopBlink();
	        	}
	        }
	        else if ("com.mivorio.dev137436.app312524.broadcast.POSITION_CHANGED".equals(action)) {
	        	String file = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILE");
	        	// The bar follows the service, and the position is stored so the track can later
	        	// resume from the cache.
	        	if (isCurrentFile(file)) {
	        		int position = intent.getIntExtra("com.mivorio.dev137436.app312524.extra.SEEK_POSITION", 0);
			    	if (getSeekBar() != null) {
			    		seekBar.setProgress(position);
			    		setCurrentTime(TextFormatter.formatTime(position));
			    	}
			    	if (audioCacheService != null) {
			    		audioCacheService.setProgress(file, position);
			    	}
	        	}
	        }
	        else if ("com.mivorio.dev137436.app312524.broadcast.TRACK_CHANGED".equals(action)) {
	        	int newIndex = intent.getIntExtra("com.mivorio.dev137436.app312524.extra.TRACK_INDEX", -1);
	        	// A missing extra gives -1, which loadTrack ignores when the playlist has no item
	        	// there.
	        	if (newIndex != trackIndex) {
	        		// Update UI
	        		loadTrack(newIndex);
	        	}
	        }
	        else if ("com.mivorio.dev137436.app312524.broadcast.ERROR".equals(action)) {
	        	if (audioService != null) {
	        		setStatusView(CacheStatus.ERROR);
	        	}
	        }
		}
	};
    
    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is reached through the reference held by BinderHolder; a null reference
			// leaves audioBound false.
			BinderHolder holder = ((BinderHolder)service);
			audioService = (AudioService) holder.reference.get();
			if (audioService != null) {
				audioBound = true;
				
				updateProgressUi();

				if (playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					// Reconciling playlists: an empty service takes this one; an equal one is
					// adopted so both share one instance; an idle different one is replaced; one
					// preparing, playing or paused is left alone.
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
					}
					else if (serviceList.playbackState != PlaybackState.Preparing &&
							serviceList.playbackState != PlaybackState.Playing &&
							serviceList.playbackState != PlaybackState.Paused) {
						// The service's playlist is idle, so it can be replaced
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					
					// Blinking resumes right after binding if the shown track is the one paused in
					// the service.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.currentState == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
				else {
					// With no playlist of its own, the screen adopts the service's playlist only
					// for player type 2 and when this class matches the playlist's item class name
					// or contains its hint, then shows the service's current track.
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() > 0) {
						int playerType = audioService.getPlayerType();
						
						if (playerType == 2) {
							String activityName = Podcast7025_Episode.this.getClass().getName();
							if (activityName.equals(currentPlaylist.itemClassName) || activityName.contains(currentPlaylist.activityClassHint)) {
								playlist = currentPlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and reference are cleared; audioBindRequested stays set, so onStart
			// does not bind again.
			audioBound = false;
			audioService = null;
		}
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BinderHolder holder = ((BinderHolder)service);
			audioCacheService = (AudioCacheService) holder.reference.get();
			cacheBound = true;
			
			if (audioCacheService != null) {
				// The shared cache file is selected before the screen's own file is loaded if not
				// found, and both must be ready before status and progress are read.
				audioCacheService.switchFile("audio_cache.dat");

				audioCacheService.loadIfNotFound("Podcast7025_cache.dat");

				if (playlist != null) {
					AudioItem audio = playlist.getItem(trackIndex);
					if (audio != null) {
				    	updateStatus(audio.uri);
						
						// Saved progress is restored only when the service is not on the shown
						// track; otherwise the live position from updateProgressUi and
						// progressRunnable drives the bar.
						if (audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.playingIndex != trackIndex) {
							restoreProgress(audio.uri);
						}
					}
					
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
    };
    
	/**
	 * The cache status wins unless it is NONE: a downloaded file that plays shows DOWNLOADED,
	 * while a file with no entry shows the given default.
	 */
	private CacheStatus resolveStatus(String currentFile, CacheStatus defaultStatus) {
    	CacheStatus status = CacheStatus.NONE;
    	if (audioCacheService != null) {
    		status = audioCacheService.getStatus(currentFile);
    	}
    	
    	if (status == CacheStatus.NONE) {
    		status = defaultStatus;
    	}
    	
    	return status;
    }
    
	/**
	 * The seek bar is looked up again on every call. If the service is ready and on the shown
	 * track, the bar takes the service's duration and position and polling starts while playing;
	 * otherwise it shows the cached progress, raising the maximum so it is not clamped.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
	    	boolean isActivePlaylist = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
	    	boolean canUpdate = isActivePlaylist && audioService.playingIndex == trackIndex;
	    	if (audioService.isReady() && canUpdate) {
				
				seekBar.setMax(audioService.getDuration());
				
				// Update time
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TextFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTime(TextFormatter.formatTime(total));
				}
				else {
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
	    	}
	    	else {
	    		// Update UI based on file in disk cache
	    		AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null; 
	    		if (audioCacheService != null && audioItem != null) {
		    		int progress = audioCacheService.getProgress(audioItem.uri);
		    		
		    		if (progress > 0) {
		    			seekBar.setMax(Math.max(seekBar.getMax(), progress));
		    			seekBar.setProgress(progress);
		    			setCurrentTime(TextFormatter.formatTime(progress));
		    		}
		    		else {
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00");
		    		}
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    		}
	    	}
	    	
			// A user drag seeks only when the service plays the shown track, but the time and the
			// stored progress always change, so the next play starts there through SEEK_TO.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
				    	boolean isActivePlaylist = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
				    	boolean canUpdate = isActivePlaylist && audioService.playingIndex == trackIndex;
				    	if (canUpdate) {
			    			audioService.seekTo(progress);
				    	}
				    	
			    		setCurrentTime(TextFormatter.formatTime(progress));
			    		
			    		if (audioCacheService != null) {
				    		audioCacheService.setProgress(getCurrentFile(), progress);
			    		}
					}
				}
			});
			
			// Pause is shown only when the service is playing and on the shown track.
			setPlayPauseVisible(audioService.isPlaying() && canUpdate);
		}
	}
}
