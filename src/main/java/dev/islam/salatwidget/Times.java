/*
 * Computes one day's prayer times from the stored settings and saves them in the default shared
 * preferences as epoch millis. It then picks the next upcoming salat, sets a wakeup alarm for it
 * and redraws the home-screen widget. The static update method runs these steps in order:
 * calculate, setTimeForNextSalat, schedule, an optional second calculate for the following day,
 * then refreshWidget. calculate writes the "*_time" keys that setTimeForNextSalat and
 * refreshWidget read back. setTimeForNextSalat fills the next-salat fields that schedule and
 * refreshWidget depend on, so those two need it to run first.
 */
package dev.islam.salatwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.widget.RemoteViews;

import dev.islam.salatwidget.receivers.OnNotificationReceiver;
import dev.islam.salatwidget.utils.HijirHelper;
import dev.islam.salatwidget.utils.Misc;
import dev.islam.salatwidget.utils.Shareable;
import dev.islam.salatwidget.widget.WidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Times
{

	private Context mCtx;
	private SharedPreferences mPrefs;

	/**
	 * Both stay -1 until setTimeForNextSalat finds a window containing the current time. While
	 * mAlarmAt is -1, schedule sets no alarm, and while mNextSalatCode is -1, refreshWidget bolds
	 * nothing.
	 */
	private int mNextSalatCode = -1;
	private long mAlarmAt = -1;

	/**
	 * Per-prayer adjustments are re-read from preferences on every calculate call and passed to
	 * the engine through tune.
	 */
	private int mFajrOffset = 0;
	private int mDohrOffset = 0;
	private int mAsrOffset = 0;
	private int mMaghribOffset = 0;
	private int mIshaOffset = 0;

	/**
	 * Holds the date last passed to calculate, with a 1-based month; refreshWidget uses it for the
	 * Hijri date line.
	 */
	private int mDay = 0;
	private int mMonth = 0;
	private int mYear = 0;

	public Times(Context context)
	{
		mCtx = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
	}

	public void calculate(Calendar cDate)
	{
		SalatEngine prayers = new SalatEngine();

		mFajrOffset = mPrefs.getInt("fajr_offset", 0);
		mDohrOffset = mPrefs.getInt("dohr_offset", 0);
		mAsrOffset = mPrefs.getInt("asr_offset", 0);
		mMaghribOffset = mPrefs.getInt("maghreb_offset", 0);
		mIshaOffset = mPrefs.getInt("isha_offset", 0);

		// The eight slots line up with the rows of the returned time table. Slot 7 is the next
		// fajr, so it reuses the fajr offset, while slots 1 and 4 get no adjustment.
		prayers.tune(new int[]
		{ mFajrOffset, 0, mDohrOffset, mAsrOffset, 0, mMaghribOffset, mIshaOffset, mFajrOffset });

		// List preferences keep their selected index as a string, so each one is parsed before it
		// reaches the engine.
		int asrJuristic = Integer.parseInt(mPrefs.getString("adv_method_asr_list_pref", "0"));
		prayers.setAsrJuristic(asrJuristic);

		int higherLatAdj = Integer.parseInt(mPrefs.getString("adv_higher_lat_list_pref", "3"));
		prayers.setAdjustHighLats(higherLatAdj);

		// Maps the preference list index to the engine's own method code, so the two numberings
		// differ. For example, the default index "4" selects engine method 3. Cases 2 and 3 share
		// engine method 1 and override the Asr setting applied just above. An index outside 0 to 8
		// leaves the engine's default method.
		int method = Integer.parseInt(mPrefs.getString("prayer_calculation_method_list_pref", "4"));
		switch (method)
		{
		case 0:
			prayers.setCalcMethod(5);
			break;
		case 1:
			prayers.setCalcMethod(9);
			break;
		case 2:
			prayers.setCalcMethod(1);
			prayers.setAsrJuristic(1);
			break;
		case 3:
			prayers.setCalcMethod(1);
			prayers.setAsrJuristic(0);
			break;
		case 4:
			prayers.setCalcMethod(3);
			break;
		case 5:
			prayers.setCalcMethod(2);
			break;
		case 6:
			prayers.setCalcMethod(4);
			break;
		case 7:
			// A custom method takes both angles from free-text preferences. Unparsable text is
			// overwritten with the default and the default is used, so the same error does not
			// come back on the next update.
			int advFajrAngle, advIshaAngle;
			try
			{
				advFajrAngle = Integer.parseInt(mPrefs.getString("adv_fajr_angle_pref", Shareable.DEFAULT_FAJR_ANGLE));
			}
			catch (NumberFormatException e)
			{
				SharedPreferences.Editor edt = mPrefs.edit();
				edt.putString("adv_fajr_angle_pref", Shareable.DEFAULT_FAJR_ANGLE);
				edt.commit();

				advFajrAngle = Integer.parseInt(Shareable.DEFAULT_FAJR_ANGLE);
			}
			try
			{
				advIshaAngle = Integer.parseInt(mPrefs.getString("adv_isha_angle_pref", Shareable.DEFAULT_ISHA_ANGLE));
			}
			catch (NumberFormatException e)
			{
				SharedPreferences.Editor edt = mPrefs.edit();
				edt.putString("adv_isha_angle_pref", Shareable.DEFAULT_ISHA_ANGLE);
				edt.commit();

				advIshaAngle = Integer.parseInt(Shareable.DEFAULT_ISHA_ANGLE);
			}
			prayers.setCalcMethod(7);
			// Five custom parameters are passed: the fajr angle first, the isha angle last, and
			// fixed values in between.
			prayers.setCustomParams(new double[]
			{ advFajrAngle, 1d, 0d, 0d, advIshaAngle });
			break;
		case 8:
			prayers.setCalcMethod(8);
			break;
		default:
		}

		double tz;
		try
		{
			// A missing key yields the sentinel "1337", which is handled below. Stored text that
			// fails to parse is reset to "0" and treated as a zero offset, so "abc" gives tz = 0
			// rather than the device zone.
			tz = Double.parseDouble(mPrefs.getString("adv_timezone_preference", "1337"));
		}
		catch (NumberFormatException e)
		{
			SharedPreferences.Editor edt = mPrefs.edit();
			edt.putString("adv_timezone_preference", "0");
			edt.commit();

			tz = 0;
		}

		// 1337 means no time zone was set, so the device's one is used
		if (1337 == tz)
		{
			tz = Misc.getTimeZone();
		}

		// Fixing Daylight saving time (DST)
		tz += mPrefs.getInt("time_dst", 0);

		// Calendar months are 0-based, so March comes back as 2 and is stored as 3 for the engine.
		mYear = cDate.get(Calendar.YEAR);
		mMonth = cDate.get(Calendar.MONTH) + 1;
		mDay = cDate.get(Calendar.DAY_OF_MONTH);

		// Coordinates come from manually saved floats. When none are saved, the unknown-position
		// constants are used.
		int[][] prayerTimes = prayers.getDatePrayerTimes(mYear, mMonth, mDay, mPrefs.getFloat("lat_manually", Shareable.UNKNOWN_LATITUDE), mPrefs.getFloat("lng_manually", Shareable.UNKNOWN_LONGITUDE), tz);

		// Each hour and minute pair is placed on the current date from Calendar.getInstance(), not
		// on cDate, with seconds and milliseconds zeroed so stored times fall on whole minutes.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		SharedPreferences.Editor edt = mPrefs.edit();

		c.set(Calendar.HOUR_OF_DAY, prayerTimes[0][0]);
		c.set(Calendar.MINUTE, prayerTimes[0][1]);
		long fj = c.getTimeInMillis();

		c.set(Calendar.HOUR_OF_DAY, prayerTimes[1][0]);
		c.set(Calendar.MINUTE, prayerTimes[1][1]);
		long sr = c.getTimeInMillis();// sun rise.

		c.set(Calendar.HOUR_OF_DAY, prayerTimes[2][0]);
		c.set(Calendar.MINUTE, prayerTimes[2][1]);
		long th = c.getTimeInMillis();

		c.set(Calendar.HOUR_OF_DAY, prayerTimes[3][0]);
		c.set(Calendar.MINUTE, prayerTimes[3][1]);
		long ar = c.getTimeInMillis();

		// Row 4 of the table is skipped; only rows 0 to 3 and 5 to 7 are stored.
		c.set(Calendar.HOUR_OF_DAY, prayerTimes[5][0]);
		c.set(Calendar.MINUTE, prayerTimes[5][1]);
		long mg = c.getTimeInMillis();

		c.set(Calendar.HOUR_OF_DAY, prayerTimes[6][0]);
		c.set(Calendar.MINUTE, prayerTimes[6][1]);
		long i = c.getTimeInMillis();

		c.set(Calendar.HOUR_OF_DAY, prayerTimes[7][0]);
		c.set(Calendar.MINUTE, prayerTimes[7][1]);
		long nfj = c.getTimeInMillis();

		// Times that wrap past midnight belong to the following day
		if (ar < th)
		{
			ar += Shareable.ONE_DAY;
		}
		if (mg < ar)
		{
			mg += Shareable.ONE_DAY;
		}
		if (i < mg)
		{
			i += Shareable.ONE_DAY;
		}
		// Next fajr is normally earlier in the clock day than isha, so it is usually pushed
		// forward. For example, isha at 21:00 and fajr at 05:00 stores fajr at 05:00 on the
		// following day. Fajr and sunrise are never shifted.
		if (nfj < i)
		{
			nfj += Shareable.ONE_DAY;
		}

		// commit writes synchronously, so setTimeForNextSalat and refreshWidget read these values
		// back right after this returns.
		edt.putLong("fajr_time", fj);
		edt.putLong("sunrise_time", sr);
		edt.putLong("dohr_time", th);
		edt.putLong("asr_time", ar);
		edt.putLong("maghrib_time", mg);
		edt.putLong("isha_time", i);
		edt.putLong("next_fajr_time", nfj);
		edt.commit();
	}

	public void schedule()
	{
		if (-1 != mAlarmAt)
		{
			AlarmManager am = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);

			Intent notificationIntent = new Intent(mCtx, OnNotificationReceiver.class);
			notificationIntent.putExtra(Shareable.WHICH_SALAT, mNextSalatCode);
			// The same component and request code 0 give the same PendingIntent each time.
			// FLAG_UPDATE_CURRENT refreshes its salat extra, and AlarmManager.set replaces any
			// earlier alarm for that PendingIntent, so only one notification alarm is pending.
			PendingIntent pi = PendingIntent.getBroadcast(mCtx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, mAlarmAt, pi);
		}
	}

	public void refreshWidget()
	{
		boolean customUI = mPrefs.getBoolean("custom_theme_pref", false);
		RemoteViews updateViews;

		if (customUI)
		{
			updateViews = new RemoteViews(mCtx.getPackageName(), R.layout.custom_widget);
		}
		else
		{
			updateViews = new RemoteViews(mCtx.getPackageName(), R.layout.widget_provider);
		}

		if (customUI)
		{
			int bgColor = mPrefs.getInt("bg_color1_pref", Shareable.DEFAULT_BG_COLOR);

			// The chosen background colour is drawn into a small solid bitmap, which is handed to
			// the custom layout's image view.
			Bitmap wgBgColor = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(wgBgColor);
			canvas.drawColor(bgColor);
			canvas.drawBitmap(wgBgColor, 0, 0, null);
			updateViews.setImageViewBitmap(R.id.cust_wg_bgcolor, wgBgColor);
		}

		// Colour 1 styles every time and label; colour 2 styles the Hijri date, header and
		// location. The header gets a colour but no size.
		int txt1Color = mPrefs.getInt("txt1_color_pref", Shareable.DEFAULT_TXT1_COLOR);
		int txt2Color = mPrefs.getInt("txt2_color_pref", Shareable.DEFAULT_TXT2_COLOR);

		int txt1Size = mPrefs.getInt("txt1_size_pref", Shareable.DEFAULT_TXT1_SIZE);
		int txt2Size = mPrefs.getInt("txt2_size_pref", Shareable.DEFAULT_TXT2_SIZE);

		updateViews.setTextColor(R.id.t_fajr, txt1Color);
		updateViews.setTextColor(R.id.t_sunrise, txt1Color);
		updateViews.setTextColor(R.id.t_dohr, txt1Color);
		updateViews.setTextColor(R.id.t_asr, txt1Color);
		updateViews.setTextColor(R.id.t_maghrib, txt1Color);
		updateViews.setTextColor(R.id.t_isha, txt1Color);
		updateViews.setTextColor(R.id.l_fajr, txt1Color);
		updateViews.setTextColor(R.id.l_sunrise, txt1Color);
		updateViews.setTextColor(R.id.l_dohr, txt1Color);
		updateViews.setTextColor(R.id.l_asr, txt1Color);
		updateViews.setTextColor(R.id.l_maghrib, txt1Color);
		updateViews.setTextColor(R.id.l_isha, txt1Color);
		updateViews.setTextColor(R.id.t_hijir, txt2Color);
		updateViews.setTextColor(R.id.header, txt2Color);
		updateViews.setTextColor(R.id.location, txt2Color);

		// setFloat calls TextView.setTextSize(float) on each view, which reads the value as scaled
		// pixels.
		updateViews.setFloat(R.id.t_fajr, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.t_sunrise, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.t_dohr, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.t_asr, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.t_maghrib, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.t_isha, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.l_fajr, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.l_sunrise, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.l_dohr, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.l_asr, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.l_maghrib, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.l_isha, "setTextSize", txt1Size);
		updateViews.setFloat(R.id.t_hijir, "setTextSize", txt2Size);
		updateViews.setFloat(R.id.location, "setTextSize", txt2Size);

		updateViews.setTextViewText(R.id.location, mPrefs.getString("city_manually", ""));
		// Uses the date from the most recent calculate. After isha, update recalculates for the
		// next day first, so the Hijri line shows tomorrow's date.
		updateViews.setTextViewText(R.id.t_hijir, HijirHelper.getDate(mCtx, mDay, mMonth, mYear, mPrefs.getInt("hijir_offset", 0)));

		Date date = new Date();
		SimpleDateFormat sdf;
		if (mPrefs.getInt("time_format", Shareable.REGULAR_TIME_FORMAT) == Shareable.REGULAR_TIME_FORMAT)
		{
			sdf = Shareable.HOUR_FORMAT_AM_PM;
		}
		else
		{
			sdf = Shareable.HOUR_FORMAT_24;
		}

		// Reads the millis stored by calculate; -1 is used only if calculate never stored a value.
		date.setTime(mPrefs.getLong("fajr_time", -1));
		String fajrTime = sdf.format(date);
		updateViews.setTextViewText(R.id.t_fajr, fajrTime);

		date.setTime(mPrefs.getLong("sunrise_time", -1));
		String sunriseTime = sdf.format(date);
		updateViews.setTextViewText(R.id.t_sunrise, sunriseTime);

		date.setTime(mPrefs.getLong("dohr_time", -1));
		String dohrTime = sdf.format(date);
		updateViews.setTextViewText(R.id.t_dohr, dohrTime);

		date.setTime(mPrefs.getLong("asr_time", -1));
		String asrTime = sdf.format(date);
		updateViews.setTextViewText(R.id.t_asr, asrTime);

		date.setTime(mPrefs.getLong("maghrib_time", -1));
		String maghrebTime = sdf.format(date);
		updateViews.setTextViewText(R.id.t_maghrib, maghrebTime);

		date.setTime(mPrefs.getLong("isha_time", -1));
		String ishaTime = sdf.format(date);
		updateViews.setTextViewText(R.id.t_isha, ishaTime);

		// The next salat's label and time are shown in bold
		SpannableString spannableString = null;
		SpannableString spannableStringTime = null;
		int resourceId = -1;
		int resourceIdTime = -1;
		// Picks the label and time views for the next salat. Sunrise has no case because
		// setTimeForNextSalat never selects it.
		switch (mNextSalatCode)
		{
		case Shareable.FAJR_TIME:
			resourceId = R.id.l_fajr;
			resourceIdTime = R.id.t_fajr;
			spannableString = new SpannableString(mCtx.getText(R.string.fajr));
			spannableStringTime = new SpannableString(fajrTime);
			break;
		case Shareable.DOHR_TIME:
			resourceId = R.id.l_dohr;
			resourceIdTime = R.id.t_dohr;
			spannableString = new SpannableString(mCtx.getText(R.string.dohr));
			spannableStringTime = new SpannableString(dohrTime);
			break;
		case Shareable.ASR_TIME:
			resourceId = R.id.l_asr;
			resourceIdTime = R.id.t_asr;
			spannableString = new SpannableString(mCtx.getText(R.string.asr));
			spannableStringTime = new SpannableString(asrTime);
			break;
		case Shareable.MAGHRIB_TIME:
			resourceId = R.id.l_maghrib;
			resourceIdTime = R.id.t_maghrib;
			spannableString = new SpannableString(mCtx.getText(R.string.maghrib));
			spannableStringTime = new SpannableString(maghrebTime);
			break;
		case Shareable.ISHA_TIME:
			resourceId = R.id.l_isha;
			resourceIdTime = R.id.t_isha;
			spannableString = new SpannableString(mCtx.getText(R.string.isha));
			spannableStringTime = new SpannableString(ishaTime);
			break;
		default:
		}

		// All six labels are first set in normal weight. The bold pair below then overwrites only
		// the next salat's label and time.
		SpannableString sFajr = new SpannableString(mCtx.getText(R.string.fajr));
		SpannableString sSunrise = new SpannableString(mCtx.getText(R.string.sunrise));
		SpannableString sDohr = new SpannableString(mCtx.getText(R.string.dohr));
		SpannableString sAsr = new SpannableString(mCtx.getText(R.string.asr));
		SpannableString sMaghrib = new SpannableString(mCtx.getText(R.string.maghrib));
		SpannableString sIsha = new SpannableString(mCtx.getText(R.string.isha));

		sFajr.setSpan(Shareable.TEXT_NORMAL, 0, sFajr.length(), 0);
		sSunrise.setSpan(Shareable.TEXT_NORMAL, 0, sSunrise.length(), 0);
		sDohr.setSpan(Shareable.TEXT_NORMAL, 0, sDohr.length(), 0);
		sAsr.setSpan(Shareable.TEXT_NORMAL, 0, sAsr.length(), 0);
		sMaghrib.setSpan(Shareable.TEXT_NORMAL, 0, sMaghrib.length(), 0);
		sIsha.setSpan(Shareable.TEXT_NORMAL, 0, sIsha.length(), 0);

		updateViews.setTextViewText(R.id.l_fajr, sFajr);
		updateViews.setTextViewText(R.id.l_sunrise, sSunrise);
		updateViews.setTextViewText(R.id.l_dohr, sDohr);
		updateViews.setTextViewText(R.id.l_asr, sAsr);
		updateViews.setTextViewText(R.id.l_maghrib, sMaghrib);
		updateViews.setTextViewText(R.id.l_isha, sIsha);

		if (-1 != mNextSalatCode)
		{
			spannableStringTime.setSpan(Shareable.TEXT_BOLD, 0, spannableStringTime.length(), 0);
			spannableString.setSpan(Shareable.TEXT_BOLD, 0, spannableString.length(), 0);

			updateViews.setTextViewText(resourceIdTime, spannableStringTime);
			updateViews.setTextViewText(resourceId, spannableString);
		}

		// The update goes to every instance of this provider. Taps on the container and the icon
		// both use the provider's launch intent.
		ComponentName myWidget = new ComponentName(mCtx, WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(mCtx);
		PendingIntent pendingIntent = WidgetProvider.getLaunchPendingIntent(mCtx);
		updateViews.setOnClickPendingIntent(R.id.agenda_appwidget, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.ico_widget, pendingIntent);
		manager.updateAppWidget(myWidget, updateViews);
	}

	/**
	 * Finds which window the current time falls in and stores that window's end as the alarm time
	 * and salat code. Sunrise is not a candidate, so between fajr and dohr the next salat is dohr.
	 * The comparisons are strict, so a time exactly equal to a stored time, or one past next fajr,
	 * matches nothing and leaves both fields unchanged. Returns true only in the window after
	 * isha. For example, at 22:00 with isha at 20:30 and next fajr at 04:50 the following day, it
	 * picks fajr, sets the alarm for 04:50 and returns true.
	 */
	public boolean setTimeForNextSalat()
	{
		boolean shouldUpdateUI = false;

		long rightNow = Calendar.getInstance().getTimeInMillis();
		long fajr_time = mPrefs.getLong("fajr_time", -1);
		long dohr_time = mPrefs.getLong("dohr_time", -1);
		long asr_time = mPrefs.getLong("asr_time", -1);
		long maghrib_time = mPrefs.getLong("maghrib_time", -1);
		long isha_time = mPrefs.getLong("isha_time", -1);
		long next_fajr_time = mPrefs.getLong("next_fajr_time", -1);

		// This first check has no lower bound, so any time before today's fajr targets it.
		if (rightNow < fajr_time)
		{
			mAlarmAt = fajr_time;
			mNextSalatCode = Shareable.FAJR_TIME;
		}
		else if (fajr_time < rightNow && rightNow < dohr_time)
		{
			mAlarmAt = dohr_time;
			mNextSalatCode = Shareable.DOHR_TIME;
		}
		else if (dohr_time < rightNow && rightNow < asr_time)
		{
			mAlarmAt = asr_time;
			mNextSalatCode = Shareable.ASR_TIME;
		}
		else if (asr_time < rightNow && rightNow < maghrib_time)
		{
			mAlarmAt = maghrib_time;
			mNextSalatCode = Shareable.MAGHRIB_TIME;
		}
		else if (maghrib_time < rightNow && rightNow < isha_time)
		{
			mAlarmAt = isha_time;
			mNextSalatCode = Shareable.ISHA_TIME;
		}
		else if (isha_time < rightNow && rightNow < next_fajr_time)
		{
			mAlarmAt = next_fajr_time;
			mNextSalatCode = Shareable.FAJR_TIME;
			shouldUpdateUI = true;
		}

		return shouldUpdateUI;
	}

	public static void update(Context ctx)
	{
		// A fresh instance starts with both next-salat fields at -1.
		Times salat = new Times(ctx);

		Calendar cal = Calendar.getInstance();
		salat.calculate(cal);
		boolean shouldUpdate = salat.setTimeForNextSalat();
		// The alarm is set before any recalculation, so it uses the window found from today's
		// stored times.
		salat.schedule();

		// After isha the widget shows the following day's times
		if (shouldUpdate)
		{
			cal.add(Calendar.DAY_OF_MONTH, 1);
			salat.calculate(cal);
		}

		salat.refreshWidget();
	}
}
