/*
 * Posts a Discord embed when a player disconnects from the proxy, provided "leave" appears, in any
 * case, in enabled-events. The handler stores the current config and passes the player to
 * postLeaveEvent. That method chooses the admin-log or regular log channel by
 * discord.leave.admin-log, fills %player% into the configured text, and sends only when a channel
 * was resolved.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.events;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.EmbedUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.Date;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.TextChannel;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class LeaveEvent implements Listener {

    /**
     * Set by onPlayerLeave before each post. postLeaveEvent reads it, so calling that method first
     * would fail.
     */
    private Configuration config;
    private final BotEventsAddon plugin;

    public LeaveEvent(BotEventsAddon plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerLeave(PlayerDisconnectEvent disconnectEvent) throws IOException {
        boolean found = false;
        for (String event : plugin.getConfig().get().getStringList("enabled-events")) {
            if (event.toLowerCase().equals("leave")) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        // Stored before the post method runs, because that method reads every setting through this
        // field.
        this.config = plugin.getConfig().get();
        ProxiedPlayer player = disconnectEvent.getPlayer();
        postLeaveEvent(this.plugin, player);
    }

    private void postLeaveEvent(BotEventsAddon plugin, ProxiedPlayer player) {
        TextChannel txt = null;
        final EmbedBuilder embed = EmbedUtils.defaultEmbed();
        // Lookup failures, including a missing guild, are caught and logged. They leave txt null,
        // so nothing is sent.
        try {
            if (this.config.getBoolean("discord.leave.admin-log")) {
                txt = plugin.getBot().getJda().getGuildById(this.config.getString("discord.guild-id")).getTextChannelById(this.config.getString("discord.admin-log-channel-id"));
            } else {
                txt = plugin.getBot().getJda().getGuildById(this.config.getString("discord.guild-id")).getTextChannelById(this.config.getString("discord.log-channel-id"));
            }
        } catch (Exception e) {
            plugin.getLogger().info("Cant find guild Id: " + this.config.getString("discord.guild-id") + " or TextChannel Id: " + this.config.getString("discord.log-channel-id") + "!");
        }
        String description = this.config.getString("discord.leave.text").replace("%player%", player.getName());
        embed.setDescription(description)
                .setTimestamp(new Date().toInstant())
                .setColor(Color.decode(this.config.getString("discord.colors.leave-color")))
                .setFooter(this.config.getString("discord.leave.footer"));
        if (txt == null) {
            return;
        }
        txt.sendMessage(embed.build()).queue();
    }

}
