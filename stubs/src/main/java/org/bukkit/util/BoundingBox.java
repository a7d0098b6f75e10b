// Host stand-in for the Bukkit API: a mutable axis-aligned box.
package org.bukkit.util;

import org.bukkit.block.Block;

public class BoundingBox {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /** The box that holds both blocks whole. */
    public static BoundingBox of(Block corner1, Block corner2) {
        return new BoundingBox(
                Math.min(corner1.getX(), corner2.getX()), Math.min(corner1.getY(), corner2.getY()),
                Math.min(corner1.getZ(), corner2.getZ()), Math.max(corner1.getX(), corner2.getX()) + 1,
                Math.max(corner1.getY(), corner2.getY()) + 1, Math.max(corner1.getZ(), corner2.getZ()) + 1);
    }

    /** Grows the box by the given amount on both sides of each axis. */
    public BoundingBox expand(double x, double y, double z) {
        // A negative amount past half the size leaves min above max here, while Bukkit clamps it
        // to the centre.
        minX -= x;
        minY -= y;
        minZ -= z;
        maxX += x;
        maxY += y;
        maxZ += z;
        return this;
    }

    /** Half-open: the minimum is inside, the maximum is not. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public double getCenterX() {
        return (minX + maxX) / 2;
    }

    public double getCenterZ() {
        return (minZ + maxZ) / 2;
    }

    public Vector getMin() {
        return new Vector(minX, minY, minZ);
    }

    public Vector getMax() {
        return new Vector(maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return String.format("BoundingBox[%s .. %s]", getMin(), getMax());
    }
}
