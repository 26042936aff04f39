package nz.ac.zenrazo.ling.ag.convert;

/**
 * A problem converting between files and annotation graphs.
 */
public class ConversionError extends Exception
{
   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    * @param sMessage What went wrong.
    */
   public ConversionError(String sMessage)
   {
      // Only a message is kept; no cause is chained.
      super(sMessage);
   }
} // end of class ConversionError
