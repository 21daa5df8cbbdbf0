/*
 * Holds one channel's samples, spread over temp files that each cover at most getMaxTimeInFile
 * seconds. It also remembers where the last added block ended, which the converter's time audit
 * uses. addSamples finds or creates the file whose window holds each sample's time, writes as many
 * samples as fit, then moves on to the next file.
 */
package ca.syberia.dataConverter;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.util.seismic.SampleRate;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataConverterChannel
{
  private final ComponentId m_componentId;
  private final List<DataConverterTempFile> m_tempFiles = new ArrayList<>();
  /**
   * Long.MIN_VALUE means no samples have been added yet.
   */
  private long m_nextStartTime = Long.MIN_VALUE;

  protected AbstractDataConverterChannel(ComponentId componentId)
  {
    m_componentId = componentId;
  }

  public ComponentId getComponentId()
  {
    return m_componentId;
  }

  public abstract String getDataFormatName();

  public abstract int getMaxTimeInFile();

  public abstract DataConverterTempFile createTempFile(SampleRate sampleRate, long startTimeInNS,
          AbstractDataConverterChannel channel, int numberOfSeconds)
    throws Exception;

  /**
   * Each pass computes the sample's time from startTime and the offset, not by adding up steps, so
   * rounding does not drift. For example, 500 samples at 100 sps go into a new 3-s file starting
   * at startTime: it takes 300, and the rest start a second file at startTime + 3,000,000,000.
   */
  public void addSamples(int[] samples, long startTime, SampleRate sampleRate)
    throws Exception
  {
    double nsPerSample = 1e9 / sampleRate.getSamplesPerSecond();

    for (int offset = 0; offset < samples.length;)
    {
      long time = startTime + Math.round(offset * nsPerSample);
      offset += getTempFile(time, sampleRate).write(samples, offset, time);
    }

    // One sample past the last: 250 samples at 100 sps end at startTime + 2,500,000,000.
    m_nextStartTime = startTime + Math.round(samples.length * nsPerSample);
  }

  /**
   * Returns the first file, in creation order, whose rate is exactly equal and whose window holds
   * the time. Otherwise it creates a file that starts at this time.
   */
  private DataConverterTempFile getTempFile(long time, SampleRate sampleRate)
    throws Exception
  {
    for (DataConverterTempFile tempFile : m_tempFiles)
    {
      if (tempFile.getSampleRate().getSamplesPerSecond() == sampleRate.getSamplesPerSecond()
              && tempFile.holds(time))
      {
        return tempFile;
      }
    }

    DataConverterTempFile tempFile = createTempFile(sampleRate, time, this, getMaxTimeInFile());
    m_tempFiles.add(tempFile);
    return tempFile;
  }

  /**
   * Where the previous record ended, or Long.MIN_VALUE before the first.
   */
  public long getNextStartTime()
  {
    return m_nextStartTime;
  }

  public LongRangeList<TimeRange> getTimeRangeList()
  {
    LongRangeList<TimeRange> timeRangeList = new LongRangeList<>();

    for (DataConverterTempFile tempFile : m_tempFiles)
    {
      timeRangeList.addAll(tempFile.getTimeRangeList());
    }

    return timeRangeList;
  }

  public List<DataConverterTempFile> getTempFilesOrEmptyList(TimeRange timeRange)
  {
    List<DataConverterTempFile> tempFiles = new ArrayList<>();

    for (DataConverterTempFile tempFile : m_tempFiles)
    {
      // subList clips each range to the query and drops empty pieces, so a file qualifies only if
      // some of its data overlaps the range.
      if (!tempFile.getTimeRangeList().subList(timeRange.getStart(), timeRange.getEnd()).isEmpty())
      {
        tempFiles.add(tempFile);
      }
    }

    return tempFiles;
  }

  public void deleteTempFiles()
    throws Exception
  {
    for (DataConverterTempFile tempFile : m_tempFiles)
    {
      tempFile.delete();
    }
  }

  @Override
  public boolean equals(Object anObject)
  {
    // Two channels are equal when their component ids match, whatever their samples.
    return anObject instanceof AbstractDataConverterChannel
            && m_componentId.equals(((AbstractDataConverterChannel) anObject).m_componentId);
  }

  @Override
  public int hashCode()
  {
    return m_componentId.hashCode();
  }
}
