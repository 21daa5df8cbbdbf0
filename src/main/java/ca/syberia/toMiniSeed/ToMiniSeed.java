/*
 * Converts stored seismic data into miniSEED output. It adds output naming, record length and an
 * optional split of the output by time to the generic converter. Settings come from the command
 * line through parseArguments and the setters, and processBinaryRDF then fills record length,
 * output name and duration from the conversion header. writeFilesToFormat either streams every
 * station into one SeedVolumeOutputStream, or walks the overall time range in fixed windows with
 * one file per window, passing each station only its time ranges inside that window. Stations copy
 * the record length when createStation runs, so a later change does not reach stations already
 * created.
 */
package ca.syberia.toMiniSeed;

import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.miniSeed.SeedVolumeOutputStream;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public class ToMiniSeed
  extends AbstractDataConverter<ToMiniSeedStation, ToMiniSeedChannel>
{
  private static final String DAY_SUFFIX = "d";
  private static final String HOUR_SUFFIX = "h";
  private static final String MINUTE_SUFFIX = "m";
  private static final String SECOND_SUFFIX = "s";
  /**
   * Sentinel duration that means no split: writeFilesToFormat writes a single file when the
   * duration equals it.
   */
  public static final int ALL_DATA_IN_ONE_FILE = -1;

  private static final String VERSION_FILE = "ToMiniSeed-version";
  private static final String FORMAT_NAME = "ToMiniSeed";
  private static final String FORMAT_HEADER = "MINISEED";
  /**
   * The header text must carry FORMAT_HEADER starting at this character offset, so characters 10
   * through 17 are compared.
   */
  private static final int MINISEED_POSITION = 10;
  private static final int DEFAULT_RECORD_LENGTH = 512;

  private static final String RECORD_LENGTH_ARGUMENT = "recordLength";
  private static final String OUTPUT_FILE_ARGUMENT = "output";
  private static final String DURATION_ARGUMENT = "duration";
  protected static final String OUTPUT_FILE_SUFFIX = ".output";

  private String m_outputFileName;
  private int m_recordLength = DEFAULT_RECORD_LENGTH;
  /**
   * Duration of each output file in nanoseconds; it starts at ALL_DATA_IN_ONE_FILE, so output is
   * one file unless a duration is set.
   */
  private long m_duration = ALL_DATA_IN_ONE_FILE;

  public ToMiniSeed(List<File> files)
  {
    this(files, true);
  }

  public ToMiniSeed(List<File> files, boolean createLog)
  {
    this(files, createLog, false);
  }

  public ToMiniSeed(List<File> files, boolean createLog, boolean isMiniSeedOnlyFile)
  {
    super(files, createLog, isMiniSeedOnlyFile);
  }

  public ToMiniSeed(String storeDataFileName)
  {
    this(new File(storeDataFileName));
  }

  public ToMiniSeed(File storeDataFileName)
  {
    this(storeDataFileName, true);
  }

  public ToMiniSeed(File storeDataFileName, boolean createLog)
  {
    this(storeDataFileName, createLog, false);
  }

  public ToMiniSeed(File storeDataFileName, boolean createLog,
          boolean isMiniSeedOnlyFile)
  {
    super(storeDataFileName, createLog, isMiniSeedOnlyFile);
  }

  public String getVersionFile()
  {
    return VERSION_FILE;
  }

  public String getFormatConversionName()
  {
    return FORMAT_NAME;
  }

  @Override
  protected void processBinaryRDF()
  {
    super.processBinaryRDF();

    try
    {
      // The header's record length is applied unconditionally and replaces any recordLength option
      // given earlier; when the header lookup fails, DEFAULT_RECORD_LENGTH is applied instead.
      setRecordLength(getRecordLengthFromBinaryRdf());

      // A name given by the output option wins, and only otherwise is getFileName used.
      if (m_outputFileName == null)
      {
        setOutputFileName(getFileName());
      }

      // The header's duration is used only when none was given on the command line.
      if (getDuration() == ALL_DATA_IN_ONE_FILE)
      {
        setDuration(getDurationFromBinaryRdf());
      }
    }
    catch (Exception ex)
    {
      // failures here are ignored; the current settings stay in effect
    }
  }

  /**
   * Reads the per-file duration entry of the data description from the metadata. Any exception
   * from the lookup, the cast to NmxNumber or the conversion is logged and yields
   * ALL_DATA_IN_ONE_FILE, so the output stays a single file.
   */
  protected long getDurationFromBinaryRdf()
  {
    try
    {
      NmxNumber nmxNumber = (NmxNumber) getMetaBundle().getObjectWithSubjectPredicate(getDataDescriptionOutput(),
              PredefinedTokens.NMX_TERMS_SEED_FILE_DURATION);

      return nmxNumber.longValue();
    }
    catch (Exception ex)
    {
      Log.error(this, 8, "Problem getting duration of each file from conversion header." +
              "  Using default value of all", ex);
    }

    return ALL_DATA_IN_ONE_FILE;
  }

  /**
   * Same lookup as the duration, for the record length; on any exception it logs and returns
   * DEFAULT_RECORD_LENGTH, 512.
   */
  protected int getRecordLengthFromBinaryRdf()
  {
    try
    {
      NmxNumber nmxNumber = (NmxNumber) getMetaBundle().getObjectWithSubjectPredicate(getDataDescriptionOutput(),
              PredefinedTokens.NMX_TERMS_SEED_DATA_RECORD_LENGTH);

      return nmxNumber.intValue();
    }
    catch (Exception ex)
    {
      Log.error(this, 12, "Problem getting record length from conversion header." +
              "  Using default value of " + DEFAULT_RECORD_LENGTH, ex);
    }

    return DEFAULT_RECORD_LENGTH;
  }

  /**
   * In the single-file case both the volume stream and the file stream are closed in finally, even
   * when a station write throws.
   */
  protected void writeFilesToFormat()
    throws Exception
  {
    FileOutputStream fileOutputStream = getFileOutputStream();

    if (getDuration() == ALL_DATA_IN_ONE_FILE)
    {
      SeedVolumeOutputStream seedVolumeOutputStream = new SeedVolumeOutputStream(fileOutputStream,
              getRecordLength());
      try
      {
        writeFilesToFormat(seedVolumeOutputStream);
      }
      finally
      {
        seedVolumeOutputStream.close();
        fileOutputStream.close();
      }
    }
    else
    {
      // The stream opened above is closed unused; the per-window overload opens its own files with
      // time-stamped names.
      fileOutputStream.close();
      // one output file per duration
      writeFilesToFormat(getDuration());
    }
  }

  /**
   * Splits the overall time range into consecutive half-open windows of durationInNs and writes
   * each to its own file. For example, a range from 0 to 2.5 h with a 1 h duration gives windows
   * starting at 0, 1 h and 2 h, so three files. Because the loop test is startTime <= endTime, an
   * end lying exactly on a window boundary starts one more window at that end.
   */
  private void writeFilesToFormat(long durationInNs)
    throws Exception
  {
    TimeRange overAllTimeRange = getMaxTimeRange();
    long startTime = overAllTimeRange.getStart();
    long endTime = overAllTimeRange.getEnd();

    for (; startTime <= endTime; startTime += durationInNs)
    {
      TimeRange timeRange = new InclusiveExclusiveTimeRange(startTime,
              startTime + durationInNs);

      // The file name is built from the window start converted to milliseconds.
      FileOutputStream fileOutputStream = getFileOutputStream(timeRange.getStartMillis());
      SeedVolumeOutputStream seedVolumeOutputStream = new SeedVolumeOutputStream(
              fileOutputStream, getRecordLength());

      try
      {
        for (ToMiniSeedStation station : getStations().values())
        {
          // Each station receives only the part of its time range list between this window's start
          // and end.
          LongRangeList<TimeRange> timeRangeList = station.getTimeRangeList().subList(timeRange.getStart(),
                  timeRange.getEnd());
          station.writeStation(seedVolumeOutputStream, timeRangeList);
        }
      }
      finally
      {
        seedVolumeOutputStream.close();
        fileOutputStream.close();
      }
    }
  }

  /**
   * Single-file path: every station writes its complete time range list into the shared stream, in
   * the iteration order of getStations().
   */
  private void writeFilesToFormat(SeedVolumeOutputStream seedVolumeOutputStream)
    throws Exception
  {
    for (ToMiniSeedStation station : getStations().values())
    {
      station.writeStation(seedVolumeOutputStream, station.getTimeRangeList());
    }
  }

  /**
   * Throws when the header text at MINISEED_POSITION does not match. A header shorter than 18
   * characters makes substring throw StringIndexOutOfBoundsException, which also stops the
   * conversion.
   */
  protected void checkFormatSpecificHeaderInfo(String dataHeader)
    throws Exception
  {
    String miniSeedString = dataHeader.substring(MINISEED_POSITION,
            MINISEED_POSITION + FORMAT_HEADER.length());

    if (!miniSeedString.equals(FORMAT_HEADER))
    {
      throw new Exception("Improper MiniSeed format type.");
    }
  }

  protected void checkReadyToConvert()
    throws Exception
  {
    // The call can also throw FileNotFoundException when the output directory cannot be created.
    if (getOutputFileName() == null)
    {
      throw new Exception("No output filename supplied");
    }
  }

  @Override
  protected ToMiniSeedStation createStation(ComponentId componentId)
  {
    // Stations capture the record length at creation and pass it on to their channels.
    return new ToMiniSeedStation(componentId, getRecordLength(),
            getTimeRange());
  }

  /**
   * Opens, creating or truncating, the single output file; on failure the name is logged before
   * the exception is rethrown.
   */
  protected FileOutputStream getFileOutputStream()
    throws FileNotFoundException
  {
    try
    {
      return new FileOutputStream(getOutputFileName());
    }
    catch (FileNotFoundException ex)
    {
      String msg = "Cannot create output file: [" + getOutputFileName() + "]";
      Log.error(this, 10, msg);
      throw ex;
    }
  }

  protected FileOutputStream getFileOutputStream(long startTimeInMs)
    throws FileNotFoundException
  {
    String fileName = getOutputFileName(startTimeInMs);

    try
    {
      return new FileOutputStream(fileName);
    }
    catch (FileNotFoundException ex)
    {
      String msg = "Cannot create output file: [" + fileName + "]";
      Log.error(this, 11, msg, ex);
      throw ex;
    }
  }

  /**
   * Parses a count followed by a one-letter unit into nanoseconds. The last character is always
   * dropped before parsing, so "30m" gives 30 × 60,000,000,000 = 1,800,000,000,000 ns. Units are
   * matched case-insensitively. A non-numeric count throws NumberFormatException, and an empty
   * string throws StringIndexOutOfBoundsException.
   */
  public void setDuration(String durationString)
    throws Exception
  {
    long duration = Long.valueOf(durationString.substring(0, durationString.length() - 1));

    if (durationString.toLowerCase().endsWith(SECOND_SUFFIX))
    {
      duration *= 1000000000L;
    }
    else if (durationString.toLowerCase().endsWith(MINUTE_SUFFIX))
    {
      duration *= 60000000000L;
    }
    else if (durationString.toLowerCase().endsWith(HOUR_SUFFIX))
    {
      duration *= 3600000000000L;
    }
    else if (durationString.toLowerCase().endsWith(DAY_SUFFIX))
    {
      duration *= 86400000000000L;
    }

    setDuration(duration);
  }

  /**
   * Per-window name: the base output name, an underscore, then the start time formatted by
   * DateFormats.getFileName().
   */
  protected String getOutputFileName(long startTimeInMs)
    throws FileNotFoundException
  {
    return getOutputFileName() + "_" + DateFormats.getFileName().format(startTimeInMs);
  }

  /**
   * Returns the configured name, or defaults to the first input file's absolute path plus
   * OUTPUT_FILE_SUFFIX and caches that default. It also creates missing parent directories and
   * throws FileNotFoundException if mkdirs fails, so both stream openers get their directory made
   * first.
   */
  protected String getOutputFileName()
    throws FileNotFoundException
  {
    if (m_outputFileName == null)
    {
      m_outputFileName = getFiles().get(0).getAbsolutePath() + OUTPUT_FILE_SUFFIX;
    }

    File file = new File(m_outputFileName);
    File dir = file.getAbsoluteFile().getParentFile();

    if (!dir.exists())
    {
      if (!dir.mkdirs())
      {
        throw new FileNotFoundException("Cannot create directories for: " + m_outputFileName);
      }
    }

    return m_outputFileName;
  }

  public void setOutputFileName(String outputFileName)
  {
    m_outputFileName = outputFileName;
  }

  public int getRecordLength()
  {
    return m_recordLength;
  }

  public void setRecordLength(int recordLength)
  {
    m_recordLength = recordLength;
  }

  protected long getDuration()
  {
    return m_duration;
  }

  protected void setDuration(long duration)
  {
    m_duration = duration;
  }

  /**
   * Exits with status 1 when no input is given; otherwise it configures the converter from the
   * arguments and runs the conversion.
   */
  public static void main(String[] args)
  {
    if (args.length < 1)
    {
      printUsage();
      System.exit(1);
    }

    ToMiniSeed storeDataToMiniSeed = parseArguments(args);

    storeDataToMiniSeed.doConversion();
  }

  protected static void printUsage()
  {
    System.out.println("Usage: [StoreData|MiniSeed]ToMiniSeed Input [options]");
    System.out.println("Input - File or Directory to convert.");
    System.out.println("        For a directory it will convert all the files with the suffix .seed");
    System.out.println(" ");
    System.out.println("Options:");
    System.out.println("    " + OUTPUT_FILE_ARGUMENT + "=FileName");
    System.out.println("        Sets the output file name.  By default the output file name");
    System.out.println("        is the input name plus " + OUTPUT_FILE_SUFFIX + ".  If the duration argument is used");
    System.out.println("        each of the output files are the outputfile name _yyyyMMdd_HHmmss.");
    System.out.println("    " + DURATION_ARGUMENT + "=number[" + SECOND_SUFFIX + "|" + MINUTE_SUFFIX + "|" + HOUR_SUFFIX + "|" + DAY_SUFFIX + "]");
    System.out.println("        Sets the output duration of each file.  It is the number of:");
    System.out.println("            " + SECOND_SUFFIX + " - seconds");
    System.out.println("            " + MINUTE_SUFFIX + " - minutes");
    System.out.println("            " + HOUR_SUFFIX + " - hours");
    System.out.println("            " + DAY_SUFFIX + " - days");
    System.out.println("        specified.");

    System.out.println("    log=[INFO|VERBOSE|DEBUG]");
    System.out.println("        Sets the log verbosity.");
    System.out.println("    " + RECORD_LENGTH_ARGUMENT + "=number");
    System.out.println("        The length of each data record.  Must be a power of two.");
    System.out.println("        The default is " + DEFAULT_RECORD_LENGTH
            + ".  Either 512 or 4096 are the most common sizes.");
    System.out.println("   timeAudit Does a time audit on the file, correcting any misaligned data records.");
  }

  /**
   * The first argument is always the input file or directory. Later arguments of the form
   * key=value are matched on the key case-insensitively, while bare flags must match exactly. An
   * unknown option or an unparsable duration ends the process with status 1 or 2, and a
   * non-integer recordLength throws NumberFormatException out of this method.
   */
  protected static ToMiniSeed parseArguments(String[] args)
  {
    ToMiniSeed storeDataToMiniSeed = new ToMiniSeed(args[0]);

    for (int i = 1; i < args.length; i++)
    {
      String arg = args[i];
      int indexOfEqualSign = arg.indexOf("=");

      if (indexOfEqualSign != -1)
      {
        if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(RECORD_LENGTH_ARGUMENT))
        {
          int recordLength = Integer.valueOf(arg.substring(indexOfEqualSign + 1));
          storeDataToMiniSeed.setRecordLength(recordLength);
        }
        else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase("log"))
        {
          Log.setVerbosity(Log.parseVerbosity(arg.substring(indexOfEqualSign + 1)));
        }
        else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(OUTPUT_FILE_ARGUMENT))
        {
          String fileName = arg.substring(indexOfEqualSign + 1);
          storeDataToMiniSeed.setOutputFileName(fileName);
        }
        else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(DURATION_ARGUMENT))
        {
          String duration = arg.substring(indexOfEqualSign + 1);

          try
          {
            storeDataToMiniSeed.setDuration(duration);
          }
          catch (Exception e)
          {
            System.out.println("Cannot parse Duration: " + duration);
            e.printStackTrace();
            System.exit(2);
          }
        }
      }
      else if (arg.equals("x45ms"))
      {
        storeDataToMiniSeed.setMiniSeedFileOnly(true);
      }
      else if (arg.equals("timeAudit"))
      {
        storeDataToMiniSeed.setTimeAudit(true);
      }
      else
      {
        Log.error(ToMiniSeed.class, 1, "Unexpected option in the command line: " + arg);
        printUsage();
        System.exit(1);
      }
    }

    return storeDataToMiniSeed;
  }

}
