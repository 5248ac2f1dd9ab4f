package raldanex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in its own JVM the way a user does: with the settings file written at the
 * fixed path that ApplicationProperties reads (it loads that file once per JVM).
 */
final class Launch {

    static final Path SETTINGS = Paths.get("/home/appuser/Applications/InputExtractCopyUtil/properties/CLICK_PSS_UTL.properties");

    private Launch() {
    }

    /** The shipped sample settings, for a test to change. */
    static Properties sampleSettings() throws IOException {
        Properties settings = new Properties();
        try (var in = Files.newInputStream(Paths.get("properties", "CLICK_PSS_UTL.properties"))) {
            settings.load(in);
        }
        return settings;
    }

    /** Writes the settings, runs mainClass with user.home set to home, and returns its output. */
    static String run(Properties settings, Path home, String mainClass, String... args) throws Exception {
        Files.createDirectories(SETTINGS.getParent());
        try (OutputStream out = Files.newOutputStream(SETTINGS)) {
            settings.store(out, null);
        }
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(2, TimeUnit.MINUTES) || process.exitValue() != 0) {
            throw new AssertionError(mainClass + " failed:\n" + output);
        }
        return output;
    }
}
