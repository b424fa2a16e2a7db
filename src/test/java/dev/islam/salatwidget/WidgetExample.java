/*
 * A runnable example of the whole flow as a user sees it. The test plays the widget host and the
 * user: it creates a widget and opens Settings with that widget id. It then enters a city,
 * latitude and longitude through the location dialog, and a time zone through the time-zone edit
 * dialog, taking each from a system property with a Makkah default. After Back, it runs the
 * started services and prints each label with its time, the Hijri date and the next alarm. Nothing
 * is asserted, so the output is only for reading.
 */
package dev.islam.salatwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import dev.islam.salatwidget.widget.WidgetProvider;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * README's start: does the widget host's part. Adds a widget, opens Settings for it, enters the
 * place given as -Dcity, -Dlat, -Dlng and -Dtz through the settings' own dialogs, presses Back,
 * runs the services that the app started and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// The shadow manager acts as the host, so the provider receives an update for this id.
		int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_provider);

		Settings settings = Robolectric.buildActivity(Settings.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		// The location dialog is found as the latest dialog shown after the tap.
		Host.tap(settings, "city_manually_preference");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.city_edit)).setText(System.getProperty("city", "Makkah"));
		((EditText) dialog.findViewById(R.id.latitude_edit)).setText(System.getProperty("lat", "21.4225"));
		((EditText) dialog.findViewById(R.id.longitude_edit)).setText(System.getProperty("lng", "39.8262"));
		// Each positive button click saves the dialog's fields to preferences.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Host.tap(settings, "adv_timezone_preference");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The time-zone preference uses the platform's `android.R.id.edit` field.
		EditText tz = (EditText) dialog.findViewById(android.R.id.edit);
		tz.setText(System.getProperty("tz", "3"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Back closes Settings. The app then starts the services that update the widget.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The widget view only holds the new values once these services have run.
		Host.runStartedServices();

		View widget = shadowOf(manager).getViewFor(widgetId);
		System.out.println("City:    " + Host.text(widget, R.id.location));
		int[] labels = { R.id.l_fajr, R.id.l_sunrise, R.id.l_dohr, R.id.l_asr, R.id.l_maghrib, R.id.l_isha };
		int[] times = { R.id.t_fajr, R.id.t_sunrise, R.id.t_dohr, R.id.t_asr, R.id.t_maghrib, R.id.t_isha };
		for (int i = 0; i < labels.length; i++) {
			// Bold marks the label of the next salat.
			System.out.printf("%-8s %s%s%n", Host.text(widget, labels[i]), Host.text(widget, times[i]),
					Host.bold(widget, labels[i]) ? "   <- next (bold)" : "");
		}
		System.out.println("Hijri:   " + Host.text(widget, R.id.t_hijir));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The alarm's intent carries the salat index as the "salat" extra.
		System.out.println("Alarm:   " + new Date(alarm.getTriggerAtMs()) + ", salat "
				+ shadowOf(alarm.operation).getSavedIntent().getIntExtra("salat", -1));
	}
}
