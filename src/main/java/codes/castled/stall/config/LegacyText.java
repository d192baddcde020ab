/*
 * Converts Minecraft's legacy formatting into item-name SNBT. translate first rewrites ampersand
 * codes into section-sign codes. parse then walks those codes with a current style and cuts the
 * text into Span runs wherever a recognized code appears. itemSnbt serializes the runs as text
 * components, and strip and colorCodes reuse the same parsing and palette. COLOR_NAMES is indexed
 * by a color code's hex digit, so its order ties '0' to black through 'f' to white.
 */
package codes.castled.stall.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Parses Minecraft's section-sign formatting codes into styled runs, and renders
 * those runs as item-name SNBT.
 */
public final class LegacyText {

    public static final char SECTION = '\u00A7';

    /**
     * Every code translate converts: the sixteen hex color digits, the k–o style codes, r for
     * reset, and x as the hex-color prefix.
     */
    private static final String CODES = "0123456789abcdefklmnorx";
    /**
     * Position i is the color for hex digit i, so code 'c' (12) maps to red; both code() and parse
     * depend on this order.
     */
    private static final String[] COLOR_NAMES = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };

    private LegacyText() {
    }

    /** A maximal run of text sharing one style. A null color means no color is set. */
    public record Span(String text, String color, boolean bold, boolean italic,
                       boolean underlined, boolean strikethrough, boolean obfuscated) {

        /**
         * Compares everything except the text; add uses it to join neighbouring runs.
         */
        boolean sameStyle(Span other) {
            return Objects.equals(color, other.color) && bold == other.bold && italic == other.italic
                    && underlined == other.underlined && strikethrough == other.strikethrough
                    && obfuscated == other.obfuscated;
        }

        Span withText(String text) {
            return new Span(text, color, bold, italic, underlined, strikethrough, obfuscated);
        }
    }

    /**
     * Rewrites {@code &} formatting codes (and the {@code &#RRGGBB} hex form) into
     * the section-sign codes {@link #parse} reads. Malformed hex and unknown codes
     * are left untouched.
     */
    public static String translate(String text) {
        // Without an ampersand the input is returned unchanged, with no copy made.
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing ampersand has no code after it and is copied as plain text.
            if (c == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                // The hex form needs eight characters starting at i; for example &#FF8800 becomes
                // §x§f§f§8§8§0§0, an x prefix followed by each digit behind its own section sign.
                if (code == '#' && i + 8 <= text.length() && isHex(text, i + 2, 6)) {
                    out.append(SECTION).append('x');
                    for (int digit = i + 2; digit < i + 8; digit++) {
                        out.append(SECTION).append(Character.toLowerCase(text.charAt(digit)));
                    }
                    // Seven here plus the loop's own increment step over all eight characters of
                    // the hex form.
                    i += 7;
                    continue;
                }
                // For a code outside CODES the ampersand is copied alone, and the next character
                // is handled normally on the next pass.
                if (CODES.indexOf(code) >= 0) {
                    out.append(SECTION).append(code);
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static boolean isHex(String text, int from, int count) {
        for (int i = from; i < from + count; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits text into styled runs. A color code resets the style; a trailing or
     * otherwise unknown section sign is not a code and survives verbatim.
     */
    public static List<Span> parse(String text) {
        List<Span> spans = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        // The running style; its text stays empty, and only its format fields matter until a run
        // is flushed with withText.
        Span style = new Span("", null, false, false, false, false, false);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A section sign in the last position has no code letter after it and stays as text.
            if (c != SECTION || i + 1 >= text.length()) {
                run.append(c);
                continue;
            }
            char code = Character.toLowerCase(text.charAt(i + 1));
            Span next = null;
            int skip = 1;
            // The hex form is §x followed by six section-sign and digit pairs, fourteen characters
            // from i, with the digits at every second position from i+3; §x§f§f§8§8§0§0 yields
            // color #FF8800.
            if (code == 'x' && i + 14 <= text.length() && isHexSequence(text, i + 2)) {
                StringBuilder hex = new StringBuilder("#");
                for (int digit = i + 3; digit < i + 14; digit += 2) {
                    hex.append(Character.toUpperCase(text.charAt(digit)));
                }
                next = new Span("", hex.toString(), false, false, false, false, false);
                skip = 13;
            } else if (Character.digit(code, 16) >= 0) {
                // The digit's value indexes the palette, so 'a' (10) gives green, with every style
                // flag cleared.
                next = new Span("", COLOR_NAMES[Character.digit(code, 16)], false, false, false, false, false);
            } else {
                // Each style code copies the current style and sets one flag, so §l§o stacks bold
                // and italic; §r clears everything, including color.
                next = switch (code) {
                    case 'k' -> new Span("", style.color, style.bold, style.italic, style.underlined, style.strikethrough, true);
                    case 'l' -> new Span("", style.color, true, style.italic, style.underlined, style.strikethrough, style.obfuscated);
                    case 'm' -> new Span("", style.color, style.bold, style.italic, style.underlined, true, style.obfuscated);
                    case 'n' -> new Span("", style.color, style.bold, style.italic, true, style.strikethrough, style.obfuscated);
                    case 'o' -> new Span("", style.color, style.bold, true, style.underlined, style.strikethrough, style.obfuscated);
                    case 'r' -> new Span("", null, false, false, false, false, false);
                    default -> null;
                };
            }
            // For an unknown code only the section sign is kept, and the following character is
            // read as ordinary text on the next pass.
            if (next == null) {
                run.append(c);
                continue;
            }
            // Flushes the text gathered under the old style before the new one applies; add drops
            // empty runs, so consecutive codes leave no empty spans.
            add(spans, style.withText(run.toString()));
            run.setLength(0);
            style = next;
            // skip is 1 for a single code letter and 13 for the hex form; the loop increment then
            // passes the last consumed character.
            i += skip;
        }
        add(spans, style.withText(run.toString()));
        return spans;
    }

    private static boolean isHexSequence(String text, int from) {
        // Checks six pairs covering from to from+11; the caller's length check of i+14 keeps every
        // index in range.
        for (int i = from; i < from + 12; i += 2) {
            if (text.charAt(i) != SECTION || Character.digit(text.charAt(i + 1), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal styles merge into the previous run, so §cA§cB comes out as a single red span "AB".
     */
    private static void add(List<Span> spans, Span span) {
        if (span.text.isEmpty()) {
            return;
        }
        if (!spans.isEmpty() && spans.getLast().sameStyle(span)) {
            spans.set(spans.size() - 1, span.withText(spans.getLast().text + span.text));
        } else {
            spans.add(span);
        }
    }

    /** The text with every format code removed. */
    public static String strip(String text) {
        StringBuilder plain = new StringBuilder();
        for (Span span : parse(text)) {
            plain.append(span.text);
        }
        return plain.toString();
    }

    /** The section-sign code for a named color, or zero when it is not one. */
    public static char code(String colorName) {
        // Matching ignores case, and forDigit returns a lowercase digit, so "RED" gives 'c'.
        String name = colorName.toLowerCase(Locale.ROOT);
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(name)) {
                return Character.forDigit(i, 16);
            }
        }
        // This is the char value zero, not the digit '0' that black maps to, so a miss can be told
        // apart from black.
        return 0;
    }

    /**
     * The section-sign code prefix for a named palette color or a {@code #RRGGBB}
     * value. Empty for anything it does not recognize.
     */
    public static String colorCodes(String color) {
        if (color == null) {
            return "";
        }
        // Only the exact seven-character #RRGGBB form is accepted; its digits are lowercased, as
        // translate does.
        if (color.startsWith("#") && color.length() == 7 && isHex(color, 1, 6)) {
            StringBuilder out = new StringBuilder().append(SECTION).append('x');
            for (int i = 1; i < 7; i++) {
                out.append(SECTION).append(Character.toLowerCase(color.charAt(i)));
            }
            return out.toString();
        }
        char code = code(color);
        return code == 0 ? "" : String.valueOf(SECTION) + code;
    }

    /**
     * The text rendered as an item name, SNBT style. A single run becomes one
     * component; otherwise the runs are children of an empty root. Italic is off
     * unless a run asks for it.
     */
    public static String itemSnbt(String text) {
        List<Span> spans = parse(text);
        // A single run becomes the root itself and carries italic:false; with several runs the
        // root carries it and children leave italic out unless they set it.
        if (spans.size() == 1) {
            return snbt(spans.getFirst(), true);
        }
        StringBuilder root = new StringBuilder("{text:\"\",italic:false");
        // Empty input parses to no runs and yields only {text:"",italic:false}.
        if (!spans.isEmpty()) {
            root.append(",extra:[");
            for (int i = 0; i < spans.size(); i++) {
                root.append(i == 0 ? "" : ",").append(snbt(spans.get(i), false));
            }
            root.append(']');
        }
        return root.append('}').toString();
    }

    private static String snbt(Span span, boolean root) {
        StringBuilder component = new StringBuilder("{text:").append(snbtString(span.text));
        if (span.color != null) {
            component.append(",color:").append(snbtString(span.color));
        }
        if (span.bold) {
            component.append(",bold:true");
        }
        if (span.italic) {
            component.append(",italic:true");
        } else if (root) {
            component.append(",italic:false");
        }
        if (span.underlined) {
            component.append(",underlined:true");
        }
        if (span.strikethrough) {
            component.append(",strikethrough:true");
        }
        if (span.obfuscated) {
            component.append(",obfuscated:true");
        }
        return component.append('}').toString();
    }

    /** A double-quoted SNBT string; quote and backslash are escaped, control characters dropped. */
    private static String snbtString(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c >= 0x20) {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
