/*
 * Runs the same checks against every player screen listed in screens(), each test with a fresh
 * local HTTP server. The static helpers are also called from PlayerExample and form one path:
 * serveTracks starts the server, open builds the activity, handles the service intents it starts
 * and points each track URL at the server's port, tap clicks a row and idles the main looper until
 * progress dialog 3 is gone, and dialogText reads the message of alert dialog 2. tap and
 * dialogText expect a screen returned by open, whose URLs reach the live server.
 */
package com.BraviTra.dirchihaja;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs A1 and A2 through each of the five player screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * Each row pairs a screen class with the name of the field where that screen keeps a failed
     * URL; the runner builds one PlayerScreensTest per row and labels the run with the class
     * ({0}).
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { Audioplayer_1579347811_02bc91e677.class, "failedUrl" },
                { Audioplayer_1579367112_1489ff5945.class, "errorDetail" },
                { Audioplayer_1579368540_b453d74a82.class, "downloadError" },
                { Audioplayer_1579457217_f409340e7f.class, "lastError" },
                { Audioplayer_1579458642_3b2f2771b7.class, "errorMessage" } });
    }

    private final Class<? extends PlayerActivity> screenClass;
    /** The field where the screen's download listener keeps the URL of a failed download. */
    private final String errorField;
    /**
     * Started before each test and stopped after it, so no test sees another's server or port.
     */
    private HttpServer server;

    public PlayerScreensTest(Class<? extends PlayerActivity> screenClass, String errorField) {
        this.screenClass = screenClass;
        this.errorField = errorField;
    }

    @Before
    public void startServer() throws IOException {
        // The server binds port 0, so its port differs per run and open has to rewrite the track
        // URLs to it.
        server = serveTracks();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    @Test
    public void listsThePlaylist() throws Exception {
        // nothing saved yet: the screen expands the default playlist, which is then saved
        assertEquals(Arrays.asList("Morning", "River", "Night"), titlesOf(open(screenClass, server)));
        // opened again, it lists the saved playlist that its load found
        PlayerActivity again = Robolectric.buildActivity(screenClass).setup().get();
        // The second screen must start exactly one service intent, the load, which finds the file
        // saved by the first opening; a different count means it started more or fewer jobs.
        assertEquals(1, runServices());
        assertEquals(Arrays.asList("Morning", "River", "Night"), titlesOf(again));
    }

    @Test
    public void showsTheTrackTagsInDialog2() throws Exception {
        PlayerActivity screen = open(screenClass, server);
        // The metadata shadow matches by file path, so the tags are registered under the cache
        // path where morning.mp3 is written before the tap starts the download.
        String path = downloadedPath(screen, "morning.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Dawn");
        tap(screen, 0);
        String text = dialogText(screen);
        // The dialog text is passed as the failure message, so a failed run prints what the dialog
        // showed.
        assertTrue(text, text.contains("Artist: The Larks") && text.contains("Album: Dawn"));
    }

    @Test
    public void showsTheItemsOwnDetailsWhenTheFileIsUnreadable() throws Exception {
        PlayerActivity screen = open(screenClass, server);
        String path = downloadedPath(screen, "morning.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "The Larks");
        // a tagged track's dialog 2 first, so that the unreadable one's details go into that dialog
        tap(screen, 0);
        assertTrue(dialogText(screen).contains("Artist: The Larks"));
        // From here the retriever throws IllegalArgumentException for this data source, so the
        // second tap of the same track reaches the unreadable-file branch.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        tap(screen, 0);
        String text = dialogText(screen);
        AudioItem item = screen.getPlaylist().tracks.get(0);
        assertFalse(text, text.contains("Artist"));
        // With no tags read, the dialog must fall back to the playlist item's own URL or
        // description.
        assertTrue(text, text.contains(item.url) || text.contains(item.description));
    }

    @Test
    public void toastsWhenTheServerRefusesTheTrack() throws Exception {
        // The server answers 404 for any path except morning.mp3, which position 1 is not, so the
        // download fails with a toast.
        tap(open(screenClass, server), 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsTheUrlOfADownloadThatCouldNotConnect() throws Exception {
        PlayerActivity screen = open(screenClass, server);
        // Stopping the server before the tap makes the download's connection fail, which is the
        // case where the listener stores the URL.
        server.stop(0);
        tap(screen, 0);
        // getDeclaredField finds only fields declared by the screen class itself, not inherited
        // ones, so each row must name a field of that class.
        Field field = screenClass.getDeclaredField(errorField);
        field.setAccessible(true);
        assertEquals(screen.getPlaylist().tracks.get(0).url, field.get(screen));
    }

    /** A server on localhost for the default playlist's tracks: it serves morning.mp3 and refuses the rest. */
    static HttpServer serveTracks() throws IOException {
        // Port 0 lets the system choose a free port; the second argument 0 keeps the default
        // connection backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The context matches every path starting with /tracks/, so each track request reaches
        // this handler.
        server.createContext("/tracks/", exchange -> {
            byte[] body = "not really audio".getBytes();
            if (exchange.getRequestURI().getPath().endsWith("/morning.mp3")) {
                // The content length equals the body's byte count, so the client reads the whole
                // body and sees the response end.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing ends the exchange; without it the client would wait for more data.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Opens the screen and lets its playlist service run; the tracks' URLs then point to the server. */
    static <T extends PlayerActivity> T open(Class<T> screenClass, HttpServer server) throws Exception {
        // setup() runs the activity through create, start and resume, where it starts its playlist
        // service.
        T screen = Robolectric.buildActivity(screenClass).setup().get();
        runServices();
        for (AudioItem item : screen.getPlaylist().tracks)
            item.url = item.url.replace("localhost:8080", "localhost:" + server.getAddress().getPort());
        return screen;
    }

    /**
     * Plays the system's part: handles each intent started for an IntentService on this thread and
     * lets LocalBroadcastManager deliver, until no more are started. Returns how many there were.
     */
    static int runServices() throws Exception {
        // onHandleIntent is protected in IntentService, so it is looked up once by reflection and
        // invoked on each subclass instance, where the override runs.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        int count = 0;
        // Idling first runs posted work, so services started by it are already queued before the
        // loop looks.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop takes started intents one at a time until none is left; intents started while
        // one is handled are picked up in later rounds and counted too.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; count++) {
            // asSubclass throws ClassCastException if a started component is not an IntentService.
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            // create() runs the service's onCreate before its intent is handled on this thread.
            onHandleIntent.invoke(Robolectric.buildService(service, intent).create().get(), intent);
            // Idling after each intent delivers that round's local broadcasts, whose receivers may
            // start further services.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }

    static List<String> titlesOf(PlayerActivity screen) {
        List<String> titles = new ArrayList<>();
        Adapter adapter = screen.trackList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add((String) adapter.getItem(i));
        return titles;
    }

    static String downloadedPath(PlayerActivity screen, String name) {
        // A downloaded track is expected in the cache directory under its own file name.
        return new File(screen.getCacheDir(), name).getPath();
    }

    /** Taps the track; dialog 3 shows until the download's listeners remove it. */
    static void tap(PlayerActivity screen, int position) throws InterruptedException {
        // No row view is passed; the position also serves as the item id.
        screen.trackList.performItemClick(null, position, position);
        Dialog progress = shadowOf(screen).getDialogById(3);
        // The progress dialog must already show when the click returns, before any download work
        // has run.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Polls up to 1000 times at 10 ms, about ten seconds, since the download finishes on
        // another thread and its listeners reach the screen through the main looper, which idle()
        // runs.
        for (int i = 0; i < 1000 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the download's listeners have not removed dialog 3 before the time ran out.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** The text of dialog 2, which must be showing. */
    static String dialogText(PlayerActivity screen) {
        // The cast fails if dialog 2 is not an AlertDialog, and a missing dialog fails at
        // isShowing.
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
