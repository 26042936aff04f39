package nz.ac.zenrazo.ling.ag.convert;

import java.net.URL;
import java.util.HashSet;
import java.util.Objects;

/**
 * Metadata used to identify a converter to a user.
 *
 */
public class ConverterDescriptor
{

  /**
   * The user-readable description of the converter. This can be any
   * arbitrary text.
   *
   * @see #getName()
   * @see #setName(String)
   */
  protected String sName;

  /**
   * The mime type that will be associated with the output of the converter.
   * Note that no attempt is made to ensure the mime type is unique, so two
   * converters can easily produce output with the same mime type.
   *
   * @see #getMimeType()
   * @see #setMimeType(String)
   */
  protected String sMimeType;

  /**
   * Version string - typically this takes the form of "2010.02.19.1112",
   * representing year, month, day, hour and minute of the date/time that the
   * converter was built. This can be checked for compatibility with the version
   * of labbcat that is running.
   *
   * @see #getVersion()
   * @see #setVersion(String)
   * @see #getLowestLabbcatVersion()
   */
  protected String sVersion;

  /**
   * An image that describes the converter, in particular the source format it
   * supports. The file type of the icon is determined by the suffix on the
   * URL - the text from the last "." onwards.
   *
   * @see #getIconUrl()
   * @see #setIconUrl(URL)
   * @see #getIconFileName()
   */
  protected URL uIconUrl;

  /**
   * Preconfigured converter instance, typed as Object, so callers must cast it to the converter
   * interface they need. Null, the default, means a fresh instance is created and configured when
   * conversion is needed. It is set only by setConfigurableObject and the constructors that take
   * an Object.
   */
  protected Object oConfigurableObject;

  /**
   * Converter requires a particular minimum version of LaBB-CAT.
   * Typically this takes the form of "2010.02.19.1112", representing
   * year, month, day, hour and minute of the date/time that the labbcat
   * library was built.
   *
   * The default value is "20130426.1300".
   *
   * @see #getLowestLabbcatVersion()
   * @see #setLowestLabbcatVersion(String)
   */
  protected String sLowestLabbcatVersion = "20130426.1300";

  /**
   * The file suffix of the format converted by this converter. See {@link
   * #getFileSuffix()}.
   *
   * @see #getFileSuffix()
   * @see #setFileSuffix(String)
   */
  protected String sFileSuffix;

  /**
   * The maximum number of auxiliary files required. See {@link
   * #getMaximumAuxiliaryFiles()}.
   *
   * @see #getMaximumAuxiliaryFiles()
   * @see #setMaximumAuxiliaryFiles(int)
   */
  protected int iMaximumAuxiliaryFiles = 0;

  /**
   * The layer mask of layers the converter requires to be uploaded in
   * order to convert. See {@link #getRequiredLayers()}.
   *
   * @see #getRequiredLayers()
   */
  protected HashSet<Integer> requiredLayers = new HashSet<Integer>();

  // Accessors:

  /**
   * The user-readable description of the converter. This can be any
   * arbitrary text.
   *
   * @return The current name, which default is <code>null</code>.
   * @see #sName
   * @see #setName(String)
   */
  public String getName()
  {
    return sName;
  } // getName()

  /**
   * The user-readable description of the converter. This can be any
   * arbitrary text.
   *
   * @param sName The new name.
   * @see #sName
   * @see #getName()
   */
  public void setName(String sName)
  {
    this.sName = sName;
  } // setName(String)

  /**
   * The mime type that will be associated with the output of the converter.
   * Note that no attempt is made to ensure the mime type is unique, so two
   * converters can easily produce output with the same mime type.
   *
   * @return the current mime type, which defaults to <code>null</code>.
   * @see #sMimeType
   * @see #setMimeType(String)
   */
  public String getMimeType()
  {
    return sMimeType;
  } // getMimeType()

