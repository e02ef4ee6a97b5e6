/*
 * Carries the received message event and the words after the command name; only the event has a
 * getter.
 */
package cz.velvilia.lipetl.boteventsaddon.discord.commands.framework;

import java.util.List;

import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;

public class CommandContext {

    private final GuildMessageReceivedEvent event;
    private final List<String> args;

    public CommandContext(GuildMessageReceivedEvent event, List<String> args) {
        this.event = event;
        this.args = args;
    }

    public GuildMessageReceivedEvent getEvent() {
        return event;
    }
}
