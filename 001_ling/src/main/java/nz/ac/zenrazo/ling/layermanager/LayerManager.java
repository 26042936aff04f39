package nz.ac.zenrazo.ling.layermanager;

import java.io.InputStream;
import java.util.Set;

import nz.ac.zenrazo.ling.Labbcat;

/**
 * A plug-in of the store that manages layers of a kind: it says what it is, and hands out its
 * installer, data generator and dictionaries.
 */
public abstract class LayerManager
{
   /**
    * Identity fields stay null until the host calls their setters; nothing here fills them in.
    */
   private String sId;
   private String sVersion;
   private String sName;
   private String sDescription;
   /**
    * The digits are fixed-width in this form, so text order matches time order.
    */
   private String sLowestLabbcatVersion;
   /**
    * Starts empty, not null, so a manager that never sets its scopes reports no scopes rather than
    * null.
    */
   private String sLayerScopes = "";

   /** ID. @return The ID. */
   public String getId() { return sId; }
   /** ID. @param sId The ID. */
   public void setId(String sId) { this.sId = sId; }
   /** Version. @return The version. */
   public String getVersion() { return sVersion; }
   /** Version. @param sVersion The version. */
   public void setVersion(String sVersion) { this.sVersion = sVersion; }
   /** Name. @return The name. */
   public String getName() { return sName; }
   /** Name. @param sName The name. */
   public void setName(String sName) { this.sName = sName; }
   /** Description. @return The description. */
   public String getDescription() { return sDescription; }
   /** Description. @param sDescription The description. */
   public void setDescription(String sDescription) { this.sDescription = sDescription; }
   /** Lowest store version supported, "yyyyMMdd.HHmm". @return The version. */
   public String getLowestLabbcatVersion() { return sLowestLabbcatVersion; }
   /** Lowest store version supported, "yyyyMMdd.HHmm". @param sLowestLabbcatVersion The version. */
   public void setLowestLabbcatVersion(String sLowestLabbcatVersion) { this.sLowestLabbcatVersion = sLowestLabbcatVersion; }
   /** Scopes of the layers managed: W word, S segment, M participant, F transcript. @return The scope letters. */
   public String getLayerScopes() { return sLayerScopes; }
   /** Scopes of the layers managed: W word, S segment, M participant, F transcript. @param sLayerScopes The scope letters. */
   public void setLayerScopes(String sLayerScopes) { this.sLayerScopes = sLayerScopes; }
   /** The one scope of the layers managed. @param cLayerScope The scope letter. */
   public void setLayerScope(char cLayerScope) { this.sLayerScopes = String.valueOf(cLayerScope); }

   /**
    * The manager's installer.
    * @param labbcat The store.
    * @return The installer.
    */
   public abstract LayerManagerInstaller getInstaller(Labbcat labbcat);

   /**
    * The manager's data generator.
    * @param labbcat The store.
    * @return The generator, or null, by default, when the manager has none.
    */
   public LayerDataGenerator getLayerDataGenerator(Labbcat labbcat)
   {
      // Callers must handle null here; only managers that override this have a generator.
      return null;
   }

   /**
    * The dictionary of a layer.
    * @param labbcat The store.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @return The dictionary, or null, by default, when there is none.
    */
   public LayerDictionary getLayerDictionary(Labbcat labbcat, int iLayerId, Integer iAuxiliary)
   {
      // Null means the layer has no dictionary from this manager, not that the lookup failed.
      return null;
   }

   /**
    * Whether the manager supports a language.
    * @param sLanguage An ISO 639 language code.
    * @return true, by default.
    */
   public boolean supportsLanguage(String sLanguage)
   {
      // Every language is accepted unless a manager overrides this.
      return true;
   }

   /**
    * The jar of the layer configuration applet.
    * @return null, by default, as there is no applet.
    */
   public InputStream getLayerConfigurationAppletJarStream()
   {
      // Null means there is no applet, and the class name below is null too.
      return null;
   }

   /**
    * The class of the layer configuration applet.
    * @return null, by default, as there is no applet.
    */
   public String getLayerConfigurationAppletClassName()
   {
      return null;
   }

   /**
    * The names of the manager's dictionaries that are not tied to a layer.
    * @param labbcat The store.
    * @return The names, or null, by default, when there are none.
    */
   public Set<String> getDictionaryNames(Labbcat labbcat)
   {
      // Returns null, not an empty set, so callers must check for null before iterating.
      return null;
   }

   /**
    * A dictionary by name.
    * @param labbcat The store.
    * @param sName The name.
    * @return The dictionary, or null, by default, when there is none.
    */
   public LayerDictionary getNamedDictionary(Labbcat labbcat, String sName)
   {
      // Any name, known or not, gives null unless overridden.
      return null;
   }
} // end of class LayerManager
