/*
 * Builds a stem annotation layer from the word labels of source layer 2, adding one stem tag to
 * each untagged word whose language resolves to English. The layer, transcript, utterance and
 * orthography scopes share one pattern: count the distinct matching labels for progress, select
 * those labels, stem each once in Java with stem(), then run a reused INSERT ... SELECT that
 * copies that stem onto every matching source word not yet tagged on the target layer. The word-ID
 * variant instead works on one word through inherited helpers. Every stem() call reuses the one
 * Stemmer field, and the loops report progress through setStatus and iPercentComplete and check
 * isCancelling before each label.
 */
package nz.ac.zenrazo.ling.porterstemmer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.IUtterance;
import nz.ac.zenrazo.ling.layermanager.IUtteranceCollection;
import nz.ac.zenrazo.ling.layermanager.IUtteranceDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * Layer data generator for Porter stemmer layers.
 * <p>A stemmer that uses Porter stemming, as implemented by
 * {@link Stemmer}. 
 */
public class PorterStemmerDataGenerator extends LayerDataGenerator implements IUtteranceDataGenerator
{

   /** Stemmer */
   Stemmer stemmer = new Stemmer();
   
   // Constructor:
   
   /**
    * Constructs a generator.
    * @param c The Labbcat store.
    */
   public PorterStemmerDataGenerator(Labbcat c)
   {
      // The store passed here is what getLabbcat() returns below, for resolving layer table names.
      super(c);
   } // end of constructor
   
   /**
    * Method that does the actual work.
    * @param iLayerId Layer ID.
    * @param iValidateMode Validation mode.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected messed up condition.
    */
   public void generateLayer(int iLayerId, Integer iValidateMode)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      /** Id of the source layer */
      int sourceLayerId = 2;
      // The anchor joins give the word's start offset, so the layer 20 annotation (meta_lang) can
      // be matched by time span: it must start at or before the word's start and end after it. The
      // transcript and corpus joins supply corpus_language. All joins past the anchors are outer
      // joins, so a word with no language information at any level still reaches the language test
      // rather than being dropped by a join.
      String sSql = " INNER JOIN anchor source_start ON source_start.anchor_id = source.start_anchor_id"
         + " INNER JOIN anchor source_end ON source_end.anchor_id = source.end_anchor_id"
         + " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = source.ag_id"
         + " AND ag_lang.layer = 'language'"
         + " LEFT OUTER JOIN (" + getLabbcat().getLayerTableName(20) + " meta_lang"
         + " INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         + " INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         + " ON meta_lang.ag_id = source.ag_id"
         + " AND meta_start_lang.offset <= source_start.offset"
         + " AND meta_end_lang.offset > source_start.offset"
         + " LEFT OUTER JOIN transcript ON transcript.ag_id = source.ag_id"
         + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
      // Language precedence is the spanning meta_lang label first, then the transcript's language
      // attribute, then the corpus language. An empty attribute is turned into NULL so it falls
      // through. For example, NULL meta label, empty attribute and corpus 'en-NZ' resolve to
      // 'en-NZ', which matches. If all three are NULL, the LIKE is not true and the word is
      // excluded. The fragment starts with AND, so it must be appended after an existing WHERE
      // condition.
      String sLanguageSql
         = " AND COALESCE(meta_lang.label,"
         + " IF(ag_lang.label<>'',ag_lang.label,NULL),"
         + " corpus_language)"
         + " LIKE 'en%'";
      
