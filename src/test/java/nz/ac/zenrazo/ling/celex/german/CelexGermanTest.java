/*
 * The @Before method sets the corpus to German, writes three small CELEX German files, installs
 * them into the database test_celex_de_data, and checks that install recorded no exception; @After
 * drops that database, the folder and the store. The tests check the upgrade run, generation that
 * spreads '|'-separated variants into the label, segments and the pronounce override on a second
 * layer, and the word, label and transcript entry points.
 */
package nz.ac.zenrazo.ling.celex.german;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The CELEX German layer manager, on a small CELEX folder and a CELEX database of its own. */
public class CelexGermanTest
{
   /**
    * There is no ORDER BY because each German word form has one phonology row, with any variants
    * held in a single field separated by '|'.
    */
   static final String SQL = "SELECT p.PhonStrsDISC FROM cxde_wordform w"
      + " INNER JOIN cxde_wordformphonology p ON p.IdNum = w.IdNum WHERE w.Word = ?";
   HostStore store;
   File celex;
   String sCelexUrl = System.getProperty("db.url") + "test_celex_de_data";

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_celex_de", new CelexGermanManager());
      // Words are only annotated for a German corpus, so the Maori transcript's words stay
      // unlabelled.
      store.sql("UPDATE corpus SET corpus_language = 'de' WHERE corpus_name = 'english'");
      celex = Files.createTempDirectory("celex").toFile();
      Files.write(new File(celex, "wordform.cd").toPath(), "1\\running\\5\\1\n2\\ponies\\3\\2\n".getBytes());
      // The "ponies" field holds two variants joined by '|'.
      Files.write(new File(celex, "wordformphonology.cd").toPath(), "1\\running\\'rU-nIN\\\\\n2\\ponies\\'po:-nis|'po:-niz\\\\\n".getBytes());
      Files.write(new File(celex, "wordformmorphology.cd").toPath(), "1\\running\\Sin1\n".getBytes());
      assertNull(store.host.install("CelexGermanFolder=" + celex.getPath(), "CelexDbConnectString=" + sCelexUrl,
                                    "CelexDbDriver=com.mysql.jdbc.Driver").getLastException());
   }

   @After public void dropStore() throws Exception
   {
      store.sql("DROP DATABASE IF EXISTS test_celex_de_data");
      nzilbb.util.IO.RecursivelyDelete(celex);
      store.drop();
   }

   LayerDataGenerator generator() { return store.host.getManager().getLayerDataGenerator(store.host.getLabbcat()); }

   @Test public void installCreatesUploadsAndUpgrades() throws Exception
   {
      assertEquals("running|ponies", store.db.column("SELECT Word FROM test_celex_de_data.cxde_wordform ORDER BY IdNum"));
      // Install with no arguments upgrades the installed data instead of reading a folder.
      assertNull(store.host.install().getLastException()); // no folder: upgrade
      assertEquals("1", store.db.column("SELECT FlectTypeDescription FROM test_celex_de_data.cxde_wordformmorphology"));
      assertEquals(sCelexUrl, store.host.getLabbcat().getLayerManagerParameter("CELEX-DE", "DbConnectString"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
   }

   @Test public void generateSplitsVariantsAndMakesSegments() throws Exception
   {
      store.layer(140, 'W', "T", "LayerId=2\nSql=" + SQL + "\n");
      store.host.generate(140);
      // the Maori transcript's word is not German
      assertEquals(Arrays.asList("Running: 'rU-nIN", "ponies: 'po:-nis 'po:-niz", "co-op's:", "thrush:", "kia:"),
                   store.host.wordLabels(140));
      // The dictionary returns the raw field as a single entry, with its '|' intact.
      assertEquals(Arrays.asList("'po:-nis|'po:-niz"),
                   store.host.getManager().getLayerDictionary(store.host.getLabbcat(), 140, null).lookupAllEntries("ponies"));
      // Layer 141 removes syllable hyphens in SQL, writes segments, and lets pronounce annotations
      // win.
      store.layer(141, 'W', "D", "LayerId=2\nSql=" + SQL.replace("p.PhonStrsDISC", "REPLACE(p.PhonStrsDISC, '-', '')")
                  + "\nGenerateSegments=true\nPronounceOverridesCelex=true\n");
      // A pronounce annotation "pOnis" on word 2 replaces that word's CELEX pronunciation on layer
      // 141.
      store.sql("INSERT INTO annotation_layer_23 (ag_id, label, start_anchor_id, end_anchor_id, word_annotation_id) VALUES (1, 'pOnis', 2, 3, 2)");
      store.host.generate(141);
      assertEquals(Arrays.asList("Running: 'rUnIN", "ponies: pOnis"), store.host.wordLabels(141).subList(0, 2));
      // "'rUnIN" gives one segment per DISC symbol, with the stress mark first.
      assertEquals("'|r|U|n|I|N", store.db.column("SELECT label FROM annotation_layer_1 WHERE word_annotation_id = 1 ORDER BY ordinal_in_word"));
   }

   @Test public void otherEntryPoints() throws Exception
   {
      store.layer(140, 'W', "T", "LayerId=2\nSql=" + SQL + "\n");
      generator().generateWord(140, null, 2L);
      assertEquals("ponies: 'po:-nis 'po:-niz", store.host.wordLabels(140).get(1));
      generator().generateWord(140, null, "running");
      assertEquals("Running: 'rU-nIN", store.host.wordLabels(140).get(0));
      // The layer is emptied first, so the label checked next must come from transcript
      // generation.
      store.sql("DELETE FROM annotation_layer_140");
      generator().generateTranscript(140, null, 1);
      assertEquals("Running: 'rU-nIN", store.host.wordLabels(140).get(0));
   }
}
