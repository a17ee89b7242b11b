/*
 * Drives AudioplayerPlaylistManager with load, save, expand and cancel intents, then checks the
 * local broadcasts it sends and the state it leaves behind: the current playlist,
 * AudioService.playlist and the stored LoadStatus. In setUp a receiver is registered for five
 * actions on a fresh LocalBroadcastManager, and it collects every broadcast into received. start()
 * clears that list, starts the service and lets Host run it to completion, so the list holds
 * exactly that request's broadcasts. The cancel test calls onStartCommand and onHandleIntent
 * directly, so the cancel arrives before the work begins.
 */
package com.torvevio.jilljillala;

import static com.torvevio.jilljillala.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    /**
     * Shared by every request: start() clears it and returns it by reference, so a list kept from
     * an earlier call changes with later starts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Host host;

    @Before
    public void setUp() {
        // A new Host per test resets the LocalBroadcastManager singleton, so the receiver
        // registers on the same fresh instance the service will broadcast through.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // A filter matches an intent only if it holds all of the intent's categories, so
        // broadcasts carrying the default category still match; intents without categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {ACTION_BROADCAST_PLAYLIST_LOADED, ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
                ACTION_BROADCAST_PLAYLIST_EXPANDED, ACTION_BROADCAST_PLAYLIST_SAVED, ACTION_BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    @Test
    public void loadsSavedPlaylist() throws IOException {
        Playlist saved = playlist();
        new Playlist.PlaylistFile(saved).save(host.app, "saved.json");

        // Goes through createLoadIntent rather than the hand-built load(), so the factory is
        // covered too.
        List<Intent> broadcasts = start(AudioplayerPlaylistManager.createLoadIntent(host.app, "saved.json"));

        assertEquals(1, broadcasts.size());
        assertEquals(ACTION_BROADCAST_PLAYLIST_LOADED, broadcasts.get(0).getAction());
        assertEquals("saved.json", broadcasts.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals("pl-1", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertSameContent(saved, loaded);
        // The loaded playlist is the very object given to AudioService, not a copy.
        assertSame(loaded, AudioService.playlist);
        // A plain load leaves FRESH, while writing a file leaves SAVED.
        assertEquals(LoadStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadRefusals() throws IOException {
        new Playlist.PlaylistFile(playlist()).save(host.app, "old.json");
        // Two hours back is 7,200,000 ms, past the 3,600,000 ms limit given below, so the load is
        // refused as STALE.
        host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 3600_000L);
        Intent stale = load("old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 3600_000L);
        assertRefused(stale, ACTION_BROADCAST_PLAYLIST_NOT_LOADED, LoadStatus.STALE);
        assertRefused(load("missing.json"), ACTION_BROADCAST_PLAYLIST_NOT_LOADED, LoadStatus.NOT_FOUND);
        // Unparseable content is refused with the same NOT_LOADED action, but the status is
        // ERROR_LOADING.
        try (OutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        assertRefused(load("bad.json"), ACTION_BROADCAST_PLAYLIST_NOT_LOADED, LoadStatus.ERROR_LOADING);
        // An empty filename gives the ERROR action rather than NOT_LOADED, though the status is
        // the same.
        assertRefused(load(""), ACTION_BROADCAST_ERROR, LoadStatus.ERROR_LOADING);
        // None of the refusals above set a current playlist.
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsFromResourcesAndSaves() {
        // Host cleared the current playlist, and expanding without one fails with ERROR_EXPANDING.
        assertRefused(expand("expanded.json"), ACTION_BROADCAST_ERROR, LoadStatus.ERROR_EXPANDING);

        Playlist original = playlist();
        AudioplayerPlaylistManager.setCurrentPlaylist(original);
        List<Intent> broadcasts = start(expand("expanded.json"));

        // Exactly two broadcasts in order: EXPANDED with the playlist id, then SAVED, because the
        // intent asks to save after expanding.
        assertEquals(2, broadcasts.size());
        assertEquals(ACTION_BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals("pl-1", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(ACTION_BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertEquals("expanded.json", broadcasts.get(1).getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.app));
        assertSame(AudioplayerPlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Reloading from the file after clearing shows that the file holds the expanded tracks
        // while keeping the original playlist's category.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        start(AudioplayerPlaylistManager.createLoadIntent(host.app, "expanded.json"));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(original.category, loaded.category);
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        String[] types = host.app.getResources().getStringArray(R.array.track_types);
        assertEquals(files.length, loaded.tracks.size());
        // Tracks follow the resource arrays' order; path, title and type are compared, but
        // descriptions are not.
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.tracks.get(i).path);
            assertEquals(titles[i], loaded.tracks.get(i).title);
            assertEquals(types[i], loaded.tracks.get(i).type);
        }
    }

    @Test
    public void savesCurrentPlaylist() throws IOException {
        // Saving with no current playlist fails with ERROR_SAVING.
        assertRefused(save("current.json"), ACTION_BROADCAST_ERROR, LoadStatus.ERROR_SAVING);

        Playlist current = playlist();
        AudioplayerPlaylistManager.setCurrentPlaylist(current);
        List<Intent> broadcasts = start(save("current.json"));

        assertEquals(1, broadcasts.size());
        assertEquals(ACTION_BROADCAST_PLAYLIST_SAVED, broadcasts.get(0).getAction());
        assertEquals("current.json", broadcasts.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.app));
        // Reads the file back through PlaylistFile, load first and then readPlaylist, rather than
        // through the service.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "current.json");
        assertSameContent(current, file.readPlaylist(host.app));
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws IOException {
        new Playlist.PlaylistFile(playlist()).save(host.app, "saved.json");
        // Android delivers a cancel to onStartCommand while the worker is still on the request.
        AudioplayerPlaylistManager loader = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        loader.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        loader.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(host.app, "saved.json"));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the error broadcast arrives, with no LOADED, and CANCELLED_LOADING is also stored.
        assertEquals(1, received.size());
        assertError(received.get(0), LoadStatus.CANCELLED_LOADING);
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
        assertEquals(LoadStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(host.app));

        received.clear();
        Playlist original = playlist();
        AudioplayerPlaylistManager.setCurrentPlaylist(original);
        // A fresh service instance, cancelled the same way before it expands.
        AudioplayerPlaylistManager expander = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        expander.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        expander.onHandleIntent(expand("expanded.json"));
        shadowOf(Looper.getMainLooper()).idle();

        // The cancellation error still names the playlist id.
        assertError(received.get(0), LoadStatus.CANCELLED_EXPANDING);
        assertEquals("pl-1", received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // Every broadcast is an error, so neither EXPANDED nor SAVED follows the cancel.
        for (Intent broadcast : received) {
            assertEquals(ACTION_BROADCAST_ERROR, broadcast.getAction());
        }
        // The same object as before stays current, so the cancelled expansion left the playlist
        // alone.
        assertSame(original, AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    private List<Intent> start(Intent intent) {
        received.clear();
        host.app.startService(intent);
        host.run();
        return received;
    }

    /**
     * The status travels as the enum's name string, and the same status must also be stored for
     * readStatus.
     */
    private void assertRefused(Intent intent, String action, LoadStatus status) {
        List<Intent> broadcasts = start(intent);
        assertEquals(1, broadcasts.size());
        assertEquals(action, broadcasts.get(0).getAction());
        assertEquals(status.name(), broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(status, AudioplayerPlaylistManager.readStatus(host.app));
    }

    private static void assertError(Intent broadcast, LoadStatus status) {
        assertEquals(ACTION_BROADCAST_ERROR, broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA_STATUS));
    }

    /**
     * Compares field by field and track by track in order, so a reloaded copy can pass without
     * being the same object.
     */
    private static void assertSameContent(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.image, actual.image);
        assertEquals(expected.creator, actual.creator);
        assertEquals(expected.category, actual.category);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem e = expected.tracks.get(i);
            AudioItem a = actual.tracks.get(i);
            assertEquals(e.path, a.path);
            assertEquals(e.title, a.title);
            assertEquals(e.description, a.description);
            assertEquals(e.type, a.type);
        }
    }

    /**
     * Two tracks with different types; the id pl-1 is what the broadcasts are checked against.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("pl-1", "Walks");
        playlist.description = "Sounds for a walk";
        playlist.image = "https://example.org/walks.png";
        playlist.creator = "Ada";
        playlist.category = "nature";
        playlist.tracks.add(new AudioItem("https://example.org/a.ogg", "A", "First", "audio/ogg"));
        playlist.tracks.add(new AudioItem("https://example.org/b.mp3", "B", "Second", "audio/mpeg"));
        return playlist;
    }

    /**
     * Built by hand from the action and component, so tests can add extras such as the maximum
     * age.
     */
    private Intent load(String filename) {
        return new Intent(ACTION_LOAD, null, host.app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent save(String filename) {
        return new Intent(ACTION_SAVE, null, host.app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Points the expansion at the four shipped resource arrays and asks for the result to be saved
     * under filename.
     */
    private Intent expand(String filename) {
        return new Intent(ACTION_EXPAND, null, host.app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }
}
