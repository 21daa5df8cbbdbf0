/*
 * The concrete TimeRange built throughout this code; it adds nothing to the base.
 */
package ca.syberia.range;

public class InclusiveExclusiveTimeRange extends TimeRange
{
  public InclusiveExclusiveTimeRange(long start, long end)
  {
    super(start, end);
  }
}
