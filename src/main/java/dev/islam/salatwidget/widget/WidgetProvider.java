package dev.islam.salatwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import dev.islam.salatwidget.Settings;
import dev.islam.salatwidget.utils.Misc;
import dev.islam.salatwidget.wake.PrayerService;
import dev.islam.salatwidget.wake.WakefulIntentService;

/**
 * The home-screen widget. Its content is drawn by Times.refreshWidget, run by PrayerService.
 */
public class WidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The widget ids are not passed on; one PrayerService run is started under the wake lock.
		WakefulIntentService.sendWakefulWork(context, PrayerService.class);
	}

	/**
	 * The last widget was removed, so the salat alarm has nothing left to update.
	 */
	@Override
	public void onDisabled(Context context) {
		Misc.cancelAlarms(context);
	}

	/**
	 * Opens the settings when the widget is tapped.
	 */
	public static PendingIntent getLaunchPendingIntent(Context context) {
		// Request code 0 and flags 0 give the same PendingIntent on every call.
		return PendingIntent.getActivity(context, 0, new Intent(context, Settings.class), 0);
	}
}
