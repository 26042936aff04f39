/*
 * Checks the HTK layer manager's pieces. RecSp2Words reads an MLF alignment and writes word,
 * orthography and phone times plus an 'Aligned: ' stamp into the store. The installer unpacks its
 * scripts and converts old parameters into layer settings. A final test merges an edited graph
 * fragment back into its original. Each test gets a fresh store with one utterance, a temporary
 * directory, and layers 120 and 121.
 */
package nz.ac.zenrazo.ling.htk;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import nz.ac.zenrazo.ling.ag.Anchor;
import nz.ac.zenrazo.ling.ag.Annotation;
import nz.ac.zenrazo.ling.ag.DeltaSummary;
import nz.ac.zenrazo.ling.ag.GraphFragment;
import nz.ac.zenrazo.ling.ag.MergeError;
import nz.ac.zenrazo.ling.ag.WordAnnotation;
import nz.ac.zenrazo.ling.example.AlignUtterances;
import nz.ac.zenrazo.ling.example.HostStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RecSp2Words reading an HTK alignment into the store, the HTK installer, and the graph merge. */
public class HTKTest
{
   /**
    * Times are in HTK's 100-nanosecond units, so 1000000 is 0.1 s. A word's label sits on its
    * first phone line, and the '_' lines after it are its further phones. sp lines have zero
    * length, and sil lines marked SILENCE or PAUSE are not words. The header names transcript
    * a.trs and the utterance span 0.0–2.0.
    */
   static final String MLF = "#!MLF!#\n\"*/a.trs_0.0_2.0.rec\"\n"
      + "0 1000000 sil SILENCE\n"
      + "1000000 3000000 _r running\n3000000 4000000 _V\n4000000 5000000 _n\n5000000 7000000 _\\311\\252\n7000000 7000000 sp\n"
      + "7000000 9000000 _p ponies\n9000000 12000000 _5\n12000000 12000000 sp\n"
      + "12000000 13000000 sil PAUSE\n"
      + "13000000 14000000 _k co-op's\n14000000 14000000 sp\n"
      + "14000000 17000000 _T thrush\n17000000 17000000 sp\n"
      + "17000000 20000000 sil SILENCE\n.\n";
   HostStore store;
   File dir;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_htk", new HTKLayerManager());
      dir = Files.createTempDirectory("htk").toFile();
      // This is the utterance the MLF header refers to: anchors 1 to 5 of transcript 1.
      store.sql("INSERT INTO annotation_layer_12 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id)"
                + " VALUES (1, 1, '1', 1, 5, 1)");
      // layer returns the store, so both layers are added in one chain.
      store.layer(120, 'S', "D", "").layer(121, 'M', "T", "");
   }

   @After public void dropStore() throws Exception
   {
      nzilbb.util.IO.RecursivelyDelete(dir);
      store.drop();
   }

   String times(String sTable) throws Exception
   {
      // Each annotation comes back as 'label start-end' in offset order, for transcript 1 only.
      return store.db.column("SELECT CONCAT(a.label, ' ', s.`offset`, '-', e.`offset`) FROM " + sTable + " a"
                             + " INNER JOIN anchor s ON s.anchor_id = a.start_anchor_id INNER JOIN anchor e ON e.anchor_id = a.end_anchor_id"
                             + " WHERE a.ag_id = 1 ORDER BY s.`offset`, a.annotation_id");
   }

   @Test public void alignmentSetsWordTimesPhonesAndStamp() throws Exception
   {
      File mlf = new File(dir, "a.mlf");
      Files.write(mlf.toPath(), MLF.getBytes());
      RecSp2Words converter = new RecSp2Words();
      // ponies runs from _p at 7000000 to the end of _5 at 12000000, so 0.7–1.2.
      converter.convert(AlignUtterances.utterances(store.host.getLabbcat()), mlf, 120, 0, 121);
      // SILENCE and PAUSE lines are not words; phones may be octal-escaped UTF-8
      assertEquals("Running 0.1-0.7|ponies 0.7-1.2|co-op's 1.3-1.4|thrush 1.4-1.7", times("annotation_layer_0"));
      assertEquals("the orthography is timed with its word",
                   "running 0.1-0.7|ponies 0.7-1.2|co-op's 1.3-1.4|thrush 1.4-1.7", times("annotation_layer_2"));
      // Phones lose their '_' prefix, the escaped bytes come out as the asserted character, and sp
      // lines give no phone.
      assertEquals("r 0.1-0.3|V 0.3-0.4|n 0.4-0.5|\u026a 0.5-0.7|p 0.7-0.9|5 0.9-1.2|k 1.3-1.4|T 1.4-1.7", times("annotation_layer_120"));
      assertEquals("the utterance keeps its span", "1 0-2", times("annotation_layer_12"));
      assertTrue(store.db.column("SELECT representation FROM annotation_layer_121_H WHERE speaker_number = 1").startsWith("Aligned: "));
      assertTrue(store.db.column("SELECT label FROM annotation_layer_121").startsWith("Aligned: "));
   }

   @Test public void alignmentOfAnUnknownUtteranceIsReported() throws Exception
   {
      File mlf = new File(dir, "b.mlf");
      Files.write(mlf.toPath(), "#!MLF!#\n\"*/b_c.trs_0.0_9.5.rec\"\n.\n".getBytes());
      try
      {
         // No utterance of transcript b_c.trs exists in the store, so the conversion must throw.
         new RecSp2Words().convert(AlignUtterances.utterances(store.host.getLabbcat()), mlf, -1, 0, -1);
         fail("no such utterance");
      }
      catch (Exception exception)
      { // the transcript name may hold underscores
         assertTrue(exception.getMessage(), exception.getMessage().endsWith("(b_c.trs, 0.0-9.5)"));
      }
   }

   @Test public void installerUnpacksScriptsAndStoresParameters() throws Exception
   {
      // a configuration of the old format
      store.sql("INSERT INTO layer_manager_parameter VALUES ('HTK', 'MetaLayer', '121'), ('HTK', 'PronunciationLayer', '23'),"
                + " ('HTK', 'PhonemeLayer', '120'), ('HTK', 'PauseMarkers', '-'), ('HTK', 'ContextBufferSeconds', '1'),"
                + " ('HTK', 'CleanupOption', '100')");
      File work = new File(dir, "work");
      // The old-format parameters inserted above are converted during this install.
      assertNull(store.host.install("HtkPath=" + dir.getPath(), "HtkWork=" + work.getPath()).getLastException());
      assertTrue(new File(work, "scripts/config").length() > 0);
      assertTrue(new File(work, "p2fa/model/11025/hmmdefs").exists());
      assertEquals(work.getPath(), store.host.getLabbcat().getLayerManagerParameter("HTK", "HTKWork"));
      // Only HTKPath and HTKWork remain. The other parameters become layer 121's settings, such as
      // SegmentLayerId from PhonemeLayer and PronunciationLayerId from PronunciationLayer.
      assertEquals("HTKPath|HTKWork", store.db.column("SELECT name FROM layer_manager_parameter ORDER BY name"));
      String sSettings = store.db.column("SELECT extra FROM layer WHERE layer_id = 121");
      assertTrue(sSettings, sSettings.contains("SegmentLayerId=120") && sSettings.contains("PronunciationLayerId=23"));
      // Both HTK layers, 120 and 121, get alignment 2.
      assertEquals("2|2", store.db.column("SELECT alignment FROM layer WHERE layer_manager_id = 'HTK'"));
      store.host.getManager().getInstaller(store.host.getLabbcat()).uninstall();
      // Uninstall removes every parameter, and a later install without a path is refused with this
      // message.
      assertEquals("", store.db.column("SELECT name FROM layer_manager_parameter"));
      assertEquals("You must specify either the HTK Path or the HTK User ID/Password.",
                   store.host.install("HtkWork=" + work.getPath()).getLastException().getMessage());
   }

   @Test public void mergeOfAnEditedFragment()
   {
      GraphFragment original = new GraphFragment();
      Anchor a1 = new Anchor(null, 1, 0.0, (byte)0), a2 = new Anchor(null, 2, 1.0, (byte)0);
      WordAnnotation word = new WordAnnotation(null, 0, "cat", (byte)0, 1, 1, 7);
      word.setId(7);
      word.setStartAnchor(a1);
      word.setEndAnchor(a2);
      original.addAnnotation(word);
      GraphFragment edit = new GraphFragment();
      // copyAnnotation keeps the WordAnnotation subclass.
      Annotation copy = edit.copyAnnotation(word);
      assertTrue(copy instanceof WordAnnotation);
      // The edit gets its own copies of the anchors; the checks below show merge mapping them back
      // to a1 and a2.
      copy.setStartAnchor(edit.copyAnchor(a1));
      copy.setEndAnchor(edit.copyAnchor(a2));
      copy.setLabel("dog");
      // This moves the end from 1.0 to 0.8, which merge must carry to a2.
      copy.getEndAnchor().setOffset(0.8);
      Anchor a3 = new Anchor(null, 0.9, (byte)50);
      Annotation added = new Annotation(null, 5, "new", (byte)50);
      // The new annotation starts on the copied anchor, so after merge it must start on a2 itself.
      added.setStartAnchor(copy.getEndAnchor());
      added.setEndAnchor(a3);
      edit.addAnnotation(copy);
      edit.addAnnotation(added);
      Annotation stranger = new Annotation(null, 0, "x", (byte)0);
      // Id 99 has no match in the original, which yields the one merge error.
      stranger.setId(99);
      stranger.setStartAnchor(a3);
      stranger.setEndAnchor(a3);
      edit.addAnnotation(stranger);
      Vector<MergeError> errors = new Vector<MergeError>();
      HashMap<Integer,DeltaSummary> summaries = new HashMap<Integer,DeltaSummary>();
      // Errors and per-layer summaries are collected into the containers passed in.
      original.merge(edit, false, errors, summaries);
      assertEquals("dog", word.getLabel());
      assertEquals(Annotation.DeltaType.Update, word.getDeltaType());
      assertEquals(0.8, a2.getOffset(), 0.0);
      assertSame(a2, original.getLayer(5).firstElement().getStartAnchor());
      assertEquals(Annotation.DeltaType.Insert, original.getLayer(5).firstElement().getDeltaType());
      assertEquals("1 inserted, 0 updated", summaries.get(5).toString());
      assertEquals(1, errors.size()); // annotation 99 is not in the original
   }
}
