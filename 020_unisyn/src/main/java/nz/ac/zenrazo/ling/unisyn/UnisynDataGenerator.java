package nz.ac.zenrazo.ling.unisyn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.SourceLayerDataGenerator;

/**
 * Tags each word of a source layer with its pronunciations in the layer's Unisyn lexicon, in
 * DISC, ordinal 1..n.
 * <p>Settings: those of {@link UnisynDictionary}, and <code>LayerId</code>, the source layer;
 * <code>Language</code>, a regular expression for the words' language (default
 * <code>en.*</code>, "" for all); <code>FirstOnly=true</code> for the first pronunciation only.
 */
public class UnisynDataGenerator extends SourceLayerDataGenerator
{
   /**
    * Constructor
    * @param labbcat The store.
    */
   public UnisynDataGenerator(Labbcat labbcat)
   {
      super(labbcat);
   } // end of constructor

   /**
    * Tags the words whose source annotations a condition chooses.
    * @param sCondition SQL condition on the source annotations <var>s</var>, with one parameter, or "".
    */
   protected void generate(int iLayerId, Integer iAuxiliary, String sCondition, Object parameter) throws Exception
   {
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      // LayerId must be set to a number, or NumberFormatException is thrown.
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
      String sLanguage = settings.getProperty("Language", "en.*");
      // Only the exact lowercase "true" limits words to their first pronunciation.
      boolean bFirstOnly = "true".equals(settings.getProperty("FirstOnly"));
      UnisynDictionary dictionary = new UnisynDictionary(getLabbcat(), iLayerId, iAuxiliary);
      // sCondition is placed straight after the label test, so it must bring its own connective,
      // e.g. " AND s.ag_id = ?". The ORDER BY keeps each word's rows together.
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT word_annotation_id, label FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " s"
         + " WHERE s.label IS NOT NULL AND s.label <> ''" + sCondition + " ORDER BY s.ag_id, s.word_annotation_id, s.ordinal");
      // The condition must hold exactly one parameter, and it is bound only when there is a
      // condition.
      if (sCondition.length() > 0) sql.setObject(1, parameter);
      ResultSet rs = sql.executeQuery();
      Map<String,Vector<String>> mLookedUp = new HashMap<String,Vector<String>>();
      Set<Long> setWordsDone = new TreeSet<Long>();
      int iCount = 0;
      while (rs.next() && !isCancelling())
      {
         long lWordId = rs.getLong("word_annotation_id");
         // An empty Language setting tags every word, whatever its language.
         if (sLanguage.length() > 0 && !getWordLanguage(lWordId).matches(sLanguage)) continue;
         // the word's old annotations go, once, before its new ones are added
         if (setWordsDone.add(lWordId)) deleteWord(iLayerId, lWordId);
         String sLabel = rs.getString("label");
         // A label is looked up once per run. A null result is cached too, because containsKey is
         // what gets checked.
         if (!mLookedUp.containsKey(sLabel)) mLookedUp.put(sLabel, dictionary.lookupAllEntries(sLabel));
         Vector<String> vPronunciations = mLookedUp.get(sLabel);
         if (vPronunciations == null) continue;
         for (String sPronunciation : vPronunciations)
         {
            addWordAnnotation(iLayerId, lWordId, sPronunciation);
            if (bFirstOnly) break;
         }
         // Counts source rows found in the lexicon, so a word with two labels counts twice.
         iCount++;
      } // next word
      rs.close();
      sql.close();
      if (!isCancelling()) setStatus("Tagged " + iCount + " word" + (iCount == 1 ? "" : "s"));
      // Set to 100 even when cancelled; only the status message is skipped.
      iPercentComplete = 100;
      closeConnection();
   } // end of generate()
} // end of class UnisynDataGenerator
