/*
 * Checks how `Times` turns stored settings into prayer times and how it picks the next salat.
 * `update` writes string settings for Makkah, calls `Times.update`, and reads back the six saved
 * times as minutes. Preferences are not cleared between calls within a test, so each call inherits
 * every earlier setting. The later tests control the default time zone and the place so that the
 * widget's bold label, the scheduled alarm and the Hijri day can be checked.
 */
package dev.islam.salatwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import dev.islam.salatwidget.utils.HijirHelper;
import dev.islam.salatwidget.utils.Shareable;
import dev.islam.salatwidget.widget.WidgetProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The settings that Times turns into the engine's parameters, and its choice of the next salat.
 */
@RunWith(RobolectricTestRunner.class)
public class TimesTest {
	/**
	 * The order fixes array indices: 0 is fajr, 3 is asr, 4 is maghrib, 5 is isha.
	 */
	private static final String[] KEYS = { "fajr_time", "sunrise_time", "dohr_time", "asr_time", "maghrib_time", "isha_time" };
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Stores the given string settings in Makkah, runs Times.update and returns the saved times in minutes. */
	private long[] update(String... keyValues) {
		SharedPreferences.Editor edt = prefs.edit().putFloat("lat_manually", 21.4225f).putFloat("lng_manually", 39.8262f);
		for (int i = 0; i < keyValues.length; i += 2) {
			edt.putString(keyValues[i], keyValues[i + 1]);
		}
		edt.commit();
		Times.update(app);
		long[] minutes = new long[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// Saved times are epoch milliseconds. Dividing by 60000 gives minutes, and a missing
			// key (-1) becomes 0.
			minutes[i] = prefs.getLong(KEYS[i], -1) / 60000;
		}
		return minutes;
	}

	@Test
	public void methodListAsrAndCustomAngles() {
		// Time zone 3 set here stays in effect for every later call in this test.
		long[] mwl = update("adv_timezone_preference", "3", "prayer_calculation_method_list_pref", "4");
		// Method 6's isha falls exactly 90 minutes after method 4's maghrib.
		assertEquals(90, update("prayer_calculation_method_list_pref", "6")[5] - mwl[4]);
		// Asr method 1 puts asr more than 30 minutes after the method 4 default.
		assertTrue(update("adv_method_asr_list_pref", "1", "prayer_calculation_method_list_pref", "4")[3] > mwl[3] + 30);
		// Karachi's two entries set the Asr method themselves, whatever adv_method_asr_list_pref holds
		assertEquals(mwl[3], update("adv_method_asr_list_pref", "1", "prayer_calculation_method_list_pref", "3")[3]);
		// Method 2 gives the later asr even with `adv_method_asr_list_pref` at 0.
		assertTrue(update("adv_method_asr_list_pref", "0", "prayer_calculation_method_list_pref", "2")[3] > mwl[3] + 30);

		// Custom method 7 with angles 18 and 17 reproduces method 4's fajr and isha.
		long[] custom = update("prayer_calculation_method_list_pref", "7", "adv_fajr_angle_pref", "18", "adv_isha_angle_pref", "17");
		assertEquals(mwl[0], custom[0]);
		assertEquals(mwl[5], custom[5]);
		// A larger fajr angle means the sun is deeper below the horizon, so fajr comes earlier.
		assertTrue(update("adv_fajr_angle_pref", "20")[0] < custom[0]);
		// A bad angle is reset to its default
		assertEquals(custom[0], update("adv_fajr_angle_pref", "x", "adv_isha_angle_pref", "")[0]);
		// The defaults are written back into the preferences, not just used for the calculation.
		assertEquals("18", prefs.getString("adv_fajr_angle_pref", null));
		assertEquals("17", prefs.getString("adv_isha_angle_pref", null));
	}

