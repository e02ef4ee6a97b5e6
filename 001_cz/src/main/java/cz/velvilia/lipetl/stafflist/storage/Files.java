/*
 * Stores staff roles in the plugin's data configuration under "data.<nick>.Role" and calls
 * plugin.saveConfig after each change. The listener's file mode matches players against these same
 * keys.
 */
package cz.velvilia.lipetl.stafflist.storage;

import cz.velvilia.lipetl.stafflist.StaffListPlus;

import org.bukkit.configuration.file.FileConfiguration;

public class Files {

    private final StaffListPlus plugin;

    public Files(StaffListPlus plugin) {
        this.plugin = plugin;
    }

    public void addPlayerToFiles(String nick, String role) {
        FileConfiguration config = plugin.getData();
        config.createSection("data." + nick);
        config.set("data." + nick + ".Role", role);
        plugin.saveConfig();
    }

    public void removePlayerFromFiles(String nick) {
        FileConfiguration config = plugin.getData();
        // Setting null drops the whole "data.<nick>" section, not only Role.
        config.set("data." + nick, null);
        plugin.saveConfig();
    }

    public void updateRole(String nick, String role) {
        plugin.getData().set("data." + nick + ".Role", role);
        plugin.saveConfig();
    }

    public String getMember(String nick) {
        // Returns null when the nick has no entry.
        return plugin.getData().getString("data." + nick + ".Role");
    }
}
