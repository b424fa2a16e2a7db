package dev.islam.salatwidget.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Class responsible for file Logging facility both informational and exceptions
 * 
 */
public class FileLogger {
  private FileOutputStream out = null;
  private Formatter formatter = null;
  private Handler handler = null;
  private Logger logger = null;

  /**
   * Logging is enabled only when external storage is writable and the file opens. Otherwise logger
   * stays null, and both infoDump methods do nothing.
   */
  private FileLogger() {
    try {
      File sdCard = Environment.getExternalStorageDirectory();
      if (sdCard.canWrite()) {
        logger = Logger.getLogger(Shareable.LOGGER_TAG);
        // The true flag opens the file in append mode, so the log grows across runs.
        out = new FileOutputStream(new File(sdCard, Shareable.LOGGER_FILE), true);
        formatter = new SimpleFormatter() {
          // Format record as level, date and message on one line
          @Override
          public String format(LogRecord record) {
            // Each record takes one line: level, time in "dd/MM/yyyy HH:mm", the message, then the
            // throwable's class and message if any. No stack traces are written.
            return record.getLevel() + " " + Shareable.LOGGER_DATE_FORMAT.format(new Date(record.getMillis())) + " "
                + record.getMessage() + (null == record.getThrown() ? "" : " " + record.getThrown()) + "\n";
          }
        };
        handler = new StreamHandler(out, formatter);
        logger.addHandler(handler);
      }
    } catch (FileNotFoundException e) {
    } // If the log file cannot be opened, logging stays disabled
  }

  // Singleton
  private static class SingletonHolder {
    /**
     * The holder class is initialised on the first getInstance() call, which creates the instance
     * lazily and only once.
     */
    private final static FileLogger INSTANCE = new FileLogger();
  }

  /**
   * Retrieve the instance of this singleton class
   * 
   * @return FileLogger
   */
  public static FileLogger getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Information dump method to log a message
   * 
   * @param msg
   *          Message to be logged
   */
  public void infoDump(String msg) {
    if (null != logger) {
      logger.log(Level.INFO, msg);
      // StreamHandler buffers its output, so each record is flushed to reach the file immediately.
      handler.flush();
    }
  }

  /**
   * Exception dump method to log exception message
   * 
   * @param t
   *          Exception to be logged
   */
  public void infoDump(Throwable t) {
    if (null != logger) {
      logger.log(Level.INFO, "Error", t);
      handler.flush();
    }
  }
}
