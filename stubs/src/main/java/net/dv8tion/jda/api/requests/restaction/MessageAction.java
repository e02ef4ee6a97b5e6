/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api.requests.restaction;

public class MessageAction {
    private final String message;

    public MessageAction(String message) {
        this.message = message;
    }

    /** Sends the message: printed and kept in the proxy stand-in's output. */
    public void queue() {
        standin.BungeeProxy.print(message);
    }
}
