package nz.ac.zenrazo.ling;

/**
 * Rewrites a piece of text, e.g. the label of an interval or a word before it is stored.
 */
public interface TextConverter
{
   /**
    * Converts the given text.
    * @param text The original text.
    * @return The converted text.
    */
   public String convert(String text);
} // end of interface TextConverter
