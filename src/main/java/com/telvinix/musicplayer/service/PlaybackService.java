/*
 * Plays music as an Android Service that owns one MediaPlayer and drives it from the static
 * PlayerState (queue, currentPosition, paused and idle flags, shuffle and repeat modes). Requests
 * arrive as started-service intents through handleIntent, as media session callbacks, as messages
 * on the static serviceHandler, from phone call state changes and from a sleep timer. play()
 * either resumes a paused, positioned player or resets it and synchronously prepares the song at
 * currentPosition; playNext, playPrevious, playShuffled and onSongCompleted pick an index and then
 * call play(). Changes are pushed to MainActivity.handler, LockService.handler and the home-screen
 * widget, and a runnable reports position every 300 ms while playing. onCreate builds the player,
 * session and serviceHandler that every later path uses; onDestroy releases them and clears
 * serviceHandler.
 */
package com.telvinix.musicplayer.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.media.ToastHelper;
import com.telvinix.musicplayer.media.Logger;
import com.telvinix.musicplayer.media.NotificationHelper;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.receiver.MediaButtonIntentReceiver;
import com.telvinix.musicplayer.receiver.MusicWidgetProvider;
import com.telvinix.musicplayer.receiver.NoisyAudioStreamReceiver;
import com.telvinix.musicplayer.receiver.ScreenReceiver;
import com.telvinix.musicplayer.visualizer.VisualizerManager;

import java.util.Collections;

