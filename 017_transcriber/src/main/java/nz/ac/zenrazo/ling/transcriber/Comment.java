package nz.ac.zenrazo.ling.transcriber;

/**
 * A transcriber's comment within the text of a sync.
 */
public class Comment extends Event
{
   /**
    * Constructor
    * @param sDescription The comment.
    */
   public Comment(String sDescription)
   {
      // A comment has no type or extent; toXml writes only its description.
      super(sDescription, null, null);
   } // end of constructor

   /**
    * The comment as a Transcriber element.
    * @return The XML element.
    */
   public String toXml()
   {
      return "<Comment desc=\"" + Transcription.escape(getDescription()) + "\"/>";
   }
} // end of class Comment
