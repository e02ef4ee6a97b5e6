/* Stand-in for the Bukkit API (not served by any registry): only the members the plugins call. See standin.BukkitServer. */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
