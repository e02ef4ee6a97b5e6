/*
 * Handles /stafflist for players only; other senders get true and no reply. With no arguments it
 * sends the configured list.message lines, filling %active% with the online staff count and
 * %members% with one line per entry in the plugin's staffUsers map. The add, remove, update and
 * list subcommands each check their own permission or stafflistplus.*. They then work through
 * either the MySQL-backed Connection or the YAML-backed Files helper, chosen on each call by the
 * mysql config flag. With two arguments, add and update take the group from the player's LuckPerms
 * primary group, if LuckPerms was found at enable.
 */
package cz.velvilia.lipetl.stafflist.commands;

import cz.velvilia.lipetl.stafflist.StaffListPlus;
import cz.velvilia.lipetl.stafflist.storage.Connection;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StaffListCommand implements CommandExecutor {
    private final StaffListPlus plugin;
    /**
     * Scratch buffer for one call: it is reset in the no-argument branch and then filled by
     * processData, so the reset must come first.
     */
    private StringBuilder sb;
    /**
     * Temporaries for the file-backed list branch, overwritten for each data entry.
     */
    private String nick;
    private String rank;


    public StaffListCommand(StaffListPlus plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            // Built on every call, even for subcommands that end up using the file backend.
            Connection mysql = new Connection(plugin);
            String prefix = plugin.getConfig().getString("prefix");
            if (args.length == 0) {
                try {
                    Player player = (Player) sender;
                    HashMap<Player, List<String>> data = plugin.getStaffUsers();
                    sb = new StringBuilder();
                    // Fills sb before the template loop reads it for %members%.
                    processData(data);
                    for (String line : plugin.getConfig().getStringList("list.message")) {
                        // A line holding both placeholders is sent twice, once with each one
                        // replaced and the other left raw. Lines with neither are sent unchanged.
                        if (line.contains("%active%")) {
                            // Example: three entries in the map turn "Online: %active%" into
                            // "Online: 3".
                            String finalLine = line.replace("%active%", data.size() + "");
                            player.sendMessage(colored(finalLine));
                        }
                        if (line.contains("%members%")) {
                            String finalLine = line.replace("%members%", sb.toString());
                            player.sendMessage(colored(finalLine));
                        }
                        if (!line.contains("%members%") && !line.contains("%active%")) {
                            player.sendMessage(colored(line));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Subcommands match case-insensitively, and unknown words fall through to the help
            // text.
            switch (args[0].toLowerCase()) {
                case "add":
                    if (sender.hasPermission("stafflistplus.addmember") || sender.hasPermission("stafflistplus.*")) {
                        // With three arguments, name and group come straight from the command, and
                        // the last two arguments are fixed at 0 and false.
                        if (args.length == 3) {
                            if (plugin.getConfig().getBoolean("mysql")) {
                                mysql.addStaffUser(args[1], args[2], 0, false);
                            } else {
                                plugin.getFiles().addPlayerToFiles(args[1], args[2]);
                            }
                            // colored runs before the %name% and %group% replacements, so '&'
                            // codes typed inside a name or group are sent uncolored.
                            sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.added")).replace("%name%", args[1]).replace("%group%", args[2]));
                        } else if (args.length == 2) {
                            // Without LuckPerms, a two-argument add sends nothing and still
                            // returns true.
                            if (plugin.isSupportedLuckPerms()) {
                                LuckPerms api = LuckPermsProvider.get();
                                try {
                                    // Trial lookup: if the user or group cannot be resolved, the
                                    // call throws and the not-found message is sent instead.
                                    api.getUserManager().getUser(args[1]).getPrimaryGroup();
                                } catch (Exception e) {
                                    // messages.not-found has a default, so a missing key still
                                    // produces text.
                                    sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.not-found", "&c%name% was not found!")).replace("%name%", args[1]));
                                    return true;
                                }
                                if (plugin.getConfig().getBoolean("mysql")) {
                                    // The primary group is fetched again from LuckPerms at each
                                    // use rather than stored in a variable.
                                    mysql.addStaffUser(args[1], api.getUserManager().getUser(args[1]).getPrimaryGroup(), 0, false);
                                } else {
                                    plugin.getFiles().addPlayerToFiles(args[1], api.getUserManager().getUser(args[1]).getPrimaryGroup());
                                }
                                sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.added")).replace("%name%", args[1]).replace("%group%", api.getUserManager().getUser(args[1]).getPrimaryGroup()));
                            }
                        } else {
                            // Any other argument count shows the help lines.
                            for (String line : plugin.getConfig().getStringList("help")) {
                                sender.sendMessage(colored(line));
                            }
                        }
                    } else {
                        sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.no-perm")));
                    }
                    return true;
                case "remove":
                    if (sender.hasPermission("stafflistplus.removemember") || sender.hasPermission("stafflistplus.*")) {
                        if (args.length == 2) {
                            if (plugin.getConfig().getBoolean("mysql")) {
                                // The lookup result is read back through isValid on the same
                                // Connection instance, so these two calls must stay paired and in
                                // this order.
                                mysql.getUserByNickname(args[1]);
                                if (mysql.isValid()) {
                                    mysql.removeStaffUser(args[1]);
                                } else {
                                    sender.sendMessage(colored(prefix + "&cCannot find user with nickname &7" + args[1] + "&c!"));
                                    return true;
                                }
                            } else {
                                // The file backend removes without an existence check here, so the
                                // removed message is sent either way.
                                plugin.getFiles().removePlayerFromFiles(args[1]);
                            }
                            sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.removed")).replace("%name%", args[1]));
                        } else {
                            for (String line : plugin.getConfig().getStringList("help")) {
                                sender.sendMessage(colored(line));
                            }
                        }
                    } else {
                        sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.no-perm")));
                        return true;
                    }
                    return true;
                case "update":
                    if (sender.hasPermission("stafflistplus.updatemember") || sender.hasPermission("stafflistplus.*")) {
                        // Same shape as add: three arguments give the new group directly, and two
                        // take it from LuckPerms.
                        if (args.length == 3) {
                            if (plugin.getConfig().getBoolean("mysql")) {
                                mysql.getUserByNickname(args[1]);
                                if (mysql.isValid()) {
                                    mysql.updateUserbyNickname(args[1], args[2]);
                                } else {
                                    sender.sendMessage(colored(prefix + "&cCannot find user with nickname &7" + args[1] + "&c!"));
                                    return true;
                                }
                            } else {
                                plugin.getFiles().updateRole(args[1], args[2]);
                            }
                            sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.updated")).replace("%name%", args[1]).replace("%group%", args[2]));
                        } else if (args.length == 2) {
                            if (plugin.isSupportedLuckPerms()) {
                                LuckPerms api = LuckPermsProvider.get();
                                try {
                                    api.getUserManager().getUser(args[1]).getPrimaryGroup();
                                } catch (Exception e) {
                                    sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.not-found", "&c%name% was not found!")).replace("%name%", args[1]));
                                    return true;
                                }
                                // Both the LuckPerms user and the database row must resolve before
                                // the update runs.
                                if (plugin.getConfig().getBoolean("mysql")) {
                                    mysql.getUserByNickname(args[1]);
                                    if (mysql.isValid()) {
                                        mysql.updateUserbyNickname(args[1], api.getUserManager().getUser(args[1]).getPrimaryGroup());
                                    } else {
                                        sender.sendMessage(colored(prefix + "&cCannot find user with nickname &7" + args[1] + "&c!"));
                                        return true;
                                    }
                                } else {
                                    plugin.getFiles().updateRole(args[1], api.getUserManager().getUser(args[1]).getPrimaryGroup());
                                }
                                sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.updated")).replace("%name%", args[1]).replace("%group%", api.getUserManager().getUser(args[1]).getPrimaryGroup()));
                            }
                        } else {
                            for (String line : plugin.getConfig().getStringList("help")) {
                                sender.sendMessage(colored(line));
                            }
                        }
                    } else {
                        sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.no-perm")));
                        return true;
                    }
                    return true;
                case "list":
                    if (sender.hasPermission("stafflistplus.listmembers") || sender.hasPermission("stafflistplus.*")) {
                        if (plugin.getConfig().getBoolean("mysql")) {
                            // The MySQL backend returns the whole formatted list as one string.
                            sender.sendMessage(colored(mysql.getAllStaffUsers()));
                        } else {
                            StringBuilder sbs = new StringBuilder();
                            // Header first, then one members-list.line per entry, each followed by
                            // a newline.
                            sbs.append(plugin.getConfig().getString("members-list.header")).append("\n");
                            // The keys directly under data (getKeys(false)) are the nicknames, and
                            // each key's Role child supplies %group%.
                            for (String path : plugin.getData().getConfigurationSection("data").getKeys(false)) {
                                nick = path;
                                rank = plugin.getData().getString("data." + path + ".Role");
                                // Example: data.Steve.Role set to Admin, with the line template
                                // "&7%name% - %group%", gives "&7Steve - Admin". A null template
                                // or Role throws inside replace, and that entry is skipped.
                                try {
                                    String message = plugin.getConfig().getString("members-list.line").replace("%name%", nick).replace("%group%", rank);
                                    sbs.append(message).append("\n");
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                            sender.sendMessage(colored(sbs.toString()));
                        }
                    } else {
                        sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.no-perm")));
                        return true;
                    }
                    return true;
                default:
                    // The help text itself needs stafflistplus.help or the wildcard.
                    if (sender.hasPermission("stafflistplus.help") || sender.hasPermission("stafflistplus.*")) {
                        for (String line : plugin.getConfig().getStringList("help")) {
                            sender.sendMessage(colored(line));
                        }
                    } else {
                        sender.sendMessage(colored(prefix + plugin.getConfig().getString("messages.no-perm")));
                    }
                    return true;
            }
        }
        // Non-player senders reach this line without any reply.
        return true;
    }

    /**
     * Appends one list.staff-member-line per map entry, or the no-staff-member-online line when
     * the map is empty. Entries follow HashMap order, so they are not sorted. requireNonNull
     * throws on a missing template, because its second argument is only the exception message.
     */
    private void processData(HashMap<Player, List<String>> map) {
        if (!map.isEmpty()) {
            for (Player player : map.keySet()) {
                // Each player's list needs at least one element, or get(0) throws.
                String rank = map.get(player).get(0);
                String message = Objects.requireNonNull(plugin.getConfig().getString("list.staff-member-line"), "").replace("%name%", player.getName()).replace("%rank%", rank);
                sb.append(message).append("\n");
            }
        } else {
            sb.append(plugin.getConfig().getString("list.no-staff-member-online")).append("\n");
        }
    }

    private String colored(String message) {
        // Turns '&' color codes into Minecraft formatting codes, so "&cHi" is shown as red "Hi".
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
