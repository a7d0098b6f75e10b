/*
 * Reacts to Bukkit events to keep item frames hidden or shown and to redirect nether portal
 * travel. Frame clicks and frame hits are not handled inside the event; they become operations
 * passed to plugin.queueOp, which the plugin's repeating tick task executes. For portal events,
 * the entered portal's extent is found by walking its blocks, and a box around it is searched for
 * an item frame holding a lodestone-tracked compass. The traveler is then sent to that lodestone's
 * location. Config values are read through the plugin each time an event fires.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.loggers.ILogger;
import dev.telsania.linkedportals.operations.Operation;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.util.BoundingBox;

/**
 * Listen for game events.
 */
public final class LinkedPortalsListener implements Listener {
  private final ILogger logger;
  private final LinkedPortals plugin;

  public LinkedPortalsListener(LinkedPortals plugin, ILogger logger) {
    this.logger = logger;
    this.plugin = plugin;
  }

  /**
   * MONITOR priority with ignoreCancelled means this runs after other handlers and only for clicks
   * none of them cancelled.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent e) {
    // Frame updates only matter when frames are hidden on a valid link, so nothing is queued
    // otherwise.
    if (!plugin.hideFrameWhenValid()) {
      return;
    }
    Entity entity = e.getRightClicked();
    trace(() -> String.format("onPlayerInteractEntityEvent: %s", entity));
    if (!plugin.isItemFrame(entity)) {
      return;
    }
    ItemFrame itemFrame = (ItemFrame) entity;
    plugin.queueOp(new Operation.UpdateItemFrame(plugin, itemFrame, e.getPlayer()));
  }

  /**
   * A hit on a tracked frame queues a reset of that frame; the damaging entity is not passed on.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent e) {
    if (!plugin.hideFrameWhenValid()) {
      return;
    }
    Entity entity = e.getEntity();
    if (!plugin.isItemFrame(entity)) {
      return;
    }
    debug(() -> String.format("EntityDamageByEntityEvent: %s", entity));
    ItemFrame itemFrame = (ItemFrame) entity;
    plugin.queueOp(new Operation.ResetItemFrame(plugin, itemFrame));
  }

  /**
   * HIGHEST priority lets this redirect override destinations set by lower-priority handlers,
   * while MONITOR handlers still see the result.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onEntityPortalEvent(EntityPortalEvent e) {
    Location from = e.getFrom();
    Block block = from.getBlock();
    // Only travel that starts in a nether portal block is considered; any other portal keeps its
    // default destination.
    if (!isNetherPortal(block)) {
      debug(() -> String.format("onEntityPortalEvent @%s: not a nether portal", from));
      return;
    }
    Location lodestoneLoc = findLodestoneLocation(block);
    if (lodestoneLoc == null) {
      debug(() -> String.format("onEntityPortalEvent @%s: could not find linked portal", from));
      return;
    }
    
    // With strict linking, the lodestone must be in the same world and within the event's search
    // radius of the destination the server chose. For example, a radius of 128 accepts a lodestone
    // up to 128 blocks away; otherwise the event is left unchanged.
    if (plugin.strictLinking() && !isLocationInRange(e.getTo(), lodestoneLoc, e.getSearchRadius())) {
      return;
    }
    
    e.setTo(lodestoneLoc);
    // Narrowing the search radius to 1 keeps the exit-portal search right at the lodestone instead
    // of a wide area around it.
    e.setSearchRadius(1);
    debug(() -> String.format("onEntityPortalEvent from %s redirected to %s", from, lodestoneLoc));
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onPlayerPortalEvent(PlayerPortalEvent e) {
    Location from = e.getFrom();
    Block block = from.getBlock();
    if (!isNetherPortal(block)) {
      debug(() -> String.format("onPlayerPortalEvent @%s: not a nether portal", from));
      return;
    }
    Location lodestoneLoc = findLodestoneLocation(block);
    if (lodestoneLoc == null) {
      debug(() -> String.format("onPlayerPortalEvent @%s: could not find linked portal", from));
      return;
    }
    
    if (plugin.strictLinking() && !isLocationInRange(e.getTo(), lodestoneLoc, e.getSearchRadius())) {
      warn(() -> String.format("linked portal @%s out of range", from));
      return;
    }
    
    e.setTo(lodestoneLoc);
    // For players, portal creation is also turned off, so no new portal is built at the lodestone.
    e.setCanCreatePortal(false);
    e.setSearchRadius(1);
    debug(() -> String.format("onPlayerPortalEvent from %s redirected to %s", from, lodestoneLoc));
  }
  
  /**
   * Squared distances avoid a square root. For example, offsets of 3 and 4 give 25, which is
   * within a max distance of 5 (25 <= 25).
   */
  private boolean isLocationInRange(Location dst1, Location dst2, double maxDistance) {
    if (!dst1.getWorld().equals(dst2.getWorld())) {
      return false;
    }
    return (dst1.distanceSquared(dst2) <= (maxDistance * maxDistance));
  }

