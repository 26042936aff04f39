package nz.ac.zenrazo.ling.context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * Annotates each token with a measure of its context, as the layer's settings (the
 * {@link ContextLayerManager} PARAMETER_ keys) say:
 * <ul>
 *  <li><var>layer</var> - the layer of the tokens (default 0, the word tokens); <var>wordlayer</var> -
 *      the layer whose label is a token's type (default <var>layer</var>)</li>
 *  <li><var>target</var> <code>last-mention</code>: the <var>annotation</var> measure, over the
 *      tokens in <var>scope</var> (<code>family</code>, <code>transcript</code>, <code>section</code> -
 *      a layer-13 annotation, or <code>turn</code>; or a number of <code>seconds</code> or
 *      <code>annotations</code> before the token, as <var>scope-unit</var> says), of this
 *      speaker only or of any <var>speaker</var>; <var>scope-future</var> adds the tokens after
 *      it in the scope, and <var>scope-tincluded</var> the token itself, to the counts in scope.
 *      The time, count and sum since the last token of the same type are the time from its start,
 *      the number of tokens between, and the sum of their durations.</li>
 *  <li><var>target</var> <code>pause</code>: the length of the pause before the token (or after it,
 *      with <var>word-before-pause</var>), from <var>min-pause-length</var> to
 *      <var>max-pause-length</var>, and within the turn with <var>same-turn</var>.</li>
 * </ul>
 * A word-scoped layer gets an annotation of the token's word; a spanning layer (M or F) one
 * spanning the token, or the pause.
 */
public class ContextLayerDataGenerator extends LayerDataGenerator
{
   /** The standard layer of transcript sections. */
   public static final int SECTION_LAYER_ID = 13;

   /** A token and what its context needs. */
   static class Token
   {
      /**
       * One row of loadTokens. A missing turn or section reads as 0, and a missing type reads as
       * "", never null.
       */
      long lWordId;
      int iAgId;
      int iFamilyId;
      long lTurnId;
      long lSectionId;
      String sSpeaker;
      String sType;
      long lStartAnchorId;
      long lEndAnchorId;
      double dStart;
      double dEnd;
   }

   /**
    * Constructor
    * @param labbcat The store.
    */
   public ContextLayerDataGenerator(Labbcat labbcat)
   {
      super(labbcat);
   } // end of constructor

