package nz.ac.zenrazo.ling.layermanager;

/**
 * Thrown when a layer manager can't do what it is asked.
 */
public class OperationNotSupportedException extends Exception
{
   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    * @param sOperation The operation.
    */
   public OperationNotSupportedException(String sOperation)
   {
      // "generateWord" gives "Operation not supported: generateWord".
      super("Operation not supported: " + sOperation);
   }

   /**
    * Constructor
    * @param iLayerId The layer's ID.
    * @param sOperation The operation.
    * @param sReason Why it is not supported.
    */
   public OperationNotSupportedException(int iLayerId, String sOperation, String sReason)
   {
      // Layer 7, "generateTranscript" and "no source layer" give "Layer 7: generateTranscript not
      // supported: no source layer".
      super("Layer " + iLayerId + ": " + sOperation + " not supported: " + sReason);
   }
} // end of class OperationNotSupportedException
