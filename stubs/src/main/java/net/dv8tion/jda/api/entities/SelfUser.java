/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api.entities;

public class SelfUser extends User {
    public SelfUser(String name) {
        super(name, true);
    }
}
