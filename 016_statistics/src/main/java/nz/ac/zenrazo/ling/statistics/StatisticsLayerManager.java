package nz.ac.zenrazo.ling.statistics;

import java.io.InputStream;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Statistics layer manager.
 *
 */
public class StatisticsLayerManager extends LayerManager {
  /** Statistic label for the number of Word tokens */
  public static final String STATISTIC_TOKEN_COUNT = "Word Count";
  
  /** Statistic label for the sum of values of Word tokens */
  public static final String STATISTIC_LABEL_SUM = "Word-Sum";
  
  /** Statistic label for the duration, in seconds */
  public static final String STATISTIC_DURATION_SECONDS = "Duration (seconds)";
  
  /** Statistic label for the average label value. */
  public static final String STATISTIC_AVERAGE_LABEL_VALUE = "Average Word-Value";

  /** Statistic label for the standard deviation of label values. */
  public static final String STATISTIC_SD_LABEL_VALUE = "Standard deviation of Label Value";
  
  /** Statistic label for the average duration, in seconds */
  public static final String STATISTIC_AVERAGE_DURATION_SECONDS = "Average Duration (seconds)";
  
  /** Statistic label for the standard deviation of the word duration, in seconds */
  public static final String STATISTIC_SD_DURATION_SECONDS = "Standard deviation of Duration (seconds)";
  
  /** Statistic label for the number of Word tokens per second */
  public static final String STATISTIC_TOKEN_RATE_PER_SECOND = "Word Rate (per second)";
  
  /** Statistic label for the number of Word tokens per minute */
  public static final String STATISTIC_TOKEN_RATE_PER_MINUTE = "Word Rate (per minute)";
  
  /** Statistic label for the sum of Word token values per second */
  public static final String STATISTIC_LABEL_SUM_RATE_PER_SECOND = "Word-Sum Rate (per second)";
  
  /** Statistic label for the sum of Word token values per minute */
  public static final String STATISTIC_LABEL_SUM_RATE_PER_MINUTE = "Word-Sum Rate (per minute)";
  
  /** Statistic label for the number of unique word labels */
  public static final String STATISTIC_TYPE_COUNT = "Type Count";
  
  /** Statistic label for the type-token ratio (percent) */
  public static final String STATISTIC_TYPE_TOKEN_RATIO_PERCENT = "TTR%";
  
  /** Statistic label for the number of unique word labels that occur once only */
  public static final String STATISTIC_HAPAX_LEGOMENA_COUNT = "Hapax Legomena Count";
  
  /** Statistic label for the vocabulary growth rate by hapax legomena */
  public static final String STATISTIC_VOCABULARY_GROWTH_RATE_HAPAX = "VGR by hapax legomena";
  
  /** Layer manager ID */
  public static final String ID = "Statistics";
  
  /** Constructor. */
  public StatisticsLayerManager()
  {
    // The installer selects layers with layer_manager_id equal to this ID, so changing it leaves
    // existing layers out of later install checks.
    setId(ID);
    setVersion("4.71");
    setName("Statistics Layer Manager");
    setDescription(
      "Provides meta-data for transcripts and speakers, e.g. word count and speech duration.");
    setLayerScopes("MF");
    setLowestLabbcatVersion("20171215.1641");
  } // end of constructor
  
  /**
   * Gets the instance of LayerManagerInstaller for installing the layer
   * manager's layers.
   * @param oNewOnzeMiner The Labbcat object for accessing the database.
   * @return An instance of LayerManagerInstaller.
   */
  public LayerManagerInstaller getInstaller( Labbcat oNewOnzeMiner) {
    // A new installer is built on every call, bound to the Labbcat object passed in, so no
    // database state is shared between calls.
    return new StatisticsLayerManagerInstaller( oNewOnzeMiner);
  }
  
  /**
   * Gets the instance of LayerDataGenerator for generating data for a given layer.
   * @param oOnzeMiner The Labbcat object for accessing the database.
   * @return An instance of LayerDataGenerator.
   */
  public LayerDataGenerator getLayerDataGenerator( Labbcat oOnzeMiner) {
    // A new generator is built on every call, bound to the given Labbcat object rather than any
    // earlier one.
    return new StatisticsLayerDataGenerator( oOnzeMiner);
  }

  /**
   * Gets the instance of LayerDictionary for accessing the dictionary for a given layer.
   * @param oOnzeMiner The Labbcat object for accessing the database.
   * @param iParentLayerID The layer ID.
   * @param iDictFlags Auxiliary dictionary argument.
   * @return An instance of LayerDictionary.
   */
  public LayerDictionary getLayerDictionary( Labbcat oOnzeMiner, int iParentLayerID, Integer iDictFlags) {
    // Both arguments are ignored, and null is returned for every layer, so callers must handle
    // having no dictionary.
    return null; // does not implement dictionary
  }
  
  /**
   * Determines whether a given language is supported by the layer manager. This method returns true always.
   */
  public boolean supportsLanguage( String sLanguageID) {
		// The language ID is never read, so any value, including null or an unknown ID, is
		// accepted.
		return true;
	}

  /**
   * Returns an InputStream for reading a Java Jar file of an applet for configuring layers.
   * @return an InputStream for reading a Jar. or null, if no configuration applet is provided
   */
  public InputStream getLayerConfigurationAppletJarStream(){
    // This stays null together with the applet class name, so no configuration applet is offered.
    return null; // No custom layer configuration applet
  }
  
  /**
   * Returns the name of the class that implements the layer configuration applet.
   * @return The class name - e.g. "nz.ac.zenrazo.example.ExampleConfigurableLayerManager".
   */
  public String getLayerConfigurationAppletClassName(){
    // This stays null together with the jar stream, since a class name without a jar would have
    // nothing to load from.
    return null; // No custom layer configuration applet
  }
}
