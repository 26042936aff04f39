package nz.ac.zenrazo.ling.porterstemmer;

import opennlp.tools.stemmer.PorterStemmer;

/**
 * Porter stemmer that is fed one character at a time: {@link #add(char)} the characters of a word,
 * {@link #stem()} it, and {@link #toString()} gives the stem. Each {@link #stem()} starts a new
 * word. The stemming itself is done by OpenNLP's Porter stemmer.
 */
public class Stemmer
{
   private PorterStemmer stemmer = new PorterStemmer();
   private StringBuilder word = new StringBuilder();
   /**
    * Empty, not null, before the first stem(), so toString() gives "".
    */
   private String sStem = "";

   /**
    * Adds a character to the word being stemmed.
    * @param ch The character.
    */
   public void add(char ch)
   {
      word.append(ch);
   }

   /**
    * Stems the characters added since the last stem, and starts a new word.
    */
   public void stem()
   {
      sStem = stemmer.stem(word.toString());
      // Cleared after stemming so the next add() starts a new word; stem() with nothing added
      // stems "".
      word.setLength(0);
   }

   /**
    * The stem of the last word stemmed.
    * @return The stem.
    */
   public String toString()
   {
      return sStem;
   }
} // end of class Stemmer
