/*
 * Fills a destination annotation layer with dictionary transcriptions of the labels on a
 * configured source layer. It can work on the whole layer, on one transcript, on every instance of
 * one spelling, or on one word annotation. The bulk methods share one sequence: load settings,
 * build a language-filter SQL join and clause, delete old destination rows, then look up each
 * distinct source label in a CelexGermanDictionary from the per-layer cache and insert each result
 * with a rising ordinal. When the source layer has scope 'S', the segment labels of each word are
 * concatenated in ordinal_in_word order to form the label that is looked up. For "D" (DISC)
 * layers, labels with no dictionary entry can go through hesitationToDISC, evenly spaced segments
 * can be built by createSegmentsForWord, and annotations on layer 23 can replace dictionary output
 * through useEventsForWord.
 */
package nz.ac.zenrazo.ling.celex.german;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * Extension of LayerDataGenerator to use the CELEX dictionary for an associated
 * layer.
 *
 * <p>The following settings are supported:
 * </p>
 * <ul>
 * <li><tt>LayerId</tt></li>
 * <li><tt>Language</tt></li>
 * <li><tt>GenerateSegments</tt> - if this is "true", then when 
 * a new phonemic transcription is 
 * added to a word that does not have any existing phonemic
 * transcriptions, segments for this transcription are also created.</li>
 * <li><tt>PronounceOverridesCelex</tt> - If this is "true", then if 
 * a phonemic transcription layer has
 * 'pronounce' events (layer 23) that are linked to the word, the
 * 'pronounce' events are used to set the pronunciation instead of generating
 * the transcription from CELEX.
 * </ul>
 */
public class CelexGermanDataGenerator extends LayerDataGenerator{

   // Attributes:

   /** Cache of transcription dictionaries */
   protected HashMap<Integer,CelexGermanDictionary> mDictionaries
      = new HashMap<Integer,CelexGermanDictionary>();

   // Accessors and Mutators:

   /**
    * Accessor for Cache of transcription dictionaries.
    * @return Cache of transcription dictionaries.
    */
   public HashMap<Integer,CelexGermanDictionary> getDictionaries()
   {
      return mDictionaries;
   } // end of getDictionaries()

   /**
    * Mutator for Cache of transcription dictionaries.
    * @param mNewDictionaries Cache of transcription dictionaries.
    */
   public void setDictionaries(HashMap<Integer,CelexGermanDictionary> mNewDictionaries)
   {
      // Replaces the whole cache, so dictionaries already built for other layer IDs are dropped
      // unless the new map also holds them.
      mDictionaries = mNewDictionaries;
   } // end of setDictionaries()

   // Methods:
   
   /**
    * Constructor.
    * @param oNewOnzeMiner The parent miner.
    */
   public CelexGermanDataGenerator(
      Labbcat oNewOnzeMiner)
   {
      super(oNewOnzeMiner);
   } // end of constructor

   /** The Language setting when there is none: German */
   protected String sDefaultLanguage = "de.*";

   /**
    * Gets a CelexGermanDictionary suitable for labelling the given layer, using the
    * current CELEX dictionary.
    * Dictionaries are cached, so requesting the same dictionary multiple times is not 
    * a big performance hit.
    * @param iLayerId The ID of the layer to label.
    * @param iAuxiliary An auxiliary object.
    * @return A dictionary.
    */
   public CelexGermanDictionary getDictionary(int iLayerId, Integer iAuxiliary) throws Exception {
      // The cache key is the layer ID alone. iAuxiliary only matters when the entry is first
      // built, so a later call for the same layer with a different auxiliary gets back the
      // dictionary built with the first one.
      if (!mDictionaries.containsKey(iLayerId)) {
         mDictionaries.put(iLayerId, new CelexGermanDictionary(getLabbcat(), iLayerId, iAuxiliary));
      }
      return mDictionaries.get(iLayerId);
   } // end of getDictionary()

