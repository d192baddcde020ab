/*
 * Runs the /stall command and its tab completion on a Paper server, splitting each call into
 * subcommands for tokens, shop listing and inspection, shop removal, token reclaim, preview and
 * message toggles, and admin tools. onCommand hands every call to execute, first moving it onto
 * the acting player's entity scheduler when the current thread does not own that player. execute
 * gates the token, admin and list-other subcommands by permission, checks argument counts and
 * dispatches to one handler per subcommand. Out-of-range or unparsable token amounts surface as
 * NumberFormatException and are turned into a single invalid-amount message. Each handler sends
 * its chat text through succeed or fail and returns a count, 0 on failure, while onCommand itself
 * always returns true.
 */
package codes.castled.stall.paper;

import codes.castled.stall.config.StallLang;
import codes.castled.stall.offer.Offer;
import codes.castled.stall.offer.OfferItem;
import codes.castled.stall.paper.permission.VaultHook;
import codes.castled.stall.shop.PlayerSettings;
import codes.castled.stall.shop.Shop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The Paper command set (tokens, listing, reclaim). */
final class StallCommands implements CommandExecutor, TabCompleter {
	/**
	 * Maximum distance in blocks that targetShop looks along the player's view, so info and remove
	 * only find a shop the player is looking at within five blocks.
	 */
	private static final int REACH = 5;

	private final PaperShops shops;

	StallCommands(PaperShops shops) {
		this.shops = shops;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// A proxied sender is resolved to its callee first, so the thread check applies to the
		// player who actually acts rather than to the console or command block that proxied the
		// call.
		if (executor(sender) instanceof Player player && !FoliaSupport.owns(player)) {
			// The arguments are copied because the handler now runs later, in a task on the
			// player's own scheduler.
			String[] arguments = args.clone();
			shops.scheduler().entity(player, () -> {
				// The player may have logged out before the scheduled task runs; in that case the
				// command is dropped silently.
				if (player.isOnline()) {
					execute(sender, label, arguments);
				}
			});
			// The handler's count is discarded; returning true also stops Bukkit from printing the
			// plugin.yml usage text, since every handler sends its own.
			return true;
		}
		execute(sender, label, args);
		return true;
	}

	private int execute(CommandSender sender, String label, String[] args) {
		if (args.length == 0) {
			return help(sender, label);
		}
		String subcommand = args[0].toLowerCase(Locale.ROOT);
		// Only three cases are gated here: token needs stall.token, admin needs stall.admin, and
		// list needs stall.admin only when a player name follows; a bare list and every other
		// subcommand pass through.
		if ((subcommand.equals("token") && !sender.hasPermission("stall.token"))
				|| (subcommand.equals("admin") && !sender.hasPermission("stall.admin"))
				|| (subcommand.equals("list") && args.length > 1 && !sender.hasPermission("stall.admin"))) {
			return fail(sender, shops.lang().chat("commands.no-permission"));
		}
		try {
			return switch (subcommand) {
				// token takes an optional amount, so "/stall token" gives 1 and "/stall token 16"
				// gives 16; a third argument falls to usage.
				case "token" -> args.length <= 2 ? token(sender, amount(args, 1)) : usage(sender, label);
				case "list" -> switch (args.length) {
					case 1 -> listOwn(sender, shops);
					case 2 -> listFor(sender, shops, args[1]);
					default -> usage(sender, label);
				};
				case "info" -> args.length == 1 ? info(sender, shops) : usage(sender, label);
				case "remove" -> args.length == 1 ? remove(sender, shops) : usage(sender, label);
				case "reclaim" -> args.length == 1 ? reclaim(sender, shops) : usage(sender, label);
				case "preview" -> args.length == 1 ? preview(sender, shops) : usage(sender, label);
				case "messages" -> args.length <= 2 ? messages(sender, label, args) : usage(sender, label);
				case "admin" -> admin(sender, label, args);
				default -> usage(sender, label);
			};
		} catch (NumberFormatException invalid) {
			return fail(sender, shops.lang().chat("commands.invalid-amount",
					"max", String.valueOf(shops.config().maxTokensPerCommand())));
		}
	}