      // The count of distinct non-empty labels is only the denominator for the progress
      // percentage. NULL and empty labels are left out here and in the label query, so the two
      // queries agree.
      PreparedStatement statement = getConnection().prepareStatement(
         "SELECT COUNT(DISTINCT source.label) AS wordCount"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label IS NOT NULL AND source.label <> ''" + sLanguageSql);
      ResultSet results = statement.executeQuery();
      // COUNT always yields exactly one row, so next() is not checked.
      results.next();
      int iWordCount = results.getInt("wordCount");
      results.close();
      statement.close();

      // DISTINCT means each orthography is stemmed once, however many times it occurs. The ORDER
      // BY makes the status messages advance alphabetically.
      statement = getConnection().prepareStatement(
         "SELECT DISTINCT source.label"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label IS NOT NULL AND source.label <> ''" + sLanguageSql
         + " ORDER BY source.label");
      results = statement.executeQuery();

      // One prepared statement serves every label. Parameter 1 is the stem and parameter 2 the
      // orthography it replaces. Anchors, turn and ordinal are copied from the source row; the
      // word annotation ID fills both word_annotation_id and parent_id, with ordinal 1 and the
      // literal status 50. NOT EXISTS skips words that already have any annotation on the target
      // layer, so rerunning the generator adds nothing twice and keeps existing tags. The language
      // fragment is appended after the subquery, so it applies to the outer source row.
      PreparedStatement update = getConnection().prepareStatement(
         "INSERT INTO " + getLabbcat().getLayerTableName(iLayerId)
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
         + " turn_annotation_id, ordinal_in_turn, word_annotation_id,"
         + " parent_id, ordinal)"
         + " SELECT source.ag_id, ?, " + 50
         + ", source.start_anchor_id, source.end_anchor_id"
         + ", source.turn_annotation_id, source.ordinal_in_turn"
         + ", source.word_annotation_id, source.word_annotation_id, 1"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label = ?"
         + " AND NOT EXISTS ("
         + "SELECT *"
         + " FROM " + getLabbcat().getLayerTableName(iLayerId) + " scan"
         + " WHERE scan.word_annotation_id = source.word_annotation_id)"
         + sLanguageSql
         + " ORDER BY source.ag_id, source.turn_annotation_id");
         
      // The loop ends when the labels run out or when cancellation is requested. Inserts already
      // executed for earlier labels remain.
      for (int i = 0; results.next() && !isCancelling(); i++)
      {
         String sOrthography = results.getString("label");
         String sStem = stem(sOrthography);
         setStatus("Adding '" + sStem + "' for all untagged instances of '" + sOrthography + "'");
         
         update.setString(1, sStem);
         update.setString(2, sOrthography);
         // One execution tags every untagged English instance of this orthography across all
         // transcripts.
         update.executeUpdate();
         
         // Multiplication comes before integer division: with 3 distinct words the value goes 33,
         // 66, 100. When the count is 0, the label query returns no rows and this line is never
         // reached.
         iPercentComplete = (i+1) * 100 / iWordCount;
      }
      results.close();
      statement.close();
      update.close();
      // A cancelled run keeps the last per-word status instead of claiming completion.
      if (!isCancelling())
      {
         setStatus(
            "Layer complete, "+iWordCount+" distinct word"
            +(iWordCount==1?"":"s"));
      }
      // The connection is closed only after all three statements are closed.
      closeConnection();
   }

