package nz.ac.zenrazo.ling.transcriber;

import java.util.Vector;

/**
 * A section of a Transcriber transcript, holding turns.
 */
public class Section
{
   private Transcription transcription;
   /**
    * A section read without a type attribute keeps "report".
    */
   private String sType = "report";
   private String sStartTime = "";
   private String sEndTime = "";
   private Vector<Turn> vTurns = new Vector<Turn>();

   /**
    * Constructor
    * @param transcription The transcript the section belongs to.
    */
   public Section(Transcription transcription)
   {
      this.transcription = transcription;
   } // end of constructor

   /**
    * The transcript the section belongs to.
    * @return The transcript.
    */
   public Transcription getTranscription() { return transcription; }
   /**
    * The section type, e.g. "report".
    * @return The type.
    */
   public String getType() { return sType; }
   /**
    * The section type, e.g. "report".
    * @param sType The type.
    */
   public void setType(String sType) { this.sType = sType; }
   /**
    * Start time, "" when it is to be taken from the turns.
    * @param sStartTime The time in seconds.
    */
   public void setStartTime(String sStartTime) { this.sStartTime = sStartTime; }
   /**
    * End time, "" when it is to be taken from the turns.
    * @param sEndTime The time in seconds.
    */
   public void setEndTime(String sEndTime) { this.sEndTime = sEndTime; }
   /**
    * The section's turns.
    * @return The turns.
    */
   public Vector<Turn> getTurns() { return vTurns; }

   /**
    * Adds a turn to the section, and to the transcript's list of all turns; a turn already there
    * is not added again.
    * @param turn The turn.
    */
   public void addTurn(Turn turn)
   {
      // Both lists are checked. Adding a turn twice, or through both this method and
      // Transcription.addTurn, leaves one copy in each list.
      if (!vTurns.contains(turn)) vTurns.add(turn);
      if (!transcription.getTurns().contains(turn)) transcription.getTurns().add(turn);
   } // end of addTurn()

   /**
    * The start time set, or else the first turn's start.
    * @return The time in seconds.
    */
   public double getStartTimeAsDouble()
   {
      // A time set here must parse as a number, or NumberFormatException is thrown.
      if (sStartTime.length() > 0) return Double.parseDouble(sStartTime);
      // With no start set and no turns, the section starts at 0.
      return vTurns.size() == 0 ? 0.0 : vTurns.firstElement().getStartTimeAsDouble();
   }

   /**
    * The end time set, or else the last turn's end.
    * @return The time in seconds.
    */
   public double getEndTimeAsDouble()
   {
      if (sEndTime.length() > 0) return Double.parseDouble(sEndTime);
      // With no end set and no turns, the section ends where it starts, so its length is 0.
      return vTurns.size() == 0 ? getStartTimeAsDouble() : vTurns.lastElement().getEndTimeAsDouble();
   }
} // end of class Section
