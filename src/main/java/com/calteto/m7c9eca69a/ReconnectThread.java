package com.calteto.m7c9eca69a;

import android.os.Handler;
import android.os.Looper;

/**
 * Polls every 5 seconds after an audio cut: up to five reconnect attempts, then it forces a stop.
 */
public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;

    }

    public void run() {
        Looper.prepare();

        // Single-element array, since the anonymous Runnable needs an effectively final reference
        // it can change.
        final int[] timesTried = {0};
        final Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                // Runs on the tick after the fifth attempt, about 30 seconds after start, if still
                // not playing.
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                    // No player made on this thread is left, so its looper can end.
                    Looper.myLooper().quit();
                }

                // isInterrupted is this thread's flag, set above, so once playback resumes or
                // gives up, nothing more is scheduled. Once playback resumes the looper stays, as
                // the new player's events come through it.
                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();

                    h.postDelayed(this, 5000);
                }
            }
        }, 5000);

        Looper.loop();
    }
}