  /**
   * The mime type that will be associated with the output of the converter.
   * Note that no attempt is made to ensure the mime type is unique, so two
   * converters can easily produce output with the same mime type. See {@link
   * #getFileSuffix()}.
   *
   * @param sMimeType The new mime type.
   * @see #sMimeType
   * @see #getMimeType()
   */
  public void setMimeType(String sMimeType)
  {
    this.sMimeType = sMimeType;
  } // setMimeType(String)

  /**
   * Version string - typically this takes the form of "2010.02.19.1112",
   * representing year, month, day, hour and minute of the date/time that the
   * converter was built.
   *
   * @return the current version string, which default is <code>null</code>.
   * @see #sVersion
   * @see #setVersion(String)
   *
   */
  public String getVersion()
  {
    return sVersion;
  } // getVersion()

  /**
   * Version string - typically this takes the form of "2010.02.19.1112",
   * representing year, month, day, hour and minute of the date/time that the
   * converter was built.
   *
   * @param sVersion The new version string.
   * @see #sVersion
   * @see #getVersion()
   *
   */
  public void setVersion(String sVersion)
  {
    this.sVersion = sVersion;
  } // setVersion(String)

  /**
   * An image that describes the converter, in particular the source format it
   * supports.
   *
   * @return The current icon, which defaults to <code>null</code>.
   * @see #uIconUrl
   * @see #setIconUrl(URL)
   */
  public URL getIconUrl()
  {
    return uIconUrl;
  } // getIconUrl()

  /**
   * An image that describes the converter, in particular the source format it
   * supports.
   *
   * @param uNewIconUrl The new icon.
   * @see #uIconUrl
   * @see #getIconUrl()
   */
  public void setIconUrl(URL uNewIconUrl)
  {
    uIconUrl = uNewIconUrl;
  } // setIconUrl(URL)

  /**
   * This is the object, configured as it was when the converter was
   * created, that should be used to convert.  If it's null, then a fresh
   * instance should be created and configured when a conversion is required.
   * @return The preconfigured converter to use.
   */
  public Object getConfigurableObject()
  {
    return oConfigurableObject;
  } // getConfigurableObject()
  
  /**
   * This is the object, configured as it was when the converter was
   * created, that should be used to convert.  If it's null, then a fresh
   * instance should be created and configured when a conversion is required.
   * @param oObject The preconfigured converter to use.
   */
  public void setConfigurableObject(Object oObject)
  {
    oConfigurableObject = oObject;
  } // setConfigurableObject(Object)

  /**
   * Converter requires a particular minimum version of LaBB-CAT.
   * Typically this takes the form of "2010.02.19.1112", representing
   * year, month, day, hour and minute of the date/time that the labbcat
   * library was built.
   *
   * @return Required labbcat version, which defaults to "20130426.1300".
   * @see #sLowestLabbcatVersion
   * @see #setLowestLabbcatVersion(String)
   */
  public String getLowestLabbcatVersion()
  {
    // This stays "20130426.1300" unless a constructor or the setter replaced it, and is null if
    // null was set.
    return sLowestLabbcatVersion;
  } // getLowestLabbcatVersion()

  /** Set the minimum version of labbcat, e.g. "20130426.1300".
   * @param sNewVersion The new version.
   */
  public void setLowestLabbcatVersion(String sNewVersion)
  {
    sLowestLabbcatVersion = sNewVersion;
  } // setLowestLabbcatVersion(String)

  /**
   * The file suffix of the format converted by this converter.
   *
   * @return The current file suffix, which defaults to <code>null</code>.
   *
   * @see #sFileSuffix
   * @see #setFileSuffix(String)
   */
  public String getFileSuffix()
  {
    return sFileSuffix;
  } // getFileSuffix()

  /**
   * The file suffix of the format converted by this converter.
   *
   * @param sFileSuffix The new file suffix (or null).
   * @see #sFileSuffix
   * @see #getFileSuffix()
   */
  public void setFileSuffix(String sFileSuffix)
  {
    this.sFileSuffix = sFileSuffix;
  } // setFileSuffix(String)

