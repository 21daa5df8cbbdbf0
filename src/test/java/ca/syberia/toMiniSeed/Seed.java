/*
 * Test helpers for converter input and output. records builds Steim-encoded mini-SEED bytes for
 * one channel. storeData wraps them in the layout readFile expects: a text line, a 4-byte length,
 * then binary RDF. read, formats and samples decode output so tests can assert on record formats
 * and on timed sample values.
 */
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
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds MiniSeed and StoreData input with seisFile and reads MiniSeed output back.
 */
class Seed
{
  /**
   * A fixed start instant shared by the tests.
   */
  static final Instant START = Instant.parse("2026-01-01T00:00:00Z");

  /**
   * Records of the channel "STATION.CHANNEL", perRecord samples each, in Steim1 or Steim2.
   */
  static byte[] records(String channel, double rate, Instant start, int[] samples, int perRecord, int steim)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // The last record may be shorter: 250 samples at 100 per record give 100, 100 and 50.
    for (int offset = 0; offset < samples.length; offset += perRecord)
    {
      int[] part = Arrays.copyOfRange(samples, offset, Math.min(samples.length, offset + perRecord));
      DataHeader header = new DataHeader(1, 'D', false);
      header.setNetworkCode("XX");
      // The channel argument is "STATION.CHANNEL", split on the dot; network is always "XX" and
      // location "00".
      header.setStationIdentifier(channel.split("\\.")[0]);
      header.setLocationIdentifier("00");
      header.setChannelIdentifier(channel.split("\\.")[1]);
      // Each record starts at offset/rate past the start, so offset 100 at 50 sps starts 2 s
      // later.
      header.setStartBtime(new Btime(start.plusNanos(Math.round(offset * 1e9 / rate))));
      header.setNumSamples((short) part.length);
      header.setSampleRate(rate);
      Blockette1000 blockette = new Blockette1000();
      // SEED encoding codes: Steim1 gives 10 and Steim2 gives 11.
      blockette.setEncodingFormat((byte) (9 + steim));
      blockette.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
      // 2^9, so each record is 512 bytes.
      blockette.setDataRecordLength((byte) 9);
      DataRecord record = new DataRecord(header);
      record.addBlockette(blockette);
      // Seven frames is 512/64 − 1. perRecord must be small enough to compress into them, because
      // the header claims part.length samples.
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
      // A sine of amplitude 100 plus a small i % 7 ramp: i = 5 gives 84 + 5 = 89, and neighbouring
      // differences stay small.
      samples[i] = (int) (100 * Math.sin(i / 5.0)) + i % 7;
    }

    return samples;
  }

  static byte[] cat(byte[]... parts)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Arrays.stream(parts).forEach(bytes::writeBytes);
    return bytes.toByteArray();
  }

  /**
   * The data header line, the conversion header with these predicates and values on
   * DataDescriptionOutput, then the records.
   */
  static File storeData(File file, String dataHeader, byte[] records, Object... settings)
    throws Exception
  {
    Model model = new LinkedHashModel();

    // Settings alternate predicate and value. Values.literal picks the datatype from the Java
    // type, so an Integer becomes a numeric literal that MetaBundle returns as an NmxNumber.
    for (int i = 0; i < settings.length; i += 2)
    {
      model.add(PredefinedTokens.NMX_TERMS_DATA_DESCRIPTION_OUTPUT, (IRI) settings[i], Values.literal(settings[i + 1]));
    }

    ByteArrayOutputStream rdf = new ByteArrayOutputStream();
    Rio.write(model, rdf, RDFFormat.BINARY);
    // The newline ends the header line that readFile scans for, and the length is written
    // big-endian for its readInt.
    Files.write(file.toPath(), cat((dataHeader + "\n").getBytes(), ByteBuffer.allocate(4).putInt(rdf.size()).array(),
            rdf.toByteArray(), records));
    return file;
  }

  static List<DataRecord> read(Object miniSeed)
    throws Exception
  {
    // Accepts either a File or raw bytes.
    byte[] bytes = miniSeed instanceof File ? Files.readAllBytes(((File) miniSeed).toPath()) : (byte[]) miniSeed;
    DataRecordIterator iterator = new DataRecordIterator(new DataInputStream(new ByteArrayInputStream(bytes)));
    List<DataRecord> records = new ArrayList<>();

    while (iterator.hasNext())
    {
      records.add(iterator.next());
    }

    return records;
  }

  /**
   * The record lengths and encodings, as "length/encoding".
   */
  static Set<String> formats(File file)
    throws Exception
  {
    Set<String> formats = new HashSet<>();

    for (DataRecord record : read(file))
    {
      // Each entry pairs record size with encoding code, for example "512/10" for 512-byte Steim1
      // records.
      formats.add(record.getRecordSize() + "/" + ((Blockette1000) record.getUniqueBlockette(1000)).getEncodingFormat());
    }

    return formats;
  }

  /**
   * Each channel's samples as "time=value" in the order read, channels in the order first met.
   */
  static Map<String, List<String>> samples(Object miniSeed)
    throws Exception
  {
    Map<String, List<String>> samples = new LinkedHashMap<>();

    for (DataRecord record : read(miniSeed))
    {
      int[] values = record.decompress().getAsInt();
      List<String> channel = samples.computeIfAbsent(record.getHeader().getCodes(), key -> new ArrayList<>());

      for (int i = 0; i < values.length; i++)
      {
        // Each sample is timed from its record's start plus i/rate, rounded to the nanosecond, and
        // printed as an ISO instant.
        channel.add(record.getStartBtime().toInstant().plusNanos(Math.round(i * 1e9 / record.getSampleRate())) + "="
                + values[i]);
      }
    }

    return samples;
  }
}
