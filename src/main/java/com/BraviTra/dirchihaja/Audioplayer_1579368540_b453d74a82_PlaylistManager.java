/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each handler
 * records a PlaylistStatus through setStatus, which keeps it in a volatile field and in
 * SharedPreferences so the static isLoading, isExpanding and isSaving queries can read it from
 * other components. A successful load or expand stores its result in the static loadedPlaylist,
 * which later expand and save requests work on, and AudioService is told of both. Outcomes go out
 * as local broadcasts, and error broadcasts carry the status name.
 */
package com.BraviTra.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.BraviTra.dirchihaja.Playlist.PlaylistExpander;
import com.BraviTra.dirchihaja.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.BraviTra.dirchihaja.PlaylistStatus.*;

/*
* Handles the intensive work of handling operations on Playlist instances in a background service.
* Uses IntentService to build a strategy for instantiating loaded Playlists in response to Intents.
* Broadcasts the outcome of any action taken (including any errors) so that any listening client
* may take the appropriate action.
* Also notifies AudioService of playlists that have been loaded or expanded.
* */
public class Audioplayer_1579368540_b453d74a82_PlaylistManager extends IntentService {

   /**
    * Request actions dispatched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
    * instead.
    */
   private static final String ACTION_LOAD = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager.action.CANCEL";

   /**
    * Extra keys: EXTRA_STATUS only appears on outgoing broadcasts, EXTRA_FILENAME and
    * EXTRA_PLAYLIST_ID appear both on requests and on broadcasts, and the rest only arrive on
    * requests.
    */
   private static final String EXTRA_FILENAME = "com.BraviTra.dirchihaja.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.BraviTra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.BraviTra.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.BraviTra.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BraviTra.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BraviTra.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BraviTra.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = "com.BraviTra.dirchihaja.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.BraviTra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Local broadcast actions. BROADCAST_PLAYLIST_NOT_LOADED is sent only from handleLoad, while
    * BROADCAST_ERROR is sent on failure and cancel paths.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager.broadcast.ERROR";

   // One day
   private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

   /**
    * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
    */
   private volatile PlaylistStatus status = UNKNOWN;
   /**
    * Keep the most recent loader and expander so a cancel handled on the main thread can reach a
    * job running on the worker thread; savePlaylist also reuses loader.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   /**
    * Static so the static getLoadedPlaylist can hand it to callers with no service instance; it
    * outlives any single service instance.
    */
   private static Playlist loadedPlaylist;
   /**
    * Set by a cancel request and checked by handleLoad and handleExpand.
    */
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcastManager;

   /**
    * Matches the start of the action and broadcast names above, but not of the extra keys.
    */
   public static String getPrefix() { return "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager."; }

   /**
    * Preference file that carries the status across components; STATUS_KEY is the only key written
    * to it here.
    */
   private static final String PREFS_NAME = "com.BraviTra.dirchihaja.Audioplayer_1579368540_b453d74a82.PlaylistManager";
   private static final String STATUS_KEY = "STATUS";

   public Audioplayer_1579368540_b453d74a82_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super(Audioplayer_1579368540_b453d74a82_PlaylistManager.class.getSimpleName());
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads is
    * accepted; a load intent without this extra would get the one-day default.
    */
   static Intent createLoadIntent(Context context, String filename) {

      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579368540_b453d74a82_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

      return intent;
   }

   static void setLoadedPlaylist(Playlist loadedPlaylist) {
      Audioplayer_1579368540_b453d74a82_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }

