package nz.ac.zenrazo.ling.ag;

/**
 * A time point of an annotation graph: its ID in the store's <code>anchor</code> table (0 for a
 * new anchor), its offset in seconds (null when unknown) and its alignment status.
 */
public class Anchor
{
   /** ID in the store, or 0 for a new anchor. */
   protected long lId;
   /** Offset in seconds, or null. */
   protected Double dOffset;
   /** Alignment status, e.g. 50 for automatically aligned. */
   protected byte bAlignmentStatus;
   /** The graph. */
   protected AnnotationGraph graph;

   /**
    * Constructor for a new anchor.
    * @param graph The graph.
    * @param dOffset Offset in seconds.
    * @param bAlignmentStatus Alignment status.
    */
   public Anchor(AnnotationGraph graph, double dOffset, byte bAlignmentStatus)
   {
      // New anchors get ID 0, which marks them as not yet stored; DbGraphFragment.updateDatabase
      // saves every anchor whose ID is 0. The offset is boxed from a double, so here it is never
      // null.
      this(graph, 0, dOffset, bAlignmentStatus);
   }

   /**
    * Constructor for an anchor of the store.
    * @param graph The graph.
    * @param lId Its ID.
    * @param dOffset Offset in seconds, or null.
    * @param bAlignmentStatus Alignment status.
    */
   public Anchor(AnnotationGraph graph, long lId, Double dOffset, byte bAlignmentStatus)
   {
      // The Double offset is kept as given, so null stays null and toString shows e.g. "#12@null".
      this.graph = graph;
      this.lId = lId;
      this.dOffset = dOffset;
      this.bAlignmentStatus = bAlignmentStatus;
   }

   /** ID in the store. @return The ID, or 0 for a new anchor. */
   public long getId() { return lId; }
   /** ID in the store. @param lId The ID. */
   public void setId(long lId) { this.lId = lId; }
   /** Offset. @return Seconds, or null. */
   public Double getOffset() { return dOffset; }
   /** Offset. @param dOffset Seconds. */
   public void setOffset(double dOffset) { this.dOffset = dOffset; }
   /** Alignment status. @return The status. */
   public byte getAlignmentStatus() { return bAlignmentStatus; }
   /** Alignment status. @param bAlignmentStatus The status. */
   public void setAlignmentStatus(byte bAlignmentStatus) { this.bAlignmentStatus = bAlignmentStatus; }
   /** The graph. @return The graph. */
   public AnnotationGraph getGraph() { return graph; }
   /** The graph. @param graph The graph. */
   public void setGraph(AnnotationGraph graph) { this.graph = graph; }

   /** e.g. "#12@1.5". */
   public String toString() { return "#" + lId + "@" + dOffset; }
} // end of class Anchor
