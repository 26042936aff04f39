// Stand-in for the outside annotation-graph library's Annotation class (nzilbb.ag), which can't be
// had here: an annotation of a graph, with change tracking.
package nzilbb.ag;

import java.util.HashMap;
import java.util.Map;

/**
 * An annotation: a label on a layer, from one anchor to another, perhaps with a parent; a store
 * keeps its own attributes on it (e.g. "@annotation_id").
 */
public class Annotation
{
   private String sLayerId;
   private String sLabel;
   private String sOriginalLabel;
   private Anchor start;
   private Anchor end;
   private Annotation parent;
   private Integer iConfidence;
   boolean bCreated = false;
   private Map<String,Object> mAttributes = new HashMap<String,Object>();

   /**
    * Constructor
    * @param sLayerId Its layer.
    * @param sLabel Its label.
    * @param start Its start.
    * @param end Its end.
    * @param parent Its parent, or null.
    */
   public Annotation(String sLayerId, String sLabel, Anchor start, Anchor end, Annotation parent)
   {
      this.sLayerId = sLayerId;
      this.sLabel = this.sOriginalLabel = sLabel;
      this.start = start;
      this.end = end;
      this.parent = parent;
   }

   /** The annotation's ID. @return The ID. */
   public String getId() { return "e_" + (get("@annotation_id") == null ? "new" + System.identityHashCode(this) : get("@annotation_id")); }
   /** Its layer. @return The layer ID. */
   public String getLayerId() { return sLayerId; }
   /** Its label. @return The label. */
   public String getLabel() { return sLabel; }
   /** Its label. @param sLabel The new label. */
   public void setLabel(String sLabel) { this.sLabel = sLabel; }
   /** Its start. @return The anchor. */
   public Anchor getStart() { return start; }
   /** Its end. @return The anchor. */
   public Anchor getEnd() { return end; }
   /** Its parent. @return The parent, or null. */
   public Annotation getParent() { return parent; }
   /** Confidence. @return The confidence, or null. */
   public Integer getConfidence() { return iConfidence; }
   /** Confidence. @param iConfidence The confidence. */
   public void setConfidence(Integer iConfidence) { this.iConfidence = iConfidence; }
   /** An attribute. @param sKey Its key. @return Its value, or null. */
   public Object get(String sKey) { return mAttributes.get(sKey); }
   /** An attribute. @param sKey Its key. @param value Its value. */
   public void put(String sKey, Object value) { mAttributes.put(sKey, value); }

   /** Takes back its changes: a new annotation is not created, a changed label is restored. */
   public void rollback()
   {
      bCreated = false;
      sLabel = sOriginalLabel;
   }

   /**
    * What has happened to it since the graph's changes were first tracked.
    * @return The change.
    */
   public Change.Operation getChange()
   {
      if (bCreated) return Change.Operation.Create;
      if (get("@annotation_id") != null && !String.valueOf(sOriginalLabel).equals(sLabel)) return Change.Operation.Update;
      return Change.Operation.NoChange;
   }
} // end of class Annotation
