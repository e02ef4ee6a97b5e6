/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api.events;

import net.dv8tion.jda.api.JDA;

public class ReadyEvent {
    private final JDA jda;

    public ReadyEvent(JDA jda) {
        this.jda = jda;
    }

    public JDA getJDA() {
        return jda;
    }
}
