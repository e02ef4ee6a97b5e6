/*
 * Parses guild messages into a command name and arguments and hands them to the first registered
 * command whose name or alias matches. TpsCommand is the only command registered.
 */
package cz.velvilia.lipetl.boteventsaddon.discord.commands;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.CommandContext;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.ICommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;

public class CommandManager {

    private final List<ICommand> commands = new ArrayList<>();
    private final BotEventsAddon plugin;

    public CommandManager(BotEventsAddon plugin) {
        this.plugin = plugin;
        commands.add(new TpsCommand(plugin));
    }

    public void handle(GuildMessageReceivedEvent event) throws IOException {
        String prefix = plugin.getConfig().get().getString("discord.prefix");
        // Drops as many leading characters as the prefix has, without comparing them, then splits
        // the rest on whitespace; with prefix ! the text "!TPS now" gives TPS and now.
        String[] split = event.getMessage().getContentRaw().substring(prefix.length()).trim().split("\\s+");
        for (ICommand command : commands) {
            // Matching ignores case, and a message that matches no command is ignored.
            if (command.getName().equalsIgnoreCase(split[0]) || command.getAliases().stream().anyMatch(split[0]::equalsIgnoreCase)) {
                command.handle(new CommandContext(event, Arrays.asList(split).subList(1, split.length)));
                return;
            }
        }
    }
}
