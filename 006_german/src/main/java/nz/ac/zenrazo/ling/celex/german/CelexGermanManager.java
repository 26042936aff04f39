package nz.ac.zenrazo.ling.celex.german;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Layer manager that looks up the CELEX German database.
 */
public class CelexGermanManager extends LayerManager {
   /**
    * Identifier string for this manager.
    */
   static public final String ID = "CELEX-DE";

   /**
    * Constructor, which sets all the manager properties.
    */
   public CelexGermanManager() {
      setId(ID);
      setVersion("1.0");
      setName("CELEX German");
      setDescription("Looks up the CELEX German database");
      setLayerScope('W'); // layer manager is word-scoped
      setLowestLabbcatVersion("20191016.1621");
   }

   /**
    * Gets the installer for this layer manager.
    */
   public LayerManagerInstaller getInstaller(Labbcat store) {
      return new CelexGermanManagerInstaller(store);
   }

   /**
    * Gets the data generator for this layer manager.
    */
   public LayerDataGenerator getLayerDataGenerator(Labbcat store) {
      return new CelexGermanDataGenerator(store);
   }

   /**
    * Gets an object for looking up data in the layer manager, or null if it can't be created.
    */
   public LayerDictionary getLayerDictionary(Labbcat store, int layerId, Integer auxiliary) {
      try {
         // Any failure to build the dictionary is logged to stderr and becomes null.
         return new CelexGermanDictionary(store, layerId, auxiliary);
      } catch (Exception x) {
         System.err.println(getClass().getName()+".getLayerDictionary(): "+x.toString());
         return null;
      }
   }

   /**
    * Whether the language is German, or not specified.
    */
   public boolean supportsLanguage(String language) {
      // An empty language means any. Otherwise any tag starting with "de" in any case matches,
      // e.g. "de-AT".
      return language.length() == 0 || language.toLowerCase().startsWith("de");
   }
}
