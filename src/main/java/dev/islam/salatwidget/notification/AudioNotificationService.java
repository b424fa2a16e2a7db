/*
 * Plays the athan sound for one salat when started with a play command, and stops it when started
 * with a stop command. playNotification picks the Fajr sound or the athan chosen in preferences,
 * but exits without playing if the ringer is not in normal mode or a call is off hook. While
 * playing, a phone-state listener stops playback when a call rings. The player, its isInitialized
 * flag and mSalatId are shared by these paths, and each stop path ends in exit().
 */
package dev.islam.salatwidget.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import dev.islam.salatwidget.R;
import dev.islam.salatwidget.utils.Shareable;

/**
 * Playing Athan notification class is responsible for playing athan notification sound
 * 
 */
public class AudioNotificationService extends Service {
  /**
   * Created in onCreate, then released and replaced with the chosen sound in playNotification.
   */
  private MediaPlayer mp = null;
  /**
   * True only while mp holds a started, unreleased player, so isPlaying() never queries a released
   * one.
   */
  private boolean isInitialized = false;
  private int mSalatId = 0;

  @Override
  public void onCreate() {
    super.onCreate();
    mp = new MediaPlayer();
  }

  @Override
  public void onDestroy() {
    mp.stop();
    mp.release();
    isInitialized = false;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // An intent without a command is treated as a stop.
    int what = intent.getIntExtra(Shareable.NOTIFICATION_CMDNAME, Shareable.STOP_NOTIFICATION);
    switch (what) {
    case Shareable.PLAY_NOTIFICATION:
      // A second play request while sound is playing is ignored, and the first salat id is kept.
      if (!isPlaying()) {
        mSalatId = intent.getIntExtra(Shareable.WHICH_SALAT, Shareable.FAJR_TIME);
        playNotification();
      }
      break;
    case Shareable.STOP_NOTIFICATION:
      if (isPlaying()) {
        mp.stop();
        mp.release();
        isInitialized = false;
      }
      // Exits even when nothing was playing.
      exit();
      break;
    default:
      break;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public boolean isPlaying() {
    // The short-circuit skips mp.isPlaying() once the player has been released.
    return isInitialized && mp.isPlaying();
  }

  /**
   * Play the athan sound for the current salat, unless the ringer is not in normal mode or a call is active
   */
  private void playNotification() {
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Silent or vibrate mode ends the service without any sound.
    if (AudioManager.RINGER_MODE_NORMAL != am.getRingerMode()) {
      exit();
    } else {
      MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();
      TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      int callState = telMgr.getCallState();
      if (TelephonyManager.CALL_STATE_OFFHOOK == callState) {
        exit();
      } else {
        // Registered before playback starts, so a call that rings during the athan stops it.
        telMgr.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The player made in onCreate is released before a new one replaces it.
        mp.release();
        if (Shareable.FAJR_TIME == mSalatId) {
          mp = MediaPlayer.create(this, R.raw.fajr);
        } else {
          SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
          // The preference is stored as a string. Its default, DEFAULT_NOTIFICATION + "", is "1",
          // which selects the madina sound below.
          int athanId = Integer.parseInt(settings.getString(
              "athan_sound_notification_list", Shareable.DEFAULT_NOTIFICATION + ""));
          switch (athanId) {
          case 0:
            mp = MediaPlayer.create(this, R.raw.makkah);
            break;
          case 1:
            mp = MediaPlayer.create(this, R.raw.madina);
            break;
          case 2:
            mp = MediaPlayer.create(this, R.raw.alaqsa);
            break;
          case 3:
            mp = MediaPlayer.create(this, R.raw.egypt);
            break;
          default:
            break;
          }
        }
        isInitialized = true;
        // Keeps the CPU awake until playback finishes.
        mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mp.start();
        mp.setOnCompletionListener(new OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mediaPlayer) {
            mp.release();
            isInitialized = false;
            exit();
          }
        });
      }
    }
  }

  private void exit() {
    stopSelf();
    // Ends the whole app process, not only this service.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  private class MyPhoneStateListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      // Only a ringing state stops playback; other call states are ignored.
      if (TelephonyManager.CALL_STATE_RINGING == state) {
        if (isPlaying()) {
          mp.stop();
          mp.release();
          isInitialized = false;
          exit();
        }
      }
    }
  }
}
