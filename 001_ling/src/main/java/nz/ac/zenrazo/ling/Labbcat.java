package nz.ac.zenrazo.ling;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;

/**
 * The corpus store, as the layer managers see it: a MariaDB database reached through one JDBC
 * connection, with its layers, their annotation tables, the layer managers registered in it and
 * their parameters.
 * <p>Each layer's annotations are in the table <code>annotation_layer_&lt;layer_id&gt;</code>;
 * layer 0 is the word tokens and layer 1 the segments. The schema is the resource
 * <code>labbcat-schema.sql</code> beside this class.
 */
public class Labbcat
{
   /**
    * The settings are kept so that openConnection can open further connections with the same
    * driver, URL, user and password.
    */
   private String sDriverName;
   private String sConnectionURL;
   private String sConnectionName;
   private String sConnectionPassword;
   private Connection connection;
   /**
    * Managers by ID, filled by registerLayerManager and by getNamedDictionary when it creates one
    * from its recorded class name; a later registration with the same ID replaces the earlier one.
    */
   private Map<String,LayerManager> mLayerManagers = new HashMap<String,LayerManager>();

   /**
    * Constructor
    * @param sDriverName JDBC driver class.
    * @param sConnectionURL JDBC URL of the store's database.
    * @param sConnectionName Database user.
    * @param sConnectionPassword Database password.
    */
   public Labbcat(String sDriverName, String sConnectionURL, String sConnectionName, String sConnectionPassword)
   {
      this.sDriverName = sDriverName;
      this.sConnectionURL = sConnectionURL;
      this.sConnectionName = sConnectionName;
      this.sConnectionPassword = sConnectionPassword;
   } // end of constructor

   /** JDBC driver class. @return The class name. */
   public String getDriverName() { return sDriverName; }
   /** JDBC URL of the store's database. @return The URL. */
   public String getConnectionURL() { return sConnectionURL; }
   /** Database user. @return The user name. */
   public String getConnectionName() { return sConnectionName; }
   /** Database password. @return The password. */
   public String getConnectionPassword() { return sConnectionPassword; }

   /**
    * The store's connection, opened when first asked for.
    * @return The connection.
    * @throws SQLException If it can't be opened.
    */
   public Connection getConnection() throws SQLException
   {
      // Every caller shares this one connection, and it is reopened when found closed, so closing
      // it does not break later calls.
      if (connection == null || connection.isClosed()) connection = openConnection();
      return connection;
   } // end of getConnection()

   /**
    * Opens a new connection to the store, with its driver, URL, user and password, for a task or
    * dictionary of its own.
    * @return The connection.
    * @throws SQLException If it can't be opened.
    */
   public Connection openConnection() throws SQLException
   {
      // Loading the class lets a driver that registers itself on loading be found by
      // DriverManager; without it, getConnection still uses any driver DriverManager already
      // knows.
      try { Class.forName(sDriverName); } catch (ClassNotFoundException exception) {}
      return DriverManager.getConnection(sConnectionURL, sConnectionName, sConnectionPassword);
   } // end of openConnection()

   /**
    * Creates the store's tables and standard layers in an empty database.
    * @throws Exception If the schema can't be read or run.
    */
   public void createSchema() throws Exception
   {
      // The name has no leading slash, so it resolves beside this class:
      // nz/ac/zenrazo/ling/labbcat-schema.sql.
      InputStream schema = Labbcat.class.getResourceAsStream("labbcat-schema.sql");
      String sSchema = new String(schema.readAllBytes(), StandardCharsets.UTF_8);
      schema.close();
      Statement sql = getConnection().createStatement();
      // A statement ends only where a semicolon is followed by optional whitespace and then a line
      // break, so a semicolon inside a line does not split. For "a;\n\nb;\n" the pieces are "a"
      // and "b", because split drops the empty trailing piece.
      for (String sStatement : sSchema.split(";\\s*\n"))
      {
         // Comment lines are removed only for this test, so pieces made only of comments or
         // whitespace are skipped rather than sent. A statement that is run keeps its comment
         // lines.
         if (sStatement.replaceAll("(?m)^--.*$", "").trim().length() > 0) sql.executeUpdate(sStatement);
      }
      sql.close();
   } // end of createSchema()

