package nz.ac.zenrazo.ling.ag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An anchor loaded from the store's <code>anchor</code> table.
 */
public class DbAnchor extends Anchor
{
   /**
    * Constructor: loads the anchor's offset and alignment status.
    * @param graph The graph.
    * @param lId The anchor's ID.
    * @param connection The store's connection.
    * @throws SQLException If the anchor can't be read.
    */
   public DbAnchor(AnnotationGraph graph, long lId, Connection connection) throws SQLException
   {
      // The offset starts null and the status 0. Both stay that way when no row has this ID, and
      // no error is raised.
      super(graph, lId, null, (byte)0);
      PreparedStatement sql = connection.prepareStatement("SELECT `offset`, alignment_status FROM anchor WHERE anchor_id = ?");
      sql.setLong(1, lId);
      ResultSet rs = sql.executeQuery();
      if (rs.next())
      {
         // The cast keeps a NULL offset as null. It assumes the driver returns Double for this
         // column.
         dOffset = (Double)rs.getObject(1);
         bAlignmentStatus = rs.getByte(2);
      }
      rs.close();
      sql.close();
   } // end of constructor
} // end of class DbAnchor
