// A stand-in for the Paper server: makes item stacks from item strings.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Reads item strings such as {@code minecraft:paper[minecraft:custom_name={text:"A",color:"gold"},
 * minecraft:lore=["B"],minecraft:enchantment_glint_override=true]}: the item id, then optional
 * components whose values are SNBT. Text components become legacy (section-sign) text on the
 * meta. Known components: custom_name, lore, enchantment_glint_override, and profile (player
 * heads). Anything else, an unknown item or malformed text is an IllegalArgumentException.
 */
public class ItemFactory {
    private static final char SECTION = '\u00A7';
    private static final List<String> COLORS = List.of("black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow",
            "white");

    /**
     * In Bukkit, ItemFactory is an interface that the server implements and
     * Bukkit.getItemFactory() returns. This stub is a plain class made with new and offers only
     * createItemStack.
     */
    public ItemFactory() {
    }

    /** A stack of one made from the item string. */
    public ItemStack createItemStack(String input) {
        Snbt reader = new Snbt(input);
        String id = namespaced(reader.identifier());
        Material material = null;
        for (Material candidate : Material.values()) {
            if (candidate.isItem() && !candidate.isAir() && candidate.getKey().toString().equals(id)) {
                material = candidate;
            }
        }
        if (material == null) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        reader.skipSpaces();
        if (reader.accept('[')) {
            reader.skipSpaces();
            while (!reader.accept(']')) {
                String component = namespaced(reader.identifier());
                reader.skipSpaces();
                reader.expect('=');
                apply(meta, component, reader.value());
                reader.skipSpaces();
                if (!reader.accept(',')) {
                    reader.skipSpaces();
                    reader.expect(']');
                    break;
                }
                reader.skipSpaces();
            }
        }
        reader.skipSpaces();
        if (!reader.atEnd()) {
            throw reader.error("Unexpected text after the item");
        }
        stack.setItemMeta(meta);
        return stack;
    }

    private static void apply(ItemMeta meta, String component, Object value) {
        switch (component) {
            case "minecraft:custom_name" -> meta.setDisplayName(legacy(value));
            case "minecraft:lore" -> {
                List<String> lore = new ArrayList<>();
                for (Object line : list(value, component)) {
                    lore.add(legacy(line));
                }
                meta.setLore(lore);
            }
            case "minecraft:enchantment_glint_override" -> {
                Boolean glint = flag(value);
                if (glint == null) {
                    throw new IllegalArgumentException("Not a boolean for " + component + ": " + value);
                }
                meta.setEnchantmentGlintOverride(glint);
            }
            case "minecraft:profile" -> {
                if (!(meta instanceof SkullMeta skull)) {
                    throw new IllegalArgumentException(component + " only applies to player heads");
                }
                skull.setGameProfile(profile(value));
            }
            // The game also accepts every other registered data component, but this stub refuses
            // everything except the four handled above.
            default -> throw new IllegalArgumentException("Unknown component '" + component + "'");
        }
    }