	private int admin(CommandSender sender, String label, String[] args) {
		// reload must be exactly "admin reload", give takes a name and an optional amount, and max
		// checks its own arguments.
		if (args.length == 2 && args[1].equalsIgnoreCase("reload")) {
			shops.reloadConfig();
			return succeed(sender, shops.lang().chat("commands.reload"), 1);
		}
		if (args.length >= 3 && args.length <= 4 && args[1].equalsIgnoreCase("give")) {
			return give(sender, args[2], amount(args, 3));
		}
		if (args.length >= 2 && args[1].equalsIgnoreCase("max")) {
			return max(sender, label, args);
		}
		return usage(sender, label);
	}

	/**
	 * /stall admin max <limit|offers> <set|add|take|reset> <player> [amount].
	 * {@code set} forces an exact value, {@code add}/{@code take} adjust the current one, and
	 * {@code reset} drops the override. Players may be offline; the override is keyed by UUID.
	 */
	private int max(CommandSender sender, String label, String[] args) {
		// Rebuilds the invoked alias for the usage message, falling back to "/stall" when no label
		// is given.
		String cmd = "/" + (label != null && !label.isBlank() ? label.toLowerCase(Locale.ROOT) : "stall");
		if (args.length < 5) {
			return fail(sender, shops.lang().chat("commands.max-usage", "command", cmd));
		}
		String type = args[2].toLowerCase(Locale.ROOT);
		boolean isLimit = type.equals("limit");
		boolean isOffers = type.equals("offers");
		if (!isLimit && !isOffers) {
			return fail(sender, shops.lang().chat("commands.max-usage", "command", cmd));
		}
		String action = args[3].toLowerCase(Locale.ROOT);
		if (!action.equals("set") && !action.equals("add") && !action.equals("take")
				&& !action.equals("reset")) {
			return fail(sender, shops.lang().chat("commands.max-usage", "command", cmd));
		}
		String playerName = args[4];
		Player online = Bukkit.getPlayer(playerName);
		// An online match wins; otherwise the offline lookup by name is used, which returns a
		// profile even for unknown names, hence the check below.
		OfflinePlayer holder = online != null ? online : Bukkit.getOfflinePlayer(playerName);
		// A name is rejected only when the profile has neither a known name nor any prior play on
		// this server.
		if (holder.getName() == null && !holder.hasPlayedBefore()) {
			return fail(sender, shops.lang().chat("commands.player-not-found", "player", playerName));
		}
		String name = holder.getName() != null ? holder.getName() : playerName;
		UUID uuid = holder.getUniqueId();
		if (action.equals("reset")) {
			if (isLimit) {
				shops.playerOverrides().clearLimit(uuid);
			} else {
				shops.playerOverrides().clearOffers(uuid);
			}
			// After the override is cleared, the reported value is whatever playerLimit or
			// maxOffers now works out for the player.
			int current = isLimit ? shops.playerLimit(uuid, online) : shops.maxOffers(uuid, online);
			return succeed(sender, shops.lang().chat("commands.max-reset",
					"player", name, "type", isLimit ? "shop" : "offer", "current", String.valueOf(current)), 1);
		}
		if (args.length < 6) {
			return fail(sender, shops.lang().chat("commands.max-usage", "command", cmd));
		}
		int amount;
		try {
			amount = Integer.parseInt(args[5]);
			// Negative values are refused; there is no upper bound here, unlike token amounts.
			if (amount < 0) {
				return fail(sender, shops.lang().chat("commands.invalid-amount",
						"max", String.valueOf(shops.config().maxTokensPerCommand())));
			}
		} catch (NumberFormatException e) {
			return fail(sender, shops.lang().chat("commands.invalid-amount",
					"max", String.valueOf(shops.config().maxTokensPerCommand())));
		}
		if (isLimit) {
			int current = shops.playerLimit(uuid, online);
			// For the shop limit, add has no cap and take stops at zero: with a current limit of
			// 3, "take 5" gives 0 and "add 5" gives 8.
			int newAmount = switch (action) {
				case "set" -> amount;
				case "add" -> current + amount;
				case "take" -> Math.max(0, current - amount);
				default -> amount;
			};
			// The override is stored under the UUID along with the display name; online players
			// also get a matching permission through VaultHook, and are told of the change unless
			// they issued the command themselves.
			shops.playerOverrides().setLimit(uuid, name, newAmount);
			if (online != null) {
				VaultHook.setLimitPermission(online, newAmount);
				if (online != sender) {
					BukkitItems.send(online, shops.lang().chat("commands.max-updated-player",
							"type", "shop", "current", String.valueOf(newAmount)));
				}
			}
			return succeed(sender, shops.lang().chat("commands.max-updated",
					"player", name, "type", "shop", "action", action,
					"amount", String.valueOf(amount), "current", String.valueOf(newAmount)), 1);
		} else {
			int current = shops.maxOffers(uuid, online);
			int newAmount = switch (action) {
				// Offer counts are always clamped to 1..Shop.MAX_OFFERS: with 2 current offers,
				// "take 5" gives -3, which becomes 1, and "set 0" also becomes 1.
				case "set" -> Math.clamp(amount, 1, Shop.MAX_OFFERS);
				case "add" -> Math.clamp(current + amount, 1, Shop.MAX_OFFERS);
				case "take" -> Math.clamp(current - amount, 1, Shop.MAX_OFFERS);
				default -> Math.clamp(amount, 1, Shop.MAX_OFFERS);
			};
			shops.playerOverrides().setOffers(uuid, name, newAmount);
			if (online != null) {
				VaultHook.setOffersPermission(online, newAmount);
				if (online != sender) {
					BukkitItems.send(online, shops.lang().chat("commands.max-updated-player",
							"type", "offer", "current", String.valueOf(newAmount)));
				}
			}
			return succeed(sender, shops.lang().chat("commands.max-updated",
					"player", name, "type", "offer", "action", action,
					"amount", String.valueOf(amount), "current", String.valueOf(newAmount)), 1);
		}
	}