   /**
    * Generates the data for the specified layer.
    * @param iLayerId The layer ID.
    * @param iAuxiliary An auxiliary object.
    */
   public void generateLayer(
      int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Sql is only checked for being configured, LayerId names the source layer, and Language is
      // a regular expression. Each boolean flag is true only when its value is exactly "true", so
      // "True" or "yes" count as false.
      Properties mConfig = loadSettings(iLayerId, iAuxiliary);
      
      String sConfig = mConfig.getProperty("Sql");
      boolean bPronounceOverridesCelex = "true".equals(mConfig.getProperty("PronounceOverridesCelex"));
      boolean bGenerateSegments = "true".equals(mConfig.getProperty("GenerateSegments"));
      // Integer.parseInt throws NumberFormatException when LayerId is missing or not numeric, and
      // this happens before the Sql check below gets a chance to raise
      // LayerNotConfiguredException.
      int iSourceLayerId = Integer.parseInt(mConfig.getProperty("LayerId"));
      String sLanguage = mConfig.getProperty("Language");
      // Only a missing Language falls back to "de.*". A setting that is present but empty stays
      // empty and switches off all language filtering below.
      if (sLanguage == null) sLanguage = sDefaultLanguage;
      
      if (sConfig == null || sConfig.trim().length() == 0) {
         throw new LayerNotConfiguredException(iLayerId);
      }

      String sLayerType = getLayerType(iLayerId);

      String sSourceTable = getLabbcat().getLayerTableName(iSourceLayerId);
      char cSourceScope = getLabbcat().getLayerScope(iSourceLayerId);
      String sDestinationTable = getLabbcat().getLayerTableName(iLayerId);
      // The regex is spliced into a single-quoted SQL literal, so quotes and backslashes are
      // escaped first. Escaping runs after the null check because escapeSqlString would fail on
      // null.
      sLanguage = escapeSqlString(sLanguage);
      String sLanguageJoin = "", sLanguageClause = "";
      // The filter takes the transcript's 'language' attribute when it is non-empty, otherwise the
      // corpus language, and matches it with MySQL REGEXP, which is unanchored and so matches
      // anywhere in the value. When both are null the COALESCE is NULL and the row fails the
      // clause. Such words are left out of every statement below, including the delete.
      if (sLanguage.length() > 0) {
         sLanguageJoin = " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
            + " LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
            + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
         sLanguageClause = " AND COALESCE(IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '" + sLanguage + "'";
         
         // check whether there are any annotations on layer 20 that can specify the language
         PreparedStatement sql = getConnection().prepareStatement("SELECT COUNT(*) FROM " + getLabbcat().getLayerTableName(20));
         ResultSet rs = sql.executeQuery();
         rs.next();
         // The layer-20 join is added only when that table has at least one row anywhere. When the
         // table is empty the simpler transcript/corpus filter stays in force.
         if (rs.getInt(1) > 0) {
            // A layer-20 annotation counts when it is in the same transcript and turn and its span
            // covers the word's start offset (meta start <= word start < meta end). Its label then
            // takes precedence in the COALESCE below. The INNER JOINs on anchor also require every
            // source row to have both anchors.
            sLanguageJoin += " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
               +" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
               +" LEFT OUTER JOIN (" + getLabbcat().getLayerTableName(20) + " meta_lang"
                  +" INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
                  +" INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
                  +" ON meta_lang.ag_id = tws.ag_id AND meta_lang.turn_annotation_id = tws.turn_annotation_id"
                  +" AND meta_start_lang.offset <= source_start.offset"
                  +" AND meta_end_lang.offset > source_start.offset";
            sLanguageClause = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '" + sLanguage + "'";
         }
         rs.close();
         sql.close();
      }


      setStatus("Delete existing layer data");
      PreparedStatement sqlDelete ;
      sqlDelete = getConnection().prepareStatement("SELECT COUNT(*) FROM " + getLabbcat().getLayerTableName(20));
      ResultSet rsDelete = sqlDelete.executeQuery();
      rsDelete.next();
      rsDelete.getInt(1);
      rsDelete.close();
      sqlDelete.close();
      // Removes every destination row with a non-empty label that passes the language filter,
      // across all transcripts. Rows whose label is NULL or '' are kept, because COALESCE turns
      // NULL into '' before the comparison.
      sqlDelete = getConnection().prepareStatement(
         "DELETE tws.* FROM " + sDestinationTable + " tws" +
            sLanguageJoin + " WHERE COALESCE(tws.label,'') <> ''" + sLanguageClause);
      sqlDelete.executeUpdate();
      sqlDelete.close();
      
      

      String sSegmentTable = getLabbcat().getSegmentTableName();
      String sTranscriptTable = getLabbcat().getTranscriptTableName();

      // get the word transcription dictionary
      CelexGermanDictionary dictionary = getDictionary(iLayerId, iAuxiliary);

      // iterate over distinct words in the source table, so we can find out how many there are:
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(
         "SELECT COUNT(DISTINCT tws.label) AS wordCount"
         +" FROM "+sSourceTable+" tws" + sLanguageJoin
         +" WHERE tws.label IS NOT NULL"
         +" AND tws.label <> ''" + sLanguageClause);
      // For segment-scope sources a word is the concatenation of its segment labels, e.g. segments
      // "h","a","u","s" with ordinals 1 to 4 give "haus". This subquery has no other WHERE
      // condition, so replaceAll turns the clause's leading " AND" into " WHERE". When there is no
      // language filter, no WHERE is emitted at all.
      if (cSourceScope == 'S') {
         sqlDistinctWords.close();
         sqlDistinctWords = getConnection().prepareStatement(
            "SELECT COUNT(DISTINCT word) AS wordCount"
            +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS word"
            +" FROM "+sSourceTable+" tws" + sLanguageJoin
            + sLanguageClause.replaceAll("AND", "WHERE")
            +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word) words");
      }
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      // iWordCount feeds the status text and is later the divisor for progress. When it is zero
      // the loop below never runs, so the division is not reached.
      int iWordCount = rsWords.getInt("wordCount");
      setStatus("Updating " + iWordCount + " distinct word" + (iWordCount == 1?"":"s"));
      rsWords.close();
      sqlDistinctWords.close();
      
      // iterate over distinct words
      sqlDistinctWords = getConnection().prepareStatement(
         "SELECT DISTINCT tws.label"
         +" FROM "+sSourceTable+" tws" + sLanguageJoin
         +" WHERE tws.label IS NOT NULL"
         +" AND tws.label <> ''" + sLanguageClause
         +" ORDER BY tws.label");
      if (cSourceScope == 'S') {
         sqlDistinctWords.close();
         sqlDistinctWords = getConnection().prepareStatement(
            "SELECT DISTINCT label"
            +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS label"
            +" FROM "+sSourceTable+" tws" + sLanguageJoin
            + sLanguageClause.replaceAll("AND", "WHERE")
            +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word) words"
            +" ORDER BY label");
      }
      // Each row here is one distinct label. The insert statement below writes a transcription to
      // every instance of that label in one step, rather than word by word.
      rsWords = sqlDistinctWords.executeQuery();
      PreparedStatement insertWord;
      // BINARY makes the label comparison case-sensitive for DISC layers
      insertWord = getConnection().prepareStatement("INSERT INTO "+sDestinationTable
         +" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
         +" SELECT tws.ag_id, ?, " + 50 + ", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id, tws.word_annotation_id, ?"
         +" FROM "+sSourceTable+" tws" + sLanguageJoin
         +" WHERE tws.label = " + ("D".equals(sLayerType) ? "BINARY" : "") + " ?" + sLanguageClause
         +" ORDER BY tws.ag_id, tws.turn_annotation_id");
      // The segment-scope form rebuilds the words in an unfiltered subquery and joins them back to
      // the transcript table, so anchors and IDs come from the word rows. The language filter then
      // applies to those word rows. The placeholder order is the same as above.
      if (cSourceScope == 'S') {
         insertWord.close();
         insertWord = getConnection().prepareStatement("INSERT INTO "+sDestinationTable
            +" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
            +" SELECT tws.ag_id, ?, " + 50 + ", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn"
            +",tws.word_annotation_id, tws.word_annotation_id, ?"
            +" FROM (SELECT word_annotation_id,GROUP_CONCAT(label ORDER BY ordinal_in_word SEPARATOR '') AS label"
            + " FROM "+sSourceTable+" GROUP BY word_annotation_id ORDER BY word_annotation_id, ordinal_in_word) s"
            +" INNER JOIN "+sTranscriptTable+" tws ON s.word_annotation_id = tws.word_annotation_id"
            + sLanguageJoin
            +" WHERE s.label = " + ("D".equals(sLayerType) ? "BINARY" : "") + " ?" + sLanguageClause);
      }
      
      // create segments for existing phonemic transcriptions
      PreparedStatement sqlNoSegments = getConnection().prepareStatement(
         "SELECT DISTINCT tws.word_annotation_id"
         +" FROM "+sSourceTable+" tws" + sLanguageJoin
         +" WHERE tws.label = ?" + sLanguageClause
         +" AND NOT EXISTS (SELECT *"
         +" FROM "+sSegmentTable+" s "
         +" WHERE s.word_annotation_id = tws.word_annotation_id)"
         +" ORDER BY tws.word_annotation_id");
         
