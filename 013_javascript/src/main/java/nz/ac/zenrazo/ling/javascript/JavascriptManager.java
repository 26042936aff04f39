/*
 * Registers the "js" layer manager and its metadata, and builds, per Labbcat instance, the
 * installer that rewrites stored layer configurations and the generator that produces layer data.
 */
package nz.ac.zenrazo.ling.javascript;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

public class JavascriptManager extends LayerManager
{
   /**
    * The installer matches this value against layer_manager_id in both the layer and
    * layer_auxiliary_manager tables, so changing it would leave existing layers unfound.
    */
   public static final String ID = "js";
   
   public JavascriptManager()
   {
      setId(ID);
      setVersion("1.2");
      setName("Javascript Manager");
      setDescription(
         "Executes custom Javascript scripts that analyse "+
         "and annotate transcripts.");
      setLayerScopes("SWMF");
      setLowestLabbcatVersion("20171109.1744");
   }
   
   @Override
   public LayerManagerInstaller getInstaller(Labbcat labbcat)
   {
      return new JavascriptInstaller(labbcat);
   }
   
   public LayerDataGenerator getLayerDataGenerator(Labbcat labbcat) {
      return new JavascriptDataGenerator( labbcat);
   }

}
