package nz.ac.zenrazo.ling.transcriber;

/**
 * An event within the text of a sync, e.g. a noise or a lexical note.
 */
public class Event
{
   /**
    * The fields are set only by the constructor, and there are no setters, so an event never
    * changes once made.
    */
   private String sDescription;
   private String sType;
   private String sExtent;

   /**
    * Constructor
    * @param sDescription What happened, e.g. "LAUGH".
    * @param sType The kind of event, e.g. "noise", "lexical".
    * @param sExtent What it covers, e.g. "previous", "instantaneous".
    */
   public Event(String sDescription, String sType, String sExtent)
   {
      this.sDescription = sDescription;
      this.sType = sType;
      this.sExtent = sExtent;
   } // end of constructor

   /**
    * What happened.
    * @return The description.
    */
   public String getDescription() { return sDescription; }
   /**
    * The kind of event.
    * @return The type.
    */
   public String getType() { return sType; }
   /**
    * What the event covers.
    * @return The extent.
    */
   public String getExtent() { return sExtent; }

   /**
    * The event as a Transcriber element.
    * @return The XML element.
    */
   public String toXml()
   {
      // Every attribute goes through escape, so a null type or extent is written as an empty
      // attribute.
      return "<Event desc=\"" + Transcription.escape(sDescription) + "\" type=\""
         + Transcription.escape(sType) + "\" extent=\"" + Transcription.escape(sExtent) + "\"/>";
   }
} // end of class Event
