package nz.ac.zenrazo.ling.ag;

/**
 * An annotation that spans time within a turn, e.g. an utterance, not tied to a word.
 */
public class MetaAnnotation extends Annotation
{
   /** The turn. */
   protected long lTurnAnnotationId;

   /**
    * Constructor
    * @param graph The graph.
    * @param iLayerId The layer.
    * @param sLabel The label.
    * @param bLabelStatus The label status.
    * @param lTurnAnnotationId The turn.
    */
   public MetaAnnotation(AnnotationGraph graph, int iLayerId, String sLabel, byte bLabelStatus, long lTurnAnnotationId)
   {
      // NSQL writes this turn ID both as turn_annotation_id and as parent_id, as a MetaAnnotation
      // has no word or segment.
      super(graph, iLayerId, sLabel, bLabelStatus);
      this.lTurnAnnotationId = lTurnAnnotationId;
   }

   /** The turn. @return Its ID. */
   public long getTurnAnnotationId() { return lTurnAnnotationId; }
} // end of class MetaAnnotation
