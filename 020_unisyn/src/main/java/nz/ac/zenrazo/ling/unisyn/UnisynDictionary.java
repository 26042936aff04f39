package nz.ac.zenrazo.ling.unisyn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;

/**
 * A Unisyn lexicon of a layer, read-only: a word's pronunciations, converted to DISC through the
 * lexicon's phoneme map.
 * <p>The layer's settings: <code>LexiconId</code>, the lexicon's table
 * <code>unisyn_lexicon_&lt;id&gt;</code>; <code>KeyField</code>, its column of words (default
 * <code>word</code>); <code>ValueField</code>, its column of pronunciations (default
 * <code>pron_orig</code>).
 */
public class UnisynDictionary extends LayerDictionary
{
   /**
    * Prepared once and reused by every lookup, each of which sets its one parameter before running
    * it.
    */
   private PreparedStatement sqlLookup;
   /** The lexicon's phonemes, longest first, and their DISC symbols. */
   private Vector<String[]> vPhonemeMap = new Vector<String[]>();
   /** Whether the lexicon is SAMPA: as the installer tells, none of its pronunciations has "*". */
   private boolean bSampa;

   /**
    * Constructor
    * @param labbcat The store.
    * @param iLayerId The layer.
    * @param iAuxiliary Auxiliary ID, or null.
    * @throws Exception If the layer is not configured or its lexicon can't be read.
    */
   public UnisynDictionary(Labbcat labbcat, int iLayerId, Integer iAuxiliary) throws Exception
   {
      super(labbcat);
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      // A layer without LexiconId gives parseInt(null), which throws NumberFormatException; this
      // is the "not configured" failure.
      int iLexiconId = Integer.parseInt(settings.getProperty("LexiconId"));
      String sQuote = getConnection().getMetaData().getIdentifierQuoteString();
      // Quote characters are stripped from the configured name before it is wrapped, so the
      // setting stays one quoted identifier. With no setting the column is word.
      String sKeyField = sQuote + settings.getProperty("KeyField", "word").replace(sQuote, "") + sQuote;
      String sValueField = sQuote + settings.getProperty("ValueField", "pron_orig").replace(sQuote, "") + sQuote;
      sqlLookup = getConnection().prepareStatement(
         "SELECT " + sValueField + " FROM unisyn_lexicon_" + iLexiconId + " WHERE " + sKeyField + " = ?");
      // The longest-first order is what toDisc relies on: its first match is the longest. For
      // example, "aa" comes before "a". COALESCE maps a phoneme with no DISC symbol to "", so it
      // is matched and dropped rather than copied through.
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT phoneme_orig, COALESCE(phoneme_disc, '') FROM unisyn_phoneme_map WHERE lexicon_id = ?"
         + " ORDER BY CHAR_LENGTH(phoneme_orig) DESC");
      sql.setInt(1, iLexiconId);
      ResultSet rs = sql.executeQuery();
      while (rs.next()) vPhonemeMap.add(new String[] { rs.getString(1), rs.getString(2) });
      rs.close();
      sql.close();
      // This must be set before the first toDisc call, since it changes which unmatched characters
      // are kept.
      bSampa = UnisynInstaller.isSampa(getConnection(), iLexiconId);
   } // end of constructor

   /**
    * Converts a pronunciation to DISC: at each position the longest phoneme of the map that
    * matches gives its DISC symbol; a letter that none matches is its own symbol (e.g. the
    * consonants), and other characters (spaces, brackets, boundaries) are dropped. In a SAMPA
    * lexicon, whose map leaves out the symbols that are the same in DISC (e.g. <code>@</code>),
    * every character that none matches but a space is its own symbol.
    * @param sPronunciation The pronunciation in the lexicon's phonemes.
    * @return The pronunciation in DISC.
    */
   public String toDisc(String sPronunciation)
   {
      StringBuilder disc = new StringBuilder();
      int iPosition = 0;
      while (iPosition < sPronunciation.length())
      {
         String[] match = null;
         for (String[] phoneme : vPhonemeMap)
         {
            // An empty phoneme is skipped because startsWith("") is always true. It would match at
            // every position and advance by 0, looping forever.
            if (phoneme[0].length() > 0 && sPronunciation.startsWith(phoneme[0], iPosition))
            {
               match = phoneme;
               break;
            }
         }
         if (match == null)
         {
            char c = sPronunciation.charAt(iPosition);
            // A SAMPA lexicon keeps every unmatched character except whitespace, e.g. "@". Any
            // other lexicon keeps only unmatched letters.
            if (bSampa ? !Character.isWhitespace(c) : Character.isLetter(c)) disc.append(c);
            iPosition++;
         }
         else
         {
            disc.append(match[1]);
            iPosition += match[0].length();
         }
      } // next position
      return disc.toString();
   } // end of toDisc()

   /**
    * The word's pronunciations in DISC.
    * @param sWord The word.
    * @return The pronunciations, or null when there are none.
    */
   public Vector<String> lookupAllEntries(String sWord) throws Exception
   {
      sqlLookup.setString(1, sWord);
      ResultSet rs = sqlLookup.executeQuery();
      Vector<String> vEntries = new Vector<String>();
      while (rs.next()) vEntries.add(toDisc(rs.getString(1)));
      rs.close();
      // An empty result is null, not an empty vector; callers test for null.
      return vEntries.size() == 0 ? null : vEntries;
   } // end of lookupAllEntries()
} // end of class UnisynDictionary
