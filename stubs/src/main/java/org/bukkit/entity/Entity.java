// Host stand-in for the Bukkit API: a thing in a world, with a 0.6 by 1.8 box around its feet.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.util.BoundingBox;

public class Entity {
    private final int id;
    private final EntityType type;
    private Location location;
    private int portalCooldown;

    /** Spawns the entity into the location's world. */
    public Entity(int id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        this.location = location.clone();
        location.getWorld().addEntity(this);
    }

    public int getEntityId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3,
                location.getX() + 0.3, location.getY() + 1.8, location.getZ() + 0.3);
    }

    public int getPortalCooldown() {
        return portalCooldown;
    }

    public void setPortalCooldown(int ticks) {
        portalCooldown = ticks;
    }

    /**
     * This always moves the entity and returns true, unlike Bukkit, which returns false for a
     * removed entity or one carrying passengers.
     */
    public boolean teleport(Location destination, TeleportCause cause) {
        moveTo(destination);
        return true;
    }

    /** The host's move, across worlds too, with no event. */
    public void moveTo(Location destination) {
        location.getWorld().removeEntity(this);
        location = destination.clone();
        location.getWorld().addEntity(this);
    }

    public void remove() {
        location.getWorld().removeEntity(this);
    }

    @Override
    public String toString() {
        return String.format("%s#%d at %s", type, id, location);
    }
}