   /**
    * Registers a layer manager with the store, so that it can be found by its ID.
    * @param manager The manager.
    * @throws SQLException On a database error.
    */
   public void registerLayerManager(LayerManager manager) throws SQLException
   {
      // The manager is kept in the map before the database write, so it stays found for this run
      // even if the insert fails.
      mLayerManagers.put(manager.getId(), manager);
      // Registering an ID that is already in the table updates its class and version instead of
      // failing, so a manager may be registered on every run.
      PreparedStatement sql = getConnection().prepareStatement(
         "INSERT INTO layer_manager (layer_manager_id, class_name, version) VALUES (?,?,?)"
         + " ON DUPLICATE KEY UPDATE class_name = VALUES(class_name), version = VALUES(version)");
      sql.setString(1, manager.getId());
      sql.setString(2, manager.getClass().getName());
      sql.setString(3, manager.getVersion());
      sql.executeUpdate();
      sql.close();
   } // end of registerLayerManager()

   /**
    * A dictionary of a registered layer manager.
    * @param sLayerManagerId The manager's ID.
    * @param sName The dictionary's name.
    * @return The dictionary, or null if the manager is not registered or has no such dictionary.
    * @throws Exception If the manager can't be loaded.
    */
   public LayerDictionary getNamedDictionary(String sLayerManagerId, String sName) throws Exception
   {
      LayerManager manager = mLayerManagers.get(sLayerManagerId);
      if (manager == null)
      { // registered by another run of the store
         // The class name was recorded by registerLayerManager, possibly in another run. The class
         // needs an accessible no-argument constructor.
         String sClass = value("SELECT class_name FROM layer_manager WHERE layer_manager_id = ?", sLayerManagerId);
         if (sClass == null) return null;
         manager = (LayerManager)Class.forName(sClass).getDeclaredConstructor().newInstance();
         // This is cached, so later lookups in this run reuse the same instance without the query.
         mLayerManagers.put(sLayerManagerId, manager);
      }
      return manager.getNamedDictionary(this, sName);
   } // end of getNamedDictionary()

   /**
    * The annotation table of a layer.
    * @param iLayerId Layer ID.
    * @return The table name.
    */
   public String getLayerTableName(int iLayerId)
   {
      // For example, layer 23 gives annotation_layer_23.
      return "annotation_layer_" + iLayerId;
   }

   /**
    * A table of a layer for one kind of annotation: 'H' for the participant (speaker_number)
    * values of a participant layer, 'A' for the transcript (ag_id) values of a transcript layer.
    * @param iLayerId Layer ID.
    * @param cKind The kind.
    * @return The table name.
    */
   public String getLayerTableName(int iLayerId, char cKind)
   {
      // For example, layer 12 with 'H' gives annotation_layer_12_H.
      return getLayerTableName(iLayerId) + "_" + cKind;
   }

   /** The word token table, layer 0. @return The table name. */
   public String getTranscriptTableName() { return getLayerTableName(0); }
   /** The segment table, layer 1. @return The table name. */
   public String getSegmentTableName() { return getLayerTableName(1); }

   /**
    * The scope of a layer: W word, S segment, M participant, F transcript.
    * @param iLayerId Layer ID.
    * @return The scope letter, or ' ' for an unknown layer.
    * @throws SQLException On a database error.
    */
   public char getLayerScope(int iLayerId) throws SQLException
   {
      String sScope = value("SELECT scope FROM layer WHERE layer_id = ?", iLayerId);
      // A missing row and an empty scope both give ' '.
      return sScope == null || sScope.length() == 0 ? ' ' : sScope.charAt(0);
   }

   /**
    * The name of a layer.
    * @param iLayerId Layer ID.
    * @return The layer's short description, or null.
    * @throws SQLException On a database error.
    */
   public String layerName(int iLayerId) throws SQLException
   {
      return value("SELECT short_description FROM layer WHERE layer_id = ?", iLayerId);
   }

   /**
    * The name of a transcript.
    * @param iAgId The transcript's ag_id.
    * @return The transcript_id, or null.
    * @throws SQLException On a database error.
    */
   public String nameFromAgId(int iAgId) throws SQLException
   {
      return value("SELECT transcript_id FROM transcript WHERE ag_id = ?", iAgId);
   }

   /**
    * Deletes every annotation of a layer.
    * @param iLayerId Layer ID.
    * @throws SQLException On a database error.
    */
   public void clearLayer(int iLayerId) throws SQLException
   {
      Statement sql = getConnection().createStatement();
      sql.executeUpdate("DELETE FROM " + getLayerTableName(iLayerId));
      sql.close();
   }