  /**
   * The maximum number of auxiliary files required.  If this is not zero,
   * then a mapping of how LaBB-CAT maps auxiliary files to participants and
   * media files must be provided.
   *
   * @return The current maximum number of auxiliary files, which defaults to 0.
   *
   * @see #iMaximumAuxiliaryFiles
   * @see #setMaximumAuxiliaryFiles(int)
   */
  public int getMaximumAuxiliaryFiles()
  {
    return iMaximumAuxiliaryFiles;
  } // getMaximumAuxiliaryFiles()

  /**
   * The maximum number of auxiliary files required.  If this is not zero,
   * then a mapping of how LaBB-CAT maps auxiliary files to participants and
   * media files must be provided.
   *
   * @param iMaximumAuxiliaryFiles The new maximum number of auxiliary files.
   * @see #iMaximumAuxiliaryFiles
   * @see #getMaximumAuxiliaryFiles()
   */
  public void setMaximumAuxiliaryFiles(int iMaximumAuxiliaryFiles)
  {
    // There is no range check; any int, including a negative one, is stored as given.
    this.iMaximumAuxiliaryFiles = iMaximumAuxiliaryFiles;
  } // setMaximumAuxiliaryFiles(int)
  
  /**
   * The mask of layers that are required by the converter. Converter will know
   * the correct layer ID to use from LayerInfo objects available from
   * ToAnnotationGraph#load. In this way the layer names can be arbitrary.
   *
   * @return The current layer mask, which defaults to the empty set.
   *
   * @see #requiredLayers
   */
  public HashSet<Integer> getRequiredLayers()
  {
    // This returns the live set, not a copy, so adding or removing layer IDs through it changes
    // this descriptor. It returns null if setRequiredLayers was given null.
    return requiredLayers;
  } // getRequiredLayers()

  /**
   * The mask of layers that are required by the converter. Converter will know
   * the correct layer ID to use from LayerInfo objects available from
   * ToAnnotationGraph#load. In this way the layer names can be arbitrary.
   *
   * @param requiredLayers The new required layer mask (or null).
   * @see #getRequiredLayers()
   */
  public void setRequiredLayers(HashSet<Integer> requiredLayers)
  {
    // The reference is stored as given, so later changes to the caller's set show through here.
    this.requiredLayers = requiredLayers;
  } // setRequiredLayers(HashSet<Integer>)

  /**
   * Default constructor.
   */
  public ConverterDescriptor()
  {
  } // ConverterDescriptor()

  /**
   * Convenience constructor that sets only the version, name, mime-type
   * and icon URL.
   *
   * @param sName Name for the format, see {@link
   * #setName(String)}.
   * @param sVersion Version string, see {@link
   * #setVersion(String)}.
   * @param sMimeType Mime type of output of format conversion, see {@link
   * #setMimeType(String)}.
   * @param uIconUrl URL of icon for the format, see {@link
   * #setIconUrl(URL)}.
   */
  public ConverterDescriptor(
    String sName, String sVersion, String sMimeType, URL uIconUrl)
  {
    // Fields this constructor does not take keep their defaults: lowest version "20130426.1300",
    // no file suffix, zero auxiliary files, an empty required layer set and no configured object.
    setName(sName);
    setVersion(sVersion);
    setMimeType(sMimeType);
    setIconUrl(uIconUrl);
  } // ConverterDescriptor(String, String, String, URL)

  /**
   * Convenience constructor that sets the version, name, mime-type,
   * icon URL and configured object.
   *
   * @param sName Name for the format, see {@link
   * #setName(String)}.
   * @param sVersion Version string, see {@link
   * #setVersion(String)}.
   * @param sMimeType Mime type of output of format conversion, see {@link
   * #setMimeType(String)}.
   * @param uIconUrl URL of icon for the format, see {@link
   * #setIconUrl(URL)}.
   * @param oConfigurableObject The object that has been configured to be able to convert.
   */
  public ConverterDescriptor(
    String sName, String sVersion, String sMimeType, URL uIconUrl, Object oConfigurableObject)
  {
    setName(sName);
    setVersion(sVersion);
    setMimeType(sMimeType);
    setIconUrl(uIconUrl);
    setConfigurableObject(oConfigurableObject);
  } // ConverterDescriptor(String, String, String, URL, Object)
  
