package nz.ac.zenrazo.ling.celex.dutch;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.celex.german.CelexGermanDataGenerator;
import nz.ac.zenrazo.ling.celex.german.CelexGermanDictionary;

/**
 * Tags words with their entries in the CELEX Dutch database, as the German generator does, with
 * Dutch as the default language.
 */
public class CelexDutchDataGenerator extends CelexGermanDataGenerator
{
   /**
    * Constructor
    * @param store The store.
    */
   public CelexDutchDataGenerator(Labbcat store)
   {
      super(store);
      // Set after super() so that it replaces the German default; words whose language matches
      // "nl.*" are tagged.
      sDefaultLanguage = "nl.*";
   }

   /**
    * The layer's CELEX Dutch dictionary, kept for later calls.
    */
   public CelexGermanDictionary getDictionary(int iLayerId, Integer iAuxiliary) throws Exception
   {
      // One dictionary per layer, made on first use. Once a layer has one, a later iAuxiliary is
      // ignored.
      if (!getDictionaries().containsKey(iLayerId))
      {
         // The Dutch dictionary makes the CELEX-NL parameters name the database.
         getDictionaries().put(iLayerId, new CelexDutchDictionary(getLabbcat(), iLayerId, iAuxiliary));
      }
      return getDictionaries().get(iLayerId);
   }
} // end of class CelexDutchDataGenerator
