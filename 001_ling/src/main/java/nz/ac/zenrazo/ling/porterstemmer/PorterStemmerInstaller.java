package nz.ac.zenrazo.ling.porterstemmer;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Installer class for stemmer layers.
 * <p>The Porter stemmer does not have any special schema or data
 * populating requirements.
 * @see PorterStemmerLayerManager
 * @see PorterStemmerDataGenerator
 */
public class PorterStemmerInstaller extends LayerManagerInstaller
{
   /**
    * Constructor.
    * @param labbcat The Labbcat store.
    */   
   public PorterStemmerInstaller(Labbcat labbcat)
   {
      // The installer registers under PorterStemmerLayerManager.ID, so the installer and its layer
      // manager share one identifier.
      super(labbcat, PorterStemmerLayerManager.ID, true);
   }
   
   /** Nothing to install. */
   protected void install() throws Exception {
   } // install()

   /** Nothing to uninstall. */
   public void uninstall() throws Exception {
   } // uninstall()
} // PorterStemmerInstaller
