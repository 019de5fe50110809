package com.music.ParmishVermaSongs;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds on the main thread while running is set
 */
class TitleBlinker {
    final Handler handler = new Handler();
    final int interval = 500;
    boolean running;
    final Runnable runnable;

    TitleBlinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
