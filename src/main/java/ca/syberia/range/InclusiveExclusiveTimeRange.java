package ca.syberia.range;

/**
 * The range [start, end): the end itself lies outside it.
 */
public class InclusiveExclusiveTimeRange extends TimeRange
{
  public InclusiveExclusiveTimeRange(long start, long end)
  {
    super(start, end);
  }
}
