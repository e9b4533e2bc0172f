/*
 * Holds a playlist's fields, plus two helpers that produce a playlist. PlaylistLoader reads it
 * from, or writes it to, a JSON file in app-private storage. PlaylistExpander builds it from
 * parallel arrays of track values. Each helper keeps a volatile state that another thread may set
 * to cancelled, and checks it between chunks or tracks. Their begin and finish steps run under the
 * helper's own lock, so a cancel set before or during the work is never replaced by a later state.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with its metadata.
 */
public class Playlist
{
    String id;
    String name;
    String author;
    String genre;
    String description;
    String artwork;
    /**
     * Collections.emptyList is immutable, so adding to a new Playlist's tracks throws
     * UnsupportedOperationException. load and build always assign a fresh ArrayList.
     */
    List<AudioItem> tracks = Collections.emptyList();

    /**
     * Reads a playlist from, or writes it to, a file in the app's files dir as plain JSON with
     * the time it was saved. Setting state to CANCELLED from another thread stops a load.
     */
    static class PlaylistLoader
    {
        enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so the worker thread sees a CANCELLED written by another thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms */
        long timestamp;
        /**
         * A loader made with the no-argument constructor has a null playlist until a load parses a
         * whole file. save needs a loader built with a playlist.
         */
        private Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent. Content that is not a playlist
         * sets FAILED.
         */
        void load(Context context, String file) throws IOException
        {
            // A loader cancelled beforehand returns without opening the file.
            if(!begin(LoaderState.LOADING))
                return;
            StringBuilder text = new StringBuilder();
            try(Reader reader = new InputStreamReader(context.openFileInput(file), StandardCharsets.UTF_8))
            {
                char[] buffer = new char[4096];
                int n;
                // Reads 4096 chars at a time. A cancel between chunks returns, leaving the state
                // CANCELLED and the playlist unchanged.
                while((n = reader.read(buffer)) > 0)
                {
                    if(isCancelled())
                        return;
                    text.append(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // A missing key yields null, matching save, where putting a null value leaves the
                // key out of the file.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.author = json.optString("author", null);
                loaded.genre = json.optString("genre", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                // A missing "tracks" array, a missing "timestamp" or text that is not JSON throws
                // JSONException, which ends in FAILED.
                JSONArray items = json.getJSONArray("tracks");
                loaded.tracks = new ArrayList<>();
                for(int i = 0; i < items.length(); i++)
                {
                    if(isCancelled())
                        return;
                    JSONObject item = items.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(item.optString("url", null), item.optString("title", null),
                            item.optString("subtitle", null), item.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every track and the timestamp parsed, so a failed or
                // cancelled load keeps the previous playlist.
                playlist = loaded;
                finish(LoaderState.DONE);
            } catch(JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        void save(Context context, String file) throws IOException
        {
            if(!begin(LoaderState.SAVING))
                return;
            String text;
            try {
                JSONArray items = new JSONArray();
                for(AudioItem track : playlist.tracks)
                    items.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("subtitle", track.subtitle).put("type", track.type));
                // The saved time is kept in the field as well as written into the file.
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("author", playlist.author).put("genre", playlist.genre)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("tracks", items).toString();
            } catch(JSONException e) {
                // Wrapped so callers handle a single IOException type.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try(Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
            {
                writer.write(text);
            }
            finish(LoaderState.DONE);
        }

        Playlist toPlaylist(Context context)
        {
            // Null for a no-argument loader that has not parsed a file.
            return playlist;
        }

        /** A cancel set before the work began is kept, and the work is skipped. */
        private synchronized boolean begin(LoaderState work)
        {
            if(state == LoaderState.CANCELLED)
                return false;
            state = work;
            return true;
        }

        private synchronized void finish(LoaderState end)
        {
            // An end state never replaces CANCELLED, so a cancel that lands during the work is
            // still visible afterwards.
            if(state != LoaderState.CANCELLED)
                state = end;
        }

        /**
         * These checks read the volatile state without the lock, so another thread may change it
         * right after.
         */
        boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata from arrays of track values. A
     * cancel from another thread stops addTracks.
     */
    static class PlaylistExpander
    {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Optional metadata, set directly before build. The id and name are fixed by the
         * constructor.
         */
        String author;
        String genre;
        String description;
        String artwork;
        private final String id;
        private final String name;
        /**
         * Kept across calls, so calling addTracks twice appends both batches.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * All four arrays must be at least files.length long, or an ArrayIndexOutOfBoundsException
         * is thrown. Null entries are stored as they are.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // The check and the switch to RUNNING share the lock with cancel, so a cancel cannot
            // be lost between them.
            synchronized(this)
            {
                if(state == State.CANCELLED)
                    return this;
                state = State.RUNNING;
            }
            // Cancel is checked before each track. Tracks added before the cancel stay, and build
            // still includes them.
            for(int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            synchronized(this)
            {
                if(state != State.CANCELLED)
                    state = State.DONE;
            }
            return this;
        }

        Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.genre = genre;
            playlist.description = description;
            playlist.artwork = artwork;
            // Copied, so later addTracks calls do not change a playlist that has already been
            // built.
            playlist.tracks = new ArrayList<>(tracks);
            return playlist;
        }

        synchronized void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isPending()
        {
            return state == State.PENDING;
        }

        boolean isRunning()
        {
            return state == State.RUNNING;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
