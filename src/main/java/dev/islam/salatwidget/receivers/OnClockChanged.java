/*
 * Restarts PrayerService as wakeful work when the clock changes, but only if "creation_status"
 * equals WIDGET_DONE. Before widget setup the default WIDGET_NONE fails the check, and nothing
 * runs.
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
 * BroadcastReceiver called on clock change event
 * 
 */
public class OnClockChanged extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    if (Shareable.WIDGET_DONE == settings.getInt("creation_status", Shareable.WIDGET_NONE)) {
      WakefulIntentService.sendWakefulWork(context, PrayerService.class);
    }
  }
}
