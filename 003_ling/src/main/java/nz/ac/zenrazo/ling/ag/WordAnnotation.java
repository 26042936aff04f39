package nz.ac.zenrazo.ling.ag;

/**
 * An annotation of a word: its turn, its place in the turn, and the word token it annotates.
 */
public class WordAnnotation extends Annotation
{
   /** The turn. */
   protected long lTurnAnnotationId;
   /** Place in the turn. */
   protected int iOrdinalInTurn;
   /** The word token. */
   protected long lWordAnnotationId;

   /**
    * Constructor
    * @param graph The graph.
    * @param iLayerId The layer.
    * @param sLabel The label.
    * @param bLabelStatus The label status.
    * @param lTurnAnnotationId The turn.
    * @param iOrdinalInTurn Place in the turn.
    * @param lWordAnnotationId The word token.
    */
   public WordAnnotation(AnnotationGraph graph, int iLayerId, String sLabel, byte bLabelStatus,
                         long lTurnAnnotationId, int iOrdinalInTurn, long lWordAnnotationId)
   {
      // The IDs are primitives and can't be null. NSQL writes all three on insert, and for a word
      // that is not a segment it uses the word token ID as parent_id.
      super(graph, iLayerId, sLabel, bLabelStatus);
      this.lTurnAnnotationId = lTurnAnnotationId;
      this.iOrdinalInTurn = iOrdinalInTurn;
      this.lWordAnnotationId = lWordAnnotationId;
   }

   /** The turn. @return Its ID. */
   public long getTurnAnnotationId() { return lTurnAnnotationId; }
   /** Place in the turn. @return The ordinal. */
   public int getOrdinalInTurn() { return iOrdinalInTurn; }
   /** The word token. @return Its ID. */
   public long getWordAnnotationId() { return lWordAnnotationId; }
} // end of class WordAnnotation
