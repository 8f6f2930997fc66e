/*
 * Background IntentService that loads, expands and saves playlists one request at a time and
 * reports each outcome through local broadcasts. Every action sets a PlaylistStatus that is also
 * written to private shared preferences, so other components read progress through getStatus and
 * the isX helpers rather than from a service instance. The static currentPlaylist is both the
 * input of the expand and save actions and where loaded or expanded playlists are published, so it
 * must be set before those intents are sent. A cancel intent is handled in onStartCommand, so it
 * can flag the running loader or expander while onHandleIntent is still busy with an earlier
 * request.
 */
package com.BraviTra.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579367112_1489ff5945_PlaylistManager extends IntentService  {
    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PLAYLIST_MANAGER_SETTINGS_ID = "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager";

    /**
     * Written by the request being handled and read by onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance and is readable through getCurrentPlaylist
     * without a running service.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so a cancel intent arriving in onStartCommand can reach the job that is
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent; nothing in this class clears it, so it stays set for this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD 					= "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND 					= "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE 					= "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL					= "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in the same process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED 		= "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED 	= "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED 		= "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED 		= "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR 					= "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.broadcast.ERROR";

    /**
     * These keys use a shorter prefix than the actions, so getActionPrefix does not cover them.
     */
    public static final String EXTRA_STATUS 						= "com.BraviTra.dirchihaja.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME   					= "com.BraviTra.dirchihaja.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID 					= "com.BraviTra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID					= "com.BraviTra.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID			    	= "com.BraviTra.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID			= "com.BraviTra.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID				= "com.BraviTra.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check; a missing value defaults to 86400000 ms, which
     * is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS 				= "com.BraviTra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING 			= "com.BraviTra.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1579367112_1489ff5945_PlaylistManager() {
        super("Audioplayer_1579367112_1489ff5945_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.BraviTra.dirchihaja.Audioplayer_1579367112_1489ff5945.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, so any readable saved playlist loads regardless of how old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1579367112_1489ff5945_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns UNKNOWN until a status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_ID, MODE_PRIVATE);
        if(settings != null)
            if(settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if(status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) result = true;

        return result;
    }

    /**
     * Must be called with the target playlist before sending an expand or save intent.
     */
    static void setCurrentPlaylist(Playlist value){
        currentPlaylist = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored even before the file name is checked, so an invalid request
                // briefly reports LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist result = null;

                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    result = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked only after the load returns. A cancelled expander
                    // left over from an earlier request in this instance also marks this load as
                    // cancelled.
                    if(cancelled || isLoaderCancelled() || isExpanderCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        // A null result carries whatever status loadPlaylist left, such as STALE
                        // or NOT_FOUND, in the not-loaded broadcast.
                        if(result != null){
                            broadcastLoaded(result, fileName);
                        }
                        else {
                            broadcastNotLoaded(fileName);
                        }
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;

                Playlist playlist = currentPlaylist; // note: currentPlaylist must be set to the playlist that will be expanded

                if(playlist != null) {
                    String playlistId = playlist.id;

                    // Each id names a string array resource; the four arrays are passed to expand
                    // side by side.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name also passes this test, so a true flag then makes
                    // savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = false;
                    if(!"".equals(fileName))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return; // the cancel is reported once, and the status stays CANCELLED_EXPANDING
                    }
                    else {
                        final Resources resources = getResources();

                        if(resources != null) {
                            // Stored in the field before expanding, so onStartCommand can cancel
                            // it partway through.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if(expander != null) {
                                final String[] files = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descriptions = resources.getStringArray(descriptionsRes);
                                final String[] trackTypes = resources.getStringArray(trackTypesRes);

                                // Copies the playlist's metadata, so the built result keeps it
                                // alongside the expanded tracks.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.language = playlist.language;

                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if(result != null){
                            // Order: EXPANDED is stored, AudioService is notified, and then the
                            // broadcast publishes the result as currentPlaylist. Only after that
                            // is the optional save run, and it is given the result directly.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(result);
                            if(playlist != null) broadcastPlaylistExpanded(playlist, result);

                            if(saveAfterExpanding) savePlaylist(result, fileName);
                        }
                        else {
                            // A null result without cancellation counts as a failed expansion.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)){

                // savePlaylist sets SAVING again when its inputs are valid; otherwise it moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlist, fileName);
            }
            else if(ACTION_CANCEL.equals(action)){

            }
        }
    }

    /**
     * Returns a playlist only when the load finished without cancellation or failure and the file
     * is young enough. The age is measured from the time taken before loading. Example: with a max
     * of 86400000 ms and a file modified two hours earlier, the age is 7200000 ms, so the result
     * is FRESH; a file three days old is STALE and returns null. A modification time after the
     * start gives a negative age, which counts as STALE unless the max is 0 or less. A cancelled
     * or failed load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist result = null;

        // Stored in the field so a cancel intent can set its state while load is running.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                final long currentTime = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeMilliSecs = currentTime - loader.lastModified;

                    // Load playlist only if not too old
                    if (maxAgeMilliSecs <= 0L || (playlistAgeMilliSecs >= 0L && playlistAgeMilliSecs <= maxAgeMilliSecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to keep its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every path that does not finish a save, whether because of a null playlist, a null or empty
     * name, or an IOException, ends with ERROR_SAVING and an error broadcast. Reuses the loader
     * field, which replaces any loader left from an earlier load.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;

        if(playlist != null && fileName != null && !"".equals(fileName) ) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null){
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so destroying the service does not flag an
        // ongoing save as cancelled. A pending or running expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null){
            if(expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A missing loader counts as not cancelled.
     */
    private boolean isLoaderCancelled() {
        boolean result = false;

        if(loader != null)
            result = loader.isCancelled();

        return result;
    }

    /**
     * A missing expander counts as not cancelled.
     */
    private boolean isExpanderCancelled() {
        boolean result = false;

        if(expander != null)
            result = expander.isCancelled();

        return result;
    }

    /**
     * The field and the stored copy are updated together. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_ID, MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, value.name());

                editor.commit();
            }
        }
    }

    /**
     * Publishes the playlist as currentPlaylist before sending, so receivers can fetch it with
     * getCurrentPlaylist. A null playlist sends nothing.
     */
    private void broadcastLoaded(Playlist playlist, String fileName) {
        if(playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell, for example, STALE from NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist oldPlaylist, Playlist expandedPlaylist) {
        if(expandedPlaylist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Published before sending, so receivers see the expanded playlist through
            // getCurrentPlaylist.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status. The file name and playlist id are added only when they are
     * non-null, so receivers must expect either one to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }
}
