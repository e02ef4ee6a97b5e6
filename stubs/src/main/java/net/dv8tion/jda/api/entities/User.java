/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api.entities;

public class User {
    private final String name;
    private final boolean bot;

    public User(String name, boolean bot) {
        this.name = name;
        this.bot = bot;
    }

    public String getAsTag() {
        return name + "#0000";
    }

    public boolean isBot() {
        return bot;
    }
}
