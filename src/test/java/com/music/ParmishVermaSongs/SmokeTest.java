package com.music.ParmishVermaSongs;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Audio522385 activity = Robolectric.buildActivity(Audio522385.class).setup().get();
        assertNotNull((RecyclerView) activity.findViewById(R.id.recycler));
    }
}
