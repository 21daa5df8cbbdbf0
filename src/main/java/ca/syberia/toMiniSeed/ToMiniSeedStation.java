/*
 * Groups the channels of one station for miniSEED output. Each channel it creates gets the
 * station's record length, and writeStation hands the same time ranges to every channel in turn,
 * in the iteration order of getChannels().
 */
package ca.syberia.toMiniSeed;

import ca.syberia.dataConverter.AbstractDataConverterStation;
import ca.syberia.miniSeed.SeedVolumeOutputStream;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;

public class ToMiniSeedStation extends AbstractDataConverterStation<ToMiniSeedChannel>
{
  private int m_recordLength;

  public ToMiniSeedStation(ComponentId component, int recordLength, TimeRange timeRange)
  {
    super(component, timeRange);

    setRecordLength(recordLength);
  }

  @Override
  public ToMiniSeedChannel createChannel(ComponentId componentId)
  {
    // The record length is copied at creation, so a later setRecordLength does not reach channels
    // already made.
    return new ToMiniSeedChannel(componentId, getRecordLength());
  }

  public void writeStation(SeedVolumeOutputStream stream, LongRangeList<TimeRange> timeRanges)
          throws Exception
  {
    for (ToMiniSeedChannel channel : getChannels().values())
    {
      channel.writeChannel(stream, timeRanges);
    }
  }

  protected int getRecordLength()
  {
    return m_recordLength;
  }

  protected void setRecordLength(int recordLength)
  {
    m_recordLength = recordLength;
  }

}
