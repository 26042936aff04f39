package nz.ac.zenrazo.ling.layermanager;

/**
 * Thrown when a layer has no settings, or not the settings that its manager needs.
 */
public class LayerNotConfiguredException extends Exception
{
   private static final long serialVersionUID = 1L;
   /**
    * Kept so that a catcher can tell which layer failed without parsing the message.
    */
   private int iLayerId;

   /**
    * Constructor
    * @param iLayerId The layer's ID.
    */
   public LayerNotConfiguredException(int iLayerId)
   {
      // Layer 7 gives "Layer 7 is not configured".
      super("Layer " + iLayerId + " is not configured");
      this.iLayerId = iLayerId;
   }

   /**
    * The layer's ID.
    * @return The ID.
    */
   public int getLayerId() { return iLayerId; }
} // end of class LayerNotConfiguredException
