/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api.entities;

public class Message {
    private final String content;

    public Message(String content) {
        this.content = content;
    }

    public String getContentRaw() {
        return content;
    }
}
