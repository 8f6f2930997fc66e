/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, which handles one
 * intent at a time on a worker thread, and reports each outcome through local broadcasts.
 * onHandleIntent picks a branch by action. Loading goes through loadPlaylist, which also checks
 * the file's age. Expanding builds a new playlist from the current one plus four string-array
 * resources and can save it afterwards. The static currentPlaylist is shared across requests and
 * with other classes, and expand and save act on whatever it holds, so a load or
 * setCurrentPlaylist must come first. Each status change is also persisted, so readStatus works
 * from any component, while cancel requests are caught in onStartCommand on the main thread and
 * set flags the worker checks.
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

public class Audioplayer_1579458642_3b2f2771b7_PlaylistManager extends IntentService {
	// Static fields
	// Intent actions
	private static final String ACTION_LOAD = "com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.action.CANCEL";
	// Intent extras
	private static final String EXTRA_FILENAME =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.FILENAME";
	/**
	 * Each of the four resource-id extras must name a string array in the app's resources; an
	 * absent extra is read as 0.
	 */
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
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; an absent extra falls
	 * back to DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.BraviTra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions
	protected static final String BROADCAST_PLAYLIST_LOADED =
			"com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED =
			"com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_ERROR =
			"com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.broadcast.ERROR";
	// Default value of EXTRA_MAX_AGE_MILLISECS, 86400000
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	// sharedPreferences
	protected static final String SHARED_PREFS_FILENAME =
			"com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager";
	/**
	 * The key under which setStatus persists the status name and readStatus reads it back.
	 */
	protected static final String SHARED_PREFS_PLAYLIST_STATUS = "STATUS";
	// Static fields
	private static Playlist currentPlaylist;