   /**
    * Method that does the actual work.
    * @param iLayerId Layer ID.
    * @param iValidateMode Validation mode.
    * @param iTranscriptId Database ID of transcript to generate for.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected messed up condition.
    */
   public void generateTranscript(int iLayerId, Integer iValidateMode, int iTranscriptId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      /** Id of the source layer */
      int sourceLayerId = 2;
      // These are the same joins and language rule as in generateLayer. Here every query also adds
      // source.ag_id = ? to confine the work to one transcript.
      String sSql = " INNER JOIN anchor source_start ON source_start.anchor_id = source.start_anchor_id"
         + " INNER JOIN anchor source_end ON source_end.anchor_id = source.end_anchor_id"
         + " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = source.ag_id"
         + " AND ag_lang.layer = 'language'"
         + " LEFT OUTER JOIN (" + getLabbcat().getLayerTableName(20) + " meta_lang"
         + " INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         + " INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         + " ON meta_lang.ag_id = source.ag_id"
         + " AND meta_start_lang.offset <= source_start.offset"
         + " AND meta_end_lang.offset > source_start.offset"
         + " LEFT OUTER JOIN transcript ON transcript.ag_id = source.ag_id"
         + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
      String sLanguageSql
         = " AND COALESCE(meta_lang.label,"
         + " IF(ag_lang.label<>'',ag_lang.label,NULL),"
         + " corpus_language)"
         + " LIKE 'en%'";
      
      // The ag_id placeholder precedes the language fragment, which has no parameters, so it is
      // parameter 1.
      PreparedStatement statement = getConnection().prepareStatement(
         "SELECT COUNT(DISTINCT source.label) AS wordCount"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label IS NOT NULL AND source.label <> ''"
         + " AND source.ag_id = ?" + sLanguageSql);
      statement.setInt(1, iTranscriptId);
      ResultSet results = statement.executeQuery();
      results.next();
      int iWordCount = results.getInt("wordCount");
      results.close();
      statement.close();
      setStatus("There are "+iWordCount+" distinct words in AG '"+iTranscriptId+"'");

      statement = getConnection().prepareStatement(
         "SELECT DISTINCT source.label"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label IS NOT NULL AND source.label <> ''"
         + " AND source.ag_id = ?" + sLanguageSql
         + " ORDER BY source.label");
      statement.setInt(1, iTranscriptId);
      results = statement.executeQuery();

      // Parameter order is 1 = stem, 2 = orthography, 3 = transcript ID, following the
      // placeholders' positions in the SQL text.
      PreparedStatement update = getConnection().prepareStatement(
         "INSERT INTO " + getLabbcat().getLayerTableName(iLayerId)
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
         + " turn_annotation_id, ordinal_in_turn, word_annotation_id,"
         + " parent_id, ordinal)"
         + " SELECT source.ag_id, ?, " + 50
         + ", source.start_anchor_id, source.end_anchor_id"
         + ", source.turn_annotation_id, source.ordinal_in_turn"
         + ", source.word_annotation_id, source.word_annotation_id, 1"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label = ?"
         + " AND source.ag_id = ?"
         + " AND NOT EXISTS ("
         + "SELECT *"
         + " FROM " + getLabbcat().getLayerTableName(iLayerId) + " scan"
         + " WHERE scan.word_annotation_id = source.word_annotation_id)"
         + sLanguageSql
         + " ORDER BY source.ag_id, source.turn_annotation_id");
      // The transcript ID is the same for every label, so it is bound once. JDBC keeps a set
      // parameter across executions until it is changed.
      update.setInt(3, iTranscriptId);
         
      for (int i = 0; results.next() && !isCancelling(); i++)
      {
         String sOrthography = results.getString("label");
         String sStem = stem(sOrthography);
         setStatus("Adding '" + sStem + "' for all untagged instances of '" + sOrthography + "'");
         
         update.setString(1, sStem);
         update.setString(2, sOrthography);
         update.executeUpdate();
         
         // This follows the same integer progress arithmetic as generateLayer, scoped to this
         // transcript's distinct labels.
         iPercentComplete = (i+1) * 100 / iWordCount;
      }
      results.close();
      statement.close();
      update.close();
      if (!isCancelling())
      {
         setStatus(
            "Transcript complete, "+iWordCount+" distinct word"
            +(iWordCount==1?"":"s"));
      }
      closeConnection();
   }

   /**
    * Regenerate a single word annotation, based on the given word
    * annotation ID.
    * @param iLayerId Layer ID.
    * @param iValidateMode Validation mode.
    * @param lWordId Database ID of the word to regenerate.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected messed up condition.
    */
   @SuppressWarnings("unchecked")
   public void generateWord(int iLayerId, Integer iValidateMode, long lWordId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // The labels of this word on source layer 2 come back as a raw Vector and are cast to
      // strings. No labels means no work before the connection closes.
      for (String sOrthography : (Vector<String>) (Vector) getWordLabels(2, lWordId))
      {
         // The stem is computed before the checks, so the status line names it even when nothing
         // is added.
         String sStem = stem(sOrthography);
         setStatus("Setting value of '" + sStem + "' for orthography '" + sOrthography+ "'");

         // only add untagged words that are in English
         if (getWordLabels(iLayerId, lWordId).size() == 0
             && getWordLanguage(lWordId).startsWith("en"))
         {
            // English is decided here by the word's language string starting with "en". The other
            // methods decide it with the SQL COALESCE rule.
            addWordAnnotation(iLayerId, lWordId, sStem);
         }
      }
      // This method has no SQL of its own; it closes the connection for the helpers used above.
      closeConnection();
   }

   /**
    * Add stem tags for all instances of the given orthography, based on the given source layer
    * @param iLayerId Layer ID.
    * @param iValidateMode Validation mode.
    * @param sWord Word orthography to match.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected messed up condition.
    */
   public void generateWord(int iLayerId, Integer iValidateMode, String sWord)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      /** Id of the source layer */
      int sourceLayerId = 2;
      String sSql = " INNER JOIN anchor source_start ON source_start.anchor_id = source.start_anchor_id"
         + " INNER JOIN anchor source_end ON source_end.anchor_id = source.end_anchor_id"
         + " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = source.ag_id"
         + " AND ag_lang.layer = 'language'"
         + " LEFT OUTER JOIN (" + getLabbcat().getLayerTableName(20) + " meta_lang"
         + " INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         + " INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         + " ON meta_lang.ag_id = source.ag_id"
         + " AND meta_start_lang.offset <= source_start.offset"
         + " AND meta_end_lang.offset > source_start.offset"
         + " LEFT OUTER JOIN transcript ON transcript.ag_id = source.ag_id"
         + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
      String sLanguageSql
         = " AND COALESCE(meta_lang.label,"
         + " IF(ag_lang.label<>'',ag_lang.label,NULL),"
         + " corpus_language)"
         + " LIKE 'en%'";
      
