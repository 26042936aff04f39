/*
 * Creates a store per test with word layer 104, which maps characters of the layer 2 labels in
 * order, and drops the store after each test. The tests check install and uninstall, Copy versus
 * Ignore for unmapped characters, single-word and label entry points, mapping a segment layer,
 * language filtering, and a round trip in which the configuration applet's output drives the
 * generator.
 */
package nz.ac.zenrazo.ling.charactermapper;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;

import nz.ac.zenrazo.ling.example.AppletHost;
import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The character mapper layer manager, run as the store's host runs it. */
public class CharacterMapperTest
{
   /**
    * Mappings are tried in index order, so "th" at index 0 is matched before the single "t" at
    * index 2.
    */
   static final String MAPPINGS = "LayerId=2\nMapping0=th\nRepresentation0=T\nMapping1=sh\nRepresentation1=S\n"
      + "Mapping2=t\nRepresentation2=7\n";
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_charactermapper", new CharacterMapperManager());
      // Copy passes characters that no mapping covers through unchanged.
      store.layer(104, 'W', "T", MAPPINGS + "DefaultMapping=Copy\n");
   }

   @After public void dropStore() throws Exception { store.drop(); }

   LayerDataGenerator generator() { return store.host.getManager().getLayerDataGenerator(store.host.getLabbcat()); }

   @Test public void installGenerateAndUninstall() throws Exception
   {
      assertNull(store.host.install().getLastException());
      store.host.generate(104);
      // the first mapping that matches wins: "th" before "t"
      assertEquals(Arrays.asList("Running: running", "ponies: ponies", "co-op's: co-op's", "thrush: TruS", "kia: kia"),
                   store.host.wordLabels(104));
      store.sql("UPDATE layer SET extra = '" + MAPPINGS + "DefaultMapping=Ignore' WHERE layer_id = 104");
      store.host.generate(104);
      // Ignore drops unmapped characters: "thrush" keeps only T and S, and words with no match end
      // up empty.
      assertEquals(Arrays.asList("Running:", "ponies:", "co-op's:", "thrush: TS", "kia:"), store.host.wordLabels(104));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
   }

   @Test public void otherEntryPointsAndSegments() throws Exception
   {
      // Only word 4 is generated, so the other labels stay empty.
      generator().generateWord(104, null, 4L);
      assertEquals(Arrays.asList("Running:", "ponies:", "co-op's:", "thrush: TruS", "kia:"), store.host.wordLabels(104));
      generator().generateWord(104, null, "kia");
      assertEquals("kia: kia", store.host.wordLabels(104).get(4));
      generator().generateTranscript(104, null, 1);
      assertEquals("co-op's: co-op's", store.host.wordLabels(104).get(2));
      // segments of "thrush", mapped to a segment layer
      store.sql("INSERT INTO annotation_layer_1 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id,"
                + " turn_annotation_id, word_annotation_id, ordinal_in_word) VALUES"
                + " (1, 1, 'th', 4, 4, 1, 4, 1), (2, 1, 'ru', 4, 4, 1, 4, 2), (3, 1, 'sh', 4, 5, 1, 4, 3)");
      // Layer 105 is segment-scoped and reads segment layer 1, with no language line, so every
      // transcript qualifies.
      store.layer(105, 'S', "D", MAPPINGS.replace("LayerId=2", "LayerId=1") + "DefaultMapping=Copy");
      generator().generateLayer(105, null);
      // by label, all of the word's segments are mapped again
      generator().generateWord(105, null, "sh");
      // Each segment is mapped on its own: "th" becomes T, "ru" is copied, and "sh" becomes S,
      // each linked to its source segment through segment_annotation_id.
      assertEquals("T:1:1|ru:2:2|S:3:3", store.db.column(
                      "SELECT CONCAT_WS(':', label, ordinal_in_word, segment_annotation_id) FROM annotation_layer_105 ORDER BY ordinal_in_word"));
   }

   @Test public void languageFilter() throws Exception
   {
      // Language=mi limits generation to the Maori transcript, so only "kia" gets a label.
      store.sql("UPDATE layer SET extra = '" + MAPPINGS + "DefaultMapping=Copy\nLanguage=mi' WHERE layer_id = 104");
      store.host.generate(104);
      assertEquals(Arrays.asList("Running:", "ponies:", "co-op's:", "thrush:", "kia: kia"), store.host.wordLabels(104));
      // as the applet writes English: "en" matches "en-NZ"
      store.sql("UPDATE layer SET extra = '" + MAPPINGS + "DefaultMapping=Copy\nLanguage=en' WHERE layer_id = 104");
      store.host.generate(104);
      assertEquals(Arrays.asList("Running: running", "ponies: ponies", "co-op's: co-op's", "thrush: TruS"), store.host.wordLabels(104).subList(0, 4));
   }

   @Test public void configurationAppletWritesWhatTheGeneratorReads() throws Exception
   {
      Properties parameters = generator().configurationAppletParameters(104, null);
      // These are the source layers offered to the applet.
      assertEquals("0,2,23,1", parameters.getProperty("LayerIds"));
      CharacterMapperConfigurationApplet applet = new CharacterMapperConfigurationApplet();
      // Newlines are encoded as "-newline-" so the configuration fits in one parameter.
      new AppletHost(applet, new String[] {
            "LayerIds=" + parameters.getProperty("LayerIds"), "LayerNames=" + parameters.getProperty("LayerNames"),
            "configuration=" + (MAPPINGS + "DefaultMapping=Copy\nLanguage=mi").replace("\n", "-newline-") });
      applet.init();
      assertEquals("Maori", applet.cboLanguage.getSelectedItem());
      // codes old or new and in any case give the name, and names today's codes
      assertEquals("Hebrew", applet.iso.nameFromCode("iw"));
      assertEquals("English", applet.iso.nameFromCode("EN"));
      assertEquals("yi", applet.iso.codeFromName(applet.iso.nameFromCode("yi")));
      // The new row is appended at index 3 and moved to 0, which shifts "t" to index 3, where it
      // is removed; the mappings become ru→R, th→T, sh→S.
      applet.aMappings.addRow(new Object[] { "ru", "R" });
      applet.aMappings.moveRow(3, 3, 0); // "ru" first
      applet.aMappings.removeRow(3); // "t" goes
      applet.cboDefaultMapping.setSelectedIndex(1);
      // Single quotes are doubled so the configuration stays inside the SQL string literal.
      store.sql("UPDATE layer SET extra = '" + applet.getLayerConfiguration().replace("'", "''") + "' WHERE layer_id = 104");
      store.host.generate(104);
      // Language=mi is kept, so the English words are not mapped, and the new default leaves them
      // empty.
      assertEquals("[ponies:, co-op's:, thrush:, kia:]", store.host.wordLabels(104).subList(1, 5).toString());
      store.sql("UPDATE transcript SET corpus_name = 'maori'");
      store.host.generate(104);
      // With every transcript now in the maori corpus, "thrush" maps th→T, ru→R, sh→S, giving TRS.
      assertEquals("thrush: TRS", store.host.wordLabels(104).get(3));
   }
}
