package nz.ac.zenrazo.ling.layermanager;

/**
 * An utterance: a span of a transcript defined by one annotation.
 */
public interface IUtterance
{
   /**
    * The UID of the annotation that defines the utterance, "em_&lt;layer_id&gt;_&lt;annotation_id&gt;".
    * @return The UID.
    */
   public String getDefiningAnnotationUid();

   /**
    * The ID of the anchor at the start of the utterance.
    * @return The anchor ID.
    */
   public long getStartAnchorId();

   /**
    * The ID of the anchor at the end of the utterance.
    * @return The anchor ID.
    */
   public long getEndAnchorId();
} // end of interface IUtterance
