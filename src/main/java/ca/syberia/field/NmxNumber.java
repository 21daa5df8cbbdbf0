/*
 * Wraps a BigDecimal as a Number so numeric RDF literals keep full precision until read. Each
 * accessor narrows through BigDecimal, which can truncate or round.
 */
package ca.syberia.field;

import java.math.BigDecimal;

public class NmxNumber extends Number
{
  private final BigDecimal m_value;

  public NmxNumber(BigDecimal value)
  {
    m_value = value;
  }

  @Override
  public int intValue()
  {
    return m_value.intValue();
  }

  @Override
  public long longValue()
  {
    return m_value.longValue();
  }

  @Override
  public float floatValue()
  {
    return m_value.floatValue();
  }

  @Override
  public double doubleValue()
  {
    return m_value.doubleValue();
  }
}
