/*
 * Holds process-wide state behind one lazily created instance: station settings read from
 * resources, a single MediaPlayer for the stream, one sleep CountDownTimer, and listener slots
 * that the player and timer callbacks report to. startMedia records the request and prepares a
 * fresh player asynchronously; once prepared, the player starts and the play listener fires, while
 * errors go to the error listener and completions to the cut listener. stopMedia and the timer's
 * end both release the player through forceStop and then notify the stop listener. The settings
 * fields stay null until setParentContext runs, so it must come before any stream is prepared or
 * the API address is read.
 */
package com.calteto.m7c9eca69a;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Shared state of the app: the station's settings (res/values/config.xml), the stream's player with
 * its listeners, and the sleep timer.
 */
public class ConfigSingleton {
    /**
     * Created on the first getInstance and cleared only by resetInstance on that same instance.
     */
    private static ConfigSingleton instance;

    /**
     * What the user asked for: true from startMedia until stopMedia, whether or not the stream plays yet.
     */
    public boolean isPlaying = false;

    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    private MediaPlayer mediaPlayer;

    private CountDownTimer countDownTimer;
    private long countDownEnd;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    private ConfigSingleton() {
    }

    /**
     * Synchronized so two threads asking at once cannot each create an instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * Drops the shared instance, releasing its player; the next getInstance makes a new one.
     */
    public void resetInstance() {
        // The player is released before taking the class lock. The identity check keeps a stale
        // instance from clearing a newer one that a later getInstance already created.
        forceStop();
        synchronized (ConfigSingleton.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Reads the settings from the given context's resources; calling it again simply rereads them.
     */
    public void setParentContext(Context context) {
        Resources resources = context.getResources();
        streamUrl = resources.getString(R.string.stream_url);
        apiUrl = resources.getString(R.string.api_url);
        logoImage = resources.getString(R.string.logo_image);
        live = resources.getBoolean(R.bool.live);
        artwork = resources.getString(R.string.artwork);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean getLive() {
        return live;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Reports the real player state, unlike getIsMusicPlaying: it is false while the stream is
     * still preparing and after the player is released.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void startMedia() {
        // Set before preparing so callbacks from the new player see the request as active; a
        // completion then reaches the cut listener.
        isPlaying = true;
        prepareMedia();
    }

    /**
     * Prepares the same stream again in a new player, as after a cut.
     */
    public void reconnectMedia() {
        // Leaves isPlaying untouched, so the value set by startMedia still holds.
        prepareMedia();
    }

    public void stopMedia() {
        // The stop listener runs after the player is gone, so it already sees isPlaying false.
        forceStop();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Leaves no player and isPlaying false, whatever state the player was in; release stops it.
     */
    public synchronized void forceStop() {
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Synchronized with forceStop and getMediaPlayerPlaying, so a release or query on another
     * thread cannot run in the middle of the swap.
     */
    private synchronized void prepareMedia() {
        if (mediaPlayer != null) {
            // The previous player is released before a new one is made, so at most one stream
            // connection is held at a time.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                // Returning true marks the error as handled, which on Android keeps the player
                // from also calling the completion listener.
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A stream that ends while playback is still requested counts as a cut; after
                // forceStop the flag is false and nothing is reported.
                if (isPlaying && onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });

        try {
            mediaPlayer.setDataSource(streamUrl);
            // prepareAsync returns at once; onPrepared or onError follows later through the
            // listeners set above.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    private void connectionError() {
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /**
     * Starts the sleep timer; at its end playback stops as Pause stops it.
     */
    public void setCountDownTimer(long millis, Context context) {
        cancelCountDownTimer();
        // The end is kept on the elapsed-realtime clock, which does not jump when the wall clock
        // changes, so the time left can be computed without the timer's ticks.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks each second but does nothing on a tick; only onFinish matters. For example, 30
        // minutes is millis 1800000.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before stopping, so getCountDownTimer reports no timer while the stop
                // listener runs.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // Clamped at zero: after the end, or before any timer was set (end 0), it returns 0 rather
        // than a negative number.
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