  /**
   * Convenience constructor that sets the version, name, mime-type,
   * icon URL and lowest labbcat version.
   *
   * @param sName Name for the format, see {@link
   * #setName(String)}.
   * @param sVersion Version string, see {@link
   * #setVersion(String)}.
   * @param sMimeType Mime type of output of format conversion, see {@link
   * #setMimeType(String)}.
   * @param uIconUrl URL of icon for the format, see {@link
   * #setIconUrl(URL)}.
   * @param sLowestLabbcatVersion Lowest labbcat version the converter will work with.
   */
  public ConverterDescriptor(
    String sName, String sVersion, String sMimeType, URL uIconUrl, String sLowestLabbcatVersion)
  {
    setName(sName);
    setVersion(sVersion);
    setMimeType(sMimeType);
    setIconUrl(uIconUrl);
    // This replaces the "20130426.1300" default; passing null leaves the field null.
    setLowestLabbcatVersion(sLowestLabbcatVersion);
  } // ConverterDescriptor(String, String, String, URL, String)

  /**
   * Convenience constructor that sets the version, name, mime-type,
   * icon URL, file suffix and lowest labbcat version.
   *
   * @param sName Name for the format, see {@link
   * #setName(String)}.
   * @param sVersion Version string, see {@link
   * #setVersion(String)}.
   * @param sMimeType Mime type of output of format conversion, see {@link
   * #setMimeType(String)}.
   * @param uIconUrl URL of icon for the format, see {@link
   * #setIconUrl(URL)}.
   * @param sFileSuffix File suffix of the format, see {@link
   * #setFileSuffix(String)}.
   * @param sLowestLabbcatVersion Lowest labbcat version the converter will work with.
   */
  public ConverterDescriptor(
    String sName, String sVersion, String sMimeType, URL uIconUrl, String sFileSuffix,
    String sLowestLabbcatVersion)
  {
    setName(sName);
    setVersion(sVersion);
    setMimeType(sMimeType);
    setIconUrl(uIconUrl);
    setFileSuffix(sFileSuffix);
    setLowestLabbcatVersion(sLowestLabbcatVersion);
  } // ConverterDescriptor(String, String, String, URL, String, String)
  
  /**
   * Convenience constructor that sets the version, name, mime-type,
   * icon URL, file suffix, maximum auxiliary files and lowest labbcat version.
   *
   * @param sName Name for the format, see {@link
   * #setName(String)}.
   * @param sVersion Version string, see {@link
   * #setVersion(String)}.
   * @param sMimeType Mime type of output of format conversion, see {@link
   * #setMimeType(String)}.
   * @param uIconUrl URL of icon for the format, see {@link
   * #setIconUrl(URL)}.
   * @param sFileSuffix File suffix of the format, see {@link
   * #setFileSuffix(String)}.
   * @param iAdditionalFileCount Number of additional auxiliary files required, see {@link
   * #setMaximumAuxiliaryFiles(int)}.
   * @param sLowestLabbcatVersion Lowest labbcat version the converter will work with.
   */
  public ConverterDescriptor(
    String sName, String sVersion, String sMimeType, URL uIconUrl, String sFileSuffix,
    int iAdditionalFileCount, String sLowestLabbcatVersion)
  {
    setName(sName);
    setVersion(sVersion);
    setMimeType(sMimeType);
    setIconUrl(uIconUrl);
    setFileSuffix(sFileSuffix);
    // The count passed in as additional files is what getMaximumAuxiliaryFiles later reports.
    setMaximumAuxiliaryFiles(iAdditionalFileCount);
    setLowestLabbcatVersion(sLowestLabbcatVersion);
  } // ConverterDescriptor(String, String, String, URL, String, int, String)
  
