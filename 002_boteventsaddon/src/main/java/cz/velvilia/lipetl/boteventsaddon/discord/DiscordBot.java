/*
 * Creates the command manager and logs the JDA client in with the configured token, registering a
 * Discord listener that receives both the plugin and this bot.
 */
package cz.velvilia.lipetl.boteventsaddon.discord;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.CommandManager;
import cz.velvilia.lipetl.boteventsaddon.discord.listener.DiscordListener;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;

public class DiscordBot {

    private final CommandManager commandManager;
    private JDA jda;

    public DiscordBot(BotEventsAddon plugin) {
        // The manager exists before build, so the listener, which is given this bot, can reach it.
        this.commandManager = new CommandManager(plugin);
        try {
            this.jda = JDABuilder.createDefault(plugin.getConfig().get().getString("discord.token"))
                    .addEventListeners(new DiscordListener(plugin, this))
                    .build();
        } catch (LoginException e) {
            // On a login failure jda stays null, which onDisable checks.
            plugin.getLogger().severe("Cant log in to Discord, check discord.token: " + e.getMessage());
        }
    }

    public JDA getJda() {
        return jda;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }
}
