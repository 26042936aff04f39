package nz.ac.zenrazo.ling.celex.english;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.ag.Annotation;
import nz.ac.zenrazo.ling.ag.AnnotationGraph;
import nz.ac.zenrazo.ling.ag.BareUtterance;
import nz.ac.zenrazo.ling.ag.DbAnnotationGraph;
import nz.ac.zenrazo.ling.ag.DbSegmentAnnotation;
import nz.ac.zenrazo.ling.ag.DbWordAnnotation;
import nz.ac.zenrazo.ling.ag.GraphFragmentList;
import nz.ac.zenrazo.ling.ag.MetaAnnotation;
import nz.ac.zenrazo.ling.ag.SegmentAnnotation;
import nz.ac.zenrazo.ling.layermanager.IUtterance;
import nz.ac.zenrazo.ling.layermanager.IUtteranceCollection;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * Layer data generator for "English CELEX dictionary"
 */
public class CelexEnglishDataGenerator extends LayerDataGenerator {

   /**
    * Dictionaries are cached by layer and auxiliary, and getDictionary loads each one on first
    * use.
    */
   private Hashtable<String,CelexEnglishDictionary> htLayerDictionaries = new Hashtable<String,CelexEnglishDictionary>();
   
   /**
    * Gets the dictionary for the given parent layer.
    * @param oNewOnzeMiner The LABB-CAT instance
    * @param iLayerId The CELEX layer.
    * @param iAuxiliary The layer auxiliary ID, or null for layers with no auxiliary.
    * @return The CelexEnglishDictionary, which is loaded as required.
    * @throws Exception Thrown if there is an error loading the dictionary.
    */
   public CelexEnglishDictionary getDictionary(
      Labbcat oNewOnzeMiner, int iLayerId, Integer iAuxiliary) throws Exception {
      // Layer 5 with no auxiliary gives the key "5|null". Each dictionary is built once per key
      // and then reused for the life of this generator.
      String sCacheKey = 
         ""+iLayerId+"|"+iAuxiliary;
      if (!htLayerDictionaries.containsKey(sCacheKey)) {
         htLayerDictionaries.put(sCacheKey, new CelexEnglishDictionary(oNewOnzeMiner, iLayerId, iAuxiliary));
      }
      return htLayerDictionaries.get(sCacheKey); // get the layer dictionary from cached objects
   }
   
   public CelexEnglishDataGenerator(Labbcat oNewOnzeMiner) {
      super(oNewOnzeMiner);
   }
   
   /**
    * Generates data for all words on the layer.
    * @param iLayerId The ID of the layer to be updated.
    * @param iAuxiliary The layer auxiliary ID, or null for layers with no auxiliary.
    * @throws LayerNotConfiguredException Thrown if the layer is not fully configured.
    * @throws OperationNotSupportedException Thrown if the operation is not applicable to the layer.
    * @throws Exception Thrown if there is an error during the update operation. 
    */
   public void generateLayer(
      int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      
      String sConfig = settings.getProperty("Sql");
      if (sConfig == null || sConfig.trim().length() == 0) {
         throw new LayerNotConfiguredException(iLayerId);
      } // no SQL configured
      
      // Only the exact string "true" enables these options.
      boolean bPronounceOverridesCelex = "true".equals(settings.getProperty("PronounceOverridesCelex"));
      boolean bGenerateSegments = "true".equals(settings.getProperty("GenerateSegments"));
      String sLanguage = settings.getProperty("Language");
      // A missing Language setting defaults to the "en.*" pattern. An empty one turns language
      // filtering off entirely.
      if (sLanguage == null) sLanguage = "en.*";
      
      // LayerId is required. A missing or non-numeric value throws NumberFormatException here.
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
      String sSplitAnnotationDelimiters = 
         settings.getProperty("SplitAnnotationDelimiters");
      
      // Splitting regenerates every transcript, and each transcript goes through
      // generateUtterances and then generateWord for each word.
      if (sSplitAnnotationDelimiters != null && sSplitAnnotationDelimiters.length() != 0) {
         // The layer's annotations are "multi-word" sequences that need to be split
         // up.  The easiest way to do this is just to regenerate all the transcripts.
         generateAllTranscripts(iLayerId, iAuxiliary, false);
         
      }  else { // no SplitAnnotationDelimiters
         String sLayerType = getLayerType(iLayerId);
         String sSourceTable = getLabbcat().getLayerTableName(iSourceLayerId);
         char cSourceScope = getLabbcat().getLayerScope(iSourceLayerId);
         String sDestinationTable = getLabbcat().getLayerTableName(iLayerId);
         
         
         // With filtering off, both strings stay empty and the queries below run unfiltered.
         String sLanguageJoin = "";
         String sLanguageClause = "";
         if (sLanguage.length() > 0) {
            // get the language layer
            sLanguageJoin = 
               " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
               +" LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
               +" LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
            // A blank transcript language attribute is turned into NULL so that COALESCE falls
            // back to the corpus language. The pattern is inlined as a quoted literal, so the
            // language join and clause add no placeholders and the parameter indexes below stay
            // fixed. REGEXP matches anywhere in the label unless the pattern is anchored.
            sLanguageClause =
               " AND COALESCE(IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '"+quoteSqlLiteral(sLanguage)+"'";
            PreparedStatement sql = getConnection().prepareStatement(
               "SELECT COUNT(*) FROM "+getLabbcat().getLayerTableName(20));
            ResultSet rs = sql.executeQuery();
            rs.next();
            // Per-turn layer 20 annotations are joined only when that table has rows. Such an
            // annotation covers a source annotation when the source's start offset falls in its
            // [start, end) range, and its label takes priority over the transcript and corpus
            // languages. The parenthesised LEFT OUTER JOIN keeps source annotations that nothing
            // covers.
            if (rs.getInt(1) > 0) {
               sLanguageJoin +=
                  // get source layer's anchors
                  " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
                  +" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
                  // get language layer
                  +" LEFT OUTER JOIN ("
                  // get meta table
                  +getLabbcat().getLayerTableName(20)+" meta_lang"
                  // get anchors for language
                  +" INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
                  +" INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id"
                  // end language-layer join
                  +") ON meta_lang.ag_id = tws.ag_id AND meta_lang.turn_annotation_id = tws.turn_annotation_id" 
                  // filter by anchors
                  +" AND meta_start_lang.offset <= source_start.offset AND meta_end_lang.offset > source_start.offset";
               sLanguageClause = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '"+quoteSqlLiteral(sLanguage)+"'";
            }
            rs.close();
            sql.close();
         }
         
         setStatus("Delete existing layer data");
         // see if there were language annotations
         PreparedStatement sqlDelete = getConnection().prepareStatement("SELECT COUNT(*) FROM "+getLabbcat().getLayerTableName(20));
         ResultSet rsDelete = sqlDelete.executeQuery();
         rsDelete.next();
         int iLanguageAnnotationCount = rsDelete.getInt(1);
         rsDelete.close();
         sqlDelete.close();
         
         // With no layer 20 annotations, or with no language filter, the whole layer is cleared.
         // Otherwise only annotations whose language matches are deleted, so those in other
         // languages survive.
         if (iLanguageAnnotationCount == 0 || sLanguage.length() == 0) {
            // no language annotations, or no language filtering we are doing anyway
            // so just clear the whole layer
            getLabbcat().clearLayer(iLayerId);
         } else {
            // get rid of any layer annotations that came from the current language
            String sDelete =
               "DELETE tws.* FROM "+sDestinationTable+" tws"+sLanguageJoin+" WHERE COALESCE(tws.label,'') <> ''"+sLanguageClause;
            sqlDelete = getConnection().prepareStatement(sDelete);
            sqlDelete.executeUpdate();
            sqlDelete.close();
         }
         
         String sSegmentTable = getLabbcat().getSegmentTableName();
         String sTranscriptTable = getLabbcat().getTranscriptTableName();
         
         // get our data source
         CelexEnglishDictionary dictionary = getDictionary(getLabbcat(), iLayerId, iAuxiliary);
         
         // get the distinct words
         String sSql = 
            "SELECT COUNT(DISTINCT tws.label) AS wordCount FROM "+sSourceTable+" tws"+sLanguageJoin
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"+sLanguageClause;
         // For a segment-scoped source, a word is counted by joining its segment labels in
         // ordinal_in_word order.
         if (cSourceScope == 'S') {
            // source is segment layer - get words
            sSql = 
               "SELECT COUNT(DISTINCT word) AS wordCount"
               +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS word"
               +" FROM "+sSourceTable+" tws"+sLanguageJoin
               +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word) words";
         }
         PreparedStatement sqlDistinctWords = getConnection().prepareStatement(sSql);
         ResultSet rsWords = sqlDistinctWords.executeQuery();
         rsWords.next();
         int iWordCount = rsWords.getInt("wordCount");
         // The count serves only the status message and the progress scaling.
         setStatus("Updating "+iWordCount+" distinct word"+(iWordCount==1?"":"s"));
         
         rsWords.close(); 
         sqlDistinctWords.close();
         sSql =
            "SELECT DISTINCT tws.label FROM "+sSourceTable+" tws"+sLanguageJoin
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"+sLanguageClause
            +" ORDER BY tws.label";         
         if (cSourceScope == 'S') {
            // source is segment layer - get words
            sSql = 
               "SELECT DISTINCT label"
               +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS label"
               +" FROM "+sSourceTable+" tws"+sLanguageJoin
               +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word)"
               +" words ORDER BY label";
         }
         sqlDistinctWords = getConnection().prepareStatement(sSql);
         rsWords = sqlDistinctWords.executeQuery();
         
