/*
 * Turns the flat key-to-value map from the language file into two parallel lookups, one of
 * newline-joined strings and one of per-line lists, translating legacy colour codes once at load
 * time. Text lookups fill {name} placeholders from alternating name/value arguments, and chat
 * output adds the configured prefix to every line. The remaining helpers map containers, limits
 * and enum values onto fixed keys.
 */
package codes.castled.stall.config;

import codes.castled.stall.offer.OfferStatus;
import codes.castled.stall.shop.ShopContainers;
import codes.castled.stall.shop.ShopLimits;
import codes.castled.stall.store.StoreLog;
import codes.castled.stall.trade.TradeFailure;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All player-facing chat, menu, and sign text, loaded from {@code lang.yml}. */
public final class StallLang {
  public static final String FILE_NAME = "lang.yml";

  /**
   * Static fields initialise top to bottom, so this must stay above DEFAULTS, which parses it
   * during class initialisation and would otherwise see null.
   */
  private static final String TEMPLATE = StallConfig.readBundled(FILE_NAME);

  /** Revisions applied to a user copy written by an older version. */
  private static final List<Migration> MIGRATIONS =
      List.of(
          Migration.appendLine(
              3,
              "commands.help.lines",
              "/stall messages",
              "&7/stall messages [purchases|sales] - turn purchase or sale messages off or on"));

  private static final StallLang DEFAULTS = new StallLang(ConfigFile.defaults(TEMPLATE));

  /**
   * Every key is stored in both maps: a list value is also joined with newlines, and a scalar is
   * split on newlines, so text() and lines() each accept either form.
   */
  private final Map<String, String> strings;
  private final Map<String, List<String>> lists;
  private final String prefix;

  private StallLang(Map<String, Object> values) {
    Map<String, String> strings = new LinkedHashMap<>();
    Map<String, List<String>> lists = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      String key = entry.getKey();
      Object raw = entry.getValue();
      if (raw instanceof List<?> list) {
        List<String> translated = new ArrayList<>(list.size());
        for (Object item : list) {
          // Null list items are dropped rather than becoming literal text.
          if (item != null) {
            translated.add(LegacyText.translate(item.toString()));
          }
        }
        lists.put(key, Collections.unmodifiableList(translated));
        strings.put(key, String.join("\n", translated));
      } else {
        // A null scalar becomes an empty string, which maps to an empty list instead of one blank
        // line.
        String text = raw == null ? "" : LegacyText.translate(raw.toString());
        strings.put(key, text);
        // The -1 limit keeps trailing empty pieces, so "a\n" becomes ["a", ""] and a deliberate
        // blank last line survives.
        lists.put(key, text.isEmpty() ? List.of() : List.of(text.split("\n", -1)));
      }
    }
    this.strings = Collections.unmodifiableMap(strings);
    this.lists = Collections.unmodifiableMap(lists);
    // Read from the local map built above; a missing prefix is the empty string, which makes
    // chat() add nothing.
    this.prefix = strings.getOrDefault("prefix", "");
  }

  /** The built-in language from the bundled template. */
  public static StallLang defaults() {
    return DEFAULTS;
  }

  /** Load {@code <directory>/lang.yml} against the bundled template, applying migrations. */
  public static StallLang load(Path directory, StoreLog log) {
    return new StallLang(
        ConfigFile.load(directory.resolve(FILE_NAME), TEMPLATE, MIGRATIONS, log));
  }

  /** A message with named placeholders applied; unknown keys return the key itself. */
  public String text(String key, String... placeholders) {
    // A missing key falls back to the key string itself, so an absent entry shows up as its key
    // rather than as blank text.
    return replace(strings.getOrDefault(key, key), placeholders);
  }

  /** A chat message with the configured prefix in front of every line. */
  public String chat(String key, String... placeholders) {
    String body = text(key, placeholders);
    // An empty message stays empty instead of becoming a bare prefix, so callers can check
    // isEmpty() to skip sending.
    if (body.isEmpty()) return "";
    // With prefix "[S] " and body "a\nb", the result is "[S] a\n[S] b".
    return prefix.isEmpty() ? body : prefix + body.replace("\n", "\n" + prefix);
  }

  /** A list entry (lore or a help line) with placeholders applied per line. */
  public List<String> lines(String key, String... placeholders) {
    // Unlike text(), a missing key gives an empty list here, not the key.
    List<String> raw = lists.getOrDefault(key, List.of());
    // The stored unmodifiable list is returned as is when there is nothing to replace; otherwise
    // the result is a new ArrayList.
    if (placeholders.length == 0 || raw.isEmpty()) return raw;
    List<String> out = new ArrayList<>(raw.size());
    for (String line : raw) out.add(replace(line, placeholders));
    return out;
  }

  /** The human name of a container registry id. */
  public String container(String id) {
    // Shulker boxes are checked before the switch, and every id not matched below is named as a
    // barrel.
    if (ShopContainers.isShulkerBox(id)) return text("containers.shulker-box");
    return switch (id) {
      case ShopContainers.CHEST -> text("containers.chest");
      case ShopContainers.TRAPPED_CHEST -> text("containers.trapped-chest");
      default -> text("containers.barrel");
    };
  }

  /** The human name of {@code id}, prefixed with {@code containers.large-prefix} when large. */
  public String container(String id, boolean large) {
    return (large ? text("containers.large-prefix") : "") + container(id);
  }

  /** A limit as text, or {@code limits.unlimited} for {@link ShopLimits#UNLIMITED}. */
  public String limit(int limit) {
    // ShopLimits.UNLIMITED is the marker for "no limit"; every other value is printed as a plain
    // number.
    return limit == ShopLimits.UNLIMITED ? text("limits.unlimited") : String.valueOf(limit);
  }

  /** The customer-facing name of an offer's live status. */
  public String status(OfferStatus status) {
    // This switch expression has no default branch, so a new OfferStatus constant stops
    // compilation until it gets a key here; the same holds for TradeFailure below.
    return switch (status) {
      case AVAILABLE -> text("menu.status.available");
      case OUT_OF_STOCK -> text("menu.status.out-of-stock");
      case CANNOT_AFFORD -> text("menu.status.cannot-afford");
      case INVENTORY_FULL -> text("menu.status.inventory-full");
      case SHOP_FULL -> text("menu.status.shop-full");
      case INCOMPLETE -> text("menu.status.incomplete");
      case UNAVAILABLE -> text("menu.status.unavailable");
    };
  }

  /** The chat line for a failed trade. */
  public String tradeFailure(TradeFailure failure) {
    return switch (failure) {
      case OUT_OF_STOCK -> chat("trades.out-of-stock");
      case CANNOT_AFFORD -> chat("trades.cannot-afford");
      case INVENTORY_FULL -> chat("trades.inventory-full");
      case SHOP_FULL -> chat("trades.shop-full");
      case INCOMPLETE -> chat("trades.incomplete");
      case TOO_LARGE -> chat("trades.too-large");
    };
  }

  private static String replace(String template, String... placeholders) {
    // Templates without a '{' skip the replacement loop entirely.
    if (placeholders.length == 0 || template.indexOf('{') < 0) return template;
    String result = template;
    // Arguments are read in name/value pairs, and a trailing unpaired name is ignored. For
    // ("player", "Ann", "price", "5"), {player} and then {price} are replaced. Because pairs run
    // in order, a value that contains a later placeholder is also replaced.
    for (int i = 0; i + 1 < placeholders.length; i += 2) {
      result = result.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
    }
    return result;
  }
}
