/* Stand-in for the Bukkit API (not served by any registry): only the members the plugins call. See standin.BukkitServer. */
package org.bukkit.metadata;

public class MetadataValue {
    private final Object value;

    public MetadataValue(Object value) {
        this.value = value;
    }

    public boolean asBoolean() {
        return Boolean.TRUE.equals(value);
    }
}
