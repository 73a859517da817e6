// Stands in for the host platform's Values: parsing and formatting numbers.
package net.sf.zalrabex.util;

import java.util.Locale;

public class Values
{
  /**
   * Parse an int; 0 for null or not a number.
   */
  public static int getInt(String value)
  {
    try
    {
      return value == null ? 0 : Integer.parseInt(value.trim());
    }
    catch(NumberFormatException ex)
    {
      return 0;
    }
  }

  /**
   * Parse a long; 0 for null or not a number.
   */
  public static long getLong(String value)
  {
    try
    {
      return value == null ? 0 : Long.parseLong(value.trim());
    }
    catch(NumberFormatException ex)
    {
      return 0;
    }
  }

  /**
   * Parse a float; 0 for null or not a number.
   */
  public static float getFloat(String value)
  {
    try
    {
      return value == null ? 0 : Float.parseFloat(value.trim());
    }
    catch(NumberFormatException ex)
    {
      return 0;
    }
  }

  /**
   * Format a number with the given number of decimals, independent of locale.
   */
  public static String formatNumber(float value, int decimals)
  {
    return String.format(Locale.ROOT, "%." + decimals + "f", value);
  }
}
