// A stand-in for the Paper server: the game's own item stack and its codec.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.RegistryOps;

/**
 * An item, a count and its components: custom name and lore (legacy text), custom model data,
 * enchantment glint override, custom data (a compound) and a player-head profile; null means
 * the component is absent.
 */
public final class ItemStack {
    /**
     * Encodes {@code {id, count, components: {minecraft:custom_name, ...}}}. It needs
     * registry-aware ops ({@link RegistryOps}): the id must name a registered item. Decoding
     * refuses unknown ids and components and values of the wrong shape; other keys (such as a
     * stamped data version) are ignored.
     */
    public static final Codec<ItemStack> CODEC = new StackCodec();

    private final Item item;
    /**
     * The count is fixed at construction here; the game's stack can change its count with
     * setCount, grow and shrink.
     */
    private final int count;
    /**
     * The name and lore are plain legacy strings here, where the game keeps text components.
     */
    private String customName;
    private List<String> lore;
    private Integer customModelData;
    private Boolean enchantmentGlintOverride;
    private CompoundTag customData;
    private GameProfile profile;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    public Integer getCustomModelData() {
        return customModelData;
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public Boolean getEnchantmentGlintOverride() {
        return enchantmentGlintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean enchantmentGlintOverride) {
        this.enchantmentGlintOverride = enchantmentGlintOverride;
    }

    public CompoundTag getCustomData() {
        return customData;
    }

    public void setCustomData(CompoundTag customData) {
        this.customData = customData;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public void setProfile(GameProfile profile) {
        this.profile = profile;
    }

    /**
     * Only six components are known here, each in its own field; the game keeps components in a
     * map, and its codec takes every registered component type.
     */
    private static final class StackCodec implements Codec<ItemStack> {
        private static final String NAME = "minecraft:custom_name";
        private static final String LORE = "minecraft:lore";
        private static final String MODEL = "minecraft:custom_model_data";
        private static final String GLINT = "minecraft:enchantment_glint_override";
        private static final String DATA = "minecraft:custom_data";
        private static final String PROFILE = "minecraft:profile";

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (!(ops instanceof RegistryOps<T> registryOps)) {
                return DataResult.error("Item stacks need registry-aware ops");
            }
            if (registryOps.lookupProvider().items().get(stack.item.id()).isEmpty()) {
                return DataResult.error("Unknown item id: " + stack.item.id());
            }
            Map<String, T> components = new LinkedHashMap<>();
            if (stack.customName != null) {
                components.put(NAME, ops.createString(stack.customName));
            }
            if (stack.lore != null) {
                components.put(LORE, ops.createList(stack.lore.stream().map(ops::createString).toList()));
            }
            if (stack.customModelData != null) {
                components.put(MODEL, ops.createInt(stack.customModelData));
            }
            if (stack.enchantmentGlintOverride != null) {
                components.put(GLINT, ops.createByte((byte) (stack.enchantmentGlintOverride ? 1 : 0)));
            }
            if (stack.customData != null) {
                components.put(DATA, NbtOps.INSTANCE.convertTo(ops, stack.customData));
            }
            if (stack.profile != null) {
                components.put(PROFILE, encodeProfile(ops, stack.profile));
            }
            Map<String, T> root = new LinkedHashMap<>();
            root.put("id", ops.createString(stack.item.id()));
            root.put("count", ops.createInt(stack.count));
            if (!components.isEmpty()) {
                root.put("components", ops.createMap(components));
            }
            return DataResult.success(ops.createMap(root));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) {
                return DataResult.error("Item stacks need registry-aware ops");
            }
            try {
                return DataResult.success(decode(ops, registryOps.lookupProvider().items(), input));
            } catch (IllegalStateException invalid) {
                return DataResult.error(invalid.getMessage());
            }
        }

        /** Reads a stack; any DataResult error surfaces as an IllegalStateException. */
        private static <T> ItemStack decode(DynamicOps<T> ops, HolderLookup<Item> items, T input) {
            Map<String, T> root = ops.getMap(input).getOrThrow();
            String id = ops.getStringValue(required(root, "id")).getOrThrow();
            Item item = items.get(id).orElseThrow(() -> new IllegalStateException("Unknown item id: " + id));
            // The count is required and unchecked here; the game's codec uses 1 for a missing
            // count and refuses counts outside 1 to 99.
            ItemStack stack = new ItemStack(item, ops.getNumberValue(required(root, "count")).getOrThrow().intValue());
            T components = root.get("components");
            if (components == null) {
                return stack;
            }
            for (Map.Entry<String, T> component : ops.getMap(components).getOrThrow().entrySet()) {
                T value = component.getValue();
                switch (component.getKey()) {
                    case NAME -> stack.customName = ops.getStringValue(value).getOrThrow();
                    case LORE -> {
                        List<String> lore = new ArrayList<>();
                        for (T line : ops.getList(value).getOrThrow()) {
                            lore.add(ops.getStringValue(line).getOrThrow());
                        }
                        stack.lore = List.copyOf(lore);
                    }
                    case MODEL -> stack.customModelData = ops.getNumberValue(value).getOrThrow().intValue();
                    case GLINT -> stack.enchantmentGlintOverride = ops.getNumberValue(value).getOrThrow().intValue() != 0;
                    case DATA -> {
                        ops.getMap(value).getOrThrow();
                        stack.customData = (CompoundTag) ops.convertTo(NbtOps.INSTANCE, value);
                    }
                    case PROFILE -> stack.profile = decodeProfile(ops, value);
                    default -> throw new IllegalStateException("Unknown item component: " + component.getKey());
                }
            }
            return stack;
        }

        private static <T> T encodeProfile(DynamicOps<T> ops, GameProfile profile) {
            Map<String, T> map = new LinkedHashMap<>();
            if (profile.getId() != null) {
                map.put("id", ops.createString(profile.getId().toString()));
            }
            if (profile.getName() != null) {
                map.put("name", ops.createString(profile.getName()));
            }
            List<T> properties = new ArrayList<>();
            for (Property property : profile.getProperties().values()) {
                properties.add(ops.createMap(Map.of("name", ops.createString(property.name()),
                        "value", ops.createString(property.value()))));
            }
            map.put("properties", ops.createList(properties));
            return ops.createMap(map);
        }

        /**
         * The id is read as a UUID string and properties are required here; the game writes the
         * profile id as four ints and lets properties be absent.
         */
        private static <T> GameProfile decodeProfile(DynamicOps<T> ops, T value) {
            Map<String, T> map = ops.getMap(value).getOrThrow();
            UUID id = null;
            if (map.containsKey("id")) {
                String text = ops.getStringValue(map.get("id")).getOrThrow();
                try {
                    id = UUID.fromString(text);
                } catch (IllegalArgumentException notUuid) {
                    throw new IllegalStateException("Not a profile id: " + text);
                }
            }
            String name = map.containsKey("name") ? ops.getStringValue(map.get("name")).getOrThrow() : null;
            GameProfile profile = new GameProfile(id, name);
            for (T entry : ops.getList(required(map, "properties")).getOrThrow()) {
                Map<String, T> property = ops.getMap(entry).getOrThrow();
                String propertyName = ops.getStringValue(required(property, "name")).getOrThrow();
                profile.getProperties().put(propertyName,
                        new Property(propertyName, ops.getStringValue(required(property, "value")).getOrThrow()));
            }
            return profile;
        }

        private static <T> T required(Map<String, T> map, String key) {
            T value = map.get(key);
            if (value == null) {
                throw new IllegalStateException("Missing " + key);
            }
            return value;
        }
    }
}
