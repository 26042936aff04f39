package nz.ac.zenrazo.ling.layermanager;

/**
 * A data generator that can generate a layer for given utterances only.
 */
public interface IUtteranceDataGenerator
{
   /**
    * Generates the layer's annotations within the given utterances.
    * @param iLayerId Layer ID.
    * @param iAuxiliary Auxiliary ID, or null.
    * @param collection The utterances.
    * @throws LayerNotConfiguredException Layer has not been configured.
    * @throws OperationNotSupportedException Operation not supported.
    * @throws Exception Unexpected condition.
    */
   public void generateUtterances(int iLayerId, Integer iAuxiliary, IUtteranceCollection collection)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception;
} // end of interface IUtteranceDataGenerator
