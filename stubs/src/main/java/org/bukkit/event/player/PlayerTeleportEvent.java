// Host stand-in for the Bukkit API: a player moves from one place to another.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityTeleportEvent;

public class PlayerTeleportEvent extends EntityTeleportEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public Player getPlayer() {
        return (Player) getEntity();
    }

    public TeleportCause getCause() {
        return cause;
    }

    public enum TeleportCause {
        COMMAND,
        NETHER_PORTAL,
        END_PORTAL
    }
}
