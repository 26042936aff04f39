/*
 * Tests the JavaScript layer manager against a throwaway store that HostStore builds before each
 * test and drops after it, so no test sees another's tags. Each test rewrites layer 109's settings
 * through settings(), runs the host or one generator entry point, and then reads back the word
 * labels, a column, or the generator's last exception.
 */
package nz.ac.zenrazo.ling.javascript;

import static org.junit.Assert.*;

import java.util.Arrays;

import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The JavaScript layer manager, run as the store's host runs it. */
public class JavascriptTest
{
   /**
    * Script-mode body. For each orthography word, it tags layer 109 with the character count of
    * the word's label and links the tag to that word, then reports how many words it saw. For
    * example, "Running" gives 7 and "kia" gives 3.
    */
   static final String SCRIPT = "var words = transcript.all(\"orthography\");"
      + " for (var i = 0; i < words.length; i++) {"
      + "   transcript.createAnnotation(words[i].getStart(), words[i].getEnd(), thisLayer.getId(), \"\" + words[i].getLabel().length, words[i]);"
      + " }"
      + " annotator.setStatus(\"counted \" + words.length);";
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_javascript", new JavascriptManager());
      // Label mode is the default: each orthography label is passed through toUpperCase(), so
      // "ponies" is tagged "PONIES".
      store.layer(109, 'W', "T", "mode=label\nlabelLayer=orthography\nlabelScript=toUpperCase()\n");
   }

   @After public void dropStore() throws Exception { store.drop(); }

   LayerDataGenerator generator() { return store.host.getManager().getLayerDataGenerator(store.host.getLabbcat()); }

   void settings(String sSettings) throws Exception
   {
      // Backslashes are doubled so that MySQL's string escaping stores them as written. Newlines
      // go in as they are and separate the settings lines.
      store.sql("UPDATE layer SET extra = '" + sSettings.replace("\\", "\\\\") + "' WHERE layer_id = 109");
   }

   @Test public void installRewritesLayerIdsToNames() throws Exception
   {
      // The settings name layers by id. Install must rewrite 2 to orthography and 0 to word, both
      // in labelLayer and inside the comma-separated updateLayers list.
      settings("mode=label\nlabelLayer=2\nupdateLayers=2,0,word\nlabelScript=toUpperCase()");
      assertNull(store.host.install().getLastException());
      String sSettings = store.db.column("SELECT extra FROM layer WHERE layer_id = 109");
      assertTrue(sSettings, sSettings.contains("labelLayer=orthography\n"));
      assertTrue(sSettings, sSettings.contains("updateLayers=orthography,word,word\n"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
   }

   @Test public void labelModeAndItsEntryPoints() throws Exception
   {
      store.host.generate(109);
      // wordLabels gives one "word: tag" string per word, in transcript order.
      assertEquals(Arrays.asList("Running: RUNNING", "ponies: PONIES", "co-op's: CO-OP'S", "thrush: THRUSH", "kia: KIA"),
                   store.host.wordLabels(109));
      // Clearing the layer first shows that each entry point tags only its own scope: word id 2,
      // then every word spelt "kia", then transcript 1.
      store.sql("DELETE FROM annotation_layer_109");
      generator().generateWord(109, null, 2L);
      assertEquals("ponies: PONIES", store.host.wordLabels(109).get(1));
      generator().generateWord(109, null, "kia");
      assertEquals("kia: KIA", store.host.wordLabels(109).get(4));
      generator().generateTranscript(109, null, 1);
      assertEquals("Running: RUNNING", store.host.wordLabels(109).get(0));
      // the language filter
      settings("mode=label\nlabelLayer=orthography\nlabelScript=toUpperCase()\nLanguage=mi");
      store.sql("DELETE FROM annotation_layer_109");
      store.host.generate(109);
      // With Language=mi, only kia, the one word whose language is mi, gets a tag. The other words
      // are listed with empty tags.
      assertEquals(Arrays.asList("Running:", "ponies:", "co-op's:", "thrush:", "kia: KIA"), store.host.wordLabels(109));
   }

   @Test public void scriptModeSavesChangesForEveryTranscript() throws Exception
   {
      // an unknown layer among the layers to update is skipped
      settings("script=" + SCRIPT + "\nupdateLayers=nonexistent");
      // The unknown layer must not stop the run, so no exception is recorded.
      LayerDataGenerator generator = store.host.generate(109);
      assertNull(generator.getLastException());
      assertEquals(Arrays.asList("Running: 7", "ponies: 6", "co-op's: 7", "thrush: 6", "kia: 3"), store.host.wordLabels(109));
      // what the script gives annotator.setStatus
      java.util.Vector<String> vStatuses = new java.util.Vector<String>();
      // An anonymous subclass catches every status the script sets. The script runs once per
      // transcript, giving "counted 4" for the four words of one transcript and "counted 1" for
      // the single word of the other.
      new JavascriptDataGenerator(store.host.getLabbcat())
      {
         public void setStatus(String sStatus) { vStatuses.add(sStatus); }
      }.generateLayer(109, null);
      assertTrue(vStatuses.contains("counted 4") && vStatuses.contains("counted 1"));
      // DISTINCT yields a single value only if every saved tag carries label_status 50.
      assertEquals("50", store.db.column("SELECT DISTINCT label_status FROM annotation_layer_109"));
   }

   @Test public void scriptErrorIsTheLastException() throws Exception
   {
      // Calling a method that the transcript object lacks makes the script throw at run time.
      settings("script=transcript.noSuchMethod();");
      LayerDataGenerator generator = store.host.generate(109);
      assertTrue(generator.getLastException() instanceof javax.script.ScriptException);
      // The failed script leaves no tag behind, and column() returns "" for an empty result.
      assertEquals("", store.db.column("SELECT label FROM annotation_layer_109"));
   }
}
