/*
 * Bukkit plugin entry point that loads config.yml and data.yml into its own YamlConfiguration
 * fields, registers the two command executors, checks whether LuckPerms is present and, if the
 * mysql option is on, builds a pooled MySQL connection from the database section. Commands and the
 * listener receive this instance and use its getters to read the configs, the Files helper, the
 * MySQL handle and the shared staffUsers map. getConfig is overridden to return the custom config,
 * so the reload command refreshes both files by calling createDataFile and createCustomConfig
 * again.
 */
package cz.velvilia.lipetl.stafflist;

import cz.dorsavik.easymysql.MySQL;
import cz.dorsavik.easymysql.MySQLBuilder;
import cz.velvilia.lipetl.stafflist.commands.StaffListCommand;
import cz.velvilia.lipetl.stafflist.commands.StaffListReloadCommand;
import cz.velvilia.lipetl.stafflist.listener.EventsListener;
import cz.velvilia.lipetl.stafflist.storage.Connection;
import cz.velvilia.lipetl.stafflist.storage.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import net.luckperms.api.LuckPermsProvider;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class StaffListPlus extends JavaPlugin {
    private MySQL connection;
    private FileConfiguration config;
    private File configFile;
    private FileConfiguration data;
    private File dataFile;
    /**
     * Online staff keyed by Player. StaffListCommand takes the first list element as the rank and
     * the map size as the active count. The getter hands out this map itself, so callers change it
     * in place.
     */
    private final HashMap<Player, List<String>> staffUsers = new HashMap<>();
    private Files files;

    private boolean isSupportedLuckPerms = false;

    @Override
    @SneakyThrows
    public void onEnable() {
        // Both files are loaded first because everything below, including the mysql check, reads
        // them through getConfig.
        createCustomConfig();
        createDataFile();
        files = new Files(this);
        Objects.requireNonNull(getCommand("stafflist"), "This cant be null lol.").setExecutor(new StaffListCommand(this));
        Objects.requireNonNull(getCommand("stafflist-reload"), "This cant be null lol.").setExecutor(new StaffListReloadCommand(this));
        try {
            // This call only checks that LuckPerms is available. A NoClassDefFoundError means the
            // LuckPerms API classes are absent, so the flag stays false.
            LuckPermsProvider.get();
            isSupportedLuckPerms = true;
            getLogger().info("LuckPerms found! Hooked in!");
        } catch (NoClassDefFoundError ignored) {
            isSupportedLuckPerms = false;
            getLogger().info("LuckPerms not found, support disabled.");
        }
        // MySQL needs both flags: mysql selects the backend, and database.setuped must also be
        // true before a pool is built; otherwise the plugin disables itself.
        if (getConfig().getBoolean("mysql")) {
            if (config.getBoolean("database.setuped")) {
                MySQLBuilder builder = new MySQLBuilder();
                builder.setDatabase(config.getString("database.database"));
                builder.setPort(config.getInt("database.port"));
                builder.setUsername(config.getString("database.username"));
                builder.setHost(config.getString("database.host"));
                builder.setPoolName(config.getString("database.pool-name"));
                builder.setPassword(config.getString("database.password"));
                connection = builder.build();
                // The database check runs only after the pool exists and has been stored in the
                // connection field.
                new Connection(this).checkDB();
                getLogger().info("MySQL support is enabled.");
                getLogger().info("Plugin was enabled!");
            } else {
                getLogger().info("Cant connect to the storage, check configuration!");
                getServer().getPluginManager().disablePlugin(this);
            }
        } else {
            getLogger().info("MySQL support is disabled, using local datastorage.");
            getLogger().info("Plugin was enabled!");
        }
        getServer().getPluginManager().registerEvents(new EventsListener(this), this);
    }


    @Override
    public void onDisable() {
        // connection is still null when MySQL is off or not set up, hence the check.
        if (connection != null) {
            connection.close();
        }
        getLogger().info("Plugin was disabled!");
    }

    public void createCustomConfig() {
        configFile = new File(getDataFolder(), "config.yml");
        // On first run the bundled default is copied out; the false argument means an existing
        // file is never overwritten.
        if (!configFile.exists()) {
            configFile.getParentFile().mkdirs();
            saveResource("config.yml", false);

        }

        config = new YamlConfiguration();
        try {
            config.load(configFile);
        } catch (IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }
    }

    public void createDataFile() {
        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            dataFile.getParentFile().mkdirs();
            saveResource("data.yml", false);
        }

        data = new YamlConfiguration();
        try {
            data.load(dataFile);
        } catch (IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes both the config and the data file, and does nothing until the create methods have set
     * both File fields.
     */
    public void saveConfig() {
        if (dataFile == null || configFile == null) {
            return;
        }
        try {
            this.getConfig().save(configFile);
            this.getData().save(dataFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public MySQL getConnection() {
        return connection;
    }
    /**
     * Returns the custom-loaded config rather than JavaPlugin's own, so every getConfig caller
     * sees this file.
     */
    public FileConfiguration getConfig() {
        return config;
    }
    public FileConfiguration getData() {
        return data;
    }
    public HashMap<Player, List<String>> getStaffUsers() {
        return staffUsers;
    }

    public Files getFiles() {
        return files;
    }

    public boolean isSupportedLuckPerms() {
        return isSupportedLuckPerms;
    }
}
