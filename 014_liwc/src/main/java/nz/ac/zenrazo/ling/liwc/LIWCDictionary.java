/*
 * Looks up, adds and removes word entries in one lexicon table, mapping one chosen column (the
 * key) to another (the value). Either constructor resolves the lexicon id and the two column
 * names, then prepares one lookup statement that every later lookup reuses. Rows with supplemental
 * = 1 are entries added through this class; edits, counts and listings touch only those rows,
 * while lookups can see every row. Edit and aggregate queries are built per call against the same
 * lexicon table.
 */
package nz.ac.zenrazo.ling.liwc;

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
 * LIWC dictionary access.
 */
public class LIWCDictionary extends LayerDictionary {
    /**
     * Constructor, using the lexicon and fields configured for the given layer.
     */
    public LIWCDictionary(Labbcat labbcat, int layerId, Integer auxiliary) throws Exception {
        super(labbcat);
        iLayerId = layerId;
        iAuxiliary = auxiliary;
        // The settings must supply LexiconId, KeyField and ValueField; a missing LexiconId makes
        // parseInt throw, so construction fails.
        Properties parameters = loadSettings(iLayerId, iAuxiliary);
        iLexiconId = Integer.parseInt(parameters.getProperty("LexiconId"));
        sKeyField = parameters.getProperty("KeyField");
        sValueField = parameters.getProperty("ValueField");
        // Column names are quoted with the driver's own quote string, which quoteIdentifier needs
        // before any SQL is built.
        sQuote = getConnection().getMetaData().getIdentifierQuoteString();
        // BINARY makes the key comparison exact and case-sensitive, so "The" does not match a
        // stored "the".
        String sSql = "SELECT DISTINCT "+quoteIdentifier(sValueField)+", supplemental FROM "
            +LIWCManager.ID+"_lexicon_"+iLexiconId
            +" WHERE "+quoteIdentifier(sKeyField)+" = BINARY ? ORDER BY "+quoteIdentifier(sValueField);
        // When the key column's name contains "regexp" or "Regexp", stored keys are patterns
        // instead of words; CONCAT anchors each with ^ and $, so a stored "happ.*" matches "happy"
        // but not "unhappy".
        if (sKeyField.matches(".*[rR]egexp.*")) {
            sSql = "SELECT DISTINCT "+quoteIdentifier(sValueField)+", supplemental FROM "
                +LIWCManager.ID+"_lexicon_"+iLexiconId
                +" WHERE ? REGEXP CONCAT('^', "+quoteIdentifier(sKeyField)+", '$')"
                +" ORDER BY "+quoteIdentifier(sValueField);
        } // regular expression
        System.err.println("SQL: "+sSql);
        sql = getConnection().prepareStatement(sSql);
    }
    
    /**
     * Constructor for a named dictionary, of the form "lexicon: key → value".
     */
    public LIWCDictionary(Labbcat labbcat, String name) throws Exception {
        super(labbcat);
        // The last colon splits the name, so colons inside a lexicon name stay part of it; a name
        // with no colon makes substring throw.
        String sLexiconName = name.substring(0, name.lastIndexOf(':'));
        PreparedStatement sqlLexicon = getConnection().prepareStatement(
            "SELECT lexicon_id FROM LIWC_lexicon WHERE name = ?");
        sqlLexicon.setString(1, sLexiconName);
        ResultSet rsLexicon = sqlLexicon.executeQuery();
        try {
            // If no lexicon has that name, next() returns false and getInt then throws, so
            // construction fails; finally still closes both resources.
            rsLexicon.next();
            iLexiconId = rsLexicon.getInt("lexicon_id");
            // For "Base: Word → Category" the remainder " Word → Category" splits on the arrow
            // into "Word" and "Category" after trimming.
            String[] sFields = name.substring(sLexiconName.length()+1).trim().split("→");
            sKeyField = sFields[0].trim();
            sValueField = sFields[1].trim();
            sQuote = getConnection().getMetaData().getIdentifierQuoteString();
            String sSql = "SELECT DISTINCT "+quoteIdentifier(sValueField)+", supplemental FROM "+LIWCManager.ID+"_lexicon_"+iLexiconId
                +" WHERE "+quoteIdentifier(sKeyField)+" = BINARY ? ORDER BY "+quoteIdentifier(sValueField);
            if (sKeyField.matches(".*[rR]egexp.*")) {
                sSql = "SELECT DISTINCT "+quoteIdentifier(sValueField)+", supplemental FROM "+LIWCManager.ID+"_lexicon_"+iLexiconId
                    +" WHERE ? REGEXP CONCAT('^', "+quoteIdentifier(sKeyField)+", '$')"
                    +" ORDER BY "+quoteIdentifier(sValueField);
            } // regular expression
            sql = getConnection().prepareStatement(sSql);
        } finally {
            rsLexicon.close();
            sqlLexicon.close();
        }
    }
    
