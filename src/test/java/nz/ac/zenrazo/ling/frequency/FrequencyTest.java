/*
 * Checks a layer manager that counts word frequencies from layer 2 into a Frequency_layer table
 * per scope (database, corpus, speaker, series or transcript). It can also label tokens, record
 * word pairs and compute keyness tables. Setup adds a second ponies in the Maori transcript and a
 * running by bob, who is not a main speaker, so that each scope gives distinct counts. Tests
 * rewrite layer 103's settings, regenerate it and read the counts back, or drive single entry
 * points and the configuration applet.
 */
package nz.ac.zenrazo.ling.frequency;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Properties;

import nz.ac.zenrazo.ling.example.AppletHost;
import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.flatfiledictionary.FlatFileDictionaryManager;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The frequency layer manager, run as the store's host runs it. */
public class FrequencyTest
{
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_frequency", new FrequencyLayerManager());
      // another 'ponies' in the Maori transcript, and a 'running' by bob, who is not a main speaker
      store.sql("INSERT INTO anchor (anchor_id, ag_id, `offset`) VALUES (8, 2, 1.2), (9, 1, 2.5)",
                "INSERT INTO speaker (speaker_number, name) VALUES (3, 'bob')",
                "INSERT INTO transcript_speaker (ag_id, speaker_number, name, main_speaker) VALUES (1, 3, 'bob', 0)",
                "INSERT INTO annotation_layer_11 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id) VALUES (3, 1, '3', 5, 9, 3)",
                "INSERT INTO annotation_layer_0 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id)"
                + " VALUES (6, 2, 'ponies', 7, 8, 2, 2, 6, 6), (7, 1, 'running', 5, 9, 3, 1, 7, 7)",
                "INSERT INTO annotation_layer_2 (ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id)"
                + " SELECT ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id"
                + " FROM annotation_layer_0 WHERE annotation_id > 5");
      // AnnotateTokens labels each token with its count.
      store.layer(103, 'W', "T", "LayerId=2\nScope=Database\nAnnotateTokens=true\n");
      // install registers layer 103, which is already there
      assertNull(store.host.install().getLastException());
   }

   @After public void dropStore() throws Exception { store.drop(); }

   LayerDataGenerator generator() { return store.host.getManager().getLayerDataGenerator(store.host.getLabbcat()); }

   String counts() throws Exception
   {
      // Database scope stores an empty scope, hence rows such as ':kia=1'.
      return store.db.column("SELECT CONCAT(scope, ':', word, '=', frequency) FROM Frequency_layer_103 ORDER BY scope, word");
   }

   String generate(String sSettings) throws Exception
   {
      // Settings always begin with LayerId=2.
      store.sql("UPDATE layer SET extra = 'LayerId=2\n" + sSettings + "' WHERE layer_id = 103");
      store.host.generate(103);
      return counts();
   }

   @Test public void installCountsEachScopeAndUninstall() throws Exception
   {
      // running counts 2, ann's and bob's.
      assertEquals(":co-op's=1|:kia=1|:ponies=2|:running=2|:thrush=1", generate("Scope=Database\nAnnotateTokens=true"));
      assertEquals("Running: 2", store.host.wordLabels(103).get(0));
      assertEquals("english:co-op's=1|english:ponies=1|english:running=2|english:thrush=1|maori:kia=1|maori:ponies=1",
                   generate("Scope=Corpus"));
      assertEquals("ann:co-op's=1|ann:ponies=1|ann:running=1|ann:thrush=1|bob:running=1|mere:kia=1|mere:ponies=1",
                   generate("Scope=Speaker"));
      assertEquals("interviews:co-op's=1|interviews:kia=1|interviews:ponies=2|interviews:running=2|interviews:thrush=1",
                   generate("Scope=Series"));
      assertEquals("a.trs:co-op's=1|a.trs:ponies=1|a.trs:running=2|a.trs:thrush=1|b.trs:kia=1|b.trs:ponies=1",
                   generate("Scope=Transcript"));
      // Transcript scope yields one dictionary per transcript, and b.trs holds one ponies.
      assertEquals("[layer103:a.trs, layer103:b.trs]", store.host.getManager().getDictionaryNames(store.host.getLabbcat()).toString());
      assertEquals("1", store.host.getLabbcat().getNamedDictionary("Frequency", "layer103:b.trs").lookup("ponies"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
      assertEquals("", store.db.column("SHOW TABLES LIKE 'Frequency%'"));
   }

   @Test public void mainSpeakerOnlyAndExcludedTranscriptTypes() throws Exception
   {
      // MainSpeakerOnly drops bob's running, so it counts 1.
      assertEquals(":co-op's=1|:kia=1|:ponies=2|:running=1|:thrush=1", generate("Scope=Database\nMainSpeakerOnly=true"));
      store.sql("UPDATE transcript SET type_id = 4 WHERE ag_id = 2");
      // Transcript 2, now type 4, drops out along with its kia and ponies.
      assertEquals(":co-op's=1|:ponies=1|:running=2|:thrush=1", generate("Scope=Database\nExcludedTranscriptTypes=4"));
   }

   @Test public void wordPairsAndKeyness() throws Exception
   {
      // Pairs are kept per speaker, and rows with an empty word are left out of the check.
      generate("Scope=Speaker\nWordPairs=true\nWordPairScope=0");
      assertEquals("ann:co-op's>thrush|ann:ponies>co-op's|ann:running>ponies|mere:kia>ponies", store.db.column(
                      "SELECT CONCAT(scope, ':', word1, '>', word2) FROM Frequency_layer_pair_103"
                      + " WHERE word1 <> '' AND word2 <> '' ORDER BY scope, word1"));
      // a transcript or a word again: its old pairs, under the speaker's name, go first
      generator().generateTranscript(103, null, 2);
      generator().generateWord(103, null, 2L);
      // Regenerating a transcript and then a word removes their old pairs first, so the count
      // stays 4.
      assertEquals("4", store.db.column("SELECT COUNT(*) FROM Frequency_layer_pair_103 WHERE word1 <> '' AND word2 <> ''"));
      // keyness by speaker and by transcript labels the tokens
      String sKeyness = "SELECT keyness FROM Frequency_layer_keyness_103 WHERE word = 'ponies' AND scope = ";
      generate("Scope=Speaker\nSummary=LL\nAnnotateTokens=true");
      // With AnnotateTokens, each token's label is its word's keyness within its own scope.
      assertEquals(store.db.column(sKeyness + "'ann'"), store.db.column("SELECT label FROM annotation_layer_103 WHERE word_annotation_id = 2"));
      generate("Scope=Transcript\nSummary=LL\nAnnotateTokens=true");
      assertEquals(store.db.column(sKeyness + "'b.trs'"), store.db.column("SELECT label FROM annotation_layer_103 WHERE word_annotation_id = 6"));
      generate("Scope=Corpus\nSummary=LL");
      // ponies: 1 of 5 English tokens, 1 of 2 Maori tokens
      assertEquals("1 1 4 1 7", store.db.column(
                      "SELECT CONCAT_WS(' ', a, b, c, d, N) FROM Frequency_layer_keyness_103 WHERE scope = 'english' AND word = 'ponies'"));
      // 0.5992 is 2·Σ O·ln(O/E) over the four cells, with expected counts 1.4286, 0.5714, 3.5714
      // and 1.4286 from the margins. The value is negative, and ponies is rarer in English (1 in
      // 5) than in Maori (1 in 2).
      assertEquals(-0.5992, Double.parseDouble(store.db.column(
                      "SELECT keyness FROM Frequency_layer_keyness_103 WHERE scope = 'english' AND word = 'ponies'")), 0.0001);
   }

   @Test public void ngramsOfATranscriptAreNotDuplicatedElsewhereInTheirScope() throws Exception
   {
      // "ponies co-op's" in both transcripts of the series
      store.sql("INSERT INTO anchor (anchor_id, ag_id, `offset`) VALUES (10, 2, 1.8)",
                "INSERT INTO annotation_layer_2 (ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, parent_id)"
                + " VALUES (2, 'co-op''s', 8, 10, 2, 3, 8, 8)")
         .layer(104, 'M', "T", "LayerId=2\nScope=Series\nWordPairs=true\nWordPairScope=0\nAnnotateTokens=true\n");
      // Layer 104 counts ponies co-op's pairs across the series, with both transcripts holding
      // that pair.
      store.host.generate(104);
      generator().generateTranscript(104, null, 1);
      // Transcript 2 still has exactly two annotations after transcript 1 is regenerated.
      assertEquals("2", store.db.column("SELECT COUNT(*) FROM annotation_layer_104 WHERE ag_id = 2"));
   }

   @Test public void keynessAgainstAReferenceCorpus() throws Exception
   {
      // The reference corpus comes from a second manager, registered and installed here, whose
      // lexicon table the test then fills.
      FlatFileDictionaryManager flatFile = new FlatFileDictionaryManager();
      store.host.getLabbcat().registerLayerManager(flatFile);
      flatFile.getInstaller(store.host.getLabbcat()).run();
      store.sql("INSERT INTO FlatFileDictionary_lexicon (name) VALUES ('ref')",
                "CREATE TABLE FlatFileDictionary_lexicon_1 (serial INT AUTO_INCREMENT PRIMARY KEY,"
                + " supplemental TINYINT NOT NULL DEFAULT 0, word VARCHAR(50), count VARCHAR(50))",
                "INSERT INTO FlatFileDictionary_lexicon_1 (word, count) VALUES ('ponies', '10'), ('kia', '5')");
      // ReferenceCorpus names that manager and one of its dictionary names, joined by '|'.
      generate("Scope=Database\nSummary=LL\nReferenceCorpus=FlatFileDictionary|ref: word \u2192 count");
      // a = 2 ponies in the store and b = 10 in the reference; c = 5 other store tokens out of 7;
      // d = 5 (kia); N = 7 + 15 = 22.
      assertEquals("2 10 5 5 22", store.db.column(
                      "SELECT CONCAT_WS(' ', a, b, c, d, N) FROM Frequency_layer_keyness_103 WHERE word = 'ponies'"));
   }

   @Test public void otherEntryPointsCountTheirScope() throws Exception
   {
      store.host.generate(103);
      // Emptying the counts and labels lets each entry point's additions show on their own.
      store.sql("DELETE FROM Frequency_layer_103", "DELETE FROM annotation_layer_103");
      // A word string counts that word across the whole Database scope, giving 2.
      generator().generateWord(103, null, "ponies");
      assertEquals(":ponies=2", counts());
      generator().generateTranscript(103, null, 2);
      // Transcript 2 adds kia, while ponies stays at 2 rather than being counted again.
      assertEquals(":kia=1|:ponies=2", counts());
      // Word annotation 3 is co-op's.
      generator().generateWord(103, null, 3L);
      assertEquals(":co-op's=1|:kia=1|:ponies=2", counts());
   }

   @Test public void configurationAppletWritesWhatTheGeneratorReads() throws Exception
   {
      store.sql("INSERT INTO transcript_type VALUES (4, 'interview')");
      Properties parameters = generator().configurationAppletParameters(103, null);
      FrequencyLayerConfigurationApplet applet = new FrequencyLayerConfigurationApplet();
      // There is one slot more than the parameters, for the configuration.
      String[] args = new String[parameters.size() + 1];
      int i = 0;
      for (String sName : parameters.stringPropertyNames()) args[i++] = sName + "=" + parameters.getProperty(sName);
      // Newlines in the configuration are passed as '-newline-'.
      args[i] = "configuration=" + generator().getConfigurationString(103, null).replace("\n", "-newline-");
      new AppletHost(applet, args);
      applet.init();
      assertEquals("four cells a row", 32, applet.cboScope.getParent().getComponentCount());
      applet.cboScope.setSelectedItem("Corpus");
      // Index 2 picks the Maori corpus, as CorpusId shows.
      applet.cboCorpus.setSelectedIndex(2);
      // Index 0 is type 4, the only transcript type inserted above.
      applet.lstExcludeTypes.setSelectedIndex(0);
      Properties configuration = new Properties();
      configuration.load(new StringReader(applet.getLayerConfiguration()));
      assertEquals("2", configuration.getProperty("LayerId"));
      assertEquals("Corpus", configuration.getProperty("Scope"));
      assertEquals("2", configuration.getProperty("CorpusId")); // maori
      assertEquals("4", configuration.getProperty("ExcludedTranscriptTypes"));
      // AnnotateTokens comes through from the existing settings, untouched in the applet.
      assertEquals("true", configuration.getProperty("AnnotateTokens"));
   }
}
