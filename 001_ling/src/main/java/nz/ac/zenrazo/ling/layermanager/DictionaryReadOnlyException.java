package nz.ac.zenrazo.ling.layermanager;

/**
 * Thrown when a read-only dictionary is asked to change.
 */
public class DictionaryReadOnlyException extends Exception
{
   /**
    * Exception is Serializable; a fixed ID keeps its serialized form stable.
    */
   private static final long serialVersionUID = 1L;

   /** Constructor */
   public DictionaryReadOnlyException()
   {
      super("Dictionary is read-only");
   }
} // end of class DictionaryReadOnlyException
