/*
 * Downloads files in an IntentService: start intents queue on one worker thread and run one after
 * another in onHandleIntent. Meanwhile onStartCommand runs on the main thread and can flag the
 * running download as cancelled. The two volatile fields are the only state those threads share.
 * Each request opens an HTTP connection, checks the status and media type, streams the body to the
 * target file and reports the outcome by broadcast, removing the partial file on cancel or error.
 */
package com.valtavel.ssalmy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request after the other, sending the
 * ACCEPT_HEADER as the Accept header. An answer whose Content-Type is in UNACCEPTABLE_MIME_TYPES
 * is refused. Broadcasts DOWNLOADING once the answer is accepted, then DOWNLOADED (with AUTOPLAY),
 * CANCELLED or ERROR (with ERROR_MESSAGE); on CANCELLED and ERROR no file is left at TO_PATH.
 * The CANCEL action stops the download of its FROM_URI when that download is running.
 */
public class FileDownloader extends IntentService {
    /** The URI being downloaded, or null. */
    private volatile String currentUri;
    /** Set by CANCEL for {@link #currentUri}. */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null && "com.valtavel.ssalmy.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("com.valtavel.ssalmy.extra.FROM_URI");
            // Only the download running now can be cancelled; a CANCEL for a queued or unknown URI
            // is ignored, and the queued download still runs.
            if(fromUri != null && fromUri.equals(currentUri))
                cancelRequested = true;
        }
        // The CANCEL intent is queued as well (onHandleIntent skips it), so the service still stops
        // after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent == null || "com.valtavel.ssalmy.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra("com.valtavel.ssalmy.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.valtavel.ssalmy.extra.TO_PATH");
        final boolean autoPlay = intent.getBooleanExtra("com.valtavel.ssalmy.extra.AUTOPLAY", false);
        // A missing or empty URI or path is reported as ERROR without touching the network.
        if(fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendBroadcast(broadcast("com.valtavel.ssalmy.FileDownloader.broadcast.ERROR", fromUri, toPath)
                .putExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE", "Nothing to download"));
            return;
        }
        // Reset first so a CANCEL left over from an earlier download does not stop this one.
        cancelRequested = false;
        currentUri = fromUri;
        final File toFile = new File(toPath);
        // Only a file this download began to write is removed on failure.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Allows 15 s to connect and 30 s per read; a stalled read ends in an IOException
            // handled below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.valtavel.ssalmy.extra.ACCEPT_HEADER");
            if(accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            final int responseCode = connection.getResponseCode();
            // Anything but 200 is an error, including other 2xx codes such as 206.
            if(responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            final String mimeType = mimeTypeOf(connection.getContentType());
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.valtavel.ssalmy.extra.UNACCEPTABLE_MIME_TYPES");
            if(refused != null) {
                for(String type : refused) {
                    // Both sides are reduced the same way, so a refused "audio/x-mpegurl" also
                    // matches a reply of "Audio/X-MPEGURL; charset=utf-8".
                    if(type != null && mimeType.equals(mimeTypeOf(type)))
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            sendBroadcast(broadcast("com.valtavel.ssalmy.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath));
            final InputStream in = connection.getInputStream();
            // Set before the file is opened, because opening it already creates or truncates it.
            writing = true;
            final OutputStream out = new FileOutputStream(toFile);
            try {
                final byte[] buffer = new byte[16384];
                int count;
                // Cancellation is checked between reads, so it takes effect once the current read
                // returns; each write is at most 16384 bytes.
                while(!cancelRequested && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }
            if(cancelRequested) {
                toFile.delete();
                sendBroadcast(broadcast("com.valtavel.ssalmy.FileDownloader.broadcast.CANCELLED", fromUri, toPath));
            } else {
                sendBroadcast(broadcast("com.valtavel.ssalmy.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath)
                    .putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", autoPlay));
            }
        } catch(IOException | RuntimeException e) {
            // Catching RuntimeException as well turns, for example, a non-HTTP URL whose
            // connection cannot be cast to HttpURLConnection into an ERROR broadcast.
            if(writing)
                toFile.delete();
            // Falls back to the exception's class and text when it has no message.
            final String message = e.getMessage() != null ? e.getMessage() : e.toString();
            sendBroadcast(broadcast("com.valtavel.ssalmy.FileDownloader.broadcast.ERROR", fromUri, toPath)
                .putExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE", message));
        } finally {
            if(connection != null)
                connection.disconnect();
            // Cleared in every outcome, so a late CANCEL for this URI finds nothing to stop.
            currentUri = null;
        }
    }

    /** @return the media type of a Content-Type value, lower case, without its parameters. */
    private static String mimeTypeOf(final String contentType) {
        // For example, "Audio/MPEG; charset=x" gives "audio/mpeg". A null type gives "", so a
        // reply without a Content-Type is refused only when a refused entry also reduces to "".
        if(contentType == null)
            return "";
        final int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
    }

    /** @return a broadcast for this app only, in category DEFAULT, with FROM_URI and TO_PATH. */
    private Intent broadcast(final String action, final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.valtavel.ssalmy.extra.TO_PATH", toPath);
        return broadcastIntent;
    }
}
