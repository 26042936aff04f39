package nz.ac.zenrazo.ling.transcriber;

import java.util.Vector;

/**
 * A turn of a Transcriber transcript: one speaker, or several speaking at once, and their syncs.
 */
public class Turn
{
   private Section section;
   private String sSpeakerId = "";
   private String sStartTime = "";
   private String sEndTime = "";
   private Vector<Sync> vSyncs = new Vector<Sync>();

   /**
    * Constructor; the turn is not added to the section until the section's or transcript's
    * addTurn is called.
    * @param section The section the turn belongs to.
    */
   public Turn(Section section)
   {
      // The constructor does not register the turn, so it appears in no list until addTurn is
      // called.
      this.section = section;
   } // end of constructor

   /**
    * The section the turn belongs to.
    * @return The section.
    */
   public Section getSection() { return section; }
   /**
    * The speaker id, or space-separated ids for simultaneous speech; "" when there is none.
    * @return The id(s).
    */
   public String getSpeakerId() { return sSpeakerId; }
   /**
    * The speaker id, or space-separated ids for simultaneous speech.
    * @param sSpeakerId The id(s).
    */
   public void setSpeakerId(String sSpeakerId) { this.sSpeakerId = sSpeakerId == null ? "" : sSpeakerId; }
   /**
    * Start time, "" when it is to be taken from the syncs.
    * @param sStartTime The time in seconds.
    */
   public void setStartTime(String sStartTime) { this.sStartTime = sStartTime; }
   /**
    * End time, "" when it is to be taken from the syncs.
    * @param sEndTime The time in seconds.
    */
   public void setEndTime(String sEndTime) { this.sEndTime = sEndTime; }
   /**
    * The turn's syncs.
    * @return The syncs.
    */
   public Vector<Sync> getSyncs() { return vSyncs; }
   /**
    * Adds a sync at the end of the turn.
    * @param sync The sync.
    */
   public void addSync(Sync sync) { vSyncs.add(sync); }

   /**
    * The start time set, or else the first sync's time, or 0.
    * @return The time in seconds.
    */
   public double getStartTimeAsDouble()
   {
      // A start set here must parse as a number, or NumberFormatException is thrown.
      if (sStartTime.length() > 0) return Double.parseDouble(sStartTime);
      // With no start set and no syncs, the turn starts at 0.
      return vSyncs.size() == 0 ? 0.0 : vSyncs.firstElement().getTimeAsDouble();
   }

   /**
    * The end time set, or else the last sync's end (or its time when it has no end), or the start
    * time when there are no syncs.
    * @return The time in seconds.
    */
   public double getEndTimeAsDouble()
   {
      if (sEndTime.length() > 0) return Double.parseDouble(sEndTime);
      // For example, with no end set and a last sync at time "7" with no end, the turn ends at 7.
      // With no syncs, its length is 0.
      return vSyncs.size() == 0 ? getStartTimeAsDouble() : vSyncs.lastElement().getEndTimeAsDouble();
   }
} // end of class Turn
