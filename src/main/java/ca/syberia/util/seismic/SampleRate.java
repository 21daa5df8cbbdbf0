/*
 * Holds a rate in samples per second as a double, so fractional rates such as 0.1 are kept.
 */
package ca.syberia.util.seismic;

public class SampleRate
{
  private final double m_samplesPerSecond;

  public SampleRate(double samplesPerSecond)
  {
    m_samplesPerSecond = samplesPerSecond;
  }

  public double getSamplesPerSecond()
  {
    return m_samplesPerSecond;
  }
}
