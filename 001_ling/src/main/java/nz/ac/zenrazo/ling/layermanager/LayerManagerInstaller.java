package nz.ac.zenrazo.ling.layermanager;

import java.sql.PreparedStatement;

import nz.ac.zenrazo.ling.Labbcat;

/**
 * Installs a layer manager in the store: makes the tables and data it needs.
 * <p>The host sets the installer's {@link nz.ac.zenrazo.ling.Switch} setters, then calls
 * {@link #run()}, which runs {@link #install()}, keeps any failure in
 * {@link #getLastException()}, and on success marks the manager installed in the store.
 */
public abstract class LayerManagerInstaller extends LayerTask implements Runnable
{
   private String sLayerManagerId;
   /**
    * Only run() checks this; uninstall() is not gated by it.
    */
   private boolean bInstallAllowed;

   /**
    * Constructor
    * @param labbcat The store.
    * @param sLayerManagerId The ID of the layer manager installed.
    * @param bInstallAllowed Whether the installer may install.
    */
   public LayerManagerInstaller(Labbcat labbcat, String sLayerManagerId, boolean bInstallAllowed)
   {
      super(labbcat);
      this.sLayerManagerId = sLayerManagerId;
      this.bInstallAllowed = bInstallAllowed;
   } // end of constructor

   /**
    * The ID of the layer manager installed.
    * @return The ID.
    */
   public String getLayerManagerId() { return sLayerManagerId; }

   /**
    * Makes what the layer manager needs in the store.
    * @throws Exception If the install fails.
    */
   protected abstract void install() throws Exception;

   /**
    * Removes what the layer manager made in the store.
    * @throws Exception If the uninstall fails.
    */
   public abstract void uninstall() throws Exception;

   /**
    * Runs the install; a failure is kept as the last exception and in the status. On success the
    * manager is marked installed in the store's <code>layer_manager</code> table.
    */
   public void run()
   {
      // Returns before install() and before any connection is opened, so the installed flag is not
      // set and the last exception is left as it was.
      if (!bInstallAllowed)
      {
         setStatus("Install not allowed");
         return;
      }
      try
      {
         // install() comes first, so the installed flag is written only when it did not throw.
         install();
         // Uses the same task connection that install() used, opening one if it did not.
         PreparedStatement sql = getConnection().prepareStatement(
            "UPDATE layer_manager SET installed = 1 WHERE layer_manager_id = ?");
         sql.setString(1, sLayerManagerId);
         sql.executeUpdate();
         sql.close();
         // Set only on success; a failure leaves whatever progress install() reached.
         iPercentComplete = 100;
         // A status that install() set is kept; "Installed" is written only if it left none.
         if (getStatus().length() == 0) setStatus("Installed");
      }
      catch (Throwable t)
      {
         // Any Throwable, errors included, is kept here and not rethrown, so the thread never ends
         // with an exception.
         setLastException(t);
         setStatus("Install failed: " + t.getMessage());
      }
      finally
      {
         // The connection is closed on every path, success or failure.
         closeConnection();
      }
   } // end of run()
} // end of class LayerManagerInstaller
