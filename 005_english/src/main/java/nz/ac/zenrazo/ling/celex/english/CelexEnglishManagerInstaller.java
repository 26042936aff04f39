/*
 * Installs or upgrades the "CELEX-EN" layer manager and its separate lexicon database. Each
 * connection setting falls back from a stored layer manager parameter, to a web-app init
 * parameter, to the host's own connection details; this happens once in the constructor and again
 * in install() for any value that is still blank. install() then takes one of two paths. With no
 * data folder it checks and patches tables that are already loaded; with a folder it creates the
 * database and schema as needed and fills them through CelexEnglishDbUploader. Last, it saves the
 * settings as parameters and rewrites the stored configuration of existing layers.
 */
package nz.ac.zenrazo.ling.celex.english;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.Switch;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Layer manager installer for CelexEnglishManager.
 */
public class CelexEnglishManagerInstaller extends LayerManagerInstaller
{
   /**
    * Non-null only while install() runs the upload, so getPercentComplete(), getStatus() and
    * cancel() can pass through to it. It is set back to null once the upload returns.
    */
   private CelexEnglishDbUploader uploader;
   /**
    * Class name loaded by install() before any connection is opened. A null or empty value is
    * replaced by the fallback chain.
    */
   protected String sCelexDbDriver;
   /**
    * Driver for the CELEX database.
    * @return The database driver.
    */
   public String getCelexDbDriver()
   {
      return sCelexDbDriver;
   }
   
   /**
    * Driver for the CELEX database.
    * @param sNewCelexDbDriver The database driver.
    */
   @Switch(
      value="The name for the CELEX Database Driver."
         +"  A normal value for this would be <i>org.gjt.mm.mysql.Driver</i>,"
         +" however you can leave it blank to default to the LaBB-CAT Database."
         +"  If in doubt, leave the default value.",
      compulsory=false, label="Driver")
   public void setCelexDbDriver(String sNewCelexDbDriver)
   {
      // A blank value is allowed here because install() fills a null or empty driver from the
      // fallback chain before it is used.
      sCelexDbDriver = sNewCelexDbDriver;
   } // end of setCelexDbDriver()


   /**
    * Null selects the path that only checks an existing database. A non-null folder must exist, or
    * install() throws before any upload starts.
    */
   protected File fCelexEnglishFolder;   
   /**
    * CELEX ENGLISH data folder.
    * @return The celex data folder.
    */
   public File getCelexEnglishFolder()
   {
      return fCelexEnglishFolder;
   }
   
   /**
    * CELEX ENGLISH data folder.
    * @param fNewCelexEnglishFolder The data folder.
    */
   @Switch(
      value="<b>NB: If you already had CELEX installed with LaBB-CAT before"
         + " and you are upgrading to a new version, you can leave this"
         + " parameter blank</b><br>"
         +"The path to the CELEX ENGLISH folder on the server"
         +" - e.g. <i>D:\\CELEX\\ENGLISH</i>."
         +"  Leaving this blank means the CELEX Database will not be uploaded,"
         +" so for the other settings, you should specify the details for a"
         +" pre-existing LaBB-CAT CELEX database.",
      compulsory=false, label="CELEX ENGLISH data folder") 
   public void setCelexEnglishFolder( File fNewCelexEnglishFolder) {
      // Passing null makes install() skip the upload and expect the tables to be loaded already.
      fCelexEnglishFolder = fNewCelexEnglishFolder;
   } // end of setCelexEnglishFolder()

   
   /**
    * Also used to derive the database name when the database has to be created: the text after the
    * last '/' is taken as the name.
    */
   protected String sCelexDbConnectString;   
   /**
    * CELEX Database JDBC URL.
    * @return The JDBC url.
    */
   public String getCelexDbConnectString()
   {
      return sCelexDbConnectString;
   }
   
