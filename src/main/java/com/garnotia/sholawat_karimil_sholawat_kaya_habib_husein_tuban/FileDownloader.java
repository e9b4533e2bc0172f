/*
 * Downloads one URL to one file path per queued request on the IntentService worker thread, and
 * announces each stage by local broadcast. onStartCommand runs before the request is queued and
 * records cancel requests in the shared concurrent set. The worker checks that set before
 * connecting and after every buffer read in download. Bytes go to a sibling ".part" file, which is
 * renamed onto the target only after a complete read that was not cancelled, so the target path
 * holds either its earlier file or a finished one.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH one request at a time, reporting DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast with the request's extras. A CANCEL
 * action stops the running or queued download of its URL, and no partial file is left.
 */
public class FileDownloader extends IntentService
{
    /**
     * Shared prefix for the action, broadcast and extra names. The extras OVERWRITE,
     * ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, PROGRESS_BYTES and TOTAL_BYTES are built inline from
     * it, so senders must use exactly the same strings.
     */
    private static final String PREFIX = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this plus a stage name; for example, a finished download sends
     * BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * With full 8192-byte reads of a 200,000-byte body, PROGRESS fires when done reaches 65,536,
     * 131,072 and 196,608: three broadcasts.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /** URLs whose download is to stop; set on the main thread, read on the worker thread */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Marked here, at once, so the running download sees it; the queued CANCEL clears it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null)
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        // Cancel intents still go to super, so they are queued and reach onHandleIntent after any
        // download queued before them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is dropped with no broadcast.
        if(intent == null)
            return;
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if(ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled.remove(from);
            return;
        }
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // Without both paths, ERROR is sent before any file or network work.
        if(from == null || to == null)
        {
            broadcast("ERROR", intent, "Nothing to download");
            return;
        }
        // Consumes a cancel that arrived while this request was still queued, so no connection is
        // opened.
        if(cancelled.remove(from))
        {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File file = new File(to);
        // An existing target counts as done unless OVERWRITE is true, and no request is made.
        if(file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
        {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        // For example, "/music/a.mp3" downloads into "/music/a.mp3.part".
        File part = new File(to + ".part");
        try {
            if(download(intent, from, part))
            {
                // File.renameTo is not guaranteed to replace an existing file, so the old one is
                // removed first. A failed rename becomes an IOException and ERROR.
                if(file.exists())
                    file.delete();
                if(!part.renameTo(file))
                    throw new IOException("Unable to write " + to);
                broadcast("DOWNLOADED", intent, null);
            }
            else
            {
                part.delete();
                // Clears the mark so the URL can be downloaded again later.
                cancelled.remove(from);
                broadcast("CANCELLED", intent, null);
            }
        } catch(IOException e) {
            // Every IOException, including HTTP 4xx/5xx, a refused type, network failures and a
            // failed rename, removes the partial file. When there is no message, toString is used
            // instead.
            part.delete();
            broadcast("ERROR", intent, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Returns false when cancelled. */
    private boolean download(Intent intent, String from, File part) throws IOException
    {
        // openConnection does not connect, so the Accept header can still be set here, before
        // getResponseCode connects.
        URLConnection connection = new URL(from).openConnection();
        String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
        if(accept != null)
            connection.setRequestProperty("Accept", accept);
        try {
            if(connection instanceof HttpURLConnection)
            {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Failing before the output stream opens means no ".part" file is created for an
                // error status.
                if(code >= 400)
                    throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Drops parameters and lowercases, so "text/html; charset=utf-8" is matched as
            // "text/html". The refused list must hold bare lowercase types.
            if(type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + " for " + from);
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            File dir = part.getParentFile();
            if(dir != null)
                dir.mkdirs();
            // FileOutputStream truncates any leftover ".part" file from an earlier attempt.
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for(int n; (n = in.read(buffer)) > 0; )
                {
                    // Checked after a read but before the write, so the chunk just read is
                    // dropped. Returning here still closes both streams and runs the finally
                    // block.
                    if(cancelled.contains(from))
                        return false;
                    out.write(buffer, 0, n);
                    done += n;
                    if(done - reported >= PROGRESS_STEP_BYTES)
                    {
                        reported = done;
                        Intent progress = new Intent().putExtras(intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        send(progress, "PROGRESS");
                    }
                }
            }
            // A cancel that arrives after the last read still counts, so the caller discards the
            // complete ".part" file.
            return !cancelled.contains(from);
        } finally {
            if(connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    private void broadcast(String what, Intent request, String errorMessage)
    {
        // A fresh intent carries copies of the request's extras. The error text is added only for
        // ERROR.
        Intent intent = new Intent().putExtras(request);
        if(errorMessage != null)
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        send(intent, what);
    }

    private void send(Intent intent, String what)
    {
        // LocalBroadcastManager delivers only inside this process, to receivers whose filter names
        // this action.
        intent.setAction(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
