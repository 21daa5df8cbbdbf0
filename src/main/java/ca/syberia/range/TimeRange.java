package ca.syberia.range;

/**
 * A span of time in nanoseconds since the epoch.
 */
public abstract class TimeRange
{
  private final long m_start;
  private final long m_end;

  protected TimeRange(long start, long end)
  {
    m_start = start;
    m_end = end;
  }

  public long getStart()
  {
    return m_start;
  }

  public long getEnd()
  {
    return m_end;
  }

  public long getStartMillis()
  {
    return Math.floorDiv(m_start, 1000000L);
  }
}
