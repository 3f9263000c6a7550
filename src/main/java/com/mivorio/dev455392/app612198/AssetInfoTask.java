/*
 * Reads the metadata tags of one asset file with MediaMetadataRetriever and passes the result to
 * the callback given at construction, or null when the file can't be read.
 */
package com.mivorio.dev455392.app612198;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file, then closes its descriptor. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's span, since an asset's
            // descriptor can point into a larger packed file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file can't be read.
            return null;
        } finally {
            // Runs after success and failure alike, so the retriever goes to release and the
            // descriptor is closed on every call; a failed close is only logged.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