public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
     /**
      * Every startForeground call passes this id, so each call replaces the same notification
      * instead of adding one.
      */
     private static final int NOTIFICATION_ID = 111;
     /**
      * Static so other components can send seek and progress requests without binding; it is set
      * in onCreate and nulled in onDestroy, so senders must check for null. Codes: 7 seek to arg1,
      * 8 stop progress updates, 9 report progress once, 10 set looping from a Boolean obj.
      */
     public static Handler serviceHandler;
     /**
      * Set when the last prepare or start in play() threw and cleared after a successful start;
      * while set, play() refuses to resume, progress reports carry zeros and onSongCompleted does
      * nothing.
      */
     public static boolean playbackError;
     // preparing is true while a source is being prepared and prepared once one is ready, so the
     // seek bar sends its messages only to a player that can seek.
     public static boolean preparing, prepared;
     /**
      * True from the end of onCreate's setup until onDestroy runs.
      */
     public static boolean isRunning;
     /**
      * Id of the low-importance channel registered on API 26 and later by
      * createNotificationChannel.
      */
     public static final String CHANNEL_ID = "music_channel";
     /**
      * Cached in onCreate; read by saveState and the widget toggles in handleIntent.
      */
     private SharedPreferences preferences;
     public AudioManager audioManager;
     private MediaButtonIntentReceiver mediaButtonReceiver;
     private ScreenReceiver screenReceiver;
     private MediaSessionCompat mediaSession;
     private NoisyAudioStreamReceiver noisyReceiver;
     private CountDownTimer countDownTimer;
     private MediaPlayer mediaPlayer;
     /**
      * Handed to bound clients so they call this instance directly within the same process.
      */
     private IBinder binder = new LocalBinder();
     /**
      * Bound to the thread that constructs the service; it only schedules progressRunnable.
      */
     private Handler handler = new Handler();
     /**
      * Message codes sent to MainActivity.handler and LockService.handler; MSG_PROGRESS carries a
      * long[] of position and duration in milliseconds.
      */
     public static final int MSG_PLAY = 11;
     public static final int MSG_PAUSE = 12;
     public static final int MSG_RESUME = 13;
     public static final int MSG_PROGRESS = 14;
     public static final int MSG_LOCK_UPDATE = 15;
     /**
      * Reposts itself every 300 ms only while the player is playing, so a pause ends the chain by
      * itself. Each post starts another chain, which is why pause, stop and a new prepare remove
      * it first.
      */
     private  Runnable progressRunnable = new Runnable() {
          public void run() {
               if (mediaPlayer.isPlaying()) {
                    long[] progress = {mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()};
                    Handler mainHandler = MainActivity.handler;
                    if (mainHandler != null) {
                         mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PROGRESS, progress));
                    }
                    handler.postDelayed(this, 300);
               }
          }
     };
     /**
      * Set only when a call paused music that was playing, so the end of the call resumes only
      * what the listener itself paused.
      */
     private boolean resumeAfterCall = false;
     /**
      * Marks that a ringing phase was seen, so an outgoing call, which goes straight to off-hook,
      * does not reopen the lock screen.
      */
     private boolean inCall = false;
     /**
      * Records whether the lock screen service was running when the phone rang, so it can be
      * reopened once the call ends.
      */
     private boolean openLockScreenOnIdle = false;
     /**
      * Ringing marks the call, updates the lock screen and pauses playback; off-hook pauses too;
      * idle reopens the lock screen and resumes if this listener paused it, then clears the call
      * mark.
      */
     private PhoneStateListener phoneStateListener = new PhoneStateListener() {
          public void onCallStateChanged(int state, String incomingNumber) {
               if (state != TelephonyManager.CALL_STATE_IDLE) {
                    // The else branch is the ringing case and this branch handles off-hook.
                    if (state != TelephonyManager.CALL_STATE_RINGING) {
                         if (state == TelephonyManager.CALL_STATE_OFFHOOK && !PlayerState.paused) {
                              pause();
                              resumeAfterCall = true;
                         }
                    } else {
                         inCall = true;
                         openLockScreenOnIdle = LockService.isRunning;
                         if (LockService.handler != null)
                              LockService.handler.sendEmptyMessage(MSG_LOCK_UPDATE);
                         if (!PlayerState.paused) {
                              pause();
                              resumeAfterCall = true;
                         }
                    }
               } else {
                    // Reopening needs both the lock screen preference and a ringing phase in this
                    // call.
                    if (AppUtils.getPreferences(getApplicationContext()).getBoolean("pref_enable_lock_screen", false) && inCall) {
                         if (openLockScreenOnIdle) {
                              Intent intent = new Intent(getApplicationContext(), LockService.class);
                              intent.setAction("open_lock_screen");
                              startService(intent);
                              openLockScreenOnIdle = false;
                         }
                    }
                    // A song the user paused before the call stays paused, because resumeAfterCall
                    // was never set.
                    if (resumeAfterCall) {
                         play();
                         resumeAfterCall = false;
                    }
                    inCall = false;
               }
               super.onCallStateChanged(state, incomingNumber);
          }
     };
     /**
      * Headset-hook presses in the current 500 ms window; both counters are reset together when
      * the delayed runnable runs.
      */
     private static int clickCount;
     private static int pendingClicks;

     @Nullable
     public IBinder onBind(Intent intent) {
          return this.binder;
     }

     @SuppressLint("HandlerLeak")
     public void onCreate() {
          super.onCreate();
          PlayerState.context = getApplicationContext();
          audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
          // Before Lollipop, media buttons are routed through AudioManager; later versions reach
          // the MediaSession, which sets FLAG_HANDLES_MEDIA_BUTTONS.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
               audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
          }
          // idle true means nothing is positioned yet, so the first play() prepares a source
          // instead of resuming.
          PlayerState.idle = true;
          // Any previous sleep timer ended with the previous instance, so its stored settings are
          // cleared to match.
          SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
          editor.putBoolean("pref_enable_timer", false);
          editor.putLong("pref_start_time", 0);
          editor.putInt("pref_time_countdown", 0);
          editor.apply();
          preferences = AppUtils.getPreferences(this);
          // The manager can be null on devices without telephony, in which case calls do not
          // affect playback.
          TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
          if (tm != null) {
               tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
          }
          setupMediaSession();
          setupMediaPlayer();
          // Created on the main thread inside onCreate, so all four cases run there, on the same
          // thread as play() and pause().
          serviceHandler = new Handler() {
               public void handleMessage(Message msg) {
                    switch (msg.what) {
                         // Applies a repeat-one change to the song already playing without
                         // re-preparing it.
                         case 10:
                              mediaPlayer.setLooping((Boolean)msg.obj);
                              return;
                         // Replies once; after a failed prepare it sends zeros, because the player
                         // holds no valid source. Nothing is sent when MainActivity has no
                         // handler.
                         case 9:
                              long[] progress = new long[2];
                              if (mediaPlayer != null) {
                                   if (!playbackError) {
                                        progress[0] = mediaPlayer.getCurrentPosition();
                                        progress[1] = mediaPlayer.getDuration();
                                   }
                                   Handler mainHandler = MainActivity.handler;
                                   if (mainHandler != null) {
                                        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PROGRESS, progress));
                                        return;
                                   }
                                   return;
                              }
                              return;
                         // Stops periodic reports until the next startProgressUpdates, for example
                         // until a seek message arrives.
                         case 8:
                              handler.removeCallbacks(progressRunnable);
                              return;
                         case 7:
                              // arg1 is turned into a millisecond position by
                              // AppUtils.progressToTime, using the current duration.
                              mediaPlayer.seekTo(AppUtils.progressToTime(msg.arg1, mediaPlayer.getDuration()));
                              // After a seek the player counts as positioned, so a later play()
                              // resumes from here. Example: a finished song sets idle true;
                              // seeking then setting paused play() starts from the sought point,
                              // not the beginning.
                              PlayerState.idle = false;
                              // Updates restart only when playing; the reply below gives the new
                              // position at once instead of after 300 ms.
                              if (!PlayerState.paused) {
                                   startProgressUpdates();
                              }
                              long[] data = {mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()};
                              Handler mainHandler = MainActivity.handler;
                              if (mainHandler != null) {
                                   mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PROGRESS, data));
                                   return;
                              }
                              return;
                         default:
                              return;
                    }
               }
          };
          // Set before the receivers are registered, after the player and handler exist.
          isRunning = true;
          // Receives the system broadcast sent when audio output is about to become noisy, such as
          // headphones being unplugged.
          noisyReceiver = new NoisyAudioStreamReceiver();
          IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
          registerReceiver(noisyReceiver, filter);
          // The null check keeps a second registration from happening; priority 1000 puts this
          // receiver early among ordered media-button receivers.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mediaButtonReceiver == null) {
               filter = new IntentFilter("android.intent.action.MEDIA_BUTTON");
               mediaButtonReceiver = new MediaButtonIntentReceiver();
               filter.setPriority(1000);
               registerReceiver(mediaButtonReceiver, filter);
          }
          // One receiver handles both screen-on and screen-off broadcasts.
          filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
          filter.addAction(Intent.ACTION_SCREEN_OFF);
          screenReceiver = new ScreenReceiver();
          registerReceiver(screenReceiver, filter);
          createNotificationChannel();
     }

     /**
      * Unregisters each receiver registered in onCreate, tells the lock screen playback stopped,
      * then releases the player, visualizer and session.
      */
     public void onDestroy() {
          if (noisyReceiver != null) {
               unregisterReceiver(noisyReceiver);
          }
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mediaButtonReceiver != null) {
               unregisterReceiver(mediaButtonReceiver);
          }
          if (screenReceiver != null) {
               unregisterReceiver(screenReceiver);
          }
          if (LockService.handler != null) {
               LockService.handler.sendEmptyMessage(MSG_PAUSE);
          }
          // The sleep timer and the progress updates would reach the released player, so both end
          // here; onCreate clears the timer settings for the next instance.
          if (countDownTimer != null) {
               countDownTimer.cancel();
          }
          handler.removeCallbacks(progressRunnable);
          if (mediaPlayer != null) {
               // The close-session broadcast is built before release because getAudioSessionId
               // reads mediaPlayer and returns 0 once it is null.
               Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
               intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
               intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
               sendBroadcast(intent);
               mediaPlayer.release();
               mediaPlayer = null;
          }
          VisualizerManager.getInstance().release();
          // With serviceHandler null and prepared false, other components stop sending seek and
          // progress messages to a released player.
          serviceHandler = null;
          prepared = false;
          isRunning = false;
          Logger.log("service onDestroy");
          // The widget is rebuilt after the state above has been cleared.
          updateWidget();
          // Stops call callbacks so the listener does not act on a destroyed service.
          TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
          if (tm != null) {
               tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
          }
          if (mediaSession != null) {
               mediaSession.release();
          }
          super.onDestroy();
     }

     /**
      * START_NOT_STICKY means a killed service is not recreated; after a restart, play() rebuilds
      * an empty queue through MediaUtils.restorePlaybackState.
      */
     public int onStartCommand(Intent intent, int flags, int startId) {
          Logger.log("service onStartCommand");
          handleIntent(intent);
          return START_NOT_STICKY;
     }

     /**
      * Builds an active session whose callback maps transport controls and media keys onto this
      * service's methods.
      */
     private void setupMediaSession() {
          mediaSession = new MediaSessionCompat(this, "MediaNotification");
          mediaSession.setActive(true);
          mediaSession.setCallback(new MediaSessionCompat.Callback() {
               public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    KeyEvent event = (KeyEvent)mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                    if (event == null) {
                         return false;
                    }
                    int keycode = event.getKeyCode();
                    int action = event.getAction();
                    // Created per event on the thread delivering the callback; it only delays the
                    // click decision.
                    Handler clickHandler = new Handler();
                    // Only ACTION_DOWN is counted, so a press and its release count once.
                    if (keycode == KeyEvent.KEYCODE_HEADSETHOOK && action == KeyEvent.ACTION_DOWN) {
                         clickCount++;
                         pendingClicks++;
                         // one click toggles play/pause, two or more within the delay skip to next
                         Runnable pendingClickHandler = () -> {
                              if (pendingClicks == 1) {
                                   if (PlayerState.paused) {
                                        play();
                                   } else {
                                        pause();
                                   }
                              }
                              if (pendingClicks >= 2) {
                                   playNext();
                              }
                              clickCount = 0;
                              pendingClicks = 0;
                         };
                         // Only the first press schedules the decision; later presses within 500
                         // ms just raise pendingClicks. Example: two presses 200 ms apart leave
                         // pendingClicks at 2 when the runnable runs, so playNext is called and
                         // both counters reset to 0.
                         if (clickCount == 1) {
                              Logger.debug("MediaSessionCompat", "getKeyCode: " + event.getKeyCode());
                              clickHandler.postDelayed(pendingClickHandler, 500);
                         }
                    }
                    // The headset hook is handled here; for other keys false lets the default
                    // MediaSession handling call the callbacks below, as the PlaybackState allows.
                    return keycode == KeyEvent.KEYCODE_HEADSETHOOK;
               }

               // Each transport control calls the matching service method directly, so all of them
               // go through play(), pause() and the rest.
               public void onPause() {
                    pause();
               }

               public void onPlay() {
                    play();
               }

               public void onSkipToNext() {
                    playNext();
               }

               public void onSkipToPrevious() {
                    playPrevious();
               }

               public void onStop() {
                    stopPlayback();
               }
          });
          // These flags let the session receive media buttons and transport controls on versions
          // where that is not the default.
          mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
     }

     // The session's state, playing or paused, lets media keys reach the callback's actions.
     private void updateSessionState() {
          // Position is left unknown and speed 1 is the normal playback rate; only the playing or
          // paused state changes between calls.
          mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                  .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                          | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                          | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                  .setState(PlayerState.paused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING,
                          PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                  .build());
     }

     /**
      * Attaches the visualizer to the current player's audio session; it needs mediaPlayer set and
      * runs after each successful start in play() and on action_enable_visualizer.
      */
     private void enableVisualizer() {
          VisualizerManager.getInstance().attach((AudioManager) getSystemService(AUDIO_SERVICE), mediaPlayer.getAudioSessionId());
          VisualizerManager.getInstance().setAudioSessionId( mediaPlayer.getAudioSessionId());
     }

     /**
      * MSG_PLAY tells both screens a new song started; either handler may be null, so each is
      * checked before sending.
      */
     private void notifySongChanged() {
          Handler mainHandler = MainActivity.handler;
          if (mainHandler != null) {
               mainHandler.sendEmptyMessage(MSG_PLAY);
          }
          Handler lockHandler = LockService.handler;
          if (lockHandler != null) {
               lockHandler.sendEmptyMessage(MSG_PLAY);
          }
          updateWidget();
     }

     /**
      * Sends MSG_PAUSE to both screens and refreshes the widget; pause() and stopPlayback both use
      * it.
      */
     private void notifyPaused() {
          Handler mainHandler = MainActivity.handler;
          if (mainHandler != null) {
               mainHandler.sendEmptyMessage(MSG_PAUSE);
          }
          Handler lockHandler = LockService.handler;
          if (lockHandler != null) {
               lockHandler.sendEmptyMessage(MSG_PAUSE);
          }
          updateWidget();
     }

     /**
      * Posts the runnable at once, so the first report is immediate and later ones follow every
      * 300 ms.
      */
     private void startProgressUpdates() {
          handler.post(progressRunnable);
     }

     /**
      * MSG_RESUME, unlike MSG_PLAY, tells listeners the same song continued from where it paused.
      */
     private void notifyResumed() {
          Handler mainHandler = MainActivity.handler;
          if (mainHandler != null) {
               mainHandler.sendEmptyMessage(MSG_RESUME);
          }
          Handler lockHandler = LockService.handler;
          if (lockHandler != null) {
               lockHandler.sendEmptyMessage(MSG_RESUME);
          }
          updateWidget();
     }

     /**
      * Pushes freshly built views to every widget of MusicWidgetProvider, addressed through its
      * component name.
      */
     private void updateWidget() {
          ComponentName componentName = new ComponentName(this, MusicWidgetProvider.class);
          AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
          int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
          Intent updateIntent = new Intent(this, MusicWidgetProvider.class);
          updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
          updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

          appWidgetManager.updateAppWidget(componentName, MusicWidgetProvider.buildViews(this));
     }

     /**
      * Local binding only: clients get the service object itself, not a cross-process interface.
      */
     public class LocalBinder extends Binder {
          public PlaybackService getService() {
               return PlaybackService.this;
          }
     }

     /**
      * Returns 0 when there is no player, as after onDestroy.
      */
     public int getAudioSessionId() {
          if (mediaPlayer != null) {
               return mediaPlayer.getAudioSessionId();
          }
          return 0;
     }

     /**
      * Zero cancels any running timer; any other value replaces the running timer. Example: a
      * stored countdown of 15 minutes reaches here as 900 seconds, a 900000 ms timer that stops
      * playback and clears the three timer settings when it finishes.
      */
     private void startCountdown(int seconds) {
          if (seconds == 0) {
               if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
               }
               return;
          }
          if (countDownTimer != null) {
               countDownTimer.cancel();
          }
          countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
               public void onTick(long millisUntilFinished) {
               }

               public void onFinish() {
                    SharedPreferences.Editor editor = AppUtils.getPreferences(getApplicationContext()).edit();
                    editor.putInt("pref_time_countdown", 0);
                    editor.putLong("pref_start_time", 0);
                    editor.putBoolean("pref_enable_timer", false);
                    editor.apply();
                    stopPlayback();
               }
          }.start();
     }

     /**
      * The completion listener routes every natural end of a song into onSongCompleted.
      */
     private void setupMediaPlayer() {
          mediaPlayer = new MediaPlayer();
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          mediaPlayer.setOnCompletionListener(mp -> onSongCompleted());
     }

     /**
      * Checks run in order: a playback error stops everything; the last song without repeat-all or
      * shuffle stops; a paused player does nothing; otherwise repeat-one replays, shuffle picks
      * another index, and linear mode advances.
      */
     private void onSongCompleted() {
          Logger.log("playCompletedSong");
          // Marks the finished player as not positioned, so the play() calls below prepare the
          // song again rather than resuming at its end.
          PlayerState.idle = true;
          if (playbackError) {
               return;
          }
          if (!PlayerState.repeatAll &&
                  !PlayerState.shuffle &&
                  PlayerState.currentPosition == PlayerState.queue.size() - 1) {
               stopPlayback();
               return;
          }
          if (PlayerState.paused) {
               return;
          }
          if (PlayerState.repeatOne) {
               play();
          } else if (PlayerState.shuffle) {
               if (PlayerState.repeatAll) {
                    playShuffled();
               } else {
                    // Shuffle without repeat-all consumes queueIndexes once and stops when it is
                    // empty.
                    if (!PlayerState.queueIndexes.isEmpty()) {
                         PlayerState.currentPosition = PlayerState.queueIndexes.remove(0);
                         play();
                    } else {
                         stopPlayback();
                    }
               }
          } else {
               // playNext returns at once for a one-song queue, so repeat-all with one song
               // replays it directly.
               if (PlayerState.repeatAll && PlayerState.queue.size() == 1) {
                    play();
               } else {
                    playNext();
               }
          }
     }

     private void createNotificationChannel() {
          // Create the NotificationChannel, but only on API 26+ because
          // the NotificationChannel class is new and not in the support library
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               // Low importance shows the notification without sound; vibration is also off.
               int importance = NotificationManager.IMPORTANCE_LOW;
               NotificationChannel channel =
                       new NotificationChannel(CHANNEL_ID, getString(com.karumi.dexter.R.string.app_name), importance);
               channel.enableVibration(false);
               NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
               if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
               }
          }
     }

     /**
      * Two paths: a paused, positioned player is resumed with start(); otherwise the song at
      * currentPosition is prepared synchronously on the calling thread and started. An empty queue
      * is restored from saved state and played once more.
      */
     public void play() {
          if (!PlayerState.queue.isEmpty()) {
               if (PlayerState.paused && !PlayerState.idle) {
                    if (playbackError) {
                         // A source that failed to prepare cannot be resumed, so the user is told
                         // and nothing starts.
                         ToastHelper.show(this, com.goodapp.videoplayer.movie.musicplayer.pro.R.string.cannot_play_song, Toast.LENGTH_LONG);
                         return;
                    }
                    mediaPlayer.start();
                    PlayerState.paused = false;
                    notifyResumed();
                    startProgressUpdates();
               } else {
                    // currentPosition must be a valid queue index here; this lookup sits outside
                    // the try, so a bad index is not caught below.
                    Song song = PlayerState.queue.get(PlayerState.currentPosition);
                    try {
                         String data = song.getPath();
                         // The progress chain is removed before reset, so no report reads a player
                         // that is being reset.
                         if (mediaPlayer.isPlaying()) {
                              mediaPlayer.stop();
                              PlayerState.paused = true;
                              handler.removeCallbacks(progressRunnable);
                         }
                         prepared = false;
                         preparing = true;
                         mediaPlayer.reset();
                         mediaPlayer.setDataSource(data);
                         mediaPlayer.prepare();
                         preparing = false;
                         prepared = true;
                         mediaPlayer.start();
                         playbackError = false;
                         enableVisualizer();
                         // Looping makes repeat-one replay without a completion callback; message
                         // 10 changes it later.
                         if (PlayerState.repeatOne) {
                              mediaPlayer.setLooping(true);
                         }
                         PlayerState.paused = false;
                         PlayerState.idle = false;
                         // playingSongId is set before saveState, which stores it with the
                         // position.
                         PlayerState.playingSongId = song.getId();
                         notifySongChanged();
                         saveState();
                         startProgressUpdates();
                    } catch (Exception e) {
                         preparing = false;
                         if (mediaPlayer.isPlaying()) {
                              notifySongChanged();
                         }
                         ToastHelper.show(this, com.goodapp.videoplayer.movie.musicplayer.pro.R.string.cannot_play_song, Toast.LENGTH_SHORT);
                         handler.removeCallbacks(progressRunnable);
                         PlayerState.paused = true;
                         notifySongChanged();
                         startForeground(NOTIFICATION_ID, NotificationHelper.build(this, mediaSession));
                         long[] data = new long[2];
                         Handler mainHandler = MainActivity.handler;
                         if (mainHandler != null) {
                              mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PROGRESS, data));
                         }
                         playbackError = true;
                         PlayerState.playing = false;
                         return;
                    }
               }
               // Both successful paths end in the foreground with the session reporting playing.
               startForeground(NOTIFICATION_ID, NotificationHelper.build(this, mediaSession));
               updateSessionState();
               PlayerState.playing = true;
          } else {
               // An empty queue is refilled from saved state; play() recurses only when the
               // restore reports success.
               if (MediaUtils.restorePlaybackState(this)) {
                    play();
               } else {
                    updateWidget();
               }
          }

          // Runs after every path except the failed prepare, which returned earlier.
          AppUtils.getPreferences(this)
                  .edit()
                  .putInt("pref_playing_type", 1)
                  .apply();
     }

     /**
      * Pauses if playing and marks paused either way, then keeps the notification but leaves the
      * foreground on Lollipop and later, so the notification can be dismissed and the service can
      * be stopped.
      */
     public void pause() {
          if (!PlayerState.queue.isEmpty()) {
               if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    PlayerState.paused = true;
                    handler.removeCallbacks(progressRunnable);
               }
               PlayerState.paused = true;
               notifyPaused();
               startForeground(NOTIFICATION_ID, NotificationHelper.build(this, mediaSession));
               updateSessionState();
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    stopForeground(false);
               }
               PlayerState.playing = false;
          } else {
               updateWidget();
          }
     }

    /**
     * Pauses rather than stops, so the player keeps its source and position and idle is not
     * touched; a later play() resumes where it left off. When onSongCompleted calls this, it has
     * already set idle true, so the next play() starts the song from the beginning.
     */
    public void stopPlayback() {
        if (!PlayerState.queue.isEmpty()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            VisualizerManager.getInstance().stop();
            PlayerState.paused = true;
            handler.removeCallbacks(progressRunnable);
            notifyPaused();
            stopForeground(true);
            updateSessionState();
            PlayerState.playing = false;
        }

        // The lock screen is told even when the queue is empty.
        if (LockService.handler != null) {
            LockService.handler.sendEmptyMessage(MSG_PAUSE);
        }
    }

     /**
      * A one-song queue does nothing; shuffle picks a random unplayed index; linear mode advances
      * and wraps to 0 only under repeat-all. Example: five songs at index 4 with repeat-all go to
      * index 0; without it nothing happens.
      */
     private void playNext() {
          int size = PlayerState.queue.size();
          if (size == 1) {
               return;
          }
          // Clearing paused makes play() prepare the new song instead of resuming the old one,
          // since resuming needs paused to be true.
          PlayerState.paused = false;
          if (size > 0) {
               if (PlayerState.shuffle) {
                    playShuffled();
               } else {
                    if (PlayerState.currentPosition < size - 1) {
                         PlayerState.currentPosition++;
                         play();
                    } else if (PlayerState.repeatAll) {
                         PlayerState.currentPosition = 0;
                         play();
                    }
               }
          } else {
               if (MediaUtils.restorePlaybackState(this)) {
                    playNext();
               } else {
                    updateWidget();
               }
          }
     }

     /**
      * Example: three songs and an empty queueIndexes fill it with 0, 1, 2, shuffle it to, say, 2,
      * 0, 1, and play index 2, leaving 0, 1 for the next two picks.
      */
     private void playShuffled() {
          int size = PlayerState.queue.size();
          if (size > 0) {
               if (size > 1) {
                    // queueIndexes holds queue indices not yet played. It is refilled and shuffled
                    // only when empty, so every song plays once per cycle.
                    if (PlayerState.queueIndexes.isEmpty()) {
                         for (int i = 0; i < size; ++i) {
                              PlayerState.queueIndexes.add(i);
                         }
                         Collections.shuffle(PlayerState.queueIndexes);
                    }
                    // With a single song, index 0 is used and queueIndexes is left untouched.
                    PlayerState.currentPosition = PlayerState.queueIndexes.remove(0);
               } else {
                    PlayerState.currentPosition = 0;
               }
               PlayerState.paused = false;
               play();
          }
     }

     /**
      * Mirrors playNext: shuffle mode picks another random unplayed index instead of going back,
      * and linear mode wraps to the last song only under repeat-all.
      */
     private void playPrevious() {
          int size = PlayerState.queue.size();
          if (size == 1) {
               return;
          }
          PlayerState.paused = false;
          if (size > 0) {
               if (PlayerState.shuffle) {
                    playShuffled();
               } else {
                    if (PlayerState.currentPosition > 0) {
                         PlayerState.currentPosition--;
                         play();
                    } else if (PlayerState.repeatAll) {
                         PlayerState.currentPosition = size - 1;
                         play();
                    }
               }
          } else {
               if (MediaUtils.restorePlaybackState(this)) {
                    playPrevious();
               } else {
                    updateWidget();
               }
          }
     }

     /**
      * History is a comma-terminated list of song ids, newest first, with the current song moved
      * to the front. Example: history "7,3,9," and song 3 give ",7,3,9," with ",3," replaced by
      * ",", so "7,9," after the first character is dropped, and "3,7,9," in all; with a limit of 2
      * it is cut to "3,7,".
      */
     private void saveState() {
          String songId = PlayerState.queue.get(PlayerState.currentPosition).getId() + ",";
          String history = preferences.getString("pref_list_history", "");
          if (!"".equals(history)) {
               // Anchored on the leading comma, so "3," does not match inside "13,".
               songId += ("," + history).replace("," + songId, ",").substring(1);
          }
          String[] historyArr = songId.split(",");
          int settingHistoryNum = preferences.getInt("pref_num_of_song_history", 50);
          if (historyArr.length > settingHistoryNum) {
               history = "";
               for (int i = 0; i < settingHistoryNum; ++i) {
                    history += historyArr[i] + ",";
               }
               songId = history;
          }

          // The queue source, playing id, position and type are stored with the history.
          SharedPreferences.Editor editor = preferences.edit();
          editor.putString("pref_list_history", songId);
          editor.putLong("song_list_id", PlayerState.songListId);
          editor.putString("path_folder", PlayerState.folderPath);
          editor.putLong("song_id", PlayerState.playingSongId);
          editor.putInt("song_pos", PlayerState.currentPosition);
          editor.putInt("song_type", PlayerState.playingSongType);
          editor.apply();
     }

     public void onAudioFocusChange(int focusChange) {

     }

     /**
      * Intents without an action, and unknown actions, are ignored.
      */
     private void handleIntent(Intent intent) {
          if (intent != null && intent.getAction() != null) {
               switch (intent.getAction()) {
                    case "action_enable_visualizer":
                         enableVisualizer();
                         break;
                    // Prepares the current song without starting it, so a seek can position the
                    // player before the first play. idle stays true, so play() prepares again
                    // unless a seek message has set idle false first. Preparation errors are only
                    // logged and leave prepared false.
                    case "action_init_player":
                         if (mediaPlayer == null) {
                              mediaPlayer = new MediaPlayer();
                         }
                         if(!PlayerState.queue.isEmpty()){
                              if(PlayerState.currentPosition< 0 || PlayerState.currentPosition >= PlayerState.queue.size()){
                                   break;
                              }
                              try {
                                   mediaPlayer.setDataSource(PlayerState.queue.get(PlayerState.currentPosition).getPath());
                                   prepared = false;
                                   preparing = true;
                                   mediaPlayer.prepare();
                                   prepared = true;
                              }catch (Exception e) {
                                   Logger.log(e.toString());
                              }
                              preparing = false;

                         }

                         break;
                    // The stored value is in minutes and startCountdown takes seconds; a stored 0
                    // cancels the timer.
                    case "action_time_countdown":
                         startCountdown(AppUtils.getPreferences(this)
                                 .getInt("pref_time_countdown", 0) * 60);
                         break;
                    // Cycles off, repeat-all, then repeat-one (both flags set), then off. Example:
                    // with repeatAll true and repeatOne false, one tap sets repeatOne, and the
                    // next clears both.
                    case "action_play_repeat_widget":
                         if (PlayerState.repeatAll) {
                              if (PlayerState.repeatOne) {
                                   PlayerState.repeatAll = false;
                                   PlayerState.repeatOne = false;
                              } else {
                                   PlayerState.repeatOne = true;
                              }
                         } else {
                              PlayerState.repeatAll = true;
                         }
                         SharedPreferences.Editor editor = preferences.edit();
                         editor.putBoolean("pref_repeat_one", PlayerState.repeatOne);
                         editor.putBoolean("pref_repeat_all", PlayerState.repeatAll);
                         editor.apply();
                         updateWidget();
                         break;
                    case "action_play_shuffle_widget":
                         // The new value is the stored preference inverted, which is then written
                         // back before PlayerState.load() runs.
                         PlayerState.shuffle = !preferences.getBoolean("pref_shuffle", false);
                         preferences.edit().putBoolean("pref_shuffle", PlayerState.shuffle).apply();
                         PlayerState.load();
                         updateWidget();
                         break;
                    case "action_play_shuffle":
                         // Records which list or folder the queue came from before picking a
                         // random song; the queue itself must already hold songs.
                         PlayerState.songListId = intent.getLongExtra("song_list_id", 0L);
                         PlayerState.folderPath = intent.getStringExtra("path_folder");
                         playShuffled();
                         break;
                    case "action_stop":
                         stopPlayback();
                         break;
                    case "action_next":
                         playNext();
                         break;
                    case "action_previous":
                         playPrevious();
                         break;
                    case "action_pause":
                         pause();
                         break;
                    case "action_play":
                         // PlayerState.load() runs before play(), which then resumes or prepares
                         // as described on play().
                         PlayerState.load();
                         play();
                         break;
               }
          }
     }
}
