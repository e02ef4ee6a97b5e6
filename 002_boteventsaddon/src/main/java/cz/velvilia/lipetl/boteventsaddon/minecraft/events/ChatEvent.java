/*
 * Posts player chat to Discord. setUp stores the plugin and registers this object as a listener,
 * and onChat turns each chat line into a chat event post.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.events;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.minecraft.utils.MessuredEvents;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ChatEvent implements MessuredEvents, Listener {

    private BotEventsAddon plugin = null;

    @Override
    public void setUp(BotEventsAddon plugin) {
        this.plugin = plugin;
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }

    @EventHandler
    public void onChat(net.md_5.bungee.api.event.ChatEvent event) {
        // Commands such as /spawn, and messages not sent by a player, are not posted.
        if (event.isCommand() || !(event.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        // Fills %player% and %message% in discord.chat.text.
        String description = this.plugin.getConfig().get().getString("discord.chat.text")
                .replace("%player%", ((ProxiedPlayer) event.getSender()).getName())
                .replace("%message%", event.getMessage());
        this.plugin.sendEvent("chat", description);
    }
}
