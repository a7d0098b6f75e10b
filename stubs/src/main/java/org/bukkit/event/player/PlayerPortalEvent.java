// Host stand-in for the Bukkit API: a player uses a portal; the game may create one at the other side.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerPortalEvent extends PlayerTeleportEvent {
    private int searchRadius;
    private boolean canCreatePortal = true;

    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause, int searchRadius) {
        super(player, from, to, cause);
        this.searchRadius = searchRadius;
    }

    public int getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(int searchRadius) {
        this.searchRadius = searchRadius;
    }

    public void setCanCreatePortal(boolean canCreatePortal) {
        this.canCreatePortal = canCreatePortal;
    }
}
