/*
 * Runs raldanex.SendEmail.main in a child JVM with an HTML body and a subject as arguments. send
 * writes the SMTP port, two comma-separated recipients, the sender and the login settings. The
 * tests then check GreenMail's received messages, the SMTP conversation seen through a relay
 * socket, or the child's printed output.
 */
package raldanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.FutureTask;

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

    /**
     * Port 0 gives the SMTP server a free loopback port. The only account is mailer with password
     * right, so "wrong" is refused whenever login is attempted.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("status@example.com", "mailer", "right"));

    private String send(String authenticate, String password, int port) throws Exception {
        Properties settings = Launch.sampleSettings();
        settings.setProperty("SERVER_PORT", String.valueOf(port));
        settings.setProperty("TOEMAILID", "ops@example.com,audit@example.org");
        settings.setProperty("FRMEMAILID", "status@example.com");
        settings.setProperty("USERNAME", "mailer");
        settings.setProperty("PASSWORDPM", password);
        settings.setProperty("ISAUTHENTICATEREQUIRED", authenticate);
        // The first argument is the HTML body and the second is the subject, as the assertions on
        // subject and content show.
        return Launch.run(settings, Paths.get("target"), "raldanex.SendEmail", "<b>3 files copied</b>", "Extract status");
    }

    @Test
    void sendsTheHtmlBodyToEachAddressWithSmtpAuth() throws Exception {
        send("Yes", "right", greenMail.getSmtp().getPort());

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps a copy per recipient, so two addresses in TOEMAILID give two messages
        // that share one To header.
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
        // The wrong password still sends both messages, which shows no login is attempted when
        // ISAUTHENTICATEREQUIRED is No.
        send("No", "wrong", greenMail.getSmtp().getPort());

        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    void saysQuitToTheSmtpServerAfterSending() throws Exception {
        // A loopback socket between the child and GreenMail records every byte the client sends. A
        // backlog of 1 is enough because only the child connects.
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The child runs on another thread because it blocks until the relay below has passed
            // the whole conversation through.
            FutureTask<String> sending = new FutureTask<>(() -> send("No", "wrong", relay.getLocalPort()));
            new Thread(sending).start();
            ByteArrayOutputStream commands = new ByteArrayOutputStream();
            try (Socket client = relay.accept(); Socket server = new Socket("127.0.0.1", greenMail.getSmtp().getPort())) {
                // Copies replies from GreenMail back to the child. An IOException here means only
                // that the child has closed its end.
                new Thread(() -> {
                    try {
                        server.getInputStream().transferTo(client.getOutputStream());
                    } catch (IOException e) {
                        // the client has gone
                    }
                }).start();
                byte[] buffer = new byte[8192];
                // Reads until the child closes its socket. read returns -1 at end of stream, and
                // never 0 with a non-empty buffer, so the loop ends only when the connection
                // closes.
                for (int n; (n = client.getInputStream().read(buffer)) > 0; ) {
                    commands.write(buffer, 0, n);
                    server.getOutputStream().write(buffer, 0, n);
                }
            }
            // Waits for the child to exit and rethrows its failure, so a failing send does not
            // pass on the QUIT check alone.
            sending.get();
            // The last client command must be QUIT followed by CRLF, meaning the session was
            // closed properly and not just dropped.
            assertTrue(commands.toString(StandardCharsets.US_ASCII).endsWith("QUIT\r\n"), commands.toString(StandardCharsets.US_ASCII));
        }
    }

    @Test
    void aRefusedLoginSendsNothingAndDoesNotThrow() throws Exception {
        String output = send("Yes", "wrong", greenMail.getSmtp().getPort());

        // The child still exits with status 0, since Launch.run did not throw. The failure shows
        // only as AuthenticationFailedException in its output, and no message is delivered.
        assertTrue(output.contains("AuthenticationFailedException"), output);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
