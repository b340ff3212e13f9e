/*
 * On each broadcast it receives, checks the active network. While playback is requested, it stops
 * playback through ConfigSingleton when no network is active or the active one is not connected;
 * this also notifies the stop listener.
 */
package com.calteto.m7c9eca69a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when the device loses its network connection.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();

        if (config.getIsMusicPlaying() && (networkInfo == null || !networkInfo.isConnected())) {
            config.stopMedia();
        }
    }
}
