/*
 * Tests where portal travel ends once a portal is linked: players and other entities come out at
 * the portal beside the lodestone. It also covers strictLinking keeping the game's destination
 * with a warning when the lodestone is out of range, and an acl playerEnter deny rule. Finally it
 * covers end portals being left to the game, and a link within the same world that teleports to
 * the exit portal and sets a cooldown.
 */
package dev.telsania.linkedportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TravelTest {
    /**
     * This is the exit of the world_nether portal at x 11..12, beside the lodestone at x 14;
     * AT_GAMES_PORTAL is the z 5 portal the game itself leads to.
     */
    private static final String AT_LINKED_PORTAL = "12.5 65.0 0.5 in world_nether";
    private static final String AT_GAMES_PORTAL = "1.5 65.0 5.5 in world_nether";

    @TempDir
    Path folder;

    @Test
    void aPlayerArrivesAtThePortalBesideTheLodestone() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run(TestServer.LINKABLE_PORTAL);
            host.run("use alice 2");

            assertEquals("alice is at " + AT_LINKED_PORTAL + System.lineSeparator(), host.run("portal alice"));
        }
    }

    @Test
    void anEntityArrivesAtThePortalBesideTheLodestone() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run(TestServer.LINKABLE_PORTAL);
            // The pig takes id 3, after alice and the frame.
            host.run("use alice 2", "spawn pig world 2.5 65 0.5");

            assertEquals("PIG 3 is at " + AT_LINKED_PORTAL + System.lineSeparator(), host.run("portal 3"));
        }
    }

    @Test
    void strictLinkingKeepsTheGamesDestinationWhenTheLodestoneIsOutOfRange() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run(TestServer.LINKABLE_PORTAL);
            // The frame is linked with a compass tracking a lodestone at x 40, out of range, and a
            // compass is put in alice's off hand, which makes the warning reach her as well as the
            // log.
            host.run("give alice compass world_nether 40 65 0", "use alice 2", "give alice compass offhand");

            String travelled = host.run("portal alice");
            String warning = "Linked portal @2 65 1 in world out of range. Default portal behavior used, because strictLinking=true.";
            assertTrue(travelled.contains("[LinkedPortals] " + warning), travelled);
            assertTrue(travelled.contains("alice is at " + AT_GAMES_PORTAL), travelled);
            assertTrue(travelled.contains("[to alice] " + warning), travelled);
        }
    }

    @Test
    void anAclPlayerEnterRuleKeepsThePlayerBack() throws Exception {
        try (TestServer host = new TestServer(folder.toFile(), "acl:", "  playerEnter:", "    - {action: deny}")) {
            host.run(TestServer.LINKABLE_PORTAL);
            host.run("use alice 2");

            // The deny rule has no conditions, so it matches alice; she stays in the source portal
            // and is told why.
            assertEquals("alice is at 1.5 65.0 0.5 in world" + System.lineSeparator()
                    + "[to alice] You do not have permission to use this portal." + System.lineSeparator(),
                    host.run("portal alice"));
        }
    }

    @Test
    void endPortalsAreLeftToTheGame() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run(TestServer.LINKABLE_PORTAL);
            // Replacing the portal blocks with end_portal leaves travel to the game, even though
            // the frame is still linked.
            host.run("use alice 2", "spawn pig world 2.5 65 0.5", "fill world 1 65 0 2 67 0 end_portal");

            assertTrue(host.run("portal alice").contains("alice is at 100.0 49.0 0.0 in world_the_end"));
            assertTrue(host.run("portal 3").contains("PIG 3 is at 100.0 49.0 0.0 in world_the_end"));
        }
    }

    @Test
    void anEntityGoingToItsOwnWorldIsTeleportedToTheExitPortalWithACooldown() throws Exception {
        try (TestServer host = new TestServer(folder.toFile(), "strictLinking: false")) {
            host.run(TestServer.LINKABLE_PORTAL);
            host.run("fill world 100 65 51 100 67 52 nether_portal z", "give alice compass world 101 65 53",
                    "use alice 2", "spawn pig world 2.5 65 0.5");
            Entity pig = host.entity(3);

            // With strictLinking false, the lodestone at world 101 65 53 links to the z-axis
            // portal in the same world, and the pig lands at its exit.
            host.server.portal(pig);
            assertEquals("100.5 65.0 52.0 in world", pig.getLocation().toString());
            // The teleport sets a 300-tick cooldown on the pig.
            assertEquals(300, pig.getPortalCooldown());

            // A second portal step within the cooldown leaves the pig where it is.
            host.server.portal(pig);
            assertEquals("100.5 65.0 52.0 in world", pig.getLocation().toString());
        }
    }
}
