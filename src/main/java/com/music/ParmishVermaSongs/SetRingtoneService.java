package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * SHELL: to be filled in.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
