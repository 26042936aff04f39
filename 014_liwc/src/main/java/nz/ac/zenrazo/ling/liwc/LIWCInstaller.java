package nz.ac.zenrazo.ling.liwc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Installation/upgrade functionality for the Linguistic Inquiry and Word Count
 * layer type.
 *
 * @see LIWCDictionary
 */
public class LIWCInstaller extends LayerManagerInstaller {
    /**
     * Constructor.
     *
     * @param labbcat Labbcat storage
     */
    public LIWCInstaller(Labbcat labbcat) {
        super(labbcat, LIWCManager.ID, true); // we can install, if allowed
    }
    
    /**
     * Do the installation.
     */
    protected void install() throws Exception {
        iPercentComplete = 10;
        
        // recover lowercase MySQL tables, if present
        if (renameLowercaseTableIfExists("LIWC_lexicon")) {
            PreparedStatement sql = getConnection().prepareStatement(
                "SELECT lexicon_id, name FROM LIWC_lexicon ORDER BY name");
            ResultSet rs = sql.executeQuery();
            while (rs.next()) {
                String sLexiconTable = "LIWC_lexicon_"+rs.getInt("lexicon_id");
                renameLowercaseTableIfExists(sLexiconTable);
            }
        }
        iPercentComplete = 40;
        
        try {
            setStatus("Checking for existing lexicon table...");
            PreparedStatement sql = getConnection().prepareStatement(
                "SELECT lexicon_id, name FROM LIWC_lexicon");
            try {
                // If LIWC_lexicon does not exist, this query throws SQLException and the catch
                // below creates it. An existing install instead goes through the trimming pass.
                ResultSet rsCheck = sql.executeQuery();
                
                // autotrim fields
                String sSqlQuote = getConnection().getMetaData().getIdentifierQuoteString();
                iPercentComplete = 50;
                while (rsCheck.next()) {
                    // Only the column metadata of this statement is used; it is never executed.
                    PreparedStatement sqlOneWord = getConnection().prepareStatement(
                        "SELECT * FROM LIWC_lexicon_"+rsCheck.getInt("lexicon_id")+" LIMIT 1");
                    String sUpdate = "UPDATE LIWC_lexicon_"+rsCheck.getInt("lexicon_id")+" ";
                    ResultSetMetaData meta = sqlOneWord.getMetaData();
                    int i = 1;
                    boolean bFirst = true;
                    for (int c = 1; c < meta.getColumnCount()+1; c++) {
                        
                        // serial and supplemental are left alone. Every other column is trimmed,
                        // so " walk " becomes "walk".
                        if (meta.getColumnName(c).equals("serial")
                            || meta.getColumnName(c).equals("supplemental"))                    
                            continue;
                        
                        if (bFirst) {
                            sUpdate += "SET ";
                            bFirst = false;
                        } else {
                            sUpdate += ", ";
                        }
                        
                        String field = meta.getColumnName(c);
                        sUpdate += sSqlQuote+field+sSqlQuote+" = TRIM("+sSqlQuote+field+sSqlQuote+")";
                    } // next field
                    sqlOneWord.close();
                    setStatus("Ensuring values in "+rsCheck.getString("name")+" are trimmed...");
                    PreparedStatement sqlTrim = getConnection().prepareStatement(sUpdate);
                    sqlTrim.executeUpdate();
                    sqlTrim.close();
                } // next table
                rsCheck.close();                
            } catch (SQLException exception) {
                // probably a no such table error - fine
                sql.close();
                setStatus("Creating lexicons table");
                sql = getConnection().prepareStatement(
                    "CREATE TABLE LIWC_lexicon"
                    +" ( lexicon_id INTEGER UNSIGNED NOT NULL AUTO_INCREMENT"
                    +" COMMENT 'ID which is appended to LIWC to compute the lexicon table name',"
                    +" name varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NULL"
                    +" COMMENT 'Identifying name for the lexicon',"
                    +" PRIMARY KEY (lexicon_id))"
                    +" ENGINE=MyISAM;");
                sql.executeUpdate();
            }
            sql.close();
        } finally {
            // The connection is closed whether the trim or the create path ran or either failed.
            closeConnection();
        }
        
        iPercentComplete = 100;
    } // end of install()
    
    /**
     * Recovers a table whose name has been converted to lowercase, by renaming it
     * to the given mixed-case name.
     * @param mixedCaseTableName Name of the table with upper and lowercase.
     * @return True if a table was renamed, false otherwise.
     * @throws SQLException If an error occurs.
     */
    public boolean renameLowercaseTableIfExists(
        String mixedCaseTableName) throws SQLException
    {
        // The lowercase table counts as present only if a SELECT on it succeeds. Any SQLException
        // means it is absent and false is returned.
        PreparedStatement sql = getConnection().prepareStatement(
                "SELECT * FROM "+mixedCaseTableName.toLowerCase()+" LIMIT 1");
        try {
            sql.executeQuery();
            sql.close();
            setStatus("Recovering "+mixedCaseTableName);
            sql = getConnection().prepareStatement(
                "RENAME TABLE "+mixedCaseTableName.toLowerCase()+" TO "+mixedCaseTableName);
            try {
                sql.executeUpdate();
                return true;
            } catch (SQLException exception) {
                // some other error; nothing we can do about it
                setLastException(exception);
            }
        } catch (SQLException exception) {
            // ignore, it just means the lowercase table doesn't exist
        } finally {
            // Closes whichever statement is current. Errors on close, including closing twice, are
            // ignored.
            try{sql.close();}catch(Throwable t){}
        }        
        return false;
    } // end of renameLowercaseTableIfExists()
        
    /**
     * Performs the uninstallation.
     */
    public void uninstall() throws Exception {
        PreparedStatement sql = getConnection().prepareStatement(
            "SELECT lexicon_id, name FROM LIWC_lexicon ORDER BY name");
        ResultSet rs = sql.executeQuery();
        // Each lexicon table is dropped before LIWC_lexicon because its id is read from there. A
        // failed drop throws and leaves later tables and the main table in place.
        while (rs.next()) {
            String sName = rs.getString("name");
            String sLexiconTable = "LIWC_lexicon_"+rs.getInt("lexicon_id");
            PreparedStatement deleteLexicon = getConnection().prepareStatement(
                "DROP TABLE "+sLexiconTable);
            deleteLexicon.executeUpdate();
            deleteLexicon.close();
            setStatus("Deleted lexicon: "+sName);
        }
        PreparedStatement deleteLexicon = getConnection().prepareStatement(
            "DROP TABLE LIWC_lexicon");
        deleteLexicon.executeUpdate();
        deleteLexicon.close();
        setStatus("Deleted lexicons table");
    } // end of uninstall()

} // end of class LIWCInstaller
