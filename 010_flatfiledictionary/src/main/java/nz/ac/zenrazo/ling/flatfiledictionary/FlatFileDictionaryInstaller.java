/*
 * Recovers lowercase table names, trims stored values, or creates the lexicon index table, and can
 * drop every lexicon table along with that index. install first renames the lowercase index table
 * back to its mixed-case name and, only when that rename succeeded, does the same for each
 * per-lexicon table listed in the index. It then trims every data column of each lexicon table,
 * and if any SQL in that check-and-trim step fails, it creates the index table instead. Progress
 * is published through iPercentComplete at 10, 40 and 100.
 */
package nz.ac.zenrazo.ling.flatfiledictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Installer for FlatFileDictionaryManager.
 *
 */
public class FlatFileDictionaryInstaller extends LayerManagerInstaller {
	/** Constructor */
	public FlatFileDictionaryInstaller(Labbcat labbcat) {
		super(labbcat,FlatFileDictionaryManager.ID, true);
	}
	
	@Override
	protected void install() throws Exception {
		iPercentComplete = 10;

        // ensure current (capitalized names)
        if (renameLowercaseTableIfExists(FlatFileDictionaryManager.ID+"_lexicon")) {
            // The per-lexicon table names come from the index, so they can only be recovered after
            // the index itself has been renamed, and only when it was.
            PreparedStatement sql = getConnection().prepareStatement(
                "SELECT lexicon_id, name"
                +" FROM "+FlatFileDictionaryManager.ID+"_lexicon"
                +" ORDER BY name");
            ResultSet rs = sql.executeQuery();
            while (rs.next()) {
                String sLexiconTable
                    = FlatFileDictionaryManager.ID
                    +"_lexicon_"+rs.getInt("lexicon_id");
                renameLowercaseTableIfExists(sLexiconTable);
            }
        }

        iPercentComplete = 40;
        
        try {
            setStatus("Checking for existing lexicon table...");
            // This query also tests whether the table exists: if it throws, the catch below
            // creates the index table.
            PreparedStatement sql = getConnection().prepareStatement(
                "SELECT lexicon_id, name"
                +" FROM "+FlatFileDictionaryManager.ID+"_lexicon");
            try {
                ResultSet rsCheck = sql.executeQuery();
                String sSqlQuote = getConnection().getMetaData().getIdentifierQuoteString();
                while (rsCheck.next()) {
                	// This statement is only prepared, never executed. Its metadata supplies the
                	// column list of the lexicon table.
                	PreparedStatement sqlOneWord = getConnection().prepareStatement(
                		"SELECT * FROM "+FlatFileDictionaryManager.ID+"_lexicon_"
                		+ rsCheck.getInt("lexicon_id")
                		+" LIMIT 1");
                	String sUpdate = "UPDATE "+FlatFileDictionaryManager.ID+"_lexicon_"
                		+ rsCheck.getInt("lexicon_id")+" ";
                	ResultSetMetaData meta = sqlOneWord.getMetaData();
                	int i = 1;
                	boolean bFirst = true;
                	// The loop builds one SET clause over all columns except serial and
                	// supplemental. For example, columns serial, word, pron and supplemental in
                	// lexicon 3 give "UPDATE FlatFileDictionary_lexicon_3 SET `word` =
                	// TRIM(`word`), `pron` = TRIM(`pron`)" when the quote string is a backtick.
                	for (int c = 1; c < meta.getColumnCount()+1; c++) {
                		if (meta.getColumnName(c).equals("serial") 
                			|| meta.getColumnName(c).equals("supplemental"))
                		{
                			continue;
                		}
                		if (bFirst) {
                			sUpdate += "SET ";
                			bFirst = false;
                		} else {
                			sUpdate += ", ";
                		}
                		String field = meta.getColumnName(c);
                		sUpdate += sSqlQuote+field+sSqlQuote+" = TRIM("+sSqlQuote+field+sSqlQuote+")";
                	}
                    sqlOneWord.close();
                	
                    setStatus("Ensuring values in "+rsCheck.getString("name")+" are trimmed...");
                    PreparedStatement sqlTrim = getConnection().prepareStatement(sUpdate);
                    sqlTrim.executeUpdate();
                    sqlTrim.close();
                }
                rsCheck.close();
            } catch (SQLException exception) {
                // table does not exist
                sql.close();
                
                setStatus("Creating lexicons table");
                // The new index gets an auto-increment lexicon_id, which is appended to
                // "FlatFileDictionary_lexicon_" to name each lexicon's own table.
                sql = getConnection().prepareStatement(
					"CREATE TABLE "+FlatFileDictionaryManager.ID+"_lexicon ("
					+" lexicon_id INTEGER UNSIGNED NOT NULL AUTO_INCREMENT"
					+" COMMENT 'ID which is appended to "+FlatFileDictionaryManager.ID
					+" to compute the lexicon table name',"
					+" name varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NULL COMMENT 'Identifying name for the lexicon',"
					+" PRIMARY KEY (lexicon_id)"
					+") ENGINE=MyISAM;");
				sql.executeUpdate();
            }

            sql.close();            
        } finally {
            // The connection is released whether the trim or the create path ran, and also when
            // either one throws.
            closeConnection();
        }

        iPercentComplete = 100;
    }
	
	/**
	 * Probes for the lowercase form of the name with a one-row SELECT and renames it to the given
	 * case if found. It returns true only when the rename succeeds. A failed rename is recorded
	 * through setLastException and gives false, and a failed probe counts as the table being
	 * absent.
	 */
	public boolean renameLowercaseTableIfExists(String mixedCaseTableName)
		throws SQLException
	{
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
                setLastException(exception);
            }
        } catch (SQLException exception) {
            // table does not exist
        } finally {
            // At this point sql may be either the probe or the rename statement, and it may
            // already be closed, so errors on close are ignored.
            try { sql.close(); } catch (Throwable x) {}
        }
        return false;
    }

    /**
     * Each lexicon table is dropped first, because its name is derived from an id that is read
     * from the index table dropped last.
     */
    public void uninstall() throws Exception {
        PreparedStatement sql = getConnection().prepareStatement(
            "SELECT lexicon_id, name"
            +" FROM "+FlatFileDictionaryManager.ID+"_lexicon"
            +" ORDER BY name");
        ResultSet rs = sql.executeQuery();
        while (rs.next()) {
            String sName = rs.getString("name");
            String sLexiconTable
                = FlatFileDictionaryManager.ID
                +"_lexicon_"+rs.getInt("lexicon_id");
    	    PreparedStatement deleteLexicon = getConnection().prepareStatement(
    		    "DROP TABLE "+sLexiconTable);
	        deleteLexicon.executeUpdate();
	        deleteLexicon.close();
	        setStatus("Deleted lexicon: "+sName);
        }
        
	    PreparedStatement deleteLexicon = getConnection().prepareStatement(
		    "DROP TABLE "+FlatFileDictionaryManager.ID+"_lexicon");
        deleteLexicon.executeUpdate();
        deleteLexicon.close();
        setStatus("Deleted lexicons table");
    }    
}
