package nz.ac.zenrazo.ling.celex.english;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;

/**
 * A layer's look-ups in the CELEX database, read-only: the layer's <code>Sql</code> setting, a
 * query with a <code>?</code> (or several) for the word, run on the CELEX database that the
 * manager's parameters DbDriver, DbConnectString, DbUser and DbPassword name.
 */
public class CelexEnglishDictionary extends LayerDictionary
{
   /**
    * Opened in the constructor and held for the dictionary's life. Lookups reuse the one prepared
    * statement.
    */
   private Connection celexConnection;
   private PreparedStatement sqlLookup;

   /**
    * Constructor
    * @param labbcat The store.
    * @param iLayerId The layer.
    * @param iAuxiliary Auxiliary ID, or null.
    * @throws Exception If the layer has no Sql setting, or the CELEX database can't be reached.
    */
   public CelexEnglishDictionary(Labbcat labbcat, int iLayerId, Integer iAuxiliary) throws Exception
   {
      this(labbcat, iLayerId, iAuxiliary, CelexEnglishManager.ID);
   }

   /**
    * Constructor for a CELEX database of another language.
    * @param labbcat The store.
    * @param iLayerId The layer.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param sManagerId The ID of the manager whose parameters name the database.
    * @throws Exception If the layer has no Sql setting, or the CELEX database can't be reached.
    */
   protected CelexEnglishDictionary(Labbcat labbcat, int iLayerId, Integer iAuxiliary, String sManagerId) throws Exception
   {
      super(labbcat);
      // A missing or blank Sql setting fails before any connection is opened.
      String sSql = loadSettings(iLayerId, iAuxiliary).getProperty("Sql");
      if (sSql == null || sSql.trim().length() == 0) throw new LayerNotConfiguredException(iLayerId);
      // A driver that can't be loaded is ignored; getConnection reports the failure.
      try { Class.forName(labbcat.getLayerManagerParameter(sManagerId, "DbDriver")); } catch (Exception x) {}
      celexConnection = DriverManager.getConnection(labbcat.getLayerManagerParameter(sManagerId, "DbConnectString"),
                                                    labbcat.getLayerManagerParameter(sManagerId, "DbUser"),
                                                    labbcat.getLayerManagerParameter(sManagerId, "DbPassword"));
      // If the query won't prepare, the new connection is closed before rethrowing, so a failed
      // constructor leaves no connection open.
      try { sqlLookup = celexConnection.prepareStatement(sSql); }
      catch (Exception x) { celexConnection.close(); throw x; }
   } // end of constructor

   /**
    * The word's entries: column 1 of each row of the query, with the word for every parameter.
    * @param sWord The word.
    * @return The entries, or null when there are none.
    */
   public Vector<String> lookupAllEntries(String sWord) throws Exception
   {
      // Every placeholder gets the same word, so a query may name it more than once, e.g. "WHERE a
      // = ? OR b = ?".
      for (int p = 1; p <= sqlLookup.getParameterMetaData().getParameterCount(); p++) sqlLookup.setString(p, sWord);
      ResultSet rs = sqlLookup.executeQuery();
      Vector<String> vEntries = new Vector<String>();
      while (rs.next()) vEntries.add(rs.getString(1));
      rs.close();
      // No rows give null, not an empty vector. A NULL in column 1 adds a null entry.
      return vEntries.size() == 0 ? null : vEntries;
   } // end of lookupAllEntries()
} // end of class CelexEnglishDictionary
