/*
 * Sends one HTML email whose SMTP server, port, credentials, subject and recipients come from a
 * properties resource that is read again on every call. send loads that resource through
 * getEmailConfig and builds the JavaMail session properties from whichever keys are present. It
 * then wraps the given text in a single-part multipart message and hands it to Transport.send.
 * Failures to read the resource or to send are logged, not thrown, so callers get no signal beyond
 * the log.
 */
package de.dalvidex.webradar.modules.hwk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSender {
	
	 	private static final Logger logger = LoggerFactory.getLogger(EmailSender.class);
	 	/**
	 	 * emailTxt becomes the HTML body as given; no escaping or wrapping is added here.
	 	 */
	 	public void send(String emailTxt) {
  		  
          Properties configProperties = getEmailConfig("/scanner/config/mail.properties");
          String senderEmail = configProperties.getProperty("email.sender.user");
		  String senderPassword = configProperties.getProperty("email.sender.password");
		  String recipients = configProperties.getProperty("email.recipients");
		  String[] recipientEmailArray = (recipients == null) ? new String[0] : recipients.split(",");
		  String enableAuth = configProperties.getProperty("email.auth.enable");
		  String enableStarttls = configProperties.getProperty("email.auth.starttls.enable");
		  String server = configProperties.getProperty("email.server");
		  String port = configProperties.getProperty("email.port");
		  String subject = configProperties.getProperty("email.subject");
  		  
  		  //Seting up the email server, port and authentication
  		  Properties props = new Properties();
  		  
  		  // A missing key is left out, so JavaMail's default for it applies.
  		  if (enableAuth != null) props.put("mail.smtp.auth", enableAuth);
  		  if (enableStarttls != null) props.put("mail.smtp.starttls.enable", enableStarttls);
  		  if (server != null) props.put("mail.smtp.host", server);
  		  if (port != null) props.put("mail.smtp.port", port);

  		  // The authenticator returns the configured sender address and password whenever the
  		  // session asks for credentials. The anonymous class can capture these locals only
  		  // because they are never reassigned.
  		  Session session = Session.getInstance(props, new Authenticator() {
  			@Override
  			protected PasswordAuthentication getPasswordAuthentication() {
  				return new PasswordAuthentication(senderEmail, senderPassword);
  			}
  		  });
  		
  		  try {
  			// create email message
  			Message message = new MimeMessage(session);
  			// The sender property serves both as the From address and as the login name in the
  			// authenticator above.
  			message.setFrom(new InternetAddress(senderEmail));
  			//go through array of recipient email address and add them one by one to message object
  			for(String recipientEmail : recipientEmailArray) {
  			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipientEmail));   			
  			}
  			message.setSubject(subject);
  		
  			//************** Body Part *********************** 
  			Multipart multipart = new MimeMultipart();
  			// bodypart message
  			MimeBodyPart messageBodyPart = new MimeBodyPart();
  			messageBodyPart.setContent(emailTxt,"text/html");
  			//add body part to multi part 
  			multipart.addBodyPart(messageBodyPart);
  		
  			//add multi part to the message
  			message.setContent(multipart);
  		
  			//send email
  			Transport.send(message);
  		
  			logger.info("Email sent successfully!");
  		 } catch (MessagingException e) {
  			// Any MessagingException, including one raised inside Transport.send, ends here and is
  			// only logged, so send always returns normally for these.
  			logger.error("Email messaging Exception" , e);
  		  }
  		
        }
	 	
	 	//Getting Config Files
	 	private Properties getEmailConfig(String fileName) {
		    // If loading fails, this object stays empty or partly filled, so every later
		    // getProperty call for a missing key returns null.
		    Properties prop = new Properties();	    
		    try(InputStream is = this.getClass().getResourceAsStream(fileName))
		    {
		    	prop.load(is);
		    }catch(IOException e){
		    	logger.error("unable to read Config properties File from resource folder -> "+e );
		    }
			return prop;
		 }
}
