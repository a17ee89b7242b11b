/*
 * Tests AudioCacheService through its public calls and its intent actions, against an HttpServer
 * on a free local port whose answer depends on the request path. Each test sets up state, calls
 * host.run() so the queued service work takes place, then checks cache items, files on disk and
 * the broadcasts gathered in events. Cache map files live in the app's files folder, so several
 * tests save, merge or reload them by name.
 */
package com.torvevio.jilljillala;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of AudioCacheService, called as a bound client calls it. Host runs the services it
 * starts; the downloads come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;
    /** AudioCache broadcasts in the order received, without the action prefix. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // /missing* answers 404, *.html text/html, /slow* after 300 ms, anything else audio
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                try {
                    // The delay keeps a /slow download open long enough for a cancel to reach it.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (path.startsWith("/missing")) {
                // A length of -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = ("bytes of " + path).getBytes(UTF_8);
                // The Content-Type is what sets an .html page apart from audio; the body is the
                // same kind of text either way.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Port 0 at create lets the system pick a free port, read back here into base.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new Host();
        service = host.bindCacheService();

        IntentFilter filter = new IntentFilter();
        // STATUS_CHANGE is not in this list, so events only ever holds these seven kinds.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.torvevio.jilljillala.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring("com.torvevio.jilljillala.AudioCache.broadcast.".length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void startCacheService(String action, String filename, boolean onlyIfChanged) {
        // The intent has no data URI; ONLY_IF_CHANGED is true only in the second SAVE_CACHE of
        // savedCacheLoadsIntoANewInstance.
        host.app.startService(new Intent("com.torvevio.jilljillala.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.torvevio.jilljillala.extra.FILENAME", filename)
                .putExtra("com.torvevio.jilljillala.extra.ONLY_IF_CHANGED", onlyIfChanged));
    }

    @Test
    public void downloadStoresTheServedBytesThenReportsAlreadyInCache() throws IOException {
        String uri = base + "/a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The PendingIntent is expected to be broadcast once the file is cached, as checked after
        // host.run().
        assertTrue(service.download(uri, false, true, play));
        host.run();

        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isCached(uri));
        assertArrayEquals("bytes of /a.mp3".getBytes(UTF_8), Files.readAllBytes(new File(service.getCachedPath(uri)).toPath()));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        // The second call, for a URI already cached, adds only ALREADY_IN_CACHE to events.
        assertTrue(service.download(uri));
        host.run();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), events);
        // the already cached download left no "Downloading" notification behind
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadOfHtmlOrMissingFileEndsInError() {
        String page = base + "/page.html";
        String missing = base + "/missing.mp3";

        // One is served as text/html, the other answers 404; both must end in ERROR with no cached
        // file.
        service.download(page);
        service.download(missing);
        host.run();

        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(page).state);
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(missing).state);
        assertFalse(service.isCached(page) || service.isCached(missing));
        assertFalse(new File(service.getLocalPath(page)).exists());
    }

    @Test
    public void cancelDownloadLeavesNoFile() {
        String uri = base + "/slow.mp3";

        service.download(uri);
        // The cancel is issued before host.run() lets any queued work go, so the item ends
        // CANCELLED with no file at its local path.
        service.cancelDownload(uri);
        host.run();

        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void deleteCachedFileRemovesTheFile() {
        String uri = base + "/a.mp3";
        service.download(uri);
        host.run();
        File file = new File(service.getCachedPath(uri));
        assertTrue(file.exists());

        // Returns true at once; the file is checked as gone only after Host runs the queued work,
        // with DELETED among the events.
        assertTrue(service.deleteCachedFile(uri));
        host.run();

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void savedCacheLoadsIntoANewInstance() {
        String uri = base + "/a.mp3";
        service.switchFile("a.cache");
        host.run();
        // setResult and setCached put an item straight into the current map without any download.
        service.setResult(uri, 200, CacheItem.CacheItemState.DOWNLOADED);
        service.setCached(uri, true);

        startCacheService("SAVE_CACHE", "a.cache", false);
        host.run();
        assertTrue(events.contains("SAVED"));
        assertTrue(host.app.getFileStreamPath("a.cache").exists());

        events.clear();
        // Nothing has changed since the first save, so this save with ONLY_IF_CHANGED true sends
        // no SAVED.
        startCacheService("SAVE_CACHE", "a.cache", true);
        host.run();
        assertFalse(events.contains("SAVED"));

        // as after a restart of the app: no maps in memory, a new service
        service.onDestroy();
        Host restarted = new Host();
        AudioCacheService fresh = restarted.bindCacheService();
        startCacheService("LOAD_CACHE", "a.cache", false);
        restarted.run();
        // Switching to the loaded name makes that map the one getCacheItem reads.
        fresh.switchFile("a.cache");

        CacheItem item = fresh.getCacheItem(uri);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(200, item.result);
    }

    @Test
    public void requestMergeFoldsTheOtherFileInAndDeletesIt() {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        service.switchFile("a.cache");
        service.setCached(a, true);
        host.run();

        service.switchFile("b.cache");
        host.run();
        // Switching files changes which map answers, so a, cached under a.cache, is unknown here.
        assertFalse(service.hasItem(a));
        service.setCached(b, true);

        service.requestMerge("a.cache");
        host.run();

        assertTrue(service.isCached(a));
        assertTrue(service.isCached(b));
        // After the merge both URIs are cached in b.cache's map and a.cache is gone from disk.
        assertFalse(host.app.getFileStreamPath("a.cache").exists());

        // A second merge of a file that no longer exists must start no service.
        service.requestMerge("a.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        String uri = base + "/a.mp3";
        service.switchFile("a.cache");
        host.run();

        service.download(uri);
        // The switch comes before host.run(), so the download finishes while b.cache is current;
        // its record must still land in the a.cache file, not in b's map.
        service.switchFile("b.cache");
        host.run();

        assertFalse(service.hasItem(uri));
        assertTrue(events.contains("DOWNLOADED"));
        // The saved a.cache is read back into a separate map to check the record directly.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (FileInputStream in = new FileInputStream(host.app.getFileStreamPath("a.cache"))) {
            saved.read(in);
        }
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getCachedPath(uri)).exists());
    }

    @Test
    public void mapPastItsSizeDeletesTheLeastRecentlyUsedFile() {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        // A map of size 2 is put under this name, so a third item forces one out.
        AudioCacheService.putCacheMap("small.cache", new AudioCacheMap(2, null));
        service.switchFile("small.cache");
        service.download(a);
        service.download(b);
        host.run();
        File fileA = new File(service.getCachedPath(a));
        File fileB = new File(service.getCachedPath(b));
        // Touching a makes b the least recently used: order a, b becomes b, a, and c then pushes b
        // out, deleting its file.
        service.getCacheItem(a);

        service.download(base + "/c.mp3");
        host.run();

        assertTrue(fileA.exists());
        assertFalse(fileB.exists());
        assertFalse(service.hasItem(b));
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void downloadWithoutStorageLeavesNoForegroundNotification() {
        // With storage reported removed, download must refuse at once and leave no foreground
        // notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        assertFalse(service.download(base + "/a.mp3"));

        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
