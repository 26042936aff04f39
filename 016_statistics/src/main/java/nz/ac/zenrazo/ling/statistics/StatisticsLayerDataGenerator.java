package nz.ac.zenrazo.ling.statistics;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.SourceLayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * Computes one statistic of a source layer's tokens for each participant (a layer of scope M) or
 * each transcript (scope F).
 * <p>Settings: <code>Statistic</code>, one of the {@link StatisticsLayerManager} STATISTIC_
 * labels, and <code>LayerId</code>, the source layer. The values are in the layer's participant
 * table (<code>speaker_number, representation</code>) or transcript table
 * (<code>ag_id, representation</code>), which the store makes with the layer; when the <code>Participants</code> or
 * <code>Transcripts</code> setting names an attribute, <code>participant_&lt;name&gt;</code> or
 * <code>transcript_&lt;name&gt;</code>, the values go there too.
 * <p>A token's value is its label as a number (0 when it is not one), and its duration is from
 * its start to its end; durations and rates are over the tokens' durations. Standard deviations
 * are of a sample (n - 1), the vocabulary growth rate is hapax legomena per token.
 */
public class StatisticsLayerDataGenerator extends SourceLayerDataGenerator
{
   /**
    * Constructor
    * @param labbcat The store.
    */
   public StatisticsLayerDataGenerator(Labbcat labbcat)
   {
      super(labbcat);
   } // end of constructor

   /**
    * The sample standard deviation of values, or 0 for fewer than two.
    */
   private static double standardDeviation(Vector<Double> vValues, double dMean)
   {
      // Fewer than two values give 0, because n - 1 would be 0 or less.
      if (vValues.size() < 2) return 0.0;
      double dSquares = 0.0;
      for (double d : vValues) dSquares += (d - dMean) * (d - dMean);
      // Example: values 1, 2, 3 with mean 2 give squares 2; 2/2 is 1, and the root is 1.
      return Math.sqrt(dSquares / (vValues.size() - 1));
   }

   /**
    * Computes a statistic.
    * @param sStatistic One of the STATISTIC_ labels.
    * @param vLabels The tokens' labels.
    * @param vDurations The tokens' durations, in seconds.
    * @return The value, or null for a rate over no duration.
    * @throws OperationNotSupportedException For an unknown statistic.
    */
   public static String statistic(String sStatistic, Vector<String> vLabels, Vector<Double> vDurations)
      throws OperationNotSupportedException
   {
      // Averages and ratios divide by the token count. generate only passes groups that have at
      // least one token.
      int iTokens = vLabels.size();
      Vector<Double> vValues = new Vector<Double>();
      Map<String,Integer> mTypeCounts = new HashMap<String,Integer>();
      double dSum = 0.0, dDuration = 0.0;
      for (int t = 0; t < iTokens; t++)
      {
         double dValue = 0.0;
         // A label that isn't a number is worth 0, but it still counts as a token and as a type.
         try { dValue = Double.parseDouble(vLabels.elementAt(t)); } catch (NumberFormatException x) {}
         vValues.add(dValue);
         dSum += dValue;
         dDuration += vDurations.elementAt(t);
         // Types are the exact label strings, so "Cat" and "cat" are two types.
         mTypeCounts.merge(vLabels.elementAt(t), 1, Integer::sum);
      }
      int iHapax = 0;
      // A hapax is a type seen exactly once.
      for (int iCount : mTypeCounts.values()) if (iCount == 1) iHapax++;
      switch (sStatistic)
      {
         case StatisticsLayerManager.STATISTIC_TOKEN_COUNT: return "" + iTokens;
         case StatisticsLayerManager.STATISTIC_LABEL_SUM: return number(dSum);
         case StatisticsLayerManager.STATISTIC_DURATION_SECONDS: return number(dDuration);
         case StatisticsLayerManager.STATISTIC_AVERAGE_LABEL_VALUE: return number(dSum / iTokens);
         case StatisticsLayerManager.STATISTIC_SD_LABEL_VALUE: return number(standardDeviation(vValues, dSum / iTokens));
         case StatisticsLayerManager.STATISTIC_AVERAGE_DURATION_SECONDS: return number(dDuration / iTokens);
         case StatisticsLayerManager.STATISTIC_SD_DURATION_SECONDS: return number(standardDeviation(vDurations, dDuration / iTokens));
         // with no duration there is no rate
         case StatisticsLayerManager.STATISTIC_TOKEN_RATE_PER_SECOND: return dDuration == 0 ? null : number(iTokens / dDuration);
         // Example: 30 tokens over 12 seconds give 2.5 per second and 150 per minute.
         case StatisticsLayerManager.STATISTIC_TOKEN_RATE_PER_MINUTE: return dDuration == 0 ? null : number(iTokens * 60 / dDuration);
         case StatisticsLayerManager.STATISTIC_LABEL_SUM_RATE_PER_SECOND: return dDuration == 0 ? null : number(dSum / dDuration);
         case StatisticsLayerManager.STATISTIC_LABEL_SUM_RATE_PER_MINUTE: return dDuration == 0 ? null : number(dSum * 60 / dDuration);
         case StatisticsLayerManager.STATISTIC_TYPE_COUNT: return "" + mTypeCounts.size();
         // Example: 8 types over 20 tokens give 40.
         case StatisticsLayerManager.STATISTIC_TYPE_TOKEN_RATIO_PERCENT: return number(100.0 * mTypeCounts.size() / iTokens);
         case StatisticsLayerManager.STATISTIC_HAPAX_LEGOMENA_COUNT: return "" + iHapax;
         case StatisticsLayerManager.STATISTIC_VOCABULARY_GROWTH_RATE_HAPAX: return number((double)iHapax / iTokens);
         default: throw new OperationNotSupportedException("Statistic " + sStatistic);
      }
   } // end of statistic()

