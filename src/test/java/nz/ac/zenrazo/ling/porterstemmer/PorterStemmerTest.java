/*
 * Tests the Porter stemmer layer manager on layer 100: installation, full generation, the narrower
 * word, transcript and utterance entry points, and the language filter. Each result is checked
 * through wordLabels. Words outside English get no tag; kia is untagged in every run over its
 * transcript.
 */
package nz.ac.zenrazo.ling.porterstemmer;

import static org.junit.Assert.*;

import java.util.Arrays;

import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Porter stemmer layer manager, run as the store's host runs it. */
public class PorterStemmerTest
{
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_porter", new PorterStemmerLayerManager()).layer(100, 'W', "T", "2");
   }

   @After public void dropStore() throws Exception { store.drop(); }

   LayerDataGenerator generator() { return store.host.getManager().getLayerDataGenerator(store.host.getLabbcat()); }

   @Test public void installGenerateAndUninstall() throws Exception
   {
      LayerManagerInstaller installer = store.host.install();
      assertNull(installer.getLastException());
      assertEquals("1", store.db.column("SELECT installed FROM layer_manager WHERE layer_manager_id = 'PorterStemmer'"));
      store.host.generate(100);
      // Running generation twice checks that tags are not duplicated.
      store.host.generate(100); // a second run adds no second tag
      // Stemming is not just truncation: co-op's and thrush are tagged with their own unchanged
      // form.
      assertEquals(Arrays.asList("Running: run", "ponies: poni", "co-op's: co-op's", "thrush: thrush", "kia:"),
                   store.host.wordLabels(100));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
   }

   @Test public void languageSpansCoverOnlyTheirWords() throws Exception
   {
      // Running and ponies fall inside the mi span, and co-op's and thrush inside the en span.
      // Only the en words get stems.
      store.sql("INSERT INTO annotation_layer_20 (ag_id, label, start_anchor_id, end_anchor_id) VALUES (1, 'mi', 1, 3), (1, 'en', 3, 5)");
      store.host.generate(100);
      assertEquals(Arrays.asList("Running:", "ponies:", "co-op's: co-op's", "thrush: thrush", "kia:"),
                   store.host.wordLabels(100));
   }

   @Test public void otherEntryPointsStemTheirScope() throws Exception
   {
      // Word id 2 tags ponies alone, leaving Running untagged.
      generator().generateWord(100, null, 2L);
      assertEquals("ponies: poni", store.host.wordLabels(100).get(1));
      assertEquals("Running:", store.host.wordLabels(100).get(0));
      // A word given by label tags every word with that spelling.
      generator().generateWord(100, null, "thrush");
      assertEquals("thrush: thrush", store.host.wordLabels(100).get(3));
      generator().generateTranscript(100, null, 1);
      assertEquals("Running: run", store.host.wordLabels(100).get(0));
      // Utterance 7 spans anchors 2 to 4, which covers ponies and co-op's only.
      store.sql("DELETE FROM annotation_layer_100",
                "INSERT INTO annotation_layer_12 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id)"
                + " VALUES (7, 1, 'u', 2, 4, 1)");
      generator().generateUtterances(100, null, HostStore.utterances("em_12_7"));
      assertEquals(Arrays.asList("Running:", "ponies: poni", "co-op's: co-op's", "thrush:", "kia:"),
                   store.host.wordLabels(100));
   }
}
