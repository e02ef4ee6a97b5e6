/*
 * Answers the tps command in the channel it came from with the current TPS from the plugin's
 * sampler, formatted by TpsEvent.FORMAT.
 */
package cz.velvilia.lipetl.boteventsaddon.discord.commands;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.CommandContext;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.EmbedUtils;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.ICommand;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.TpsEvent;

public class TpsCommand implements ICommand {

    private final BotEventsAddon plugin;

    public TpsCommand(BotEventsAddon plugin) {
        this.plugin = plugin;
    }

    @Override
    public void handle(CommandContext ctx) {
        // queue sends the reply asynchronously, so handle returns without waiting for Discord.
        ctx.getEvent().getChannel().sendMessage(EmbedUtils.defaultEmbed()
                .setDescription("TPS: " + TpsEvent.FORMAT.format(plugin.getTps().getTPS()))
                .build()).queue();
    }

    @Override
    public String getName() {
        return "tps";
    }
}
