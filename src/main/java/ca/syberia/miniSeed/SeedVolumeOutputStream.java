package ca.syberia.miniSeed;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Writes each record straight through to the stream beneath, numbering the records 1, 2, ...
 */
public class SeedVolumeOutputStream extends FilterOutputStream
{
  private final int m_recordLength;
  private int m_sequenceNumber;

  public SeedVolumeOutputStream(OutputStream outputStream, int recordLength)
  {
    super(outputStream);

    m_recordLength = recordLength;
  }

  public int getRecordLength()
  {
    return m_recordLength;
  }

  public int nextSequenceNumber()
  {
    return ++m_sequenceNumber;
  }
}
