package com.music.ParmishVermaSongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Loads the metadata held in a file bundled in the app's assets
 */
public class AssetMetadataLoader extends MetadataLoaderTask<AssetFileDescriptor> {
    public AssetMetadataLoader(Callback callback) {
        super(callback);
    }

    /**
     * @param files - the opened asset
     * @return - the file's metadata, or null when it has none or cannot be read
     */
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    /**
     * The retriever's title (as the stream title) and bitrate, or null when the file holds neither
     * @param retriever - a retriever with its data source set
     * @return - the metadata, or null
     */
    static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata(title);
        if (bitrate != null) {
            // bits per second, shown in kbps
            metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return metadata;
    }

    /**
     * Frees the retriever's native resources; release() throws IOException from API 29
     * @param retriever - the retriever
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // released or never set
        }
    }
}
