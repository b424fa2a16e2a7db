/*
 * Handles a wake-up for one prayer by refreshing the prayer times and, if alerts are enabled for
 * that prayer, alerting the user. The "sound_alert" preference picks the kind of alert: starting
 * the audio service along with a notification that stops it when clicked, or a plain notification
 * with sound, vibration and lights. doWakefulWork fills the preference and notification manager
 * fields that playNotification and showNotification then read, so those helpers only work once it
 * has run.
 */
package dev.islam.salatwidget.wake;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dev.islam.salatwidget.R;
import dev.islam.salatwidget.Settings;
import dev.islam.salatwidget.Times;
import dev.islam.salatwidget.notification.AudioNotificationService;
import dev.islam.salatwidget.utils.Shareable;

/**
 * Shows a notification to the user.
 */
public class NotificationService extends WakefulIntentService {
	private NotificationManager mNM;
	private SharedPreferences mSharedPrefs = null;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void doWakefulWork(Context ctx, Intent intent) {
    	// These fields are set on every wake-up, before the private helpers read them.
    	this.mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        this.mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The prayer index sent with the wake-up; it indexes the per-prayer preference keys here
        // and the labels in showNotification.
        int whichSalat = intent.getIntExtra(Shareable.WHICH_SALAT, -1);

        Times.update( this );

        // Each prayer has its own toggle, which is off unless the user has turned it on.
        boolean shouldPlay = mSharedPrefs.getBoolean( Shareable.PARYERS_NOTIFICATION_PREF[whichSalat], false );
        if ( shouldPlay ) {
        	this.playNotification( whichSalat );
        }
        
    }


    /**
    * Show a notification while this service is running.
    */
    private void showNotification(int salat, boolean isAdhanNotification) {
        CharSequence text;

        // The adhan variant adds the stop hint because clicking this notification sends the stop
        // command to the audio service.
        if ( isAdhanNotification ) {
            text = getText(R.string.alarm_service_started) + "" + getText(R.string.sound_notification_stop);
        } else {
            text = getText(R.string.alarm_service_started);
        }
        Notification notification = new Notification(R.drawable.kaba_ico, text, System.currentTimeMillis());
        PendingIntent contentIntent; 
        if ( isAdhanNotification ) {
            // clicking the notification stops the audio
            final Intent iService = new Intent( );
            iService.setClass(this, AudioNotificationService.class);
            iService.putExtra( Shareable.NOTIFICATION_CMDNAME, Shareable.STOP_NOTIFICATION );
            contentIntent = PendingIntent.getService(this, 0, iService, 0);
        } else {
            // Without adhan audio, tapping opens Settings, and the default sound is the only
            // audible cue.
            contentIntent = PendingIntent.getActivity(this, 0, new Intent( this, Settings.class ), 0);
            // have the phone ring when the status bar is shown
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        // The title is the label of the prayer that woke the service, and the body is the text
        // chosen above.
        notification.setLatestEventInfo(this, Shareable.SALAT_LABEL[salat], text, contentIntent);
        // Have the phone vibrate
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Have the light flash
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // Dismiss the notification when clicked
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Send the notification.
        // We use a string id because it is a unique number.
        mNM.notify(R.string.alarm_service_started, notification);
    }


    private void playNotification( int whichSalat ) {
        // A missing preference reads as NO_NOTIFICATION, which reaches the default case, so no
        // alert is shown.
        int alertType = mSharedPrefs.getInt("sound_alert", Shareable.NO_NOTIFICATION);
        switch ( alertType ) {
            case Shareable.ATHAN_NOTIFICATION:
            {
                // audio notification
                final Intent iService = new Intent( );
                iService.setClass(this, AudioNotificationService.class);
                iService.putExtra( Shareable.NOTIFICATION_CMDNAME, Shareable.PLAY_NOTIFICATION );
                iService.putExtra( Shareable.WHICH_SALAT, whichSalat );
                // show a notification just in case the user wants to stop it
                this.showNotification( whichSalat, true );
                startService(iService);
            }
                break;
            case Shareable.DEFAULT_NOTIFICATION:
                // leds notification
                this.showNotification( whichSalat, false );
                break;
            // Any other value, including NO_NOTIFICATION, shows nothing and plays nothing.
            default:
                break;
        }
    }


}
