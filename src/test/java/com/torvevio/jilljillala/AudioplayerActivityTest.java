/*
 * Runs AudioplayerActivity under Robolectric and checks five things: the playlist grid, the
 * track-info dialog, the toast for unreadable tags, the grid's column count and the settings
 * switch for auto columns. Each test gets its activity through start(), which calls host.run() so
 * the services the activity started actually run and their broadcasts arrive before any assertion.
 * A local HttpServer serves the track downloads. tapTrack saves a one-track playlist that points
 * at this server, starts the screen on it and taps the track, so the dialog and toast tests
 * exercise the real download path.
 */
package com.torvevio.jilljillala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * Built per test instance before setUp; Host's constructor clears the static current playlist,
     * the LocalBroadcastManager singleton and the cache maps, so every test starts as in a new
     * process.
     */
    private final Host host = new Host();
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Bound before any activity is built, so the activity's bindService receives this
        // instance's binder; the test keeps it to ask for local paths.
        cache = host.bindCacheService();
        // Port 0 takes any free port, read back later through getAddress().getPort(); backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only paths beginning with /song succeed; /missing.ogg gets a 404 and drives the
            // failed-download test.
            boolean found = exchange.getRequestURI().getPath().startsWith("/song");
            byte[] body = "OggS audio".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // A length of -1 tells HttpServer to send no body, which suits the 404; otherwise
            // exactly body.length bytes must follow.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response; without it the client would keep waiting for
            // more bytes.
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * setup() drives create, start and resume; host.run() then executes the service starts the
     * activity recorded, so loading or expanding the playlist has finished on return.
     */
    private AudioplayerActivity start() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        return activity;
    }

    /**
     * Only children already laid out are attached to the grid, so this sees the rows on screen,
     * and it assumes each row is a TextView.
     */
    private static List<String> titles(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Starts the screen on a saved playlist of one track served at path, and taps it. */
    private AudioplayerActivity tapTrack(String path) throws Exception {
        // Uses the server's actual port, the same URL the tests hand to cache.getLocalPath, so
        // metadata registered for that path matches the downloaded file.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem(url, "Song", "A short song", "audio/ogg"));
        // Saved under the activity's own playlist filename before start, so the activity finds a
        // saved playlist instead of expanding the shipped arrays.
        new Playlist.PlaylistFile(playlist).save(host.app, AudioplayerActivity.PLAYLIST_FILENAME);
        AudioplayerActivity activity = start();
        ((RecyclerView) activity.findViewById(R.id.grid)).getChildAt(0).performClick();
        // The tap starts the download and tag reading; this second run lets them finish so the
        // dialog or toast exists.
        host.run();
        return activity;
    }

    /**
     * Reads the most recent dialog's message and assumes that dialog is an AlertDialog.
     */
    private static String trackInfoDialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsTheShippedPlaylistAndTheNextLoadsIt() {
        String[] shipped = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_titles);
        AudioplayerActivity first = start();
        assertEquals(List.of(shipped), titles(first));
        // With no saved file, the first start expands the shipped arrays and writes them, which
        // leaves the SAVED status.
        assertEquals(LoadStatus.SAVED, AudioplayerPlaylistManager.readStatus(first));

        // Clearing the static playlist makes the second start act like a new process, so it must
        // read the file the first start wrote, giving FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = start();
        assertEquals(LoadStatus.FRESH, AudioplayerPlaylistManager.readStatus(second));
        assertEquals(List.of(shipped), titles(second));
    }

    @Test
    public void tapOnATrackShowsTheTagsOfTheDownloadedFile() throws Exception {
        // The cache maps the remote URL to a local file path; tags are registered for that path,
        // so the shadow retriever returns them when the activity reads the download.
        String path = cache.getLocalPath("http://127.0.0.1:" + server.getAddress().getPort() + "/song.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

        AudioplayerActivity activity = tapTrack("/song.ogg");

        // The message joins title, artist, album, genre and the item's description, one per line.
        assertEquals("Song\nThe Artist\nThe Album\nFolk\nA short song", trackInfoDialogText());
        assertTrue(activity.trackInfoReady);
    }

    @Test
    public void aFailedDownloadShowsTheItemsOwnDetailsAndTheError() throws Exception {
        AudioplayerActivity activity = tapTrack("/missing.ogg");

        // On a 404 no tags exist, so the dialog falls back to the item's title and description
        // followed by the download_failed text.
        assertEquals("Song\nA short song\n" + activity.getString(R.string.download_failed), trackInfoDialogText());
    }

    @Test
    public void unreadableTagsGiveTheToast() throws Exception {
        String path = cache.getLocalPath("http://127.0.0.1:" + server.getAddress().getPort() + "/song.ogg");
        // The retriever throws for this path, so the activity shows the toast and trackInfoReady
        // stays false.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));

        AudioplayerActivity activity = tapTrack("/song.ogg");

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoReady);
    }

    /**
     * The qualifiers set the screen size in dp before the activity is built, so its configuration
     * carries that width.
     */
    private static int columns(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.grid);
        // attached again, the grid computes its count from the same base
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void theGridTakesTheColumnCountClosestToTheReferenceWidth() {
        // reference 1200 over 3 columns: 400 each
        assertEquals(3, columns("w1080dp-h800dp"));
        // 2000 / 400 is exactly 5; for 1080 the candidates are 360 per column at 3 and 540 at 2,
        // and 360 is the closer of the two.
        assertEquals(5, columns("w2000dp-h800dp"));
        // commit() writes synchronously, so the next activity build already reads auto columns as
        // off.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.pref_auto_columns), false).commit();
        // With auto columns off the width no longer matters and the grid keeps 3 columns even at
        // 2000dp.
        assertEquals(3, columns("w2000dp-h800dp"));
    }

    @Test
    public void theSettingsScreenSwitchesAutoColumns() {
        // The settings screen places a PreferenceFragmentCompat in android.R.id.content, which is
        // where it is looked up below.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.auto_columns), title.getText().toString());
        // More than one line is allowed, so a long title wraps instead of being cut off.
        assertTrue(title.getMaxLines() > 1);

        assertTrue(LayoutUtils.isAutoColumns(settings));
        // Auto columns starts on; clicking the first row toggles the stored preference, which
        // isAutoColumns reads back.
        list.getChildAt(0).performClick();
        assertFalse(LayoutUtils.isAutoColumns(settings));
    }
}
