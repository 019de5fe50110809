package com.music.ParmishVermaSongs;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    @Test
    public void launcherStartsTheScreenWithItsSongsList() throws Exception {
        try (AppHost host = AppHost.install()) {
            RecyclerView list = host.launch().get().findViewById(R.id.recycler);
            assertNotNull(list.getAdapter());
        }
    }
}
