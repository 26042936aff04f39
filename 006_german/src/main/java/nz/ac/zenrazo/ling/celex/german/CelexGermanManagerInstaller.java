/*
 * Prepares a CELEX lexical database for a layer manager and upgrades that manager's existing layer
 * settings to match it. The constructor resolves the driver, connect string, user and password
 * from three places in turn: the manager's stored parameters, the web-app init parameters, then
 * the main application's own database connection. install() then takes one of two paths. With no
 * data folder set, it checks, renames and patches tables that were loaded earlier; with a folder
 * set, it creates the database and schema if needed and hands the bulk load to
 * CelexGermanDbUploader. Afterwards it stores the settings, drops any old IdNum layer, and
 * rewrites each owned layer's configuration into the properties format with prefixed table names.
 * While the uploader field is set, progress and status blend its figures with this object's own.
 */
package nz.ac.zenrazo.ling.celex.german;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.Switch;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/** Installs the CELEX GERMAN layer manager.
 */
public class CelexGermanManagerInstaller extends LayerManagerInstaller
{
   /** The uploader, during installation */
   private CelexGermanDbUploader uploader;
   /** The prefix of the CELEX tables' names */
   protected String sTablePrefix;
   
   /** 
    * Constructor
    * @param oNewOnzeMiner OnzeMiner object
    */
   public CelexGermanManagerInstaller(Labbcat oNewOnzeMiner){
      // The defaults give manager ID "CELEX-DE" and prefix "cxde_", so the tables are named like
      // cxde_wordform and cxde_lemma.
      this(oNewOnzeMiner, "CELEX-DE", "cxde_");
   }

   /**
    * Constructor for the CELEX database of another language.
    * @param oNewOnzeMiner OnzeMiner object
    * @param sManagerId The manager's ID, under which its parameters are kept.
    * @param sTablePrefix The prefix of the CELEX tables' names.
    */
   protected CelexGermanManagerInstaller(Labbcat oNewOnzeMiner, String sManagerId, String sTablePrefix){
      super(oNewOnzeMiner, sManagerId, true);
      this.sTablePrefix = sTablePrefix;
      // Each of the four settings follows the same three-tier fallback, and an exception from the
      // parameter lookup is swallowed so the next tier is tried. For example, with no DbUser
      // parameter and no celexDbUser init parameter, the user becomes the main database's
      // connection name.
      try { sCelexDbDriver = getLabbcat().getLayerManagerParameter(getLayerManagerId(), "DbDriver"); }
      catch(Exception exception) {}
      // A null and an empty string are both treated as unset, so a blank parameter falls through
      // to the next tier.
      if (sCelexDbDriver == null || sCelexDbDriver.length() == 0) {
         sCelexDbDriver = getLabbcat().getWebAppInitParameter("celexDbDriver");
         if (sCelexDbDriver == null || sCelexDbDriver.length() == 0) {
            sCelexDbDriver = getLabbcat().getDriverName();
         }
      }
      try { sCelexDbConnectString = getLabbcat().getLayerManagerParameter(getLayerManagerId(), "DbConnectString"); }
      catch(Exception exception) {}
      if (sCelexDbConnectString == null || sCelexDbConnectString.length() == 0) {
         sCelexDbConnectString = getLabbcat().getWebAppInitParameter("celexDbConnectString");
         if (sCelexDbConnectString == null || sCelexDbConnectString.length() == 0) {
            sCelexDbConnectString = getLabbcat().getConnectionURL();
         } 
      }
      try {sCelexDbUser = getLabbcat().getLayerManagerParameter(getLayerManagerId(), "DbUser"); }
      catch(Exception exception) {}
      if (sCelexDbUser == null || sCelexDbUser.length() == 0) {
         sCelexDbUser = getLabbcat().getWebAppInitParameter("celexDbUser");
         if (sCelexDbUser == null || sCelexDbUser.length() == 0) {
            sCelexDbUser = getLabbcat().getConnectionName();
         } 
      }
      try {sCelexDbPassword = getLabbcat().getLayerManagerParameter(getLayerManagerId(), "DbPassword");}
      catch(Exception exception) {}
      if (sCelexDbPassword == null || sCelexDbPassword.length() == 0) {
         sCelexDbPassword = getLabbcat().getWebAppInitParameter("celexDbPassword");
         if (sCelexDbPassword == null || sCelexDbPassword.length() == 0) {
            sCelexDbPassword = getLabbcat().getConnectionPassword();
         } 
      }
   } // end of CelexGermanManagerInstaller()
   
