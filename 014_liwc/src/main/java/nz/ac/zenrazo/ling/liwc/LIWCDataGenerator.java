/*
 * Tags tokens of a source layer with the categories a LIWCDictionary lists for their labels,
 * writing one row per category into the target layer's table, and then fills a per-layer table
 * with the percentage of tokens in each category. generateLayer (whole database) and
 * generateTranscript (one annotation graph) share the same steps: build an optional language
 * filter, delete old tags, walk the distinct source labels, insert tagged copies of the matching
 * source rows, and finally call generateLIWCStatsLayer. That method divides per-scope category
 * counts from the target layer by per-scope token totals from the source layer, and then adds rows
 * for reference corpora read from named dictionaries. The settings read through loadSettings
 * (Language, LayerId, Scope, ReferenceCorpora and Label_ entries) drive every query, and progress
 * is reported through setStatus and iPercentComplete.
 */
package nz.ac.zenrazo.ling.liwc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * Tags words on a target layer with their LIWC categories, and computes
 * the percentage of tokens in each category.
 * <p> The target layer should be an orthographic layer.
 */
public class LIWCDataGenerator extends LayerDataGenerator
{
   /** &lt;layer ID&gt; = percentages table ID */
   public static final MessageFormat PERCENTAGES_TABLE
      =new MessageFormat("LIWC_layer_{0,number,integer}");
   /** {0}=&lt;layer ID&gt;; SQL for creating a percentages table */
   public static final MessageFormat SQL_CREATE_PERCENTAGES_TABLE
      = new MessageFormat(
        "CREATE TABLE "
        + "LIWC_layer_{0,number,integer}"
        + " ("
        + " scope varchar(200) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL default ''''"
        + ", category varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL default ''''"
        + ", percent DOUBLE NOT NULL default 0"
        + ", PRIMARY KEY  (scope, category)"
        + " ) ENGINE=MyISAM;");

   /**
    * Constructor.
    * @param oLabbcat Deployment context.
    */
   public LIWCDataGenerator(Labbcat oLabbcat)
   {
      super(oLabbcat);
   }


   /**
    * Verify that the table for storing percentages for the layer exists,
    * and if it doesn't, create it.
    * @return The table name or null if there was an error.
    */
   public String ensurePercentagesTableExists(int iLayerId)
   {
      try
      {
         // One argument array serves both formats, so the probed table name and the created table
         // always use the same ID; layer 7, for example, gives LIWC_layer_7.
         Object[] args = new Object[] { new Integer(iLayerId) };
         String sPercentagesTable = PERCENTAGES_TABLE.format(args);
         // check whether the percentages table exists
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT * FROM "+sPercentagesTable+" LIMIT 1");
         // Any SQLException from the probe is taken to mean the table is missing, so a CREATE is
         // attempted; if that also fails, its exception reaches the outer catch.
         try
         {
            sql.executeQuery().close();
         }
         catch (SQLException x)
         {
            // create it
            sql.close();
            // The probe statement is closed before sql is reassigned, because the finally block
            // below closes only the statement sql refers to at that point.
            sql = getConnection().prepareStatement(
               SQL_CREATE_PERCENTAGES_TABLE.format(args));                  
            sql.executeUpdate();
         }
         finally
         {
            // Errors from closing are swallowed so they cannot replace the table name being
            // returned or the exception being recorded.
            try { sql.close(); } catch (Throwable t) {}
         }
         
         return sPercentagesTable;
      }
      catch (Exception exception)
      {
         // The failure is kept through setLastException instead of being thrown, so a caller sees
         // only the null return.
         setLastException(exception);
         return null;
      }
   }
   
