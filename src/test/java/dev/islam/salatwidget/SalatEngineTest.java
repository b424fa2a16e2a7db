/*
 * Checks SalatEngine's eight rows against the adhan library for the same place, date and angles,
 * allowing two minutes either way, and checks that the Asr juristic, custom parameters and tune
 * offsets move the rows as intended. All times are compared as minutes of the local day, so values
 * on either side of midnight still count as near.
 */
package dev.islam.salatwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.HighLatitudeRule;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Date;

import org.junit.Test;

/**
 * Checks SalatEngine against the adhan library and covers its options.
 */
public class SalatEngineTest
{

	private static int minutes(int[] row)
	{
		return row[0] * 60 + row[1];
	}

	private static void assertNear(String what, long expected, int actual)
	{
		// floorMod maps the difference into 0..1439; 2 or less, or 1438 or more, means within two
		// minutes either way, e.g. actual 1 and expected 1439 give 2.
		long diff = Math.floorMod(actual - expected, 1440L);
		assertTrue(what + ": " + actual + " vs " + expected, diff <= 2 || diff >= 1438);
	}

	private static long local(Date date, int tz)
	{
		// Epoch minutes shifted by tz hours and wrapped to the minute of the day; tz 3 adds 180
		// minutes.
		return Math.floorMod(date.getTime() / 60000 + tz * 60, 1440L);
	}

	/** Compares all eight rows with adhan for the same place, date and parameters. */
	private static void assertMatchesAdhan(SalatEngine engine, CalculationParameters params, double lat, double lng, int tz, int y, int m, int d)
	{
		int[][] rows = engine.getDatePrayerTimes(y, m, d, lat, lng, tz);
		Coordinates place = new Coordinates(lat, lng);
		PrayerTimes today = new PrayerTimes(place, new DateComponents(y, m, d), params);
		PrayerTimes next = new PrayerTimes(place, new DateComponents(y, m, d + 1), params);
		Date[] expected =
		{ today.fajr, today.sunrise, today.dhuhr, today.asr, today.maghrib, today.maghrib, today.isha, next.fajr };
		for (int i = 0; i < 8; i++)
		{
			assertNear(lat + " row " + i, local(expected[i], tz), minutes(rows[i]));
		}
	}

	@Test
	public void matchesAdhanInMakkahAndCairo()
	{
		SalatEngine engine = new SalatEngine();
		engine.setCalcMethod(4);
		// Method 4 is fajr at 18.5 degrees and isha 90 minutes after maghrib; the int 90 selects
		// adhan's isha-interval constructor.
		assertMatchesAdhan(engine, new CalculationParameters(18.5, 90), 21.4225, 39.8262, 3, 2024, 6, 15);

		engine.setCalcMethod(5);
		// Method 5 is fajr 19.5 and isha 17.5 degrees; 17.5 is a double, so adhan treats it as an
		// angle.
		CalculationParameters egyptian = new CalculationParameters(19.5, 17.5);
		assertMatchesAdhan(engine, egyptian, 30.0444, 31.2357, 2, 2024, 12, 1);
	}

	@Test
	public void highLatitudeRulesMatchAdhan()
	{
		HighLatitudeRule[] rules =
		{ HighLatitudeRule.MIDDLE_OF_THE_NIGHT, HighLatitudeRule.SEVENTH_OF_THE_NIGHT, HighLatitudeRule.TWILIGHT_ANGLE };
		for (int rule = 1; rule <= 3; rule++)
		{
			SalatEngine engine = new SalatEngine();
			engine.setAdjustHighLats(rule);
			// The engine's default method 3 uses 18 and 17 degrees; 17.0 is written as a double so
			// adhan takes it as an angle.
			CalculationParameters mwl = new CalculationParameters(18, 17.0);
			mwl.highLatitudeRule = rules[rule - 1];
			// In June isha has no solution at 60N; in April it has one, too late in the night.
			assertMatchesAdhan(engine, mwl, 60, 10.75, 2, 2024, 6, 21);
			assertMatchesAdhan(engine, mwl, 60, 10.75, 2, 2024, 4, 20);
		}
	}

	@Test
	public void hanafiAsrIsLater()
	{
		SalatEngine engine = new SalatEngine();
		int shafii = minutes(engine.getDatePrayerTimes(2024, 3, 1, 30.0444, 31.2357, 2)[3]);
		engine.setAsrJuristic(1);
		int hanafi = minutes(engine.getDatePrayerTimes(2024, 3, 1, 30.0444, 31.2357, 2)[3]);
		// The Hanafi shadow factor of 2 must put Asr more than 30 minutes after the Shafi'i one.
		assertTrue(hanafi - shafii > 30);
	}

	@Test
	public void customParamsAreUsed()
	{
		SalatEngine engine = new SalatEngine();
		int[][] mwl = engine.getDatePrayerTimes(2024, 3, 1, 30.0444, 31.2357, 2);
		engine.setCalcMethod(7);
		engine.setCustomParams(new double[]
		{ 20, 0, 4, 1, 90 });
		int[][] custom = engine.getDatePrayerTimes(2024, 3, 1, 30.0444, 31.2357, 2);

		// A deeper fajr angle than the default 18 must give an earlier fajr.
		assertTrue(minutes(custom[0]) < minutes(mwl[0]));
		assertTrue(minutes(custom[5]) > minutes(custom[4]));
		// With isha by minutes, isha is exactly maghrib plus 90 minutes.
		assertEquals(minutes(custom[5]) + 90, minutes(custom[6]));
	}

	@Test
	public void tuneShiftsEachRow()
	{
		SalatEngine engine = new SalatEngine();
		int[][] plain = engine.getDatePrayerTimes(2024, 3, 1, 30.0444, 31.2357, 2);
		engine.tune(new int[]
		{ 1, 2, 3, 4, 5, 6, 7, 8 });
		int[][] tuned = engine.getDatePrayerTimes(2024, 3, 1, 30.0444, 31.2357, 2);
		for (int i = 0; i < 8; i++)
		{
			// Row i moves by i + 1 minutes; this holds while no row crosses midnight.
			assertEquals(minutes(plain[i]) + i + 1, minutes(tuned[i]));
		}
	}
}
