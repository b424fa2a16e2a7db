package dev.islam.salatwidget;

/**
 * Computes the day's salat times from the sun's position. All times are handled as local clock
 * hours; the sun's declination and the equation of time are taken at each event's own instant.
 */
public class SalatEngine
{

	/**
	 * Parameters per method code: fajr angle, maghrib selector (0 angle, 1 minutes after sunset),
	 * maghrib value, isha selector (0 angle, 1 minutes after maghrib), isha value. Code 7 is
	 * custom; codes without a row are unknown.
	 */
	private static final double[][] METHODS =
	{ null, { 18, 1, 0, 0, 18 }, { 15, 1, 0, 0, 15 }, { 18, 1, 0, 0, 17 }, { 18.5, 1, 0, 1, 90 },
			{ 19.5, 1, 0, 0, 17.5 }, null, null, { 18, 1, 0, 0, 17.5 }, { 12, 1, 0, 0, 12 } };

	/** Sun altitude at sunrise and sunset, for refraction and the sun's radius. */
	private static final double HORIZON = -0.833;

	/**
	 * Method 3 is the default, and its row also stands in as the custom parameters until
	 * setCustomParams is called, so code 7 alone gives method 3's times.
	 */
	private int mMethod = 3;
	private double[] mCustom = METHODS[3];
	private int mAsrJuristic = 0;
	private int mHighLats = 3;
	/**
	 * One offset per output row; the array is indexed up to 7, so anything passed to tune() needs
	 * at least eight entries.
	 */
	private int[] mOffsets = new int[8];

	private double mLat;
	private double mLng;
	private double mTz;

	public SalatEngine()
	{
	}

	/** Minutes added to each of the eight output rows, in row order. */
	public void tune(int[] offsets)
	{
		mOffsets = offsets;
	}

	/** Selects a method by code; an unknown code keeps the current one. */
	public void setCalcMethod(int code)
	{
		// Code 7 is accepted although it has no row; 0, negative and out-of-range codes and null
		// rows are refused.
		if (7 == code || (code > 0 && code < METHODS.length && null != METHODS[code]))
		{
			mMethod = code;
		}
	}

	/** The parameters used by method 7, laid out like the rows of METHODS. */
	public void setCustomParams(double[] params)
	{
		// Read at indexes 0 to 4, so it needs at least five entries.
		mCustom = params;
	}

	/** 0 for a shadow factor of 1 (Shafi'i), 1 for a factor of 2 (Hanafi). */
	public void setAsrJuristic(int juristic)
	{
		mAsrJuristic = juristic;
	}

	/** 0 none, 1 middle of the night, 2 one-seventh of the night, 3 angle-based. */
	public void setAdjustHighLats(int rule)
	{
		mHighLats = rule;
	}

	/**
	 * Returns eight {hour, minute} rows: fajr, sunrise, dhuhr, asr, sunset, maghrib, isha and the
	 * following date's fajr. Month is 1-based and tz is in hours east of UTC.
	 */
	public int[][] getDatePrayerTimes(int year, int month, int day, double lat, double lng, double tz)
	{
		// Latitude is kept in radians for the trigonometry, longitude in degrees for the noon
		// formula.
		mLat = Math.toRadians(lat);
		mLng = lng;
		mTz = tz;

		double jd = julianDay(year, month, day);
		double[] times = dayTimes(jd);
		// The last row comes from the following date at the same place, with the same rules.
		double nextFajr = dayTimes(jd + 1)[0];

		int[][] rows = new int[8][];
		for (int i = 0; i < 8; i++)
		{
			double hours = i < 7 ? times[i] : nextFajr;
			// The offset is added before rounding, so it shifts the exact time by whole minutes.
			int minutes = (int) Math.round(hours * 60 + mOffsets[i]);
			// Wraps into 0..1439 for negative values too: -10 minutes gives 1430, shown as 23:50.
			minutes = (minutes % 1440 + 1440) % 1440;
			rows[i] = new int[]
			{ minutes / 60, minutes % 60 };
		}
		return rows;
	}

	/** Julian day number at 0h UT of the given Gregorian date. */
	private static double julianDay(int year, int month, int day)
	{
		// January and February count as months 13 and 14 of the previous year.
		if (month <= 2)
		{
			year -= 1;
			month += 12;
		}
		int century = year / 100;
		// Gregorian correction: for 2024 the century is 20, so 2 - 20 + 5 = -13.
		int leap = 2 - century + century / 4;
		// Example: 2000-01-01 gives 2452653 + 428 + 1 - 13 - 1524.5 = 2451544.5.
		return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + leap - 1524.5;
	}

