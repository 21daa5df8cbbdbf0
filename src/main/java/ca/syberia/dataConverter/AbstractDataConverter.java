/*
 * Converts one or more seed input files into a subclass-chosen output format. The constructor
 * expands directories into their .seed files. doConversion then reads every file in order and
 * hands each decoded record to a channel. Channels are keyed by component id, inside stations
 * keyed by "network.station". After reading, it calls checkReadyToConvert and writeFilesToFormat.
 * Unless mini-SEED-only mode is set, each file begins with a text header line, a 4-byte length and
 * that many bytes of binary RDF, parsed into the MetaBundle that output settings such as
 * getFileName read. A later file replaces the bundle. Channel temp files are deleted whether or
 * not the conversion succeeded.
 */
package ca.syberia.dataConverter;

import ca.syberia.field.MetaBundle;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.seismic.SampleRate;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.DataRecordIterator;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractDataConverter<S extends AbstractDataConverterStation<C>, C extends AbstractDataConverterChannel>
{
  private static final String SEED_SUFFIX = ".seed";
  private static final String LOG_SUFFIX = ".log";
  private static final TimeRange ALL_TIME = new InclusiveExclusiveTimeRange(Long.MIN_VALUE, Long.MAX_VALUE);

  private final List<File> m_files = new ArrayList<>();
  private final boolean m_createLog;
  private boolean m_miniSeedFileOnly;
  private boolean m_timeAudit;
  /**
   * Keyed by "network.station"; the LinkedHashMap keeps stations in the order their first record
   * was read.
   */
  private final Map<String, S> m_stations = new LinkedHashMap<>();
  /**
   * Raw RDF block of the most recently read file, replaced by each file that has a header.
   */
  private byte[] m_binaryRdf;
  private MetaBundle m_metaBundle;

  /**
   * A directory stands for its .seed files, sorted by name.
   */
  protected AbstractDataConverter(List<File> files, boolean createLog, boolean miniSeedFileOnly)
  {
    for (File file : files)
    {
      // listFiles returns null when the path is not a directory, so a plain file is kept as given.
      // A directory with no .seed files adds nothing.
      File[] seedFiles = file.listFiles((dir, name) -> name.endsWith(SEED_SUFFIX));

      if (seedFiles == null)
      {
        m_files.add(file);
      }
      else
      {
        // Files are read in pathname order. Order matters because each channel's next expected
        // start time carries over from one record to the next.
        Arrays.sort(seedFiles);
        m_files.addAll(Arrays.asList(seedFiles));
      }
    }

    m_createLog = createLog;
    m_miniSeedFileOnly = miniSeedFileOnly;
  }

  protected AbstractDataConverter(File file, boolean createLog, boolean miniSeedFileOnly)
  {
    this(List.of(file), createLog, miniSeedFileOnly);
  }

  public abstract String getVersionFile();

  public abstract String getFormatConversionName();

  protected abstract void checkFormatSpecificHeaderInfo(String dataHeader)
    throws Exception;

  protected abstract void checkReadyToConvert()
    throws Exception;

  protected abstract void writeFilesToFormat()
    throws Exception;

  protected abstract S createStation(ComponentId componentId);

  public boolean doConversion()
  {
    boolean converted = false;

    try
    {
      // The log is named after the first input, so "data/a.seed" logs to "data/a.seed.log".
      if (m_createLog && !m_files.isEmpty())
      {
        Log.openLogFile(m_files.get(0).getPath() + LOG_SUFFIX);
      }

      // The version text is a classpath resource at the root. A missing resource makes this step
      // throw, which ends as a failed conversion.
      try (InputStream version = getClass().getResourceAsStream("/" + getVersionFile()))
      {
        Log.info(getFormatConversionName() + " version "
                + new String(version.readAllBytes(), StandardCharsets.US_ASCII).trim());
      }

      try
      {
        // Every file is read, and all samples are spooled into temp files, before any output is
        // written.
        for (File file : m_files)
        {
          readFile(file);
        }

        checkReadyToConvert();
        Log.verbose("Writing the output");
        writeFilesToFormat();
        converted = true;
      }
      finally
      {
        // This runs even when reading or writing throws, so temp files are removed before the
        // exception reaches the outer catch.
        for (S station : m_stations.values())
        {
          for (C channel : station.getChannels().values())
          {
            channel.deleteTempFiles();
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure, including opening the log or reading the version, is reported with code 1 and
      // makes doConversion return false.
      Log.error(this, 1, "Conversion failed", ex);
    }

    Log.closeLogFile();
    return converted;
  }

  private void readFile(File file)
    throws Exception
  {
    Log.verbose("Reading " + file);

    try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
    {
      if (!m_miniSeedFileOnly)
      {
        StringBuilder dataHeader = new StringBuilder();

        // Reads single bytes up to a newline or end of stream; the newline is consumed but not
        // kept, and each byte becomes one char.
        for (int c = input.read(); c != '\n' && c != -1; c = input.read())
        {
          dataHeader.append((char) c);
        }

        checkFormatSpecificHeaderInfo(dataHeader.toString());
        // A big-endian 4-byte length prefixes the RDF bytes; the test helper writes it with
        // ByteBuffer.putInt.
        m_binaryRdf = new byte[input.readInt()];
        input.readFully(m_binaryRdf);
        processBinaryRDF();
      }

      // The rest of the stream, whether after the header or from the first byte, is read as
      // mini-SEED records.
      DataRecordIterator records = new DataRecordIterator(input);

      while (records.hasNext())
      {
        addRecord(records.next());
      }
    }
  }

  private void addRecord(DataRecord record)
    throws Exception
  {
    DataHeader header = record.getHeader();
    // SEED header codes are fixed-width and space-padded, so trimming keeps, for example, "XX "
    // and "XX" as the same key.
    ComponentId componentId = new ComponentId(header.getNetworkCode().trim(), header.getStationIdentifier().trim(),
            header.getLocationIdentifier().trim(), header.getChannelIdentifier().trim());
    // createStation is called only for the first record of a station, so it receives that record's
    // component id.
    S station = m_stations.computeIfAbsent(componentId.getNetwork() + "." + componentId.getStation(),
            key -> createStation(componentId));
    C channel = station.getChannels().computeIfAbsent(componentId, station::createChannel);
    SampleRate sampleRate = new SampleRate(record.getSampleRate());
    Instant start = record.getStartBtime().toInstant();
    // Epoch nanoseconds: a start of 1.5 s becomes 1,500,000,000.
    long startTime = start.getEpochSecond() * 1000000000L + start.getNano();
    // Expected start minus actual start; a positive value means the record starts early.
    long correction = channel.getNextStartTime() - startTime;

    Log.debug("Record " + componentId + " " + record.getStartTime() + ", " + header.getNumSamples() + " samples");

    // A record off from where the previous one ended by less than a sample is moved to follow it.
    if (m_timeAudit && channel.getNextStartTime() != Long.MIN_VALUE && correction != 0
            && Math.abs(correction) < 1e9 / sampleRate.getSamplesPerSecond())
    {
      Log.info("Time audit: record of " + componentId + " at " + record.getStartTime() + " moved by "
              + correction + " ns");
      // At 100 sps one sample is 10,000,000 ns. A record starting 3,000,000 ns after the previous
      // end has correction -3,000,000 and is moved back to the expected time. A gap of a whole
      // sample or more is left as it is, and a channel's first record is never moved.
      startTime += correction;
    }

    channel.addSamples(record.decompress().getAsInt(), startTime, sampleRate);
  }

  protected void processBinaryRDF()
  {
    try
    {
      // Parses the block with rdf4j's binary RDF format; a parse IOException is rethrown
      // unchecked.
      m_metaBundle = new MetaBundle(Rio.parse(new ByteArrayInputStream(m_binaryRdf), RDFFormat.BINARY));
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
  }

  public static double calculateNewStartTime(double startSeconds, long samples, SampleRate sampleRate)
  {
    // The division is in double, so 250 samples at 100 sps from 10.0 s gives 12.5 s.
    return startSeconds + samples / sampleRate.getSamplesPerSecond();
  }

  public Map<String, S> getStations()
  {
    return m_stations;
  }

  /**
   * Spans the earliest start to the latest end across all stations, gaps included. With no data it
   * returns start Long.MAX_VALUE and end Long.MIN_VALUE.
   */
  public TimeRange getMaxTimeRange()
  {
    long start = Long.MAX_VALUE;
    long end = Long.MIN_VALUE;

    for (S station : m_stations.values())
    {
      for (TimeRange timeRange : station.getTimeRangeList())
      {
        start = Math.min(start, timeRange.getStart());
        end = Math.max(end, timeRange.getEnd());
      }
    }

    return new InclusiveExclusiveTimeRange(start, end);
  }

  public TimeRange getTimeRange()
  {
    return ALL_TIME;
  }

  public List<File> getFiles()
  {
    return m_files;
  }

  public void setMiniSeedFileOnly(boolean miniSeedFileOnly)
  {
    m_miniSeedFileOnly = miniSeedFileOnly;
  }

  public void setTimeAudit(boolean timeAudit)
  {
    m_timeAudit = timeAudit;
  }

  public MetaBundle getMetaBundle()
  {
    return m_metaBundle;
  }

  public IRI getDataDescriptionOutput()
  {
    return PredefinedTokens.NMX_TERMS_DATA_DESCRIPTION_OUTPUT;
  }

  public String getFileName()
  {
    // Reads the fileName statement on DataDescriptionOutput and gives null when there is none.
    return Objects.toString(m_metaBundle.getObjectWithSubjectPredicate(getDataDescriptionOutput(),
            PredefinedTokens.NMX_TERMS_FILE_NAME), null);
  }
}
