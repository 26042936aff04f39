/*
 * Declares the flat-file dictionary manager's identity and version, and hands out its installer,
 * data generator and dictionaries. getDictionaryNames lists one name for every ordered pair of
 * distinct data columns in each lexicon, in the form "lexicon: key → value". getNamedDictionary
 * passes that string to the FlatFileDictionary constructor, which splits it at the last colon and
 * at the arrow. Each lookup method returns null instead of throwing when construction or a query
 * fails.
 */
package nz.ac.zenrazo.ling.flatfiledictionary;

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
 * LayerManager for looking up flat-files (e.g. CSV files) as dictionaries.
 * 
 */
public class FlatFileDictionaryManager extends LayerManager {

	/** Identifier for this manager */
	public static final String ID = "FlatFileDictionary";
    
	/**
     * Constructor.
     */
    public FlatFileDictionaryManager() {
		setId(ID);
		setVersion("2.10");
		setName("Flat-File Dictionary");
		setDescription("Looks up lexicons derived from a flat file (e.g. in CSV format)");
		setLayerScope('W');

        setLowestLabbcatVersion("20171023.1430");
	}

	/**
	 * Gets the LayerManagerInstaller for this manager.
	 * @param labbcat The Labbcat instance to use.
	 * @return The installer.
	 */
	public LayerManagerInstaller getInstaller(Labbcat labbcat) {
		return new FlatFileDictionaryInstaller(labbcat);
	}

	/**
	 * Gets the LayerDataGenerator for this manager.
	 * @param labbcat The Labbcat instance to use.
	 * @return The generator.
	 */
	public LayerDataGenerator getLayerDataGenerator(Labbcat labbcat) {
		return new FlatFileDictionaryDataGenerator(labbcat);
	}

	@Override
	public LayerDictionary getLayerDictionary(Labbcat labbcat, int iLayerId, Integer iAuxiliary) {
		try {
			// Any failure while loading the layer settings or preparing the lookup query yields
			// null rather than an exception.
			return new FlatFileDictionary(labbcat, iLayerId, iAuxiliary);
		} catch (Exception exception) {
			return null;
		}
	}
	
	@Override
	public Set<String> getDictionaryNames(Labbcat labbcat) {
		try {
		    LinkedHashSet<String> dictionaries = new LinkedHashSet<String>();
		    
		    // Lexicons are ordered by name, and the LinkedHashSet keeps that order in the returned
		    // names.
		    PreparedStatement sqlLexicons = labbcat.getConnection().prepareStatement("SELECT lexicon_id, name FROM FlatFileDictionary_lexicon ORDER BY name");
		    ResultSet rsLexicon = sqlLexicons.executeQuery();
		    while (rsLexicon.next()) {
		    	String lexiconName = rsLexicon.getString("name");
		    	int lexiconId = rsLexicon.getInt("lexicon_id");
		    	
			    LinkedHashSet<String> fields = new LinkedHashSet<String>();
		    	// report combinations of fields in two directions
		    	PreparedStatement sqlFirstWord = labbcat.getConnection().prepareStatement(
		    		"SELECT * FROM "+FlatFileDictionaryManager.ID+"_lexicon_"+lexiconId+" LIMIT 1");
				// Column names are read from the prepared statement's metadata, and serial and
				// supplemental are excluded because they are not lookup fields.
				ResultSetMetaData meta = sqlFirstWord.getMetaData();
				int i = 1;
				for (int c = 1; c < meta.getColumnCount()+1; c++) {
					if (meta.getColumnName(c).equals("serial") 
						|| meta.getColumnName(c).equals("supplemental"))
					{
						continue;
					}
					fields.add(meta.getColumnName(c));
				}
				sqlFirstWord.close();
				// Both directions are listed and self-pairs are skipped. For example, fields word,
				// pron and freq give 3×2 = 6 names, such as "lex: word → pron" and "lex: pron →
				// word".
				for (String key : fields) {
					for (String value : fields) {
						if (!key.equals(value)) {
							dictionaries.add(lexiconName+": "+key+" \u2192 "+value);
						}
					}
				}
		    }
		    rsLexicon.close();
		    sqlLexicons.close();
			// An empty result, like any exception along the way, is returned as null rather than
			// as an empty set.
			if (dictionaries.size() > 0) {
				return dictionaries;
			}
		} catch (Exception exception) {
		}		
		return null;
	}
	
	@Override
	public LayerDictionary getNamedDictionary(Labbcat labbcat, String name) {
		try {
			// A name that cannot be parsed or that matches no lexicon makes the constructor throw,
			// which is returned here as null.
			return new FlatFileDictionary(labbcat, name);
		} catch (Exception exception) {
			return null;
		}
	}

}
