/* Stand-in for the Bukkit API (not served by any registry): only the members the plugins call. See standin.BukkitServer. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        map.clear();
        try {
            Object loaded = yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            // A top level that is not a map leaves the configuration empty here, while Bukkit
            // throws InvalidConfigurationException.
            if (loaded instanceof Map) {
                map.putAll(withStringKeys((Map<?, ?>) loaded));
            }
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> loaded) {
        Map<String, Object> result = new LinkedHashMap<>();
        loaded.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map ? withStringKeys((Map<?, ?>) value) : value));
        return result;
    }

    public void save(File file) throws IOException {
        Files.writeString(file.toPath(), map.isEmpty() ? "" : yaml().dump(map), StandardCharsets.UTF_8);
    }
}
