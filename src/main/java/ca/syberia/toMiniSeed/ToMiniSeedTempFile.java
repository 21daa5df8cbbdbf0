/*
 * Buffers one channel's samples in a ring buffer file and turns a requested time range of them
 * into miniSEED data records. write asks createDataRecords for records, which turns the range into
 * sample indices, reads that slice through a read-only memory mapping and Steim-encodes it into
 * records of the configured length. write then stamps each record with the channel's component id,
 * the sample rate and a start time advanced by the samples already written, and sends it to the
 * stream.
 */
package ca.syberia.toMiniSeed;

import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.dataConverter.AbstractDataConverterChannel;
import ca.syberia.dataConverter.DataConverterTempFile;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.SeedVolumeOutputStream;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.seismic.SampleRate;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import sun.misc.Cleaner;

public class ToMiniSeedTempFile extends DataConverterTempFile
{
  private static final long NS_PER_SEC = 1000000000L;
  /**
   * Used only by the four-argument constructor; the converter's own default is 512.
   */
  private static final int DEFAULT_RECORD_LENGTH = 4096;

  private int m_recordLength;

  public ToMiniSeedTempFile(SampleRate sampleRate, long startTime,
          AbstractDataConverterChannel channel, int fileLengthInSeconds)
          throws Exception
  {
    this(sampleRate, startTime, channel, fileLengthInSeconds,
            DEFAULT_RECORD_LENGTH);
  }

  public ToMiniSeedTempFile(SampleRate sampleRate, long startTime,
          AbstractDataConverterChannel channel, int fileLengthInSeconds,
          int recordLength)
          throws Exception
  {
    super(sampleRate, startTime, channel, fileLengthInSeconds);

    setRecordLength(recordLength);
  }

  public void write(SeedVolumeOutputStream stream, TimeRange timeRange)
          throws IOException
  {
    List<DataRecord> dataRecords = createDataRecords(timeRange);

    // Range start in seconds; for example, 1,500,000,000 ns becomes 1.5.
    double startTime = timeRange.getStart() / (double) NS_PER_SEC;

    long numberOfSamples = 0;

    for (DataRecord aDataRecord : dataRecords)
    {
      aDataRecord.setComponentId(getChannel().getComponentId());
      aDataRecord.setSampleRate(getSampleRate());

      // Each record starts at the range start plus the samples in earlier records, so if the first
      // record holds 400 samples the second starts 400 sample periods later.
      aDataRecord.setRecordStartTime(AbstractDataConverter.calculateNewStartTime(startTime, numberOfSamples,
              getSampleRate()));

      numberOfSamples += aDataRecord.getNumberSamples();

      aDataRecord.write(stream);
    }
  }

  protected List<DataRecord> createDataRecords(TimeRange timeRange)
    throws IOException
  {
    int startIndex = calculateSampleIndexFromTime(timeRange.getStart(), getStartTime());
    int numberOfSamples = getNumberOfSamples(timeRange, startIndex);

    // An empty range yields no records, so write puts nothing on the stream.
    if (numberOfSamples == 0)
    {
      return new ArrayList<>();
    }

    int[] samples = getSamples(startIndex, numberOfSamples);

    EncodeSteim encoder = new EncodeSteim(samples, samples.length,
            getRecordLength(), getSampleRate());

    encoder.encodeFromInt();

    return encoder.getDataRecords();
  }

  public int getNumberOfSamples(TimeRange timeRange, int startIndex)
  {
    // The count is the end index minus the start index, both measured from this file's start time.
    int endIndex = calculateSampleIndexFromTime(timeRange.getEnd(), getStartTime());
    return endIndex - startIndex;
  }

  protected int getRecordLength()
  {
    return m_recordLength;
  }

  /**
   * Reads numberOfSamples 4-byte ints beginning at sample startIndex, which is byte offset 4 ×
   * startIndex, in the buffer's default big-endian order. A slice running past the mapped data
   * throws BufferUnderflowException, which is not an IOException and is not logged here.
   */
  protected int[] getSamples(int startIndex, int numberOfSamples)
    throws IOException
  {
    FileInputStream fis = null;

    try
    {
      closeFile();

      fis = new FileInputStream(getRingBufferFileName());
      FileChannel fc = fis.getChannel();

      // Maps from byte 0 up to the size reported by available().
      MappedByteBuffer mappedByteBuffer = fc.map(
              FileChannel.MapMode.READ_ONLY, 0, fis.available());

      IntBuffer intBuffer = mappedByteBuffer.asIntBuffer();
      intBuffer.position(startIndex);

      int[] samples = new int[numberOfSamples];

      intBuffer.get(samples);

      clean(mappedByteBuffer); // release the mapping now instead of waiting for garbage collection
      
      mappedByteBuffer = null;
      
      fc.close();
      fis.close();
      
      return samples;      
    }
    catch (IOException e)
    {
      Log.error(getLogName(), 10, "Problem reading samples: ", e);
      throw e;
    }
    finally
    {
      if (fis != null)
      {
        fis.close(); // also closes the channel
      }
    }
  }
  
  /**
   * Looks up the buffer's cleaner method by reflection inside doPrivileged and runs it. Failures
   * are logged and not thrown, so reading samples goes on even when the mapping cannot be released
   * early.
   */
  public void clean(final Object buffer) 
  {
    AccessController.doPrivileged(new PrivilegedAction<Object>() 
    {
        @Override
        public Object run() 
        {
            try 
            {
              Method getCleanerMethod = buffer.getClass().getMethod("cleaner");
                    getCleanerMethod.setAccessible(true);
              Cleaner cleaner = (Cleaner) getCleanerMethod.invoke(buffer);
                              cleaner.clean();
            } 
            catch(Exception e) 
            {
              Log.error(getLogName(), 11, "Problem cleaning Mapped Memory: ", e);
            }

            return null;
       }
    });
  }

  protected void setRecordLength(int recordLength)
  {
    m_recordLength = recordLength;
  }

}