	// Main fields
	// Playlist status.
	// Updates to status are written to a shared preference.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// A PlaylistLoader used to parse and save playlist files
	private volatile Playlist.PlaylistLoader playlistFile;
	// A PlaylistExpander used to expand playlists
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Set when a cancel request arrives; checked after loading and expanding.
	private volatile boolean cancelled;
	// Used for local broadcasts
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1579458642_3b2f2771b7_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it rebuilds the enum from the
	 * stored name, which saveStatus always writes with name(), so the two round-trip.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_FILENAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(SHARED_PREFS_PLAYLIST_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Prefix of this service's action and broadcast names.
	public static String getPackagePrefix() {
		return "com.BraviTra.dirchihaja.Audioplayer_1579458642_3b2f2771b7.PlaylistManager.";
	}

	/**
	 * Replaces the playlist that later ACTION_EXPAND and ACTION_SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Create an Intent for calling the loadPlaylist method
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.ACTION_LOAD, null,
				ctx, Audioplayer_1579458642_3b2f2771b7_PlaylistManager.class);
		intent.putExtra(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_FILENAME, filename);
		// Passing 0 disables the age check, so a load started through this intent can never end as
		// STALE.
		intent.putExtra(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this manager. The service lifecycle runs onCreate
		// before any onHandleIntent call, so it is set in time.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* Unless we are saving, mark a running loader as cancelled so that it stops at its next
		 * checkpoint. A running expansion is cancelled as well. */
		if (status != PlaylistStatus.SAVING) {
			// Skipped while the in-memory status is SAVING, so a save under way is left to finish
			// and is not cut off by the service stopping.
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save that follows an
		// expansion.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if (Audioplayer_1579458642_3b2f2771b7_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_FILENAME);
				// Without the extra the limit is one day. For example, a file saved 25 hours ago
				// is older than 86400000 ms and comes back STALE.
				long maxAgeMillis = intent.getLongExtra(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audioplayer_1579458642_3b2f2771b7_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name fails at once with ERROR_LOADING. A null name is then left
				// off the error broadcast because broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// LOAD
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Any of three cancel signals wins over the load result: the service flag, or
				// either worker object reporting itself cancelled.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					// failed to load or stale
					// Intent
					Intent broadcastIntent = new Intent();
					// A null result covers stale, missing and unreadable files. The persisted
					// status holds the actual reason and travels as EXTRA_STATUS so receivers can
					// tell the cases apart.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status
					broadcastIntent.putExtra(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_FILENAME,
							filename);
					// Broadcast
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// PLAYLIST_LOADED
					if (loadedPlaylist != null) {
						// Use intent instead of simple action to broadcast a playlist id string extra
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast goes out, so a
						// receiver calling getCurrentPlaylist sees the newly loaded one.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(
								Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
								Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (Audioplayer_1579458642_3b2f2771b7_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once into a local. A later replacement of
				// currentPlaylist does not change the source of this expansion.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					// No playlist has been loaded, so there is nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Id
				String oldPlaylistId = oldPlaylist.id;
				// Resource ids (files, titles, ...)
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Filename
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save after expanding?
				boolean saveAfterExpanding = false;
				// Only an empty name blocks the save flag. A null name passes this test, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// This variable keeps track of the expanded playlist
				Playlist expandedPlaylist = null;
				// A cancel that arrived before this point stops the expansion before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return; // the cancel is reported once, and the status stays CANCELLED_EXPANDING
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Create an object to handle expansion of the playlist
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypeResourceId);
							// Copy values from old playlist and expand
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.imageUrl = oldPlaylist.imageUrl;
							playlistExpander.author = oldPlaylist.author;
							playlistExpander.language = oldPlaylist.language;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel seen by the expander takes priority, even when build() has already
				// produced a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (expandedPlaylist != null) {
					// EXPANDED
					// Let the audio service know that the playlist was expanded
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. currentPlaylist is replaced only below.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// broadcast that playlist was expanded
					if (expandedPlaylist != null) {
						// Use intent to broadcast a playlist id string extra
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the shared playlist is replaced before the broadcast,
						// so receivers find the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// SAVE after expanding
					if (saveAfterExpanding) {
						// With saving on, the status moves from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING. A second broadcast follows the EXPANDED one.
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when getResources returned null, which leaves expandedPlaylist null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (Audioplayer_1579458642_3b2f2771b7_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(Audioplayer_1579458642_3b2f2771b7_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever is current. If nothing has been loaded or set, savePlaylist gets
				// null and reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (Audioplayer_1579458642_3b2f2771b7_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued, so a cancel can
	 * reach the work in progress instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Change status of loader so that loading/saving can be cancelled at next checkpoint
		if (intent != null) {
			if (Audioplayer_1579458642_3b2f2771b7_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					// Sets the loader's state directly. Per the note below, it is checked at the
					// loader's next checkpoint, and loadPlaylist then returns null.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any running workers.
				// IntentService's onDestroy quits its queue, so intents still waiting are dropped.
				this.stopSelf();
			}
		}
		// The cancel intent itself is still queued through super, and onHandleIntent ignores it
		// when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field feeds broadcasts and the onDestroy check. The persisted copy lets other components
	 * read the status without a reference to this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PREFS_PLAYLIST_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any context can call them
	 * without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		// Stored in the field so that onStartCommand and onDestroy can mark it CANCELLED mid-load.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the loader was cancelled or failed, the status is left as it was and null is
				// returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// For example, with maxAgeMillis 86400000 and a file saved 3600000 ms ago, the
					// age is 3600000 and the playlist is FRESH. A file saved 172800000 ms ago
					// exceeds the limit and is STALE, and a timestamp later than now gives a
					// negative age that also counts as STALE.
					long age = (now - playlistFile.lastModified);
					if (maxAgeMillis <= 0// max age 0 means 'never stale', so we don't check
							|| (age >= 0// negative age means last saved time is later than now
							&& age <= maxAgeMillis)) {
						// Create a playlist from data loaded from file
						loadedPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent replaces currentPlaylist with
						// this playlist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND its own status instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	// Saves the given playlist under the given filename.
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedSuccessfully = false;
		// A null playlist, or a null or empty filename, skips the write and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means a later cancel or onDestroy targets this saver, not an
			// earlier loader. onDestroy leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					savedSuccessfully = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Success is set only when save returns without an exception, so any IOException ends in
		// ERROR_SAVING.
		if (savedSuccessfully) {
			setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	// Playlist saved broadcast
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast error
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included. The filename and playlist id are added only when
		// non-null, so receivers must expect them to be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Persisting of status
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes to storage before returning, unlike apply.
				editor.commit();
			}
		}
	}
} // end class
