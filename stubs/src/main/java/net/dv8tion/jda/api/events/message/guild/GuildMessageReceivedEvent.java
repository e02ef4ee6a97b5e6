/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api.events.message.guild;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;

public class GuildMessageReceivedEvent {
    private final User author;
    private final Message message;
    private final TextChannel channel;

    public GuildMessageReceivedEvent(User author, Message message, TextChannel channel) {
        this.author = author;
        this.message = message;
        this.channel = channel;
    }

    public User getAuthor() {
        return author;
    }

    public Message getMessage() {
        return message;
    }

    public TextChannel getChannel() {
        return channel;
    }

    /**
     * Always false in this stub, while JDA reports true for messages sent by webhooks.
     */
    public boolean isWebhookMessage() {
        return false;
    }
}