   /**
    * Computes the statistic for the participants or transcripts that have tokens chosen by a
    * condition, and stores it.
    * @param sCondition SQL condition on the source tokens <var>s</var>, with one parameter, or "".
    */
   protected void generate(int iLayerId, Integer iAuxiliary, String sCondition, Object parameter) throws Exception
   {
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      String sStatistic = settings.getProperty("Statistic");
      int iSourceLayerId = Integer.parseInt(settings.getProperty("LayerId"));
      // Any scope other than M is treated as transcripts.
      boolean bParticipants = getLabbcat().getLayerScope(iLayerId) == 'M';
      String sKey = bParticipants ? "speaker_number" : "ag_id";
      String sTable = getLabbcat().getLayerTableName(iLayerId, bParticipants ? 'H' : 'A');
      String sAttribute = settings.getProperty(bParticipants ? "Participants" : "Transcripts", "");
      String sAttributePrefix = bParticipants ? "participant_" : "transcript_";

      // the tokens of each participant or transcript that has one the condition chooses
      String sKeyColumn = bParticipants ? "CAST(turn.label AS SIGNED)" : "s.ag_id";
      String sFrom = " FROM " + getLabbcat().getLayerTableName(iSourceLayerId) + " s"
         + " INNER JOIN anchor s_start ON s_start.anchor_id = s.start_anchor_id"
         + " INNER JOIN anchor s_end ON s_end.anchor_id = s.end_anchor_id"
         + " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON turn.annotation_id = s.turn_annotation_id"
         + " WHERE s.label IS NOT NULL AND s.label <> ''";
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT " + sKeyColumn + " AS scope_key, s.label, s_end.`offset` - s_start.`offset` AS duration" + sFrom
         + (sCondition.length() == 0 ? "" : " AND " + sKeyColumn + " IN (SELECT " + sKeyColumn + sFrom + sCondition + ")")
         + " ORDER BY scope_key, s_start.`offset`");
      // The single parameter belongs to the subquery.
      if (sCondition.length() > 0) sql.setObject(1, parameter);
      ResultSet rs = sql.executeQuery();
      // Keeps the query's key order for the writing loop below.
      Map<Integer,Vector<String>> mLabels = new LinkedHashMap<Integer,Vector<String>>();
      Map<Integer,Vector<Double>> mDurations = new HashMap<Integer,Vector<Double>>();
      while (rs.next())
      {
         int iKey = rs.getInt("scope_key");
         mLabels.computeIfAbsent(iKey, k -> new Vector<String>()).add(rs.getString("label"));
         // Both vectors grow from the same row, so labels and durations line up by index.
         mDurations.computeIfAbsent(iKey, k -> new Vector<Double>()).add(rs.getDouble("duration"));
      }
      rs.close();
      sql.close();
      // computed before the table is cleared, so an unknown statistic leaves it as it was
      Map<Integer,String> mValues = new HashMap<Integer,String>();
      for (int iKey : mLabels.keySet()) mValues.put(iKey, statistic(sStatistic, mLabels.get(iKey), mDurations.get(iKey)));

      // Only a run with no condition empties the table. Other runs overwrite row by row.
      if (sCondition.length() == 0)
      {
         Statement sqlClear = getConnection().createStatement();
         sqlClear.executeUpdate("DELETE FROM " + sTable);
         sqlClear.close();
      }
      PreparedStatement sqlValue = getConnection().prepareStatement(
         "REPLACE INTO " + sTable + " (" + sKey + ", representation) VALUES (?,?)");
      String sAttributeTable = bParticipants ? "speaker_attribute" : "transcript_attribute";
      PreparedStatement sqlDeleteAttribute = getConnection().prepareStatement(
         "DELETE FROM " + sAttributeTable + " WHERE " + sKey + " = ? AND name = ?");
      PreparedStatement sqlAttribute = getConnection().prepareStatement(
         "INSERT INTO " + sAttributeTable + " (" + sKey + ", name, value) VALUES (?,?,?)");
      int i = 0;
      for (int iKey : mLabels.keySet())
      {
         if (isCancelling()) break;
         String sValue = mValues.get(iKey);
         // A null value, a rate over no duration, writes nothing. In a conditional run the older
         // row stays.
         if (sValue == null) continue;
         sqlValue.setInt(1, iKey);
         sqlValue.setString(2, sValue);
         sqlValue.executeUpdate();
         // The attribute is written only when its name has this scope's prefix.
         if (sAttribute.startsWith(sAttributePrefix))
         { // the value is an attribute too
            String sName = sAttribute.substring(sAttributePrefix.length());
            // Delete then insert, so there is one value per key and name.
            sqlDeleteAttribute.setInt(1, iKey);
            sqlDeleteAttribute.setString(2, sName);
            sqlDeleteAttribute.executeUpdate();
            sqlAttribute.setInt(1, iKey);
            sqlAttribute.setString(2, sName);
            sqlAttribute.setString(3, sValue);
            sqlAttribute.executeUpdate();
         }
         iPercentComplete = ++i * 100 / mLabels.size();
      } // next participant or transcript
      sqlValue.close();
      sqlDeleteAttribute.close();
      sqlAttribute.close();
      // i counts only the values written, not those skipped as null.
      if (!isCancelling()) setStatus(sStatistic + " for " + i + (bParticipants ? " participant" : " transcript") + (i == 1 ? "" : "s"));
      closeConnection();
   } // end of generate()
} // end of class StatisticsLayerDataGenerator