	/** The optional numeric amount at position {@code index}; must lie within the per-command token limit. */
	private int amount(String[] args, int index) {
		// A missing argument means 1; with a limit of 64, "100" or "0" throw so that execute
		// reports the invalid amount, and non-numeric text throws from parseInt itself.
		int amount = args.length > index ? Integer.parseInt(args[index]) : 1;
		if (amount < 1 || amount > shops.config().maxTokensPerCommand()) {
			throw new NumberFormatException("amount outside the token limit");
		}
		return amount;
	}

	private int usage(CommandSender sender, String label) {
		String cmd = "/" + (label != null && !label.isBlank() ? label.toLowerCase(Locale.ROOT) : "stall");
		String msg = shops.lang().chat("commands.usage", "command", cmd,
				"max", String.valueOf(shops.config().maxTokensPerCommand()));
		// The language text is written with "/stall", so every occurrence is rewritten to the
		// alias actually typed, such as "/shop".
		if (!cmd.equals("/stall")) {
			msg = msg.replace("/stall", cmd);
		}
		return fail(sender, msg);
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		List<String> suggestions = new ArrayList<>();
		// First-argument suggestions include token and admin only for senders holding the
		// permissions that execute would demand.
		if (args.length == 1) {
			suggestions.addAll(List.of("list", "info", "remove", "reclaim", "preview", "messages"));
			if (sender.hasPermission("stall.token")) {
				suggestions.add("token");
			}
			if (sender.hasPermission("stall.admin")) {
				suggestions.add("admin");
			}
		} else if (args.length == 2 && args[0].equalsIgnoreCase("token")
				&& sender.hasPermission("stall.token")) {
			suggestions.addAll(amountSuggestions());
		} else if (args.length == 2 && args[0].equalsIgnoreCase("messages")) {
			suggestions.addAll(List.of("purchases", "sales"));
		} else if (sender.hasPermission("stall.admin")) {
			if (args.length == 2 && args[0].equalsIgnoreCase("list")) {
				// Owner names come from every registered shop, with duplicates removed so a player
				// with several shops is offered once.
				shops.registry().all().stream().map(Shop::ownerName).distinct().forEach(suggestions::add);
			} else if (args[0].equalsIgnoreCase("admin")) {
				if (args.length == 2) {
					suggestions.addAll(List.of("give", "max", "reload"));
				} else if (args.length == 3 && args[1].equalsIgnoreCase("give")) {
					Bukkit.getOnlinePlayers().forEach(player -> suggestions.add(player.getName()));
				} else if (args.length == 4 && args[1].equalsIgnoreCase("give")) {
					suggestions.addAll(amountSuggestions());
				} else if (args.length == 3 && args[1].equalsIgnoreCase("max")) {
					suggestions.addAll(List.of("limit", "offers"));
				} else if (args.length == 4 && args[1].equalsIgnoreCase("max")) {
					suggestions.addAll(List.of("add", "reset", "set", "take"));
				} else if (args.length == 5 && args[1].equalsIgnoreCase("max")) {
					Bukkit.getOnlinePlayers().forEach(player -> suggestions.add(player.getName()));
				} else if (args.length == 6 && args[1].equalsIgnoreCase("max") && !args[3].equalsIgnoreCase("reset")) {
					if (args[2].equalsIgnoreCase("offers")) {
						suggestions.addAll(List.of("1", "2", "3", "4", "5", "6"));
					} else {
						suggestions.addAll(List.of("1", "3", "5", "10", "20", "50", "100"));
					}
				}
			}
		}
		// Suggestions are filtered by a case-insensitive prefix match on the argument being typed,
		// then sorted alphabetically.
		String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
		return suggestions.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
	}