   @Override
   protected void onHandleIntent(Intent aIntent) {

      // IntentService may deliver a null intent when the service is restarted; it is ignored.
      if (aIntent != null) {

         final String action = aIntent.getAction();

         if (ACTION_LOAD.equals(action)) {

            handleLoad(aIntent);

         } else if (ACTION_EXPAND.equals(action)) {

            handleExpand(aIntent);

         } else if (ACTION_SAVE.equals(action)) {

            handleSave(aIntent);

         } else if (ACTION_CANCEL.equals(action)) {

            // Handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      if (intent != null) {

         final String action = intent.getAction();

         // On ACTION_CANCEL flag the cancellation, cancel any running loader or expander
         // and stop the service.
         if (ACTION_CANCEL.equals(action)) {

            // onStartCommand runs on the main thread before IntentService queues the intent, so
            // these flags reach a load or expand that is already running on the worker thread.
            cancelled = true;

            if (null != loader) {

               loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != expander) {

               expander.cancel();
            }
            // super.onStartCommand still queues this cancel intent, and onHandleIntent then does
            // nothing with it.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onCreate() {

      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A save also runs through loader, so the loader is left alone while status is SAVING;
    * otherwise only a pending or running loader or expander is cancelled.
    */
   @Override
   public void onDestroy() {

      // Cancel any loader or expander that is still running.
      if (status != SAVING && null != loader && (loader.isPending() || loader.isRunning())) {

         loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }

      if (null != expander && (expander.isPending() || expander.isRunning())) {

         expander.cancel();
      }

      super.onDestroy();
   }

   private void handleLoad(Intent anIntent) {

      // LOADING stays visible to isLoading until one of the outcome statuses below replaces it.
      setStatus(LOADING);

      final String filename = anIntent.getStringExtra(EXTRA_FILENAME);
      final long lMaxAgeMillis = anIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

      if (null == filename || "".equals(filename)) {
         // Nothing to do
         setStatus(ERROR_LOADING);

         broadcastError(filename, null);

         return;
      }

      Playlist lPlaylist = loadPlaylist(filename, lMaxAgeMillis);

      // A cancel flag, a cancelled loader, or a cancelled expander left over from an earlier
      // expand each discard the result. By this point AudioService may already have been given the
      // playlist inside loadPlaylist.
      if (cancelled || null != loader && loader.isCancelled()
         || null != expander&& expander.isCancelled()) {

         setStatus(CANCELLED_LOADING);

         broadcastError(filename, null);

      } else {

         // A null playlist leaves status as STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
         // or still LOADING when the loader failed without throwing; receivers get that name in
         // EXTRA_STATUS.
         if (null == lPlaylist) {

            // Broadcast the outcome and reason
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);

         } else {

            onPlaylistLoaded(filename, lPlaylist);
         }
      }
   }

   /**
    * Returns a playlist only when the loader finished without being cancelled or failing and the
    * file is fresh enough; otherwise it returns null and leaves the reason in status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {

      Playlist lPlaylist = null;

      loader = new PlaylistLoader();

      if (null != loader) {

         try {

            // The time is taken before loading, so the age is measured from the start of the
            // request.
            long time = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled()&& !loader.hasFailed()) {

               final long lModificationDuration = time - loader.lastModified;

               // Example with a one-day max age of 86400000: a file modified 30 hours before time
               // gives 108000000, which is greater, so the result is STALE and null. A
               // lastModified later than time gives a negative duration, which is also STALE. A
               // maxAgeMillis of 0 or less skips both tests.
               if (maxAgeMillis > 0
                  && (lModificationDuration < 0
                  || lModificationDuration > maxAgeMillis)) {

                  setStatus(STALE);

               } else {

                  lPlaylist = loader.getPlaylist(this);

                  setStatus(FRESH);

                  // AudioService hears of the playlist here, before the cancel check in handleLoad
                  // and before the broadcast in onPlaylistLoaded.
                  AudioService.onPlaylistLoaded(lPlaylist);
               }
            }

         } catch (FileNotFoundException e) {

            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(NOT_FOUND);

         } catch (IOException e) {

            e.printStackTrace();

            setStatus(ERROR_LOADING);
         }
      }

      return lPlaylist;
   }

   /**
    * Makes the playlist the one that later expand and save requests operate on, then broadcasts
    * its filename and id; status stays FRESH.
    */
   private void onPlaylistLoaded(String filename, Playlist lPlaylist) {

      if (null != lPlaylist) {

         // Broadcast the playlist that has just been loaded
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_LOADED);

         intent.addCategory(Intent.CATEGORY_DEFAULT);

         setLoadedPlaylist(lPlaylist);

         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);

         broadcastManager.sendBroadcast(intent);
      }
   }

   /**
    *
    * Executed in the background
    *
    */
   private void handleExpand(Intent anIntent) {

      // Expands the loaded playlist with tracks read from four string-array resources, then
      // optionally saves the result.
      setStatus(EXPANDING);

      String lManagesPlaylistId;
      String lFilename;
      boolean lSaveAfterExpanding;

      // The playlist to expand is the one currently loaded by this service.
      final Playlist lManagingPlaylist = getLoadedPlaylist();

      if (null == lManagingPlaylist) {

         setStatus(ERROR_EXPANDING);

         broadcastError(null, null);

         return;
      }

      lManagesPlaylistId = lManagingPlaylist.id;

      // Absent ids default to 0; all four must be supplied, because getStringArray throws
      // Resources.NotFoundException for an id that matches no array.
      int r_filesResId = anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int r_titlesResId = anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int r_descriptionResId = anIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int r_trackTypesResId = anIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      lFilename = anIntent.getStringExtra(EXTRA_FILENAME);
      // A null filename still yields true here, and savePlaylist then reports ERROR_SAVING; only
      // an empty string turns saving off.
      lSaveAfterExpanding = !"".equals(lFilename) && anIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      Playlist lExpandedPlaylist = null;

      // Checked before any resources are read, so a request cancelled while it waited in the queue
      // does no work.
      if (cancelled) {

         setStatus(CANCELLED_EXPANDING);

         broadcastError(null, lManagingPlaylist.id);

         return; // the cancel is reported once, and the status stays CANCELLED_EXPANDING

      } else if (null != lManagingPlaylist) {

         Resources r;

         if (null != (r = getResources())) {

            // The expander takes the loaded playlist's id, title and the metadata fields below, so
            // the expanded playlist keeps the same identity.
            expander = new PlaylistExpander(lManagingPlaylist.id, lManagingPlaylist.title);

            if (null != expander) {

               String[] files = r.getStringArray(r_filesResId);
               String[] titles = r.getStringArray(r_titlesResId);
               String[] descriptions = r.getStringArray(r_descriptionResId);
               String[] trackTypes = r.getStringArray(r_trackTypesResId);

               expander.author = lManagingPlaylist.author;
               expander.description = lManagingPlaylist.description;
               expander.language = lManagingPlaylist.language;
               expander.imageUrl = lManagingPlaylist.imageUrl;

               lExpandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
         }
      }

      // A cancel during expansion wins over a built result, which is then dropped.
      if (null != expander && expander.isCancelled()) {

         setStatus(CANCELLED_EXPANDING);

         broadcastError(null, lManagesPlaylistId);

      } else if (null != lExpandedPlaylist) {

         // When a save follows, EXPANDED is replaced by SAVING and then by SAVED or ERROR_SAVING.
         setStatus(EXPANDED);
         AudioService.onPlaylistExpanded(lExpandedPlaylist);
         onPlaylistExpanded(lExpandedPlaylist);

         if (lSaveAfterExpanding) {

            savePlaylist(lExpandedPlaylist, lFilename);
         }

      } else {

         setStatus(ERROR_EXPANDING);

         broadcastError(null, lManagesPlaylistId);
      }
   }

   /**
    * Replaces the static loaded playlist with the expanded one, so a later save request writes the
    * expanded version.
    */
   private void onPlaylistExpanded(Playlist lPlaylist) {

      if (null != lPlaylist) {

         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_EXPANDED);

         intent.addCategory(Intent.CATEGORY_DEFAULT);

         setLoadedPlaylist(lPlaylist);

         intent.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);

         broadcastManager.sendBroadcast(intent);
      }
   }

