package com.mivorio.dev455392.app612198;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its statistics page, /7.html, whose body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title
 * (the title may itself hold commas).
 */
class StreamInfoTask extends TrackInfoTask<String, TrackData> {
    /** The stream's URL gives no statistics address. */
    static final int ERROR_BAD_URL = -1;
    /** The server could not be reached or stopped answering. */
    static final int ERROR_NO_ANSWER = -2;
    /** The answer isn't a statistics page. */
    static final int ERROR_NOT_STATISTICS = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** A statistics page is a few hundred bytes; a server that answers with audio is not read on. */
    private static final int MAX_PAGE_LENGTH = 8192;

    /** Receives the result on the main thread. */
    interface ResultListener {
        /** @param trackData the statistics, or TrackData.empty() after an error */
        void onResult(TrackData trackData);

        /**
         * Comes before onResult when the lookup failed.
         *
         * @param url the stream URL the lookup was given
         * @param errorCode one of the ERROR_ codes, or the HTTP status of an answer other than 200
         */
        void onError(String url, int errorCode);
    }

    private final ResultListener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server gives the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = status;
                return TrackData.empty();
            }
            Matcher body = BODY.matcher(read(connection.getInputStream()));
            String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
            if (fields.length < 7) {
                errorCode = ERROR_NOT_STATISTICS;
                return TrackData.empty();
            }
            return new TrackData(fields[6], Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[0]), Integer.parseInt(fields[4]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[5]));
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_STATISTICS;
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return TrackData.empty();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while (page.size() < MAX_PAGE_LENGTH && (count = in.read(buffer)) != -1) {
            page.write(buffer, 0, count);
        }
        return page.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onResult(trackData);
    }
}
