package nz.ac.zenrazo.ling.charactermapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.SourceLayerDataGenerator;

/**
 * Maps the labels of a source layer to new labels on a word or segment layer, character string by
 * character string.
 * <p>The settings, as CharacterMapperConfigurationApplet writes them:
 * <ul>
 *  <li>LayerId - the source layer</li>
 *  <li>Language - a regular expression for the language of the words to map, "" for all</li>
 *  <li>DefaultMapping - "Copy" or "Ignore": what becomes of a character that no mapping matches</li>
 *  <li>Mapping<i>i</i>, Representation<i>i</i> - the strings to match, in order, and what
 *      each becomes</li>
 * </ul>
 * Each label is scanned from left to right; at each position the first mapping that matches
 * gives its representation, and the scan moves past it.
 */
public class CharacterMapperDataGenerator extends SourceLayerDataGenerator
{
   /**
    * Constructor
    * @param labbcat The store.
    */
   public CharacterMapperDataGenerator(Labbcat labbcat)
   {
      super(labbcat);
   } // end of constructor

   /**
    * Maps a label, with the mappings of the settings.
    * @param sLabel The source label.
    * @param vMappings The strings to match, in order.
    * @param vRepresentations What each becomes.
    * @param bCopy Whether characters that no mapping matches are copied (or else dropped).
    * @return The mapped label.
    */
   public static String map(String sLabel, Vector<String> vMappings, Vector<String> vRepresentations, boolean bCopy)
   {
      StringBuilder mapped = new StringBuilder();
      int iPosition = 0;
      // Each step uses up a whole mapping or one character. So vMappings must not hold "", which
      // matches at every position and would never move iPosition.
      while (iPosition < sLabel.length())
      {
         // The first mapping in the list wins, not the longest. With "a" before "ai", "ai" becomes
         // a's representation and then 'i' is handled on its own.
         int m = 0;
         while (m < vMappings.size() && !sLabel.startsWith(vMappings.elementAt(m), iPosition)) m++;
         if (m < vMappings.size())
         {
            // An empty representation deletes the matched string.
            mapped.append(vRepresentations.elementAt(m));
            iPosition += vMappings.elementAt(m).length();
         }
         else
         {
            // e.g. "abc" with "ab" mapped to "X" gives "Xc" when copying and "X" when not.
            if (bCopy) mapped.append(sLabel.charAt(iPosition));
            iPosition++;
         }
      } // next position
      return mapped.toString();
   } // end of map()

