/*
 * Builds the status page URL from a stream URL, fetches it over HTTP with a timeout, and turns its
 * body into a TrackInfo. load, overriding TrackInfoTask's hook, ties the steps together: read
 * collects the whole response as UTF-8 text, parse finds the body and splits it, and number
 * converts each count. Every failure, from a non-200 answer to a field that is not a number,
 * leaves load as an exception.
 */
package com.valtavel.ssalmy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its Shoutcast server: the page 7.html at the stream's base
 * (scheme, host and port), whose body is "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title". The result is a TrackInfo; a page that is not
 * there or does not read that way is a failure.
 */
class MetadataFetchTask extends TrackInfoTask<String> {

    /** What the screens' *StreamStatusCallback classes hear from a status fetch. */
    interface Callback {
        void onTrackInfo(TrackInfo info);

        void onStatus(String html, int status);
    }

    MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    Object load(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // The server answers with the audio itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and each read wait at most 15 seconds before throwing a timeout.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + page);
            }
            return parse(read(connection.getInputStream()));
        } finally {
            // Runs on success and on failure, so the connection is always released.
            connection.disconnect();
        }
    }

    /** Example: "<body>3,1,10,100,2,128,Song, Part 2</body>" gives song title "Song, Part 2". */
    private static TrackInfo parse(String html) throws IOException {
        // The tags are found in a lower-cased copy so that <BODY> also matches, while the fields
        // are cut from the original text so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            throw new IOException("No status in the page");
        }
        // The song title is last and may hold commas of its own.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Status has " + fields.length + " fields");
        }
        return new TrackInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
    }

    private static int number(String field) {
        // Surrounding spaces are allowed. A count that is not a number throws
        // NumberFormatException, which also leaves load as an exception.
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
