package nz.ac.zenrazo.ling.ag;

/**
 * A change of an edited fragment that could not be merged into the original.
 */
public class MergeError
{
   /**
    * Only the message is kept, and toString returns it as it is.
    */
   private String sMessage;

   /**
    * Constructor
    * @param sMessage What could not be merged.
    */
   public MergeError(String sMessage) { this.sMessage = sMessage; }

   /** What could not be merged. */
   public String toString() { return sMessage; }
} // end of class MergeError
