/*
 * Checks a layer manager that gives each word of layer 0 a number drawn from its context: time,
 * token count or duration sum since the last token of the same type, counts and ratios of past
 * tokens, or pause lengths. Each test rewrites layer 107's settings, regenerates the layer and
 * compares the word_id=value pairs of c.trs, whose timings yield the expected numbers. Words that
 * get no value are absent from the list.
 */
package nz.ac.zenrazo.ling.context;

import static org.junit.Assert.*;

import nz.ac.zenrazo.ling.example.HostStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The context layer manager on transcript c.trs: ann says "a b", pause, "a thrush"; bob says
 * "b a"; ann says "b", pause, "a".
 */
public class ContextTest
{
   HostStore store;

   @Before public void makeStore() throws Exception
   {
      store = new HostStore("test_context", new ContextLayerManager());
      // Anchor offsets are seconds. Turns 10 and 12 are ann's and turn 11 is bob's. Sections 'one'
      // and 'two' split at anchor 106 (3.5 s), so words 101–104 lie in the first section and
      // 105–108 in the second.
      store.sql("INSERT INTO transcript (ag_id, transcript_id, corpus_name, family_id) VALUES (3, 'c.trs', 'english', 1)",
                "INSERT INTO speaker (speaker_number, name) VALUES (3, 'bob')",
                "INSERT INTO anchor (anchor_id, ag_id, `offset`) VALUES (100, 3, 0.0), (101, 3, 0.5), (102, 3, 1.0),"
                + " (103, 3, 1.5), (104, 3, 2.0), (105, 3, 3.0), (106, 3, 3.5), (107, 3, 4.0), (108, 3, 5.0),"
                + " (109, 3, 6.0), (110, 3, 7.0), (111, 3, 8.0)",
                "INSERT INTO annotation_layer_11 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id)"
                + " VALUES (10, 3, '1', 100, 105, 10), (11, 3, '3', 106, 108, 11), (12, 3, '1', 108, 111, 12)",
                "INSERT INTO annotation_layer_13 (ag_id, label, start_anchor_id, end_anchor_id) VALUES (3, 'one', 100, 106), (3, 'two', 106, 111)",
                "INSERT INTO annotation_layer_0 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id) VALUES"
                + " (101, 3, 'a', 100, 101, 10, 1, 101), (102, 3, 'b', 101, 102, 10, 2, 102), (103, 3, 'a', 103, 104, 10, 3, 103),"
                + " (104, 3, 'thrush', 104, 105, 10, 4, 104), (105, 3, 'b', 106, 107, 11, 1, 105), (106, 3, 'a', 107, 108, 11, 2, 106),"
                + " (107, 3, 'b', 108, 109, 12, 1, 107), (108, 3, 'a', 110, 111, 12, 2, 108)");
      store.layer(107, 'W', "T", "layer=0\n");
      store.host.install();
   }

   @After public void dropStore() throws Exception { store.drop(); }

   /** Generates with the settings, and gives the values of c.trs's words: word id=value|... */
   String generate(String sSettings) throws Exception
   {
      // Settings always begin with layer=0, and the newline inside the SQL literal separates
      // setting lines.
      store.sql("UPDATE layer SET extra = 'layer=0\n" + sSettings + "' WHERE layer_id = 107");
      store.host.generate(107);
      return values();
   }

   /** The value of one word of c.trs. */
   String valueOf(int iWordId) throws Exception
   {
      return store.db.column("SELECT label FROM annotation_layer_107 WHERE word_annotation_id = " + iWordId);
   }

   String values() throws Exception
   {
      // Rows come in word-id order; the expected strings show them joined by '|'.
      return store.db.column("SELECT CONCAT(word_annotation_id, '=', label) FROM annotation_layer_107"
                             + " WHERE ag_id = 3 ORDER BY word_annotation_id");
   }

   @Test public void measuresSinceTheLastMention() throws Exception
   {
      // Time runs start to start: word 103 'a' starts at 1.5 and the last 'a', word 101, at 0.0,
      // giving 1.5; word 105 'b' gives 3.5 − 0.5 = 3.
      assertEquals("103=1.5|105=3|106=2.5|107=1.5|108=3",
                   generate("annotation=time since last token of same type"));
      // This counts only the tokens strictly between the pair: just 102 lies between 101 and 103,
      // giving 1.
      assertEquals("103=1|105=2|106=2|107=1|108=1",
                   generate("annotation=token count since last token of same type"));
      // This sums the durations of the tokens between: for 105, word 103 (0.5 s) plus thrush (1.0
      // s) make 1.5.
      assertEquals("103=0.5|105=1.5|106=1.5|107=1|108=1",
                   generate("annotation=token sum since last token of same type"));
   }

   @Test public void measuresInScope() throws Exception
   {
      assertEquals("101=0|102=0|103=1|104=0|105=1|106=2|107=2|108=3",
                   generate("annotation=count of past tokens of the same type"));
      // This is past same-type tokens over all past tokens: word 108 follows three 'a' among seven
      // earlier words, 3/7 ≈ 0.428571. Word 101 has no past tokens and gets no value.
      assertEquals("102=0|103=0.5|104=0|105=0.25|106=0.4|107=0.333333|108=0.428571",
                   generate("annotation=ratio of past tokens of the same type to all tokens"));
      // This is distinct types over past tokens only: before 104 come a, b, a, two types in three
      // tokens, giving 0.666667.
      assertEquals("102=1|103=1|104=0.666667|105=0.75|106=0.6|107=0.5|108=0.428571",
                   generate("annotation=type/token ratio"));
      // scope-tincluded counts the word itself, so 101 becomes 1 and 108 becomes 4.
      generate("annotation=count of past tokens of the same type\nscope-tincluded=true");
      assertEquals("1 4", valueOf(101) + " " + valueOf(108));
      // scope-future counts later tokens: 101 'a' is followed by 103, 106 and 108.
      assertTrue(generate("annotation=count of past tokens of the same type\nscope-future=true").startsWith("101=3|"));
   }