	private List<String> amountSuggestions() {
		int max = shops.config().maxTokensPerCommand();
		// Fixed stack-like amounts, dropped when above the configured limit: with a limit of 20
		// only "1" and "16" remain.
		return List.of(1, 16, 64).stream().filter(amount -> amount <= max).map(String::valueOf).toList();
	}

	private static CommandSender executor(CommandSender source) {
		// For a proxied command the callee is the acting entity; messages still go to the original
		// sender through the handlers.
		return source instanceof ProxiedCommandSender proxy ? proxy.getCallee() : source;
	}

	/**
	 * Returns the number of help lines sent, so a sender without stall.admin and stall.token gets
	 * fewer.
	 */
	private int help(CommandSender source, String label) {
		StallLang lang = shops.lang();
		BukkitItems.send(source, lang.chat("commands.help.header"));
		List<String> lines = lang.lines("commands.help.lines");
		String prefix = "/" + (label != null && !label.isBlank() ? label.toLowerCase(Locale.ROOT) : "stall") + " ";
		int count = 0;
		for (String line : lines) {
			// Token lines are matched on their raw "/stall token" text before the alias is
			// substituted, so this check works for any alias.
			if (line.contains("/stall token") && !source.hasPermission("stall.token")) {
				continue;
			}
			BukkitItems.send(source, formatHelpLine(line, prefix));
			count++;
		}
		if (source.hasPermission("stall.admin")) {
			for (String line : lang.lines("commands.help.admin-lines")) {
				BukkitItems.send(source, formatHelpLine(line, prefix));
				count++;
			}
		}
		return count;
	}

