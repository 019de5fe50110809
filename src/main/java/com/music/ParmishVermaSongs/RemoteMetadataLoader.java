package com.music.ParmishVermaSongs;

/**
 * SHELL (issue 7)
 */
public class RemoteMetadataLoader extends MetadataLoaderTask<String> {
    public RemoteMetadataLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        return null;
    }
}
