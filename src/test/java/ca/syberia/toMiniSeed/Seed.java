package ca.syberia.toMiniSeed;

import ca.syberia.field.PredefinedTokens;
import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.Steim2;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.DataRecordIterator;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds MiniSeed and StoreData input for the tests and reads MiniSeed output back.
 */
class Seed
{
  static final Instant START = Instant.parse("2026-01-01T00:00:00Z");

  /**
   * 512-byte records of one channel, perRecord samples each, the first at start; steim is 1 or 2.
   */
  static byte[] records(String station, String channel, double rate, Instant start, int[] samples, int perRecord,
          int steim)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    for (int offset = 0; offset < samples.length; offset += perRecord)
    {
      int[] part = java.util.Arrays.copyOfRange(samples, offset, Math.min(samples.length, offset + perRecord));
      DataHeader header = new DataHeader(offset / perRecord + 1, 'D', false);
      header.setNetworkCode("XX");
      header.setStationIdentifier(station);
      header.setLocationIdentifier("00");
      header.setChannelIdentifier(channel);
      header.setStartBtime(new Btime(start.plusNanos(Math.round(offset * 1e9 / rate))));
      header.setNumSamples((short) part.length);
      header.setSampleRate(rate);
      Blockette1000 blockette = new Blockette1000();
      blockette.setEncodingFormat((byte) (steim == 1 ? 10 : 11));
      blockette.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
      blockette.setDataRecordLength((byte) 9);
      DataRecord record = new DataRecord(header);
      record.addBlockette(blockette);
      record.setData((steim == 1 ? Steim1.encode(part, 7) : Steim2.encode(part, 7)).getEncodedData());
      bytes.write(record.toByteArray());
    }

    return bytes.toByteArray();
  }

  static int[] wave(int count)
  {
    int[] samples = new int[count];

    for (int i = 0; i < count; i++)
    {
      samples[i] = (int) (100 * Math.sin(i / 5.0)) + i % 7;
    }

    return samples;
  }

  /**
   * A StoreData file: the data header line, the conversion header holding the given predicates and
   * values on DataDescriptionOutput, then the records.
   */
  static File storeData(File file, String dataHeader, byte[] records, Object... settings)
    throws Exception
  {
    Model model = new LinkedHashModel();

    for (int i = 0; i < settings.length; i += 2)
    {
      model.add(PredefinedTokens.NMX_TERMS_DATA_DESCRIPTION_OUTPUT, (IRI) settings[i], Values.literal(settings[i + 1]));
    }

    ByteArrayOutputStream rdf = new ByteArrayOutputStream();
    Rio.write(model, rdf, RDFFormat.BINARY);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes(dataHeader + "\n");
    out.writeInt(rdf.size());
    rdf.writeTo(out);
    out.write(records);
    Files.write(file.toPath(), bytes.toByteArray());
    return file;
  }

  static List<DataRecord> read(byte[] bytes)
    throws Exception
  {
    List<DataRecord> records = new ArrayList<>();
    DataRecordIterator iterator = new DataRecordIterator(new DataInputStream(new ByteArrayInputStream(bytes)));

    while (iterator.hasNext())
    {
      records.add(iterator.next());
    }

    return records;
  }

  static List<DataRecord> read(File file)
    throws Exception
  {
    return read(Files.readAllBytes(file.toPath()));
  }

  /**
   * Each channel's samples as "time=value" in the order read, channels in the order first met.
   */
  static Map<String, List<String>> samples(List<DataRecord> records)
    throws Exception
  {
    Map<String, List<String>> samples = new LinkedHashMap<>();

    for (DataRecord record : records)
    {
      Instant start = record.getStartBtime().toInstant();
      int[] values = record.decompress().getAsInt();
      List<String> channel = samples.computeIfAbsent(record.getHeader().getCodes(), key -> new ArrayList<>());

      for (int i = 0; i < values.length; i++)
      {
        channel.add(start.plusNanos(Math.round(i * 1e9 / record.getSampleRate())) + "=" + values[i]);
      }
    }

    return samples;
  }
}