   /**
    *
    * Executed in the background
    *
    */
   private void handleSave(Intent aIntent) {

      // savePlaylist sets SAVING again after its argument checks pass.
      setStatus(SAVING);

      savePlaylist(getLoadedPlaylist(), aIntent.getStringExtra(EXTRA_FILENAME));
   }

   /**
    * Wraps the playlist in a new PlaylistLoader and writes it out. The new loader replaces any
    * load loader, which is why onDestroy spares it while SAVING.
    */
   private void savePlaylist(Playlist aPlaylist, String filename) {

      if (null == aPlaylist
         || null == filename
         || "".equals(filename)) {

         // Nothing to do
         setStatus(ERROR_SAVING);

         broadcastError(filename, null);

         return;
      }

      setStatus(SAVING);

      loader = new PlaylistLoader(aPlaylist);

      if (null == loader) {

         return;
      }

      try {

         loader.save(this, filename);

         setStatus(SAVED);

         broadcastSaved(filename);

         return;  // Must return here at the bottom of the try block otherwise run error condition below.

      } catch (IOException e) {
         e.printStackTrace();
      }

      setStatus(ERROR_SAVING);

      broadcastError(filename, null);
   }

   private LocalBroadcastManager getBroadcastManager() {
      return broadcastManager;
   }

