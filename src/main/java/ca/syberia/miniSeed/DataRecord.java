/*
 * One outgoing mini-SEED record. Its Steim1 frames and sample count are fixed at construction;
 * component id, sample rate and start time are set afterwards, and all three must be set before
 * write. write builds a seisFile header with the stream's next sequence number, adds a blockette
 * 1000 declaring Steim1 big-endian, and writes the serialized bytes to the stream.
 */
package ca.syberia.miniSeed;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.util.seismic.SampleRate;
import edu.iris.dmc.seedcodec.B1000Types;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.IOException;
import java.time.Instant;

public class DataRecord
{
  private final byte[] m_frames;
  private final int m_numberSamples;
  private ComponentId m_componentId;
  private SampleRate m_sampleRate;
  /**
   * Start time in seconds since the epoch.
   */
  private double m_recordStartTime;

  public DataRecord(byte[] frames, int numberSamples)
  {
    m_frames = frames;
    m_numberSamples = numberSamples;
  }

  public void setComponentId(ComponentId componentId)
  {
    m_componentId = componentId;
  }

  public void setSampleRate(SampleRate sampleRate)
  {
    m_sampleRate = sampleRate;
  }

  public void setRecordStartTime(double recordStartTime)
  {
    m_recordStartTime = recordStartTime;
  }

  public int getNumberSamples()
  {
    return m_numberSamples;
  }

  public void write(SeedVolumeOutputStream stream)
    throws IOException
  {
    DataHeader header = new DataHeader(stream.nextSequenceNumber(), 'D', false);
    header.setNetworkCode(m_componentId.getNetwork());
    header.setStationIdentifier(m_componentId.getStation());
    header.setLocationIdentifier(m_componentId.getLocation());
    header.setChannelIdentifier(m_componentId.getChannel());
    // Rounds to a ten-thousandth of a second, SEED's time resolution: 12.34567 s becomes 123457 ×
    // 100,000 ns, or 12.3457 s.
    header.setStartBtime(new Btime(Instant.ofEpochSecond(0, Math.round(m_recordStartTime * 10000) * 100000)));
    // The count is stored as a short, so a record holds at most 32767 samples.
    header.setNumSamples((short) m_numberSamples);
    header.setSampleRate(m_sampleRate.getSamplesPerSecond());

    Blockette1000 blockette1000 = new Blockette1000();
    blockette1000.setEncodingFormat((byte) B1000Types.STEIM1);
    blockette1000.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
    // Stores the record length as its power-of-two exponent: 512 becomes 9 and 4096 becomes 12.
    blockette1000.setDataRecordLength((byte) Integer.numberOfTrailingZeros(stream.getRecordLength()));

    try
    {
      edu.sc.seis.seisFile.mseed.DataRecord record = new edu.sc.seis.seisFile.mseed.DataRecord(header);
      record.addBlockette(blockette1000);
      record.setData(m_frames);
      stream.write(record.toByteArray());
    }
    catch (SeedFormatException ex)
    {
      // seisFile format errors surface as IOException.
      throw new IOException(ex);
    }
  }
}
