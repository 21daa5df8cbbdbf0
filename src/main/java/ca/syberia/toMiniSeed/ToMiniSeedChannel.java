/*
 * Per-channel part of the miniSEED conversion. It creates ToMiniSeedTempFile buffers carrying its
 * record length and, when asked, writes the buffered data for a list of time ranges to a
 * SeedVolumeOutputStream. Equality and hashing include the record length alongside the inherited
 * identity.
 */
package ca.syberia.toMiniSeed;

import ca.syberia.dataConverter.AbstractDataConverterChannel;
import ca.syberia.dataConverter.DataConverterTempFile;
import ca.syberia.miniSeed.SeedVolumeOutputStream;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.util.seismic.SampleRate;

import java.util.Collections;
import java.util.List;

public class ToMiniSeedChannel
  extends AbstractDataConverterChannel
{
  /**
   * 1800 seconds, that is 30 minutes, returned by getMaxTimeInFile.
   */
  protected static final int MAX_TIME_IN_FILE_IN_SECS = 1800;
  private static final String FORMAT_NAME = "MiniSeed";

  private final int m_recordLength;

  public ToMiniSeedChannel(ComponentId componentId,
          int recordLength)
  {
    super(componentId);

    m_recordLength = recordLength;
  }

  public String getDataFormatName()
  {
    return FORMAT_NAME;
  }

  public int getMaxTimeInFile()
  {
    return MAX_TIME_IN_FILE_IN_SECS;
  }

  public DataConverterTempFile createTempFile(SampleRate sampleRate, long startTimeInNS,
          AbstractDataConverterChannel channel, int numberOfSeconds)
    throws Exception
  {
    return new ToMiniSeedTempFile(sampleRate, startTimeInNS, channel, numberOfSeconds, getRecordLength());
  }

  /**
   * For each requested range, the temp files are sorted into their natural order. Each then writes
   * only the parts of its own coverage that intersect the range, so a range spanning two temp
   * files draws from both in turn. The cast requires every temp file to be a ToMiniSeedTempFile,
   * as createTempFile produces.
   */
  public void writeChannel(SeedVolumeOutputStream stream, LongRangeList<TimeRange> timeRanges)
    throws Exception
  {
    for (TimeRange timeRange : timeRanges)
    {
      List<DataConverterTempFile> tempFiles = getTempFilesOrEmptyList(timeRange);

      Collections.sort(tempFiles);

      for (DataConverterTempFile tempFile : tempFiles)
      {
        ToMiniSeedTempFile miniSeedTempFile = (ToMiniSeedTempFile) tempFile;

        LongRangeList<TimeRange> intersectedTimeRanges = miniSeedTempFile.intersectionWithTimeRange(timeRange);

        for (TimeRange timeRangeToUse : intersectedTimeRanges)
        {
          miniSeedTempFile.write(stream, timeRangeToUse);
        }
      }
    }
  }

  @Override
  public boolean equals(Object anObject)
  {
    if (this == anObject)
    {
      return true;
    }
    if (!(anObject instanceof ToMiniSeedChannel))
    {
      return false;
    }
    ToMiniSeedChannel aChannel = (ToMiniSeedChannel) anObject;
    // Two channels equal in the inherited sense but with different record lengths are unequal;
    // hashCode adds 31 × record length so that it agrees with this.
    return (super.equals(aChannel)
            && (aChannel.getRecordLength() == getRecordLength()));
  }

  protected int getRecordLength()
  {
    return m_recordLength;
  }

  @Override
  public int hashCode()
  {
    return super.hashCode() + 31 * getRecordLength();
  }

}
