/*
 * Redirects nether-portal travel for players and other entities to the lodestone stored in a
 * compass inside an item frame near the portal, and gates linking, unlinking and entry through the
 * plugin's permission checks. On a portal event, the handler finds the portal block the traveller
 * touches and walks along the portal blocks to get the portal's bounds. It then searches a box two
 * blocks larger for a frame accepted by plugin.isLodestoneCompassFrame and reads that compass's
 * lodestone. The destination is then checked against the range rule and a rule set, each given an
 * AttributeMgr of lazily supplied attributes. Player messages and frame changes are queued on the
 * plugin through queueOp rather than done inside the handler.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.operations.Operation;
import dev.telsania.linkedportals.rules.attributes.AttributeMgr;

import java.util.HashMap;
import java.util.function.Supplier;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityPortalExitEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;

public final class LinkedPortalsListener implements Listener {
    /**
     * The plugin supplies the config flags, item predicates, permission checks, logging and the
     * operation queue; the listener keeps no other state of its own.
     */
    private final LinkedPortals plugin;

    public LinkedPortalsListener(LinkedPortals plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs only when hideFrameWhenValid is on. With ignoreCancelled, events already cancelled at
     * lower priority are skipped. It acts only when a player right-clicks an item frame while
     * holding a lodestone compass that has compass meta. A denied link cancels the click; an
     * allowed one queues PlaceCompassInFrame for that frame.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent e) {
        if (!plugin.hideFrameWhenValid()) return;
        var entity = e.getRightClicked();
        trace(() -> "onPlayerInteractEntityEvent: %s".formatted(entity));
        if (!plugin.isItemFrame(entity)) return;

        var player = e.getPlayer();
        var playerInventory = player.getInventory();
        var holding = playerInventory.getItem(e.getHand());
        trace(() -> "onPlayerInteractEntityEvent holding: %s".formatted(holding));
        if (!plugin.isLodestoneCompass(holding)) return;

        var compassMeta = plugin.getCompassMeta(holding);
        if (compassMeta == null) return;

        // Consult permissions to see if player is allowed to place compass in item frame.
        @SuppressWarnings("serial")
        var attributeMap = new HashMap<String,Supplier<Object>>() {{
            // Each value is a Supplier, so the player, frame location and lodestone are read only
            // when a rule asks for that attribute.
            put("player", () -> player);
            put("from", entity::getLocation);
            put("to", compassMeta::getLodestone);
        }};
        var attributeMgr = new AttributeMgr(attributeMap);
        if (!plugin.isLinkAllowed(attributeMgr)) {
            plugin.queueOp(new Operation.NotifyPlayer(player, "You do not have permission to link this portal."));
            // Cancelling the interaction keeps the compass out of the frame, and the queued
            // message tells the player why.
            e.setCancelled(true);
            return;
        }

        var itemFrame = (ItemFrame)entity;
        // The listener does not change the frame itself; the queued operation does that work after
        // this handler returns.
        plugin.queueOp(new Operation.PlaceCompassInFrame(itemFrame));
    }

    /**
     * Guards frames that already hold a lodestone compass, again only when hideFrameWhenValid is
     * on. Damage from any non-player entity is always cancelled. A player needs unlink permission;
     * if it is granted, the damage goes ahead and the frame is made visible.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent e) {
        if (!plugin.hideFrameWhenValid()) return;
        var entity = e.getEntity();
        if (!plugin.isItemFrame(entity)) return;
        var itemFrame = (ItemFrame)entity;
        debug(() -> "EntityDamageByEntityEvent: %s".formatted(itemFrame));
        if (!plugin.isLodestoneCompassFrame(itemFrame)) return;

        var damager = e.getDamager();
        // The type check must come before the cast to Player further down; a damager that is not a
        // player, such as a mob, never gets past this point.
        if (!damager.getType().equals(EntityType.PLAYER)) {
            e.setCancelled(true);
            return;
        }

        var compassMeta = plugin.getCompassMetaFromFrame(itemFrame);
        // Without compass meta the event is left as it is, so the damage goes ahead with no
        // permission check.
        if (compassMeta == null) return;

        // Consult permissions to see if player is allowed to unlink the portal.
        var player = (Player)damager;
        @SuppressWarnings("serial")
        var attributeMap = new HashMap<String,Supplier<Object>>() {{
            put("player", () -> player);
            put("from", itemFrame::getLocation);
            put("to", compassMeta::getLodestone);
        }};
        var attributeMgr = new AttributeMgr(attributeMap);
        if (!plugin.isUnlinkAllowed(attributeMgr)) {
            plugin.queueOp(new Operation.NotifyPlayer(player, "You do not have permission to unlink this portal."));
            e.setCancelled(true);
            return;
        }

        itemFrame.setVisible(true);
        plugin.debug(() -> "item frame now visible");
    }

    /**
     * Handles non-player entities. The event keeps its default destination when the portal has no
     * linked lodestone, the lodestone has no world, or strict linking finds the default target out
     * of range.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityPortalEvent(EntityPortalEvent e) {
        var from = e.getFrom();
        var entity = e.getEntity();
        var lodestoneLoc = findLodestoneLocation(from, entity);
        if (lodestoneLoc == null) return;
        var destWorld = lodestoneLoc.getWorld();
        if (destWorld == null) return;
        var to = e.getTo();
        // Out of range means a null location, a different world, or a squared distance above
        // radius squared. For example, with a search radius of 128 and the default target 200
        // blocks from the lodestone, 40000 > 16384, so the portal is left unlinked.
        if (plugin.strictLinking() && isLocationOutOfRange(to, lodestoneLoc, e.getSearchRadius())) return;

        // Consult permissions to see if entity is allowed to enter the protal.
        @SuppressWarnings("serial")
        var attributeMap = new HashMap<String,Supplier<Object>>() {{
            put("from", () -> from);
            put("to", () -> lodestoneLoc);
        }};
        var attributeMgr = new AttributeMgr(attributeMap);
        if (!plugin.isEntityEntryAllowed(attributeMgr)) {
            debug(() -> "onEntityPortalEvent entry not permitted from %s to %s".formatted(e.getFrom(), lodestoneLoc));
            e.setCancelled(true);
            return;
        }

        // If the destination portal is in the same world and the workaround is enabled, cancel the portal event
        // and teleport the entity directly to the base of the destination portal instead.
        if (destWorld.equals(entity.getWorld()) && plugin.getPluginConfig().useSpigot6782Workaround()) {
            // The event is cancelled first so the server does no portal travel of its own. A
            // portal cooldown of 300 ticks keeps the entity from re-entering a portal right after
            // the direct teleport.
            e.setCancelled(true);
            entity.setPortalCooldown(300);
            // If no portal block lies within one block of the lodestone, the event stays cancelled
            // and the entity does not move at all.
            var portalBlock = findAdjacentPortalBlock(lodestoneLoc.getBlock());
            if (portalBlock == null) return;
            var portalLocation = findNetherPortalBase(portalBlock);
            entity.teleport(portalLocation, PlayerTeleportEvent.TeleportCause.NETHER_PORTAL);
            return;
        }

        // The server then searches for an existing portal within 10 blocks of the lodestone
        // instead of the default target.
        e.setTo(lodestoneLoc);
        e.setSearchRadius(10);
        debug(() -> "onEntityPortalEvent from %s redirected to %s".formatted(e.getFrom(), lodestoneLoc));
    }

    /**
     * Only logs the exit. MONITOR priority means it runs after every other handler and leaves the
     * event unchanged.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPortalExitEvent(EntityPortalExitEvent e) {
        var from = e.getFrom();
        var to = e.getTo();
        var entity = e.getEntity();
        debug(() -> "onEntityPortalExitEvent %s from %s to %s".formatted(entity, from, to));
    }

    /**
     * Player version of the entity portal handler. It warns when strict linking rejects the range,
     * notifies the player when entry is denied, and has no same-world teleport branch.
     * setCanCreatePortal(false) stops the server from building a new portal at the lodestone when
     * none is found within the 10-block radius.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerPortalEvent(PlayerPortalEvent e) {
        var from = e.getFrom();
        var player = e.getPlayer();
        var lodestoneLoc = findLodestoneLocation(from, player);
        if (lodestoneLoc == null) return;
        var to = e.getTo();
        if (plugin.strictLinking() && isLocationOutOfRange(to, lodestoneLoc, e.getSearchRadius())) {
            warn(() -> "Linked portal @%s out of range. Default portal behavior used.".formatted(from));
            return;
        }

        // Consult permissions to see if player is allowed to enter the protal.
        @SuppressWarnings("serial")
        var attributeMap = new HashMap<String,Supplier<Object>>() {{
            put("player", () -> player);
            put("from", () -> from);
            put("to", () -> lodestoneLoc);
        }};
        var attributeMgr = new AttributeMgr(attributeMap);
        if (!plugin.isPlayerEntryAllowed(attributeMgr)) {
            plugin.queueOp(new Operation.NotifyPlayer(player, "You do not have permission to use this portal."));
            e.setCancelled(true);
            return;
        }

        e.setTo(lodestoneLoc);
        e.setCanCreatePortal(false);
        e.setSearchRadius(10);
        debug(() -> "onPlayerPortalEvent from %s redirected to %s".formatted(from, lodestoneLoc));
    }

    /**
     * Scans the 3x3x3 cube around the block, including the block itself. It returns the first
     * portal block found, looping x, then z, then y from -1 to 1, or null if the cube has none.
     */
    private Block findAdjacentPortalBlock(Block portalFrameBlock) {
        // The given block may not be a portal block itself, so explore neighboring blocks to find an actual
        // portal block.
        for (int x_offset = -1; x_offset <= 1; ++x_offset) {
            for (int z_offset = -1; z_offset <= 1; ++z_offset) {
                for (int y_offset = -1; y_offset <= 1; ++y_offset) {
                    var adjacentBlock = portalFrameBlock.getRelative(x_offset, y_offset, z_offset);
                    if (isNetherPortal(adjacentBlock)) return adjacentBlock;
                }
            }
        }
        return null;
    }

    /**
     * Drops to the lowest portal block in the given column, then walks that bottom row both ways
     * along the portal axis. It returns the midpoint of the row ends at that height, centred on
     * the other horizontal axis. For example, with axis X and a bottom row at x 10 and 11, x is
     * (10+11)/2 = 10.5. The cast to Orientable expects a portal block, which
     * findAdjacentPortalBlock provides.
     */
    private Location findNetherPortalBase(Block block) {
        var minYPortalBlock = portalMinY(block);
        var minYPortalLocation = minYPortalBlock.getLocation();
        var orientable = (Orientable)block.getBlockData();
        var axis = orientable.getAxis();
        var y = minYPortalLocation.getY();
        var world = minYPortalLocation.getWorld();
        if (axis.equals(Axis.Z)) {
            var maxPortalLoc = portalMaxZ(minYPortalBlock).getLocation();
            var minPortalLoc = portalMinZ(minYPortalBlock).getLocation();
            return new Location(
                world,
                minYPortalBlock.getBoundingBox().getCenterX(),
                y,
                (minPortalLoc.getZ() + maxPortalLoc.getZ()) / 2.0D
            );
        } else {
            var maxPortalLoc = portalMaxX(minYPortalBlock).getLocation();
            var minPortalLoc = portalMinX(minYPortalBlock).getLocation();
            return new Location(
                world,
                (minPortalLoc.getX() + maxPortalLoc.getX()) / 2.0D,
                y,
                minYPortalBlock.getBoundingBox().getCenterZ()
            );
        }
    }

    /**
     * Fallback lookup that uses the entity's bounding box instead of the event location. Each
     * failure is logged with the reason and yields null.
     */
    private Location findLodestoneLocation(Entity entity) {
        var from = entity.getLocation();
        var world = from.getWorld();
        if (world == null) { // If the world is not reachable, fuggedaboutit.
            debug(() -> "findLodestoneLocation @%s: could not find entity's world".formatted(from));
            return null;
        }

        var block = findPortalBlock(world, entity.getBoundingBox());
        if (block == null) {
            debug(() -> "findLodestoneLocation @%s: could not find contact with portal pane".formatted(from));
            return null;
        }

        var lodestoneLoc = findLodestoneLocation(block);
        if (lodestoneLoc == null) {
            debug(() -> "findLodestoneLocation @%s: could not find linked portal".formatted(from));
            return null;
        }
        return lodestoneLoc;
    }

    /**
     * The block at the event's from location is tried first. Only if that block is not a portal is
     * the entity's bounding box checked.
     */
    private Location findLodestoneLocation(Location from, Entity entity) {
        var fromBlock = from.getBlock();
        if (isNetherPortal(fromBlock)) return findLodestoneLocation(fromBlock);
        return findLodestoneLocation(entity);
    }

    /**
     * Only the blocks at the box's max corner and min corner are tested, in that order. Other
     * blocks the box overlaps are not checked.
     */
    private Block findPortalBlock(World world, BoundingBox entityBox) {
        trace(() -> "findPortalBlock box: %s".formatted(entityBox));
        var maxLocation = entityBox.getMax().toLocation(world);
        var maxBlock = maxLocation.getBlock();
        trace(() -> "findPortalBlock max block: %s %s".formatted(maxLocation, maxBlock));
        if (isNetherPortal(maxBlock)) return maxBlock;
        var minLocation = entityBox.getMin().toLocation(world);
        var minBlock = minLocation.getBlock();
        trace(() -> "findPortalBlock min block: %s %s".formatted(minLocation, minBlock));
        if (isNetherPortal(minBlock)) return minBlock;
        debug(() -> "findPortalBlock: no nether portal found");
        return null;
    }

    /**
     * The top and bottom portal blocks come from walking up and down the column. The far edge is
     * walked from the top block and the near edge from the bottom block along the portal axis, and
     * the box is grown by 2 on every side. For example, portal blocks at x 10..11, y 64..66, z 5
     * with axis X give a box from (8,62,3) to (13,68,7).
     */
    private Location findLodestoneLocation(Block block) {
        // At this point, we expect "block" to be a portal block.  Find neighboring portal blocks that determine
        // the bounds of the portal.
        var maxYPortalBlock = portalMaxY(block);
        var minYPortalBlock = portalMinY(block);

        var orientable = (Orientable)block.getBlockData();
        var axis = orientable.getAxis();
        BoundingBox frameBound;
        if (axis.equals(Axis.Z)) {
            var maxPortalBlock = portalMaxZ(maxYPortalBlock);
            var minPortalBlock = portalMinZ(minYPortalBlock);
            frameBound = new BoundingBox(
                minPortalBlock.getX() - 2,
                minPortalBlock.getY() - 2,
                minPortalBlock.getZ() - 2,
                maxPortalBlock.getX() + 2,
                maxPortalBlock.getY() + 2,
                maxPortalBlock.getZ() + 2
            );
        } else {
            var maxPortalBlock = portalMaxX(maxYPortalBlock);
            var minPortalBlock = portalMinX(minYPortalBlock);
            frameBound = new BoundingBox(
                minPortalBlock.getX() - 2,
                minPortalBlock.getY() - 2,
                minPortalBlock.getZ() - 2,
                maxPortalBlock.getX() + 2,
                maxPortalBlock.getY() + 2,
                maxPortalBlock.getZ() + 2
            );
        }

        var fromWorld = block.getWorld();
        // plugin::isLodestoneCompassFrame acts as the filter, so only frames that pass it are
        // returned.
        var entities = fromWorld.getNearbyEntities(frameBound, plugin::isLodestoneCompassFrame);
        trace(() -> "portal frames in %s: %s".formatted(frameBound, entities));
        if (entities.isEmpty()) {
            debug(() -> "no linking frames found");
            return null;
        }
        // When several frames match, the first one from the iterator decides the destination.
        var frame = entities.iterator().next();
        var compassMeta = plugin.getCompassMetaFromFrame(frame);
        if (compassMeta == null) return null;
        // The lodestone may be null, and every caller checks for that before using it.
        return compassMeta.getLodestone();
    }

    /**
     * A null location, a null world on dst1, or different worlds all count as out of range.
     * Comparing squared distances avoids a square root.
     */
    private boolean isLocationOutOfRange(Location dst1, Location dst2, double maxDistance) {
        if (dst1 == null || dst2 == null) return true;
        var dst1World = dst1.getWorld();
        var dst2World = dst2.getWorld();
        if (dst1World == null || !dst1World.equals(dst2World)) return true;
        return dst1.distanceSquared(dst2) > maxDistance * maxDistance;
    }

    private boolean isNetherPortal(Block block) {
        return block.getType().equals(Material.NETHER_PORTAL);
    }

    /**
     * Follows portal blocks recursively in one direction and returns the last portal block before
     * a non-portal block. Recursion depth equals the length of that run.
     */
    private Block findPortalEdge(Block block, BlockFace facing) {
        var adjacentBlock = block.getRelative(facing);
        return isNetherPortal(adjacentBlock) ? findPortalEdge(adjacentBlock, facing) : block;
    }

    /**
     * The six helpers below map each axis to a face: EAST/WEST are +X/-X, UP/DOWN are +Y/-Y, and
     * SOUTH/NORTH are +Z/-Z.
     */
    private Block portalMaxX(Block block) {
        return findPortalEdge(block, BlockFace.EAST);
    }

    private Block portalMaxY(Block block) {
        return findPortalEdge(block, BlockFace.UP);
    }

    private Block portalMaxZ(Block block) {
        return findPortalEdge(block, BlockFace.SOUTH);
    }

    private Block portalMinX(Block block) {
        return findPortalEdge(block, BlockFace.WEST);
    }

    private Block portalMinY(Block block) {
        return findPortalEdge(block, BlockFace.DOWN);
    }

    private Block portalMinZ(Block block) {
        return findPortalEdge(block, BlockFace.NORTH);
    }

    /**
     * These pass the message suppliers to the plugin unevaluated, so no message text is built
     * here.
     */
    private void debug(Supplier<String> message) { plugin.debug(message); }

    private void trace(Supplier<String> message) { plugin.trace(message); }

    private void warn(Supplier<String> message) { plugin.warn(message); }
}
