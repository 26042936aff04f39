package nz.ac.zenrazo.ling.javascript;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Converts stored layer IDs in this manager's configurations to layer names; configurations
 * already holding names are left untouched.
 */
public class JavascriptInstaller extends LayerManagerInstaller
{
   public JavascriptInstaller(Labbcat labbcat)
   {
      super(labbcat, JavascriptManager.ID, true);
   }
     
   protected void install() throws Exception
   {
      
      // convert layer ids stored in labelLayer and updateLayers configurations to layer names

      // find all layers using this manager
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT layer_id, short_description FROM layer WHERE layer_manager_id = ?");
      sql.setString(1, JavascriptManager.ID);
      ResultSet rs = sql.executeQuery();
      // Each primary configuration is checked with a null auxiliary, so it is read from and
      // written back to the layer table.
      while (rs.next()) {
         if (this.checkConfiguration(rs.getInt("layer_id"), null)) {
            setStatus("Updated configuration of layer: " + rs.getString("short_description"));
         }
      }
      rs.close();
      sql.close();

      // find all layers using this auxiliary manager
      sql = getConnection().prepareStatement(
         "SELECT layer_id, auxiliary FROM layer_auxiliary_manager WHERE layer_manager_id = ?");
      sql.setString(1, JavascriptManager.ID);
      rs = sql.executeQuery();
      while (rs.next()) {
         if (this.checkConfiguration(rs.getInt("layer_id"), rs.getInt("auxiliary"))) {
            setStatus("Updated configuration of layer: " + getLabbcat().layerName(rs.getInt("layer_id")) + " aux: " + rs.getInt("auxiliary"));
         }
      }
      rs.close();
      sql.close();
      // The connection is closed only after both result sets and statements are closed.
      closeConnection();      
   } // end of install() 
   
   /**
    * Returns true only when labelLayer parses as an integer and the rewritten settings were
    * stored. A missing labelLayer makes parseInt throw, so the result is false and nothing is
    * written.
    */
   public boolean checkConfiguration(int iLayerId, Integer iAuxiliary) throws Exception
   {
      Properties settings = this.loadSettings(iLayerId, iAuxiliary);
      
      String labelLayer = settings.getProperty("labelLayer");
      try {
         // labelLayer has been configured as layer ID 
         int layer_id = Integer.parseInt(labelLayer);
         settings.setProperty("labelLayer", getLabbcat().layerName(layer_id));
         
         String updateLayers = settings.getProperty("updateLayers");
         // For example "12,word" becomes the name of layer 12 followed by ",word".
         String[] layers = updateLayers.split(",");
         updateLayers = "";
         for (int l = 0; l < layers.length; l++) {
            // The comma goes before every entry after the first non-empty one, so no separator
            // leads or trails.
            if (updateLayers.length() > 0) updateLayers += ",";
            try {
               // try to convert the layer in the list to a layer name
               int updateLayerId = Integer.parseInt(layers[l]);
               updateLayers += getLabbcat().layerName(updateLayerId);
            } catch (NumberFormatException exception) {
               // wasn't a layer ID, so keep the entry as it is
               this.setStatus("Failed to update layer_id: " + layers[l]);
               updateLayers += layers[l];
            }
         }
         settings.setProperty("updateLayers", updateLayers);
        
         ByteArrayOutputStream configuration = new ByteArrayOutputStream();
         settings.store(configuration, null);
         // Null selects the layer row; otherwise the auxiliary row is matched on both layer and
         // auxiliary.
         if (iAuxiliary == null) {                     
            PreparedStatement sql = getConnection().prepareStatement(
             "UPDATE layer SET extra = ? WHERE layer_id = ?");
            sql.setString(1, configuration.toString());
            sql.setInt(2, iLayerId);
            sql.executeUpdate();
            sql.close();         
         } else {         
            PreparedStatement sql = getConnection().prepareStatement(
             "UPDATE layer_auxiliary_manager SET extra = ? WHERE layer_id = ? AND auxiliary = ?");
            sql.setString(1, configuration.toString());
            sql.setInt(2, iLayerId);
            sql.setInt(3, iAuxiliary);
            sql.executeUpdate();
            sql.close();
         } // auxiliary
         return true;
      } catch (NumberFormatException exception) {
         // wasn't a layer ID, so it must be an actual layer name, such as "orthography"
         // and thus already configured, so do nothing
         return false;
      }
   }    
   public void uninstall() throws Exception
   {
   }
}
