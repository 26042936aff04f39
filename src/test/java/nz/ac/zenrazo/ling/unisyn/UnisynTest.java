/*
 * Builds a store with the Unisyn manager and installs it. It then adds a five-entry lexicon table,
 * with two entries for "ponies", and installs again so a phoneme map is made for that lexicon.
 * Word layer 108 reads from lexicon 1. The tests generate labels, look up words, change settings
 * in the layer's extra text, and convert pronunciations to DISC. Each test gets a new store, which
 * is dropped afterwards.
 */
package nz.ac.zenrazo.ling.unisyn;

import static org.junit.Assert.*;

import java.util.Arrays;

import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Unisyn layer manager, run as the store's host runs it, on a lexicon of Unisyn pronunciations. */
public class UnisynTest
{
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_unisyn", new UnisynManager());
      store.host.install(); // the lexicon list and map tables
      store.sql("INSERT INTO unisyn_lexicon (name) VALUES ('gam')",
                "CREATE TABLE unisyn_lexicon_1 (word VARCHAR(50), pron_orig VARCHAR(100))",
                "INSERT INTO unisyn_lexicon_1 VALUES ('running', '{ r * uh n }.> i ng >'),"
                + " ('ponies', '{ p * ou . n ii z }'), ('ponies', '{ p * o . n ii z }'), ('thrush', '{ th r * uh sh }'), ('kia', '{ k * ii . @ }')");
      assertNull(store.host.install().getLastException()); // again: the default Unisyn map for the lexicon
      // The extra text holds the layer's settings as newline-separated key=value lines, the same
      // form the UPDATE below rewrites.
      store.layer(108, 'W', "D", "LayerId=2\nLexiconId=1\n");
   }

   @After public void dropStore() throws Exception { store.drop(); }

   LayerDataGenerator generator() { return store.host.getManager().getLayerDataGenerator(store.host.getLabbcat()); }

   @Test public void installGenerateLookupAndUninstall() throws Exception
   {
      assertEquals("'", store.db.column("SELECT phoneme_disc FROM unisyn_phoneme_map WHERE lexicon_id = 1 AND phoneme_orig = '*'"));
      store.host.generate(108);
      // There is one label per word, in order. A word with two entries gets both pronunciations
      // separated by a space, "Running" matches the lower-case entry, and co-op's, not in the
      // lexicon, gets an empty label.
      assertEquals(Arrays.asList("Running: r'Vn-IN", "ponies: p'5-niz p'Q-niz", "co-op's:", "thrush: Tr'VS", "kia:"),
                   store.host.wordLabels(108));
      assertEquals(Arrays.asList("k'i-@"),
                   store.host.getManager().getLayerDictionary(store.host.getLabbcat(), 108, null).lookupAllEntries("kia"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
      // SHOW TABLES returns no rows once uninstall has dropped every unisyn table, and column
      // gives "" for that.
      assertEquals("", store.db.column("SHOW TABLES LIKE 'unisyn%'"));
   }

   @Test public void firstOnlyLanguageAndOtherEntryPoints() throws Exception
   {
      store.sql("UPDATE layer SET extra = 'LayerId=2\nLexiconId=1\nFirstOnly=true\nLanguage=' WHERE layer_id = 108");
      generator().generateWord(108, null, 2L);
      // With FirstOnly=true, ponies keeps only the first of its two entries.
      assertEquals("ponies: p'5-niz", store.host.wordLabels(108).get(1));
      // generateWord accepts a word ID (2L) or a spelling, and generateTranscript a transcript ID,
      // and each result is checked by its position in the label list.
      generator().generateWord(108, null, "kia");
      assertEquals("kia: k'i-@", store.host.wordLabels(108).get(4));
      generator().generateTranscript(108, null, 1);
      assertEquals("thrush: Tr'VS", store.host.wordLabels(108).get(3));
   }

   @Test public void longestPhonemeFirst() throws Exception
   {
      UnisynDictionary dictionary = new UnisynDictionary(store.host.getLabbcat(), 108, null);
      assertEquals("'i7ur", dictionary.toDisc("* ii; iir uu; r")); // not i + ; / i + ir / u + u
      // Multi-letter symbols are converted whole and the spaces between them are dropped.
      assertEquals("T3D", dictionary.toDisc("th @@r dh"));
      // a SAMPA lexicon's map leaves out what is the same in DISC
      store.sql("INSERT INTO unisyn_lexicon (name) VALUES ('sampa')",
                "CREATE TABLE unisyn_lexicon_2 (word VARCHAR(50), pron_orig VARCHAR(100))",
                "INSERT INTO unisyn_lexicon_2 VALUES ('cat', 'k{t')");
      // Installing again builds a map for the new lexicon 2 as well.
      assertNull(store.host.install().getLastException());
      store.layer(113, 'W', "D", "LayerId=2\nLexiconId=2\n");
      dictionary = new UnisynDictionary(store.host.getLabbcat(), 113, null);
      assertEquals("k{t", dictionary.toDisc("k{t"));
      // Symbols not in the map pass through unchanged, and spaces are still removed, so "fil@ n"
      // becomes "fil@n".
      assertEquals("fil@n", dictionary.toDisc("fil@ n"));
   }
}