  /**
   * Convenience constructor that sets the version, name, mime-type,
   * icon URL, configured object and lowest labbcat version.
   *
   * @param sName Name for the format, see {@link
   * #setName(String)}.
   * @param sVersion Version string, see {@link
   * #setVersion(String)}.
   * @param sMimeType Mime type of output of format conversion, see {@link
   * #setMimeType(String)}.
   * @param uIconUrl URL of icon for the format, see {@link
   * #setIconUrl(URL)}.
   * @param tConverterObject The object ready to do some conversion.
   * @param sLowestLabbcatVersion Lowest labbcat version the converter will work with.
   */
  public ConverterDescriptor(
    String sName, String sVersion, String sMimeType, URL uIconUrl, Object tConverterObject,
    String sLowestLabbcatVersion)
  {
    setName(sName);
    setVersion(sVersion);
    setMimeType(sMimeType);
    setIconUrl(uIconUrl);
    // The object is stored unchanged and later handed back by getConfigurableObject.
    setConfigurableObject(tConverterObject);
    setLowestLabbcatVersion(sLowestLabbcatVersion);
  } // ConverterDescriptor(String, String, String, URL, Object, String)
  
  /**
   * Returns an appropriate file name for the icon.
   *
   * @return A file name for the icon, which is MimeType,
   * with non-alphanumeric characters replaced with hyphens,
   * and suffixed with the suffix of the icon URL.  If there
   * is no icon URL or no mime type, then converter.png is returned.
   *
   * @see #uIconUrl
   */
  public String getIconFileName()
  {
    // This is the fallback name when no file name can be built from the mime type. An empty mime
    // type is treated like null, so the name is never just the icon's suffix.
    if (uIconUrl == null || sMimeType == null || sMimeType.length() == 0)
      return "converter.png";

    String sExtension
      = uIconUrl.toString().replaceAll(".*(\\.[^.]*)$","$1");

    // For example, mime type "text/x-praat-textgrid" and an icon URL ending ".png" give
    // "text-x-praat-textgrid.png".
    return FilenameSafeMimeType(sMimeType) + sExtension;
  } // getIconFileName()

  /**
   * Returns a mime type that can safely be used in a file name.
   * @param sMimeType The mime type.
   * @return sMimeType with any runs of non-alphanumeric characters replaced with hyphens (-).
   */
  static public String FilenameSafeMimeType(String sMimeType)
  {
    // Each run of characters outside ASCII letters and digits becomes one hyphen, so
    // "application/vnd.ms-excel" gives "application-vnd-ms-excel". Accented and other non-ASCII
    // letters are replaced too. A null argument throws NullPointerException.
    return sMimeType.replaceAll("[^A-Za-z0-9]+","-");
  }

  /** Obtain a hashcode for the object.
   * @return An appropriate hashcode.
   * @see Object#hashCode()
   * @see #equals(Object)
   */
  @Override
  public int hashCode()
  {
    // This uses the same three fields as equals, so equal descriptors share a hash code. String
    // concatenation turns a null field into "null", so this never throws on unset fields.
    return (getName() + "/" + getVersion() + "/" + getMimeType()).hashCode();
  }
  
  /** Test whether two objects are the same.
   * @param obj Object to compare with.
   * @return Whether the two objects are the same.
   * @see Object#equals(Object)
   * @see #hashCode()
   */
  @Override
  public boolean equals(Object obj)
  {
    // instanceof is false for null, so equals(null) returns false. Subclass instances can compare
    // equal to this class.
    if (obj instanceof ConverterDescriptor)
    {
      ConverterDescriptor that = (ConverterDescriptor)obj;
      // Only name, version and mime type take part. Icon, suffix, auxiliary file count, required
      // layers, configured object and lowest version are ignored. A null field equals only a
      // null field on the other side.
      return Objects.equals(this.getName(), that.getName())
        && Objects.equals(this.getVersion(), that.getVersion())
        && Objects.equals(this.getMimeType(), that.getMimeType());
    }
    else
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    // An unset name or version prints as "null", e.g. "null (null)" for a default-constructed
    // descriptor.
    return getName() + " (" + getVersion() + ")";
  }

} // class ConverterDescriptor
