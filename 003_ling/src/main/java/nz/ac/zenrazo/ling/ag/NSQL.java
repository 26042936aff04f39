package nz.ac.zenrazo.ling.ag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The store's tables, as the annotation-graph classes read and write them: anchors in
 * <code>anchor</code>, a layer's annotations in <code>annotation_layer_&lt;layer_id&gt;</code>,
 * and a participant layer's values in <code>annotation_layer_&lt;layer_id&gt;_H</code>, as
 * nz.ac.zenrazo.ling.Labbcat names them.
 */
public class NSQL
{
   /** The store's SQL names. */
   public static final NSQL db = new NSQL();

   /**
    * The annotation table of a layer.
    * @param iLayerId The layer.
    * @return The table name.
    */
   public String LAYER_TABLE(int iLayerId) { return "annotation_layer_" + iLayerId; }

   /**
    * The table of a participant layer's values (speaker_number, variant, representation).
    * @param iLayerId The layer.
    * @return The table name.
    */
   public String SPEAKER_LAYER_TABLE(int iLayerId) { return LAYER_TABLE(iLayerId) + "_H"; }

   /**
    * Writes a changed or new anchor, which then has its ID.
    * @param connection The store's connection.
    * @param anchor The anchor.
    * @throws SQLException On a database error.
    */
   void save(Connection connection, Anchor anchor) throws SQLException
   {
      // ID 0 means the anchor is not in the store yet, so it is inserted with its graph's ID;
      // otherwise it is updated by anchor_id.
      PreparedStatement sql = connection.prepareStatement(anchor.getId() == 0
         ? "INSERT INTO anchor (`offset`, alignment_status, ag_id) VALUES (?,?,?)"
         : "UPDATE anchor SET `offset` = ?, alignment_status = ? WHERE anchor_id = ?", Statement.RETURN_GENERATED_KEYS);
      // setObject, so that a null offset is written as NULL.
      sql.setObject(1, anchor.getOffset());
      sql.setByte(2, anchor.getAlignmentStatus());
      if (anchor.getId() == 0) sql.setInt(3, anchor.getGraph().getId());
      else sql.setLong(3, anchor.getId());
      sql.executeUpdate();
      // The generated ID is set at once, because annotations saved later write it as
      // start_anchor_id or end_anchor_id.
      if (anchor.getId() == 0)
      {
         ResultSet rs = sql.getGeneratedKeys();
         rs.next();
         anchor.setId(rs.getLong(1));
         rs.close();
      }
      sql.close();
   } // end of save()

   /**
    * Makes the change to the store that an annotation's DeltaType says: a new annotation is
    * inserted, after the word's others (and then has its ID), a changed one updated, a deleted one
    * deleted. Its anchors must already be in the store.
    * @param connection The store's connection.
    * @param annotation The annotation.
    * @throws SQLException On a database error.
    */
   void save(Connection connection, Annotation annotation) throws SQLException
   {
      String sTable = LAYER_TABLE(annotation.getLayerId());
      PreparedStatement sql;
      // Any other DeltaType writes nothing and leaves the annotation's DeltaType as it is.
      switch (annotation.getDeltaType())
      {
         case Insert:
         {
            Long lTurnId = null, lWordId = null, lSegmentId = null;
            Integer iOrdinalInTurn = null, iOrdinalInWord = null;
            // A SegmentAnnotation is also a WordAnnotation, so it gets the turn and word fields as
            // well as its own.
            if (annotation instanceof WordAnnotation)
            {
               WordAnnotation word = (WordAnnotation)annotation;
               lTurnId = word.getTurnAnnotationId();
               iOrdinalInTurn = word.getOrdinalInTurn();
               lWordId = word.getWordAnnotationId();
            }
            if (annotation instanceof SegmentAnnotation)
            {
               iOrdinalInWord = ((SegmentAnnotation)annotation).getOrdinalInWord();
               lSegmentId = ((SegmentAnnotation)annotation).getSegmentAnnotationId();
            }
            if (annotation instanceof MetaAnnotation) lTurnId = ((MetaAnnotation)annotation).getTurnAnnotationId();
            // The ordinal is one more than the highest among rows with the same
            // word_annotation_id, e.g. 3 after 1 and 2, and 1 when there are none. With no word
            // ID, "= NULL" matches no row, so the ordinal is 1.
            sql = connection.prepareStatement(
               "INSERT INTO " + sTable + " (ag_id, label, label_status, start_anchor_id, end_anchor_id,"
               + " turn_annotation_id, ordinal_in_turn, word_annotation_id, ordinal_in_word, segment_annotation_id,"
               + " parent_id, ordinal)"
               + " SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, COALESCE(MAX(ordinal), 0) + 1 FROM " + sTable
               + " WHERE word_annotation_id = ?", Statement.RETURN_GENERATED_KEYS);
            sql.setInt(1, annotation.getGraph().getId());
            sql.setString(2, annotation.getLabel());
            sql.setByte(3, annotation.getLabelStatus());
            // Anchor IDs are written as they are, so the anchors must have been saved first.
            sql.setLong(4, annotation.getStartAnchor().getId());
            sql.setLong(5, annotation.getEndAnchor().getId());
            sql.setObject(6, lTurnId);
            sql.setObject(7, iOrdinalInTurn);
            sql.setObject(8, lWordId);
            sql.setObject(9, iOrdinalInWord);
            sql.setObject(10, lSegmentId);
            // The parent is the most specific ID known: the segment, then the word, then the turn;
            // it is null for a plain Annotation.
            sql.setObject(11, lSegmentId != null ? lSegmentId : lWordId != null ? lWordId : lTurnId);
            sql.setObject(12, lWordId);
            sql.executeUpdate();
            ResultSet rs = sql.getGeneratedKeys();
            rs.next();
            annotation.setId(rs.getLong(1));
            rs.close();
            break;
         }
         case Update:
            // Only the label and anchors are updated; label status and ordinals stay as stored.
            sql = connection.prepareStatement(
               "UPDATE " + sTable + " SET label = ?, start_anchor_id = ?, end_anchor_id = ? WHERE annotation_id = ?");
            sql.setString(1, annotation.getLabel());
            sql.setLong(2, annotation.getStartAnchor().getId());
            sql.setLong(3, annotation.getEndAnchor().getId());
            sql.setLong(4, annotation.getId());
            sql.executeUpdate();
            break;
         case Delete:
            sql = connection.prepareStatement("DELETE FROM " + sTable + " WHERE annotation_id = ?");
            sql.setLong(1, annotation.getId());
            sql.executeUpdate();
            break;
         default:
            return;
      }
      sql.close();
      // Reset only after a successful write, so saving twice doesn't repeat the change. On an
      // SQLException the DeltaType stays as it was.
      annotation.setDeltaType(Annotation.DeltaType.NoChange);
   } // end of save()
} // end of class NSQL
