package nz.ac.zenrazo.ling.statistics;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;

/**
 * Layer manager installer for the statistics layer manager
 */
public class StatisticsLayerManagerInstaller extends LayerManagerInstaller {

   /**
    * Constructor.
    * @param oNewOnzeMiner The Labbcat object for accessing the database.
    */
   public StatisticsLayerManagerInstaller(Labbcat oNewOnzeMiner) {
      // This literal must equal StatisticsLayerManager.ID so that the installer and the manager
      // refer to the same layer manager.
      super( oNewOnzeMiner, "Statistics", true);
   }

   /**
    * Checks the configuration of each layer managed by this layer manager,
    * so that participant and transcript statistics are stored as attributes.
    * @throws Exception
    */
   protected void install() throws Exception
   {
     PreparedStatement sql = getConnection().prepareStatement(
       "SELECT layer_id, short_description, description FROM layer"
       +" WHERE layer_manager_id = ?");
     sql.setString( 1, StatisticsLayerManager.ID);
     ResultSet rs = sql.executeQuery();
     // Each layer is checked on its own, and a layer that reports not configured returns false
     // without stopping the loop.
     while (rs.next()) {
       if (checkConfiguration(
         rs.getInt("layer_id"), rs.getString("short_description"),
         rs.getString("description"))) {
         setStatus(
           "Updated configuration of layer: "+rs.getString("short_description"));
       }
     }
     rs.close();
     sql.close();
   }
   
   /**
    * Creates an attribute for copying the layer's values, if the
    * "Participants" or "Transcripts" settings for the layer are true, and
    * clears those settings if they are false.
    * @param iLayerId The layer ID to check.
    * @param name Layer name
    * @param description Layer description
    * @return true if configuration changed, false otherwise.
    * @throws Exception
    */
   public boolean checkConfiguration(int iLayerId, String name, String description)
      throws Exception
   {
      // load current settings
      try {
         Properties settings = loadSettings( iLayerId, null);
         // The counter is incremented after each use, so when both settings are true the
         // participant attribute gets 10000 and the transcript attribute gets 10001.
         int displayOrder = 10000;
         
         PreparedStatement sqlCreateAttribute = getConnection().prepareStatement(
             "INSERT INTO attribute_definition (class_id,attribute,category,type,style,label,description,display_order,searchable,access)"
             +" VALUES (?,?,'General','readonly','',?,'Created by StatisticsLayerManager',?,0,0)");
         boolean changedSomething = false;

         // participant statistics?
         String participants = settings.getProperty("Participants");
         // Only the exact values "true" and "false" act here. Missing, empty or already rewritten
         // values are left alone, so running install again does nothing.
         if ("false".equals( participants)) {
           settings.setProperty("Participants", "");
           changedSomething = true;
         } else if ("true".equals( participants)) {
           // make a participant attribute for the layer
           sqlCreateAttribute.setString( 1, "speaker");
           // The layer name is both the attribute key and the name written to each copied row
           // below, so the two must match.
           sqlCreateAttribute.setString( 2, name);
           sqlCreateAttribute.setString( 3, description);
           sqlCreateAttribute.setInt( 4, displayOrder++);
           sqlCreateAttribute.executeUpdate();

           // update the settings to reference the new attribute
           settings.setProperty("Participants", "participant_"+name);

           // populate it with data from the speaker layer
           PreparedStatement sqlCopyData = getConnection().prepareStatement(
             "INSERT INTO speaker_attribute (speaker_number, name, value)"
             +" SELECT speaker_number, ?, representation FROM "
             +getLabbcat().getLayerTableName(iLayerId, 'H'));
           // This is a one-off copy of the current values, and later changes to the layer are not
           // carried over by this code.
           sqlCopyData.setString(1, name);
           sqlCopyData.executeUpdate();
           sqlCopyData.close();

           changedSomething = true;
         }
         
         // transcript statistics?
         String transcripts = settings.getProperty("Transcripts");
         if ("false".equals( transcripts)) {
           settings.setProperty("Transcripts", "");
           changedSomething = true;
         } else if ("true".equals( transcripts)) {
           // make a transcript attribute for the layer
           sqlCreateAttribute.setString( 1, "transcript");
           sqlCreateAttribute.setString( 2, name);
           sqlCreateAttribute.setString( 3, description);
           sqlCreateAttribute.setInt( 4, displayOrder++);
           sqlCreateAttribute.executeUpdate();

           // update the settings to reference the new attribute
           settings.setProperty("Transcripts", "transcript_"+name);

           // populate it with data from the transcript layer
           PreparedStatement sqlCopyData = getConnection().prepareStatement(
             "INSERT INTO transcript_attribute (ag_id, name, value)"
             +" SELECT ag_id, ?, representation FROM "
             +getLabbcat().getLayerTableName(iLayerId, 'A'));
           sqlCopyData.setString(1, name);
           sqlCopyData.executeUpdate();
           sqlCopyData.close();
           
           changedSomething = true;
         } 

         sqlCreateAttribute.close();
         
         // The layer's extra column is rewritten only when a setting actually changed.
         if (!changedSomething) return false;
         
         // store the updated settings
         ByteArrayOutputStream configuration = new ByteArrayOutputStream();
         settings.store( configuration, null);
         PreparedStatement sql = getConnection().prepareStatement(
           "UPDATE layer SET extra = ? WHERE layer_id = ?");
         sql.setString( 1, configuration.toString());
         sql.setInt( 2, iLayerId);
         sql.executeUpdate();
         sql.close();

         return true;
      } catch( LayerNotConfiguredException exception) {
         return false;
      }
   }

   /**
    * Uninstall does nothing, so any attributes and copied values created by install remain in
    * place.
    */
   @Override
   public void uninstall() throws Exception {
   }
}
