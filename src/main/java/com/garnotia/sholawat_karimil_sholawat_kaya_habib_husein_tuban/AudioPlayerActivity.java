/*
 * Shows the playlist's tracks in a single-column list and plays, downloads or describes them. On
 * create it asks PlaylistManager to load the saved playlist, expanding one from resource arrays
 * when none loads, and it both starts and binds AudioCacheService. Both the playlist broadcasts
 * and the service connection end in processIntent, which plays a track named by the launching
 * intent only once the tracks and the cache are both present. Playback goes through ItemLoader
 * and, when a source comes back, an AudioService PLAY intent. Track tags are read on a worker
 * thread while progress dialog 3 shows, and they fill dialog 2.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks; a tap plays one, a long press offers
 * its track info and its download actions.
 */
public class AudioPlayerActivity extends Activity
{
    /**
     * The same name goes to the load intent and, with SAVE_AFTER_EXPANDING, to the expand intent.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Made the cache service's current file as soon as the service connects.
     */
    static final String CACHE_FILE = "audio_cache.json";
    /** The track a reopening intent (a finished download's autoplay) asks to play */
    static final String EXTRA_TRACK_URL = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioPlayerActivity.extra.TRACK_URL";
    private static final String PLAYLIST_EXTRA = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.PlaylistManager.extra.";

    /** Set by ItemLoadListener, shown when an item has nothing to play */
    String errorMessage;
    /** What dialog 2 shows; trackInfoReady tells it they are filled */
    String trackTitle;
    String trackSubtitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    boolean trackInfoReady;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private AudioCacheProvider cache;
    /** The item whose info is being shown */
    private AudioItem infoItem;
    private Bitmap songImage;
    /**
     * Set when dialog 2 is first created and null before that, which updateSongImageVisibility
     * checks.
     */
    private View trackInfoView;

