/*
 * Intercepts chat commands that exactly match a configured custom command, cancels them so they
 * are not passed on, and re-dispatches them as the ann command for that player.
 */
package cz.velvilia.lipetl.globalannouncement.utils;

import cz.velvilia.lipetl.globalannouncement.GlobalAnnouncement;

import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ChatListener implements Listener {
    private final GlobalAnnouncement plugin;

    public ChatListener(GlobalAnnouncement plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(ChatEvent event){
        List<String> commands = plugin.getCustomCommands();
        if (!event.isCommand()){
            return;
        }

        for (String command : commands) {
            // Matching needs the whole message to be equal: /help matches, but /help now or /Help
            // does not, and the dispatched command becomes ann /help.
            if (event.getMessage().equals(command)) {
                event.setCancelled(true);
                ProxiedPlayer player = (ProxiedPlayer) event.getSender();
                ProxyServer.getInstance().getPluginManager().dispatchCommand(player, "ann " + command);
            }
        }
    }
}
