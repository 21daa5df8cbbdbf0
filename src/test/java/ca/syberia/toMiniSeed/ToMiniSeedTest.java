/*
 * Exercises the ToMiniSeed converter end to end. Each test writes input under a per-test temporary
 * directory, either as raw bytes or through Seed.storeData with a data header and settings. It
 * then runs parseArguments and doConversion, and compares the output's record formats and
 * per-channel samples with those of the input records. Command-line failures run in a child JVM so
 * that their exit codes can be read. The log written beside the input is read back for the
 * verbosity, error and time-audit checks.
 */
package ca.syberia.toMiniSeed;

import static ca.syberia.field.PredefinedTokens.NMX_TERMS_FILE_NAME;
import static ca.syberia.field.PredefinedTokens.NMX_TERMS_SEED_DATA_RECORD_LENGTH;
import static ca.syberia.field.PredefinedTokens.NMX_TERMS_SEED_FILE_DURATION;
import static ca.syberia.toMiniSeed.Seed.START;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ToMiniSeedTest
{
  private static final String HEADER = "STOREDATA MINISEED";

  @TempDir
  File dir;

  /**
   * Turns every argument into a string with toString, so files and numbers can be passed directly,
   * and returns doConversion's result, which the tests treat as success or failure.
   */
  private boolean convert(Object... args)
  {
    return ToMiniSeed.parseArguments(List.of(args).stream().map(Object::toString).toArray(String[]::new))
            .doConversion();
  }

  /**
   * A null dataHeader writes the bytes unchanged, giving a plain MiniSeed file; otherwise
   * Seed.storeData gets the file, header, records and the key/value settings pairs. Either way the
   * written file is returned.
   */
  private File input(String name, String dataHeader, byte[] records, Object... settings)
    throws Exception
  {
    File file = new File(dir, name);
    return dataHeader == null ? Files.write(file.toPath(), records).toFile()
            : Seed.storeData(file, dataHeader, records, settings);
  }

  private static byte[] oneChannel(String channel, Instant start)
    throws Exception
  {
    return Seed.records(channel, 20, start, Seed.wave(1000), 300, 1);
  }

  private static String log(File input)
    throws Exception
  {
    // The log path is the input path with .log appended, so it works for any input, including one
    // given as a File.
    return Files.readString(new File(input + ".log").toPath());
  }

  @Test
  void storeDataBecomesSteim1RecordsOfTheHeaderLengthWithEverySample()
    throws Exception
  {
    // Three channels with different rates, lengths and starts, AAA.BHZ starting 3 s later.
    // Comparing ordered entry lists, not maps, also checks that the output keeps the channel order
    // of samples(records).
    byte[] records = Seed.cat(oneChannel("ZZZ.HHZ", START), Seed.records("ZZZ.HHN", 20, START, Seed.wave(900), 250, 2),
            Seed.records("AAA.BHZ", 40, START.plusSeconds(3), Seed.wave(2000), 300, 1));
    // The header's record length of 4096 must be used; the 10 after it is the SEED encoding code
    // for Steim1.
    File output = new File(input("in", HEADER, records, NMX_TERMS_SEED_DATA_RECORD_LENGTH, 4096) + ".output");

    assertTrue(convert(dir + "/in"));
    assertEquals(Set.of("4096/10"), Seed.formats(output));
    assertEquals(List.copyOf(Seed.samples(records).entrySet()), List.copyOf(Seed.samples(output).entrySet()));
  }

  @Test
  void outputArgumentMakesItsDirectoriesAndOnlyWithoutItTheHeaderNamesTheOutput()
    throws Exception
  {
    File input = input("in", HEADER, oneChannel("STA.HHZ", START), NMX_TERMS_FILE_NAME, dir + "/named");

    // With output= the nested a/b directories are created and the header's file name is ignored;
    // converting the same input again without output= writes to the header's name.
    convert(input, "output=" + dir + "/a/b/out");
    assertTrue(new File(dir, "a/b/out").length() > 0);
    assertFalse(new File(dir, "named").exists());

    convert(input);
    assertTrue(new File(dir, "named").length() > 0);
  }

  @Test
  void headerRecordLengthReplacesTheArgumentAndIs512WithoutIt()
    throws Exception
  {
    // Header length 4096 wins over recordLength=1024, and input b, with no header length, still
    // gets 512 rather than the argument.
    convert(input("a", HEADER, oneChannel("STA.HHZ", START), NMX_TERMS_SEED_DATA_RECORD_LENGTH, 4096),
            "recordLength=1024");
    convert(input("b", HEADER, oneChannel("STA.HHZ", START)), "recordLength=1024");

    assertEquals(Set.of("4096/10"), Seed.formats(new File(dir, "a.output")));
    assertEquals(Set.of("512/10"), Seed.formats(new File(dir, "b.output")));
  }

  @Test
  void dataHeaderWithoutMiniSeedIsAnErrorInTheLogAndWritesNoOutput()
    throws Exception
  {
    // A data header lacking MINISEED makes doConversion return false and leaves no .output file.
    File input = input("in", "STOREDATA SEGYDATA", oneChannel("STA.HHZ", START));

    assertFalse(convert(input));
    assertFalse(new File(input + ".output").exists());
    assertTrue(log(input).contains("Improper MiniSeed format type."));
  }

  @Test
  void badCommandLinesExitWithUsageOrError()
    throws Exception
  {
    // Each result is the exit code followed by the merged output: no arguments exits 1 with usage,
    // an unknown option exits 1, and an unparsable duration exits 2 with the message first.
    assertTrue(exit().matches("(?s)1Usage.*"));
    assertTrue(exit("in", "bogus").matches("(?s)1.*Unexpected option.*Usage.*"));
    assertTrue(exit("in", "duration=abc").matches("(?s)2Cannot parse Duration: abc.*"));
  }

  private String exit(String... args)
    throws Exception
  {
    // Runs the current java executable on the test classpath. redirectErrorStream puts stderr in
    // the same string, and the output is read to the end before waitFor so a full pipe cannot
    // stall the child.
    List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(), "-cp",
            System.getProperty("java.class.path"), ToMiniSeed.class.getName()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    return process.waitFor() + output;
  }

  @Test
  void logFileStartsWithTheVersionAndVerboseAndDebugShowMoreLines()
    throws Exception
  {
    File input = input("in", HEADER, oneChannel("STA.HHZ", START));
    String version = new String(getClass().getResourceAsStream("/ToMiniSeed-version").readAllBytes()).trim();
    List<Integer> lines = new ArrayList<>();

    // INFO is run again after DEBUG, and every run's log must still start with the version line;
    // only the first three line counts are compared, requiring INFO < VERBOSE < DEBUG.
    for (String verbosity : List.of("INFO", "VERBOSE", "DEBUG", "INFO"))
    {
      convert(input, "log=" + verbosity);
      assertTrue(log(input).startsWith("ToMiniSeed version " + version + "\n"));
      lines.add(log(input).split("\n").length);
    }

    assertTrue(lines.get(0) < lines.get(1) && lines.get(1) < lines.get(2));
  }

  @Test
  void noLogFileWithoutCreateLog()
    throws Exception
  {
    File input = input("in", HEADER, oneChannel("STA.HHZ", START));

    // Calling the constructor directly with createLog false converts successfully without creating
    // the .log file.
    assertTrue(new ToMiniSeed(input, false).doConversion());
    assertFalse(new File(input + ".log").exists());
  }

  @Test
  void plainMiniSeedIs512ByteRecordsUnlessRecordLengthIsGiven()
    throws Exception
  {
    byte[] records = Seed.cat(oneChannel("STA.HHZ", START), oneChannel("STA.HHN", START.plusSeconds(1)));
    File input = input("plain", null, records);

    // The second run adds recordLength=4096 and its own output path, so the first run's default
    // 512-byte output is left intact for comparison.
    convert(input, "x45ms");
    convert(input, "x45ms", "recordLength=4096", "output=" + dir + "/big");

    assertEquals(Set.of("512/10"), Seed.formats(new File(input + ".output")));
    assertEquals(Seed.samples(records), Seed.samples(new File(input + ".output")));
    assertEquals(Set.of("4096/10"), Seed.formats(new File(dir, "big")));
  }

  @Test
  void directoryConvertsItsSeedFilesIntoOneOutput()
    throws Exception
  {
    byte[] a = Seed.cat(oneChannel("STA.HHZ", START), oneChannel("STA.HHN", START));
    byte[] b = oneChannel("STA.HHZ", START.plusSeconds(50));

    // One pass uses store-data files and one uses plain files in the same directory. The merged
    // output is deleted after each pass so the second pass does not read it as input. notes.txt
    // adds no samples, and the output is named after a.seed even though b.seed was written first.
    for (String header : new String[] {HEADER, null})
    {
      new File(dir, "d").mkdir();
      input("d/b.seed", header, b);
      input("d/a.seed", header, a);
      input("d/notes.txt", null, new byte[] {1});
      convert(dir + "/d", header == null ? "x45ms" : "log=INFO");

      assertEquals(Seed.samples(Seed.cat(a, b)), Seed.samples(new File(dir, "d/a.seed.output")));
      new File(dir, "d/a.seed.output").delete();
    }
  }

  @Test
  void emptyDirectoryIsAnErrorAndWritesNothing()
  {
    // The empty temporary directory makes the conversion fail, and nothing at all is created in
    // it, not even a log.
    assertFalse(convert(dir));
    assertEquals(0, dir.list().length);
  }

  @Test
  void durationWritesEachSampleToTheWindowItsTimeFallsIn()
    throws Exception
  {
    // 180000 samples at 20 Hz span 9000 s (2.5 h), so with duration=1h the samples fall into three
    // windows, hours 00, 01 and 02. HHN starts 20 ms later, one sample period.
    byte[] records = Seed.cat(Seed.records("STA.HHZ", 20, START, Seed.wave(180000), 300, 1),
            Seed.records("STA.HHN", 20, START.plusMillis(20), Seed.wave(180000), 300, 1));
    Map<String, List<String>> samples = new LinkedHashMap<>();

    convert(input("plain", null, records), "x45ms", "duration=1h", "output=" + dir + "/out/run");

    for (int hour = 0; hour < 3; hour++)
    {
      // Each window file is the output path followed by the window start stamp.
      for (Map.Entry<String, List<String>> channel : Seed.samples(new File(dir, "out/run_20260101_0" + hour + "0000"))
              .entrySet())
      {
        for (String sample : channel.getValue())
        {
          // Characters 11 to 13 of an Instant string are the hour, so every sample in window h
          // must fall in hour h.
          assertEquals("0" + hour, sample.substring(11, 13));
        }

        samples.computeIfAbsent(channel.getKey(), key -> new ArrayList<>()).addAll(channel.getValue());
      }
    }

    assertEquals(Seed.samples(records), samples);
    // Once windows are written, the plain output path itself holds nothing.
    assertEquals(0, new File(dir, "out/run").length());
  }

  @Test
  void durationUnits()
    throws Exception
  {
    ToMiniSeed converter = new ToMiniSeed(dir, false);
    String[] durations = {"90s", "30m", "2h", "1d", "100x"};
    // The x suffix is taken as nanoseconds, so 100x gives 100, while 90s gives 90 × 10^9.
    long[] nanoseconds = {90000000000L, 1800000000000L, 7200000000000L, 86400000000000L, 100L};

    for (int i = 0; i < durations.length; i++)
    {
      converter.setDuration(durations[i]);
      assertEquals(nanoseconds[i], converter.getDuration());
    }
  }

  @Test
  void headerDurationAppliesOnlyWithoutADurationArgument()
    throws Exception
  {
    // 10000000000 ns is a 10 s header duration, so 50 s of data at 20 Hz spills into a window at
    // 000010. With duration=1h the one window at 000000 holds everything.
    File withDuration = input("a", HEADER, oneChannel("STA.HHZ", START), NMX_TERMS_SEED_FILE_DURATION, 10000000000L);

    convert(withDuration, "duration=1h");
    convert(withDuration, "output=" + dir + "/one");
    convert(input("b", HEADER, oneChannel("STA.HHZ", START)), "duration=1h", "output=" + dir + "/two");

    assertTrue(new File(dir, "a.output_20260101_000000").length() > 0);
    assertFalse(new File(dir, "a.output_20260101_000010").exists());
    assertTrue(new File(dir, "one_20260101_000010").length() > 0 && new File(dir, "two_20260101_000000").length() > 0);
  }

  @Test
  void rangeListMergesOverlappingAndTouchingRangesAndClips()
  {
    LongRangeList<TimeRange> list = new LongRangeList<>();

    // [20,25) touches [10,20) and merges into [10,25); [35,55) overlaps both [30,40) and [50,60),
    // joining them into [30,60).
    for (long[] range : new long[][] {{10, 20}, {30, 40}, {20, 25}, {50, 60}, {35, 55}})
    {
      list.add(new InclusiveExclusiveTimeRange(range[0], range[1]));
    }

    assertEquals("[10,25)[30,60)", text(list));
    // subList clips the merged ranges to [15,32), cutting [10,25) to [15,25) and [30,60) to
    // [30,32).
    assertEquals("[15,25)[30,32)", text(list.subList(15, 32)));
  }

  private static String text(LongRangeList<TimeRange> list)
  {
    StringBuilder text = new StringBuilder();
    list.forEach(range -> text.append("[" + range.getStart() + "," + range.getEnd() + ")"));
    return text.toString();
  }

  /**
   * 10 Hz records of 100 samples, the third 0.07 s after the second ends, the fifth 0.3 s after the
   * fourth ends: checks how late each comes out, and returns the log.
   */
  private String audit(String option, int... lateMillis)
    throws Exception
  {
    // Record starts are offset 0, 0, 70, 70, 370 and 370 ms from the 100 ms sample grid; 70 ms is
    // less than one sample period, 370 ms is more.
    int[] samples = Seed.wave(600);
    byte[] records = new byte[0];
    List<String> expected = new ArrayList<>();

    for (int i = 0; i < 600; i++)
    {
      if (i % 100 == 0)
      {
        records = Seed.cat(records, Seed.records("STA.BHZ", 10, START.plusMillis(i * 100 + new int[] {0, 0, 70, 70,
                370, 370}[i / 100]), Arrays.copyOfRange(samples, i, i + 100), 100, 1));
      }

      expected.add(START.plusMillis(i * 100 + lateMillis[i / 100]) + "=" + samples[i]);
    }

    convert(input("plain", null, records), "x45ms", option);
    // List.of(expected) requires exactly one output channel whose samples match in this order.
    assertEquals(List.of(expected), List.copyOf(Seed.samples(new File(dir, "plain.output")).values()));
    return log(new File(dir, "plain"));
  }

  @Test
  void timeAuditMovesRecordsLessThanASampleOffAndLogsIt()
    throws Exception
  {
    // With timeAudit the 70 ms records go back onto the grid (0), the 370 ms records move to 400,
    // and the log mentions the audit.
    assertTrue(audit("timeAudit", 0, 0, 0, 0, 400, 400).contains("Time audit"));
  }

  @Test
  void withoutTimeAuditRecordsStayAtTheirNearestSample()
    throws Exception
  {
    // Without timeAudit the 70 ms records go to the nearest sample time, 100, and the 370 ms ones
    // to 400.
    assertFalse(audit("log=INFO", 0, 0, 100, 100, 400, 400).contains("Time audit"));
  }
}
