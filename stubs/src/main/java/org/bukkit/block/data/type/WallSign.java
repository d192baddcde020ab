// A stand-in for the Paper server: a sign hanging on the side of a block.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;

public class WallSign extends Directional {
    public WallSign(Material material) {
        super(material, BlockFace.NORTH);
    }
}
