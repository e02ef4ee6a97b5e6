/*
 * Handles ann-reload, gated by the globalannouncement.reload permission: it rereads the YAML
 * files, restarts the announcement schedule with the new rate, and answers the sender with the
 * configured reload message, colored through hex and ampersand codes.
 */
package cz.velvilia.lipetl.globalannouncement.commands;

import com.google.common.base.Strings;

import cz.velvilia.lipetl.globalannouncement.GlobalAnnouncement;
import cz.velvilia.lipetl.globalannouncement.utils.HexColors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReloadCommand extends Command {
    private final GlobalAnnouncement plugin;

    public ReloadCommand(GlobalAnnouncement plugin) {
        super("ann-reload", "globalannouncement.reload");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        plugin.loadConfig();
        // Stop must come before start so the old repeating task is cancelled before a new one is
        // scheduled from the fresh config.
        plugin.stopAnnouncements();
        plugin.startAnnouncements();
        if (commandSender instanceof ProxiedPlayer) {
            // Logged only for player senders, so the console also gets a record.
            plugin.getLogger().info("Plugin was reloaded!");
        }
        sendMessage(commandSender, plugin.getConfig().get().getString("options.plugin.reload-message"));
    }

    private void sendMessage(CommandSender sender, String text) {
        BaseComponent[] components = constructMessage(text);
        if (components == null || components.length == 0) {
            return;
        }
        sender.sendMessage(components);
    }

    private BaseComponent[] constructMessage(String text) {
        if (Strings.isNullOrEmpty(text)) {
            return null;
        }
        // Hex codes are translated first, then & codes, and the result is split into
        // legacy-colored components.
        String colored = ChatColor.translateAlternateColorCodes('&', HexColors.translateHexColorCodes(text));
        return TextComponent.fromLegacyText(colored);
    }
}
