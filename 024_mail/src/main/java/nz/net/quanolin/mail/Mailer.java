package nz.net.quanolin.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/*
    Mailer
    
    Simple mailer class to send emails via an SMTP gateway.
    
    To send a message, set new Mailer with the SMTP server address, and the From
    address, then call sendMessage() or sendHtmlMessage().  Make sure the calling
    method either has a throws AddressException, MessagingException, or catches these.
*/


public class Mailer {
	String strSmtpServer;
    String strFromAddress;
    
    
    public Mailer(String strSmtpServer, String strFromAddress)
    {
    	this.strSmtpServer = strSmtpServer;
    	this.strFromAddress = strFromAddress;
    }
    
    
    /**
     * Sends one plain-text mail to a single recipient; nothing is retried, so any failure surfaces
     * as the declared exceptions.
     */
    public void sendMessage(String strTo, String strSubject, String strText)
    throws AddressException, MessagingException
    {
		//Create the mail session
		Properties props = new Properties();
	    // A new session is built on every call, so changing strSmtpServer takes effect on the next
	    // send.
	    props.put("mail.smtp.host", strSmtpServer);
	    Session session = Session.getInstance(props, null);
	    
	    //Create the message
	    Message msg = new MimeMessage(session);
	    msg.setFrom(new InternetAddress(strFromAddress));
	    // A malformed recipient address throws AddressException here, before any connection to the
	    // server is made.
	    InternetAddress addressTo = new InternetAddress(strTo);
	    msg.setRecipient(Message.RecipientType.TO, addressTo);
		msg.setSubject(strSubject);
		// No charset is given, so the text is sent as text/plain with the library's default
		// encoding.
		msg.setContent(strText, "text/plain");
		//And go
		Transport.send(msg);
    }
    
    
    /**
     * Same steps as sendMessage, only the content type differs.
     */
    public void sendHtmlMessage(String strTo, String strSubject, String strHtml)
    throws AddressException, MessagingException
    {
		//Create the mail session
		Properties props = new Properties();
	    props.put("mail.smtp.host", strSmtpServer);
	    Session session = Session.getInstance(props, null);
	    
	    //Create the message
	    Message msg = new MimeMessage(session);
	    msg.setFrom(new InternetAddress(strFromAddress));
	    InternetAddress addressTo = new InternetAddress(strTo);
	    msg.setRecipient(Message.RecipientType.TO, addressTo);
		msg.setSubject(strSubject);
		msg.setContent(strHtml, "text/html");
		//And go
		Transport.send(msg);
    }
}
