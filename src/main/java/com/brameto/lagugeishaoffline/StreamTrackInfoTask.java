package com.brameto.lagugeishaoffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html page of a SHOUTcast stream's server: scheme, host and port of the stream URL,
 * path /7.html. Its body is one line, "current listeners,status,peak,max,unique listeners,
 * bitrate,song title", where the title may itself hold commas. On failure the listener gets
 * onError(url, code) and then onResult(ShoutcastInfo.empty()), so the progress dialog always
 * closes.
 */
class StreamTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The server could not be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered with something other than a 7.html page. */
    static final int ERROR_NOT_7_HTML = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_BYTES = 8192;

    interface Listener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    StreamTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            URL streamUrl = new URL(url);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            page = read(pageUrl);
        } catch (IOException | RuntimeException e) {
            // a bad URL, a scheme other than http(s), a refused connection or a timeout
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        ShoutcastInfo info = (page != null) ? parse(page) : null;
        if (info == null) {
            errorCode = ERROR_NOT_7_HTML;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }

    /** The body of the page, at most MAX_BYTES of it; null when the server refuses it. */
    private static String read(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast serves the stream itself, not the page, to clients it takes for players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (out.size() < MAX_BYTES
                    && (count = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Null unless the text, stripped of tags, is the seven-field line. */
    private static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo(Html.fromHtml(fields[6]).toString().trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
