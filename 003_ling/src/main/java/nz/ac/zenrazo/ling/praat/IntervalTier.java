package nz.ac.zenrazo.ling.praat;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * A TextGrid tier of intervals.
 */
public class IntervalTier extends Tier
{
   private Vector<Interval> vIntervals = new Vector<Interval>();

   /**
    * The tier's intervals, in time order.
    * @return The intervals.
    */
   public Vector<Interval> getIntervals() { return vIntervals; }

   /**
    * Adds an interval at the end of the tier.
    * @param interval The interval.
    */
   public void addInterval(Interval interval) { vIntervals.add(interval); }

   /**
    * The start time set, or else the start of the first interval.
    */
   public double getXmin()
   {
      // A time set on the tier always wins, even where intervals lie outside it; an empty tier
      // with no time set gives 0.0.
      if (xmin != null) return xmin;
      return vIntervals.size() == 0 ? 0.0 : vIntervals.firstElement().getXmin();
   }

   /**
    * The end time set, or else the end of the last interval.
    */
   public double getXmax()
   {
      if (xmax != null) return xmax;
      return vIntervals.size() == 0 ? 0.0 : vIntervals.lastElement().getXmax();
   }

   /** "IntervalTier" */
   public String getClassName() { return "IntervalTier"; }

   /**
    * Reads the interval count, then xmin, xmax and text of each interval.
    */
   protected void readContent(TextGrid.Tokens tokens) throws IOException
   {
      // The count is read as a double and truncated; a zero or negative count reads no interval.
      int iCount = (int)tokens.nextNumber();
      for (int i = 0; i < iCount; i++)
      {
         Interval interval = new Interval();
         // Each interval's times are taken as written, not checked against its neighbours.
         interval.setXmin(tokens.nextNumber());
         interval.setXmax(tokens.nextNumber());
         interval.setText(tokens.nextString());
         addInterval(interval);
      }
   }

   /**
    * Writes the intervals in the long text format.
    */
   protected void writeContent(Writer writer) throws IOException
   {
      writer.write("        intervals: size = " + vIntervals.size() + " \n");
      // Praat numbers intervals from 1.
      int i = 1;
      for (Interval interval : vIntervals)
      {
         writer.write("        intervals [" + (i++) + "]:\n");
         writer.write("            xmin = " + TextGrid.number(interval.getXmin()) + " \n");
         writer.write("            xmax = " + TextGrid.number(interval.getXmax()) + " \n");
         writer.write("            text = " + TextGrid.string(interval.getText()) + " \n");
      }
   }
} // end of class IntervalTier
