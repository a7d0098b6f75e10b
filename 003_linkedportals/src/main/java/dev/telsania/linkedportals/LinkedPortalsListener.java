/*
 * Sends nether portal travel to the location stored in a lodestone compass that sits in an item
 * frame near the portal. On an entity or player portal exit, the handler first checks that the
 * departure block is a nether portal. findLodestoneLocation then walks the connected portal blocks
 * to the portal's edges and widens that span by two blocks on every side. It searches the box for
 * entities the plugin accepts as lodestone compass frames. If it finds one, that compass's target
 * replaces the event destination; if it finds none, the event is left as the server computed it.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.loggers.ILogger;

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
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.EntityPortalExitEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.util.BoundingBox;

public final class LinkedPortalsListener implements Listener {

  private final ILogger logger;
  private final LinkedPortals plugin;

  public LinkedPortalsListener(final LinkedPortals plugin, final ILogger logger) {
    this.logger = logger;
    this.plugin = plugin;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onEntityPortalEnterEvent(final EntityPortalEnterEvent e) {
    e.getLocation();
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onEntityPortalExitEvent(final EntityPortalExitEvent e) {
    final Location from = e.getFrom();
    final Block block = from.getBlock();
    if (!isNetherPortal(block)) {
      info(() -> String.format("EntityPortalExitEvent @%s: not a nether portal", from));
      return;
    }
    final Location lodestoneLoc = findLodestoneLocation(block);
    if (lodestoneLoc == null) {
      info(() -> String.format("EntityPortalExitEvent @%s: could not find linked portal", from));
      return;
    }
    // setTo overrides the server's computed destination with the compass target.
    e.setTo(lodestoneLoc);
    info(() -> String.format("EntityPortalExitEvent from %s redirected to %s", from, lodestoneLoc));
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onPlayerPortalEvent(final PlayerPortalEvent e) {
    final Location from = e.getFrom();
    final Block block = from.getBlock();
    if (!isNetherPortal(block)) {
      info(() -> String.format("onPlayerPortalEvent @%s: not a nether portal", from));
      return;
    }
    final Location lodestoneLoc = findLodestoneLocation(block);
    if (lodestoneLoc == null) {
      info(() -> String.format("onPlayerPortalEvent @%s: could not find linked portal", from));
      return;
    }
    e.setTo(lodestoneLoc);
    // The server may not build a new portal at the target, and it looks for an existing portal
    // only within 2 blocks.
    e.setCanCreatePortal(false);
    e.setSearchRadius(2);
    info(() -> String.format("onPlayerPortalEvent from %s redirected to %s", from, lodestoneLoc));
  }

  // Looks for a lodestone compass in item frames around the portal and returns its target.
  @SuppressWarnings("null")
  private Location findLodestoneLocation(final Block block) {
    // The top edge is walked sideways from the topmost block and the bottom edge from the lowest
    // one. For example, take a Z-axis portal at x=5 spanning z=10..11 and y=65..67, entered at
    // (5,66,10). The walk reaches max (5,67,11) and min (5,65,10), which gives the box
    // (3,63,8)-(7,69,13).
    final Block maxYPortalBlock = portalMaxY(block);
    final Block minYPortalBlock = portalMinY(block);
    // Both callers have already checked that the block is NETHER_PORTAL, whose block data is
    // Orientable with axis X or Z.
    final Orientable orientable = (Orientable)block.getBlockData();
    final Axis axis = orientable.getAxis();
    final BoundingBox frameBound;
    // Any axis other than Z takes the X branch.
    if (axis.equals(Axis.Z)) {
      final Block maxPortalBlock = portalMaxZ(maxYPortalBlock);
      final Block minPortalBlock = portalMinZ(minYPortalBlock);
      frameBound = new BoundingBox(
          minPortalBlock.getX() - 2,
          minPortalBlock.getY() - 2,
          minPortalBlock.getZ() - 2,
          maxPortalBlock.getX() + 2,
          maxPortalBlock.getY() + 2,
          maxPortalBlock.getZ() + 2
      );
    } else {
      final Block maxPortalBlock = portalMaxX(maxYPortalBlock);
      final Block minPortalBlock = portalMinX(minYPortalBlock);
      frameBound = new BoundingBox(
          minPortalBlock.getX() - 2,
          minPortalBlock.getY() - 2,
          minPortalBlock.getZ() - 2,
          maxPortalBlock.getX() + 2,
          maxPortalBlock.getY() + 2,
          maxPortalBlock.getZ() + 2
      );
    }
    final World fromWorld = block.getWorld();
    // Only entities inside the box that pass the plugin's lodestone compass frame check are
    // returned.
    final Collection<Entity> entities =
        fromWorld.getNearbyEntities(frameBound, plugin::isLodestoneCompassFrame);
    trace(() -> String.format("portal frames: %s", Arrays.asList(entities)));
    if (entities.isEmpty()) {
      debug(() -> "no linking frames found");
      return null;
    } else {
      // When several frames qualify, the one the collection yields first is used.
      final Entity frame = entities.iterator().next();
      final CompassMeta compassMeta = plugin.getCompassMetaFromFrame(frame);
      // getLodestone returns null when the compass holds no lodestone location, and the handlers
      // treat that as "no linked portal".
      return compassMeta.getLodestone();
    }
  }

  private boolean isNetherPortal(final Block block) {
    return block.getType().equals(Material.NETHER_PORTAL);
  }
  
  /**
   * Steps one block at a time while the neighbour in the given direction is still a portal block,
   * and returns the last portal block reached. The recursion depth equals the portal's extent in
   * that direction.
   */
  private Block findPortalEdge(final Block block, final BlockFace facing) {
    final Block adjacentBlock = block.getRelative(facing);
    return isNetherPortal(adjacentBlock) ? findPortalEdge(adjacentBlock, facing) : block;
  }
  
  /**
   * EAST is +X, UP is +Y and SOUTH is +Z; the min helpers below use the opposite faces.
   */
  private Block portalMaxX(final Block block) {
    return findPortalEdge(block, BlockFace.EAST);
  }

  private Block portalMaxY(final Block block) {
    return findPortalEdge(block, BlockFace.UP);
  }

  private Block portalMaxZ(final Block block) {
    return findPortalEdge(block, BlockFace.SOUTH);
  }
  
  private Block portalMinX(final Block block) {
    return findPortalEdge(block, BlockFace.WEST);
  }

  private Block portalMinY(final Block block) {
    return findPortalEdge(block, BlockFace.DOWN);
  }

  private Block portalMinZ(final Block block) {
    return findPortalEdge(block, BlockFace.NORTH);
  }

  /**
   * These logging helpers pass their message Suppliers unevaluated to the logger given at
   * construction.
   */
  private void debug(final Supplier<String> message) {
    logger.debug(message);
  }

  private void error(final Supplier<String> message) {
    logger.error(message);
  }

  private void info(final Supplier<String> message) {
    logger.info(message);
  }

  private void trace(final Supplier<String> message) {
    logger.trace(message);
  }

  private void tracex(final Supplier<String> message) {
    logger.tracex(message);
  }

  private void warn(final Supplier<String> message) {
    logger.warn(message);
  }
}
