/*
 * Starts a GreenMail SMTP server on localhost port 25 before each test and stops it after. Each
 * test sends through Mailer and checks the one message received, or expects the address to be
 * refused. Port 25 is below 1024, so on Unix-like systems the server usually needs elevated rights
 * to bind.
 */
package nz.net.quanolin.mail;

import static org.junit.Assert.*;

import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Mailer against a local SMTP server on port 25, the only port it uses. */
public class MailerTest
{
   GreenMail smtp;

   @Before public void startServer()
   {
      smtp = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
      smtp.start();
   }

   @After public void stopServer() { smtp.stop(); }

   MimeMessage received() throws Exception
   {
      // Waits up to 5000 ms for at least one message, failing the test if none arrives, then
      // returns the first.
      assertTrue(smtp.waitForIncomingEmail(5000, 1));
      return smtp.getReceivedMessages()[0];
   }

   @Test public void sendMessageDeliversPlainText() throws Exception
   {
      new Mailer("localhost", "from@example.org").sendMessage("to@example.org", "Hello", "plain words");
      MimeMessage message = received();
      assertEquals("from@example.org", message.getFrom()[0].toString());
      assertEquals("to@example.org", message.getRecipients(Message.RecipientType.TO)[0].toString());
      assertEquals("Hello", message.getSubject());
      assertTrue(message.getContentType().startsWith("text/plain"));
      // The body is trimmed so that a line break added in transport does not matter.
      assertEquals("plain words", message.getContent().toString().trim());
   }

   @Test public void sendHtmlMessageDeliversHtml() throws Exception
   {
      new Mailer("localhost", "from@example.org").sendHtmlMessage("to@example.org", "News", "<b>bold</b>");
      MimeMessage message = received();
      assertEquals("News", message.getSubject());
      // sendHtmlMessage must set an HTML content type, unlike sendMessage's plain text.
      assertTrue(message.getContentType().startsWith("text/html"));
      assertEquals("<b>bold</b>", message.getContent().toString().trim());
   }

   @Test(expected = AddressException.class) public void malformedRecipientIsRefused() throws Exception
   {
      // The doubled @, double dot and unbalanced parenthesis make the address malformed, and the
      // test passes only if AddressException comes out of sendMessage.
      new Mailer("localhost", "from@example.org").sendMessage("to@@example..org (", "Hello", "text");
   }
}
