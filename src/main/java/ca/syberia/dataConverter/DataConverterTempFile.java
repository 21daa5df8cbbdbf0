/*
 * Each instance creates its temp file at construction and opens it for writing only at the first
 * write. The channel chooses a file with holds and fills it with write, which records the span it
 * covered. Readers then use the range list or intersectionWithTimeRange, and delete closes and
 * removes the file. Times are epoch nanoseconds, and index-to-time conversions round to the
 * nearest nanosecond.
 */
package ca.syberia.dataConverter;

import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.util.seismic.SampleRate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * A ring buffer file of one channel's samples: sample i is a 4-byte big-endian int at byte 4 * i
 * and lies at the start time plus i / rate. It keeps the time ranges that hold data.
 */
public class DataConverterTempFile implements Comparable<DataConverterTempFile>
{
  private static final double NS_PER_SEC = 1e9;

  private final SampleRate m_sampleRate;
  private final long m_startTime;
  private final AbstractDataConverterChannel m_channel;
  private final int m_numberOfSamples;
  private final File m_file;
  private final LongRangeList<TimeRange> m_timeRangeList = new LongRangeList<>();
  private RandomAccessFile m_writer;

  public DataConverterTempFile(SampleRate sampleRate, long startTimeInNs, AbstractDataConverterChannel channel,
          int fileLengthInSeconds)
    throws IOException
  {
    m_sampleRate = sampleRate;
    m_startTime = startTimeInNs;
    m_channel = channel;
    // Capacity in samples: 3600 s at 100 sps gives 360,000 samples, or up to 1,440,000 bytes.
    m_numberOfSamples = (int) Math.round(fileLengthInSeconds * sampleRate.getSamplesPerSecond());
    // The file goes in the default temp directory with the format name as prefix; createTempFile
    // needs a prefix of at least three characters.
    m_file = File.createTempFile(channel.getDataFormatName(), ".tmp");
  }

  public int calculateSampleIndexFromTime(long time, long startTime)
  {
    // Rounds to the nearest index: 25,000,000 ns after the start at 100 sps is 2.5, which rounds
    // to 3, so a time halfway between samples goes to the later one.
    return (int) Math.round((time - startTime) * m_sampleRate.getSamplesPerSecond() / NS_PER_SEC);
  }

  private long getSampleTime(long index)
  {
    // Inverse of the index formula: index 3 at 100 sps is the start plus 30,000,000 ns.
    return m_startTime + Math.round(index * NS_PER_SEC / m_sampleRate.getSamplesPerSecond());
  }

  private long getSampleTimeAtOrAfter(long time)
  {
    // The 1e-6 tolerance keeps a time a floating-point hair past a sample on that sample:
    // 2.0000000001 gives 2, while 2.4 gives 3.
    return getSampleTime((long) Math.ceil((time - m_startTime) * m_sampleRate.getSamplesPerSecond() / NS_PER_SEC
            - 1e-6));
  }

  public boolean holds(long time)
  {
    // A time less than half a sample before the start still rounds to index 0 and counts as held.
    int index = calculateSampleIndexFromTime(time, m_startTime);
    return index >= 0 && index < m_numberOfSamples;
  }

  /**
   * Stores samples from the offset on, the first at the sample nearest the time, as many as fit.
   * Returns how many were stored.
   */
  public int write(int[] samples, int offset, long time)
    throws IOException
  {
    int index = calculateSampleIndexFromTime(time, m_startTime);
    // Capped at the remaining capacity: with capacity 300, index 250 and 100 samples left, only 50
    // are stored.
    int count = Math.min(samples.length - offset, m_numberOfSamples - index);
    // ByteBuffer is big-endian by default, matching the 4-byte big-endian layout.
    ByteBuffer buffer = ByteBuffer.allocate(4 * count);
    buffer.asIntBuffer().put(samples, offset, count);

    if (m_writer == null)
    {
      // Opened on demand, so after closeFile a later write reopens the file. Mode "rw" keeps the
      // existing bytes.
      m_writer = new RandomAccessFile(m_file, "rw");
    }

    // Positions are absolute, so rewriting an index overwrites that sample in place.
    m_writer.seek(4L * index);
    m_writer.write(buffer.array());
    // The end is the time of the sample after the last one stored, kept as the exclusive end of
    // the merged range.
    m_timeRangeList.add(new InclusiveExclusiveTimeRange(getSampleTime(index), getSampleTime(index + count)));
    return count;
  }

  public LongRangeList<TimeRange> getTimeRangeList()
  {
    return m_timeRangeList;
  }

  /**
   * Its data ranges inside the range, each bound moved onto the first sample at or after it.
   */
  public LongRangeList<TimeRange> intersectionWithTimeRange(TimeRange timeRange)
  {
    LongRangeList<TimeRange> intersection = new LongRangeList<>();

    for (TimeRange range : m_timeRangeList.subList(timeRange.getStart(), timeRange.getEnd()))
    {
      intersection.add(new InclusiveExclusiveTimeRange(getSampleTimeAtOrAfter(range.getStart()),
              getSampleTimeAtOrAfter(range.getEnd())));
    }

    return intersection;
  }

  public void closeFile()
    throws IOException
  {
    if (m_writer != null)
    {
      m_writer.close();
      m_writer = null;
    }
  }

  public void delete()
    throws IOException
  {
    // Closes first, so the open handle is released before the file is removed.
    closeFile();
    m_file.delete();
  }

  public String getRingBufferFileName()
  {
    return m_file.getPath();
  }

  public AbstractDataConverterChannel getChannel()
  {
    return m_channel;
  }

  public SampleRate getSampleRate()
  {
    return m_sampleRate;
  }

  public long getStartTime()
  {
    return m_startTime;
  }

  public String getLogName()
  {
    return getClass().getSimpleName() + " " + m_channel.getComponentId();
  }

  @Override
  public int compareTo(DataConverterTempFile tempFile)
  {
    // Orders by start time alone.
    return Long.compare(m_startTime, tempFile.m_startTime);
  }
}
