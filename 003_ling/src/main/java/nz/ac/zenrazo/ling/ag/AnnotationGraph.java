package nz.ac.zenrazo.ling.ag;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A transcript as an annotation graph: its ID (the store's ag_id), its name, and its annotations by
 * layer.
 */
public class AnnotationGraph
{
   /**
    * The ag_id, which stays 0 until set.
    */
   private int iId;
   private String sName;
   /**
    * Annotations are keyed by layer ID; each list keeps insertion order.
    */
   private Map<Integer,Vector<Annotation>> mLayers = new HashMap<Integer,Vector<Annotation>>();

   /** ID. @return The ag_id. */
   public int getId() { return iId; }
   /** ID. @param iId The ag_id. */
   public void setId(int iId) { this.iId = iId; }
   /** Name. @return The transcript's name. */
   public String getName() { return sName; }
   /** Name. @param sName The transcript's name. */
   public void setName(String sName) { this.sName = sName; }

   /**
    * The annotations of a layer, in order.
    * @param iLayerId The layer.
    * @return The annotations, perhaps none.
    */
   public Vector<Annotation> getLayer(int iLayerId)
   {
      // Creates and stores an empty list on first ask, so callers may add to the result directly.
      return mLayers.computeIfAbsent(iLayerId, l -> new Vector<Annotation>());
   }

   /**
    * Adds an annotation to its layer.
    * @param annotation The annotation.
    */
   public void addAnnotation(Annotation annotation)
   {
      // The annotation is appended, not sorted or checked for duplicates. Its layer's list is in
      // order only if callers add in order.
      getLayer(annotation.getLayerId()).add(annotation);
   }
} // end of class AnnotationGraph
