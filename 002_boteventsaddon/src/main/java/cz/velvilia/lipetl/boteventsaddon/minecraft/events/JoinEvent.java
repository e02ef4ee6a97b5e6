/*
 * Posts Discord embeds when a player logs into the proxy and when a player moves from one backend
 * server to another. Each kind is posted only if its name ("join" or "switch", in any case) is
 * listed under enabled-events. Each handler first stores the current config in the shared field
 * and then calls its post method, which reads that field, so that order is required. A post method
 * picks the admin-log or the regular log channel by the discord.join.admin-log flag. It builds the
 * embed from the configured text, colour and footer, and sends it only if a channel was found.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.events;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.EmbedUtils;
import cz.velvilia.lipetl.globalannouncement.utils.FileConfiguration;

import java.awt.Color;
import java.io.IOException;
import java.util.Date;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.TextChannel;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class JoinEvent implements Listener {

    /**
     * Holds the config from the most recent handled event. It is null until the first event, and
     * both post methods expect it to be set before they run.
     */
    private FileConfiguration config;
    private final BotEventsAddon plugin;

    public JoinEvent(BotEventsAddon plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PostLoginEvent postLoginEvent) throws IOException {
        boolean found = false;
        // The comparison is lower-cased, so entries such as "JOIN" or "Join" also enable the
        // event. An empty list disables it.
        for (String event : plugin.getConfig().get().getStringList("enabled-events")) {
            if (event.toLowerCase().equals("join")) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        // Must run before postJoinEvent, which dereferences this.config.
        this.config = plugin.getConfig();
        ProxiedPlayer player = postLoginEvent.getPlayer();
        postJoinEvent(this.plugin, player);
    }

    @EventHandler
    public void onPlayerSwitch(ServerSwitchEvent event) {
        boolean found = false;
        for (final String events : plugin.getConfig().get().getStringList("enabled-events")) {
            if (events.toLowerCase().equals("switch")) {
                found = true;
                break;
            }
        }
        if (!found) return;
        this.config = plugin.getConfig();
        postSwitchEvent(this.plugin, event);
    }

    private void postJoinEvent(BotEventsAddon plugin, ProxiedPlayer player) {
        boolean found = false;
        for (String events : plugin.getConfig().get().getStringList("enabled-events")) {
            if (events.toLowerCase().equals("join")) {
                found = true;
                break;
            }
        }
        if (!found) return;
        TextChannel txt = null;
        final EmbedBuilder embed = EmbedUtils.defaultEmbed();
        try {
            // If the guild is missing, the chained lookup throws; if the channel is missing, it
            // returns null. Either way txt stays null and the failure is only logged.
            if (this.config.get().getBoolean("discord.join.admin-log")) {
                txt = plugin.getBot().getJda().getGuildById(this.config.get().getString("discord.guild-id")).getTextChannelById(this.config.get().getString("discord.admin-log-channel-id"));
            } else {
                txt = plugin.getBot().getJda().getGuildById(this.config.get().getString("discord.guild-id")).getTextChannelById(this.config.get().getString("discord.log-channel-id"));
            }
        } catch (Exception e) {
            plugin.getLogger().info("Cant find guild Id: " + this.config.get().getString("discord.guild-id") + " or TextChannel Id: " + this.config.get().getString("discord.log-channel-id") + "!");
        }
        String description = this.config.get().getString("discord.join.text").replace("%player%", player.getName());
        embed.setDescription(description)
                .setTimestamp(new Date().toInstant())
                .setColor(Color.decode(this.config.get().getString("discord.colors.join-color")))
                .setFooter(this.config.get().getString("discord.join.footer"));
        // The embed is built even when no channel was resolved, and is then dropped.
        if (txt == null) {
            return;
        }
        txt.sendMessage(embed.build()).queue();
    }

    private void postSwitchEvent(BotEventsAddon plugin, ServerSwitchEvent event) {
        TextChannel txt = null;
        final EmbedBuilder embed = EmbedUtils.defaultEmbed();
        try {
            // getFrom() is null when the player had no previous server, as right after login.
            // Because of this, only moves between servers are posted.
            event.getFrom().getName();
        } catch (Exception ignored) {
            return; //from NULL
        }
        try {
            // Switch messages choose their channel with the same discord.join.admin-log flag as
            // join messages.
            if (this.config.get().getBoolean("discord.join.admin-log")) {
                txt = plugin.getBot().getJda().getGuildById(this.config.get().getString("discord.guild-id")).getTextChannelById(this.config.get().getString("discord.admin-log-channel-id"));
            } else {
                txt = plugin.getBot().getJda().getGuildById(this.config.get().getString("discord.guild-id")).getTextChannelById(this.config.get().getString("discord.log-channel-id"));
            }
        } catch (Exception e) {
            plugin.getLogger().info("Cant find guild Id: " + this.config.get().getString("discord.guild-id") + " or TextChannel Id: " + this.config.get().getString("discord.log-channel-id") + "!");
        }
        // %from% is the server the player left. %target% is read from the player's current server,
        // which is the destination once the switch event fires.
        String description = this.config.get().getString("discord.switch.text").replace("%player%", event.getPlayer().getName()).replace("%from%", event.getFrom().getName()).replace("%target%", event.getPlayer().getServer().getInfo().getName());
        embed.setDescription(description)
                .setTimestamp(new Date().toInstant())
                .setColor(Color.decode(this.config.get().getString("discord.colors.switch-color")))
                .setFooter(this.config.get().getString("discord.switch.footer"));
        if (txt == null) {
            return;
        }
        txt.sendMessage(embed.build()).queue();
    }
}
