package nz.ac.zenrazo.ling.celex.dutch;

import java.io.File;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.Switch;
import nz.ac.zenrazo.ling.celex.german.CelexGermanManagerInstaller;

/**
 * Installs the CELEX Dutch database, as the German installer does: its own parameters
 * (CELEX-NL), the <code>cxnl_</code> tables of the schema beside this class, and the Dutch data
 * files.
 */
public class CelexDutchManagerInstaller extends CelexGermanManagerInstaller
{
   /**
    * Constructor
    * @param store The store.
    */
   public CelexDutchManagerInstaller(Labbcat store)
   {
      // The Dutch ID and the "cxnl_" prefix choose the Dutch parameters and tables, so an install
      // leaves the German ones alone.
      super(store, CelexDutchManager.ID, "cxnl_");
   }

   /**
    * The folder of the CELEX Dutch data files.
    * @param fFolder The folder.
    */
   @Switch(value = "The CELEX DUTCH folder, if the database is to be loaded; leave it out to upgrade a database already loaded",
           compulsory = false, label = "CELEX DUTCH folder")
   public void setCelexDutchFolder(File fFolder)
   {
      // Stored where the German installer looks for its folder, so loading runs unchanged for the
      // Dutch files.
      setCelexGermanFolder(fFolder);
   }
} // end of class CelexDutchManagerInstaller
