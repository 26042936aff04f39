package nz.ac.zenrazo.ling.ag.convert;

import java.util.Vector;

import nz.ac.zenrazo.ling.TextConverter;
import nz.ac.zenrazo.ling.ag.GraphFragmentList;

/** Describes the mechanisms by which annotations, from a collection of
 * graph fragments, can be converted from the internal graph database
 * representation to some externally readable form.
 *
 * This is an extension of IConvertFromGraphFragment
 *
 */

public interface IConvertFromGraphFragments extends IConvertFromGraphFragment
{

  /** Converts a collection of graph fragments
   *
   * @param fromFragments The list of graph fragment objects to be
   * converted into formats supported by the converter. If the user
   * wants to convert subsets of the layers, then the fragments provided
   * may contain only that subset of layers.
   * @param tokenizer The tokenizer - just in case.
   * @return A vector of results of conversion.
   * @see nz.ac.zenrazo.ling.ag.GraphFragmentList
   * @see NamedStream
   *
   */

  public Vector<NamedStream> fromGraphFragments(
    GraphFragmentList fromFragments, TextConverter tokenizer)
  throws Exception;
}
