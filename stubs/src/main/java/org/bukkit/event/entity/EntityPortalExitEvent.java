// Host stand-in for the Bukkit API: an entity that is not a player comes out of a portal.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class EntityPortalExitEvent extends EntityTeleportEvent {
    public EntityPortalExitEvent(Entity entity, Location from, Location to) {
        super(entity, from, to);
    }
}
