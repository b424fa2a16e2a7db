/*
 * Converts a Gregorian date into a Hijri date string of the form "day month, year". julianDate
 * gives a Julian day number, and getDate counts days from FIRST_JULIAN_DAY. It splits that count
 * into 30-year cycles of D30 days, finds the year within the cycle from cumulative year lengths,
 * and then finds the month and day from cumulative month lengths.
 */
package dev.islam.salatwidget.utils;

import android.content.Context;

import dev.islam.salatwidget.R;

import java.util.Arrays;

/**
 * Converts Gregorian to Hijir date representation
 * 
 */
public class HijirHelper {

  /**
   * Subtracted from the Julian day so the day count starts at zero here.
   */
  private static final int FIRST_JULIAN_DAY = 1948440;
  /**
   * Day totals at the end of each year of a 30-year cycle, with 354- or 355-day years. Index 0
   * stays 0 so index j - 1 is valid for the first year.
   */
  private static final int[] CUMULATIVE_LENGTH_OF_YEAR = new int[31];
  private static final int D30;
  /**
   * Month-end day totals for alternating 30- and 29-day months. Index 0 stays 0.
   */
  private static final int[] CUMULATIVE_DAYS_IN_ORDINARY_YEAR = new int[13];
  private static final int HIJIR_OFFSET = 1;
  static {
    CUMULATIVE_LENGTH_OF_YEAR[1] = 354;
    CUMULATIVE_LENGTH_OF_YEAR[2] = 709;
    CUMULATIVE_LENGTH_OF_YEAR[3] = 1063;
    CUMULATIVE_LENGTH_OF_YEAR[4] = 1417;
    CUMULATIVE_LENGTH_OF_YEAR[5] = 1772;
    CUMULATIVE_LENGTH_OF_YEAR[6] = 2126;
    CUMULATIVE_LENGTH_OF_YEAR[7] = 2481;
    CUMULATIVE_LENGTH_OF_YEAR[8] = 2835;
    CUMULATIVE_LENGTH_OF_YEAR[9] = 3189;
    CUMULATIVE_LENGTH_OF_YEAR[10] = 3544;
    CUMULATIVE_LENGTH_OF_YEAR[11] = 3898;
    CUMULATIVE_LENGTH_OF_YEAR[12] = 4252;
    CUMULATIVE_LENGTH_OF_YEAR[13] = 4607;
    CUMULATIVE_LENGTH_OF_YEAR[14] = 4961;
    CUMULATIVE_LENGTH_OF_YEAR[15] = 5315;
    CUMULATIVE_LENGTH_OF_YEAR[16] = 5670;
    CUMULATIVE_LENGTH_OF_YEAR[17] = 6024;
    CUMULATIVE_LENGTH_OF_YEAR[18] = 6379;
    CUMULATIVE_LENGTH_OF_YEAR[19] = 6733;
    CUMULATIVE_LENGTH_OF_YEAR[20] = 7087;
    CUMULATIVE_LENGTH_OF_YEAR[21] = 7442;
    CUMULATIVE_LENGTH_OF_YEAR[22] = 7796;
    CUMULATIVE_LENGTH_OF_YEAR[23] = 8150;
    CUMULATIVE_LENGTH_OF_YEAR[24] = 8505;
    CUMULATIVE_LENGTH_OF_YEAR[25] = 8859;
    CUMULATIVE_LENGTH_OF_YEAR[26] = 9214;
    CUMULATIVE_LENGTH_OF_YEAR[27] = 9568;
    CUMULATIVE_LENGTH_OF_YEAR[28] = 9922;
    CUMULATIVE_LENGTH_OF_YEAR[29] = 10277;
    CUMULATIVE_LENGTH_OF_YEAR[30] = 10631;

    D30 = CUMULATIVE_LENGTH_OF_YEAR[30];

    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[1] = 30;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[2] = 59;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[3] = 89;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[4] = 118;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[5] = 148;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[6] = 177;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[7] = 207;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[8] = 236;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[9] = 266;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[10] = 295;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[11] = 325;
    CUMULATIVE_DAYS_IN_ORDINARY_YEAR[12] = 354;

  }

  /**
   * Twelve month names, indexed by month number minus one.
   */
  private static final int[] hijirMonth = new int[] { R.string.muharam, R.string.safar, R.string.rabi_1, R.string.rabi_2,
      R.string.jumada_1, R.string.jumada_2, R.string.rajab, R.string.shaban, R.string.ramadan, R.string.shawal,
      R.string.dualqida, R.string.dualhija, };

  /**
   * Convert Gregorian date into equivalent Hijir date
   * 
   * @param ctx
   *          Application context
   * @param date
   *          Gregorian day of month to be converted
   * @param month
   *          Gregorian month
   * @param year
   *          Gregorian year
   * @param dayOffset
   *          Offset day to be applied on the day of the date
   * @return String Converted Hijir date
   */
  public static String getDate(Context ctx, int date, int month, int year, int dayOffset) {
    int julianNoDays = julianDate(year, month, date) + dayOffset;
    int daysUpToNow = julianNoDays - FIRST_JULIAN_DAY;
    // Full 30-year cycles completed. q is the 1-based day within the current cycle, from 1 to D30.
    int p = daysUpToNow / D30;
    int q = daysUpToNow + 1 - D30 * p;
    // For a day between two totals, binarySearch returns -(insertion point) - 1, and this line
    // converts that back to the insertion point. Example: q = 401 falls between 354 and 709, so j
    // = 2, q1 = 401 - 354 = 47, and with p = 1 the year becomes 32.
    int j = Arrays.binarySearch(CUMULATIVE_LENGTH_OF_YEAR, q);
    j = j < 0 ? -j - 1 : j;
    int q1 = q - CUMULATIVE_LENGTH_OF_YEAR[j - 1];
    j = j + p * 30;
    // Months come in 59-day pairs. The cap at 5 keeps day 355 of a long year in month 12: (354) /
    // 59 = 6 is capped to 5, so p1 = 59, k1 = 1, m = 12 and n = 355 - 325 = 30. With q1 = 47, k =
    // 0, p1 = 46, k1 = 1, m = 2 and n = 47 - 30 = 17.
    int k = Math.min((q1 - 1) / 59, 5);
    int p1 = (q1 - 1) - k * 59;
    int k1 = p1 / 30;
    int m = k * 2 + k1 + 1;
    int n = q1 - CUMULATIVE_DAYS_IN_ORDINARY_YEAR[m - 1];
    return new StringBuilder(n + "").append(" ").append(ctx.getString(hijirMonth[m - 1])).append(", ").append(j).toString();
  }

  private static int julianDate(int y, int m, int d) {
    double b, jd;
    int year = y, month = m, day = d;
    // January and February count as months 13 and 14 of the previous year, so a leap day falls at
    // the end of the counted year.
    if (month <= 2) {
      year -= 1;
      month += 12;
    }
    double a = Math.floor(year / 100d);
    // b applies the Gregorian century correction.
    b = 2 - a + Math.floor(a / 4d);
    jd = Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    // For 1 January 2000, year = 1999, month = 13, a = 19 and b = -13, giving jd = 2451544.5,
    // which rounds to 2451545.
    return (int) Math.round(jd);
  }
}
