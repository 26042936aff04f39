/*
 * Describes a lexicon-lookup layer manager through fixed metadata, and hands out an installer,
 * data generator and dictionary for a given Labbcat instance. Each call to these methods builds a
 * new object bound to that instance. Language support is decided purely by the language id's
 * prefix.
 */
package nz.ac.zenrazo.ling.unisyn;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Provides word-level annotations specifying the pronunciations of words, looked up in 
 * accent-specific versions of the Unisyn English lexicon.
 */
public class UnisynManager extends LayerManager
{
  /** ID of the Unisyn layer-manager */
  public static final String ID = "unisyn";

  public UnisynManager()
  {
    setId(ID);
    setVersion("1.52");
    setName("Unisyn");
    setDescription("Looks up accent-specific versions of the Unisyn English lexicon to annotate English words with their pronunciations");
    setLayerScope('W');
    setLowestLabbcatVersion("20160201.1606");
    
  } // constructor
  
  @Override
  public LayerManagerInstaller getInstaller(Labbcat labbcat)
  {
    return new UnisynInstaller(labbcat);
  } // getInstaller()

  @Override
  public LayerDataGenerator getLayerDataGenerator(Labbcat labbcat)
  {
    return new UnisynDataGenerator(labbcat);
  } // getLayerDataGenerator

  @Override
  public LayerDictionary getLayerDictionary(
    Labbcat labbcat, int iLayerId, Integer iAuxiliary)
  {
    // Any exception while building the dictionary is swallowed, so callers get null instead of an
    // error and must check for it.
    try
    {
      return new UnisynDictionary(labbcat, iLayerId, iAuxiliary);
    }
    catch(Exception certainly)
    {
      return null;
    }
  } // getLayerDictionary

  @Override
  public boolean supportsLanguage(String sLanguageId)
  {
    // The match ignores case and checks only the prefix: "en-NZ" becomes "en-nz" and matches, and
    // so do "EN" and "eng". A null id throws NullPointerException.
    return sLanguageId.toLowerCase().startsWith("en");
  }

} // class UnisynManager
