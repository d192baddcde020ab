package codes.castled.stall.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.stall.store.StoreLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 32: config.yml and lang.yml created, type-checked, upgraded and left alone as they should. */
class SettingsTest {

    static final String MESSAGES_LINE = "&7/stall messages [purchases|sales] - turn purchase or sale messages off or on";

    @TempDir
    Path dir;

    final List<String> infos = new ArrayList<>();
    final List<String> warnings = new ArrayList<>();
    final StoreLog log = new StoreLog() {
        @Override public void info(String message) { infos.add(message); }
        @Override public void warn(String message, Throwable error) { warnings.add(message); }
    };

    @Test
    void missingFilesAreCreatedFromTheBundledTemplates() throws IOException {
        StallConfig config = StallConfig.load(dir, log);
        StallLang lang = StallLang.load(dir, log);

        assertEquals(StallConfig.readBundled("config.yml"), Files.readString(dir.resolve("config.yml")));
        assertEquals(StallConfig.readBundled("lang.yml"), Files.readString(dir.resolve("lang.yml")));
        assertEquals(List.of("Created config.yml.", "Created lang.yml."), infos);
        assertTrue(warnings.isEmpty(), warnings::toString);
        assertEquals(64, config.maxTokensPerCommand());
        assertEquals(LegacyText.translate(MESSAGES_LINE), lang.lines("commands.help.lines").getLast());
    }

    @Test
    void wrongTypesAndOutOfRangeNumbersFallBackWithAWarning() throws IOException {
        write("config.yml", StallConfig.readBundled("config.yml")
                .replace("notify-owner: false", "notify-owner: \"sometimes\"")
                .replace("max-per-command: 64", "max-per-command: lots")
                .replace("scroll-width: 14", "scroll-width: 50")
                .replace("default-limit: 3", "default-limit: 5"));

        StallConfig config = StallConfig.load(dir, log);

        assertFalse(config.notifyOwnerOnSale());
        assertEquals(64, config.maxTokensPerCommand());
        assertEquals(32, config.signScrollWidth());
        assertEquals(5, config.defaultShopLimit());
        assertEquals(List.of(
                "config.yml: trades.notify-owner should be true or false; using the default, false.",
                "config.yml: tokens.max-per-command should be a number; using the default, 64.",
                "config.yml: signs.scroll-width must be from 4 to 32; using 32."), warnings);
    }

    @Test
    void anOlderLangIsUpgradedOnDiskWithABackup() throws IOException {
        String old = StallConfig.readBundled("lang.yml")
                .replace("config-version: 3", "config-version: 2")
                .replace("      - \"" + MESSAGES_LINE + "\"\n", "")
                .replace("/stall list - your shops", "/stall list - my own shops");
        write("lang.yml", old);

        StallLang lang = StallLang.load(dir, log);

        assertEquals(old, Files.readString(dir.resolve("lang.yml.bak")));
        String upgraded = Files.readString(dir.resolve("lang.yml"));
        assertTrue(upgraded.contains("config-version: 3\n"));
        assertTrue(upgraded.contains("  - \"" + MESSAGES_LINE + "\"\n"), upgraded);
        List<String> help = lang.lines("commands.help.lines");
        assertTrue(help.get(1).contains("my own shops"));
        assertEquals(LegacyText.translate(MESSAGES_LINE), help.getLast());
        assertTrue(infos.getFirst().startsWith("Updated lang.yml from config-version 2 to 3."), infos::toString);
        // Upgraded once: the next start finds nothing to change.
        StallLang.load(dir, log);
        assertEquals(upgraded, Files.readString(dir.resolve("lang.yml")));
        assertEquals(1, infos.size());
    }

    @Test
    void aFileFromANewerVersionIsReadButLeftAlone() throws IOException {
        String newer = StallConfig.readBundled("config.yml")
                .replace("config-version: 1", "config-version: 99")
                .replace("max-offers: 6", "max-offers: 4\n  future-setting: on");
        write("config.yml", newer);

        StallConfig config = StallConfig.load(dir, log);

        assertEquals(4, config.maxOffers());
        assertEquals(newer, Files.readString(dir.resolve("config.yml")));
        assertFalse(Files.exists(dir.resolve("config.yml.bak")));
        assertTrue(warnings.getFirst().contains("written by a newer version"), warnings::toString);
    }

    @Test
    void anUnreadableFileIsLeftForAHandFixAndItsLineReported() throws IOException {
        String broken = "config-version: 1\ntrades:\n  notify-owner: true\n    menu-refresh-ticks: 40\n";
        write("config.yml", broken);

        StallConfig config = StallConfig.load(dir, log);

        assertFalse(config.notifyOwnerOnSale());
        assertEquals(broken, Files.readString(dir.resolve("config.yml")));
        assertTrue(warnings.getFirst().startsWith("config.yml could not be read (line 4: "), warnings::toString);
    }

    private void write(String name, String content) throws IOException {
        Files.writeString(dir.resolve(name), content);
    }
}
