/*
 * Logs a trace line for a set of block, item-frame, portal, interaction and teleport events
 * without changing them. Each handler copies the event fields it needs into locals, then hands a
 * lambda to trace, which forwards it to the plugin's trace logger, so the text is built only if
 * that supplier is called. entityDescriptor and locationDescriptor turn players, entities and
 * locations into short readable text for those messages.
 */
package dev.telsania.linkedportals;

import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockCanBuildEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityPortalExitEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

final class DebugListener implements Listener {
    private final LinkedPortals plugin;

    public DebugListener(LinkedPortals plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR handlers run after every other priority, and ignoreCancelled skips events that
     * another handler cancelled, so each handler here sees only the final outcome of events that
     * go ahead.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockCanBuildEvent(BlockCanBuildEvent e) {
        final Block block = e.getBlock();
        final Material material = e.getMaterial();
        trace(() -> String.format("BlockCanBuildEvent %s on %s", material, block));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlaceEvent(BlockPlaceEvent e) {
        final Block block = e.getBlock();
        final Block blockPlaced = e.getBlockPlaced();
        trace(() -> String.format("BlockPlaceEvent %s on %s", blockPlaced, block));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent e) {
        final Entity entity = e.getEntity();
        // Only item frames are logged; damage to any other entity returns without tracing.
        if (!(entity instanceof ItemFrame)) {
            return;
        }
        trace(() -> String.format("EntityDamageByEntityEvent: %s", entity));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPortalEvent(EntityPortalEvent e) {
        final Entity entity = e.getEntity();
        final Location from = e.getFrom();
        final Location to = e.getTo();
        trace(() -> String.format("EntityPortalEvent: %s from %s to %s", entityDescriptor(entity), locationDescriptor(from), locationDescriptor(to)));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPortalExitEvent(EntityPortalExitEvent e) {
        final Location from = e.getFrom();
        final Location to = e.getTo();
        final Entity entity = e.getEntity();
        trace(() -> String.format("EntityPortalExitEvent %s from %s to %s", entityDescriptor(entity), locationDescriptor(from), locationDescriptor(to)));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent e) {
        final Entity entity = e.getRightClicked();
        // The player is held as an Entity, and entityDescriptor picks the display-name branch by
        // its runtime type.
        final Entity player = e.getPlayer();
        trace(() -> String.format("PlayerInteractEntityEvent: %s %s", entityDescriptor(player), entityDescriptor(entity)));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPortalEvent(PlayerPortalEvent e) {
        final Player player = e.getPlayer();
        final Location from = e.getFrom();
        final Location to = e.getTo();
        trace(() -> String.format("PlayerPortalEvent: %s from %s to %s", entityDescriptor(player), locationDescriptor(from), locationDescriptor(to)));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleportEvent(PlayerTeleportEvent e) {
        final Location from = e.getFrom();
        final Location to = e.getTo();
        final Player player = e.getPlayer();
        // e.getCause() is read inside the lambda, so it is evaluated only when the message is
        // built; a null location prints as ???.
        trace(() -> String.format("PlayerTeleportEvent %s teleported from %s to %s, because %s"
                , entityDescriptor(player), locationDescriptor(from), locationDescriptor(to), e.getCause()));
    }

    /**
     * Players are shown by display name, and any other entity by its EntityType constant name, so
     * a zombie shows as ZOMBIE.
     */
    private String entityDescriptor(Entity entity) {
        if (entity instanceof Player) {
            final Player player = (Player) entity;
            return player.getDisplayName();
        } else {
            return entity.getType().name();
        }
    }

    /**
     * Each coordinate goes through Math.round, so x = 10.5, y = 64.0, z = -3.5 in a world named
     * world gives "11 64 -3 in world"; a null location gives ??? and a missing world gives ??.
     */
    private String locationDescriptor(Location loc) {
        if (loc == null) {
            return "???";
        }

        final World world = loc.getWorld();

        String worldName = (world == null) ? "??" : world.getName();

        return String.format("%d %d %d in %s", Math.round(loc.getX()), Math.round(loc.getY()), Math.round(loc.getZ()), worldName);
    }

    /**
     * Goes through the plugin on every call, so messages use whichever logger the latest load
     * created.
     */
    private void trace(Supplier<String> message) { plugin.trace(message); }
}
