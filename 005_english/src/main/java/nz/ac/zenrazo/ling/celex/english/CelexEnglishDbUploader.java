package nz.ac.zenrazo.ling.celex.english;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Loads the CELEX English data files into the CELEX database's <code>cxen_</code> tables.
 * <p>Each table <code>cxen_&lt;name&gt;</code> is loaded from the file <code>&lt;name&gt;.cd</code>
 * (in any case) found under the CELEX folder: a line a row, its fields separated by backslashes,
 * in the order of the table's columns. A table without a file stays empty.
 */
public class CelexEnglishDbUploader
{
   /**
    * Every table whose name starts with this prefix is loaded. The rest of the name gives the
    * file.
    */
   private String sTablePrefix;
   private String sDbDriver;
   private String sDbConnectString;
   private String sDbUser;
   private String sDbPassword;
   private String sCelexRoot;
   private int iPercentageComplete = 0;
   private String sStatus = "";
   /**
    * Checked before each table and each line. Nothing clears it, so a cancelled uploader stays
    * cancelled.
    */
   private boolean bCancelling = false;

   /** Constructor */
   public CelexEnglishDbUploader() { this("cxen_"); }

   /**
    * Constructor for the tables of another language.
    * @param sTablePrefix The prefix of the tables' names, e.g. "cxde_".
    */
   protected CelexEnglishDbUploader(String sTablePrefix) { this.sTablePrefix = sTablePrefix; }

   /** JDBC driver. @param sDbDriver The class name. */
   public void setDbDriver(String sDbDriver) { this.sDbDriver = sDbDriver; }
   /** JDBC URL of the CELEX database. @param sDbConnectString The URL. */
   public void setDbConnectString(String sDbConnectString) { this.sDbConnectString = sDbConnectString; }
   /** Database user. @param sDbUser The user. */
   public void setDbUser(String sDbUser) { this.sDbUser = sDbUser; }
   /** Database password. @param sDbPassword The password. */
   public void setDbPassword(String sDbPassword) { this.sDbPassword = sDbPassword; }
   /** The CELEX folder. @param sCelexRoot Its path. */
   public void setCelexRoot(String sCelexRoot) { this.sCelexRoot = sCelexRoot; }
   /** Progress. @return 0 to 100. */
   public int getPercentageComplete() { return iPercentageComplete; }
   /** What the uploader is doing. @return The status. */
   public String getStatus() { return sStatus; }
   /** Stops the upload after the current line. */
   public void cancel() { bCancelling = true; }

   /**
    * The data file of a table: &lt;name&gt;.cd, in any case, under a folder.
    */
   private static File dataFile(File folder, String sName)
   {
      // listFiles gives null for something that is not a readable folder, and then no file is
      // found there.
      File[] aFiles = folder.listFiles();
      if (aFiles == null) return null;
      // Files in this folder are tried before any subfolder, so the shallowest match wins. Among
      // subfolders, the first in listing order wins.
      for (File f : aFiles)
      {
         if (f.isFile() && f.getName().equalsIgnoreCase(sName + ".cd")) return f;
      }
      for (File f : aFiles)
      {
         File found = f.isDirectory() ? dataFile(f, sName) : null;
         if (found != null) return found;
      }
      return null;
   } // end of dataFile()

   /**
    * Loads the data files into the tables.
    * @throws Exception If the database can't be reached or a file can't be read.
    */
   public void install() throws Exception
   {
      // A missing driver class is ignored here. getConnection then fails if no registered driver
      // takes the URL.
      try { Class.forName(sDbDriver); } catch (ClassNotFoundException x) {}
      Connection connection = DriverManager.getConnection(sDbConnectString, sDbUser, sDbPassword);
      try
      {
         Vector<String> vTables = new Vector<String>();
         // In this pattern '%' matches any rest of the name, and an '_' in the prefix matches any
         // one character.
         ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, sTablePrefix + "%", null);
         while (rs.next()) vTables.add(rs.getString("TABLE_NAME"));
         rs.close();
         for (int t = 0; t < vTables.size() && !bCancelling; t++)
         {
            String sTable = vTables.elementAt(t);
            // The table name without its prefix names the file, e.g. cxen_words is loaded from
            // words.cd.
            File fData = dataFile(new File(sCelexRoot), sTable.substring(sTablePrefix.length()));
            // Counts tables begun, e.g. the third of 10 tables (t = 2) gives 20.
            iPercentageComplete = t * 100 / vTables.size();
            // A table with no data file is left untouched, not emptied.
            if (fData == null) continue;
            sStatus = "Loading " + fData.getName() + " into " + sTable;
            // The column count comes from the statement's metadata, so each row is sized by the
            // table, not by the line.
            PreparedStatement sqlColumns = connection.prepareStatement("SELECT * FROM " + sTable + " LIMIT 1");
            int iColumns = sqlColumns.getMetaData().getColumnCount();
            sqlColumns.close();
            // Old rows go first, so loading again replaces the data rather than duplicating it.
            PreparedStatement sqlDelete = connection.prepareStatement("DELETE FROM " + sTable);
            sqlDelete.executeUpdate();
            sqlDelete.close();
            // One placeholder per column, e.g. 4 columns give "?,?,?,?".
            StringBuilder placeholders = new StringBuilder("?");
            for (int c = 1; c < iColumns; c++) placeholders.append(",?");
            PreparedStatement sqlInsert = connection.prepareStatement(
               "INSERT INTO " + sTable + " VALUES (" + placeholders + ")");
            BufferedReader reader = new BufferedReader(
               new InputStreamReader(new FileInputStream(fData), StandardCharsets.ISO_8859_1));
            for (String sLine = reader.readLine(); sLine != null && !bCancelling; sLine = reader.readLine())
            {
               if (sLine.trim().length() == 0) continue;
               // The pattern is a single backslash. Limit -1 keeps trailing empty fields, e.g.
               // "a\b\" gives "a", "b" and "".
               String[] aFields = sLine.split("\\\\", -1);
               for (int c = 0; c < iColumns; c++)
               {
                  // Empty and absent fields become NULL. Fields beyond the table's columns are
                  // dropped.
                  sqlInsert.setString(c + 1, c < aFields.length && aFields[c].length() > 0 ? aFields[c] : null);
               }
               sqlInsert.executeUpdate();
            } // next line
            reader.close();
            sqlInsert.close();
         } // next table
         // Set to 100 after a cancel as well; the status tells the two apart.
         iPercentageComplete = 100;
         sStatus = bCancelling ? "Cancelled" : "Uploaded";
      }
      finally
      {
         // Closed even when a table fails part way.
         connection.close();
      }
   } // end of install()
} // end of class CelexEnglishDbUploader
