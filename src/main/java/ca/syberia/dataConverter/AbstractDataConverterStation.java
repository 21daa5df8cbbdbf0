/*
 * Groups one station's channels in insertion order under a fixed time range, which clips the data
 * ranges it reports.
 */
package ca.syberia.dataConverter;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractDataConverterStation<C extends AbstractDataConverterChannel>
{
  private final ComponentId m_componentId;
  private final TimeRange m_timeRange;
  /**
   * Keyed by the full component id, so each location and channel code pair gets its own channel.
   */
  private final Map<ComponentId, C> m_channels = new LinkedHashMap<>();

  protected AbstractDataConverterStation(ComponentId componentId, TimeRange timeRange)
  {
    m_componentId = componentId;
    m_timeRange = timeRange;
  }

  public abstract C createChannel(ComponentId componentId);

  public Map<ComponentId, C> getChannels()
  {
    return m_channels;
  }

  /**
   * The union of its channels' data ranges, clipped to the station's range.
   */
  public LongRangeList<TimeRange> getTimeRangeList()
  {
    LongRangeList<TimeRange> timeRangeList = new LongRangeList<>();

    for (C channel : m_channels.values())
    {
      timeRangeList.addAll(channel.getTimeRangeList());
    }

    // Ranges are merged across channels first; subList then clips each to the station's range and
    // drops those left empty.
    return timeRangeList.subList(m_timeRange.getStart(), m_timeRange.getEnd());
  }
}
