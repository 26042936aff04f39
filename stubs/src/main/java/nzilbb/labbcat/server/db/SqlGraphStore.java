// Stand-in for the outside graph store (nzilbb.labbcat.server.db.SqlGraphStore), which can't be
// had here: it loads and saves transcripts of this project's store as annotation graphs.
package nzilbb.labbcat.server.db;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import nzilbb.ag.Anchor;
import nzilbb.ag.Annotation;
import nzilbb.ag.Change;
import nzilbb.ag.Graph;
import nzilbb.ag.Layer;
import nzilbb.ag.Schema;

/**
 * The store's transcripts as graphs. A layer's ID is its name (<code>layer.short_description</code>),
 * its annotations are in <code>annotation_layer_&lt;layer_id&gt;</code>, and their anchors in
 * <code>anchor</code>.
 */
public class SqlGraphStore
{
   private Connection connection;

   /**
    * Constructor
    * @param sBaseUrl The store's URL (not used here).
    * @param filesRoot The folder of the transcripts' files (not used here).
    * @param connection The store's connection.
    * @param sUser The user (not used here).
    */
   public SqlGraphStore(String sBaseUrl, File filesRoot, Connection connection, String sUser)
   {
      this.connection = connection;
   }

   /**
    * A layer, by name.
    * @param sId The layer's name.
    * @return The layer, with its "@layer_id" and "@scope", or null if there is none.
    * @throws Exception On a database error.
    */
   public Layer getLayer(String sId) throws Exception
   {
      PreparedStatement sql = connection.prepareStatement("SELECT layer_id, scope FROM layer WHERE short_description = ?");
      sql.setString(1, sId);
      ResultSet rs = sql.executeQuery();
      try
      {
         if (!rs.next()) return null;
         Layer layer = new Layer(sId);
         layer.put("@layer_id", rs.getInt("layer_id"));
         layer.put("@scope", rs.getString("scope"));
         return layer;
      }
      finally
      {
         rs.close();
         sql.close();
      }
   } // end of getLayer()

   /**
    * All the layers of the store.
    * @return The schema.
    * @throws Exception On a database error.
    */
   public Schema getSchema() throws Exception
   {
      Schema schema = new Schema();
      Statement sql = connection.createStatement();
      ResultSet rs = sql.executeQuery("SELECT short_description FROM layer ORDER BY layer_id");
      while (rs.next()) schema.getLayers().put(rs.getString(1), getLayer(rs.getString(1)));
      rs.close();
      sql.close();
      return schema;
   } // end of getSchema()

   /**
    * Loads a transcript's annotations on some layers, with their anchors.
    * @param sTranscriptId The transcript's name.
    * @param aLayerIds The layers.
    * @return The graph.
    * @throws Exception If the transcript is unknown, or on a database error.
    */
   public Graph getGraph(String sTranscriptId, String[] aLayerIds) throws Exception
   {
      Graph graph = new Graph(sTranscriptId);
      PreparedStatement sql = connection.prepareStatement("SELECT ag_id FROM transcript WHERE transcript_id = ?");
      sql.setString(1, sTranscriptId);
      ResultSet rs = sql.executeQuery();
      if (!rs.next()) throw new Exception("No such transcript: " + sTranscriptId);
      int iAgId = rs.getInt(1);
      rs.close();
      sql.close();
      graph.getLayers().put("@ag_id", new Layer("@ag_id"));
      graph.getLayer("@ag_id").put("@ag_id", iAgId);
      Map<Long,Anchor> mAnchors = new HashMap<Long,Anchor>();
      PreparedStatement sqlAnchors = connection.prepareStatement("SELECT anchor_id, `offset` FROM anchor WHERE ag_id = ?");
      sqlAnchors.setInt(1, iAgId);
      rs = sqlAnchors.executeQuery();
      while (rs.next())
      {
         Anchor anchor = new Anchor((Double)rs.getObject(2));
         anchor.put("@anchor_id", rs.getLong(1));
         mAnchors.put(rs.getLong(1), anchor);
      }
      rs.close();
      sqlAnchors.close();
      for (String sLayerId : aLayerIds)
      {
         Layer layer = getLayer(sLayerId);
         if (layer == null) continue;
         graph.getLayers().put(sLayerId, layer);
         PreparedStatement sqlAnnotations = connection.prepareStatement(
            "SELECT annotation_id, label, start_anchor_id, end_anchor_id, turn_annotation_id, word_annotation_id"
            + " FROM annotation_layer_" + layer.get("@layer_id") + " WHERE ag_id = ? ORDER BY annotation_id");
         sqlAnnotations.setInt(1, iAgId);
         rs = sqlAnnotations.executeQuery();
         while (rs.next())
         {
            Annotation annotation = new Annotation(sLayerId, rs.getString("label"),
               mAnchors.get(rs.getLong("start_anchor_id")), mAnchors.get(rs.getLong("end_anchor_id")), null);
            annotation.put("@annotation_id", rs.getLong("annotation_id"));
            annotation.put("@turn_annotation_id", rs.getObject("turn_annotation_id"));
            annotation.put("@word_annotation_id", rs.getObject("word_annotation_id"));
            graph.addAnnotation(annotation);
         }
         rs.close();
         sqlAnnotations.close();
      } // next layer
      return graph;
   } // end of getGraph()

