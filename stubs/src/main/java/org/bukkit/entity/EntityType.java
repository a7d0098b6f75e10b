// Host stand-in for the Bukkit API: kinds of entity.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ITEM_FRAME,
    GLOW_ITEM_FRAME,
    PIG,
    ZOMBIE
}