	/** Rebases help examples onto the invoked alias; primary command output stays unchanged. */
	private static String formatHelpLine(String line, String prefix) {
		// Only "/stall " followed by a space is rewritten, which leaves other mentions of the bare
		// word untouched.
		return prefix.equals("/stall ") ? line : line.replace("/stall ", prefix);
	}

	private int token(CommandSender source, int amount) {
		// Tokens go to the acting player while the confirmation goes to the original sender; the
		// result is the amount given.
		if (executor(source) instanceof Player player) {
			shops.giveTokens(player, amount);
			return succeed(source, shops.lang().chat(amount == 1 ? "commands.token.one" : "commands.token.many",
					"amount", String.valueOf(amount)), amount);
		}
		return fail(source, shops.lang().chat("commands.players-only"));
	}

	private static int listOwn(CommandSender source, PaperShops shops) {
		StallLang lang = shops.lang();
		if (executor(source) instanceof Player player) {
			// A player's own shops are matched by UUID, while listFor below matches the stored
			// owner name case-insensitively.
			List<Shop<ItemStack>> owned = ownedBy(shops, shop -> shop.isOwner(player.getUniqueId()));
			String limit = shops.describeLimit(shops.shopLimit(player));
			if (owned.isEmpty()) {
				BukkitItems.send(source, lang.chat("commands.list.none-own", "limit", limit));
				return 0;
			}
			BukkitItems.send(source, lang.chat("commands.list.own-header", "count", String.valueOf(owned.size()), "limit", limit));
			sendShopLines(source, lang, owned);
			return owned.size();
		}
		return fail(source, lang.chat("commands.players-only"));
	}

	private static int listFor(CommandSender source, PaperShops shops, String name) {
		StallLang lang = shops.lang();
		List<Shop<ItemStack>> owned = ownedBy(shops, shop -> shop.ownerName().equalsIgnoreCase(name));
		if (owned.isEmpty()) {
			return fail(source, lang.chat("commands.list.none-other", "player", name));
		}
		// The header uses the owner name as stored on the first shop, so "steve" typed by an admin
		// still shows the stored spelling.
		BukkitItems.send(source, lang.chat("commands.list.other-header", "owner", owned.getFirst().ownerName(),
				"count", String.valueOf(owned.size())));
		sendShopLines(source, lang, owned);
		return owned.size();
	}

	private static int info(CommandSender source, PaperShops shops) {
		StallLang lang = shops.lang();
		if (executor(source) instanceof Player player) {
			Optional<Shop<ItemStack>> target = targetShop(player, shops);
			if (target.isEmpty()) {
				return fail(source, lang.chat("commands.look-at-shop"));
			}
			Shop<ItemStack> shop = target.get();
			BukkitItems.send(source, lang.chat("commands.info.header", "owner", shop.ownerName(),
					"location", shop.location().toString(),
					"container", lang.container(shop.container(), shop.largeStock())));
			// With no offers the loop below sends nothing more and the method returns 0.
			if (shop.offers().isEmpty()) {
				BukkitItems.send(source, lang.text("commands.info.no-offers"));
			}
			List<Offer<ItemStack>> offers = shop.offers();
			for (int i = 0; i < offers.size(); i++) {
				Offer<ItemStack> offer = offers.get(i);
				// Offers are numbered from 1 for display; incomplete offers are still listed but
				// carry a suffix.
				StringBuilder line = new StringBuilder(lang.text("commands.info.offer-prefix", "index", String.valueOf(i + 1)))
						.append(items(lang, offer.costs().items()))
						.append(lang.text("commands.info.offer-arrow"))
						.append(items(lang, offer.rewards().items()));
				if (!offer.isComplete()) {
					line.append(lang.text("commands.info.incomplete-suffix"));
				}
				BukkitItems.send(source, line.toString());
			}
			return offers.size();
		}
		return fail(source, lang.chat("commands.players-only"));
	}

