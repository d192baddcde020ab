// A stand-in for the Paper server: the meta of a player head, holding its game profile.
package org.bukkit.inventory.meta;

import java.util.Objects;

import com.mojang.authlib.GameProfile;

/**
 * A player head's meta: the item meta plus the head's game profile (its skin textures). The
 * profile is kept in the field {@code profile}, the way a plugin may set it reflectively.
 */
public class SkullMeta extends ItemMeta {
    private GameProfile profile;

    public SkullMeta() {
    }

    /** The stand-in's own access, used by the item factory and CraftItemStack; null when unset. */
    public GameProfile getGameProfile() {
        return profile;
    }

    public void setGameProfile(GameProfile profile) {
        this.profile = profile;
    }

    @Override
    public SkullMeta clone() {
        SkullMeta copy = (SkullMeta) super.clone();
        if (profile != null) {
            copy.profile = new GameProfile(profile.getId(), profile.getName());
            copy.profile.getProperties().putAll(profile.getProperties());
        }
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(profile, ((SkullMeta) other).profile);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(profile);
    }

    @Override
    public String toString() {
        return super.toString() + "{profile=" + profile + "}";
    }
}
