// Stand-in for the outside annotation-graph library's Graph class (nzilbb.ag), which can't be had
// here: one transcript's annotations and anchors on some of its layers, with change tracking.
package nzilbb.ag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A transcript as a graph: its layers, annotations and anchors. A script may call
 * {@link #getId()}, {@link #getLayer(String)}, {@link #all(String)} and
 * {@link #createAnnotation(Anchor,Anchor,String,String,Annotation)}.
 */
public class Graph
{
   private String sId;
   private Map<String,Layer> mLayers = new LinkedHashMap<String,Layer>();
   private Map<String,Annotation> mAnnotations = new LinkedHashMap<String,Annotation>();
   private Map<String,Anchor> mAnchors = new LinkedHashMap<String,Anchor>();
   private boolean bTracking = false;

   /**
    * Constructor
    * @param sId The transcript's name.
    */
   public Graph(String sId) { this.sId = sId; }

   /** The transcript's name. @return The ID. */
   public String getId() { return sId; }
   /** A layer of the graph. @param sLayerId Its ID. @return The layer, or null. */
   public Layer getLayer(String sLayerId) { return mLayers.get(sLayerId); }
   /** The layers. @return The layers by ID. */
   public Map<String,Layer> getLayers() { return mLayers; }
   /** The annotations. @return The annotations by ID. */
   public Map<String,Annotation> getAnnotationsById() { return mAnnotations; }
   /** The anchors. @return The anchors by ID. */
   public Map<String,Anchor> getAnchors() { return mAnchors; }
   /** From now on, new annotations and anchors and changed labels are changes. */
   public void trackChanges() { bTracking = true; }

   /**
    * Adds an annotation (and its anchors) to the graph.
    * @param annotation The annotation.
    * @return The annotation.
    */
   public Annotation addAnnotation(Annotation annotation)
   {
      for (Anchor anchor : new Anchor[] { annotation.getStart(), annotation.getEnd() })
      {
         if (!mAnchors.containsKey(anchor.getId()))
         {
            anchor.bCreated = bTracking;
            mAnchors.put(anchor.getId(), anchor);
         }
      }
      annotation.bCreated = bTracking;
      mAnnotations.put(annotation.getId(), annotation);
      return annotation;
   }

   /**
    * The annotations of a layer, in order of start time.
    * @param sLayerId The layer.
    * @return The annotations.
    */
   public Annotation[] all(String sLayerId)
   {
      Vector<Annotation> vAnnotations = new Vector<Annotation>();
      for (Annotation a : mAnnotations.values()) if (a.getLayerId().equals(sLayerId)) vAnnotations.add(a);
      vAnnotations.sort((a, b) -> Double.compare(a.getStart().getOffset(), b.getStart().getOffset()));
      return vAnnotations.toArray(new Annotation[0]);
   }

   /**
    * Creates an annotation on a layer.
    * @param start Its start, an anchor of the graph.
    * @param end Its end, an anchor of the graph.
    * @param sLayerId Its layer.
    * @param sLabel Its label.
    * @param parent Its parent, e.g. the word it annotates, or null.
    * @return The new annotation.
    */
   public Annotation createAnnotation(Anchor start, Anchor end, String sLayerId, String sLabel, Annotation parent)
   {
      return addAnnotation(new Annotation(sLayerId, sLabel, start, end, parent));
   }

   /**
    * Whether anything has changed since changes were first tracked.
    * @return Update if something has, else NoChange.
    */
   public Change.Operation getChange()
   {
      for (Annotation a : mAnnotations.values()) if (a.getChange() != Change.Operation.NoChange) return Change.Operation.Update;
      for (Anchor a : mAnchors.values()) if (a.getChange() != Change.Operation.NoChange) return Change.Operation.Update;
      return Change.Operation.NoChange;
   }
} // end of class Graph
