/*
 * Tests the framework rules that layer managers share: where settings come from, how a word's
 * language is resolved, what a failed install records, how named dictionaries are found, and how
 * the command-line host runs a generator. The store is registered with FailingManager, whose
 * install always throws and which answers one dictionary name. The Porter stemmer generator serves
 * only as a concrete LayerDataGenerator for the inherited helpers.
 */
package nz.ac.zenrazo.ling.layermanager;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.example.LayerManagerHost;
import nz.ac.zenrazo.ling.porterstemmer.PorterStemmerLayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the layer-manager framework that the modules rest on. */
public class FrameworkTest
{
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_framework", new FailingManager());
   }

   @After public void dropStore() throws Exception { store.drop(); }

   LayerDataGenerator generator() { return new PorterStemmerLayerManager().getLayerDataGenerator(store.host.getLabbcat()); }

   @Test public void settingsComeFromTheLayerOrItsAuxiliaryManager() throws Exception
   {
      // Layer 100 has its own settings and also an auxiliary manager row, number 3, that carries
      // different settings.
      store.layer(100, 'W', "T", "LayerId=2\nLanguage=en.*\n")
         .sql("INSERT INTO layer_auxiliary_manager (layer_id, auxiliary, layer_manager_id, extra) VALUES (100, 3, 'x', 'LayerId=0')");
      // A null auxiliary reads the layer's settings, while auxiliary 3 reads its own row, so
      // LayerId is 0 there rather than 2.
      assertEquals("en.*", generator().loadSettings(100, null).getProperty("Language"));
      assertEquals("0", generator().loadSettings(100, 3).getProperty("LayerId"));
      try
      {
         // A missing auxiliary row and empty layer settings both count as not configured, and
         // raise LayerNotConfiguredException instead of returning empty properties.
         generator().loadSettings(100, 4);
         fail("no settings");
      }
      catch (LayerNotConfiguredException exception) {}
      store.sql("UPDATE layer SET extra = '' WHERE layer_id = 100");
      try
      {
         generator().loadSettings(100, null);
         fail("empty settings");
      }
      catch (LayerNotConfiguredException exception) {}
   }

   @Test public void wordLanguageIsLayer20ThenTranscriptThenCorpus() throws Exception
   {
      // With no transcript language and no language span, word 2 falls back to the corpus
      // language. An unknown word id gives "".
      assertEquals("en-NZ", generator().getWordLanguage(2));
      assertEquals("", generator().getWordLanguage(99));
      // A transcript language overrides the corpus language for every word of that transcript.
      store.sql("INSERT INTO annotation_transcript (ag_id, layer, label) VALUES (1, 'language', 'en-US')");
      assertEquals("en-US", generator().getWordLanguage(2));
      // a language annotation covering the second and third words only
      store.sql("INSERT INTO annotation_layer_20 (ag_id, label, start_anchor_id, end_anchor_id) VALUES (1, 'mi', 2, 4)");
      assertEquals("en-US", generator().getWordLanguage(1));
      // Word n runs from anchor n to anchor n+1. Word 4 starts exactly where the span ends, so it
      // falls outside the span and keeps the transcript language.
      assertEquals("mi", generator().getWordLanguage(2));
      assertEquals("mi", generator().getWordLanguage(3));
      assertEquals("en-US", generator().getWordLanguage(4));
   }

   @Test public void failedInstallIsRecorded() throws Exception
   {
      // install() reports the failure through the installer instead of throwing: the exception's
      // message, a status prefixed "Install failed: ", and an installed flag left at 0.
      LayerManagerInstaller installer = store.host.install();
      assertEquals("cannot install", installer.getLastException().getMessage());
      assertEquals("Install failed: cannot install", installer.getStatus());
      assertEquals("0", store.db.column("SELECT installed FROM layer_manager WHERE layer_manager_id = 'failing'"));
   }

   @Test public void namedDictionaryIsFoundThroughTheRegisteredManager() throws Exception
   {
      // This second Labbcat shares only the database with store.host, so it has to locate the
      // manager by the id "failing" recorded in the store.
      Labbcat another = new Labbcat("com.mysql.jdbc.Driver", store.db.url, store.db.user, store.db.password);
      assertEquals("entry for word", another.getNamedDictionary("failing", "words").lookup("word"));
      assertNull(another.getNamedDictionary("unknown", "words"));
   }

   @Test public void hostRunsTheStoresCallsOfAGenerator() throws Exception
   {
      // Layer 100 runs PorterStemmer with settings "2". Utterance 1 spans anchors 1 to 3, which
      // covers the first two words only.
      store.sql("INSERT INTO layer (layer_id, short_description, type, scope, layer_manager_id, extra) VALUES (100, 'stem', 'T', 'W', 'PorterStemmer', '2')",
                "INSERT INTO annotation_layer_12 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id) VALUES (1, 1, '1', 1, 3, 1)");
      // main reads db.url and prints to System.out, so both are swapped in, and then restored in
      // the finally block even if main throws.
      String sServer = System.getProperty("db.url");
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setProperty("db.url", store.db.url);
      System.setOut(new PrintStream(printed, true));
      try
      {
         LayerManagerHost.main(new String[] { PorterStemmerLayerManager.class.getName(), "utterances", "100", "em_12_1" });
      }
      finally
      {
         System.setOut(out);
         System.setProperty("db.url", sServer);
      }
      // Only the tail of the output is checked. Running and ponies, the two words inside the
      // utterance, are stemmed, and the rest stay untagged.
      assertTrue(printed.toString(), printed.toString().endsWith("\nRunning: run\nponies: poni\nco-op's:\nthrush:\nkia:\n"));
   }

   /** A manager whose install fails, and which has one named dictionary. */
   public static class FailingManager extends LayerManager
   {
      /**
       * The id "failing" is what the other tests look up in layer_manager and pass to
       * getNamedDictionary.
       */
      public FailingManager() { setId("failing"); setVersion("1"); }
      public LayerManagerInstaller getInstaller(Labbcat labbcat)
      {
         return new LayerManagerInstaller(labbcat, "failing", true)
         {
            // Throwing here is what makes the installer record "cannot install" as its last
            // exception and status.
            protected void install() throws Exception { throw new Exception("cannot install"); }
            public void uninstall() {}
         };
      }
      public LayerDictionary getNamedDictionary(Labbcat labbcat, String sName)
      {
         // Only the name "words" yields a dictionary; any other name gives null.
         return !sName.equals("words") ? null : new LayerDictionary(labbcat)
         {
            // Each lookup returns exactly one entry, "entry for " plus the word. The remaining
            // members are fixed answers for a read-only dictionary with no editable words.
            public Vector<String> lookupAllEntries(String sWord) { return new Vector<String>(Set.of("entry for " + sWord)); }
            public boolean isReadOnly() { return true; }
            public int countEditableWords() { return 0; }
            public String add(String w, String e) { return null; }
            public String remove(String w) { return null; }
            public String remove(String w, String e) { return null; }
            public Hashtable<String,Vector<String>> listEditableWords(int s, int l) { return null; }
            public Vector<String> lookupEditableWord(String w) { return null; }
            public String suggest(String w) { return null; }
         };
      }
   }
}
