/*
 * Tracks which online players are staff by keeping a per-player list in the plugin's staff map,
 * filled on join and cleared on quit. The "mysql" config flag picks the source. With it, a fresh
 * Connection loads the player's row and the listener sets its active column. Without it, the name
 * is matched against keys under "data" and the role comes from Files. Each stored list holds rank,
 * last-seen text and "true", in that order.
 */
package cz.velvilia.lipetl.stafflist.listener;

import cz.velvilia.lipetl.stafflist.StaffListPlus;
import cz.velvilia.lipetl.stafflist.storage.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

public class EventsListener implements Listener {

    private final StaffListPlus plugin;

    public EventsListener(StaffListPlus plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Vanished players are never added on join, although quit still removes them.
        if (!isVanished(event.getPlayer())) {
            if (plugin.getConfig().getBoolean("mysql")) {
                Connection mysql = new Connection(plugin);
                mysql.getUserByNickname(event.getPlayer().getName());
                if (mysql.isOnStaffList()) {
                    // Writes "1" only when the row reads inactive, which avoids an update for a
                    // player already marked online.
                    if (!mysql.isActive()) {
                        mysql.setActiveByNickname(event.getPlayer().getName(), "1");
                    }
                    List<String> data = new ArrayList<>();
                    data.add(mysql.getRank());
                    data.add(String.valueOf(mysql.getLastSeen()));
                    data.add("true");
                    plugin.getStaffUsers().put(event.getPlayer(), data);
                }
            } else {
                Set<String> data = plugin.getData().getConfigurationSection("data").getKeys(false);
                // Keys are compared with exact, case-sensitive equals, so a "Steve" entry does not
                // match a player named "steve".
                for (String path : data) {
                    if (event.getPlayer().getName().equals(path)) {
                        List<String> list = new ArrayList<>();
                        list.add(plugin.getFiles().getMember(event.getPlayer().getName()));
                        // File mode records no last-seen time, so the second slot holds the
                        // literal text "0L".
                        list.add("0L");
                        list.add("true");
                        plugin.getStaffUsers().put(event.getPlayer(), list);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        if (plugin.getConfig().getBoolean("mysql")) {
            Connection mysql = new Connection(plugin);
            mysql.getUserByNickname(event.getPlayer().getName());

            if (mysql.isOnStaffList()) {
                mysql.setActiveByNickname(event.getPlayer().getName(), "0");
                plugin.getStaffUsers().remove(event.getPlayer());
            }
        } else {
            Set<String> data = plugin.getData().getConfigurationSection("data").getKeys(false);
            for (String path : data) {
                if (event.getPlayer().getName().equals(path)) {
                    plugin.getStaffUsers().remove(event.getPlayer());
                }
            }
        }
    }

    private boolean isVanished(Player player) {
        // A single true value among the "vanished" metadata entries is enough; a player with no
        // such metadata counts as not vanished.
        for (MetadataValue meta : player.getMetadata("vanished")) {
            if (meta.asBoolean()) return true;
        }
        return false;
    }
}