      // COUNT(*) counts instances, not distinct labels, and feeds only the status message. Unlike
      // the other methods, there is no non-empty label filter here; the match is exact on sWord.
      PreparedStatement statement = getConnection().prepareStatement(
         "SELECT COUNT(*) AS wordCount"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label = ?" + sLanguageSql);
      statement.setString(1, sWord);
      ResultSet results = statement.executeQuery();
      // The row is checked before reading, and the status is skipped if no row comes back.
      if (results.next())
      {
         long lWordCount = results.getLong("wordCount");
         setStatus(
            "Updating " + lWordCount+ " instance"
            + (lWordCount==1?"":"s")
            + " of the word '" + sWord + "'");
      }
      results.close();
      statement.close();

      // The SQL text matches generateLayer's insert, but it runs just once, for the single
      // orthography given.
      PreparedStatement update = getConnection().prepareStatement(
         "INSERT INTO " + getLabbcat().getLayerTableName(iLayerId)
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
         + " turn_annotation_id, ordinal_in_turn, word_annotation_id,"
         + " parent_id, ordinal)"
         + " SELECT source.ag_id, ?, " + 50
         + ", source.start_anchor_id, source.end_anchor_id"
         + ", source.turn_annotation_id, source.ordinal_in_turn"
         + ", source.word_annotation_id, source.word_annotation_id, 1"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label = ?"
         + " AND NOT EXISTS ("
         + "SELECT *"
         + " FROM " + getLabbcat().getLayerTableName(iLayerId) + " scan"
         + " WHERE scan.word_annotation_id = source.word_annotation_id)"
         + sLanguageSql
         + " ORDER BY source.ag_id, source.turn_annotation_id");

      // Binding order does not matter; parameter 2 is the orthography and parameter 1 the stem.
      update.setString(2, sWord);
         
      String sStem = stem(sWord);
      update.setString(1, sStem);
      // A single statement tags every untagged English instance of sWord, so no loop or progress
      // percentage is needed.
      update.executeUpdate();

      update.close();

      setStatus("Update complete");
      closeConnection();
   }

   /**
    * Method that does the actual work.
    * @param iLayerId Layer ID.
    * @param iValidateMode Validation mode.
    * @param collection Collection of utterances to regenerate
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected messed up condition.
    */
   public void generateUtterances(int iLayerId, Integer iValidateMode, IUtteranceCollection collection)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      /** Id of the source layer */
      int sourceLayerId = 2;
      // -1 means no defining layer has been seen yet; the first utterance sets it.
      int iDefiningLayerId = -1;
      // This collects the numeric annotation IDs as a comma-separated list for an SQL IN clause.
      String sIds = "";
      while (collection.hasNext())
      {
         IUtterance utterance = (IUtterance) collection.next();
         String sDefiningAnnotationId = utterance.getDefiningAnnotationUid();
         // Every utterance needs a defining annotation UID, or the whole operation is refused
         // before any SQL runs.
         if (sDefiningAnnotationId == null)
         {
            throw new OperationNotSupportedException(iLayerId, "generateUtterances", "There are utterances with unset defining annotations");
         }
         // The UID must split on underscores into exactly three parts, e.g. "em_12_345" gives
         // "em", "12" and "345". Empty segments are not counted by StringTokenizer, so "em__345"
         // has two parts and is rejected.
         StringTokenizer tokens = new StringTokenizer(sDefiningAnnotationId, "_");
         if (tokens.countTokens() != 3)
         {
            throw new OperationNotSupportedException(iLayerId, "generateUtterances", "There are utterances with invalid defining annotation UIDs, e.g.\"" + sDefiningAnnotationId + "\"");
         }
         // network_type
         String sToken = tokens.nextToken();
         // The first part must be "em"; any other prefix aborts the whole collection.
         if (!"em".equals(sToken))
         {
            throw new OperationNotSupportedException(iLayerId, "generateUtterances", "There are utterances with defining annotations that are not MetaAnnotations, e.g.\"" + sDefiningAnnotationId + "\"");
         }
         // layer id
         sToken = tokens.nextToken();
         // A non-numeric layer part throws NumberFormatException, which propagates out of the
         // method.
         int iDefiningAnnotationLayerId = Integer.parseInt(sToken);
         // All utterances must share one defining layer, because the word filter below joins a
         // single layer table.
         if (iDefiningLayerId < 0)
         {
            iDefiningLayerId = iDefiningAnnotationLayerId;
         }
         else if (iDefiningLayerId != iDefiningAnnotationLayerId)
         {
            throw new OperationNotSupportedException(iLayerId, "generateUtterances", "There are utterances with defining annotations that are from different layers: " + iDefiningLayerId + " and " + iDefiningAnnotationLayerId);
         }
         // id (just for validation)
         sToken = tokens.nextToken();
         // The parsed value is discarded. The call only rejects a non-numeric ID part with
         // NumberFormatException before the token string is appended.
         Integer.parseInt(sToken);
         // For "em_12_345" then "em_12_678", sIds becomes "345,678".
         if (sIds.length() > 0) sIds += ",";
         sIds += sToken;
      } // next utterance      
      
