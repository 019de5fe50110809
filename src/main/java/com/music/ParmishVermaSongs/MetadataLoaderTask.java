package com.music.ParmishVermaSongs;

import android.os.AsyncTask;

/**
 * Loads a track's metadata in the background and hands it to its callback
 */
public abstract class MetadataLoaderTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Callback {
        void onLoadMetadataComplete(TrackMetadata metadata);

        void onLoadMetadataFailed(TrackMetadata metadata);
    }

    private final Callback callback;

    protected MetadataLoaderTask(Callback callback) {
        this.callback = callback;
    }

    /** A null result means the load failed */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            callback.onLoadMetadataComplete(metadata);
        } else {
            callback.onLoadMetadataFailed(TrackMetadata.empty());
        }
    }
}
