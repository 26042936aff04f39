package nz.ac.zenrazo.ling.celex.german;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.celex.english.CelexEnglishDictionary;

/**
 * A layer's look-ups in the CELEX German database, named by the CELEX-DE parameters; an entry may
 * hold variants separated by '|'.
 */
public class CelexGermanDictionary extends CelexEnglishDictionary
{
   /**
    * Constructor
    * @param labbcat The store.
    * @param iLayerId The layer.
    * @param iAuxiliary Auxiliary ID, or null.
    * @throws Exception If the layer has no Sql setting, or the CELEX database can't be reached.
    */
   public CelexGermanDictionary(Labbcat labbcat, int iLayerId, Integer iAuxiliary) throws Exception
   {
      // The CELEX-DE parameters name the database.
      this(labbcat, iLayerId, iAuxiliary, CelexGermanManager.ID);
   }

   /**
    * Constructor for the CELEX database of another language.
    * @param labbcat The store.
    * @param iLayerId The layer.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param sManagerId The ID of the manager whose parameters name the database.
    * @throws Exception If the layer has no Sql setting, or the CELEX database can't be reached.
    */
   protected CelexGermanDictionary(Labbcat labbcat, int iLayerId, Integer iAuxiliary, String sManagerId) throws Exception
   {
      // Subclasses such as the Dutch dictionary pass their own manager ID, which decides whose
      // parameters are read.
      super(labbcat, iLayerId, iAuxiliary, sManagerId);
   }
} // end of class CelexGermanDictionary
