/*
 * Contract for a chat command: handle runs it with a context, getName and getAliases identify it,
 * and aliases default to none.
 */
package cz.velvilia.lipetl.boteventsaddon.discord.commands.framework;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public interface ICommand {
    void handle(CommandContext ctx) throws IOException;

    String getName();

    default List<String> getAliases() {
        return Collections.emptyList();
    }
}
