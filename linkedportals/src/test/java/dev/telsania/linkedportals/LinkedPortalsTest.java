/*
 * Checks startup: the load and enable lines, that config.yml and config.default.yml are written to
 * the plugin folder, and the full text that show prints under the bundled config.
 */
package dev.telsania.linkedportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkedPortalsTest {
    @TempDir
    Path folder;

    @Test
    void enablingWritesTheConfigAndShowPrintsTheSettings() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            String started = host.started;
            assertTrue(started.contains("[LinkedPortals] Loaded LinkedPortals by [ExampleDev]"), started);
            assertTrue(started.contains("[LinkedPortals] Enabled LinkedPortals by ExampleDev"), started);
            assertTrue(new File(host.folder, "plugins/LinkedPortals/config.yml").isFile());
            assertTrue(new File(host.folder, "plugins/LinkedPortals/config.default.yml").isFile());

            // The output is compared whole, so any added, removed or reordered line of show fails
            // here. The trailing empty string makes the join end with a line separator, as the
            // printed output does.
            assertEquals(String.join(System.lineSeparator(),
                    "LinkedPortals version " + host.plugin.getDescription().getVersion(),
                    "Logging level is CONFIG.",
                    "Recognizes item frame types: [ITEM_FRAME, GLOW_ITEM_FRAME].",
                    "Hides item frames containing compasses.",
                    "Only allows linking to portals normally reachable.",
                    ""), host.run("linkedportals show"));
        }
    }
}