      String sSql = " INNER JOIN anchor source_start ON source_start.anchor_id = source.start_anchor_id"
         + " INNER JOIN anchor source_end ON source_end.anchor_id = source.end_anchor_id"
         + " LEFT OUTER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = source.ag_id"
         + " AND ag_lang.layer = 'language'"
         + " LEFT OUTER JOIN (" + getLabbcat().getLayerTableName(20) + " meta_lang"
         + " INNER JOIN anchor meta_start_lang ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         + " INNER JOIN anchor meta_end_lang ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         + " ON meta_lang.ag_id = source.ag_id"
         + " AND meta_start_lang.offset <= source_start.offset"
         + " AND meta_end_lang.offset > source_start.offset"
         + " LEFT OUTER JOIN transcript ON transcript.ag_id = source.ag_id"
         + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name";
      String sLanguageSql
         = " AND COALESCE(meta_lang.label,"
         + " IF(ag_lang.label<>'',ag_lang.label,NULL),"
         + " corpus_language)"
         + " LIKE 'en%'";
      // layer 11 matches on turn only, without comparing anchor offsets
      String sSelectFilterWordIds
         = "SELECT word.annotation_id"
         + " FROM " +  getLabbcat().getTranscriptTableName() + " word"
         + " INNER JOIN " + getLabbcat().getLayerTableName(iDefiningLayerId) + " meta"
         + " ON word.turn_annotation_id = meta.turn_annotation_id"
         + (iDefiningLayerId==11?""
            :" INNER JOIN anchor word_start ON word_start.anchor_id = word.start_anchor_id"
            + " INNER JOIN anchor word_end ON word_end.anchor_id = word.end_anchor_id"
            + " INNER JOIN anchor meta_start ON meta_start.anchor_id = meta.start_anchor_id"
            + " INNER JOIN anchor meta_end ON meta_end.anchor_id = meta.end_anchor_id")
         + " WHERE meta.annotation_id IN ("+sIds+")"
         + (iDefiningLayerId==11?""
            :" AND word_start.offset >= meta_start.offset"
             + " AND word_end.offset <= meta_end.offset")
         + " ORDER BY word.ag_id, word.annotation_id";

      // getName() is read after the iteration above has consumed the collection.
      setStatus("Counting distinct annotations for " + collection.getName()+"...");
      // This uses the same count and label queries as generateLayer, narrowed to the word IDs from
      // the filter subquery.
      PreparedStatement statement = getConnection().prepareStatement(
         "SELECT COUNT(DISTINCT source.label) AS wordCount"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label IS NOT NULL AND source.label <> ''"
         + " AND source.word_annotation_id IN (" + sSelectFilterWordIds + ")"
         + sLanguageSql);
      ResultSet results = statement.executeQuery();
      results.next();
      int iWordCount = results.getInt("wordCount");
      results.close();
      statement.close();
      setStatus("There are "+iWordCount+" distinct words for " + collection.getName());
      
      statement = getConnection().prepareStatement(
         "SELECT DISTINCT source.label"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source" + sSql
         + " WHERE source.label IS NOT NULL AND source.label <> ''"
         + " AND source.word_annotation_id IN (" + sSelectFilterWordIds + ")"
         + sLanguageSql
         + " ORDER BY source.label");
      results = statement.executeQuery();

