/*
 * Lets the user choose hours and minutes for a sleep timer, hands the duration to ConfigSingleton
 * and shows a countdown of the time left. The singleton owns the timer that acts; this fragment's
 * CountDownTimer only drives the text. A new view checks the singleton and resumes the display
 * from its remaining time. The button toggles between Start and Stop, with hidePickers and
 * showPickers swapping the pickers for the countdown.
 */
package com.calteto.m7c9eca69a;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View rootView;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;

    ConfigSingleton config;
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = (NumberPicker)rootView.findViewById(R.id.hourPicker);
        minutes = (NumberPicker)rootView.findViewById(R.id.minutePicker);
        hourText = (TextView) rootView.findViewById(R.id.hourText);
        minuteText = (TextView) rootView.findViewById(R.id.minuteText);

        // Limits are 0–23 hours and 0–59 minutes without wrapping, so the longest timer is 23 h 59
        // min, 86,340,000 ms.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = (TextView) rootView.findViewById(R.id.sleepTimerView);
        timerBtn = (Button) rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer in the singleton means one is still running from an earlier view, so the
        // countdown is shown again.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button text tracks the state: "Stop" is shown while a countdown runs, and this
                // branch cancels both the singleton's timer and the display timer.
                if (timerBtn.getText() == "Stop") {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Example: 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms, passed to
                    // both the singleton and the display timer.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return rootView;
    }

    private void startTimer(long countDownLong) {
        countDownTimer = new CountDownTimer(countDownLong, 1000) {
            public void onTick(long millisUntilFinished) {
                // Example: 5,400,000 ms gives 1 hour, 90 − 60 = 30 minutes and 5,400 − 5,400 = 0
                // seconds, shown as "01:30:00".
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            // Only resets the display; the timer in the singleton is handled there.
            public void onFinish() {
                countDownTimer = null;

                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Informational dialog only; OK just dismisses it.
     */
    public void showMsg() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        alertDialog.setTitle("Sleep Timer Set");
        alertDialog.setMessage("Your sleep timer has been set.");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        alertDialog.create().show();
    }

    @Override
    public void onDestroyView() {
        // The singleton's timer runs on; a new view shows it again from its remaining time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Only forwards to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
