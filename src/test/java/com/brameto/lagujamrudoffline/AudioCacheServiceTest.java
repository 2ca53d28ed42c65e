/*
 * Drives AudioCacheService as a client would, against a local HTTP server: start intents, bound
 * calls through the AudioCacheApi its binder returns, and the broadcasts that come back. The
 * service's helpers, FileDownloader and the cache loader, saver and updater, are each run by the
 * test with broadcasts.run, and the broadcasts are then read in order with next. The server holds
 * every response halfway on gate, so a download stays in progress until the test counts it down.
 */
package com.brameto.lagujamrudoffline;

import static com.brameto.lagujamrudoffline.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the audio cache does, each as a client runs it: start or bind the service, then its intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.brameto.lagujamrudoffline.AudioCache.broadcast.";
    private static final String EXTRA = "com.brameto.lagujamrudoffline.extra.";
    /**
     * The loader's not-found broadcast has its own prefix, so the loop below leaves this last
     * entry as it is.
     */
    private static final String LOADER_NOT_FOUND = "com.brameto.lagujamrudoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final String tmpdir = System.getProperty("java.io.tmpdir");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened once by countDown; after that no response waits.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private TestSupport broadcasts;
    private ServiceController<AudioCacheService> cache;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // Port 0 lets the system choose a free port, read back in url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html come back as text/html and paths starting with /missing as
            // 404, to reach the two failure cases; every response declares 20000 bytes.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                // Half the body is sent, then the handler waits up to 10 seconds for the gate
                // before sending the rest.
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        String[] actions = {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", LOADER_NOT_FOUND};
        // All but the last action get the service's broadcast prefix.
        for (int i = 0; i < actions.length - 1; i++) {
            actions[i] = BROADCAST + actions[i];
        }
        broadcasts = new TestSupport(actions);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) cache.get().onBind(new Intent());
        api = binder.getService();
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
        cache.destroy();
        // Opened after the service is destroyed, so a handler still waiting can return before the
        // server stops.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, Intent intent) {
        // Every action is prefixed with the service's action namespace and delivered with startId
        // 1.
        cache.withIntent(intent.setAction("com.brameto.lagujamrudoffline.AudioCache.action." + action)).startCommand(0, 1);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        // Only STATUS_CHANGE broadcasts count, in the order received.
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private String downloaded(String url) {
        api.download(url);
        // Runs the downloader the service started, then opens the gate so the body completes.
        broadcasts.run(FileDownloader.class);
        gate.countDown();
        return broadcasts.next(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() {
        String url = url("/songs/song.mp3");
        // Sent when the download ends, because AUTOPLAY is set; checked below as the first
        // broadcast the app saw.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        broadcasts.run(FileDownloader.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the body is held at the gate, the download notification shows the file name.
        await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && "song.mp3".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        gate.countDown();

        String path = broadcasts.next(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The file is named after the URL and lands in audio_cache under the temporary folder,
        // with all 20000 bytes.
        assertEquals(new File(folder.getRoot(), "audio_cache/song.mp3").getPath(), path);
        assertEquals(20000, new File(path).length());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        // The same URL again is answered at once with ALREADY_IN_CACHE and the same path, and the
        // service stays out of the foreground.
        start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, broadcasts.next(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void nothingStartsWithoutNetworkOrUrl() {
        // An empty URL is refused.
        assertFalse(api.download(""));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkChecker reports none, so a good URL is refused too and no
        // service is started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(api.download(url("/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() {
        // Opened first, so each response is sent whole at once.
        gate.countDown();
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            api.download(url(path));
            broadcasts.run(FileDownloader.class);
            String message = broadcasts.next(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            // A 404 gives a message with the status code; a text/html reply is refused by its
            // content type, and the message names it.
            assertTrue(message, message.contains(path.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, api.getItem(url(path)).status);
        }
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = url("/song.mp3");
        api.download(url);
        ServiceController<FileDownloader> downloader = broadcasts.run(FileDownloader.class);
        // Waits until the DOWNLOADING broadcast has reached the cache; the body is still held at
        // the gate.
        await(() -> api.getItem(url).status == CacheItem.Status.DOWNLOADING);
        api.cancelDownload(url);
        // The intent the cancel started is handed to the running downloader's onStartCommand,
        // startId 2, so it is recorded while the worker still waits; the first check after the
        // gate opens sees it.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        gate.countDown();
        await(() -> api.getItem(url).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves no file in the cache directory.
        assertFalse(new File(api.getCacheDirectory(), "song.mp3").exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() {
        String url = url("/song.mp3");
        String path = downloaded(url);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Deletion works with no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, broadcasts.next(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.hasFile(url));
        // The entry stays, back at READY, with no file.
        assertEquals(CacheItem.Status.READY, api.getItem(url).status);

        // A non-empty directory in the file's place cannot be deleted.
        assertTrue(new File(path, "child").mkdirs());
        // Sets the flag again so the service treats the file as present and tries to delete it.
        api.setItemFlag(url, true);
        start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", url));
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                broadcasts.next(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /** Writes a cache file that holds one downloaded URL. */
    private void writeCacheFile(String filename, String url) throws Exception {
        // Capacity 10 and no removal listener.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(url, CacheItem.Status.DOWNLOADED);
        map.save(app, filename);
    }

    @Test
    public void cacheIsKeptInFiles() throws Exception {
        writeCacheFile("kept.cache", "u");
        // Set before the file is selected; it survives the load, so loading merges into the map
        // rather than replacing it.
        api.setItemStatus("unnamed", CacheItem.Status.READY);
        api.selectFile("kept.cache");
        broadcasts.run(AudioCacheLoader.class);
        assertEquals("kept.cache", broadcasts.next(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem("u").status);
        assertEquals(CacheItem.Status.READY, api.getItem("unnamed").status);

        api.setItemStatus("u", CacheItem.Status.READY);
        // "u" changed since the load, so ONLY_IF_CHANGED still saves, to the selected file.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        broadcasts.run(AudioCacheSaver.class);
        assertEquals("kept.cache", broadcasts.next(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.READY, AudioCacheMap.load(app, "kept.cache").getStatus("u"));

        // With no filename, LOAD_CACHE loads the selected file again.
        start("LOAD_CACHE", new Intent());
        broadcasts.run(AudioCacheLoader.class);
        broadcasts.next(BROADCAST + "LOADED");

        // Selecting a file that does not exist ends in ERROR.
        api.selectFile("absent.cache");
        broadcasts.run(AudioCacheLoader.class);
        broadcasts.next(BROADCAST + "ERROR");
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderFileIn() throws Exception {
        writeCacheFile("older.cache", "old");
        api.setItemStatus("new", CacheItem.Status.READY);
        // Loads older.cache into the current map, keeping "new", then deletes the file in the
        // background.
        api.mergeAndDelete("older.cache");
        broadcasts.run(AudioCacheLoader.class);
        broadcasts.next(BROADCAST + "LOADED");
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem("old").status);
        assertEquals(CacheItem.Status.READY, api.getItem("new").status);
        await(() -> !app.getFileStreamPath("older.cache").exists());

        // A missing file gives the loader's FILE_NOT_FOUND; asking again for it, or for a file
        // already merged, starts no service.
        api.mergeAndDelete("gone.cache");
        broadcasts.run(AudioCacheLoader.class);
        broadcasts.next(LOADER_NOT_FOUND);
        api.mergeAndDelete("gone.cache");
        api.mergeAndDelete("older.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnInactiveFileIsRecordedThere() throws Exception {
        String url = url("/song.mp3");
        api.selectFile("first.cache");
        api.download(url);
        // Switching files while the download runs: the result goes through AudioCacheUpdater into
        // first.cache.
        api.selectFile("second.cache");
        broadcasts.run(FileDownloader.class);
        gate.countDown();
        broadcasts.run(AudioCacheUpdater.class);
        String path = broadcasts.next(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(new File(path).exists());
        AudioCacheMap first = AudioCacheMap.load(app, "first.cache");
        assertEquals(path, first.getFilePath(url));
        assertTrue(first.hasFile(url));
        // The active map, second.cache, does not gain the file.
        assertFalse(api.hasFile(url));
    }

    @Test
    public void downloadForAnInactiveFileThatFailsEnds() {
        gate.countDown();
        String url = url("/missing.mp3");
        api.selectFile("first.cache");
        api.download(url);
        api.selectFile("second.cache");
        broadcasts.run(FileDownloader.class);
        // A failed download for a file no longer selected still takes the service out of the
        // foreground.
        await(() -> shadowOf(cache.get()).isForegroundStopped());
        // The URL can be downloaded again afterwards.
        assertTrue(api.download(url));
        broadcasts.run(FileDownloader.class);
    }

    @Test
    public void boundCallsAnswerFromTheMap() {
        List<CacheItem.Status> heard = new ArrayList<>();
        api.setStatusCallback((url, status) -> heard.add(status));
        // The callback hears the change at once, and a STATUS_CHANGE broadcast names the URL in
        // FILE.
        api.setItemProgressStatus("u", 40, CacheItem.Status.QUEUED);
        assertEquals(List.of(CacheItem.Status.QUEUED), heard);
        assertEquals("u", broadcasts.next(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals(40, api.getItem("u").progress);
        // A queued entry is not ready, has no file and an empty path.
        assertFalse(api.isReady("u"));
        assertFalse(api.hasFile("u"));
        assertEquals("", api.getFilePath("u"));
        assertEquals(new File(folder.getRoot(), "audio_cache").getPath(), api.getCacheDirectory());
    }
}
