/*
 * Stores ranges in a list ordered by start and searches it linearly on each add.
 */
package ca.syberia.range;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered, non-overlapping ranges. Adding a range merges it with those it overlaps or touches.
 */
public class LongRangeList<T extends TimeRange> implements Iterable<T>
{
  private final List<T> m_ranges = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public void add(T range)
  {
    long start = range.getStart();
    long end = range.getEnd();

    // A range with no length (start at or after end) is dropped.
    if (start >= end)
    {
      return;
    }

    int index = 0;

    // Skips ranges ending before the new start. One ending exactly at it is not skipped, so
    // touching ranges merge.
    while (index < m_ranges.size() && m_ranges.get(index).getEnd() < start)
    {
      index++;
    }

    // With [0,10) and [20,30) present, adding [10,20) absorbs both and leaves [0,30).
    while (index < m_ranges.size() && m_ranges.get(index).getStart() <= end)
    {
      T merged = m_ranges.remove(index);
      start = Math.min(start, merged.getStart());
      end = Math.max(end, merged.getEnd());
    }

    // Always stores a new InclusiveExclusiveTimeRange, which is why the cast to T is unchecked.
    m_ranges.add(index, (T) new InclusiveExclusiveTimeRange(start, end));
  }

  public void addAll(LongRangeList<T> rangeList)
  {
    for (T range : rangeList)
    {
      add(range);
    }
  }

  @SuppressWarnings("unchecked")
  public LongRangeList<T> subList(long start, long end)
  {
    LongRangeList<T> subList = new LongRangeList<>();

    for (T range : m_ranges)
    {
      subList.add((T) new InclusiveExclusiveTimeRange(Math.max(start, range.getStart()),
              Math.min(end, range.getEnd())));
    }

    return subList;
  }

  public boolean isEmpty()
  {
    return m_ranges.isEmpty();
  }

  @Override
  public Iterator<T> iterator()
  {
    return m_ranges.iterator();
  }
}
