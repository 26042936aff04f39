package nz.ac.zenrazo.ling.praat;

/**
 * An interval of an IntervalTier: start and end times and a text.
 */
public class Interval
{
   /**
    * Times are not checked, so an xmin after xmax is kept as given.
    */
   private double xmin = 0.0;
   private double xmax = 0.0;
   /**
    * Starts as "", and setText turns null into "", so TextGrid.string never gets null from here.
    */
   private String sText = "";

   /**
    * Start time.
    * @return The start time in seconds.
    */
   public double getXmin() { return xmin; }
   /**
    * Start time.
    * @param xmin The start time in seconds.
    */
   public void setXmin(double xmin) { this.xmin = xmin; }
   /**
    * End time.
    * @return The end time in seconds.
    */
   public double getXmax() { return xmax; }
   /**
    * End time.
    * @param xmax The end time in seconds.
    */
   public void setXmax(double xmax) { this.xmax = xmax; }
   /**
    * The interval's text, never null.
    * @return The text.
    */
   public String getText() { return sText; }
   /**
    * The interval's text.
    * @param sText The text; null is taken as "".
    */
   public void setText(String sText) { this.sText = sText == null ? "" : sText; }
} // end of class Interval
