/*
 * Checks two YAML rules the settings depend on. Parse errors must name the line where they occur.
 * A full set of edited settings, rendered into the bundled config template, must parse and flatten
 * back to the same map.
 */
package codes.castled.stall.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The YAML rules the settings rest on: errors name their line, and rewritten values read back. */
class YamlTest {

    @Test
    void parseErrorsReportTheirLine() {
        YamlException tab = assertThrows(YamlException.class, () -> Yaml.parse("a: 1\nb:\n\tc: 2\n"));
        assertTrue(tab.getMessage().startsWith("line 3: "), tab.getMessage());
        YamlException quote = assertThrows(YamlException.class, () -> Yaml.parse("a: 1\nb: \"open\nc: 2\n"));
        assertTrue(quote.getMessage().contains("from line 2"), quote.getMessage());
        YamlException scalar = assertThrows(YamlException.class, () -> Yaml.parse("# just text\n\nhello\n"));
        assertTrue(scalar.getMessage().startsWith("line 3: "), scalar.getMessage());
    }

    @Test
    void changedValuesSurviveRenderAndReparse() throws YamlException {
        String template = StallConfig.readBundled("config.yml");
        Map<String, Object> defaults = ConfigFile.defaults(template);
        Map<String, Object> values = new LinkedHashMap<>(defaults);
        // Each value is chosen to stress quoting on render: embedded quotes, a colon, a hash, a
        // backslash and a newline. Then come an empty string, strings that read as a number or a
        // boolean, and list items holding a comma, a dash with brackets and the word null.
        values.put("signs.selling-format", "&a\"Selling\": {item_list} # \\ all\nday");
        values.put("signs.line-1", "");
        values.put("tokens.item", "10");
        values.put("commands.alias", "yes");
        values.put("tokens.glint", false);
        values.put("shops.max-offers", 4);
        values.put("shops.disabled-worlds", List.of("world_nether", "a, b", "- [x]", "null"));
        values.put("shops.custom-blocks", Map.of("mypack", Map.of("crate", 54),
                "mypack:big", Map.of("size", 27, "title", "&6Big: crate")));

        String rendered = ConfigFile.render(template, defaults, values);

        // Passing shops.custom-blocks to flatten keeps that key as a nested map rather than dotted
        // keys, which is what makes it equal the map put in above.
        assertEquals(values, ConfigFile.flatten(Yaml.parse(rendered), Set.of("shops.custom-blocks")));
        // Rendering keeps the template's own comments at their indentation.
        assertTrue(rendered.contains("\n  # Worlds where no shop can be made, e.g. [world_nether].\n"));
    }
}
