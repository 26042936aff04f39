/*
 * Converts xwaves .words files to .trs with Words2Trs on the command line and with Words2TrsAwt in
 * a child JVM. It reads the results back with LazyTranscriptionLoader and checks speakers, the
 * turn split, sync times, and which bracketed labels become events or comments. A second run of
 * the window object checks that its file list is emptied after each conversion. Each test gets a
 * new temporary folder.
 */
package nz.ac.zenrazo.ling.xwaves;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import nz.ac.zenrazo.ling.transcriber.Comment;
import nz.ac.zenrazo.ling.transcriber.Event;
import nz.ac.zenrazo.ling.transcriber.LazyTranscriptionLoader;
import nz.ac.zenrazo.ling.transcriber.Sync;
import nz.ac.zenrazo.ling.transcriber.Turn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** xwaves .words files converted from the command line, read back as transcripts. */
public class Words2TrsTest
{
   /**
    * The header ends at "#", and each later line gives a time, a number and a label ended by ";".
    * Each time ends its label, so "hello" runs from 0.25 to 0.7 and "world" from 0.7 to 1.1.
    */
   static final String WORDS = "signal abc01.wav\nseparator ;\nnfields 1\n#\n"
      + "    0.250000  121 <SIL>;\n    0.700000  121 hello;\n    1.100000  121 world;\n"
      + "    1.300000  121 <IVER>;\n    1.900000  121 <LAUGH>;\n";

   File dir;

   @Before public void makeFolder() throws Exception { dir = Files.createTempDirectory("words").toFile(); }
   @After public void removeFolder()
   {
      for (File f : dir.listFiles()) f.delete();
      dir.delete();
   }

   /**
    * Every file gets the same content, including the header's abc01.wav, whatever its own name is.
    */
   File words(String sName) throws Exception
   {
      File f = new File(dir, sName);
      Files.write(f.toPath(), WORDS.getBytes());
      return f;
   }

   static LazyTranscriptionLoader read(File f) throws Exception
   {
      LazyTranscriptionLoader trs = new LazyTranscriptionLoader();
      trs.open(f);
      return trs;
   }

   @Test public void commandLineConvertsEachFileOneWordPerSync() throws Exception
   {
      // The option and its value come first, and each .words path after them gets a .trs beside
      // it.
      Words2Trs.main(new String[] { "-onewordpersync", "true", words("abc01.words").getPath(), words("xyz02.words").getPath() });
      assertTrue(new File(dir, "xyz02.trs").exists());
      LazyTranscriptionLoader trs = read(new File(dir, "abc01.trs"));
      assertEquals("abc", trs.getSpeakers().get(0).getName());
      assertEquals("Interviewer", trs.getSpeakers().get(1).getName());
      Vector<Turn> turns = trs.getTurns();
      // There are three turns: the main speaker's words up to 1.1, the <IVER> stretch from 1.1 to
      // 1.3, and <LAUGH> from 1.3 to 1.9.
      assertEquals(3, turns.size());
      Vector<Sync> first = turns.get(0).getSyncs();
      assertEquals("hello", first.get(0).getText());
      assertEquals(0.25, first.get(0).getTimeAsDouble(), 0.0);
      assertEquals(0.7, first.get(0).getEndTimeAsDouble(), 0.0);
      assertEquals("world", first.get(1).getText());
      assertEquals(1.1, first.get(1).getEndTimeAsDouble(), 0.0);
      assertEquals("spk2", turns.get(1).getSpeakerId());
      // <IVER> becomes a Comment with its brackets removed, in a turn of speaker spk2, the
      // Interviewer.
      assertEquals("IVER", ((Comment)turns.get(1).getSyncs().get(0).getContent().get(0)).getDescription());
      Sync laugh = turns.get(2).getSyncs().get(0);
      assertEquals(1.3, laugh.getTimeAsDouble(), 0.0);
      assertEquals(1.9, laugh.getEndTimeAsDouble(), 0.0);
      // <LAUGH> becomes an Event instead, with its brackets removed.
      assertEquals("LAUGH", ((Event)laugh.getContent().get(0)).getDescription());
   }

   @Test public void windowConvertsCommandLineFilesAndExits() throws Exception
   {
      // Runs the window class as a separate JVM with this test's classpath, given the option and
      // one file, and it must convert and exit by itself.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                                     System.getProperty("java.class.path"), Words2TrsAwt.class.getName(),
                                     "-onewordpersync", "false", words("abc01.words").getPath())
         .inheritIO().start();
      // Fails unless the child process exits within 60 s.
      assertTrue("exits", p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
      LazyTranscriptionLoader trs = read(new File(dir, "abc01.trs"));
      Sync joined = trs.getTurns().get(0).getSyncs().get(1);
      // With onewordpersync false, hello and world share one sync from 0.25 to 1.1, placed after
      // the sync holding the <SIL> event.
      assertEquals("hello world", joined.getText());
      assertEquals(0.25, joined.getTimeAsDouble(), 0.0);
      assertEquals(1.1, joined.getEndTimeAsDouble(), 0.0);
      assertEquals("SIL", ((Event)trs.getTurns().get(0).getSyncs().get(0).getContent().get(0)).getDescription());

      // a second Convert takes only the files now listed
      Words2TrsAwt app = new Words2TrsAwt();
      app.txtFileName.addFile(new File(dir, "abc01.words").getPath());
      app.convert();
      // Deleting the first output lets the last assertion show whether the second Convert produced
      // it again.
      new File(dir, "abc01.trs").delete();
      app.txtFileName.addFile(words("abc02.words").getPath());
      app.convert();
      assertTrue(new File(dir, "abc02.trs").exists());
      assertFalse("abc01 is no longer listed", new File(dir, "abc01.trs").exists());
   }
}
