// A stand-in for the Vault plugin: loaded from net/milkbowl/vault/plugin.yml, it registers its
// permission service when enabled.
package net.milkbowl.vault;

import net.milkbowl.vault.permission.Permission;
import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class Vault extends JavaPlugin {

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Permission.class, new Permission(), this, ServicePriority.Normal);
    }
}