    private int iLayerId;
    private Integer iAuxiliary;
    /**
     * Shared by all lookups, so each lookupEntries call overwrites its one parameter before
     * executing.
     */
    private PreparedStatement sql;
    private int iLexiconId;
    private String sKeyField, sValueField, sQuote;
    private HashMap<String,String> map, reverseMap;

    /**
     * Embedded quote characters are doubled, so with a backtick quote the column a`b becomes
     * `a``b`.
     */
    private String quoteIdentifier(String identifier) {
        return sQuote + identifier.replace(sQuote, sQuote + sQuote) + sQuote;
    }

    /**
     * Accepts only a bare function name of letters and underscores, such as MAX or COUNT;
     * "COUNT(*)" or "MAX(x)" throws IllegalArgumentException.
     */
    private static String aggregateFunction(String operation) {
        if (operation == null || !operation.matches("[A-Za-z_]+")) {
            throw new IllegalArgumentException("Invalid aggregate function: " + operation);
        }
        return operation;
    }

    /**
     * The key is stored lowercased and the row is flagged supplemental = 1, which makes it visible
     * to the remove, count and list methods. Returns null.
     */
    public String add(String sWord, String sEntry) throws DictionaryReadOnlyException, Exception {
        PreparedStatement sql = getConnection().prepareStatement(
            "INSERT INTO "+LIWCManager.ID+"_lexicon_"+iLexiconId
            +" ("+quoteIdentifier(sKeyField)+", "+quoteIdentifier(sValueField)+", supplemental)"
            +" VALUES (?,?,1)");
        sql.setString(1, sWord.toLowerCase()); // TODO handle case within lexicons
        sql.setString(2, sEntry);
        sql.executeUpdate();
        sql.close();
        return null;
    } // end of add()
    
    /**
     * DISTINCT covers both value and supplemental, so a value present as both a base and an added
     * row comes back twice when bSupplementalOnly is false. Null and empty values are dropped, and
     * no results gives null rather than an empty vector.
     */
    protected Vector<String> lookupEntries(String sWord, boolean bSupplementalOnly) throws Exception {
        Vector<String> vQueryResults = new Vector<String>();
        sql.setString(1, sWord);
        ResultSet rs = sql.executeQuery();
        while (rs.next()) {
            if (bSupplementalOnly && rs.getInt("supplemental") == 0) continue;
            String sResult = rs.getString(sValueField);
            if (sResult != null && sResult.length() > 0) vQueryResults.add(sResult);
        } // next entry
        rs.close();
        if (vQueryResults.size() == 0) return null;
        return vQueryResults;
    } // end of lookupEntries()
    
    public Vector<String> lookupAllEntries(String sWord) throws Exception {
        return lookupEntries(sWord, false);
    } // end of lookupAllEntries()
    