         sSql = // insert data for instances of the given word
            "INSERT INTO "+sDestinationTable+" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
            +" SELECT tws.ag_id, ?, "+50+", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id, tws.word_annotation_id, ?"
            +" FROM "+sSourceTable+" tws"+sLanguageJoin
            +" WHERE tws.label = "+("D".equals(sLayerType)?"BINARY":"")+" ?"+sLanguageClause+ " ORDER BY tws.ag_id, tws.turn_annotation_id";                  
         PreparedStatement insertWord = getConnection().prepareStatement(sSql);
         
         if (cSourceScope == 'S') {
            // replace insert with one that isn't based on word, only on segment
            insertWord.close();
            // The source word is rebuilt by joining its segment labels in ordinal_in_word order,
            // and rows are inserted against the word's anchors from the transcript table.
            // Parameter positions match the word-based insert.
            insertWord = getConnection().prepareStatement(
               "INSERT INTO "+sDestinationTable+" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
               +" SELECT tws.ag_id, ?, "+50+", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id, tws.word_annotation_id, ?"
               +" FROM (SELECT word_annotation_id,GROUP_CONCAT(label ORDER BY ordinal_in_word SEPARATOR '') AS label"
               +" FROM "+sSourceTable
               +" GROUP BY word_annotation_id) s"
               +" INNER JOIN "+sTranscriptTable+" tws ON s.word_annotation_id = tws.word_annotation_id"+sLanguageJoin               
               +" WHERE s.label = "+("D".equals(sLayerType)?"BINARY":"")+" ?"+sLanguageClause);           
         } // end if segments
         
         // Lists instances of the word that have no segment annotations yet, so existing
         // segmentations are never overwritten.
         PreparedStatement sqlNoSegments = getConnection().prepareStatement(
            "SELECT DISTINCT tws.word_annotation_id"
            +" FROM "+sSourceTable+" tws"+sLanguageJoin+" WHERE tws.label = ?"+sLanguageClause
            +" AND NOT EXISTS"
            +" (SELECT * FROM "+sSegmentTable+" s WHERE s.word_annotation_id = tws.word_annotation_id)"
            +" ORDER BY tws.word_annotation_id");

         // Each distinct label is inserted for all its instances at once: one row per dictionary
         // entry, with ordinals 1..n in lookup order.
         int iWord = 0;
         // A cancel stops after the current word, and rows already inserted remain.
         while (rsWords.next() && !isCancelling()) {
            String sSource = rsWords.getString("label");
            insertWord.setString(3, sSource); // source label
            
            Vector<String> vDestination = dictionary.lookupAllEntries(sSource);
            // A null lookup means the word is missing, and only then is a hesitation guess tried.
            // An empty result adds nothing.
            if (vDestination != null) {
               boolean bFirst = true;
               int iOrdinal = 1;
               for (String sDestination : vDestination) {
                  if (isCancelling()) break;
                  insertWord.setString(1, sDestination);
                  insertWord.setInt(2, iOrdinal++);
                  insertWord.executeUpdate();
                  
                  // Segments come only from the first entry and only on "D" layers, with layer 1
                  // passed as their destination.
                  if (bGenerateSegments && bFirst && "D".equals(sLayerType)) {
                     // save segmentations of the first pronunciation for each word
                     sqlNoSegments.setString(1, sSource);
                     ResultSet rsNoSegments = sqlNoSegments.executeQuery();
                     while (rsNoSegments.next()) {
                        createSegmentsForWord(
                           rsNoSegments.getInt("word_annotation_id"), 1, sDestination);
                     }
                     rsNoSegments.close();
                  }
                  bFirst = false;
               }
            } else { // !found
               // Hesitation guesses apply only to "D" layers and are inserted with ordinal 1.
               if ("D".equals(sLayerType)) {
                  // couldn't find this word, try guessing the pronunciation for hesitations
                  String sDestination = hesitationToDISC(sSource);
                  if (sDestination != null) {
                     insertWord.setString(1, sDestination);
                     insertWord.setInt(2, 1);
                     insertWord.executeUpdate();
                     
                     if (bGenerateSegments) {
                        // save segmentation
                        sqlNoSegments.setString(1, sSource);
                        ResultSet rsNoSegments = sqlNoSegments.executeQuery();
                        while (rsNoSegments.next()) {
                           createSegmentsForWord(
                              rsNoSegments.getInt("word_annotation_id"), 1, sDestination);
                        }
                        rsNoSegments.close();
                     }
                  }
               }
            }
            iWord++;
            // The lookup pass fills 0-90% of progress, leaving the rest for the pronounce pass.
            // After 45 of 300 words this gives 45*90/300 = 13.
            iPercentComplete = iWord * 90 / iWordCount;
         }      
         sqlNoSegments.close();
         
         rsWords.close();
         sqlDistinctWords.close();
      
         insertWord.close();
         
         // This runs after the dictionary inserts so that, for words with events, the rows just
         // inserted are deleted and replaced. It applies only to "D" layers with a word-scoped
         // source.
         if (bPronounceOverridesCelex && "D".equals(sLayerType)
             && cSourceScope != 'S') {
            // copy pronunciations for specific instances from old layer
            setStatus("Looking for 'pronounce' events...");
            boolean bThereWereEvents = false;
            PreparedStatement sqlPronounceWords = getConnection().prepareStatement(
                  "SELECT DISTINCT tws.word_annotation_id"
                  +" FROM "+sSourceTable+" tws"
                  +" INNER JOIN "+getLabbcat().getLayerTableName(23)+" nw ON nw.word_annotation_id = tws.word_annotation_id"
                  +sLanguageJoin+
                  " WHERE tws.label IS NOT NULL AND tws.label <> ''"+sLanguageClause
                  +" ORDER BY tws.word_annotation_id");
            ResultSet rsPronounceWords = sqlPronounceWords.executeQuery();
            while (rsPronounceWords.next() && !isCancelling()) {
               int iWordAnnotationId = rsPronounceWords.getInt("word_annotation_id");
               // The call comes before the || so it runs for every word. With the operands
               // swapped, short-circuiting would skip every word after the first one that had
               // events.
               bThereWereEvents = useEventsForWord(iWordAnnotationId, iLayerId, 23) || bThereWereEvents;
            } // next word
            rsPronounceWords.close();
            sqlPronounceWords.close();
            if (!bThereWereEvents) {
               setStatus("There were no 'pronounce' events.");
            }
         } // end copy pronunciations for specific instances from old layer
         
         iPercentComplete = 100;
         if (!isCancelling()) {
            setStatus("Layer complete, "+iWordCount+" distinct word"+(iWordCount==1?"":"s"));
         }
         
