package nz.ac.zenrazo.ling.ag;

import nz.ac.zenrazo.ling.layermanager.IUtterance;

/**
 * An utterance known only by the annotation that defines it.
 */
public class BareUtterance implements IUtterance
{
   /**
    * Only the annotation is held. The anchor getters throw NullPointerException if it lacks a
    * start or end anchor. A new annotation gives a UID ending in "_0".
    */
   private Annotation definingAnnotation;

   /**
    * Constructor
    * @param definingAnnotation The annotation that defines the utterance.
    */
   public BareUtterance(Annotation definingAnnotation) { this.definingAnnotation = definingAnnotation; }

   /** The annotation that defines the utterance. @return The annotation. */
   public Annotation getDefiningAnnotation() { return definingAnnotation; }
   /** "em_&lt;layer&gt;_&lt;id&gt;". */
   public String getDefiningAnnotationUid() { return "em_" + definingAnnotation.getLayerId() + "_" + definingAnnotation.getId(); }
   /** The start anchor's ID. */
   public long getStartAnchorId() { return definingAnnotation.getStartAnchor().getId(); }
   /** The end anchor's ID. */
   public long getEndAnchorId() { return definingAnnotation.getEndAnchor().getId(); }
} // end of class BareUtterance
