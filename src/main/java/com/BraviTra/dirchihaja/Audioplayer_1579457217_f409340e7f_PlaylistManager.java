/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a Playlist file and checks its
 * age, EXPAND builds a larger Playlist from string-array resources, and SAVE writes a Playlist to
 * a file. Each step reports progress through setStatus, which keeps the status in a field and also
 * stores it in SharedPreferences, where readStatus and the is... helpers can read it. Results and
 * failures go out as local broadcasts that carry that status name. The static currentPlaylist is
 * set when a loaded or expanded broadcast is sent, and EXPAND and SAVE read from it, so a
 * successful LOAD or a call to setCurrentPlaylist must come first. CANCEL is handled in
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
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
import com.BraviTra.dirchihaja.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service loads/saves and expands the current Playlist, receiving {@link android.content.Intent}s
 * with {@link android.content.Intent#getAction()} matching the strings:
 * <ul>
 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#LOAD}</li>
 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#EXPAND}</li>
 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#SAVE}</li>
 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#CANCEL}</li>
 * </ul>
 * Messages are broadcast with actions:
 * <ul>
 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#PLAYLIST_LOADED}</li>
 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#PLAYLIST_NOT_LOADED}</li>
 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#PLAYLIST_EXPANDED}</li>
 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#PLAYLIST_SAVED}</li>
 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#ERROR}</li>
 * </ul>
 * <br>The current Playlist can be obtained via {@link Audioplayer_1579457217_f409340e7f_PlaylistManager#getCurrentPlaylist()}.
 * It's status can be obtained via {@link Audioplayer_1579457217_f409340e7f_PlaylistManager#readStatus(android.content.ContextWrapper)}
 */
public class Audioplayer_1579457217_f409340e7f_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.BraviTra.dirchihaja";
	private final static String CLASSNAME = Audioplayer_1579457217_f409340e7f_PlaylistManager.class.getSimpleName();
	/**
	 * Used both as the start of every action string and as the name of the SharedPreferences file
	 * that holds the status.
	 */
	private final static String QUALIFIED_NAME = PACKAGE + ".Audioplayer_1579457217_f409340e7f.PlaylistManager";
	
	
	public static String getActionPrefix() {
		return QUALIFIED_NAME + ".";
	}

	/**
	 * Extra keys use a different prefix from actions; for example, the filename extra key is
	 * PACKAGE + ".PlaylistManager.extra.FILENAME".
	 */
	public final static String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";

	public final static String LOAD = getActionPrefix() + "action.LOAD";
	public final static String SAVE = getActionPrefix() + "action.SAVE";
	public final static String EXPAND = getActionPrefix() + "action.EXPAND";	
	public final static String CANCEL = getActionPrefix() + "action.CANCEL";

	public final static String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String ERROR = getActionPrefix() + "broadcast.ERROR";

	private final static String MAX_AGE_MILLISECS_SUFFIX = "MAX_AGE_MILLISECS";
	private final static String FILENAME_SUFFIX = "FILENAME";	
	private final static String FILES_RES_ID_SUFFIX = "FILES_RES_ID";
	private final static String TITLES_RES_ID_SUFFIX = "TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID_SUFFIX = "DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RES_ID_SUFFIX = "TRACK_TYPES_RES_ID";
	/**
	 * Also used as the SharedPreferences key under which setStatus stores the status name.
	 */
	private final static String STATUS_SUFFIX = "STATUS";
	private final static String PLAYLIST_ID_SUFFIX = "PLAYLIST_ID";

	
	private final static String SAVE_AFTER_EXPANDING_SUFFIX = "SAVE_AFTER_EXPANDING";

	/**
	 *  Holds the result of the last load or expand operation.
	 */
	private static Playlist currentPlaylist;

	/**
	 * loader of the last load or save operation; also used to stop the loading process.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while
	 * onHandleIntent is still using it on the worker thread.
	 */
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * last status set; it is also stored for
	 * {@link Audioplayer_1579457217_f409340e7f_PlaylistManager#readStatus(android.content.ContextWrapper)}
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand assigns this, and it only sets it to true, so within one service
	 * instance every later LOAD or EXPAND reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1579457217_f409340e7f_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super(CLASSNAME);
	}

	/**
	 * Creates an Intent that loads the given file, accepting a Playlist of any age
	 * (a max age of 0 disables the staleness check).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1579457217_f409340e7f_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + FILENAME_SUFFIX, filename);
		intent.putExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS_SUFFIX, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier intent is still running. The CANCEL intent is still handed to
		// super and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)){
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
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
	 * Cancel any download in progress.
	 */
	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled here, so a file being written is allowed to
		// finish. savePlaylist also stores its loader in this same field.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME_SUFFIX);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS_SUFFIX,
						86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist loadedPlaylist = null;
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) and returns non-null only when the Playlist is FRESH.
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// check status of cancellation.
					if ( cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (loadedPlaylist != null) {
							sendLoadedBroadcast(loadedPlaylist, filename);
						} else {
							// The broadcast carries the status left by loadPlaylist, so receivers
							// can tell STALE from NOT_FOUND.
							sendFailedLoadBroadcast(filename);
						}
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// The static is read once into a local, so the id used in error broadcasts and the
				// source of the expansion stay the same Playlist.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String origPlaylistId = origPlaylist.id;

				// A missing extra gives 0, which is not a valid resource id, so callers must
				// supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + FILES_RES_ID_SUFFIX, 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + TITLES_RES_ID_SUFFIX, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + DESCRIPTIONS_RES_ID_SUFFIX, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + TRACK_TYPES_RES_ID_SUFFIX, 0);
				boolean saveAfterExpanding = false;
				String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME_SUFFIX);
				// An empty filename turns saving off. A null one reads the flag, and savePlaylist
				// then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + SAVE_AFTER_EXPANDING_SUFFIX, false);
				}
				// Checked before any expander is built, so a CANCEL that arrived earlier skips the
				// resource reads entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, origPlaylistId);
					return; // the cancel is reported once, and the status stays CANCELLED_EXPANDING
				} else {
					if (origPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that CANCEL and onDestroy can reach it while
							// expand runs.
							expander = new PlaylistExpander(
									origPlaylist.id,
									origPlaylist.title);
							if (expander != null) {
								String [] filesArray = resources.getStringArray(filesResId);
								String [] titlesArray = resources.getStringArray(titlesResId);
								String [] descriptionsArray = resources.getStringArray(descriptionsResId);
								String [] trackTypesArray = resources.getStringArray(trackTypesResId);
								// The metadata is copied from the original Playlist so the expanded
								// one keeps them.
								expander.description = origPlaylist.description;
								expander.imageUrl = origPlaylist.imageUrl;
								expander.author = origPlaylist.author;
								expander.language = origPlaylist.language;
								newPlaylist = expander
										.expand(
												filesArray, 
												titlesArray, 
												descriptionsArray,
												trackTypesArray)
										.build();
							}
						}
					}
				}

				// Cancellation wins over a result: even if build returned a Playlist, a cancelled
				// expander reports CANCELLED_EXPANDING and nothing is recorded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, origPlaylistId);
				} else if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, origPlaylistId);
				} else {
					// Order matters here: the status is set to EXPANDED, AudioService gets the
					// Playlist, and the broadcast then records it as current. Saving comes last
					// and moves the status on to SAVING, then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded Playlist. currentPlaylist is only replaced by
					// sendExpandedBroadcast below.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						sendExpandedBroadcast(newPlaylist);
					}					
					if (saveAfterExpanding) {
						// This saves the newly expanded Playlist directly, under the filename from
						// the intent.
						savePlaylist(newPlaylist, filename);
					}
				}                
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever Playlist is current at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING with the filename.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME_SUFFIX);
				savePlaylist(playlistToSave, filename);
			} else if (CANCEL.equals(action)) {
				// handled by onStartCommand()
			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING without touching any file.
	 * Otherwise a PlaylistLoader wrapping the playlist writes it, and only an IOException counts
	 * as failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this,filename);	
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}

			if (!error) {
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Creates a fresh loader in the field, so CANCEL can mark it. Example: with maxAgeMillis
	 * 86400000, a load start of 1000000000 and lastModified 900000000, writeTime is 100000000,
	 * which is greater than 86400000, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			long loadStartTime = 0l;
			try {
				loadStartTime = System.currentTimeMillis();
				loader.load(this,filename);

				// If the loader was cancelled or failed without an exception, no status is set
				// here and it stays LOADING.
				if ((loader != null) && !loader.isCancelled() && !loader.hasFailed()) {
					// with a positive max age, a Playlist written too long ago (or in the future) is stale
					long writeTime = loadStartTime - loader.lastModified;
					// A negative writeTime means the file's modification time is later than the
					// load start.
					if ((maxAgeMillis > 0) && ((writeTime < 0) || (writeTime > maxAgeMillis)) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before currentPlaylist is set, because
						// sendLoadedBroadcast sets it afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Notify listeners that the Playlist has been loaded.
	 * @param filename 
	 */
	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Record the current Playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PREFIX + FILENAME_SUFFIX, filename);
			broadcast.putExtra(EXTRA_PREFIX + PLAYLIST_ID_SUFFIX, playlist.id);
			broadcastManager.sendBroadcast(broadcast);			
		}
	}

	private void sendFailedLoadBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Holds the status set by loadPlaylist; it can still be LOADING when the loader failed or
		// was cancelled without throwing.
		broadcast.putExtra(EXTRA_PREFIX + STATUS_SUFFIX, status.name());
		broadcast.putExtra(EXTRA_PREFIX + FILENAME_SUFFIX, filename);

		broadcastManager.sendBroadcast(broadcast);		
	}

	/**
	 * @param playlist the expanded Playlist object.
	 */
	private void sendExpandedBroadcast(Playlist playlist) {

		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Record the current Playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PREFIX + PLAYLIST_ID_SUFFIX, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}

	}

	/**
	 * Indicate successful saving of Playlist
	 */
	private void sendSavedBroadcast(String filename) {	
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + FILENAME_SUFFIX,  filename);
		broadcastManager.sendBroadcast(broadcast);		
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcast extras, and the stored copy is what the static helpers
		// read.
		this.status = status;
		putStatus(STATUS_SUFFIX, status);
	}

	/**
	 * Broadcasts the current status, with the filename and playlist id where given.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell cancellation from failure by this status name, because every error case
		// uses the same ERROR action.
		broadcast.putExtra(EXTRA_PREFIX + STATUS_SUFFIX, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + FILENAME_SUFFIX, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + PLAYLIST_ID_SUFFIX, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);		
	}

	/**
	 * @return the current loaded Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not an instance field, so they work without a running
	 * service and show the last status that was set.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); 		 				
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING)); 		 				
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING)); 		 				
	}

	/**
	 * @param contextWrapper
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences(QUALIFIED_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_SUFFIX)) {
			// Enum valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus constant name.
			value = PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS_SUFFIX, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	/**
	 * Helper method for writing single key/value pair to the SharedPreferences
	 * called by
	 * <ul>
	 * <li>{@link Audioplayer_1579457217_f409340e7f_PlaylistManager#setStatus(PlaylistStatus)}</li>
	 * </ul>
	 * @param key
	 * @param value
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(QUALIFIED_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step runs.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Lets other code choose the source Playlist for EXPAND and SAVE without doing a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
