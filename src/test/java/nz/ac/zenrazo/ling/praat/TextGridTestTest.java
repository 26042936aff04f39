/*
 * Checks that TextGrid round-trips text. Long-format text read by readText and written back by
 * writeText reproduces GRID exactly, and short-format text, once read, writes the same long-format
 * text. GRID holds one interval tier, with a quoted label and an empty label, and one point tier.
 */
package nz.ac.zenrazo.ling.praat;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/** What TextGridTest's Load/Save does: a TextGrid read and written again is the same file. */
public class TextGridTestTest
{
   /**
    * The trailing space after each value and the doubled quotes inside text are part of what
    * writeText must reproduce byte for byte.
    */
   static final String GRID = "File type = \"ooTextFile\"\nObject class = \"TextGrid\"\n\n"
      + "xmin = 0 \nxmax = 2.5 \ntiers? <exists> \nsize = 2 \nitem []: \n"
      + "    item [1]:\n        class = \"IntervalTier\" \n        name = \"Ann\" \n"
      + "        xmin = 0 \n        xmax = 2.5 \n        intervals: size = 2 \n"
      + "        intervals [1]:\n            xmin = 0 \n            xmax = 1.25 \n            text = \"say \"\"hi\"\"\" \n"
      + "        intervals [2]:\n            xmin = 1.25 \n            xmax = 2.5 \n            text = \"\" \n"
      + "    item [2]:\n        class = \"TextTier\" \n        name = \"beats\" \n"
      + "        xmin = 0 \n        xmax = 2.5 \n        points: size = 1 \n"
      + "        points [1]:\n            number = 0.7 \n            mark = \"x\" \n";

   @Test public void longFormatReadAndWrittenIsIdentical() throws Exception
   {
      TextGrid grid = new TextGrid();
      grid.readText(new BufferedReader(new StringReader(GRID)));
      IntervalTier ann = (IntervalTier)grid.getTiers().get(0);
      // Reading turns the doubled quotes back into single ones.
      assertEquals("say \"hi\"", ann.getIntervals().get(0).getText());
      StringWriter written = new StringWriter();
      grid.writeText(written);
      assertEquals(GRID, written.toString());
      grid = new TextGrid();
      // A non-empty label in the second interval is read as given.
      grid.readText(new BufferedReader(new StringReader(GRID.replace("text = \"\"", "text = \"<sil>\""))));
      assertEquals("<sil>", ((IntervalTier)grid.getTiers().get(0)).getIntervals().get(1).getText());
   }

   @Test public void shortFormatGivesTheSameGrid() throws Exception
   {
      // The short format carries the same values as GRID, one per line in the same order, without
      // field names or indentation.
      String sShort = "File type = \"ooTextFile\"\nObject class = \"TextGrid\"\n\n0\n2.5\n<exists>\n2\n"
         + "\"IntervalTier\"\n\"Ann\"\n0\n2.5\n2\n0\n1.25\n\"say \"\"hi\"\"\"\n1.25\n2.5\n\"\"\n"
         + "\"TextTier\"\n\"beats\"\n0\n2.5\n1\n0.7\n\"x\"\n";
      TextGrid grid = new TextGrid();
      grid.readText(new BufferedReader(new StringReader(sShort)));
      StringWriter written = new StringWriter();
      grid.writeText(written);
      assertEquals(GRID, written.toString());
   }
}