	/**
	 * The seven times of one date in local hours, with the high latitude rule applied to fajr
	 * and to an angle-based isha.
	 */
	private double[] dayTimes(double jd)
	{
		// Row layout: fajr angle, maghrib selector, maghrib value, isha selector, isha value.
		double[] p = 7 == mMethod ? mCustom : METHODS[mMethod];

		// The hours 5, 6, 12, 15, 18 and 20 are only starting guesses; altitudes below the horizon
		// are negative.
		double fajr = sunAt(jd, 5, -1, -p[0], 0);
		double sunrise = sunAt(jd, 6, -1, HORIZON, 0);
		double dhuhr = sunAt(jd, 12, 0, 0, 0);
		double asr = sunAt(jd, 15, 1, 0, mAsrJuristic + 1);
		double sunset = sunAt(jd, 18, 1, HORIZON, 0);
		// A minutes value becomes hours: 4 minutes adds 0.0667.
		double maghrib = 0 == p[1] ? sunAt(jd, 18, 1, -p[2], 0) : sunset + p[2] / 60;
		double isha = 0 == p[3] ? sunAt(jd, 20, 1, -p[4], 0) : maghrib + p[4] / 60;

		// The night runs from this sunset to the next sunrise
		double night = 24 + sunAt(jd + 1, 6, -1, HORIZON, 0) - sunset;
		// Fajr is measured back from sunrise; isha given in minutes after maghrib is left as it
		// is.
		fajr = limit(fajr, sunrise, -1, p[0], night);
		if (0 == p[3])
		{
			isha = limit(isha, sunset, 1, p[4], night);
		}

		return new double[]
		{ fajr, sunrise, dhuhr, asr, sunset, maghrib, isha };
	}

	/**
	 * Moves a twilight time that is missing (NaN) or further than the rule's portion of the night
	 * from its base (sunrise before it, sunset after it) to that portion.
	 */
	private double limit(double time, double base, int side, double angle, double night)
	{
		if (0 == mHighLats)
		{
			return time;
		}
		// For the angle rule the portion is angle / 60: 18 degrees gives 0.3, so 3 hours of a
		// 10-hour night.
		double portion = 1 == mHighLats ? 0.5 : 2 == mHighLats ? 1 / 7d : angle / 60;
		double max = portion * night;
		// Written this way round so that a NaN time also fails the test
		if (!(side * (time - base) <= max))
		{
			// Example: sunrise 4.0 with a 3-hour limit puts fajr at 1.0.
			return base + side * max;
		}
		return time;
	}

	/**
	 * Local time at which the sun reaches the given altitude in degrees, before noon (side -1),
	 * after noon (side 1) or at noon (side 0). A positive shadow factor replaces the altitude by
	 * the Asr one. The time is refined from the guess, as the sun's position depends on it.
	 */
	private double sunAt(double jd, double guess, int side, double altitude, double shadow)
	{
		double t = guess;
		// Three passes; each uses the sun's position at the time the previous pass found.
		for (int i = 0; i < 3; i++)
		{
			// Days from J2000.0 at the instant t
			double d = jd + (t - mTz) / 24 - 2451545.0;
			double anomaly = Math.toRadians(357.529 + 0.98560028 * d);
			double meanLong = 280.459 + 0.98564736 * d;
			double eclLong = Math.toRadians(meanLong + 1.915 * Math.sin(anomaly) + 0.020 * Math.sin(2 * anomaly));
			double obliquity = Math.toRadians(23.439 - 0.00000036 * d);

			double decl = Math.asin(Math.sin(obliquity) * Math.sin(eclLong));
			double ra = Math.toDegrees(Math.atan2(Math.cos(obliquity) * Math.sin(eclLong), Math.cos(eclLong)));
			// Equation of time in hours, brought into -12..12
			double eqt = (meanLong - ra) / 15;
			// meanLong grows without bound, so whole days are removed: 1440.2 hours becomes 0.2.
			eqt -= 24 * Math.round(eqt / 24);

			// Example: at longitude 39.8262 and tz 3 this gives 12.345 minus the equation of time.
			double noon = 12 + mTz - mLng / 15 - eqt;
			if (0 == side)
			{
				t = noon;
				continue;
			}

			double alt = Math.toRadians(altitude);
			if (shadow > 0)
			{
				// The shadow's length is the object's own length times the factor plus its noon
				// shadow
				alt = Math.atan(1 / (shadow + Math.tan(Math.abs(mLat - decl))));
			}
			// When |cosH| > 1 the sun never reaches that altitude on that day; acos then gives
			// NaN, which limit() replaces for fajr and angle-based isha.
			double cosH = (Math.sin(alt) - Math.sin(mLat) * Math.sin(decl)) / (Math.cos(mLat) * Math.cos(decl));
			// The hour angle is in degrees; 15 degrees make one hour.
			t = noon + side * Math.toDegrees(Math.acos(cosH)) / 15;
		}
		return t;
	}
}
