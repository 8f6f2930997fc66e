/*
 * Runs every scenario against each playlist manager in managers(), sending intents as the system
 * would and collecting the manager's local broadcasts. Manager holds one manager's class and
 * method references to its static helpers, so the same tests cover managers whose helpers have
 * different names. setUp clears the current playlist and registers a receiver for five broadcast
 * actions under the manager's prefix; start and deliver run onHandleIntent on the test thread and
 * then idle the main looper, so those broadcasts sit in received before the assertions read them.
 * Because deliver clears received first, assertBroadcast's index counts only the broadcasts of the
 * latest intent.
 */
package com.BraviTra.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Each of the six playlist managers, started by intent as Android starts it: load, expand, save,
 * cancel and the persisted status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** What a test needs of one manager: its class, module, load intent and static helpers. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String module;
        /**
         * Builds the manager's load intent for a context and a file name.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Reads and replaces the playlist the manager keeps through static methods; tests set it
         * before a save or an expand and read it after a load.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the status the manager stored, through the given context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Both predicates test the same stored status; the fourth row passes isLoading as
         * loadingOrExpanding.
         */
        final Predicate<ContextWrapper> expanding, loadingOrExpanding;

        Manager(Class<? extends IntentService> type, String module, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loadingOrExpanding) {
            this.type = type;
            this.module = module;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.expanding = expanding;
            this.loadingOrExpanding = loadingOrExpanding;
        }

        @Override
        public String toString() {
            // The module text is what names each parameterized run.
            return module;
        }
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // One test instance is made per row, and each row holds a single Manager.
        return Arrays.asList(new Object[][] {
            {new Manager(Audioplayer_1579345745_465a8a2a00_PlaylistManager.class, "1579345745_465a8a2a00",
                    Audioplayer_1579345745_465a8a2a00_PlaylistManager::createLoadIntent,
                    Audioplayer_1579345745_465a8a2a00_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1579345745_465a8a2a00_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1579345745_465a8a2a00_PlaylistManager::getStatus,
                    Audioplayer_1579345745_465a8a2a00_PlaylistManager::isExpanding,
                    Audioplayer_1579345745_465a8a2a00_PlaylistManager::isLoadingOrExpanding)},
            {new Manager(Audioplayer_1579347811_02bc91e677_PlaylistManager.class, "1579347811_02bc91e677",
                    Audioplayer_1579347811_02bc91e677_PlaylistManager::createLoadIntent,
                    Audioplayer_1579347811_02bc91e677_PlaylistManager::getSharedPlaylist,
                    Audioplayer_1579347811_02bc91e677_PlaylistManager::setSharedPlaylist,
                    Audioplayer_1579347811_02bc91e677_PlaylistManager::readStatus,
                    Audioplayer_1579347811_02bc91e677_PlaylistManager::isExpanding,
                    Audioplayer_1579347811_02bc91e677_PlaylistManager::isLoadingOrExpanding)},
            {new Manager(Audioplayer_1579367112_1489ff5945_PlaylistManager.class, "1579367112_1489ff5945",
                    Audioplayer_1579367112_1489ff5945_PlaylistManager::createLoadIntent,
                    Audioplayer_1579367112_1489ff5945_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1579367112_1489ff5945_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1579367112_1489ff5945_PlaylistManager::getStatus,
                    Audioplayer_1579367112_1489ff5945_PlaylistManager::isExpanding,
                    Audioplayer_1579367112_1489ff5945_PlaylistManager::isLoadingOrExpanding)},
            {new Manager(Audioplayer_1579368540_b453d74a82_PlaylistManager.class, "1579368540_b453d74a82",
                    Audioplayer_1579368540_b453d74a82_PlaylistManager::createLoadIntent,
                    Audioplayer_1579368540_b453d74a82_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1579368540_b453d74a82_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1579368540_b453d74a82_PlaylistManager::readStatus,
                    Audioplayer_1579368540_b453d74a82_PlaylistManager::isExpanding,
                    Audioplayer_1579368540_b453d74a82_PlaylistManager::isLoading)},
            {new Manager(Audioplayer_1579457217_f409340e7f_PlaylistManager.class, "1579457217_f409340e7f",
                    Audioplayer_1579457217_f409340e7f_PlaylistManager::createLoadIntent,
                    Audioplayer_1579457217_f409340e7f_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1579457217_f409340e7f_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1579457217_f409340e7f_PlaylistManager::readStatus,
                    Audioplayer_1579457217_f409340e7f_PlaylistManager::isExpanding,
                    Audioplayer_1579457217_f409340e7f_PlaylistManager::isLoadingOrExpanding)},
            {new Manager(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.class, "1579458642_3b2f2771b7",
                    Audioplayer_1579458642_3b2f2771b7_PlaylistManager::createLoadIntent,
                    Audioplayer_1579458642_3b2f2771b7_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1579458642_3b2f2771b7_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1579458642_3b2f2771b7_PlaylistManager::readStatus,
                    Audioplayer_1579458642_3b2f2771b7_PlaylistManager::isExpanding,
                    Audioplayer_1579458642_3b2f2771b7_PlaylistManager::isLoadingOrExpanding)},
        });
    }

    private final Manager manager;
    /**
     * With module 1579345745_465a8a2a00 the found-load broadcast is
     * com.BraviTra.dirchihaja.Audioplayer_1579345745_465a8a2a00.PlaylistManager.broadcast.PLAYLIST_LOADED.
     */
    private final String prefix;
    /** Extra keys; the 1579347811 manager's have no "extra." segment. */
    private final String EXTRA;
    private Application app;
    /**
     * Every broadcast caught by the receiver, in arrival order; cleared before each delivered
     * intent.
     */
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
        this.prefix = "com.BraviTra.dirchihaja.Audioplayer_" + manager.module + ".PlaylistManager.";
        // For example the filename key is com.BraviTra.dirchihaja.PlaylistManager.extra.FILENAME,
        // or com.BraviTra.dirchihaja.PlaylistManager.FILENAME when the module starts with
        // 1579347811.
        this.EXTRA = "com.BraviTra.dirchihaja.PlaylistManager." + (manager.module.startsWith("1579347811") ? "" : "extra.");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The playlist is held through static methods and outlives a test, so clearing it stops
        // one test's playlist from reaching the next; tests that need one set it again.
        manager.setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        // The five actions are the only broadcasts the tests inspect; any other action is not
        // recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches when each of its categories is in the filter, so broadcasts with no
        // category still match and those tagged DEFAULT are accepted too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager hands broadcasts over through the main looper, which is why
        // deliver idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Plays the system's part: the started intent reaches a new service's worker step. */
    private IntentService start(Intent intent) {
        app.startService(intent);
        // Robolectric's startService only records the intent; the test takes it back and plays the
        // system's role itself.
        Intent started = shadowOf(app).getNextStartedService();
        // create() runs the service's onCreate before any intent reaches it.
        IntentService service = Robolectric.buildIntentService(manager.type, started).create().get();
        deliver(service, started);
        return service;
    }

    private void deliver(IntentService service, Intent intent) {
        // Cleared first so received holds only this intent's broadcasts.
        received.clear();
        // onHandleIntent is protected, so it is called through ReflectionHelpers; it runs on the
        // test thread, so an exception it throws reaches the caller, as
        // statusHelpersReadThePersistedStatus relies on.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name) {
        // The intent names the manager class as its component, so startService targets that
        // service.
        return new Intent(prefix + "action." + name, null, app, manager.type);
    }

    private Intent expandIntent(String filename) {
        // Carries the four array resource ids and a file name, and asks for a save after
        // expanding, so a successful expand sends two broadcasts.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.default_playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.default_playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.default_playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.default_playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void assertBroadcast(int index, String name, PlaylistStatus status) {
        // Throws IndexOutOfBoundsException if fewer broadcasts arrived than the index needs.
        Intent intent = received.get(index);
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        // A null status skips the check; otherwise the extra must hold the enum's name as a
        // string.
        if (status != null) assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
    }

    private Playlist sample() {
        // These field values are checked again after a save and load round trip.
        Playlist playlist = new Playlist("p1", "Morning mix");
        playlist.description = "for the walk";
        playlist.imageUrl = "http://localhost/cover.png";
        playlist.author = "Ann";
        playlist.language = "en";
        return playlist;
    }

    @Test
    public void loadReportsMissingFileAndEmptyName() {
        // A file that does not exist gives exactly one NOT_LOADED broadcast with NOT_FOUND, and
        // the same status is stored.
        start(manager.loadIntent.apply(app, "missing.playlist"));
        assertEquals(1, received.size());
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(app));

        // An empty name gives an ERROR broadcast with ERROR_LOADING rather than NOT_FOUND.
        start(manager.loadIntent.apply(app, ""));
        assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandBuildsTracksFromTheArraysThenSaves() {
        manager.setCurrent.accept(sample());
        start(expandIntent("expanded.playlist"));

        // Exactly two broadcasts: the expand, then the save that SAVE_AFTER_EXPANDING asks for.
        assertEquals(2, received.size());
        assertBroadcast(0, "PLAYLIST_EXPANDED", null);
        assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(1, "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        Playlist expanded = manager.current.get();
        // The expanded playlist must equal the one AudioService serves.
        assertEquals(expanded, AudioService.servedPlaylist);
        assertEquals("Morning mix", expanded.title);
        assertEquals("Ann", expanded.author);
        assertEquals("en", expanded.language);
        Resources res = app.getResources();
        // The expanded playlist has one track per entry of the files array.
        assertEquals(res.getStringArray(R.array.default_playlist_files).length, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        // Track 1 takes entry 1 of each of the four arrays, so the arrays are read in parallel by
        // index.
        assertEquals(res.getStringArray(R.array.default_playlist_files)[1], second.url);
        assertEquals(res.getStringArray(R.array.default_playlist_titles)[1], second.title);
        assertEquals(res.getStringArray(R.array.default_playlist_descriptions)[1], second.description);
        assertEquals(res.getStringArray(R.array.default_playlist_track_types)[1], second.type);
        // The saved file lands in the app's files directory under the given name.
        assertTrue(app.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void savedPlaylistLoadsBackAsCurrent() {
        Playlist playlist = sample();
        playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "A", "first", "audio/mpeg"));
        manager.setCurrent.accept(playlist);
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "mine.playlist"));
        assertBroadcast(0, "PLAYLIST_SAVED", null);

        // Cleared so that the playlist checked below can only come from the file.
        manager.setCurrent.accept(null);
        start(manager.loadIntent.apply(app, "mine.playlist"));
        assertBroadcast(0, "PLAYLIST_LOADED", null);
        assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A playlist loaded from a file within its age limit gives status FRESH.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        Playlist loaded = manager.current.get();
        assertEquals("for the walk", loaded.description);
        assertEquals("http://localhost/cover.png", loaded.imageUrl);
        assertEquals("A", loaded.tracks.get(0).title);
        assertEquals("http://localhost/a.mp3", loaded.tracks.get(0).url);
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // setUp left no current playlist, so there is nothing to save.
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_SAVING);
        // A failed save must not leave a file behind.
        assertTrue(!app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void loadRejectsStaleAndDamagedFiles() throws Exception {
        manager.setCurrent.accept(sample());
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
        // Waiting 20 ms makes the file at least 20 ms old, more than the 5 ms maximum age, so the
        // load must report STALE.
        Thread.sleep(20);
        start(manager.loadIntent.apply(app, "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        try (OutputStream out = app.openFileOutput("damaged.playlist", Context.MODE_PRIVATE)) {
            // Text that is not a saved playlist gives NOT_LOADED with ERROR_LOADING, not an ERROR
            // broadcast.
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(manager.loadIntent.apply(app, "damaged.playlist"));
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        manager.setCurrent.accept(sample());
        // The file is saved first, so that the load below has something to find and its only
        // reason to fail is the cancel.
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "c.playlist"));

        // One instance gets the cancel through a direct onStartCommand call, and the later load
        // and expand are handed to that same instance, so they see its cancel.
        IntentService service = Robolectric.buildIntentService(manager.type, action("CANCEL")).create().get();
        service.onStartCommand(action("CANCEL"), 0, 1);
        deliver(service, manager.loadIntent.apply(app, "c.playlist"));
        assertBroadcast(0, "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));

        deliver(service, expandIntent("c.playlist"));
        // The cancelled expand sends only its ERROR: no EXPANDED broadcast and no save.
        assertEquals(1, received.size());
        assertBroadcast(0, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
    }

    @Test
    public void statusHelpersReadThePersistedStatus() {
        manager.setCurrent.accept(sample());
        try {
            // Without the resource ids getStringArray throws, and the status stays EXPANDING.
            start(action("EXPAND"));
            fail("expected Resources.NotFoundException");
        } catch (Resources.NotFoundException expected) {
        }
        // The stored status left at EXPANDING by the failed expand must satisfy both predicates.
        assertTrue(manager.expanding.test(app));
        assertTrue(manager.loadingOrExpanding.test(app));

        // A load of a missing file stores NOT_FOUND, so neither predicate holds any more.
        start(manager.loadIntent.apply(app, "missing.playlist"));
        assertTrue(!manager.expanding.test(app));
        assertTrue(!manager.loadingOrExpanding.test(app));
    }
}