    /**
     * Any other action the filter lets through, PLAYLIST_LOADED or PLAYLIST_EXPANDED, refreshes
     * the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if((PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandPlaylist();
            else
                showTracks();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to LocalBinder and its service to AudioCacheProvider, so a
            // different binder type throws here. Setting the cache meets processIntent's second
            // precondition, so a pending track plays now if the tracks are already listed.
            cache = (AudioCacheProvider) ((LocalBinder<?>) binder).getService();
            cache.setCurrentFile(CACHE_FILE);
            processIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With the field null, the download, cancel and delete actions, cached-path lookups
            // and processIntent do nothing until the service reconnects.
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        RecyclerView list = (RecyclerView) findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        String broadcast = PlaylistManager.getPackagePrefix() + "broadcast.";
        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before loading starts, so the load's result broadcast cannot
        // arrive while nobody is listening.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        Intent cacheIntent = new Intent("com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioCache.action.START",
                null, this, AudioCacheService.class);
        // The service is started as well as bound, so it keeps running after onDestroy unbinds it.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes processIntent read the new intent's track URL instead of the one the
        // activity was created with.
        setIntent(intent);
        processIntent();
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: a base playlist is expanded with the track arrays, then saved. */
    private void expandPlaylist()
    {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("sholawat", getString(R.string.app_name)).build());
        Intent expand = new Intent(PlaylistManager.getPackagePrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks()
    {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // The list is rebuilt from scratch; a null playlist leaves it empty.
        tracks.clear();
        if(playlist != null)
            tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
        // The tracks may arrive after the cache connected, so a pending track URL is tried again
        // here.
        processIntent();
    }

    private void play(AudioItem item)
    {
        // Cleared first so an earlier load's message is not shown for this one; ItemLoadListener
        // may set it before loadComplete runs.
        errorMessage = null;
        new ItemLoader(this, cache).load(item, new ItemLoadListener(this, item));
    }

    void loadComplete(AudioItem item, LoadResult result)
    {
        // A source wins over any error message; with neither, nothing happens.
        if(result.source != null)
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_SOURCE, result.source));
        else if(errorMessage != null)
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    private void showActions(final AudioItem item)
    {
        CharSequence[] actions = {getString(R.string.track_info), getString(R.string.download),
                getString(R.string.cancel_download), getString(R.string.delete_download)};
        // Index 0 works without the cache. Indexes 1 to 3 need a bound cache and a non-null URL,
        // and are silently dropped otherwise.
        new AlertDialog.Builder(this).setTitle(item.title).setItems(actions, (dialog, which) -> {
            if(which == 0)
                showTrackInfo(item);
            else if(cache == null || item.url == null)
                return;
            else if(which == 1)
            {
                // SINGLE_TOP with CLEAR_TOP brings an existing player screen forward and delivers
                // the intent to onNewIntent instead of stacking a second one.
                Intent reopen = new Intent(this, AudioPlayerActivity.class).putExtra(EXTRA_TRACK_URL, item.url)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The URL's hash as the request code gives each track its own PendingIntent, so
                // FLAG_UPDATE_CURRENT replaces only that track's extras.
                cache.startDownload(item.url, false, true, PendingIntent.getActivity(this, item.url.hashCode(), reopen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            else if(which == 2)
                cache.cancelDownload(item.url);
            else
                cache.deleteCache(item.url);
        }).show();
    }

    /** Reads the tags off the cached file on a worker thread while dialog 3 shows. */
    private void showTrackInfo(final AudioItem item)
    {
        infoItem = item;
        // Reset so that, until the worker reports, dialog 2 keeps its old text instead of taking
        // half-set fields.
        trackInfoReady = false;
        showDialog(3);
        // The path is looked up on the UI thread, through the bound cache, before the worker
        // starts.
        final String path = cachedPath(item);
        new Thread(() -> {
            // With no cached file no retriever is opened; ShowTrackTask runs on the UI thread
            // instead.
            if(path == null)
            {
                runOnUiThread(new ShowTrackTask(this, item));
                return;
            }
            final TrackInfoCallback callback = new TrackInfoListener(this, item);
            // Each path out of the worker posts exactly one task through runOnUiThread. Runtime
            // errors from setDataSource on an unreadable file end in TrackInfoFailedTask, just
            // like IOException.
            try(MediaMetadataRetriever retriever = new MediaMetadataRetriever())
            {
                retriever.setDataSource(path);
                // extractMetadata returns null for a tag the file doesn't have, so any of the
                // three values may be null.
                final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch(IOException | RuntimeException e) {
                runOnUiThread(new TrackInfoFailedTask(this));
            }
        }).start();
    }

    /** The item's cached file, or null when it isn't downloaded. */
    private String cachedPath(AudioItem item)
    {
        return cache != null && item.url != null && cache.isInCache(item.url) ? cache.getCacheFilePath(item.url) : null;
    }

    /** Loads the embedded picture of the shown item's cached file, if it has one. */
    void loadImages()
    {
        // Cleared first so a failed or pictureless read never leaves the previous item's image.
        songImage = null;
        String path = infoItem == null ? null : cachedPath(infoItem);
        if(path == null)
            return;
        try(MediaMetadataRetriever retriever = new MediaMetadataRetriever())
        {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            if(picture != null)
                songImage = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch(IOException | RuntimeException e) {
            songImage = null;
        }
    }

    /** Shows the song's picture in dialog 2, or hides its image view when there is none. */
    void updateSongImageVisibility()
    {
        if(trackInfoView == null)
            return;
        ImageView image = (ImageView) trackInfoView.findViewById(R.id.song_image);
        if(songImage != null)
            image.setImageBitmap(songImage);
        // GONE rather than INVISIBLE, so a missing picture takes no space in the dialog.
        image.setVisibility(songImage != null ? View.VISIBLE : View.GONE);
    }

    /** Plays, once, the track that the intent names. */
    void processIntent()
    {
        // Called from the service connection, from each playlist refresh and from each new intent;
        // it acts only when the cache and a track with a matching URL are both present.
        String url = getIntent().getStringExtra(EXTRA_TRACK_URL);
        if(url == null || cache == null)
            return;
        for(AudioItem item : tracks)
            if(url.equals(item.url))
            {
                // The extra is removed before playing, so a later refresh or reconnect doesn't
                // play the track again. A URL not yet in the list stays pending until the next
                // refresh.
                getIntent().removeExtra(EXTRA_TRACK_URL);
                play(item);
                return;
            }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 3 is the indeterminate wait shown while tags are read; dialog 2 is the info view.
        if(id == 3)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if(id == 2)
        {
            // The managed dialog system creates this once per id, so trackInfoView keeps that
            // single view for setInfoText and updateSongImageVisibility.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog(2), but the fields are copied in only once
        // trackInfoReady is set.
        if(id == 2 && trackInfoReady)
        {
            setInfoText(R.id.info_title, trackTitle);
            setInfoText(R.id.info_subtitle, trackSubtitle);
            setInfoText(R.id.info_artist, trackArtist);
            setInfoText(R.id.info_album, trackAlbum);
            setInfoText(R.id.info_year, trackYear);
            setInfoText(R.id.info_comment, trackComment);
            updateSongImageVisibility();
        }
    }

    private void setInfoText(int id, String text)
    {
        ((TextView) trackInfoView.findViewById(id)).setText(text);
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView subtitle;

        TrackHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            subtitle = (TextView) view.findViewById(R.id.track_subtitle);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position)
        {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.subtitle.setText(item.subtitle);
            // Listeners are set on every bind because a recycled holder still carries the previous
            // position's item.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                showActions(item);
                return true;
            });
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
