package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * SHELL: to be filled in.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
