/*
 * Checks MainActivity together with the player service on Robolectric, through a Device that
 * carries out the service and activity starts the app asks for. Each test launches the app as the
 * launcher does. It then acts through the screen's buttons, the notification's actions, service
 * intents or the service's task removal. It checks the shown fragment, the button label, the
 * notification and the shared ConfigSingleton. Time is advanced with pass so that the player's
 * one-second prepare can finish.
 */
package com.calteto.m7c9eca69a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built for each test instance, and JUnit makes a new instance per test, so each test starts
     * with a reset ConfigSingleton.
     */
    private final Device device = new Device();

    private Fragment shown() {
        return device.activity.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void tapAction(int index) throws PendingIntent.CanceledException {
        // Actions are indexed in the order the notification lists them: 0 Alarm, 1 Play, 2 Song
        // History, as the launch test asserts.
        device.notification().actions[index].actionIntent.send();
        device.settle();
    }

    @Test
    public void launchShowsHistoryAndStoppedNotification() {
        device.launch();

        assertTrue(shown() instanceof SongHistoryContentFragment);
        assertEquals("Stopped", device.info());
        assertEquals("Alarm, Play, Song History", device.actions());
    }

    @Test
    public void notificationActionsOpenSleepTimerAndHistory() throws PendingIntent.CanceledException {
        device.launch();
        tapAction(0);
        assertTrue(shown() instanceof SleepFragment);

        tapAction(2);
        assertTrue(shown() instanceof SongHistoryContentFragment);
    }

    @Test
    public void playButtonFollowsPlayback() throws InterruptedException {
        Button play = (Button) device.launch().findViewById(R.id.playBtn);
        play.performClick();
        device.settle();
        // Right after the tap only the buffering broadcast has arrived. The prepare takes the one
        // second set in Device, so pass(1) brings the label to Pause.
        assertEquals("Buffering...", play.getText().toString());

        device.pass(1);
        assertEquals("Pause", play.getText().toString());

        play.performClick();
        device.settle();
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void quitStopsPlaybackAndService() throws InterruptedException {
        device.launch();
        device.send(PlayerService.INTENT_PLAY);
        device.pass(1);
        device.send(PlayerService.INTENT_QUIT);

        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNull(device.notification());
        assertNull(device.service);
        // Checks that the notification stays absent through six more seconds, so nothing scheduled
        // earlier posts it again.
        device.pass(6);
        assertNull(device.notification());
    }

    @Test
    public void taskRemovalUnregistersReceiversAndResetsConfig() throws InterruptedException {
        device.launch();
        device.send(PlayerService.INTENT_PLAY);
        device.pass(1);
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly, as when the app is swiped away from recent tasks.
        device.service.get().onTaskRemoved(new Intent());

        assertFalse(config.getIsMusicPlaying());
        assertNull(device.notification());

        assertFalse(shadowOf(device.app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // A different instance shows that resetInstance ran, since getInstance had to make a new
        // one.
        assertNotSame(config, ConfigSingleton.getInstance());
    }
}