      // The transcript table is joined as word, so anchors, turn, ordinal and IDs come from the
      // word row. Because the join is on word.annotation_id = source.word_annotation_id, the NOT
      // EXISTS test on the source column checks the same word.
      String sInsertSql = "INSERT INTO " + getLabbcat().getLayerTableName(iLayerId)
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
         + " turn_annotation_id, ordinal_in_turn, word_annotation_id,"
         + " parent_id, ordinal)"
         + " SELECT word.ag_id, ?, " + 50
         + ", word.start_anchor_id, word.end_anchor_id"
         + ", word.turn_annotation_id, word.ordinal_in_turn"
         + ", word.annotation_id, word.annotation_id, 1"
         + " FROM " + getLabbcat().getLayerTableName(sourceLayerId) + " source"
         + " INNER JOIN " + getLabbcat().getTranscriptTableName() + " word ON word.annotation_id = source.word_annotation_id" + sSql
         + " WHERE source.label = ?"
         + " AND word.annotation_id IN (" + sSelectFilterWordIds + ")"
         + " AND NOT EXISTS ("
         + "SELECT *"
         + " FROM " + getLabbcat().getLayerTableName(iLayerId) + " scan"
         + " WHERE scan.word_annotation_id = source.word_annotation_id)"
         + sLanguageSql
         + " ORDER BY word.ag_id, word.turn_annotation_id";

      PreparedStatement update = getConnection().prepareStatement(sInsertSql);
         
      // This loop runs the same per-label insert as the other scopes, restricted by the filter
      // subquery built into sInsertSql.
      for (int i = 0; results.next() && !isCancelling(); i++)
      {
         String sOrthography = results.getString("label");
         String sStem = stem(sOrthography);
         setStatus("Adding '" + sStem + "' for all untagged instances of '" + sOrthography + "'");
         
         update.setString(1, sStem);
         update.setString(2, sOrthography);
         update.executeUpdate();
         
         iPercentComplete = (i+1) * 100 / iWordCount;
      }
      results.close();
      statement.close();
      update.close();
      // The status names the collection so the run can be identified; this method does not call
      // closeConnection itself.
      if (!isCancelling())
      {
         setStatus(
            "Utterances complete, "+iWordCount+" distinct word"
            +(iWordCount==1?"":"s")+" for " + collection.getName());
      }
   }
   
   // layer properties:
   
   /**
    * This method returns the IDs of the layers that this one depends
    * on. This information is used to determine whether a layer
    * has to be regenerated as a result of a particular operation.
    * @param iLayerId Layer ID.
    * @param iValidateMode Validation mode.
    * @return A set of Integer layer IDs.
    */
   public Set<Integer> layerDependencies(int iLayerId, Integer iValidateMode)
   {
      // depends on the layer specified in the configuration string, if set
      Set<Integer> dependencies = new TreeSet<Integer>();
      // The configuration string is parsed as a layer ID, so "2" gives {2}. Any failure, including
      // a null or non-numeric string, is swallowed and leaves the set empty.
      try
      {
         Integer iSourceLayerId
            = new Integer(getConfigurationString(iLayerId, iValidateMode));
         dependencies.add(iSourceLayerId);
      }
      catch(Throwable exception)
      {
         // configuration string not set or not a number
      }
      // An empty set is returned rather than null when no dependency could be read.
      return dependencies;
   }
   
   /**
    * This method returns the parameters that should be included in the
    * &lt;APPLET&gt; tag for the specified layer's configuration applet.
    * @param iLayerId Layer ID.
    * @param iValidateMode Validation mode.
    * @return null, as no parameters are required.
    */
   public Properties configurationAppletParameters(
      int iLayerId,
      Integer iValidateMode)
   {
      // null signals that the applet tag needs no extra parameters.
      return null;
   }

   /**
    * Stem a string, using the Porter algorithm.
    * @param s The string to stem.
    * @return The stemmed string
    */
   public String stem(String s) {
      // ignore case
      s = s.toLowerCase();

      // stem each part separately, keeping apostrophes and hyphens
      StringTokenizer t = new StringTokenizer(s, "'-", true);
      // With returnDelims true, the apostrophes and hyphens come back as their own tokens. "don't"
      // yields "don", "'", "t", and each token, delimiters included, is stemmed and concatenated
      // in order, so the separators stay in place.
      s = "";
      while (t.hasMoreTokens()) {
	 String token = t.nextToken();
	 
	 int i;
	 // Characters are added one at a time to the shared stemmer; stem() then runs the algorithm
	 // and toString() reads the result for this token.
	 for (i = 0; i < token.length(); i++) stemmer.add(token.charAt(i));
	 stemmer.stem();
	 s += stemmer.toString();
      }

      // The result is lower-cased even when no token changes, so the stored stems never keep the
      // original capitalisation.
      return s;
   }
}
