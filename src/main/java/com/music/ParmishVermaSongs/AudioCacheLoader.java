package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * SHELL: to be filled in.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
