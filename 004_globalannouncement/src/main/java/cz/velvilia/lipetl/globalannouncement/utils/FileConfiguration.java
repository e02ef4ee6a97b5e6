/*
 * Wraps one YAML file in the plugin's data folder, copying a bundled default of the same name on
 * first load and parsing it with BungeeCord's YAML provider. Callers construct it, call load, and
 * then read values through get, which returns null until a load succeeds.
 */
package cz.velvilia.lipetl.globalannouncement.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.jetbrains.annotations.NotNull;

public class FileConfiguration {
    private final String name;
    private final File file;
    private final Plugin plugin;
    private final ConfigurationProvider provider;
    private Configuration configuration;

    public FileConfiguration(Plugin plugin, String name) {
        // Adds the extension when absent: config becomes config.yml, while emoji.yml stays as it
        // is.
        this.name = name.endsWith(".yml") ? name : name + ".yml";
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), this.name);
        this.provider = ConfigurationProvider.getProvider(YamlConfiguration.class);
    }

    public String getMessage(String key) {
        return getMessage(get(), key);
    }

    @NotNull
    public static String getMessage(Configuration configuration, String key) {
        // A string value is returned as it is, and a list is joined with line breaks, so entries a
        // and b give a, a line break, then b. Any other or missing value gives an empty string.
        if (configuration.get(key) instanceof String) {
            return configuration.getString(key);
        } else if (configuration.get(key) instanceof List) {
            return String.join("\n", configuration.getStringList(key));
        } else {
            return "";
        }
    }

    public void load() {
        if (!file.exists()) {
            file.getParentFile().mkdirs();

            // copy default
            try (InputStream in = plugin.getResourceAsStream(name)) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                plugin.getLogger().severe("Could not copy default " + name);
                e.printStackTrace();
                // On a failed copy nothing is parsed, so the previous configuration, or null on
                // the first load, stays in place.
                return;
            }
        }

        // load
        try {
            configuration = provider.load(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not load " + name);
            e.printStackTrace();
        }
    }

    public Configuration get() {
        return configuration;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }
}
