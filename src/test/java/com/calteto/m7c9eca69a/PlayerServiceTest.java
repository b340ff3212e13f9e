/*
 * Robolectric tests that drive the playback service through a simulated device and check the
 * notification, broadcasts, shared config flags and media session state that result. Tests that
 * need metadata start a local station on port 8765 with a one-hour track length, so the current
 * track does not change mid-test, and the `@After` hook shuts it down. Other tests run with no
 * station at all, or they inject player errors, stream exceptions, phone-state broadcasts and
 * connectivity broadcasts to exercise the stop and retry paths.
 */
package com.calteto.m7c9eca69a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.media.session.PlaybackState;
import android.support.v4.media.session.MediaSessionCompat;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Device device = new Device();
    private final ConfigSingleton config = ConfigSingleton.getInstance();
    private HttpServer station;

    /**
     * Every station is bound to the same fixed port, so it must be stopped before the next test
     * can bind it; the field stays null in tests that never start one.
     */
    @After
    public void stopStation() {
        if (station != null) {
            station.stop(0);
        }
    }

    /**
     * Shared setup that launches the app, asks the service to play, and lets one tick pass so
     * buffering has finished before the test continues.
     */
    private void play() throws InterruptedException {
        device.launch();
        device.send(PlayerService.INTENT_PLAY);
        device.pass(1);
    }

    /**
     * Reads the service's private `mSession` field by reflection because the session is not
     * exposed; renaming that field breaks every test that calls this.
     */
    private int sessionState() throws ReflectiveOperationException {
        Field session = PlayerService.class.getDeclaredField("mSession");
        session.setAccessible(true);
        return ((MediaSessionCompat) session.get(device.service.get())).getController().getPlaybackState().getState();
    }

    /**
     * `String.valueOf` turns a missing extra into the text "null", so a later comparison fails
     * instead of throwing.
     */
    private String text(String key) {
        return String.valueOf(device.notification().extras.getCharSequence(key));
    }

    @Test
    public void playBuffersThenShowsNowPlaying() throws Exception {
        device.launch();
        device.send(PlayerService.INTENT_PLAY);

        // Right after the play intent and before any time passes, buffering must be the first
        // state shown and the first broadcast sent.
        assertEquals("Buffering...", device.info());
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, device.broadcasts.get(0));

        device.pass(1);

        assertEquals("Now Playing", device.info());
        assertEquals("Alarm, Pause, Song History", device.actions());
        assertTrue(device.broadcasts.contains(PlayerService.BROADCAST_AUDIO_PLAY));
        assertTrue(config.getMediaPlayerPlaying());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());
    }

    @Test
    public void pauseStopsPlayback() throws Exception {
        play();
        device.send(PlayerService.INTENT_PAUSE);

        assertEquals("Stopped", device.info());
        assertEquals("Alarm, Play, Song History", device.actions());
        assertTrue(device.broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
        assertFalse(config.getMediaPlayerPlaying());
        assertEquals(PlaybackState.STATE_STOPPED, sessionState());

        // Playing again after a pause must put the service back in the foreground, not leave it
        // stopped there.
        device.send(PlayerService.INTENT_PLAY);
        device.pass(1);
        assertFalse(shadowOf(device.service.get()).isForegroundStopped());
    }

    /**
     * Returns 0 while there is no large icon, so a `waitFor` on this value keeps polling until an
     * icon is loaded.
     */
    private int iconPixel() {
        Icon icon = device.notification().getLargeIcon();
        Bitmap bitmap = icon == null ? null : ((BitmapDrawable) icon.loadDrawable(device.app)).getBitmap();
        return bitmap == null ? 0 : bitmap.getPixel(0, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stoppedNotificationShowsStationLogo() throws Exception {
        station = StationServer.start(8765, Arrays.asList("A - B"), 3600);
        device.launch();
        // The expected colour is computed from the logo image that the config names, so the test
        // follows whatever address the config holds.
        int logo = Device.servedPixel(config.getLogoImage());
        device.pass(5);
        device.waitFor(() -> iconPixel() == logo);

        // Nothing is playing, so the notification title stays empty even though the station is up.
        assertEquals("", text(Notification.EXTRA_TITLE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nowPlayingSplitsArtistAndTitle() throws Exception {
        // The list must be mutable: the server reads it on each request, so the `set` call below
        // changes what the station reports.
        List<String> playlist = new ArrayList<>(Arrays.asList("A - B - C"));
        station = StationServer.start(8765, playlist, 3600);
        play();
        device.pass(5);
        // From "A - B - C" the app is expected to show "A" as the text and "B" as the title.
        device.waitFor(() -> "B".equals(text(Notification.EXTRA_TITLE)));

        assertEquals("A", text(Notification.EXTRA_TEXT));
        assertTrue(device.broadcasts.contains(PlayerService.BROADCAST_UPDATE));
        // A single-track playlist always has index 0 as its current track, so its artwork is
        // served at `/artwork/0.png`.
        assertEquals(Device.servedPixel("http://localhost:8765/artwork/0.png"), iconPixel());

        playlist.set(0, "Untitled");
        device.pass(5);
        device.waitFor(() -> "Untitled".equals(text(Notification.EXTRA_TITLE)));

        // A name with no dash separator gives an empty artist line.
        assertEquals("", text(Notification.EXTRA_TEXT));
    }

    @Test
    public void stationDownKeepsNotification() throws Exception {
        play();
        // No station is started here, so metadata requests fail; playback must continue with no
        // title, no update broadcast and an empty history list.
        device.pass(5);

        assertEquals("Now Playing", device.info());
        assertEquals("", text(Notification.EXTRA_TITLE));
        assertFalse(device.broadcasts.contains(PlayerService.BROADCAST_UPDATE));
        assertEquals(0, ((ListView) device.activity.get().findViewById(R.id.lvMain)).getAdapter().getCount());
    }

    @Test
    public void connectionErrorBringsBackPlay() throws InterruptedException {
        play();
        // Simulates a player error from the connection; afterwards Play is offered again and the
        // service leaves the foreground.
        device.player.invokeErrorListener(1, -1004);

        assertEquals("Alarm, Play, Song History", device.actions());
        assertTrue(shadowOf(device.service.get()).isForegroundStopped());
    }

    @Test
    public void streamCutGivesUpAfterFiveTries() throws Exception {
        play();
        // From now on, preparing the stream throws, so every reconnect attempt fails.
        ShadowMediaPlayer.addException(device.stream, new IOException("stream down"));
        // Clearing the list makes index 0 the first broadcast after the cut, and the player count
        // is taken as a baseline to count retries.
        device.broadcasts.clear();
        int players = device.playersCreated;
        device.player.invokeCompletionListener();
        device.settle();

        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, device.broadcasts.get(0));
        device.pass(25);
        // After 25 seconds the service still counts as playing, because it is still retrying.
        assertTrue(config.getIsMusicPlaying());

        device.waitFor(() -> !config.getIsMusicPlaying());
        // Exactly five new players are created before the service gives up.
        assertEquals(5, device.playersCreated - players);
        assertEquals("Alarm, Play, Song History", device.actions());
    }

    @Test
    public void streamCutStopsTryingOncePlaying() throws Exception {
        play();
        ShadowMediaPlayer cut = device.player;
        cut.invokeCompletionListener();
        device.waitFor(() -> device.player != cut && config.getMediaPlayerPlaying());
        ShadowMediaPlayer reconnected = device.player;

        // Once a reconnect succeeds, 30 more seconds must go by without another player being
        // created.
        device.pass(30);
        assertTrue(reconnected == device.player && config.getMediaPlayerPlaying());
    }

    @Test
    public void phoneCallStopsPlayback() throws InterruptedException {
        play();
        // The same intent is reused for both broadcasts; the second `putExtra` overwrites the
        // state extra.
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        device.app.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        device.settle();
        assertTrue(config.getIsMusicPlaying());

        device.app.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        device.settle();
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Stopped", device.info());
    }

    @Test
    public void losingNetworkStopsPlayback() throws InterruptedException {
        play();
        // The first broadcast arrives while Robolectric still reports an active network, so
        // playback must continue.
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.settle();
        assertTrue(config.getIsMusicPlaying());

        ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.settle();
        assertFalse(config.getIsMusicPlaying());
    }
}
