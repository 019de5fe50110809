package com.music.ParmishVermaSongs;

import android.content.res.AssetFileDescriptor;

/**
 * SHELL (issue 7)
 */
public class AssetMetadataLoader extends MetadataLoaderTask<AssetFileDescriptor> {
    public AssetMetadataLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
