/*
 * Tests the statistics layer manager. Layer 110 holds one syllable count per word, copied from
 * layer 0. Layer 111 computes a statistic per transcript and layer 112 one per participant.
 * values() reads a computed table's representation column, ordered by speaker or transcript and
 * joined by "|". Install copies stored values into transcript attributes and rewrites the
 * settings, and later runs keep that attribute current.
 */
package nz.ac.zenrazo.ling.statistics;

import static org.junit.Assert.*;

import nz.ac.zenrazo.ling.example.HostStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The statistics layer manager, over a layer of syllable counts: ann's a.trs has 2, 2, 2, 1,
 * each half a second long; mere's b.trs has 2, 0.6 seconds long.
 */
public class StatisticsTest
{
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_statistics", new StatisticsLayerManager());
      // Copies every word from layer 0, labelled 1 for thrush and 2 otherwise, which gives a.trs
      // 2, 2, 2, 1 and b.trs 2.
      store.layer(110, 'W', "T", "syllables")
         .sql("INSERT INTO annotation_layer_110 (ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, word_annotation_id)"
              + " SELECT ag_id, IF(label = 'thrush', '1', '2'), start_anchor_id, end_anchor_id, turn_annotation_id, word_annotation_id"
              + " FROM annotation_layer_0");
      // Counts words per transcript.
      store.layer(111, 'F', "T", "Statistic=Word Count\nLayerId=110\nTranscripts=true\n");
      // Sums syllable labels per participant.
      store.layer(112, 'M', "T", "Statistic=Word-Sum\nLayerId=110\nParticipants=false\n");
   }

   @After public void dropStore() throws Exception { store.drop(); }

   String values(int iLayerId, char cKind) throws Exception
   {
      // getLayerTableName chooses the table for the kind. Participant ('H') rows are ordered by
      // speaker_number and others by ag_id.
      return store.db.column("SELECT representation FROM " + store.host.getLabbcat().getLayerTableName(iLayerId, cKind)
                             + " ORDER BY " + (cKind == 'H' ? "speaker_number" : "ag_id"));
   }

   @Test public void installCopiesValuesToAttributesAndRewritesSettings() throws Exception
   {
      store.host.generate(111);
      store.host.generate(112);
      // a.trs has 4 words and b.trs has 1. ann sums 2+2+2+1 = 7, and mere has 2.
      assertEquals("4|1", values(111, 'A'));
      assertEquals("7|2", values(112, 'H'));
      assertNull(store.host.install().getLastException());
      assertEquals("layer111", store.db.column("SELECT attribute FROM attribute_definition WHERE class_id = 'transcript'"));
      // Install copies the values already stored into the new transcript attribute layer111, in
      // the same order.
      assertEquals("4|1", store.db.column("SELECT value FROM transcript_attribute WHERE name = 'layer111' ORDER BY ag_id"));
      // The settings are rewritten to name the new attribute, and Participants=false becomes
      // empty.
      assertTrue(store.db.column("SELECT extra FROM layer WHERE layer_id = 111").contains("Transcripts=transcript_layer111"));
      assertTrue(store.db.column("SELECT extra FROM layer WHERE layer_id = 112").contains("Participants=\n"));
      // later values go to the attribute too
      store.sql("DELETE FROM annotation_layer_110 WHERE word_annotation_id = 1");
      store.host.generate(111);
      // Dropping word 1's syllable row leaves a.trs with 3 words.
      assertEquals("3|1", store.db.column("SELECT value FROM transcript_attribute WHERE name = 'layer111' ORDER BY ag_id"));
   }

   @Test public void otherEntryPointsForTheirScope() throws Exception
   {
      StatisticsLayerDataGenerator generator = new StatisticsLayerDataGenerator(store.host.getLabbcat());
      // Only transcript 2 is computed, so b.trs's 1 is the only value.
      generator.generateTranscript(111, null, 2);
      assertEquals("1", values(111, 'A'));
      // A word id recomputes that word's transcript, a.trs, so both values are now present.
      generator.generateWord(111, null, 1L);
      assertEquals("4|1", values(111, 'A'));
      generator.generateWord(112, null, "1"); // ann's thrush
      // Only ann's sum is recomputed, so mere has no value.
      assertEquals("7", values(112, 'H'));
   }

   @Test public void eachStatistic() throws Exception
   {
      // Worked on a.trs: labels 2, 2, 2, 1 over four half-second words. The mean is 7/4 = 1.75.
      // The SD is 0.5, since the squared deviations sum to 0.75 and 0.75/3 = 0.25. The rates are 4
      // and 7 over 2 seconds. There are 2 types, 50% of 4 tokens, and 1 hapax (label 1), which
      // gives 1/4 = 0.25.
      String[][] aExpected = {
         { StatisticsLayerManager.STATISTIC_TOKEN_COUNT, "4" },
         { StatisticsLayerManager.STATISTIC_LABEL_SUM, "7" },
         { StatisticsLayerManager.STATISTIC_DURATION_SECONDS, "2" },
         { StatisticsLayerManager.STATISTIC_AVERAGE_LABEL_VALUE, "1.75" },
         { StatisticsLayerManager.STATISTIC_SD_LABEL_VALUE, "0.5" },
         { StatisticsLayerManager.STATISTIC_AVERAGE_DURATION_SECONDS, "0.5" },
         { StatisticsLayerManager.STATISTIC_SD_DURATION_SECONDS, "0" },
         { StatisticsLayerManager.STATISTIC_TOKEN_RATE_PER_SECOND, "2" },
         { StatisticsLayerManager.STATISTIC_TOKEN_RATE_PER_MINUTE, "120" },
         { StatisticsLayerManager.STATISTIC_LABEL_SUM_RATE_PER_SECOND, "3.5" },
         { StatisticsLayerManager.STATISTIC_LABEL_SUM_RATE_PER_MINUTE, "210" },
         { StatisticsLayerManager.STATISTIC_TYPE_COUNT, "2" },
         { StatisticsLayerManager.STATISTIC_TYPE_TOKEN_RATIO_PERCENT, "50" },
         { StatisticsLayerManager.STATISTIC_HAPAX_LEGOMENA_COUNT, "1" },
         { StatisticsLayerManager.STATISTIC_VOCABULARY_GROWTH_RATE_HAPAX, "0.25" } };
      for (String[] aCase : aExpected)
      {
         store.sql("UPDATE layer SET extra = 'Statistic=" + aCase[0] + "\nLayerId=110' WHERE layer_id = 111");
         store.host.generate(111);
         // Only the first value, a.trs's, is compared.
         assertEquals(aCase[0], aCase[1], values(111, 'A').split("\\|")[0]);
      }
      // b.trs without times has no rate, and a.trs still has its own
      store.sql("UPDATE anchor SET `offset` = NULL WHERE ag_id = 2",
                "UPDATE layer SET extra = 'Statistic=" + StatisticsLayerManager.STATISTIC_LABEL_SUM_RATE_PER_MINUTE + "\nLayerId=110' WHERE layer_id = 111");
      store.host.generate(111);
      // Clearing b.trs's anchor offsets leaves it without times; only a.trs's rate remains.
      assertEquals("210", values(111, 'A'));
      // a misspelt statistic is refused before the values go
      store.sql("UPDATE layer SET extra = 'Statistic=Word Cuont\nLayerId=110' WHERE layer_id = 111");
      try
      {
         store.host.generate(111);
         fail("no such statistic");
      }
      catch (Exception exception) {}
      // The misspelt statistic is refused before any values are deleted, so the previous 210
      // survives.
      assertEquals("210", values(111, 'A'));
   }
}