	private static int remove(CommandSender source, PaperShops shops) {
		StallLang lang = shops.lang();
		if (executor(source) instanceof Player player) {
			Optional<Shop<ItemStack>> target = targetShop(player, shops);
			if (target.isEmpty()) {
				return fail(source, lang.chat("commands.look-at-shop"));
			}
			Shop<ItemStack> shop = target.get();
			boolean own = shop.isOwner(player.getUniqueId());
			// The reach and access check comes before ownership, so a shop that is too far reports
			// move-closer even to a non-owner.
			if (!shops.canAccess(player, shop)) {
				return fail(source, lang.chat("commands.move-closer"));
			}
			// Admins may remove other players' shops; owners need no permission at all.
			if (!own && !player.hasPermission("stall.admin")) {
				return fail(source, lang.chat("shops.belongs-to", "owner", shop.ownerName()));
			}
			// A shop whose extra stock still holds items cannot be removed by command.
			if (!shops.extraStockEmpty(shop)) {
				return fail(source, lang.chat("commands.remove.extra-stock-not-empty"));
			}
			PaperShops.TokenReturn token = shops.remove(shop, player, null);
			String message = own ? lang.chat("commands.remove.own", "owner", shop.ownerName())
					: lang.chat("commands.remove.other", "owner", shop.ownerName());
			// An empty message, which the language file may produce for a blank entry, gets no
			// token suffix; dropped and absent tokens add nothing either.
			if (!message.isEmpty()) {
				message += switch (token) {
					case NONE, DROPPED -> "";
					case GIVEN -> own ? lang.text("commands.remove.token-own-inventory")
							: lang.text("commands.remove.token-other-inventory");
					case OWED -> lang.text("commands.remove.token-owed");
				};
			}
			return succeed(source, message, 1);
		}
		return fail(source, lang.chat("commands.players-only"));
	}

	private static int reclaim(CommandSender source, PaperShops shops) {
		StallLang lang = shops.lang();
		if (executor(source) instanceof Player player) {
			int owed = shops.reclaimTokens(player);
			// Zero owed tokens counts as a failure; otherwise the result is the number reclaimed.
			if (owed == 0) {
				return fail(source, lang.chat("commands.reclaim.none"));
			}
			return succeed(source,
					lang.chat(owed == 1 ? "commands.reclaim.one" : "commands.reclaim.many",
							"count", String.valueOf(owed)),
					owed);
		}
		return fail(source, lang.chat("commands.players-only"));
	}

	private static int preview(CommandSender source, PaperShops shops) {
		StallLang lang = shops.lang();
		if (executor(source) instanceof Player player) {
			// The toggle returns the new state, so the same command alternates between enabled and
			// disabled.
			boolean on = shops.toggleBuyerPreview(player.getUniqueId());
			return succeed(source, lang.chat(on ? "commands.preview.enabled" : "commands.preview.disabled"), on ? 1 : 0);
		}
		return fail(source, lang.chat("commands.players-only"));
	}

	/** Turns purchase or sale notices, or both when no kind is given, off or on. */
	private int messages(CommandSender source, String label, String[] args) {
		StallLang lang = shops.lang();
		if (executor(source) instanceof Player player) {
			PlayerSettings settings = shops.playerSettings();
			String kind = args.length == 1 ? "all" : args[1].toLowerCase(Locale.ROOT);
			// A boxed Boolean lets an unknown kind be signalled by null and sent to usage, instead
			// of toggling anything.
			Boolean on = switch (kind) {
				case "all" -> settings.toggleAll(player.getUniqueId());
				case "purchases" -> settings.toggle(player.getUniqueId(), PlayerSettings.Message.PURCHASES);
				case "sales" -> settings.toggle(player.getUniqueId(), PlayerSettings.Message.SALES);
				default -> null;
			};
			if (on == null) {
				return usage(source, label);
			}
			// The language key is built from the kind, such as commands.messages.sales.disabled,
			// so each of all, purchases and sales needs both keys.
			return succeed(source, lang.chat("commands.messages." + kind + (on ? ".enabled" : ".disabled")), on ? 1 : 0);
		}
		return fail(source, lang.chat("commands.players-only"));
	}

