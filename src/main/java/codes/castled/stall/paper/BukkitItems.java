package codes.castled.stall.paper;

import codes.castled.stall.config.LegacyText;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Chat and item helpers shared by the Paper classes. */
final class BukkitItems {

    private BukkitItems() {}

    /** Sends each line of {@code message}; an empty message sends nothing, so a blanked lang entry stays silent. */
    static void send(CommandSender sender, String message) {
        if (message.isEmpty()) {
            return;
        }
        for (String line : message.split("\n", -1)) {
            sender.sendMessage(line);
        }
    }

    /** The item's display name, else its material in words: DIAMOND_SWORD reads "Diamond Sword". */
    static String name(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        StringBuilder name = new StringBuilder();
        for (String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** Null, air and stacks of less than one count as no item. */
    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() < 1;
    }

    /** A copy of {@code item} holding {@code count}. */
    static ItemStack withCount(ItemStack item, int count) {
        ItemStack copy = item.clone();
        copy.setAmount(count);
        return copy;
    }

    /** Edits the item's meta and sets it back; air has no meta and is left alone. */
    static void editMeta(ItemStack item, Consumer<ItemMeta> edit) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        edit.accept(meta);
        item.setItemMeta(meta);
    }

    /**
     * Text for an item name or lore line. Item text shows italic unless its own codes reset the
     * style, so a leading reset keeps a line upright as written; an empty line stays empty.
     */
    static String itemLine(String text) {
        return text.isEmpty() ? text : LegacyText.SECTION + "r" + text;
    }

    static List<String> itemLines(List<String> lines) {
        return lines.stream().map(BukkitItems::itemLine).toList();
    }
}
