/*
 * Rebuilds a pronunciation layer from a source word layer: each distinct non-empty source label is
 * looked up in a CmuDictionary, and one row per pronunciation is inserted, copying the source
 * word's anchors, turn position and word id. The entry points cover different scopes: the whole
 * layer, one transcript (ag_id), one word annotation, every instance of one spelling, and a set of
 * utterances. Each of them loads the layer settings (FirstOnly, Language, LayerId, Field), deletes
 * the existing rows in that scope and then inserts again. The SQL-driven scopes share one language
 * filter built from joins and a REGEXP clause; the single-word path checks the language in Java.
 * When the dictionary has no entry and Field is pron_disc, most paths fall back to
 * hesitationToDISC.
 */
package nz.ac.zenrazo.ling.cmu.dict;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.IUtterance;
import nz.ac.zenrazo.ling.layermanager.IUtteranceCollection;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * Generator driven by the inherited LayerDataGenerator machinery: it reports progress through
 * setStatus and the inherited iPercentComplete field, and polls isCancelling to stop early.
 */
public class CmuDictDataGenerator extends LayerDataGenerator
{
	public CmuDictDataGenerator(Labbcat labbcat)
	{
		super(labbcat);
	}
   
	/**
	 * Whole-layer rebuild. It deletes old rows, counts distinct source labels for progress and
	 * lists them alphabetically. For each label it runs one INSERT ... SELECT that labels every
	 * matching source row at once, so the number of statements depends on the number of distinct
	 * spellings, not the number of word tokens.
	 */
	public void generateLayer(
		int iLayerId, Integer iAuxiliary)
		throws LayerNotConfiguredException, OperationNotSupportedException, Exception
	{
		Properties settings = loadSettings(iLayerId, iAuxiliary);
		// Only the exact string "true" enables FirstOnly; an absent or differently spelt value
		// means all pronunciations are inserted.
		boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
		String sLanguage = settings.getProperty("Language");
		// A missing Language setting defaults to the pattern "en.*", but a Language set to the
		// empty string is kept and, below, turns the language filter off entirely.
		if (sLanguage == null) sLanguage = "en.*";

		// Integer.parseInt throws NumberFormatException when LayerId is absent or not numeric, so
		// a misconfigured layer fails before anything is deleted.
		int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
		String sField = settings.getProperty("Field");
		
		// sField is handed to the dictionary and is also tested later: only the value "pron_disc"
		// enables the hesitation fallback.
		CmuDictionary dictionary = new CmuDictionary(getLabbcat(), sField);
		
		// join with transcript_word, anchor and language layers if necessary
		String sLanguageJoin =
			" INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
			+" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
			+" LEFT OUTER JOIN annotation_transcript ag_lang"
			+" ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
			+" LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)
			+" meta_lang INNER JOIN anchor meta_start_lang"
			+" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
			+" INNER JOIN anchor meta_end_lang"
			+" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
			+" ON meta_lang.ag_id = tws.ag_id"
			+" AND meta_start_lang.offset <= source_start.offset"
			+" AND meta_end_lang.offset > source_start.offset"
			+" LEFT OUTER JOIN transcript"
			+" ON transcript.ag_id = tws.ag_id"
			+" LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name"
			;
		// The join above gives each source word its start anchor, a span row from layer table 20
		// in the same graph whose offsets contain that start, the graph's 'language' attribute and
		// its corpus. COALESCE then picks the span label, else a non-empty transcript label (IF
		// turns '' into NULL), else corpus_language. That value is tested against the single ?
		// with REGEXP; for example, a word with no span, an empty transcript label and corpus
		// language "en" tests "en" against the pattern.
		String sLanguageClause =
			" AND COALESCE(meta_lang.label,"
			+" IF(ag_lang.label<>'',ag_lang.label,NULL),"
			+" corpus_language)"
			+" REGEXP ?";

		// Blanking both fragments removes the language placeholder from every query, which is why
		// each language setString below is guarded by length() > 0 and why the later parameter
		// indexes differ between the two cases.
		if (sLanguage.length() == 0)
		{
			sLanguageJoin = "";
			sLanguageClause = "";
		}

		setStatus("Delete existing layer data");
		// Without a filter the whole layer is cleared; with one, only labelled rows whose word
		// resolves to a matching language are deleted, so rows belonging to other languages
		// survive the rebuild.
		if (sLanguage.length() == 0)
			getLabbcat().clearLayer(iLayerId);
		else
		{		
			PreparedStatement sqlDelete =
				getConnection().prepareStatement(
					"DELETE tws.* FROM "+getLabbcat().getLayerTableName(iLayerId)+" tws"
					+sLanguageJoin
					+" WHERE COALESCE(tws.label,'') <> ''"
					+sLanguageClause);
			// The language pattern is the delete's only placeholder, because no ag_id restriction
			// applies at layer scope.
			sqlDelete.setString(1, sLanguage);
			sqlDelete.executeUpdate();
            sqlDelete.close();
		}

		// fetch a list of words in transcripts
		
		PreparedStatement sqlDistinctWords =
			getConnection().prepareStatement(
				"SELECT COUNT(DISTINCT tws.label) AS wordCount FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
				    +sLanguageJoin
					+" WHERE tws.label IS NOT NULL AND tws.label <> ''"
					+sLanguageClause
					+" ORDER BY tws.label");
		if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);
		// COUNT always yields exactly one row, so the unchecked next() below is enough; the count
		// only feeds the percentage and the final status text.
		ResultSet rsWords = sqlDistinctWords.executeQuery();

