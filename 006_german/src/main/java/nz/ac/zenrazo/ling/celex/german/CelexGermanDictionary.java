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
      super(labbcat, iLayerId, iAuxiliary, CelexGermanManager.ID);
   }
} // end of class CelexGermanDictionary
