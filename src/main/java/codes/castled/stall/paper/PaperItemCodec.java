/*
 * Converts Bukkit ItemStacks to StoredItem and back with Minecraft's own item codec, reached
 * through reflection. The constructor binds every class and method once, builds registry-aware NBT
 * ops and reads the server's current data version. encode copies the item at count 1, encodes it
 * to an NBT tag, stamps the data version, compresses it and Base64-encodes it alongside the item
 * type key. decode reverses that path, refuses tags newer than the server and runs older ones
 * through the data fixer before parsing. Both methods unwrap reflective invocation errors to
 * report the real cause.
 */
package codes.castled.stall.paper;

import codes.castled.stall.store.ItemCodec;
import codes.castled.stall.store.ItemDecodeException;
import codes.castled.stall.store.StoredItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Full-fidelity item storage on Paper: Minecraft's item codec written as
 * compressed NBT with its data version, encoded in Base64.
 *
 * <p>Everything goes through Minecraft's <em>native</em> codec found
 * reflectively, so there is no compile dependency on a version-specific API.</p>
 */
final class PaperItemCodec implements ItemCodec<ItemStack> {

    /**
     * The native ItemStack CODEC, used through Encoder.encodeStart and Decoder.parse.
     */
    private final Object codec;
    /**
     * NBT ops wrapped with the live server registries; used only with the item codec.
     */
    private final Object ops;
    /**
     * The fixer and the ITEM_STACK type reference let update migrate a saved tag between data
     * versions.
     */
    private final Object fixer;
    private final Object itemStackFix;

    private final Method asNative;
    private final Method asBukkit;
    private final Method encodeStart;
    private final Method parse;
    private final Method getOrThrow;
    private final Method writeCompressed;
    private final Method readCompressed;
    private final Method unlimitedHeap;
    private final Method addVersion;
    private final Method getVersion;
    private final Method update;
    private final Constructor<?> dynamic;
    private final Method dynamicValue;

    /**
     * Plain NBT ops, used only to wrap a tag in a Dynamic for the fixer.
     */
    private final Object nbtOps;
    /**
     * Found by stamping a fresh empty compound with the current version and reading it back with a
     * default of 0.
     */
    private final int currentVersion;

    PaperItemCodec() {
        try {
            Class<?> nativeItem = Class.forName("net.minecraft.world.item.ItemStack");
            // CraftItemStack is looked up in the server implementation class's own package plus
            // ".inventory", so the package name does not have to be written into the code.
            Class<?> craftItem = Class.forName(Bukkit.getServer().getClass().getPackageName() + ".inventory.CraftItemStack");
            Class<?> dynamicOps = Class.forName("com.mojang.serialization.DynamicOps");
            Class<?> compound = Class.forName("net.minecraft.nbt.CompoundTag");
            Class<?> nbtIo = Class.forName("net.minecraft.nbt.NbtIo");
            Class<?> nbtUtils = Class.forName("net.minecraft.nbt.NbtUtils");
            Class<?> accounter = Class.forName("net.minecraft.nbt.NbtAccounter");
            Class<?> dynamicType = Class.forName("com.mojang.serialization.Dynamic");

            this.asNative = craftItem.getMethod("asNMSCopy", ItemStack.class);
            // Tries asBukkitMirror and falls back to asCraftMirror; see mirrorMethod.
            this.asBukkit = mirrorMethod(craftItem, nativeItem);
            this.codec = nativeItem.getField("CODEC").get(null);
            this.encodeStart = Class.forName("com.mojang.serialization.Encoder")
                    .getMethod("encodeStart", dynamicOps, Object.class);
            this.parse = Class.forName("com.mojang.serialization.Decoder")
                    .getMethod("parse", dynamicOps, Object.class);
            this.getOrThrow = Class.forName("com.mojang.serialization.DataResult").getMethod("getOrThrow");

            // The item codec's ops come from the live server registries. The plain
            // NbtOps is used only for tags, never passed to the item codec.
            Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            // Reads the registry access from the native server reached through getServer on the
            // Bukkit server object.
            Object registries = Class.forName("net.minecraft.server.MinecraftServer")
                    .getMethod("registryAccess").invoke(server);
            this.nbtOps = Class.forName("net.minecraft.nbt.NbtOps").getField("INSTANCE").get(null);
            // createSerializationContext wraps the plain NbtOps with the registries; the item
            // codec receives only these ops.
            this.ops = Class.forName("net.minecraft.core.HolderLookup$Provider")
                    .getMethod("createSerializationContext", dynamicOps).invoke(registries, nbtOps);

            this.writeCompressed = nbtIo.getMethod("writeCompressed", compound, OutputStream.class);
            this.readCompressed = nbtIo.getMethod("readCompressed", InputStream.class, accounter);
            // Read as an accounter with no heap limit, passed on every readCompressed call.
            this.unlimitedHeap = accounter.getMethod("unlimitedHeap");
            this.addVersion = nbtUtils.getMethod("addCurrentDataVersion", compound);
            this.getVersion = nbtUtils.getMethod("getDataVersion", compound, int.class);
            this.currentVersion = (int) getVersion.invoke(null, addVersion.invoke(null, compound.getConstructor().newInstance()), 0);

            // Saved items are upgraded through Minecraft's data fixer from their
            // saved data version to the current one.
            this.fixer = Class.forName("net.minecraft.util.datafix.DataFixers").getMethod("getDataFixer").invoke(null);
            this.itemStackFix = Class.forName("net.minecraft.util.datafix.fixes.References")
                    .getField("ITEM_STACK").get(null);
            this.update = Class.forName("com.mojang.datafixers.DataFixer").getMethod("update",
                    Class.forName("com.mojang.datafixers.DSL$TypeReference"), dynamicType, int.class, int.class);

            // The Dynamic constructor wraps a tag with nbtOps for the fixer, and getValue unwraps
            // the upgraded tag.
            this.dynamic = dynamicType.getConstructor(dynamicOps, Object.class);
            this.dynamicValue = dynamicType.getMethod("getValue");
        } catch (ReflectiveOperationException incompatible) {
            // Any binding failure stops construction, and the cause is unwrapped from
            // InvocationTargetException.
            throw new IllegalStateException("Stall could not bind Minecraft's native item codec",
                    cause(incompatible));
        }
    }

