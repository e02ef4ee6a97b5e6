/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api.requests.restaction;

public class MessageAction {
    private final String message;

    public MessageAction(String message) {
        this.message = message;
    }

    /** Sends the message: printed and kept in standin.Console. */
    public void queue() {
        standin.Console.print(message);
    }
}
