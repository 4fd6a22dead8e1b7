package com.mivorio.dev137436.app312524;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService's PLAY / PAUSE / SEEK_TO / STOP / NEXT / PREVIOUS, completion by repeat mode, cached source. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String X = "com.mivorio.dev137436.app312524.extra.";
    private static final String B = "com.mivorio.dev137436.app312524.broadcast.";
    private static final String[] FILES = {"http://example.com/podcast/episode1.mp3",
            "http://example.com/podcast/episode2.mp3", "http://example.com/podcast/episode3.mp3"};

    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Device.boot();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storagePath = "Podcast7025/podcast_playlist_0";
        playlist = builder.addTracks(FILES, new String[] {"One", "Two", "Three"}, null, null).build();
        service = Device.service(AudioService.class);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private void send(String action, int index, int seekTo) {
        app.startService(intent(action, index, seekTo));
        Device.settle();
    }

    private Intent intent(String action, int index, int seekTo) {
        Intent intent = new Intent("com.mivorio.dev137436.app312524.audio.action." + action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 2);
        }
        if (seekTo >= 0) {
            intent.putExtra(X + "SEEK_TO", seekTo);
        }
        return intent;
    }

    private static void elapse(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playBroadcastsPlayingWithTheItem() {
        send("PLAY", 1, -1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        Intent state = received.stream().filter(i -> (B + "STATE_CHANGED").equals(i.getAction()))
                .reduce((a, b) -> b).get();
        assertEquals("Playing", state.getStringExtra(X + "STATE"));
        assertEquals(2, state.getIntExtra(X + "PLAYER_TYPE", 0));
        assertEquals(FILES[1], ((AudioItem) state.getParcelableExtra(X + "CURRENT_ITEM")).uri);
        assertTrue(received.stream().anyMatch(i -> i.getIntExtra(X + "TRACK_INDEX", -1) == 1));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void seekPauseResumeAndStop() {
        send("PLAY", 0, 20000);
        assertEquals(20000, service.getPosition(), 100);
        elapse(5);
        send("PAUSE", -1, -1);
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        assertEquals(25000, paused, 100);
        elapse(5);
        send("PLAY", 0, -1);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getPosition(), 100);
        send("STOP", -1, -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, service.getPosition());
        assertFalse(service.isStarted());
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackPaused() {
        service.onStartCommand(intent("PLAY", 2, -1), 0, 1);
        service.onStartCommand(intent("PAUSE", -1, -1), 0, 2);
        Device.settle();
        assertTrue(service.isPaused());
        assertFalse(service.isPlaying());
        send("PLAY", 2, -1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1, -1);
        send("NEXT", -1, -1);
        assertEquals(2, service.playingIndex);
        send("PREVIOUS", -1, -1);
        assertEquals(1, service.playingIndex);
        send("NEXT", -1, -1);
        elapse(Device.DURATION_MS / 1000 + 1);
        Device.settle();
        assertEquals(0, service.playingIndex);
        assertTrue(service.isPlaying());
        assertEquals(FILES[0], service.getCurrentItem().uri);
    }

    @Test
    public void downloadedItemPlaysFromItsFile() throws Exception {
        Device.settle();
        File file = new File(app.getFilesDir(), "episode3.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setPath(FILES[2], file.getPath());
        map.setFlag(FILES[2], true);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        send("PLAY", 2, -1);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
    }
}
