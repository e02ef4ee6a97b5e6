/*
 * Connects Discord gateway events to the addon. When the bot connects, it logs its tag and reports
 * the server as ONLINE through the plugin. Each guild message that passes the bot, webhook, prefix
 * and bot-commands checks is handed to the bot's command manager.
 */
package cz.velvilia.lipetl.boteventsaddon.discord.listener;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.discord.DiscordBot;

import java.io.IOException;

import javax.annotation.Nonnull;

import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.ReadyEvent;
import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class DiscordListener extends ListenerAdapter {

    private final DiscordBot bot;
    private final BotEventsAddon plugin;

    public DiscordListener(BotEventsAddon plugin, DiscordBot bot) {
        this.plugin = plugin;
        this.bot = bot;
    }

    @Override
    public void onReady(@Nonnull ReadyEvent event) {
        this.plugin.getLogger().info(event.getJDA().getSelfUser().getAsTag() + " is ready.");
        // Every exception from the status call, not only I/O, is caught and logged, so the ready
        // handler always completes. When server-name is unset, "Unknown" is sent.
        try {
            plugin.sendStatusChange(plugin.getConfig().get().getString("server-name", "Unknown"), "ONLINE");
        } catch (Exception e) {
            plugin.getLogger().info("Cant POST data to an API server is the server down?");
        }
    }

    @Override
    public void onGuildMessageReceived(@Nonnull GuildMessageReceivedEvent event) {
        User user = event.getAuthor();
        // Messages from bots and webhooks are dropped first, so the bot's own replies cannot start
        // commands.
        if (user.isBot() || event.isWebhookMessage()) return;
        String message = event.getMessage().getContentRaw();
        if (!message.startsWith(this.plugin.getConfig().get().getString("discord.prefix")))
            return;
        if (!this.plugin.getConfig().get().getBoolean("bot-commands"))
            return;
        try {
            this.bot.getCommandManager().handle(event);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
