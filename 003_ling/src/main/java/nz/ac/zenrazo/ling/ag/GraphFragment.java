package nz.ac.zenrazo.ling.ag;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A part of an annotation graph between two anchors: its anchors, its annotations by layer, and
 * the annotation that defines it.
 * <p>An edited copy is made with {@link #copyAnchor(Anchor)} and {@link #copyAnnotation(Annotation)},
 * and its changes put back with {@link #merge(GraphFragment,boolean,Vector,HashMap)}.
 */
public class GraphFragment
{
   private AnnotationGraph graph;
   private Anchor startAnchor;
   private Anchor endAnchor;
   private Annotation definingAnnotation;
   private Map<Integer,LayerInfo> mLayerInfo = new TreeMap<Integer,LayerInfo>();
   /** Anchors: those of the store by ID, new ones by identity. */
   private Map<Object,Anchor> mAnchors = new LinkedHashMap<Object,Anchor>();
   /**
    * A TreeMap, so layers are always visited by ascending ID: merge handles words (layer 0) before
    * their orthography (layer 2).
    */
   private Map<Integer,Vector<Annotation>> mLayers = new TreeMap<Integer,Vector<Annotation>>();
   /** Anchors of the store whose offset or alignment has changed. */
   protected Set<Anchor> setChangedAnchors = new HashSet<Anchor>();

   /** The graph. @return The graph. */
   public AnnotationGraph getGraph() { return graph; }
   /** The graph. @param graph The graph. */
   public void setGraph(AnnotationGraph graph) { this.graph = graph; }
   /** Start. @return The anchor. */
   public Anchor getStartAnchor() { return startAnchor; }
   /** Start. @param startAnchor The anchor. */
   public void setStartAnchor(Anchor startAnchor) { this.startAnchor = startAnchor; }
   /** End. @return The anchor. */
   public Anchor getEndAnchor() { return endAnchor; }
   /** End. @param endAnchor The anchor. */
   public void setEndAnchor(Anchor endAnchor) { this.endAnchor = endAnchor; }
   /** The annotation that defines the fragment, e.g. an utterance. @return The annotation. */
   public Annotation getDefiningAnnotation() { return definingAnnotation; }
   /** The annotation that defines the fragment. @param definingAnnotation The annotation. */
   public void setDefiningAnnotation(Annotation definingAnnotation) { this.definingAnnotation = definingAnnotation; }
   /** What is known of the fragment's layers, by layer ID. @return The layer infos. */
   public Map<Integer,LayerInfo> getLayerInfo() { return mLayerInfo; }
   /** The anchors. @return The anchors. */
   public Collection<Anchor> getAnchors() { return mAnchors.values(); }

   /**
    * The key of an anchor: its ID in the store, or itself when it is new.
    */
   private static Object key(Anchor anchor) { return anchor.getId() == 0 ? anchor : (Object)anchor.getId(); }

   /**
    * Adds an anchor, if the fragment has none with its ID.
    * @param anchor The anchor.
    */
   public void addAnchor(Anchor anchor)
   {
      // The first anchor for a key wins, and a later object with the same store ID is dropped. New
      // anchors (ID 0) are keyed by the object, so ID 0 is never a shared key.
      mAnchors.putIfAbsent(key(anchor), anchor);
   }

   /**
    * This fragment's copy of an anchor: the same ID, offset, alignment and graph, and the same copy
    * for the same ID.
    * @param anchor The anchor.
    * @return The copy.
    */
   public Anchor copyAnchor(Anchor anchor)
   {
      // A new anchor (ID 0) is looked up by the object itself, not by its ID.
      Anchor copy = mAnchors.get(key(anchor));
      if (copy == null)
      {
         copy = new Anchor(anchor.getGraph(), anchor.getId(), anchor.getOffset(), anchor.getAlignmentStatus());
         addAnchor(copy);
      }
      return copy;
   }

   /**
    * A copy of an annotation, of the same class, without its peers and contained annotations.
    * @param annotation The annotation.
    * @return The copy.
    */
   public Annotation copyAnnotation(Annotation annotation)
   {
      return annotation.copy();
   }

   /**
    * The annotations of a layer, in order.
    * @param iLayerId The layer.
    * @return The annotations, perhaps none.
    */
   public Vector<Annotation> getLayer(int iLayerId)
   {
      // Asking for a layer creates it empty in mLayers. The list returned is the fragment's own,
      // so adding to it adds to the fragment.
      return mLayers.computeIfAbsent(iLayerId, l -> new Vector<Annotation>());
   }

   /**
    * All the annotations, layer by layer.
    * @return The annotations.
    */
   Vector<Annotation> getAnnotations()
   {
      Vector<Annotation> vAll = new Vector<Annotation>();
      for (Vector<Annotation> vLayer : mLayers.values()) vAll.addAll(vLayer);
      return vAll;
   }

   /**
    * Adds an annotation to its layer, and its anchors.
    * @param annotation The annotation.
    */
   public void addAnnotation(Annotation annotation)
   {
      // There is no check for duplicates: adding the same annotation twice lists it twice.
      getLayer(annotation.getLayerId()).add(annotation);
      if (annotation.getStartAnchor() != null) addAnchor(annotation.getStartAnchor());
      if (annotation.getEndAnchor() != null) addAnchor(annotation.getEndAnchor());
   }

   /**
    * Puts the changes of an edited copy into this fragment: anchors' new offsets and alignments,
    * new anchors, changed labels and anchors of annotations, and new annotations, which are
    * marked to be inserted or updated. A word (layer 0) that gets new anchors passes them to its
    * orthography, its peers on layer 2.
    * @param edit The edited copy.
    * @param bDeleteMissing Whether annotations missing from the edit are deleted (not supported:
    * only false).
    * @param vErrors Where changes that can't be merged are reported.
    * @param mSummaries Where the inserts and updates of each layer are counted.
    */
   public void merge(GraphFragment edit, boolean bDeleteMissing, Vector<MergeError> vErrors,
                     HashMap<Integer,DeltaSummary> mSummaries)
   {
      // This is only reported; the merge goes on as if the flag were false.
      if (bDeleteMissing) vErrors.add(new MergeError("Deleting missing annotations is not supported"));
      // Keyed by object identity, so each edited anchor maps to exactly one anchor here, whatever
      // Anchor.equals does.
      Map<Anchor,Anchor> mMapped = new IdentityHashMap<Anchor,Anchor>();
      Vector<Annotation> vWordsMoved = new Vector<Annotation>();
      for (Anchor edited : edit.getAnchors())
      {
         Anchor original = mAnchors.get(key(edited));
         if (original == null)
         { // new
            // The edit's new anchor object itself is taken, not a copy, so both fragments then
            // share it.
            addAnchor(edited);
            original = edited;
         }
         else if (original != edited && (!Objects.equals(original.getOffset(), edited.getOffset())
                                         || original.getAlignmentStatus() != edited.getAlignmentStatus()))
         {
            // A null offset in the edit leaves the original offset, but the alignment status is
            // still taken.
            if (edited.getOffset() != null) original.setOffset(edited.getOffset());
            original.setAlignmentStatus(edited.getAlignmentStatus());
            // Only anchors that were already here are recorded; new anchors are not.
            setChangedAnchors.add(original);
         }
         mMapped.put(edited, original);
      } // next anchor
      for (Vector<Annotation> vLayer : edit.mLayers.values())
      {
         for (Annotation edited : vLayer)
         {
            // A summary is made for every layer seen in the edit, even when nothing in it changes.
            DeltaSummary summary = mSummaries.computeIfAbsent(edited.getLayerId(), l -> new DeltaSummary());
            Anchor start = edited.getStartAnchor() == null ? null : mMapped.getOrDefault(edited.getStartAnchor(), edited.getStartAnchor());
            Anchor end = edited.getEndAnchor() == null ? null : mMapped.getOrDefault(edited.getEndAnchor(), edited.getEndAnchor());
            if (start != null) addAnchor(start);
            if (end != null) addAnchor(end);
            // ID 0 marks a new annotation; the edited object itself is added, not a copy.
            if (edited.getId() == 0)
            { // new
               edited.setStartAnchor(start);
               edited.setEndAnchor(end);
               edited.setDeltaType(Annotation.DeltaType.Insert);
               addAnnotation(edited);
               summary.iInserted++;
               continue;
            }
            Annotation original = null;
            // A linear search of the layer; if an ID is there twice, the last match wins.
            for (Annotation a : getLayer(edited.getLayerId())) if (a.getId() == edited.getId()) original = a;
            // Anchors are compared by identity. This holds because start and end were mapped to
            // this fragment's anchors above, so an unchanged anchor is the same object.
            boolean bMoved = original != null && (original.getStartAnchor() != start || original.getEndAnchor() != end);
            if (original == null)
            {
               // This annotation is skipped and the merge goes on with the rest.
               vErrors.add(new MergeError("Annotation " + edited + " is not in " + this));
            }
            else if (!Objects.equals(original.getLabel(), edited.getLabel()) || bMoved)
            {
               if (bMoved && original.getLayerId() == 0) vWordsMoved.add(original);
               original.setLabel(edited.getLabel());
               original.setStartAnchor(start);
               original.setEndAnchor(end);
               // An annotation not yet inserted must stay an Insert, or saving would update by an
               // ID the store has not given it.
               if (original.getDeltaType() != Annotation.DeltaType.Insert) original.setDeltaType(Annotation.DeltaType.Update);
               summary.iUpdated++;
            }
         } // next annotation
      } // next layer
      for (Annotation word : vWordsMoved)
      { // after the layers, so that an unchanged copy of the orthography can't undo this
         for (Annotation orthography : word.getPeerAnnotationsLayer(2))
         {
            orthography.setStartAnchor(word.getStartAnchor());
            orthography.setEndAnchor(word.getEndAnchor());
            if (orthography.getDeltaType() != Annotation.DeltaType.Insert) orthography.setDeltaType(Annotation.DeltaType.Update);
            // Counted once per orthography moved, even if the layer loop above already counted it.
            mSummaries.computeIfAbsent(2, l -> new DeltaSummary()).iUpdated++;
         }
      } // next word moved
   } // end of merge()

   /** e.g. "interview01 12.5-15.75". */
   public String toString()
   {
      // "?" stands for a missing graph or anchor; an anchor without an offset prints as null.
      return (graph == null ? "?" : graph.getName()) + " "
         + (startAnchor == null ? "?" : startAnchor.getOffset()) + "-" + (endAnchor == null ? "?" : endAnchor.getOffset());
   }
} // end of class GraphFragment
