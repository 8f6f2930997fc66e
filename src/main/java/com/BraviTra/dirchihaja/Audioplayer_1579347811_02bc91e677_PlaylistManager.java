/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the action strings below, and reports each outcome as a local broadcast whose action
 * is the action prefix plus a "broadcast." suffix. After construction, each status change goes
 * through setStatus, which keeps the in-memory status and a copy in private shared preferences, so
 * the static readStatus helpers can answer from any context. A loaded or expanded playlist is kept
 * in the static sharedPlaylist, and expand and save later read it as their source, so a load or an
 * earlier expand must have set it first. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker is still busy.
 */
package com.BraviTra.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is an {@link android.app.IntentService} subclass for handling
 * asynchronous requests (expressed as {@link android.content.Intent}s) on a
 * worker thread.
 * <p>
 * Requests can be sent to the IntentService via
 * {@link android.content.Context#startService(android.content.Intent)}.<br>
 * All requests are handled on a single worker thread -- they may take as long
 * as necessary (and will not block the application's main loop), but only one
 * request will be processed at a time.
 * </p>
 * <p>
 * Persistent status is maintained via shared preferences and handlers are
 * expected to read the prefs on an on-demand basis, to get the latest,
 * persistent status for the PlaylistManger.<br>
 * Once finished work, an update is broadcast.
 * </p>
 * 
 * @see android.app.IntentService
 */
public class Audioplayer_1579347811_02bc91e677_PlaylistManager extends IntentService
{
    /**
     * Actions are this prefix plus an "action." suffix, and broadcasts are this prefix plus a
     * "broadcast." suffix, as built in the broadcast code below.
     */
    private static final String ACTION_PREFIX = "com.BraviTra.dirchihaja.Audioplayer_1579347811_02bc91e677.PlaylistManager.";
    private static final String PREFS_NAME = "com.BraviTra.dirchihaja.Audioplayer_1579347811_02bc91e677.PlaylistManager";
    /**
     * Extra keys use a shorter prefix than the actions, without the class-name segment, so senders
     * must use these constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.BraviTra.dirchihaja.PlaylistManager.";
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read only by the load handler; a value of zero or less accepts a playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The four resource-ID extras are read only by the expand handler, and each defaults to 0
     * there.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Honoured only when the filename extra is not the empty string; see the expand handler.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Serves both as the initial in-memory status and as the answer of readStatus when nothing has
     * been stored yet.
     */
    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    // Number of milliseconds in a day, used to determine if a saved playlist is stale or not.
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long, so a
     * load intent without a max-age extra rejects files older than one day.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = ONE_DAY_MILLISECS;

    /**
     * Shared-preferences key for the status; writeStatus stores the enum name and readStatus
     * parses it back with valueOf.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance: load and expand store their result here
     * through setSharedPlaylist, and expand and save take their source from it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set only by onStartCommand on a cancel intent and never cleared, so while this instance
     * lives, every later load or expand it handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
     * broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced for each load and each save; onStartCommand and onDestroy reach into it from the
     * main thread to cancel a running load.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced for each expand that gets as far as building an expander, and cancelled from the
     * main thread in the same way.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * LocalBroadcastManager delivers only within this process; it is set in onCreate, so the
     * broadcast code relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1579347811_02bc91e677_PlaylistManager()
    {
        super("Audioplayer_1579347811_02bc91e677_PlaylistManager");
        // Only the in-memory field is set; nothing is written to preferences until the first
        // setStatus call.
        status = DEFAULT_STATUS;
    }

    /**
     * Builds an explicit load intent for this service; the max-age extra of 0 makes loadPlaylist
     * accept the file whatever its age, overriding the one-day default used when the extra is
     * missing.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1579347811_02bc91e677_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle loading a playlist file, ensuring that it's not too old.
     * <p>
     * If the playlist is too old, it is thrown out.
     * </p>
     * 
     * @param filename Name of the playlist file.
     * @param maxAge Maximum age in milliseconds; zero or less accepts any age.
     * @return The loaded playlist, or null if it could not be used.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel from onStartCommand or onDestroy can
        // mark this loader while load is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Before loading, get the current time, then compare it
                // with the last modified time of the file.
                final long now = System.currentTimeMillis();
                // now was taken before this call, so time spent loading does not count toward the
                // file's age.
                loader.load(this, filename);
                // A load that is cancelled or fails without an exception leaves the status
                // unchanged (LOADING when called from the load handler) and returns null.
                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        final long lastModified = loader.lastModified;
                        long age = now - lastModified;
                        // Example: maxAge 86,400,000 and a file modified two hours before now give
                        // age 7,200,000, inside the range, so it is FRESH; a lastModified later
                        // than now gives a negative age, which is STALE unless maxAge is zero or
                        // less.
                        if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                        {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // The audio service is told here on the worker thread, before
                            // onHandleIntent stores the shared playlist and sends its
                            // PLAYLIST_LOADED broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            // A stale file is not returned, so unless a cancel intervenes the
                            // caller sends PLAYLIST_NOT_LOADED carrying STALE.
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of the IOException clause, since FileNotFoundException is one of
                // its subclasses, so a missing file is told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by any instance, for callers outside the service, and
     * returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException for
     * a stored string that is not a PlaylistStatus name, which writeStatus never produces.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = DEFAULT_STATUS;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Receivers match broadcasts by this prefix plus the suffixes used in the broadcast code, such
     * as "broadcast.ERROR".
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(final Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast
     * without trying to save; otherwise the status goes through SAVING to SAVED with a
     * PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist srcPlaylist, final String playlistFilename)
    {
        if ((srcPlaylist == null) || (playlistFilename == null) || ("".equals(playlistFilename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the loader field, and onDestroy skips cancelling the loader while the
            // status is SAVING, so a shutdown does not mark a save in progress as cancelled.
            loader = new Playlist.PlaylistLoader(srcPlaylist);
            
            if (loader != null)
            {
                try
                {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFilename);
                }
                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * Each status change is committed to preferences synchronously on the calling thread before
     * returning, so readStatus in another component sees it as soon as the worker moves on.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus(STATUS, status);
    }

    /**
     * Sends PLAYLIST_SAVED with the filename only; the status is not included.
     */
    private void broadcastSaved(final String playlistFilename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1579347811_02bc91e677_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously and its boolean result is not checked; value must not be null,
     * since its name() is taken.
     */
    private void writeStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast with the current status name, so setStatus must be called with the
     * failing status first; the filename and id extras are added only when non-null, so receivers
     * must allow either to be absent.
     */
    private void broadcastError(final String playlistFilename, final String playlistId)
    {
        // broadcast the current status as an error
        Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1579347811_02bc91e677_PlaylistManager.getActionPrefix()
                + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns null until a playlist has been stored through setSharedPlaylist in this process.
     */
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they answer without a running service; a
     * SAVING status reached during an expand-and-save counts as saving, not expanding.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast method uses it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is cancelled unless a save is in progress, which is left to
        // finish; a pending or running expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null)
                && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Each branch first sets its in-progress status and ends with a broadcast; a null intent
        // does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                // An empty or missing filename fails at once with ERROR_LOADING and an error
                // broadcast, without creating a loader.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist localPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist loaded just as a
                    // cancel arrived is reported as CANCELLED_LOADING and not stored; an expander
                    // left cancelled by an earlier expand in this instance also counts.
                    if (cancelled || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (localPlaylist != null)
                    {
                        if (localPlaylist != null)
                        {
                            // broadcast the current playlist
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audioplayer_1579347811_02bc91e677_PlaylistManager.getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver can fetch it with
                            // getSharedPlaylist as soon as it is notified.
                            Audioplayer_1579347811_02bc91e677_PlaylistManager.setSharedPlaylist(localPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // broadcast that it didn't load
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audioplayer_1579347811_02bc91e677_PlaylistManager.getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells why nothing loaded, for example STALE or NOT_FOUND
                        // as set by loadPlaylist.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so a later setSharedPlaylist call does not
                // change the source during the expand.
                final Playlist srcPlaylist = sharedPlaylist;

                if (srcPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String srcPlaylistId = (srcPlaylist != null) ? srcPlaylist.id
                            : null;
                    final int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and !"".equals(null) is true, so with the
                    // save flag set savePlaylist still runs and reports ERROR_SAVING for the null
                    // name; only an empty string skips the save.
                    final boolean savePlaylist = !"".equals(playlistFileName)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return; // the cancel is reported once, and the status stays CANCELLED_EXPANDING
                    }
                    else if (srcPlaylist != null)
                    {
                        final Resources res = getResources();
                        
                        if (res != null)
                        {
                            // Set local variables for the expander from the source
                            // playlist, then expand the tracks based on the res IDs.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                        
                            if (expander != null)
                            {
                                // Each ID must name a string-array resource; the 0 default names
                                // none, and getStringArray throws Resources.NotFoundException for
                                // an ID that does not exist.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
            
                                // The expander is built from only the id and title, so the other
                                // metadata is copied from the source playlist.
                                expander.description = srcPlaylist.description;
                                expander.imageUrl = srcPlaylist.imageUrl;
                                expander.author = srcPlaylist.author;
                                expander.language = srcPlaylist.language;
                                
                                // expand receives the four arrays in this order, and build
                                // produces the playlist that is stored and broadcast below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel from the main thread during expand
                    // wins over a playlist that was built.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // EXPANDED is set before the audio service is told and the shared playlist
                        // is replaced; with saving on, the status then moves to SAVING and on to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // let the audio service know about the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // broadcast the current playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audioplayer_1579347811_02bc91e677_PlaylistManager.getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1579347811_02bc91e677_PlaylistManager.setSharedPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        if (savePlaylist)
                        {
                            // Save the expanded playlist
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                    else
                    {
                        // Reached when no playlist was built, for instance when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // savePlaylist sets SAVING again itself; a null sharedPlaylist or a null or empty
                // filename turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist
                savePlaylist(sharedPlaylist, playlistFilename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread as the intent arrives, before it is queued, so it can mark work
        // the worker thread is doing now; the fields are volatile so the worker sees the change.
        if ((intent != null) && (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // The cancel intent is still passed to super below, so it is queued and reaches
            // onHandleIntent, where it does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
