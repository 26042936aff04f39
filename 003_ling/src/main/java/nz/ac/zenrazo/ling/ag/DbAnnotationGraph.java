package nz.ac.zenrazo.ling.ag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A transcript of the store as an annotation graph: its name, and its turns (layer 11) and
 * utterances (layer 12) as MetaAnnotations with their anchors.
 */
public class DbAnnotationGraph extends AnnotationGraph
{
   private Connection connection;

   /**
    * Constructor
    * @param iAgId The transcript's ag_id.
    * @param connection The store's connection.
    */
   public DbAnnotationGraph(int iAgId, Connection connection)
   {
      setId(iAgId);
      this.connection = connection;
   }

   /**
    * Loads the graph from the store.
    * @throws Exception If the transcript can't be read.
    */
   public void load() throws Exception
   {
      // transcript_id becomes the graph's name. An unknown ag_id throws before anything else is
      // read.
      PreparedStatement sql = connection.prepareStatement("SELECT transcript_id FROM transcript WHERE ag_id = ?");
      sql.setInt(1, getId());
      ResultSet rs = sql.executeQuery();
      if (!rs.next()) throw new Exception("No transcript with ag_id " + getId());
      setName(rs.getString(1));
      rs.close();
      sql.close();
      Map<Long,Anchor> mAnchors = new HashMap<Long,Anchor>();
      // All of the transcript's anchors are read once into a map keyed by ID, so annotations
      // sharing an anchor ID share one Anchor object.
      sql = connection.prepareStatement("SELECT anchor_id, `offset`, alignment_status FROM anchor WHERE ag_id = ?");
      sql.setInt(1, getId());
      rs = sql.executeQuery();
      while (rs.next()) mAnchors.put(rs.getLong(1), new Anchor(this, rs.getLong(1), (Double)rs.getObject(2), rs.getByte(3)));
      rs.close();
      sql.close();
      // Only layers 11 and 12 are loaded. Each layer's list gets the query's offset order because
      // addAnnotation only appends.
      for (int iLayerId : new int[] { 11, 12 })
      {
         // The inner join drops any annotation whose start anchor has no row. annotation_id orders
         // annotations that share an offset.
         sql = connection.prepareStatement(
            "SELECT a.annotation_id, a.label, a.label_status, a.start_anchor_id, a.end_anchor_id, a.turn_annotation_id"
            + " FROM " + NSQL.db.LAYER_TABLE(iLayerId) + " a INNER JOIN anchor s ON s.anchor_id = a.start_anchor_id"
            + " WHERE a.ag_id = ? ORDER BY s.`offset`, a.annotation_id");
         sql.setInt(1, getId());
         rs = sql.executeQuery();
         while (rs.next())
         {
            // getLong gives 0 for a NULL turn_annotation_id.
            MetaAnnotation meta = new MetaAnnotation(this, iLayerId, rs.getString("label"), rs.getByte("label_status"),
                                                     rs.getLong("turn_annotation_id"));
            meta.setId(rs.getLong("annotation_id"));
            // An anchor ID missing from the map leaves the start or end null.
            meta.setStartAnchor(mAnchors.get(rs.getLong("start_anchor_id")));
            meta.setEndAnchor(mAnchors.get(rs.getLong("end_anchor_id")));
            addAnnotation(meta);
         }
         rs.close();
         sql.close();
      } // next layer
   } // end of load()
} // end of class DbAnnotationGraph
