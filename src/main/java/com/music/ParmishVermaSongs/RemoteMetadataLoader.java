package com.music.ParmishVermaSongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Loads the metadata held in a song file at a URL
 */
public class RemoteMetadataLoader extends MetadataLoaderTask<String> {
    public RemoteMetadataLoader(Callback callback) {
        super(callback);
    }

    /**
     * @param urls - the song's URL
     * @return - the file's metadata, or null when it has none or cannot be read
     */
    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network source needs the variant with request headers
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataLoader.readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetMetadataLoader.release(retriever);
        }
    }
}