   /*
    * @see LayerDataGenerator#generateLayer(int, Integer)
    */
   public void generateLayer(
      int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // load settings
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      // A missing Language setting becomes the empty string, which switches off language filtering
      // further down.
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "";
      // LayerId names the source layer whose labels are looked up; Integer.parseInt throws
      // NumberFormatException if the setting is absent or not a number.
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));

      // The dictionary maps an orthography to the ordered list of categories that becomes the
      // labels of the new rows.
      LIWCDictionary dictionary = new LIWCDictionary(getLabbcat(), iLayerId, iAuxiliary);

      // Each source token's language is resolved from three places, in the order the COALESCE
      // below tries them: an annotation in the layer 20 table whose span covers the token's start
      // offset, the transcript's 'language' attribute when it is non-empty, and finally the corpus
      // language.
      String sLanguageJoin = " INNER JOIN anchor source_start"
         +" ON source_start.anchor_id = tws.start_anchor_id"
         +" INNER JOIN anchor source_end"
         +" ON source_end.anchor_id = tws.end_anchor_id"
         // get word language
         +" LEFT OUTER JOIN annotation_transcript ag_lang"
         +" ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
         // get meta language
         +" LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)
         +" meta_lang"
         +" INNER JOIN anchor meta_start_lang"
         +" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         +" INNER JOIN anchor meta_end_lang"
         +" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         +" ON meta_lang.ag_id = tws.ag_id"
         +" AND meta_start_lang.offset <= source_start.offset"
         +" AND meta_end_lang.offset > source_start.offset"
         // get transcript language
         +" LEFT OUTER JOIN transcript"
         +" ON transcript.ag_id = tws.ag_id"
         +" LEFT OUTER JOIN corpus"
         +" ON transcript.corpus_name = corpus.corpus_name";
      // the language pattern is escaped for use in an SQL string literal
      String sLanguageClause = " AND COALESCE(meta_lang.label"
         +", IF(ag_lang.label<>'',ag_lang.label,NULL)"
         +", corpus_language) REGEXP '"
         + sLanguage.replace("\\", "\\\\").replace("'", "''") + "'";

      // The join exists only to feed the REGEXP clause, so with no pattern both are dropped and
      // every query sees all tokens.
      if (sLanguage.length() == 0)
      {
         sLanguageJoin = "";
         sLanguageClause = "";
      }

      // do we already have layer labels?
      PreparedStatement sqlProbe = getConnection().prepareStatement(
         "SELECT"
         +" COUNT(*)"
         +" FROM " + getLabbcat().getLayerTableName(iLayerId));
      // A target layer that already has any rows counts as tagged, and the whole tagging block is
      // skipped; only the percentages are recomputed, and iWordCount then stays -1, which is what
      // the final status shows.
      ResultSet rsProbe = sqlProbe.executeQuery();
      rsProbe.next();
      int iWordCount = -1;
      boolean tagsExist = rsProbe.getLong(1) > 0;
      sqlProbe.close();
      rsProbe.close();

      // if not already tagged
      if (!tagsExist)
      {
	      setStatus("Delete existing layer data");
	      // Without a language filter the whole layer is cleared; with one, the DELETE resolves
	      // each target row's language through its own ag_id and start anchor, which were copied
	      // from its source token, so only rows in the chosen language are removed.
	      if (sLanguage.length() == 0)
	      {
	         getLabbcat().clearLayer(iLayerId);
	      }
	      else
	      {
	         PreparedStatement sqlDelete = getConnection().prepareStatement(
	            "DELETE tws.*"
	            +" FROM " + getLabbcat().getLayerTableName(iLayerId) + " tws"
	            +sLanguageJoin
	            +" WHERE COALESCE(tws.label,'') <> ''"
	            +sLanguageClause);
	         sqlDelete.executeUpdate();
	         sqlDelete.close();
	      }

         // count how many words are processed
         setStatus("Counting words...");
	      // The distinct-label count is the denominator of the progress figure in the tagging
	      // loop.
	      String sSql = 
	         "SELECT"
	         +" COUNT(DISTINCT tws.label) AS wordCount"
	         +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
	         +sLanguageJoin	         
	         +" WHERE"
	         +" tws.label IS NOT NULL AND tws.label <> ''"
	         +sLanguageClause;
	      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(sSql);
	      ResultSet rsWords = sqlDistinctWords.executeQuery();
	      rsWords.next();
	      iWordCount = rsWords.getInt("wordCount");
	      rsWords.close();
	      sqlDistinctWords.close();
	      setStatus("There are "+iWordCount+" distinct words...");
	
	      // load all words
	      sqlDistinctWords = getConnection().prepareStatement(
	         "SELECT"
	         +" DISTINCT tws.label AS label"
	         +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
	         +sLanguageJoin
	         +" WHERE"
	         +" tws.label IS NOT NULL AND tws.label <> ''"
	         +sLanguageClause
	         +" ORDER BY tws.label");
	      // Distinct labels come back in label order; each label is looked up once, however many
	      // tokens carry it.
	      rsWords = sqlDistinctWords.executeQuery();
	
	      // create insert statement
	      PreparedStatement insertWord = getConnection().prepareStatement(
	         "INSERT INTO " + getLabbcat().getLayerTableName(iLayerId)
	         +" (ag_id, label, label_status"
	         +", start_anchor_id, end_anchor_id"
	         +", turn_annotation_id, ordinal_in_turn, word_annotation_id"
	         +", parent_id, ordinal)"
	         +" SELECT tws.ag_id, ?, "+50
	         +", tws.start_anchor_id, tws.end_anchor_id"
	         +", tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id"
	         +", tws.word_annotation_id, ?"
	         +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
	         +sLanguageJoin
	         +" WHERE tws.label = BINARY ?"
	         +sLanguageClause
	         +" ORDER BY tws.ag_id, tws.turn_annotation_id");
	
	      // for each word
	      int iWord = 0;
	      // Cancellation is checked in the loop condition, in the body and for each category, so a
	      // cancel request stops the work within one INSERT.
	      while (rsWords.next() && !isCancelling())
	      {         
	         if (isCancelling()) break;
	         
	         String sOrthography = rsWords.getString("label");
	         // lookup all entries        
	         Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);
	
	         // tag all words with the same orthography
	         if (vPronunciations != null)
	         {
	            // The ordinal restarts at 1 for each word, so a word listed under categories A and
	            // B gets, for each of its tokens, an A row with ordinal 1 and a B row with ordinal
	            // 2; a null lookup inserts nothing, but the word still counts toward progress.
	            int o = 1;
	            for (String sPronunciation : vPronunciations)
	            {
	               if (isCancelling()) break;
	               
	               setStatus(
	                  "Adding '"+sPronunciation+"' for all instances of '"+sOrthography+"'");
	               insertWord.setString(1, sPronunciation);
	               insertWord.setInt(2, o++);
	               insertWord.setString(3, sOrthography);
	               insertWord.executeUpdate();
	            }
	         }         
	         iWord++;
	         // Tagging fills the 0–40 range of progress, with the multiplication done before the
	         // integer division; for example, 50 of 200 words gives 50 * 40 / 200 = 10.
	         iPercentComplete = iWord * 40 / iWordCount;
	      }
	      rsWords.close();
	      sqlDistinctWords.close();
	      insertWord.close();      
      } // end of tagging
      
      // Percentages are recomputed whether tagging ran, was skipped or was cancelled; the stats
      // method checks cancellation itself.
      generateLIWCStatsLayer(iLayerId, iAuxiliary);
      
      if (!isCancelling())
      {
	      setStatus("Layer complete, "
	                + iWordCount + " distinct word" + (iWordCount == 1 ? "" : "s"));
      }

      closeConnection();
   } // end of generateLayer()

   /*
    * @see LayerDataGenerator#generateTranscript(int, Integer, int)
    */
   public void generateTranscript(
      int iLayerId, Integer iAuxiliary, int iAgId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // load settings
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      
      // Settings are read the same way as in generateLayer: an empty language means no filter, and
      // LayerId must parse as an integer.
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "";
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));

      LIWCDictionary dictionary = new LIWCDictionary(getLabbcat(), iLayerId, iAuxiliary);

      String sLanguageJoin = " INNER JOIN anchor source_start"
          +" ON source_start.anchor_id = tws.start_anchor_id"
          +" INNER JOIN anchor source_end"
          +" ON source_end.anchor_id = tws.end_anchor_id"
          // get word language
          +" LEFT OUTER JOIN annotation_transcript ag_lang"
          +" ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
          // get meta language
          +" LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)
          +" meta_lang"
          +" INNER JOIN anchor meta_start_lang"
          +" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
          +" INNER JOIN anchor meta_end_lang"
          +" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
          +" ON meta_lang.ag_id = tws.ag_id"
          +" AND meta_start_lang.offset <= source_start.offset"
          +" AND meta_end_lang.offset > source_start.offset"
          // get transcript language
          +" LEFT OUTER JOIN transcript"
          +" ON transcript.ag_id = tws.ag_id"
          +" LEFT OUTER JOIN corpus"
          +" ON transcript.corpus_name = corpus.corpus_name";
       // the language pattern is escaped for use in an SQL string literal
       String sLanguageClause = " AND COALESCE(meta_lang.label"
          +", IF(ag_lang.label<>'',ag_lang.label,NULL)"
          +", corpus_language) REGEXP '"
          + sLanguage.replace("\\", "\\\\").replace("'", "''") + "'";
       
       // As in generateLayer, the language join is needed only by the clause, so both go together
       // when no pattern is set.
       if (sLanguage.length() == 0)
       {
          sLanguageJoin = "";
          sLanguageClause = "";
       }

      setStatus("Delete existing layer data for annotation graph '"+iAgId+"'");
      // Only this graph's target rows are removed, and with a language pattern only those in that
      // language, so tags on other transcripts stay in place.
      PreparedStatement sqlDelete = getConnection().prepareStatement(
         "DELETE tws.*"
         +" FROM " + getLabbcat().getLayerTableName(iLayerId) + " tws"
         +sLanguageJoin
         +" WHERE COALESCE(tws.label,'') <> ''"
         +" AND tws.ag_id = ?"
         +sLanguageClause);
      sqlDelete.setInt(1, iAgId);
      sqlDelete.executeUpdate();
      sqlDelete.close();

      // count how many words are processed
      setStatus("Counting words...");
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(
         "SELECT"
         +" COUNT(DISTINCT tws.label) AS wordCount"
         +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
         +sLanguageJoin
         +" WHERE"
         +" tws.label IS NOT NULL AND tws.label <> ''"
         +sLanguageClause
         +" AND tws.ag_id = ?");
      // The single parameter is the graph ID; the language clause is inlined text and adds no
      // parameters.
      sqlDistinctWords.setInt(1, iAgId);
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");
      rsWords.close();
      sqlDistinctWords.close();
      setStatus("There are "+iWordCount+" distinct words in AG '"+iAgId+"'");

      // load all words
      sqlDistinctWords = getConnection().prepareStatement(
         "SELECT"
         +" DISTINCT tws.label AS label"
         +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
         +sLanguageJoin
         +" WHERE"
         +" tws.label IS NOT NULL AND tws.label <> ''"
         +" AND tws.ag_id = ?"
         +sLanguageClause
         +" ORDER BY tws.label");
      setStatus(
         "SELECT"
         +" DISTINCT tws.label AS label"
         +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
         +sLanguageJoin
         +" WHERE"
         +" tws.label IS NOT NULL AND tws.label <> ''"
         +" AND tws.ag_id = ?"
         +sLanguageClause
         +" ORDER BY tws.label");
      // The ag_id placeholder comes before the inlined language clause, so it is still parameter 1
      // in this query.
      sqlDistinctWords.setInt(1, iAgId);
      rsWords = sqlDistinctWords.executeQuery();

      // create insert statement
      PreparedStatement insertWord = getConnection().prepareStatement(
         "INSERT INTO " + getLabbcat().getLayerTableName(iLayerId)
         +" (ag_id, label, label_status"
         +", start_anchor_id, end_anchor_id"
         +", turn_annotation_id, ordinal_in_turn, word_annotation_id"
         +", parent_id, ordinal)"
         +" SELECT tws.ag_id, ?, "+50
         +", tws.start_anchor_id, tws.end_anchor_id"
         +", tws.turn_annotation_id, tws.ordinal_in_turn, tws.word_annotation_id"
         +", tws.word_annotation_id, ?"
         +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws USE INDEX (IDX_LABEL)"
         +sLanguageJoin
         +" WHERE tws.label = BINARY ?"
         +" AND tws.ag_id = ?"
         +sLanguageClause
         +" ORDER BY tws.ag_id, tws.turn_annotation_id");
      // The graph ID is the same for every insert, so it is bound once here, and only parameters
      // 1–3 change inside the loop.
      insertWord.setInt(4, iAgId);

      // for each word
      int iWord = 0;
      while (rsWords.next() && !isCancelling())
      {         
         if (isCancelling()) break;
         
         String sOrthography = rsWords.getString("label");
         // lookup all entries        
         Vector<String> vPronunciations = dictionary.lookupAllEntries(sOrthography);

         // tag all words with the same orthography
         if (vPronunciations != null)
         {
            // Ordinals restart at 1 per word, matching the numbering used in generateLayer.
            int o = 1;
            for (String sPronunciation : vPronunciations)
            {
               if (isCancelling()) break;
               
               setStatus(
                  "Adding '"+sPronunciation+"' for all instances of '"+sOrthography+"'");
               insertWord.setString(1, sPronunciation);
               insertWord.setInt(2, o++);
               insertWord.setString(3, sOrthography);
               insertWord.executeUpdate();
            }
         }         
         iWord++;
         // The same 0–40 progress scale as in generateLayer, here over this transcript's distinct
         // words.
         iPercentComplete = iWord * 40 / iWordCount;
      }
      rsWords.close();
      sqlDistinctWords.close();
      insertWord.close();      
      
      // The stats queries have no ag_id condition, so retagging one transcript recomputes the
      // percentages for every scope in the database.
      generateLIWCStatsLayer(iLayerId, iAuxiliary);
      
      if (!isCancelling())
      {
	      setStatus("Transcript complete, "
	                + iWordCount + " distinct word" + (iWordCount == 1 ? "" : "s"));
      }
      closeConnection();
   } // end of generateTranscript()

   /**
    * Computes the percentage of tokens in each LIWC category, for each scope
    * and for any reference corpora.
    */
   public void generateLIWCStatsLayer(
      int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // load settings
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      
      // Scope picks the grouping: "Corpus", "Speaker", "Series" or "Transcript"; any other value
      // keeps the single whole-database scope keyed by the empty string.
      String sScope = settings.getProperty("Scope");
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "";
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
      // ReferenceCorpora holds one entry per line in the form layerManagerId|dictionaryId; null or
      // empty skips that part.
      String sReferenceCorpora = settings.getProperty("ReferenceCorpora");
      
      // The table must exist before the DELETE and INSERT statements below run against it.
      ensurePercentagesTableExists(iLayerId);
      
      // Unlike the tagging methods, this join aliases transcript as t, so the scope queries can
      // group by t's columns whether or not the filter is on.
      String sLanguageJoin = " INNER JOIN anchor source_start"
         +" ON source_start.anchor_id = tws.start_anchor_id"
         +" INNER JOIN anchor source_end"
         +" ON source_end.anchor_id = tws.end_anchor_id"
         // get word language
         +" LEFT OUTER JOIN annotation_transcript ag_lang"
         +" ON ag_lang.ag_id = tws.ag_id AND ag_lang.layer = 'language'"
         // get meta language
         +" LEFT OUTER JOIN ("+getLabbcat().getLayerTableName(20)
         +" meta_lang"
         +" INNER JOIN anchor meta_start_lang"
         +" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
         +" INNER JOIN anchor meta_end_lang"
         +" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id)"
         +" ON meta_lang.ag_id = tws.ag_id"
         +" AND meta_start_lang.offset <= source_start.offset"
         +" AND meta_end_lang.offset > source_start.offset"
         // get transcript language; the transcript is t, for the scopes that group by it
         +" LEFT OUTER JOIN transcript t"
         +" ON t.ag_id = tws.ag_id"
         +" LEFT OUTER JOIN corpus"
         +" ON t.corpus_name = corpus.corpus_name";
      // the language pattern is escaped for use in an SQL string literal
      String sLanguageClause = " AND COALESCE(meta_lang.label"
         +", IF(ag_lang.label<>'',ag_lang.label,NULL)"
         +", corpus_language) REGEXP '"
         + sLanguage.replace("\\", "\\\\").replace("'", "''") + "'";

      if (sLanguage.length() == 0)
      {
         sLanguageJoin = "";
         sLanguageClause = "";
      }

      // Totals count every non-empty token of the source layer, while category counts come from
      // the target layer, so each percentage is tagged tokens over all tokens. A token in two
      // categories counts in both, so the category percentages in one scope can add up to more
      // than 100.
      String sSqlTotals =
         "SELECT '' AS scope, COUNT(*) AS count"
         +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
         +sLanguageJoin
         +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
         + sLanguageClause;
      
      String sSqlCategoryCounts =
         "SELECT '' AS scope, tws.label, COUNT(*) AS count"
         +" FROM " + getLabbcat().getLayerTableName(iLayerId) + " tws"
         +sLanguageJoin
         +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
         + sLanguageClause
         +" GROUP BY tws.label";
      
      // When the language join is absent there is no t, so an inner join to transcript is added in
      // its place; when the join is present, its LEFT join supplies t. Tokens whose corpus name is
      // null are grouped under "(none)".
      if (sScope.equals("Corpus"))
      {
         sSqlTotals =
            "SELECT COALESCE(t.corpus_name,'(none)') AS scope, COUNT(*) AS count"
            +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
            +(sLanguageJoin.length() == 0?
            " INNER JOIN transcript t ON tws.ag_id = t.ag_id" : "")
            +sLanguageJoin
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
            + sLanguageClause
            +" GROUP BY scope";
         
         sSqlCategoryCounts =
            "SELECT COALESCE(t.corpus_name,'(none)') AS scope, tws.label, COUNT(*) AS count"
            +" FROM " + getLabbcat().getLayerTableName(iLayerId) + " tws"
            +(sLanguageJoin.length() == 0?
            " INNER JOIN transcript t ON tws.ag_id = t.ag_id" : "")
            +sLanguageJoin
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
            + sLanguageClause
            +" GROUP BY scope, tws.label";
      }
      else if (sScope.equals("Speaker"))
      {
         // Tokens reach their speaker through the layer 11 table joined as turn: the turn row's
         // label is matched to speaker_number, and the speaker's name becomes the scope.
         sSqlTotals =
            "SELECT s.name AS scope, COUNT(*) AS count"
            +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
            +" INNER JOIN "
            +getLabbcat().getLayerTableName(11)+" turn"
            +" ON tws.turn_annotation_id = turn.annotation_id"
            +" INNER JOIN speaker s ON s.speaker_number = turn.label"
            +sLanguageJoin
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
            + sLanguageClause
            +" GROUP BY s.name";

         sSqlCategoryCounts =
            "SELECT s.name AS scope, tws.label, COUNT(*) AS count"
            +" FROM " + getLabbcat().getLayerTableName(iLayerId) + " tws"
            +" INNER JOIN "
            +getLabbcat().getLayerTableName(11)+" turn"
            +" ON tws.turn_annotation_id = turn.annotation_id"
            +" INNER JOIN speaker s ON s.speaker_number = turn.label"
            +sLanguageJoin
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
            + sLanguageClause
            +" GROUP BY s.name, tws.label";
      }
      else if (sScope.equals("Series"))
      {
         // Transcripts are grouped by their transcript_family name; the inner join drops tokens
         // whose transcript has no matching family.
         sSqlTotals =
            "SELECT COALESCE(f.name,'(none)') AS scope, COUNT(*) AS count"
            +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
            +sLanguageJoin
            +(sLanguageJoin.length() == 0?
              " INNER JOIN transcript t ON tws.ag_id = t.ag_id" : "")
            +" INNER JOIN transcript_family f ON t.family_id = f.family_id"
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
            + sLanguageClause
            +" GROUP BY scope";
         
         sSqlCategoryCounts =
            "SELECT COALESCE(f.name,'(none)') AS scope, tws.label, COUNT(*) AS count"
            +" FROM " + getLabbcat().getLayerTableName(iLayerId) + " tws"
            +sLanguageJoin
            +(sLanguageJoin.length() == 0?
              " INNER JOIN transcript t ON tws.ag_id = t.ag_id" : "")
            +" INNER JOIN transcript_family f ON t.family_id = f.family_id"
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
            + sLanguageClause
            +" GROUP BY scope, tws.label";
      }      
      else if (sScope.equals("Transcript"))
      {
         // Each transcript_id becomes a separate scope.
         sSqlTotals =
            "SELECT t.transcript_id AS scope, COUNT(*) AS count"
            +" FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " tws"
            +sLanguageJoin
            +(sLanguageJoin.length() == 0?
              " INNER JOIN transcript t ON tws.ag_id = t.ag_id" : "")
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
            + sLanguageClause
            +" GROUP BY t.transcript_id";
         
         sSqlCategoryCounts =
            "SELECT t.transcript_id AS scope, tws.label, COUNT(*) AS count"
            +" FROM " + getLabbcat().getLayerTableName(iLayerId) + " tws"
            +sLanguageJoin
            +(sLanguageJoin.length() == 0?
              " INNER JOIN transcript t ON tws.ag_id = t.ag_id" : "")
            +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
            + sLanguageClause
            +" GROUP BY t.transcript_id, tws.label";
      }

      // load totals      
      LinkedHashMap<String,Long> totalsByScope = new LinkedHashMap<String,Long>();
      setStatus(sSqlTotals);
      setStatus("Counting word totals...");
      PreparedStatement sqlTotals = getConnection().prepareStatement(
         sSqlTotals);
      ResultSet rsTotals = sqlTotals.executeQuery();
      int scopeCount = 0;
      long wordCount = 0;
      // A LinkedHashMap keeps scopes in query order; wordCount is the sum over all scopes and is
      // used only in the status message.
      while (rsTotals.next() && !isCancelling())
      {
         totalsByScope.put(rsTotals.getString("scope"),rsTotals.getLong("count"));
         scopeCount++;
         wordCount += rsTotals.getLong("count");
      }
      rsTotals.close();
      sqlTotals.close();

      if (!isCancelling())
      {
         setStatus("" + wordCount + " tokens in "
                   + scopeCount + " scope" + (scopeCount == 1 ? "" : "s"));
      }

      // clear existing percentages
      Object[] args = new Object[] { new Integer(iLayerId) };
      // All stored percentages, reference corpora included, are deleted first, so the table only
      // ever holds the latest run.
      String sPercentagesTable = PERCENTAGES_TABLE.format(args);
      PreparedStatement sqlLIWC = getConnection().prepareStatement(
         "DELETE FROM "+sPercentagesTable);
      sqlLIWC.executeUpdate();
      sqlLIWC.close();
      // Parameters are 1 = scope, 2 = category, 3 = percent; the primary key (scope, category)
      // allows only one row per pair.
      sqlLIWC = getConnection().prepareStatement(
         "INSERT INTO "+sPercentagesTable
         +" (scope, category, percent) VALUES (?,?,?)");
      
      // for each scope and category, store percentage
      PreparedStatement sqlCategoryCounts = getConnection().prepareStatement(
         sSqlCategoryCounts);
      ResultSet rsCategoryCounts = sqlCategoryCounts.executeQuery();
      String currentScope = null;
      int scopeIndex = 0;
      long totalInScope = 0;
      // The scope parameter and its total are refreshed only when the scope changes from the
      // previous row, so rows for one scope must arrive next to each other.
      while (rsCategoryCounts.next() && !isCancelling())
      {
         String scope = rsCategoryCounts.getString("scope");
         if (!scope.equals(currentScope))
         {
            // currentScope keeps the raw key, so the whole-database scope "" still matches its
            // totals entry after it is renamed for display.
            currentScope = scope;
            // With scopeCount 4, the figure passes through (40+0)/4 = 10, then 20, 30 and 40 as
            // each new scope starts.
            iPercentComplete = (40 + scopeIndex++ * 40) / scopeCount;
            if (scope.length() == 0) scope = "whole database";
            setStatus("Scope: \""+scope+"\"");
            sqlLIWC.setString(1, currentScope);
            // Every scope in the category counts must also appear in the totals; a missing key
            // would make get return null, and unboxing it would throw a NullPointerException.
            totalInScope = totalsByScope.get(currentScope);
         }
         sqlLIWC.setString(2, rsCategoryCounts.getString("label"));
         // For example, 30 tokens tagged with a category in a scope of 600 tokens store 100.0 * 30
         // / 600 = 5.0.
         sqlLIWC.setDouble(3, 100.0 * rsCategoryCounts.getDouble("count") / totalInScope);
         sqlLIWC.executeUpdate();
      }
      rsCategoryCounts.close();
      sqlCategoryCounts.close();
      
      if (sReferenceCorpora != null && sReferenceCorpora.length() > 0)
      {
         // similarly compute scores for each category in any reference corpora
         LIWCDictionary liwcDictionary = new LIWCDictionary(getLabbcat(), iLayerId, iAuxiliary);

         // Each line of the setting is one reference corpus.
         StringTokenizer corpora = new StringTokenizer(sReferenceCorpora, "\n");

         int numReferenceCorpora = corpora.countTokens();
         // Reference corpora share the last 20 progress points; with 4 corpora, each gets 5.
         double percentPerCorpus = 20.0 / numReferenceCorpora;
         int completedCorpora = 0;

         while (corpora.hasMoreTokens() && !isCancelling())
         {
            String corpus = corpora.nextToken();
            // The entry is split at its first '|'; an entry without one makes indexOf return -1,
            // and substring then throws StringIndexOutOfBoundsException.
            String layerManagerId = corpus.substring(0,corpus.indexOf('|'));
            String dictionaryId = corpus.substring(corpus.indexOf('|') + 1);
            // The Label_ setting keyed by the whole line is the name shown in status messages and
            // stored as the scope for this corpus's rows.
            String scope = settings.getProperty("Label_" + corpus);

            LayerDictionary referenceDictionary
               = getLabbcat().getNamedDictionary(layerManagerId, dictionaryId);

            setStatus("Reference corpus: "+scope+"("+layerManagerId+")");
            // The dictionary's SUM aggregate must be whole-number text, since it is parsed as a
            // long; it is the denominator for every category in this corpus.
            double totalInReferenceCorpus = Long.parseLong(
               referenceDictionary.aggregateValues("SUM"));
            setStatus("Total tokens in: " + scope + ": " + totalInReferenceCorpus);
            int referenceWordCount = referenceDictionary.countAllWords();
            setStatus("Entries in: " + scope + ": " + referenceWordCount);
            // Category totals start empty for each corpus, so counts never carry over from one
            // corpus to the next.
            HashMap<String, Double> categoryToRawCount = new HashMap<String, Double>();
            int pageSize = 10000;
            // Words are fetched in pages of 10,000; for example, 25,000 entries are read at
            // offsets 0, 10,000 and 20,000.
            for (int w = 0; w < referenceWordCount && !isCancelling(); w += pageSize)
            {
               Hashtable<String,Vector<String>> entries
                  = referenceDictionary.listAllWords(w, pageSize);
               for (String word : entries.keySet())
               {
                  if (isCancelling()) break;
                  
                  // Each value listed for a word is parsed as a count, and each one is added
                  // separately to that word's categories.
                  for (String sCount : entries.get(word))
                  {
                     if (isCancelling()) break;
                     
                     double count = Double.parseDouble(sCount);
                     // lookup all LIWC categories for the
                     // original dictionary entry        
                     Vector<String> vCategories = liwcDictionary.lookupAllEntries(word);
                     
                     // add the count of the word to each category total
                     if (vCategories != null)
                     {
                        if (isCancelling()) break;
                        
                        int o = 1;
                        for (String category : vCategories)
                        {
                           if (isCancelling()) break;
                           
                           setStatus(
                              "Adding '"+category+"' * " + count
                              +" for all instances of '"+word+"'");
                           // For example, a word counted 12 times and listed under two categories
                           // adds 12 to each of their totals.
                           if (!categoryToRawCount.containsKey(category))
                           {
                              categoryToRawCount.put(category, 0.0);
                           }
                           categoryToRawCount.put(
                              category, categoryToRawCount.get(category) + count);
                        } // next category
                     } // category list not null
                  } // next sCount
               } // next word
               // With 2 corpora (10 points each), starting the page at offset 10,000 of the second
               // corpus's 25,000 entries gives 80 + 10 + (int)(10000 * 10 / 25000) = 94.
               iPercentComplete = 80 + (int)(completedCorpora * percentPerCorpus)
                  + (int)(w * percentPerCorpus / referenceWordCount);
            } // next page of words

            // Reference rows go into the same table as the scope rows, keyed by the corpus label;
            // a label equal to an existing scope name would hit the (scope, category) primary key.
            sqlLIWC.setString(1, scope);
            for (String category : categoryToRawCount.keySet())
            {
               setStatus("Calculating " + category);
               sqlLIWC.setString(2, category);
               sqlLIWC.setDouble(
                  3, 100.0 * categoryToRawCount.get(category) / totalInReferenceCorpus);
               sqlLIWC.executeUpdate();
            } // next category/percent
            // This counter moves the base of the progress figure forward by one corpus share.
            completedCorpora++;
         } // next reference corpus
      } // there are reference corpora

      sqlLIWC.close();
      
      if (!isCancelling())
      {
         setStatus("LIWC percentages computed.");
      }
      
      closeConnection();
   } // end of generateLIWCStatsLayer()
   
   /*
    * @see LayerDataGenerator#generateWord(int, Integer, long)
    */
   public void generateWord(
      int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // This generator refuses per-word requests; tagging runs only for a whole layer or a single
      // transcript.
      throw new OperationNotSupportedException("generateWord");
   }

   /*
    * @see LayerDataGenerator#generateWord(int, Integer, String)
    */
   public void generateWord(
      int iLayerId, Integer iAuxiliary, String sWordOrthography)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // The orthography-based request is refused in the same way as the annotation-ID variant.
      throw new OperationNotSupportedException("generateWord");
   }

   /*
    * @see LayerDataGenerator#layerDependencies(int, Integer)
    */
   public Set<Integer> layerDependencies(int iLayerId, Integer iAuxiliary)
   {
      // The only dependency reported is the source layer named by the LayerId setting.
      Set<Integer> layers = new TreeSet<Integer>(); // Layer IDs
      try
      {
         // Any failure while loading settings or parsing LayerId is swallowed, and an empty set is
         // returned.
         Properties settings = loadSettings(iLayerId, iAuxiliary);
         layers.add(new Integer(settings.getProperty("LayerId")));
      }
      catch (Throwable t)
      {}
      return layers;
   } // end of layerDependencies()
} // end of class LIWCDataGenerator
