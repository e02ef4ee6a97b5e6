/*
 * Runs as a BungeeCord proxy plugin that loads three YAML files, builds lists of enabled messages,
 * emojis and chat commands from them, and registers the ann and ann-reload commands plus a chat
 * listener. A repeating scheduler task dispatches the ann command through one online player, so
 * the rotating announcement goes out without anyone typing it. The command and listener classes
 * read the lists held here through the getters, so loadConfig must run before any of them are
 * used.
 */
package cz.velvilia.lipetl.globalannouncement;

import cz.velvilia.lipetl.globalannouncement.commands.AnnCommand;
import cz.velvilia.lipetl.globalannouncement.commands.ReloadCommand;
import cz.velvilia.lipetl.globalannouncement.utils.ChatListener;
import cz.velvilia.lipetl.globalannouncement.utils.FileConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class GlobalAnnouncement extends Plugin {
    private FileConfiguration config;
    private FileConfiguration emoji;
    private FileConfiguration announcements;
    /**
     * Holds this same instance; it is set first in onEnable, and the other methods reach the
     * config through it.
     */
    private GlobalAnnouncement plugin;
    private final List<String> enabledEmojis = new ArrayList<>();
    private final List<String> customCommands = new ArrayList<>();
    private final List<String> enabledCommands = new ArrayList<>();
    private final List<String> enabledMessages = new ArrayList<>();
    private ScheduledTask updateTask;

    // Dispatches the announcement command through a single online player's connection
    private final Runnable updateRunnable = () -> {
        getLogger().info("Sent announcement to all players.");
        Collection<ProxiedPlayer> players = ProxyServer.getInstance().getPlayers();
        Iterator<ProxiedPlayer> iterator = players.iterator();
        // Only the first player from the collection is used; with nobody online nothing is
        // dispatched, since the ann command needs a player sender.
        if (iterator.hasNext()) {
            ProxiedPlayer p = iterator.next();
            ProxyServer.getInstance().getPluginManager().dispatchCommand(p, "ann");
        }
    };

    public void onEnable() {
        plugin = this;
        this.loadConfig();
        enabledCommands.addAll(plugin.getConfig().get().getStringList("options.commands.enabled"));
        enabledMessages.addAll(plugin.getConfig().get().getStringList("options.enabled-messages"));
        // Reloads all three files a second time and replaces the list filled just above with a
        // fresh read of the same key.
        loadEnabledMessages();
        // Must come after enabledCommands is filled, since the slash-prefixed list is built from
        // it.
        loadCustomCommands();
        getProxy().getPluginManager().registerCommand(this, new AnnCommand(this));
        getProxy().getPluginManager().registerCommand(this, new ReloadCommand(this));
        getProxy().getPluginManager().registerListener(this, new ChatListener(this));
        startAnnouncements();
        getLogger().info("was enabled!");
    }

    public void onDisable() {
        getLogger().info("was disabled!");
    }

    public void loadConfig() {
        config = new FileConfiguration(this, "config");
        emoji = new FileConfiguration(this, "emoji");
        announcements = new FileConfiguration(this, "announcements");
        config.load();
        emoji.load();
        announcements.load();
        // When emoji-support is false the list stays empty, so announcements get no emoji
        // replacements.
        boolean isSupportedEmoji = emoji.get().getBoolean("emoji-support");
        enabledEmojis.clear();
        if (isSupportedEmoji) {
            enabledEmojis.addAll(emoji.get().getStringList("enabled-emojis"));
        }
    }

    public void startAnnouncements() {
        TimeUnit unit;
        try {
            // rate-unit must exactly name a TimeUnit constant, such as MINUTES or SECONDS; a
            // missing key or any other text falls back to minutes.
            unit = TimeUnit.valueOf(this.config.get().getString("options.plugin.rate-unit"));
        } catch (IllegalArgumentException | NullPointerException e) {
            plugin.getLogger().warning("Invalid time unit specified for 'plugin.rate-unit', using MINUTES.");
            unit = TimeUnit.MINUTES;
        }
        // The same update-rate serves as first delay and as period, so with 5 and MINUTES the
        // first announcement goes out five minutes after start and then every five minutes.
        updateTask = plugin.getProxy().getScheduler().schedule(plugin, updateRunnable, config.get().getInt("options.plugin.update-rate"), config.get().getInt("options.plugin.update-rate"), unit);
    }

    public void stopAnnouncements() {
        // Cancels the task from the last startAnnouncements call; ReloadCommand calls this before
        // scheduling a new one.
        updateTask.cancel();
    }

    private void loadCustomCommands() {
        customCommands.clear();
        // Example: an entry help becomes /help, which is the exact chat text ChatListener matches.
        for (String command : enabledCommands) {
            customCommands.add("/" + command);
        }
    }

    private void loadEnabledMessages() {
        loadConfig();
        enabledMessages.clear();
        this.enabledMessages.addAll(plugin.getConfig().get().getStringList("options.enabled-messages"));
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getEmoji() {
        return emoji;
    }

    public FileConfiguration getAnnouncements() {
        return announcements;
    }

    public GlobalAnnouncement getPlugin() {
        return plugin;
    }

    public List<String> getEnabledEmojis() {
        return enabledEmojis;
    }

    public List<String> getCustomCommands() {
        return customCommands;
    }

    public List<String> getEnabledCommands() {
        return enabledCommands;
    }

    public List<String> getEnabledMessages() {
        return enabledMessages;
    }

    public ScheduledTask getUpdateTask() {
        return updateTask;
    }
}
