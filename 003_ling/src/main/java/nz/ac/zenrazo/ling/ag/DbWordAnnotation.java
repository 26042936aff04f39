package nz.ac.zenrazo.ling.ag;

import java.sql.Connection;

/**
 * A word annotation that writes itself to the store.
 */
public class DbWordAnnotation extends WordAnnotation
{
   /**
    * Held only so updateDatabase has somewhere to write; it is never closed here.
    */
   private Connection connection;

   /**
    * Constructor
    * @param graph The graph (its ID is the transcript's ag_id).
    * @param iLayerId The layer.
    * @param sLabel The label.
    * @param bLabelStatus The label status.
    * @param lTurnAnnotationId The turn.
    * @param iOrdinalInTurn Place in the turn.
    * @param lWordAnnotationId The word token.
    * @param connection The store's connection.
    */
   public DbWordAnnotation(AnnotationGraph graph, int iLayerId, String sLabel, byte bLabelStatus,
                           long lTurnAnnotationId, int iOrdinalInTurn, long lWordAnnotationId, Connection connection)
   {
      super(graph, iLayerId, sLabel, bLabelStatus, lTurnAnnotationId, iOrdinalInTurn, lWordAnnotationId);
      this.connection = connection;
   }

   /**
    * Makes the change that the annotation's DeltaType says in the store.
    * @throws Exception On a database error.
    */
   public void updateDatabase() throws Exception
   {
      // Calls save whatever the DeltaType, using the connection given at construction. The graph's
      // ID must be the transcript's ag_id.
      NSQL.db.save(connection, this);
   }
} // end of class DbWordAnnotation
