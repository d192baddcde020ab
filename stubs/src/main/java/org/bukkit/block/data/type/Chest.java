// A stand-in for the Paper server: chest block data, a single chest or one half of a double one.
package org.bukkit.block.data.type;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;

/**
 * A LEFT half's other half lies clockwise of its facing (facing north, to the east); a RIGHT half's
 * counter-clockwise. The world pairs and unpairs halves as chests are set and removed.
 */
public class Chest extends Directional {
    public enum Type {
        SINGLE, LEFT, RIGHT
    }

    private Type type = Type.SINGLE;

    public Chest(Material material) {
        super(material, BlockFace.NORTH);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    protected String properties() {
        return super.properties() + ",type=" + type.name().toLowerCase(Locale.ROOT);
    }
}
