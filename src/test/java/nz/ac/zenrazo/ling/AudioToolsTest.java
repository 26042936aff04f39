/*
 * Tests the audio tools on synthetic 16-bit little-endian WAV files written into a temporary
 * folder that is made before each test and removed after it. One test runs the SoundSplitterAwt
 * command line in a child JVM and checks the cut files it writes beside each input. Another calls
 * SoundSplitter directly with an end time of zero. The third checks the format of
 * Mono22kHzConverter's output, and that a failing input is recorded in lastException instead of
 * being thrown.
 */
package nz.ac.zenrazo.ling;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SoundSplitterAwt from the command line, and the 22 kHz mono conversion. */
public class AudioToolsTest
{
   public File dir;

   @Before public void makeFolder() throws Exception { dir = Files.createTempDirectory("audio").toFile(); }
   @After public void removeFolder() throws Exception
   {
      // Reverse order puts each child path before its parent, so every folder is already empty by
      // the time it is deleted.
      Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
   }

   /** A WAV file of the given format and length, of a rising ramp. */
   public static File wav(File f, float fRate, int iChannels, double dSeconds) throws Exception
   {
      AudioFormat format = new AudioFormat(fRate, 16, iChannels, true, false);
      // The frame count is truncated to an int; for example, 44100 Hz for 5 s gives 220500 frames.
      int iFrames = (int)(fRate * dSeconds);
      byte[] data = new byte[iFrames * format.getFrameSize()];
      // Only the high byte of each sample is set, from the byte index divided by 2000, so the
      // level steps up once every 1000 samples, and the cast to byte wraps it once it passes 127.
      for (int i = 0; i < data.length; i += 2) data[i + 1] = (byte)(i / 2000);
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, iFrames), AudioFileFormat.Type.WAVE, f);
      return f;
   }

   /**
    * The length is frames divided by frame rate; for example, 66150 frames at 44100 Hz give 1.5 s.
    */
   static double seconds(AudioInputStream stream) { return stream.getFrameLength() / stream.getFormat().getFrameRate(); }

   @Test public void commandLineSplitWritesEachCutAndExits() throws Exception
   {
      wav(new File(dir, "talk.wav"), 44100, 2, 5);
      wav(new File(dir, "short.wav"), 16000, 1, 2);
      // A separate process lets waitFor with a timeout show that the program ends by itself,
      // without touching this JVM.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                                     System.getProperty("java.class.path"), SoundSplitterAwt.class.getName(),
                                     "--from=1.5", "--to=3", new File(dir, "talk.wav").getPath(), new File(dir, "short.wav").getPath())
         .inheritIO().start();
      assertTrue("exits", p.waitFor(60, TimeUnit.SECONDS));
      // Each cut is named after its input with "_from-to" appended, with one decimal place, so
      // "--to=3" becomes "3.0".
      AudioInputStream cut = AudioSystem.getAudioInputStream(new File(dir, "talk_1.5-3.0.wav"));
      assertEquals(1.5, seconds(cut), 0.001);
      assertEquals(new AudioFormat(44100, 16, 2, true, false).toString(), cut.getFormat().toString());
      cut.close();
      // short.wav lasts only 2 s, so the span from 1.5 to 3 is cut off at the end and yields 0.5
      // s.
      AudioInputStream tail = AudioSystem.getAudioInputStream(new File(dir, "short_1.5-3.0.wav"));
      assertEquals("a span past the end stops at the end", 0.5, seconds(tail), 0.001);
      tail.close();
   }

   @Test public void splitToZeroIsToTheEnd() throws Exception
   {
      SoundSplitter splitter = new SoundSplitter();
      // An end of 0.0 means the end of the file: a 3 s file cut from 1.0 gives 2.0 s.
      splitter.split(wav(new File(dir, "a.wav"), 8000, 1, 3), new File(dir, "b.wav"), 1.0, 0.0);
      AudioInputStream cut = AudioSystem.getAudioInputStream(new File(dir, "b.wav"));
      assertEquals(2.0, seconds(cut), 0.001);
      cut.close();
   }

   @Test public void conversionGives22kHzMono16Bit() throws Exception
   {
      Mono22kHzConverter converter = new Mono22kHzConverter();
      converter.convert(wav(new File(dir, "in.wav"), 44100, 2, 2), new File(dir, "out.wav"));
      assertNull(converter.lastException);
      AudioInputStream out = AudioSystem.getAudioInputStream(new File(dir, "out.wav"));
      assertEquals(new AudioFormat(22050, 16, 1, true, false).toString(), out.getFormat().toString());
      assertEquals(2.0, seconds(out), 0.01);
      out.close();
      // The input file does not exist, so convert must not throw; the failure is left in
      // lastException.
      converter.convert(new File(dir, "missing.wav"), new File(dir, "out2.wav"));
      assertNotNull("a failure is kept, not thrown", converter.lastException);
   }
}