   /**
    * Null until a load or expand succeeds in this process.
    */
   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   // Queries whether the Playlist Manager is currently expanding the playlist that it manages.
   static boolean isExpanding(ContextWrapper contextWrapper) {

      return readStatus(contextWrapper) == EXPANDING;
   }

   // Queries whether the Playlist Manager is currently loading or expanding a playlist
   static boolean isLoading(ContextWrapper contextWrapper) {

      // Expansion counts as loading here.
      PlaylistStatus status = readStatus(contextWrapper);

      return status == LOADING || status == EXPANDING;
   }

   static boolean isSaving(ContextWrapper contextWrapper) {

      PlaylistStatus status = readStatus(contextWrapper);

      // This also reports true during EXPANDING.
      return status == SAVING || status == EXPANDING;
   }

   /**
    * Updates the field for this instance and the preferences for readers elsewhere. broadcastError
    * reads the field, so callers must set the status before broadcasting.
    */
   private void setStatus(PlaylistStatus aStatus) {

      this.status = aStatus;

      saveStatus(STATUS_KEY, aStatus);
   }

   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

      PlaylistStatus _status = UNKNOWN;

      SharedPreferences preferences = readPreferences(contextWrapper);

      if (null != preferences) {

         if (preferences.contains(STATUS_KEY)) {

            // Stays UNKNOWN when no status has been stored. valueOf throws
            // IllegalArgumentException if the stored string names no PlaylistStatus constant.
            _status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, UNKNOWN.name()));
         }
      }

      return _status;
   }

   private void saveStatus(String key, PlaylistStatus aStatus) {

      SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (null != preferences) {

         SharedPreferences.Editor editor = preferences.edit();

         if (null != editor) {

            editor.putString(key, aStatus.name());
            // commit writes synchronously, so readStatus elsewhere sees the new value once this
            // returns.
            editor.commit();
         }
      }
   }

   private static SharedPreferences readPreferences(ContextWrapper contextWrapper) {

      return contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }

   private void broadcastSaved(String filename) {

      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);

      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_FILENAME, filename);

      getBroadcastManager().sendBroadcast(intent);
   }

   private void broadcastError(String filename, String playlistId) {

      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);

      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // The status name lets receivers tell causes apart, such as NOT_FOUND versus
      // CANCELLED_LOADING; a null filename or id is left out of the intent.
      intent.putExtra(EXTRA_STATUS, status.name());

      if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);

      if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      getBroadcastManager().sendBroadcast(intent);
   }
}
