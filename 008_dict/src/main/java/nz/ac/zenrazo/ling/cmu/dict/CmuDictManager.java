/*
 * Describes a pronunciation-dictionary layer manager for word tokens and hands the platform three
 * helpers bound to the given store: an installer, a data generator and a dictionary. The
 * dictionary is built from layer settings that a data generator loads for a given layer and
 * optional participant, using their "Field" property. No state is kept between calls beyond the
 * identity values set in the constructor.
 */
package nz.ac.zenrazo.ling.cmu.dict;

import java.util.Properties;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/** Annotates word tokens with their pronunciations according to the
 * <a href="http://www.speech.cs.cmu.edu/cgi-bin/cmudict">
 * CMU Pronouncing Dictionary</a>.
 */
public class CmuDictManager extends LayerManager {
    
	/** Manager ID */
    static public final String ID = "CMUdict";
    
    /** Constructor */
    public CmuDictManager() {
        setId(ID);
        setVersion("1.33");
        setName("CMU Pronouncing Dictionary");
        setDescription(
            "Looks up the CMU Pronouncing Dictionary"
            +" to annotate English words with their pronunciations");
        setLayerScope('W'); // word tokens
        setLowestLabbcatVersion("20171215.1641");
    } // ctor
    
    public LayerManagerInstaller getInstaller(Labbcat store) {
        return new CmuDictInstaller(store);
    } // end of getInstaller()
    
    public LayerDataGenerator getLayerDataGenerator(Labbcat store) {
        return new CmuDictDataGenerator(store);
    } // end of getLayerDataGenerator()
    
    public LayerDictionary getLayerDictionary(
        Labbcat store, int layerIndex, Integer participantNumber) {
        // A fresh generator is created here only to read the saved settings for this layer.
        CmuDictDataGenerator dataGenerator = new CmuDictDataGenerator(store);
        try {
	        Properties p = dataGenerator.loadSettings(layerIndex, participantNumber);
	        return new CmuDictionary(store, p.getProperty("Field"));
        } catch(Exception x) {
            return null;
        }
    }

    /**
     * Matching ignores case, so "EN-US" is accepted but "en-GB" is not, and a null code throws
     * NullPointerException.
     */
    public boolean supportsLanguage(String languageCode) {
        return languageCode.equalsIgnoreCase("en")
            || languageCode.equalsIgnoreCase("en-us");
    } // end of supportsLanguage()
    
}