   /**
    * CELEX Database JDBC URL.
    * @param sNewCelexDbConnectString The JDBC url.
    */
   @Switch(
      value="The database connect string."
         +"  A normal value for this would be something like <i>jdbc:mysql://localhost/labbcat</i>."
         +"  If in doubt, use the default value",
      compulsory=true, label="Connect String") 
   public void setCelexDbConnectString( String sNewCelexDbConnectString) {
      // Although the switch is compulsory, install() still replaces a null or empty string with
      // the fallback chain.
      sCelexDbConnectString = sNewCelexDbConnectString;
   } // end of setCelexDbConnectString()

   
   /**
    * Resolved in the same order as the other settings. The host connection's user name is the last
    * resort.
    */
   protected String sCelexDbUser;   
   /**
    * CELEX Database user.
    * @return The username.
    */
   public String getCelexDbUser()
   {
      return sCelexDbUser;
   }
   
   /**
    * CELEX Database user.
    * @param sNewCelexDbUser User, or null to default to the same as LaBB-CAT.
    */
   @Switch(
      value="The database user.  If you leave this blank,"
         + " it will default to the current LaBB-CAT database user."
         +"  If in doubt, leave the default value.",
      compulsory=false, label="Username") 
   public void setCelexDbUser( String sNewCelexDbUser) {
      // A blank value is not kept as blank: install() falls back to the stored parameter, the init
      // parameter and then the host's user.
      sCelexDbUser = sNewCelexDbUser;
   } // end of setCelexDbUser()

   
   /**
    * Saved as a layer manager parameter at the end of install(), but the status message masks it.
    */
   protected String sCelexDbPassword;   
   /**
    * CELEX Database user's password.
    * @return The password.
    */
   public String getCelexDbPassword()
   {
      return sCelexDbPassword;
   }
   
   /**
    * CELEX Database user's password.
    * @param sNewCelexDbPassword Password, or null to default to the same as LaBB-CAT.
    */
   @Switch(
      value="The database user's password."
         + "  If you leave this blank,"
         + " it will default to the current LaBB-CAT database password."
         +"  If in doubt, leave the default value.",
      compulsory=false, label="Password") 
   public void setCelexDbPassword( String sNewCelexDbPassword) {
      // As with the user, a blank password is replaced in install() by the first non-blank value
      // in the fallback chain.
      sCelexDbPassword = sNewCelexDbPassword;
   } // end of setCelexDbPassword()


   /**
    * Creates an installer for layer management task.
    * 
    * @param oLabbcat The labbcat task scheduler.
    */
   public CelexEnglishManagerInstaller(Labbcat oLabbcat) {
      // Each of the four blocks that follow resolves one setting from three sources, taking the
      // first that is neither null nor empty. A failure reading the stored parameter is swallowed,
      // so a manager that was never installed still gets defaults from the init parameters or the
      // host connection.
      super(oLabbcat, "CELEX-EN", true);

      try {
         sCelexDbDriver = getLabbcat().getLayerManagerParameter("CELEX-EN", "DbDriver");
      } catch(Exception exception) {}
      if (sCelexDbDriver==null || sCelexDbDriver.length()==0) {
         sCelexDbDriver = getLabbcat().getWebAppInitParameter("celexDbDriver");
         if (sCelexDbDriver==null || sCelexDbDriver.length()==0) {
            sCelexDbDriver = getLabbcat().getDriverName();
         }
      }
      
      try {
         sCelexDbConnectString = getLabbcat().getLayerManagerParameter("CELEX-EN", "DbConnectString");
      } catch(Exception exception) {}
      if (sCelexDbConnectString==null || sCelexDbConnectString.length()==0) {
         sCelexDbConnectString = getLabbcat().getWebAppInitParameter("celexDbConnectString");
         if (sCelexDbConnectString==null || sCelexDbConnectString.length()==0) {
            sCelexDbConnectString = getLabbcat().getConnectionURL();
         }
      }

      try {
         sCelexDbUser = getLabbcat().getLayerManagerParameter("CELEX-EN", "DbUser");
      } catch(Exception exception) {}
      if (sCelexDbUser==null || sCelexDbUser.length()==0) {
         sCelexDbUser = getLabbcat().getWebAppInitParameter("celexDbUser");
         if (sCelexDbUser==null || sCelexDbUser.length()==0) {
            sCelexDbUser = getLabbcat().getConnectionName();
         }
      }

      try {
         sCelexDbPassword = getLabbcat().getLayerManagerParameter("CELEX-EN", "DbPassword");
      } catch(Exception exception) {}
      if (sCelexDbPassword==null || sCelexDbPassword.length()==0) {
         sCelexDbPassword = getLabbcat().getWebAppInitParameter("celexDbPassword");
         if (sCelexDbPassword==null || sCelexDbPassword.length()==0) {
            sCelexDbPassword = getLabbcat().getConnectionPassword();  
         }
      }

   } // end of constructor
   
