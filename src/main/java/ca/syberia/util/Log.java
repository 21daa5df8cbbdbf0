/*
 * Logging is all static: one global verbosity and at most one open log file at a time, shared by
 * every caller.
 */
package ca.syberia.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Errors always go to stderr; other lines go to stdout as the verbosity allows. While a log file is
 * open, every line shown also goes there.
 */
public class Log
{
  public enum Verbosity
  {
    /**
     * Declaration order sets the level: at VERBOSE, info and verbose lines appear and debug lines
     * do not.
     */
    INFO, VERBOSE, DEBUG
  }

  private static Verbosity s_verbosity = Verbosity.INFO;
  private static PrintWriter s_logFile;

  public static Verbosity parseVerbosity(String verbosity)
  {
    // Case-insensitive; an unknown name throws IllegalArgumentException.
    return Verbosity.valueOf(verbosity.toUpperCase());
  }

  public static void setVerbosity(Verbosity verbosity)
  {
    s_verbosity = verbosity;
  }

  public static void openLogFile(String fileName)
    throws IOException
  {
    // Autoflush makes each println reach the file immediately; FileWriter replaces an existing
    // file.
    s_logFile = new PrintWriter(new FileWriter(fileName), true);
  }

  public static void closeLogFile()
  {
    if (s_logFile != null)
    {
      s_logFile.close();
      s_logFile = null;
    }
  }

  public static void info(String msg)
  {
    log(Verbosity.INFO, msg);
  }

  public static void verbose(String msg)
  {
    log(Verbosity.VERBOSE, msg);
  }

  public static void debug(String msg)
  {
    log(Verbosity.DEBUG, msg);
  }

  public static void error(Object source, int code, String msg)
  {
    error(source, code, msg, null);
  }

  public static void error(Object source, int code, String msg, Throwable throwable)
  {
    // A String source is used as given, a Class by its simple name, and any other object by its
    // class's simple name; a null source throws.
    String name = source instanceof String ? (String) source
            : (source instanceof Class ? (Class<?>) source : source.getClass()).getSimpleName();
    String line = "ERROR " + name + " " + code + ": " + msg + (throwable == null ? "" : " (" + throwable + ")");

    System.err.println(line);
    toLogFile(line);
  }

  private static void log(Verbosity verbosity, String msg)
  {
    if (verbosity.compareTo(s_verbosity) <= 0)
    {
      System.out.println(msg);
      toLogFile(msg);
    }
  }

  private static void toLogFile(String line)
  {
    if (s_logFile != null)
    {
      s_logFile.println(line);
    }
  }
}
