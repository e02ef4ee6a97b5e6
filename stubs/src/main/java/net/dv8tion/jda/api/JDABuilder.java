/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class JDABuilder {
    private final String token;
    private final List<ListenerAdapter> listeners = new ArrayList<>();

    private JDABuilder(String token) {
        this.token = token;
    }

    public static JDABuilder createDefault(String token) {
        return new JDABuilder(token);
    }

    /**
     * A listener that is no ListenerAdapter throws ClassCastException here.
     */
    public JDABuilder addEventListeners(Object... listeners) {
        for (Object listener : Arrays.asList(listeners)) {
            this.listeners.add((ListenerAdapter) listener);
        }
        return this;
    }

    /** Logs in: the stand-in accepts any non-empty token; ReadyEvent follows on another thread. */
    public JDA build() throws LoginException {
        if (token == null || token.isEmpty()) {
            throw new LoginException("The provided token is empty");
        }
        JDA jda = new JDA(listeners);
        standin.Discord.login(jda);
        return jda;
    }
}
