/*
 * Counts players seen on the proxy for the first time and reports that count to Discord every
 * twelve hours. setUp stores the plugin, schedules the report and registers the login listener. On
 * each login, the player's UUID is checked against a file of seen UUIDs, and the plugin's
 * registration counter goes up when the UUID is new. Each scheduled run refreshes the config and
 * posts the count. It then logs either the daily total, resetting it, or the current count, and
 * only then clears the registration counter.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.events;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.EmbedUtils;
import cz.velvilia.lipetl.boteventsaddon.minecraft.utils.MessuredEvents;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.TextChannel;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class RegisterEvent implements MessuredEvents, Listener {

    private Configuration config;
    private BotEventsAddon plugin = null;
    private ScheduledTask updateTask;
    private final Runnable updateRunnable = () -> {
        // Refreshed on each run because postNewRegistrations reads this.config, which is null
        // before the first run.
        this.config = this.plugin.getConfig().get();
        try {
            postNewRegistrations(this.plugin);
            // Once the plugin's sent-message counter exceeds four, the daily total is logged and
            // reset instead of the current count.
            if (this.plugin.getEvents().getSendedMessages() > 4) {
                this.plugin.getLogger().info("New players today: " + this.plugin.getEvents().getNewRegistrationsDaily());
                this.plugin.getEvents().resetDaily();
            } else {
                this.plugin.getLogger().info("New player: " + this.plugin.getEvents().getNewRegistrations());
            }
            this.plugin.getLogger().info("Successfully POST data to an API server.");
            // Skipped when posting throws, so registrations from a failed run carry over to the
            // next report.
            this.plugin.getEvents().resetRegisteredPlayers();
        } catch (IOException e) {
            this.plugin.getLogger().info("Cant POST data to an API server is the server down?");
        }
    };

    @Override
    public void setUp(BotEventsAddon plugin) {
        // Assigned before scheduling because the runnable dereferences this.plugin.
        this.plugin = plugin;
        startTheEvent(plugin);
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }

    // Counts a player who joins the network for the first time; the players seen are kept in registered-players.txt
    @EventHandler
    public void onPlayerJoin(PostLoginEvent event) throws IOException {
        File seen = new File(this.plugin.getDataFolder(), "registered-players.txt");
        String id = event.getPlayer().getUniqueId().toString();
        // The whole file is read on every login. A returning player's UUID matches its own line
        // exactly, so that player is not counted again.
        if (seen.exists() && Files.readAllLines(seen.toPath()).contains(id)) {
            return;
        }
        // CREATE together with APPEND makes the first write create the file; each later write adds
        // one line.
        Files.writeString(seen.toPath(), id + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        this.plugin.getEvents().incrementRegisteredPlayers();
    }

    public void startTheEvent(BotEventsAddon plugin) {
        // The first run comes after 12 hours, then one run every 12 hours. The task handle is kept
        // for getUpdateTask.
        this.updateTask = plugin.getProxy().getScheduler().schedule(plugin, this.updateRunnable, 12, 12, TimeUnit.HOURS);
    }

    private void postNewRegistrations(BotEventsAddon plugin) throws IOException {
        TextChannel txt = null;
        final EmbedBuilder embed = EmbedUtils.defaultEmbed();
        try {
            if (this.config.getBoolean("discord.registrations.admin-log")) {
                txt = plugin.getBot().getJda().getGuildById(this.config.getString("discord.guild-id")).getTextChannelById(this.config.getString("discord.admin-log-channel-id"));
            } else {
                txt = plugin.getBot().getJda().getGuildById(this.config.getString("discord.guild-id")).getTextChannelById(this.config.getString("discord.log-channel-id"));
            }
        } catch (Exception e) {
            plugin.getLogger().info("Cant find guild Id: " + this.config.getString("discord.guild-id") + " or TextChannel Id: " + this.config.getString("discord.log-channel-id") + "!");
        }
        final StringBuilder sb = new StringBuilder();
        // Configured lines are joined with no separator, so any line breaks must already be inside
        // the lines.
        for (final String line : this.config.getStringList("discord.registrations.text")) {
            sb.append(line);
        }
        String description = sb.toString().replace("%registered%", "" + plugin.getEvents().getNewRegistrations());
        embed.setAuthor(this.config.getString("discord.registrations.title"), this.config.getString("discord.registrations.link"), this.config.getString("discord.registrations.image"))
                .setDescription(description)
                .setTimestamp(new Date().toInstant())
                .setColor(Color.decode(this.config.getString("discord.colors.register-color")))
                .setFooter(this.config.getString("discord.registrations.footer"));
        // A missing channel is raised as an IOException, so the runnable logs the failure and
        // keeps the counter.
        if (txt == null) {
            throw new IOException("No text channel");
        }
        txt.sendMessage(embed.build()).queue();
    }

    public ScheduledTask getUpdateTask() {
        return this.updateTask;
    }
}
