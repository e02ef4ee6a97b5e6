/*
 * Handles /stafflist-reload by reloading data.yml and then config.yml from disk into the plugin,
 * then replying with the reloaded message. It returns true for every sender.
 */
package cz.velvilia.lipetl.stafflist.commands;

import cz.velvilia.lipetl.stafflist.StaffListPlus;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class StaffListReloadCommand implements CommandExecutor {
    private final StaffListPlus plugin;

    public StaffListReloadCommand(StaffListPlus plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The prefix is read before the reload, so the reply pairs the old prefix with the freshly
        // loaded message text.
        String prefix = plugin.getConfig().getString("prefix");
        plugin.createDataFile();
        plugin.createCustomConfig();
        sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.reloaded", "&7Plugin was reloaded!")));
        return true;
    }

    private String colored(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
