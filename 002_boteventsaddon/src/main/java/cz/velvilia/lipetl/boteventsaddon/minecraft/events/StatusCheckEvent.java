/*
 * Watches every backend server registered on the proxy and posts a Discord embed when one becomes
 * reachable or unreachable. setUp stores the plugin, schedules a check every five seconds, and
 * seeds a map with each server's reachability at startup. Each run probes every server with a
 * short TCP connect. Where the result differs from the map, it records the new state, logs it, and
 * sends an online or offline embed to the log or admin-log channel.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.events;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.EmbedUtils;
import cz.velvilia.lipetl.boteventsaddon.minecraft.utils.MessuredEvents;

import java.awt.Color;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.TextChannel;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class StatusCheckEvent implements MessuredEvents {

    /**
     * Last known reachability per server name. A message is sent only when a probe disagrees with
     * this value, so an unchanged state is never announced again.
     */
    private final HashMap<String, Boolean> servers = new HashMap<>();
    private BotEventsAddon plugin = null;
    private ScheduledTask updateTask;
    private final Runnable updateRunnable = () -> {
        for (String server : this.plugin.getProxy().getServers().keySet()) {
            if (this.servers.get(server) != isReachable(this.plugin.getProxy().getServers().get(server).getAddress())) {
                // The new state is stored before the channel is resolved, so each change is
                // announced at most once, even when no channel is found.
                this.servers.put(server, isReachable(this.plugin.getProxy().getServers().get(server).getAddress()));
                TextChannel txt = null;
                EmbedBuilder embed = EmbedUtils.defaultEmbed();
                // The channel is chosen by the discord.registrations.admin-log flag.
                if (this.plugin.getConfig().get().getBoolean("discord.registrations.admin-log")) {
                    txt = this.plugin.getBot().getJda().getGuildById(this.plugin.getConfig().get().getString("discord.guild-id")).getTextChannelById(this.plugin.getConfig().get().getString("discord.admin-log-channel-id"));
                } else {
                    txt = this.plugin.getBot().getJda().getGuildById(this.plugin.getConfig().get().getString("discord.guild-id")).getTextChannelById(this.plugin.getConfig().get().getString("discord.log-channel-id"));
                }
                if (isReachable(this.plugin.getProxy().getServers().get(server).getAddress())) {
                    plugin.getLogger().info(server + " is back up.");
                    // Online and offline embeds take link, image and footer from discord.status.
                    // They differ in title, text and colour, and %server% is replaced by the
                    // server's key.
                    embed.setAuthor(this.plugin.getConfig().get().getString("discord.messages.online-title"), this.plugin.getConfig().get().getString("discord.status.link"), this.plugin.getConfig().get().getString("discord.status.image"))
                            .setDescription(this.plugin.getConfig().get().getString("discord.messages.online-text").replace("%server%", server))
                            .setColor(Color.decode(this.plugin.getConfig().get().getString("discord.colors.online-color")))
                            .setTimestamp(new Date().toInstant())
                            .setFooter(this.plugin.getConfig().get().getString("discord.status.footer"));
                    if (txt == null) {
                        continue;
                    }
                    txt.sendMessage(embed.build()).queue();
                } else {
                    plugin.getLogger().info(server + " went offline.");
                    embed.setAuthor(this.plugin.getConfig().get().getString("discord.messages.offline-title"), this.plugin.getConfig().get().getString("discord.status.link"), this.plugin.getConfig().get().getString("discord.status.image"))
                            .setDescription(this.plugin.getConfig().get().getString("discord.messages.offline-text").replace("%server%", server))
                            .setColor(Color.decode(this.plugin.getConfig().get().getString("discord.colors.offline-color")))
                            .setTimestamp(new Date().toInstant())
                            .setFooter(this.plugin.getConfig().get().getString("discord.status.footer"));
                    if (txt == null) {
                        continue;
                    }
                    txt.sendMessage(embed.build()).queue();
                }
            }
        }
    };

    @Override
    public void setUp(BotEventsAddon plugin) {
        this.plugin = plugin;
        // Scheduled before the map is seeded; the first check runs five seconds later.
        startStatusChecker(plugin);

        for (final String server : ProxyServer.getInstance().getServers().keySet()) {
            // Seeding with the startup state keeps the first check from announcing every server.
            this.servers.put(ProxyServer.getInstance().getServers().get(server).getName(), isReachable(this.plugin.getProxy().getServers().get(server).getAddress()));
        }
    }

    private void startStatusChecker(BotEventsAddon plugin) {
        startTheEvent(plugin);
    }

    /**
     * Opens a plain TCP connection, which try-with-resources closes. Any IOException, such as a
     * refusal or the 500 ms connect timeout, counts as unreachable. A host that never answers
     * holds the run for up to half a second.
     */
    private boolean isReachable(InetSocketAddress address) {
        try (Socket socket = new Socket()) {
            socket.connect(address, 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void startTheEvent(BotEventsAddon plugin) {
        // Initial delay and period are both five seconds. The task handle is kept for
        // getUpdateTask.
        this.updateTask = plugin.getProxy().getScheduler().schedule(plugin, updateRunnable, 5, 5, TimeUnit.SECONDS);
    }

    public ScheduledTask getUpdateTask() {
        return this.updateTask;
    }

}
