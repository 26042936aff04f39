package nz.ac.zenrazo.ling;

/**
 * Receives the messages and errors of a long job.
 */
public interface IMessageHandler
{
   /**
    * A progress message.
    * @param sMessage The message.
    */
   public void message(String sMessage);

   /**
    * An error that the job carries on after.
    * @param sError The error.
    */
   public void error(String sError);
} // end of interface IMessageHandler
