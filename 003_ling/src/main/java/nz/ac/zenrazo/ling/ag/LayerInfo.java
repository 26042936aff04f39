package nz.ac.zenrazo.ling.ag;

/**
 * What is known of a layer: its ID, name, type and scope.
 */
public class LayerInfo
{
   /** ID. */
   protected int iId;
   /** Name. */
   protected String sName;
   /** Type, e.g. "T" for text, "D" for DISC. */
   protected String sType;
   /** Scope: W word, S segment, M, F. */
   protected String sScope;

   /**
    * Constructor
    * @param iId ID.
    * @param sName Name.
    * @param sType Type.
    * @param sScope Scope.
    */
   public LayerInfo(int iId, String sName, String sType, String sScope)
   {
      // Nothing is checked: any string may be null, and toString then shows "null".
      this.iId = iId;
      this.sName = sName;
      this.sType = sType;
      this.sScope = sScope;
   }

   /** e.g. "2 orthography (T, W)". */
   public String toString() { return iId + " " + sName + " (" + sType + ", " + sScope + ")"; }
} // end of class LayerInfo
