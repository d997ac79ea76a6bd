/*
 * Robolectric tests for AudioCacheService against a local HTTP server that serves a complete file,
 * one stalled halfway until a latch is released, and an HTML page. Requests reach the service
 * through send, which calls onStartCommand directly. The service's own starts are only recorded,
 * so runUntil keeps delivering them to FileDownloader, the loader, the saver and the updater until
 * a condition holds, while a receiver collects the cache broadcasts. Every service created is kept
 * in running for tearDown, which first releases the stalled response. The last test exercises
 * AudioCacheMap on its own to show its eviction.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService through the intents the host delivers, playing the host for the
 * services it starts (FileDownloader, the loader, saver and updater), against a file server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache actions, broadcasts and extras, and of the component names.
     */
    private static final String P = "com.mivorio.dev731714.app798638.";
    /**
     * 50,000 zero bytes: the body of /a.mp3 and each half of /slow.mp3.
     */
    private static final byte[] SOUND = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller the test created, so that tearDown destroys them all.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started-service intents for any other component, such as the autoplay PLAY sent to
     * AudioService.
     */
    private final List<Intent> played = new ArrayList<>();
    /**
     * Holds /slow.mp3 after its first half; it is counted down by the tests or in tearDown so the
     * handler thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The single FileDownloader instance while it runs; null when none is running.
     */
    private ServiceController<FileDownloader> downloader;
    private ServiceController<AudioCacheService> host;
    private HttpServer server;
    private AudioCacheService cache;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets /a.mp3 be served while a /slow.mp3 handler blocks. Without an
        // executor the server runs its handlers on its one dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 100,000 bytes but sends 50,000 and flushes, so the client holds a partial
            // file and stays downloading until release.
            exchange.sendResponseHeaders(200, 2 * SOUND.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SOUND);
            body.flush();
            try {
                release.await();
                body.write(SOUND);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // An HTML content type with a 4-byte body, which the test expects to end in error like
            // the 404 of /missing.mp3.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The cache service is only created here; each request arrives later through send.
        host = start(AudioCacheService.class, null);
        cache = host.get();
    }

    @After
    public void tearDown() throws Exception {
        // Frees any blocked /slow.mp3 handler before the services and the server are stopped.
        release.countDown();
        for (ServiceController<? extends Service> controller : running) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        // The service is created at once, but startCommand runs only when an intent is given, so
        // start(type, null) leaves a service waiting for withIntent or for direct calls.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        running.add(controller);
        if (intent != null) {
            controller.startCommand(0, 1);
        }
        return controller;
    }

    private void stop(ServiceController<? extends Service> controller) {
        controller.destroy();
        running.remove(controller);
    }

    private void stopIfStopped() {
        // A downloader that called stopSelf is destroyed and forgotten, so the next intent creates
        // a new instance as the host would.
        if (downloader != null && shadowOf(downloader.get()).isStoppedBySelf()) {
            stop(downloader);
            downloader = null;
        }
    }

    /** Plays the host: delivers the service intents the code started, until done holds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Fails after 30 s. done is read before each pass, so the pass that finds it true still
        // delivers the pending starts, and the loop then ends without idling.
        long end = System.currentTimeMillis() + 30000;
        for (boolean last = false; !last; ) {
            last = done.getAsBoolean();
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Routes by short class name: the four helper services are started, and everything
                // else lands in played.
                String name = intent.getComponent().getShortClassName();
                if (name.equals(".FileDownloader")) {
                    // One instance while it runs; one that stopped itself is destroyed.
                    stopIfStopped();
                    if (downloader == null) {
                        downloader = start(FileDownloader.class, null);
                    }
                    // A running downloader receives further intents on the same instance, as a
                    // started service does on the platform.
                    downloader.withIntent(intent).startCommand(0, 1);
                    stopIfStopped();
                } else if (name.equals(".AudioCacheLoader")) {
                    start(AudioCacheLoader.class, intent);
                } else if (name.equals(".AudioCacheSaver")) {
                    start(AudioCacheSaver.class, intent);
                } else if (name.equals(".AudioCacheUpdater")) {
                    start(AudioCacheUpdater.class, intent);
                } else {
                    played.add(intent);
                }
            }
            if (!last) {
                // Runs the main-looper work the services posted, then gives the server and
                // download threads 5 ms.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
    }

    private void send(String action, String uri, boolean autoplay, PendingIntent autoIntent) {
        // Delivers the request straight to the cache service's onStartCommand on the test thread.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoIntent);
        host.withIntent(intent).startCommand(0, 1);
    }

    private boolean sent(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return true;
            }
        }
        return false;
    }

    private void download(String uri) throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // Asks for autoplay with a PendingIntent to AudioService's PLAY. When the service sends
        // it, the start is recorded and runUntil puts it in played.
        send("DOWNLOAD", uri, true, PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE));
        // Ends on success or error alike, so the failure tests can use it too.
        runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED
            || cache.getItem(uri).state == CacheItem.CacheState.ERROR);
    }

    @Test
    public void downloadStoresTheFileRecordsItAndPlaysIt() throws Exception {
        download(url("/a.mp3"));

        File file = new File(cache.getFilePath(url("/a.mp3")));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url("/a.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url("/a.mp3")).state);
        assertEquals(P + "audio.action.PLAY", played.get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesTheForeground() throws Exception {
        download(url("/a.mp3"));

        // The file is already cached, so this request starts no download; the next one starts none
        // either, because there is no active network.
        send("DOWNLOAD", url("/a.mp3"), false, null);
        assertTrue(shadowOf(cache).isForegroundStopped());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DOWNLOAD", url("/b.mp3"), false, null);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheRecord() throws Exception {
        download(url("/a.mp3"));
        File file = new File(cache.getFilePath(url("/a.mp3")));

        send("DELETE", url("/a.mp3"), false, null);
        // The DELETED broadcast marks the end of the delete, after which the record is back to
        // READY.
        runUntil(() -> sent("DELETED"));

        assertFalse(file.exists());
        assertFalse(cache.isCached(url("/a.mp3")));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url("/a.mp3")).state);
    }

    @Test
    public void refusedOrHtmlDownloadEndsInError() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            // Cleared for each path, so the last broadcast belongs to this path.
            broadcasts.clear();
            download(url(path));

            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url(path)).state);
            assertNotNull(broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertFalse(new File(cache.getFilePath(url(path))).exists());
            assertTrue(played.isEmpty());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri, false, null);
        File file = new File(cache.getFilePath(uri));
        runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING && file.exists());

        // Calls through the binder's service reference, as a bound client would.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(null)).serviceReference.get();
        bound.cancelDownload(uri);
        runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // Lets the server finish the body so its handler ends; the cancelled download's file must
        // then disappear.
        release.countDown();
        runUntil(() -> !file.exists());

        assertFalse(cache.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancellingTheRunningDownloadLetsTheQueuedOneFinish() throws Exception {
        String slow = url("/slow.mp3");
        send("DOWNLOAD", slow, false, null);
        send("DOWNLOAD", url("/a.mp3"), false, null);
        runUntil(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(slow);
        runUntil(() -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        release.countDown();
        runUntil(() -> cache.getItem(url("/a.mp3")).state == CacheItem.CacheState.DOWNLOADED);

        assertTrue(cache.isCached(url("/a.mp3")));
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void aCancelWithNoExtrasStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri, false, null);
        File file = new File(cache.getFilePath(uri));
        runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING && file.exists());

        // A cancel with no URI, started through the platform and routed to the running downloader
        // by runUntil.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        release.countDown();
        runUntil(() -> !file.exists());
    }

    @Test
    public void aNewServiceReadsTheSavedMapBack() throws Exception {
        String uri = url("/a.mp3");
        // Registers the file name with no map before the service selects it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheApi api = (AudioCacheApi) ((ServiceBinder<?>) cache.onBind(null)).serviceReference.get();
        api.selectCacheFile("audio_cache.dat");
        download(uri);
        // The finished download makes the service save the selected file.
        runUntil(() -> sent("SAVED"));
        String path = cache.getFilePath(uri);

        // The service ends, and a new process has no map in memory.
        stop(host);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService second = start(AudioCacheService.class, null).get();
        second.selectCacheFile("audio_cache.dat");
        // Selecting the file makes the new service read it back; runUntil delivers whatever that
        // starts until the item is cached.
        runUntil(() -> second.isCached(uri));

        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(uri).state);
        assertEquals(path, second.getFilePath(uri));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenToThatFile() throws Exception {
        String uri = url("/slow.mp3");
        AudioCacheService.registerCacheMap("first.dat", null);
        AudioCacheService.registerCacheMap("second.dat", null);
        cache.selectCacheFile("first.dat");
        send("DOWNLOAD", uri, false, null);
        runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        // Switching saves the first file; the download then ends for a file no longer current.
        cache.selectCacheFile("second.dat");
        runUntil(() -> sent("SAVED"));
        release.countDown();
        runUntil(() -> sent("DOWNLOADED"));

        // Reads first.dat directly, apart from the service, to show the finished download was
        // stored there.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(app.openFileInput("first.dat"));
        assertTrue(first.isStored(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));
        assertFalse(cache.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFullMapDropsTheItemUsedLongestAgoWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Two entries fill this map, and the listener records each dropped key with its ok flag.
        AudioCacheMap map = new AudioCacheMap(2, (item, path, ok) -> deleted.add(item + ok));
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        for (String key : new String[] {"a", "b"}) {
            map.setFileName(key, key);
            map.setStored(key, true);
            assertTrue(new File(directory, key).createNewFile());
        }
        // Touching a makes b the entry used longest ago.
        map.get("a");
        // A third key overflows the map, so b goes; runUntil waits until the listener has recorded
        // it.
        map.setState("c", CacheItem.CacheState.QUEUED);
        runUntil(() -> !deleted.isEmpty());

        // "btrue" means key b was dropped with ok true.
        assertEquals("btrue", deleted.get(0));
        assertFalse(map.contains("b") || new File(directory, "b").exists());
        assertTrue(map.contains("a") && map.contains("c"));
    }
}
