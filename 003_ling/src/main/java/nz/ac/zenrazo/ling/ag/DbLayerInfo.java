package nz.ac.zenrazo.ling.ag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A layer of the store, read from its <code>layer</code> row.
 */
public class DbLayerInfo extends LayerInfo
{
   /**
    * Constructor
    * @param iLayerId The layer.
    * @param connection The store's connection.
    * @throws SQLException On a database error.
    */
   public DbLayerInfo(int iLayerId, Connection connection) throws SQLException
   {
      // The name, type and scope start null and stay null when no row has this layer ID; no error
      // is raised.
      super(iLayerId, null, null, null);
      PreparedStatement sql = connection.prepareStatement("SELECT short_description, type, scope FROM layer WHERE layer_id = ?");
      sql.setInt(1, iLayerId);
      ResultSet rs = sql.executeQuery();
      if (rs.next())
      {
         // short_description serves as the layer's name.
         sName = rs.getString(1);
         sType = rs.getString(2);
         sScope = rs.getString(3);
      }
      rs.close();
      sql.close();
   }
} // end of class DbLayerInfo
