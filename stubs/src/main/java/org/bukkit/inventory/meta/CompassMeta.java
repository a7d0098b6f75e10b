// Host stand-in for the Bukkit API: a compass's data; a lodestone compass tracks the lodestone it was made at.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public class CompassMeta extends ItemMeta {
    private Location lodestone;

    public boolean hasLodestone() {
        return lodestone != null;
    }

    public Location getLodestone() {
        return lodestone == null ? null : lodestone.clone();
    }

    public void setLodestone(Location lodestone) {
        this.lodestone = lodestone;
    }

    public boolean isLodestoneTracked() {
        // Bukkit keeps this flag apart from the lodestone.
        return hasLodestone();
    }

    @Override
    public String toString() {
        return hasLodestone() ? " tracking lodestone at " + lodestone : "";
    }
}
