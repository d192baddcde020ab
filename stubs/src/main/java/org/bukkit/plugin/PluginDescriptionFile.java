// A stand-in for the Paper server: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** name, main, version, commands and permissions (default, children) read with SnakeYAML. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream yaml) {
        Map<?, ?> map = new Yaml().load(yaml);
        name = required(map, "name");
        main = required(map, "main");
        // A missing version becomes the string "null" in this stub, unlike Bukkit, which rejects a
        // plugin.yml that has no version.
        version = String.valueOf(map.get("version"));
        if (map.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, properties) -> commands.put(String.valueOf(command),
                    properties instanceof Map<?, ?> entries ? entries : Map.of()));
        }
        PermissionDefault fallback = PermissionDefault.getByName(String.valueOf(map.containsKey("default-permission")
                ? map.get("default-permission") : "op"));
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, value) -> {
                Map<?, ?> properties = value instanceof Map<?, ?> entries ? entries : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (properties.get("children") instanceof Map<?, ?> listed) {
                    listed.forEach((child, granted) -> children.put(String.valueOf(child), !Boolean.FALSE.equals(granted)));
                } else if (properties.get("children") instanceof List<?> listed) {
                    listed.forEach(child -> children.put(String.valueOf(child), true));
                }
                permissions.add(new Permission(String.valueOf(node), properties.containsKey("default")
                        ? PermissionDefault.getByName(String.valueOf(properties.get("default"))) : fallback, children));
            });
        }
    }

    private static String required(Map<?, ?> map, String key) {
        if (map == null || map.get(key) == null) {
            // This stub throws an unchecked IllegalArgumentException, unlike Bukkit, which throws
            // its checked InvalidDescriptionException for a missing name or main.
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return String.valueOf(map.get(key));
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** Each command's name with its entries. */
    public Map<String, Map<?, ?>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
