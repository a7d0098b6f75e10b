/*
 * Tests logging. A ColorLogger set to INFO builds and prints only messages at or above that level.
 * The config names debug and trace map to FINE and FINER in either case. The debug listener traces
 * each event once at trace level and prints nothing at the default level. An unknown item frame
 * type is warned about and dropped, and config.default.yml matches the bundled config.yml.
 */
package dev.telsania.linkedportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telsania.linkedportals.loggers.ColorLogger;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {
    @TempDir
    Path folder;

    @Test
    void onlyMessagesAtOrAboveTheLevelAreBuiltAndPrinted() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            ColorLogger logger = new ColorLogger(host.plugin);
            logger.setLevel(Level.INFO);
            // A one-element array lets the lambda record that it ran, since a captured local must
            // be effectively final.
            boolean[] built = {false};

            logger.debug(() -> {
                built[0] = true;
                return "hidden";
            });
            // FINE is below INFO, so the supplier is never called and the message is never built.
            assertFalse(built[0]);

            logger.info(() -> "shown");
            logger.error(() -> "also shown");
            // run with no lines only collects what the two calls printed after the startup output
            // was read.
            assertEquals("[LinkedPortals] shown" + System.lineSeparator() + "[LinkedPortals] also shown"
                    + System.lineSeparator(), host.run());
        }
    }

    @Test
    void debugAndTraceStandForFineAndFiner() throws Exception {
        // Each server gets its own subfolder, so the second one does not read the first one's
        // config.yml.
        try (TestServer host = new TestServer(folder.resolve("debug").toFile(), "logLevel: debug")) {
            assertTrue(host.run("linkedportals show").contains("Logging level is FINE."));
        }
        try (TestServer host = new TestServer(folder.resolve("trace").toFile(), "logLevel: TRACE")) {
            assertTrue(host.run("linkedportals show").contains("Logging level is FINER."));
        }
    }

    @Test
    void theDebugListenerTracesEachEventOnceAtTraceLevel() throws Exception {
        try (TestServer host = new TestServer(folder.resolve("trace").toFile(), "logLevel: TRACE")) {
            // The reload comes before the placement, so a listener registered again by the reload
            // would show up as a second BlockPlaceEvent line.
            host.run("join alice world 0 64 0", "linkedportals reload");
            String placed = host.run("place alice world 5 64 5 stone");
            assertEquals(1, placed.lines().filter(line -> line.startsWith("[LinkedPortals] BlockPlaceEvent")).count(),
                    placed);
        }
        try (TestServer host = new TestServer(folder.resolve("default").toFile())) {
            host.run("join alice world 0 64 0");
            // At the default CONFIG level the same placement prints nothing at all.
            assertEquals("", host.run("place alice world 5 64 5 stone"));
        }
    }

    @Test
    void anUnknownItemFrameNameIsWarnedAboutAndDropped() throws Exception {
        try (TestServer host = new TestServer(folder.toFile(), "itemFrames: [ITEM_FRAME, painting]")) {
            assertTrue(host.started.contains("[LinkedPortals] Unrecognized entity type: painting."), host.started);
            assertTrue(host.run("linkedportals show").contains("Recognizes item frame types: [ITEM_FRAME]."));
        }
    }

    @Test
    void configDefaultYmlIsTheBundledConfig() throws Exception {
        try (TestServer host = new TestServer(folder.toFile(), "logLevel: INFO");
             InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8),
                    host.file("plugins/LinkedPortals/config.default.yml"));
        }
    }
}
