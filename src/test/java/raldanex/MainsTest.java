/*
 * Starts two main classes in separate JVMs through Launch and checks what they print.
 * ApplicationProperties must echo the DRIVER value from the settings file it loads, and
 * raldanex.Test must print exactly two lines, the second being true.
 */
package raldanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MainsTest {

    @Test
    void applicationPropertiesPrintsTheDriverOfTheSettingsFile() throws Exception {
        Properties settings = Launch.sampleSettings();
        // A driver name different from the sample's proves that the printed value comes from the
        // file just written.
        settings.setProperty("DRIVER", "org.example.SettingsDriver");

        String output = Launch.run(settings, Paths.get("target"), "Properties.ApplicationProperties");

        assertTrue(output.contains("DRIVER: org.example.SettingsDriver"), output);
    }

    @Test
    void testPrintsTheDateThenTrue() throws Exception {
        String output = Launch.run(Launch.sampleSettings(), Paths.get("target"), "raldanex.Test");

        assertEquals("24/05/2022\ntrue\n", output);
    }
}
