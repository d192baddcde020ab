// A stand-in for the Paper server: block data turned to a direction, like a standing sign.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Rotatable extends BlockData {
    private BlockFace rotation = BlockFace.SOUTH;

    public Rotatable(Material material) {
        super(material);
    }

    public BlockFace getRotation() {
        return rotation;
    }

    public void setRotation(BlockFace rotation) {
        this.rotation = rotation;
    }

    @Override
    protected String properties() {
        return "rotation=" + rotation.name().toLowerCase(Locale.ROOT);
    }
}
