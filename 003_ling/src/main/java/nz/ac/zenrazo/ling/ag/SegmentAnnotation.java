package nz.ac.zenrazo.ling.ag;

/**
 * An annotation of a segment of a word, e.g. a phone.
 */
public class SegmentAnnotation extends WordAnnotation
{
   /** Place in the word. */
   protected int iOrdinalInWord;
   /** The segment it annotates, or null when it is itself a segment of layer 1. */
   protected Long lSegmentAnnotationId;

   /**
    * Constructor
    * @param graph The graph.
    * @param iLayerId The layer.
    * @param sLabel The label.
    * @param bLabelStatus The label status.
    * @param lTurnAnnotationId The turn.
    * @param iOrdinalInTurn The word's place in the turn.
    * @param lWordAnnotationId The word token.
    * @param iOrdinalInWord Place in the word.
    * @param lSegmentAnnotationId The segment it annotates, or null.
    */
   public SegmentAnnotation(AnnotationGraph graph, int iLayerId, String sLabel, byte bLabelStatus,
                            long lTurnAnnotationId, int iOrdinalInTurn, long lWordAnnotationId,
                            int iOrdinalInWord, Long lSegmentAnnotationId)
   {
      // The word token ID goes to WordAnnotation, so NSQL writes it as word_annotation_id and
      // numbers the ordinal among that word's rows.
      super(graph, iLayerId, sLabel, bLabelStatus, lTurnAnnotationId, iOrdinalInTurn, lWordAnnotationId);
      this.iOrdinalInWord = iOrdinalInWord;
      // Null is kept, and NSQL then takes the word ID as parent_id.
      this.lSegmentAnnotationId = lSegmentAnnotationId;
   }

   /** Place in the word. @return The ordinal. */
   public int getOrdinalInWord() { return iOrdinalInWord; }
   /** The segment it annotates. @return Its ID, or null. */
   public Long getSegmentAnnotationId() { return lSegmentAnnotationId; }
} // end of class SegmentAnnotation
