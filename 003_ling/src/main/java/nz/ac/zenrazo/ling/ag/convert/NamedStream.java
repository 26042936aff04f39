package nz.ac.zenrazo.ling.ag.convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * An open stream with a name and optional mime type.
 *
 */

public class NamedStream
{

  /**
   * The input stream for the object.
   *
   * @see #getStream()
   * @see #setStream(InputStream)
   *
   */

  protected InputStream isStream;

  /**
   * The name of the stream.
   *
   * @see #getName()
   * @see #setName(String)
   */

  protected String sName;

  /**
   * The mimetype of the stream.
   *
   * @see #getMimeType()
   * @see #setMimeType(String)
   */

  protected String sMimeType;

  // Accessors and manipulators:

  /**
   * The input stream for the object.
   *
   * @return The current stream, which defaults to <code>null</code>.
   * @see #isStream
   * @see #setStream(InputStream)
   */
  public InputStream getStream()
  {
    // Every caller gets the same stream object, so bytes read by one caller are no longer
    // available to the others.
    return isStream;
  } // getStream()

  /**
   * The input stream for the object.
   *
   * @param isNewStream The new stream.
   * @see #isStream
   * @see #getStream()
   */
  public void setStream(InputStream isNewStream)
  {
    // Only the reference is stored; a previously held stream is not closed.
    isStream = isNewStream;
  } // setStream(InputStream)

  /**
   * The name of the stream.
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
   * The name of the stream.
   *
   * @param sNewName The new name.
   * @see #sName
   * @see #getName()
   */
  public void setName(String sNewName)
  {
    sName = sNewName;
  } // setName(String)

  /**
   * The mimetype of the stream.
   *
   * @return The current mime type, which default is
   * <code>null</code>.
   * @see #sMimeType
   * @see #setMimeType(String)
   */
  public String getMimeType()
  {
    return sMimeType;
  } // getMimeType()

  /**
   * The mimetype of the stream.
   *
   * @param sNewMimeType The new mime type.
   * @see #sMimeType
   * @see #getMimeType()
   */
  public void setMimeType(String sNewMimeType)
  {
    sMimeType = sNewMimeType;
  } // setMimeType(String)

  
  // Constructors:

  /**
   * Default constructor.
   */
  public NamedStream()
  {
  } // NamedStream()


  /**
   * Convenience constructor, in which the mimetype is set to
   * <code>null</code>.
   *
   * @param isStream The stream, which is set
   * via {@link #setStream(InputStream)}.
   *
   * @param sName The name, which is set via {@link #setName(String)}.
   */
  public NamedStream(
    InputStream isStream, String sName)
  {
    // The mime type stays null with this constructor.
    setStream(isStream);
    setName(sName);
  } // NamedStream(InputStream, String)


  /**
   * Convenience constructor, that sets the stream, name and mime type.
   *
   * @param isStream The stream, which is set
   * via {@link #setStream(InputStream)}.
   *
   * @param sName The name, which is set via {@link #setName(String)}.
   *
   * @param sMimeType The mime type, which is set
   * via {@link #setMimeType(String)}.
   *
   */

  public NamedStream(
    InputStream isStream, String sName, String sMimeType)
  {
    setStream(isStream);
    setName(sName);
    setMimeType(sMimeType);
  } // NamedStream(InputStream, String, String)


  /**
   * Convenience constructor, that sets the stream and name via a
   * {@link FileInputStream}.
   *
   * @param fValue The file.
   *
   * @throws FileNotFoundException If the file does not exist, is a
   * directory rather than a regular file, or cannot be opened for reading.
   */
  public NamedStream(File fValue)
  throws FileNotFoundException
  {
    // The file is opened here, so the stream is already open when the constructor returns and
    // whoever holds this object must close it. If opening fails the exception propagates and no
    // object is created. The mime type stays null.
    setStream(new FileInputStream(fValue));
    // Only the last path element is kept, e.g. "/data/a.TextGrid" gives "a.TextGrid".
    setName(fValue.getName());
  } // NamedStream(File)
} // class NamedStream
