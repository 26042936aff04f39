package nz.ac.zenrazo.ling.celex.dutch;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Layer manager that looks up the CELEX Dutch database.
 */
public class CelexDutchManager extends LayerManager {
   /**
    * Identifier string for this manager.
    */
   static public final String ID = "CELEX-NL";
      
   /**
    * Constructor, which sets all the manager properties.
    */
   public CelexDutchManager() {
      setId(ID);
      setVersion("0.53");
      setName("CELEX Dutch");
      setDescription("Looks up the CELEX database");
      setLayerScope('W'); // layer manager is word-scoped
      setLowestLabbcatVersion("20191016.1621");
   }

   /**
    * Gets the installer for this layer manager.
    */
   public LayerManagerInstaller getInstaller(Labbcat store) {
      // A new installer is built on every call.
      return new CelexDutchManagerInstaller(store);
   }
   
   /**
    * Gets the data generator for this layer manager.
    */
   public LayerDataGenerator getLayerDataGenerator(Labbcat store) {      
      return new CelexDutchDataGenerator(store);
   }

   /**
    * Gets an object for looking up data in the layer manager,
    * or null if it can't be created.
    */
   public LayerDictionary getLayerDictionary(Labbcat store, int layerId, Integer auxiliary) {
      // Stays null when the constructor throws; the exception is only printed to standard error,
      // so callers must check for null.
      LayerDictionary dictionary = null;
      try {
         dictionary = new CelexDutchDictionary(store, layerId, auxiliary);
      } catch (Exception x) {
         System.err.println(getClass().getName()+".getLayerDictionary(): "+x.toString());
      }
      return dictionary;
   }
   
   /**
    * A null language throws NullPointerException rather than counting as unspecified. Only the
    * exact code "nl" in any case matches, so regional forms such as "nl-BE" return false.
    */
   public boolean supportsLanguage(String language) {
      
      // return true if no language is specified, or if the language is Dutch
      return language.length() == 0 || language.equalsIgnoreCase("nl");
   }

}
