/* Stand-in for the Bukkit API (not served by any registry): only the members the plugins call. See standin.BukkitServer. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