   /**
    * Maps the source annotations chosen by a condition, replacing the target annotations of their
    * words.
    * @param iLayerId The target layer.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param sCondition SQL condition on the source annotations <var>s</var>, with one parameter, or "".
    * @param parameter The condition's parameter.
    */
   protected void generate(int iLayerId, Integer iAuxiliary, String sCondition, Object parameter)
      throws Exception
   {
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      // LayerId must be set to a number; a missing or non-numeric one throws
      // NumberFormatException.
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
      String sLanguage = settings.getProperty("Language", "");
      // matched anywhere in the word's language, as SQL REGEXP does
      Pattern language = sLanguage.length() == 0 ? null : Pattern.compile(sLanguage);
      // Anything but exactly "Copy", including no setting, drops unmatched characters.
      boolean bCopy = "Copy".equals(settings.getProperty("DefaultMapping"));
      Vector<String> vMappings = new Vector<String>();
      Vector<String> vRepresentations = new Vector<String>();
      // Mappings are read from index 0 up to the first missing index, so any mapping after a gap
      // is ignored.
      for (int m = 0; settings.getProperty("Mapping" + m) != null; m++)
      {
         // An empty mapping would match at every position and stall map(), so it is left out along
         // with its representation.
         if (settings.getProperty("Mapping" + m).length() == 0) continue; // matches nothing
         vMappings.add(settings.getProperty("Mapping" + m));
         // A mapping with no representation deletes what it matches.
         vRepresentations.add(settings.getProperty("Representation" + m, ""));
      }
      // On a segment layer the new annotations hang from source segments; otherwise they hang from
      // the word.
      boolean bSegments = getLabbcat().getLayerScope(iLayerId) == 'S';

      // every source annotation of each word that the condition chooses, as each word is mapped anew
      String sFrom = " FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " s"
         + " WHERE s.label IS NOT NULL AND s.label <> ''";
      // The condition picks words, and every source annotation of those words is fetched. Each
      // chosen word's target annotations are deleted and rebuilt in full. sCondition follows the
      // label tests, so it must start with a connective such as " AND ", and it may use the alias
      // s.
      PreparedStatement sqlSource = getConnection().prepareStatement(
         "SELECT annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id,"
         + " ordinal_in_turn, word_annotation_id, ordinal, ordinal_in_word, segment_annotation_id" + sFrom
         + (sCondition.length() == 0 ? "" : " AND s.word_annotation_id IN (SELECT s.word_annotation_id" + sFrom + sCondition + ")")
         + " ORDER BY s.ag_id, s.word_annotation_id, s.ordinal_in_word, s.ordinal");
      // Bound only when there is a condition, which must then hold exactly one parameter.
      if (sCondition.length() > 0) sqlSource.setObject(1, parameter);
      PreparedStatement sqlInsert = getConnection().prepareStatement(
         "INSERT INTO " + getLabbcat().getLayerTableName(iLayerId)
         + " (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id,"
         + " ordinal_in_turn, word_annotation_id, parent_id, ordinal, ordinal_in_word, segment_annotation_id)"
         + " VALUES (?, ?, 50, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      // Deleting only at a word's first row keeps later rows from removing annotations just added
      // for the same word.
      Set<Long> setWordsDone = new HashSet<Long>();
      ResultSet rs = sqlSource.executeQuery();
      int iCount = 0;
      // A cancel stops after the current row. Words already done keep their new annotations.
      while (rs.next() && !isCancelling())
      {
         long lWordId = rs.getLong("word_annotation_id");
         // find() matches anywhere in the word's language, so "en" matches "en-NZ" too. Words of
         // other languages keep their old annotations.
         if (language != null && !language.matcher(getWordLanguage(lWordId)).find()) continue;
         // the word's old annotations go, once, before its new ones are added
         if (setWordsDone.add(lWordId)) deleteWord(iLayerId, lWordId);
         String sLabel = map(rs.getString("label"), vMappings, vRepresentations, bCopy);
         // A label that maps to "" adds nothing, though the word's old annotations are already
         // gone.
         if (sLabel.length() == 0) continue;
         long lSegmentId = rs.getLong("segment_annotation_id");
         // A source row with no segment ID is taken as a segment itself, so its own ID is used.
         if (rs.wasNull()) lSegmentId = rs.getLong("annotation_id");
         sqlInsert.setInt(1, rs.getInt("ag_id"));
         sqlInsert.setString(2, sLabel);
         sqlInsert.setLong(3, rs.getLong("start_anchor_id"));
         sqlInsert.setLong(4, rs.getLong("end_anchor_id"));
         // setObject keeps a NULL turn and turn ordinal as NULL.
         sqlInsert.setObject(5, rs.getObject("turn_annotation_id"));
         sqlInsert.setObject(6, rs.getObject("ordinal_in_turn"));
         sqlInsert.setLong(7, lWordId);
         sqlInsert.setLong(8, bSegments ? lSegmentId : lWordId);
         sqlInsert.setInt(9, rs.getInt("ordinal"));
         // Ordinal in word and segment ID are set only on segment layers and are NULL on word
         // layers.
         sqlInsert.setObject(10, bSegments ? rs.getObject("ordinal_in_word") : null);
         sqlInsert.setObject(11, bSegments ? lSegmentId : null);
         sqlInsert.executeUpdate();
         iCount++;
      } // next source annotation
      rs.close();
      sqlSource.close();
      sqlInsert.close();
      // The count leaves out skipped languages and labels that mapped to "". There is no status
      // after a cancel.
      if (!isCancelling()) setStatus("Mapped " + iCount + " annotation" + (iCount == 1 ? "" : "s"));
      // Set to 100 after a cancel as well.
      iPercentComplete = 100;
      closeConnection();
   } // end of generate()


   /**
    * The word and segment layers that may be the source: LayerIds and LayerNames.
    */
   public Properties configurationAppletParameters(int iLayerId, Integer iAuxiliary)
   {
      Properties parameters = new Properties();
      String sLayerIds = "";
      String sLayerNames = "";
      try
      {
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT layer_id, short_description FROM layer"
            + " WHERE scope IN ('W','S') AND layer_id <> ? ORDER BY scope DESC, layer_id");
         sql.setInt(1, iLayerId);
         ResultSet rs = sql.executeQuery();
         while (rs.next())
         {
            sLayerIds += (sLayerIds.length() > 0 ? "," : "") + rs.getString("layer_id");
            // Commas in names become spaces, so the two comma-separated lists keep the same number
            // of items.
            sLayerNames += (sLayerNames.length() > 0 ? "," : "") + rs.getString("short_description").replace(",", " ");
         }
         rs.close();
         sql.close();
      }
      catch (Exception exception)
      {
         // On failure, the lists gathered so far, possibly empty, are still returned.
         setLastException(exception);
      }
      finally
      {
         closeConnection();
      }
      parameters.setProperty("LayerIds", sLayerIds);
      parameters.setProperty("LayerNames", sLayerNames);
      return parameters;
   }
} // end of class CharacterMapperDataGenerator
