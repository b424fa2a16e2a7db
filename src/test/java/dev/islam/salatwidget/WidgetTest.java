/*
 * Checks what the widget shows after it is added and what its alarm does. `addWidget` creates a
 * widget through the shadow host and runs the started services. The first test sets Cairo in
 * preferences and then checks the place, the 24-hour times, which label is bold, the Hijri date
 * with offset 2, a switch to AM/PM, and the tap target. The second expects disabling the last
 * widget to cancel the alarm.
 */
package dev.islam.salatwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import dev.islam.salatwidget.utils.HijirHelper;
import dev.islam.salatwidget.utils.Misc;
import dev.islam.salatwidget.utils.Shareable;
import dev.islam.salatwidget.widget.WidgetProvider;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	/**
	 * The shadow alarm manager lets the tests read back the alarms the app scheduled.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private View addWidget() throws Exception {
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_provider);
		// Creating the widget starts the update services, but they only run when the host runs
		// them here.
		Host.runStartedServices();
		return shadowOf(manager).getViewFor(id);
	}

	@Test
	public void showsPlaceTimesHijriAndNextPrayerInBold() throws Exception {
		// `time_format` 1 selects the 24-hour format, and `hijir_offset` 2 is passed on to the
		// Hijri check below.
		prefs.edit().putString("city_manually", "Cairo").putFloat("lat_manually", 30.0444f).putFloat("lng_manually", 31.2357f)
				.putString("adv_timezone_preference", "2").putInt("time_format", 1).putInt("hijir_offset", 2).commit();
		View widget = addWidget();

		assertEquals("Cairo", Host.text(widget, R.id.location));
		String[] keys = { "fajr_time", "sunrise_time", "dohr_time", "asr_time", "maghrib_time", "isha_time" };
		int[] times = { R.id.t_fajr, R.id.t_sunrise, R.id.t_dohr, R.id.t_asr, R.id.t_maghrib, R.id.t_isha };
		for (int i = 0; i < keys.length; i++) {
			// Each shown time must equal its saved epoch value formatted as 24-hour time.
			assertEquals(Shareable.HOUR_FORMAT_24.format(new Date(prefs.getLong(keys[i], -1))), Host.text(widget, times[i]));
		}
		assertTrue(Host.text(widget, R.id.t_fajr).matches("\\d\\d:\\d\\d"));

		// The alarm's salat extra indexes the five prayers without sunrise, matching the order of
		// `labels` below.
		int next = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("salat", -1);
		int[] labels = { R.id.l_fajr, R.id.l_dohr, R.id.l_asr, R.id.l_maghrib, R.id.l_isha };
		for (int i = 0; i < labels.length; i++) {
			// Only the next salat's label is bold.
			assertEquals(i == next, Host.bold(widget, labels[i]));
		}
		assertFalse(Host.bold(widget, R.id.l_sunrise));

		// After isha the widget shows the next day, and its Hijri date
		Calendar day = Calendar.getInstance();
		// If the next salat is fajr and today's fajr has already passed, it is after isha, so the
		// widget shows tomorrow.
		if (0 == next && prefs.getLong("fajr_time", -1) < day.getTimeInMillis()) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The offset of 2 matches the stored `hijir_offset`.
		assertEquals(HijirHelper.getDate(app, day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR), 2),
				Host.text(widget, R.id.t_hijir));

		prefs.edit().putInt("time_format", 0).commit();
		// `Times.update` redraws the existing widget in AM/PM format without re-adding it.
		Times.update(app);
		assertTrue(Host.text(widget, R.id.t_fajr).matches("\\d\\d:\\d\\d [AP]M"));

		// Tapping the widget opens Settings.
		Intent tap = shadowOf(WidgetProvider.getLaunchPendingIntent(app)).getSavedIntent();
		assertEquals(Settings.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void removingTheLastWidgetCancelsTheAlarm() throws Exception {
		addWidget();
		assertTrue(alarms.getNextScheduledAlarm() != null);
		// The broadcast the host sends when the last widget is removed.
		new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertNull(alarms.getNextScheduledAlarm());
		// Checks the app's own view of the alarm as well as the shadow's.
		assertFalse(Misc.isAlarmUp(app));
	}
}
