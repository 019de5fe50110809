package com.music.ParmishVermaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @BeforeClass
    public static void startHosts() throws Exception {
        standin.StandInHost.start(new File("stubs"));
    }

    @Test
    public void statusLine() {
        TrackMetadata m = MetadataLoader.parseStatus("<html><body>3,1,5,32,2,128,Song, Part 2 &amp; 3</body></html>");
        assertEquals("3 1 5 32 2 128 Song, Part 2 & 3", m.currentListeners + " " + m.status + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());
        assertNull(MetadataLoader.parseStatus("<html><body>3,1,5,32,2,128</body></html>"));
        assertNull(MetadataLoader.parseStatus("<html><body>3,1,5,32,2,high,Song</body></html>"));
    }

    @Test
    public void filesWithoutMetadataOrUnreadableFail() {
        String url = "http://songs.example.com/untagged.wav";
        assertNull(new RemoteMetadataLoader(null).doInBackground(url));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());
        assertNull(new RemoteMetadataLoader(null).doInBackground(url));
    }
}