      // iWord counts processed distinct labels for the progress figure. sqlNoSegments finds words
      // with the given source label that have no rows at all in the segment table.
      int iWord = 0;
      // Cancelling is checked once per label and once per dictionary entry. Rows inserted before
      // the cancel stay in the table.
      while(rsWords.next() && !isCancelling()) {
         String sSource = rsWords.getString("label");
         insertWord.setString(3, sSource);
         // A null result sends DISC layers to the hesitation fallback. Any other layer type gets
         // no annotation for that label.
         Vector<String> vDestination = dictionary.lookupAllEntries(sSource);
         if (vDestination != null) {
            boolean bFirst = true;
            // Ordinals run across all entries of a label, including split variants. For a non-DISC
            // layer, entries ["a|b", "c"] are inserted as a=1, b=2, c=3.
            int iOrdinal = 1;
            for(String sDestination : vDestination) {
               if (isCancelling()) break;
               // Entries are split on '|' only for non-DISC layers. A DISC layer stores the whole
               // string, '|' included, as one label. StringTokenizer drops empty tokens, so "a||b"
               // yields just two variants.
               if (sDestination.indexOf('|') >= 0 && !"D".equals(sLayerType)) {
                  // multiple phonemic representations
                  StringTokenizer stVariants = new StringTokenizer(sDestination, "|");
                  while(stVariants.hasMoreTokens()) {
                     String sVariant = stVariants.nextToken();
                     insertWord.setString(1, sVariant);
                     insertWord.setInt(2, iOrdinal++);
                     insertWord.executeUpdate();
                  }
               } else {
                  insertWord.setString(1, sDestination);
                  insertWord.setInt(2, iOrdinal++);
                  insertWord.executeUpdate();
         
                  // Segments come only from the first dictionary entry and only for DISC layers,
                  // one segment per character. They are made only for words that had no segments
                  // at all, and 1 is passed as the segment layer ID.
                  if (bGenerateSegments && bFirst && "D".equals(sLayerType)) {
                     // if there are no existing segments and we are creating one segment per letter
                     // assume they must be the same
                     sqlNoSegments.setString(1, sSource);
                     ResultSet rsNoSeg = sqlNoSegments.executeQuery();
                     while(rsNoSeg.next()) {
                        createSegmentsForWord(
                           rsNoSeg.getInt("word_annotation_id"),
                           1,
                           sDestination);
                     }
                     rsNoSeg.close();
                  }
               }
               bFirst = false;
            } // next variant
         } else if ("D".equals(sLayerType)) {
            // try hesitation
            String sDestination = hesitationToDISC(sSource);
            if (sDestination != null) {
               insertWord.setString(1, sDestination);
               insertWord.setInt(2, 1);
               insertWord.executeUpdate();
         
               if (bGenerateSegments) {
                  // if there are no existing segments and we are creating one segment per letter
                  // assume they must be the same
                  sqlNoSegments.setString(1, sSource);
                  ResultSet rsNoSeg = sqlNoSegments.executeQuery();
                  while(rsNoSeg.next()) {
                     createSegmentsForWord(
                        rsNoSeg.getInt("word_annotation_id"),
                        1,
                        sDestination);
                  }
                  rsNoSeg.close();
               }
            }
         }
         iWord++;
         // Dictionary work is scaled to 0 to 90 percent, leaving room for the pronounce pass. With
         // 100 words, after the 45th word the integer result is 45*90/100 = 40.
         iPercentComplete = iWord * 90 / iWordCount;
      } // next distinct word

      
      // The override runs only for DISC layers with a word-scope source. It runs after every
      // dictionary row is in place, so useEventsForWord's deleteWord can remove those rows and
      // replace them.
      if (bPronounceOverridesCelex && "D".equals(sLayerType) && cSourceScope != 'S') {
         setStatus("Looking for 'pronounce' events...");
         boolean bThereWereEvents = false;
         // The INNER JOIN on layer 23 limits the query to words that have at least one row there.
         // useEventsForWord then decides whether any of those rows bound the word.
         PreparedStatement sqlPronounceWords = getConnection().prepareStatement(
            "SELECT DISTINCT tws.word_annotation_id"
            +" FROM "+sSourceTable+" tws" 
            +" INNER JOIN "+getLabbcat().getLayerTableName(23)+" nw"
            +" ON nw.word_annotation_id = tws.word_annotation_id"
            + sLanguageJoin
            +" WHERE tws.label IS NOT NULL"
            +" AND tws.label <> ''" + sLanguageClause
            +" ORDER BY tws.word_annotation_id");
         ResultSet rsPronounceWords = sqlPronounceWords.executeQuery();
         while(rsPronounceWords.next() && !isCancelling()) {
            int lWordAnnotationId = rsPronounceWords.getInt("word_annotation_id");
            // useEventsForWord is on the left of || so it is called for every word. With the
            // operands swapped, the first true result would short-circuit the remaining calls.
            bThereWereEvents = useEventsForWord(lWordAnnotationId, iLayerId, 23) || bThereWereEvents;
         }
         rsPronounceWords.close();
         sqlPronounceWords.close();
         if (!bThereWereEvents) setStatus("There were no 'pronounce' events.");
      }

      iPercentComplete = 100;

