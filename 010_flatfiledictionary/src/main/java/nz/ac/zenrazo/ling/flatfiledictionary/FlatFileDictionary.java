package nz.ac.zenrazo.ling.flatfiledictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.DictionaryReadOnlyException;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * A dictionary implementation used to read tabular files (e.g. in CSV format).
 *
 */
public class FlatFileDictionary extends LayerDictionary {

	/**
	 * Lookups run on a single statement prepared in the constructor and reused for every word;
	 * each lookup resets its key parameter.
	 */
	private int iLayerId;

	private Integer iAuxiliary;

	private PreparedStatement sql;

	private int iLexiconId;

	private String sKeyField;

	private String sValueField;

	private String sQuote;

	private HashMap<String, String> map;

	private HashMap<String, String> reverseMap;

	/**
	 * Constructor.
	 * 
	 * @param labbcat The Labbcat instance to use.
	 * @param iLayerId The layer ID.
	 * @param iAuxiliary Auxiliary ID.
	 * @throws Exception 
	 */
	public FlatFileDictionary(
		Labbcat labbcat, int iLayerId, Integer iAuxiliary)
		throws Exception
	{
		super(labbcat);
		this.iLayerId = iLayerId;
		this.iAuxiliary = iAuxiliary;
		
		Properties settings = loadSettings(iLayerId, iAuxiliary);
		// LexiconId picks the table FlatFileDictionary_lexicon_<id>. A missing or non-numeric
		// setting throws here, and getLayerDictionary turns that into null.
		this.iLexiconId = Integer.parseInt(settings.getProperty("LexiconId"));
		
        sKeyField = settings.getProperty("KeyField");
        sValueField = settings.getProperty("ValueField");
        // The quote string is fetched before any SQL is built, because quoteIdentifier depends on
        // it.
        sQuote = getConnection().getMetaData().getIdentifierQuoteString();
    	String sSql = "SELECT DISTINCT "+quoteIdentifier(sValueField)
    		+", supplemental"
    		+" FROM "+FlatFileDictionaryManager.ID+"_lexicon_"+iLexiconId
            +" WHERE "+quoteIdentifier(sKeyField)+" = BINARY ?"
            +" ORDER BY "+quoteIdentifier(sValueField);
        sql = getConnection().prepareStatement(sSql);
    }
	
	/**
	 * Constructor.
	 * 
	 * @param labbcat
	 * @param name The name of the mapping dictionary, in the form: "lexicon: keyfield → valuefield"
	 */
	public FlatFileDictionary(Labbcat labbcat, String name)
		throws Exception
	{
		super(labbcat);
		    
		// the name has 3 parts:
		//  - the name of the lexicon
		//  - a colon
		//  - the key field, followed by an arrow (→), followed by the value field
		String lexiconName = name.substring(0, name.lastIndexOf(':'));
		PreparedStatement sqlLexicon = getConnection().prepareStatement(
			"SELECT lexicon_id FROM FlatFileDictionary_lexicon WHERE name = ?");
		sqlLexicon.setString(1, lexiconName);
		ResultSet rsLexicon = sqlLexicon.executeQuery();
		try {
			rsLexicon.next();
			iLexiconId = rsLexicon.getInt("lexicon_id");

			// split the rest of the name into the key and value field
			String[] fields = name.substring(lexiconName.length()+1) // skip the colon
				.trim().split("\u2192"); // split on the arrow character
			sKeyField = fields[0].trim();
			sValueField = fields[1].trim();
			sQuote = getConnection().getMetaData().getIdentifierQuoteString();
	    	String sSql = "SELECT DISTINCT "+quoteIdentifier(sValueField)
	    		+", supplemental"
	    		+" FROM "+FlatFileDictionaryManager.ID+"_lexicon_"+iLexiconId
	            +" WHERE "+quoteIdentifier(sKeyField)+" = BINARY ?"
	            +" ORDER BY "+quoteIdentifier(sValueField);
	        sql = getConnection().prepareStatement(sSql);
		} finally {
			rsLexicon.close();
			sqlLexicon.close();
		}
	}
	
    /**
     * Rows written here carry supplemental = 1, which is what remove and the editable listings
     * filter on. The key is stored lower-cased.
     */
    public String add(String sWord, String sEntry)
		throws DictionaryReadOnlyException, Exception
	{
        PreparedStatement sql = getConnection().prepareStatement(
    		"INSERT INTO "+FlatFileDictionaryManager.ID+"_lexicon_"+iLexiconId
    		+" ("+quoteIdentifier(sKeyField)
    		+", "+quoteIdentifier(sValueField)+", supplemental)"
            +" VALUES "
            +"(?,?,1)");
        sql.setString(1, sWord.toLowerCase());
        sql.setString(2, sEntry);
        
		sql.executeUpdate();
		sql.close();
		return null;
	}

