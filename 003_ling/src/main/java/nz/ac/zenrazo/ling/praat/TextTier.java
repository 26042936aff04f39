package nz.ac.zenrazo.ling.praat;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * A TextGrid tier of points, each a time and a mark.
 */
public class TextTier extends Tier
{
   /**
    * Times and marks are added in pairs, so the two vectors always have the same length and index
    * i of each is one point.
    */
   private Vector<Double> vTimes = new Vector<Double>();
   private Vector<String> vMarks = new Vector<String>();

   /**
    * The start time set, or else the first point's time.
    */
   public double getXmin()
   {
      if (xmin != null) return xmin;
      // With no start time set and no points, the tier starts at 0.0. Otherwise it starts at the
      // first point read, which is the earliest only if the file lists points in time order.
      return vTimes.size() == 0 ? 0.0 : vTimes.firstElement();
   }

   /**
    * The end time set, or else the last point's time.
    */
   public double getXmax()
   {
      if (xmax != null) return xmax;
      // With no end time set and no points, this is 0.0, otherwise the last point read.
      return vTimes.size() == 0 ? 0.0 : vTimes.lastElement();
   }

   /** "TextTier" */
   public String getClassName() { return "TextTier"; }

   /**
    * Reads the point count, then the time and mark of each point.
    */
   protected void readContent(TextGrid.Tokens tokens) throws IOException
   {
      // The count is cut to an int. Points are appended to any already held, so reading twice
      // doubles them.
      int iCount = (int)tokens.nextNumber();
      for (int i = 0; i < iCount; i++)
      {
         vTimes.add(tokens.nextNumber());
         vMarks.add(tokens.nextString());
      }
   }

   /**
    * Writes the points in the long text format.
    */
   protected void writeContent(Writer writer) throws IOException
   {
      writer.write("        points: size = " + vTimes.size() + " \n");
      for (int i = 0; i < vTimes.size(); i++)
      {
         // Points are numbered from 1 in the file, not from 0.
         writer.write("        points [" + (i + 1) + "]:\n");
         writer.write("            number = " + TextGrid.number(vTimes.elementAt(i)) + " \n");
         writer.write("            mark = " + TextGrid.string(vMarks.elementAt(i)) + " \n");
      }
   }
} // end of class TextTier
