/*
 * Stand-in for Discord itself, behind the JDA 4 stand-in: a login fires ReadyEvent a moment later on
 * another thread, as the gateway does; a console line `discord <author> <text>` delivers a guild message
 * to the listeners of every logged-in bot (an author written `bot:<name>` is a bot account).
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.ReadyEvent;
import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class Discord {
    private static final List<JDA> BOTS = new CopyOnWriteArrayList<>();

    public static void login(JDA jda) {
        BOTS.add(jda);
        Thread ready = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            jda.getRegisteredListeners().forEach(listener -> listener.onReady(new ReadyEvent(jda)));
        }, "JDA stand-in login");
        ready.setDaemon(true);
        ready.start();
    }

    public static void logout(JDA jda) {
        BOTS.remove(jda);
    }

    public static void deliver(String author, String text) {
        User user = new User(author.replaceFirst("^bot:", ""), author.startsWith("bot:"));
        for (JDA jda : BOTS) {
            for (ListenerAdapter listener : jda.getRegisteredListeners()) {
                // Every message arrives in a channel named commands, at every logged-in bot.
                listener.onGuildMessageReceived(new GuildMessageReceivedEvent(user, new Message(text), new TextChannel("commands")));
            }
        }
    }
}
