package nz.ac.zenrazo.ling.ag.convert;

import java.util.Vector;

import nz.ac.zenrazo.ling.TextConverter;
import nz.ac.zenrazo.ling.ag.AnnotationGraphList;

/** Describes the mechanisms by which annotations, from a collection of
 * graphs, can be converted from the internal graph database
 * representation to some externally readable form.
 *
 * This is an extension of IConvertFromGraph
 *
 *
 */

public interface IConvertFromGraphs extends IConvertFromGraph
{

  /** Converts a collection of graphs
   *
   * @param fromAnnotationGraphs The list of graph objects to be converted
   * into formats supported by the converter. If the user
   * wants to convert subsets of the layers, then the graphs provided
   * may contain only that subset of layers.
   * @param tokenizer The tokenizer - just in case.  The same tokenizer is
   * applied to all of the graphs.
   * @return A vector of results of conversion.
   * @see nz.ac.zenrazo.ling.ag.AnnotationGraphList
   * @see NamedStream
   *
   */

  public Vector<NamedStream> fromAnnotationGraphs(
    AnnotationGraphList fromAnnotationGraphs, TextConverter tokenizer)
  throws Exception;
}
