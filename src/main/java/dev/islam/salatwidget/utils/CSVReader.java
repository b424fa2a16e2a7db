package dev.islam.salatwidget.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * CSV File reader to be used by other classes
 * 
 */
public class CSVReader {
  private static final String DEFAULT_CHARSET = "UTF-8";
  /**
   * This is passed to String.split as a regular expression, and "%" has no special meaning there.
   */
  private static final String DEFAULT_SEPARATOR = "%";
  private InputStream is = null;

  public CSVReader(String fileName) throws IOException {
    this(new FileInputStream(fileName));
  }

  public CSVReader(InputStream stream) {
    is = stream;
  }

  /**
   * Reads lines to be end of file
   * 
   * @return Map holding lists of all cities names, latitudes, and longitudes under the keys "names", "lat" and "lon"
   * @throws Exception
   */
  public HashMap<String, ArrayList<String>> readAll() throws Exception {
    BufferedReader in = null;
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<String> lat = new ArrayList<String>();
    ArrayList<String> lon = new ArrayList<String>();
    HashMap<String, ArrayList<String>> allElements = new HashMap<String, ArrayList<String>>();

    try {
      String line;
      in = new BufferedReader(new InputStreamReader(is, DEFAULT_CHARSET));
      while ((line = in.readLine()) != null) {
        // Each line needs at least three fields (name%lat%lon), and any extra fields are ignored.
        // A shorter line throws, and the whole read fails. Index i refers to the same city in all
        // three lists.
        String[] cityEntry = line.split(DEFAULT_SEPARATOR);
        names.add(cityEntry[0]);
        lat.add(cityEntry[1]);
        lon.add(cityEntry[2]);
      }
      allElements.put("names", names);
      allElements.put("lat", lat);
      allElements.put("lon", lon);
      in.close();
    } catch (Exception e) {
      try {
        in.close();
      } catch (Exception exc) {
      }
      throw e;
    }
    return allElements;
  }

}
