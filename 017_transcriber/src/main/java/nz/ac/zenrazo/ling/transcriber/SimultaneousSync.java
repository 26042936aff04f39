package nz.ac.zenrazo.ling.transcriber;

/**
 * One speaker's part of a sync with simultaneous speech; its times are those of the sync.
 */
public class SimultaneousSync extends Sync
{
   private Sync parent;
   private String sWho;

   /**
    * Constructor
    * @param parent The sync holding the simultaneous speech.
    * @param sWho The speaker's id.
    */
   public SimultaneousSync(Sync parent, String sWho)
   {
      // The constructor does not add this part to the turn's syncs; it is kept only in the
      // parent's list.
      super(parent.getTurn());
      this.parent = parent;
      this.sWho = sWho;
   } // end of constructor

   /**
    * The speaker's id.
    * @return The id.
    */
   public String getWho() { return sWho; }
   /** The sync's start time. */
   public String getTime() { return parent.getTime(); }
   /** The sync's end time. */
   public String getEndTime() { return parent.getEndTime(); }
} // end of class SimultaneousSync
