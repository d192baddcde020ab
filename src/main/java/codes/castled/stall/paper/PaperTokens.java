package codes.castled.stall.paper;

import codes.castled.stall.config.LegacyText;
import codes.castled.stall.config.SkinTextures;
import codes.castled.stall.config.StallConfig;
import codes.castled.stall.config.StallLang;
import codes.castled.stall.shop.Tokens;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The claim token item. Base item, name, lore, glint, custom model data and an optional
 * skull texture come from config and lang; the token is recognised by a marker in its
 * PersistentDataContainer.
 */
final class PaperTokens {
    /** Marks an item as a Stall claim token via its PersistentDataContainer. */
    private static final NamespacedKey MARKER = Objects.requireNonNull(NamespacedKey.fromString(Tokens.MARKER));

    private PaperTokens() {}

    /**
     * Uses the default config and lang, so the result ignores any reloaded settings.
     */
    static ItemStack create(int count) {
        return create(count, StallConfig.defaults(), StallLang.defaults());
    }

    /** The token stack for {@code count}, shaped by {@code config}'s base item, names, and skull texture. */
    static ItemStack create(int count, StallConfig config, StallLang lang) {
        // A null or blank item id falls back to paper. Otherwise the id is trimmed, lowercased and
        // namespaced, so " PAPER" becomes "minecraft:paper" and "a:b" is kept as is.
        String itemId = config.tokenItem();
        if (itemId == null || itemId.isBlank()) {
            itemId = "minecraft:paper";
        } else {
            itemId = itemId.trim().toLowerCase(Locale.ROOT);
            if (!itemId.contains(":")) itemId = "minecraft:" + itemId;
        }
        String name = LegacyText.itemSnbt(lang.text("token.name"));
        String lore = lang.lines("token.lore").stream()
                .map(LegacyText::itemSnbt).collect(Collectors.joining(","));
        // Builds an item string such as
        // "minecraft:paper[minecraft:custom_name=...,minecraft:lore=[...]]". An empty lore list
        // gives "lore=[]".
        StringBuilder spec = new StringBuilder(itemId)
            .append("[minecraft:custom_name=").append(name)
            .append(",minecraft:lore=[").append(lore).append(']');
        if (config.tokenGlint()) {
            spec.append(",minecraft:enchantment_glint_override=true");
        }
        // A skin is only resolved for player heads. Other items keep an empty string and get no
        // profile component.
        boolean isHead = itemId.equals("minecraft:player_head");
        String base64Skin = isHead ? SkinTextures.toBase64(config.tokenSkullTexture()) : "";
        if (!base64Skin.isEmpty()) {
            spec.append(",minecraft:profile={properties:[{name:\"textures\",value:\"").append(base64Skin).append("\"}]}");
        }
        // Closes the component list, so every component must be appended before this.
        spec.append(']');
        ItemStack token;
        // If the item string is rejected, a plain stack is made without name, lore or glint. An
        // unknown id becomes paper. The marker below is still set, so the item remains a token.
        try {
            token = Bukkit.getItemFactory().createItemStack(spec.toString());
        } catch (Throwable fallback) {
            Material mat = Material.matchMaterial(itemId);
            if (mat == null) mat = Material.PAPER;
            token = new ItemStack(mat);
        }
        // The item string carries no count, so the amount is set afterwards.
        token.setAmount(count);
        BukkitItems.editMeta(token, meta -> {
            // isToken only checks that this key is present, not its value.
            meta.getPersistentDataContainer().set(MARKER, PersistentDataType.BYTE, (byte) 1);
            if (config.tokenCustomModelData() > 0) {
                try { meta.setCustomModelData(config.tokenCustomModelData()); } catch (Throwable ignored) {}
            }
            // Also covers the fallback stack, whose head has no profile from the item string.
            if (meta instanceof SkullMeta skullMeta && !base64Skin.isEmpty()) {
                applySkullProfile(skullMeta, base64Skin);
            }
        });
        return token;
    }

    static boolean isToken(ItemStack item) {
        // Stacks that BukkitItems.isEmpty reports as empty are never tokens, and their meta is not
        // read.
        return !BukkitItems.isEmpty(item) && item.getItemMeta().getPersistentDataContainer().has(MARKER);
    }

    /** Applies a texture-carrying game profile to a player-head {@link SkullMeta}: Paper's
     *  {@code PlayerProfile}, resolved reflectively, ahead of the authlib {@code GameProfile}
     *  fallback. Any failure stays best-effort, leaving the head default. */
    private static void applySkullProfile(SkullMeta meta, String base64) {
        try {
            // Paper: Bukkit.createProfile(UUID, String) -> PlayerProfile.
            Method createProfile = Bukkit.class.getMethod("createProfile", UUID.class, String.class);
            // A random UUID and empty name keep the head from being tied to any real player.
            Object profile = createProfile.invoke(null, UUID.randomUUID(), "");
            Class<?> propClass = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
            Constructor<?> propCtor = propClass.getConstructor(String.class, String.class);
            Object prop = propCtor.newInstance("textures", base64);
            Method setProp = profile.getClass().getMethod("setProperty", propClass);
            setProp.invoke(profile, prop);
            // The parameter type is taken from the profile's first interface. If that is not the
            // type setPlayerProfile declares, getMethod throws and the authlib path runs.
            Method setPlayerProfile = meta.getClass().getMethod("setPlayerProfile", profile.getClass().getInterfaces()[0]);
            setPlayerProfile.invoke(meta, profile);
            // On success, the authlib path is skipped.
            return;
        } catch (Throwable ignored) {
        }
        try {
            // Fallback: an authlib GameProfile carrying the textures property.
            Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            Constructor<?> gpCtor = gameProfileClass.getConstructor(UUID.class, String.class);
            Object gameProfile = gpCtor.newInstance(UUID.randomUUID(), "");
            Method getProperties = gameProfileClass.getMethod("getProperties");
            Object properties = getProperties.invoke(gameProfile);
            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
            Constructor<?> propCtor = propertyClass.getConstructor(String.class, String.class);
            Object property = propCtor.newInstance("textures", base64);
            Method put = properties.getClass().getMethod("put", Object.class, Object.class);
            put.invoke(properties, "textures", property);
            // The skull meta keeps its GameProfile in a non-public `profile` field somewhere in
            // its class hierarchy, so set the field directly.
            Field profileField = null;
            // Walks up the superclasses until a class declares `profile`.
            for (Class<?> c = meta.getClass(); c != null && profileField == null; c = c.getSuperclass()) {
                try {
                    profileField = c.getDeclaredField("profile");
                } catch (NoSuchFieldException ignored) {
                }
            }
            // If no such field exists, the head silently stays default.
            if (profileField != null) {
                profileField.setAccessible(true);
                profileField.set(meta, gameProfile);
            }
        } catch (Throwable ignored) {
        }
    }
}
