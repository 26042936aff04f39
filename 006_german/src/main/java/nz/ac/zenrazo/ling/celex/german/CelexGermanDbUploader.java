package nz.ac.zenrazo.ling.celex.german;

import nz.ac.zenrazo.ling.celex.english.CelexEnglishDbUploader;

/**
 * Loads the CELEX German (or Dutch) data files into the CELEX database's tables, as
 * CelexEnglishDbUploader loads the English ones.
 */
public class CelexGermanDbUploader extends CelexEnglishDbUploader
{
   /**
    * Constructor
    * @param sTablePrefix The prefix of the tables' names, "cxde_" for German.
    */
   public CelexGermanDbUploader(String sTablePrefix) { super(sTablePrefix); }
} // end of class CelexGermanDbUploader
