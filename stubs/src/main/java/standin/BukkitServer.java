/*
 * Stand-in for a Bukkit/Spigot server (not served by any registry). It loads the plugin named by the jar's
 * plugin.yml in a class loader of its own (with the LuckPerms API and the LuckPerms stand-in when a LuckPerms
 * API jar is given), gives it a data folder, enables it and reads console lines (see README). Permissions: an op
 * has every permission, any other player none.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class BukkitServer implements Server, PluginManager {
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> groups = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissions = new LinkedHashMap<>();
    private final boolean luckPerms;
    private final String name;
    private final JavaPlugin plugin;
    private boolean enabled;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            Console.print("[to CONSOLE] " + message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    @SuppressWarnings("unchecked")
    public BukkitServer(File folder, File jar, File luckPermsApi) throws Exception {
        List<URL> urls = new ArrayList<>(List.of(jar.toURI().toURL()));
        luckPerms = luckPermsApi != null;
        if (luckPerms) {
            urls.add(luckPermsApi.toURI().toURL());
        }
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), BukkitServer.class.getClassLoader());
        if (luckPerms) {
            LuckPermsStandIn.register(loader, groups);
        }
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        name = (String) description.get("name");
        ((Map<String, Map<String, String>>) description.getOrDefault("commands", Map.of())).forEach((command, options) -> {
            commands.put(command, new PluginCommand(command));
            permissions.put(command, options == null ? "" : options.getOrDefault("permission", ""));
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                Console.print((record.getLevel() == Level.INFO ? "" : record.getLevel() + " ") + "[" + name + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin.init(this, new File(folder, "plugins/" + name), logger, commands);
        Console.print("Enabling " + name);
        enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            Console.print("SEVERE Error occurred while enabling " + name + ": " + e);
            disablePlugin(plugin);
        }
    }

    public static void main(String[] args) throws Exception {
        BukkitServer server = new BukkitServer(new File(args[0]), new File(args[1]), args.length > 3 && args[2].equals("--luckperms") ? new File(args[3]) : null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line.trim());
        }
        server.disablePlugin(server.plugin);
        System.exit(0);
    }

    public void console(String line) {
        String[] words = line.split(" ");
        Player player = players.get(words[0]);
        if (player != null && words.length > 1) {
            dispatch(player, Arrays.copyOfRange(words, 1, words.length));
            return;
        }
        if ((words[0].equals("quit") || words[0].equals("op")) && words.length > 1 && !players.containsKey(words[1])) {
            Console.print("No player " + words[1] + " is online.");
            return;
        }
        switch (words[0]) {
            case "join":
                player = new Player(words[1], words.length > 2 && words[2].equals("vanished"));
                players.put(words[1], player);
                callEvent(new PlayerJoinEvent(player));
                break;
            case "quit":
                callEvent(new PlayerQuitEvent(players.remove(words[1])));
                break;
            case "op":
                players.get(words[1]).setOp(true);
                break;
            case "lp":
                groups.put(words[1], words[2]);
                Console.print(luckPerms ? "LuckPerms: " + words[1] + " is in " + words[2] : "LuckPerms is not installed");
                break;
            default:
                dispatch(console, words);
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        PluginCommand command = commands.get(words[0]);
        if (command == null || !enabled) {
            Console.print("[to " + sender.getName() + "] Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!permissions.get(words[0]).isEmpty() && !sender.hasPermission(permissions.get(words[0]))) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return;
        }
        try {
            // A command whose executor was never set throws here and is reported as unhandled, and
            // a false result is ignored, while Bukkit's PluginCommand falls back to the owning
            // plugin and sends the usage on false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            Console.print("SEVERE Unhandled exception executing command '" + words[0] + "' in plugin " + name + ": " + e);
        }
    }

    private void callEvent(Object event) {
        // Handlers run in registration order, while Bukkit orders them by EventHandler priority.
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[1];
            if (enabled && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (Exception e) {
                    Console.print("SEVERE Could not pass event " + event.getClass().getSimpleName() + " to " + name + ": " + e.getCause());
                }
            }
        }
    }

    /**
     * The plugin argument is unused, so registering while disabled is accepted, while Bukkit
     * throws IllegalPluginAccessException then.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // Any one-argument method with EventHandler is taken, while Bukkit requires the
            // parameter to extend Event.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[]{listener, method});
            }
        }
    }

    /**
     * Listeners stay in handlers and callEvent skips them once enabled is false, while Bukkit
     * unregisters a disabled plugin's listeners.
     */
    public void disablePlugin(Plugin plugin) {
        if (enabled) {
            Console.print("Disabling " + name);
            enabled = false;
            plugin.onDisable();
        }
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
