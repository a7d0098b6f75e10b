/*
 * Tests linking a portal by placing a lodestone compass in the item frame beside it. The frame
 * keeps the compass, hides a tick later, and shows again when the compass is knocked out. The
 * tests also cover an acl link rule that needs a permission, mobs unable to knock the compass out
 * of a hidden frame, a compass without a lodestone being ignored, and hideFrameWhenValid false
 * leaving the frame visible and open to mobs.
 */
package dev.telsania.linkedportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.meta.CompassMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkingTest {
    @TempDir
    Path folder;

    @Test
    void aLodestoneCompassInTheFrameLinksThePortalAndHidesTheFrameATickLater() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run(TestServer.LINKABLE_PORTAL);
            ItemFrame frame = host.frame(2);

            // The server is called directly rather than through run, so no tick follows and the
            // frame is still visible until the explicit tick below.
            host.server.use(host.player("alice"), frame);
            assertEquals("world_nether", ((CompassMeta) frame.getItem().getItemMeta()).getLodestone().getWorld().getName());
            assertTrue(frame.isVisible());

            host.server.tick();
            assertFalse(frame.isVisible());
        }
    }

    @Test
    void knockingTheCompassOutUnlinksThePortal() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run(TestServer.LINKABLE_PORTAL);
            host.run("use alice 2", "hit alice 2");

            // After the hit the frame is empty and visible again, so knocking the compass out
            // undoes the hiding done after the use.
            assertEquals(Material.AIR, host.frame(2).getItem().getType());
            assertTrue(host.frame(2).isVisible());
        }
    }

    @Test
    void anAclLinkRuleRefusesAPlayerWithoutItsPermission() throws Exception {
        try (TestServer host = new TestServer(folder.toFile(),
                "acl:", "  link:", "    - {action: allow, permission: portals.link}")) {
            host.run(TestServer.LINKABLE_PORTAL);

            String refused = host.run("use alice 2");
            // Without the node the use is refused whole: the compass stays in alice's main hand
            // and the frame stays empty.
            assertEquals("[to alice] You do not have permission to link this portal." + System.lineSeparator(), refused);
            assertEquals(Material.COMPASS, host.player("alice").getInventory().getItemInMainHand().getType());
            assertEquals(Material.AIR, host.frame(2).getItem().getType());

            // Once alice holds the node, the same use goes through and the frame is hidden by the
            // tick that follows it.
            host.run("perm alice portals.link", "use alice 2");
            assertFalse(host.frame(2).isVisible());
        }
    }

    @Test
    void aMobCannotKnockTheCompassOut() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run(TestServer.LINKABLE_PORTAL);
            // The zombie takes id 3, since alice and the frame hold ids 1 and 2.
            host.run("use alice 2", "spawn zombie world 1 65 -1", "hit 3 2");

            assertEquals(Material.COMPASS, host.frame(2).getItem().getType());
            assertFalse(host.frame(2).isVisible());
        }
    }

    @Test
    void anOrdinaryCompassIsLeftAlone() throws Exception {
        try (TestServer host = new TestServer(folder.toFile())) {
            host.run(TestServer.LINKABLE_PORTAL);
            // This gives alice a compass with no lodestone; the frame takes it but is never
            // hidden, even after an extra tick.
            host.run("give alice compass", "use alice 2", "tick");

            assertEquals(Material.COMPASS, host.frame(2).getItem().getType());
            assertTrue(host.frame(2).isVisible());
        }
    }

    @Test
    void withoutHideFrameWhenValidFramesAreLeftUntouched() throws Exception {
        try (TestServer host = new TestServer(folder.toFile(), "hideFrameWhenValid: false")) {
            host.run(TestServer.LINKABLE_PORTAL);
            host.run("use alice 2", "tick");
            assertTrue(host.frame(2).isVisible());

            // With hiding off the zombie is not stopped, unlike in aMobCannotKnockTheCompassOut.
            host.run("spawn zombie world 1 65 -1", "hit 3 2");
            assertEquals(Material.AIR, host.frame(2).getItem().getType());
        }
    }
}
