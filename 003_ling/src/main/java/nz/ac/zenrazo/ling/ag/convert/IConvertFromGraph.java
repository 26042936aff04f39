package nz.ac.zenrazo.ling.ag.convert;

import java.util.Vector;

import nz.ac.zenrazo.ling.TextConverter;
import nz.ac.zenrazo.ling.ag.AnnotationGraph;

/**
 * Interface that must be implemented by any conversion that converts from an
 * AnnotationGraph to some other format.
 *
 */

public interface IConvertFromGraph
{

  /**
   * Returns a ConverterDescriptor describing metadata about this converter such
   * as version, mime-type and icon.
   *
   * @return The ConverterDescriptor, which must not be null. If there is no icon,
   * then the returned ConverterDescriptor's uIconUrl field must be null.
   *
   * @see ConverterDescriptor
   * @see ConverterDescriptor#getName()
   * @see ConverterDescriptor#getMimeType()
   * @see ConverterDescriptor#getVersion()
   * @see ConverterDescriptor#getIconUrl()
   */
  public ConverterDescriptor getDescriptor();

  /**
   * Converts the given AnnotationGraph object to some other output format.
   *
   * @param fromAnnotationGraph The AnnotationGraph object to be converted into other
   * formats. The AnnotationGraph includes all the layers in the graph. If a specific
   * layer needs to be converted then the converter should find that layer in the graph.
   * @param tokenizer The tokenizer - just in case.
   * @return Metadata and content for all converted files in the desired formats. The
   * order of files in the returned array may be important.
   * @exception Exception if conversion for some reason is not
   * possible. The exception message will be reported to the user.
   *
   * @see nz.ac.zenrazo.ling.ag.AnnotationGraph
   * @see NamedStream
   */

  public Vector<NamedStream> fromAnnotationGraph(
    AnnotationGraph fromAnnotationGraph, TextConverter tokenizer)
    throws Exception;

} // interface IConvertFromGraph
