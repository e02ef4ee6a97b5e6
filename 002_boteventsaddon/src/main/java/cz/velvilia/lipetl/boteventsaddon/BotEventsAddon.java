/*
 * Bridges a BungeeCord proxy to Discord. On enable it loads the config, logs the bot in, registers
 * the join and leave listeners, samples TPS and starts the event service. sendStatusChange and
 * sendEvent build embeds from config keys named after the event and post them through
 * getTextChannel, which picks the log or admin-log channel of the configured guild. Listeners and
 * event classes call back into this plugin for the config, the bot and the TPS sampler.
 */
package cz.velvilia.lipetl.boteventsaddon;

import cz.velvilia.lipetl.boteventsaddon.discord.DiscordBot;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.EmbedUtils;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.JoinEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.LeaveEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.utils.Events;
import cz.velvilia.lipetl.boteventsaddon.minecraft.utils.TpsUtil;
import cz.velvilia.lipetl.globalannouncement.utils.FileConfiguration;

import java.awt.Color;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.TextChannel;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

public class BotEventsAddon extends Plugin {
    private FileConfiguration config;
    private DiscordBot bot;
    private Events events;
    /**
     * Created with the plugin, so getTps returns the sampler even before onEnable schedules it.
     */
    private final TpsUtil tps = new TpsUtil();
    private long startMillis;

    @Override
    public void onEnable() {
        // The config must load before DiscordBot is created, because the bot reads its token from
        // it.
        config = new FileConfiguration(this, "config");
        config.load();
        bot = new DiscordBot(this);
        getProxy().getPluginManager().registerListener(this, new JoinEvent(this));
        getProxy().getPluginManager().registerListener(this, new LeaveEvent(this));
        // Runs the sampler every 50 ms, the length of one game tick, after a 50 ms delay.
        getProxy().getScheduler().schedule(this, tps, 50, 50, TimeUnit.MILLISECONDS);
        startMillis = System.currentTimeMillis();
        events = new Events(this);
        events.startEventService();
        getLogger().info("was enabled!");
    }

    @Override
    public void onDisable() {
        // jda stays null when the login failed, so there is nothing to shut down.
        if (bot.getJda() != null) {
            bot.getJda().shutdown();
        }
        getLogger().info("was disabled!");
    }

    public void sendStatusChange(String serverName, String status) {
        Configuration config = getConfig().get();
        // Keys come from the lower-cased status, e.g. ONLINE reads discord.messages.online-title,
        // discord.messages.online-text and discord.colors.online-color. The post always goes to
        // the normal log channel.
        String name = status.toLowerCase();
        EmbedBuilder embed = EmbedUtils.defaultEmbed();
        embed.setAuthor(config.getString("discord.messages." + name + "-title"), config.getString("discord.status.link"), config.getString("discord.status.image"))
                .setDescription(config.getString("discord.messages." + name + "-text").replace("%server%", serverName))
                .setColor(Color.decode(config.getString("discord.colors." + name + "-color")))
                .setTimestamp(new Date().toInstant())
                .setFooter(config.getString("discord.status.footer"));
        getTextChannel(false).sendMessage(embed.build()).queue();
    }

    // Posts the embed of discord.<name>.* (author, text, footer, admin-log) with %...% already replaced in description
    public void sendEvent(String name, String description) {
        Configuration config = getConfig().get();
        EmbedBuilder embed = EmbedUtils.defaultEmbed();
        embed.setAuthor(config.getString("discord." + name + ".title"), config.getString("discord." + name + ".link"), config.getString("discord." + name + ".image"))
                .setDescription(description)
                .setColor(Color.decode(config.getString("discord.colors." + name + "-color")))
                .setTimestamp(new Date().toInstant())
                .setFooter(config.getString("discord." + name + ".footer"));
        // admin-log picks the channel, e.g. discord.leave.admin-log set to true sends leave posts
        // to the admin channel.
        getTextChannel(config.getBoolean("discord." + name + ".admin-log")).sendMessage(embed.build()).queue();
    }

    public TextChannel getTextChannel(boolean adminLog) {
        Configuration config = getConfig().get();
        // The guild and channel are looked up by id from the current config values on every call.
        return getBot().getJda().getGuildById(config.getString("discord.guild-id")).getTextChannelById(config.getString(adminLog ? "discord.admin-log-channel-id" : "discord.log-channel-id"));
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public DiscordBot getBot() {
        return bot;
    }

    public Events getEvents() {
        return events;
    }

    public List<String> getEnabledEvents() {
        // Read from the config on each call rather than stored.
        return config.get().getStringList("enabled-events");
    }

    public TpsUtil getTps() {
        return tps;
    }

    public long getStartMillis() {
        return startMillis;
    }
}