	@Test
	public void timeZoneAndDaylightSaving() {
		long[] zero = update("adv_timezone_preference", "0");
		long[] three = update("adv_timezone_preference", "3");
		for (int i = 0; i < KEYS.length; i++) {
			// Zone 3 moves every time by 3 × 60 = 180 minutes.
			assertEquals(zero[i] + 180, three[i]);
		}
		// DST adds 60 minutes and stays set for the following calls.
		prefs.edit().putInt("time_dst", 1).commit();
		assertEquals(three[2] + 60, update()[2]);
		// A bad time zone is reset to 0
		assertEquals(zero[2] + 60, update("adv_timezone_preference", "GMT")[2]);
		assertEquals("0", prefs.getString("adv_timezone_preference", null));
	}

	@Test
	public void afterIshaTheWidgetShowsTomorrowAndTheAlarmIsTheNextFajr() throws Exception {
		// A device clock at 22:30 and a place whose noon is near 12:00 on it
		long now = System.currentTimeMillis();
		// `now / 60000 % 1440` is the UTC minute of day. The offset takes it to 22:30 (1350),
		// wrapped into [-720, 720). Example: UTC 10:00 is 600, so 1350 - 600 + 720 = 1470, mod
		// 1440 gives 30, minus 720 gives -690, and 600 - 690 reads as 22:30 the day before.
		int offset = (int) Math.floorMod(22 * 60 + 30 - now / 60000 % 1440 + 720, 1440) - 720;
		TimeZone saved = TimeZone.getDefault();
		// The default zone is swapped so that `Calendar.getInstance()` in both the app and the
		// test sees 22:30.
		TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "T"));
		try {
			// At 4 minutes per degree, longitude offset/4 puts solar noon near 12:00. The zone
			// preference is in hours, for example -690 becomes "-11.5".
			prefs.edit().putFloat("lat_manually", 0f).putFloat("lng_manually", offset / 4f)
					.putString("adv_timezone_preference", "" + offset / 60d).commit();
			AppWidgetManager manager = AppWidgetManager.getInstance(app);
			int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_provider);
			Host.runStartedServices();

			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
					.getNextScheduledAlarm();
			// Salat 0 is fajr.
			assertEquals(0, shadowOf(alarm.operation).getSavedIntent().getIntExtra("salat", -1));
			long hours = (alarm.getTriggerAtMs() - now) / 3600000;
			// On the equator, fajr after 22:30 falls about 5 to 7 hours ahead.
			assertTrue(hours >= 5 && hours <= 7);
			assertTrue(Host.bold(shadowOf(manager).getViewFor(id), R.id.l_fajr));
			Calendar tomorrow = Calendar.getInstance();
			// The widget is expected to show tomorrow's Hijri date after isha.
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			assertEquals(HijirHelper.getDate(app, tomorrow.get(Calendar.DAY_OF_MONTH), tomorrow.get(Calendar.MONTH) + 1,
					tomorrow.get(Calendar.YEAR), 0), Host.text(shadowOf(manager).getViewFor(id), R.id.t_hijir));
		} finally {
			// Restoring the default zone keeps the other tests on the real clock's zone.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void withNoNextSalatTheWidgetShowsTheTimesAndNoBoldLabel() {
		prefs.edit().putFloat("lat_manually", 21.4225f).putFloat("lng_manually", 39.8262f)
				.putString("adv_timezone_preference", "3").commit();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_provider);
		// Calls `calculate` and `refreshWidget` directly instead of going through the service, so
		// no next salat is chosen.
		Times times = new Times(app);
		times.calculate(Calendar.getInstance());
		times.refreshWidget();

		View view = shadowOf(manager).getViewFor(id);
		int[] timeIds = { R.id.t_fajr, R.id.t_sunrise, R.id.t_dohr, R.id.t_asr, R.id.t_maghrib, R.id.t_isha };
		int[] labelIds = { R.id.l_fajr, R.id.l_sunrise, R.id.l_dohr, R.id.l_asr, R.id.l_maghrib, R.id.l_isha };
		for (int i = 0; i < KEYS.length; i++) {
			// Every time is expected in the AM/PM format, and no label is bold.
			assertEquals(Shareable.HOUR_FORMAT_AM_PM.format(new Date(prefs.getLong(KEYS[i], -1))), Host.text(view, timeIds[i]));
			assertFalse(Host.bold(view, labelIds[i]));
		}
	}
}
