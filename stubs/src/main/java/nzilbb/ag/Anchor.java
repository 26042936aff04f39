// Stand-in for the outside annotation-graph library's Anchor class (nzilbb.ag), which can't be had
// here: a time point of a graph, with change tracking.
package nzilbb.ag;

import java.util.HashMap;
import java.util.Map;

/**
 * A time point of a graph; a store keeps its own attributes on it (e.g. "@anchor_id").
 */
public class Anchor
{
   private Double dOffset;
   private Integer iConfidence;
   boolean bCreated = false;
   private Map<String,Object> mAttributes = new HashMap<String,Object>();

   /**
    * Constructor
    * @param dOffset Its time in seconds.
    */
   public Anchor(Double dOffset) { this.dOffset = dOffset; }

   /** The anchor's ID. @return The ID. */
   public String getId() { return "n_" + (get("@anchor_id") == null ? "new" + System.identityHashCode(this) : get("@anchor_id")); }
   /** The time. @return Seconds. */
   public Double getOffset() { return dOffset; }
   /** Confidence. @return The confidence, or null. */
   public Integer getConfidence() { return iConfidence; }
   /** Confidence. @param iConfidence The confidence. */
   public void setConfidence(Integer iConfidence) { this.iConfidence = iConfidence; }
   /** An attribute. @param sKey Its key. @return Its value, or null. */
   public Object get(String sKey) { return mAttributes.get(sKey); }
   /** An attribute. @param sKey Its key. @param value Its value. */
   public void put(String sKey, Object value) { mAttributes.put(sKey, value); }
   /** What has happened to it since the graph's changes were first tracked. @return The change. */
   public Change.Operation getChange() { return bCreated ? Change.Operation.Create : Change.Operation.NoChange; }
} // end of class Anchor
