// Host stand-in for the Bukkit API: the state of a block that lies along an axis.
package org.bukkit.block.data;

import org.bukkit.Axis;
import org.bukkit.Material;

public class Orientable extends BlockData {
    private Axis axis;

    public Orientable(Material material, Axis axis) {
        super(material);
        this.axis = axis;
    }

    public Axis getAxis() {
        return axis;
    }

    public void setAxis(Axis axis) {
        this.axis = axis;
    }
}
