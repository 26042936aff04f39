package nz.ac.zenrazo.ling.praat;

import java.io.IOException;
import java.io.Writer;

/**
 * A tier of a Praat TextGrid: a name and a time span.
 */
public abstract class Tier
{
   /**
    * Starts as "" rather than null, so getName returns a string until setName is given something
    * else.
    */
   private String sName = "";
   /** Start time, or null when it is to be taken from the tier's content. */
   protected Double xmin;
   /** End time, or null when it is to be taken from the tier's content. */
   protected Double xmax;

   /**
    * Name of the tier.
    * @return The name.
    */
   public String getName() { return sName; }
   /**
    * Name of the tier.
    * @param sName The name.
    */
   public void setName(String sName) { this.sName = sName; }

   /**
    * Start time of the tier.
    * @return The start time in seconds.
    */
   public abstract double getXmin();
   /**
    * Start time of the tier.
    * @param xmin The start time in seconds.
    */
   public void setXmin(double xmin) { this.xmin = xmin; }
   /**
    * End time of the tier.
    * @return The end time in seconds.
    */
   public abstract double getXmax();
   /**
    * End time of the tier.
    * @param xmax The end time in seconds.
    */
   public void setXmax(double xmax) { this.xmax = xmax; }

   /**
    * The tier's class name in the TextGrid file, e.g. "IntervalTier".
    * @return The class name.
    */
   public abstract String getClassName();

   /**
    * Reads the tier's content (after its class, name, xmin and xmax) from the tokens.
    * @param tokens The tokens of the file.
    * @throws IOException If the file ends too soon.
    */
   protected abstract void readContent(TextGrid.Tokens tokens) throws IOException;

   /**
    * Writes the tier's content (after its class, name, xmin and xmax) in the long text format.
    * @param writer Where to write.
    * @throws IOException On a write error.
    */
   protected abstract void writeContent(Writer writer) throws IOException;
} // end of class Tier