      // After a cancel the completion message is not shown, so the last progress status stays
      // visible.
      if (!isCancelling()) setStatus("Layer complete, " + iWordCount + " distinct word" + (iWordCount == 1?"":"s"));
      closeConnection();
   } // end of generateLayer()

   /**
    * Generates the data for the specified layer for the specified transcript.
    * @param iLayerId The layer ID.
    * @param iAuxiliary An auxiliary object.
    * @param iAgId The transcript ID.
    */
   public void generateTranscript(
      int iLayerId, Integer iAuxiliary, int iAgId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Same settings handling as generateLayer, but every statement below is limited to the
      // transcript iAgId.
      Properties mConfig = loadSettings(iLayerId, iAuxiliary);
      
      String sConfig = mConfig.getProperty("Sql");
      boolean bPronounceOverridesCelex = "true".equals(mConfig.getProperty("PronounceOverridesCelex"));
      boolean bGenerateSegments = "true".equals(mConfig.getProperty("GenerateSegments"));
      int iSourceLayerId = Integer.parseInt(mConfig.getProperty("LayerId"));
      String sLanguage = mConfig.getProperty("Language");
      if (sLanguage == null) sLanguage = sDefaultLanguage;
      
      if (sConfig == null || sConfig.trim().length() == 0) {
         throw new LayerNotConfiguredException(iLayerId);
      }

      String sLayerType = getLayerType(iLayerId);

      String sSourceTable = getLabbcat().getLayerTableName(iSourceLayerId);
      char cSourceScope = getLabbcat().getLayerScope(iSourceLayerId);
      String sDestinationTable = getLabbcat().getLayerTableName(iLayerId);
      sLanguage = escapeSqlString(sLanguage);
      String sSegmentTable = getLabbcat().getSegmentTableName();
      String sTranscriptTable = getLabbcat().getTranscriptTableName();

      // get the word transcription dictionary
      CelexGermanDictionary dictionary = getDictionary(iLayerId, iAuxiliary);


      String sLanguageJoin = "", sLanguageClause = "";
      if (sLanguage.length() > 0) {
         sLanguageJoin = " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
            + " LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
            + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
         sLanguageClause = " AND COALESCE(IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '" + sLanguage + "'";
         
         // check whether there are any annotations on layer 20 in this transcript that can specify the language
         PreparedStatement sql = getConnection().prepareStatement("SELECT COUNT(*) FROM " + getLabbcat().getLayerTableName(20) + " WHERE ag_id = ?");
         sql.setInt(1, iAgId);
         ResultSet rs = sql.executeQuery();
         rs.next();
         if (rs.getInt(1) > 0) {
            sLanguageJoin += " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
               +" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
               +" LEFT OUTER JOIN (" + getLabbcat().getLayerTableName(20) + " meta_lang"
                  +" INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
                  +" INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
                  +" ON meta_lang.ag_id = tws.ag_id AND meta_lang.turn_annotation_id = tws.turn_annotation_id"
                  +" AND meta_start_lang.offset <= source_start.offset"
                  +" AND meta_end_lang.offset > source_start.offset";
            sLanguageClause = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '" + sLanguage + "'";
         }
         rs.close();
         sql.close();
      }

      // dispose of any existing data
      PreparedStatement sqlDelete = getConnection().prepareStatement(
         "DELETE tws.* FROM " + sDestinationTable + " tws" +
            sLanguageJoin + " WHERE COALESCE(tws.label,'') <> '' AND tws.ag_id = ?" + sLanguageClause);
      sqlDelete.setInt(1, iAgId);
      sqlDelete.executeUpdate();
      
      // iterate over distinct words in the source table, so we can find out how many there are:
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(
         "SELECT COUNT(DISTINCT tws.label) AS wordCount"
         +" FROM "+sSourceTable+" tws" + sLanguageJoin
         +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
         +" AND tws.ag_id = ?" + sLanguageClause);
      if (cSourceScope == 'S') {
         sqlDistinctWords.close();
         sqlDistinctWords = getConnection().prepareStatement(
            "SELECT COUNT(DISTINCT word) AS wordCount"
            +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS word"
            +" FROM "+sSourceTable+" tws" + sLanguageJoin
            +" WHERE tws.ag_id = ?" + sLanguageClause
            +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word) words");
      }
      // ag_id is the first placeholder in both forms of the query, so index 1 is correct whichever
      // statement was prepared.
      sqlDistinctWords.setInt(1, iAgId);
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");
      setStatus("There " + (iWordCount == 1?"is ":"are ") + iWordCount + " distinct word" + (iWordCount == 1?"":"s")
         + " in transcript '"
         + iAgId+"'"
         + " (Source layer " + iSourceLayerId + " - " + cSourceScope + ")");
      rsWords.close();
      sqlDistinctWords.close();
      
      // iterate over distinct words
      sqlDistinctWords = getConnection().prepareStatement(
         "SELECT DISTINCT tws.label"
         +" FROM "+sSourceTable+" tws" + sLanguageJoin
         +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
         +" AND tws.ag_id = ?" + sLanguageClause
         +" ORDER BY label");
      // Unlike generateLayer, this subquery already has "WHERE tws.ag_id = ?", so the language
      // clause's leading AND can be appended as it is.
      if (cSourceScope == 'S') {
         sqlDistinctWords.close();
         sqlDistinctWords = getConnection().prepareStatement(
            "SELECT DISTINCT label"
            +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS label"
            +" FROM "+sSourceTable+" tws" + sLanguageJoin
            +" WHERE tws.ag_id = ?" + sLanguageClause
            +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word) words"
            +" ORDER BY label");
      }
      sqlDistinctWords.setInt(1, iAgId);
      rsWords = sqlDistinctWords.executeQuery();
      PreparedStatement insertWord;
      // BINARY makes the label comparison case-sensitive for DISC layers
      insertWord = getConnection().prepareStatement("INSERT INTO "+sDestinationTable
         +" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
         +" SELECT tws.ag_id, ?, " + 50 + ", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id, tws.word_annotation_id, ?"
         +" FROM "+sSourceTable+" tws USE INDEX (IDX_LABEL)" + sLanguageJoin
         +" WHERE tws.ag_id = ? AND tws.label = " + ("D".equals(sLayerType) ? "BINARY" : "") + " ?" + sLanguageClause);
      if (cSourceScope == 'S') {
         insertWord.close();
         // The ag_id placeholder sits in the subquery, which comes before the label placeholder.
         // This keeps the index order 3 = ag_id, 4 = label the same as in the word-scope form.
         insertWord = getConnection().prepareStatement("INSERT INTO "+sDestinationTable
            +" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
            +" SELECT tws.ag_id, ?, " + 50 + ", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn"
            +",tws.word_annotation_id, tws.word_annotation_id, ?"
            +" FROM (SELECT word_annotation_id,GROUP_CONCAT(label ORDER BY ordinal_in_word SEPARATOR '') AS label"
            + " FROM "+sSourceTable+" seg WHERE seg.ag_id = ? GROUP BY word_annotation_id ORDER BY word_annotation_id, ordinal_in_word) s"
            +" INNER JOIN "+sTranscriptTable+" tws ON s.word_annotation_id = tws.word_annotation_id"
            + sLanguageJoin
            +" WHERE s.label = " + ("D".equals(sLayerType) ? "BINARY" : "") + " ?" + sLanguageClause);
      }
      // JDBC keeps a parameter's value until it is set again, so ag_id is bound once here and
      // reused by every executeUpdate in the loop.
      insertWord.setInt(3, iAgId);
      
      // create segments for existing phonemic transcriptions
      PreparedStatement sqlNoSegments = getConnection().prepareStatement(
         "SELECT DISTINCT tws.word_annotation_id"
         +" FROM "+sSourceTable+" tws" + sLanguageJoin
         +" WHERE tws.label = ?"
         +" AND tws.ag_id = ?" + sLanguageClause
         +" AND NOT EXISTS (SELECT *"
         +" FROM "+sSegmentTable+" s "
         +" WHERE s.word_annotation_id = tws.word_annotation_id)"
         +" ORDER BY tws.word_annotation_id");
      // The transcript ID stays fixed. Only the label parameter 1 changes per lookup.
      sqlNoSegments.setInt(2, iAgId);
         
      int iWord = 0;
      while(rsWords.next() && !isCancelling()) {
         String sSource = rsWords.getString("label");
         insertWord.setString(4, sSource);
         Vector<String> vDestination = dictionary.lookupAllEntries(sSource);
         if (vDestination != null) {
            boolean bFirst = true;
            int iOrdinal = 1;
            for(String sDestination : vDestination) {
               if (isCancelling()) break;
               // A blank entry is skipped before bFirst is cleared and before an ordinal is used.
               // The first non-blank entry is then treated as the first, both for segments and for
               // ordinal 1.
               if (sDestination.trim().length() == 0) continue; // no transcription
               if (sDestination.indexOf('|') >= 0 && !"D".equals(sLayerType)) {
                  // multiple representations
                  StringTokenizer stVariants = new StringTokenizer(sDestination, "|");
                  while(stVariants.hasMoreTokens()) {
                     String sVariant = stVariants.nextToken();
                     insertWord.setString(1, sVariant);
                     insertWord.setInt(2, iOrdinal++);
                     insertWord.executeUpdate();
                  }
               } else {
                  insertWord.setString(1, sDestination);
                  insertWord.setInt(2, iOrdinal++);
                  insertWord.executeUpdate();
                  
                  if (bGenerateSegments && bFirst && "D".equals(sLayerType)) {
                     // if there are no existing segments and we are creating one segment per letter
                     // assume they must be the same
                     sqlNoSegments.setString(1, sSource);
                     ResultSet rsNoSeg = sqlNoSegments.executeQuery();
                     while(rsNoSeg.next()) {
                        createSegmentsForWord(
                           rsNoSeg.getInt("word_annotation_id"),
                           1,
                           sDestination);
                     }
                     rsNoSeg.close();
                  }
               }
               bFirst = false;
            } // next variant
         } else if ("D".equals(sLayerType)) {
            // try parsing hesitation
            String sDestination = hesitationToDISC(sSource);
            if (sDestination != null) {
               insertWord.setString(1, sDestination);
               insertWord.setInt(2, 1);
               insertWord.executeUpdate();
         
               if (bGenerateSegments) {
                  // if there are no existing segments and we are creating one segment per letter
                  // assume they must be the same
                  sqlNoSegments.setString(1, sSource);
                  ResultSet rsNoSeg = sqlNoSegments.executeQuery();
                  while(rsNoSeg.next()) {
                     createSegmentsForWord(
                        rsNoSeg.getInt("word_annotation_id"),
                        1,
                        sDestination);
                  }
                  rsNoSeg.close();
               }
            }
         }
         iWord++;
         // Unlike generateLayer, the dictionary pass here uses the full 0 to 100 scale before the
         // pronounce pass.
         iPercentComplete = iWord * 100 / iWordCount;
      } // next distinct word
      rsWords.close();
      sqlDistinctWords.close();
      insertWord.close();

      // Same override rule as in generateLayer: DISC layers with a word-scope source only, and
      // only after all dictionary rows exist.
      if (bPronounceOverridesCelex && "D".equals(sLayerType) && cSourceScope != 'S') {
         setStatus("Looking for 'pronounce' events...");
         boolean bThereWereEvents = false;
         PreparedStatement sqlPronounceWords = getConnection().prepareStatement(
            "SELECT DISTINCT tws.word_annotation_id"
            +" FROM "+sSourceTable+" tws" + sLanguageJoin
            +" INNER JOIN "+getLabbcat().getLayerTableName(23)+" nw"
            +" ON nw.word_annotation_id = tws.word_annotation_id"
            +" WHERE tws.label IS NOT NULL"
            +" AND tws.label != ''"
            +" AND tws.ag_id = ?" + sLanguageClause);
         sqlPronounceWords.setInt(1, iAgId);
         ResultSet rsPronounceWords = sqlPronounceWords.executeQuery();
         while(rsPronounceWords.next() && !isCancelling()) {
            int lWordAnnotationId = rsPronounceWords.getInt("word_annotation_id");
            // Calling useEventsForWord first keeps it running for every word, even after one word
            // has already reported events.
            bThereWereEvents = useEventsForWord(lWordAnnotationId, iLayerId, 23) || bThereWereEvents;
         }
         rsPronounceWords.close();
         sqlPronounceWords.close();
         if (!bThereWereEvents) setStatus("There were no 'pronounce' events.");
      }
      sqlNoSegments.close();
      

      iPercentComplete = 100;

      if (!isCancelling()) setStatus("Transcript complete, " + iWordCount + " distinct word" + (iWordCount == 1?"":"s"));
      closeConnection();
   } // end of generateTranscript()
   
   /**
    * Generates the data for the specified layer for the specified word.
    * @param iLayerId The layer ID.
    * @param iAuxiliary An auxiliary object.
    * @param sWordOrthography The word orthography.
    */
   public void generateWord(
      int iLayerId, Integer iAuxiliary, String sWordOrthography)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Handles every instance of one spelling. Unlike the bulk methods, it rewrites each instance
      // separately through deleteWord and addWordAnnotation.
      Properties mConfig = loadSettings(iLayerId, iAuxiliary);
      
      String sConfig = mConfig.getProperty("Sql");
      boolean bPronounceOverridesCelex = "true".equals(mConfig.getProperty("PronounceOverridesCelex"));
      boolean bGenerateSegments = "true".equals(mConfig.getProperty("GenerateSegments"));
      int iSourceLayerId = Integer.parseInt(mConfig.getProperty("LayerId"));
      String sLanguage = mConfig.getProperty("Language");
      if (sLanguage == null) sLanguage = sDefaultLanguage;
      
      if (sConfig == null || sConfig.trim().length() == 0) {
         throw new LayerNotConfiguredException(iLayerId);
      }

      String sLayerType = getLayerType(iLayerId);
      String sSourceTable = getLabbcat().getLayerTableName(iSourceLayerId);
      char cSourceScope = getLabbcat().getLayerScope(iSourceLayerId);
      sLanguage = escapeSqlString(sLanguage);

      String sLanguageJoin = "", sLanguageClause = "";
      if (sLanguage.length() > 0) {
         sLanguageJoin = " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
            + " LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
            + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
         sLanguageClause = " AND COALESCE(IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '" + sLanguage + "'";
         
         // check whether there are any annotations on layer 20 that can specify the language
         PreparedStatement sql = getConnection().prepareStatement("SELECT COUNT(*) FROM " + getLabbcat().getLayerTableName(20));
         ResultSet rs = sql.executeQuery();
         rs.next();
         if (rs.getInt(1) > 0) {
            sLanguageJoin += " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
               +" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
               +" LEFT OUTER JOIN (" + getLabbcat().getLayerTableName(20) + " meta_lang"
                  +" INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
                  +" INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
                  +" ON meta_lang.ag_id = tws.ag_id AND meta_lang.turn_annotation_id = tws.turn_annotation_id"
                  +" AND meta_start_lang.offset <= source_start.offset"
                  +" AND meta_end_lang.offset > source_start.offset";
            sLanguageClause = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '" + sLanguage + "'";
         }
         rs.close();
         sql.close();
      }

      // get the word transcription dictionary
      CelexGermanDictionary dictionary = getDictionary(iLayerId, iAuxiliary);
      
      // The lookup happens once, and every instance receives the same representations in the order
      // returned. Entries containing '|' are not split here, and a label missing from the
      // dictionary gets no hesitation fallback.
      Vector<String> vRepresentations = dictionary.lookupAllEntries(sWordOrthography);

      // count how many instances of the word there are
      PreparedStatement sqlInstanceCount = getConnection().prepareStatement(
         "SELECT COUNT(*) as wordCount FROM "+sSourceTable+" tws" + sLanguageJoin + " WHERE tws.label = ?" + sLanguageClause);
      if (cSourceScope == 'S') {
         sqlInstanceCount.close();
         sqlInstanceCount = getConnection().prepareStatement(
            "SELECT COUNT(*) AS wordCount"
            +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS word"
            +" FROM "+sSourceTable+" tws" + sLanguageJoin + sLanguageClause.replaceAll("AND", "WHERE")
            +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word)"
            +" words WHERE word = ?");
      }
      sqlInstanceCount.setString(1, sWordOrthography);
      ResultSet rs = sqlInstanceCount.executeQuery();
      // COUNT(*) without GROUP BY returns exactly one row, so the default of 1 is replaced by the
      // real count.
      long lInstanceCount = 1;
      if (rs.next()) {
         lInstanceCount = rs.getLong("wordCount");
         setStatus("Updating " + lInstanceCount + " instance" + (lInstanceCount == 1?"":"s") + " of the word '" + sWordOrthography + "'");
      }
      rs.close();
      sqlInstanceCount.close();
      
      String sSegmentTable = getLabbcat().getSegmentTableName();

      // create segments for existing phonemic transcriptions
      PreparedStatement sqlNoSegments = getConnection().prepareStatement(
         "SELECT DISTINCT tws.word_annotation_id"
         +" FROM "+sSourceTable+" tws" + sLanguageJoin
         +" WHERE tws.label = ?" + sLanguageClause
         +" AND NOT EXISTS (SELECT *"
         +" FROM "+sSegmentTable+" s "
         +" WHERE s.word_annotation_id = tws.word_annotation_id)"
         +" ORDER BY tws.word_annotation_id");
         
      PreparedStatement sqlInstances = getConnection().prepareStatement(
         "SELECT tws.word_annotation_id"
         +" FROM "+sSourceTable+" tws" + sLanguageJoin
         + " WHERE tws.label = ?" + sLanguageClause
         +" ORDER BY tws.word_annotation_id");
      if (cSourceScope == 'S') {
         sqlInstances.close();
         sqlInstances = getConnection().prepareStatement(
            "SELECT word_annotation_id"
            + " FROM (SELECT tws.word_annotation_id, GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS word"
            + " FROM "+sSourceTable+" tws" + sLanguageJoin
            + sLanguageClause.replaceAll("AND", "WHERE")
            +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word)"
            +" words WHERE word = ?");
      }
      sqlInstances.setString(1, sWordOrthography);
      boolean bPronounceOverridePossible = false;
      // The override applies only to DISC layers whose source layer has word scope, as in the bulk
      // methods.
      if (bPronounceOverridesCelex && "D".equals(sLayerType) && cSourceScope != 'S') {
         bPronounceOverridePossible = true;
      }
      rs = sqlInstances.executeQuery();
      
      // For each instance of this word...
      long lInstance = 0;
      // For each instance, pronounce events win when present and the dictionary is skipped.
      // Otherwise the instance's old annotations are deleted and the representations are added.
      // Cancelling is checked only inside the representation loop, so instances that have none
      // still go through deleteWord.
      while(rs.next()) {
         long l = lInstance++;
         // Progress is set before the instance is processed. With 3 instances it reads 0, 33 and
         // 66, then 100 after the loop.
         iPercentComplete = (int)(l*100L/lInstanceCount);
         int lWordAnnotationId = rs.getInt("word_annotation_id");
         if (bPronounceOverridePossible) {
            if (useEventsForWord(lWordAnnotationId, iLayerId, 23)) {
               continue;
            }
         }
         
         // delete existing annotations
         deleteWord(iLayerId, lWordAnnotationId);
         
         // add the representations
         if (vRepresentations != null) {
            boolean bFirst = true;
            for (String sRepresentation : vRepresentations) {
               if (isCancelling()) break;
               addWordAnnotation(iLayerId, lWordAnnotationId, sRepresentation);
               if (bGenerateSegments && bFirst && "D".equals(sLayerType)) {
                  // if there are no existing segments and we are creating one segment per letter
                  // assume they must be the same
                  sqlNoSegments.setString(1, sWordOrthography);
                  ResultSet rsNoSeg = sqlNoSegments.executeQuery();
                  while(rsNoSeg.next()) {
                     createSegmentsForWord(
                        rsNoSeg.getInt("word_annotation_id"),
                        1,
                        sRepresentation);
                  }
                  rsNoSeg.close();
               }
               bFirst = false;
            } // next representation
         }
         
      } // next instance
      sqlNoSegments.close();
      rs.close();
      sqlInstances.close();
      
      iPercentComplete = 100;
      setStatus("Update complete");
      closeConnection();
   } // end of generateWord()
   
   /**
    * Generates the data for the specified layer for the specified word.
    * @param iLayerId The layer ID.
    * @param iAuxiliary An auxiliary object.
    * @param lWordAnnotationId The word ID.
    */
   public void generateWord(
      int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Handles one word annotation. The language filter here is applied in Java rather than in
      // SQL.
      Properties mConfig = loadSettings(iLayerId, iAuxiliary);
      
      String sLanguage = mConfig.getProperty("Language");
      String wordLanguage = getWordLanguage(lWordAnnotationId);
      // String.matches needs the whole value to match, unlike MySQL REGEXP. With Language "de.*",
      // "de-CH" passes but "swiss-de" does not. There is no "de.*" default here: a missing or
      // empty Language processes every word, and a word with a null language is skipped when
      // Language is set.
      if (sLanguage == null || sLanguage.length() == 0 || (wordLanguage != null && wordLanguage.matches(sLanguage))) {
         
         String sConfig = mConfig.getProperty("Sql");
         boolean bPronounceOverridesCelex = "true".equals(mConfig.getProperty("PronounceOverridesCelex"));
         boolean bGenerateSegments = "true".equals(mConfig.getProperty("GenerateSegments"));
         int iSourceLayerId = Integer.parseInt(mConfig.getProperty("LayerId"));
         
         if (sConfig == null || sConfig.trim().length() == 0) {
            throw new LayerNotConfiguredException(iLayerId);
         }
   
         String sLayerType = getLayerType(iLayerId);
         String sSegmentTable = getLabbcat().getSegmentTableName();
         getLabbcat().getTranscriptTableName();
         getLabbcat().getLayerTableName(iSourceLayerId);
         char cSourceScope = getLabbcat().getLayerScope(iSourceLayerId);
         getLabbcat().getLayerTableName(iLayerId);
         
         // The delete happens before the override check. When events exist, useEventsForWord
         // deletes again and then adds the event labels.
         deleteWord(iLayerId, lWordAnnotationId);
         
         // Unlike the other methods, this override check does not test the source scope.
         if (bPronounceOverridesCelex && "D".equals(sLayerType)) {
            if (useEventsForWord(lWordAnnotationId, iLayerId, 23)) {
               return;
            }
         }
            
         // get the word transcription dictionary
         CelexGermanDictionary dictionary = getDictionary(iLayerId, iAuxiliary);
         
         Vector<String> vWords = new Vector<String>();
         // The segment labels are concatenated in the order getSegmentLabels returns them. For
         // example "h","a","u","s" becomes the single lookup "haus".
         if (cSourceScope == 'S') {
            String sWord = "";
            for(String sSegment : getSegmentLabels(iSourceLayerId, lWordAnnotationId)) sWord += sSegment;
            vWords.add(sWord);
         } else {
            // A word-scope source can hold several labels for one word. Each label is looked up,
            // and all results are added to the same word.
            vWords = getWordLabels(iSourceLayerId, lWordAnnotationId);
         }
         
         for(String sSource : vWords) {
            Vector<String> vDestination = dictionary.lookupAllEntries(sSource);
            if (vDestination != null) {
               boolean bFirst = true;
               for(String sDestination : vDestination) {
                  if (isCancelling()) break;
                  if (sDestination.indexOf('|') >= 0 && !"D".equals(sLayerType)) {
                     // multiple pronunciations
                     StringTokenizer stVariants = new StringTokenizer(sDestination, "|");
                     while(stVariants.hasMoreTokens()) {
                        String sVariant = stVariants.nextToken();
                        addWordAnnotation(iLayerId, lWordAnnotationId, sVariant);
                     }
                  } else {
                     addWordAnnotation(iLayerId, lWordAnnotationId, sDestination);
                     
                     if (bGenerateSegments && bFirst && "D".equals(sLayerType)) {
                        // Segments are created only when this word has no segment rows at all.
                        // Existing segments are never overwritten.
                        PreparedStatement sqlNonDefaultSegments = getConnection().prepareStatement(
                           "SELECT COUNT(*) FROM "+sSegmentTable+" s "
                           +" WHERE s.word_annotation_id = ?");
                        sqlNonDefaultSegments.setLong(1, lWordAnnotationId);
                        ResultSet rsNonDefaultSegments = sqlNonDefaultSegments.executeQuery();
                        rsNonDefaultSegments.next();
                        if (rsNonDefaultSegments.getInt(1) == 0) {
                           createSegmentsForWord(lWordAnnotationId, 1, sDestination);
                        }
                        rsNonDefaultSegments.close();
                        sqlNonDefaultSegments.close();
                     }
                  }
                  bFirst = false;
               } // next pronunciation
            } else if ("D".equals(sLayerType)) {
               // try parsing hesitation
               String sDestination = hesitationToDISC(sSource);
               if (sDestination != null) {
                  addWordAnnotation(iLayerId, lWordAnnotationId, sDestination);
                  if (bGenerateSegments) {
                     PreparedStatement sqlNonDefaultSegments = getConnection().prepareStatement(
                        "SELECT COUNT(*) FROM "+sSegmentTable+" s "
                        +" WHERE s.word_annotation_id = ?");
                     sqlNonDefaultSegments.setLong(1, lWordAnnotationId);
                     ResultSet rsNonDefaultSegments = sqlNonDefaultSegments.executeQuery();
                     rsNonDefaultSegments.next();
                     if (rsNonDefaultSegments.getInt(1) == 0) {
                        createSegmentsForWord(lWordAnnotationId, 1, sDestination);
                     }
                     rsNonDefaultSegments.close();
                     sqlNonDefaultSegments.close();
                  }
               } // valid hesitation found
            }
         } // next source string
      }
      closeConnection();
   } // end of generateWord()
   
   /**
    * Check for existing event layer annotations for the given word and, if there
    * are any, use them to replace the annotations of the given destination layer.
    * @return true if there were event annotations, false otherwise.
    */
   public boolean useEventsForWord(
      long lWordAnnotationId, int iDestinationLayerId, int iEventLayerId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // An empty result leaves the destination untouched and returns false, letting the caller
      // fall back to the dictionary. Otherwise the existing annotations are removed and each
      // bounding label is added in the order returned.
      Vector<String> vPronunciations = getBoundingAnnotations(iEventLayerId, lWordAnnotationId);
      if (vPronunciations.size() > 0) {
         setStatus("Using layer " + iEventLayerId + " events for '" + getWordOrthography(lWordAnnotationId) + "'.");
         deleteWord(iDestinationLayerId, lWordAnnotationId);
         for (String sPronunciation : vPronunciations) {
            addWordAnnotation(iDestinationLayerId, lWordAnnotationId, sPronunciation);
         }
         return true;
      }
      return false;
   } // end of useEventsForWord()

   /**
    * Makes dummy segment annotations under the given word, where each
    * segment is evenly spaced.
    * @param lWordAnnotationId of the word to make segments for
    * @param iDestinationLayerId of the segment layer
    * @param sSegments that correspond to the segments added, one character per segment
    */
   public void createSegmentsForWord(long lWordAnnotationId, int iDestinationLayerId, String sSegments)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Returning early on an empty string also avoids a division by zero when dIncrement is
      // computed.
      if (sSegments.length() == 0) return;
      
      // Only words whose start and end anchors both have offsets are selected. An unaligned word
      // gets no segments and no error is raised.
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT word_start.offset AS start, word_end.offset AS end, word.ag_id, word.turn_annotation_id, word.ordinal_in_turn"
         +" FROM "
         +getLabbcat().getTranscriptTableName()
         +" word INNER JOIN anchor word_start ON word_start.anchor_id = word.start_anchor_id" 
         +" INNER JOIN anchor word_end ON word_end.anchor_id = word.end_anchor_id"
         +" WHERE word.word_annotation_id = ?"
         +" AND word_start.offset IS NOT NULL AND word_end.offset IS NOT NULL");
      sql.setLong(1, lWordAnnotationId);
      ResultSet rs = sql.executeQuery();
      if (rs.next()) {
         int iAgId = rs.getInt("ag_id");
         int iTurnAnnotationId = rs.getInt("turn_annotation_id");
         int iOrdinalInTurn = rs.getInt("ordinal_in_turn");
         double dWordStart = rs.getDouble("start");
         double dWordEnd = rs.getDouble("end");
         // Each character gets an equal share of the word's duration. A word spanning 1.0 to 1.6
         // with "abc" gets an increment of 0.2 and anchors at 1.0, 1.2, 1.4 and 1.6, within
         // floating-point rounding of the repeated additions.
         double dIncrement = (dWordEnd - dWordStart) / sSegments.length();
         
         PreparedStatement sqlCreateAnnotation = getConnection().prepareStatement(
            "INSERT INTO " + getLabbcat().getLayerTableName(iDestinationLayerId)
            + " (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, ordinal_in_word, parent_id, ordinal)"
            + " VALUES (?, ?, " + 50 + ", ?, ?, ?, ?, ?, ?, ?, ?)");
         // These placeholders stay fixed for the whole word: 1 is ag_id, 5 is the turn, 6 is
         // ordinal_in_turn, 7 is word_annotation_id, 9 is parent_id (the word itself). Each
         // segment then sets 2 (label), 3 and 4 (anchors), 8 (ordinal_in_word) and 10 (ordinal).
         sqlCreateAnnotation.setInt(1, iAgId);
         sqlCreateAnnotation.setInt(5,iTurnAnnotationId);
         sqlCreateAnnotation.setInt(6,iOrdinalInTurn);
         sqlCreateAnnotation.setLong(7,lWordAnnotationId);
         sqlCreateAnnotation.setLong(9,lWordAnnotationId);
   
         // Each new segment row points segment_annotation_id at its own annotation_id.
         PreparedStatement sqlUpdateAnnotation = getConnection().prepareStatement(
            "UPDATE " + getLabbcat().getLayerTableName(iDestinationLayerId) + " SET segment_annotation_id = annotation_id"
            + " WHERE annotation_id = ?");
         
         // create anchors and annotations
         double dOffset = dWordStart;
         PreparedStatement sqlCreateAnchor = getConnection().prepareStatement(
            "INSERT INTO anchor (ag_id, `offset`, alignment_status)" +
            "VALUES (?,?,?)");
         sqlCreateAnchor.setInt(1, iAgId);
         sqlCreateAnchor.setByte(3, (byte) 10);

         // create a start anchor from the word's starting offset
         sqlCreateAnchor.setDouble(2, dOffset);
         sqlCreateAnchor.executeUpdate();
         // MySQL's LAST_INSERT_ID returns the key generated by the latest insert on this
         // connection. It is read right after each insert, before another insert can replace it.
         PreparedStatement sqlLastId = getConnection().prepareStatement("SELECT LAST_INSERT_ID()");
         ResultSet rsLastId = sqlLastId.executeQuery();
         rsLastId.next();
         long lStartAnchorId = rsLastId.getLong(1);
         rsLastId.close();
         // If cancelled partway, the anchors and segments already created stay, so the word can be
         // left partly segmented.
         for(int iSegment = 0;
             iSegment < sSegments.length() && !isCancelling();
             iSegment++) {
            // Each character is one segment label. "haus" gives four segments with ordinal_in_word
            // and ordinal 1 to 4.
            String sSegment = "" + sSegments.charAt(iSegment);
            // Locking the connection object keeps each anchor insert, annotation insert and their
            // LAST_INSERT_ID reads together, against any other code that synchronises on the same
            // object.
            synchronized(getConnection()) {
   
               // create anchor
               dOffset += dIncrement;
               sqlCreateAnchor.setDouble(2, dOffset);
               sqlCreateAnchor.executeUpdate();
               // get end anchor ID
               rsLastId = sqlLastId.executeQuery();
               rsLastId.next();
               long lEndAnchorId = rsLastId.getLong(1);
               rsLastId.close();

               // create segment annotation (which is a simple child of the word annotation)
               sqlCreateAnnotation.setString(2, sSegment);
               sqlCreateAnnotation.setLong(3, lStartAnchorId);
               sqlCreateAnnotation.setLong(4, lEndAnchorId);
               sqlCreateAnnotation.setInt(8, iSegment+1);
               sqlCreateAnnotation.setInt(10, iSegment+1);
               sqlCreateAnnotation.executeUpdate();
               
               // next segment starts where this one ends
               lStartAnchorId = lEndAnchorId;

               // get segment ID
               rsLastId = sqlLastId.executeQuery();
               rsLastId.next();
               long lAnnotationId = rsLastId.getLong(1);
               rsLastId.close();
               
               // make this segment the actual segment
               sqlUpdateAnnotation.setLong(1, lAnnotationId);
               sqlUpdateAnnotation.executeUpdate();
               
            } // synch of DB connection
         }
         sqlCreateAnnotation.close();
         sqlUpdateAnnotation.close();
         sqlCreateAnchor.close();
         rsLastId.close();
         sqlLastId.close();
      }
      rs.close();
      sql.close();
   } // end of createSegmentsForWord()

   /**
    * Converts a hesitation label - a letter or pair of letters followed by
    * <code>~</code>, e.g. <code>a~</code> - into a DISC transcription.
    * @param sSource The hesitation label.
    * @return The DISC pronunciation, or null if the label is not a recognised hesitation.
   */
   public String hesitationToDISC(String sSource)
   {
      // Only labels ending in '~' are converted. Every other label, and a lone "~" (empty after
      // stripping), returns null.
      if (sSource == null) return null;
      String sDISC = null;

      if (sSource.endsWith("~")) {
         sSource = sSource.substring(0, sSource.length()-1);
         if (sSource.length() == 1) {
            // single character hesitations:
            switch(sSource.charAt(0)) {
            case 'a': sDISC = "{"; break;
            case 'c': sDISC = "k"; break;
            case 'e': sDISC = "E"; break;
            case 'i': sDISC = "I"; break;
            case 'j': sDISC = "_"; break;
            case 'o': sDISC = "Q"; break;
            case 'q': sDISC = "k"; break;
            case 'u': sDISC = "V"; break;
            case 'y': sDISC = "j"; break;
            // A letter not listed maps to itself. "m~" becomes "m" here, and the rule below then
            // gives "m@".
            default: sDISC = sSource; 
            } // end of switch on first letter
         } else if (sSource.length() == 2) {
            // double-character hesitations...
            if ("ng".equals(sSource)) sDISC = "N";
            else if ("th".equals(sSource)) sDISC = "T";
            else if ("dh".equals(sSource)) sDISC = "D";
            else if ("sh".equals(sSource)) sDISC = "S";
            else if ("ch".equals(sSource)) sDISC = "J";
            else if ("wh".equals(sSource)) sDISC = "hw";
            else if ("ph".equals(sSource)) sDISC = "f";
            else if ("gn".equals(sSource)) sDISC = "n";
            else if ("kn".equals(sSource)) sDISC = "n";
            else if ("pn".equals(sSource)) sDISC = "nj";
            else if ("ps".equals(sSource)) sDISC = "s";
            else if ("pt".equals(sSource)) sDISC = "t";
            else if ("wr".equals(sSource)) sDISC = "r";
         }
         
         // append a schwa unless the transcription starts with one of these characters
         if (sDISC != null) {
            // The listed first characters suppress the schwa. "a~" gives "{" unchanged, while
            // "ng~" gives "N", which becomes "N@", and "wh~" gives "hw@".
            switch(sDISC.charAt(0)) {
            case 'i':
            case 'u':
            case 'q':
            case 'c':
            case '{':
            case 'E':
            case 'Q':
            case 'V':
            case 'I':
            case '"':
            case '#':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '$':
            case '@':
               break;
            default: sDISC = sDISC + "@";
            } // end of switch on first character
         }
      } // end of if hesitation label
      
      return sDISC;
   } // end of hesitationToDISC()

   /**
    * Escapes a value for use inside a single-quoted SQL string literal.
    * @param s The value.
    * @return The value with backslashes and quotes escaped.
    */
   private static String escapeSqlString(String s)
   {
      // Backslashes are doubled before quotes. The pattern d\w becomes d\\w, which MySQL reads
      // back as d\w, and a quote ' becomes '', which the literal reads as one quote.
      return s.replace("\\", "\\\\").replace("'", "''");
   } // end of escapeSqlString()

   /** 
    * Determines which layers this layer depends on.
    * @param iLayerId The layer ID.
    * @param iAuxiliary The auxiliary object.
    * @return The requested layers.
    */
   public Set<Integer> layerDependencies(int iLayerId, Integer iAuxiliary)
   {
      // The result holds at most one layer, the configured source layer.
      Set<Integer> layers = new TreeSet<Integer>(); // enables use of contains() method
      
      try {
         // Any failure, such as missing settings or a LayerId that is absent or not numeric (new
         // Integer throws NumberFormatException), is swallowed and the set is returned empty.
         Properties mConfig = loadSettings(iLayerId, iAuxiliary);
         layers.add(new Integer(mConfig.getProperty("LayerId"))); 
         
      } catch(Throwable t) {
      }

      return layers;
   } // end of layerDependencies()

   /**
    * Returns the CelexGerman dictionary parameters to send to the 
    * configuration applet when the user clicks Configure.
    * @param iLayerId The layer ID for which configuration parameters are to
    * be sent.
    * @param iAuxiliary The auxiliary object.
    * @return The parameters for the configuration applet.
    */
   public Properties configurationAppletParameters(int iLayerId, Integer iAuxiliary)
   {
      // LayerIds and LayerNames are parallel comma-separated lists that line up by position, e.g.
      // "5,1" and "Words,Segments". Commas inside descriptions become spaces so the lists stay
      // aligned.
      Properties parameters = new Properties();

      String sLayerIds = "";
      String sLayerNames = "";
      try {
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT * FROM layer WHERE scope IN ('W','S') AND layer_id <> ? ORDER BY scope DESC, layer_id");
         sql.setInt(1, iLayerId);
         ResultSet rs = sql.executeQuery();
         while (rs.next()) {
            if (sLayerIds.length() > 0) {
               sLayerIds += ",";
               sLayerNames += ",";
            }
            sLayerIds += rs.getString("layer_id");
            sLayerNames += rs.getString("short_description").replaceAll(",", " ");
         }
      } catch (Exception ex) {
      } finally {
         closeConnection();
      }
      parameters.setProperty("LayerIds", sLayerIds);
      parameters.setProperty("LayerNames", sLayerNames);

      return parameters;
   } // end of configurationAppletParameters

} // end of class CelexGermanDataGenerator
