package com.BraviTra.dirchihaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the five player screens share. On create a screen starts its module's PlaylistManager load;
 * when nothing is loaded it expands the default playlist (and saves it), then lists the tracks'
 * titles. Tapping a track shows dialog 3 while it downloads; the screen's listeners then fill the
 * screen's fields and show them in dialog 2, or toast that no track info could be got.
 */
public abstract class PlayerActivity extends Activity {
    static final String FILENAME = "default_playlist";
    static final String PLAYLIST_ID = "default";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    ListView trackList;
    /** Dialog 2's text; the screen's helpers put its fields here. */
    String trackText = "";
    private AlertDialog trackDialog;
    /** Prefixes of the module's actions and broadcasts, and of the extra keys its manager reads. */
    private String actionPrefix, extraPrefix;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcast = intent.getAction().substring(actionPrefix.length());
            final String status = intent.getStringExtra(extraPrefix + "STATUS");
            if (broadcast.equals("broadcast.PLAYLIST_LOADED") || broadcast.equals("broadcast.PLAYLIST_EXPANDED")) {
                listTracks();
            } else if (broadcast.equals("broadcast.PLAYLIST_NOT_LOADED")
                    || PlaylistStatus.ERROR_LOADING.name().equals(status)
                    || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                // errors of expanding or saving leave the list as it is
                expandDefaultPlaylist();
            }
        }
    };

    /** The module's PlaylistManager.createLoadIntent(this, FILENAME). */
    abstract Intent createLoadIntent();

    /** The module's PlaylistManager's current playlist. */
    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** Downloads the item with the screen's download listener. */
    abstract void downloadTrack(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new ListView(this);
        trackList.setOnItemClickListener((parent, view, position, id) -> {
            showDialog(DIALOG_GETTING_TRACK_INFO);
            downloadTrack(getPlaylist().tracks.get(position));
        });
        setContentView(trackList);

        final Intent load = createLoadIntent();
        // the module's names share the prefixes of the load intent's action and FILENAME key
        actionPrefix = load.getAction().substring(0, load.getAction().length() - "action.LOAD".length());
        for (String key : load.getExtras().keySet())
            if (key.endsWith("FILENAME"))
                extraPrefix = key.substring(0, key.length() - "FILENAME".length());
        final IntentFilter filter = new IntentFilter();
        // the managers' broadcasts carry this category, and a filter must name every category
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
            filter.addAction(actionPrefix + "broadcast." + broadcast);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(load);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandDefaultPlaylist() {
        setPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.default_playlist_title)));
        // The load intent already names the module's service and carries FILENAME.
        startService(createLoadIntent().setAction(actionPrefix + "action.EXPAND")
                .putExtra(extraPrefix + "FILES_RES_ID", R.array.default_playlist_files)
                .putExtra(extraPrefix + "TITLES_RES_ID", R.array.default_playlist_titles)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.default_playlist_descriptions)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.default_playlist_track_types)
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
    }

    private void listTracks() {
        final List<String> titles = new ArrayList<>();
        for (AudioItem item : getPlaylist().tracks)
            titles.add(item.title);
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Called on the download's thread. A failed download posts the error runnable; else the file's
     * tags go to the listener on the main thread, or the no-info runnable runs there when the file
     * cannot be read.
     */
    void onTrackDownloaded(DownloadResult result, Runnable error, Runnable noInfo, TrackInfoListener listener) {
        if (result.code != 0) {
            runOnUiThread(error);
            return;
        }
        try {
            final TrackInfo info = TrackInfo.read(result.path);
            runOnUiThread(() -> listener.onTrackInfo(info));
        } catch (IOException e) {
            runOnUiThread(noInfo);
        }
    }

    /**
     * Puts pairs of a label's string id and a value into dialog 2's text, a line each; empty values are left out.
     * A dialog 2 that was made shows it at once, whenever the screen's listener calls its refresh helper.
     */
    void setTrackText(Object... labelsAndValues) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            final String value = (String) labelsAndValues[i + 1];
            if (value != null && !value.isEmpty())
                text.append(getString((Integer) labelsAndValues[i], value)).append('\n');
        }
        trackText = text.toString().trim();
        refreshTrackDialog();
    }

    /** Shows dialog 2's current text, if dialog 2 was made. */
    void refreshTrackDialog() {
        if (trackDialog != null)
            trackDialog.setMessage(trackText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackText).setPositiveButton(android.R.string.ok, null).create();
            return trackDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_TRACK_INFO)
            ((AlertDialog) dialog).setMessage(trackText);
    }
}
