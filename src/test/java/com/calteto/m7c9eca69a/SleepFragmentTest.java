/*
 * Robolectric tests of the sleep timer, run through the activity's sleep button and the fragment
 * it shows. Each test starts playback first so the timer has something to stop, sets the minute
 * picker and presses the timer button. The tests then check the countdown text, the button label,
 * the shared countdown timer in the config and whether music is still playing.
 */
package com.calteto.m7c9eca69a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {
    private final Device device = new Device();
    private final ConfigSingleton config = ConfigSingleton.getInstance();

    /**
     * Returns the fragment container because the picker, countdown and timer button are looked up
     * inside it.
     */
    private View openSleepTimer() {
        device.activity.get().findViewById(R.id.sleepBtn).performClick();
        device.settle();
        return device.activity.get().findViewById(R.id.fragmentContainer);
    }

    private void startTimer(int minutes) throws InterruptedException {
        device.launch();
        device.send(PlayerService.INTENT_PLAY);
        device.pass(1);
        View screen = openSleepTimer();
        ((NumberPicker) screen.findViewById(R.id.minutePicker)).setValue(minutes);
        screen.findViewById(R.id.sleepTimerBtn).performClick();
        device.settle();
    }

    @Test
    public void timerCountsDownAndStopsPlayback() throws InterruptedException {
        startTimer(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shown on start is dismissed so the sleep screen can be reopened.
        dialog.dismiss();

        device.pass(2);
        View screen = openSleepTimer();
        TextView countdown = (TextView) screen.findViewById(R.id.sleepTimerView);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // After a one-minute timer and two seconds passed, either 57 or 58 seconds may be shown,
        // depending on where the tick boundary falls.
        assertTrue(countdown.getText().toString().matches("00:00:5[78]"));
        assertTrue(config.getIsMusicPlaying());

        // Brings the total to 60 seconds, the full minute, so the timer must stop playback and
        // reset the button to "Start".
        device.pass(58);
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Stopped", device.info());
        assertEquals("Start", ((Button) screen.findViewById(R.id.sleepTimerBtn)).getText().toString());
    }

    @Test
    public void stopCancelsTimer() throws InterruptedException {
        startTimer(1);
        View screen = openSleepTimer();
        // While the timer runs, the same button cancels it.
        screen.findViewById(R.id.sleepTimerBtn).performClick();

        assertNull(config.getCountDownTimer());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.minutePicker).getVisibility());
        // Waits past the original minute to show that the cancelled timer no longer stops
        // playback.
        device.pass(61);
        assertTrue(config.getIsMusicPlaying());
    }
}
