package dev.islam.salatwidget.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import dev.islam.salatwidget.receivers.OnNotificationReceiver;

import java.util.TimeZone;

/**
 * Miscellaneous helper methods available to other classes
 * 
 */
public class Misc {
  private static final String[] URI_PROJECTION = new String[] { android.provider.Settings.System.VALUE, };
  private static final String PATTERN_24_HOUR_FORMAT = "24";
  private static final Uri URI_24_HOUR_FORMAT = Uri.withAppendedPath(Settings.System.CONTENT_URI, "time_12_24");

  /**
   * Returns device time zone
   * 
   * @return raw time zone offset from UTC in whole hours
   */
  public static int getTimeZone() {
    TimeZone tz = TimeZone.getDefault();
    // The raw offset ignores daylight saving, and integer division truncates toward zero. For
    // example, +5:30 returns 5 and -3:30 returns -3.
    return tz.getRawOffset() / (1000 * 60 * 60);
  }

  /**
   * check if a salat time alarm is set
   * 
   * @param context
   * @return boolean value to identify if a salat time alarm is set or not
   */
  public static boolean isAlarmUp(Context context) {
    // FLAG_NO_CREATE returns null when no matching PendingIntent exists. The match uses request
    // code 0 and the OnNotificationReceiver component, and extras play no part in it.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, OnNotificationReceiver.class),
        PendingIntent.FLAG_NO_CREATE);
    return (null != pi);
  }

  /**
   * Cancel all old registered alarms
   * 
   * @param context
   */
  public static void cancelAlarms(Context context) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, OnNotificationReceiver.class);
    // The request code and intent must match the ones used when the alarm was set, or am.cancel()
    // finds nothing to cancel.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    am.cancel(pi);
    // Cancelling the PendingIntent too makes isAlarmUp() report that no alarm is set.
    pi.cancel();
  }

  /**
   * Query the system 12/24 hour setting from content uri and return the hour format accordingly.
   * 
   * @param context
   * @return MILITARY_TIME_FORMAT if the device uses 24 hour format, REGULAR_TIME_FORMAT otherwise
   */
  public static final int getDefaultHourFormat(Context context) {
    boolean is24HourFormat = false;
    Cursor cur = context.getContentResolver().query(URI_24_HOUR_FORMAT, URI_PROJECTION, null, null, null);
    // A null cursor, an empty cursor or any value other than "24" all count as 12 hour format.
    if (null != cur) {
      if (cur.moveToFirst()) {
        String value = cur.getString(0);
        is24HourFormat = PATTERN_24_HOUR_FORMAT.equals(value);
      }
      cur.close();
    }
    return (is24HourFormat) ? Shareable.MILITARY_TIME_FORMAT : Shareable.REGULAR_TIME_FORMAT;
  }
}