   /** Installs the CELEX GERMAN database
    */
   protected void install()
      throws Exception
   {
      // Progress runs 1, 10, 90, then 100. The range from 10 to 90 is left for the uploader, which
      // getPercentComplete scales into it.
      iPercentComplete = 1;
      // A setter may have blanked a setting after construction, so each empty value is resolved
      // again from the stored parameter, then from the main connection. These checks call length()
      // directly, so each field must hold a non-null string here.
      if (sCelexDbDriver.length() == 0) {
         sCelexDbDriver = getLabbcat().getLayerManagerParameter(getLayerManagerId(),"DbDriver");
         if (sCelexDbDriver == null || sCelexDbDriver.length() == 0) {
            sCelexDbDriver = getLabbcat().getDriverName();
         }
      }
      if (sCelexDbConnectString.length() == 0) {
         sCelexDbConnectString = getLabbcat().getLayerManagerParameter(getLayerManagerId(),"DbConnectString");
         if (sCelexDbConnectString == null || sCelexDbConnectString.length() == 0) {
            sCelexDbConnectString = getLabbcat().getConnectionURL();
         }
      }
      if (sCelexDbUser.length() == 0) {
         sCelexDbUser = getLabbcat().getLayerManagerParameter(getLayerManagerId(),"DbUser");
         if (sCelexDbUser == null || sCelexDbUser.length() == 0) {
            sCelexDbUser = getLabbcat().getConnectionName();
         }
      }
      if (sCelexDbPassword.length() == 0) {
         sCelexDbPassword = getLabbcat().getLayerManagerParameter(getLayerManagerId(),"DbPassword");
         if (sCelexDbPassword == null || sCelexDbPassword.length() == 0) {
            sCelexDbPassword = getLabbcat().getConnectionPassword();
         }
      }
      
      // These two flags are read as strings and stay unset if the lookup throws or returns null.
      // They are stored back at the end and steer how old-format layer configurations are
      // converted.
      String sPronounceOverridesCelex = "true";
      try { sPronounceOverridesCelex = getLabbcat().getLayerManagerParameter(getLayerManagerId(),"PronounceOverridesCelex"); }
      catch(Throwable exception) {}
      if (sPronounceOverridesCelex == null) sPronounceOverridesCelex = "true"; // default
      
      String sGenerateSegments = "false";
      try { sGenerateSegments = getLabbcat().getLayerManagerParameter(getLayerManagerId(),"GenerateSegments"); }
      catch(Throwable exception) {}
      if (sGenerateSegments == null) sGenerateSegments = "false"; // default
      
      iPercentComplete = 10;
      
      // Loading the driver class lets DriverManager find a driver for the connect string before
      // any connection is opened.
      Class.forName(sCelexDbDriver).newInstance();
      // No folder means the data must already be in the database, so this branch only checks it
      // and upgrades it in place.
      if (fCelexGermanFolder == null) {
         setStatus("No CELEX GERMAN folder specified - the data must have been previously loaded");
         Connection celexConnection = DriverManager.getConnection(sCelexDbConnectString, sCelexDbUser, sCelexDbPassword);
         PreparedStatement sql = celexConnection.prepareStatement(
            "SELECT COUNT(*) AS theCount FROM "+sTablePrefix+"wordform");
         // This probe only tests whether the prefixed wordform table exists. A failure is taken to
         // mean the tables still have their unprefixed names.
         try {
            ResultSet rsCheck = sql.executeQuery(); 
            rsCheck.close();
         } catch (SQLException exception) { // an error probably means the table names aren't prefixed yet
            // schema names need to be updated
            setStatus("Prefixing table names with '"+sTablePrefix+"'...");            
            // Each rename runs in its own try, so a missing table is reported through the status
            // and does not stop the remaining renames.
            sql = celexConnection.prepareStatement("ALTER TABLE lemma RENAME TO "+sTablePrefix+"lemma");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE lemmaphonology RENAME TO "+sTablePrefix+"lemmaphonology");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql = celexConnection.prepareStatement("ALTER TABLE lemmamorphology RENAME TO "+sTablePrefix+"lemmamorphology");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE lemmamorphologyparse RENAME TO "+sTablePrefix+"lemmamorphologyparse");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE lemmafrequency RENAME TO "+sTablePrefix+"lemmafrequency");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql = celexConnection.prepareStatement("ALTER TABLE lemmasyntax RENAME TO "+sTablePrefix+"lemmasyntax");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE wordclass RENAME TO "+sTablePrefix+"wordclass");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE gender RENAME TO "+sTablePrefix+"gender");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE propernountype RENAME TO "+sTablePrefix+"propernountype");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE auxiliary RENAME TO "+sTablePrefix+"auxiliary");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE subclass RENAME TO "+sTablePrefix+"subclass");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE cardord RENAME TO "+sTablePrefix+"cardord");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE pronounsubclass RENAME TO "+sTablePrefix+"pronounsubclass");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE wordform RENAME TO "+sTablePrefix+"wordform");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE wordformphonology RENAME TO "+sTablePrefix+"wordformphonology");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE wordformfrequency RENAME TO "+sTablePrefix+"wordformfrequency");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();
            sql = celexConnection.prepareStatement("ALTER TABLE wordformmorphology RENAME TO "+sTablePrefix+"wordformmorphology");
            try { sql.executeUpdate(); } catch (SQLException x) { setStatus(x.getMessage()); }
            sql.close();               
         } 
         // The count runs again after any renames. If the prefixed wordform table still does not
         // exist, this query throws and install fails.
         sql = celexConnection.prepareStatement(
            "SELECT COUNT(*) AS wordform_count FROM "+sTablePrefix+"wordform");
         ResultSet rs = sql.executeQuery();
         // COUNT always returns exactly one row, so next() is called without checking its result.
         rs.next();
         // Tables that exist but are empty cannot be used, and only a folder upload can fill them.
         if (rs.getInt("wordform_count") == 0) {
            throw new Exception("The CELEX database exists, but contains no data.  Please specify the CELEX GERMAN folder, so that the CELEX database can be uploaded.");
         }
         rs.close();
         sql.close();         
         // Descriptions containing 'Sin1' mark the older notation. After the update none remain,
         // so a later install skips this step.
         sql = celexConnection.prepareStatement(
            "SELECT * FROM "+sTablePrefix+"wordformmorphology WHERE FlectTypeDescription LIKE '%Sin1%'");
         rs = sql.executeQuery();
         if (rs.next()) {
            rs.close();
            sql.close();         
            setStatus("Upgrading morphology flect type descriptions");
            // The Replace calls apply from the innermost outward. For example, 'Sin3 Suff_e Head'
            // becomes '3 Suff_e Head', then '3 -e Head', then '3 -e '.
            sql = celexConnection.prepareStatement(
               "UPDATE "+sTablePrefix+"wordformmorphology SET FlectTypeDescription = "
                  +"Replace(Replace(Replace(Replace(Replace(Replace(Replace("
                  +"FlectTypeDescription, "
                     +"'Sin1', '1'), 'Sin2', '2'), 'Sin3', '3'), "
                     +"'Suff_e', '-e'), 'Suff_s', '-s'), "
                     +"'Head', ''), 'Adjdec', '')");
            sql.executeUpdate();
            sql.close();
         } else {
            rs.close();
            sql.close();            
         }
     } else {
         // This is the upload path, and it needs the folder to be visible on the server before any
         // database work starts.
         if (!fCelexGermanFolder.exists()) {
            throw new Exception(
               "The CELEX GERMAN folder '"+fCelexGermanFolder.getPath()
               +"' is not accessible to the server. Please check this setting");
         } 
         Connection celexConnection = null;
         try {
            // Any failure to connect is taken to mean the database does not exist yet, so it is
            // created below.
            celexConnection = DriverManager.getConnection(sCelexDbConnectString, sCelexDbUser, sCelexDbPassword);
         }
         catch (Exception xConnection) {
            // ensure the database exists first:
            int iSlashIndex = sCelexDbConnectString.lastIndexOf('/');
            String sNoCelexDbConnectString = sCelexDbConnectString.substring(0, iSlashIndex+1);
            String sDatabaseName = sCelexDbConnectString.substring(iSlashIndex+1);
            celexConnection = DriverManager.getConnection(sNoCelexDbConnectString, sCelexDbUser, sCelexDbPassword);
            
            setStatus("Creating CELEX GERMAN database...");
            PreparedStatement sql = celexConnection.prepareStatement("CREATE DATABASE "+sDatabaseName);
            sql.executeUpdate();
            
            setStatus("Connecting to new database...");
            // The connection is reopened against the full connect string so that the schema
            // statements run inside the new database.
            celexConnection = DriverManager.getConnection(sCelexDbConnectString, sCelexDbUser, sCelexDbPassword);
         } // exception
         // The wordclass table stands in for the whole schema. If it is present, the schema is not
         // created again.
         try { // if we get here, check that we have the schema
            setStatus("Detecting schema...");
            PreparedStatement sql = celexConnection.prepareStatement(
               "SELECT COUNT(*) FROM "+sTablePrefix+"wordclass");
            sql.executeQuery();
         } // try                        
         catch (SQLException checkX) {
            setStatus("Creating CELEX GERMAN database schema...");
            // schema.sql is found as a class-path resource beside this class, in the same package.
            URL urlSchema = getClass().getResource("schema.sql");
            InputStream is = urlSchema.openStream();
            InputStreamReader isReader = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isReader);
            String sStatement = "";
            // Trimmed lines are joined with newlines until the accumulated text ends with ';', and
            // then it runs as one statement. For example, 'CREATE TABLE x (' followed by 'a INT);'
            // runs once, as a single statement.
            for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine()) {
               sStatement += "\n"+sLine.trim();
               if (sStatement.endsWith(";")) {
                  PreparedStatement sqlStatement = celexConnection.prepareStatement(sStatement);
                  sqlStatement.executeUpdate();
                  sStatement = "";
               } // end of statement reached
            } // next line
            // Text left after the last semicolon still runs, so a final statement without ';' is
            // not lost.
            if (sStatement.trim().length() > 0) {
               PreparedStatement sqlStatement = celexConnection.prepareStatement(sStatement);
               sqlStatement.executeUpdate();
            }
         } // catch SQLException
         
         // OK, the database is ready for use, so upload it
         setStatus("Database uploader");
         // The uploader is kept in a field so that getPercentComplete and getStatus can report its
         // progress while install() blocks in uploader.install().
         uploader = new CelexGermanDbUploader(sTablePrefix);
         uploader.setDbDriver(sCelexDbDriver);
         uploader.setDbConnectString(sCelexDbConnectString);
         uploader.setDbUser(sCelexDbUser);
         uploader.setDbPassword(sCelexDbPassword);
         uploader.setCelexRoot(fCelexGermanFolder.getPath());
         uploader.install();
         // Clearing the field sends progress and status reporting back to this object's own
         // values.
         uploader = null;
      } // end of if explicit folder specified
      
      // The value 90 matches the ceiling that getPercentComplete scales the uploader's progress
      // toward.
      iPercentComplete = 90;
      
      // The settings are saved as layer manager parameters, which are the first tier the
      // constructor reads the next time this manager is built. The status line for the password
      // omits its value.
      setStatus("Parameter: DbDriver: "+sCelexDbDriver);
      getLabbcat().setLayerManagerParameter(getLayerManagerId(), "DbDriver", sCelexDbDriver);
      setStatus("Parameter: DbConnectString: "+sCelexDbConnectString);
      getLabbcat().setLayerManagerParameter(getLayerManagerId(), "DbConnectString", sCelexDbConnectString);
      setStatus("Parameter: DbUser: "+sCelexDbUser);
      getLabbcat().setLayerManagerParameter(getLayerManagerId(), "DbUser", sCelexDbUser);
      setStatus("Parameter: DbPassword");
      getLabbcat().setLayerManagerParameter(getLayerManagerId(), "DbPassword", sCelexDbPassword);
      getLabbcat().setLayerManagerParameter(getLayerManagerId(), "PronounceOverridesCelex", sPronounceOverridesCelex);
      getLabbcat().setLayerManagerParameter(getLayerManagerId(), "GenerateSegments", sGenerateSegments);

      // remove the prior ID number layer if there is one
      try {
         // If the IdNumLayer parameter is missing or not a number, the call throws and is
         // swallowed, so nothing is dropped. The parameter is removed only after dropLayer
         // returns.
         int iIdNumLayer = Integer.parseInt(getLabbcat().getLayerManagerParameter(getLayerManagerId(),"IdNumLayer"));
         setStatus("Removing IdNum layer ("+iIdNumLayer+")");
         getLabbcat().dropLayer(iIdNumLayer);
         getLabbcat().removeLayerManagerParameter(getLayerManagerId(),"IdNumLayer");
      }
      catch(Exception exception) {}

      // One update statement is prepared here and reused for each layer, first for format
      // conversion and then for prefixing.
      PreparedStatement sqlUpdateLayer = getConnection().prepareStatement(
         "UPDATE layer SET extra = ? WHERE layer_id = ?");
      
      // Only layers owned by this manager are rewritten, in ascending layer ID order.
      PreparedStatement sqlLayers = getConnection().prepareStatement(
         "SELECT layer_id, short_description, type, extra"
         +" FROM layer WHERE layer_manager_id = ? ORDER BY layer_id");
      sqlLayers.setString(1, getLayerManagerId());
      ResultSet rs = sqlLayers.executeQuery();
      while (rs.next()) {
         String sConfig = rs.getString("extra");
         // An old-format configuration is bare SQL beginning with SELECT. It is wrapped into
         // properties, with {orthography} replaced by a '?' parameter. For example, "... WHERE
         // wordform.Word = {orthography}" becomes "... WHERE wordform.Word = ?".
         if (sConfig != null && sConfig.startsWith("SELECT")) {
            // upgrade layers using SQL configuration to use the new format
            int iLayerId = rs.getInt("layer_id");
            String sShortDescription = rs.getString("short_description");
            String sType = rs.getString("type");
            setStatus("Upgrading configuration format for layer: "+iLayerId+" - "+sShortDescription);
            java.util.Properties settings = new java.util.Properties();
            settings.setProperty("LayerId","2");
            settings.setProperty("Sql",sConfig.replaceAll("\\{orthography\\}","?"));
            // Each flag is set to true only when the manager-wide setting is "true" and the
            // layer's type is "D". Every other layer gets "false".
            if ("true".equals(sGenerateSegments) && "D".equals(sType)) {
               settings.setProperty("GenerateSegments","true");
            } else {
               settings.setProperty("GenerateSegments","false");
            }
            if ("true".equals(sPronounceOverridesCelex) && "D".equals(sType)) {
               settings.setProperty("PronounceOverridesCelex","true");
            } else {
               settings.setProperty("PronounceOverridesCelex","false");
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Properties.store writes a comment line followed by key=value lines, and it escapes
            // '=' in values as '\='. The prefixing patterns below therefore match '\=' rather than
            // '='.
            settings.store(out, null);
            sConfig = out.toString();
            sqlUpdateLayer.setString(1, sConfig);
            sqlUpdateLayer.setInt(2, iLayerId);
            sqlUpdateLayer.executeUpdate();            
         }

         // upgrade SQL generally in any configuration
         if (sConfig != null && sConfig.indexOf(""+sTablePrefix+"") < 0) {
            // This step runs only when the prefix appears nowhere in the configuration, so running
            // install again leaves prefixed layers alone. A configuration converted just above is
            // prefixed in the same pass.
            int iLayerId = rs.getInt("layer_id");
            String sShortDescription = rs.getString("short_description");
            setStatus("Prefixing table names for layer: "+iLayerId+" - "+sShortDescription);                        

            // add wordform/lemma table prefixes 
            sConfig = sConfig
               .replaceAll("COALESCE\\(lemmamorphologyparse.Imm,lemma.HeadDia,''\\)","COALESCE("+sTablePrefix+"lemmamorphologyparse.Imm,"+sTablePrefix+"lemma.HeadDia,'')")
               .replaceAll("REPLACE\\(wordformmorphology.FlectTypeDescription","REPLACE("+sTablePrefix+"wordformmorphology.FlectTypeDescription")
               .replaceAll("REPLACE\\(wordformmorphology.FlectTypeDescription","REPLACE("+sTablePrefix+"wordformmorphology.FlectTypeDescription")
               .replaceAll("SELECT DISTINCT (\\w+)\\.(\\w+)","SELECT DISTINCT "+sTablePrefix+"$1.$2")
               .replaceAll("FROM (\\w+)","FROM "+sTablePrefix+"$1")
               .replaceAll("INNER JOIN (\\w+)","INNER JOIN "+sTablePrefix+"$1")
               .replaceAll("LEFT OUTER JOIN (\\w+)","LEFT OUTER JOIN "+sTablePrefix+"$1")
               .replaceAll("ON (\\w+)\\.(\\w+) \\\\= (\\w+)\\.(\\w+)","ON "+sTablePrefix+"$1.$2 \\= "+sTablePrefix+"$3.$4")
               .replaceAll("WHERE (\\w+)\\.(\\w+) \\\\= \\?","WHERE "+sTablePrefix+"$1.$2 \\= ?")
               .replaceAll("ORDER BY (\\w+)\\.(\\w+) DESC","ORDER BY "+sTablePrefix+"$1.$2 DESC")
               .replaceAll("ORDER BY (\\w+)\\.(\\w+) DESC, (\\w+)\\.(\\w+)","ORDER BY $1.$2 DESC, "+sTablePrefix+"$3.$4")
            ;
            
            // The rewrite chain runs in order. For example, "FROM wordform" becomes "FROM
            // cxde_wordform", and "ON wordform.Id \= lemma.Id" becomes "ON cxde_wordform.Id =
            // cxde_lemma.Id", because '\=' in the replacement string yields a plain '='. The first
            // ORDER BY rule prefixes the leading column. The second then matches "ORDER BY
            // cxde_x.y DESC, a.b", so it prefixes only the trailing column.
            sqlUpdateLayer.setString(1, sConfig);
            sqlUpdateLayer.setInt(2, iLayerId);
            sqlUpdateLayer.executeUpdate();            
         } // layer config isn't already prefixed with cxde_
      } // next layer
      rs.close();
      sqlLayers.close();
      sqlUpdateLayer.close();

      // The run is finished only once every owned layer has been checked.
      iPercentComplete = 100;
   } // end of install()
   
   /** Removes the IdNum layer, if there is one
    */
   public void uninstall()
      throws Exception
   {
      // Uninstall runs the same IdNum removal as install. When there is no such layer, it silently
      // does nothing.
      try {
         int iIdNumLayer = Integer.parseInt(getLabbcat().getLayerManagerParameter(getLayerManagerId(),"IdNumLayer"));
         setStatus("Removing IdNum layer ("+iIdNumLayer+")");
         getLabbcat().dropLayer(iIdNumLayer);
         getLabbcat().removeLayerManagerParameter(getLayerManagerId(),"IdNumLayer");
      }
      catch(Exception exception) {}
   } // end of uninstall()
   
   /** Returns the database driver used to connect to the CELEX GERMAN database
    */
   public String getCelexDbDriver(){
      return sCelexDbDriver;
   }
  
   /** Sets the database driver used to connect to the CELEX GERMAN database
    */
   @Switch(value="The name for the CELEX Database Driver." +
         "  A normal value for this would be " +
         "<i>org.gjt.mm.mysql.Driver</i>, however you can leave " +
         "it blank to default to the ONZE Miner Database.  If in " +
         "doubt, leave the default value.", 
         compulsory=false, label="Driver")
   public void setCelexDbDriver(String sNewCelexDbDriver){
      // An empty value is resolved again when install runs, from the stored parameter or the main
      // driver. Only an empty string triggers that fallback; null does not.
      sCelexDbDriver = sNewCelexDbDriver;
   }

   /** Returns the location of the CELEX GERMAN folder. */
   public File getCelexGermanFolder() {
      return fCelexGermanFolder;
   }

   /** Sets the location of the CELEX GERMAN folder. */
   @Switch(value="<b>NB: If you already had CELEX installed with LaBB-CAT before"
         +" and you are upgrading to a new version, you can leave this parameter"
         +" blank</b><br>"
         +"The path to the CELEX GERMAN folder on the server"
         +" - e.g. <i>D:\\CELEX\\GERMAN</i>.  Leaving this blank means the CELEX"
         +" Database will not be uploaded, so for the other settings, you should"
         +" specify the details for a pre-existing LaBB-CAT CELEX database.",
         compulsory=false, label="CELEX GERMAN data folder")
   public void setCelexGermanFolder(File fNewCelexGermanFolder) {
      // A null folder sends install down the path that reuses existing tables instead of uploading
      // data.
      fCelexGermanFolder = fNewCelexGermanFolder;
   }

   /** Returns the database connect URL.
    */
   public String getCelexDbConnectString(){
      return sCelexDbConnectString;
   }
  
   /** Sets the database connect URL.
    */
   @Switch(value="The database connect string." +
         "  A normal value for this would be something like " +
         "<i>jdbc:mysql://localhost/labbcat</i>." +
         "  If in doubt, use the default value", 
         compulsory=true, label="Connect String")
   public void setCelexDbConnectString(String sNewCelexDbConnectString){
      // As with the driver, an empty value is replaced by the stored parameter or by the main
      // connection URL when install runs.
      sCelexDbConnectString = sNewCelexDbConnectString;
   }
   
   /** Returns the database user.
    */
   public String getCelexDbUser(){
      return sCelexDbUser;
   }
  
   /** Sets the database user.
    */
   @Switch(value="The database user.  If you leave this blank, it" +
         " will default to the current ONZE Miner database user." +
         "  If in doubt, leave the default value.", 
         compulsory=false, label="Username")
   public void setCelexDbUser(String sNewCelexDbUser){
      // An empty user is replaced by the stored parameter or by the main connection name when
      // install runs.
      sCelexDbUser = sNewCelexDbUser;
   }   
   
   /** The database user's password.
    */
   protected String sCelexDbPassword;

   /** Returns the database password.
    */
   public String getCelexDbPassword(){
      return sCelexDbPassword;
   }
   
   /** Sets the database password.
    */
   @Switch(value="The database user's password.  If you leave this" +
         " blank," +
         " it will default to the current ONZE Miner database password." +
         "  If in doubt, leave the default value.", 
         compulsory=false, label="Password")
   public void setCelexDbPassword(String sNewCelexDbPassword){
      // An empty password is replaced by the stored parameter or by the main connection password
      // when install runs.
      sCelexDbPassword = sNewCelexDbPassword;
   }

   /** The database driver used to connect to the CELEX database.
    */
   protected String sCelexDbDriver;
   
   /** The CELEX folder */
   protected File fCelexGermanFolder;
   
   /** The database connect URL.
    */
   protected String sCelexDbConnectString;
   /** The database user.
    */
   protected String sCelexDbUser;
      
   /** Returns the overall percentage complete, including the uploader's progress.
    * @return The percentage
    */
   public int getPercentComplete()
   {
      // Outside an upload, the base class's own progress figure is returned unchanged.
      if (uploader == null) return super.getPercentComplete();

      int iSoFar = super.getPercentComplete();
      // The uploader's 0-100 progress is scaled into the band between this object's progress and
      // 90. For example, with 10 so far and the uploader at 50, the result is 10 + 80*50/100 = 50.
      // Multiplying before dividing keeps the integer result from truncating to zero.
      return iSoFar + (90-iSoFar) * uploader.getPercentageComplete() / 100;
   } // end of getPercentComplete()
   
   /** Returns the current task to report to users, including the uploader's status.
    * @return The status String
    */
   public String getStatus()
   {
      if (uploader == null) return super.getStatus();      
      // During an upload, the uploader's status is appended to this object's own, giving for
      // example "Database uploader - " followed by the uploader's message.
      return super.getStatus() + " - " + uploader.getStatus();
   } // end of getStatus()
}
