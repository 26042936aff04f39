package nz.ac.zenrazo.ling.ag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import nz.ac.zenrazo.ling.layermanager.IUtterance;

/**
 * An utterance of the store as a graph fragment: the annotation that defines it (e.g. on the
 * utterance layer, 12), its word tokens (layer 0) with their orthography (layer 2) as peers, and
 * their anchors. Changes merged into it are written back by {@link #updateDatabase()}.
 */
public class DbGraphFragment extends GraphFragment implements IUtterance
{
   private Connection connection;

   /**
    * Constructor: loads the utterance.
    * @param connection The store's connection.
    * @param iLayerId The layer of the annotation that defines the utterance.
    * @param lAnnotationId The annotation's ID.
    * @throws Exception If it can't be read.
    */
   public DbGraphFragment(Connection connection, int iLayerId, long lAnnotationId) throws Exception
   {
      this.connection = connection;
      // The join to transcript supplies the graph's name. An annotation whose ag_id has no
      // transcript row counts as missing.
      PreparedStatement sql = connection.prepareStatement(
         "SELECT u.ag_id, t.transcript_id, u.label, u.label_status, u.start_anchor_id, u.end_anchor_id, u.turn_annotation_id"
         + " FROM " + NSQL.db.LAYER_TABLE(iLayerId) + " u INNER JOIN transcript t ON t.ag_id = u.ag_id"
         + " WHERE u.annotation_id = ?");
      sql.setLong(1, lAnnotationId);
      ResultSet rs = sql.executeQuery();
      if (!rs.next()) throw new Exception("No annotation " + lAnnotationId + " on layer " + iLayerId);
      // This is a bare graph that is not loaded, so its layers start empty.
      AnnotationGraph graph = new AnnotationGraph();
      graph.setId(rs.getInt("ag_id"));
      graph.setName(rs.getString("transcript_id"));
      setGraph(graph);
      MetaAnnotation utterance = new MetaAnnotation(graph, iLayerId, rs.getString("label"), rs.getByte("label_status"),
                                                    rs.getLong("turn_annotation_id"));
      utterance.setId(lAnnotationId);
      // The anchor IDs are kept before the result set closes because the anchors come from a
      // separate query.
      long lStartId = rs.getLong("start_anchor_id"), lEndId = rs.getLong("end_anchor_id");
      rs.close();
      sql.close();

      Map<Long,Anchor> mAnchors = new HashMap<Long,Anchor>();
      // All of the transcript's anchors are read, not just the utterance's, so words and
      // orthography find theirs in one map and share the objects.
      sql = connection.prepareStatement("SELECT anchor_id, `offset`, alignment_status FROM anchor WHERE ag_id = ?");
      sql.setInt(1, graph.getId());
      rs = sql.executeQuery();
      while (rs.next()) mAnchors.put(rs.getLong(1), new Anchor(graph, rs.getLong(1), (Double)rs.getObject(2), rs.getByte(3)));
      rs.close();
      sql.close();
      utterance.setStartAnchor(mAnchors.get(lStartId));
      utterance.setEndAnchor(mAnchors.get(lEndId));
      setDefiningAnnotation(utterance);
      setStartAnchor(utterance.getStartAnchor());
      setEndAnchor(utterance.getEndAnchor());
      addAnchor(getStartAnchor());
      addAnchor(getEndAnchor());

      // the words within the utterance, in order, with their orthography
      PreparedStatement sqlWords = connection.prepareStatement(
         "SELECT w.annotation_id, w.label, w.label_status, w.start_anchor_id, w.end_anchor_id, w.turn_annotation_id,"
         + " w.ordinal_in_turn, w.word_annotation_id"
         + " FROM " + NSQL.db.LAYER_TABLE(0) + " w"
         + " INNER JOIN anchor s ON s.anchor_id = w.start_anchor_id INNER JOIN anchor e ON e.anchor_id = w.end_anchor_id"
         + " WHERE w.turn_annotation_id = ? AND s.`offset` >= ? AND e.`offset` <= ? ORDER BY w.ordinal_in_turn");
      // Rows come ordered by ordinal_in_turn, not by offset.
      sqlWords.setLong(1, utterance.getTurnAnnotationId());
      sqlWords.setObject(2, getStartAnchor().getOffset());
      sqlWords.setObject(3, getEndAnchor().getOffset());
      // Prepared once and rerun for each word with a new parameter.
      PreparedStatement sqlOrthography = connection.prepareStatement(
         "SELECT annotation_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id,"
         + " ordinal_in_turn, word_annotation_id FROM " + NSQL.db.LAYER_TABLE(2) + " WHERE word_annotation_id = ? ORDER BY ordinal");
      for (ResultSet rsWords = sqlWords.executeQuery(); rsWords.next(); )
      {
         WordAnnotation word = word(rsWords, 0, mAnchors);
         addAnnotation(word);
         // Matches on the word row's word_annotation_id column, not its annotation_id.
         sqlOrthography.setLong(1, word.getWordAnnotationId());
         ResultSet rsOrthography = sqlOrthography.executeQuery();
         while (rsOrthography.next())
         {
            WordAnnotation orthography = word(rsOrthography, 2, mAnchors);
            // Orthography is both a peer of its word and one of the fragment's annotations, so
            // updateDatabase passes it to save too.
            word.addPeerAnnotation(orthography);
            addAnnotation(orthography);
         }
         rsOrthography.close();
      } // next word
      sqlWords.close();
      sqlOrthography.close();
   } // end of constructor