   @Test public void speakerAndScopes() throws Exception
   {
      String sTime = "annotation=time since last token of same type\n";
      // With this-speaker, word 107 (ann's 'b' at 5.0) measures from ann's 102 at 0.5, giving 4.5;
      // bob's 105 and 106 get none.
      assertEquals("103=1.5|107=4.5|108=5.5", generate(sTime + "speaker=this-speaker")); // bob has said no "a" before
      String sCount = "annotation=count of past tokens of the same type\n";
      assertEquals("101=0|102=0|103=1|104=0|105=0|106=0|107=0|108=0", generate(sCount + "scope=turn"));
      // Section 'two' holds 105–108, so 107 and 108 each find an earlier match there, while 106
      // finds none.
      assertEquals("101=0|102=0|103=1|104=0|105=0|106=0|107=1|108=1", generate(sCount + "scope=section"));
      generate(sCount + "scope=family"); // a.trs has a thrush
      assertEquals("1", valueOf(104));
      // Word 108 starts at 7.0 and the last 'a', word 106, at 4.0: a 2-second window leaves it
      // out, a 3-second one takes it in.
      generate(sCount + "scope=2\nscope-unit=seconds");
      assertEquals("0", valueOf(108));
      generate(sCount + "scope=3\nscope-unit=seconds");
      assertEquals("1", valueOf(108));
      // The two annotations back from 108 are 107 and 106, and 106 is an 'a'.
      generate(sCount + "scope=2\nscope-unit=annotations");
      assertEquals("1", valueOf(108));
      // bob's "mm" overlaps ann's first turn: in the scope of her turn it is skipped, not an end
      store.sql("INSERT INTO annotation_layer_11 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id)"
                + " VALUES (13, 3, '3', 102, 103, 13)",
                "INSERT INTO annotation_layer_0 (annotation_id, ag_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, ordinal_in_turn, word_annotation_id)"
                + " VALUES (109, 3, 'mm', 102, 103, 13, 1, 109)");
      generate("annotation=token count since last token of same type\nscope=turn");
      // Bob's 'mm' lies in time between words 102 and 103, yet only 102 is counted between 101 and
      // 103.
      assertEquals("1", valueOf(103));
      String sValues = generate(sTime + "scope=turn");
      assertEquals("1.5", valueOf(103));
      try
      {
         // An unknown scope throws NumberFormatException out of generate, and the check after the
         // catch needs the labels of the last good run unchanged.
         generate(sTime + "scope=fortnight");
         fail("no such scope");
      }
      catch (NumberFormatException exception) {}
      assertEquals("a refused setting leaves the layer", sValues, values());
   }

   @Test public void pausesAndTheirBounds() throws Exception
   {
      // A pause is the gap before a word: 102→103 runs 1.0 to 1.5, 104→105 runs 3.0 to 3.5 across
      // a turn change, and 107→108 runs 6.0 to 7.0. Words 106 and 107 share an anchor, so no pause
      // falls there.
      assertEquals("103=0.5|105=0.5|108=1", generate("target=pause"));
      // same-turn drops 105's pause, which spans turns 10 and 11.
      assertEquals("103=0.5|108=1", generate("target=pause\nsame-turn=true"));
      assertEquals("108=1", generate("target=pause\nmin-pause-length=0.6"));
      assertEquals("103=0.5|105=0.5", generate("target=pause\nmax-pause-length=0.7"));
      // word-before-pause puts the same lengths on the words before each gap.
      assertEquals("102=0.5|104=0.5|107=1", generate("target=pause\nword-before-pause=true"));
      // on a spanning layer, a pause's annotation spans the pause
      store.sql("UPDATE layer SET scope = 'M' WHERE layer_id = 107");
      // Only the 1-second gap passes the 0.6 minimum, so the single row spans anchors 109 (6.0) to
      // 110 (7.0).
      generate("target=pause\nmin-pause-length=0.6");
      assertEquals("109-110", store.db.column("SELECT CONCAT(start_anchor_id, '-', end_anchor_id) FROM annotation_layer_107"));
   }

   @Test public void otherEntryPointsForTheirScope() throws Exception
   {
      store.sql("UPDATE layer SET extra = 'layer=0\nannotation=time since last token of same type' WHERE layer_id = 107");
      ContextLayerDataGenerator generator = new ContextLayerDataGenerator(store.host.getLabbcat());
      // The Long picks word 106 alone, yet its value still measures back to word 103, outside that
      // selection.
      generator.generateWord(107, null, 106L);
      assertEquals("106=2.5", values());
      // The String picks all 'b' tokens. Word 102 has no earlier 'b', so only 105 and 107 are
      // added beside 106 from before.
      generator.generateWord(107, null, "b");
      assertEquals("105=3|106=2.5|107=1.5", values());
      // A whole transcript gives the same values as a full generate.
      generator.generateTranscript(107, null, 3);
      assertEquals("103=1.5|105=3|106=2.5|107=1.5|108=3", values());
   }
}
