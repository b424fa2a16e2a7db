package dev.islam.salatwidget.utils;

/**
 * Log class for adb dump; logging is currently disabled
 * 
 */
public class Log {

  /**
   * This does nothing, so callers only pay for building the message string.
   */
  public static void e(String logMe) {
  }
}