    /**
     * Returns a list of dictionary entries for the given word.
     * @param sWord The word to look up.
     * @param bSupplementalOnly Whether to include only supplemental entries.
     * @return Dictionary entries for the word, or null if there are none.
     */
    protected Vector<String> lookupEntries(final String sWord, boolean bSupplementalOnly)
		throws Exception
    {
        // don't have a local copy of the dictionary, so look it up in the DB
        Vector<String> vQueryResults = new Vector<String>();

        sql.setString(1, sWord);
        ResultSet rs = sql.executeQuery();
        while (rs.next()) {
            // The supplemental filter is applied here rather than in SQL because the shared
            // statement also serves full lookups.
            if (bSupplementalOnly && rs.getInt("supplemental") == 0) {
                continue;
            }
            String sResult = rs.getString(sValueField);
            // Null and empty values are dropped, so a key whose values are all blank counts as
            // having no entries.
            if (sResult != null && sResult.length() > 0) vQueryResults.add(sResult);
        }
        rs.close();
        if (vQueryResults.size() == 0) return null;
        return vQueryResults;
	}
    
    /**
     * Returns a list of dictionary entries for the given word, including any that
     * may have been defined via the <em>add</em> method.
     * @param sWord The word to look up.
     * @return Dictionary entries for the word, or null if there are none.
     */
    public Vector<String> lookupAllEntries(final String sWord)
        throws Exception
    {
        return lookupEntries(sWord, false);
    }    
    
	public String aggregateValues(String operation)
		throws Exception
	{
		// The operation is spliced into the SQL as a function name, so it must pass the
		// word-character check first.
		checkAggregateOperation(operation);
		// For example, operation "MAX" builds SELECT MAX(<quoted value field>) FROM the lexicon
		// table.
		String sSql = "SELECT "+operation+"("+quoteIdentifier(sValueField)+")"
			+" FROM "+FlatFileDictionaryManager.ID+"_lexicon_"+iLexiconId;
		PreparedStatement sqlAggregate = getConnection().prepareStatement(sSql);
		ResultSet rsAggregate = sqlAggregate.executeQuery();		
		try {
			rsAggregate.next();
			return rsAggregate.getString(1);
		} finally {
			rsAggregate.close();
			sqlAggregate.close();
		}
	}
	
	public String aggregateWords(String operation)
		throws Exception
	{
		checkAggregateOperation(operation);
		String sSql = "SELECT "+operation+"("+quoteIdentifier(sKeyField)+")"
			+" FROM "+FlatFileDictionaryManager.ID+"_lexicon_"+iLexiconId;
		PreparedStatement sqlAggregate = getConnection().prepareStatement(sSql);
		ResultSet rsAggregate = sqlAggregate.executeQuery();		
		try {
			rsAggregate.next();
			return rsAggregate.getString(1);
		} finally {
			rsAggregate.close();
			sqlAggregate.close();
		}
	}

	public boolean isReadOnly() { return false; }

	/**
	 * Only rows added through add can be deleted. Rows loaded from the file are never removed.
	 */
	public String remove(String sWord)
		throws DictionaryReadOnlyException, Exception
	{
		PreparedStatement sql = getConnection().prepareStatement(
    		"DELETE FROM "+FlatFileDictionaryManager.ID+"_lexicon_"+iLexiconId
    		+" WHERE "+quoteIdentifier(sKeyField)+" = BINARY ? AND supplemental = 1");
		try {
			sql.setString(1, sWord);
			if (sql.executeUpdate() == 0) {
				// no supplemental entries, in which case assume it's a read-only dictionary
				throw new DictionaryReadOnlyException();
			}
		} finally {
			sql.close();
		}
		return null;
	}

	public String remove(String sWord, String sEntry)
		throws DictionaryReadOnlyException, Exception
	{
		PreparedStatement sql = getConnection().prepareStatement(
    		"DELETE FROM "+FlatFileDictionaryManager.ID+"_lexicon_"+iLexiconId
    		+" WHERE "+quoteIdentifier(sKeyField)+" = BINARY ? AND "+quoteIdentifier(sValueField)+" = BINARY ? AND supplemental = 1");
		try {
			sql.setString(1, sWord);
			sql.setString(2, sEntry);
			if (sql.executeUpdate() == 0) {
				// no supplemental entries, in which case assume it's a read-only dictionary
				throw new DictionaryReadOnlyException();
			}
		} finally {
			sql.close();
		}
		return null;
	}