    @Override
    public StoredItem encode(ItemStack item) {
        try {
            // Encoded as a single unit, so the stored form carries no stack size.
            Object nativeItem = asNative.invoke(null, BukkitItems.withCount(item, 1));
            // getOrThrow raises on an encode error. Through invoke that arrives as an
            // InvocationTargetException, which the catch unwraps.
            Object tag = getOrThrow.invoke(encodeStart.invoke(codec, ops, nativeItem));
            // Stamps the current data version into the tag; decode reads it to choose how far the
            // fixer must upgrade.
            addVersion.invoke(null, tag);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeCompressed.invoke(null, tag, bytes);
            // The type key (for example minecraft:stone) is stored beside the Base64 text of the
            // compressed tag.
            return new StoredItem(item.getType().getKey().toString(),
                    Base64.getEncoder().encodeToString(bytes.toByteArray()));
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("Could not save a shop item", cause(failed));
        }
    }

    @Override
    public ItemStack decode(StoredItem stored) throws ItemDecodeException {
        try {
            Object tag = readCompressed.invoke(null,
                    new ByteArrayInputStream(Base64.getDecoder().decode(stored.nbt())), unlimitedHeap.invoke(null));
            // A tag without a version reads as 0, so the fixer upgrades it from version 0.
            int savedVersion = (int) getVersion.invoke(null, tag, 0);
            // Items written by a newer server are refused, because the fixer only upgrades
            // versions.
            if (savedVersion > currentVersion) {
                throw new ItemDecodeException("saved by a newer Minecraft version (data version " + savedVersion + ")");
            }

            // Runs the fixer on the tag from its saved version to the current one; an equal
            // version passes through update unchanged.
            Object upgraded = dynamicValue.invoke(update.invoke(fixer, itemStackFix,
                    dynamic.newInstance(nbtOps, tag), savedVersion, currentVersion));
            Object nativeItem = getOrThrow.invoke(parse.invoke(codec, ops, upgraded));
            ItemStack item = (ItemStack) asBukkit.invoke(null, nativeItem);
            // An empty result, such as air, is rejected rather than returned as a usable item.
            if (BukkitItems.isEmpty(item)) {
                throw new ItemDecodeException("saved as an empty item");
            }
            return item;
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            Throwable reason = cause(unreadable);
            throw new ItemDecodeException("not readable on this server: " + reason.getMessage(), reason);
        }
    }

    private static Throwable cause(Throwable error) {
        // Method.invoke and Constructor.newInstance wrap the callee's exception; this returns that
        // inner cause so messages show the real error.
        return error instanceof InvocationTargetException invocation ? invocation.getCause() : error;
    }

    private static Method mirrorMethod(Class<?> craftItem, Class<?> nativeItem) throws NoSuchMethodException {
        try {
            // asBukkitMirror is tried first. If it is missing, asCraftMirror is used, and its
            // NoSuchMethodException propagates when neither exists.
            return craftItem.getMethod("asBukkitMirror", nativeItem);
        } catch (NoSuchMethodException spigot) {
            return craftItem.getMethod("asCraftMirror", nativeItem);
        }
    }
}