   /**
    * The tokens of the store, or of one transcript family, in order: family, transcript, time.
    */
   private Vector<Token> loadTokens(int iTokenLayerId, int iTypeLayerId, Integer iFamilyId) throws Exception
   {
      // A transcript with no family is in family 0. The section is the lowest-id layer-13
      // annotation whose span holds the token's start: start inclusive, end exclusive. The type is
      // the label of the ordinal-1 annotation on the type layer. The ORDER BY puts a transcript's
      // tokens next to each other in time order, which measure and generate rely on when they step
      // to neighbouring indices.
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT w.word_annotation_id, w.ag_id, COALESCE(t.family_id, 0) AS family_id, w.turn_annotation_id,"
         + " turn.label AS speaker, COALESCE(type.label, '') AS type, w.start_anchor_id, w.end_anchor_id,"
         + " w_start.`offset` AS start, w_end.`offset` AS end,"
         + " (SELECT MIN(section.annotation_id) FROM " + getLabbcat().getLayerTableName(SECTION_LAYER_ID) + " section"
         + "   INNER JOIN anchor section_start ON section_start.anchor_id = section.start_anchor_id"
         + "   INNER JOIN anchor section_end ON section_end.anchor_id = section.end_anchor_id"
         + "   WHERE section.ag_id = w.ag_id AND section_start.`offset` <= w_start.`offset`"
         + "   AND w_start.`offset` < section_end.`offset`) AS section_id"
         + " FROM " + getLabbcat().getLayerTableName(iTokenLayerId) + " w"
         + " INNER JOIN transcript t ON t.ag_id = w.ag_id"
         + " INNER JOIN anchor w_start ON w_start.anchor_id = w.start_anchor_id"
         + " INNER JOIN anchor w_end ON w_end.anchor_id = w.end_anchor_id"
         + " LEFT OUTER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON turn.annotation_id = w.turn_annotation_id"
         + " LEFT OUTER JOIN " + getLabbcat().getLayerTableName(iTypeLayerId) + " type"
         + " ON type.word_annotation_id = w.word_annotation_id AND type.ordinal = 1"
         + (iFamilyId == null ? "" : " WHERE COALESCE(t.family_id, 0) = ?")
         + " ORDER BY family_id, t.transcript_id, w.ag_id, start, w.ordinal_in_turn");
      // The only parameter, and present only when the WHERE clause was added.
      if (iFamilyId != null) sql.setInt(1, iFamilyId);
      ResultSet rs = sql.executeQuery();
      Vector<Token> vTokens = new Vector<Token>();
      while (rs.next())
      {
         Token token = new Token();
         token.lWordId = rs.getLong("word_annotation_id");
         token.iAgId = rs.getInt("ag_id");
         token.iFamilyId = rs.getInt("family_id");
         token.lTurnId = rs.getLong("turn_annotation_id");
         // getLong reads SQL NULL as 0, so all tokens outside any section share section 0.
         token.lSectionId = rs.getLong("section_id");
         token.sSpeaker = rs.getString("speaker");
         token.sType = rs.getString("type");
         token.lStartAnchorId = rs.getLong("start_anchor_id");
         token.lEndAnchorId = rs.getLong("end_anchor_id");
         token.dStart = rs.getDouble("start");
         token.dEnd = rs.getDouble("end");
         vTokens.add(token);
      }
      rs.close();
      sql.close();
      return vTokens;
   } // end of loadTokens()

   /**
    * Whether token <var>o</var> is in the scope of token <var>t</var>, looking back (or forward).
    */
   private static boolean inScope(Vector<Token> vTokens, int t, int o, String sScope, String sUnit)
   {
      Token target = vTokens.elementAt(t);
      Token other = vTokens.elementAt(o);
      // Family is tested before the transcript check, so only this scope crosses transcripts.
      if (sScope.equals(ContextLayerManager.SCOPE_FAMILY)) return other.iFamilyId == target.iFamilyId;
      if (other.iAgId != target.iAgId) return false;
      if (sScope.equals(ContextLayerManager.SCOPE_TRANSCRIPT)) return true;
      if (sScope.equals(ContextLayerManager.SCOPE_TURN)) return other.lTurnId == target.lTurnId;
      if (sScope.equals(ContextLayerManager.SCOPE_SECTION)) return other.lSectionId == target.lSectionId;
      // Any other scope must be a number. A word that isn't one throws NumberFormatException.
      double dScope = Double.parseDouble(sScope);
      // Index distance counts every loaded token, of any speaker. With scope 3, the tokens t-3 to
      // t+3 are in scope.
      if (ContextLayerManager.SCOPE_UNIT_ANNOTATIONS.equals(sUnit)) return Math.abs(o - t) <= dScope;
      return Math.abs(other.dStart - target.dStart) <= dScope; // seconds
   } // end of inScope()

   /**
    * The measure for token <var>t</var>, or null when there is none.
    */
   private static String measure(Vector<Token> vTokens, int t, Properties settings)
   {
      Token target = vTokens.elementAt(t);
      String sScope = settings.getProperty(ContextLayerManager.PARAMETER_SCOPE, ContextLayerManager.SCOPE_TRANSCRIPT);
      // An empty unit means seconds.
      String sUnit = settings.getProperty(ContextLayerManager.PARAMETER_SCOPE_UNIT, "");
      // Any other speaker setting, or none, means tokens of any speaker.
      boolean bThisSpeaker = ContextLayerManager.SPEAKER_THIS.equals(settings.getProperty(ContextLayerManager.PARAMETER_SPEAKER));
      String sAnnotation = settings.getProperty(ContextLayerManager.PARAMETER_ANNOTATION,
                                                ContextLayerManager.ANNOTATION_TIME_SINCE_LAST);
      if (sAnnotation.equals(ContextLayerManager.ANNOTATION_TIME_SINCE_LAST)
          || sAnnotation.equals(ContextLayerManager.ANNOTATION_COUNT_SINCE_LAST)
          || sAnnotation.equals(ContextLayerManager.ANNOTATION_SUM_SINCE_LAST))
      { // back to the last token of the same type
         int iCount = 0;
         double dSum = 0.0;
         // Walks back from the token. Because of the sort order, the first token out of scope ends
         // the search.
         for (int o = t - 1; o >= 0; o--)
         {
            Token other = vTokens.elementAt(o);
            if (!inScope(vTokens, t, o, sScope, sUnit))
            { // another speaker's turn may overlap this one: its tokens are skipped
               // Leaving the transcript still ends the search.
               if (sScope.equals(ContextLayerManager.SCOPE_TURN) && other.iAgId == target.iAgId) continue;
               break;
            }
            // String.valueOf lets null speakers (no turn) compare equal to each other without
            // throwing.
            if (bThisSpeaker && !String.valueOf(other.sSpeaker).equals(String.valueOf(target.sSpeaker))) continue;
            if (other.sType.equals(target.sType))
            {
               if (sAnnotation.equals(ContextLayerManager.ANNOTATION_TIME_SINCE_LAST))
               {
                  // A time between two transcripts means nothing, so it is null. Count and sum are
                  // still given across them.
                  return other.iAgId == target.iAgId ? number(target.dStart - other.dStart) : null;
               }
               // Example: A(0-0.5), B(0.6-0.9), C(1.0-1.2), then A at 1.5. The count is 2, the sum
               // is 0.3+0.2=0.5, and the time is 1.5.
               return sAnnotation.equals(ContextLayerManager.ANNOTATION_COUNT_SINCE_LAST) ? "" + iCount : number(dSum);
            }
            // Only tokens that pass the scope and speaker tests are counted and summed.
            iCount++;
            dSum += other.dEnd - other.dStart;
         } // next earlier token
         // Also reached when the scope ends before a match.
         return null; // no earlier token of the same type
      }
      // counts in scope
      boolean bFuture = "true".equals(settings.getProperty(ContextLayerManager.PARAMETER_SCOPE_FUTURE));
      boolean bIncluded = "true".equals(settings.getProperty(ContextLayerManager.PARAMETER_SCOPE_TINCLUDED));
      int iTokens = 0;
      int iSameType = 0;
      Set<String> setTypes = new HashSet<String>();
      for (int o = 0; o < vTokens.size(); o++)
      {
         // The token itself counts only with tincluded, and later tokens only with future. Every
         // other token must also be in scope.
         if (o == t ? !bIncluded : (o > t && !bFuture) || !inScope(vTokens, t, o, sScope, sUnit)) continue;
         Token other = vTokens.elementAt(o);
         if (bThisSpeaker && !String.valueOf(other.sSpeaker).equals(String.valueOf(target.sSpeaker))) continue;
         iTokens++;
         if (other.sType.equals(target.sType)) iSameType++;
         setTypes.add(other.sType);
      } // next token
      // A count may be 0, but the ratios below need at least one token.
      if (sAnnotation.equals(ContextLayerManager.ANNOTATION_TOKEN_COUNT_IN_SCOPE)) return "" + iSameType;
      if (iTokens == 0) return null;
      // Example: 10 tokens in scope, 2 of this type, 6 types. The ratio is 0.2 and the type/token
      // ratio is 0.6.
      if (sAnnotation.equals(ContextLayerManager.ANNOTATION_TOKEN_RATIO_IN_SCOPE)) return number((double)iSameType / iTokens);
      return number((double)setTypes.size() / iTokens); // type/token ratio
   } // end of measure()

   /**
    * Computes and writes the measure for the tokens that the entry point chooses.
    * @param iLayerId The layer.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param iAgId Only this transcript, or null.
    * @param lWordId Only this word, or null.
    * @param sType Only tokens of this type, or null.
    */
   private void generate(int iLayerId, Integer iAuxiliary, Integer iAgId, Long lWordId, String sType)
      throws Exception
   {
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      int iTokenLayerId = Integer.parseInt(settings.getProperty(ContextLayerManager.PARAMETER_LAYER, "0"));
      int iTypeLayerId = Integer.parseInt(settings.getProperty(ContextLayerManager.PARAMETER_WORD_LAYER, "" + iTokenLayerId));
      boolean bPause = ContextLayerManager.TARGET_PAUSE.equals(settings.getProperty(ContextLayerManager.PARAMETER_TARGET));
      double dMinPause = Double.parseDouble(settings.getProperty(ContextLayerManager.PARAMETER_MIN_PAUSE_LENGTH, "0"));
      // "Infinity" parses to positive infinity, so by default there is no upper bound.
      double dMaxPause = Double.parseDouble(settings.getProperty(ContextLayerManager.PARAMETER_MAX_PAUSE_LENGTH, "Infinity"));
      boolean bSameTurn = "true".equals(settings.getProperty(ContextLayerManager.PARAMETER_SAME_TURN));
      boolean bWordBeforePause = "true".equals(settings.getProperty(ContextLayerManager.PARAMETER_WORD_BEFORE_PAUSE));
      // Only M and F layers take the pause's anchors; other layers keep the token's own anchors.
      boolean bSpanning = "MF".indexOf(getLabbcat().getLayerScope(iLayerId)) >= 0;
      String sScope = settings.getProperty(ContextLayerManager.PARAMETER_SCOPE, ContextLayerManager.SCOPE_TRANSCRIPT);
      if (!sScope.matches(ContextLayerManager.SCOPE_FAMILY + "|" + ContextLayerManager.SCOPE_TRANSCRIPT + "|"
                          + ContextLayerManager.SCOPE_TURN + "|" + ContextLayerManager.SCOPE_SECTION))
      { // a scope that is no number is refused before the layer is cleared
         Double.parseDouble(sScope);
      }

      Integer iFamilyId = null;
      // A transcript's context never reaches past its family, so only that family is loaded. With
      // no such transcript, every token is loaded.
      if (iAgId != null)
      { // the transcript's family is all the context it can have
         PreparedStatement sql = getConnection().prepareStatement("SELECT COALESCE(family_id, 0) FROM transcript WHERE ag_id = ?");
         sql.setInt(1, iAgId);
         ResultSet rs = sql.executeQuery();
         if (rs.next()) iFamilyId = rs.getInt(1);
         rs.close();
         sql.close();
      }
      setStatus("Loading tokens");
      Vector<Token> vTokens = loadTokens(iTokenLayerId, iTypeLayerId, iFamilyId);
      // Only a whole-layer run clears the layer. Narrower runs delete token by token below.
      if (iAgId == null && lWordId == null && sType == null) getLabbcat().clearLayer(iLayerId);
      PreparedStatement sqlInsert = getConnection().prepareStatement(
         "INSERT INTO " + getLabbcat().getLayerTableName(iLayerId)
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, word_annotation_id, parent_id, ordinal)"
         + " VALUES (?, ?, 50, ?, ?, ?, ?, ?, 1)");
      int iCount = 0;
      for (int t = 0; t < vTokens.size() && !isCancelling(); t++)
      {
         Token token = vTokens.elementAt(t);
         // Tokens outside the choice were loaded only as context and are not written.
         if ((iAgId != null && token.iAgId != iAgId) || (lWordId != null && token.lWordId != lWordId)
             || (sType != null && !token.sType.equals(sType))) continue;
         // Progress is over all loaded tokens, skipped ones included.
         iPercentComplete = t * 100 / vTokens.size();
         // The token's old annotation goes even when no new label follows, so a rerun never
         // doubles it.
         if (iAgId != null || lWordId != null || sType != null) deleteWord(iLayerId, token.lWordId);
         String sLabel = null;
         long lStartAnchorId = token.lStartAnchorId;
         long lEndAnchorId = token.lEndAnchorId;
         if (bPause)
         { // the token before (or after) in the transcript
            // With word-before-pause the token comes before the pause, so the neighbour is the
            // next token.
            int o = bWordBeforePause ? t + 1 : t - 1;
            if (o < 0 || o >= vTokens.size()) continue;
            Token other = vTokens.elementAt(o);
            // A pause never spans transcripts, nor turns when same-turn is set.
            if (other.iAgId != token.iAgId || (bSameTurn && other.lTurnId != token.lTurnId)) continue;
            Token before = bWordBeforePause ? token : other;
            Token after = bWordBeforePause ? other : token;
            // Example: the before token ends at 2.30 and the after token starts at 2.75, giving
            // 0.45. Touching or overlapping tokens give 0 or less and no label.
            double dPause = after.dStart - before.dEnd;
            if (dPause <= 0 || dPause < dMinPause || dPause > dMaxPause) continue;
            sLabel = number(dPause);
            lStartAnchorId = before.lEndAnchorId;
            lEndAnchorId = after.lStartAnchorId;
         }
         else
         {
            sLabel = measure(vTokens, t, settings);
         }
         if (sLabel == null) continue;
         sqlInsert.setInt(1, token.iAgId);
         sqlInsert.setString(2, sLabel);
         sqlInsert.setLong(3, bSpanning ? lStartAnchorId : token.lStartAnchorId);
         sqlInsert.setLong(4, bSpanning ? lEndAnchorId : token.lEndAnchorId);
         sqlInsert.setLong(5, token.lTurnId);
         // The token is both the annotation's word and its parent.
         sqlInsert.setLong(6, token.lWordId);
         sqlInsert.setLong(7, token.lWordId);
         sqlInsert.executeUpdate();
         iCount++;
      } // next token
      sqlInsert.close();
      iPercentComplete = 100;
      // After a cancel, the tokens already written stay.
      if (!isCancelling()) setStatus("Annotated " + iCount + " token" + (iCount == 1 ? "" : "s"));
      closeConnection();
   } // end of generate()

   /** Annotates every token. */
   public void generateLayer(int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      generate(iLayerId, iAuxiliary, null, null, null);
   }

   /** Annotates the tokens of one transcript. */
   public void generateTranscript(int iLayerId, Integer iAuxiliary, int iAgId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      generate(iLayerId, iAuxiliary, iAgId, null, null);
   }

   /** Annotates one token. */
   public void generateWord(int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      generate(iLayerId, iAuxiliary, null, lWordAnnotationId, null);
   }

   /** Annotates every token of one type. */
   public void generateWord(int iLayerId, Integer iAuxiliary, String sType)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      generate(iLayerId, iAuxiliary, null, null, sType);
   }

   /** The token and type layers. */
   public Set<Integer> layerDependencies(int iLayerId, Integer iAuxiliary)
   {
      Set<Integer> dependencies = new TreeSet<Integer>();
      try
      {
         Properties settings = loadSettings(iLayerId, iAuxiliary);
         String sTokenLayerId = settings.getProperty(ContextLayerManager.PARAMETER_LAYER, "0");
         // A token layer id that is not a number leaves the set empty. A bad type layer id leaves
         // only the token layer.
         dependencies.add(Integer.valueOf(sTokenLayerId));
         dependencies.add(Integer.valueOf(settings.getProperty(ContextLayerManager.PARAMETER_WORD_LAYER, sTokenLayerId)));
      }
      catch (Exception exception)
      { // not configured
      }
      return dependencies;
   }
} // end of class ContextLayerDataGenerator