    private static GameProfile profile(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Not a profile: " + value);
        }
        Object id = map.get("id");
        Object name = map.get("name");
        GameProfile profile = new GameProfile(id == null ? null : UUID.fromString(text(id, "id")),
                name == null ? null : text(name, "name"));
        Object properties = map.get("properties");
        if (properties != null) {
            for (Object entry : list(properties, "properties")) {
                if (!(entry instanceof Map<?, ?> property)) {
                    throw new IllegalArgumentException("Not a profile property: " + entry);
                }
                String propertyName = text(property.get("name"), "property name");
                profile.getProperties().put(propertyName,
                        new Property(propertyName, text(property.get("value"), "property value")));
            }
        }
        return profile;
    }

    /** A text component (plain string or compound with text, style and extra) as legacy text. */
    private static String legacy(Object component) {
        StringBuilder out = new StringBuilder();
        render(component, new Style(null, false, false, false, false, false), out, new boolean[1]);
        return out.toString();
    }

    private static void render(Object component, Style inherited, StringBuilder out, boolean[] styled) {
        if (component instanceof String text) {
            emit(text, inherited, out, styled);
        } else if (component instanceof Map<?, ?> map) {
            if (!map.containsKey("text")) {
                // Translatable, keybind, score and selector components, which the game accepts in
                // names and lore, throw here.
                throw new IllegalArgumentException("Only text components are supported: " + map);
            }
            Style style = inherited.with(map);
            emit(text(map.get("text"), "text"), style, out, styled);
            Object extra = map.get("extra");
            if (extra != null) {
                for (Object child : list(extra, "extra")) {
                    render(child, style, out, styled);
                }
            }
        } else {
            throw new IllegalArgumentException("Not a text component: " + component);
        }
    }

    /** Writes a run: its color (or a reset after a styled run), its formats, then the text. */
    private static void emit(String text, Style style, StringBuilder out, boolean[] styled) {
        if (text.isEmpty()) {
            return;
        }
        if (style.color != null) {
            out.append(colorCode(style.color));
        } else if (styled[0]) {
            out.append(SECTION).append('r');
        }
        if (style.obfuscated) out.append(SECTION).append('k');
        if (style.bold) out.append(SECTION).append('l');
        if (style.strikethrough) out.append(SECTION).append('m');
        if (style.underlined) out.append(SECTION).append('n');
        if (style.italic) out.append(SECTION).append('o');
        styled[0] = style.color != null || style.obfuscated || style.bold || style.strikethrough || style.underlined
                || style.italic;
        out.append(text);
    }

    private static String colorCode(String color) {
        int index = COLORS.indexOf(color);
        if (index >= 0) {
            return String.valueOf(SECTION) + Character.forDigit(index, 16);
        }
        if (color.length() == 7 && color.charAt(0) == '#' && color.substring(1).chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
            StringBuilder code = new StringBuilder().append(SECTION).append('x');
            for (int i = 1; i < 7; i++) {
                code.append(SECTION).append(Character.toLowerCase(color.charAt(i)));
            }
            return code.toString();
        }
        throw new IllegalArgumentException("Unknown color '" + color + "'");
    }

    private record Style(String color, boolean bold, boolean italic, boolean underlined, boolean strikethrough,
                         boolean obfuscated) {
        Style with(Map<?, ?> component) {
            Object newColor = component.get("color");
            return new Style(newColor == null ? color : text(newColor, "color"),
                    pick(component, "bold", bold), pick(component, "italic", italic),
                    pick(component, "underlined", underlined), pick(component, "strikethrough", strikethrough),
                    pick(component, "obfuscated", obfuscated));
        }

        private static boolean pick(Map<?, ?> component, String key, boolean inherited) {
            Object value = component.get(key);
            if (value == null) {
                return inherited;
            }
            Boolean set = flag(value);
            if (set == null) {
                throw new IllegalArgumentException("Not a boolean for " + key + ": " + value);
            }
            return set;
        }
    }

    private static Boolean flag(Object value) {
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Byte number) return number != 0;
        return null;
    }

    private static String text(Object value, String what) {
        if (value instanceof String text) return text;
        throw new IllegalArgumentException("Not a string for " + what + ": " + value);
    }

    private static List<?> list(Object value, String what) {
        if (value instanceof List<?> list) return list;
        throw new IllegalArgumentException("Not a list for " + what + ": " + value);
    }

    private static String namespaced(String id) {
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }

    /** A small SNBT reader: compounds, lists, quoted and bare strings, booleans and numbers. */
    private static final class Snbt {
        private final String input;
        private int pos;

        Snbt(String input) {
            this.input = input;
        }

        boolean atEnd() {
            return pos >= input.length();
        }

        void skipSpaces() {
            while (!atEnd() && Character.isWhitespace(input.charAt(pos))) pos++;
        }

        boolean accept(char c) {
            if (!atEnd() && input.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!accept(c)) throw error("Expected '" + c + "'");
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos + " in: " + input);
        }

        /** An item or component id: lower-case letters, digits and {@code _ - . / :}. */
        String identifier() {
            skipSpaces();
            int start = pos;
            while (!atEnd() && "abcdefghijklmnopqrstuvwxyz0123456789_-./:".indexOf(input.charAt(pos)) >= 0) pos++;
            if (start == pos) throw error("Expected an id");
            return input.substring(start, pos);
        }

        Object value() {
            skipSpaces();
            if (accept('{')) {
                Map<String, Object> compound = new LinkedHashMap<>();
                skipSpaces();
                if (accept('}')) return compound;
                do {
                    skipSpaces();
                    String key = peekQuote() ? quoted() : bare();
                    skipSpaces();
                    expect(':');
                    compound.put(key, value());
                    skipSpaces();
                } while (accept(','));
                expect('}');
                return compound;
            }
            if (accept('[')) {
                List<Object> list = new ArrayList<>();
                skipSpaces();
                if (accept(']')) return list;
                do {
                    list.add(value());
                    skipSpaces();
                } while (accept(','));
                expect(']');
                return list;
            }
            if (peekQuote()) return quoted();
            String word = bare();
            if (word.equals("true")) return Boolean.TRUE;
            if (word.equals("false")) return Boolean.FALSE;
            return number(word);
        }

        private boolean peekQuote() {
            return !atEnd() && (input.charAt(pos) == '"' || input.charAt(pos) == '\'');
        }

        private String quoted() {
            char quote = input.charAt(pos++);
            StringBuilder text = new StringBuilder();
            while (true) {
                if (atEnd()) throw error("Unterminated string");
                char c = input.charAt(pos++);
                if (c == quote) return text.toString();
                if (c == '\\') {
                    if (atEnd()) throw error("Unterminated string");
                    char escaped = input.charAt(pos++);
                    if (escaped != '\\' && escaped != '"' && escaped != '\'') throw error("Unknown escape \\" + escaped);
                    text.append(escaped);
                } else {
                    text.append(c);
                }
            }
        }

        private String bare() {
            int start = pos;
            while (!atEnd() && (Character.isLetterOrDigit(input.charAt(pos)) || "_-.+".indexOf(input.charAt(pos)) >= 0)) pos++;
            if (start == pos) throw error("Expected a value");
            return input.substring(start, pos);
        }

        /** A number with an optional b/s/l/f/d suffix; any other bare word is a string. */
        private static Object number(String word) {
            char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
            String digits = "bslfd".indexOf(suffix) >= 0 ? word.substring(0, word.length() - 1) : word;
            try {
                return switch (suffix) {
                    case 'b' -> Byte.parseByte(digits);
                    case 's' -> Short.parseShort(digits);
                    case 'l' -> Long.parseLong(digits);
                    case 'f' -> Float.parseFloat(digits);
                    case 'd' -> Double.parseDouble(digits);
                    default -> digits.contains(".") ? (Object) Double.parseDouble(digits) : (Object) Integer.parseInt(digits);
                };
            } catch (NumberFormatException notANumber) {
                return word;
            }
        }
    }
}
