package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * SHELL: to be filled in.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