    @Override
    public String aggregateValues(String operation) throws Exception {
        // For "MAX" on lexicon 3 this runs SELECT MAX(value column) FROM LIWC_lexicon_3 and
        // returns the single result as a string; on an empty table MAX yields SQL NULL, so null is
        // returned.
        String sSql = "SELECT "+aggregateFunction(operation)+"("+quoteIdentifier(sValueField)+") FROM "+LIWCManager.ID+"_lexicon_"+iLexiconId;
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
    
    public String aggregateWords(String operation) throws Exception {
        String sSql = "SELECT "
            +aggregateFunction(operation)+"("+quoteIdentifier(sKeyField)+")"
            +" FROM "+LIWCManager.ID+"_lexicon_"+iLexiconId;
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
    
    public boolean isReadOnly() {
        return false;
    }
    
    /**
     * Deletes every added row for the word but never a base row. When nothing is deleted, for
     * example for a word found only in the base lexicon, DictionaryReadOnlyException is thrown.
     */
    public String remove(String sWord) throws DictionaryReadOnlyException, Exception {
        PreparedStatement sql = getConnection().prepareStatement(
            "DELETE FROM "+LIWCManager.ID+"_lexicon_"+iLexiconId
            +" WHERE "+quoteIdentifier(sKeyField)+" = BINARY ? AND supplemental = 1");
        try {
            sql.setString(1, sWord);
            if (sql.executeUpdate() == 0) throw new DictionaryReadOnlyException();
        } finally {
            sql.close();
        }
        return null;
    }
    
    /**
     * Deletes only the added rows matching both key and value exactly; zero deletions are reported
     * as DictionaryReadOnlyException.
     */
    public String remove(String sWord, String sEntry)
        throws DictionaryReadOnlyException, Exception
    {
        PreparedStatement sql = getConnection().prepareStatement(
            "DELETE FROM "+LIWCManager.ID+"_lexicon_"+iLexiconId
            +" WHERE "+quoteIdentifier(sKeyField)+" = BINARY ? AND "+quoteIdentifier(sValueField)+" = BINARY ?"
            +" AND supplemental = 1");
        try {
            sql.setString(1, sWord);
            sql.setString(2, sEntry);
            if (sql.executeUpdate() == 0) throw new DictionaryReadOnlyException();
        } finally {
            sql.close();
        }
        return null;
    }
    
    /**
     * Counts distinct keys among added rows; any failure while reading the result gives 0 instead
     * of an exception.
     */
    public int countEditableWords() throws DictionaryReadOnlyException, Exception {
        PreparedStatement sql = getConnection().prepareStatement(
            "SELECT COUNT(DISTINCT "+quoteIdentifier(sKeyField)+") FROM "+LIWCManager.ID+"_lexicon_"+iLexiconId
            +" WHERE supplemental = 1");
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
    
    public Hashtable<String,Vector<String>> listEditableWords(int iStart, int iLength)
        throws DictionaryReadOnlyException, Exception
    {
        // isReadOnly here always returns false, so this check never throws.
        if (isReadOnly()) throw new DictionaryReadOnlyException();
        Hashtable<String,Vector<String>> words = new Hashtable<String,Vector<String>>();
        PreparedStatement sql = getConnection().prepareStatement(
            "SELECT DISTINCT "+quoteIdentifier(sKeyField)+" FROM "+LIWCManager.ID+"_lexicon_"+iLexiconId
            +" WHERE supplemental = 1"
            +" ORDER BY "+quoteIdentifier(sKeyField)
            +(iLength > 0?" LIMIT "+iStart+", "+iLength:"")
            );
        ResultSet rs = sql.executeQuery();
        try {
            while (rs.next()) {
                String sWord = rs.getString(sKeyField);
                // Each key is looked up again through the shared statement, so in pattern mode the
                // stored pattern is matched as input text; keys yielding no added, non-empty
                // values are left out. The Hashtable does not keep the ORDER BY order.
                Vector<String> vEntries = lookupEntries(sWord, true);
                if (vEntries == null) continue;
                words.put(sWord, vEntries);			
            }
        } finally {
            rs.close();
            sql.close();
        }
        return words;
    }
    
    public Vector<String> lookupEditableWord(String sWord)
        throws DictionaryReadOnlyException, Exception
    {
        return lookupEntries(sWord, true);
    }
    
    /**
     * No suggestions are offered; always returns null.
     */
    public String suggest(String sWord) throws OperationNotSupportedException, Exception {
        return null;
    }
}
