package raldanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Properties;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The status email through SendEmail.main, with GreenMail as the SMTP server.
 */
class SendEmailTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("status@example.com", "mailer", "right"));

    private String send(String authenticate, String password) throws Exception {
        Properties settings = Launch.sampleSettings();
        settings.setProperty("SERVER_PORT", String.valueOf(greenMail.getSmtp().getPort()));
        settings.setProperty("TOEMAILID", "ops@example.com,audit@example.org");
        settings.setProperty("FRMEMAILID", "status@example.com");
        settings.setProperty("USERNAME", "mailer");
        settings.setProperty("PASSWORDPM", password);
        settings.setProperty("ISAUTHENTICATEREQUIRED", authenticate);
        return Launch.run(settings, Paths.get("target"), "raldanex.SendEmail", "<b>3 files copied</b>", "Extract status");
    }

    @Test
    void sendsTheHtmlBodyToEachAddressWithSmtpAuth() throws Exception {
        send("Yes", "right");

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        for (MimeMessage message : received) {
            assertEquals("Extract status", message.getSubject());
            assertEquals("status@example.com", message.getFrom()[0].toString());
            assertEquals("ops@example.com, audit@example.org", message.getHeader("To", ", "));
            String raw = GreenMailUtil.getWholeMessage(message);
            assertTrue(raw.contains("Content-Type: text/html; charset=utf-8") && raw.contains("<b>3 files copied</b>"), raw);
        }
    }

    @Test
    void sendsWithoutLoginWhenAuthenticationIsNotRequired() throws Exception {
        send("No", "wrong");

        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    void aRefusedLoginSendsNothingAndDoesNotThrow() throws Exception {
        String output = send("Yes", "wrong");

        assertTrue(output.contains("AuthenticationFailedException"), output);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
