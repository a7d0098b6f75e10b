// Host stand-in for the Bukkit API: the three axes of the world.
package org.bukkit;

public enum Axis {
    X,
    Y,
    Z
}
