// Host stand-in for the Bukkit API: an entity that is not a player uses a portal.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class EntityPortalEvent extends EntityTeleportEvent {
    private int searchRadius;

    public EntityPortalEvent(Entity entity, Location from, Location to, int searchRadius) {
        super(entity, from, to);
        this.searchRadius = searchRadius;
    }

    public int getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(int searchRadius) {
        this.searchRadius = searchRadius;
    }
}
