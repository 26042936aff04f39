package nz.ac.zenrazo.ling.charactermapper;

import java.io.InputStream;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Character Mapper manager.
 */
public class CharacterMapperManager extends LayerManager
{    
	/** Unique manager identifier.*/
    public static final String ID = "CharacterMapper";
    
    /**
     * Constructor.
     */
    public CharacterMapperManager()
    {
        // The id must stay equal to the string passed by CharacterMapperInstaller.
        setId(ID);
        setVersion("0.62");
        setName("Character Mapper");
        setDescription("Maps characters strings"
                       +" in the source layer"
                       +" to new characters strings to generate in the target layer."
                       +" e.g. for mapping spelling to phonemic transcription.");
        setLayerScopes("WS");
        setLowestLabbcatVersion("20160201.1606");
    }
    
    /**
     * Returns a <tt>LayerManagerInstaller</tt> object that can be used to install and uninstall the manager. <p>
     * @param onzeMiner An OnzeMiner object, from which other information may be acquired if necessary.
     * @return An object that can be used to install and uninstall the manager.
     */
    public LayerManagerInstaller getInstaller(Labbcat onzeMiner)
    {
        // Returns a new installer on each call.
        return new CharacterMapperInstaller(onzeMiner);
    }
    
    /**
     * Returns a <tt>LayerDataGenerator</tt> object that can be used to create layer data.
     * @param onzeMiner OnzeMiner object, from which other information may be acquired if necessary.
     * @return A <tt>LayerDataGenerator</tt> object.
     */
    public LayerDataGenerator getLayerDataGenerator(Labbcat onzeMiner)
    {
        // Returns a new generator on each call, built with the given Labbcat object.
        return new CharacterMapperDataGenerator(onzeMiner);
    }
    
    /**
     * Returns a <tt>LayerDictionary</tt> object that can be used to manipulate dictionary data for the manager.
     * <p>If no dictionaries are offered, this method should return null.
     * @param onzeMiner An OnzeMiner object, from which other information can be acquired if necessary.
     * @param iLayerId The layer Id.
     * @param iAuxiliary An auxiliary identifying value, whose meaning depends on the manager, or null.
     * @return A <tt>LayerDictionary</tt> object.
     */
    public LayerDictionary getLayerDictionary(Labbcat onzeMiner,int iLayerId, Integer iAuxiliary)
    {
        // Returns null, which under the contract above means this manager offers no dictionary for
        // any layer.
        return null;
    }
    
    /**
       * Returns whether a language is supported by the manager.
     * @param sLanguageId The identifier of a language.
       * @return true if the language is supported.
     */
    public boolean supportsLanguage(String sLanguageId)
    {
        // Every language id is accepted, including null, so no layer is refused on language
        // grounds.
        return true;
    }
      
	/**
      * Returns the stream from which the configuration applet for the layer manager can be loaded.
      * @return A stream from which the configuration applet for the layer manager can be loaded.
      */
    public InputStream getLayerConfigurationAppletJarStream()
    {
		// Returns null; this manager supplies no applet jar stream.
		return null;
    }
	
	/**
      * Returns the full classname of the configuration applet.
      * @return The full classname of the configuration applet.
      */	
    public String getLayerConfigurationAppletClassName()
    {
        // Returns null; this manager names no configuration applet class.
        return null; 	
    }
    
} // end of class CharacterMapperManager
