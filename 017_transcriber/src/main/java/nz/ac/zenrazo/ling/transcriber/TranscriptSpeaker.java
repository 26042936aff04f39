package nz.ac.zenrazo.ling.transcriber;

/**
 * A speaker of a Transcriber transcript.
 */
public class TranscriptSpeaker
{
   private Transcription transcription;
   /**
    * Id and name start as "", so a speaker who is never given them is written with empty
    * attributes.
    */
   private String sId = "";
   private String sName = "";
   /**
    * This is 0 until set. build numbers speakers from 1 in document order.
    */
   private int iSpeakerNumber;

   /**
    * Constructor
    * @param transcription The transcript the speaker belongs to.
    */
   public TranscriptSpeaker(Transcription transcription)
   {
      this.transcription = transcription;
   } // end of constructor

   /**
    * The speaker's id in the transcript, e.g. "spk1".
    * @return The id.
    */
   public String getId() { return sId; }
   /**
    * The speaker's id in the transcript, e.g. "spk1".
    * @param sId The id.
    */
   public void setId(String sId) { this.sId = sId; }
   /**
    * The speaker's name.
    * @return The name.
    */
   public String getName() { return sName; }
   /**
    * The speaker's name.
    * @param sName The name.
    */
   public void setName(String sName) { this.sName = sName; }
   /**
    * The speaker's position in the transcript's speaker list, from 1.
    * @return The number.
    */
   public int getSpeakerNumber() { return iSpeakerNumber; }
   /**
    * The speaker's position in the transcript's speaker list, from 1.
    * @param iSpeakerNumber The number.
    */
   public void setSpeakerNumber(int iSpeakerNumber) { this.iSpeakerNumber = iSpeakerNumber; }
} // end of class TranscriptSpeaker
