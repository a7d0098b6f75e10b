// Host stand-in for the Bukkit API: a player, with its granted permissions and the items in its hands.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final PrintStream out;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();

    /** The messages the player receives are printed to out with its name. */
    public Player(int id, String name, Location location, PrintStream out) {
        super(id, EntityType.PLAYER, location);
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[to " + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // An ungranted permission is false here; Bukkit also applies plugin.yml defaults and
        // operator status.
        return permissions.getOrDefault(permission, false);
    }

    /** The host grants or takes a permission. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public EntityEquipment getEquipment() {
        return inventory;
    }

    /** Fires PlayerTeleportEvent first; a cancelled event leaves the player where it is. */
    @Override
    public boolean teleport(Location destination, TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination, cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        moveTo(event.getTo());
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
