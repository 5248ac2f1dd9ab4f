/*
 * Drives raldanex.SFTPFile.main end to end in a child JVM. Each test recreates an empty
 * PXSFTPXDTLS table in a local PostgreSQL database and starts two MINA SSHD servers with identical
 * file trees. It also writes a known_hosts file that trusts only the first server. addRow inserts
 * one server row per call, and run writes settings whose destination and log folders lie under the
 * work directory. The assertions then inspect those folders and the dated log file.
 */
package raldanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The transfer run through SFTPFile.main: rows in PostgreSQL, files served by MINA SSHD.
 */
class SFTPFileTest {

    /**
     * The six names each server offers that the transfer is expected to copy. Their destination
     * folders are checked per name in the first test.
     */
    private static final List<String> SIX = List.of("BILLING.TXT", "ESTAT_KTA.TXT", "Parameter_KTA.txt",
            "MASTER_BCC.TXT", "Master_Brk.txt", "MASTER_BSK.xlsx");

    /**
     * Removed at the start of every test, so files and logs from an earlier run cannot satisfy an
     * assertion.
     */
    private final Path work = Paths.get("target", "sftp-test").toAbsolutePath();
    private Connection db;
    private SshServer known;
    private SshServer unknown;
    private Process proxy;

    @BeforeEach
    void setUp() throws Exception {
        delete(work);
        // Needs PostgreSQL listening on loopback port 5432 with a database named test. Dropping
        // the table and running the schema script gives each test an empty table.
        db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
        try (Statement stmt = db.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS PXSFTPXDTLS");
            stmt.execute(Files.readString(Paths.get("sql", "PXSFTPXDTLS.sql")));
        }
        known = startServer("known");
        unknown = startServer("unknown");
        String key = PublicKeyEntry.toString(known.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        Files.createDirectories(work.resolve("home/.ssh"));
        Files.writeString(work.resolve("home/.ssh/known_hosts"), "[127.0.0.1]:" + known.getPort() + " " + key + "\n");
    }

    @AfterEach
    void tearDown() throws Exception {
        known.stop(true);
        unknown.stop(true);
        db.close();
        // Only the proxy test starts this process, so the other tests leave it null.
        if (proxy != null) {
            proxy.destroy();
        }
    }

    @Test
    void downloadsTheSixConfiguredFilesIntoTheirFoldersAndSkipsOthers() throws Exception {
        // A direct connection to the trusted server, using credentials that startServer accepts.
        addRow(known, "N", null, null);

        run();

        assertEquals(Set.of("BILLING.TXT"), files("billing"));
        assertEquals(Set.of("ESTAT_KTA.TXT", "Parameter_KTA.txt"), files("estat_kta"));
        assertEquals(Set.of("MASTER_BCC.TXT"), files("master_bcc"));
        assertEquals(Set.of("Master_Brk.txt", "MASTER_BSK.xlsx"), files("master_brkbsk"));
        assertEquals("content of Parameter_KTA.txt", Files.readString(work.resolve("estat_kta/Parameter_KTA.txt")));
        String log = log();
        for (String name : SIX) {
            assertTrue(log.contains("File Copied==" + name), log);
        }
        // Shows that JSch's own messages pass through JSchLogger into the same log file at INFO.
        assertTrue(log.contains("JSchLogger log\nINFO: Connection established"), log);
    }

    @Test
    void rowsWithAnUnknownHostKeyOrNoPortAreLoggedAndTheNextRowStillRuns() throws Exception {
        // The run order is: an untrusted host key, then a row with only a host and a null port,
        // then a good row. Only the last row may produce files, and each failure must be logged
        // without stopping the loop.
        addRow(unknown, "N", null, null);
        try (Statement stmt = db.createStatement()) {
            stmt.execute("insert into PXSFTPXDTLS (SFTPXHOST) values ('127.0.0.1')");
        }
        addRow(known, "N", null, null);

        run();

        assertEquals(Set.of("BILLING.TXT"), files("billing"));
        String log = log();
        assertTrue(log.contains("JSchException found while tranfer the file"), log);
        assertTrue(log.contains("Exception found while tranfer the file Cannot parse null string"), log);
    }

    @Test
    void aDatabaseThatRefusesTheConnectionEndsTheRunWithAFailureStatus() throws Exception {
        Properties settings = Launch.sampleSettings();
        // Nothing listens on a port just released by freePort, so the JDBC connect is refused.
        settings.setProperty("DB_URL", "jdbc:postgresql://127.0.0.1:" + freePort() + "/test");

        // Launch.run throws AssertionError when the child exits non-zero or times out, and its
        // message carries the child's output checked below.
        AssertionError failed = assertThrows(AssertionError.class, () -> Launch.run(settings, work.resolve("home"), "raldanex.SFTPFile"));

        assertTrue(failed.getMessage().contains("Exception while getting parameters"), failed.getMessage());
    }

    @Test
    void aProxiedRowConnectsThroughTheHttpProxy() throws Exception {
        int port = freePort();
        Path config = work.resolve("tinyproxy.conf");
        // The proxy listens only on loopback at the free port and writes its log under the work
        // directory, where the CONNECT line is read back after the run.
        Files.writeString(config, "Port " + port + "\nListen 127.0.0.1\nTimeout 60\nLogLevel Info\nLogFile \""
                + work.resolve("tinyproxy.log") + "\"\n");
        proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.toString()).inheritIO().start();
        // The row is added only once the proxy accepts connections, so a slow proxy start cannot
        // fail the transfer.
        awaitPort(port);
        addRow(known, "Y", "127.0.0.1", String.valueOf(port));

        run();

        assertEquals(Set.of("BILLING.TXT"), files("billing"));
        String proxyLog = Files.readString(work.resolve("tinyproxy.log"));
        // A CONNECT to the known server's port proves the SFTP session went through the proxy and
        // not straight to the server.
        assertTrue(proxyLog.contains("CONNECT 127.0.0.1:" + known.getPort()), proxyLog);
    }