		int iWordCount = 0;
		rsWords.next();
		iWordCount = rsWords.getInt("wordCount");
		rsWords.close();
		sqlDistinctWords.close();
		
		// Lists each distinct spelling once; every row of this result becomes one dictionary
		// lookup.
		sqlDistinctWords =
			getConnection().prepareStatement(
				"SELECT DISTINCT tws.label FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
					+sLanguageJoin
					+" WHERE tws.label IS NOT NULL AND tws.label <> ''"
					+sLanguageClause
					+" ORDER BY tws.label");
		if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);
		rsWords = sqlDistinctWords.executeQuery();

		// Placeholders: 1 is the pronunciation label, 2 is its ordinal, 3 is the spelling to
		// match, and 4 is the language (present only when filtering). parent_id is set to the
		// source row's word_annotation_id, so each new row hangs off the same word as its source.
		PreparedStatement insertWord =
			getConnection().prepareStatement(
				"INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
				+" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
				+" SELECT tws.ag_id, ?, "+50
				+", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id, tws.word_annotation_id, ?"
				+" FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
				    +sLanguageJoin
					+" WHERE tws.label = ?"
					+sLanguageClause
					+" ORDER BY tws.ag_id, tws.turn_annotation_id");
		// The language parameter is the same for every insert, so it is bound once; parameters 1–3
		// are rebound on each execution.
		if (sLanguage.length() > 0) insertWord.setString(4, sLanguage);

		int iWord = 0;
		// Cancellation is checked per word here and per pronunciation inside, so a cancel stops
		// after the current insert, leaving earlier words already written.
		while (rsWords.next() && !isCancelling())
		{
			if (!isCancelling())
			{
				String sOrthography = rsWords.getString("label");

				// A null result means the spelling has no dictionary entry, and control moves to
				// the hesitation branch.
				Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);

				if (vPronunciations != null)
				{
					// Ordinals restart at 1 for every spelling and follow the dictionary's order.
					// For example, a spelling with two entries gives every instance one row with
					// ordinal 1 and one with ordinal 2.
					int iOrdinal = 1;
					for (String sPronunciation : vPronunciations)
					{
						if (isCancelling()) break;

						setStatus("Adding '"+sPronunciation+"' for all instances of '"+sOrthography+"'");
					
						insertWord.setString(1, sPronunciation);
						insertWord.setInt(2, iOrdinal++);
						insertWord.setString(3, sOrthography);
						insertWord.executeUpdate();

						// With FirstOnly, only the ordinal-1 pronunciation is inserted.
						if (bFirstOnly) break;
					}
				} else if (sField.equals("pron_disc")) { // check for hesitations
					// Hesitation labels such as "um~" are not dictionary words; when
					// hesitationToDISC recognises one, it is inserted with ordinal 1 for every
					// instance of that spelling.
					String sPronunciation = hesitationToDISC(sOrthography);
					if (sPronunciation != null) {
						insertWord.setString(1, sPronunciation);
						insertWord.setInt(2, 1);
						insertWord.setString(3, sOrthography);
						insertWord.executeUpdate();
					} 
				}
				iWord++;
				// Integer arithmetic: after word 3 of 8 this gives 3*100/8 = 37.
				iPercentComplete = iWord * 100 / iWordCount;
			}
		}
		rsWords.close();
	    sqlDistinctWords.close();
		insertWord.close();
		
		// The completion message appears only when the run was not cancelled; the connection is
		// closed either way when the method returns normally.
		if (!isCancelling())
		{
			setStatus("Layer complete, "+iWordCount+" distinct word"+(iWordCount == 1?"":"s"));
		}
		closeConnection();
	}

	/**
	 * Same pipeline as generateLayer, limited to one annotation graph (iAgId). Here deletion
	 * always goes through the SQL DELETE, even when no language filter applies.
	 */
	public void generateTranscript(
		int iLayerId, Integer iAuxiliary, int iAgId)
		throws LayerNotConfiguredException, OperationNotSupportedException, Exception
	{
		Properties settings = loadSettings(iLayerId, iAuxiliary);
		boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
		String sLanguage = settings.getProperty("Language");
		if (sLanguage == null) sLanguage = "en.*";
		int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
		String sField = settings.getProperty("Field");
		
		CmuDictionary dictionary = new CmuDictionary(getLabbcat(), sField);

		// join with transcript_word, anchor and language layers if necessary
		String sLanguageJoin =
			" INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
			+" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
			+" LEFT OUTER JOIN annotation_transcript ag_lang"
			+" ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
			+" LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)
			+" meta_lang INNER JOIN anchor meta_start_lang"
			+" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
			+" INNER JOIN anchor meta_end_lang"
			+" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
			+" ON meta_lang.ag_id = tws.ag_id"
			+" AND meta_start_lang.offset <= source_start.offset"
			+" AND meta_end_lang.offset > source_start.offset"
			+" LEFT OUTER JOIN transcript"
			+" ON transcript.ag_id = tws.ag_id"
			+" LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name"
			;
		String sLanguageClause =
			" AND COALESCE(meta_lang.label,"
			+" IF(ag_lang.label<>'',ag_lang.label,NULL),"
			+" corpus_language)"
			+" REGEXP ?";

		if (sLanguage.length() == 0)
		{
			sLanguageJoin = "";
			sLanguageClause = "";
		}

		setStatus("Delete existing layer data for annotation graph '"+iAgId+"'");
		PreparedStatement sqlDelete =
			getConnection().prepareStatement(
				"DELETE tws.* FROM "+getLabbcat().getLayerTableName(iLayerId)+" tws"
				+sLanguageJoin
				+" WHERE COALESCE(tws.label,'') <> '' AND tws.ag_id = ?"
				+sLanguageClause);
		// Parameter numbers follow the order of the ? marks in the text: in this DELETE the ag_id
		// test comes before the language clause, so ag_id is 1 and the language is 2.
		sqlDelete.setInt(1, iAgId);
		if (sLanguage.length() > 0) sqlDelete.setString(2, sLanguage);
		sqlDelete.executeUpdate();
        sqlDelete.close();

		// fetch a list of words in transcripts
		
		PreparedStatement sqlDistinctWords =
			getConnection().prepareStatement(
				"SELECT COUNT(DISTINCT tws.label) AS wordCount FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"+sLanguageJoin
					+" WHERE tws.label IS NOT NULL AND tws.label <> ''"
					+sLanguageClause
					+" AND tws.ag_id = ?");
		// In the count query the language clause comes before the ag_id test. So with a filter the
		// language is 1 and ag_id is 2; without one, ag_id takes index 1.
		int iParameter = 1;
		if (sLanguage.length() > 0) sqlDistinctWords.setString(iParameter++, sLanguage);
		sqlDistinctWords.setInt(iParameter, iAgId);
		ResultSet rsWords = sqlDistinctWords.executeQuery();

		int iWordCount = 0;
		rsWords.next();
		iWordCount = rsWords.getInt("wordCount");
		rsWords.close();
        sqlDistinctWords.close();

		setStatus("There are "+iWordCount+" distinct words in AG '"+iAgId+"'");
		
		sqlDistinctWords =
			getConnection().prepareStatement(
				"SELECT DISTINCT tws.label FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"+sLanguageJoin
				+" WHERE tws.label IS NOT NULL AND tws.label <> ''"
				+" AND tws.ag_id = ?"
				+sLanguageClause
				+" ORDER BY tws.label");
		// In the listing query the ag_id test comes first again, so ag_id is always 1 and the
		// language, when present, is 2.
		sqlDistinctWords.setInt(1, iAgId);
		if (sLanguage.length() > 0) sqlDistinctWords.setString(2, sLanguage);
		rsWords = sqlDistinctWords.executeQuery();

		// USE INDEX (IDX_LABEL) is a MySQL hint that steers the lookup through the label index.
		// Placeholders: 1 pronunciation, 2 ordinal, 3 spelling, 4 ag_id, 5 language.
		PreparedStatement insertWord =
			getConnection().prepareStatement(
				"INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
				+" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
				+" SELECT tws.ag_id, ?, "+50
					+", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id, tws.word_annotation_id, ?"
					+" FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws USE INDEX (IDX_LABEL)"+sLanguageJoin
					+" WHERE tws.label = ? AND tws.ag_id = ?"
					+sLanguageClause
					+" ORDER BY tws.ag_id, tws.turn_annotation_id");
		// ag_id and language stay fixed for the whole transcript, so they are bound once before
		// the loop.
		insertWord.setInt(4, iAgId);
		if (sLanguage.length() > 0) insertWord.setString(5, sLanguage);

		int iWord = 0;
		while (rsWords.next() && !isCancelling())
		{
			if (isCancelling()) break;

			String sOrthography = rsWords.getString("label");
			
			Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);
			if (vPronunciations != null)
			{
				int iOrdinal = 1;
				for (String sPronunciation : vPronunciations)
				{
					if (isCancelling()) break;

					setStatus("Adding '"+sPronunciation+"' for all instances of '"+sOrthography+"'");
					insertWord.setString(1, sPronunciation);
					insertWord.setInt(2, iOrdinal++);
					insertWord.setString(3, sOrthography);
					insertWord.executeUpdate();

					// if we're only adding the first...
					if (bFirstOnly) break;
				}
			} else if (sField.equals("pron_disc")) { // check for hesitations
					String sPronunciation = hesitationToDISC(sOrthography);
					if (sPronunciation != null) {
						insertWord.setString(1, sPronunciation);
						insertWord.setInt(2, 1);
						insertWord.setString(3, sOrthography);
						insertWord.executeUpdate();
					} 
			}
			
			iWord++;
			// Same integer percentage as in generateLayer, computed over the distinct words of
			// this transcript only.
			iPercentComplete = iWord * 100 / iWordCount;
		}
		rsWords.close();
		sqlDistinctWords.close();
		insertWord.close();
		
		if (!isCancelling())
		{
			setStatus("Transcript complete, "+iWordCount+" distinct word"+(iWordCount == 1?"":"s"));
		}
		closeConnection();
	}

	/**
	 * Single-word regeneration. The word's language comes from getWordLanguage and is tested with
	 * String.matches, which must match the whole string: "en-NZ" matches "en.*", while "fr" does
	 * not. A word whose language does not match keeps its old annotations, since the return
	 * happens before deleteWord.
	 */
	public void generateWord(
        int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
		throws LayerNotConfiguredException, OperationNotSupportedException, Exception
	{
		Properties settings = loadSettings(iLayerId, iAuxiliary);
		boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
		String sLanguage = settings.getProperty("Language");
		if (sLanguage == null) sLanguage = "en.*";
		int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
		String sField = settings.getProperty("Field");
		
		// check language
		String sWordLanguage = getWordLanguage(lWordAnnotationId);
		if (!sWordLanguage.matches(sLanguage))
		{
			// wrong language
			closeConnection();
			return;
		}

		CmuDictionary dictionary = new CmuDictionary(getLabbcat(), sField);		
        
		// Existing annotations on this layer for the word are removed first, so regenerating does
		// not pile up duplicate pronunciations.
		deleteWord(iLayerId,lWordAnnotationId);
		
		// The source layer can hold several labels for one word; each is looked up separately, and
		// all resulting pronunciations are attached to the same word.
		for (String sOrthography : getWordLabels(iSourceLayerId, lWordAnnotationId))
		{
			// look up the given word in the dictionary
			Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);
			if (vPronunciations != null)
			{
				// add the labels to the word layer
				for (String sPronunciation : vPronunciations)
				{
					if (isCancelling()) break;
					
					setStatus("Setting value of '"+sPronunciation+"' for orthography '"+sOrthography+"'");			    
					addWordAnnotation(iLayerId, lWordAnnotationId, sPronunciation);
					
					// if we're only adding the first...
					if (bFirstOnly) break;
				}
			} else if (sField.equals("pron_disc")) {
					// Same hesitation fallback as the set-based paths, restricted to the pron_disc
					// field.
					String sPronunciation = hesitationToDISC(sOrthography);
					if (sPronunciation != null) {
						addWordAnnotation(iLayerId, lWordAnnotationId, sPronunciation);
					} 
			}
		}
		closeConnection();
	}

	/**
	 * Regenerates every instance of one spelling. The dictionary is consulted once, since the
	 * spelling is fixed, and then each matching word's annotations on this layer are deleted and
	 * re-added one at a time through deleteWord and addWordAnnotation.
	 */
	public void generateWord(
        int iLayerId, Integer iAuxiliary, String sWordOrthography)
	throws LayerNotConfiguredException, OperationNotSupportedException, Exception
	{
		Properties settings = loadSettings(iLayerId, iAuxiliary);
		boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
		String sLanguage = settings.getProperty("Language");
		if (sLanguage == null) sLanguage = "en.*";
		int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
		String sField = settings.getProperty("Field");
		
		CmuDictionary dictionary = new CmuDictionary(getLabbcat(), sField);

		// join with transcript_word, anchor and language layers if necessary
		String sLanguageJoin =
			" INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
			+" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
			+" LEFT OUTER JOIN annotation_transcript ag_lang"
			+" ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
			+" LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)
			+" meta_lang INNER JOIN anchor meta_start_lang"
			+" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
			+" INNER JOIN anchor meta_end_lang"
			+" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
			+" ON meta_lang.ag_id = tws.ag_id"
			+" AND meta_start_lang.offset <= source_start.offset"
			+" AND meta_end_lang.offset > source_start.offset"
			+" LEFT OUTER JOIN transcript"
			+" ON transcript.ag_id = tws.ag_id"
			+" LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name"
			;
		String sLanguageClause =
			" AND COALESCE(meta_lang.label,"
			+" IF(ag_lang.label<>'',ag_lang.label,NULL),"
			+" corpus_language)"
			+" REGEXP ?";

		if (sLanguage.length() == 0)
		{
			sLanguageJoin = "";
			sLanguageClause = "";
		}

		// retrieve all annotations with the specified label
		long lInstanceCount = 0;
		// This count feeds the status line and the percentage; next() is checked, although COUNT
		// returns a row.
		PreparedStatement sqlInstanceCount =
			getConnection().prepareStatement(
				"SELECT COUNT(*) AS wordCount FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"+sLanguageJoin
					+" WHERE tws.label = ?"
					+sLanguageClause);
		sqlInstanceCount.setString(1, sWordOrthography);
		if (sLanguage.length() > 0) sqlInstanceCount.setString(2, sLanguage);
		ResultSet rs = sqlInstanceCount.executeQuery();
		if (rs.next())
		{
			lInstanceCount = rs.getLong("wordCount");
			setStatus("Updating "+lInstanceCount+" instance"+(lInstanceCount==1?"":"s")+" of the word '"+sWordOrthography+"'");
		}
		rs.close();
		sqlInstanceCount.close();
		
		PreparedStatement sqlInstances =
			getConnection().prepareStatement(
				"SELECT tws.word_annotation_id FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"+sLanguageJoin
					+" WHERE tws.label = ?"
					+sLanguageClause
					+" ORDER BY tws.word_annotation_id");
		// The spelling is placeholder 1 and the language, when filtering, is 2, because the clause
		// follows the label test.
		sqlInstances.setString(1, sWordOrthography);
		if (sLanguage.length() > 0) sqlInstances.setString(2, sLanguage);
		
		Vector<String> vPronunciations = dictionary.lookupAllEntries(sWordOrthography);

		rs = sqlInstances.executeQuery();
		long lInstance = 0;
		while (rs.next())
		{
			// The post-increment makes the first instance report 0%: with 4 instances the values
			// are 0, 25, 50, 75. The body only runs once a row exists.
			iPercentComplete = (int) (lInstance++ * 100 / lInstanceCount);
			
		    int iWordAnnotationId = rs.getInt("word_annotation_id");

		    // Deletion happens even when the spelling has no pronunciation, so such instances end
		    // up with no annotation on this layer.
		    deleteWord(iLayerId,iWordAnnotationId);
		    
		    // bFirst lets the first pronunciation through and then, under FirstOnly, stops:
		    // entries [A, B] yield only A, while without FirstOnly both are added.
		    boolean bFirst = true;
		    
		    if (vPronunciations != null)
		    {
		        // for each possible pronunciation
		        Iterator<String> iLabel = vPronunciations.iterator();
		        while (iLabel.hasNext())
		        {
		            if (isCancelling()) break;
					
		        	// if we're only adding the first...
		        	if (!bFirst && bFirstOnly) break;
		        	bFirst = false;

					String sPronunciation = iLabel.next();
					addWordAnnotation(iLayerId, iWordAnnotationId, sPronunciation);
				}
		    }
		}
		rs.close();
		sqlInstances.close();
		
		setStatus("Update complete");
		closeConnection();
	}

	/**
	 * Rebuilds the layer for the words inside a collection of utterances. Each utterance's
	 * defining annotation UID must have the form em_<layer>_<id>, and all of them must share one
	 * layer. The ids are joined into a list that drives a word-id subquery, and delete, count,
	 * list and insert all embed that subquery.
	 */
	public void generateUtterances(
		int iLayerId, Integer iAuxiliary, IUtteranceCollection utterances)
	throws LayerNotConfiguredException, OperationNotSupportedException, Exception
	{
		Properties settings = loadSettings(iLayerId, iAuxiliary);
		boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
		String sLanguage = settings.getProperty("Language");
		if (sLanguage == null) sLanguage = "en.*";
		int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
		String sField = settings.getProperty("Field");
		
		String sLanguageJoin =
		" INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
		+" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
		+" LEFT OUTER JOIN annotation_transcript ag_lang"
		+" ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
		+" LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)
		+" meta_lang INNER JOIN anchor meta_start_lang"
		+" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
		+" INNER JOIN anchor meta_end_lang"
		+" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
		+" ON meta_lang.ag_id = tws.ag_id"
		+" AND meta_start_lang.offset <= source_start.offset"
		+" AND meta_end_lang.offset > source_start.offset"
		+" LEFT OUTER JOIN transcript"
		+" ON transcript.ag_id = tws.ag_id"
		+" LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name"
		;
		String sLanguageClause =
			" AND COALESCE(meta_lang.label,"
			+" IF(ag_lang.label<>'',ag_lang.label,NULL),"
			+" corpus_language)"
			+" REGEXP ?";

		if (sLanguage.length() == 0)
		{
			sLanguageJoin = "";
			sLanguageClause = "";
		}
        CmuDictionary dictionary = new CmuDictionary(getLabbcat(), sField);
		
		// figure out what layer and annotations we need to cover
		int iMetaLayerId = -1;
		// The list is built by appending validated numeric tokens and is spliced straight into the
		// SQL text, not bound as parameters.
		String sMetaAnnotationIdList = "";
		
		while (utterances.hasNext()) {
			IUtterance utterance = utterances.next();
			String sUid = utterance.getDefiningAnnotationUid();
			if (sUid == null) {
				throw new OperationNotSupportedException(
            		iLayerId, "generateUtterances",
            		"There are utterances with unset defining annotations");
			}
			// Splits on "_" and demands exactly three tokens; for example "em_12_345" gives "em",
			// "12" and "345", while "em_12" is rejected.
			StringTokenizer stTokens = new StringTokenizer(sUid,"_");
			if (stTokens.countTokens() != 3) {
				throw new OperationNotSupportedException(
	        		iLayerId, "generateUtterances",
	        		"There are utterances with invalid defining annotation UIDs, e.g."+
					"\""+sUid+"\"");
			}
			
			String sToken = stTokens.nextToken();
			if (!"em".equals(sToken)) {
				throw new OperationNotSupportedException(
	        		iLayerId, "generateUtterances",
	        		"There are utterances with defining annotations that are not "+
					"MetaAnnotations, e.g."+
					"\""+sUid+"\"");				
			}
			// get the layer ID
			sToken = stTokens.nextToken();
			int iThisLayerId = Integer.parseInt(sToken);
			// The first utterance fixes the layer; any later utterance from a different layer
			// aborts the whole run before anything is deleted.
			if (iMetaLayerId < 0) {
				iMetaLayerId = iThisLayerId;
			} else if (iMetaLayerId != iThisLayerId) {
				throw new OperationNotSupportedException(
	        		iLayerId, "generateUtterances",
	        		"There are utterances with defining annotations that are from "+
					"different layers: "+iMetaLayerId+" and "+iThisLayerId);
			}

			// get the annotations ID
			sToken = stTokens.nextToken();
			// The parsed value is discarded. The call only makes a non-numeric id throw
			// NumberFormatException before it can reach the IN list.
			Integer.parseInt(sToken);
			
			if (sMetaAnnotationIdList.length() > 0) sMetaAnnotationIdList += ",";
			sMetaAnnotationIdList += sToken;
		}
		// query for word IDs
		String sWordAnnotationsSql = 
			"SELECT tws.annotation_id"
			+" FROM "+getLabbcat().getTranscriptTableName()+" tws"
			+sLanguageJoin
			+" INNER JOIN "+getLabbcat().getLayerTableName(iMetaLayerId)+" meta"
			+" ON tws.turn_annotation_id = meta.turn_annotation_id"
			+(iMetaLayerId == 11?"":(" INNER JOIN anchor word_start"
			+" ON word_start.anchor_id = tws.start_anchor_id"
			+" INNER JOIN anchor word_end"
			+" ON word_end.anchor_id = tws.end_anchor_id"
			+" INNER JOIN anchor meta_start"
			+" ON meta_start.anchor_id = meta.start_anchor_id"
			+" INNER JOIN anchor meta_end"
			+" ON meta_end.anchor_id = meta.end_anchor_id"))
			+" WHERE meta.annotation_id IN ("+sMetaAnnotationIdList+")"
			+sLanguageClause
            +(iMetaLayerId == 11?"":" AND word_start.offset >= meta_start.offset"
			+" AND word_end.offset <= meta_end.offset")
			+" ORDER BY tws.ag_id, tws.annotation_id";

		// The subquery picks transcript words sharing a turn with any listed annotation. Unless
		// the meta layer id is 11, it also requires the word's start and end offsets to lie within
		// that annotation's span. It carries the language clause's one placeholder, so every
		// statement embedding it once binds the language after its own parameters.
		setStatus("Deleting old annotations for "+utterances.getName());
		PreparedStatement sqlDelete =
			getConnection().prepareStatement(
				"DELETE FROM "+getLabbcat().getLayerTableName(iLayerId)
				+" WHERE word_annotation_id IN ("+sWordAnnotationsSql+")");
		// The DELETE has no placeholders of its own, so the subquery's language parameter is index
		// 1.
		if (sLanguage.length() > 0) sqlDelete.setString(1, sLanguage);
		sqlDelete.executeUpdate();
        sqlDelete.close();
        
		setStatus("Counting distinct annotations for "+utterances.getName()+"...");
		
		// fetch a list of distinct words
		PreparedStatement sqlDistinctWords =
			getConnection().prepareStatement(
				"SELECT COUNT(DISTINCT label)"
					+" AS wordCount"
					+" FROM "
					+getLabbcat().getLayerTableName(iSourceLayerId)
					+" WHERE label IS NOT NULL AND label <> ''"
					+" AND word_annotation_id IN ("+sWordAnnotationsSql+")");
		// Same for the count: the language inside the embedded subquery is the only parameter.
		if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);
		ResultSet rsWords = sqlDistinctWords.executeQuery();

		int iWordCount = 0;
		rsWords.next();
		iWordCount = rsWords.getInt("wordCount");
		rsWords.close();
        sqlDistinctWords.close();

		setStatus("There are "+iWordCount+" distinct words for "+utterances.getName());
		
		sqlDistinctWords =
			getConnection().prepareStatement(
				"SELECT DISTINCT label"
					+" FROM "
					+getLabbcat().getLayerTableName(iSourceLayerId)
					+" WHERE label IS NOT NULL AND label <> ''"
					+" AND word_annotation_id IN ("+sWordAnnotationsSql+")"
					+" ORDER BY label");
		if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);

		rsWords = sqlDistinctWords.executeQuery();

		// Source rows (s) are joined back to their transcript word so that anchors, turn and
		// ordinal come from the word row itself. Placeholders are 1 pronunciation, 2 ordinal and 3
		// spelling, with the subquery's language at 4.
		String sSql =   
				"INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
				+" (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
				+" turn_annotation_id, ordinal_in_turn, word_annotation_id,"
				+" parent_id, ordinal)"
				+" SELECT word.ag_id, ?, "+50
				+", word.start_anchor_id, word.end_anchor_id,"
				+" word.turn_annotation_id, word.ordinal_in_turn, word.annotation_id,"
				+" word.annotation_id, ?"
				+" FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" s"
				+" INNER JOIN "+getLabbcat().getTranscriptTableName()+" word"
				+" ON word.annotation_id = s.word_annotation_id"
				+" WHERE s.label = ?"
				+" AND word.annotation_id IN ("+sWordAnnotationsSql+")"
				+" ORDER BY word.ag_id, word.turn_annotation_id";
		PreparedStatement insertWord =
			getConnection().prepareStatement(sSql);
		if (sLanguage.length() > 0) insertWord.setString(4, sLanguage);

		int iWord = 0;
		while (rsWords.next() && !isCancelling()) {
			String sOrthography = rsWords.getString("label");

			Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);

			if (vPronunciations != null)
			{
				int iOrdinal = 1;
				for (String sPronunciation : vPronunciations)
				{
					if (isCancelling()) break;

					setStatus("Adding '"+sPronunciation+"' for all instances of '"+sOrthography+"'");

					insertWord.setString(1, sPronunciation);
					insertWord.setInt(2, iOrdinal++);
					insertWord.setString(3, sOrthography);
					insertWord.executeUpdate();

					// if we're only adding the first...
					if (bFirstOnly) break;
				}
			}

			iWord++;
			// Integer percentage over the distinct spellings found in the selected utterances.
			iPercentComplete = iWord * 100 / iWordCount;
		}
		rsWords.close();
        sqlDistinctWords.close();
		insertWord.close();

		if (!isCancelling())
		{
			setStatus(
				"Utterances complete, "+iWordCount
				+" distinct word"+(iWordCount == 1?"":"s")
				+" for "+utterances.getName());
		}
		closeConnection();
	}

	/**
	 * Returns the layers that this generator depends on.
	 */
	public Set<Integer> layerDependencies(int iLayerId, Integer iAuxiliary)
	{
		// At most one id is ever added: the source LayerId. Any Throwable while loading settings
		// or parsing leaves the set empty rather than propagating, and the finally block closes
		// the connection on both outcomes.
		TreeSet<Integer> layers = new TreeSet<>();
	    try
	    {
	        Properties settings = loadSettings(iLayerId, iAuxiliary);
			
			// get the source layer
			int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
			layers.add(new Integer(iSourceLayerId));
	    } catch (Throwable e) {
	    } finally {
	    	closeConnection();
	    }
		
		// return list of layers that this layer depends on
		return layers;
	}
    /**
     * Generates a pronunciation in the DISC alphabet from a textual hesitation, making assumptions from
     * the way the hesitation is spelt.
     *
     * <p>A hesitation has the diacritic "~" appended to tell it apart from real words.
     * Returns null if the source is not a recognised hesitation.
     */
    public String hesitationToDISC(String sSource) {
        String sDISC = null;
        if (sSource == null) return null;
        // Only labels ending in "~" count as hesitations; anything else, such as a plain word,
        // yields null.
        if (sSource.endsWith("~")) {
            sSource = sSource.substring(0, sSource.length() - 1);
            // A consonant followed by one vowel collapses to the consonant: "mo~" becomes "mo",
            // then "m". Here "consonant" means any character outside aieou, including 'y'.
            if (sSource.matches("^[^aieou][aieou]$")) {
                sSource = sSource.substring(0, 1);
            }
            // Two consonants followed by a vowel collapse to the pair: "sha~" becomes "sha", then
            // "sh".
            if (sSource.matches("^[^aieou][^aieou][aieou]$")) {
                sSource = sSource.substring(0, 2);
            }
            // Single letters go through the table; a letter not listed is used unchanged, so "m"
            // stays "m". After the earlier trims, any string still longer than two characters
            // (e.g. "umm") matches nothing and yields null.
            if (sSource.length() == 1) {
                char c = sSource.charAt(0);
                switch (c) {
                case 'a':
                    sDISC = "{"; break;
                case 'c':
                    sDISC = "k"; break;
                case 'e':
                    sDISC = "E";break;
                case 'i':
                    sDISC = "I";break;
                case 'j':
                    sDISC = "_";break;
                case 'o':
                    sDISC = "Q";break;
                case 'q':
                    sDISC = "k";break;
                case 'u':
                    sDISC = "V";break;
                case 'y':
                    sDISC = "j";break;
                default:
                    sDISC = sSource;
                }
            } else if (sSource.length() == 2) {
                // Only these digraphs are recognised; any other pair, such as "uh" from "uh~",
                // leaves sDISC null, so the method returns null.
                if (sSource.equals("ng")) {sDISC = "N";}
                else if (sSource.equals("th")) {sDISC = "T";}
                else if (sSource.equals("dh")) {sDISC = "D";}
                else if (sSource.equals("sh")) {sDISC = "S";}
                else if (sSource.equals("ch")) {sDISC = "J";}
                else if (sSource.equals("wh")) {sDISC = "hw";}
                else if (sSource.equals("ph")) {sDISC = "f";}
                else if (sSource.equals("gn")) {sDISC = "n";}
                else if (sSource.equals("kn")) {sDISC = "n";}
                else if (sSource.equals("pn")) {sDISC = "nj";}
                else if (sSource.equals("ps")) {sDISC = "s";}
                else if (sSource.equals("pt")) {sDISC = "t";} 
                else if (sSource.equals("wr")) {sDISC = "r";} 
            }
            // Worked traces: "th~" gives "T" and then "T@"; "mo~" gives "m" and then "m@"; "a~"
            // gives "{", which is in the first case list and so gets no schwa.
            if (sDISC != null) {
                // append a schwa unless the sound already starts with a vowel
                char c = sDISC.charAt(0);
                switch (c) {
                    case '"': case '#': case '$': case '{': case '@': case '9':case '8':case '7':
                    case '0':case '1':case '2':case '3':case '4':case '5':case '6':
                    case 'Q':case 'E':case 'V':case 'I':case 'c':case 'q':case 'u':case 'i':
                        break;
                    default:sDISC = sDISC+"@";
                }
            }						
        }
        // Null when the input was null, did not end in "~", or matched no rule; otherwise a DISC
        // string.
        return sDISC;
    }

}
