/*
 * The @Before method writes a small CELEX English folder (word forms, pronunciations and word
 * classes), installs from it into the database test_celex_en_data, and checks that install
 * recorded no exception; @After drops that database, the folder and the store. The tests cover
 * upgrading an old-format layer configuration, generating with the segment and pronounce-override
 * options, and the word, label and transcript entry points, including an entry split across
 * segment annotations.
 */
package nz.ac.zenrazo.ling.celex.english;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import nz.ac.zenrazo.ling.example.HostStore;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The CELEX English layer manager, on a small CELEX folder and a CELEX database of its own. */
public class CelexEnglishTest
{
   /**
    * Pronunciations are joined to word forms one row per variant, in Variant order, so the two
    * variants of "ponies" appear in that order in its label.
    */
   static final String SQL = "SELECT p.PhonStrsDISC FROM cxen_wordform w"
      + " INNER JOIN cxen_wordformphonologypron p ON p.IdNum = w.IdNum WHERE w.Word = ? ORDER BY p.Variant";
   HostStore store;
   File celex;
   String sCelexUrl = System.getProperty("db.url") + "test_celex_en_data";

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_celex_en", new CelexEnglishManager());
      celex = Files.createTempDirectory("celex").toFile();
      new File(celex, "ewd").mkdir();
      // Each "\\" is one backslash separating CELEX fields; "ponies" (IdNum 2) gets two
      // pronunciation rows below, variants 1 and 2.
      Files.write(new File(celex, "ewd/wordform.cd").toPath(), "1\\running\\5\\1\n2\\ponies\\3\\2\n3\\thrush\\1\\3\n4\\car\\2\\4\n".getBytes());
      Files.write(new File(celex, "ewd/WORDFORMPHONOLOGYPRON.CD").toPath(),
                  ("1\\1\\P\\'rV-nIN\\\\\n2\\1\\P\\'p5-niz\\\\\n2\\2\\S\\'pQ-niz\\\\\n3\\1\\P\\'TrVS\\\\\n4\\1\\P\\'kAR\\\\\n").getBytes());
      Files.write(new File(celex, "wordclass.cd").toPath(), "1\\N\\Noun\n".getBytes());
      assertNull(store.host.install("CelexEnglishFolder=" + celex.getPath(), "CelexDbConnectString=" + sCelexUrl,
                                    "CelexDbDriver=com.mysql.jdbc.Driver").getLastException());
   }

   @After public void dropStore() throws Exception
   {
      store.sql("DROP DATABASE IF EXISTS test_celex_en_data");
      nzilbb.util.IO.RecursivelyDelete(celex);
      store.drop();
   }

   LayerDataGenerator generator() { return store.host.getManager().getLayerDataGenerator(store.host.getLabbcat()); }
   String celexColumn(String sQuery) throws Exception
   {
      // String.replace qualifies every "FROM " in the query, so it only suits queries whose tables
      // are all in the CELEX database.
      return store.db.column(sQuery.replace("FROM ", "FROM test_celex_en_data."));
   }

   @Test public void installCreatesUploadsAndUpgrades() throws Exception
   {
      assertEquals("running|ponies|thrush|car", celexColumn("SELECT Word FROM cxen_wordform ORDER BY IdNum"));
      assertEquals(sCelexUrl, store.host.getLabbcat().getLayerManagerParameter("CELEX-EN", "DbConnectString"));
      // a layer configured in the old format
      store.sql("INSERT INTO layer (layer_id, short_description, type, scope, layer_manager_id, extra) VALUES"
                + " (131, 'old', 'T', 'W', 'CELEX-EN', 'SELECT DISTINCT wordform.Word FROM wordform WHERE wordform.Word = {orthography}')");
      // With no folder given, install upgrades the existing data: it adds three word classes
      // numbered 13 or more, splits linking R, and rewrites the old layer settings.
      assertNull(store.host.install().getLastException()); // no folder: upgrade
      assertEquals("3", celexColumn("SELECT COUNT(*) FROM cxen_wordclass WHERE ClassNum >= 13"));
      // a possible linking R becomes two pronunciations
      assertEquals("'kA|'kAr", celexColumn("SELECT PhonStrsDISC FROM cxen_wordformphonologypron WHERE IdNum = 4 ORDER BY Variant"));
      Properties settings = generator().loadSettings(131, null);
      assertEquals("2", settings.getProperty("LayerId"));
      // The old {orthography} placeholder becomes '?', and the table wordform is renamed
      // cxen_wordform.
      assertTrue(settings.getProperty("Sql"), settings.getProperty("Sql").endsWith("FROM cxen_wordform WHERE cxen_wordform.Word = ?"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
   }

   @Test public void generateWithEachOption() throws Exception
   {
      store.sql("UPDATE annotation_layer_2 SET label = 'b~' WHERE word_annotation_id = 3");
      // Type D with GenerateSegments writes each DISC symbol of the pronunciation to layer 1 as a
      // segment, with the stress mark as its own segment.
      store.layer(130, 'W', "D", "LayerId=2\nSql=" + SQL + "\nGenerateSegments=true\n");
      store.host.generate(130);
      assertEquals(Arrays.asList("Running: 'rV-nIN", "ponies: 'p5-niz 'pQ-niz", "co-op's: b@", "thrush: 'TrVS", "kia:"),
                   store.host.wordLabels(130));
      // "'TrVS" gives five segments of word 4, in ordinal order.
      assertEquals("'|T|r|V|S", store.db.column("SELECT label FROM annotation_layer_1 WHERE word_annotation_id = 4 ORDER BY ordinal_in_word"));
      // a 'pronounce' event overrides the dictionary
      store.sql("INSERT INTO annotation_layer_23 (ag_id, label, start_anchor_id, end_anchor_id, word_annotation_id) VALUES (1, 'pQniz', 2, 3, 2)",
                "UPDATE layer SET extra = CONCAT(extra, 'PronounceOverridesCelex=true') WHERE layer_id = 130");
      // The setting is appended after the trailing newline of extra, so the "pQniz" annotation on
      // layer 23 for word 2 replaces both dictionary variants.
      store.host.generate(130);
      assertEquals("ponies: pQniz", store.host.wordLabels(130).get(1));
      // The dictionary still returns the CELEX variants; the override only affects generation.
      assertEquals(Arrays.asList("'p5-niz", "'pQ-niz"),
                   store.host.getManager().getLayerDictionary(store.host.getLabbcat(), 130, null).lookupAllEntries("ponies"));
      Properties parameters = generator().configurationAppletParameters(130, null);
      // The path is built from the manager id CELEX-EN and version 1.0.
      assertEquals("../../layermanagers/CELEX-EN_1.0/sql", parameters.getProperty("TestRelativeUrl"));
      assertTrue(parameters.getProperty("LayerIds").contains("2"));
   }

   @Test public void otherEntryPointsAndSplitting() throws Exception
   {
      store.layer(130, 'W', "T", "LayerId=2\nSql=" + SQL + "\n");
      // A Long argument is a word annotation id (2 is "ponies"); a String argument, as in the next
      // call, is a word label.
      generator().generateWord(130, null, 2L);
      assertEquals("ponies: 'p5-niz 'pQ-niz", store.host.wordLabels(130).get(1));
      generator().generateWord(130, null, "thrush");
      assertEquals("thrush: 'TrVS", store.host.wordLabels(130).get(3));
      generator().generateTranscript(130, null, 1);
      assertEquals("Running: 'rV-nIN", store.host.wordLabels(130).get(0));
      // an entry split across the segments of a segment-scoped source
      store.sql("INSERT INTO anchor (anchor_id, ag_id, `offset`) VALUES (20, 1, 1.6), (21, 1, 1.7), (22, 1, 1.8)",
                "INSERT INTO annotation_layer_1 (ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id, ordinal_in_word)"
                + " VALUES (1, 'T', 4, 20, 1, 4, 4, 1), (1, 'r', 20, 21, 1, 4, 4, 2), (1, 'V', 21, 22, 1, 4, 4, 3), (1, 'S', 22, 5, 1, 4, 4, 4)",
                "INSERT INTO test_celex_en_data.cxen_wordform VALUES (5, 'TrVS', 1, 5)",
                "INSERT INTO test_celex_en_data.cxen_wordformphonologypron VALUES (5, 1, 'P', 'Tr-VS', '', '')");
      // The SQL string closes at the quote after '-', so the only split delimiter is "-". The
      // source becomes the segments T, r, V and S of word 4, whose joined label "TrVS" matches the
      // added IdNum 5 with pronunciation "Tr-VS".
      store.sql("DELETE FROM annotation_layer_130", // the transcript's one utterance
                "INSERT INTO annotation_layer_12 (ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id) VALUES (1, '1', 1, 5, 1)",
                "UPDATE layer SET extra = 'LayerId=1\nSql=" + SQL.replace("ORDER BY p.Variant", "AND p.IdNum = 5")
                + "\nSplitAnnotationDelimiters=-' WHERE layer_id = 130");
      generator().generateTranscript(130, null, 1);
      // The entry splits at '-': "Tr" spans the T and r segments (anchors 4 to 21), and "VS" spans
      // V and S (anchors 21 to 5).
      assertEquals("Tr:4-21|VS:21-5", store.db.column(
                      "SELECT CONCAT(label, ':', start_anchor_id, '-', end_anchor_id) FROM annotation_layer_130 ORDER BY annotation_id"));
   }
}
