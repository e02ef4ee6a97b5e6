/* Stand-in for the Bukkit API (not served by any registry): only the members the plugins call. See standin.BukkitServer. */
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}
