package nz.ac.zenrazo.ling.celex.dutch;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.celex.german.CelexGermanDictionary;

/**
 * A layer's look-ups in the CELEX Dutch database, named by the CELEX-NL parameters.
 */
public class CelexDutchDictionary extends CelexGermanDictionary
{
   /**
    * Constructor
    * @param store The store.
    * @param layerId The layer.
    * @param auxiliary Auxiliary ID, or null.
    * @throws Exception If the layer has no Sql setting, or the CELEX database can't be reached.
    */
   public CelexDutchDictionary(Labbcat store, int layerId, Integer auxiliary) throws Exception
   {
      // Passing the Dutch manager's ID makes its parameters, not the German ones, name the
      // database and its login.
      super(store, layerId, auxiliary, CelexDutchManager.ID);
   }
} // end of class CelexDutchDictionary
