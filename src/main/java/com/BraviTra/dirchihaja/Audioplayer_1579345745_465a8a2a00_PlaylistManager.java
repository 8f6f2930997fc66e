/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step also writes its status string
 * to SharedPreferences, so the static queries can read it without a service instance.
 * onHandleIntent picks the work by action: LOAD goes through loadPlaylist, EXPAND builds a new
 * playlist from four string-array resources over currentPlaylist and may then save it, and SAVE
 * goes through savePlaylist. The static currentPlaylist is shared across requests and replaced
 * only by a successful load or expand, or by setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread by setting flags that onHandleIntent checks once the work
 * returns.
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

public class Audioplayer_1579345745_465a8a2a00_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names; the extras use a different fixed prefix, so
	 * senders and receivers must use these exact strings.
	 */
	public static String getPackagePrefix() { return "com.BraviTra.dirchihaja.Audioplayer_1579345745_465a8a2a00.PlaylistManager."; };

	private static final String ACTION_LOAD =
			getPackagePrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
			getPackagePrefix() + "action.SAVE";
	private static final String ACTION_EXPAND =
			getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL =
			getPackagePrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			getPackagePrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * onStartCommand and onDestroy read this on the main thread while onHandleIntent writes it on
	 * the worker thread, hence volatile; broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance and is reachable from the static accessors
	 * without one.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Both are replaced for each request on the worker thread and read on the main thread to
	 * cancel the running work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here clears this, so once a CANCEL arrives every later request this instance handles
	 * reports a cancel.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1579345745_465a8a2a00_PlaylistManager() {
		super("Audioplayer_1579345745_465a8a2a00_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last status any instance wrote, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper); // using SharedPreferences data for status
		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper); // using SharedPreferences data for status
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper); // using SharedPreferences data for status
		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) { // shared preferences to read status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefsName = "com.BraviTra.dirchihaja.Audioplayer_1579345745_465a8a2a00.PlaylistManager";
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) { // only filename required
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579345745_465a8a2a00_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast helper runs; every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs as soon as the intent arrives, so it can flag a request already running on the
		// worker thread; the intent is still passed to super and queued, where onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// The loader is stopped by setting its state directly.
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf(); // stop the intent handler
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// cancel a running or pending loader, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING &&
				(loader != null && (loader.isRunning() || loader.isPending())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader

		// cancel the expander if it is pending or still running
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so an empty filename still passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 3600 * 1000 = 86,400,000 ms applies only when the extra is
				// missing; the product fits in an int.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist leaves its own status set, which the not-loaded broadcast below
					// carries.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns. A cancelled loader is
					// treated the same.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
							) {
						// A cancel wins even if the file did load; that playlist is dropped and
						// currentPlaylist keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent
									.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else { // playlist == null
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist, so a successful LOAD or a
				// setCurrentPlaylist call must come first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// All four resource ids are expected in the intent; 0 is only the fallback when an
				// extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this test, and
				// savePlaylist then ends with ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename))
						? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return; // the cancel is reported once, and the status stays CANCELLED_EXPANDING
				} else {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expand runs, so onStartCommand or onDestroy
						// can cancel it midway.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							// The expander was built with only the id and title, so the rest of
							// the metadata is copied over from the source playlist.
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.language = playlist.language;
							expandedPlaylist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						} // expander == null
					} // res == null
				}

				// A cancel during expand wins over a built result; the result is dropped and
				// currentPlaylist is left unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist changes and before the broadcast
					// goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent expandedPlaylistIntent = new Intent();
						expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedPlaylistIntent);
					}

					// The save runs in this same request and moves the status from EXPANDED
					// through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING); // savePlaylist sets other statuses
				// currentPlaylist is null if nothing has been loaded or expanded yet, and
				// savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// this is handled in onStartCommand
			}
		}
	}


	/**
	 * Returns null unless the file was read. Leaves the status at STALE, NOT_FOUND, ERROR_LOADING
	 * or FRESH, or at LOADING when the loader was cancelled or failed after start.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) { // case LOAD (i.e. ACTION_LOAD)
		Playlist playlist = null;
		// Each load gets a new loader, so a cancel reaches only the loader of the request now
		// running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// the saved file is only used if it is not older than maxAge
					long loaded = loader.lastModified;
					long age = now - loaded;
					// Example: with maxAge 86,400,000 and age 90,000,000 the file is stale. A
					// lastModified in the future gives a negative age and is also stale.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Reached when maxAge is 0 or the age lies between 0 and maxAge; for
						// example, an age of 3,600,000 with maxAge 86,400,000 counts as fresh.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is a subclass of it
				// and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) { // case SAVE (i.e. ACTION_SAVE)
		// A null playlist, a null filename and an empty filename all end here with ERROR_SAVING.
		if (playlist == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving; onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		} else {
			try {
				loader.save(this, filename);
				// SAVED is set only after save returns without throwing.
				setStatus(PlaylistStatus.SAVED);

				// broadcast to notify that playlist has been saved
				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// status, persisted in Shared Preferences
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError and the not-loaded broadcast read it
		// for the status they report.
		status = newStatus;
		savePlaylistManagerStatus("STATUS", newStatus);
	}

	private void savePlaylistManagerStatus(String key, PlaylistStatus newStatus) {
		String prefsName = "com.BraviTra.dirchihaja.Audioplayer_1579345745_465a8a2a00.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, which getStatus turns back into a constant with
				// valueOf.
				editor.putString(key, newStatus.name());
				editor.commit(); // synchronous persist
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorStatusIntent = new Intent();
		errorStatusIntent.setAction(BROADCAST_ERROR);
		errorStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when non-null, so receivers must treat both
		// extras as optional; the status extra is always present.
		errorStatusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorStatusIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorStatusIntent);
	}
}