  /**
   * The portal's top and bottom blocks are found above and below the entered block, then the walk
   * continues along the portal's axis to reach opposite corners. The box is widened by 2 on every
   * side to take in the frame around the portal. For example, a portal spanning x 10..11 and y
   * 65..67 at z 5 gives a box from (8,63,3) to (13,69,7).
   */
  private Location findLodestoneLocation(Block block) {
    Block maxYPortalBlock = portalMaxY(block);
    Block minYPortalBlock = portalMinY(block);

    // Nether portal block data is Orientable; its axis tells whether the portal plane runs along X
    // or Z.
    Orientable orientable = (Orientable)block.getBlockData();
    Axis axis = orientable.getAxis();

    BoundingBox frameBound = null;
    if (axis.equals(Axis.Z)) {
      Block maxPortalBlock = portalMaxZ(maxYPortalBlock);
      Block minPortalBlock = portalMinZ(minYPortalBlock);
      frameBound = new BoundingBox(
          minPortalBlock.getX() - 2D,
          minPortalBlock.getY() - 2D,
          minPortalBlock.getZ() - 2D,
          maxPortalBlock.getX() + 2D,
          maxPortalBlock.getY() + 2D,
          maxPortalBlock.getZ() + 2D);
    } else {
      Block maxPortalBlock = portalMaxX(maxYPortalBlock);
      Block minPortalBlock = portalMinX(minYPortalBlock);
      frameBound = new BoundingBox(
          minPortalBlock.getX() - 2D,
          minPortalBlock.getY() - 2D,
          minPortalBlock.getZ() - 2D,
          maxPortalBlock.getX() + 2D,
          maxPortalBlock.getY() + 2D,
          maxPortalBlock.getZ() + 2D);
    }

    World fromWorld = block.getWorld();
    Collection<Entity> entities =
        fromWorld.getNearbyEntities(frameBound, plugin::isLodestoneCompassFrame);
    trace(() -> String.format("portal frames: %s", Arrays.asList(entities)));
    if (entities.isEmpty()) {
      debug(() -> "no linking frames found");
      return null;
    }

    // If several frames match, the first one in the returned collection wins, so which lodestone
    // is used is not ordered here.
    Entity frame = entities.iterator().next();
    CompassMeta compassMeta = plugin.getCompassMetaFromFrame(frame);
    return compassMeta.getLodestone();
  }

  private boolean isNetherPortal(Block block) {
    return block.getType().equals(Material.NETHER_PORTAL);
  }

  /**
   * Steps one block at a time in a single direction while the next block is still portal, and
   * returns the last portal block reached.
   */
  private Block findPortalEdge(Block block, BlockFace facing) {
    Block adjacentBlock = block.getRelative(facing);
    return isNetherPortal(adjacentBlock) ? findPortalEdge(adjacentBlock, facing) : block;
  }

  /**
   * EAST, UP and SOUTH point toward larger X, Y and Z, so the Max helpers walk upward in
   * coordinates and the Min helpers walk downward.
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
   * These helpers forward to the logger given at construction.
   */
  private void debug(Supplier<String> message) {
    logger.debug(message);
  }

  private void error(Supplier<String> message) {
    logger.error(message);
  }

  private void info(Supplier<String> message) {
    logger.info(message);
  }

  private void trace(Supplier<String> message) {
    logger.trace(message);
  }

  private void tracex(Supplier<String> message) {
    logger.tracex(message);
  }

  private void warn(Supplier<String> message) {
    logger.warn(message);
  }
}
