package nz.ac.zenrazo.ling.celex.german;

import nz.ac.zenrazo.ling.celex.english.CelexEnglishDbUploader;

/**
 * Loads the CELEX German data files into the CELEX database's <code>cxde_</code> tables, as
 * CelexEnglishDbUploader loads the English ones.
 */
public class CelexGermanDbUploader extends CelexEnglishDbUploader
{
   /** Constructor */
   public CelexGermanDbUploader() { super("cxde_"); }
} // end of class CelexGermanDbUploader
