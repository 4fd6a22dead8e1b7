/*
 * Runs the podcast list, episode and preference activities under Robolectric and checks them
 * against the playlist manager, AudioCacheService and AudioService. setUp registers a local
 * receiver that records the actions of the manager's PLAYLIST_EXPANDED and PLAYLIST_LOADED
 * broadcasts in managerNews, which lets a test tell a freshly built playlist from one read back
 * from storage. The helpers start the list and wait until the manager reports SAVED with three
 * laid-out rows. They open an episode by clicking a row and building the activity from the
 * captured intent, and they fill a row's context menu by hand to read or choose its items.
 * Services are reached through Device.service, and every asynchronous effect is awaited with
 * Device.waitFor before it is asserted.
 */
package com.mivorio.dev137436.app312524;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The podcast list, episode and preferences screens, each run from its start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String EP1 = "http://example.com/podcast/episode1.mp3";
    private static final String EP2 = "http://example.com/podcast/episode2.mp3";
    private static final String EP3 = "http://example.com/podcast/episode3.mp3";

    /**
     * Both actions below are this prefix plus a name. They must equal the manager's broadcast
     * actions exactly, or the filter in setUp never matches.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app312524.Podcast7025.PlaylistManager.broadcast.";
    private static final String EXPANDED = MANAGER + "PLAYLIST_EXPANDED";
    private static final String LOADED = MANAGER + "PLAYLIST_LOADED";
    /**
     * Holds actions in arrival order. It is cleared before each step whose check depends on which
     * broadcast that step caused.
     */
    private final List<String> managerNews = new ArrayList<>();

    @Before
    public void setUp() {
        Device.boot();
        IntentFilter filter = new IntentFilter(EXPANDED);
        filter.addAction(LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Because the receiver is registered with LocalBroadcastManager, only broadcasts sent
        // through the same local manager reach it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerNews.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void listExpandsFirstLoadsLaterRefreshRebuildsAndRepeatIsStored() {
        // In a fresh test no saved playlist exists yet, so the first start is expected to build
        // one (EXPANDED only) and write the playlist file.
        Podcast7025 first = startList();
        assertEquals(Arrays.asList(EXPANDED), managerNews);
        assertTrue(first.getFileStreamPath("Podcast7025_playlist.json").exists());
        assertEquals("Episode 1: Getting started", rowText(first, 0, R.id.row_title));
        assertEquals("Episode 3: Questions and answers", rowText(first, 2, R.id.row_title));
        AudioCacheService cache = Device.service(AudioCacheService.class);
        // The row's status text must equal the label the cache gives for episode 1; the test waits
        // because that status can arrive after the rows are shown.
        Device.waitFor(() -> cache.getStatus(EP1).getLabel(first).equals(rowText(first, 0, R.id.row_status)));

        managerNews.clear();
        // A second start finds the saved playlist and reports only LOADED.
        Podcast7025 later = startList();
        assertEquals(Arrays.asList(LOADED), managerNews);
        managerNews.clear();
        // Refresh rebuilds the playlist: EXPANDED arrives again, and then SAVED with all three
        // rows back.
        shadowOf(later).clickMenuItem(R.id.refresh);
        Device.waitFor(() -> managerNews.contains(EXPANDED) && status(later) == PlaylistStatus.SAVED
                && rows(later).getChildCount() == 3);

        shadowOf(later).clickMenuItem(R.id.repeat_mode_all);
        // The repeat mode is stored in the preferences file named after SoundBoardActivity, not in
        // one named after the list activity.
        assertEquals("ALL_TRACKS", later.getSharedPreferences("com.mivorio.dev137436.app312524.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void rowTapOpensEpisodeWherePlayPlaysAndShareSendsItsText() {
        Podcast7025 list = startList();
        // The progress is stored before the episode opens, so Play has to start at or past it.
        Device.service(AudioCacheService.class).setProgress(EP2, 30000);
        // Row 1 is the second episode, so the track text reads 2 of 3.
        Podcast7025_Episode episode = openEpisode(list, 1);
        Device.waitFor(() -> "Episode 2: Going further".equals(text(episode, R.id.title_text)));
        assertEquals("2 of 3", text(episode, R.id.track_text));

        // Play resumes at the stored position (the sample episodes have no known duration).
        episode.findViewById(R.id.play).performClick();
        AudioService audio = Device.service(AudioService.class);
        Device.waitFor(() -> audio.isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(EP2, audio.getCurrentItem().uri);
        // The check is >= because playback may have moved past the stored position by the time it
        // is read.
        assertTrue(audio.getPosition() >= 30000);
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        // The status line follows the service through Pause and Play again (streamed), and Stop clears it.
        episode.findViewById(R.id.pause).performClick();
        Device.waitFor(() -> audio.isPaused() && "Paused".equals(text(episode, R.id.status_text)));
        episode.findViewById(R.id.play).performClick();
        Device.waitFor(() -> audio.isPlaying() && "Streaming".equals(text(episode, R.id.status_text)));
        shadowOf(episode).clickMenuItem(R.id.stop);
        // Stop ends the service entirely (isStarted is false) and leaves the status text empty
        // instead of showing a word.
        Device.waitFor(() -> !audio.isStarted() && "".equals(text(episode, R.id.status_text)));

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the message, so a failure prints what was actually sent.
        assertTrue(text, text.contains("Episode 2: Going further") && text.contains(EP2));
    }

    @Test
    public void rowContextMenuOffersWhatTheStatusAllowsAndReachesTheServices() {
        // Serving the first episode lets the Download chosen below complete.
        Device.serve("/podcast/episode1.mp3", 200, "audio/mpeg", new byte[8192]);
        Podcast7025 list = startList();
        // The offered items depend on the cache status, which arrives later, so the test waits
        // until Download appears.
        Device.waitFor(() -> titles(menu(list, 0)).contains("Download"));
        List<String> offered = titles(menu(list, 0));
        // titles holds whole titles and contains compares whole strings, so Download and Download
        // and play count as different entries.
        assertTrue(offered.toString(), offered.contains("Download and play") && offered.contains("Stream"));
        assertFalse(offered.contains("Delete download"));

        choose(list, menu(list, 0), "Download");
        AudioCacheService cache = Device.service(AudioCacheService.class);
        Device.waitFor(() -> cache.isAvailable(EP1));
        offered = titles(menu(list, 0));
        assertTrue(offered.toString(), offered.contains("Play") && offered.contains("Delete download"));
        // Once the file is cached, the menu offers Play and Delete download and no longer offers
        // Download.
        assertFalse(offered.contains("Download"));

        choose(list, menu(list, 1), "Stream");
        AudioService audio = Device.service(AudioService.class);
        Device.waitFor(() -> audio.isPlaying() && "Streaming".equals(rowText(list, 1, R.id.row_status)));
        assertEquals(EP2, audio.getCurrentItem().uri);
        // While a row is streaming, its menu no longer offers Stream.
        assertFalse(titles(menu(list, 1)).contains("Stream"));

        // Next leaves the row behind stopped, with Stream offered again.
        list.findViewById(R.id.next).performClick();
        // Next moves playback to the third episode; the row left behind shows Stopped, and Stream
        // is offered for it again.
        Device.waitFor(() -> EP3.equals(audio.getCurrentItem().uri) && "Stopped".equals(rowText(list, 1, R.id.row_status)));
        assertTrue(titles(menu(list, 1)).contains("Stream"));
    }

    @Test
    public void preferencesShowPlayModeAndTheEpisodeUsesTheChangedOne() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Device.settle();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the label of the chosen value, not the stored value; Stream is the
        // label shown before any change.
        assertEquals("Stream", mode.getSummary().toString());
        // callChangeListener runs the preference's listener, which has to accept DOWNLOAD.
        // setValue then stores the value that getDefaultPlayMode is expected to return.
        assertTrue(mode.callChangeListener("DOWNLOAD"));
        mode.setValue("DOWNLOAD");
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        Device.serve("/podcast/episode1.mp3", 200, "audio/mpeg", new byte[8192]);
        // The first episode is served so the download-first mode can fetch it before playing.
        Podcast7025_Episode episode = openEpisode(startList(), 0);
        Device.waitFor(() -> "1 of 3".equals(text(episode, R.id.track_text)));
        episode.findViewById(R.id.play).performClick();
        AudioCacheService cache = Device.service(AudioCacheService.class);
        AudioService audio = Device.service(AudioService.class);
        Device.waitFor(() -> cache.isAvailable(EP1) && audio.isPlaying());
        assertEquals(EP1, audio.getCurrentItem().uri);
        // Playback is not streaming, because the changed mode downloaded the file first.
        assertFalse(audio.isStreaming());
        // The downloaded episode offers Delete instead of Download.
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu's visibility is updated after the download, so the test waits for
        // Delete before checking Download.
        Device.waitFor(() -> menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());
    }

    @Test
    public void aLiveStreamPlaysFromTheEpisodeScreen() {
        Podcast7025_Episode episode = openEpisode(startList(), 2);
        // The item is changed in the current playlist after the episode opens but before Play, so
        // the playback started by Play sees it as live.
        AudioItem live = Podcast7025_PlaylistManager.getCurrentPlaylist().getItem(2);
        live.type = AudioItem.TYPE_LIVE;
        live.stream = AudioItem.Stream.LIVE;
        episode.findViewById(R.id.play).performClick();
        AudioService audio = Device.service(AudioService.class);
        Device.waitFor(() -> audio.isPlaying() && EP3.equals(audio.getCurrentItem().uri));
        assertTrue(audio.isStreaming());
    }

    @Test
    public void episodeKeepsEachTracksResumePosition() {
        Podcast7025 list = startList();
        Playlist playlist = Podcast7025_PlaylistManager.getCurrentPlaylist();
        // These durations are set in place on the current playlist: 30 for the first track and 600
        // for the third, matching the 30 s and 10 min in the comment below.
        playlist.getItem(0).duration = 30;
        playlist.getItem(2).duration = 600;
        AudioCacheService cache = Device.service(AudioCacheService.class);
        // The bar must show this value after the switch. That proves it took track 2's stored
        // position instead of keeping the state of the track shown before.
        cache.setProgress(EP3, 300000);

        // Switching from a 30 s track to a 10 min one shows the longer one's stored position.
        Podcast7025_Episode episode = openEpisode(list, 0);
        // onNewIntent with TRACK_INDEX 2 switches the already open episode screen to the third
        // track without starting a new activity.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(300000, bar.getProgress());

        // A download that ends while another track plays keeps this track's stored position.
        Device.serve("/podcast/episode3.mp3", 200, "audio/mpeg", new byte[8192]);
        AudioService audio = Device.service(AudioService.class);
        // Playing track 1 directly through the service makes a different track current while
        // episode 3 downloads.
        RuntimeEnvironment.getApplication().startService(new Intent(AudioService.ACTION_PLAY, null,
                RuntimeEnvironment.getApplication(), AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        Device.waitFor(() -> audio.isPlaying() && EP2.equals(audio.getCurrentItem().uri));
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
        shadowOf(episode).clickMenuItem(R.id.download);
        Device.waitFor(() -> cache.isAvailable(EP3) && "Downloaded".equals(text(episode, R.id.status_text)));
        // The finished download must not overwrite episode 3's stored progress.
        assertEquals(300000, cache.getProgress(EP3));
    }

    /** Launches the list and runs it until the manager has saved the playlist it shows. */
    private static Podcast7025 startList() {
        Podcast7025 list = Robolectric.buildActivity(Podcast7025.class).setup().get();
        // Three child views means every sample episode has been bound as a row.
        Device.waitFor(() -> status(list) == PlaylistStatus.SAVED && rows(list).getChildCount() == 3);
        return list;
    }

    private static Podcast7025_Episode openEpisode(Podcast7025 list, int row) {
        rows(list).getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast7025_Episode.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the check instead of matching row 0.
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        return Robolectric.buildActivity(Podcast7025_Episode.class, intent).setup().get();
    }

    private static PlaylistStatus status(Activity activity) {
        return Podcast7025_PlaylistManager.readStatus(activity);
    }

    /** The list laid out on a phone-sized area, so its rows exist as child views. */
    private static RecyclerView rows(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A height of 1600 fits all three rows as children, so getChildAt(i) lines up with adapter
        // position i.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private static String rowText(Activity activity, int row, int id) {
        return ((TextView) rows(activity).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Returns null when the view is missing, so wait conditions can call equals on the literal
        // without risk.
        return view != null ? view.getText().toString() : null;
    }

    /** The context menu a long press on the row opens. */
    private static ContextMenu menu(Activity activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu asks the row to fill the builder the same way a long press would, so
        // the items reflect the row's current status.
        rows(activity).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(ContextMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static void choose(Activity activity, ContextMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the title as a CharSequence, which need not be a
            // String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // The activity's handler is called directly, just as a selection from a displayed
                // menu would.
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Throws when the title is missing, so a test cannot pass by choosing nothing.
        throw new AssertionError(title + " not offered");
    }
}