         closeConnection();
      } // no SplitAnnotationDelimiters
   }                  

   /**
    * Generates layer data for all the words in a transcript. 
    * @param iLayerId The parent layer ID.
    * @param iAuxiliary The layer auxiliary ID, or null for layers with no auxiliary.
    * @param iAgId The ID of a transcript.
    * @throws LayerNotConfiguredException Thrown if the layer is not fully configured.
    * @throws OperationNotSupportedException Thrown if the operation is not applicable to the layer.
    * @throws Exception Thrown if there is an error during the update operation. 
    */
   public void generateTranscript(
      int iLayerId, Integer iAuxiliary, int iAgId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      
      String sConfig = settings.getProperty("Sql");
      if (sConfig == null || sConfig.trim().length() == 0) {
         throw new LayerNotConfiguredException(iLayerId);
      } // no SQL configured
      
      boolean bPronounceOverridesCelex = "true".equals(settings.getProperty("PronounceOverridesCelex"));
      boolean bGenerateSegments = "true".equals(settings.getProperty("GenerateSegments"));
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "en.*";
      
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
      String sSplitAnnotationDelimiters = 
         settings.getProperty("SplitAnnotationDelimiters");
      
      try {
         if (sSplitAnnotationDelimiters != null && sSplitAnnotationDelimiters.length() != 0) {
            setStatus("Splitting annotations using \""+sSplitAnnotationDelimiters+"\"");
            // The split path works from the loaded graph. Each layer 12 annotation is wrapped as
            // an utterance and handed to generateUtterances.
            DbAnnotationGraph ag = new DbAnnotationGraph(iAgId, getConnection());
            ag.load();
            
            // pass the graph to the utterance-handling method
            GraphFragmentList utterances = new GraphFragmentList(ag.getName());
            for (Annotation an : ag.getLayer(12)) {
               if (isCancelling()) break;
               utterances.add(new BareUtterance(an));
            }
            generateUtterances(iLayerId, iAuxiliary, utterances);
            
         } else { // no SplitAnnotationDelimiters
            String sLayerType = getLayerType(iLayerId);
            String sSourceTable = getLabbcat().getLayerTableName(iSourceLayerId);
            char cSourceScope = getLabbcat().getLayerScope(iSourceLayerId);
            String sDestinationTable = getLabbcat().getLayerTableName(iLayerId);
            String sSegmentTable = getLabbcat().getSegmentTableName();
            String sTranscriptTable = getLabbcat().getTranscriptTableName();
            
            // get our data source
            CelexEnglishDictionary dictionary = getDictionary(getLabbcat(), iLayerId, iAuxiliary);
         
            String sLanguageJoin = "";
            String sLanguageClause = "";
            if (sLanguage.length() > 0) {
               // get the language layer
               sLanguageJoin = 
                  " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
                  +" LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
                  +" LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
               sLanguageClause =
                  " AND COALESCE(IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '"+quoteSqlLiteral(sLanguage)+"'";
               PreparedStatement sql = getConnection().prepareStatement(
                  "SELECT COUNT(*) FROM "+getLabbcat().getLayerTableName(20)+" WHERE ag_id = ?"); // based on transcript
               sql.setInt(1, iAgId);
               ResultSet rs = sql.executeQuery();
               rs.next();
               if (rs.getInt(1) > 0) {
                  sLanguageJoin +=
                     // get source layer's anchors
                     " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
                     +" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
                     // get language layer
                     +" LEFT OUTER JOIN ("
                     // get meta table
                     +getLabbcat().getLayerTableName(20)+" meta_lang"
                     // get anchors for language
                     +" INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
                     +" INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id"
                     // end language-layer join
                     +") ON meta_lang.ag_id = tws.ag_id AND meta_lang.turn_annotation_id = tws.turn_annotation_id" 
                     // filter by anchors
                     +" AND meta_start_lang.offset <= source_start.offset AND meta_end_lang.offset > source_start.offset";
                  sLanguageClause = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '"+quoteSqlLiteral(sLanguage)+"'";
               }
               rs.close();
               sql.close();
            }

            // Only this transcript's non-empty annotations in the matching language are deleted.
            // The layer is never cleared wholesale here.
            PreparedStatement sqlDelete = getConnection().prepareStatement(
               "DELETE tws.* FROM "+sDestinationTable+" tws"+sLanguageJoin
               +" WHERE COALESCE(tws.label,'') <> '' AND tws.ag_id = ?"+sLanguageClause);
            sqlDelete.setInt(1, iAgId);
            sqlDelete.executeUpdate();
            sqlDelete.close();
         
            // get the distinct words
            String sSql = 
               "SELECT COUNT(DISTINCT tws.label) AS wordCount FROM "+sSourceTable+" tws"+sLanguageJoin
               +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
               +" AND tws.ag_id = ?"+sLanguageClause;
            if (cSourceScope == 'S') {
               // source is segment layer - get words
               sSql = 
                  "SELECT COUNT(DISTINCT word) AS wordCount"
                  +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS word"
                  +" FROM "+sSourceTable+" tws"+sLanguageJoin
                  +" WHERE tws.ag_id = ?"+sLanguageClause
                  +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word) words";
            }
            PreparedStatement sqlDistinctWords = getConnection().prepareStatement(sSql);
            sqlDistinctWords.setInt(1, iAgId);
            ResultSet rsWords = sqlDistinctWords.executeQuery();
            rsWords.next();
            int iWordCount = rsWords.getInt("wordCount");
            setStatus(
               "There "+(iWordCount==1?"is ":"are ")+iWordCount+" distinct word"+(iWordCount==1?"":"s")
               +" in transcript '"+iAgId+"' (Source layer "+iSourceLayerId+" - "+cSourceScope+")");
            
            rsWords.close(); 
            sqlDistinctWords.close();
            sSql =
               "SELECT DISTINCT tws.label FROM "+sSourceTable+" tws"+sLanguageJoin+
               " WHERE tws.label IS NOT NULL AND tws.label <> ''"
               +" AND tws.ag_id = ?"+sLanguageClause
               +" ORDER BY label";
            if (cSourceScope == 'S') {
               // source is segment layer - get words
               sSql = 
                  "SELECT DISTINCT label"
                  +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS label FROM "+sSourceTable+" tws"+sLanguageJoin+" WHERE tws.ag_id = ?"+sLanguageClause
                  +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word)"
                  +" words ORDER BY label";
            }
            sqlDistinctWords = getConnection().prepareStatement(sSql);
            sqlDistinctWords.setInt(1, iAgId);
            rsWords = sqlDistinctWords.executeQuery();

            // Parameters: 1 is the label, 2 the ordinal, 3 the transcript ID, 4 the source label.
            // IDX_LABEL must exist on the source table, because MySQL rejects a USE INDEX hint
            // that names an unknown index.
            sSql = // insert data for instances of the given word
               "INSERT INTO "+sDestinationTable+" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
               +" SELECT tws.ag_id, ?, "+50+", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id, tws.word_annotation_id, ?"
               +" FROM "+sSourceTable+" tws USE INDEX (IDX_LABEL)"+sLanguageJoin
               +" WHERE tws.ag_id = ? AND tws.label = "+("D".equals(sLayerType)?"BINARY":"")+" ?"+sLanguageClause;
            
            if (cSourceScope == 'S') {
               // replace insert with one that isn't based on word, only on segment
               sSql = 
                  "INSERT INTO "+sDestinationTable+" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
                  +" SELECT tws.ag_id, ?, "+50+", tws.start_anchor_id, tws.end_anchor_id, tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id, tws.word_annotation_id, ?"
                  +" FROM (SELECT word_annotation_id,GROUP_CONCAT(label ORDER BY ordinal_in_word SEPARATOR '') AS label"
                  +" FROM "+sSourceTable+" seg"
                  +" WHERE seg.ag_id = ?"
                  +" GROUP BY word_annotation_id) s"
                  +" INNER JOIN "+sTranscriptTable+" tws ON s.word_annotation_id = tws.word_annotation_id"+sLanguageJoin
                  +" WHERE s.label = "+("D".equals(sLayerType)?"BINARY":"")+" ?"+sLanguageClause;
            } // end if segments
            PreparedStatement insertWord = getConnection().prepareStatement(sSql);
            // set the transcript ID on the insert
            insertWord.setInt(3, iAgId);
            
            PreparedStatement sqlNoSegments = getConnection().prepareStatement(
               "SELECT DISTINCT tws.word_annotation_id"
               +" FROM "+sSourceTable+" tws"+sLanguageJoin+" WHERE tws.label = ? AND tws.ag_id = ?"+sLanguageClause
               +" AND NOT EXISTS (SELECT * FROM "+sSegmentTable+" s WHERE s.word_annotation_id = tws.word_annotation_id)"
               +" ORDER BY tws.word_annotation_id");
            // set the transcript ID on the parameters
            sqlNoSegments.setInt(2, iAgId);
            
            int iWord = 0;
            while (rsWords.next() && !isCancelling()) {
               String sSource = rsWords.getString("label"); // here the label is the whole word                  
               insertWord.setString(4, sSource); // source label
               
               Vector<String> vDestination = dictionary.lookupAllEntries(sSource);
               if (vDestination != null) {
                  boolean bFirst = true;
                  int iOrdinal = 1;
                  for (String sDestination : vDestination) {
                     if (isCancelling()) break;
                     // Blank entries are skipped before iOrdinal advances, so the ordinals stay
                     // contiguous.
                     if (sDestination.trim().length() == 0) continue; // ignore blanks
                     
                     insertWord.setString(1, sDestination);
                     insertWord.setInt(2, iOrdinal++);
                     insertWord.executeUpdate();
                     
                     if (bGenerateSegments && bFirst && "D".equals(sLayerType)) {                     
                        // save segmentations of the first pronunciation for each word
                        sqlNoSegments.setString(1, sSource);
                        ResultSet rsNoSegments = sqlNoSegments.executeQuery();
                        while (rsNoSegments.next()) {
                           createSegmentsForWord(
                              rsNoSegments.getInt("word_annotation_id"), 1, sDestination);
                        }
                        rsNoSegments.close();
                     }
                     bFirst = false;
                  } // next destination
                  
               } else { // !found
                  if ("D".equals(sLayerType)) {
                     // couldn't find this word, try guessing the pronunciation for hesitations
                     String sDestination = hesitationToDISC(sSource);
                     if (sDestination != null) {
                        insertWord.setString(1, sDestination);
                        insertWord.setInt(2, 1);
                        insertWord.executeUpdate();
                        
                        if (bGenerateSegments) {
                           // save segmentation
                           sqlNoSegments.setString(1, sSource);
                           ResultSet rsNoSegments = sqlNoSegments.executeQuery();
                           while (rsNoSegments.next()) {
                              createSegmentsForWord(
                                 rsNoSegments.getInt("word_annotation_id"), 1, sDestination);
                           }
                           rsNoSegments.close();
                        }
                     }
                  }
               }
               iWord++;
               iPercentComplete = iWord * 90 / iWordCount;
            } // next word            
            rsWords.close();
            sqlDistinctWords.close();
         
            insertWord.close();

            if (bPronounceOverridesCelex && "D".equals(sLayerType)
                && cSourceScope != 'S') {
               // copy pronunciations for specific instances from old layer
               setStatus("Looking for 'pronounce' events...");
               boolean bThereWereEvents = false;
               PreparedStatement sqlPronounceWords = getConnection().prepareStatement(
                  "SELECT DISTINCT tws.word_annotation_id"
                  +" FROM "+sSourceTable+" tws"
                  +sLanguageJoin
                  +" INNER JOIN "+getLabbcat().getLayerTableName(23)+" nw ON nw.word_annotation_id = tws.word_annotation_id"
                  +" WHERE tws.label IS NOT NULL AND tws.label != '' AND tws.ag_id = ?"+sLanguageClause);
               sqlPronounceWords.setInt(1, iAgId);
               ResultSet rsPronounceWords = sqlPronounceWords.executeQuery();
               while (rsPronounceWords.next() && !isCancelling()) {
                  int iWordAnnotationId = rsPronounceWords.getInt("word_annotation_id");
                  bThereWereEvents = useEventsForWord(iWordAnnotationId, iLayerId, 23) || bThereWereEvents;
               } // next word
               rsPronounceWords.close();
               sqlPronounceWords.close();
               if (!bThereWereEvents) {
                  setStatus("There were no 'pronounce' events.");
               }               
            } // end copy pronunciations for specific instances from old layer
            
            sqlNoSegments.close();
            if (!isCancelling()) setStatus("Transcript complete, "+iWordCount+" distinct word"+(iWordCount==1?"":"s"));
         } // no SplitAnnotationDelimiters

         // During a run over all transcripts the caller owns progress and the connection, so they
         // are left alone here.
         if (!getGeneratingAllTranscripts()) iPercentComplete = 100;
         
      } finally {
         // Closed even when the update throws, unless an all-transcript run is reusing the
         // connection.
         if (!getGeneratingAllTranscripts()) closeConnection();
      }
   }
          
   /**
    * Generates data for all instances of the given word.
    * @param iLayerId The parent layer ID.
    * @param iAuxiliary The layer auxiliary ID, or null for layers with no auxiliary.
    * @param sWordOrthography The word to attempt defining.
    * @throws LayerNotConfiguredException Thrown if the layer is not fully configured.
    * @throws OperationNotSupportedException Thrown if the operation is not applicable to the layer.
    * @throws Exception Thrown if there is an error during the update operation. 
    */
   public void generateWord(
      int iLayerId, Integer iAuxiliary, String sWordOrthography)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      String sConfig = settings.getProperty("Sql");
      boolean bPronounceOverridesCelex = 
         "true".equals(settings.getProperty("PronounceOverridesCelex"));
      boolean bGenerateSegments = "true".equals(settings.getProperty("GenerateSegments"));
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "en.*";
      
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
      if (sConfig == null || sConfig.trim().length() == 0) {
         throw new LayerNotConfiguredException(iLayerId);
      } // no SQL configured

      String sLayerType = getLayerType(iLayerId);
      String sSourceTable = getLabbcat().getLayerTableName(iSourceLayerId);
      char cSourceScope = getLabbcat().getLayerScope(iSourceLayerId);
         
      String sLanguageJoin = "";
      String sLanguageClause = "";
      if (sLanguage.length() > 0) {
         // get the language layer
         sLanguageJoin = 
            " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
            +" LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
            +" LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
         sLanguageClause =
            " AND COALESCE(IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '"+quoteSqlLiteral(sLanguage)+"'";
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT COUNT(*) FROM "+getLabbcat().getLayerTableName(20));
         ResultSet rs = sql.executeQuery();
         rs.next();
         if (rs.getInt(1) > 0) {
            sLanguageJoin +=
               // get source layer's anchors
               " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
               +" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
               // get language layer
               +" LEFT OUTER JOIN ("
               // get meta table
               +getLabbcat().getLayerTableName(20)+" meta_lang"
               // get anchors for language
               +" INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
               +" INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id"
               // end language-layer join
               +") ON meta_lang.ag_id = tws.ag_id AND meta_lang.turn_annotation_id = tws.turn_annotation_id" 
               // filter by anchors
               +" AND meta_start_lang.offset <= source_start.offset AND meta_end_lang.offset > source_start.offset";
            sLanguageClause = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '"+quoteSqlLiteral(sLanguage)+"'";
         }
         rs.close();
         sql.close();
      }

      CelexEnglishDictionary dictionary = getDictionary(getLabbcat(), iLayerId, iAuxiliary);
      // A word not in the dictionary gives an empty list, so its instances are cleared and nothing
      // is added. No hesitation guess is made here.
      Vector<String> vRepresentations = dictionary.lookupAllEntries(sWordOrthography);
      if (vRepresentations == null) vRepresentations = new Vector<String>(); // word not in the dictionary
      
      PreparedStatement sqlInstanceCount =
         getConnection().prepareStatement(
            "SELECT COUNT(*) as wordCount"
            +" FROM "+sSourceTable+" tws"+sLanguageJoin+
            " WHERE tws.label = ?"+sLanguageClause);
      if (cSourceScope == 'S') {
         // source is segment layer - segment flattened transcript by instance if it matches the word
         sqlInstanceCount.close();
         sqlInstanceCount = getConnection().prepareStatement(
            "SELECT COUNT(*) AS wordCount"
            +" FROM (SELECT GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS word"
            +" FROM "+sSourceTable+" tws"+sLanguageJoin+sLanguageClause.replaceAll("AND","WHERE")
            +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word) words"
            +" WHERE word = ?");
      }
      sqlInstanceCount.setString(1, sWordOrthography);
      ResultSet rs = sqlInstanceCount.executeQuery();
      // Starts at 1 so progress has a divisor even if no count row comes back.
      long lInstanceCount = 1;
      if (rs.next()) {
         lInstanceCount = rs.getLong("wordCount");
         setStatus("Updating "+lInstanceCount+" instance"+(lInstanceCount==1?"":"s")+" of the word '"+sWordOrthography+"'");
      }
      rs.close();
      sqlInstanceCount.close();
      
      String sSegmentTable = getLabbcat().getSegmentTableName();  

      // flag words that have no segment annotations saved already
      PreparedStatement sqlNoSegments = getConnection().prepareStatement(
         "SELECT DISTINCT tws.word_annotation_id"
         +" FROM "+sSourceTable+" tws"+sLanguageJoin+" WHERE tws.label = ?"+sLanguageClause
         +" AND NOT EXISTS"
         +" (SELECT * FROM "+sSegmentTable+" s WHERE s.word_annotation_id = tws.word_annotation_id)"
         +" ORDER BY tws.word_annotation_id");
      
      PreparedStatement sqlInstances = 
         getConnection().prepareStatement(
            "SELECT tws.word_annotation_id"
            +" FROM "+sSourceTable+" tws"+sLanguageJoin+
            " WHERE tws.label = ?"+sLanguageClause
            +" ORDER BY tws.word_annotation_id");
      if (cSourceScope == 'S') { // segments
         // source is segment layer - segment flattened transcript by instance if it matches the word
         sqlInstances.close();
         sqlInstances = getConnection().prepareStatement(
            "SELECT word_annotation_id"
            +" FROM (SELECT tws.word_annotation_id, GROUP_CONCAT(tws.label ORDER BY ordinal_in_word SEPARATOR '') AS word"
            +" FROM "+sSourceTable+" tws"+sLanguageJoin+
               " WHERE tws.label IS NOT NULL"+sLanguageClause
               +" GROUP BY tws.word_annotation_id ORDER BY tws.word_annotation_id, tws.ordinal_in_word) words"
            +" WHERE word = ?");
      } // end if segments
      sqlInstances.setString(1, sWordOrthography);
      
      boolean bPronounceOverridePossible = false;
      // Events apply only to "D" layers whose source is word-scoped.
      if (bPronounceOverridesCelex && "D".equals(sLayerType)
          && cSourceScope != 'S') {
         bPronounceOverridePossible = true;
      }
      
      rs = sqlInstances.executeQuery();
      long lInstance = 0;
      while (rs.next()) {
         // Progress is taken before the instance is handled, so the first instance reads 0%. The
         // 3rd of 4 gives 2*100/4 = 50.
         iPercentComplete = (int)((lInstance++)*100/lInstanceCount);

         int iWordAnnotationId = rs.getInt("word_annotation_id");         
         
         if (bPronounceOverridePossible) {
            // copy pronunciations for specific instances from old layer
            if (useEventsForWord(iWordAnnotationId, iLayerId, 23)) {
               continue; // used pronunciation events, so don't need to add anything here
            }
         } // end copy pronunciations for specific instances from old layer
         
         // Cleared before the representations are added, so repeated runs don't duplicate them.
         deleteWord(iLayerId, iWordAnnotationId);

         // add each defined representation of the word
         boolean bFirst = true;
         for (String sRepresentation : vRepresentations) {
            if (isCancelling()) break;            
            addWordAnnotation(iLayerId, iWordAnnotationId, sRepresentation);
            
            if (bGenerateSegments && bFirst && "D".equals(sLayerType)) {
               // save segmentations of the first pronunciation for each word
               sqlNoSegments.setString(1, sWordOrthography);
               ResultSet rsNoSegments = sqlNoSegments.executeQuery();
               while (rsNoSegments.next()) {
                  createSegmentsForWord(
                     rsNoSegments.getInt("word_annotation_id"), 1, sRepresentation);
               }
               rsNoSegments.close();
            }
            bFirst = false;            
         }
      } // next instance
      sqlNoSegments.close();
      rs.close();
      sqlInstances.close();
      iPercentComplete = 100;  
      setStatus("Update complete");
      closeConnection();
   }

   /**
    * Generates data for a specific instance of a word.
    * @param iLayerId The ID of the layer to be updated.
    * @param iAuxiliary The layer auxiliary ID, or null for layers with no auxiliary.
    * @param lWordAnnotationId The ID of the word to be updated.
    * @throws LayerNotConfiguredException Thrown if the layer is not fully configured.
    * @throws OperationNotSupportedException Thrown if the operation is not applicable to the layer.
    * @throws Exception Thrown if there is an error during the update operation. 
    */
   public void generateWord(
      int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "en.*";
      // String.matches must match the whole language label, so "en.*" accepts "en" and "en-GB" but
      // not "fr". A word in another language is left untouched and is not even deleted.
      if (sLanguage.length() == 0
          || getWordLanguage(lWordAnnotationId).matches(sLanguage)) {
         String sConfig = settings.getProperty("Sql");
         boolean bPronounceOverridesCelex = 
            "true".equals(settings.getProperty("PronounceOverridesCelex"));
         boolean bGenerateSegments = "true".equals(settings.getProperty("GenerateSegments"));
         int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
         if (sConfig == null || sConfig.trim().length() == 0) {
            throw new LayerNotConfiguredException(iLayerId);
         } // no SQL configured

         String sSplitAnnotationDelimiters = 
            settings.getProperty("SplitAnnotationDelimiters");
         boolean bSplittingAnnotations = 
            sSplitAnnotationDelimiters != null
            && sSplitAnnotationDelimiters.length() != 0;
            
         String sLayerType = getLayerType(iLayerId);
         String sSegmentTable = getLabbcat().getSegmentTableName();
         String sTranscriptTable = getLabbcat().getTranscriptTableName();
         String sSourceTable = getLabbcat().getLayerTableName(iSourceLayerId);
         char cSourceScope = getLabbcat().getLayerScope(iSourceLayerId);
         String sDestinationTable = getLabbcat().getLayerTableName(iLayerId);

         // Existing annotations for this instance go first, so both the event path and the
         // dictionary path start from an empty word.
         deleteWord(iLayerId, lWordAnnotationId);

         // In split mode, pronounce events are not consulted.
         if (!bSplittingAnnotations
             && bPronounceOverridesCelex && "D".equals(sLayerType)) {
            if (useEventsForWord(lWordAnnotationId, iLayerId, 23)) {
               // used pronunciation events, so don't need to add anything here
               return;
            }            
         } // end copy pronunciations for specific instances from old layer

         // get our data source
         CelexEnglishDictionary dictionary = getDictionary(getLabbcat(), iLayerId, iAuxiliary);      
         
         // get the source forms / segments as "source words"
         Vector<String> vWords = new Vector<String>();
         Vector<SegmentAnnotation> vSegments = new Vector<SegmentAnnotation>();
         AnnotationGraph ag = new AnnotationGraph(); // only needed to create the segment objects
         if (cSourceScope == 'S') { // segments
            // get the segments for the word, and convert to a single "source word"
            PreparedStatement sql = getLabbcat().getConnection().prepareStatement(
               "SELECT segment.ag_id, segment.annotation_id, segment.ag_id, segment.label, segment.label_status,"
               +" segment.start_anchor_id, segment.end_anchor_id, segment.turn_annotation_id, segment.ordinal_in_turn,"
               +" segment.word_annotation_id, segment.ordinal_in_word,"
               +" segment.segment_annotation_id, segment.parent_id, segment.ordinal"
               +" FROM "+getLabbcat().getLayerTableName(iSourceLayerId)
               +" segment WHERE word_annotation_id = ? ORDER BY ordinal_in_word, annotation_id");
            sql.setLong(1, lWordAnnotationId);
            ResultSet rs = sql.executeQuery();
            String sWord = "";
            while (rs.next()) {
               // we need to supply the ag_id without changing the database, hence we can't call getAnnotationGraph()
               ag.setId(rs.getInt("ag_id"));
               DbSegmentAnnotation segment = new DbSegmentAnnotation(ag, rs, iSourceLayerId);
               vSegments.add(segment);
               // The labels are joined without a separator into one source word, so "k", "{", "t"
               // gives "k{t".
               sWord += segment.getLabel();
            }
            vWords.add(sWord);
         } else { // words
            // get the word's labels on the source layer
            vWords = getWordLabels(iSourceLayerId, lWordAnnotationId);
         } // end words
      
         // for each source word (should be just one)
         for (String sSource : vWords) {
            // look it up in the dictionary
            Vector<String> vDestination = dictionary.lookupAllEntries(sSource);
            if (vDestination != null) { // found the source word in the dictionary list
               // add each defined representation of the word               
               boolean bFirst = true; // we only want to create segments for the first pronunciation
               for (String sDestination : vDestination) {
                  if (isCancelling()) break;
                  if (!bSplittingAnnotations) {
                     addWordAnnotation(iLayerId, lWordAnnotationId, sDestination);
                  
                     if (bGenerateSegments && bFirst && "D".equals(sLayerType)) {
                        // Check if there are non-default segmentations
                        PreparedStatement sqlNonDefaultSegments = getConnection().prepareStatement(
                           "SELECT COUNT(*) FROM "+sSegmentTable+" s WHERE s.word_annotation_id = ?");
                        sqlNonDefaultSegments.setLong(1, lWordAnnotationId);
                        ResultSet rsNonDefaultSegments = sqlNonDefaultSegments.executeQuery();
                        rsNonDefaultSegments.next();
                        // Segments are generated only when the word has none, so an existing
                        // segmentation is kept.
                        if (rsNonDefaultSegments.getInt(1) == 0) {
                           // save segmentation
                           createSegmentsForWord(
                              lWordAnnotationId, 1, sDestination);
                        }
                        rsNonDefaultSegments.close();
                        sqlNonDefaultSegments.close();
                     }
                     bFirst = false;
                     
                  } else { // SplitAnnotationDelimiters                     
                     // StringTokenizer treats every character of the delimiter setting as a
                     // separator and drops empty tokens, so "ab--c" with "-" gives "ab" and "c".
                     StringTokenizer stParts = new StringTokenizer(sDestination, sSplitAnnotationDelimiters);
                     
                     // add annotations on the word layer for each part
                     DbWordAnnotation annotation = null;
                     Enumeration<SegmentAnnotation> enSegments = vSegments.elements();
                     if (stParts.hasMoreTokens()) {
                        // add each token to the layer
                        SegmentAnnotation currentSegment = enSegments.nextElement();
                        while(stParts.hasMoreTokens()) {
                           annotation =
                              new DbWordAnnotation(ag, iLayerId, stParts.nextToken(), (byte)50,
                                                   currentSegment.getTurnAnnotationId(), currentSegment.getOrdinalInTurn(),
                                                   currentSegment.getWordAnnotationId(), getConnection());
                           // Marked as an insert so that updateDatabase creates the row rather
                           // than updating an existing one.
                           annotation.setDeltaType(Annotation.DeltaType.Insert);
                           
                           // join it up to the source word's segments
                           annotation.setStartAnchor(currentSegment.getStartAnchor());
                           annotation.setEndAnchor(currentSegment.getEndAnchor());
                           // step along the destination word label
                           for (int iCharacter = 0; iCharacter < annotation.getLabel().length(); iCharacter++) {
                              annotation.setEndAnchor(currentSegment.getEndAnchor());
                              // if there are aligned anchors in the source label, move along
                              if ((currentSegment.getLabel().length() == 0
                                   || annotation.getLabel().charAt(iCharacter) == currentSegment.getLabel().charAt(0))
                                  && enSegments.hasMoreElements()) {                                                      
                                 currentSegment = enSegments.nextElement();
                              }
                           }
                           // save the changes to the word layer
                           annotation.updateDatabase();
                        } // next token
                     } // more tokens found
                     // Only the first dictionary entry is split. The others are ignored in this
                     // mode, and no whole-word annotation is added.
                     break; // only the first pronunciation is split
                  } // end SplitAnnotationDelimiters

               } // next pronunciation
            } else {
               if (!bSplittingAnnotations && "D".equals(sLayerType)) {
                  // couldn't find this word, try guessing the pronunciation for hesitations
                  String sDestination = hesitationToDISC(sSource);
                  if (sDestination != null) {
                     addWordAnnotation(iLayerId, lWordAnnotationId, sDestination);
                     
                     if (bGenerateSegments) {
                        // Check if there are non-default segmentations
                        PreparedStatement sqlNonDefaultSegments = getConnection().prepareStatement(
                           "SELECT COUNT(*) FROM "+sSegmentTable+" s WHERE s.word_annotation_id = ?");
                        sqlNonDefaultSegments.setLong(1, lWordAnnotationId);
                        ResultSet rsNonDefaultSegments = sqlNonDefaultSegments.executeQuery();
                        rsNonDefaultSegments.next();
                        if (rsNonDefaultSegments.getInt(1) == 0) {
                           // save segmentation
                           createSegmentsForWord(
                              lWordAnnotationId, 1, sDestination);
                        }
                        rsNonDefaultSegments.close();
                        sqlNonDefaultSegments.close();
                     }
                  } // end if sDestination != null
               } // end if sLayerType == "D"
            }
         } // next source word
         // Inside generateUtterances or an all-transcript run, the connection is reused across
         // many words, so it is closed only for a standalone call.
         if (!bGeneratingUtterances && !getGeneratingAllTranscripts()) closeConnection();
      } // past language check
   }
   
   private boolean bGeneratingUtterances = false;
   /**
    * Updates the layer for a stream of utterances.  This is only supported
    * if the layer is configured to split annotations.
    * @param iLayerId The ID of the layer to be updated.
    * @param iAuxiliary The layer auxiliary ID, or null for layers with no auxiliary.
    * @param utterances A stream of utterances to be updated.
    * @throws LayerNotConfiguredException Thrown if the layer is not fully configured.
    * @throws OperationNotSupportedException Thrown if the operation is not applicable to the layer.
    * @throws Exception Thrown if there is an error during the update operation. 
    */
   public void generateUtterances(int iLayerId, Integer iAuxiliary, IUtteranceCollection utterances)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {
      try {
         // Tells generateWord not to close the shared connection. The finally block resets the
         // flag even if an update throws.
         bGeneratingUtterances = true;
         Properties settings = loadSettings(iLayerId, iAuxiliary);
         String sConfig = settings.getProperty("Sql");
         if (sConfig == null || sConfig.trim().length() == 0) {
            throw new LayerNotConfiguredException(iLayerId);
         } // no SQL configured
         
         boolean bPronounceOverridesCelex = "true".equals(settings.getProperty("PronounceOverridesCelex"));
         boolean bGenerateSegments = "true".equals(settings.getProperty("GenerateSegments"));
         String sLanguage = settings.getProperty("Language");
         if (sLanguage == null) sLanguage = "en.*";
         
         int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
         String sLayerType = getLayerType(iLayerId);
         String sSourceTable = getLabbcat().getLayerTableName(iSourceLayerId);
         char cSourceScope = getLabbcat().getLayerScope(iSourceLayerId);
         
         String sSplitAnnotationDelimiters = 
            settings.getProperty("SplitAnnotationDelimiters");
         if (sSplitAnnotationDelimiters != null && sSplitAnnotationDelimiters.length() != 0) {
            String sLanguageJoin = "";
            String sLanguageClause = "";
            if (sLanguage.length() > 0) {
               // get the language layer
               sLanguageJoin = 
                  " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
                  +" LEFT OUTER JOIN transcript ON transcript.ag_id = tws.ag_id"
                  +" LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
               sLanguageClause =
                  " AND COALESCE(IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '"+quoteSqlLiteral(sLanguage)+"'";
               PreparedStatement sql = getConnection().prepareStatement(
                  "SELECT COUNT(*) FROM "+getLabbcat().getLayerTableName(20));
               ResultSet rs = sql.executeQuery();
               rs.next();
               if (rs.getInt(1) > 0) {
                  sLanguageJoin +=
                     // get source layer's anchors
                     " INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id"
                     +" INNER JOIN anchor source_end ON source_end.anchor_id = tws.end_anchor_id"
                     // get language layer
                     +" LEFT OUTER JOIN ("
                     // get meta table
                     +getLabbcat().getLayerTableName(20)+" meta_lang"
                     // get anchors for language
                     +" INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
                     +" INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id"
                     // end language-layer join
                     +") ON meta_lang.ag_id = tws.ag_id AND meta_lang.turn_annotation_id = tws.turn_annotation_id" 
                     // filter by anchors
                     +" AND meta_start_lang.offset <= source_start.offset AND meta_end_lang.offset > source_start.offset";
                  sLanguageClause = " AND COALESCE(meta_lang.label, IF(ag_lang.label<>'',ag_lang.label,NULL), corpus_language) REGEXP '"+quoteSqlLiteral(sLanguage)+"'";
               }
               rs.close();
               sql.close();
            }
            String sSql =
               "SELECT DISTINCT tws.word_annotation_id"
               +" FROM "+sSourceTable+" tws"+(sLanguageJoin.indexOf("source_start")>=0?"":" INNER JOIN anchor source_start ON source_start.anchor_id = tws.start_anchor_id")
               +" INNER JOIN anchor utt_start ON utt_start.anchor_id = ?"
               +" INNER JOIN anchor utt_end ON utt_end.anchor_id = ?"
               +sLanguageJoin               
               +" WHERE tws.turn_annotation_id = ? AND source_start.offset >= utt_start.offset AND source_start.offset < utt_end.offset"
               +sLanguageClause
               +" ORDER BY tws.word_annotation_id";
            PreparedStatement sqlWords = getConnection().prepareStatement(sSql);

            int iTotalUtterances = utterances.size();
            int iUtterance = 0;
            setStatus("Processing \""+utterances.getName()+"\" - total utterances: "+iTotalUtterances);
            
            while (utterances.hasNext()) {
               IUtterance utterance = (IUtterance)utterances.next();
               if (isCancelling()) break;

               sqlWords.setLong(1, utterance.getStartAnchorId());
               sqlWords.setLong(2, utterance.getEndAnchorId());
               // Utterances must be BareUtterance objects whose defining annotation is a
               // MetaAnnotation. Anything else raises ClassCastException.
               BareUtterance line = (BareUtterance)utterance;
               MetaAnnotation meta = (MetaAnnotation)line.getDefiningAnnotation();
               sqlWords.setLong(3, meta.getTurnAnnotationId());
               ResultSet rsWords = sqlWords.executeQuery();
               int iWordCount = 0;
               while (rsWords.next() && !isCancelling()) {
                  iWordCount ++;
                  try {
                     generateWord(iLayerId, iAuxiliary, rsWords.getLong("word_annotation_id"));
                  } catch (Exception exception) {
                     // tell 'em, but carry on
                     setLastException(exception);
                     setStatus("ERROR updating word " + rsWords.getLong("word_annotation_id") + ": " + exception);
                  }
               }

               iUtterance++;
               // Status is refreshed only every 10 utterances.
               if (iUtterance % 10 == 0) {
                  setStatus("Processing \""+utterances.getName()+"\" - utterance "+iUtterance+" of "+iTotalUtterances);
               }
               if (!getGeneratingAllTranscripts()) iPercentComplete = iUtterance * 100 / iTotalUtterances;
            } // next utterance
            setStatus("\""+utterances.getName()+"\" - complete");
         } else { // no SplitAnnotationDelimiters
            // Only split mode is supported by this method.
            throw new OperationNotSupportedException(iLayerId, "generateUtterances", "No split-annotation delimiters are supplied.");
         } // end if splitting annotations
      } finally {
         bGeneratingUtterances = false;
      }
   }

   /**
    * Create destination annotations based on pronunciation events for the given word.
    * @param lWordAnnotationId The ID of the word.
    * @param iDestinationLayerId The ID of the destination layer.
    * @param iEventLayerId The ID of the layer with the pronunciation events.
    * @return True if the pronunciations were added, or false otherwise.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public boolean useEventsForWord(long lWordAnnotationId, int iDestinationLayerId, int iEventLayerId) 
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {
      boolean bUsedEvent = false;
      
      // if there are bounding annotations from the pronunciation layer, use those
      Vector<String> vPronunciations = getBoundingAnnotations(iEventLayerId, lWordAnnotationId);
      // Without events, the word's existing annotations stay as they are and false is returned.
      if (vPronunciations.size() > 0) {
         // there are pronunciation events for this word
         setStatus("Using layer "+iEventLayerId+" events for '"+getWordOrthography(lWordAnnotationId)+"'.");
         
         // delete any existing defined pronunciation
         deleteWord(iDestinationLayerId, lWordAnnotationId);

         // add each defined pronunciation
         for (String sPronunciation : vPronunciations) {
            addWordAnnotation(iDestinationLayerId, lWordAnnotationId, sPronunciation);
         } // next representation
         bUsedEvent = true;
      } // got pronunciation events for this instance
      return bUsedEvent;
   }   
         
   /**
    * Escapes a value for inclusion within a single-quoted SQL string literal.
    * @param s The value.
    * @return The value with backslashes and single quotes escaped.
    */
   private static String quoteSqlLiteral(String s) {
      // Backslashes are doubled before quotes are escaped. In the other order, the backslash added
      // for each quote would itself be doubled. For example, a'b\ becomes a\'b\\.
      return s.replace("\\", "\\\\").replace("'", "\\'");
   }

   /**
    * Creates segment annotations for the given word, based on an equal distribution
    * of word duration.
    * @param lWordAnnotationId
    * @param iDestinationLayerId
    * @param sSegments
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public void createSegmentsForWord(long lWordAnnotationId,
                                     int iDestinationLayerId,
                                     String sSegments)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {
      
      // An empty segmentation would divide the word by zero segments, so nothing is created.
      if (sSegments.length() == 0) return;
            
      // get the word's anchors
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT word_start.offset AS start, word_end.offset AS end,"
         +" word_start.anchor_id AS start_anchor_id,"
         +" word_end.anchor_id AS end_anchor_id,"
         +" word.ag_id, word.turn_annotation_id, word.ordinal_in_turn"
         +" FROM "+getLabbcat().getTranscriptTableName()+" word"
         +" INNER JOIN anchor word_start ON word_start.anchor_id = word.start_anchor_id"
         +" INNER JOIN anchor word_end ON word_end.anchor_id = word.end_anchor_id"
         +" WHERE word.word_annotation_id = ?"
         +" AND word_start.offset IS NOT NULL AND word_end.offset IS NOT NULL");
      sql.setLong(1, lWordAnnotationId);
      ResultSet rs = sql.executeQuery();
      // The query drops words whose start or end offset is missing, so such words get no segments.
      if (rs.next()) {
         int iAgId = rs.getInt("ag_id");
         long lTurnAnnotationId = rs.getLong("turn_annotation_id");
         int iOrdinalInTurn = rs.getInt("ordinal_in_turn");
         double dWordStart = rs.getDouble("start");
         double dWordEnd = rs.getDouble("end");
         // Each character of sSegments becomes one segment of equal length. A word from 1.0 to 1.6
         // with "k{t" gives an increment of 0.2, so the segments span 1.0-1.2, 1.2-1.4 and
         // 1.4-1.6.
         double dIncrement = (dWordEnd - dWordStart) / sSegments.length();
         long lWordStartAnchorId = rs.getLong("start_anchor_id");
         long lWordEndAnchorId = rs.getLong("end_anchor_id");
         
         // the prepared statements for making the anchors and annotations
         PreparedStatement sqlCreateAnnotation = getConnection().prepareStatement(
            "INSERT INTO "+getLabbcat().getLayerTableName(iDestinationLayerId)+" (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, ordinal_in_word, parent_id, ordinal)"
            +" VALUES (?, ?, "+50+", ?, ?, ?, ?, ?, ?, ?, ?)");
         sqlCreateAnnotation.setInt(1, iAgId);
         sqlCreateAnnotation.setLong(5, lTurnAnnotationId);
         sqlCreateAnnotation.setInt(6, iOrdinalInTurn);
         sqlCreateAnnotation.setLong(7, lWordAnnotationId);
         // parent_id is the word annotation, the same value as word_annotation_id.
         sqlCreateAnnotation.setLong(9, lWordAnnotationId);
         
         PreparedStatement sqlUpdateAnnotation = getConnection().prepareStatement(
            "UPDATE "+getLabbcat().getLayerTableName(iDestinationLayerId)+" SET segment_annotation_id = annotation_id"
            +" WHERE annotation_id = ?");
         
         double dOffset = dWordStart; // start scanning at the annotation offset
         // the first and last segments use the word's own start/end anchors
         PreparedStatement sqlCreateAnchor = getConnection().prepareStatement(
            "INSERT INTO anchor (ag_id, `offset`, alignment_status)VALUES (?,?,?)");
         sqlCreateAnchor.setInt(1, iAgId);
         sqlCreateAnchor.setByte(3, (byte)10);
         PreparedStatement sqlLastId = getConnection().prepareStatement("SELECT LAST_INSERT_ID()");
         long lStartAnchorId = lWordStartAnchorId;
         // A cancel stops after the current segment, and segments already inserted stay.
         for (int iSegment = 0; 
              iSegment < sSegments.length() && !isCancelling(); 
              iSegment++) {
            String sSegment = ""+sSegments.charAt(iSegment);
            // concurrency issues
            synchronized(getConnection()) {
               // Only the n-1 inner boundaries get new anchors. The first segment starts on the
               // word's start anchor and the last ends on its end anchor, so the segments stay
               // joined to the word.
               long lEndAnchorId = lWordEndAnchorId; // the final annotation should end with the word's end anchor
               if (iSegment != sSegments.length() - 1) {
                  dOffset += dIncrement;
                  sqlCreateAnchor.setDouble(2, dOffset);
                  sqlCreateAnchor.executeUpdate();

                  // get the anchor's id
                  ResultSet rsLast = sqlLastId.executeQuery();
                  rsLast.next();
                  lEndAnchorId = rsLast.getLong(1);
                  rsLast.close();
               }
               sqlCreateAnnotation.setString(2, sSegment);
               sqlCreateAnnotation.setLong(3, lStartAnchorId);
               sqlCreateAnnotation.setLong(4, lEndAnchorId);
               // ordinal_in_word and ordinal both count segments from 1.
               sqlCreateAnnotation.setInt(8, iSegment + 1);
               sqlCreateAnnotation.setInt(10, iSegment + 1);
               sqlCreateAnnotation.executeUpdate();
               lStartAnchorId = lEndAnchorId;

               // retrieve the database id
               ResultSet rsLastId = sqlLastId.executeQuery();
               rsLastId.next();
               long lAnnotationId = rsLastId.getLong(1);
               rsLastId.close();

               // this is an annotation for a single segment, so it's its own segment annotation
               sqlUpdateAnnotation.setLong(1, lAnnotationId);
               sqlUpdateAnnotation.executeUpdate();
            } // synchronized
         } // next segment

         // close the statements
         sqlCreateAnnotation.close();
         sqlUpdateAnnotation.close();
         sqlCreateAnchor.close();
         sqlLastId.close();
      } // word found
      rs.close();
      sql.close();            
   } // createSegmentsForWord()


   /**
    * Tries to apply some simple guessing to find pronunciations of hesitations. 
    * e.g."a~" &rarr; {, "b~" &rarr; b@
    * @param sSource Hesitation pronunciation.
    * @return The guessed pronunciation of the hesitation.
    */
  public String hesitationToDISC(String sSource) {
    if (sSource == null) {
      return null;
    }

    String sDISC = null;
    // Only labels ending in "~" are guessed. Anything else gives null.
    if (sSource.endsWith("~")) {
      sSource = sSource.substring(0, sSource.length() - 1); // chop the tilde
      // reduce e.g. "ba" to "b"
      if (sSource.matches("^[^aieou][aieou]$")) {
        sSource = sSource.substring(0, 1);
      }
      // reduce e.g. "bla" to "bl"
      if (sSource.matches("^[^aieou][^aieou][aieou]$")) {
        sSource = sSource.substring(0, 2);
      }

      // A bare "~" leaves an empty string, which fits neither branch and gives null.
      if (sSource.length() == 1) {
        switch (sSource.charAt(0)) {
          case 'a':
            sDISC = "{";
            break;
          case 'c':
            sDISC = "k";
            break;
          case 'q':
            sDISC = "k";
            break;
          case 'e':
            sDISC = "E";
            break;
          case 'o':
            sDISC = "Q";
            break;
          case 'u':
            sDISC = "V";
            break;
          case 'i':
            sDISC = "I";
            break;
          case 'y':
            sDISC = "j";
            break;
          case 'j':
            sDISC = "_";
            break;
          default:
            sDISC = sSource;
            // probably already a DISC phoneme
        }
      } else if (sSource.length() == 2) {
        if (sSource.equals("ng")) {
          sDISC = "N";
        } else if (sSource.equals("th")) {
          sDISC = "T";
        } else if (sSource.equals("dh")) {
          sDISC = "D";
        } else if (sSource.equals("sh")) {
          sDISC = "S";
        } else if (sSource.equals("ch")) {
          sDISC = "J";
        } else if (sSource.equals("wh")) {
          sDISC = "hw";
        } else if (sSource.equals("ph")) {
          sDISC = "f";
        } else if (sSource.equals("gn")) {
          sDISC = "n";
        } else if (sSource.equals("kn")) {
          sDISC = "n";
        } else if (sSource.equals("pn")) {
          sDISC = "nj";
        } else if (sSource.equals("ps")) {
          sDISC = "s";
        } else if (sSource.equals("pt")) {
          sDISC = "t";
        } else if (sSource.equals("wr")) {
          sDISC = "r";
        }
        // other two-letter hesitations are not guessed
      }

      // add a schwa on the end unless the guess starts with a vowel
      if (sDISC != null) {
        // Examples: "b~" gives "b@", "th~" gives "T@" and "wh~" gives "hw@", while "a~" gives "{"
        // with no schwa.
        switch (sDISC.charAt(0)) {
          case '{':
            break;
          case 'E':
            break;
          case 'Q':
            break;
          case 'V':
            break;
          case 'I':
            break;
          case 'i':
            break;
          case '$':
            break;
          case '@':
            break;
          case 'u':
            break;
          case 'q':
            break;
          case 'c':
            break;
          case '"':
            break;
          case '#':
            break;
          case '0':
            break;
          case '1':
            break;
          case '2':
            break;
          case '3':
            break;
          case '4':
            break;
          case '5':
            break;
          case '6':
            break;
          case '7':
            break;
          case '8':
            break;
          case '9':
            break;

          default:
            sDISC += "@";
        } // end switch
      } // end if sDISC != null
    } // end if sSource.endsWith("~")
    return sDISC;
  }
  
   /** 
    * Get the set of layers that this layer depends upon.*/
   public Set<Integer> layerDependencies(int iLayerId, Integer iAuxiliary) {
      Set<Integer> layers = new TreeSet<Integer>();
      try {
         Properties settings = loadSettings(iLayerId, iAuxiliary);
         // A missing or non-numeric LayerId throws here, and the swallowed exception leaves the
         // set empty.
         layers.add(new Integer(settings.getProperty("LayerId")));
         String sSplitAnnotationDelimiters = 
            settings.getProperty("SplitAnnotationDelimiters");
         // add segmentation layers that use us in SL mode
         if (sSplitAnnotationDelimiters != null
            && sSplitAnnotationDelimiters.length() > 0) {
            // In split mode, CELEX-EN layers that generate segments are dependents, as are all HTK
            // layers. The same statement is reused with the other manager ID.
            PreparedStatement sql = getConnection().prepareStatement(
               "SELECT layer_id FROM layer WHERE layer_manager_id = ?");
            sql.setString(1, "CELEX-EN");
            ResultSet rs = sql.executeQuery();
            while (rs.next()) {
               Properties otherSettings = loadSettings(rs.getInt("layer_id"), (Integer)null);
               if ("true".equals(otherSettings.getProperty("GenerateSegments"))) {
                  layers.add(new Integer(rs.getInt("layer_id")));
               }
            }
            rs.close();
            
            // add HTK layers
            sql.setString(1, "HTK");
            rs = sql.executeQuery();
            while (rs.next()) {
               layers.add(new Integer(rs.getInt("layer_id")));
            }
            rs.close();

            sql.close();
         }
            
      } catch (Throwable e) {
      } finally {
         // Errors are swallowed, and the set holds whatever was added before the failure.
         closeConnection();
      }
      return layers;
   }
   
   /** 
    * Create a set of name/value pairs that make up applet parameters for configuration of the layer.
    * @param iLayerId The ID of the layer to be configured.
    * @return The returned properties object must be not-null, but can be empty.
    */
   public Properties configurationAppletParameters(int iLayerId, Integer iAuxiliary) {
      Properties parameters = new Properties();

      // create a comma-separated list of layer IDs for word/segment layers to populate config dialog list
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
            // Commas in names become spaces so the name list stays aligned with the
            // comma-separated ID list.
            sLayerNames += rs.getString("short_description").replaceAll(",", " ");
            
         }
      } catch (Exception ex) {
      } finally {
         // Errors are swallowed, leaving the lists empty or partial, but the properties are still
         // returned.
         closeConnection();
      }
      parameters.setProperty("LayerIds", sLayerIds);
      parameters.setProperty("LayerNames", sLayerNames);
      
      // relative URL of the layer manager's sql directory
      CelexEnglishManager manager = new CelexEnglishManager();
      String sTestRelativeUrl = "../../layermanagers/"+manager.getId()+"_"+manager.getVersion()+"/sql";
      parameters.setProperty("TestRelativeUrl", sTestRelativeUrl);

      return parameters;
   }
   
} // class CelexEnglishDataGenerator
