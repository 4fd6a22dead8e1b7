/*
 * Checks three features reached from the podcast list: the track info dialog opened by a context
 * item in group 6, setting an episode as a system sound through SetRingtoneService, and
 * LiveInfoTask's reading of a status page. Each test starts the list afresh and reads its private
 * playlist field by reflection. startList picks the first row that is neither live nor an asset,
 * and the tags and the downloaded file are keyed on that row's uri. Tags and failures are placed
 * on Robolectric's media retriever shadow, the service's results are collected as local
 * broadcasts, and status pages are served through Device.
 */
package com.mivorio.dev137436.app312524;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Track info (context group 6), set-as-sound through SetRingtoneService, and live-stream figures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Set by startList and read by the helpers, so startList has to run first in every test.
     */
    private Podcast7025 activity;

    @Before
    public void setUp() {
        Device.boot();
    }

    /** Starts the list and gives the first row that is neither live nor an asset. */
    private int startList() {
        this.activity = Robolectric.buildActivity(Podcast7025.class).setup().get();
        Device.waitFor(() -> playlist() != null && playlist().size() > 0);
        int row = 0;
        // The loop advances until a row qualifies. The wait above only guarantees a non-empty
        // playlist, not that such a row exists.
        while (playlist().getItem(row).stream.isLive() || playlist().getItem(row).isAsset()) {
            row++;
        }
        return row;
    }

    private Playlist playlist() {
        // Reads the activity's private field by reflection; it can be null before the list has
        // loaded its playlist.
        return ReflectionHelpers.getField(this.activity, "playlist");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void selectTrackInfo(int row) {
        // The item's id carries the row index, and group 6 is what onContextItemSelected treats as
        // track info.
        RoboMenuItem menuItem = new RoboMenuItem(row);
        menuItem.setGroupId(6);
        this.activity.onContextItemSelected(menuItem);
    }

    @Test
    public void trackInfoShowsTheEpisodeTagsAndStillOpensWhenTheyCannotBeRead() {
        int row = startList();
        AudioItem item = playlist().getItem(row);
        // The tags are registered on the shadow for this uri before the dialog reads them.
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        selectTrackInfo(row);
        // The dialog and its title view can appear after the tags are read, so the test waits for
        // the dialog, for it to be showing and for the view.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("Tagged album", text(dialog, R.id.album_text));
        assertEquals("Tagged artist", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        // Robolectric's showDialog prepares only a new dialog, so the old one is removed.
        this.activity.removeDialog(2);

        // The retriever now fails on this source: the dialog opens without the tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri), new IllegalArgumentException("unreadable"));
        selectTrackInfo(row);
        // The fallback text comes from the app's resources, so the comparison uses that same
        // string.
        String noTitle = this.activity.getString(R.string.track_has_no_title);
        Device.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && noTitle.equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
        // With no tags, the artist and year views are hidden rather than shown empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void setAsSoundCopiesTheDownloadedFileAndMakesItTheDefaultElseBroadcastsError() throws Exception {
        int row = startList();
        AudioItem item = playlist().getItem(row);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The test waits for the cache map to exist and then settles the device, so the map has
        // finished loading before it is edited below.
        Device.waitFor(() -> AudioCacheService.findCacheMap("audio_cache.dat") != null);
        Device.settle();
        File downloaded = new File(this.activity.getFilesDir(), "downloaded.mp3");
        // These exact bytes are compared with the content of the installed sound.
        byte[] audio = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(downloaded)) {
            out.write(audio);
        }
        // Maps the item's uri to the file, as a finished download would.
        AudioCacheService.findCacheMap("audio_cache.dat").setPath(item.uri, downloaded.getPath());

        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // setAsSound builds the service's intent (item, playlist folder, type 2 = notification).
        ReflectionHelpers.callInstanceMethod(this.activity, "setAsSound",
                ClassParameter.from(int.class, row), ClassParameter.from(int.class, RingtoneManager.TYPE_NOTIFICATION));
        // Each call ends with exactly one broadcast, either success or error.
        Device.waitFor(() -> results.size() == 1);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0));
        // The default notification sound now points at the copy, and reading it back must return
        // the same bytes.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        try (InputStream copy = this.activity.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(audio, copy.readAllBytes());
        }

        // Without the downloaded file the item's audio is looked up in the assets, where it is not.
        downloaded.delete();
        // This time the call asks for the alarm type, and the error broadcast arrives instead of
        // success.
        ReflectionHelpers.callInstanceMethod(this.activity, "setAsSound",
                ClassParameter.from(int.class, row), ClassParameter.from(int.class, RingtoneManager.TYPE_ALARM));
        Device.waitFor(() -> results.size() == 2);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(1));
    }

    @Test
    public void liveInfoParsesTheStatusPageAndGivesEmptyOnA404() {
        Device.serve("/7.html", 404, "text/plain", "not found".getBytes());
        // A 404 yields the shared empty instance, so the check compares by identity.
        assertSame(ShoutcastInfo.empty(), lookUp("http://example.com:8000/stream"));

        Device.serve("/7.html", 200, "text/html",
                "<html><body>12,1,40,500,97,128,Artist - Song, live</body></html>".getBytes());
        ShoutcastInfo info = lookUp("http://example.com:8000/stream");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(97, info.totalListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.description());
    }

    private static ShoutcastInfo lookUp(String stream) {
        // The callback stores its result here for the waiting test to read; null means no result
        // has been delivered yet.
        AtomicReference<ShoutcastInfo> result = new AtomicReference<>();
        new LiveInfoTask(new LiveInfoTask.Listener() {
            @Override
            public void onInfo(ShoutcastInfo info) {
                result.set(info);
            }
        }).execute(stream);
        // The test waits because the listener is called only after the task finishes.
        Device.waitFor(() -> result.get() != null);
        return result.get();
    }
}
