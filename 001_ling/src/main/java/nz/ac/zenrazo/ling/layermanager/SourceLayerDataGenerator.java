package nz.ac.zenrazo.ling.layermanager;

import java.util.Set;
import java.util.TreeSet;

import nz.ac.zenrazo.ling.Labbcat;

/**
 * A generator of a layer that is made from one source layer, the <code>LayerId</code> setting:
 * each way of generating is one condition on the source annotations <var>s</var>.
 */
public abstract class SourceLayerDataGenerator extends LayerDataGenerator
{
   /**
    * Constructor
    * @param labbcat The store.
    */
   public SourceLayerDataGenerator(Labbcat labbcat)
   {
      super(labbcat);
   } // end of constructor

   /**
    * Generates the layer for the source annotations that a condition chooses.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param sCondition SQL condition on the source annotations <var>s</var>, beginning " AND " and
    * with one parameter, or "" for all of them.
    * @param parameter The condition's parameter.
    * @throws Exception If the layer is not configured, or on a database error.
    */
   protected abstract void generate(int iLayerId, Integer iAuxiliary, String sCondition, Object parameter)
      throws Exception;

   /** Generates the layer from every source annotation. */
   public void generateLayer(int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // The empty condition comes with a null parameter, so generate() must bind no parameter when
      // the condition is "".
      generate(iLayerId, iAuxiliary, "", null);
   }

   /** Generates the layer from the source annotations of one transcript. */
   public void generateTranscript(int iLayerId, Integer iAuxiliary, int iAgId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Each condition holds exactly one "?", matched by the one parameter passed with it.
      generate(iLayerId, iAuxiliary, " AND s.ag_id = ?", iAgId);
   }

   /** Generates the layer from the source annotations of one word. */
   public void generateWord(int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // The long is boxed to Long, so generate() receives it as a Long.
      generate(iLayerId, iAuxiliary, " AND s.word_annotation_id = ?", lWordAnnotationId);
   }

   /** Generates the layer from every source annotation with the given label. */
   public void generateWord(int iLayerId, Integer iAuxiliary, String sLabel)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception
   {
      // Overloads are chosen by type: an int or long argument picks the annotation ID version, and
      // only a String picks this label version.
      generate(iLayerId, iAuxiliary, " AND s.label = ?", sLabel);
   }

   /** The source layer. */
   public Set<Integer> layerDependencies(int iLayerId, Integer iAuxiliary)
   {
      Set<Integer> dependencies = new TreeSet<Integer>();
      try
      {
         // A missing LayerId makes getProperty() return null, and Integer.valueOf() then throws; a
         // non-numeric value throws too. Both land in the catch below, like an unconfigured layer.
         dependencies.add(Integer.valueOf(loadSettings(iLayerId, iAuxiliary).getProperty("LayerId")));
      }
      catch (Exception exception)
      { // not configured
      }
      // Holds at most one layer ID, and is empty rather than null when the layer has no settings.
      return dependencies;
   }
} // end of class SourceLayerDataGenerator
