package nz.ac.zenrazo.ling.example;

import nz.net.quanolin.mail.Mailer;

/**
 * Example that sends one message with the Mailer, plain or HTML, through an SMTP server on port 25.
 * <p>Usage: <code>SendMail [-html] SMTP_HOST FROM TO SUBJECT TEXT</code>
 */
public class SendMail
{
   /**
    * Sends the message given on the command line.
    * @param args [-html] SMTP_HOST FROM TO SUBJECT TEXT
    */
   public static void main(String[] args) throws Exception
   {
      // The optional "-html" flag shifts every positional argument by one, so i is always the
      // index of SMTP_HOST.
      boolean bHtml = args.length > 0 && args[0].equals("-html");
      int i = bHtml ? 1 : 0;
      // Exactly five arguments must follow the flag. Any other count prints the usage line and
      // ends with status 1.
      if (args.length != i + 5)
      {
         System.err.println("Usage: SendMail [-html] SMTP_HOST FROM TO SUBJECT TEXT");
         System.exit(1);
      }
      Mailer mailer = new Mailer(args[i], args[i + 1]);
      if (bHtml) mailer.sendHtmlMessage(args[i + 2], args[i + 3], args[i + 4]);
      else mailer.sendMessage(args[i + 2], args[i + 3], args[i + 4]);
      System.out.println("Sent to " + args[i + 2]);
   } // end of main()
} // end of class SendMail
