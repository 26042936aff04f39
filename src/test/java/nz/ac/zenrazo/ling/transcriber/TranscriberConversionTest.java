/*
 * Checks the Transcriber conversions on files in a new temporary folder for each test. Trs2Grid
 * and Grid2Trs are run through their main methods, and a trs to grid to trs to grid round trip
 * must reproduce the first TextGrid exactly. LazyTranscriptionLoader must read the TRS sample,
 * write it and read it back without loss. The Trs2GridAwt window must show a parse error in a
 * dialog and, once it is answered, still convert the next file. Each output is looked for beside
 * its input, under the same name with a new extension.
 */
package nz.ac.zenrazo.ling.transcriber;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nz.ac.zenrazo.ling.praat.Interval;
import nz.ac.zenrazo.ling.praat.IntervalTier;
import nz.ac.zenrazo.ling.praat.TextGrid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Grid2Trs, Trs2Grid and Trs2GridAwt on files, and the .trs model read and written again. */
public class TranscriberConversionTest
{
   /**
    * The sample has two speakers and one 4 s section. The first turn has syncs at 0 and 1, with a
    * noise event after "hello there". The second turn is shared by both speakers, with Who markers
    * giving "yes" to speaker 1 and "no" plus a comment to speaker 2.
    */
   static final String TRS = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
      + "<!DOCTYPE Trans SYSTEM \"trans-14.dtd\">\n"
      + "<Trans scribe=\"x\" audio_filename=\"talk\" version=\"1\" version_date=\"240101\">\n"
      + "<Speakers>\n<Speaker id=\"spk1\" name=\"Ann\"/>\n<Speaker id=\"spk2\" name=\"Bob\"/>\n</Speakers>\n"
      + "<Episode>\n<Section type=\"report\" startTime=\"0\" endTime=\"4\">\n"
      + "<Turn speaker=\"spk1\" startTime=\"0\" endTime=\"1.5\">\n<Sync time=\"0\"/>\n"
      + "hello there <Event desc=\"LAUGH\" type=\"noise\" extent=\"previous\"/>\n<Sync time=\"1\"/>\n</Turn>\n"
      + "<Turn speaker=\"spk1 spk2\" startTime=\"1.5\" endTime=\"4\">\n<Sync time=\"1.5\"/>\n"
      + "<Who nb=\"1\"/>\nyes\n<Who nb=\"2\"/>\nno <Comment desc=\"overlap\"/>\n</Turn>\n"
      + "</Section>\n</Episode>\n</Trans>\n";

   File dir;

   @Before public void makeFolder() throws Exception { dir = Files.createTempDirectory("trs").toFile(); }
   @After public void removeFolder()
   {
      // Deletes only files directly in dir. The tests write no subfolders, so the folder itself
      // can then be deleted.
      for (File f : dir.listFiles()) f.delete();
      dir.delete();
   }

   /**
    * FileWriter uses the default charset, and every character of TRS is ASCII, so the ISO-8859-1
    * declaration still holds.
    */
   File write(String sName, String sContent) throws Exception
   {
      File f = new File(dir, sName);
      FileWriter w = new FileWriter(f);
      w.write(sContent);
      w.close();
      return f;
   }

   static TextGrid grid(File f) throws Exception
   {
      TextGrid grid = new TextGrid();
      grid.readText(Files.newBufferedReader(f.toPath()));
      return grid;
   }

   /**
    * Renders a tier as its name followed by [xmin,xmax]"text" for each interval, so a whole tier
    * is compared in one assertion. The cast assumes tier t is an interval tier.
    */
   static String tier(TextGrid grid, int t)
   {
      IntervalTier tier = (IntervalTier)grid.getTiers().get(t);
      String s = tier.getName() + ":";
      for (Interval i : tier.getIntervals()) s += " [" + i.getXmin() + "," + i.getXmax() + "]\"" + i.getText() + "\"";
      return s;
   }

   @Test public void trs2GridMakesATierPerSpeakerWithSimultaneousSpeech() throws Exception
   {
      write("a.trs", TRS);
      write("b.trs", TRS.replace("Ann", "Cat"));
      // Both arguments are .trs files, so each is converted to its own .TextGrid. The copy with
      // "Cat" shows that tier names come from the file's speakers.
      Trs2Grid.main(new String[] { new File(dir, "a.trs").getPath(), new File(dir, "b.trs").getPath() });
      TextGrid a = grid(new File(dir, "a.TextGrid"));
      assertEquals(4.0, a.getXmax(), 0.0);
      // The event is left out of the text, the gap from sync 1 to the turn's end at 1.5 is an
      // empty interval, and Ann's Who 1 part of the shared turn fills 1.5 to 4.
      assertEquals("Ann: [0.0,1.0]\"hello there\" [1.0,1.5]\"\" [1.5,4.0]\"yes\"", tier(a, 0));
      // Bob has nothing until the shared turn, and the comment after "no" is not in his label.
      assertEquals("Bob: [0.0,1.5]\"\" [1.5,4.0]\"no\"", tier(a, 1));
      assertEquals("Cat", ((IntervalTier)grid(new File(dir, "b.TextGrid")).getTiers().get(0)).getName());
   }

