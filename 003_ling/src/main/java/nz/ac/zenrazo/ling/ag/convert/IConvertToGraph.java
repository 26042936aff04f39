package nz.ac.zenrazo.ling.ag.convert;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import nz.ac.zenrazo.ling.ag.AnnotationGraph;
import nz.ac.zenrazo.ling.ag.LayerInfo;

/** Converts supplied streams to one or more annotation graphs.  Provides a
 * listing of the types of file that can be converted and the extensions they
 * commonly use.
 *
 */

public interface IConvertToGraph
{

  /** Provides information about the converter that's required to use
   * a converter.
   *
   * @return The requested information.
   *
   */

  public ConverterDescriptor getDescriptor();

  /** Load annotations that are supplied to the converter.
   *
   * @param mediaFiles Zero or more streams of media files.
   *
   * @param inputFiles Zero or more input streams that contain annotations
   * to be converted to graphs.
   *
   * @param layerInfos The definitions of layers that are in use.
   *
   * @return A map, possibly empty, of input file source identifiers
   * to annotation layer descriptions.
   * @throws IOException If loading fails.
   * @throws ConversionError If conversion fails.
   * @throws Exception Any other error that's likely to be of interest
   * to the client.
   * @see LayerInfo
   *
   */

  public LinkedHashMap<Object,Vector<LayerInfo>> load(
    Vector<NamedStream> mediaFiles,
    Vector<NamedStream> inputFiles,
    java.util.Vector<LayerInfo> layerInfos)
  throws IOException, ConversionError, Exception;

  /** Validates the loaded annotations against the given layers.
   *
   * @param fromLayerInfos The possibly empty Map of layer infos for
   * layers that are to be converted.
   *
   * @return The validation issues.
   *
   */
  public Vector<String> validate(LinkedHashMap<Object,LayerInfo> fromLayerInfos);

  /** Reports errors that occurred during conversion.
   *
   * @return Information about conversion errors that occurred after
   * load() completed.
   *
   * @see ConversionError
   */

  public Vector<ConversionError> getConversionErrors();

  /** Converts the given annotations to graphs.
   *
   * @param fromLayerInfos The layers in graphs that have been loaded
   * via calls to {@link #load}.
   *
   * @return The graphs.
   *
   * @throws Exception if conversion is not possible for one or
   * more layers. The exception message will be reported to the user.
   *
   * @see LayerInfo
   * @see AnnotationGraph
   *
   */

  public Vector<AnnotationGraph> toAnnotationGraphs(
    LinkedHashMap<Object,LayerInfo> fromLayerInfos)
  throws Exception;

  /** Determine whether this converter is able to process a given file.
   *
   * @param fileName The name of the file.
   * @param contentHint A hint about the content of the file.
   * @return Whether the file can be processed by this converter.
   * @see #supportedFileExtensions()
   */
  public boolean accept(String fileName, IFileContentHint contentHint);

  /**
   * Describe the file extensions that are commonly used by this input
   * format.
   *
   * @return The supported file extensions.
   */
  public Set<String> supportedFileExtensions();

} // interface IConvertToGraph
