package nz.ac.zenrazo.ling.ag;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A segment annotation read from a row of a layer's annotation table.
 */
public class DbSegmentAnnotation extends SegmentAnnotation
{
   /**
    * Constructor: reads annotation_id, label, label_status, start_anchor_id, end_anchor_id,
    * turn_annotation_id, ordinal_in_turn, word_annotation_id, ordinal_in_word and
    * segment_annotation_id; the anchors have their IDs but no offsets.
    * @param graph The graph.
    * @param rs The row.
    * @param iLayerId The layer.
    * @throws SQLException If a column is missing.
    */
   public DbSegmentAnnotation(AnnotationGraph graph, ResultSet rs, int iLayerId) throws SQLException
   {
      // segment_annotation_id is read with getObject so a NULL stays null, and the cast assumes
      // the driver returns Long. The getLong columns give 0 for NULL.
      super(graph, iLayerId, rs.getString("label"), rs.getByte("label_status"),
            rs.getLong("turn_annotation_id"), rs.getInt("ordinal_in_turn"), rs.getLong("word_annotation_id"),
            rs.getInt("ordinal_in_word"), (Long)rs.getObject("segment_annotation_id"));
      lId = rs.getLong("annotation_id");
      // Each anchor is a new object with a null offset and status 0, not shared with other
      // annotations that use the same anchor ID. Offsets must be loaded separately.
      startAnchor = new Anchor(graph, rs.getLong("start_anchor_id"), null, (byte)0);
      endAnchor = new Anchor(graph, rs.getLong("end_anchor_id"), null, (byte)0);
   }
} // end of class DbSegmentAnnotation
