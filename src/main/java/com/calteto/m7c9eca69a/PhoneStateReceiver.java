/*
 * Reads the call state from each broadcast and stops requested playback when the phone is ringing
 * or off-hook. An idle or missing state changes nothing.
 */
package com.calteto.m7c9eca69a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when a phone call rings or is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();

        if (config.getIsMusicPlaying() && (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))) {
            config.stopMedia();
        }
    }
}