	public int countEditableWords() throws DictionaryReadOnlyException, Exception {
		PreparedStatement sql = getConnection().prepareStatement(
			"SELECT COUNT(DISTINCT "+quoteIdentifier(sKeyField)+")"
    		+" FROM "+FlatFileDictionaryManager.ID+"_lexicon_"+iLexiconId
    		+" WHERE supplemental = 1");
		ResultSet rs = sql.executeQuery();
		try {
			// COUNT always returns one row. Any failure reading it is reported as 0 instead of an
			// exception.
			rs.next();
			return rs.getInt(1);
		} catch (Throwable x) {
			return 0;
		} finally {
			rs.close();
			sql.close();
		}
	}

	public int countAllWords() throws DictionaryReadOnlyException, Exception {
		PreparedStatement sql = getConnection().prepareStatement(
			"SELECT COUNT(DISTINCT "+quoteIdentifier(sKeyField)+")"
    		+" FROM "+FlatFileDictionaryManager.ID+"_lexicon_"+iLexiconId);
		ResultSet rs = sql.executeQuery();
		try {
			rs.next();
			return rs.getInt(1);
		} catch (Throwable x) {
			return 0;
		} finally {
			rs.close();
			sql.close();
		}
	}

	public Hashtable<String, Vector<String>> listEditableWords(int iStart, int iLength)
		throws DictionaryReadOnlyException, Exception {
		// isReadOnly always returns false, so this check never throws.
		if (isReadOnly()) throw new DictionaryReadOnlyException();
		Hashtable<String, Vector<String>> words = new Hashtable<String, Vector<String>>();

		PreparedStatement sql = getConnection().prepareStatement(
	  	"SELECT DISTINCT "
	  	+quoteIdentifier(sKeyField)
		+" FROM "+FlatFileDictionaryManager.ID+"_lexicon_"
			+iLexiconId
	  	+" WHERE supplemental = 1"
	  	+" ORDER BY "+quoteIdentifier(sKeyField)
	  	+((iLength > 0)?(" LIMIT "+iStart+", "+iLength):""));
	
		ResultSet rs = sql.executeQuery();
		try {
			while (rs.next()) {
				String sWord = rs.getString(sKeyField);
				// This runs one extra query per key. Keys whose entries are all blank are skipped,
				// so a page can hold fewer than iLength words.
				Vector<String> vEntries = lookupEntries(sWord, true);
				if (vEntries == null) continue;
				words.put(sWord,vEntries);
			}
		} finally {
			rs.close();
			sql.close();
		}
		
		return words;
	}
	
	public Hashtable<String, Vector<String>> listAllWords(int iStart, int iLength) throws DictionaryReadOnlyException, Exception {
		if (isReadOnly()) throw new DictionaryReadOnlyException();
		Hashtable<String, Vector<String>> words = new Hashtable<String, Vector<String>>();

		PreparedStatement sql = getConnection().prepareStatement(
	  	"SELECT DISTINCT "
	  	+quoteIdentifier(sKeyField)
		+" FROM "+FlatFileDictionaryManager.ID+"_lexicon_"
			+iLexiconId
	  	+" ORDER BY "+quoteIdentifier(sKeyField)
	  	+((iLength > 0)?(" LIMIT "+iStart+", "+iLength):""));
		
		ResultSet rs = sql.executeQuery();
		try {
			while (rs.next()) {
				String sWord = rs.getString(sKeyField);
				Vector<String> vEntries = lookupEntries(sWord, false);
				if (vEntries == null) continue;
				words.put(sWord,vEntries);
			}
		} finally {
			rs.close();
			sql.close();
		}
		
		return words;
	}

	public Vector<String> lookupEditableWord(String sWord) throws DictionaryReadOnlyException, Exception {
		return lookupEntries(sWord, true);
	}
	
    public String suggest(String sWord) throws OperationNotSupportedException, Exception {
    	return null;
    }

    /**
     * Quote characters inside the name are doubled so they cannot end the quoting early. For
     * example, with a backtick quote, a`b becomes `a``b`.
     */
    private String quoteIdentifier(String identifier) {
    	if (sQuote == null || sQuote.trim().length() == 0) {
    		return sQuote + identifier + sQuote;
    	}
    	return sQuote + identifier.replace(sQuote, sQuote + sQuote) + sQuote;
    }

    private static void checkAggregateOperation(String operation) {
    	// Only letters, digits and underscore are accepted. "MAX" passes, while "MAX(x)" or "COUNT
    	// DISTINCT" are rejected.
    	if (operation == null || !operation.matches("\\w+")) {
    		throw new IllegalArgumentException("Invalid aggregate operation: " + operation);
    	}
    }

}
