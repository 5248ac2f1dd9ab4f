/*
 * Sends one HTML email, with body and subject supplied by the caller, using SMTP settings read
 * through ApplicationProperties. The ISAUTHENTICATEREQUIRED setting decides between an
 * authenticated mail session and a plain one. The method then connects a transport, builds the
 * message and sends it to every listed recipient. main runs it from the command line.
 */
package raldanex;

import Properties.ApplicationProperties;

import com.sun.mail.smtp.SMTPMessage;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * This class is used to send an email on the status of an execution of job.
 */

public class SendEmail
{

    /**
     * The instance is taken when the object is built, so creating the first SendEmail may be what
     * loads the properties file.
     */
    ApplicationProperties props = ApplicationProperties.getInstance();

    public SendEmail()
    {
        super();
    }


    public void sendEmailProcessIntimationStatus(String messageBody, String subject)
    {

        try
        {
            System.out.println(" in sending mail start--");
            Properties mailProperty = new Properties();
            Session session = null;
            String server_name = props.getClickProperty("SERVER_NAME");
            String smtp_host = props.getClickProperty("SERVER_HOST");
            String smtp_port = props.getClickProperty("SERVER_PORT");
            String toEmailIds = props.getClickProperty("TOEMAILID");
            String frmEmailId = props.getClickProperty("FRMEMAILID");
            String username = props.getClickProperty("USERNAME");
            String password = props.getClickProperty("PASSWORDPM");
            
            MimeMultipart multipart = new MimeMultipart();

            MimeBodyPart part = new MimeBodyPart();

            String isAuthenticate = props.getClickProperty("ISAUTHENTICATEREQUIRED");

            // Only the value Yes, in any case, turns on SMTP authentication, and any other value
            // takes the plain branch. A missing key throws from getClickProperty before this
            // point, which the MessagingException catch does not cover.
            if (isAuthenticate.equalsIgnoreCase("Yes"))
            {
                mailProperty.put("mail.smtp.auth", "true");
                mailProperty.setProperty("mail.smtp.host", smtp_host);

                mailProperty.setProperty("mail.smtp.port", smtp_port);

                session = Session.getInstance(mailProperty,

                    new Authenticator()
                    {
                        protected PasswordAuthentication getPasswordAuthentication()
                        {
                            // Credentials are read from the properties each time the mail session
                            // asks for them, not taken from the locals above.
                            return new PasswordAuthentication(props.getClickProperty("USERNAME"),
                                    props.getClickProperty("PASSWORDPM"));
                        }
                    });
            }
            else
            {
                // In this branch the SERVER_NAME value becomes the default transport protocol,
                // although the transport below is requested by the name smtp.
                mailProperty.setProperty("mail.transport.protocol", server_name);
                mailProperty.setProperty("mail.smtp.host", smtp_host);
                mailProperty.setProperty("mail.smtp.port", smtp_port);
                session = Session.getInstance(mailProperty);
            }
        

            Transport tr = session.getTransport("smtp");
            // connect with no arguments takes host and port from the session properties. In the
            // authenticated branch it takes user and password from the Authenticator.
            tr.connect();
            SMTPMessage msg = new SMTPMessage(session);
            msg.setSubject(subject);

            msg.setFrom(new InternetAddress(frmEmailId));

             // TOEMAILID may hold several comma-separated addresses, and strict is false, so
             // parsing is lenient.
             msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmailIds, false));

            part.setContent(messageBody, "text/html; charset=utf-8");  
            multipart.addBodyPart(part);
            
            msg.setContent(multipart);
            try
            {
                // The transport is closed even when sending fails, and the MessagingException is
                // then reported by the catch below.
                tr.sendMessage(msg, msg.getAllRecipients());
            }
            finally
            {
                tr.close();
            }
        } catch (MessagingException ex)
        {
            
            ex.printStackTrace();
            Logger.getLogger(SendEmail.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static void main(String[] args) {
        // The first argument is the HTML body and the second is the subject. With fewer than two
        // arguments the array access throws before any mail work starts.
        new SendEmail().sendEmailProcessIntimationStatus(args[0], args[1]);
    }
}
