/*
 * Runs radio playback as a started service that keeps a media-style notification and a media
 * session in step with the playback state held in ConfigSingleton. Intents with the INTENT_*
 * actions drive it. INTENT_START puts it in the foreground, starts a polling thread and hooks
 * ConfigSingleton's play, stop, error and audio-cut listeners; later actions start, pause or quit
 * playback. The listeners swap the shared builder between button sets and send local broadcasts
 * for the UI. Every five seconds the polling thread fetches now-playing data and rewrites the same
 * builder's title, artist and picture, so the methods that touch it hold the service's lock.
 */
package com.calteto.m7c9eca69a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
  /**
   * Actions handled by onStartCommand; ACTION_MAIN, INTENT_ALARM and INTENT_HISTORY are set on
   * intents aimed at MainActivity, not at this service.
   */
  public static final String INTENT_START = "com.calteto.m7c9eca69a.player.intent.start";
  public static final String INTENT_PLAY = "com.calteto.m7c9eca69a.player.intent.play";
  public static final String INTENT_PAUSE = "com.calteto.m7c9eca69a.player.intent.pause";
  public static final String ACTION_MAIN = "com.calteto.m7c9eca69a.player.action.main";
  public static final String INTENT_QUIT = "com.calteto.m7c9eca69a.player.intent.quit";
  public static final String INTENT_ALARM = "com.calteto.m7c9eca69a.player.intent.alarm";
  public static final String INTENT_HISTORY = "com.calteto.m7c9eca69a.player.intent.history";

  /**
   * Sent through LocalBroadcastManager, so only receivers registered with it inside this process
   * get them.
   */
  public static final String BROADCAST_UPDATE = "com.calteto.m7c9eca69a.player.broadcast.update";
  public static final String BROADCAST_AUDIO_STOP = "com.calteto.m7c9eca69a.player.broadcast.audio.stop";
  public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m7c9eca69a.player.broadcast.audio.play";
  public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m7c9eca69a.player.broadcast.audio.buffering";

  /**
   * Used by startForeground and every notify, so each call replaces the one notification instead
   * of adding another.
   */
  private static final int NOTIFICATION_ID = 1337;
  private NotificationManager notificationManager;
  /**
   * One builder serves every state: the getters clear and re-add its three actions, while the
   * title, artist and picture set by the updater stay on it across play/pause swaps.
   */
  private NotificationCompat.Builder builder;

  private ConfigSingleton configSingleton;

  private NetworkStateReceiver networkStateReceiver;
  private PhoneStateReceiver phoneStateReceiver;

  private PendingIntent alarmIntent;
  private PendingIntent historyIntent;
  /**
   * Keyed by image URL in getBitmapFromURL, so a logo or artwork URL is downloaded only when the
   * cache has nothing for it.
   */
  private MemoryCache cache = new MemoryCache();

  /**
   * Null until INTENT_START; interrupt() is the only way the updater loop is told to end.
   */
  private Thread thread = null;

  /**
   * Created in onCreate and released in onDestroy; its token is set on the notification's
   * MediaStyle, and the listeners push playback states into it.
   */
  private MediaSessionCompat mSession;

  /**
   * Runs when the user swipes the app's task away: stops playback, removes the notification,
   * signals the updater, unregisters receivers, stops the service and resets the singleton, then
   * ends the process.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // On app removed
    configSingleton.stopMedia();
    notificationManager.cancel(NOTIFICATION_ID);

    if(thread != null){
      // The updater checks the flag at its next tick; it then posts nothing more and its looper
      // quits.
      thread.interrupt();
    }

    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // the catch lets teardown continue if they were already removed.
    try {
      unregisterReceiver(networkStateReceiver);
      unregisterReceiver(phoneStateReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }

    stopForeground(true);
    stopSelf();

    configSingleton.resetInstance();

    super.onTaskRemoved(rootIntent);
    // Killing the process ends every thread in it, including a reconnect thread or an updater
    // whose looper has not quit yet.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Sets up everything onStartCommand relies on: receivers, pending intents, the notification
   * channel, the media session and the base notification builder.
   */
  @Override
  public void onCreate() {
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    networkStateReceiver = new NetworkStateReceiver();
    phoneStateReceiver = new PhoneStateReceiver();

    // Registered here; unregistered in onTaskRemoved, or in onDestroy once INTENT_QUIT stops the
    // service.
    registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

    configSingleton = ConfigSingleton.getInstance();

    // Intent for opening the app from notification
    Intent notificationIntent = new Intent(this, MainActivity.class);
    notificationIntent.setAction(ACTION_MAIN);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // All the PendingIntents here use request code 0; they stay distinct because each intent
    // carries its own action.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

    // Intent for quitting media player video/audio
    Intent quitIntent = new Intent(this, PlayerService.class);
    quitIntent.setAction(INTENT_QUIT);
    PendingIntent pendingQuitIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT );

    // Intent for opening the alarm activity
    Intent alarmIntent = new Intent(this, MainActivity.class);
    alarmIntent.setAction(INTENT_ALARM);
    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    this.alarmIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Intent for opening the song history
    Intent historyIntent = new Intent(this, MainActivity.class);
    historyIntent.setAction(INTENT_HISTORY);
    historyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    this.historyIntent = PendingIntent.getActivity(this, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    configSingleton.getIsMusicPlaying();

    // Notification channels exist only from API 26; the builder below names the same
    // "media_playback_channel" id either way.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String NOTIFICATION_CHANNEL_ID = "media_playback_channel";

      NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Playback Notification",
              NotificationManager.IMPORTANCE_LOW);
      mChannel.setShowBadge(false);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      notificationManager.createNotificationChannel(mChannel);
    }

    mSession = new MediaSessionCompat(this, "MusicService");

    // Lets the session receive media-button and transport-control commands from the system.
    mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
            MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS );

    // Base notification with empty text and "Stopped" info; setShowActionsInCompactView(0, 1, 2)
    // indexes the alarm, play/pause and history actions that each getter adds in that order.
    builder = new NotificationCompat.Builder(this, "media_playback_channel")
            .setContentTitle("")
            .setContentText("")
            .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setCancelButtonIntent(pendingQuitIntent)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(pendingQuitIntent)
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mSession.getSessionToken())
            ).setContentInfo("Stopped")
            .setShowWhen(false);

    super.onCreate();
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(networkStateReceiver);
    unregisterReceiver(phoneStateReceiver);
    mSession.release();
    super.onDestroy();
  }

  /**
   * Start-only service: returning null refuses any bind request.
   */
  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Builds the stopped state, whose middle button sends INTENT_PLAY back to this service.
   */
  private synchronized NotificationCompat.Builder getPlayNotification() {
    // Intent for opening the play intent
    Intent playIntent = new Intent(this, PlayerService.class);

    playIntent.setAction(INTENT_PLAY);
    PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

    // addAction appends, so without this clear every call would add three more buttons to the
    // shared builder.
    builder.mActions.clear();

    return builder
            .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
            .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
            .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
            .setContentInfo("Stopped");
  }

  /**
   * Same three buttons as the stopped state, including Play; only the content info differs, shown
   * in bold through Html.fromHtml.
   */
  private synchronized NotificationCompat.Builder getBufferingNotification() {
    // Intent for opening the play intent
    Intent playIntent = new Intent(this, PlayerService.class);

    playIntent.setAction(INTENT_PLAY);
    PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

    builder.mActions.clear();

    return builder
            .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
            .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
            .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
            .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
  }

  /**
   * Playing state, used by the onPlay listener; its middle button sends INTENT_PAUSE.
   */
  private synchronized NotificationCompat.Builder getPauseNotification() {
    // Intent for pausing media player audio
    Intent pauseIntent = new Intent(this, PlayerService.class);
    pauseIntent.setAction(INTENT_PAUSE);
    PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

    builder.mActions.clear();

    return builder
            .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
            .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent)
            .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
            .setContentInfo("Now Playing");
  }

  /**
   * Changes only text and picture, so whichever button set was last added stays; it takes no lock
   * itself and is reached only through updateNowPlaying.
   */
  private NotificationCompat.Builder getUpdatedNotification(String songTitle, String artist, Bitmap bitmap) {
    return builder
            .setContentTitle(songTitle)
            .setContentText(artist)
            .setLargeIcon(bitmap);
  }

  /**
   * Called from the updater thread; the lock keeps it from building while a listener is clearing
   * and re-adding actions.
   */
  private synchronized void updateNowPlaying(String songTitle, String artist, Bitmap bitmap) {
    notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(songTitle, artist, bitmap).build());
  }

  /**
   * Each branch tests a different action, so at most one runs per intent; a null intent, which a
   * START_STICKY restart can deliver, falls through to the return.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.getAction() != null) {
      // Done for every action, before any branch calls into the singleton.
      configSingleton.setParentContext(getBaseContext());

      if (intent.getAction().equals(INTENT_START)) {
        // The playback listeners are hooked only here, after the service enters the foreground
        // with the stopped buttons.
        startForeground(NOTIFICATION_ID, this.getPlayNotification().build());

        startUpdaterThread();
        bindAudioEvents();
      }

      // Shows buffering in the UI and the session before asking the singleton to start; the onPlay
      // listener later switches to the Pause buttons.
      if (intent.getAction().equals(INTENT_PLAY)) {
        PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
        Intent bufferingIntent = new Intent(BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bufferingIntent);

        mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
        configSingleton.startMedia();

        // Posted with notify, not startForeground; foreground status comes back in onPlay.
        notificationManager.notify(NOTIFICATION_ID, this.getBufferingNotification().build());
      }

      if (intent.getAction().equals(INTENT_PAUSE)) {
        // Only stops playback; the notification, broadcast and session state change through the
        // onStop listener.
        configSingleton.stopMedia();
      }

      if (intent.getAction().equals(INTENT_QUIT)) {
        configSingleton.stopMedia();

        // Removes the notification and stops the service; the process stays, and the updater ends
        // at its next tick.
        if (thread != null) {
          thread.interrupt();
        }
        stopForeground(true);
        stopSelf();
      }
    }

    // Asks the system to recreate the service after it is killed, which delivers a null intent
    // handled by the check above.
    return START_STICKY;
  }

  /**
   * One PlaybackState.Builder is shared by the listeners; each sets the state right before
   * building, so leftover state from another listener is overwritten.
   */
  private void bindAudioEvents() {
    PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

    configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
      @Override
      public void onStop() {
        notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
        // false drops foreground status but keeps the notification, so the user can swipe it away
        // while stopped; onPlay takes foreground status back.
        stopForeground(false);

        Intent stopIntent = new Intent(BROADCAST_AUDIO_STOP);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopIntent);

        mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
      }
    });
    configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
      @Override
      public void onPlay() {
        startForeground(NOTIFICATION_ID, getPauseNotification().build());

        Intent playIntent = new Intent(BROADCAST_AUDIO_PLAY);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(playIntent);

        mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
      }
    });
    // Restores the stopped buttons like onStop, but sends no broadcast and leaves the session
    // state unchanged.
    configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
      @Override
      public void onError() {
        notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
        stopForeground(false);
      }
    });
    // Shows buffering to the UI and starts a new ReconnectThread on every cut.
    configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
      @Override
      public void onCompletion() {
        Intent bufferingIntent = new Intent(BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bufferingIntent);

        ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
        reconnectThread.start();
      }
    });
  }

  /**
   * Runs on its own looper thread because getBitmapFromURL opens HTTP connections, which Android
   * does not allow on the main thread; the first tick fires five seconds after start.
   */
  private void startUpdaterThread() {
    thread = new Thread() {
      public void run() {
        Looper.prepare();
        final Handler h = new Handler();

        h.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (configSingleton.isPlaying) {
              JSONObject jsonObject = APIManager.getDataFromServer("NowPlaying");
              JSONObject currentSong;
              String artist = "";
              String songTitle = "";

              if (jsonObject != null) {
                try {
                  currentSong = jsonObject.getJSONObject("current_track");

                  // Titles split on " - ": "Artist - Song" gives artist "Artist" and title "Song";
                  // "A - B - C" keeps only A and B; "Song" with no separator leaves the artist
                  // empty.
                  if (!currentSong.getString("title").contains(" - ")) {
                    songTitle = currentSong.getString("title");
                  } else {
                    String[] songArr = currentSong.getString("title").split(" - ");

                    // split drops trailing empty strings, so a title of exactly " - " yields an
                    // empty array and both fields stay empty.
                    if (songArr.length == 0) {
                      artist = "";
                      songTitle = "";
                    } else if (songArr.length == 1) {
                      songTitle = songArr[0];
                      artist = "";
                    } else {
                      artist = songArr[0];
                      songTitle = songArr[1];
                    }
                  }

                  // Live streams with an artwork setting other than "none" show the track's large
                  // artwork; otherwise the station logo is used, and a failed download passes
                  // null.
                  if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                    updateNowPlaying(songTitle, artist, getBitmapFromURL(currentSong.getString("artwork_url_large")));
                  } else {
                    updateNowPlaying(songTitle, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                  }

                  // Sent only after a title was parsed and posted; a JSONException skips both the
                  // notification and this broadcast.
                  LocalBroadcastManager
                          .getInstance(getApplicationContext())
                          .sendBroadcast(new Intent(BROADCAST_UPDATE));
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            } else if (!thread.isInterrupted()) {
              // Runs every tick while not playing and not quit, so the notification is cleared to
              // the logo again and again; it hits the cache after the first fetch.
              updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
            }

            // Only stops after interrupt(), and then ends the thread; otherwise it reschedules
            // forever.
            if (!thread.isInterrupted()) {
              h.postDelayed(this, 5000);
            } else {
              Looper.myLooper().quit();
            }
          }
        }, 5000);

        Looper.loop();
      }
    };
    thread.start();
  }

  /**
   * Returns the cached bitmap or downloads and decodes one, blocking the caller; on IOException it
   * returns null and stores nothing.
   */
  private Bitmap getBitmapFromURL(String imageUrl) {
    try {
      Bitmap bitmap = cache.get(imageUrl);

      if (cache.get(imageUrl) == null ) {
        URL url = new URL(imageUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        bitmap = BitmapFactory.decodeStream(input);
        input.close();
        connection.disconnect();

        cache.put(imageUrl, bitmap);
      }

      return bitmap;
    } catch (IOException e) {
      e.printStackTrace();

      return null;
    }
  }
}
