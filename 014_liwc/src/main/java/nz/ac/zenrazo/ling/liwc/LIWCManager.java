/*
 * Describes the LIWC layer type and hands out its installer, data generator and dictionaries.
 * Dictionary names are built from each lexicon's columns in the form "lexicon: key → value", which
 * is the form the named-dictionary constructor parses back. The dictionary-building methods return
 * null when an exception occurs, so callers get null instead of an exception.
 */
package nz.ac.zenrazo.ling.liwc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashSet;
import java.util.Set;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * LIWC layer manager.  Provides dictionary access using LIWC.
 *
 * @see LIWCDictionary
 * @see LIWCInstaller
 */
public class LIWCManager extends LayerManager {
    /**
     * Also the prefix of the lexicon table names, as in LIWC_lexicon_3.
     */
    public static final String ID = "LIWC";
    public LIWCManager() {
        setId(ID);
        setVersion("0.62");
        setName("LIWC");
        setDescription("Linguistic Inquiry and Word Count");
        setLayerScopes("W");
        setLowestLabbcatVersion("20180129.1706");
    } // end of LIWCManager()

    public LayerManagerInstaller getInstaller(Labbcat labbcat)
    {
        return new LIWCInstaller(labbcat);
    }
    
    public LayerDataGenerator getLayerDataGenerator(Labbcat labbcat)
    {
        return new LIWCDataGenerator(labbcat);
    }

    /**
     * Any failure in the constructor, such as missing layer settings, yields null.
     */
    public LayerDictionary getLayerDictionary(Labbcat labbcat, int iLayerId, Integer iAuxiliary)
    {
        try {
            return new LIWCDictionary(labbcat, iLayerId, iAuxiliary);
        } catch (Exception x) {
            return null;
        }
    }

    public Set<String> getDictionaryNames(Labbcat labbcat)
    {
        try {
            LinkedHashSet<String> dictionaries = new LinkedHashSet<String>();
            PreparedStatement sqlLexicons = labbcat.getConnection().prepareStatement(
                "SELECT lexicon_id, name FROM LIWC_lexicon ORDER BY name");
            ResultSet rsLexicon = sqlLexicons.executeQuery();
            while (rsLexicon.next()) {
                String lexiconName = rsLexicon.getString("name");
                int lexiconId = rsLexicon.getInt("lexicon_id");
                
                // get all a lexicon's fields
                LinkedHashSet<String> fields = new LinkedHashSet<String>();
                PreparedStatement sqlFirstWord = labbcat.getConnection().prepareStatement(
                    "SELECT * FROM LIWC_lexicon_"+lexiconId+" LIMIT 1");
                // Column names come from the prepared statement's metadata without executing the
                // query, so an empty lexicon table still lists its columns.
                ResultSetMetaData meta = sqlFirstWord.getMetaData();
                int i = 1;
                for (int c = 1; c < meta.getColumnCount()+1; c++) {
                    
                    // The serial and supplemental columns are bookkeeping and never used as key or
                    // value.
                    if (meta.getColumnName(c).equals("serial")
                        || meta.getColumnName(c).equals("supplemental"))                    
                        continue;
                    
                    fields.add(meta.getColumnName(c));
                } // next field
                sqlFirstWord.close();
                
                // for each pair of fields...
                for (String key: fields) {
                    for (String value: fields) {
                        if (key.equals(value)) continue; // skip same
                        dictionaries.add(lexiconName+": "+key+" → "+value);
                    } // next value field
                } // next key field
            } // next lexicon
            rsLexicon.close();
            sqlLexicons.close();
            
            return dictionaries;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The name must follow the "lexicon: key → value" form produced by getDictionaryNames; an
     * unknown lexicon or malformed name yields null.
     */
    public LayerDictionary getNamedDictionary(Labbcat labbcat, String name)
    {
        try {
            return new LIWCDictionary(labbcat, name);
        } catch (Exception x) {
            return null;
        }
    }
    
} // end of class LIWCManager
