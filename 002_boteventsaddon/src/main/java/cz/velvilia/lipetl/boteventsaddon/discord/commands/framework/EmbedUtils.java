/*
 * Gives each caller a new, empty EmbedBuilder to fill in itself.
 */
package cz.velvilia.lipetl.boteventsaddon.discord.commands.framework;

import net.dv8tion.jda.api.EmbedBuilder;

public class EmbedUtils {

    public static EmbedBuilder defaultEmbed() {
        return new EmbedBuilder();
    }
}