	/** Credits tokens to an online player by name. */
	private int give(CommandSender source, String name, int amount) {
		StallLang lang = shops.lang();
		// Only an exact, online name is accepted; offline players cannot receive tokens this way.
		Player target = Bukkit.getPlayerExact(name);
		if (target == null) {
			return fail(source, lang.chat("commands.player-offline", "player", name));
		}
		// Tokens are given on the target's own scheduler, so the confirmation to the sender
		// arrives only when that task runs, and nothing is sent if the target left meanwhile.
		shops.scheduler().entity(target, () -> {
			if (!target.isOnline()) {
				return;
			}
			// The language is fetched inside the task so the task uses whatever language is in
			// effect when it runs.
			StallLang currentLang = shops.lang();
			shops.giveTokens(target, amount);
			String tokens = currentLang.text(amount == 1 ? "commands.give.token-one" : "commands.give.token-many",
					"amount", String.valueOf(amount));
			BukkitItems.send(target, currentLang.chat("commands.give.received", "tokens", tokens, "amount", String.valueOf(amount)));
			succeed(source, currentLang.chat("commands.give.sent", "player", target.getName(),
					"tokens", tokens, "amount", String.valueOf(amount)), amount);
		});
		// The amount is returned at once, before the deferred task has actually given the tokens.
		return amount;
	}

	private static List<Shop<ItemStack>> ownedBy(PaperShops shops, Predicate<Shop<ItemStack>> filter) {
		// Shops are sorted by world, then x, then z; height is ignored, so two shops stacked in
		// one column keep no fixed order between them.
		return shops.registry().all().stream()
				.filter(filter)
				.sorted(Comparator.comparing((Shop<ItemStack> shop) -> shop.location().world())
						.thenComparingInt(shop -> shop.location().x())
						.thenComparingInt(shop -> shop.location().z()))
				.toList();
	}

	private static void sendShopLines(CommandSender sender, StallLang lang, List<Shop<ItemStack>> shops) {
		for (Shop<ItemStack> shop : shops) {
			// Only complete offers are counted, and exactly one picks the singular entry text.
			int complete = shop.completeOffers().size();
			BukkitItems.send(sender, lang.text(complete == 1 ? "commands.list.entry-one" : "commands.list.entry-many",
					"location", shop.location().toString(), "offers", String.valueOf(complete)));
		}
	}

	private static String items(StallLang lang, List<OfferItem<ItemStack>> items) {
		// A side with no items shows a placeholder rather than an empty string.
		if (items.isEmpty()) {
			return lang.text("commands.info.nothing-yet");
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				text.append(lang.text("commands.info.item-separator"));
			}
			// Each item is written as its amount followed by its display name, with the configured
			// separator between items.
			text.append(lang.text("commands.info.item-amount", "amount", String.valueOf(items.get(i).amount())))
					.append(BukkitItems.name(items.get(i).item()));
		}
		return text.toString();
	}

	/**
	 * The result lets a handler report a count such as tokens given or shops listed.
	 */
	private static int succeed(CommandSender source, String message, int result) {
		BukkitItems.send(source, message);
		return result;
	}

	private static int fail(CommandSender source, String message) {
		BukkitItems.send(source, message);
		return 0;
	}

	private static Optional<Shop<ItemStack>> targetShop(Player player, PaperShops shops) {
		// The ray stops at the first solid block within REACH; no block, or a block that is not a
		// shop, yields an empty result.
		Block block = player.getTargetBlockExact(REACH);
		return block == null ? Optional.empty() : shops.shopAt(block);
	}
}