   /**
    * Saves a graph's changes: new anchors, new annotations and changed labels.
    * @param graph The graph.
    * @throws Exception On a database error.
    */
   public void saveGraph(Graph graph) throws Exception
   {
      int iAgId = (Integer)graph.getLayer("@ag_id").get("@ag_id");
      PreparedStatement sqlAnchor = connection.prepareStatement(
         "INSERT INTO anchor (ag_id, `offset`, alignment_status) VALUES (?,?,?)", Statement.RETURN_GENERATED_KEYS);
      for (Anchor anchor : graph.getAnchors().values())
      {
         if (anchor.getChange() != Change.Operation.Create) continue;
         sqlAnchor.setInt(1, iAgId);
         sqlAnchor.setObject(2, anchor.getOffset());
         sqlAnchor.setInt(3, anchor.getConfidence() == null ? 0 : anchor.getConfidence());
         sqlAnchor.executeUpdate();
         ResultSet rs = sqlAnchor.getGeneratedKeys();
         rs.next();
         anchor.put("@anchor_id", rs.getLong(1));
         rs.close();
      }
      sqlAnchor.close();
      for (Annotation annotation : graph.getAnnotationsById().values())
      {
         int iLayerId = (Integer)graph.getLayer(annotation.getLayerId()).get("@layer_id");
         int iStatus = annotation.getConfidence() == null ? 0 : annotation.getConfidence();
         if (annotation.getChange() == Change.Operation.Update)
         {
            PreparedStatement sql = connection.prepareStatement(
               "UPDATE annotation_layer_" + iLayerId + " SET label = ?, label_status = ? WHERE annotation_id = ?");
            sql.setString(1, annotation.getLabel());
            sql.setInt(2, iStatus);
            sql.setObject(3, annotation.get("@annotation_id"));
            sql.executeUpdate();
            sql.close();
         }
         else if (annotation.getChange() == Change.Operation.Create)
         { // the turn and word come from the parent
            Annotation parent = annotation.getParent();
            PreparedStatement sql = connection.prepareStatement(
               "INSERT INTO annotation_layer_" + iLayerId
               + " (ag_id, label, label_status, start_anchor_id, end_anchor_id, turn_annotation_id, word_annotation_id, parent_id, ordinal)"
               + " VALUES (?,?,?,?,?,?,?,?,1)");
            sql.setInt(1, iAgId);
            sql.setString(2, annotation.getLabel());
            sql.setInt(3, iStatus);
            sql.setObject(4, annotation.getStart().get("@anchor_id"));
            sql.setObject(5, annotation.getEnd().get("@anchor_id"));
            sql.setObject(6, parent == null ? null : parent.get("@turn_annotation_id"));
            sql.setObject(7, parent == null ? null : parent.get("@word_annotation_id"));
            sql.setObject(8, parent == null ? null : parent.get("@annotation_id"));
            sql.executeUpdate();
            sql.close();
         }
      } // next annotation
   } // end of saveGraph()

} // end of class SqlGraphStore
