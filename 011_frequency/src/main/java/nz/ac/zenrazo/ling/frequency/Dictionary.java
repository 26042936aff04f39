package nz.ac.zenrazo.ling.frequency;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.DictionaryReadOnlyException;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * Read-only dictionary over the per-layer table Frequency_layer_<layer_id>, optionally narrowed to
 * one scope; every editing operation throws DictionaryReadOnlyException.
 */
public class Dictionary extends LayerDictionary {
   private int layerId;
   private String scope;
   private String table;

   public Dictionary(Labbcat store, String name) throws Exception {
      super(store);
      // A name of the form "layer:scope" is split at the last colon, so "words:corpus:A" gives
      // layer "words:corpus" and scope "A"; without a colon scope stays null and all scopes are
      // read.
      int i = name.lastIndexOf(":");
      if (i >= 0) {
         scope = name.substring(i+1);
         name = name.substring(0, i);
      }
      // The layer is looked up by its short description; if several rows match, only the first
      // returned is used.
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT layer_id FROM layer WHERE short_description = ?");
      sql.setString(1, name);
      ResultSet rs = sql.executeQuery();
      try {
         if (rs.next()) {
            layerId = rs.getInt("layer_id");
            // The table name is built from the integer id, so it can only hold digits after the
            // fixed prefix, and the later queries concatenate it rather than binding it.
            table = "Frequency_layer_" + layerId;
         } else {
            // An unknown layer name fails construction, which
            // FrequencyLayerManager.getNamedDictionary turns into a null result.
            throw new Exception("Dictionary not found: " + name);
         }
      } finally {
         rs.close();
         sql.close();
      } // rs
   } // end of constructor

   /**
    * Looks up all the entries relating to the given word in the dictionary.
    * @param word Word to lookup.
    * @return The frequency entries for the given word, empty if the word doesn't exist.
    */
   public Vector<String> lookupAllEntries(String word) throws Exception {
      Vector<String> entries = new Vector<String>();

      // The scope condition and its parameter must be added together, because the bind index 2
      // only exists when scope is not null.
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT frequency"
         +" FROM " + table
         +" WHERE word = ?" 
         + (scope == null? "" : " AND scope = ?"));
      sql.setString(1, word);
      if (scope != null) sql.setString(2, scope);
      ResultSet rs = sql.executeQuery();
      try {
         // A word may have several rows, one per scope, when no scope is set, so all frequencies
         // are collected in query order.
         while (rs.next()) {
            entries.add(rs.getString(1));
         }
      } finally {
         rs.close();
         sql.close();
      } // rs
      return entries;
   } // end of lookupAllEntries() method
   
   /**
    * Counts how many words are in the dictionary.
    * @return Total number of words in the dictionary, or 0 if they can't be counted.
    */
   public int countAllWords() throws Exception {
      // Any failure, including a missing table, is reported as a count of 0 rather than thrown.
      try {
         PreparedStatement sql = getConnection().prepareStatement("SELECT COUNT(*) FROM " + table
            + (scope == null? "" : " WHERE scope = ?"));
         if (scope != null) sql.setString(1, scope);
         ResultSet rs = sql.executeQuery();
         // COUNT(*) always returns exactly one row, so the result of next() is not checked.
         rs.next();
         try {
            return rs.getInt(1);
         } finally {
            rs.close();
            sql.close();
         } // rs
      } catch(Exception x) {
         return 0;
      }
   } // end of countAllWords() method

   /**
    * Whether or not the dictionary is read-only.
    * @return true or false.
    */
   public boolean isReadOnly() { return true; }

   /**
    * Counts how many words are in the editable part of the dictionary.
    * @return Number of editable words in the dictionary.
    * @throws DictionaryReadOnlyException if the dictionary is read-only.
    */
   public int countEditableWords() throws DictionaryReadOnlyException, Exception {
      throw new DictionaryReadOnlyException();
   } // end of countEditableWords() method

   /**
    * Adds a new editable entry to the dictionary (if it's not already present) and returns the label.
    * @param sWord Word to add.
    * @param sEntry Entry, or null to generate a label.
    * @return The label assigned to the entry.
    * @throws DictionaryReadOnlyException if the dictionary is read-only.
    */
   public String add(String sWord, String sEntry) throws DictionaryReadOnlyException, Exception {
      throw new DictionaryReadOnlyException();
   } // end of add() method

   /**
    * Removes all occurrences of a word from the dictionary.
    * @param sWord Word to remove.
    * @return The label assigned to the removed entry, or null if it's editable.
    * @throws DictionaryReadOnlyException if the dictionary is read-only.
    */
   public String remove(String sWord) throws DictionaryReadOnlyException, Exception {
      throw new DictionaryReadOnlyException();
   } // end of remove() method

   /**
    * Removes a single entry from the dictionary.  
    * @param sWord Word to remove.
    * @param sEntry Entry to remove.
    * @return The label assigned to the removed entry, or null if it's editable.
    * @throws DictionaryReadOnlyException if the dictionary is read-only.
    */
   public String remove(String sWord, String sEntry) throws DictionaryReadOnlyException, Exception {
      throw new DictionaryReadOnlyException();
   } // end of remove() method

   /**
    * Obtains a list of all entries in the editable part of the dictionary.
    * @return All entries.  Each word maps to a Vector of two elements: first is the source and the
    * second is the labels, or a single null if it's not editable.
    * @param iStart Start index.
    * @param iLength Number of words to return.
    * @throws DictionaryReadOnlyException if the dictionary is read-only.
    */
   public Hashtable<String,Vector<String> > listEditableWords(int iStart, int iLength) throws DictionaryReadOnlyException, Exception {
      throw new DictionaryReadOnlyException();
   } // end of listEditableWords

   /**
    * Looks up a word in the editable part of the dictionary.
    * @param sWord Word to lookup.
    * @return The source and labels relating to the given word, or null if the word doesn't exist.
    * @throws DictionaryReadOnlyException if the dictionary is read-only.
    */
   public Vector<String> lookupEditableWord(String sWord) throws DictionaryReadOnlyException, Exception {
      throw new DictionaryReadOnlyException();
   } // end of lookupEditableWord() method

   /**
    * Returns a space-delimited list of suggestions for possible correct spellings of 
    * the given word. 
    * @param sWord Word to find suggestions for.
    * @return Suggested spellings.
    * @throws OperationNotSupportedException If this is not supported by the dictionary.
    */
   public String suggest(String sWord) throws OperationNotSupportedException, Exception {
      throw new OperationNotSupportedException("suggest");
   } // end of suggest() method

} // end of Dictionary class
