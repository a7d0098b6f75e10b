/*
 * Tests the plugin's command. Each test starts a server in a temporary folder, drives it with
 * console lines and compares what was printed. The tests cover refusals for show and reload
 * without their nodes, and that reload rereads config.yml while keeping the portal listener
 * working. They also check that a reload still runs one queued operation per tick, and that
 * first-argument completion is filtered by prefix and by the sender's permissions.
 */
package dev.telsania.linkedportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    /**
     * Messages sent to alice are printed with this prefix, so a refusal is a single line.
     */
    private static final String REFUSAL = "[to alice] You do not have permission to use this command.";

    @TempDir
    Path folder;

    @Test
    void showNeedsItsPermission() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run("join alice world 0 64 0");

            // alice has not been granted linkedportals.command.show yet, so only the refusal is
            // printed.
            assertEquals(REFUSAL + System.lineSeparator(), host.run("as alice linkedportals show"));

            host.run("perm alice linkedportals.command.show true");
            String shown = host.run("as alice linkedportals show");
            assertTrue(shown.startsWith("[to alice] LinkedPortals version "), shown);
            assertTrue(shown.contains("[to alice] Hides item frames containing compasses."), shown);
        }
    }

    @Test
    void reloadRereadsTheConfigAndKeepsThePluginWorking() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run(TestServer.LINKABLE_PORTAL);
            // LINKABLE_PORTAL joined alice without the reload node, so she is refused; the console
            // line below, run without "as", is not.
            assertEquals(REFUSAL + System.lineSeparator(), host.run("as alice linkedportals reload"));

            Path config = folder.resolve("plugins/LinkedPortals/config.yml");
            // strictLinking is flipped in the file on disk, so the show output after reload proves
            // the new value was read.
            Files.writeString(config, Files.readString(config).replace("strictLinking: true", "strictLinking: false"));
            String reloaded = host.run("linkedportals reload");
            assertTrue(reloaded.contains("LinkedPortals reloaded."), reloaded);
            assertTrue(host.run("linkedportals show").contains("Allows linking between any portals."));

            // the listener and the operation queue still link a portal
            host.run("use alice 2");
            // The frame only hides if the reloaded plugin still handles the use and runs its
            // queued hide on the tick that run adds after each line.
            assertFalse(host.frame(2).isVisible());
        }
    }

    @Test
    void aReloadKeepsOneOperationATick() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            // alice touches a portal that has no item frame: her off-hand compass queues two messages
            host.run("fill world 0 64 0 3 68 0 obsidian", "fill world 1 65 0 2 67 0 nether_portal x",
                    "join alice world 0.9 65 0.5", "give alice compass offhand", "linkedportals reload");

            // Two messages are queued, but only one reaches alice on this step; the second arrives
            // on the next tick, so a reload keeps one operation per tick.
            String travelled = host.run("portal alice");
            assertEquals(1, travelled.lines().filter(line -> line.startsWith("[to alice]")).count(), travelled);
            assertTrue(host.run("tick").startsWith("[to alice] could not find exit portal"));
        }
    }

    @Test
    void completionOffersTheSubcommandsTheSenderMayUse() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            // The console may use both subcommands, listed in the dispatcher's sorted key order.
            // "r" narrows them by prefix, and past the first argument completion goes to show,
            // which offers none.
            assertEquals("[reload, show]" + System.lineSeparator(), host.run("complete linkedportals"));
            assertEquals("[reload]" + System.lineSeparator(), host.run("complete linkedportals r"));
            assertEquals("[]" + System.lineSeparator(), host.run("complete linkedportals show "));

            host.run("join alice world 0 64 0", "perm alice linkedportals.command.show");
            // alice holds only the show node, so reload is filtered out of her completions.
            assertEquals("[show]" + System.lineSeparator(), host.run("complete as alice linkedportals"));
        }
    }
}
