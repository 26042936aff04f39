/*
 * Checks a pronouncing-dictionary layer manager end to end. Each test gets a fresh store, writes a
 * small dictionary to a temporary file and installs it, then adds layer 106, which tags the words
 * of layer 2 with the dictionary's pron_disc field. Tests generate through the host or through
 * single entry points and read the labels back as "word: values". Teardown deletes the file before
 * dropping the store.
 */
package nz.ac.zenrazo.ling.cmu.dict;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The CMU Pronouncing Dictionary layer manager, run as the store's host runs it. */
public class CmuDictTest
{
   HostStore store;
   File dictionary;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_cmudict", new CmuDictManager());
      dictionary = File.createTempFile("cmudict", ".txt");
      // The ';;;' line is a comment, and PONIES(2) gives PONIES a second pronunciation, so the
      // file holds five entries, the count checked after a failed reinstall.
      Files.write(dictionary.toPath(), (";;; a small dictionary\nRUNNING  R AH1 N IH0 NG\nPONIES  P OW1 N IY0 Z\n"
                                        + "PONIES(2)  P AA1 N IY0 Z\nTHRUSH  TH R AH1 SH\nKIA  K IY1 AH0\n").getBytes());
      // A null last exception means the install read the file; every test relies on its table
      // being filled.
      assertNull(store.host.install("File=" + dictionary.getPath()).getLastException());
      // a hesitation
      store.sql("UPDATE annotation_layer_2 SET label = 'm~' WHERE word_annotation_id = 3");
      store.layer(106, 'W', "D", "LayerId=2\nField=pron_disc\n");
   }

   @After public void dropStore() throws Exception
   {
      dictionary.delete();
      store.drop();
   }

   LayerDataGenerator generator() { return store.host.getManager().getLayerDataGenerator(store.host.getLabbcat()); }

   @Test public void installGenerateLookupAndUninstall() throws Exception
   {
      store.host.generate(106);
      // Labels keep the word's case, and ponies gets both pronunciations. The 'm~' hesitation on
      // word 3 gives 'm@' though the file has no such entry. kia stays empty here but is tagged
      // once Language is set empty, as in firstOnlyAndLanguage.
      assertEquals(Arrays.asList("Running: rVnIN", "ponies: p5niz p#niz", "co-op's: m@", "thrush: TrVS", "kia:"),
                   store.host.wordLabels(106));
      // Lookup ignores case: 'Ponies' finds both PONIES entries.
      assertEquals(Arrays.asList("p5niz", "p#niz"),
                   store.host.getManager().getLayerDictionary(store.host.getLabbcat(), 106, null).lookupAllEntries("Ponies"));
      // A failing install must leave the table already installed, as the next count shows.
      assertNotNull("mistyped file", store.host.install("File=" + dictionary.getPath() + "x").getLastException());
      assertEquals("the installed dictionary stays", "5", store.db.column("SELECT COUNT(*) FROM cmudict"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
      // Uninstall drops the table, so the LIKE query finds nothing, and an install with no File
      // setting then fails.
      assertEquals("", store.db.column("SHOW TABLES LIKE 'cmudict'"));
      assertNotNull("no file, no install", store.host.install().getLastException());
   }

   @Test public void otherEntryPointsTagTheirScope() throws Exception
   {
      // A Long picks one word annotation, here 2 (ponies), so Running stays untagged.
      generator().generateWord(106, null, 2L);
      assertEquals(Arrays.asList("Running:", "ponies: p5niz p#niz"), store.host.wordLabels(106).subList(0, 2));
      // A String picks every token with that spelling.
      generator().generateWord(106, null, "thrush");
      assertEquals("thrush: TrVS", store.host.wordLabels(106).get(3));
      generator().generateTranscript(106, null, 1);
      assertEquals("Running: rVnIN", store.host.wordLabels(106).get(0));
      store.sql("DELETE FROM annotation_layer_106",
                "INSERT INTO annotation_layer_12 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id)"
                + " VALUES (7, 1, 'u', 1, 3, 1)");
      // The UID names the utterance inserted just above, spanning anchors 1 to 3, so only Running
      // and ponies fall inside it; the layer was emptied first, so the other words show blank.
      generator().generateUtterances(106, null, HostStore.utterances("em_12_7"));
      assertEquals(Arrays.asList("Running: rVnIN", "ponies: p5niz p#niz", "co-op's:", "thrush:", "kia:"),
                   store.host.wordLabels(106));
   }

   @Test public void firstOnlyAndLanguage() throws Exception
   {
      // Field pron_orig gives the file's own notation, and FirstOnly keeps one pronunciation of
      // ponies. An empty Language lets kia through, while co-op's gets nothing from that field.
      store.sql("UPDATE layer SET extra = 'LayerId=2\nField=pron_orig\nFirstOnly=true\nLanguage=' WHERE layer_id = 106");
      store.host.generate(106);
      assertEquals(Arrays.asList("Running: R AH1 N IH0 NG", "ponies: P OW1 N IY0 Z", "co-op's:", "thrush: TH R AH1 SH", "kia: K IY1 AH0"),
                   store.host.wordLabels(106));
   }

   @Test public void arpabetToDisc()
   {
      // AH0 becomes '@' here but AH1 becomes 'V' in RUNNING, so a stress digit can change the
      // symbol; other symbols map one to one, such as CH to 'J' and JH to '_'.
      assertEquals("s5f@", CmuDictInstaller.arpabetToDisc("S OW1 F AH0"));
      assertEquals("b3d", CmuDictInstaller.arpabetToDisc("B ER1 D"));
      assertEquals("J2ld_{N", CmuDictInstaller.arpabetToDisc("CH AY1 L D JH AE1 NG"));
      assertEquals("D$T6zUj4S4Z", CmuDictInstaller.arpabetToDisc("DH AO1 TH AW1 Z UH1 Y OY1 SH OY1 ZH"));
   }
}
