package nz.ac.zenrazo.ling.ag.convert;

import java.util.Vector;

import nz.ac.zenrazo.ling.TextConverter;
import nz.ac.zenrazo.ling.ag.GraphFragment;

/** Describes the mechanisms by which annotations can be converted from the
 * internal graph database representation to some externally readable form.
 *
 * @see ConverterDescriptor
 * @see IConvertFromGraphFragments
 *
 */

public interface IConvertFromGraphFragment
{
  /**  Supplies information about the converter that's required to use
   * a converter.
   *
   * @return The information.
   *
   */

  public ConverterDescriptor getDescriptor();

  /** Converts a graph fragment.
   *
   * @param fromFragment The graph fragment object to be converted
   * into formats supported by the converter. If the user wants to
   * convert subsets of the layers, then the fragment provided may
   * contain only that subset of layers.
   * @param tokenizer The tokenizer - just in case.
   * @return A vector of results of conversion.
   * @see nz.ac.zenrazo.ling.ag.GraphFragment
   * @see NamedStream
   *
   */

  public Vector<NamedStream> fromGraphFragment(
    GraphFragment fromFragment, TextConverter tokenizer)
  throws Exception;
}
