/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api.entities;

import net.dv8tion.jda.api.requests.restaction.MessageAction;

public class TextChannel {
    private final String id;

    public TextChannel(String id) {
        this.id = id;
    }

    public MessageAction sendMessage(MessageEmbed embed) {
        return new MessageAction("[discord #" + id + "] " + embed);
    }
}
