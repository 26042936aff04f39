package nz.ac.zenrazo.ling.frequency;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

public class FrequencyLayerManager extends LayerManager {

   /** ID for this layer manager */
   public static final String ID = "Frequency";

   /**
    * Constructor. Sets the ID, description and layer scopes.
    */
   public FrequencyLayerManager() {
      setId(ID);
      setName("Frequency Layer Manager");
      setDescription("Provides word-usage frequency statistics - i.e. the number of times a word is used within a given scope");
      // Layer scopes are given as a string of letters whose meaning is defined by LayerManager.
      setLayerScopes("SWM");
      setVersion("4.23");
      setLowestLabbcatVersion("20171023.1430");
   } // end of constructor

   /**
    * Returns an installer that can install this layer manager onto the given store.
    * @param store Store to which the layer manager will be installed.
    * @return An installer.
    */
   public LayerManagerInstaller getInstaller(
      Labbcat store) {
      return new FrequencyLayerManagerInstaller(store);
   } // end of getInstaller()

   /**
    * Returns a LayerDataGenerator for the layer manager to use, if appropriate.
    * @param store Corpus store.
    * @return A LayerDataGenerator object, or null if the layer manager does not provide a data generator.
    */
   public LayerDataGenerator getLayerDataGenerator(Labbcat store) {
      return new FrequencyLayerDataGenerator(store);
   } // end of getLayerDataGenerator
   
   /**
    * Returns the names of the dictionaries created by this layer manager on the given store.
    */
   public Set<String> getDictionaryNames(Labbcat store) {
      // A linked set keeps the dictionaries in layer id order and then scope order, and drops
      // duplicate names.
      LinkedHashSet<String> dictionaries = new LinkedHashSet<String>();
      PreparedStatement sql = null;
      try {
         sql = store.getConnection().prepareStatement("SELECT layer_id, short_description, description FROM layer WHERE layer_manager_id = ? ORDER BY layer_id");
         sql.setString(1, ID);
         ResultSet rs = sql.executeQuery();
         while (rs.next()) {
            // Each layer's table is listed separately; a missing table throws and stops the whole
            // listing, returning whatever names were gathered so far.
            PreparedStatement sqlScopes = store.getConnection().prepareStatement("SELECT DISTINCT scope FROM Frequency_layer_"+rs.getString("layer_id")+" ORDER BY scope");
            Vector<String> scopes = new Vector<String>();
            try {
               ResultSet rsScopes = sqlScopes.executeQuery();
               while (rsScopes.next()) {
                  scopes.add(rsScopes.getString("scope"));
               }
            } finally {
               sqlScopes.close();
            }
            // A layer with zero or one scope is offered under its plain name, which Dictionary
            // reads without a scope filter; with more scopes each gets a "name:scope" entry that
            // Dictionary splits back at the last colon.
            if (scopes.size() <= 1) {
               dictionaries.add(rs.getString("short_description"));
            } else {
               for (String scope : scopes) {
                  dictionaries.add(rs.getString("short_description")+":"+scope);
               }
            }
         } // next layer
      } catch (Exception exception) {
         // error determining dictionaries
         System.err.println("FrequencyLayerManager.getDictionaryNames: "+exception);
      } finally {
         try { if (sql != null) sql.close(); } catch (Exception exception) {}
      }
      return dictionaries;
   } // end of getDictionaryNames()

   /**
    * Returns a named dictionary for this layer manager.
    * @param store Corpus store.
    * @param name Name of the required dictionary.
    * @return A LayerDictionary object, or null if there is no dictionary with the given name for this layer manager.
    */
   public LayerDictionary getNamedDictionary(Labbcat store, String name) {
      try {
         // The fully qualified name is needed because java.util also has a Dictionary class, and
         // construction fails for an unknown layer, giving null.
         return new nz.ac.zenrazo.ling.frequency.Dictionary(store, name);
      } catch (Exception exception) {
         return null;
      }
   } // end of getNamedDictionary()

} // end of class FrequencyLayerManager
