/*
 * Forwards each alarm broadcast to NotificationService as wakeful work.
 */
package dev.islam.salatwidget.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.islam.salatwidget.wake.NotificationService;
import dev.islam.salatwidget.wake.WakefulIntentService;

/**
 * Broadcast receiver for prayer notification and call notification intent service
 * 
 */
public class OnNotificationReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent dtoIntent = new Intent(context, NotificationService.class);
    // Copies every extra from the alarm intent so NotificationService receives the same data.
    dtoIntent.putExtras(intent.getExtras());
    WakefulIntentService.sendWakefulWork(context, dtoIntent);
  }
}
