package com.mivorio.dev455392.app612198;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting the bytes read so far every chunk and once at the
 * end. A cancelled or failed download leaves no partial file behind.
 */
public class Downloader {

    public interface DownloadListener2 {
        int getChunkSize();

        /** @return true when the download is to stop. */
        boolean reportProgress(long readBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * @return true when the file is complete, false when the listener cancelled it.
     * @throws IOException on a failed request, a response of an unacceptable MIME type, or a
     *         failed read or write.
     */
    public static boolean download(String fromUri, File target, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes, DownloadListener2 listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLength());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long readBytes = 0;
                long reportAt = listener.getChunkSize();
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    readBytes += count;
                    if (readBytes >= reportAt) {
                        reportAt += listener.getChunkSize();
                        cancelled = listener.reportProgress(readBytes);
                    }
                }
                complete = !cancelled && !listener.reportProgress(readBytes);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
        return complete;
    }
}
