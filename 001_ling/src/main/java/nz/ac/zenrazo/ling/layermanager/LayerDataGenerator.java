package nz.ac.zenrazo.ling.layermanager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;

/**
 * Generates the annotations of a layer: for the whole store, one transcript, one word, or every
 * token of one word.
 * <p>Words are the tokens of the word table ({@link Labbcat#getTranscriptTableName()}), whose
 * <code>annotation_id</code> is the <code>word_annotation_id</code> of their annotations on the
 * other word and segment layers.
 */
public abstract class LayerDataGenerator extends LayerTask
{
   /**
    * This is set only by generateAllTranscripts and read through getGeneratingAllTranscripts.
    */
   private boolean bGeneratingAllTranscripts = false;

   /**
    * Constructor
    * @param labbcat The store.
    */
   public LayerDataGenerator(Labbcat labbcat)
   {
      super(labbcat);
   } // end of constructor

   /**
    * Generates the whole layer.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected condition.
    */
   public abstract void generateLayer(int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception;

   /**
    * Generates the layer for one transcript.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param iAgId The transcript's ag_id.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected condition.
    */
   public abstract void generateTranscript(int iLayerId, Integer iAuxiliary, int iAgId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception;

   /**
    * Generates the layer for one word token.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param lWordAnnotationId The word's ID.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected condition.
    */
   public abstract void generateWord(int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception;

   /**
    * Generates the layer for every token of one word.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param sOrthography The word.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected condition.
    */
   public abstract void generateWord(int iLayerId, Integer iAuxiliary, String sOrthography)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception;

   /**
    * Generates the layer within the given utterances; by default not supported.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param collection The utterances.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected condition.
    */
   public void generateUtterances(int iLayerId, Integer iAuxiliary, IUtteranceCollection collection)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Subclasses that can generate within utterances override this. The exception carries the
      // layer ID.
      throw new OperationNotSupportedException(iLayerId, "generateUtterances", "not implemented");
   } // end of generateUtterances()

   /**
    * The layers that this one is generated from.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @return The layer IDs.
    */
   public abstract Set<Integer> layerDependencies(int iLayerId, Integer iAuxiliary);

   /**
    * The parameters for the layer's configuration applet.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @return null, by default, as there are none.
    */
   public Properties configurationAppletParameters(int iLayerId, Integer iAuxiliary)
   {
      // null means the applet gets no parameters.
      return null;
   } // end of configurationAppletParameters()

   /**
    * Whether {@link #generateAllTranscripts(int,Integer,boolean)} is running.
    * @return true while it runs.
    */
   public boolean getGeneratingAllTranscripts() { return bGeneratingAllTranscripts; }

   /**
    * Generates the layer transcript by transcript, in order of transcript name, until cancelled.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param bShowTranscriptName Whether the status names each transcript as it is generated.
    * @throws Exception If a transcript fails.
    */
   public void generateAllTranscripts(int iLayerId, Integer iAuxiliary, boolean bShowTranscriptName)
      throws Exception
   {
      // The flag is reset in finally, so it reads false again after a failure or cancellation too.
      bGeneratingAllTranscripts = true;
      try
      {
         // All IDs and names are read and the result set closed before generating, so no result
         // set stays open while each transcript is generated.
         Vector<Integer> vAgIds = new Vector<Integer>();
         Vector<String> vNames = new Vector<String>();
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT ag_id, transcript_id FROM transcript ORDER BY transcript_id");
         ResultSet rs = sql.executeQuery();
         while (rs.next())
         {
            vAgIds.add(rs.getInt(1));
            vNames.add(rs.getString(2));
         }
         rs.close();
         sql.close();
         // Cancellation is checked only between transcripts; a transcript already started runs to
         // its end.
         for (int t = 0; t < vAgIds.size() && !isCancelling(); t++)
         {
            if (bShowTranscriptName) setStatus("Transcript " + vNames.elementAt(t));
            generateTranscript(iLayerId, iAuxiliary, vAgIds.elementAt(t));
            // Integer division: after 1 of 3 transcripts this gives 33, and after 3 of 3 it gives
            // 100. With no transcripts the loop never runs, so there is no division by zero.
            iPercentComplete = (t + 1) * 100 / vAgIds.size();
         }
      }
      finally
      {
         bGeneratingAllTranscripts = false;
         // The connection is closed whether the loop finished, was cancelled or threw.
         closeConnection();
      }
   } // end of generateAllTranscripts()

   /**
    * The layer's type, e.g. "T" for text or "D" for DISC.
    * @param iLayerId Layer ID.
    * @return The type, or null for an unknown layer.
    * @throws SQLException On a database error.
    */
   public String getLayerType(int iLayerId) throws SQLException
   {
      // The int ID is widened to long for the one-parameter helper.
      return firstValue("SELECT type FROM layer WHERE layer_id = ?", iLayerId);
   } // end of getLayerType()

   /**
    * The word's labels on a word layer, in order.
    * @param iLayerId Layer ID.
    * @param lWordAnnotationId The word's ID.
    * @return The labels; empty when there are none.
    * @throws SQLException On a database error.
    */
   public Vector<String> getWordLabels(int iLayerId, long lWordAnnotationId) throws SQLException
   {
      // Word-layer annotations are ordered by ordinal; addWordAnnotation appends with the next
      // one.
      return values("SELECT label FROM " + getLabbcat().getLayerTableName(iLayerId)
                    + " WHERE word_annotation_id = ? ORDER BY ordinal", lWordAnnotationId);
   } // end of getWordLabels()

   /**
    * The word's segment labels on a segment layer, in order.
    * @param iLayerId Layer ID.
    * @param lWordAnnotationId The word's ID.
    * @return The labels; empty when there are none.
    * @throws SQLException On a database error.
    */
   public Vector<String> getSegmentLabels(int iLayerId, long lWordAnnotationId) throws SQLException
   {
      // Segments are ordered by their place within the word, not by ordinal.
      return values("SELECT label FROM " + getLabbcat().getLayerTableName(iLayerId)
                    + " WHERE word_annotation_id = ? ORDER BY ordinal_in_word", lWordAnnotationId);
   } // end of getSegmentLabels()

   /**
    * The labels of a layer's annotations that span the word in its transcript, or that are
    * annotations of the word itself.
    * @param iLayerId Layer ID, e.g. 23 for 'pronounce' events.
    * @param lWordAnnotationId The word's ID.
    * @return The labels; empty when there are none.
    * @throws SQLException On a database error.
    */
   public Vector<String> getBoundingAnnotations(int iLayerId, long lWordAnnotationId) throws SQLException
   {
      // Labels come only from annotations in the word's own transcript: those attached to the
      // word, or those whose span covers the word's span. For example, an event from 1.0 to 3.0
      // covers a word from 1.5 to 2.0 but not one from 2.5 to 3.5. DISTINCT keeps a label once
      // when several annotations carry it.
      return values("SELECT DISTINCT e.label FROM " + getLabbcat().getTranscriptTableName() + " w"
                    + " INNER JOIN anchor w_start ON w_start.anchor_id = w.start_anchor_id"
                    + " INNER JOIN anchor w_end ON w_end.anchor_id = w.end_anchor_id"
                    + " INNER JOIN " + getLabbcat().getLayerTableName(iLayerId) + " e ON e.ag_id = w.ag_id"
                    + " INNER JOIN anchor e_start ON e_start.anchor_id = e.start_anchor_id"
                    + " INNER JOIN anchor e_end ON e_end.anchor_id = e.end_anchor_id"
                    + " WHERE w.annotation_id = ?"
                    + " AND (e.word_annotation_id = w.annotation_id"
                    + " OR (e_start.`offset` <= w_start.`offset` AND e_end.`offset` >= w_end.`offset`))",
                    lWordAnnotationId);
   } // end of getBoundingAnnotations()

   /**
    * The word's orthography: its first label on layer 2, or else its token label.
    * @param lWordAnnotationId The word's ID.
    * @return The orthography, or null for an unknown word.
    * @throws SQLException On a database error.
    */
   public String getWordOrthography(long lWordAnnotationId) throws SQLException
   {
      // Only the first layer-2 label is used. The token label is used only when the word has none
      // on layer 2.
      Vector<String> vOrthography = getWordLabels(2, lWordAnnotationId);
      if (vOrthography.size() > 0) return vOrthography.firstElement();
      Vector<String> vToken = values("SELECT label FROM " + getLabbcat().getTranscriptTableName()
                                     + " WHERE annotation_id = ?", lWordAnnotationId);
      return vToken.size() > 0 ? vToken.firstElement() : null;
   } // end of getWordOrthography()

   /**
    * The language of a word: the label of the language layer (20) annotation that covers the
    * word's start in its transcript, or else the transcript's 'language' attribute, or else the
    * language of its corpus.
    * @param lWordAnnotationId The word's ID.
    * @return The language code, or "" when none is known.
    * @throws SQLException On a database error.
    */
   public String getWordLanguage(long lWordAnnotationId) throws SQLException
   {
      // The language annotation must start at or before the word's start and end after it. A
      // language annotation from 0 to 10 covers a word starting at 9.9 but not one starting at 10.
      // Empty labels are ignored, so the next source is tried.
      String sLanguage = firstValue(
         "SELECT lang.label FROM " + getLabbcat().getTranscriptTableName() + " w"
         + " INNER JOIN anchor w_start ON w_start.anchor_id = w.start_anchor_id"
         + " INNER JOIN " + getLabbcat().getLayerTableName(20) + " lang ON lang.ag_id = w.ag_id"
         + " INNER JOIN anchor lang_start ON lang_start.anchor_id = lang.start_anchor_id"
         + " INNER JOIN anchor lang_end ON lang_end.anchor_id = lang.end_anchor_id"
         + " WHERE w.annotation_id = ? AND lang.label <> ''"
         + " AND lang_start.`offset` <= w_start.`offset` AND lang_end.`offset` > w_start.`offset`",
         lWordAnnotationId);
      // The transcript attribute is tried only when no labelled language annotation covers the
      // word's start.
      if (sLanguage == null)
      {
         sLanguage = firstValue(
            "SELECT ag_lang.label FROM " + getLabbcat().getTranscriptTableName() + " w"
            + " INNER JOIN annotation_transcript ag_lang ON ag_lang.ag_id = w.ag_id AND ag_lang.layer = 'language'"
            + " WHERE w.annotation_id = ? AND ag_lang.label <> ''", lWordAnnotationId);
      }
      // The corpus language is the last resort. An unknown word also ends here and gives null.
      if (sLanguage == null)
      {
         sLanguage = firstValue(
            "SELECT corpus.corpus_language FROM " + getLabbcat().getTranscriptTableName() + " w"
            + " INNER JOIN transcript ON transcript.ag_id = w.ag_id"
            + " INNER JOIN corpus ON corpus.corpus_name = transcript.corpus_name"
            + " WHERE w.annotation_id = ?", lWordAnnotationId);
      }
      // The result is "" rather than null, so callers get a string in every case.
      return sLanguage == null ? "" : sLanguage;
   } // end of getWordLanguage()

   /**
    * Adds an annotation of the word on a word layer, after any it already has there.
    * @param iLayerId Layer ID.
    * @param lWordAnnotationId The word's ID.
    * @param sLabel The label.
    * @throws SQLException On a database error.
    */
   public void addWordAnnotation(int iLayerId, long lWordAnnotationId, String sLabel) throws SQLException
   {
      String sTable = getLabbcat().getLayerTableName(iLayerId);
      // This is the next ordinal after the word's highest on this layer: 1 when it has none, 3
      // after ordinals 1 and 2.
      String sOrdinal = firstValue("SELECT COALESCE(MAX(ordinal),0) + 1 FROM " + sTable
                                   + " WHERE word_annotation_id = ?", lWordAnnotationId);
      // The anchors, transcript and turn fields are copied from the word's token, so the
      // annotation spans exactly the word. The word's ID becomes both word_annotation_id and
      // parent_id. If the ID is not in the word table, the SELECT matches nothing and no row is
      // added.
      PreparedStatement sql = getConnection().prepareStatement(
         "INSERT INTO " + sTable
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
         + " turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id, ordinal)"
         + " SELECT ag_id, ?, 50, start_anchor_id, end_anchor_id,"
         + " turn_annotation_id, ordinal_in_turn, annotation_id, annotation_id, ?"
         + " FROM " + getLabbcat().getTranscriptTableName() + " WHERE annotation_id = ?");
      sql.setString(1, sLabel);
      sql.setInt(2, Integer.parseInt(sOrdinal));
      sql.setLong(3, lWordAnnotationId);
      sql.executeUpdate();
      sql.close();
   } // end of addWordAnnotation()

   /**
    * Deletes the word's annotations on a layer.
    * @param iLayerId Layer ID.
    * @param lWordAnnotationId The word's ID.
    * @throws SQLException On a database error.
    */
   public void deleteWord(int iLayerId, long lWordAnnotationId) throws SQLException
   {
      // Every annotation of the word on this layer is removed, so the next addWordAnnotation
      // starts again at ordinal 1.
      update("DELETE FROM " + getLabbcat().getLayerTableName(iLayerId) + " WHERE word_annotation_id = ?",
             lWordAnnotationId);
   } // end of deleteWord()

   /**
    * Deletes a transcript's annotations on a layer.
    * @param iLayerId Layer ID.
    * @param iAgId The transcript's ag_id.
    * @throws SQLException On a database error.
    */
   public void deleteTranscriptWords(int iLayerId, int iAgId) throws SQLException
   {
      // The int ag_id is widened to long for the one-parameter helper.
      update("DELETE FROM " + getLabbcat().getLayerTableName(iLayerId) + " WHERE ag_id = ?", iAgId);
   } // end of deleteTranscriptWords()

   /**
    * A number as a label: no more than six decimals, no trailing zeros.
    * @param d The number.
    * @return The label.
    */
   protected static String number(double d)
   {
      // new BigDecimal(d) takes the double's exact binary value, so rounding to 6 places removes
      // the binary noise: 0.1 gives "0.1", and 1.23456789 gives "1.234568". toPlainString keeps
      // 20.0 as "20" instead of "2E+1". NaN and infinities throw NumberFormatException.
      return new BigDecimal(d).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
   }

   /**
    * Runs an update with one parameter.
    */
   private void update(String sSql, long lParameter) throws SQLException
   {
      PreparedStatement sql = getConnection().prepareStatement(sSql);
      sql.setLong(1, lParameter);
      sql.executeUpdate();
      sql.close();
   }

   /**
    * The first column of each row of a query with one parameter.
    */
   private Vector<String> values(String sSql, long lParameter) throws SQLException
   {
      Vector<String> vValues = new Vector<String>();
      PreparedStatement sql = getConnection().prepareStatement(sSql);
      // The one parameter is always bound as a long; callers with an int rely on widening.
      sql.setLong(1, lParameter);
      ResultSet rs = sql.executeQuery();
      while (rs.next()) vValues.add(rs.getString(1));
      rs.close();
      sql.close();
      return vValues;
   }

   /**
    * The first column of the first row of a query with one parameter, or null.
    */
   private String firstValue(String sSql, long lParameter) throws SQLException
   {
      Vector<String> vValues = values(sSql, lParameter);
      // This gives null when there are no rows, and also when the first value is SQL NULL.
      return vValues.size() > 0 ? vValues.firstElement() : null;
   }
} // end of class LayerDataGenerator
