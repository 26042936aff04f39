/*
 * Builds a host store, installs the CELEX Dutch manager from a temporary CELEX folder of two
 * one-line files into its own database test_celex_nl_data, then defines a word layer, generates
 * it, looks up its dictionary, checks language support and uninstalls. The @After method drops the
 * CELEX database, the folder and the store.
 */
package nz.ac.zenrazo.ling.celex.dutch;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nz.ac.zenrazo.ling.example.HostStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The CELEX Dutch layer manager, on a small CELEX folder and a CELEX database of its own. */
public class CelexDutchTest
{
   HostStore store;
   File celex;

   @After public void dropStore() throws Exception
   {
      store.sql("DROP DATABASE IF EXISTS test_celex_nl_data");
      nzilbb.util.IO.RecursivelyDelete(celex);
      store.drop();
   }

   @Test public void installGenerateLookupAndUninstall() throws Exception
   {
      store = new HostStore("test_celex_nl", new CelexDutchManager());
      // The corpus becomes Dutch so its words are annotated, while the transcript in the maori
      // corpus keeps an empty label.
      store.sql("UPDATE corpus SET corpus_language = 'nl' WHERE corpus_name = 'english'");
      celex = Files.createTempDirectory("celex").toFile();
      // CELEX fields are separated by backslashes; each "\\" in the literal is one backslash, so
      // the line holds 1, thrush, 5 and 1.
      Files.write(new File(celex, "WORDFORM.CD").toPath(), "1\\thrush\\5\\1\n".getBytes());
      Files.write(new File(celex, "WORDFORMPHONOLOGY.CD").toPath(), "1\\thrush\\'trYs\\\\\n".getBytes());
      // db.url ends with '/', so appending a name gives that database's URL.
      String sCelexUrl = System.getProperty("db.url") + "test_celex_nl_data";
      assertNull(store.host.install("CelexDutchFolder=" + celex.getPath(), "CelexDbConnectString=" + sCelexUrl,
                                    "CelexDbDriver=com.mysql.jdbc.Driver").getLastException());
      assertEquals("thrush", store.db.column("SELECT Word FROM test_celex_nl_data.cxnl_wordform"));
      assertEquals(sCelexUrl, store.host.getLabbcat().getLayerManagerParameter("CELEX-NL", "DbConnectString"));
      // Layer 150 reads word labels from layer 2 and binds each word to the query's '?' to find
      // its DISC pronunciation.
      store.layer(150, 'W', "T", "LayerId=2\nSql=SELECT p.PhonStrsDISC FROM cxnl_wordform w"
                  + " INNER JOIN cxnl_wordformphonology p ON p.IdNum = w.IdNum WHERE w.Word = ?\n");
      store.host.generate(150);
      // Dutch by default: the Maori transcript's word is left alone
      assertEquals(Arrays.asList("Running:", "ponies:", "co-op's:", "thrush: 'trYs", "kia:"), store.host.wordLabels(150));
      assertEquals(Arrays.asList("'trYs"),
                   store.host.getManager().getLayerDictionary(store.host.getLabbcat(), 150, null).lookupAllEntries("thrush"));
      // The match ignores case, but a code with a region such as nl-BE is not supported.
      assertTrue(store.host.getManager().supportsLanguage("NL") && !store.host.getManager().supportsLanguage("nl-BE"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
   }
}