    @Test
    void queryExecutionTurnsEachRowIntoOneServerDetails() throws Exception {
        addRow(known, "Y", "proxy.example", "3128");

        // Calls the query class in this JVM against the test database, with no child process or
        // settings file involved.
        List<SftpServerDetails> rows = new QueryExecution().getSFTPDetails(db.createStatement());

        assertEquals(1, rows.size());
        SftpServerDetails row = rows.get(0);
        // The expected order follows the positional column order used by addRow, from host through
        // to the destination directory.
        assertEquals(List.of("127.0.0.1", String.valueOf(known.getPort()), "loader", "pw", "/in", "Y", "proxy.example", "3128", "/unused"),
                List.of(row.getHost(), row.getPort(), row.getUsername(), row.getPassword(), row.getWorkingDir(),
                        row.getProxyFlag(), row.getProxyhost(), row.getProxyport(), row.getDestinationDir()));
    }

    private SshServer startServer(String name) throws Exception {
        Path root = work.resolve(name);
        Files.createDirectories(root.resolve("in"));
        for (String file : SIX) {
            Files.writeString(root.resolve("in").resolve(file), "content of " + file);
        }
        // Two extra files the transfer must skip. billing.csv starts like a wanted name but is not
        // one of the six.
        Files.writeString(root.resolve("in/other.txt"), "other");
        Files.writeString(root.resolve("in/billing.csv"), "csv");
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port. getPort after start returns the port actually
        // bound, which the rows and known_hosts use.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only the loader/pw pair that addRow writes.
        server.setPasswordAuthenticator((user, password, session) -> "loader".equals(user) && "pw".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Roots the server at work/name, so the row's working directory "/in" resolves to that
        // server's in folder.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        return server;
    }

    private void addRow(SshServer server, String proxyFlag, String proxyHost, String proxyPort) throws Exception {
        // The insert has no column list, so the nine values must match the column order of the
        // schema script.
        try (PreparedStatement insert = db.prepareStatement("insert into PXSFTPXDTLS values (?,?,?,?,?,?,?,?,?)")) {
            List<String> values = Arrays.asList("127.0.0.1", String.valueOf(server.getPort()), "loader", "pw", "/in",
                    proxyFlag, proxyHost, proxyPort, "/unused");
            for (int i = 0; i < values.size(); i++) {
                insert.setString(i + 1, values.get(i));
            }
            insert.executeUpdate();
        }
    }

    private void run() throws Exception {
        Properties settings = Launch.sampleSettings();
        for (String key : List.of("SFTP_FILE_TRANSFER_LOGS", "ESTAT_KTA_DEST_DIR", "MASTER_BCC_DEST_DIR",
                "MASTER_BRKBSK_DEST_DIR", "BILLING_DEST_DIR")) {
            // Keeps only the last element of each configured path under the work directory. For
            // example, a value ending in /billing becomes work/billing, which is the folder that
            // files("billing") lists.
            Path dir = work.resolve(new File(settings.getProperty(key)).getName());
            Files.createDirectories(dir);
            settings.setProperty(key, dir.toString());
        }
        Launch.run(settings, work.resolve("home"), "raldanex.SFTPFile");
    }

    private String log() throws Exception {
        // The file name carries today's date as yyyyMMdd, so the test and the child JVM must agree
        // on the current day.
        return Files.readString(work.resolve("logs/sftp_logs_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log"));
    }

    private Set<String> files(String dir) throws Exception {
        try (Stream<Path> list = Files.list(work.resolve(dir))) {
            return list.map(path -> path.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    private static int freePort() throws Exception {
        // Binding to port 0 and closing the socket yields a port number the caller can hand to
        // another process.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void awaitPort(int port) throws Exception {
        // Tries up to 100 times with 100 ms between tries, about ten seconds in all, before the
        // proxy is declared not started.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
        }
        throw new AssertionError("tinyproxy did not start");
    }

    private static void delete(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Files.walk lists a directory before its contents, so sorting in reverse deletes
                // children first and leaves each directory empty when its turn comes.
                walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }
}
