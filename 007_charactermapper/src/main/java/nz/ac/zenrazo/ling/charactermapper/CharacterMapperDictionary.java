package nz.ac.zenrazo.ling.charactermapper;

import java.util.Hashtable;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.DictionaryReadOnlyException;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * Implementation of LayerDictionary for the Character Mapper manager.
 */
public class CharacterMapperDictionary extends LayerDictionary
{

    /**
     * Constructor.
     * @param oNewOnzeMiner OnzeMiner object, from which other information can be acquired if necessary.
     * @param layerId The layer Id.
     */
    public CharacterMapperDictionary(Labbcat oNewOnzeMiner, int layerId)
    {
        // The layer id is kept for this dictionary instance and is not changed afterwards.
        super(oNewOnzeMiner);
        iLayerId  = layerId;
    }

    /** The layer ID. */
    private int iLayerId; 
    
	/**
	 * Looks up the entries for a given word (format/language is dependent on the layer manager).
	 * <p>If multiple entries exist for the word, only the one deemed to be most appropriate is returned.
	 *
	 * @param sWord The word to look up.
	 * @return The dictionary entry for the word.
	 */
    public String lookup(String sWord)
        throws Exception
    {
        // Returns only the first entry, or null when there are none. Because lookupAllEntries here
        // returns an empty list, this returns null unless a subclass overrides it.
        Vector<String> vEntries = lookupAllEntries(sWord);
        if (vEntries == null || vEntries.size() == 0)
        { // no entries
            return null;
        }
        else
        {
            return vEntries.elementAt(0);
        }
    }
    
	/**
	 * Looks up all the entries for a given word (format/language is dependent on the layer manager).
	 * <p>If multiple entries exist for the word, all are returned.
	 *
	 * @param sWord The word to look up.
     * @return An empty list.
	 * @throws Exception 
	 */
    public Vector<String> lookupAllEntries(String sWord)
        throws Exception
    {
        // Returns a new empty list on each call, never null, so callers can iterate without a null
        // check.
        return new Vector<String>();
    }
    
	/**
     * Returns whether the dictionary is read-only or updateable.
     * @return true if the dictionary is read-only, false otherwise.
	 */
    public boolean isReadOnly()
    {
        // Reports the dictionary as updatable, so DictionaryReadOnlyException is not thrown by the
        // methods below.
        return false;
    }

	/**
	 * Counts the number of words with dictionary entries that can be edited.
	 * @return The count.
	 * @throws DictionaryReadOnlyException
	 * @throws Exception
	 */
    public int countEditableWords()
        throws DictionaryReadOnlyException, Exception
    {
        // Always zero, which is consistent with listEditableWords returning an empty table.
        return 0;
    }
    
	/**
     * Adds a dictionary entry for a given word.
	 * @param sWord The word.
	 * @param sEntry The entry.
     * @return The word.
	 * @throws DictionaryReadOnlyException
	 * @throws Exception
	 */
    public String add(String sWord, String sEntry)
        throws DictionaryReadOnlyException, Exception
    {
        // Nothing is stored; the word is returned unchanged.
        return sWord;
    }

	/**
     * Adds a dictionary entry for a given word with a reference.
	 * @param sWord The word.
	 * @param sEntry The entry.
     * @param sRef The reference information.
     * @return The word.
	 * @throws DictionaryReadOnlyException
	 * @throws Exception
	 */
    public String add(String sWord, String sEntry, String sRef)
        throws DictionaryReadOnlyException, Exception
    {
        // sRef is dropped; the call behaves the same as the two-argument form.
        return add(sWord,sEntry);
    }

	/**
     * Removes all dictionary entries for a given word.
	 * @param sWord The word.
     * @return The word.
	 * @throws DictionaryReadOnlyException
	 * @throws Exception
	 */
    public String remove(String sWord)
        throws DictionaryReadOnlyException, Exception
    {
        // Nothing is removed; the word is returned unchanged.
        return sWord;
    }

	/**
     * Removes a dictionary entry for a given word.
	 * @param sWord The word.
     * @param sEntry The entry.
     * @return The word.
	 * @throws DictionaryReadOnlyException
	 * @throws Exception
	 */
    public String remove(String sWord, String sEntry)
        throws DictionaryReadOnlyException, Exception
    {
        // Nothing is removed; the word is returned unchanged whatever the entry is.
        return sWord;
    }
        
	/**
	 * Returns a hashtable of editable words, and all their dictionary entries.
	 * 
	 * @return A hashtable of editable words, and all their dictionary entries.
	 * @throws DictionaryReadOnlyException
	 * @throws Exception
	 */
    public Hashtable<String,Vector<String>> listEditableWords()
        throws DictionaryReadOnlyException, Exception
    {
        // The range 0 to 0 is passed on, but the two-argument form ignores its bounds.
        return listEditableWords(0,0);
    }
    
	/**
	 * Returns a hashtable of a range of editable words, and all their dictionary entries.
	 * 
     * @param iStart The start word index.
     * @param iEnd The end word index.
	 * @return A hashtable of editable words, and all their dictionary entries.
	 * @throws DictionaryReadOnlyException
	 * @throws Exception
	 */
    public Hashtable<String,Vector<String>> listEditableWords(int iStart, int iEnd)
        throws DictionaryReadOnlyException, Exception
    {
        // Returns a new empty table on each call, regardless of iStart and iEnd.
        return new Hashtable<String,Vector<String>>();
    }
    
	/**
	 * Returns the dictionary entries for a word (which must be amenable to addition/removal).
	 * 
	 * @param sWord The word.
	 * @return The dictionary entries for the word.
	 * @throws DictionaryReadOnlyException
	 * @throws Exception
	 */
    public Vector<String> lookupEditableWord(String sWord)
        throws DictionaryReadOnlyException, Exception
    {
        // Returns an empty list, not null, for any word.
        return new Vector<String>();
    }

	/**
	 * Suggests an entry that the manager deems most likely for a given word.
     * <p>The suggestion might be inappropriate if the word is unlikely to be in the dictionary.
	 *
	 * @param sWord The word to look up.
     * @return The entry for the word that the manager deems most likely.
     * @throws OperationNotSupportedException
	 * @throws Exception
	 */
    public String suggest(String sWord)
        throws OperationNotSupportedException, Exception
    {
        // Returns null, meaning no suggestion, rather than throwing
        // OperationNotSupportedException.
        return null;
    }

} // end of class CharacterMapperDictionary