   /**
    * A word annotation from a row.
    */
   private WordAnnotation word(ResultSet rs, int iLayerId, Map<Long,Anchor> mAnchors) throws java.sql.SQLException
   {
      // The layer comes from the caller because the row has no layer column. Both queries select
      // the same columns so this one method reads either.
      WordAnnotation word = new WordAnnotation(getGraph(), iLayerId, rs.getString("label"), rs.getByte("label_status"),
                                               rs.getLong("turn_annotation_id"), rs.getInt("ordinal_in_turn"),
                                               rs.getLong("word_annotation_id"));
      word.setId(rs.getLong("annotation_id"));
      // Anchor IDs not in the map give null anchors.
      word.setStartAnchor(mAnchors.get(rs.getLong("start_anchor_id")));
      word.setEndAnchor(mAnchors.get(rs.getLong("end_anchor_id")));
      return word;
   }

   /** The store's connection. @return The connection. */
   public Connection getConnection() { return connection; }

   /** "em_&lt;layer&gt;_&lt;id&gt;" of the defining annotation. */
   public String getDefiningAnnotationUid()
   {
      // For example, layer 12 and ID 345 give "em_12_345".
      return "em_" + getDefiningAnnotation().getLayerId() + "_" + getDefiningAnnotation().getId();
   }
   /** The start anchor's ID. */
   public long getStartAnchorId() { return getStartAnchor().getId(); }
   /** The end anchor's ID. */
   public long getEndAnchorId() { return getEndAnchor().getId(); }

   /**
    * Writes the changes merged into the fragment to the store: new and changed anchors, then new
    * and changed annotations.
    * @throws Exception On a database error.
    */
   public void updateDatabase() throws Exception
   {
      // Anchors are saved before any annotation. An anchor with ID 0 has never been stored.
      for (Anchor anchor : getAnchors())
      {
         // New anchors are always saved; stored ones only if they are in setChangedAnchors.
         if (anchor.getId() == 0 || setChangedAnchors.contains(anchor)) NSQL.db.save(connection, anchor);
      }
      // Cleared so that a later call does not save the same stored anchors again.
      setChangedAnchors.clear();
      // Every annotation is passed to save, whatever its DeltaType, including NoChange.
      for (Annotation annotation : getAnnotations()) NSQL.db.save(connection, annotation);
   } // end of updateDatabase()
} // end of class DbGraphFragment