   /**
    * Installs and configures the "CELEX-EN" layer manager.
    */
   protected void install() throws Exception   
   {
      // Progress is reported as a field value that the base class reads. This method moves it
      // through 1, 10, 70, 80 and 100 as the phases finish.
      iPercentComplete = 1;

      // populate default values
      if (sCelexDbDriver==null || sCelexDbDriver.length()==0) {
         // Unlike the constructor, this lookup is not wrapped in a try, so a failure reading the
         // stored parameter propagates out of install(). The fallback is repeated here because a
         // setter may have replaced a constructor default with null or an empty string.
         sCelexDbDriver = getLabbcat().getLayerManagerParameter("CELEX-EN", "DbDriver");
         if (sCelexDbDriver==null || sCelexDbDriver.length()==0) {
            sCelexDbDriver = getLabbcat().getWebAppInitParameter("celexDbDriver");
            if (sCelexDbDriver==null || sCelexDbDriver.length()==0) {
               sCelexDbDriver = getLabbcat().getDriverName();
            }
         }
      }
      if (sCelexDbConnectString==null || sCelexDbConnectString.length()==0) {
         sCelexDbConnectString = getLabbcat().getLayerManagerParameter("CELEX-EN", "DbConnectString");
         if (sCelexDbConnectString==null || sCelexDbConnectString.length()==0) {
            sCelexDbConnectString = getLabbcat().getWebAppInitParameter("celexDbConnectString");
            if (sCelexDbConnectString==null || sCelexDbConnectString.length()==0) {
               sCelexDbConnectString = getLabbcat().getConnectionURL();
            }
         }
      }
      if (sCelexDbUser==null || sCelexDbUser.length()==0) {
         sCelexDbUser = getLabbcat().getLayerManagerParameter("CELEX-EN", "DbUser");
         if (sCelexDbUser==null || sCelexDbUser.length()==0) {
            sCelexDbUser = getLabbcat().getWebAppInitParameter("celexDbUser");
            if (sCelexDbUser==null || sCelexDbUser.length()==0) {
               sCelexDbUser = getLabbcat().getConnectionName();
            }
         }
      }
      if (sCelexDbPassword==null || sCelexDbPassword.length()==0) {
         sCelexDbPassword = getLabbcat().getLayerManagerParameter("CELEX-EN", "DbPassword");
         if (sCelexDbPassword==null || sCelexDbPassword.length()==0) {
            sCelexDbPassword = getLabbcat().getWebAppInitParameter("celexDbPassword");
            if (sCelexDbPassword==null || sCelexDbPassword.length()==0) {
               sCelexDbPassword = getLabbcat().getConnectionPassword();
            }
         }
      }
      
      // These two legacy parameters are read before they are removed further down. They are used
      // only when converting old-format layer configurations. A missing value falls back to "true"
      // here and to "false" for GenerateSegments.
      String sPronounceOverridesCelex = "true";
      try {        
         sPronounceOverridesCelex = getLabbcat().getLayerManagerParameter("CELEX-EN", "PronounceOverridesCelex");
      } catch(Throwable t) {}
      if (sPronounceOverridesCelex==null) sPronounceOverridesCelex = "true";
      
      String sGenerateSegments = "false";
      try {        
         sGenerateSegments = getLabbcat().getLayerManagerParameter("CELEX-EN", "GenerateSegments");
      } catch(Throwable t) {}
      if (sGenerateSegments==null) sGenerateSegments = "false";
    
      iPercentComplete = 10;
      // Loading the driver class lets DriverManager find a driver for the connect string used
      // below.
      Class.forName(sCelexDbDriver).newInstance();
      
      Connection celexConnection = null;

      // With no folder, the data must already be in the database. This branch brings older table
      // names and contents up to date instead of uploading.
      if (fCelexEnglishFolder == null) {

         setStatus("No CELEX ENGLISH folder specified"
            + " - the data must have been previously loaded");
         celexConnection = DriverManager.getConnection(
            sCelexDbConnectString, sCelexDbUser, sCelexDbPassword);

         // check if we need to prefix table names...
         PreparedStatement sql = celexConnection.prepareStatement(
            "SELECT COUNT(*) AS theCount FROM cxen_wordclass");
         // The probe query fails when the prefixed table is absent, and that failure is the signal
         // to rename the unprefixed tables. Each rename that fails only reports its message
         // through the status and does not stop the others.
         try {
            ResultSet rsCheck = sql.executeQuery();
            rsCheck.close();
         } catch(SQLException exception) {
            setStatus("Prefixing table names with 'cxen_'...");
            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE lemma RENAME TO cxen_lemma");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();
            sql = celexConnection.prepareStatement(
               "ALTER TABLE lemmafrequency RENAME TO cxen_lemmafrequency");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE lemmamorphology RENAME TO cxen_lemmamorphology");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE lemmamorphologyparse RENAME TO cxen_lemmamorphologyparse");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE lemmaortho RENAME TO cxen_lemmaortho");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE lemmaphonology RENAME TO cxen_lemmaphonology");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE lemmaphonologypron RENAME TO cxen_lemmaphonologypron");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE lemmasyntax RENAME TO cxen_lemmasyntax");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE wordclass RENAME TO cxen_wordclass");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE wordform RENAME TO cxen_wordform");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE wordformfrequency RENAME TO cxen_wordformfrequency");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE wordformmorphology RENAME TO cxen_wordformmorphology");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE wordformortho RENAME TO cxen_wordformortho");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE wordformphonology RENAME TO cxen_wordformphonology");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
            sql = celexConnection.prepareStatement(
               "ALTER TABLE wordformphonologypron RENAME TO cxen_wordformphonologypron");
            try {
               sql.executeUpdate();
            } catch(SQLException x) {
               setStatus(x.getMessage());
            }
            sql.close();            
         }

         // Counting again after any renames: if cxen_wordclass still does not exist, this query
         // throws out of install().
         sql = celexConnection.prepareStatement(
               "SELECT COUNT(*) AS theCount FROM cxen_wordclass");
         ResultSet rs = sql.executeQuery();
         rs.next();
         int iCount = rs.getInt("theCount");
         rs.close();
         sql.close();
         // A table with zero rows means the schema was created but never filled, and that can only
         // be fixed by supplying the data folder.
         if (iCount == 0) {
            throw new Exception(
                  "The CELEX database exists, but contains no data."
                  + "  Please specify the CELEX ENGLISH folder,"
                  + " so that the CELEX database can be uploaded.");
         }
         // When fewer than 15 word classes are present, three rows with ids 13, 14 and 15 are
         // added.
         if (iCount < 15) { // missing some undocumented wordclasses
            setStatus("Inserting missing undocumented wordclasses...");
            sql = celexConnection.prepareStatement(
               "INSERT INTO cxen_wordclass VALUES"
               + " (13,'LET','Letter'),"
               + " (14,'ABB','Abbreviation'),"
               + " (15,'TO','TO')");
            sql.executeUpdate();
            sql.close();
         }
         
         // The BINARY comparison makes the match case-sensitive, so only an upper-case 'R' at the
         // end of PhonStrsDISC counts.
         sql = celexConnection.prepareStatement(
               "SELECT COUNT(*) AS theCount"
               +" FROM cxen_wordformphonologypron"
               +" WHERE BINARY PhonStrsDISC LIKE '%R'");
         rs = sql.executeQuery();
         rs.next();
         iCount = rs.getInt("theCount");
         rs.close();
         sql.close();
         if (iCount > 0) {
            setStatus("Splitting " + iCount + " possible-linking-R wordform pronunciations"
            +" into two pronunciations, one with, and one without a trailing r...");
            // The insert must run before the update. It copies each matching row with Variant plus
            // 1000 and 'R' replaced by 'r'. If the originals were updated first, no rows would
            // match '%R' any more. For example, variant 1 "abR" gains a new row, variant 1001
            // "abr", and the original becomes "ab".
            sql = celexConnection.prepareStatement(
                  "INSERT INTO cxen_wordformphonologypron"
                  +" (IdNum, Variant, PronStatus, PhonStrsDISC, PhonCVBr, PhonSylBCLX)"
                  +" SELECT IdNum, Variant+1000, PronStatus,"
                  +" REPLACE(PhonStrsDISC,'R','r'),"
                  +" PhonCVBr, PhonSylBCLX"
                  +" FROM cxen_wordformphonologypron"
                  +" WHERE BINARY PhonStrsDISC LIKE '%R'");
            sql.executeUpdate();
            sql.close();
            // REPLACE removes every upper-case 'R' in the matched strings, not only the trailing
            // one, which leaves the pronunciation without the r.
            sql = celexConnection.prepareStatement(
                  "UPDATE cxen_wordformphonologypron"
                  +" SET PhonStrsDISC = REPLACE(PhonStrsDISC,'R','')"
                  +" WHERE BINARY PhonStrsDISC LIKE '%R'");
            sql.executeUpdate();
            sql.close();
         }
         // The same two-step split as for wordforms, applied to lemma pronunciations, which are
         // keyed by IdNumLemma instead of IdNum.
         sql = celexConnection.prepareStatement(
               "SELECT COUNT(*) AS theCount"
               +" FROM cxen_lemmaphonologypron"
               +" WHERE BINARY PhonStrsDISC LIKE '%R'");
         rs = sql.executeQuery();
         rs.next();
         iCount = rs.getInt("theCount");
         rs.close();
         sql.close();
         if (iCount > 0) {
            setStatus("Splitting " + iCount + " possible-linking-R lemma pronunciations"
            +" into two pronunciations, one with, and one without a trailing r...");
            sql = celexConnection.prepareStatement(
                  "INSERT INTO cxen_lemmaphonologypron"
                  +" (IdNumLemma, Variant, PronStatus, PhonStrsDISC, PhonCVBr, PhonSylBCLX)"
                  +" SELECT IdNumLemma, Variant+1000, PronStatus,"
                  +" REPLACE(PhonStrsDISC,'R','r'),"
                  +" PhonCVBr, PhonSylBCLX"
                  +" FROM cxen_lemmaphonologypron"
                  +" WHERE BINARY PhonStrsDISC LIKE '%R'");
            sql.executeUpdate();
            sql.close();
            sql = celexConnection.prepareStatement(
                  "UPDATE cxen_lemmaphonologypron"
                  +" SET PhonStrsDISC = REPLACE(PhonStrsDISC,'R','')"
                  +" WHERE BINARY PhonStrsDISC LIKE '%R'");
            sql.executeUpdate();
            sql.close();
         }
      } else {

         // Checked before connecting, so a wrong path fails early without creating a database.
         if (!fCelexEnglishFolder.exists()) {
            throw new Exception("The CELEX ENGLISH folder '" + fCelexEnglishFolder.getPath()
               + "' is not accessible to the server. Please check this setting");
         }
      
         // create new database/schema 
         try {
            celexConnection = DriverManager.getConnection(
               sCelexDbConnectString, sCelexDbUser, sCelexDbPassword);
         } catch(Exception xConnection) {
            // it probably just doesn't exist, so let's try creating it
            int iSlashIndex = sCelexDbConnectString.lastIndexOf('/');
            String sNoCelexDbConnectString = sCelexDbConnectString.substring(0, iSlashIndex+1);
            String sDatabaseName = sCelexDbConnectString.substring(iSlashIndex+1);
            celexConnection = DriverManager.getConnection(
               sNoCelexDbConnectString, sCelexDbUser, sCelexDbPassword);
            setStatus("Creating CELEX ENGLISH database...");
            PreparedStatement sql = celexConnection.prepareStatement(
               "CREATE DATABASE "+sDatabaseName);
            sql.executeUpdate();   
            celexConnection = DriverManager.getConnection(
               sCelexDbConnectString, sCelexDbUser, sCelexDbPassword);
         }
         // create tables etc
         try {
            // An existing cxen_wordclass table means the schema is already there, so it is only
            // topped up with the three extra word classes. A failing query falls through to
            // building the schema from the script.
            PreparedStatement sql = celexConnection.prepareStatement(
               "SELECT COUNT(*) AS theCount FROM cxen_wordclass");
            ResultSet rs = sql.executeQuery();
            rs.next();
            int iCount = rs.getInt("theCount");
            if (iCount < 15) {
               setStatus("Inserting missing undocumented wordclasses...");
               sql = celexConnection.prepareStatement(
                  "INSERT INTO cxen_wordclass VALUES"
                  + " (13,'LET','Letter'),"
                  + " (14,'ABB','Abbreviation'),"
                  + " (15,'TO','TO')");
               sql.executeUpdate();
            }
         } catch(SQLException checkX) {
            setStatus("Creating CELEX ENGLISH database schema...");

            // The script is looked up relative to this class's package on the classpath. Its
            // statements are run one at a time over the lexicon connection.
            URL urlSchema = getClass().getResource("schema.sql");
            InputStream is = urlSchema.openStream();
            InputStreamReader isReader = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isReader);
            String sStatement = "";
            for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine()) {
               // Lines are trimmed and joined with newlines, and the text gathered so far runs as
               // one statement once it ends with ';'. For example, "CREATE TABLE t (" followed by
               // "x INT);" executes as a single statement.
               sStatement += "\n" + sLine.trim();
               if (sStatement.endsWith(";")) { // run previous statement
                  PreparedStatement sqlStatement = celexConnection.prepareStatement(
                     sStatement);
                  sqlStatement.executeUpdate();
                  sStatement = "";
               }
            }
            // Runs any trailing text that lacks a closing ';', so the last statement is not lost.
            if (sStatement.trim().length() > 0) { // run final statement
               PreparedStatement sqlStatement = celexConnection.prepareStatement(
                  sStatement);
               sqlStatement.executeUpdate();
            }            
         }
         
         setStatus("Database uploader");
         // The uploader gets the same resolved settings and the folder path. While install()
         // blocks on it, the field lets the progress, status and cancel methods reach it.
         uploader = new CelexEnglishDbUploader();
         uploader.setDbDriver(sCelexDbDriver);
         uploader.setDbConnectString(sCelexDbConnectString);
         uploader.setDbUser(sCelexDbUser);
         uploader.setDbPassword(sCelexDbPassword);
         uploader.setCelexRoot(fCelexEnglishFolder.getPath());
         uploader.install();
         uploader = null;
      }
      
      // Both paths join here. Saving the resolved settings means a later constructor finds them
      // first in its fallback chain.
      iPercentComplete = 70;
      
      setStatus("Parameter: DbDriver: " + sCelexDbDriver);
      getLabbcat().setLayerManagerParameter("CELEX-EN", "DbDriver", sCelexDbDriver);

      setStatus("Parameter: DbConnectString: " + sCelexDbConnectString);
      getLabbcat().setLayerManagerParameter("CELEX-EN", "DbConnectString", sCelexDbConnectString);

      setStatus("Parameter: DbUser: " + sCelexDbUser);
      getLabbcat().setLayerManagerParameter("CELEX-EN", "DbUser", sCelexDbUser);
      
      setStatus("Parameter: DbPassword: *****");
      getLabbcat().setLayerManagerParameter("CELEX-EN", "DbPassword", sCelexDbPassword);
      
      // Removed only after their values were read at the start of install(), so the layer upgrade
      // below still sees them.
      try {
         getLabbcat().removeLayerManagerParameter("CELEX-EN", "PronounceOverridesCelex");
         getLabbcat().removeLayerManagerParameter("CELEX-EN", "GenerateSegments");
      } catch(Throwable t) {}
      
      // A missing or non-numeric IdNumLayer parameter makes parseInt throw, and the catch skips
      // the drop. The same happens if dropping the layer fails.
      try {
         int iIdNumLayer = Integer.parseInt(
            getLabbcat().getLayerManagerParameter("CELEX-EN", "IdNumLayer"));
         setStatus("Removing IdNum layer ("+iIdNumLayer+")");
         getLabbcat().dropLayer(iIdNumLayer);
         getLabbcat().removeLayerManagerParameter("CELEX-EN", "IdNumLayer");
      } catch(Throwable t) {}
      
      iPercentComplete = 80;
      
      // update <extra> field for 'old format' CELEX-EN layers
      setStatus("Checking configuration format for layers...");
      // These statements use the host connection from getConnection(), not celexConnection,
      // because the layer table belongs to the main database.
      PreparedStatement sqlUpdateLayer = getConnection().prepareStatement(
         "UPDATE layer SET extra = ? WHERE layer_id = ?");
      PreparedStatement sqlLayers = getConnection().prepareStatement(
         "SELECT layer_id, short_description, type, extra FROM layer"
         +" WHERE layer_manager_id = ? ORDER BY layer_id");
      sqlLayers.setString(1, "CELEX-EN");
      ResultSet rs = sqlLayers.executeQuery();
      while (rs.next()) {
         String sConfig = rs.getString("extra");
         // A configuration that starts with "SELECT" is a bare query in the old format. It is
         // wrapped into properties text with the query under "Sql". The "{orthography}"
         // placeholder becomes a JDBC '?', so "... Word = {orthography}" turns into "... Word =
         // ?".
         if (sConfig != null && sConfig.startsWith("SELECT")) {
            int iLayerId = rs.getInt("layer_id");
            String sShortDescription = rs.getString("short_description");
            String sType = rs.getString("type");
            setStatus("Upgrading configuration format for layer: "+iLayerId+" - "+sShortDescription);
            
            Properties settings = new Properties();
            settings.setProperty("LayerId", "2");
            settings.setProperty("Sql", sConfig.replaceAll("\\{orthography\\}", "?"));
            // Each flag is set to "true" only when the legacy parameter was "true" and the layer
            // type is "D". Every other layer gets "false".
            if ("true".equals(sGenerateSegments) && "D".equals(sType)) {
               settings.setProperty("GenerateSegments", "true");
            } else {
               settings.setProperty("GenerateSegments", "false");
            }
            if ("true".equals(sPronounceOverridesCelex) && "D".equals(sType)) {
               settings.setProperty("PronounceOverridesCelex", "true");
            } else {
               settings.setProperty("PronounceOverridesCelex", "false");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Properties.store escapes '=' in values as "\=", so the rewritten query text contains
            // "\=". The prefixing patterns below match that escaped form.
            settings.store(out, null);
            sConfig = out.toString();
            sqlUpdateLayer.setString(1, sConfig);
            sqlUpdateLayer.setInt(2, iLayerId);
            sqlUpdateLayer.executeUpdate();
         }
         // The check uses the possibly just-converted text, so a layer upgraded above is also
         // prefixed here. Any text that already contains "cxen_" is left alone, so running
         // install() again does not prefix twice.
         if (sConfig != null && sConfig.indexOf("cxen_") < 0) {
            // prefix table names with "cxen_"
            int iLayerId = rs.getInt("layer_id");
            String sShortDescription = rs.getString("short_description");
            setStatus("Prefixing table names for layer: "+iLayerId+" - "+sShortDescription);
            // The COALESCE replacements come first and spell out the prefixed column references
            // inside those expressions. The remaining patterns prefix each table name after FROM,
            // JOIN, ON, WHERE and ORDER BY. For example, "FROM wordform INNER JOIN lemma ON
            // wordform.IdNumLemma \= lemma.IdNum" becomes "FROM cxen_wordform INNER JOIN
            // cxen_lemma ON cxen_wordform.IdNumLemma \= cxen_lemma.IdNum".
            sConfig = sConfig
              .replaceAll(
                "COALESCE\\(lemmamorphologyparse.Imm,lemma.HeadDia,''\\)",
                "COALESCE(cxen_lemmamorphologyparse.Imm,cxen_lemma.HeadDia,'')")
              .replaceAll(
                "COALESCE\\(wordformmorphology.TransInfl,''\\)",
                "COALESCE(cxen_wordformmorphology.TransInfl,'')")
              .replaceAll(
                "SELECT DISTINCT (\\w+)\\.(\\w+)",
                "SELECT DISTINCT cxen_$1.$2")
              .replaceAll(
                "FROM (\\w+)",
                "FROM cxen_$1")
              .replaceAll(
                "INNER JOIN (\\w+)",
                "INNER JOIN cxen_$1")
              .replaceAll(
                "LEFT OUTER JOIN (\\w+)",
                "LEFT OUTER JOIN cxen_$1")
              .replaceAll(
                "ON (\\w+)\\.(\\w+) \\\\= (\\w+)\\.(\\w+)",
                "ON cxen_$1.$2 \\= cxen_$3.$4")
              .replaceAll(
                "WHERE (\\w+)\\.(\\w+) \\\\= \\?",
                "WHERE cxen_$1.$2 \\= ?")
              .replaceAll(
                "ORDER BY (\\w+)\\.(\\w+) DESC",
                "ORDER BY cxen_$1.$2 DESC")
              .replaceAll(
                "ORDER BY (\\w+)\\.(\\w+) DESC, (\\w+)\\.(\\w+), (\\w+)\\.(\\w+)",
                "ORDER BY $1.$2 DESC, cxen_$3.$4, cxen_$5.$6");

            sqlUpdateLayer.setString(1, sConfig);
            sqlUpdateLayer.setInt(2, iLayerId);
            sqlUpdateLayer.executeUpdate();            
         }
      }
      rs.close();
      sqlLayers.close();
      sqlUpdateLayer.close();
      
      // Set only after every layer row has been checked. Any exception earlier leaves the value at
      // its last step.
      iPercentComplete = 100;
   } // end of install()

   /**
    * Uninstalls the layer manager
    */
   public void uninstall() throws Exception   
   {
      // Only the IdNum layer recorded in the parameters is dropped. A missing or unreadable
      // parameter, or a failed drop, is ignored, so uninstall never throws from this block.
      try {
         int iIdNumLayer = Integer.parseInt(
            getLabbcat().getLayerManagerParameter("CELEX-EN", "IdNumLayer"));
         setStatus("Removing IdNum layer ("+iIdNumLayer+")");
         getLabbcat().dropLayer(iIdNumLayer);
         getLabbcat().removeLayerManagerParameter("CELEX-EN", "IdNumLayer");
      } catch(Exception exception) {}
   } // end of uninstall()
   
   /**
    * Percentage complete.
    * @return The percentage of time for which the task was/is running.
    */
   @Override
   public int getPercentComplete()
   {
      // Without an uploader, the base percentage is returned unchanged.
      if (uploader == null) {
        return super.getPercentComplete();
      } else {
        int iSoFar = super.getPercentComplete();
        // During the upload, the uploader's percentage is scaled into the range between the base
        // value and 90, in integer arithmetic. Example: base 10 and uploader at 50 give 10 + 80 *
        // 50 / 100 = 50.
        return iSoFar + (90 - iSoFar) * uploader.getPercentageComplete() / 100;
      }
   } // end of getPercentComplete()
   
   /**
    * Current status.
    * @return The status, including the uploader's status while it is running.
    */
   @Override
   public String getStatus()
   {
      if (uploader == null) {
        return super.getStatus();
      } else {
        // The installer's status comes first and the uploader's current status is appended after "
        // - ".
        return super.getStatus() + " - " + uploader.getStatus();
      }
   } // end of getStatus()

   @Override
   public void cancel()
   {
      // The running uploader is cancelled before the base task, so a long upload can stop as well
      // as the installer.
      if (uploader != null) uploader.cancel();
      super.cancel();
   }

} // end of class CelexEnglishManagerInstaller
