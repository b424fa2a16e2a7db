/*
 * After boot, starts PrayerService as wakeful work, but only once the widget's "creation_status"
 * preference reads WIDGET_DONE. A missing value defaults to WIDGET_NONE, so nothing is scheduled
 * before the widget has been set up.
 */
package dev.islam.salatwidget.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dev.islam.salatwidget.utils.Shareable;
import dev.islam.salatwidget.wake.PrayerService;
import dev.islam.salatwidget.wake.WakefulIntentService;

/**
 * BroadcastReceiver called after device booting and then call prayer service
 * 
 */
public class OnBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    int oldInstall = settings.getInt("creation_status", Shareable.WIDGET_NONE);
    if (Shareable.WIDGET_DONE == oldInstall) {
      WakefulIntentService.sendWakefulWork(context, PrayerService.class);
    }
  }
}