   @Test public void gridToTrsAndBackKeepsTiersIntervalsAndTimes() throws Exception
   {
      write("a.trs", TRS);
      // A second argument ending in .TextGrid names the output instead of being a second input.
      Trs2Grid.main(new String[] { new File(dir, "a.trs").getPath(), new File(dir, "first.TextGrid").getPath() });
      String sFirst = new String(Files.readAllBytes(new File(dir, "first.TextGrid").toPath()));
      Grid2Trs.main(new String[] { new File(dir, "first.TextGrid").getPath() });
      assertTrue(new File(dir, "first.trs").exists());
      Trs2Grid.main(new String[] { new File(dir, "first.trs").getPath(), new File(dir, "second.TextGrid").getPath() });
      // An identical second grid means Grid2Trs kept every tier, interval and time that Trs2Grid
      // wrote.
      assertEquals(sFirst, new String(Files.readAllBytes(new File(dir, "second.TextGrid").toPath())));
   }

   @Test public void trsReadAndWrittenKeepsSpeakersTurnsSyncsTextAndEvents() throws Exception
   {
      LazyTranscriptionLoader first = new LazyTranscriptionLoader();
      first.open(write("a.trs", TRS));
      FileWriter w = new FileWriter(new File(dir, "again.trs"));
      first.writeText(w);
      w.close();
      LazyTranscriptionLoader again = new LazyTranscriptionLoader();
      again.open(new File(dir, "again.trs"));
      assertEquals("Bob", again.getSpeakers().get(1).getName());
      assertEquals(2, again.getTurns().size());
      Vector<Sync> syncs = again.getTurns().get(0).getSyncs();
      assertEquals(2, syncs.size());
      // The first sync ends where the next begins (1), and the last ends with its turn (1.5).
      assertEquals(1.0, syncs.get(0).getEndTimeAsDouble(), 0.0);
      assertEquals(1.5, syncs.get(1).getEndTimeAsDouble(), 0.0);
      assertEquals("hello there", syncs.get(0).getText());
      // Content item 0 is the text, and item 1 is the event that followed it.
      Event laugh = (Event)syncs.get(0).getContent().get(1);
      assertEquals("LAUGH noise previous", laugh.getDescription() + " " + laugh.getType() + " " + laugh.getExtent());
      Sync both = again.getTurns().get(1).getSyncs().get(0);
      // The shared turn's first sync holds one simultaneous sync per Who, in order, so index 1 is
      // the second speaker's.
      assertEquals("spk2", both.getSimultaneousSyncs().get(1).getWho());
      assertEquals("no", both.getSimultaneousSyncs().get(1).getText());
      assertTrue(both.getSimultaneousSyncs().get(1).getContent().get(1) instanceof Comment);
   }

   @Test public void windowShowsAConversionError() throws Exception
   {
      final Trs2GridAwt awt = new Trs2GridAwt();
      awt.frame_ = new JFrame();
      awt.bInteractive = true;
      awt.init();
      // The unterminated XML makes the first file fail to parse, and the second file must still
      // convert afterwards.
      awt.addFile(write("bad.trs", "<Trans><Turn").getPath());
      awt.addFile(write("good.trs", TRS).getPath());
      // convertList runs on its own thread, because the error dialog blocks it until answered.
      Thread convert = new Thread(() -> awt.convertList());
      convert.start();
      JDialog dialog = null;
      // Polls for up to 10 s for any showing JDialog.
      for (int i = 0; i < 100 && dialog == null; i++)
      {
         Thread.sleep(100);
         for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) dialog = (JDialog)w;
      }
      assertNotNull("error dialog shown", dialog);
      JOptionPane pane = ShowTreeFinder.find(dialog, JOptionPane.class);
      assertTrue(pane.getMessage().toString().contains("SAXParseException"));
      // Setting the option pane's value answers the dialog, so convertList can go on to good.trs.
      pane.setValue(JOptionPane.OK_OPTION);
      // Waits at most 10 s. The next check then shows whether the second file was converted after
      // the error.
      convert.join(10000);
      assertTrue(new File(dir, "good.TextGrid").exists());
      awt.frame_.dispose();
   }

   /** Finds a component by type. */
   static class ShowTreeFinder
   {
      /**
       * Searches depth first and returns the first component of the type at any depth, or null if
       * there is none.
       */
      static <T> T find(java.awt.Container c, Class<T> type)
      {
         for (java.awt.Component child : c.getComponents())
         {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof java.awt.Container)
            {
               T found = find((java.awt.Container)child, type);
               if (found != null) return found;
            }
         }
         return null;
      }
   }
}
