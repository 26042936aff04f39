/*
 * Sets up and removes the database tables behind the Frequency layer manager. install makes sure
 * the Frequency_layers registry table exists, either by recovering a lowercase-named copy or by
 * creating it. It then records in that table every layer whose manager id is "Frequency" and
 * renames lowercase copies of each layer's per-layer tables back to mixed case. uninstall reads
 * the registered ids, drops each layer's dictionary, keyness and word pair tables, then drops the
 * registry itself. Both report progress through setStatus and close the inherited connection in
 * their finally blocks.
 */
package nz.ac.zenrazo.ling.frequency;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Class used for (re)installing the Frequency layer manager.
 */
public class FrequencyLayerManagerInstaller
    extends LayerManagerInstaller
{
   /**
    * Constructor
    * @param oNewOnzeMiner The owning OnzeMiner.
    */
   public FrequencyLayerManagerInstaller(Labbcat oNewOnzeMiner)
   {
      super(oNewOnzeMiner, "Frequency", true);
   }

   /**
    * Installs the layer manager.
    * <p>It expects a valid connection to the database, ensures the
    * Frequency_layers table exists, and registers all existing Frequency
    * layers in it.
    */
   protected void install() throws Exception
   {
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT * FROM Frequency_layers LIMIT 1");
      iPercentComplete = 10;
      try
      {         
         try
         {
            // This probe only tests whether the table can be read; any SQLException, not just a
            // missing table, sends control to the recovery and creation path.
            sql.executeQuery().close();
         }
         catch (SQLException x)
         {
            sql.close();
            // A lowercase copy of the table is renamed first, and the table is created only when
            // no such copy exists or its rename failed.
            if (!renameLowercaseTableIfExists("Frequency_layers"))
            {
               setStatus("Creating dictionaries table");
               sql = getConnection().prepareStatement(
                 "CREATE TABLE Frequency_layers ("+
                 " layer_id int(10) unsigned NOT NULL default 0,"+
                 " PRIMARY KEY  (layer_id)"+
                 " ) ENGINE=MyISAM;");
               sql.executeUpdate();
            }
         }
         iPercentComplete = 20;
         // get a list of all Frequency layers
         Vector<Integer> layerIds = new Vector<Integer>();
         sql = getConnection().prepareStatement(
           "SELECT layer_id FROM layer WHERE layer_manager_id = ?"
           +" ORDER BY short_description");
         sql.setString(1, "Frequency");
         ResultSet rs = sql.executeQuery();
         while (rs.next()) layerIds.add(rs.getInt("layer_id"));
         rs.close();
         sql.close();

         iPercentComplete = 50;
         sql = getConnection().prepareStatement(
            "REPLACE INTO Frequency_layers VALUES (?)");
         for (Integer iLayerId : layerIds) {
            setStatus("Ensure dictionary entry table exists for layer "+iLayerId);
            sql.setInt(1, iLayerId);
            sql.executeUpdate();
         }         
         sql.close();
         
         // for all existing Frequency layers, check for lowercase table names
         for (Integer iLayerId : layerIds) {
            // Return values are ignored here, so a table that cannot be recovered does not stop
            // installation; a failed rename is kept only through setLastException.
            renameLowercaseTableIfExists("Frequency_layer_" + iLayerId);
            renameLowercaseTableIfExists("Frequency_layer_keyness_" + iLayerId);
            renameLowercaseTableIfExists("Frequency_layer_pair_" + iLayerId);
         }
      }
      finally
      {
         // The statement may already be closed at this point, and any error from closing again is
         // swallowed so that closeConnection still runs.
         try { sql.close(); } catch (Throwable t) { }
         closeConnection();
      }
      // This is reached only when nothing above threw, so after a failure the progress stays at
      // the last stage reached.
      iPercentComplete = 100;
   } // end of install()
   
   /**
    * Probes for the table under its lowercase name and, if that query succeeds, renames it to the
    * given name. For example, "Frequency_layer_7" probes frequency_layer_7. Returns true only
    * after a successful rename. Returns false when the lowercase table cannot be queried, or when
    * the rename fails, in which case the error is also stored via setLastException.
    */
   public boolean renameLowercaseTableIfExists(String mixedCaseTableName)
      throws SQLException
   {
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT * FROM "+mixedCaseTableName.toLowerCase()+" LIMIT 1");
      try
      {
         sql.executeQuery();
         sql.close();

         setStatus("Recovering "+mixedCaseTableName);
         sql = getConnection().prepareStatement(
            "RENAME TABLE "+mixedCaseTableName.toLowerCase()
            +" TO "+mixedCaseTableName);
         try
         {
            sql.executeUpdate();
         }
         catch (SQLException exception)
         { // ignore error
            setLastException(exception);
            return false;
         }
         
         return true; // recovery was done
      }
      catch (SQLException x) { return false; }
      finally{ try { sql.close(); } catch (Throwable t) { } }
   }

   /**
    * Uninstall the Frequency layer manager.
    * <p>The Frequency_layers table and the dictionary, keyness and word pair
    * tables of each layer are dropped, but the Frequency layer and
    * layer_layer_manager entries of the database are left untouched.
    */
   public void uninstall() throws Exception
   {      
      PreparedStatement sqlTables = getConnection().prepareStatement(
         "SELECT layer_id FROM Frequency_layers");
      try
      {
         ResultSet rs = sqlTables.executeQuery();
         while (rs.next())
         {
            int iLayerId  = rs.getInt("layer_id");

            setStatus("Removing layer dictionary "+iLayerId);
            // The layer id is passed in a one-element array as the argument to each table-name
            // format call below.
            Object[] layerId = { iLayerId };
            PreparedStatement sql = getConnection().prepareStatement(
               "DROP TABLE "+FrequencyLayerDataGenerator.DICTIONARY_TABLE.format(layerId));
            try
            {
               sql.executeUpdate();
            }
            catch (Exception x)
            {
               // A failed drop is only reported, so the remaining tables of this layer and all
               // later layers are still attempted.
               setStatus(
                  "Error removing layer dictionary "+iLayerId+": "+x);
            }
            finally
            {
               try { sql.close(); } catch (Throwable t) { }
            }

            setStatus("Removing layer keyness table "+iLayerId);
            sql = getConnection().prepareStatement(
               "DROP TABLE "+FrequencyLayerDataGenerator.KEYNESS_TABLE.format(layerId));
            try
            {
               sql.executeUpdate();
            }
            catch (Exception x)
            {
               setStatus(
                  "Error removing layer keyness table "+iLayerId+": "+x);
            }
            finally
            {
               try { sql.close(); } catch (Throwable t) { }
            }

            setStatus("Removing layer word pair table "+iLayerId);
            sql = getConnection().prepareStatement(
               "DROP TABLE "+FrequencyLayerDataGenerator.WORD_PAIR_TABLE.format(layerId));
            try
            {
               sql.executeUpdate();
            }
            catch (Exception x)
            {
               setStatus(
                  "Error removing layer word pair table "+iLayerId+": "+x);
            }
            finally
            {
               try { sql.close(); } catch (Throwable t) { }
            }            
         }
         sqlTables.close();
         sqlTables = getConnection().prepareStatement(
            "DROP TABLE Frequency_layers");
         sqlTables.executeUpdate();
      }
      finally
      {
         try { sqlTables.close(); } catch (Throwable t) { }
         closeConnection();
      }
   } // end of uninstall()

} // end of class FrequencyLayerManagerInstaller
