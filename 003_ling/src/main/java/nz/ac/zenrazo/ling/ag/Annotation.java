package nz.ac.zenrazo.ling.ag;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * An annotation of a graph: a label on a layer from one anchor to another, with the annotations of
 * other layers that annotate the same thing (peers) or lie within it (contained).
 */
public class Annotation implements Cloneable
{
   /** A change to be made to the store. */
   public enum DeltaType { NoChange, Insert, Update, Delete }

   /** Order within a layer: by start offset (unknown offsets last), then order of creation. */
   static final Comparator<Annotation> ORDER = new Comparator<Annotation>()
   {
      // Never returns 0 for two distinct annotations made by the constructor, because the sequence
      // breaks ties. This matters because a TreeSet drops an element that compares 0 to one it
      // already holds.
      public int compare(Annotation a, Annotation b)
      {
         // A missing start anchor counts as an unknown offset, the same as a null offset.
         Double dA = a.getStartAnchor() == null ? null : a.getStartAnchor().getOffset();
         Double dB = b.getStartAnchor() == null ? null : b.getStartAnchor().getOffset();
         if (dA == null || dB == null)
         {
            // One unknown offset sorts after a known one, e.g. 1.5 before null. Two unknown
            // offsets fall through to the sequence.
            if (dA != dB) return dA == null ? 1 : -1;
         }
         else if (!dA.equals(dB)) return dA.compareTo(dB);
         return Long.compare(a.lSequence, b.lSequence);
      }
   };
   /**
    * Shared by all annotations, so the sequence counts creation across the whole program, not per
    * graph.
    */
   private static long lNextSequence = 0;

   /** ID in the store, or 0 for a new annotation. */
   protected long lId;
   /** Layer. */
   protected int iLayerId;
   /** Label. */
   protected String sLabel;
   /** Label status. */
   protected byte bLabelStatus;
   /** The graph. */
   protected AnnotationGraph graph;
   /** Start. */
   protected Anchor startAnchor;
   /** End. */
   protected Anchor endAnchor;
   /**
    * Set when the constructor runs. clone() runs no initializers, so a copy keeps its original's
    * sequence and compares equal to it.
    */
   private long lSequence = lNextSequence++;
   /**
    * Every annotation starts as NoChange until a caller sets otherwise, even one with ID 0.
    */
   private DeltaType deltaType = DeltaType.NoChange;
   /**
    * Peers are keyed by layer ID; each list keeps insertion order.
    */
   private Map<Integer,Vector<Annotation>> mPeers = new HashMap<Integer,Vector<Annotation>>();
   /**
    * Contained annotations are keyed by layer ID, each set sorted by ORDER.
    */
   private Map<Integer,SortedSet<Annotation>> mContained = new HashMap<Integer,SortedSet<Annotation>>();

   /**
    * Constructor
    * @param graph The graph.
    * @param iLayerId The layer.
    * @param sLabel The label.
    * @param bLabelStatus The label status.
    */
   public Annotation(AnnotationGraph graph, int iLayerId, String sLabel, byte bLabelStatus)
   {
      this.graph = graph;
      this.iLayerId = iLayerId;
      this.sLabel = sLabel;
      this.bLabelStatus = bLabelStatus;
   }

   /** ID in the store. @return The ID, or 0 for a new annotation. */
   public long getId() { return lId; }
   /** ID in the store. @param lId The ID. */
   public void setId(long lId) { this.lId = lId; }
   /** Layer. @return The layer ID. */
   public int getLayerId() { return iLayerId; }
   /** Label. @return The label. */
   public String getLabel() { return sLabel; }
   /** Label. @param sLabel The label. */
   public void setLabel(String sLabel) { this.sLabel = sLabel; }
   /** Label status. @return The status. */
   public byte getLabelStatus() { return bLabelStatus; }
   /** The graph. @return The graph. */
   public AnnotationGraph getGraph() { return graph; }
   /** Start. @return The anchor. */
   public Anchor getStartAnchor() { return startAnchor; }
   /** Start. @param startAnchor The anchor. */
   public void setStartAnchor(Anchor startAnchor) { this.startAnchor = startAnchor; }
   /** End. @return The anchor. */
   public Anchor getEndAnchor() { return endAnchor; }
   /** End. @param endAnchor The anchor. */
   public void setEndAnchor(Anchor endAnchor) { this.endAnchor = endAnchor; }
   /** The change to make to the store. @return The change. */
   public DeltaType getDeltaType() { return deltaType; }
   /** The change to make to the store. @param deltaType The change. */
   public void setDeltaType(DeltaType deltaType) { this.deltaType = deltaType; }

   /**
    * The annotations of a layer that annotate the same thing as this one.
    * @param iLayerId The layer.
    * @return The annotations, perhaps none.
    */
   public Vector<Annotation> getPeerAnnotationsLayer(int iLayerId)
   {
      // Creates and stores an empty list on first use, so callers can add to the result and the
      // change stays here. Even a plain lookup leaves an empty entry behind.
      return mPeers.computeIfAbsent(iLayerId, l -> new Vector<Annotation>());
   }

   /**
    * The first annotation of a layer that annotates the same thing as this one.
    * @param iLayerId The layer.
    * @return The annotation, or null.
    */
   public Annotation getPeerAnnotation(int iLayerId)
   {
      // Asking about a layer with no peers still leaves an empty list for it.
      Vector<Annotation> vPeers = getPeerAnnotationsLayer(iLayerId);
      return vPeers.size() == 0 ? null : vPeers.firstElement();
   }

   /**
    * Adds an annotation that annotates the same thing as this one.
    * @param peer The annotation.
    */
   public void addPeerAnnotation(Annotation peer)
   {
      // There is no duplicate check, so adding the same peer twice lists it twice. The peer is not
      // linked back to this annotation.
      getPeerAnnotationsLayer(peer.getLayerId()).add(peer);
   }

   /**
    * The annotations of a layer within this one, in order.
    * @param iLayerId The layer.
    * @return The annotations, perhaps none.
    */
   public SortedSet<Annotation> getContainedAnnotationsLayer(int iLayerId)
   {
      // Because the set uses ORDER, a copy of an annotation already present is not added.
      return mContained.computeIfAbsent(iLayerId, l -> new TreeSet<Annotation>(ORDER));
   }

   /**
    * Adds an annotation within this one.
    * @param contained The annotation.
    */
   public void addContainedAnnotation(Annotation contained)
   {
      // This link is one-way; the contained annotation is not told of its container.
      getContainedAnnotationsLayer(contained.getLayerId()).add(contained);
   }

   /**
    * A copy, of the same class, without its peers and contained annotations.
    * @return The copy.
    */
   public Annotation copy()
   {
      try
      {
         // Object.clone is shallow, so the copy shares the graph and anchors and keeps the ID,
         // sequence and DeltaType.
         Annotation copy = (Annotation)clone();
         // Fresh maps keep peers added to the copy out of the original's lists.
         copy.mPeers = new HashMap<Integer,Vector<Annotation>>();
         copy.mContained = new HashMap<Integer,SortedSet<Annotation>>();
         return copy;
      }
      catch (CloneNotSupportedException exception)
      {
         // The class implements Cloneable, so this is not expected. It is wrapped so that callers
         // need not catch it.
         throw new RuntimeException(exception);
      }
   }

   /** e.g. "2#5:hello". */
   public String toString() { return iLayerId + "#" + lId + ":" + sLabel; }
} // end of class Annotation
