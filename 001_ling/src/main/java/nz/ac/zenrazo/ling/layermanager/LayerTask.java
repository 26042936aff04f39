package nz.ac.zenrazo.ling.layermanager;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import nz.ac.zenrazo.ling.Labbcat;

/**
 * The part that installers and data generators share: a job on the store that runs on its own
 * connection, reports status and progress, can be cancelled, and keeps its last failure.
 */
public abstract class LayerTask
{
   private Labbcat labbcat;
   private Connection connection;
   /**
    * Starts empty, not null, because run() in the installer calls length() on it.
    */
   private String sStatus = "";
   /**
    * Never reset: once cancel() is called the task stays cancelling. It only sets the flag; a task
    * stops only where its own code checks isCancelling().
    */
   private boolean bCancelling = false;
   private Throwable lastException;
   /** Progress, 0 to 100. */
   protected int iPercentComplete = 0;

   /**
    * Constructor
    * @param labbcat The store.
    */
   protected LayerTask(Labbcat labbcat)
   {
      this.labbcat = labbcat;
   } // end of constructor

   /**
    * The store.
    * @return The store.
    */
   public Labbcat getLabbcat() { return labbcat; }

   /**
    * The task's own connection to the store: opened when first asked for, and the same one until
    * {@link #closeConnection()}.
    * @return The connection.
    * @throws SQLException If it can't be opened.
    */
   public Connection getConnection() throws SQLException
   {
      // Opened lazily, and every later call shares the same connection until closeConnection().
      if (connection == null) connection = labbcat.openConnection();
      return connection;
   } // end of getConnection()

   /**
    * Closes the task's connection, if open; the next {@link #getConnection()} opens a new one.
    */
   public void closeConnection()
   {
      // Errors on close are ignored, and the field is cleared anyway so the next getConnection()
      // opens a new connection.
      try { if (connection != null) connection.close(); } catch (SQLException exception) {}
      connection = null;
   } // end of closeConnection()

   /**
    * What the task is doing.
    * @param sStatus The status.
    */
   public void setStatus(String sStatus) { this.sStatus = sStatus; }
   /**
    * What the task is doing.
    * @return The status.
    */
   public String getStatus() { return sStatus; }
   /**
    * Progress.
    * @return 0 to 100.
    */
   public int getPercentComplete() { return iPercentComplete; }
   /**
    * Asks the task to stop.
    */
   public void cancel() { bCancelling = true; }
   /**
    * Whether the task has been asked to stop.
    * @return true if cancel() was called.
    */
   public boolean isCancelling() { return bCancelling; }
   /**
    * The failure that stopped the task.
    * @param lastException The failure.
    */
   public void setLastException(Throwable lastException) { this.lastException = lastException; }
   /**
    * The failure that stopped the task.
    * @return The failure, or null.
    */
   public Throwable getLastException() { return lastException; }

   /**
    * The raw settings text of a layer: <code>layer.extra</code>, or
    * <code>layer_auxiliary_manager.extra</code> for an auxiliary.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @return The text, or null if the layer has none.
    * @throws SQLException On a database error.
    */
   public String getConfigurationString(int iLayerId, Integer iAuxiliary) throws SQLException
   {
      // Runs on the task's own connection, opening it if needed.
      return readConfigurationString(getConnection(), iLayerId, iAuxiliary);
   } // end of getConfigurationString()

   /**
    * The settings of a layer, parsed as java.util.Properties text.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @return The settings.
    * @throws LayerNotConfiguredException If the layer has no settings.
    * @throws Exception On a database error.
    */
   public Properties loadSettings(int iLayerId, Integer iAuxiliary) throws LayerNotConfiguredException, Exception
   {
      // Runs on the task's own connection, opening it if needed.
      return parseSettings(getConnection(), iLayerId, iAuxiliary);
   } // end of loadSettings()

   /**
    * Reads a layer's settings text.
    */
   static String readConfigurationString(Connection connection, int iLayerId, Integer iAuxiliary)
      throws SQLException
   {
      // A null auxiliary reads the layer row; otherwise the auxiliary row, which needs both IDs.
      PreparedStatement sql = connection.prepareStatement(
         iAuxiliary == null ? "SELECT extra FROM layer WHERE layer_id = ?"
         : "SELECT extra FROM layer_auxiliary_manager WHERE layer_id = ? AND auxiliary = ?");
      sql.setInt(1, iLayerId);
      // The second parameter exists only in the auxiliary query.
      if (iAuxiliary != null) sql.setInt(2, iAuxiliary);
      ResultSet rs = sql.executeQuery();
      try
      {
         // Only the first row is read. No row and a null extra both give null.
         return rs.next() ? rs.getString(1) : null;
      }
      finally
      {
         // Closed whether or not reading the row succeeded.
         rs.close();
         sql.close();
      }
   } // end of readConfigurationString()

   /**
    * Reads and parses a layer's settings; no settings throw LayerNotConfiguredException.
    */
   static Properties parseSettings(Connection connection, int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, Exception
   {
      String sSettings = readConfigurationString(connection, iLayerId, iAuxiliary);
      // Null, empty and whitespace-only text all count as not configured, and parsing is never
      // reached.
      if (sSettings == null || sSettings.trim().length() == 0) throw new LayerNotConfiguredException(iLayerId);
      Properties settings = new Properties();
      // Text such as "LayerId=12" gives LayerId → "12"; text with only comments gives empty
      // settings, not an exception.
      settings.load(new StringReader(sSettings));
      return settings;
   } // end of parseSettings()
} // end of class LayerTask
