/*
 * Shows a podcast episode list and drives playback, downloads and ringtone setting through three
 * services. A playback service and a cache service are bound in onStart and unbound in onStop. A
 * playlist manager service loads, expands and saves the list. Replies from all three arrive as
 * local broadcasts on receivers that are registered in onStart and unregistered in onStop. The
 * playlist object is shared with the player and the manager, so methods compare it with isSameAs
 * before pushing it. Context menu group ids pick an episode action and item ids carry the list
 * position, while a background task reconciles cache entries with stored files and the player's
 * current track.
 */
package com.mivorio.dev137436.app312524;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast7025 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static switch read by the context menu: while true, remote episodes that are not yet cached
   * get the download entries.
   */
  private static boolean downloadsEnabled = true;
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Set once the cache service connects, and cleared on disconnect or in onStop.
   */
  private boolean cacheBound;
  /**
   * Set in onStart when the cache bind is requested, before the connection arrives. onStart skips
   * a second bind while either flag is set, and onStop unbinds when either is set, so each
   * bindService is matched by one unbindService.
   */
  private boolean cacheStarted;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds only the most recently started sync task, which is the one onStop cancels.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info dialog's scroll view. It is captured in onSaveInstanceState,
   * restored after recreation, reset to 0 for each new lookup and applied by a posted scrollTo in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The six track-info strings are written by fillTrackInfo or by the metadata listener and read
   * by onPrepareDialog. They are saved and restored across recreation under the TrackInfo keys,
   * and a null or empty value hides that row of the dialog.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Episode whose track info is being looked up; it is non-null while progress dialog 3 is up. It
   * is saved as a parcelable, and a restored non-null value makes onCreate treat track info as
   * open.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task; it is cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask infoTask;
  /**
   * A live episode whose uri equals this value skips the network lookup and shows empty info
   * instead; the value is saved and restored under LastBad7Html.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When set and no auto-play index is given, the audio connection or refreshAdapter starts track
   * 0.
   */
  private boolean autoPlayPending;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when a refresh spinner was requested before the options menu existed; onCreateOptionsMenu
   * then applies it.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it from whether the playlist is
   * expandable.
   */
  private boolean needRefresh;
  /**
   * True while dialog 2 shows track info; its OK and cancel handlers clear it, and it is saved
   * across recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheProvider cacheProvider;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private int toolbarColor;
  private String statusText;
  /**
   * Position of this class name in the activity_000_classes array, found in onCreate; it stays -1
   * when absent. It feeds TitleResolver for the fallback share text.
   */
  int activityIndex = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and list position of a sound request that
   * waits on a permission prompt; both are -1 when nothing waits.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private PlayMode playMode = PlayMode.STREAM;
  private Toast toast = null;
  private int textColor = -536870913;
  private int backgroundColor = -536870913;
  /**
   * audioBound is true between connect and disconnect. audioBindRequested covers the gap between
   * bindService and the connection, so onStart and playTrack do not bind twice.
   */
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareEnabled = false;
  private boolean blinkVisible = false;
  /**
   * Created on the main thread together with the activity, so runnables posted from background
   * callbacks run on the main thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra. It is -1 when absent and is reset
   * to -1 once used.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect, the screen and the service settle on one playlist object. If the service already
   * holds a non-empty playlist that isSameAs ours, our field and the adapter switch to the
   * service's instance, so both see the same index and state. If the service holds nothing, ours
   * is pushed to it, and a different non-empty playlist in the service is left alone. A cache sync
   * then starts and any pending auto-play runs: with autoPlayTrack 3, track 3 plays and both
   * auto-play values are cleared.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The service object is taken from the binder through the holder's reference; the null check
      // below guards the result.
      Podcast7025.this.audioService = ((AudioService)((BinderHolder)service).reference.get());
      Podcast7025.this.audioBound = true;
      if ((Podcast7025.this.playlist != null) && (Podcast7025.this.audioService != null))
      {
        Playlist servicePlaylist = Podcast7025.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Podcast7025.this.playlist.isSameAs(servicePlaylist))
          {
            Podcast7025.this.playlist = servicePlaylist;
            Podcast7025.this.audioService.playerType = 2;
            Podcast7025.this.audioService.setAutoStart(true);
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast7025.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Podcast7025.this.audioService.setPlaylist(Podcast7025.this.playlist);
          Podcast7025.this.audioService.playerType = 2;
          Podcast7025.this.audioService.setAutoStart(true);
        }
        Podcast7025.this.startCacheSync();
        if (Podcast7025.this.autoPlayTrack >= 0)
        {
          Podcast7025.this.playTrack(Podcast7025.this.autoPlayTrack);
          Podcast7025.this.autoPlayTrack = -1;
          Podcast7025.this.autoPlayPending = false;
        }
        else if (Podcast7025.this.autoPlayPending)
        {
          Podcast7025.this.playTrack(0);
          Podcast7025.this.autoPlayPending = false;
        }
      }
      // Rebuilds the options menu so the go-to-current-track entry is recomputed now that the
      // player is available.
      Podcast7025.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast7025.this.audioBound = false;
    }
  };
  /**
   * On connect, the cache service is pointed at the shared cache file and asked to load this
   * screen's own file by name. A later LOADED broadcast for either name restarts the sync. The
   * adapter gets the service as its cache provider and a sync starts. On disconnect, the adapter
   * loses its provider and the provider field is cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      Podcast7025.this.audioCacheService = ((AudioCacheService)((BinderHolder)service).reference.get());
      Podcast7025.this.cacheBound = true;
      Podcast7025.this.audioCacheService.switchFile("audio_cache.dat");
      Podcast7025.this.audioCacheService.loadIfNotFound("Podcast7025_cache.dat");
      // setAutoStart(true) is repeated here only when the player already holds our playlist.
      if ((Podcast7025.this.audioService != null) && (Podcast7025.this.playlist != null) && (Podcast7025.this.playlist.isSameAs(Podcast7025.this.audioService.getPlaylist())))
        Podcast7025.this.audioService.setAutoStart(true);
      PlaylistAdapter adapter = (PlaylistAdapter)Podcast7025.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheProvider(Podcast7025.this.audioCacheService);
      Podcast7025.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast7025.this.cacheBound = false;
      // The adapter is detached from the provider here as well as in onStop, so its rows stop
      // querying the lost service.
      Podcast7025.this.cacheProvider = null;
      PlaylistAdapter adapter = (PlaylistAdapter)Podcast7025.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheProvider(null);
    }
  };
  /**
   * Alternates the elapsed-time label between visible and invisible. Invisible keeps its space, so
   * the layout does not shift.
   */
  private Blinker blinkTimer = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast7025.this.currentTimeView != null)
      {
        Podcast7025.this.currentTimeView.setVisibility(Podcast7025.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Podcast7025.this.blinkVisible = !Podcast7025.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the player once per run. A position of -1 resets the time label to 0:00, and any other
   * position is formatted for the label. The runnable reposts itself through the seek bar every
   * 1000 ms, but only while the player reports playing, so a pause or stop ends the loop until it
   * is posted again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Podcast7025.this.audioService != null) && (Podcast7025.this.seekBar != null))
      {
        int position = Podcast7025.this.audioService.getPosition();
        if (position != -1)
        {
          Podcast7025.this.seekBar.setProgress(position);
          Podcast7025.this.setCurrentTimeText(TextFormatter.formatTime(position));
        }
        else
        {
          Podcast7025.this.seekBar.setProgress(position);
          Podcast7025.this.setCurrentTimeText("0:00");
        }
        if (Podcast7025.this.audioService.isPlaying())
          Podcast7025.this.seekBar.postDelayed(Podcast7025.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * Wraps the play intent as a service PendingIntent. Callers pass a fresh request code from
   * RequestCodes.next(), so intents for different downloads are not matched as the same
   * PendingIntent, which Android would otherwise return with its old extras.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist list, int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, buildPlayIntent(context, list, trackIndex, title), 0);
  }

  /**
   * Builds a PLAY intent for the playback service. It carries the track index, player type 2, the
   * playlist id when a playlist is given, the manager's action prefix and the title when
   * non-empty. It also carries a second PendingIntent, with its own fresh request code, that
   * starts the playlist manager's load request for this screen's JSON file.
   */
  private static Intent buildPlayIntent(Context context, Playlist list, int trackIndex, String title)
  {
    Intent intent = new Intent("com.mivorio.dev137436.app312524.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev137436.app312524.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 2);
    if (list != null)
      intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYLIST_ID", list.id);
    intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYLIST_MANAGER_PREFIX", Podcast7025_PlaylistManager.getActionPrefix());
    if ((title != null) && (!title.isEmpty()))
      intent.putExtra("com.mivorio.dev137436.app312524.extra.TITLE", title);
    Intent loadIntent = Podcast7025_PlaylistManager.createLoadIntent(context, "Podcast7025_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }

  /**
   * Builds the share text for one episode. With a non-empty title, the text is the title, then a
   * bracketed list of whichever of artist, album and formatted date are present, then a space and
   * the uri. For example, title "Ep 1" with artist "Ann" and no album or date gives "Ep 1 (Ann)
   * <uri>". Without a title only the uri is used, and a null item gives empty text. The result
   * always goes through the listening_to format.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String summary = item.title;
      if ((summary != null) && (summary.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasDate = (date != null) && (date.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasDate))
        {
          // Each part after the first present one is preceded by ", ", so absent parts leave no
          // stray separators. The date is parsed and then shown in abbreviated form through
          // DateUtils.
          summary = summary + " (";
          if (hasArtist)
          {
            summary = summary + artist;
            if (hasAlbum)
              summary = summary + ", " + album;
            if (hasDate)
            {
              Date parsedDate = DateUtils2.parseDate(date);
              summary = summary + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasAlbum)
          {
            summary = summary + album;
            if (hasDate)
            {
              Date parsedDate = DateUtils2.parseDate(date);
              summary = summary + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate)
          {
            Date parsedDate = DateUtils2.parseDate(date);
            summary = summary + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          summary = summary + ")";
        }
        // The title is non-empty at this point, so this step adds the space before the uri.
        if (summary.length() > 0)
          summary = summary + " ";
        text = summary + item.uri;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Completes a sound request once storage access is granted. The code and position are stored
   * first so that the rationale dialog and onRequestPermissionsResult can finish the request
   * later. Without WRITE_EXTERNAL_STORAGE it either shows the rationale or requests the permission
   * at once, and either way the grant returns under the same request code. With the permission
   * held, codes 1, 2 and 3 map to the ringtone, notification and alarm types and the stored
   * request is cleared; other codes do nothing.
   */
  private void setSoundWithPermission(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The positive (OK) button asks for the permission. Any other button drops the pending
            // request. The same listener serves both buttons.
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The stored pending code is used as the request code, so the result handler can map
              // it back to the sound type.
              ActivityCompat.requestPermissions(Podcast7025.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast7025.this.pendingRequestCode);
              return;
            default:
              Podcast7025.this.pendingRequestCode = -1;
              Podcast7025.this.pendingItemIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Podcast7025.this.pendingRequestCode = -1;
            Podcast7025.this.pendingItemIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case 1:
      setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Asks the playlist manager service to load this screen's JSON file and passes maxAgeMillis
   * under the max-age extra. The outcome arrives as PLAYLIST_LOADED, which installs the list, or
   * as PLAYLIST_NOT_LOADED, which starts an expansion from the resource arrays.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.action.LOAD", null, this, Podcast7025_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.FILENAME", "Podcast7025_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called when a lookup ends, possibly from a task callback. The lookup state is cleared at once,
   * and the dialog work is posted to the main-thread handler. That work removes the progress
   * dialog, fills the fields, resets the scroll to the top and shows the track-info dialog.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Podcast7025.this.removeDialog(3);
          Podcast7025.this.fillTrackInfo(item, info);
          Podcast7025.this.trackInfoScrollY = 0;
          Podcast7025.this.showingTrackInfo = true;
          Podcast7025.this.showDialog(2);
          Podcast7025.this.isNewBadHtml(item.uri);
        }
      });
  }

  /**
   * Applies a repeat mode to the player and to our playlist, and stores its name under REPEAT_MODE
   * in the named preferences file, written synchronously with commit. A null or empty message
   * skips the toast. Otherwise one Toast is created lazily and reused, so repeated taps replace
   * its text instead of queueing new toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app312524.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * With real stream info, compared by identity with the shared empty instance, the title gains a
   * blank line and the stream description. The stream block then lists status, current and total
   * listeners, peak, maximum and bitrate, one per line. Without it only the episode title is kept.
   * Artist, album and year are always emptied, so onPrepareDialog hides those rows, and the
   * description comes from the episode itself.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      String newline = System.getProperty("line.separator");
      this.trackTitle = info.description().length() > 0 ? item.title + newline + newline + info.description() : item.title;
      this.trackShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
          + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners)) + newline
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
          + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
          + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    }
    else
    {
      this.trackTitle = item.title;
      this.trackShoutcast = "";
    }
    this.trackArtist = "";
    this.trackAlbum = "";
    this.trackYear = "";
    this.trackDescription = item.description;
  }

  /**
   * Shows the message with OK and Cancel buttons. Dismissing it without pressing a button reaches
   * only the cancel listener, which callers use to drop their pending request.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * False when the cache service is unbound or the name is null or empty. The sync task calls it
   * off the main thread, so the service field is read once.
   */
  private boolean isFileCached(String fileName)
  {
    AudioCacheService cacheService = this.audioCacheService;
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getFilePath(fileName)).exists());
  }

  /**
   * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
   * non-null uri counts as new; a null uri never does.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * Explains and then opens the system screen that grants WRITE_SETTINGS for this package, using
   * request code 50. The stored code and position survive the round trip, because onActivityResult
   * re-checks the setting and, if it is granted, continues with setSoundWithPermission for the
   * storage step. Cancel, back or dismissal clears the stored request.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev137436.app312524"));
          Podcast7025.this.startActivityForResult(intent, 50);
          return;
        default:
          Podcast7025.this.pendingRequestCode = -1;
          Podcast7025.this.pendingItemIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Podcast7025.this.pendingRequestCode = -1;
        Podcast7025.this.pendingItemIndex = -1;
      }
    });
  }

  /**
   * Hands a newly loaded playlist to the player without losing its place. If the player holds a
   * playlist whose fields differ from ours and that is not isSameAs the new one, nothing is
   * pushed. Otherwise the position carries over: the player's index stays if its item is still the
   * current item; if not, the new list is searched for an equal item, then for the same uri.
   * Example: an episode that moved from index 4 to 5 makes the new current index 5. The playback
   * state is copied and the list pushed.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        boolean sameContents = true;
        // Compare the service's playlist with ours field by field
        if (this.playlist != servicePlaylist)
        {
          // A null field counts as different from the player's playlist, while the very same
          // instance counts as equal and skips the comparison.
          if (this.playlist instanceof Playlist)
          {
            if ((!EqualityUtils.equal(servicePlaylist.name, this.playlist.name)) || (!EqualityUtils.equal(servicePlaylist.id, this.playlist.id))
                || (!EqualityUtils.equal(servicePlaylist.title, this.playlist.title)) || (!EqualityUtils.equal(servicePlaylist.folder, this.playlist.folder))
                || (!EqualityUtils.equal(servicePlaylist.order, this.playlist.order)) || (!EqualityUtils.equal(servicePlaylist.sourceType, this.playlist.sourceType))
                || (!EqualityUtils.equal(servicePlaylist.repeatMode, this.playlist.repeatMode)) || (!EqualityUtils.equal(servicePlaylist.itemClassName, this.playlist.itemClassName))
                || (!EqualityUtils.equal(servicePlaylist.items, this.playlist.items)) || (!EqualityUtils.equal(servicePlaylist.path, this.playlist.path)))
              sameContents = false;
          }
          else
          {
            sameContents = false;
          }
        }
        if (!sameContents)
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          // An index of -1, or one whose item no longer matches the player's current item,
          // triggers the search. When the player has no current item, the index stays -1 and
          // nothing is set.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = -1;
              if (newPlaylist.items != null)
              {
                int count = newPlaylist.items.size();
                for (int i = 0; i < count; i++)
                  if (currentItem.equals(newPlaylist.items.get(i)))
                  {
                    index = i;
                    break;
                  }
              }
              if (index == -1)
                index = newPlaylist.indexOf(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // The guard keeps a -1 or out-of-range index from being set on the new list.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * Keeps the text in statusText so it survives recreation, then shows it in the track_title view.
   * That view is looked up lazily and cached until playTrack or onStop clears it.
   */
  private void setStatusText(String text)
  {
    this.statusText = text;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(text);
  }

  /**
   * Starts playback of a list position through the player. The item is read from the adapter, so
   * the index is an adapter position, and nothing is sent when the adapter, the item or the player
   * is missing. The playlist is pushed first so that the PLAY intent's index refers to it. A
   * stored cache position of 0 or more for the uri goes along as SEEK_TO, so playback resumes
   * there. If the player is not bound yet, the same intent is used to bind it.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = adapter.getItem(index);
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setAutoStart(true);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app312524.extra.TRACK_INDEX", index);
      if (this.audioCacheService != null)
      {
        int storedPosition = this.audioCacheService.getProgress(item.uri);
        if (storedPosition >= 0)
          intent.putExtra("com.mivorio.dev137436.app312524.extra.SEEK_TO", storedPosition);
      }
      startService(intent);
      this.titleView = null;
      if (!this.audioBound)
      {
        this.audioBindRequested = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks, in order, that storage is mounted, that a playlist exists, that the position is valid,
   * that the episode is not a live stream and, for ringtones, that the device has telephony. Each
   * failure shows its own toast. Otherwise the episode, the playlist folder and the
   * RingtoneManager type go to SetRingtoneService, whose result returns as a local broadcast.
   */
  private void setAsSound(int itemIndex, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(itemIndex))
          item = this.playlist.getItem(itemIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.stream.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev137436.app312524.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev137436.app312524.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev137436.app312524.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Always OFF; PlaylistManagerReceiver forces this mode onto each loaded or expanded playlist.
   */
  private static Playlist.RepeatMode getRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Maps a RingtoneManager type to its display-name resource. Any type other than ringtone,
   * notification or alarm throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameId;
    if (soundType != RingtoneManager.TYPE_ALARM)
    {
      switch (soundType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Yields "podcast_event".
   */
  private static String getEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the resource arrays of file names, titles, descriptions and track
   * types. A fresh manual playlist shell, with this screen's storage path and episode class, is
   * published through the manager's static current playlist before the EXPAND request starts. The
   * manager is told to save the result as this screen's JSON file. The refresh spinner stays up
   * until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast7025_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storagePath = "Podcast7025/podcast_playlist_0";
    builder.sourceType = Playlist.SourceType.MANUAL;
    builder.playbackMode = getPlaybackMode();
    builder.initialRepeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = "com.mivorio.dev137436.app312524.Podcast7025_Episode";
    Podcast7025_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7025_track_files);
    intent.putExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7025_track_titles);
    intent.putExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7025_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7025_track_types);
    intent.putExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.FILENAME", "Podcast7025_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use; later calls hand it the current playlist and, when bound,
   * the cache service. The saved scroll position is then restored. With a player and a playlist, a
   * pending auto-play starts only when the player is active, or when it is paused on another
   * playlist. Example: autoPlayTrack 2 while the player is paused on this same playlist plays
   * nothing, yet autoPlayTrack still resets to -1. With neither auto-play request set, it returns
   * before touching autoPlayPending.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null)
          adapter.setCacheProvider(this.audioCacheService);
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending)
          return;
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Returns SEQUENTIAL, the order given to every playlist this screen builds or installs.
   */
  private Playlist.PlaybackMode getPlaybackMode()
  {
    Playlist.PlaybackMode mode = Playlist.PlaybackMode.SEQUENTIAL;
    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.order;
      else if (this.audioService != null)
        mode = this.audioService.getPlaybackMode();
      else
        mode = Playlist.PlaybackMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Scrolls to the position stored under listIndex in this activity's preferences, or to 0 when
   * nothing was stored.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int position = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(position);
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Stores the first fully visible row under listIndex, or 0 when no row is fully visible. With a
   * playlist, it also stores the playlist's playback state name and current index. It is called
   * from onPause and before a refresh.
   */
  private void saveScrollPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the player holds a playlist that isSameAs ours, whether or not anything is playing.
   * This routes prev and next to the player and filters player broadcasts.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * From Build.VERSION_CODES.M on, WRITE_SETTINGS is a special access the user grants in system
   * settings. Earlier levels grant it at install, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Each call starts a fresh pass and keeps only its reference, which onStop cancels.
   */
  private void startCacheSync()
  {
    this.cacheSyncTask = new CacheSyncTask();
    if (this.cacheSyncTask != null)
      this.cacheSyncTask.execute(new Void[0]);
  }

  /**
   * PHONE_TYPE_NONE means no telephony. A missing TelephonyManager counts as having a phone.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Only MEDIA_MOUNTED counts; a read-only mount returns false.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * When the options menu exists, the refresh item's action view becomes the progress layout.
   * Otherwise the request is remembered and applied by onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      this.progressPending = false;
    }
    else
    {
      this.progressPending = true;
    }
  }

  /**
   * Restores the refresh icon and drops any remembered spinner request.
   */
  private void hideRefreshAction()
  {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
    this.progressPending = false;
  }

  /**
   * Publishes our playlist through the manager's static current playlist, then asks the manager to
   * save it as this screen's JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.action.SAVE", null, this, Podcast7025_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.FILENAME", "Podcast7025_playlist.json");
    Podcast7025_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Opens the episode detail screen for a tapped row, with CLEAR_TOP set and the row passed as
   * TRACK_INDEX. Our playlist is published through the manager's static slot first. The launch
   * goes through AdLoader.showInterstitial wrapped in an IntentLaunch, and negative positions are
   * ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    Intent intent = new Intent(this, Podcast7025_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast7025_PlaylistManager.setCurrentPlaylist(this.playlist);
    AdLoader.showInterstitial(this, new IntentLaunch(this, intent));
  }

  /**
   * Builds the per-episode menu. Group ids select the action in onContextItemSelected: 11 download
   * and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete,
   * 4 share. The item id is the list position. Remote episodes that are neither local nor cached
   * get entries driven by cache status and the player. Other episodes get play controls driven by
   * the playlist's stored playback state. Without a bound cache service, only the share entry can
   * appear.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position)))
      return;
    AudioItem item = this.playlist.getItem(position);
    if (item != null)
      menu.setHeaderTitle(item.title);
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (this.audioCacheService != null)
    {
      if ((item != null) && (item.isRemote()) && (!item.isLocal()) && (!this.audioCacheService.isAvailable(item.uri)))
      {
        if (downloadsEnabled)
        {
          CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
          // Download entries appear only when the uri is not queued, downloading, downloaded or
          // playing, and "download and play" is also left out while it streams. Example: status
          // NONE yields both download entries plus stream.
          if ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
              && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING))
          {
            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
              menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
          }
        }
        if (this.audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
          menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
        if ((status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING)
            && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING))
          menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
        // An episode is current when the player holds this playlist and the position is that
        // playlist's current index.
        boolean isCurrentTrack = (this.audioService != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));
        if ((isCurrentTrack) && (this.audioService.isPlaying()))
          menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        if ((isCurrentTrack) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
        {
          menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
          if ((this.audioService != null) && (this.audioService.getPosition() > 0))
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        else if (this.audioCacheService.getProgress(item.uri) > 0)
        {
          // An episode that is not current can still be rewound when the cache holds a stored
          // position above 0 for it.
          menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        boolean isCurrentTrack = (this.audioService != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));
        // This stored state is the one syncServicePlaylist copies from the player.
        AudioService.PlaybackState state = this.playlist.playbackState;
        if ((!isCurrentTrack) || (state != AudioService.PlaybackState.Playing))
          menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
        if (isCurrentTrack)
        {
          if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
          if (state != AudioService.PlaybackState.Stopped)
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
          if ((this.audioService != null) && (this.audioService.getPosition() > 0))
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        else if (this.audioCacheService.getProgress(item.uri) > 0)
        {
          menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        if ((item != null) && (this.audioCacheService.isAvailable(item.uri)))
          menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
      }
    }
    if (this.shareAllowed)
      menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast7025_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isAllowed(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen. The result code is ignored and the setting
   * itself is re-checked instead. If it is granted and a request is still stored, the
   * storage-permission step runs next; if it is not granted, the stored request is dropped. Every
   * result is still forwarded to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1))
          setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons. Play pushes our playlist and starts the player at our current
   * index, or at 0 without a playlist. Prev and next go to the player when it holds this playlist.
   * Otherwise they only move our playlist's selection and redraw the list, and with no playlist
   * they show an error toast. Pause and stop go straight to the player when one is bound.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    int id = v.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev137436.app312524.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 2);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      if (isPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceType.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getPlaybackMode() == Playlist.PlaybackMode.SEQUENTIAL)
      {
        getString(R.string.audio_shuffle_is_on);
        return;
      }
      getString(R.string.audio_shuffle_is_off);
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
      // step in a toast. Without a playlist the cycle starts as if from OFF, so the first tap
      // selects ONE_TRACK.
      Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Runs the action chosen in the episode menu. The item id is the list position. A position of
   * -1, or an unknown group, goes to the superclass, while handled groups return true. Group 6
   * stores the episode and shows the progress dialog, whose preparation starts the metadata
   * lookup. The remaining groups match the entries built in onCreateItemContextMenu, apart from
   * the sound groups handled next.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
          this.pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      if (this.ringtoneAllowed)
      {
        // Groups 1 to 3 act only when allowed. They go through the write-settings screen first if
        // needed, then through the storage permission, and the group id travels as the request
        // code that later selects the sound type.
        if (canWriteSettings())
          setSoundWithPermission(1, position);
        else
          requestWriteSettingsPermission(1, position);
      }
      break;
    case 2:
      if (this.notificationAllowed)
      {
        if (canWriteSettings())
          setSoundWithPermission(2, position);
        else
          requestWriteSettingsPermission(2, position);
      }
      break;
    case 3:
      if (this.alarmAllowed)
      {
        if (canWriteSettings())
          setSoundWithPermission(3, position);
        else
          requestWriteSettingsPermission(3, position);
      }
      break;
    case 4:
      if (this.shareAllowed)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            String text = describeItem(audioItem);
            if (text.length() == 0)
              text = getString(R.string.listening_to, TitleResolver.resolve(this, this.activityIndex));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
          startActivity(intent);
      }
      break;
    // Download and play applies to remote, non-live episodes. A PendingIntent that plays this
    // position is built with a fresh request code and handed to the cache service as the autoplay
    // action. When the service is not bound, the same request goes out as a DOWNLOAD intent with
    // AUTOPLAY set.
    case 11:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.stream.isLive()))
        {
          int requestCode = RequestCodes.next();
          PendingIntent playIntent = buildPlayPendingIntent(this, this.playlist, position, audioItem.title, requestCode);
          if (playIntent != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(audioItem.uri, false, true, playIntent);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // A plain download of a remote, non-live episode goes through the bound service, or through a
    // DOWNLOAD intent with AUTOPLAY false.
    case 12:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.stream.isLive()))
        {
          if (this.audioCacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
          {
            this.audioCacheService.download(audioItem.uri, false);
          }
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
          this.audioCacheService.cancelDownload(audioItem.uri);
      }
      break;
    case 14:
    case 15:
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop reach the player only for the position it is on within this playlist.
    case 16:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position)))
      {
        this.audioService.playerType = 2;
        this.audioService.setAutoStart(true);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position)))
      {
        this.audioService.playerType = 2;
        this.audioService.setAutoStart(true);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // For the player's current track, rewind seeks to 0 and clears the stored position. For any
    // other track, only the stored position is cleared, which needs the cache service. The list
    // redraws only when one of these ran.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position)))
        {
          this.audioService.playerType = 2;
          this.audioService.setAutoStart(true);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null)
            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Deletes the cached file through the bound service, or through a DELETE intent when unbound.
    // The DELETED broadcast then shows a toast for episodes in this playlist.
    case 19:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
          if (this.audioCacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
          else
          {
            this.audioCacheService.deleteCachedFile(audioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the list, works out activityIndex, restores the saved dialog and status state, and
   * reads AutoPlayTrack from the launching intent. If the manager is not loading, an expandable
   * playlist is loaded from its JSON file, while a fixed one is built here and shown at once. If a
   * load is already running, a fresh start recomputes whether the playlist is expandable, and a
   * running expansion gets the refresh spinner.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast7025_activity_title);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // The class name must equal the package name, a dot and an array entry. For example, in
    // package com.x the entry "Podcast7025" matches the class com.x.Podcast7025. With no match,
    // the index stays -1.
    if (this.activityIndex == -1)
    {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String className = getClass().getName();
      String prefix = getPackageName() + ".";
      int index = -1;
      for (int i = 0; i < classNames.length; i++)
        if (className.equals(prefix + classNames[i]))
        {
          index = i;
          break;
        }
      this.activityIndex = index;
    }
    boolean trackInfoOpen;
    if (savedInstanceState != null)
    {
      // A lookup that was in flight at save time also counts as open track info.
      trackInfoOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoOpen;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null)
        trackInfoOpen = true;
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Re-shows the restored status line in the title view.
      if (this.statusText != null)
        setStatusText(this.statusText);
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoOpen = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    if (!Podcast7025_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // A one-day limit is used on a fresh start. 0 is passed when recreating with track
        // info shown or pending.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoOpen) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storagePath = "Podcast7025/podcast_playlist_0";
        builder.withContext(this);
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.playbackMode = getPlaybackMode();
        builder.initialRepeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev137436.app312524.Podcast7025_Episode";
        this.playlist = builder.build();
        refreshAdapter();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, both flags are derived here, since no saved
      // state supplies them.
      if (savedInstanceState == null)
        this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this));
      if (Podcast7025_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // Records the display rotation at creation time.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
  }

  /**
   * Dialog 2 is the track-info dialog. Its inflated view is kept in trackInfoView so that
   * onPrepareDialog and onSaveInstanceState can reach its rows, and OK or cancel clears
   * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the
   * running lookup, forgets the episode and removes the dialog, so the next showDialog(3) builds a
   * fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Podcast7025.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Podcast7025.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      result = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Podcast7025.this.infoTask != null)
          {
            Podcast7025.this.infoTask.cancel(true);
            Podcast7025.this.infoTask = null;
            Podcast7025.this.pendingItem = null;
            Podcast7025.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      result = super.onCreateDialog(id);
      break;
    }
    return result;
  }

  /**
   * Share is shown as a permanent action when shareEnabled and removed otherwise. The refresh item
   * is kept and remembered only when needRefresh, and a spinner requested earlier is applied now
   * that the item exists. Otherwise the item is removed and refreshItem is cleared, so later
   * spinner requests are only remembered.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefresh)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressPending)
        showRefreshAction();
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata lookup and drops the episode and player references before the base class
   * tears down.
   */
  @Override
  public void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // Opens the detail screen for the player's current track, but only when the player holds this
    // playlist and it has a current index. Otherwise a no-current-track toast appears.
    case R.id.goto_current_track:
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if ((samePlaylist) && (currentIndex != -1))
        {
          Intent intent = new Intent(this, Podcast7025_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast7025_PlaylistManager.setCurrentPlaylist(this.playlist);
          startActivity(intent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    // The scroll position is saved first, so the rebuilt list can restore it, and then the
    // playlist is expanded again.
    case R.id.refresh:
      saveScrollPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Menu repeat choices apply silently, with a null message, and need a playlist; without one
    // they fall through to the superclass.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;
    // With a started player, the share text is listening_to with the player's title, unless that
    // title is empty or the no_track placeholder, followed by a space and the current item's uri.
    // Without a started player, the playlist's current episode is described. If the text is still
    // empty, the activity title from TitleResolver fills the listening_to format.
    case R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.isStarted()))
      {
        String title = this.audioService.getTrackTitle();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, title);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = describeItem(this.playlist.getCurrentItem());
      }
      if (text.length() == 0)
        text = getString(R.string.listening_to, TitleResolver.resolve(this, this.activityIndex));
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(shareIntent);
      return true;
    case R.id.shuffle_mode_off:
    case R.id.shuffle_mode_on:
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll position each time the screen leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveScrollPosition();
    this.retainedInstance = false;
  }

  /**
   * Dialog 2 fills the track-info rows. For each field the heading, divider and text are hidden
   * when the value is null or empty. Dialog 3 starts the metadata lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackYear != null) && (this.trackYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posted so that the scroll runs after the dialog has laid out its new text. It
            // applies the saved offset, or the top after a new lookup.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Podcast7025.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Starts the lookup for the episode stored when the menu entry was chosen. Live streams use
      // LiveInfoTask for stream info, unless their uri matches lastBadHtml, in which case empty
      // info is shown directly. Other episodes use AssetInfoTask on an asset file descriptor for
      // bundled files, or RemoteInfoTask on the uri otherwise. With no stored episode, the
      // progress dialog is removed in a posted runnable, after this prepare call returns.
      final AudioItem audioItem = this.pendingItem;
      if (audioItem != null)
      {
        if (audioItem.stream.isLive())
        {
          if (isNewBadHtml(audioItem.uri))
          {
            this.pendingItem = audioItem;
            LiveInfoTask.Listener liveListener = new LiveInfoTask.Listener()
            {
              @Override
              public void onInfo(ShoutcastInfo info)
              {
                Podcast7025.this.showTrackInfo(audioItem, info);
              }
            };
            LiveInfoTask liveInfoTask = new LiveInfoTask(liveListener);
            this.infoTask = liveInfoTask;
            liveInfoTask.execute(new String[] { audioItem.uri });
            return;
          }
          showTrackInfo(audioItem, ShoutcastInfo.empty());
          return;
        }
        this.pendingItem = audioItem;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
        {
          @Override
          public void onInfo(String title, String album, String artist, String year)
          {
            // The listener clears the lookup state, closes the progress dialog and stores the tag
            // fields along with the episode's own description. It then opens dialog 2 at the top.
            Podcast7025.this.infoTask = null;
            Podcast7025.this.pendingItem = null;
            Podcast7025.this.removeDialog(3);
            Podcast7025.this.trackTitle = title;
            Podcast7025.this.trackAlbum = album;
            Podcast7025.this.trackArtist = artist;
            Podcast7025.this.trackYear = year;
            Podcast7025.this.trackShoutcast = "";
            Podcast7025.this.trackDescription = audioItem.description;
            Podcast7025.this.trackInfoScrollY = 0;
            Podcast7025.this.showingTrackInfo = true;
            Podcast7025.this.showDialog(2);
          }
        };
        if (audioItem.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
          this.infoTask = assetInfoTask;
          try
          {
            String uri = audioItem.uri;
            String folder = this.playlist.folder;
            // Asset paths join the playlist folder and the uri: folder "audio" and uri "ep1.mp3"
            // give "audio/ep1.mp3". A null or empty folder uses the uri alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, the dialog still opens, showing only the episode's
            // own title and description.
            e.printStackTrace();
            this.infoTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Podcast7025.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                }
              });
            return;
          }
        }
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
        this.infoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[] { audioItem.uri });
        return;
      }
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Podcast7025.this.removeDialog(3);
          }
        });
    }
  }

  /**
   * The go-to-current-track entry is visible under the same condition its handler checks: the
   * player holds this playlist and the playlist has a current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null)
    {
      boolean visible = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if ((samePlaylist) && (currentIndex != -1))
          visible = true;
      }
      gotoItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * An empty grant array means the prompt was interrupted, and it is treated as denied. Request 3
   * maps to the alarm type, as in setSoundWithPermission. The pending state is cleared whatever the
   * outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Acts only for expandable playlists. The manager's stored status decides between expanding
   * again (EXPANDED) and reloading the saved file with a one-day limit (SAVED); other statuses do
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdLoader.resume();
      PlaylistStatus status = Podcast7025_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that a retained object is being handed over; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves everything onCreate restores, under the same keys. The pending episode is stored only
   * while a lookup runs, and the dialog scroll offset is read from the live view only while track
   * info is shown.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player with a START intent, as a bind only with no startService. It starts and binds
   * the cache service with BIND_IMPORTANT, and each bind is guarded so that one already requested
   * or connected is not repeated. An already bound cache service is pointed at the cache files
   * again. Each of the four receivers is registered on the local broadcast manager only when its
   * field is null; onStop unregisters them and clears the fields, so a later onStart registers
   * fresh ones.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playMode = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.audioBound) && (!this.audioBindRequested))
    {
      this.audioBindRequested = true;
      Intent audioIntent = new Intent("com.mivorio.dev137436.app312524.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!this.cacheBound) && (!this.cacheStarted))
    {
      this.cacheStarted = true;
      Intent cacheIntent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null))
    {
      this.audioCacheService.switchFile("audio_cache.dat");
      this.audioCacheService.loadIfNotFound("Podcast7025_cache.dat");
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312524.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null)
        this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312524.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app312524.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app312524.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app312524.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app312524.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312524.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app312524.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
  }

  /**
   * Releases what onStart acquired. It saves an expandable playlist unless the manager is already
   * saving, cancels the sync task, unbinds the player, and detaches the cache from the adapter
   * before saving and unbinding it. It then unregisters each receiver and clears its field.
   * Finally it drops the cached title and seek-bar views and hides the spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Podcast7025_PlaylistManager.isSaving(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // unbindService on a connection that was never bound throws IllegalArgumentException, so the
    // call runs only when a bind was requested or completed.
    if ((this.audioBound) || (this.audioBindRequested))
    {
      unbindService(this.audioConnection);
      this.audioBound = false;
      this.audioBindRequested = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCacheProvider(null);
    // The cache is saved while the service reference is still set, because the unbind step below
    // clears it.
    AudioCacheService.saveCache(this, this.audioCacheService);
    if ((this.cacheBound) || (this.cacheStarted))
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheStarted = false;
      this.audioCacheService = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  /**
   * A swatch color of -1 is ignored and the previous toolbar color is kept.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int toolbarTextColor)
  {
    if (color != -1)
      this.toolbarColor = color;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev137436.app312524.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev137436.app312524.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Installs playlists from the manager. LOADED and EXPANDED both take the manager's current
   * playlist, force repeat OFF and sequential order, sync the list into the player and refresh the
   * rows. LOADED also saves the list back, while EXPANDED hides the spinner. NOT_LOADED starts an
   * expansion. An ERROR whose status extra names ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, so it compares the player's list with
        // the previous one. A player with no list also receives the new one.
        boolean pushToService = (Podcast7025.this.audioService != null)
            && ((Podcast7025.this.audioService.getPlaylist() == null) || (Podcast7025.this.audioService.getPlaylist().isSameAs(Podcast7025.this.playlist)));
        Playlist.RepeatMode repeatMode = Podcast7025.getRepeatMode();
        Playlist.PlaybackMode playbackMode = Podcast7025.this.getPlaybackMode();
        Playlist currentPlaylist = Podcast7025_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          Podcast7025.this.playlist = currentPlaylist;
          Podcast7025.this.playlist.repeatMode = repeatMode;
          Podcast7025.this.playlist.order = playbackMode;
          Podcast7025.this.syncServicePlaylist(Podcast7025.this.playlist);
          Podcast7025.this.refreshAdapter();
          Podcast7025.this.savePlaylist();
          if (pushToService)
          {
            Podcast7025.this.audioService.setPlaylist(Podcast7025.this.playlist);
            Podcast7025.this.audioService.playerType = 2;
          }
          Podcast7025.this.supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Podcast7025.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean pushToService = (Podcast7025.this.audioService != null)
            && ((Podcast7025.this.audioService.getPlaylist() == null) || (Podcast7025.this.audioService.getPlaylist().isSameAs(Podcast7025.this.playlist)));
        Playlist.RepeatMode repeatMode = Podcast7025.getRepeatMode();
        Playlist.PlaybackMode playbackMode = Podcast7025.this.getPlaybackMode();
        Playlist currentPlaylist = Podcast7025_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          Podcast7025.this.playlist = currentPlaylist;
          Podcast7025.this.playlist.repeatMode = repeatMode;
          Podcast7025.this.playlist.order = playbackMode;
          Podcast7025.this.syncServicePlaylist(Podcast7025.this.playlist);
          Podcast7025.this.refreshAdapter();
          if (pushToService)
          {
            Podcast7025.this.audioService.setPlaylist(Podcast7025.this.playlist);
            Podcast7025.this.audioService.playerType = 2;
          }
          Podcast7025.this.supportInvalidateOptionsMenu();
        }
        Podcast7025.this.hideRefreshAction();
        return;
      }
      if ((!"com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev137436.app312524.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING:
            Podcast7025.this.hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Reacts to cache broadcasts. A status change redraws the list, and a deletion shows a toast
   * when the uri belongs to this playlist. A LOADED broadcast for either cache file restarts the
   * sync and redraws the list. An ERROR with a non-empty message shows that message as a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast7025.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ((!"com.mivorio.dev137436.app312524.AudioCache.broadcast.DOWNLOADED".equals(action))
          && (!"com.mivorio.dev137436.app312524.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (Podcast7025.this.playlist != null) && (Podcast7025.this.playlist.indexOf(uri) != -1))
            Toast.makeText(Podcast7025.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          return;
        }
        if ("com.mivorio.dev137436.app312524.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
          if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast7025_cache.dat"))))
          {
            Podcast7025.this.startCacheSync();
            RecyclerView.Adapter adapter = Podcast7025.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          return;
        }
        if ((!"com.mivorio.dev137436.app312524.AudioCache.broadcast.CANCELLED".equals(action))
            && ("com.mivorio.dev137436.app312524.AudioCache.broadcast.ERROR".equals(action)))
        {
          String message = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0))
            Toast.makeText(Podcast7025.this, message, Toast.LENGTH_LONG).show();
        }
        return;
      }
      String uri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (Podcast7025.this.playlist != null))
        Podcast7025.this.playlist.indexOf(uri);
    }
  }

  /**
   * Ignores player broadcasts unless the player holds this playlist. A state change redraws the
   * rows. A position change moves the seek bar and time label when the seek bar exists. An ERROR
   * with a message replaces the status line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Podcast7025.this.isPlaylistPlaying())
        return;
      if ("com.mivorio.dev137436.app312524.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev137436.app312524.extra.STATE");
        intent.getIntExtra("com.mivorio.dev137436.app312524.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = Podcast7025.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev137436.app312524.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Podcast7025.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev137436.app312524.extra.SEEK_POSITION", 0);
          Podcast7025.this.seekBar.setProgress(position);
          Podcast7025.this.setCurrentTimeText(TextFormatter.formatTime(position));
        }
        return;
      }
      if ("com.mivorio.dev137436.app312524.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        return;
      if ((!"com.mivorio.dev137436.app312524.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev137436.app312524.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.ERROR_MESSAGE");
        if (message != null)
          Podcast7025.this.setStatusText(message);
      }
    }
  }

  /**
   * Runs one reconciliation pass off the main thread and reports whether any cache entry changed.
   * onPostExecute redraws the list only when the pass was not cancelled and did change something.
   * The loops test isCancelled before each episode, so a cancel from onStop stops the pass between
   * items.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheSyncTask()
    {
    }

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      // The fields are read once: the main thread may clear or replace them while this pass runs.
      Playlist list = Podcast7025.this.playlist;
      AudioCacheService cache = Podcast7025.this.audioCacheService;
      AudioService player = Podcast7025.this.audioService;
      boolean changed = false;
      if ((list != null) && (cache != null))
      {
        String storageState = Environment.getExternalStorageState();
        boolean storageReadable = (Environment.MEDIA_MOUNTED.equals(storageState)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
        boolean canDownloadQueued = StorageUtils.canDownloadQueued();
        // With a player, the pass does the flag reconciliation of the other branch plus two
        // playback rules. Queued downloads restart when downloading is possible and the episode is
        // remote and not live. A PLAYING or STREAMING entry for an episode the player is not on
        // becomes STOPPED, and the player's current episode is then marked STREAMING, PLAYING or
        // PAUSED. Example: after the player moves from episode 2 to 3, episode 2 becomes STOPPED
        // and episode 3 PLAYING.
        if (player != null)
        {
          boolean samePlaylist = list.isSameAs(player.getPlaylist());
          // On another playlist there is no current item, and isCurrent is only acted on together
          // with samePlaylist.
          AudioItem currentItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
          int count = list.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = list.getItem(i);
            if (audioItem == null)
              continue;
            String uri = audioItem.uri;
            boolean isCurrent = audioItem.isSameAs(currentItem);
            if (cache.isCached(uri))
            {
              CacheItem cacheItem = cache.getCacheItem(uri);
              // An entry kept offline loses its flag when storage is unreadable or its file is
              // gone. A DOWNLOADED entry without the flag gains it when the file exists and is
              // reset to NONE when it does not.
              if (cacheItem.keepOffline)
              {
                if (!((storageReadable) && (Podcast7025.this.isFileCached(cacheItem.fileName))))
                {
                  cache.setFlag(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
              {
                if ((storageReadable) && (Podcast7025.this.isFileCached(cacheItem.fileName)))
                  cache.setFlag(uri, true);
                else
                  cache.setStatus(uri, CacheItem.CacheStatus.NONE);
                changed = true;
              }
              CacheItem.CacheStatus status = cacheItem.status;
              if ((canDownloadQueued) && (status == CacheItem.CacheStatus.QUEUED))
              {
                if ((audioItem.isRemote()) && (!audioItem.stream.isLive()))
                  cache.download(audioItem.uri, false);
              }
              else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                cache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                changed = true;
              }
            }
            if ((samePlaylist) && (isCurrent))
            {
              if (player.isPlaying())
              {
                if (player.isStreaming())
                  cache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                else
                  cache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                changed = true;
              }
              else if (player.isPaused())
              {
                cache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player, only the keep-offline flags and DOWNLOADED entries are reconciled
          // with the files on storage.
          int count = list.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = list.getItem(i);
            if (audioItem == null)
              continue;
            String uri = audioItem.uri;
            if (!cache.isCached(uri))
              continue;
            CacheItem cacheItem = cache.getCacheItem(uri);
            if (cacheItem.keepOffline)
            {
              if ((storageReadable) && (Podcast7025.this.isFileCached(cacheItem.fileName)))
                continue;
              cache.setFlag(uri, false);
            }
            else
            {
              if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                continue;
              if ((storageReadable) && (Podcast7025.this.isFileCached(cacheItem.fileName)))
                cache.setFlag(uri, true);
              else
                cache.setStatus(uri, CacheItem.CacheStatus.NONE);
            }
            changed = true;
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean result)
    {
      if ((!isCancelled()) && (result.booleanValue()) && (Podcast7025.this.recyclerView != null))
      {
        RecyclerView.Adapter adapter = Podcast7025.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
