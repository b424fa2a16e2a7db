package dev.islam.salatwidget.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver called on clock change event
 * 
 */
public class OnClockChanged extends BroadcastReceiver {
  /**
   * This does nothing, so a clock or time zone change triggers no rescheduling here.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Clock changes are currently ignored
  }
}
