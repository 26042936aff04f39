/*
 * Tests the LIWC manager. It tags each word with every lexicon category whose pattern matches the
 * word's orthography, and stores each scope's category percentages in LIWC_layer_102. makeStore
 * installs the manager first, because the lexicon inserts rely on the LIWC_lexicon table that
 * install creates. scope() rewrites the settings and reruns only the statistics step, reusing the
 * tags left by an earlier generate.
 */
package nz.ac.zenrazo.ling.liwc;

import static org.junit.Assert.*;

import java.util.Arrays;

import nz.ac.zenrazo.ling.example.HostStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The LIWC layer manager, run as the store's host runs it. */
public class LIWCTest
{
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_liwc", new LIWCManager());
      assertNull(store.host.install().getLastException());
      // Lexicon 1 holds four patterns; "thrush" matches two of them, 'thrush' and 't.*'.
      store.sql("INSERT INTO LIWC_lexicon (name) VALUES ('liwc')",
                "CREATE TABLE LIWC_lexicon_1 (serial INT AUTO_INCREMENT PRIMARY KEY,"
                + " supplemental TINYINT NOT NULL DEFAULT 0, wordRegexp VARCHAR(50), category VARCHAR(50))",
                // keys ending in * match as prefixes
                "INSERT INTO LIWC_lexicon_1 (wordRegexp, category) VALUES"
                + " ('run.*', 'motion'), ('pon.*', 'animal'), ('thrush', 'animal'), ('t.*', 'tword')");
      store.layer(102, 'W', "T", "LayerId=2\nLexiconId=1\nKeyField=wordRegexp\nValueField=category\nScope=Database\n");
   }

   @After public void dropStore() throws Exception { store.drop(); }

   String percentages() throws Exception
   {
      // Yields one "scope:category=percent" entry per row, joined by "|". Database scope has an
      // empty scope name, giving entries such as ":animal=40".
      return store.db.column("SELECT CONCAT(scope, ':', category, '=', percent) FROM LIWC_layer_102 ORDER BY scope, category");
   }

   void scope(String sSettings) throws Exception
   {
      store.sql("UPDATE layer SET extra = 'LayerId=2\nLexiconId=1\nKeyField=wordRegexp\nValueField=category\n"
                + sSettings + "' WHERE layer_id = 102");
      new LIWCDataGenerator(store.host.getLabbcat()).generateLIWCStatsLayer(102, null);
   }

   @Test public void installGenerateLookupAndUninstall() throws Exception
   {
      store.host.generate(102);
      // thrush collects both of its categories, while co-op's and kia match nothing. Over all 5
      // words, animal is 2 of 5 = 40, and motion and tword are 1 of 5 = 20 each.
      assertEquals(Arrays.asList("Running: motion", "ponies: animal", "co-op's:", "thrush: animal tword", "kia:"),
                   store.host.wordLabels(102));
      assertEquals(":animal=40|:motion=20|:tword=20", percentages());
      assertEquals(Arrays.asList("animal", "tword"),
                   store.host.getManager().getLayerDictionary(store.host.getLabbcat(), 102, null).lookupAllEntries("thrush"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
      assertEquals("", store.db.column("SHOW TABLES LIKE 'LIWC_lexicon%'"));
   }

   @Test public void eachScopeHasItsOwnPercentages() throws Exception
   {
      store.host.generate(102);
      scope("Scope=Corpus");
      // The english corpus and the speaker ann cover only a.trs's 4 words, so animal is 2 of 4 =
      // 50. The interviews series holds both transcripts, so it is back to 5 words and 40.
      assertEquals("english:animal=50|english:motion=25|english:tword=25", percentages());
      scope("Scope=Speaker");
      assertEquals("ann:animal=50|ann:motion=25|ann:tword=25", percentages());
      scope("Scope=Series");
      assertEquals("interviews:animal=40|interviews:motion=20|interviews:tword=20", percentages());
      scope("Scope=Transcript");
      assertEquals("a.trs:animal=50|a.trs:motion=25|a.trs:tword=25", percentages());
   }

   @Test public void languageFilterLimitsTaggingAndTotals() throws Exception
   {
      // Adds a pattern for kia and limits the layer to words whose language is mi.
      store.sql("INSERT INTO LIWC_lexicon_1 (wordRegexp, category) VALUES ('kia', 'greeting')",
                "UPDATE layer SET extra = 'LayerId=2\nLexiconId=1\nKeyField=wordRegexp\nValueField=category\nScope=Corpus\nLanguage=mi' WHERE layer_id = 102");
      store.host.generate(102);
      assertEquals(Arrays.asList("Running:", "ponies:", "co-op's:", "thrush:", "kia: greeting"), store.host.wordLabels(102));
      // The filter limits the totals as well as the tagging: kia is the only word counted, so
      // greeting is 1 of 1 = 100 in the maori corpus.
      assertEquals("maori:greeting=100", percentages());
      scope("Scope=Transcript\nLanguage=mi");
      // Transcript scope reports only b.trs, the transcript holding kia.
      assertEquals("b.trs:greeting=100", percentages());
   }
}
