/*
 * Fills a word-level annotation layer with pronunciations looked up in a flat-file dictionary for
 * each orthography label found on a configured source layer, optionally only for tokens whose
 * language matches a regular expression. There are five generation scopes: the whole layer, one
 * transcript, one word token, every token of one orthography, and the words inside a set of
 * utterances. Each one loads the layer settings, builds the same optional language join and
 * clause, deletes existing annotations in its scope, then walks the distinct case-sensitive source
 * labels (or tokens), looks each up in the dictionary and writes one annotation per pronunciation.
 * Two more methods report the source layer this layer depends on and build name=value parameters
 * listing lexicons and candidate source layers for a configuration applet; every database method
 * ends with closeConnection().
 */
package nz.ac.zenrazo.ling.flatfiledictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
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
 * Generates a layer of pronunciations from source layers of word transcriptions.
 */
public class FlatFileDictionaryDataGenerator extends LayerDataGenerator {

   /** Constructor */
   public FlatFileDictionaryDataGenerator(Labbcat labbcat) {
      super(labbcat);
   }
   
   /** Standard generation operation. */
   public void generateLayer(int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Settings keys read here: FirstOnly keeps only the first dictionary entry per word,
      // Language is a regular expression selecting token languages, Strip lists characters to
      // remove from each pronunciation, and LayerId names the source layer.
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      // Only the exact string "true" enables FirstOnly, so a missing value or "TRUE" leaves it
      // off.
      boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
      String sLanguage = settings.getProperty("Language");
      // A missing Language becomes empty, and an empty Language disables language filtering below.
      if (sLanguage == null) sLanguage = "";
      String sStrip = settings.getProperty("Strip");
      // A missing Strip becomes empty, which skips the character removal for every pronunciation.
      if (sStrip == null) sStrip = "";
      
      // LayerId is required: a missing or non-numeric value makes parseInt throw before any data
      // is deleted.
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));

      // The dictionary is built from this layer's own settings and is queried once per distinct
      // orthography.
      FlatFileDictionary dictionary = new FlatFileDictionary(
         getLabbcat(), iLayerId, iAuxiliary);
      
      // for filtering to a particular language
      String sLanguageJoin
         = " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
         + " INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
         + " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id"
         + " AND ag_lang.layer = 'language'"
         + " LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)+" meta_lang"
         + " INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         + " INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         + " ON meta_lang.ag_id = tws.ag_id"
         + " AND meta_start_lang.offset <= source_start.offset"
         + " AND meta_end_lang.offset > source_start.offset"
         + " LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
         + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
      // A token's language is the first non-null of three values: a label on the
      // getLayerTableName(20) table whose span starts at or before the token's start offset and
      // ends after it, the transcript's 'language' attribute (the IF turns an empty attribute into
      // NULL so COALESCE falls through), then corpus_language. SQL REGEXP matches any part of that
      // value, so Language "en" also selects a token whose language is "en-NZ".
      String sLanguageClause
         = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL),"
         + " corpus_language) REGEXP ?";
      // Without a filter both fragments are dropped, so the queries have no language placeholder;
      // this is why every language setString below is guarded by the same length test.
      if (sLanguage.length() == 0) {
         sLanguageJoin = "";
         sLanguageClause = "";
      }

      // clear old data for this layer
      setStatus("Delete existing layer data");
      // With no filter the whole layer is cleared; with a filter only annotations whose tokens
      // fall in a matching language are deleted, and annotations for other languages stay.
      if (sLanguage.length() == 0) {
         // clear the whole layer...
         getLabbcat().clearLayer(iLayerId);
      } else {
         // only clear the specific instances of words in the language
         PreparedStatement sqlDelete = getConnection().prepareStatement(
            "DELETE tws.* FROM "
            +getLabbcat().getLayerTableName(iLayerId)+" tws"
            +sLanguageJoin
            +" WHERE COALESCE(tws.label,'') <> ''"
            +sLanguageClause);
         // The language clause holds the only placeholder in this DELETE, so it is parameter 1.
         sqlDelete.setString(1, sLanguage);
         sqlDelete.executeUpdate();
         sqlDelete.close();
      }
      
      // count how many distinct tokens we need to tag
      String sSql = "SELECT COUNT(DISTINCT CONVERT(tws.label USING utf8mb4) COLLATE utf8mb4_bin) AS wordCount"
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         + sLanguageJoin
         + " WHERE tws.label IS NOT NULL AND tws.label <> ''"
         + sLanguageClause;
      // The CONVERT ... COLLATE utf8mb4_bin makes DISTINCT case-sensitive, so "The" and "the"
      // count as two words, matching the listing query below; the count is the denominator for
      // iPercentComplete.
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(sSql);
      if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      // A COUNT query returns exactly one row, so next() is called without checking its result.
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");
      rsWords.close();
      sqlDistinctWords.close();

      // use a case-sensitive comparison, because match will be case-sensitive
      sqlDistinctWords = getConnection().prepareStatement(
         "SELECT DISTINCT CONVERT(tws.label USING utf8mb4)"
         + " COLLATE utf8mb4_bin AS label FROM "
         +getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         +sLanguageJoin
         + " WHERE tws.label IS NOT NULL AND tws.label <> ''"
         +sLanguageClause
         + " ORDER BY CONVERT(tws.label"
         + " USING utf8mb4) COLLATE utf8mb4_bin");
      if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);
      // Rows come back in binary order of the label, one row per distinct orthography.
      rsWords = sqlDistinctWords.executeQuery();
      
      // prepare to insert or update
      PreparedStatement insertWord = getConnection().prepareStatement(
         "INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
         + " turn_annotation_id, ordinal_in_turn, word_annotation_id,"
         + " parent_id, ordinal)"
         + " SELECT tws.ag_id, ?, "+50
         + ", tws.start_anchor_id, tws.end_anchor_id"
         + ", tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id"
         + ", tws.word_annotation_id, ? FROM "
         +getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         +sLanguageJoin
         + " WHERE tws.label = BINARY ?"
         +sLanguageClause
         + " ORDER BY tws.ag_id, tws.turn_annotation_id");
      // Placeholders are 1 pronunciation, 2 ordinal, 3 orthography and 4 language (present only
      // with a filter, so set once here). Because the INSERT copies anchors, turn and word ids
      // from every source token whose label equals the orthography byte for byte, one
      // executeUpdate annotates all instances of that word; parent_id takes the word annotation id
      // and label_status is always 50.
      if (sLanguage.length() > 0) insertWord.setString(4, sLanguage);
      
      // Counts distinct orthographies handled, including those with no dictionary entry, to drive
      // the progress figure.
      int iWord = 0;
      // The loop ends when the distinct labels run out or a cancellation is requested; a cancelled
      // run leaves earlier inserts in place.
      while (rsWords.next() && !isCancelling() && !isCancelling()) {
         String sOrthography = rsWords.getString("label");
         // A null result means the dictionary has no entry; the word then gets no annotation but
         // still counts toward progress.
         Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);
         if (vPronunciations != null) {
            // The ordinal restarts at 1 for each orthography, so with entries [A, B] every token
            // gets A with ordinal 1 and B with ordinal 2.
            int iOrdinal = 1;
            for (String sPronunciation : vPronunciations) {
               if (isCancelling()) break;
         
               if (sStrip.length() > 0) {
                  // Strip is wrapped in square brackets as a regex character class, so each listed
                  // character is removed wherever it appears: Strip "'." turns "k'a.t" into "kat".
                  // Characters that have meaning inside a class, such as ] or a leading ^, are
                  // read as regex syntax.
                  sPronunciation = sPronunciation.replaceAll("["+sStrip+"]", "");
               }

               setStatus("Adding '"+sPronunciation+"'"
                           + " for all instances of '"+sOrthography+"'");
               insertWord.setString(1, sPronunciation);
               // Post-increment: the current ordinal is used and the next pronunciation gets one
               // more.
               insertWord.setInt(2, iOrdinal++);
               insertWord.setString(3, sOrthography);
               insertWord.executeUpdate();
               
               // With FirstOnly, only the ordinal 1 entry is inserted for each orthography.
               if (bFirstOnly) break;
            } // next pronunciation
         } // there were pronunciations
         iWord++;
         // Integer arithmetic: after 3 of 8 distinct words, 300 / 8 gives 37.
         iPercentComplete = iWord*100 / iWordCount;
      } // next word
      rsWords.close();
      sqlDistinctWords.close();
      insertWord.close();
      
      // The completion message is set only when the run was not cancelled, so a cancelled run
      // keeps its last "Adding" status.
      if (!isCancelling()) {
         setStatus("Layer complete, "+iWordCount+" distinct word"+(iWordCount==1?"":"s"));
      }
      // All statements are closed before the shared connection is released.
      closeConnection();
   } // end of generateLayer()

   
   /** Generate layer data for a single transcript */
   public void generateTranscript(int iLayerId, Integer iAuxiliary, int iAgId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Same settings as the whole-layer mode; here everything is limited to the transcript iAgId.
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "";
      String sStrip = settings.getProperty("Strip");
      if (sStrip == null) sStrip = "";
      
      // A bad or missing LayerId throws here, before this transcript's data is deleted.
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));

      // Looked up per distinct orthography of this transcript only.
      FlatFileDictionary dictionary = new FlatFileDictionary(
         getLabbcat(), iLayerId, iAuxiliary);
      
      // for filtering to a particular language
      String sLanguageJoin
         = " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
         + " INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
         + " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id"
         + " AND ag_lang.layer = 'language'"
         + " LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)+" meta_lang"
         + " INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         + " INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         + " ON meta_lang.ag_id = tws.ag_id"
         + " AND meta_start_lang.offset <= source_start.offset"
         + " AND meta_end_lang.offset > source_start.offset"
         + " LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
         + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
      // Same language resolution as the whole-layer mode; the transcript id placeholder comes
      // before this clause in every query below.
      String sLanguageClause
         = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL),"
         + " corpus_language) REGEXP ?";
      // Removing the fragments also removes the language placeholder, which would otherwise follow
      // the transcript id.
      if (sLanguage.length() == 0) {
         sLanguageJoin = "";
         sLanguageClause = "";
      }            

      // clear old data just for this transcript
      setStatus("Delete existing layer data for annotation graph '"+iAgId+"'");
      // Only this transcript's non-empty annotations on the generated layer are deleted, further
      // narrowed to matching languages when a filter is set.
      PreparedStatement sqlDelete = getConnection().prepareStatement(
         "DELETE tws.* FROM "
         +getLabbcat().getLayerTableName(iLayerId)+" tws"
         +sLanguageJoin
         +" WHERE COALESCE(tws.label,'') <> '' AND tws.ag_id = ?"
         +sLanguageClause);
      // Parameter 1 is the transcript id and parameter 2, when present, is the language.
      sqlDelete.setInt(1, iAgId);
      if (sLanguage.length() > 0) sqlDelete.setString(2, sLanguage);
      sqlDelete.executeUpdate();
      sqlDelete.close();
      
      // count how many distinct tokens we need to tag
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(
         "SELECT COUNT(DISTINCT CONVERT(tws.label USING utf8mb4)"
         + " COLLATE utf8mb4_bin) AS wordCount FROM "
         +getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         +sLanguageJoin
         + " WHERE tws.label IS NOT NULL AND tws.label <> ''"
         + " AND tws.ag_id = ?"
         +sLanguageClause);
      // The transcript id precedes the language placeholder, as in the DELETE.
      sqlDistinctWords.setInt(1, iAgId);
      if (sLanguage.length() > 0) sqlDistinctWords.setString(2, sLanguage);
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      // COUNT yields a single row even when the transcript has no labelled tokens.
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");
      rsWords.close();
      sqlDistinctWords.close();
      setStatus("There are "+iWordCount+" distinct words in AG '"+iAgId+"'");

      // use a case-sensitive comparison, because match will be case-sensitive
      sqlDistinctWords = getConnection().prepareStatement(
         "SELECT DISTINCT CONVERT(tws.label USING utf8mb4)"
         + " COLLATE utf8mb4_bin AS label FROM "
         +getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         +sLanguageJoin
         + " WHERE tws.label IS NOT NULL AND tws.label <> ''"
         + " AND tws.ag_id = ?"
         +sLanguageClause
         + " ORDER BY CONVERT(tws.label"
         + " USING utf8mb4) COLLATE utf8mb4_bin");
      // The status shows the SQL text with its ? placeholders unfilled.
      setStatus("SELECT DISTINCT CONVERT(tws.label USING utf8mb4)"
         + " COLLATE utf8mb4_bin AS label FROM "
         +getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         +sLanguageJoin
         + " WHERE tws.label IS NOT NULL AND tws.label <> ''"
         + " AND tws.ag_id = ?"
         +sLanguageClause
         + " ORDER BY CONVERT(tws.label"
         + " USING utf8mb4) COLLATE utf8mb4_bin");
      // Parameter order again: transcript id first, then language.
      sqlDistinctWords.setInt(1, iAgId);
      if (sLanguage.length() > 0) sqlDistinctWords.setString(2, sLanguage);
      rsWords = sqlDistinctWords.executeQuery();
      
      // prepare to insert or update
      PreparedStatement insertWord = getConnection().prepareStatement(
         "INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
         + " turn_annotation_id, ordinal_in_turn, word_annotation_id,"
         + " parent_id, ordinal)"
         + " SELECT tws.ag_id, ?, "+50
         + ", tws.start_anchor_id, tws.end_anchor_id"
         + ", tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id"
         + ", tws.word_annotation_id, ? FROM "
         +getLabbcat().getLayerTableName(iSourceLayerId)+" tws USE INDEX (IDX_LABEL)"
         +sLanguageJoin
         + " WHERE tws.label = BINARY ? AND tws.ag_id = ?"
         +sLanguageClause
         + " ORDER BY tws.ag_id, tws.turn_annotation_id");
      // the transcript ID is the same for every insert, so it's set only once
      insertWord.setInt(4, iAgId);
      // The INSERT has five placeholders here: pronunciation, ordinal, orthography, transcript id
      // (set once above) and language. USE INDEX (IDX_LABEL) tells MySQL to use that index for the
      // BINARY label match.
      if (sLanguage.length() > 0) insertWord.setString(5, sLanguage);
      
      int iWord = 0;
      // Each distinct label of this transcript is looked up once and inserted for all its tokens
      // in the transcript with one statement.
      while (rsWords.next() && !isCancelling() && !isCancelling()) {
         String sOrthography = rsWords.getString("label");
         // Null means no dictionary entry; nothing is inserted for this label.
         Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);
         if (vPronunciations != null) {
            // Ordinals restart per orthography, numbering pronunciations in dictionary order.
            int iOrdinal = 1;
            for (String sPronunciation : vPronunciations) {
               if (isCancelling()) break;
         
               if (sStrip.length() > 0) {
                  // Same bracketed character-class removal as the whole-layer mode.
                  sPronunciation = sPronunciation.replaceAll("["+sStrip+"]", "");
               }

               setStatus("Adding '"+sPronunciation+"'"
                           + " for all instances of '"+sOrthography+"'");
               // Setting parameters 1 to 3 leaves the transcript id and language values bound for
               // every execution.
               insertWord.setString(1, sPronunciation);
               insertWord.setInt(2, iOrdinal++);
               insertWord.setString(3, sOrthography);
               insertWord.executeUpdate();
               
               // FirstOnly stops after the first entry for this orthography.
               if (bFirstOnly) break;
            } // next pronunciation
         } // there were pronunciations
         iWord++;
         // Progress is the share of distinct words done, in whole percent.
         iPercentComplete = iWord*100 / iWordCount;
      } // next word
      rsWords.close();
      sqlDistinctWords.close();
      insertWord.close();

      // The completion status is skipped after cancellation.
      if (!isCancelling()) {
         setStatus("Transcript complete, "+iWordCount+" distinct word"+(iWordCount==1?"":"s"));
      }
      // Released once all three statements are closed.
      closeConnection();
   } // end of generateTranscript()
   
   /** Generate layer data for a single word token */
   public void generateWord(int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // This mode handles a single token, identified by its word annotation id.
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "";
      String sStrip = settings.getProperty("Strip");
      if (sStrip == null) sStrip = "";
         
      // Read even when the language test below fails, so a bad LayerId still throws.
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
      
      // only do anything if this word's language matches the Language setting; as in the other
      // modes, an empty Language setting means any language
      if (sLanguage.length() == 0 || getWordLanguage(lWordAnnotationId).matches(sLanguage)) {
         // String.matches needs the whole word language to match, unlike SQL REGEXP, which matches
         // any part.
         FlatFileDictionary dictionary = new FlatFileDictionary(
            getLabbcat(), iLayerId, iAuxiliary);
                              
         // delete this word's annotation on the current layer
         deleteWord(iLayerId, lWordAnnotationId);
         
         // The token may carry several labels on the source layer; each is looked up separately,
         // and every pronunciation for each is added, so two labels with two entries each give
         // four annotations.
         for (String sOrthography : getWordLabels(iSourceLayerId, lWordAnnotationId)) {
            // Null means the dictionary has no entry for this label.
            Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);
            if (vPronunciations != null) {
               for (String sPronunciation : vPronunciations) {
                  // This break only leaves the pronunciation loop; the orthography loop then moves
                  // to the next label.
                  if (isCancelling()) break;
         
                  if (sStrip.length() > 0) {
                     // Same character-class removal as in the set-based modes.
                     sPronunciation = sPronunciation.replaceAll("["+sStrip+"]", "");
                  }

                  setStatus("Setting value of '"+sPronunciation+"' for orthography '"+sOrthography+"'");
                  // Each pronunciation becomes a separate annotation on this token through
                  // addWordAnnotation; no ordinal is passed here.
                  addWordAnnotation(iLayerId, lWordAnnotationId, sPronunciation);
                     
                  // FirstOnly keeps only the first entry of each label, not of the whole token.
                  if (bFirstOnly) break;
               } // next pronunciation
            } // there were pronunciations
         } // next orthography
      } // word language matches
      // Reached whether or not the language test passed, so the connection is always released on
      // normal return.
      closeConnection();
   } // end of generateWord()

   /**
    * Transcribes the given word.
    * @param iLayerId The layer being generated.
    * @param iAuxiliary Auxiliary layer ID.
    * @param sWordOrthography Orthography to transcribe.
    */
   public void generateWord(int iLayerId, Integer iAuxiliary, String sWordOrthography)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // This mode re-transcribes every token whose source label equals the given orthography
      // exactly.
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "";
      String sStrip = settings.getProperty("Strip");
      if (sStrip == null) sStrip = "";
      
      // The source layer supplies the tokens to update.
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));

      // for filtering to a particular language
      String sLanguageJoin
         = " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
         + " INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
         + " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id"
         + " AND ag_lang.layer = 'language'"
         + " LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)+" meta_lang"
         + " INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         + " INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         + " ON meta_lang.ag_id = tws.ag_id"
         + " AND meta_start_lang.offset <= source_start.offset"
         + " AND meta_end_lang.offset > source_start.offset"
         + " LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
         + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
      // Same language resolution as in the other modes; here the orthography placeholder precedes
      // it.
      String sLanguageClause
         = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL),"
         + " corpus_language) REGEXP ?";
      // Empty Language leaves only the orthography placeholder in the queries below.
      if (sLanguage.length() == 0) {
         sLanguageJoin = "";
         sLanguageClause = "";
      }

      // Built once and used for a single lookup below.
      FlatFileDictionary dictionary = new FlatFileDictionary(
         getLabbcat(), iLayerId, iAuxiliary);
      
      // Stays 0 when no count row is returned.
      long lInstanceCount = 0;
      // Counts matching tokens; BINARY makes the match byte-exact, so "The" and "the" are
      // different words.
      String sSql = "SELECT COUNT(*) AS wordCount"
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         +sLanguageJoin
         + " WHERE tws.label = BINARY ?"
         +sLanguageClause;
      PreparedStatement sqlInstanceCount = getConnection().prepareStatement(sSql);
      // Parameter 1 is the orthography, parameter 2 the optional language.
      sqlInstanceCount.setString(1, sWordOrthography);
      if (sLanguage.length() > 0) sqlInstanceCount.setString(2, sLanguage);
      ResultSet rs = sqlInstanceCount.executeQuery();
      if (rs.next()) {
         lInstanceCount = rs.getLong("wordCount");
         
         // The status reports the instance count, with singular or plural wording.
         setStatus("Updating "+lInstanceCount+" instance"+(lInstanceCount==1?"":"s")+" of the word '"+sWordOrthography+"'");
      } // next word instance count row      
      rs.close();
      sqlInstanceCount.close();
      
      // Lists each matching token's word annotation id in ascending order; these tokens are
      // updated one at a time.
      PreparedStatement sqlInstances = getConnection().prepareStatement(
         "SELECT tws.word_annotation_id"
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         +sLanguageJoin
         + " WHERE tws.label = BINARY ?"
         +sLanguageClause
         + " ORDER BY tws.word_annotation_id");
      // Same parameter order as the count query.
      sqlInstances.setString(1, sWordOrthography);
      if (sLanguage.length() > 0) sqlInstances.setString(2, sLanguage);
         
      // Looked up once before the loop because every instance shares the same orthography.
      Vector<String> vPronunciations = dictionary.lookupAllEntries(sWordOrthography);

      rs = sqlInstances.executeQuery();
      long lInstance = 0;
      while (rs.next()) {
         // Progress is computed before this instance is handled, using long arithmetic then cast:
         // the 5th of 20 instances (lInstance 4 before increment) reports 20.
         iPercentComplete = (int)((lInstance++ * 100) / lInstanceCount);
         int iWordAnnotationId = rs.getInt("word_annotation_id");
         
         // delete this word's annotation on the current layer
         deleteWord(iLayerId, iWordAnnotationId);
         
         boolean bFirst = true;
         if (vPronunciations != null) {
            for (String sPronunciation : vPronunciations) {
               // Cancellation ends only this token's pronunciation loop.
               if (isCancelling()) break;
         
               if (sStrip.length() > 0) {
                  // Same bracketed character removal as the other modes.
                  sPronunciation = sPronunciation.replaceAll("["+sStrip+"]", "");
               }

               // Unlike the set-based INSERT ... SELECT modes, each token is annotated
               // individually and no ordinal is written here.
               addWordAnnotation(iLayerId, iWordAnnotationId, sPronunciation);
                  
               // FirstOnly keeps one annotation per token.
               if (bFirstOnly) break;
            } // next pronunciation
         } // there were pronunciations
      } // next word
      rs.close();
      sqlInstances.close();
     
      // Set after the loop whether or not a cancellation was requested.
      setStatus("Update complete");
      // All statements are closed before release.
      closeConnection();
   } // end of generateWord()
   
   /**
    * Generate layer data for a set of utterances
    */
   public void generateUtterances(int iLayerId, Integer iAuxiliary, IUtteranceCollection utterances)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // This mode limits generation to word tokens inside the given utterances.
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "";
      String sStrip = settings.getProperty("Strip");
      if (sStrip == null) sStrip = "";
         
      // Source layer whose labels are looked up.
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));

      String sLanguageJoin
         = " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
         + " INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
         + " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id"
         + " AND ag_lang.layer = 'language'"
         + " LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)+" meta_lang"
         + " INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         + " INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         + " ON meta_lang.ag_id = tws.ag_id"
         + " AND meta_start_lang.offset <= source_start.offset"
         + " AND meta_end_lang.offset > source_start.offset"
         + " LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
         + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
      // Here the language clause is embedded in the word-id subquery, so its placeholder is the
      // first ? of each statement built on it.
      String sLanguageClause
         = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL),"
         + " corpus_language) REGEXP ?";
      // An empty Language also removes that single placeholder.
      if (sLanguage.length() == 0) {
         sLanguageJoin = "";
         sLanguageClause = "";
      }
      
      // Used once per distinct orthography among the utterances' words.
      FlatFileDictionary dictionary = new FlatFileDictionary(
         getLabbcat(), iLayerId, iAuxiliary);
      
      // find annotations for the utterances
      int iMetaLayerId = -1;
      // Accumulates a comma-separated list of the utterances' defining annotation ids to place in
      // an IN (...) list.
      String sMetaAnnotationIdList = "";
      // The collection is consumed as an iterator; only getName() is used after this loop.
      while (utterances.hasNext()) {
         IUtterance utterance = utterances.next();
         // A null defining annotation stops the whole operation before anything is deleted.
         String sUid = utterance.getDefiningAnnotationUid();
         if (sUid == null) {
            throw new OperationNotSupportedException(
               iLayerId,"generateUtterances",
               "There are utterances with unset defining annotations");
         } else {
            // The UID must split on "_" into exactly three tokens, e.g. "em_12_345" gives "em",
            // layer 12 and annotation 345; StringTokenizer treats consecutive underscores as one
            // separator.
            StringTokenizer stTokens = new StringTokenizer(sUid, "_");
            if (stTokens.countTokens() != 3) {
               throw new OperationNotSupportedException(
                  iLayerId,"generateUtterances",
                  "There are utterances with invalid defining annotation UIDs, "
                  +"e.g."
                  +"\""+sUid+"\"");
            }
            String sToken = stTokens.nextToken();
            // The first token must be exactly "em"; anything else throws.
            if (!"em".equals(sToken)) {
               throw new OperationNotSupportedException(
                  iLayerId,"generateUtterances",
                  "There are utterances with defining annotations "
                  +"that are not MetaAnnotations, e.g."
                  +"\""+sUid+"\"");
            }
            sToken = stTokens.nextToken();
            // A non-numeric layer token throws NumberFormatException.
            int iThisLayerId = Integer.parseInt(sToken);
            // The first utterance fixes the layer; any later utterance from a different layer
            // throws, since one join serves them all.
            if (iMetaLayerId < 0) {
               iMetaLayerId = iThisLayerId;
            } else if (iMetaLayerId != iThisLayerId) {
               throw new OperationNotSupportedException(
                  iLayerId,"generateUtterances",
                  "There are utterances with defining annotations "
                  +"that are from different layers: "
                  +iMetaLayerId+" and "+iThisLayerId);
            }
            sToken = stTokens.nextToken();
            // make sure the annotation ID is numeric before it goes into the SQL
            Integer.parseInt(sToken);
            if (sMetaAnnotationIdList.length() > 0) sMetaAnnotationIdList += ",";
            // Only tokens that passed parseInt reach the SQL, so the IN list holds digits and
            // commas.
            sMetaAnnotationIdList += sToken;
         }
      } // next utterance

      // Subquery for word token ids: words in the same turn as one of the listed annotations and,
      // unless the layer id is 11, whose start and end offsets lie within that annotation's span;
      // the optional language filter applies to those words.
      String sWordAnnotationsSql = "SELECT tws.annotation_id"
         + " FROM "+getLabbcat().getTranscriptTableName()+" tws"         
         +sLanguageJoin
         + " INNER JOIN "+getLabbcat().getLayerTableName(iMetaLayerId)+" meta"
         + " ON tws.turn_annotation_id = meta.turn_annotation_id"
         + (iMetaLayerId == 11?""
            :(" INNER JOIN anchor word_start ON word_start.anchor_id = tws.start_anchor_id"
             +" INNER JOIN anchor word_end ON word_end.anchor_id = tws.end_anchor_id"
             +" INNER JOIN anchor meta_start ON meta_start.anchor_id = meta.start_anchor_id"
             +" INNER JOIN anchor meta_end ON meta_end.anchor_id = meta.end_anchor_id"))
         + " WHERE meta.annotation_id IN ("+sMetaAnnotationIdList+")"
         +sLanguageClause
         + (iMetaLayerId == 11?""
            :" AND word_start.offset >= meta_start.offset"
             +" AND word_end.offset <= meta_end.offset")
         + " ORDER BY tws.ag_id, tws.annotation_id";
         
      // The status names the collection the utterances came from.
      setStatus("Deleting old annotations for "+utterances.getName());
      // Deletes this layer's annotations on every word the subquery selects; the subquery's
      // language placeholder is parameter 1.
      PreparedStatement sqlDelete = getConnection().prepareStatement(
         "DELETE FROM "+getLabbcat().getLayerTableName(iLayerId)+" WHERE word_annotation_id IN ("+sWordAnnotationsSql+")");
      if (sLanguage.length() > 0) sqlDelete.setString(1, sLanguage);
      sqlDelete.executeUpdate();
      sqlDelete.close();
      
      // count how many distinct tokens we need to tag
      setStatus("Counting distinct annotations for "+utterances.getName()+"...");
      // No outer language join here: the filter acts only through the word-id subquery.
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(
         "SELECT COUNT(DISTINCT CONVERT(tws.label USING utf8mb4)"
         + " COLLATE utf8mb4_bin) AS wordCount FROM "
         +getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         + " WHERE tws.label IS NOT NULL AND tws.label <> ''"
         + " AND word_annotation_id IN ("+sWordAnnotationsSql+")");
      // The only placeholder is the language inside the subquery.
      if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      // Used as the divisor for progress below.
      int iWordCount = rsWords.getInt("wordCount");
      rsWords.close();
      sqlDistinctWords.close();
      setStatus("There are "+iWordCount+" distinct words for "+utterances.getName());

      // Lists distinct source labels in binary order, case-sensitively, for the selected words.
      sqlDistinctWords = getConnection().prepareStatement(
         "SELECT DISTINCT CONVERT(tws.label USING utf8mb4)"
         + " COLLATE utf8mb4_bin AS label FROM "
         +getLabbcat().getLayerTableName(iSourceLayerId)+" tws"
         + " WHERE tws.label IS NOT NULL AND tws.label <> ''"
         + " AND word_annotation_id IN ("+sWordAnnotationsSql+")"
         + " ORDER BY CONVERT(tws.label"
         + " USING utf8mb4) COLLATE utf8mb4_bin");
      // Same single language placeholder, inside the subquery.
      if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);
      rsWords = sqlDistinctWords.executeQuery();
      
      // prepare to insert or update
      String sSql = "INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
         + " turn_annotation_id, ordinal_in_turn, word_annotation_id,"
         + " parent_id, ordinal)"
         + " SELECT word.ag_id, ?, "+50
         + ", word.start_anchor_id, word.end_anchor_id"
         + ", word.turn_annotation_id, word.ordinal_in_turn, word.annotation_id, word.annotation_id, ?"
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayerId)+" s"
         + " INNER JOIN "+getLabbcat().getTranscriptTableName()+" word ON word.annotation_id = s.word_annotation_id"
         + " WHERE s.label = BINARY ? AND word.annotation_id IN ("+sWordAnnotationsSql+")"
         + " ORDER BY word.ag_id, word.turn_annotation_id";
      // Placeholders: 1 pronunciation, 2 ordinal, 3 orthography, 4 language inside the subquery.
      // Anchors, turn and ids come from the joined word row of the transcript table rather than
      // the source annotation, and parent_id is the word's annotation id.
      PreparedStatement insertWord = getConnection().prepareStatement(sSql);
      // Bound once because it is the same for every insert.
      if (sLanguage.length() > 0) insertWord.setString(4, sLanguage);
      
      int iWord = 0;
      // Cancellation is checked before each orthography and before each pronunciation.
      while (rsWords.next() && !isCancelling()) {
         String sOrthography = rsWords.getString("label");
         // Null means no entry; the word only advances progress.
         Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);
         if (vPronunciations != null) {
            // Ordinals restart per orthography, so dictionary order is kept on each token.
            int iOrdinal = 1;
            for (String sPronunciation : vPronunciations) {
               if (isCancelling()) break;
         
               if (sStrip.length() > 0) {
                  // Same bracketed character removal as in the other modes.
                  sPronunciation = sPronunciation.replaceAll("["+sStrip+"]", "");
               }

               setStatus("Adding '"+sPronunciation+"'"
                           + " for all instances of '"+sOrthography+"'");
               insertWord.setString(1, sPronunciation);
               insertWord.setInt(2, iOrdinal++);
               insertWord.setString(3, sOrthography);
               // One execution annotates every selected token with this exact label.
               insertWord.executeUpdate();
               
               // FirstOnly stops after ordinal 1.
               if (bFirstOnly) break;
            } // next pronunciation
         } // there were pronunciations
         iWord++;
         // Whole-percent progress over distinct words.
         iPercentComplete = iWord*100 / iWordCount;
      } // next word
      rsWords.close();
      sqlDistinctWords.close();
      insertWord.close();

      if (!isCancelling()) {
         // Skipped when cancelled, so the last "Adding" status remains.
         setStatus("Utterances complete, "+iWordCount+" distinct word"+(iWordCount==1?"":"s")+" for "+utterances.getName());
      }
      // All statements are closed before release.
      closeConnection();

   } // end of generateUtterances()
   
   /**
    * Identify the layers used to generate this layer.
    * @param iLayerId The layer being generated.
    * @param iAuxiliary Auxiliary layer ID.
    * @return A set of canonical layer IDs.
    */
   public Set<Integer> layerDependencies(int iLayerId, Integer iAuxiliary) {
      // TreeSet keeps the ids sorted; at most the single source layer id is added.
      Set<Integer> layers = new TreeSet<Integer>();
      // Any failure, including a missing or non-numeric LayerId, is swallowed and yields an empty
      // set.
      try {
         // find the layer used for the source layer
         Properties settings = loadSettings(iLayerId, iAuxiliary);
         // new Integer(String) throws NumberFormatException for null or non-numeric text, which
         // the catch absorbs.
         layers.add(new Integer(settings.getProperty("LayerId")));
      } catch (Throwable e) {
      } finally {
         // Runs on success and failure alike, so the connection is released either way.
         closeConnection();
      }
      return layers;
   }
   
   /**
    * Returns name=value parameters to pass to the configuration applet.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary layer ID, or null if no auxiliary layer.
    *
    * @return name=value parameters with the following entries:
    *    <table>
    *    <caption>Parameters</caption>
    *    <tr><td>LexiconIds</td><td>Comma-separated list of lexicon table IDs</td></tr>
    *    <tr><td>LexiconNames</td><td>Comma-separated list of lexicon table names</td></tr>
    *    <tr><td>Lexicon_*_field_*</td><td>Ordered list of each lexicon table's columns, except serial and supplemental</td></tr>
    *    <tr><td>LayerIds</td><td>Comma-separated list of transcription layer IDs</td></tr>
    *    <tr><td>LayerNames</td><td>Comma-separated list of transcription layer names</td></tr>
    *    </table>
    */
   public Properties configurationAppletParameters(int iLayerId, Integer iAuxiliary) {
      // Filled in two independent try blocks, so a failure in one still leaves the other's
      // entries.
      Properties parameters = new Properties();

      // add lexicon table names and ids
      String sLexiconIds = "";
      String sLexiconNames = "";
      String sLayerIds = "";
      String sLayerNames = "";
      try {
         // Lexicons are listed by name; the id and name lists stay in the same order.
         PreparedStatement sql = getConnection().prepareStatement("SELECT * FROM FlatFileDictionary_lexicon ORDER BY name");
         ResultSet rs = sql.executeQuery();
         while (rs.next()) {
            // Separators are added before every entry but the first, keeping ids and names aligned
            // by position.
            if (sLexiconIds.length() > 0) {
               sLexiconIds += ",";
               sLexiconNames += ",";
            }
            sLexiconIds += rs.getString("lexicon_id");
            // Commas in names become spaces so the list can still be split on commas: "Irish,
            // modern" becomes "Irish  modern".
            sLexiconNames += rs.getString("name").replaceAll(",", " ");
            
            // add a parameter for the lexicon's columns
            // (except serial and supplemental)
            PreparedStatement sqlFirstWord = getConnection().prepareStatement(
               "SELECT * FROM FlatFileDictionary_lexicon_"+rs.getString("lexicon_id")+" LIMIT 1");
            // Column names are read from the prepared statement's metadata, without executing the
            // query.
            ResultSetMetaData meta = sqlFirstWord.getMetaData();
            // Field numbers count only the kept columns from 1: for columns serial, word, pron,
            // word becomes field_1 and pron field_2.
            int iField = 1;
            // JDBC column indexes are 1-based, so the loop runs from 1 to getColumnCount()
            // inclusive.
            for (int iColumn = 1; iColumn < meta.getColumnCount()+1; iColumn++) {
               if (meta.getColumnName(iColumn).equals("serial")) continue;
               if (meta.getColumnName(iColumn).equals("supplemental")) continue;
               parameters.setProperty("Lexicon_"+rs.getString("lexicon_id")
                                      +"_field_"+(iField++),
                                      meta.getColumnName(iColumn));
            }
            sqlFirstWord.close();
         }         
         rs.close();
         sql.close();
      } catch(Exception e) {
      } finally {
         closeConnection();
      }
      // Empty strings are published when no lexicons were found or the query failed.
      parameters.setProperty("LexiconIds", sLexiconIds);
      parameters.setProperty("LexiconNames", sLexiconNames);
      
      // add layer names and ids
      try {
         // Candidate source layers have word scope and either type 'T' or id 0 or 2, excluding the
         // layer being configured.
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT * FROM layer"
            +" WHERE scope = 'W' AND (type = 'T'"
            +" OR layer_id IN (0,2))"
            +" AND layer_id <> ?"
            +" ORDER BY scope DESC, layer_id");
         // The only placeholder is the layer being configured, so it cannot be offered as its own
         // source.
         sql.setInt(1, iLayerId); // don't use same layer as source
         ResultSet rs = sql.executeQuery();
         while (rs.next()) {
            if (sLayerIds.length() > 0) {
               sLayerIds += ",";
               sLayerNames += ",";
            }
            sLayerIds += rs.getString("layer_id");
            // Commas in descriptions become spaces, as with lexicon names.
            sLayerNames += rs.getString("short_description").replaceAll(",", " ");
         }         
      } catch(Exception e) {
      } finally {
         // The connection is released even if the query fails.
         closeConnection();
      }
      parameters.setProperty("LayerIds", sLayerIds);
      // Empty when no candidate layers were found or the query failed.
      parameters.setProperty("LayerNames", sLayerNames);

      // The caller receives both the lexicon entries and the layer entries in one Properties
      // object.
      return parameters;
   }
} // end of class FlatFileDictionaryDataGenerator
