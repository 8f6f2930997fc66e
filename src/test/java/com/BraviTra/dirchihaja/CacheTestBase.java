/*
 * Fixture for Robolectric tests of the audio cache. Each service is built and started through
 * start, which keeps its controller so tearDownCache can destroy it. next plays the system's part:
 * it polls the shadow application's queue of started-service intents for one aimed at a given
 * class, and run hands that intent to a newly built service. Local broadcasts with the AudioCache
 * actions are recorded in got. waitUntil and waitFor idle the main looper between polls, so posted
 * work and broadcasts are delivered while the test waits. One loopback HTTP server, created on
 * first use, serves every path of a test.
 */
package com.BraviTra.dirchihaja;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared fixture of the cache tests and the example: a server on localhost, a recorder of the
 * AudioCache broadcasts, and the system's part for started services (the recorded intent is
 * delivered to a service built for it, and the main looper is idled while waiting).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CacheTestBase {
    /**
     * Prefix of every extra name, such as EXTRA + "FROM_URI".
     */
    static final String EXTRA = "com.BraviTra.dirchihaja.extra.";
    /**
     * Action suffixes the recorder listens for; find and names match on the text after the last
     * dot.
     */
    static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
        "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};

    Application app;
    HttpServer server;
    final List<Intent> got = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUpCache() {
        app = RuntimeEnvironment.getApplication();
        // Makes StorageUtils.isAvailable return true, so the cache can use external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter();
        for(String name : BROADCASTS) {
            filter.addAction("com.BraviTra.dirchihaja.AudioCache.broadcast." + name);
        }
        // A filter matches only if it holds every category the intent carries; adding DEFAULT lets
        // intents that carry it match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Receivers and services outlive a test in Robolectric's statics, so they are ended here. */
    @After
    public void tearDownCache() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys every service started through start, including those that run created.
        for(ServiceController<?> service : services) {
            service.destroy();
        }
        if(server != null) {
            server.stop(0);
        }
    }

    /** Serves handler at path on a local port; returns its URL. */
    String serve(String path, HttpHandler handler) throws IOException {
        if(server == null) {
            // Port 0 makes the system choose a free port; the URL is built from the port actually
            // bound.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    static HttpHandler bytes(String type, int size) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A positive length fixes Content-Length; in this server a length of 0 would mean a
            // chunked response instead.
            exchange.sendResponseHeaders(200, size);
            exchange.getResponseBody().write(new byte[size]);
            exchange.close();
        };
    }

    static Intent cacheIntent(String action) {
        return new Intent("com.BraviTra.dirchihaja.AudioCache.action." + action);
    }

    <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
        final ServiceController<T> service = Robolectric.buildService(cls, intent).create()
                .startCommand(0, 1);
        services.add(service);
        return service;
    }

    ServiceController<AudioCacheService> startCache() {
        return start(AudioCacheService.class, cacheIntent("START"));
    }

    /** Waits for the next started intent for cls, dropping those for other services. */
    Intent next(Class<?> cls) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent intent;
            // Drains the queue until a match is found; intents for other classes are removed and
            // lost. The one-element array lets the lambda store its result.
            while(found[0] == null && (intent = shadowOf(app).getNextStartedService()) != null) {
                if(intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    <T extends Service> ServiceController<T> run(Class<T> cls) throws InterruptedException {
        return start(cls, next(cls));
    }

    /** Downloads url through the DOWNLOAD action and the downloader; returns the cached path. */
    String fetch(ServiceController<AudioCacheService> cache, String url) throws InterruptedException {
        // Clearing the log makes waitFor return this download's DOWNLOADED, not one from an
        // earlier fetch.
        got.clear();
        cache.withIntent(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 1);
        run(FileDownloader.class);
        return waitFor("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, about 10 seconds plus idling time. The
        // sleeps give background threads time to run.
        for(int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if(!done.getAsBoolean()) {
                Thread.sleep(10);
            }
        }
        assertTrue("timed out; broadcasts " + names(), done.getAsBoolean());
    }

    Intent waitFor(String name) throws InterruptedException {
        waitUntil(() -> find(name) != null);
        // Returns the first recorded broadcast with that name, so an earlier one wins over a later
        // one.
        return find(name);
    }

    Intent find(String name) {
        for(Intent intent : got) {
            // The leading dot keeps "LOADED" from matching "...broadcast.DOWNLOADED".
            if(intent.getAction().endsWith("." + name)) {
                return intent;
            }
        }
        return null;
    }

    /** The recorded broadcasts' names, a status change with its status. */
    List<String> names() {
        final List<String> names = new ArrayList<>();
        for(Intent intent : got) {
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, action "...broadcast.STATUS_CHANGE" with STATUS "QUEUED" gives
            // "STATUS_CHANGE=QUEUED"; a broadcast without a status gives just its suffix.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (status != null ? "=" + status : ""));
        }
        return names;
    }

    AudioCacheMap read(String name) throws IOException {
        // Uses the service's default capacity so the map read back holds the saved entries without
        // dropping any.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try(InputStream in = app.openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    void write(String name, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name.
        try(OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }
}
