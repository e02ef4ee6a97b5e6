/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api;

import java.util.List;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.SelfUser;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class JDA {
    private final List<ListenerAdapter> listeners;
    private final SelfUser selfUser = new SelfUser("StandInBot");

    JDA(List<ListenerAdapter> listeners) {
        this.listeners = listeners;
    }

    /**
     * Any id yields a Guild here, while JDA returns null for unknown ids.
     */
    public Guild getGuildById(String id) {
        return new Guild();
    }

    public SelfUser getSelfUser() {
        return selfUser;
    }

    public List<ListenerAdapter> getRegisteredListeners() {
        return listeners;
    }

    public void shutdown() {
        standin.Discord.logout(this);
    }
}
