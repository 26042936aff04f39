package nz.ac.zenrazo.ling.porterstemmer;

import java.io.InputStream;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/** 
 * Layer manager for Porter stemmer layers
 * @see PorterStemmerInstaller
 * @see PorterStemmerDataGenerator
 */
public class PorterStemmerLayerManager extends LayerManager
{
   /** Layer manager id */
   public static final String ID = "PorterStemmer";

   // Constructor:
   
   /** Constructor */
   public PorterStemmerLayerManager()
   {
      // initialize identifying information:
      setId(ID);
      setVersion("1.32");
      setName("Porter Stemmer");
      setDescription("Stemmer for English that uses the Porter algorithm");
      setLayerScope('W');
      setLowestLabbcatVersion("20171215.1641");
   } // end of constructor

   /**
    * Provides a layer manager installer for the application.
    * @param labbcat The Labbcat store.
    * @return An installer for this layer manager.
    */
   public LayerManagerInstaller getInstaller(Labbcat labbcat) {
      // Each call returns a new installer bound to the given store.
      return new PorterStemmerInstaller(labbcat);
   }
   
   /**
    * Provides a layer results dictionary for the given layer.
    * @param c The Labbcat store.
    * @param iLayerId Database ID of the layer.
    * @param iDictionary ID of a dictionary (for those layers that support more than one)
    * @return null, as there is no dictionary.
    */
   public LayerDictionary getLayerDictionary(
      Labbcat c, int iLayerId, Integer iDictionary)
   {
      return null; // no dictionary
   } // end of getLayerDictionary()

   /**
    * Provides a layer data generator for the application.
    * @param labbcat The Labbcat store.
    * @return A Porter stemmer layer data generator.
    */
   public LayerDataGenerator getLayerDataGenerator(Labbcat labbcat) {
      // Each call builds a new generator, so each generator has its own Stemmer instance rather
      // than sharing one.
      return new PorterStemmerDataGenerator(labbcat);
   } // end of getLayerDataGenerator()
   
   /**
    * Get a data input stream for the layer configuration applet jar file.
    * @return null, as there is no configuration applet.
    */
   public InputStream getLayerConfigurationAppletJarStream()
   {
      return null;
   }

   /**
    * Get the fully qualified name of the class that implements {@link nz.ac.zenrazo.ling.layermanager.ILayerConfigurationApplet}.
    * @return null, as there is no configuration applet.
    */
   public String getLayerConfigurationAppletClassName()
   {
      return null;
   }
   
   /**
    * Reports whether a given language is supported by this layer manager.
    * <p>Language dependent stemmers should return true
    * if and only if the language matches the language they're intended to
    * be used with.   
    * @param language An ISO-639-2-type language code.
    * @return True if the layer can handle the specified language, or false otherwise.
    */
   public boolean supportsLanguage(String language)
   {
      // This is a prefix test, so "en", "eng" and "en-NZ" all pass. It must agree with the LIKE
      // 'en%' filter and the startsWith check in PorterStemmerDataGenerator. A null language
      // throws NullPointerException.
      return language.startsWith("en");
   }
} // end of class PorterStemmerLayerManager
