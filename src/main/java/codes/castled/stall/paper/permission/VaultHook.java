/*
 * Rewrites a player's stall.limit.* or stall.offers.* permission node through the Vault Permission
 * service. The service is reached by reflection, so the plugin runs without Vault. The static
 * initializer resolves the provider and its playerAdd and playerRemove methods once, when the
 * class initializes; a provider registered after that point is not picked up. Each setter removes
 * every node under its prefix that currently resolves to true, then grants one new node.
 */
package codes.castled.stall.paper.permission;

import codes.castled.stall.shop.ShopLimits;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class VaultHook {
    /**
     * Stays null unless Vault was loaded and a Permission provider was registered when this class
     * initialized.
     */
    private static Object vaultPermission = null;
    private static Method playerAdd = null;
    private static Method playerRemove = null;

    static {
        try {
            if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
                Class<?> permClass = Class.forName("net.milkbowl.vault.permission.Permission");
                RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(permClass);
                if (rsp != null) {
                    vaultPermission = rsp.getProvider();
                    playerAdd = permClass.getMethod("playerAdd", String.class, OfflinePlayer.class, String.class);
                    playerRemove = permClass.getMethod("playerRemove", String.class, OfflinePlayer.class, String.class);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private VaultHook() {
    }

    public static boolean isAvailable() {
        return vaultPermission != null && playerAdd != null && playerRemove != null;
    }

    public static void setLimitPermission(Player player, int limit) {
        if (!isAvailable() || player == null) {
            return;
        }
        try {
            List<String> toRemove = new ArrayList<>();
            for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
                String node = info.getPermission();
                // Only nodes whose value is true are collected, so negated nodes under the prefix
                // are left in place.
                if (node.startsWith("stall.limit.") && info.getValue()) {
                    toRemove.add(node);
                }
            }
            for (String node : toRemove) {
                playerRemove.invoke(vaultPermission, null, player, node);
            }

            // ShopLimits.UNLIMITED maps to stall.limit.unlimited. Any other value is used as is, for
            // example 5 gives stall.limit.5.
            String grant = limit == ShopLimits.UNLIMITED ? "stall.limit.unlimited" : "stall.limit." + limit;
            // If any earlier invoke throws, the catch leaves the player with whatever removals
            // already happened and no new grant.
            playerAdd.invoke(vaultPermission, null, player, grant);
        } catch (Throwable ignored) {
        }
    }

    public static void setOffersPermission(Player player, int offers) {
        if (!isAvailable() || player == null) {
            return;
        }
        try {
            List<String> toRemove = new ArrayList<>();
            for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
                String node = info.getPermission();
                if (node.startsWith("stall.offers.") && info.getValue()) {
                    toRemove.add(node);
                }
            }
            for (String node : toRemove) {
                playerRemove.invoke(vaultPermission, null, player, node);
            }
            // The count is appended as is, so 3 gives stall.offers.3. As with limits, a failure
            // part-way through leaves earlier removals in effect and no new grant.
            playerAdd.invoke(vaultPermission, null, player, "stall.offers." + offers);
        } catch (Throwable ignored) {
        }
    }
}
