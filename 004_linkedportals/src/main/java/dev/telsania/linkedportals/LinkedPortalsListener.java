/*
 * Handles frame interactions and portal events so that a nether portal with a nearby item frame
 * holding a lodestone compass sends players and entities to that compass's lodestone. Clicking a
 * frame with a lodestone compass and hitting a linked frame are gated by the link and unlink rule
 * sets; follow-up actions and player notices are queued on the plugin for a later tick. For portal
 * events, the code finds the portal block the entity touches, walks the portal's extent to build a
 * search box, and takes the first lodestone-compass frame in it. Subject to strict linking and the
 * entry rules, it then replaces the event destination with the lodestone location. Each rule check
 * gets an AttributeMgr built from named Suppliers (player, from, to).
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.operations.Operation;
import dev.telsania.linkedportals.rules.attributes.AttributeMgr;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.util.BoundingBox;

public final class LinkedPortalsListener implements Listener {

    private final LinkedPortals plugin;

    //------------------------------------------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------------------------------------------
    public LinkedPortalsListener(LinkedPortals plugin) {
        this.plugin = plugin;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Event handlers
    //------------------------------------------------------------------------------------------------------------------
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent e) {

        // Linking is only tracked when valid frames are hidden; with hideFrameWhenValid off, this
        // handler ignores frame clicks.
        if (!plugin.hideFrameWhenValid()) {
            return;
        }

        Entity entity = e.getRightClicked();
        trace( () -> String.format("onPlayerInteractEntityEvent: %s", entity));

        if (!plugin.isItemFrame(entity)) {
            return;
        }

        Player player = e.getPlayer();

        PlayerInventory playerInventory = player.getInventory();
        // The hand comes from the event, so an off-hand compass is checked when the off-hand
        // interaction fires.
        ItemStack holding = playerInventory.getItem(e.getHand());
        trace( () -> String.format("onPlayerInteractEntityEvent holding: %s", holding));

        if (!plugin.isLodestoneCompass(holding)) {
            return;
        }

        CompassMeta compassMeta = plugin.getCompassMeta(holding);

        // Anonymous HashMap subclass filled by an instance initializer; each value is a Supplier,
        // so the frame location and lodestone are read when the rule set calls it, not here.
        Map<String, Supplier<Object>> attributeMap = new HashMap<String, Supplier<Object>>() {{
            put("player", () -> player);
            put("from", () -> entity.getLocation());
            put("to", () -> compassMeta.getLodestone());
        }};

        AttributeMgr attributeMgr = new AttributeMgr(attributeMap);

        // A denied link cancels the click so the compass does not go into the frame; the notice is
        // sent later by the operation queue.
        if (!plugin.isLinkAllowed(attributeMgr)) {
            plugin.queueOp(new Operation.NotifyPlayer(player, "You do not have permission to link this portal."));
            e.setCancelled(true);
            return;
        }

        // The cast relies on every configured frame type being an ItemFrame entity; the click is
        // not cancelled, and the frame follow-up runs on a later tick.
        ItemFrame itemFrame = (ItemFrame) entity;
        plugin.queueOp(new Operation.PlaceCompassInFrame(itemFrame));
    }

    /**
     * HIGHEST runs after the other priorities but before MONITOR, so cancellations by other plugins
     * are honored via ignoreCancelled and MONITOR listeners see this one's.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent e) {

        if (!plugin.hideFrameWhenValid()) {
            return;
        }

        Entity entity = e.getEntity();

        if (!plugin.isItemFrame(entity)) {
            return;
        }

        ItemFrame itemFrame = (ItemFrame) entity;

        debug(() -> String.format("EntityDamageByEntityEvent: %s", itemFrame));

        // Only frames already holding a lodestone-tracked compass are protected; any other frame
        // takes damage normally.
        if (!plugin.isLodestoneCompassFrame(itemFrame)) {
            return;
        }

        Entity damager = e.getDamager();

        // Any non-player damager, including an arrow shot by a player, has its hit cancelled
        // outright, so only a direct player hit can reach the unlink check.
        if (!damager.getType().equals(EntityType.PLAYER)) {
            e.setCancelled(true);
            return;
        }

        CompassMeta compassMeta = plugin.getCompassMetaFromFrame(itemFrame);
        Player player = (Player) damager;

        Map<String, Supplier<Object>> attributeMap = new HashMap<String, Supplier<Object>>() {{
            put("player", () -> player);
            put("from", () -> itemFrame.getLocation());
            put("to", () -> compassMeta.getLodestone());
        }};

        AttributeMgr attributeMgr = new AttributeMgr(attributeMap);

        // A denied unlink cancels the hit, leaving the frame and its compass in place.
        if (!plugin.isUnlinkAllowed(attributeMgr)) {
            plugin.queueOp(new Operation.NotifyPlayer(player, "You do not have permission to unlink this portal."));
            e.setCancelled(true);
            return;
        }

        // An allowed hit makes the frame visible again and is left uncancelled, so the hit goes
        // ahead.
        itemFrame.setVisible(true);
        plugin.debug(() -> "item frame now visible");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityPortalEvent(EntityPortalEvent e) {

        Entity entity = e.getEntity();
        // Null when the entity touches no nether portal block or the portal has no
        // lodestone-compass frame nearby; the event is then left to the game.
        Location lodestoneLoc = findLodestoneLocation(entity);

        if (lodestoneLoc == null) {
            return;
        }

        Location to = e.getTo();

        // With strict linking, the lodestone must be in the same world as the destination the game
        // computed and within the search radius of it, else the event is left unchanged; with
        // radius 128, a lodestone 130 blocks from the computed exit is ignored.
        if (plugin.strictLinking() && isLocationOutOfRange(to, lodestoneLoc, e.getSearchRadius())) {
            return;
        }

        Map<String, Supplier<Object>> attributeMap = new HashMap<String, Supplier<Object>>() {{
            put("from", () -> e.getFrom());
            put("to", () -> lodestoneLoc);
        }};

        AttributeMgr attributeMgr = new AttributeMgr(attributeMap);

        // Entity entry is judged without a player attribute; a denial cancels the teleport with
        // only a debug log.
        if (!plugin.isEntityEntryAllowed(attributeMgr)) {
            debug(() -> String.format("onEntityPortalEvent entry not permitted from %s to %s",
                    e.getFrom(),
                    lodestoneLoc));
            e.setCancelled(true);
            return;
        }

        // Redirects to the lodestone and narrows the exit-portal search to 10 blocks around it.
        e.setTo(lodestoneLoc);
        e.setSearchRadius(10);
        debug(() -> String.format("onEntityPortalEvent from %s redirected to %s",
                e.getFrom(),
                lodestoneLoc));
    }

    /**
     * MONITOR observes the final outcome; this handler only logs the completed exit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPortalExitEvent(EntityPortalExitEvent e) {
        Location from = e.getFrom();
        Location to = e.getTo();
        Entity entity = e.getEntity();
        debug(() -> String.format("onEntityPortalExitEvent %s from %s to %s",
                entity, from, to));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerPortalEvent(PlayerPortalEvent e) {
        Location from = e.getFrom();
        Player player = e.getPlayer();
        Location lodestoneLoc = findLodestoneLocation(player);

        if (lodestoneLoc == null) {
            return;
        }

        Location to = e.getTo();

        // Same range test as for entities, but a skipped player redirect is logged as a warning.
        if (plugin.strictLinking() && isLocationOutOfRange(to, lodestoneLoc, e.getSearchRadius())) {
            warn(() -> String.format("linked portal @%s out of range", from));
            return;
        }

        Map<String, Supplier<Object>> attributeMap = new HashMap<String, Supplier<Object>>() {{
            put("player", () -> player);
            put("from", () -> from);
            put("to", () -> lodestoneLoc);
        }};

        AttributeMgr attributeMgr = new AttributeMgr(attributeMap);

        if (!plugin.isPlayerEntryAllowed(attributeMgr)) {
            plugin.queueOp(new Operation.NotifyPlayer(player, "You do not have permission to use this portal."));
            e.setCancelled(true);
            return;
        }

        e.setTo(lodestoneLoc);
        // Stops the game from building a new portal near the lodestone when no existing portal
        // lies within the 10-block search radius.
        e.setCanCreatePortal(false);
        e.setSearchRadius(10);
        debug(() -> String.format("onPlayerPortalEvent from %s redirected to %s", from, lodestoneLoc));
    }

    //------------------------------------------------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------------------------------------------------
    private Location findLodestoneLocation(Entity entity) {
        // The entity's world is needed to turn its bounding-box corners into block locations.
        Location from = entity.getLocation();
        World world = from.getWorld();

        if (world == null) {
            debug(() -> String.format("findLodestoneLocation @%s: could not find linked portal", from));
            return null;
        }

        // Uses the bounding box rather than the entity's location, so a portal block touched by
        // either the top or the bottom corner of the box is found.
        Block block = findPortalBlock(world, entity.getBoundingBox());

        if (block == null) {
            return null;
        }

        Location lodestoneLoc = findLodestoneLocation(block);

        if (lodestoneLoc == null) {
            debug(() -> String.format("findLodestoneLocation @%s: could not find linked portal", from));
            return null;
        }

        return lodestoneLoc;
    }

    /**
     * A null location, a missing world or different worlds all count as out of range.
     */
    private boolean isLocationOutOfRange(Location dst1, Location dst2, double maxDistance) {
        if (dst1 == null || dst2 == null) {
            return true;
        }

        World dst1World = dst1.getWorld();
        World dst2World = dst2.getWorld();

        if (dst1World == null || !dst1World.equals(dst2World)) {
            return true;
        }

        // Squared distances avoid a square root: with maxDistance 16, a gap of 17 blocks gives 289
        // > 256, so the result is out of range.
        return dst1.distanceSquared(dst2) > (maxDistance * maxDistance);
    }

    private Block findPortalBlock(World world, BoundingBox entityBox) {
        trace( () -> String.format("findPortalBlock box: %s", entityBox));
        // Only the max and min corners of the box are probed, max first; each corner's coordinates
        // fall inside one block, which getBlock returns.
        Location maxLocation = entityBox.getMax().toLocation(world);
        Block maxBlock = maxLocation.getBlock();
        trace( () -> String.format("findPortalBlock max block: %s %s", maxLocation, maxBlock));

        if (isNetherPortal(maxBlock)) {
            return maxBlock;
        }

        Location minLocation = entityBox.getMin().toLocation(world);
        Block minBlock = minLocation.getBlock();
        trace( () -> String.format("findPortalBlock min block: %s %s", minLocation, minBlock));

        if (isNetherPortal(minBlock)) {
            return minBlock;
        }

        debug(() -> "findPortalBlock: no nether portal found");
        return null;
    }

    /**
     * Callers pass only nether portal blocks, whose block data is Orientable; the axis tells which
     * horizontal direction the portal spans.
     */
    private Location findLodestoneLocation(Block block) {

        // Top and bottom come from the starting column; the horizontal edges are then walked from
        // the top block toward the far end and from the bottom block toward the near end, which
        // for a rectangular portal gives opposite corners.
        Block maxYPortalBlock = portalMaxY(block);
        Block minYPortalBlock = portalMinY(block);

        BoundingBox frameBound;
        Orientable orientable = (Orientable) block.getBlockData();
        Axis axis = orientable.getAxis();

        if (axis.equals(Axis.Z)) {
            // Axis Z means the portal spans north to south, so its edges are walked along Z.
            Block maxPortalBlock = portalMaxZ(maxYPortalBlock);
            Block minPortalBlock = portalMinZ(minYPortalBlock);

            //portal frame is 1 block outside portal
            frameBound = new BoundingBox(
                    minPortalBlock.getX() - 2,
                    minPortalBlock.getY() - 2,
                    minPortalBlock.getZ() - 2,
                    maxPortalBlock.getX() + 2,
                    maxPortalBlock.getY() + 2,
                    maxPortalBlock.getZ() + 2);
        } else {
            // Example: portal blocks spanning x 10..11 and y 64..66 at z 5 give a box from (8, 62,
            // 3) to (13, 68, 7).
            Block maxPortalBlock = portalMaxX(maxYPortalBlock);
            Block minPortalBlock = portalMinX(minYPortalBlock);

            //portal frame is 1 block outside portal
            frameBound = new BoundingBox(
                    minPortalBlock.getX() - 2,
                    minPortalBlock.getY() - 2,
                    minPortalBlock.getZ() - 2,
                    maxPortalBlock.getX() + 2,
                    maxPortalBlock.getY() + 2,
                    maxPortalBlock.getZ() + 2);
        }

        World fromWorld = block.getWorld();
        // Only entities passing isLodestoneCompassFrame are returned, so a linked frame anywhere
        // in the box, on either face of the portal, counts.
        Collection<Entity> entities = fromWorld.getNearbyEntities(frameBound, plugin::isLodestoneCompassFrame);
        trace( () -> String.format("portal frames: %s", List.of(entities)));

        if (entities.isEmpty()) {
            debug(() -> "no linking frames found");
            return null;
        }

        // When several linked frames are in range, the first one the collection yields decides the
        // destination.
        Entity frame = entities.iterator().next();
        CompassMeta compassMeta = plugin.getCompassMetaFromFrame(frame);

        if (compassMeta == null) {
            return null;
        }

        // The lodestone location may be in a different world from the portal.
        return compassMeta.getLodestone();
    }

    private boolean isNetherPortal(Block block) {
        return block.getType().equals(Material.NETHER_PORTAL);
    }

    /**
     * Steps one block at a time in one direction while the next block is still a nether portal,
     * and returns the last portal block; recursion depth equals the number of contiguous portal
     * blocks in that direction.
     */
    private Block findPortalEdge(Block block, BlockFace facing) {
        Block adjacentBlock = block.getRelative(facing);

        return isNetherPortal(adjacentBlock)
                ? findPortalEdge(adjacentBlock, facing)
                : block;
    }

    /**
     * EAST is +X, SOUTH is +Z and UP is +Y; WEST, NORTH and DOWN are their negatives.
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

    //------------------------------------------------------------------------------------------------------------------
    // Logging
    //------------------------------------------------------------------------------------------------------------------
    private void debug(Supplier<String> message) { this.plugin.debug(message); }
    private void trace(Supplier<String> message) { this.plugin.trace(message); }
    private void warn(Supplier<String> message) { this.plugin.warn(message); }
}
