/*
 * Splits samples into Steim1 records that fit a given record length. Each record's first 64-byte
 * frame is left for the header and blockette, and the rest hold compressed frames, so 512-byte
 * records get 7 data frames. Component id and start time are left for the caller to set on each
 * record.
 */
package ca.syberia.miniSeed.compression;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.util.seismic.SampleRate;
import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.SteimException;
import edu.iris.dmc.seedcodec.SteimFrameBlock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EncodeSteim
{
  /**
   * Fixed header and blockette 1000 take the first frame of each record.
   */
  private static final int FRAME_LENGTH = 64;

  private final int[] m_samples;
  private final int m_recordLength;
  private final SampleRate m_sampleRate;
  private final List<DataRecord> m_dataRecords = new ArrayList<>();

  public EncodeSteim(int[] samples, int count, int recordLength, SampleRate sampleRate)
  {
    // Copies just the first count samples, so later changes to the caller's array have no effect.
    m_samples = Arrays.copyOf(samples, count);
    m_recordLength = recordLength;
    m_sampleRate = sampleRate;
  }

  public void encodeFromInt()
    throws IOException
  {
    int frames = m_recordLength / FRAME_LENGTH - 1;

    try
    {
      for (int offset = 0; offset < m_samples.length;)
      {
        // The bias is the previous sample, so differences continue across record boundaries; the
        // first record starts from 0.
        int bias = offset == 0 ? 0 : m_samples[offset - 1];
        SteimFrameBlock frameBlock = Steim1.encode(m_samples, frames, bias, offset);
        DataRecord dataRecord = new DataRecord(frameBlock.getEncodedData(), frameBlock.getNumSamples());
        dataRecord.setSampleRate(m_sampleRate);
        m_dataRecords.add(dataRecord);
        // Advances by the number of samples the frames actually took, so each record starts where
        // the previous one stopped.
        offset += frameBlock.getNumSamples();
      }
    }
    catch (SteimException ex)
    {
      throw new IOException(ex);
    }
  }

  public List<DataRecord> getDataRecords()
  {
    return m_dataRecords;
  }
}
