package com.BraviTra.dirchihaja;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks. PlaylistLoader keeps one in an app file,
 * PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public String id, title, description, imageUrl, author, language;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file in the app's files. The file starts with a header (a magic
     * string and the time it was saved); load reads the header, getPlaylist the rest.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final String MAGIC = "dirchihaja.playlist.1";

        /** Set to CANCELLED from the main thread to stop a load; no later state replaces it. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long lastModified;
        private final Playlist playlist;
        private DataInputStream body;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private synchronized void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) state = newState;
        }

        /**
         * Reads the header of the named file. A missing file throws FileNotFoundException, a file
         * that is not a playlist throws IOException; both leave the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                body = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                if (!MAGIC.equals(body.readUTF())) throw new IOException(filename + " is not a playlist");
                lastModified = body.readLong();
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Reads the playlist after the header that load read; returns null once cancelled.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            if (body == null) throw new IOException("no playlist file loaded");
            setState(LoaderState.RUNNING);
            try {
                Playlist result = new Playlist(readString(), readString());
                result.description = readString();
                result.imageUrl = readString();
                result.author = readString();
                result.language = readString();
                for (int count = body.readInt(); count > 0 && !isCancelled(); count--) {
                    result.tracks.add(new AudioItem(readString(), readString(), readString(), readString()));
                }
                setState(LoaderState.DONE);
                return isCancelled() ? null : result;
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist given to the constructor to the named app file. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                 DataOutputStream out = new DataOutputStream(file)) {
                out.writeUTF(MAGIC);
                out.writeLong(System.currentTimeMillis());
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.imageUrl);
                writeString(out, playlist.author);
                writeString(out, playlist.language);
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.url);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.type);
                }
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        private String readString() throws IOException {
            return body.readBoolean() ? body.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) out.writeUTF(value);
        }

        public boolean isPending() { return state == LoaderState.PENDING; }
        public boolean isRunning() { return state == LoaderState.RUNNING; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean hasFailed() { return state == LoaderState.FAILED; }
    }

    /**
     * Builds a playlist with one AudioItem per entry of four parallel arrays: files (the URLs),
     * titles, descriptions and track types. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description, imageUrl, author, language;
        private final String id, title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        private synchronized void setState(State newState) {
            if (state != State.CANCELLED) state = newState;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            setState(State.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            setState(State.DONE);
            return this;
        }

        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) return null;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.language = language;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public synchronized void cancel() { state = State.CANCELLED; }
        public boolean isCancelled() { return state == State.CANCELLED; }
        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
    }
}
