package com.music.ParmishVermaSongs;

/**
 * SHELL (issue 7)
 */
public class MetadataLoader extends MetadataLoaderTask<String> {
    public MetadataLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        return null;
    }
}
