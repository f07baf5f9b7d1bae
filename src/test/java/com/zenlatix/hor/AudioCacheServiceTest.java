/*
 * Drives each job of AudioCacheService the way the app does, by explicit intents handed to
 * AndroidHost or by direct and bound calls, and checks the outcome through files, notifications
 * and the local broadcasts it records. A small HttpServer on a free local port stands in for the
 * audio server with fixed replies: a whole song, an HTML page, a 404, and a slow song that pauses
 * halfway on a latch. setUp clears the service's static cache-map registry and then registers a
 * receiver that appends every matching broadcast in arrival order, which last and statuses search.
 * tearDown destroys the service, unregisters every receiver from the shared LocalBroadcastManager,
 * and releases the slow handler before stopping the server.
 */
package com.zenlatix.hor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of AudioCacheService, each driven as the app drives it (an intent or a bound call), with
 * its helper services run by AndroidHost and a small HTTP server on 127.0.0.1 as the audio server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every extra the service reads or sends is this prefix plus a name, such as FROM_URI, FILE or
     * TO_PATH.
     */
    private static final String EXTRA = "com.zenlatix.hor.extra.";
    /**
     * Prefix of the cache service's broadcast actions; setUp adds nine of them to one filter.
     */
    private static final String CACHE = "com.zenlatix.hor.AudioCache.broadcast.";
    private static final String LOADER_LOADED = "com.zenlatix.hor.AudioCacheLoader.broadcast.LOADED";
    /**
     * The audio payload every song URL serves, 20000 bytes long, so that the slow handler's
     * halfway point falls at byte 10000.
     */
    private static final byte[] SONG = new byte[20000];

    static {
        // Fills the song with varied bytes so that assertArrayEquals catches a copy that is
        // shifted, cut short or has its halves swapped. For example, i = 9 gives 279, which the
        // byte cast wraps to 23.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 31);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver, in delivery order, only while the main looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    // Written on the server thread.
    private final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /**
     * Counted down by the slow handler once the first half is flushed; the cancel case waits on it
     * before cancelling.
     */
    private final CountDownLatch partSent = new CountDownLatch(1);
    /**
     * Holds the slow handler after the first half until the case, or tearDown, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // The registry is static: clear the names the tests use, as a new process would have it.
        for (String name : new String[]{"a", "b", "f", "other"}) {
            // Putting null for a name empties that registry slot, so a cache map left behind by an
            // earlier case cannot leak into this one.
            AudioCacheService.putCacheMap(name, null);
        }
        // Port 0 lets the system pick a free port; base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, 200, "audio/mpeg", SONG));
        server.createContext("/page", exchange -> send(exchange, 200, "text/html; charset=utf-8",
                "<html></html>".getBytes(StandardCharsets.UTF_8)));
        // Sends the song bytes with a 404 status, so the error must come from the status code and
        // not from the body or the content type.
        server.createContext("/missing.mp3", exchange -> send(exchange, 404, "audio/mpeg", SONG));
        // Sends half the song, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces the full length, so the client waits for 20000 bytes and the download
            // stays in progress while the handler blocks.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG, 0, SONG.length / 2);
            body.flush();
            partSent.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to send the rest, so the exchange still
                // ends.
                Thread.currentThread().interrupt();
            }
            // Sends the second half: 20000 − 10000 = 10000 bytes starting at offset 10000.
            body.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The host must exist before the service is fetched, because its constructor makes
        // AsyncTasks run at once on the calling thread.
        host = new AndroidHost();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(LOADER_LOADED);
        // The loader's LOADED action comes in the constructor; these nine names are added on top
        // of it.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(CACHE + name);
        }
        // Adds the default category, so broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * LocalBroadcastManager is a static instance that outlives a test: the receivers of this test,
     * the service's among them, are unregistered at its end.
     */
    @After
    public void tearDown() {
        // The service is destroyed first, so its own receivers are gone before the shared manager
        // is emptied of this case's receivers.
        service.onDestroy();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Lets a slow handler that is still blocked finish, so stop(0) does not leave its thread
        // waiting forever.
        release.countDown();
        server.stop(0);
    }

    /**
     * Keeps each receiver, so tearDown can unregister it from the manager that outlives the case.
     */
    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        // Records the Accept header of each request, so a case can check what the downloader asked
        // for and how many requests reached the server.
        acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sets the reply length to the body length, so the client reads the body to its end.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Intent cacheIntent(String action) {
        // Names the service class, so AndroidHost.start can find which service should get the
        // intent.
        return new Intent("com.zenlatix.hor.AudioCache.action." + action, null, app,
                AudioCacheService.class);
    }

    private Intent downloadIntent(String url) {
        return cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /** Downloads the song through the service and its helpers; returns its URL. */
    private String downloadSong() {
        String url = base + "/song.mp3";
        // The service turns the intent into a helper intent, and deliverStarted runs it and any it
        // starts in turn, so the file is stored when this returns.
        host.start(downloadIntent(url));
        host.deliverStarted();
        return url;
    }

    /** What the app would hand in to be told to play: a broadcast "test.PLAY". */
    private PendingIntent playIntent() {
        // A broadcast pending intent is recorded by the app's shadow when it is sent, which is how
        // the cases see autoplay.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** The last broadcast of the action, or null. */
    private Intent last(String action) {
        // Scans the whole list and keeps the latest match, so a later broadcast of the same action
        // wins.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Only STATUS_CHANGE broadcasts whose FILE extra equals the key count, so several
            // downloads can be told apart.
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE")
                    && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /** Writes a cache file, as the saver does, whose items are the keys, downloaded. */
    private void writeCacheFile(String name, String... keys) throws IOException {
        // The map is written with AudioCacheSaver, so the file has the same form the service
        // itself saves.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : keys) {
            map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
        }
        AudioCacheSaver.save(app, name, map);
    }

    @Test
    public void downloadStoresTheFileShowsProgressAndSendsTheAutoplayIntent() throws IOException {
        String url = base + "/song.mp3";
        List<Integer> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.zenlatix.hor.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after the service's receiver, so it sees the notification that one updated.
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notifications)
                        .getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
                shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progress);
        // Autoplay is asked for, with the pending intent the service should send once the file is
        // stored.
        host.start(downloadIntent(url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent()));
        host.deliverStarted();

        String path = service.getFilePath(url);
        // The three statuses must come in this order, with nothing between them.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        // Only the last two values are compared: the final progress and its maximum, both 20000.
        assertEquals(asList(SONG.length, SONG.length),
                shown.subList(shown.size() - 2, shown.size()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // A single entry shows that exactly one request reached the server and that it asked for
        // audio.
        assertEquals(asList("audio/*"), acceptHeaders);
        assertEquals(path, last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isStored(url));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The same URL again, now stored: no helper intent is queued and ALREADY_IN_CACHE reports
        // the existing path.
        host.start(downloadIntent(url));
        assertNull(host.nextStarted());
        assertEquals(path, last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void offlineNothingIsStarted() {
        String url = base + "/song.mp3";
        // No active network makes NetworkUtils.isConnected return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        host.start(downloadIntent(url));

        assertNull(host.nextStarted());
        assertFalse(service.isInCache(url));
    }

    @Test
    public void aDownloadThatStartsNothingLeavesTheForegroundAndLaterOnesStillSave() {
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be brought back later in the case.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        String url = downloadSong();

        host.start(downloadIntent(url));
        assertEquals(url, last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // A download that finds its file already stored must still end the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // An offline download also queues nothing, and the foreground is left again.
        host.start(downloadIntent(base + "/other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The first save, so it does not hang on the clock having moved since an earlier one.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Naming a current file makes the completed download lead to a save of "f".
        service.setCurrentFile("f");
        // OVERWRITE makes the stored URL download again rather than answer ALREADY_IN_CACHE.
        host.start(downloadIntent(url).putExtra(EXTRA + "OVERWRITE", true));
        host.deliverStarted();
        assertEquals("f", last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorEndsInError() {
        String page = base + "/page";
        String missing = base + "/missing.mp3";

        // Both downloads are queued before either one runs.
        host.start(downloadIntent(page));
        host.start(downloadIntent(missing));
        host.deliverStarted();

        assertEquals(asList("QUEUED", "ERROR"), statuses(page));
        assertEquals(asList("QUEUED", "ERROR"), statuses(missing));
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CACHE + "ERROR")) {
                // The ERROR broadcast carries its message in the FILE extra, in the order the
                // downloads ran.
                messages.add(intent.getStringExtra(EXTRA + "FILE"));
            }
        }
        assertEquals(asList("Unacceptable content type text/html; charset=utf-8", "HTTP 404"),
                messages);
        // The page's content type is rejected, so no file may be left at the path it would have
        // taken.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isStored(missing));
    }

    @Test
    public void cancellingADownloadInProgressEndsInCancelled() throws InterruptedException {
        String url = base + "/slow.mp3";
        host.start(downloadIntent(url));
        FileDownloader downloader = host.service(FileDownloader.class);
        // Started by hand, so that the test can go on while the worker downloads.
        downloader.onStartCommand(host.nextStarted(), 0, 1);
        // Waits up to ten seconds for the server to have sent half the song, which proves the
        // download is in progress.
        assertTrue(partSent.await(10, TimeUnit.SECONDS));

        // Cancelling has the service start a second intent for the downloader.
        service.cancelDownload(url);
        // The cancel intent is handed in while the first download is still blocked, as startId 2.
        downloader.onStartCommand(host.nextStarted(), 0, 2);
        release.countDown();
        // Only now is the worker's looper idled, so both intents run their course and the main
        // looper delivers the broadcasts.
        host.finishWork(downloader);

        assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(last(CACHE + "DOWNLOADED"));
        assertFalse(service.isStored(url));
    }

    @Test
    public void aCancelThatComesAfterItsDownloadChangesNothing() {
        String url = base + "/song.mp3";
        host.start(downloadIntent(url));
        // The cancel is issued before deliverStarted runs the download, and the expected statuses
        // show the download still completing.
        service.cancelDownload(url);
        host.deliverStarted();

        // The second run shows that the earlier cancel has no lasting effect on this URL.
        host.start(downloadIntent(url).putExtra(EXTRA + "OVERWRITE", true));
        host.deliverStarted();

        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "QUEUED", "DOWNLOADING",
                "DOWNLOADED"), statuses(url));
        assertTrue(service.isStored(url));
    }

    @Test
    public void deleteRemovesTheStoredFile() {
        String url = downloadSong();
        String path = service.getFilePath(url);

        // No deliverStarted follows: the file is expected to be gone, and DELETED sent, once the
        // host has handled this intent.
        host.start(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));

        assertFalse(new File(path).exists());
        assertEquals(path, last(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isStored(url));
    }

    @Test
    public void aSavedCacheIsLoadedInAFreshService() {
        String url = downloadSong();
        String path = service.getFilePath(url);
        // An item left in ERROR with progress 42, so the reload must keep status and progress
        // independently of downloaded.
        service.setProgressAndStatus("failed", 42, CacheItem.DownloadState.ERROR);
        host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "f"));
        host.deliverStarted();
        assertEquals("f", last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process: the service is gone and the registry is empty.
        service.onDestroy();
        // Drops the registry entry as a new process would, so the map has to be read from the file
        // "f".
        AudioCacheService.putCacheMap("f", null);
        // A new host creates a new service instance on first use.
        host = new AndroidHost();
        service = host.service(AudioCacheService.class);
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "f"));
        host.deliverStarted();
        assertEquals("f", last(LOADER_LOADED).getStringExtra(EXTRA + "FILENAME"));
        // Makes "f" current, so the lookups below are made against the map just loaded.
        service.setCurrentFile("f");

        // Loading queues no further work, and no download starts again.
        assertNull(host.nextStarted());
        assertTrue(service.isStored(url));
        assertEquals(path, service.getFilePath(url));
        CacheItem failed = service.getItem("failed");
        assertEquals(42, failed.progress);
        assertEquals(CacheItem.DownloadState.ERROR, failed.status);
        // The ERROR item comes back not downloaded, though its status and progress survive.
        assertFalse(failed.downloaded);
    }

    @Test
    public void switchingFilesSavesTheOldAndLoadsTheNew() throws IOException {
        // "b" exists on disk only, so switching to it must load the file.
        writeCacheFile("b", "song-b");
        service.setCurrentFile("a");
        host.deliverStarted();
        // An entry only in "a", used to see that it is saved with "a" and not carried into "b".
        service.setStatus("song-a", CacheItem.DownloadState.READY);

        service.setCurrentFile("b");
        host.deliverStarted();

        assertEquals("a", last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b", last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache("song-b"));
        assertFalse(service.isInCache("song-a"));
        // Reads the file "a" back into a new map to confirm that the save held the entry.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        AudioCacheLoader.load(app, "a", saved);
        assertTrue(saved.contains("song-a"));
    }

    @Test
    public void entriesGatheredBeforeTheFirstFileAreKeptWithTheFilesOwn() throws IOException {
        // The download is recorded before any current file is set.
        String url = downloadSong();
        writeCacheFile("f", "song-f");

        service.setCurrentFile("f");
        host.deliverStarted();

        assertEquals("f", last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The stored URL is still present after loading "f", beside the entry that came from the
        // file.
        assertTrue(service.isStored(url));
        assertTrue(service.isInCache("song-f"));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileAndDeletesIt() throws IOException {
        writeCacheFile("other", "song-o", "shared");
        // "shared" is in both this map and the file, with different states.
        service.setStatus("mine", CacheItem.DownloadState.QUEUED);
        service.setStatus("shared", CacheItem.DownloadState.ERROR);

        service.mergeAndDelete("other");
        host.deliverStarted();

        assertEquals("other", last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache("mine"));
        assertTrue(service.isInCache("song-o"));
        // Where both have a key, the current map's item is kept.
        assertEquals(CacheItem.DownloadState.ERROR, service.getItem("shared").status);
        // The merged file is removed from the app's files directory.
        assertFalse(app.getFileStreamPath("other").exists());
        // A second merge of the deleted file must not queue any work.
        service.mergeAndDelete("other");
        assertNull(host.nextStarted());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedInThatFile() {
        String url = base + "/song.mp3";
        service.setCurrentFile("a");
        host.deliverStarted();
        host.start(downloadIntent(url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent()));
        // The helper intent is held back so that the current file can change before the download
        // runs.
        Intent download = host.nextStarted();
        // The download was queued under "a", but "b" is current when it finishes.
        service.setCurrentFile("b");

        host.start(download);
        host.deliverStarted();

        assertEquals(url, last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // The download is not in the map of "b", the current file.
        assertFalse(service.isInCache(url));
        // Read back from the file, as after a restart.
        AudioCacheService.putCacheMap("a", null);
        service.setCurrentFile("a");
        host.deliverStarted();
        assertTrue(service.isStored(url));
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aBoundClientQueriesTheCache() {
        String url = downloadSong();
        // Binding returns a ServiceBinder, and getService gives the same service object in this
        // process.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>)
                service.onBind(new Intent(app, AudioCacheService.class))).getService();
        String unknown = base + "/unknown.mp3";
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();

        // The cache directory is expected to be the public music directory of external storage.
        assertEquals(dir, bound.getCacheDirectory());
        assertTrue(bound.getItemFileName(url).endsWith("song.mp3"));
        assertEquals(new File(dir, bound.getItemFileName(url)).getAbsolutePath(),
                bound.getFilePath(url));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, bound.getItem(url).status);
        assertTrue(bound.isInCache(url));
        assertTrue(bound.isStored(url));
        assertFalse(bound.isInCache(unknown));
        assertFalse(bound.isStored(unknown));
        // An unknown URL yields an item in state READY, while isInCache and isStored stay false
        // for it.
        assertEquals(CacheItem.DownloadState.READY, bound.getItem(unknown).status);
        // An unknown URL has no path, and an empty string is returned for it.
        assertEquals("", bound.getFilePath(unknown));
    }

    @Test
    public void aFullCacheDropsItsStoredItemAndDeletesTheFile() {
        String url = downloadSong();
        String path = service.getFilePath(url);

        // Adds as many new entries as the cache can hold, so the map must drop something, here the
        // one stored song.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setStatus(base + "/" + i, CacheItem.DownloadState.READY);
        }
        // Runs the main looper, so the DELETED broadcast reaches the receiver.
        host.idle();

        assertFalse(new File(path).exists());
        assertEquals(path, last(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isInCache(url));
    }

    @Test
    public void theLeastRecentlyUsedStoredItemIsDropped() throws IOException {
        List<String> deleted = new ArrayList<>();
        // A map with room for three, whose callback records each dropped key and whether its file
        // was deleted.
        AudioCacheMap map = new AudioCacheMap(3,
                (key, path, success) -> deleted.add(key + " " + success));
        map.setStatus("not stored", CacheItem.DownloadState.QUEUED);
        File first = new File(app.getFilesDir(), "first");
        File second = new File(app.getFilesDir(), "second");
        for (File file : new File[]{first, second}) {
            assertTrue(file.createNewFile());
            map.setFilePath(file.getName(), file.getPath());
            map.setDownloaded(file.getName(), true);
        }
        // Touching "first" makes "second" the least recently used stored item.
        map.getItem("first");

        // A fourth entry overflows the map of three: "second" is dropped, although "not stored" is
        // older, and its file is deleted with success true.
        map.setStatus("new", CacheItem.DownloadState.QUEUED);

        assertEquals(asList("second true"), deleted);
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertTrue(map.contains("not stored"));
        assertTrue(map.contains("first"));
        assertTrue(map.contains("new"));
    }

    @Test
    public void failedLoadsAreReportedAndAMissingMergeFileIsNotTriedAgain() throws IOException {
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        host.deliverStarted();
        // A file that exists but holds bytes that cannot be read as a saved cache.
        Files.write(app.getFileStreamPath("bad").toPath(),
                "garbage".getBytes(StandardCharsets.UTF_8));
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad"));
        host.deliverStarted();
        // Merging a file that was never written.
        service.mergeAndDelete("gone");
        host.deliverStarted();

        List<Intent> errors = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CACHE + "ERROR")) {
                errors.add(intent);
            }
        }
        // The three failing requests produce two ERROR broadcasts in all.
        assertEquals(2, errors.size());
        // The unreadable file leaves no map in the registry under its name.
        assertNull(AudioCacheService.getCacheMap("bad"));
        service.mergeAndDelete("gone");
        // After the first failed merge of "gone", asking again queues no work.
        assertNull(host.nextStarted());
    }
}
