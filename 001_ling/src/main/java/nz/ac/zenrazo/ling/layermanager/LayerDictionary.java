package nz.ac.zenrazo.ling.layermanager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;

/**
 * A dictionary of a layer manager: words and their entries, some of which may be edited. By
 * default it is read-only and makes no suggestions.
 */
public abstract class LayerDictionary
{
   private Labbcat labbcat;
   /**
    * This is the dictionary's own connection, kept apart from the store's shared one.
    */
   private Connection connection;

   /**
    * Constructor
    * @param labbcat The store.
    */
   public LayerDictionary(Labbcat labbcat)
   {
      this.labbcat = labbcat;
   } // end of constructor

   /**
    * The store.
    * @return The store.
    */
   public Labbcat getLabbcat() { return labbcat; }

   /**
    * The dictionary's own connection to the store, opened when first asked for and kept open.
    * @return The connection.
    * @throws SQLException If it can't be opened.
    */
   protected Connection getConnection() throws SQLException
   {
      // Only null is checked: once opened, this same connection is returned from then on.
      if (connection == null) connection = labbcat.openConnection();
      return connection;
   } // end of getConnection()

   /**
    * The settings of a layer, parsed as java.util.Properties text.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @return The settings.
    * @throws LayerNotConfiguredException If the layer has no settings.
    * @throws Exception On a database error.
    */
   protected Properties loadSettings(int iLayerId, Integer iAuxiliary) throws LayerNotConfiguredException, Exception
   {
      // Settings are read through the dictionary's own connection, not the store's.
      return LayerTask.parseSettings(getConnection(), iLayerId, iAuxiliary);
   } // end of loadSettings()

   /**
    * All entries for a word.
    * @param sWord The word.
    * @return The entries, or null when there are none.
    * @throws Exception On failure.
    */
   public abstract Vector<String> lookupAllEntries(String sWord) throws Exception;

   /**
    * The first entry for a word.
    * @param sWord The word.
    * @return The entry, or null when there is none.
    * @throws Exception On failure.
    */
   public String lookup(String sWord) throws Exception
   {
      Vector<String> vEntries = lookupAllEntries(sWord);
      // Both null and an empty result give null.
      return vEntries == null || vEntries.size() == 0 ? null : vEntries.firstElement();
   } // end of lookup()

   /**
    * Whether the dictionary can't be edited.
    * @return true if read-only, as by default.
    */
   public boolean isReadOnly() { return true; }

   /**
    * The number of words that can be edited.
    * @return The count.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public int countEditableWords() throws DictionaryReadOnlyException, Exception
   {
      // countAllWords, listEditableWords and listAllWords fall back to the editable-word methods,
      // so by default they throw this too.
      throw new DictionaryReadOnlyException();
   }

   /**
    * The number of words; by default those that can be edited.
    * @return The count.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public int countAllWords() throws DictionaryReadOnlyException, Exception
   {
      // A subclass that overrides only countEditableWords gets this as well. One with words that
      // can't be edited overrides this too.
      return countEditableWords();
   } // end of countAllWords()

   /**
    * Adds an entry for a word.
    * @param sWord The word.
    * @param sEntry The entry.
    * @return A message, or null.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public String add(String sWord, String sEntry) throws DictionaryReadOnlyException, Exception
   {
      throw new DictionaryReadOnlyException();
   }

   /**
    * Adds an entry for a word, with a reference to where it came from; by default the reference
    * is not kept.
    * @param sWord The word.
    * @param sEntry The entry.
    * @param sReference Where the entry came from.
    * @return A message, or null.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public String add(String sWord, String sEntry, String sReference) throws DictionaryReadOnlyException, Exception
   {
      // A subclass that overrides only the two-argument add gets this one too, and the reference
      // is dropped.
      return add(sWord, sEntry);
   } // end of add()

   /**
    * Removes all entries for a word.
    * @param sWord The word.
    * @return A message, or null.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public String remove(String sWord) throws DictionaryReadOnlyException, Exception
   {
      throw new DictionaryReadOnlyException();
   }

   /**
    * Removes one entry for a word.
    * @param sWord The word.
    * @param sEntry The entry.
    * @return A message, or null.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public String remove(String sWord, String sEntry) throws DictionaryReadOnlyException, Exception
   {
      throw new DictionaryReadOnlyException();
   }

   /**
    * The words that can be edited, with their entries.
    * @param iStart The first word, from 0.
    * @param iLength The number of words, 0 for all.
    * @return Words and their entries.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public Hashtable<String,Vector<String>> listEditableWords(int iStart, int iLength)
      throws DictionaryReadOnlyException, Exception
   {
      throw new DictionaryReadOnlyException();
   }

   /**
    * All the words that can be edited, with their entries.
    * @return Words and their entries.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public Hashtable<String,Vector<String>> listEditableWords() throws DictionaryReadOnlyException, Exception
   {
      // Start 0 with length 0 means every editable word.
      return listEditableWords(0, 0);
   } // end of listEditableWords()

   /**
    * The words, with their entries; by default those that can be edited.
    * @param iStart The first word, from 0.
    * @param iLength The number of words, 0 for all.
    * @return Words and their entries.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public Hashtable<String,Vector<String>> listAllWords(int iStart, int iLength)
      throws DictionaryReadOnlyException, Exception
   {
      // A dictionary with words that can't be edited overrides this to list them too.
      return listEditableWords(iStart, iLength);
   } // end of listAllWords()

   /**
    * The entries of a word that can be edited.
    * @param sWord The word.
    * @return The entries.
    * @throws DictionaryReadOnlyException If the dictionary is read-only.
    * @throws Exception On failure.
    */
   public Vector<String> lookupEditableWord(String sWord) throws DictionaryReadOnlyException, Exception
   {
      // By default no word is editable, so this throws.
      throw new DictionaryReadOnlyException();
   }

   /**
    * Suggests an entry for a word.
    * @param sWord The word.
    * @return The suggestion.
    * @throws OperationNotSupportedException If the dictionary can't suggest.
    * @throws Exception On failure.
    */
   public String suggest(String sWord) throws OperationNotSupportedException, Exception
   {
      // By default no suggestion is made; the exception names the operation asked for.
      throw new OperationNotSupportedException("suggest");
   }

   /**
    * An aggregate (e.g. "SUM", "MAX") of the dictionary's entries; by default not supported.
    * @param sOperation The aggregate function.
    * @return The aggregate.
    * @throws OperationNotSupportedException If the dictionary can't aggregate.
    * @throws Exception On failure.
    */
   public String aggregateValues(String sOperation) throws OperationNotSupportedException, Exception
   {
      throw new OperationNotSupportedException("aggregateValues");
   } // end of aggregateValues()

   /**
    * An aggregate (e.g. "COUNT") of the dictionary's words; by default not supported.
    * @param sOperation The aggregate function.
    * @return The aggregate.
    * @throws OperationNotSupportedException If the dictionary can't aggregate.
    * @throws Exception On failure.
    */
   public String aggregateWords(String sOperation) throws OperationNotSupportedException, Exception
   {
      throw new OperationNotSupportedException("aggregateWords");
   } // end of aggregateWords()
} // end of class LayerDictionary
