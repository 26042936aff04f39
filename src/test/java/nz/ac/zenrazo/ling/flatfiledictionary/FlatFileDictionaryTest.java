/*
 * Checks a flat-file dictionary layer manager. Setup installs it, fills lexicon 1 with word→pron
 * rows, and adds layer 101, which tags the words of layer 2 with those prons, apostrophes
 * stripped. Tests cover generation through each entry point, lookups in both directions,
 * supplemental entries and aggregates, and settings that filter or are missing.
 */
package nz.ac.zenrazo.ling.flatfiledictionary;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The flat-file dictionary layer manager, run as the store's host runs it. */
public class FlatFileDictionaryTest
{
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_flatfile", new FlatFileDictionaryManager());
      // Installing creates FlatFileDictionary_lexicon, which the next statements fill.
      assertNull(store.host.install().getLastException());
      // Lexicon 'pron' is the first row, matching LexiconId=1 and table
      // FlatFileDictionary_lexicon_1. Doubled quotes store apostrophes, as in r'VnIN, and ponies
      // gets two entries.
      store.sql("INSERT INTO FlatFileDictionary_lexicon (name) VALUES ('pron')",
                "CREATE TABLE FlatFileDictionary_lexicon_1 (serial INT AUTO_INCREMENT PRIMARY KEY,"
                + " supplemental TINYINT NOT NULL DEFAULT 0, word VARCHAR(50), pron VARCHAR(50))",
                "INSERT INTO FlatFileDictionary_lexicon_1 (word, pron) VALUES"
                + " ('running', 'r''VnIN'), ('ponies', 'p''5niz'), ('ponies', 'p''Qniz'), ('kia', 'kia')");
      // Strip=' removes apostrophes from generated labels; KeyField and ValueField name the
      // lexicon columns.
      store.layer(101, 'W', "D", "LayerId=2\nLexiconId=1\nKeyField=word\nValueField=pron\nStrip='\n");
   }

   @After public void dropStore() throws Exception { store.drop(); }

   LayerDataGenerator generator() { return store.host.getManager().getLayerDataGenerator(store.host.getLabbcat()); }
   LayerDictionary dictionary() { return store.host.getManager().getLayerDictionary(store.host.getLabbcat(), 101, null); }

   @Test public void installGenerateLookupAndUninstall() throws Exception
   {
      store.sql("UPDATE FlatFileDictionary_lexicon_1 SET pron = ' kia ' WHERE word = 'kia'");
      store.host.install(); // again: trims the lexicon's values
      assertEquals("kia", store.db.column("SELECT pron FROM FlatFileDictionary_lexicon_1 WHERE word = 'kia'"));
      store.host.generate(101);
      // Labels are stripped, so p'5niz becomes p5niz; co-op's and thrush have no entry.
      assertEquals(Arrays.asList("Running: rVnIN", "ponies: p5niz pQniz", "co-op's:", "thrush:", "kia: kia"),
                   store.host.wordLabels(101));
      // Lookups return the stored values, apostrophes kept.
      assertEquals(Arrays.asList("p'5niz", "p'Qniz"), dictionary().lookupAllEntries("ponies"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
      assertEquals("", store.db.column("SHOW TABLES LIKE 'FlatFileDictionary%'"));
   }

   @Test public void namedDictionariesAndSupplementalEntries() throws Exception
   {
      // Each lexicon offers two names, forward and reverse, built from its name and columns.
      assertEquals("[pron: word \u2192 pron, pron: pron \u2192 word]",
                   store.host.getManager().getDictionaryNames(store.host.getLabbcat()).toString());
      LayerDictionary reverse = store.host.getLabbcat().getNamedDictionary("FlatFileDictionary", "pron: pron \u2192 word");
      assertEquals("ponies", reverse.lookup("p'Qniz"));
      LayerDictionary dictionary = dictionary();
      // An added entry counts as editable. countAllWords counts distinct words (running, ponies,
      // kia, thrush = 4), while COUNT over values counts rows (4 + 1 = 5).
      dictionary.add("thrush", "Tr^S");
      assertEquals(Arrays.asList("Tr^S"), dictionary.lookupAllEntries("thrush"));
      assertEquals(1, dictionary.countEditableWords());
      assertEquals(4, dictionary.countAllWords());
      assertEquals("5", dictionary.aggregateValues("COUNT"));
      // MAX over words compares text, and thrush sorts last.
      assertEquals("thrush", dictionary.aggregateWords("MAX"));
      dictionary.remove("thrush");
      // After removal, lookupAllEntries gives null rather than an empty list.
      assertNull(dictionary.lookupAllEntries("thrush"));
   }

   @Test public void otherEntryPointsTagTheirScope() throws Exception
   {
      // A Long picks word annotation 2 alone, leaving Running blank.
      generator().generateWord(101, null, 2L);
      assertEquals("ponies: p5niz pQniz", store.host.wordLabels(101).get(1));
      assertEquals("Running:", store.host.wordLabels(101).get(0));
      // Lower-case 'running' still tags 'Running'.
      generator().generateWord(101, null, "running");
      assertEquals("Running: rVnIN", store.host.wordLabels(101).get(0));
      // kia is in transcript 2.
      generator().generateTranscript(101, null, 2);
      assertEquals("kia: kia", store.host.wordLabels(101).get(4));
      store.sql("DELETE FROM annotation_layer_101",
                "INSERT INTO annotation_layer_12 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id)"
                + " VALUES (7, 1, 'u', 2, 4, 1)");
      // The utterance spans anchors 2 to 4, which leaves Running outside it.
      generator().generateUtterances(101, null, HostStore.utterances("em_12_7"));
      assertEquals(Arrays.asList("Running:", "ponies: p5niz pQniz", "co-op's:", "thrush:", "kia:"),
                   store.host.wordLabels(101));
   }

   @Test public void firstOnlyAndLanguageFilter() throws Exception
   {
      // Without Strip the apostrophes stay, FirstOnly keeps p'5niz, and Language=en.* leaves kia
      // untagged.
      store.sql("UPDATE layer SET extra = 'LayerId=2\nLexiconId=1\nKeyField=word\nValueField=pron\nFirstOnly=true\nLanguage=en.*' WHERE layer_id = 101");
      store.host.generate(101);
      assertEquals(Arrays.asList("Running: r'VnIN", "ponies: p'5niz", "co-op's:", "thrush:", "kia:"),
                   store.host.wordLabels(101));
   }

   @Test public void missingLexiconSetting() throws Exception
   {
      // Without LexiconId no dictionary is built, and generateLayer throws NumberFormatException
      // with the labels left blank.
      store.sql("UPDATE layer SET extra = 'LayerId=2\nKeyField=word\nValueField=pron' WHERE layer_id = 101");
      assertNull(dictionary());
      try
      {
         generator().generateLayer(101, null);
         fail("no lexicon");
      }
      catch (NumberFormatException exception) {}
      // List equality compares elements, so a Vector can hold the expected labels.
      assertEquals(new Vector<String>(Arrays.asList("Running:", "ponies:", "co-op's:", "thrush:", "kia:")),
                   store.host.wordLabels(101));
   }
}
