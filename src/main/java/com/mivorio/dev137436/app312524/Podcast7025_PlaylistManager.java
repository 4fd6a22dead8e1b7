/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. It publishes each outcome as a local broadcast and records a PlaylistStatus in private
 * SharedPreferences, so any component can poll it through readStatus, isLoading, isExpanding and
 * isSaving. A load reads a stored playlist and checks its age. An expand takes the static current
 * playlist, rebuilds it with tracks from four string-array resources and may then save it, while a
 * save writes the current playlist to a file. The static currentPlaylist links these steps.
 * Cancellation arrives in onStartCommand on the main thread and flags the store or builder in
 * flight, which is why those fields are volatile.
 */
package com.mivorio.dev137436.app312524;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7025_PlaylistManager extends IntentService {
	/**
	 * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * copy its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore	store;
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Set only by a cancel request, and checked before an expand starts and after a load finishes.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Podcast7025_PlaylistManager() {
		super("Podcast7025_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast7025_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the read succeeds, was not cancelled and passes the age test,
	 * and otherwise returns null. A cancelled or FAILED read returns null without touching the
	 * status, so it stays LOADING. The store is kept in the field so onDestroy and cancel requests
	 * can mark it cancelled mid-read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The clock is sampled before reading, so the time spent reading does not count
				// towards the age.
				long now = System.currentTimeMillis();
				store.read(this, filename);
				if (!store.isCancelled() && store.state != Playlist.PlaylistStore.PlaylistStoreState.FAILED) {
					long age = now - store.timestamp;
					// Example: maxAge 86,400,000 (one day) and a store stamped 90,000,000 ms
					// before now gives STALE and null. A timestamp later than now makes the age
					// negative and is also treated as stale, unless maxAge is 0 or less, which
					// skips the test.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = new Playlist(store, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private static final String PREFS_NAME = "com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager";

	/**
	 * Reads the status persisted by any instance of this service, or UNKNOWN when nothing was
	 * stored; valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app312524.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app312524.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app312524.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app312524.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app312524.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app312524.PlaylistManager.extra.FILENAME";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app312524.PlaylistManager.extra.FILES_RES_ID";

	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING with an
	 * error broadcast; an IOException during the write ends the same way.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean ok = false;
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlistToSave);
			if (store == null) {
				return;
			}
			try {
				store.write(this, filename);
				ok = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private static final String KEY_STATUS = "STATUS";

	private void setStatus(PlaylistStatus value) {
		status = value;
		persistStatus(KEY_STATUS, value);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before setStatus returns
				// and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app312524.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app312524.PlaylistManager.extra.PLAYLIST_ID";

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also counts as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is marked cancelled only while pending or running, and not while the status is
		// SAVING, so a write under way is left to finish.
		if ((status != PlaylistStatus.SAVING) && (store != null) && ((store.state == Playlist.PlaylistStore.PlaylistStoreState.PENDING) || (store.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING))) {
			store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if ((expander != null) && ((expander.state == Playlist.PlaylistBuilder.PlaylistBuilderState.PENDING) || (expander.state == Playlist.PlaylistBuilder.PlaylistBuilderState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means one day; intents from createLoadIntent carry 0 and
				// skip the age test.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even a successfully loaded playlist is
					// not broadcast once a cancel flag is seen.
					if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					}
					else {
						// notify that the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a cancelled or failed read.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist set earlier by a load, a previous expand or
				// setCurrentPlaylist; without one it reports ERROR_EXPANDING with no id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					String playlistToExpandID = playlistToExpand.id;
					// Each resource id defaults to 0 when its extra is absent, and getStringArray
					// throws Resources.NotFoundException for such an id, so callers must supply
					// all four arrays.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is honored unless the filename is the empty string; a null
					// filename still passes here, and savePlaylist then reports ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResID);
								String[] titlesArray = resources.getStringArray(titlesResID);
								String[] descriptionsArray = resources.getStringArray(descriptionsResID);
								String[] trackTypesArray = resources.getStringArray(trackTypesResID);
								Playlist.PlaylistBuilder builder = expander;
								// Metadata is copied from the source playlist; only the tracks
								// come from the resource arrays.
								builder.description = playlistToExpand.description;
								builder.imageUrl = playlistToExpand.imageUrl;
								builder.author = playlistToExpand.author;
								builder.category = playlistToExpand.category;
								expandedPlaylist = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancel during the build takes precedence over whatever build() returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandID);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED status and broadcast, so listeners see
						// the expansion even if the save then fails.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here - the work is done onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the service, which leads to onDestroy
				// repeating the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
