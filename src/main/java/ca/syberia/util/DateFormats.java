/*
 * Hands out a new UTC formatter on each call, so callers never share a SimpleDateFormat, which is
 * not thread-safe.
 */
package ca.syberia.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateFormats
{
  public static DateFormat getFileName()
  {
    DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }
}
