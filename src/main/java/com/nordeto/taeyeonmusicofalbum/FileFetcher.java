/*
 * Copies a uri's response into a file through URLConnection, checking the Content-Type first and
 * then giving the listener the total size and progress at regular byte steps. The listener can
 * stop the copy at any step or at the end, and any stop or exception deletes the file.
 */
package com.nordeto.taeyeonmusicofalbum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads a uri to a file through URLConnection, reporting progress to a FetchListener.
 */
final class FileFetcher {
    interface FetchListener {
        /** How many bytes go between two onProgress calls. */
        int getProgressStepBytes();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download should stop. */
        boolean onProgress(long downloadedBytes);
    }

    private FileFetcher() {
    }

    /**
     * A response whose Content-Type is in unacceptableMimeTypes is refused. A download that stops
     * early, at the listener's word or on an error, leaves no partial file.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try (InputStream in = connection.getInputStream()) {
            String contentType = connection.getContentType();
            // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg"; a missing header is compared as "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
            }
            // getContentLengthLong returns -1 when the length is unknown, and the listener gets
            // that value unchanged.
            listener.setTotalBytes(connection.getContentLengthLong());
            long step = listener.getProgressStepBytes();
            boolean complete = false;
            try (OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long nextProgress = step;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // With a step of 100000 and full 8192-byte reads, the first call comes at
                    // 106496 bytes; nextProgress moves one step per call, so after a large read
                    // several calls follow one after another. A step of 0 or less calls the
                    // listener after every read.
                    if (downloaded >= nextProgress) {
                        nextProgress += step;
                        stopped = listener.onProgress(downloaded);
                    }
                }
                // A final call always reports the total, so the listener can still reject a
                // finished download; the file is kept only when no call asked to stop.
                complete = !stopped && !listener.onProgress(downloaded);
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        }
    }
}