   /**
    * Deletes a layer, its settings and its annotations.
    * @param iLayerId Layer ID.
    * @throws SQLException On a database error.
    */
   public void dropLayer(int iLayerId) throws SQLException
   {
      // The settings rows go first; IF EXISTS lets a layer that has no annotation table still be
      // dropped without error.
      for (String sTable : new String[] { "layer", "layer_auxiliary_manager" })
      {
         PreparedStatement sql = getConnection().prepareStatement("DELETE FROM " + sTable + " WHERE layer_id = ?");
         sql.setInt(1, iLayerId);
         sql.executeUpdate();
         sql.close();
      }
      Statement sql = getConnection().createStatement();
      sql.executeUpdate("DROP TABLE IF EXISTS " + getLayerTableName(iLayerId));
      sql.close();
   }

   /**
    * A system attribute, e.g. "transcriptPath".
    * @param sName The attribute.
    * @return The value, or null.
    * @throws SQLException On a database error.
    */
   public String getSystemAttribute(String sName) throws SQLException
   {
      return value("SELECT value FROM system_attribute WHERE name = ?", sName);
   }

   /**
    * The folder of the transcripts' files: the "transcriptPath" system attribute.
    * @return The folder, or null.
    * @throws SQLException On a database error.
    */
   public File getTranscriptBaseDir() throws SQLException
   {
      String sPath = getSystemAttribute("transcriptPath");
      return sPath == null ? null : new File(sPath);
   }

   /**
    * A setting of the store's host, as a web application's init parameter would be; here the
    * system property of that name.
    * @param sName The parameter.
    * @return The value, or null.
    */
   public String getWebAppInitParameter(String sName)
   {
      // This is a JVM system property, e.g. given as -Dname=value.
      return System.getProperty(sName);
   }

   /**
    * A layer manager's parameter.
    * @param sLayerManagerId The manager's ID.
    * @param sName The parameter.
    * @return The value, or null.
    * @throws SQLException On a database error.
    */
   public String getLayerManagerParameter(String sLayerManagerId, String sName) throws SQLException
   {
      return value("SELECT value FROM layer_manager_parameter WHERE layer_manager_id = ? AND name = ?",
                   sLayerManagerId, sName);
   }

   /**
    * Sets a layer manager's parameter.
    * @param sLayerManagerId The manager's ID.
    * @param sName The parameter.
    * @param sValue The value.
    * @throws SQLException On a database error.
    */
   public void setLayerManagerParameter(String sLayerManagerId, String sName, String sValue) throws SQLException
   {
      // REPLACE deletes any row with the same primary or unique key before inserting, so setting a
      // parameter again overwrites it.
      PreparedStatement sql = getConnection().prepareStatement(
         "REPLACE INTO layer_manager_parameter (layer_manager_id, name, value) VALUES (?,?,?)");
      sql.setString(1, sLayerManagerId);
      sql.setString(2, sName);
      sql.setString(3, sValue);
      sql.executeUpdate();
      sql.close();
   }

   /**
    * Removes a layer manager's parameter.
    * @param sLayerManagerId The manager's ID.
    * @param sName The parameter.
    * @throws SQLException On a database error.
    */
   public void removeLayerManagerParameter(String sLayerManagerId, String sName) throws SQLException
   {
      PreparedStatement sql = getConnection().prepareStatement(
         "DELETE FROM layer_manager_parameter WHERE layer_manager_id = ? AND name = ?");
      sql.setString(1, sLayerManagerId);
      sql.setString(2, sName);
      sql.executeUpdate();
      sql.close();
   }

   /**
    * The first column of the first row of a query, or null.
    */
   private String value(String sSql, Object... parameters) throws SQLException
   {
      PreparedStatement sql = getConnection().prepareStatement(sSql);
      // JDBC parameters count from 1. setObject lets int and String arguments share this helper.
      for (int p = 0; p < parameters.length; p++) sql.setObject(p + 1, parameters[p]);
      ResultSet rs = sql.executeQuery();
      try
      {
         // Only the first row is read. An SQL NULL in that column also gives null, the same as no
         // row.
         return rs.next() ? rs.getString(1) : null;
      }
      finally
      {
         // The result set and statement are closed even if reading fails; the shared connection
         // stays open.
         rs.close();
         sql.close();
      }
   }
} // end of class Labbcat
