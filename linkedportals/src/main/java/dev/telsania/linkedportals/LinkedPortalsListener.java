/*
 * Redirects nether-portal travel to the lodestone recorded by a lodestone compass shown in an item
 * frame on the portal's frame, and guards placing or knocking out such compasses. Portal events go
 * through the findLodestoneLocation overloads. These locate a portal block, measure the portal's
 * extent with findPortalEdge, build a box around its frame, scan the world's entities for a
 * matching compass frame and read that compass's lodestone. Each permission check builds a map of
 * lazily evaluated attributes for an AttributeMgr and asks the plugin for a verdict. Player
 * messages and compass placement are queued through plugin.queueOp rather than done inside the
 * handler. The only state is the plugin reference.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.operations.Operation;
import dev.telsania.linkedportals.rules.attributes.AttributeMgr;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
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
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.util.BoundingBox;

final class LinkedPortalsListener implements Listener {

    /**
     * Supplies configuration, permission verdicts, compass helpers, logging and the operation
     * queue; every handler goes through it.
     */
    private final LinkedPortals plugin;

    public LinkedPortalsListener(LinkedPortals plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs before MONITOR handlers, so they see a refusal, and only for uncancelled events.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    @SuppressWarnings("unused")
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent e) {
        // With hideFrameWhenValid off, compass frames get no protection here and damage proceeds
        // as normal.
        if (!plugin.hideFrameWhenValid()) {
            return;
        }

        Entity entity = e.getEntity();
        if (!plugin.isItemFrame(entity)) {
            return;
        }

        ItemFrame itemFrame = (ItemFrame) entity;
        debug(() -> String.format("EntityDamageByEntityEvent: %s", itemFrame));

        // Only frames already holding a lodestone compass are guarded; other item frames are left
        // to default handling.
        if (!plugin.isLodestoneCompassFrame(itemFrame)) {
            return;
        }

        Entity damager = e.getDamager();
        // This check is what makes the Player cast further down valid. Any non-player damager is
        // always refused.
        if (!damager.getType().equals(EntityType.PLAYER)) {
            // If not a player interating with the item frame don't allow the lodestone compass to be extracted
            e.setCancelled(true);
            return;
        }

        // A frame whose compass yields no meta falls through uncancelled, so the damage goes
        // ahead.
        CompassMeta compassMeta = plugin.getCompassMetaFromFrame(itemFrame);
        if (compassMeta == null) {
            return;
        }

        Player player = (Player) damager;

        // Check if removal is allowed
        Map<String, Supplier<Object>> attributeMap = new HashMap<>() {{
            put("player", () -> player);
            put("from", itemFrame::getLocation);
            put("to", compassMeta::getLodestone);
        }};
        // The values are suppliers, so the player, frame location and lodestone are only fetched
        // when the manager's rules call for them.
        AttributeMgr attributeMgr = new AttributeMgr(attributeMap);

        if (!plugin.isUnlinkAllowed(attributeMgr)) {
            plugin.queueOp(new Operation.NotifyPlayer(player, "You do not have permission to unlink this portal."));
            e.setCancelled(true);
            return;
        }

        // Go ahead, damage your own item frame -- it's allowed
        itemFrame.setVisible(true);
        // The event is not cancelled, so the player's hit proceeds on a frame that is now visible.
        plugin.debug(() -> "item frame now visible");
    }

    /**
     * Resolves the linked lodestone for an entity entering a portal, then applies the range and
     * rule checks. It either teleports the entity itself or retargets the event so the server
     * searches near the lodestone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    @SuppressWarnings("unused")
    public void onEntityPortalEvent(EntityPortalEvent e) {
        Location from = e.getFrom();
        Entity entity = e.getEntity();

        Block fromBlock = from.getBlock();

        // do not hijack Nether -> End portals
        if (isEndPortalOrGateway(fromBlock)) {
            debug(() -> "onEntityPortalEvent: ignoring end gateway");
            return;
        }

        // The callback here is debug, so lookup failures for entities are only logged, never shown
        // to anyone.
        Location lodestoneLoc = findLodestoneLocation(from, entity, this::debug);
        if (lodestoneLoc == null) {
            return;
        }

        // A lodestone whose world is not loaded or unknown leaves the vanilla destination
        // untouched.
        World destWorld = lodestoneLoc.getWorld();
        if (destWorld == null) {
            return;
        }

        Location to = e.getTo();

        // Compares the server's own destination with the lodestone, using the event's search
        // radius as the limit. For example, with radius 128 and a lodestone 200 blocks from the
        // vanilla target, the link is ignored. A lodestone in another world is always out of
        // range.
        if (plugin.strictLinking() && isLocationOutOfRange(to, lodestoneLoc, e.getSearchRadius())) {
            trace(() -> String.format(
                    "onEntityPortalEvent linked portal for @%s out of range. Default portal behavior used for %s",
                    locationDescriptor(e.getFrom()),
                    entityDescriptor(entity)));
            return;
        }

        Map<String, Supplier<Object>> attributeMap = new HashMap<String, Supplier<Object>>() {{
            put("from", () -> from);
            put("to", () -> lodestoneLoc);
        }};
        AttributeMgr attributeMgr = new AttributeMgr(attributeMap);

        if (!plugin.isEntityEntryAllowed(attributeMgr)) {
            debug(() -> String.format(
                    "onEntityPortalEvent entry not permitted from %s to %s",
                    locationDescriptor(e.getFrom()),
                    locationDescriptor(lodestoneLoc)));
            e.setCancelled(true);
            return;
        }

        // This branch applies only when the lodestone is in the entity's current world and the
        // config enables the workaround. The event is cancelled and the entity is moved by hand.
        if (destWorld.equals(entity.getWorld()) && plugin.getPluginConfig().useSpigot6782Workaround()) {

            // Same-world workaround: cancel the portal event and teleport the entity
            // directly to the exit of the linked portal instead.

            e.setCancelled(true);
            // 300 ticks (15 seconds at the normal 20 ticks per second) keeps the entity from
            // re-entering the exit portal straight away.
            entity.setPortalCooldown(300);

            // The lodestone is expected to be a frame block touching the destination portal. If no
            // portal block lies in its 3x3x3 neighbourhood, the event stays cancelled and the
            // entity does not move.
            Block portalBlock = findAdjacentPortalBlock(lodestoneLoc.getBlock());

            if (portalBlock == null) {
                return;
            }

            Location entityLoc = entity.getLocation();

            // Finds the location to exit the portal
            Location portalExit = findNetherPortalExit(portalBlock);
            // Only the position comes from the destination portal; the entity keeps the pitch and
            // yaw it had on entry.
            portalExit.setPitch(entityLoc.getPitch());
            portalExit.setYaw(entityLoc.getYaw());
            entity.teleport(portalExit, PlayerTeleportEvent.TeleportCause.NETHER_PORTAL);
            debug(() -> String.format("onEntityPortalEvent %s teleported to %s",
                    entityDescriptor(entity),
                    locationDescriptor(portalExit)));
            return;
        }

        // Common case
        e.setTo(lodestoneLoc);
        // The redirected destination uses the plugin's configured search radius, replacing
        // whatever radius the server had set.
        e.setSearchRadius(plugin.getPluginConfig().getSearchRadius());
        debug(() -> String.format("onEntityPortalEvent %s redirected to %s",
                entityDescriptor(entity),
                locationDescriptor(lodestoneLoc)));
    }

    /**
     * MONITOR priority with ignoreCancelled: logging only, after all other handlers have finished
     * and only for exits that actually happen.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @SuppressWarnings("unused")
    public void onEntityPortalExitEvent(EntityPortalExitEvent e) {
        Location from = e.getFrom();
        Location to = e.getTo();
        Entity entity = e.getEntity();

        debug(() -> String.format("onEntityPortalExitEvent %s from %s to %s",
                entityDescriptor(entity),
                locationDescriptor(from),
                locationDescriptor(to)));
    }

    // Placing a lodestone compass into an item frame links the portal, if the player is allowed to.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    @SuppressWarnings("unused")
    public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent e) {
        // Linking checks run only when hideFrameWhenValid is on; otherwise putting any compass in
        // a frame is left to default handling.
        if (!plugin.hideFrameWhenValid()) {
            return;
        }

        Entity entity = e.getRightClicked();
        trace(() -> String.format("onPlayerInteractEntityEvent: %s", entity));

        if (!plugin.isItemFrame(entity)) {
            return;
        }

        Player player = e.getPlayer();
        PlayerInventory playerInventory = player.getInventory();
        // Reads the item in the hand that did the interaction, so an off-hand click checks the
        // off-hand item.
        ItemStack holding = playerInventory.getItem(e.getHand());

        trace(() -> String.format("onPlayerInteractEntityEvent holding: %s", holding));
        if (!plugin.isLodestoneCompass(holding)) {
            return;
        }

        CompassMeta compassMeta = plugin.getCompassMeta(holding);
        if (compassMeta == null) {
            return;
        }

        // Check if linking is allowed

        Map<String, Supplier<Object>> attributeMap = new HashMap<String, Supplier<Object>>() {{
            put("player", () -> player);
            put("from", entity::getLocation);
            put("to", compassMeta::getLodestone);
        }};
        AttributeMgr attributeMgr = new AttributeMgr(attributeMap);

        // Cancelling the interaction keeps the compass out of the frame when the rules refuse the
        // link.
        if (!plugin.isLinkAllowed(attributeMgr)) {
            plugin.queueOp(new Operation.NotifyPlayer(player, "You do not have permission to link this portal."));
            e.setCancelled(true);
            return;
        }

        ItemFrame itemFrame = (ItemFrame) entity;
        // The interaction itself is left uncancelled; the follow-up work on the frame is queued
        // instead of done during the event.
        plugin.queueOp(new Operation.PlaceCompassInFrame(itemFrame));
    }

    // Redirects a player through a linked portal to its lodestone, if entry is allowed
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    @SuppressWarnings("unused")
    public void onPlayerPortalEvent(PlayerPortalEvent e) {
        Location from = e.getFrom();
        Player player = e.getPlayer();

        // Failures go through playerNotify, so the player only sees why a link was not used while
        // holding a compass in the off hand.
        Location lodestoneLoc = findLodestoneLocation(from, player, msgSupplier -> playerNotify(player, msgSupplier));
        if (lodestoneLoc == null) {
            return;
        }

        Location to = e.getTo();

        // The strict-linking warning is always logged. It is shown to the player only under the
        // same off-hand compass condition.
        if (plugin.strictLinking() && isLocationOutOfRange(to, lodestoneLoc, e.getSearchRadius())) {
            String warning = String.format(
                    "Linked portal @%s out of range. Default portal behavior used, because strictLinking=true.",
                    locationDescriptor(from));
            warn(() -> warning);
            playerNotify(player, () -> warning);
            return;
        }

        Map<String, Supplier<Object>> attributeMap = new HashMap<String, Supplier<Object>>() {{
            put("player", () -> player);
            put("from", () -> from);
            put("to", () -> lodestoneLoc);
        }};
        AttributeMgr attributeMgr = new AttributeMgr(attributeMap);

        // Unlike playerNotify, playerSend always queues the message, so a refused entry is always
        // explained.
        if (!plugin.isPlayerEntryAllowed(attributeMgr)) {
            playerSend(player, "You do not have permission to use this portal.");
            e.setCancelled(true);
            return;
        }

        e.setTo(lodestoneLoc);
        // Stops the server from building a new portal near the lodestone when no existing portal
        // is found within the search radius.
        e.setCanCreatePortal(false);
        e.setSearchRadius(plugin.getPluginConfig().getSearchRadius());
        debug(() -> String.format("onPlayerPortalEvent %s redirected to %s",
                entityDescriptor(player),
                locationDescriptor(lodestoneLoc)));
        playerNotify(player,
                () -> String.format("%s redirected to %s", entityDescriptor(player), locationDescriptor(lodestoneLoc)));
    }

    // Can probably search more cleverly, but we will iterate over the 3x3x3 cube around this block to find
    // a nether portal block.
    private Block findAdjacentPortalBlock(Block portalFrameBlock) {
        // Checks 27 blocks, including the given block itself at offset 0,0,0. The first nether
        // portal found in x, z, y loop order wins; null means none.
        for (int x_offset = -1; x_offset <= 1; x_offset++) {
            for (int z_offset = -1; z_offset <= 1; z_offset++) {
                for (int y_offset = -1; y_offset <= 1; y_offset++) {
                    Block adjacentBlock = portalFrameBlock.getRelative(x_offset, y_offset, z_offset);
                    if (isNetherPortal(adjacentBlock)) {
                        return adjacentBlock;
                    }
                }
            }
        }

        return null;
    }

    // Given a portal block find where to place an entity exiting it
    private Location findNetherPortalExit(Block block) {
        // The exit starts on the portal's bottom row, so the entity is placed at floor level
        // rather than at the height it entered.
        Block minYPortalBlock = portalMinY(block);
        Location exitLocation = minYPortalBlock.getLocation();
        BoundingBox minYPortalBB = minYPortalBlock.getBoundingBox();

        // Center x and z
        exitLocation.setX(minYPortalBB.getCenterX());
        exitLocation.setZ(minYPortalBB.getCenterZ());

        // Assumes the block is a nether portal, whose data is Orientable. The axis tells which
        // horizontal direction the portal spans.
        Orientable orientable = (Orientable) block.getBlockData();
        Axis axis = orientable.getAxis();

        // Center along the portal's Z axis
        if (axis.equals(Axis.Z)) {
            BoundingBox maxPortalFrameBB = portalMaxZ(minYPortalBlock).getBoundingBox();
            BoundingBox minPortalFrameBB = portalMinZ(minYPortalBlock).getBoundingBox();
            // Midpoint of the end blocks' centers. For a portal running from z=10 to z=11, the
            // centers are 10.5 and 11.5, so the exit is z=11.0, between the two columns.
            exitLocation.setZ((minPortalFrameBB.getCenterZ() + maxPortalFrameBB.getCenterZ()) / 2);
        } else {
            // Center along the portal's X axis
            BoundingBox maxPortalFrameBB = portalMaxX(minYPortalBlock).getBoundingBox();
            BoundingBox minPortalFrameBB = portalMinX(minYPortalBlock).getBoundingBox();
            exitLocation.setX((minPortalFrameBB.getCenterX() + maxPortalFrameBB.getCenterX()) / 2);
        }

        return exitLocation;
    }

    /**
     * Fallback used when the event's from block is not a portal. It searches from the entity's
     * current location and bounding box instead.
     */
    private Location findLodestoneLocation(
            Entity entity,
            Consumer<Supplier<String>> notifyCallback) {

        Location from = entity.getLocation();

        World world = from.getWorld();
        if (world == null) {
            notifyCallback.accept(() -> String.format("could not find %s's world", entityDescriptor(entity)));
            return null;
        }

        // Only the bounding box corners are tested, so a portal touching the box elsewhere is
        // missed.
        Block block = findPortalBlock(world, entity.getBoundingBox());
        if (block == null) {
            notifyCallback.accept(() -> String.format("could not find any contact between %s and portal pane",
                    entityDescriptor(entity)));
            return null;
        }

        // do not hijack Nether -> End portals
        if (isEndPortalOrGateway(block)) {
            notifyCallback.accept(() -> "contacting end gateway or portal");
            return null;
        }

        // Delegates to the block overload; a null there is reported again with the from location
        // added.
        Location lodestoneLoc = findLodestoneLocation(block, notifyCallback);
        if (lodestoneLoc == null) {
            notifyCallback.accept(() -> String.format("could not find exit portal linked to %s", from));
            return null;
        }

        return lodestoneLoc;
    }

    /**
     * Uses the event's from block directly when it is a nether portal, which skips the corner
     * search.
     */
    private Location findLodestoneLocation(Location from, Entity entity, Consumer<Supplier<String>> notifyCallback) {
        Block fromBlock = from.getBlock();

        // If the entity is in/at a portal, then translate this to the associated lodestone.
        if (isNetherPortal(fromBlock)) {
            return findLodestoneLocation(fromBlock, notifyCallback);
        }

        // Otherwise look for a portal pane touching the entity's bounding box and use its lodestone.
        return findLodestoneLocation(entity, notifyCallback);
    }

    private Block findPortalBlock(World world, BoundingBox entityBox) {
        trace(() -> String.format("findPortalBlock box: %s", entityBox));

        // getBlockX and the like floor the coordinates. For example, a box from x 9.7 to 10.3
        // tests block columns 9 and 10.
        Location maxLocation = entityBox.getMax().toLocation(world);
        int maxX = maxLocation.getBlockX();
        int maxY = maxLocation.getBlockY();
        int maxZ = maxLocation.getBlockZ();

        Location minLocation = entityBox.getMin().toLocation(world);
        int minX = minLocation.getBlockX();
        int minY = minLocation.getBlockY();
        int minZ = minLocation.getBlockZ();

        // One Location is moved around the box. At minY it visits (minX,minZ), (maxX,minZ),
        // (maxX,maxZ) and (minX,maxZ), then the same four again at maxY, for at most eight blocks.
        Location corner = new Location(world, minX, minY, minZ);

        // Each corner of the bounding box is tested for contact with a portal.

        Block cornerBlock = corner.getBlock();
        // isPortal also matches end portals and gateways, so such a block is returned here and
        // rejected by the caller.
        if (isPortal(cornerBlock)) {
            return cornerBlock;
        }

        corner.setX(maxX);
        cornerBlock = corner.getBlock();
        if (isPortal(cornerBlock)) {
            return cornerBlock;
        }

        corner.setZ(maxZ);
        cornerBlock = corner.getBlock();
        if (isPortal(cornerBlock)) {
            return cornerBlock;
        }

        corner.setX(minX);
        cornerBlock = corner.getBlock();
        if (isPortal(cornerBlock)) {
            return cornerBlock;
        }

        // Test the top corners too, if the bounding box spans more than one block in Y.
        if (maxY != minY) {
            corner.setY(maxY);

            corner.setZ(minZ);
            cornerBlock = corner.getBlock();
            if (isPortal(cornerBlock)) {
                return cornerBlock;
            }

            corner.setX(maxX);
            cornerBlock = corner.getBlock();
            if (isPortal(cornerBlock)) {
                return cornerBlock;
            }

            corner.setZ(maxZ);
            cornerBlock = corner.getBlock();
            if (isPortal(cornerBlock)) {
                return cornerBlock;
            }

            corner.setX(minX);
            cornerBlock = corner.getBlock();
            if (isPortal(cornerBlock)) {
                return cornerBlock;
            }
        }

        warn(() -> "findPortalBlock: no portal found to intersect bounding box");
        return null;
    }

    // The linked Location of a portal is the lodestone of a lodestone compass displayed in an item frame
    // attached to a block of the portal frame.
    private Location findLodestoneLocation(Block block, Consumer<Supplier<String>> notifyCallback) {

        // The top and bottom portal blocks in the column of the given block are found first. The
        // far corners are then taken along the top and bottom rows, giving two diagonally opposite
        // corners.
        Block topPortalBlock = portalMaxY(block);
        Block bottomPortalBlock = portalMinY(block);

        Orientable orientable = (Orientable) block.getBlockData();
        Axis axis = orientable.getAxis();

        Block maxPortalCornerBlock;
        Block minPortalCornerBlock;

        // Find the portal's corner blocks along its axis
        if (axis.equals(Axis.Z)) {
            maxPortalCornerBlock = portalMaxZ(topPortalBlock);
            minPortalCornerBlock = portalMinZ(bottomPortalBlock);
        } else {
            maxPortalCornerBlock = portalMaxX(topPortalBlock);
            minPortalCornerBlock = portalMinX(bottomPortalBlock);
        }

        // The box covers both corner blocks. It is then grown by one block in Y and along the
        // portal's axis so it takes in the surrounding frame ring. For a Z-axis portal at x=5
        // spanning z 10..11 and y 64..66, the box becomes x 5..6, y 63..68, z 9..13.
        BoundingBox frameBoundingBox = BoundingBox.of(minPortalCornerBlock, maxPortalCornerBlock);
        if (axis.equals(Axis.Z)) {
            frameBoundingBox.expand(0, 1, 1);
        } else {
            frameBoundingBox.expand(1, 1, 0);
        }
        trace(() -> String.format("portal frame is %s", frameBoundingBox));

        // item frames can be outside the portal frame, as long as they are attached to an internal block.
        // so get all item frames in the world and find the one attached to an internal block.
        World fromWorld = block.getWorld();
        // The first matching frame found in the world's entity list is used; if several frames
        // qualify, only one decides the link.
        Entity frame = getItemFrame(fromWorld, frameBoundingBox);
        if (frame == null) {
            notifyCallback.accept(() -> "no item frame found.");
            return null;
        }

        CompassMeta compassMeta = plugin.getCompassMetaFromFrame(frame);
        if (compassMeta == null) {
            notifyCallback.accept(() -> "compass in item frame is not a lodestone compass.");
            return null;
        }

        // The lodestone may be null; callers treat that the same as having no link.
        return compassMeta.getLodestone();
    }

    private Entity getItemFrame(World world, BoundingBox bounds) {
        // Every entity in the world is checked on each lookup, so the cost grows with the world's
        // entity count.
        for (Entity entity : world.getEntities()) {

            if (!plugin.isLodestoneCompassFrame(entity)) {
                continue;
            }

            ItemFrame itemFrame = (ItemFrame) entity;

            Location itemFrameLocation = itemFrame.getLocation();

            // get the item frame's attached block position
            Block attachedBlock = itemFrameLocation.getBlock().getRelative(itemFrame.getAttachedFace());

            if (!bounds.contains(attachedBlock.getX(), attachedBlock.getY(), attachedBlock.getZ())) {
                continue;
            }

            return entity;
        }

        return null;
    }

    // Out of range unless both locations are in the same world and within maxDistance of each other.
    private boolean isLocationOutOfRange(
            Location dst1,
            Location dst2,
            double maxDistance) {

        // A missing location counts as out of range, so strict linking falls back to default
        // behaviour.
        if (dst1 == null || dst2 == null) {
            return true;
        }

        World dst1World = dst1.getWorld();
        World dst2World = dst2.getWorld();

        if (dst1World == null || !dst1World.equals(dst2World)) {
            return true;
        }

        // Squared values avoid a square root. For example, maxDistance 16 gives a limit of 256,
        // and a distance of 20 gives 400, which is out of range.
        return dst1.distanceSquared(dst2) > (maxDistance * maxDistance);
    }

    private boolean isPortal(Block block) {
        // Used for contact detection, so end portals and gateways are found too and can then be
        // rejected explicitly.
        return isNetherPortal(block) || isEndPortalOrGateway(block);
    }

    private boolean isEndPortalOrGateway(Block block) {
        return block.getType().equals(Material.END_GATEWAY) ||
                block.getType().equals(Material.END_PORTAL);
    }

    private boolean isNetherPortal(Block block) {
        return block.getType().equals(Material.NETHER_PORTAL);
    }

    /**
     * Walks one block at a time in the given direction and returns the last nether portal block
     * before the run ends. The recursion depth equals the portal's length in that direction.
     */
    private Block findPortalEdge(Block block, BlockFace facing) {
        Block adjacentBlock = block.getRelative(facing);

        if (!isNetherPortal(adjacentBlock)) {
            return block;
        }

        return findPortalEdge(adjacentBlock, facing);
    }

    /**
     * EAST is +X, SOUTH is +Z and UP is +Y, so the Max helpers walk toward positive coordinates
     * and the Min helpers toward negative ones.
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
     * Players are shown by display name; other entities by their type constant, such as ZOMBIE.
     */
    private String entityDescriptor(Entity entity) {
        if (entity instanceof Player) {
            Player player = (Player) entity;
            return player.getDisplayName();
        }
        return entity.getType().name();
    }

    /**
     * Coordinates are rounded. For example, 10.6, 64.0, -3.4 in world "world" gives "11 64 -3 in
     * world". A null location or world gives question marks.
     */
    private String locationDescriptor(Location loc) {
        if (loc == null) {
            return "???";
        }
        World world = loc.getWorld();
        String worldName = world == null ? "??" : world.getName();
        return String.format("%d %d %d in %s",
                Math.round(loc.getX()),
                Math.round(loc.getY()),
                Math.round(loc.getZ()),
                worldName);
    }

    /**
     * Diagnostic messages are built and sent only while the player holds a compass item in the off
     * hand; otherwise the supplier is never called.
     */
    private void playerNotify(Player player, Supplier<String> message) {
        EntityEquipment equipment = player.getEquipment();
        if (equipment == null) {
            return;
        }
        ItemStack offHand = equipment.getItemInOffHand();
        if (offHand.getType() != Material.COMPASS) {
            return;
        }

        playerSend(player, message.get());
    }

    private void playerSend(Player player, String message) {
        plugin.queueOp(new Operation.NotifyPlayer(player, message));
    }

    /**
     * This wrapper and the two below pass the supplier on unevaluated, so whether the message is
     * ever built is up to the plugin.
     */
    private void debug(Supplier<String> message) {
        plugin.debug(message);
    }

    private void trace(Supplier<String> message) {
        plugin.trace(message);
    }

    private void warn(Supplier<String> message) {
        plugin.warn(message);
    }

}
