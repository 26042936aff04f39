package nz.ac.zenrazo.ling.htk;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Layer manager for forced alignment with HTK: it installs HTK's working files and settings;
 * the alignments themselves are read back by RecSp2Words.
 */
public class HTKLayerManager extends LayerManager {
   /**
    * Identifier string for this manager.
    */
   static public final String ID = "HTK";

   /**
    * Constructor, which sets all the manager properties.
    */
   public HTKLayerManager() {
      setId(ID);
      // These properties are fixed here in the constructor.
      setVersion("1.0");
      setName("HTK");
      setDescription("Forced alignment with the Hidden Markov Model Toolkit");
      setLayerScopes("WSM");
      setLowestLabbcatVersion("20191016.1621");
   }

   /**
    * Gets the installer for this layer manager.
    */
   public LayerManagerInstaller getInstaller(Labbcat store) {
      // Each call makes a new installer bound to the given store.
      return new HTKLayerManagerInstaller(store);
   }
}
