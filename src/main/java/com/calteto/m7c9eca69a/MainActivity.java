/*
 * Connects the screen to the player through ConfigSingleton and PlayerService intents. It loads
 * the settings and sends the service INTENT_START only when playback is not already requested.
 * Play taps become INTENT_PLAY or INTENT_PAUSE according to the requested state. The button label
 * changes only through local broadcasts from the service, so a tap alone does not relabel it. The
 * fragment that fills the container follows the launching intent, both on creation and when the
 * running activity receives a new one.
 */
package com.calteto.m7c9eca69a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The launcher screen: starts PlayerService, shows the song history or the sleep timer above a row of
 * buttons, and a Play button that follows the service's audio broadcasts.
 */
public class MainActivity extends AppCompatActivity {
    Button playBtn;

    /**
     * Any action other than play or stop, which the filter limits to buffering, shows
     * Buffering....
     */
    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playBtn.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playBtn.setText("Play");
            } else {
                playBtn.setText("Buffering...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any player command is sent, since the stream and API addresses come from
        // these settings.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());
        setContentView(R.layout.activity_main);

        playBtn = (Button) findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses by the requested state, not the player's, so a tap while the stream is
                // still buffering sends INTENT_PAUSE.
                sendToPlayer(ConfigSingleton.getInstance().getIsMusicPlaying()
                        ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SongHistoryContentFragment());
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SleepFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Registered with the local broadcast manager, so only broadcasts sent inside this process
        // reach the receiver; onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        // A playing service already runs; INTENT_START would put its notification back to Play.
        if (ConfigSingleton.getInstance().getIsMusicPlaying()) {
            playBtn.setText("Pause");
        } else {
            sendToPlayer(PlayerService.INTENT_START);
        }
        showFragmentFor(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent rather than the one the activity was
        // created with.
        setIntent(intent);
        showFragmentFor(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void sendToPlayer(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    private void showFragmentFor(Intent intent) {
        // An INTENT_ALARM action opens the sleep timer; any other action, including the
        // launcher's, shows the history.
        if (PlayerService.INTENT_ALARM.equals(intent.getAction())) {
            showFragment(new SleepFragment());
        } else {
            showFragment(new SongHistoryContentFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment was there, so only one of the two screens shows at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}
