package com.calteto.m7c9eca69a;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part, for the tests and AppRun: opens MainActivity as the launcher does, carries out the
 * service and activity starts that the app asks for (Robolectric only records them), and lets the
 * platform player play the settings' stream address.
 */
class Device {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the same settings address that the app streams, so the platform player recognises
     * it.
     */
    final DataSource stream = DataSource.toDataSource(app.getString(R.string.stream_url));
    ActivityController<MainActivity> activity;
    ServiceController<PlayerService> service;
    volatile ShadowMediaPlayer player;
    volatile int playersCreated;
    final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private int startId;

    Device() {
        // Clears any player and state left behind by an earlier test in the same process.
        ConfigSingleton.getInstance().resetInstance();
        // Records every update and audio broadcast, in order, for the tests to check.
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_UPDATE);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // A day-long stream that takes 1000 ms to prepare, so one pass(1) after Play gets it
        // playing, as playButtonFollowsPlayback expects.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 1000));
        // Always the newest player, so cut and error reach the one in use after a reconnect;
        // playersCreated counts reconnects.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = shadow;
            playersCreated++;
        });
    }

    MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup runs create, start and resume, as a launch does.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        settle();
        return activity.get();
    }

    /** Runs the main looper's due tasks and carries out the starts that the app asked for, until none is left. */
    void settle() {
        ShadowApplication recorded = shadowOf(app);
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = recorded.getNextStartedService();
            if (intent != null) {
                // One service object serves every start until it stops itself, and each start gets
                // the next start id.
                if (service == null) {
                    service = Robolectric.buildService(PlayerService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
                // A service that stopped itself is destroyed, and the next start builds a new one.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            }
            Intent opened = recorded.getNextStartedActivity();
            if (opened != null) {
                open(opened);
            }
            // A service start can ask for an activity and an activity for a start, so the loop
            // ends only after a round records neither.
            more = intent != null || opened != null;
        }
    }

    private void open(Intent intent) {
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only an intent that asks for a new, cleared task replaces the activity; any other intent
        // reaches the existing one through onNewIntent.
        if (activity != null && (intent.getFlags() & newTask) != newTask) {
            activity.newIntent(intent);
            return;
        }
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Sends the action to PlayerService, as the app's buttons and the notification do. */
    void send(String action) {
        app.startService(new Intent(app, PlayerService.class).setAction(action));
        settle();
    }

    /** Lets the given seconds pass a second at a time; the app's own looper threads run their due posts. */
    void pass(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // One second at a time, so timers that fall due within the span fire in their order,
            // each followed by a settle.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Threads that have ended are skipped; a looper that quit after this check throws,
                // and that is ignored.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quit) {
                        // The thread's looper has quit and the thread is ending.
                    }
                }
            }
            settle();
        }
    }

    /**
     * Waits for what the app's other threads do, letting up to fifty seconds pass: a thread that the app
     * starts counts its delays from when it gets to run.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 50 rounds of 100 ms real time and one second of looper time: about 5 s of real
        // time and 50 s of app time.
        for (int i = 0; !condition.call(); i++) {
            if (i == 50) {
                fail("timed out");
            }
            Thread.sleep(100);
            pass(1);
        }
    }

    /** The colour of the image that the station serves at url (its images are one solid colour). */
    static int servedPixel(String url) throws IOException {
        try (InputStream served = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(served).getPixel(0, 0);
        }
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 1337, or null if there is none.
        return shadowOf(manager).getNotification(1337);
    }

    String info() {
        Notification notification = notification();
        // Null when there is no notification; missing info text becomes the string "null".
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            titles.append(titles.length() == 0 ? "" : ", ").append(action.title);
        }
        return titles.toString();
    }
}
