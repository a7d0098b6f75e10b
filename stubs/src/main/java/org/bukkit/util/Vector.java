// Host stand-in for the Bukkit API: a point in space.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Has no equals here, unlike Bukkit's Vector.
 */
public class Vector {
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
