/* Stand-in for the Bukkit API (not served by any registry): only the members the plugins call. See standin.BukkitServer. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

/** A player on the stand-in server: an op has every permission, any other player none. */
public class Player implements CommandSender {
    private final String name;
    private final List<MetadataValue> vanished = new ArrayList<>();
    private boolean op;

    public Player(String name, boolean vanished) {
        this.name = name;
        if (vanished) {
            this.vanished.add(new MetadataValue(true));
        }
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        standin.Console.print("[to " + name + "] " + message);
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public List<MetadataValue> getMetadata(String key) {
        return key.equals("vanished") ? vanished : new ArrayList<>();
    }
}
