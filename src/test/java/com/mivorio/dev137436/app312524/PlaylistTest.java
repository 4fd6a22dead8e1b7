package com.mivorio.dev137436.app312524;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's LOAD / EXPAND+SAVE driven as Podcast7025 does, and the repeat rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Podcast7025_playlist.json";
    private static final String PM = "com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.";
    private static final String PMX = "com.mivorio.dev137436.app312524.PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        Device.boot();
        app = RuntimeEnvironment.getApplication();
        app.getFileStreamPath(FILE).delete();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent await(String broadcast) {
        Device.waitFor(() -> received.stream().anyMatch(i -> (PM + "broadcast." + broadcast).equals(i.getAction())));
        Intent intent = received.stream().filter(i -> (PM + "broadcast." + broadcast).equals(i.getAction())).findFirst().get();
        received.clear();
        return intent;
    }

    private void load() {
        app.startService(new Intent(PM + "action.LOAD", null, app, Podcast7025_PlaylistManager.class)
                .putExtra(PMX + "FILENAME", FILE).putExtra(PMX + "MAX_AGE_MILLISECS", DAY));
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        load();
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(PMX + "STATUS"));
    }

    @Test
    public void expandedPlaylistIsSavedThenLoadedUntilStale() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storagePath = "Podcast7025/podcast_playlist_0";
        builder.itemClassName = "com.mivorio.dev137436.app312524.Podcast7025_Episode";
        Podcast7025_PlaylistManager.setCurrentPlaylist(builder.build());
        // the player holds an older copy of the same playlist, with one track
        AudioService audio = Device.service(AudioService.class);
        audio.setPlaylist(new Playlist.PlaylistBuilder("Podcast7025/podcast_playlist_0", "Podcast")
                .addTracks(new String[] {"http://example.com/podcast/episode1.mp3"}, null, null, null).build());
        app.startService(new Intent(PM + "action.EXPAND", null, app, Podcast7025_PlaylistManager.class)
                .putExtra(PMX + "FILES_RES_ID", R.array.Podcast7025_track_files)
                .putExtra(PMX + "TITLES_RES_ID", R.array.Podcast7025_track_titles)
                .putExtra(PMX + "DESCRIPTIONS_RES_ID", R.array.Podcast7025_track_descriptions)
                .putExtra(PMX + "TRACK_TYPES_RES_ID", R.array.Podcast7025_track_types)
                .putExtra(PMX + "FILENAME", FILE).putExtra(PMX + "SAVE_AFTER_EXPANDING", true));
        await("PLAYLIST_SAVED");
        Playlist expanded = Podcast7025_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        Device.waitFor(() -> audio.getPlaylist() == expanded);
        assertTrue(expanded.getItem(1).isDownloadable());
        File file = app.getFileStreamPath(FILE);
        assertTrue(file.exists());

        Podcast7025_PlaylistManager.setCurrentPlaylist(null);
        load();
        await("PLAYLIST_LOADED");
        Playlist loaded = Podcast7025_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals("http://example.com/podcast/episode2.mp3", loaded.getItemUri(1));

        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        load();
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(PMX + "STATUS"));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = new Playlist.PlaylistBuilder("list", "List")
                .addTracks(new String[] {"http://example.com/a.mp3", "http://example.com/b.mp3", "http://example.com/c.mp3"},
                        null, null, null).build();
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(3));
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceType.AUTOMATIC));   // OFF stops at the end
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));    // the track repeats
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));       // wraps to the first
        assertEquals(0, p.getCurrentIndex());
        p.previous();                                             // wraps to the last
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }
}
