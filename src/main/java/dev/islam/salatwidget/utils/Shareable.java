/*
 * Holds constants shared across the app: service command codes, intent extra keys, salat ids with
 * preference keys and labels, notification modes, widget-state markers, shared date formats and
 * text styles, and display defaults. settingsHandler is the only mutable static.
 */
package dev.islam.salatwidget.utils;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.style.StyleSpan;

import dev.islam.salatwidget.ui.colorpicker.ColorPickerPreference;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Common settings and constant for application
 * 
 */
public class Shareable {

  /**
   * Static and assignable from any class, so all users share a single Handler.
   */
  public static Handler settingsHandler;

  /**
   * Values of the NOTIFICATION_CMDNAME extra that AudioNotificationService reads.
   */
  public static final int STOP_NOTIFICATION = 1;
  public static final int PLAY_NOTIFICATION = 0;

  public static final String NOTIFICATION_CMDNAME = "cmd";
  public static final String WHICH_SALAT = "salat";

  /**
   * Salat ids also index PARYERS_NOTIFICATION_PREF and SALAT_LABEL, which list the salats in the
   * same order. FAJR_TIME selects the Fajr sound.
   */
  public static final int FAJR_TIME = 0;
  public static final int DOHR_TIME = 1;
  public static final int ASR_TIME = 2;
  public static final int MAGHRIB_TIME = 3;
  public static final int ISHA_TIME = 4;
  public static final String[] PARYERS_NOTIFICATION_PREF = { "fajr_notification", "dohr_notification", "asr_notification",
      "maghreb_notification", "isha_notification", };
  public static final String[] SALAT_LABEL = { "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", };

  public static final int ATHAN_NOTIFICATION = 0;
  /**
   * As a string it is the athan list's default, and AudioNotificationService maps 1 to the madina
   * sound.
   */
  public static final int DEFAULT_NOTIFICATION = 1; // Madina is the default athan
                                                    // player
  public static final int NO_NOTIFICATION = 2;
  // Shared preferences
  public static final int WIDGET_NONE = 10;
  /**
   * The receivers schedule PrayerService only when "creation_status" holds this value.
   */
  public static final int WIDGET_DONE = 30;
  // Constant object holders
  public static final SimpleDateFormat LOGGER_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
  public static final SimpleDateFormat HOUR_FORMAT_24 = new SimpleDateFormat("HH:mm", Locale.US);
  public static final SimpleDateFormat HOUR_FORMAT_AM_PM = new SimpleDateFormat("hh:mm aaa", Locale.US);

  public static final StyleSpan TEXT_NORMAL = new StyleSpan(Typeface.NORMAL);
  public static final StyleSpan TEXT_BOLD = new StyleSpan(Typeface.BOLD);

  public static final int REGULAR_TIME_FORMAT = 0;
  public static final int MILITARY_TIME_FORMAT = 1;

  // default city description shown
  public static final String UNKNOWN_CITY = "Unknown";

  public static final String CITY_BY_GPS_LOOKUP = "GPS Based";

  /**
   * A value of -1 marks a coordinate that is not known.
   */
  public static final int UNKNOWN_LONGITUDE = -1;
  public static final int UNKNOWN_LATITUDE = -1;

  public static final String DEFAULT_ISHA_ANGLE = "17";
  public static final String DEFAULT_FAJR_ANGLE = "18";

  /**
   * Equals 86,400,000 ms, which fits in int arithmetic before widening to long.
   */
  public static final long ONE_DAY = 1000 * 60 * 60 * 24;

  public static final String LOGGER_FILE = "MuslimSalatWidget.txt";
  public static final String LOGGER_TAG = "[MSW]";

  // Marketplace feedback email
  public static final String FEEDBACK_EMAIL = "feedback@app.example";

  /**
   * The colors are parsed from hex strings once, when the class loads.
   */
  public static final int DEFAULT_BG_COLOR = ColorPickerPreference.convertToColorInt("#25ffffff");
  public static final int DEFAULT_TXT1_COLOR = ColorPickerPreference.convertToColorInt("#ff666666");
  public static final int DEFAULT_TXT2_COLOR = ColorPickerPreference.convertToColorInt("#ff666666");

  public static final int DEFAULT_TXT1_SIZE = 13;
  public static final int DEFAULT_TXT2_SIZE = 10;

}
