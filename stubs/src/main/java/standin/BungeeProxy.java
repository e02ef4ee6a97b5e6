/*
 * Stand-in for the BungeeCord proxy (the proxy itself is not served by any registry).
 * Players, backend servers given at start (a name and a port on this machine), a scheduler on real
 * threads, and the API's own PluginManager loading the plugin jars. It reads console lines (see README);
 * what reaches a player, the console or a backend server is printed and kept in Console.output().
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeProxy");
    private final File folder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, ServerInfo> playerServers = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Scheduler scheduler = new Scheduler();
    private final CommandSender console = proxy(CommandSender.class, "CONSOLE", (m, a) -> send("CONSOLE", m, a));
    private final ProxyConfig config = proxy(ProxyConfig.class, "config", (m, a) -> null);
    private final PluginManager pluginManager;

    public BungeeProxy(File folder, Map<String, Integer> backends, List<File> jars) throws Exception {
        this.folder = folder;
        Field instance = ProxyServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a test may start the proxy again in the same JVM
        ProxyServer.setInstance(this);
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            public void publish(LogRecord record) {
                Console.print(record.getLevel() + ": " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                    Console.output().add(record.getThrown().toString());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        backends.forEach((name, port) -> servers.put(name, serverInfo(name, new InetSocketAddress("127.0.0.1", port))));
        File plugins = getPluginsFolder();
        plugins.mkdirs();
        for (File jar : jars) {
            Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(plugins);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws Exception {
        Map<String, Integer> backends = new LinkedHashMap<>();
        List<File> jars = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].endsWith(".jar")) {
                jars.add(new File(args[i]));
            } else {
                backends.put(args[i].split(":")[0], Integer.parseInt(args[i].split(":")[1]));
            }
        }
        BungeeProxy proxy = new BungeeProxy(new File(args[0]), backends, jars);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            proxy.console(line.trim());
        }
        proxy.stop();
    }

    public void console(String line) {
        String[] words = line.split(" ", 3);
        ProxiedPlayer player = words.length > 1 ? getPlayer(words[1]) : null;
        if (words.length > 2 && (words[0].equals("join") || words[0].equals("switch")) && !servers.containsKey(words[2])) {
            Console.print("No server " + words[2] + ".");
            return;
        }
        if (words.length > 1 && player == null && (words[0].equals("switch") || words[0].equals("quit") || words[0].equals("chat") || words[0].equals("op"))) {
            Console.print("No player " + words[1] + " is online.");
            return;
        }
        switch (words[0]) {
            case "join":
                player = player(words[1]);
                players.put(words[1], player);
                playerServers.put(words[1], servers.get(words[2]));
                pluginManager.callEvent(new PostLoginEvent(player, servers.get(words[2]), (event, error) -> { }));
                pluginManager.callEvent(new ServerSwitchEvent(player, null));
                break;
            case "switch":
                ServerInfo from = playerServers.put(words[1], servers.get(words[2]));
                pluginManager.callEvent(new ServerSwitchEvent(player, from));
                break;
            case "quit":
                pluginManager.callEvent(new PlayerDisconnectEvent(player));
                players.remove(words[1]);
                playerServers.remove(words[1]);
                break;
            case "chat":
                ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), words[2]));
                if (event.isCancelled()) {
                    break;
                }
                if (!event.isProxyCommand() || !pluginManager.dispatchCommand(player, words[2].substring(1))) {
                    Console.print("[" + player.getServer().getInfo().getName() + "] <" + words[1] + "> " + words[2]);
                }
                break;
            case "op":
                ops.add(words[1]);
                break;
            case "discord":
                Discord.deliver(words[1], words[2]);
                break;
            case "tasks":
                scheduler.runAll();
                break;
            default:
                if (!pluginManager.dispatchCommand(console, line)) {
                    Console.print("Unknown command: " + line);
                }
        }
    }

    private ProxiedPlayer player(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        Server connection = proxy(Server.class, name, (m, a) -> m.getName().equals("getInfo") ? playerServers.get(name) : null);
        return proxy(ProxiedPlayer.class, name, (m, a) -> {
            switch (m.getName()) {
                case "getUniqueId":
                    return uuid;
                case "getServer":
                    return connection;
                case "hasPermission":
                    return ops.contains(name);
                default:
                    return send(name, m, a);
            }
        });
    }

    private ServerInfo serverInfo(String name, InetSocketAddress address) {
        return proxy(ServerInfo.class, name, (m, a) -> {
            switch (m.getName()) {
                case "getAddress":
                case "getSocketAddress":
                    return address;
                // The bytes are only decoded and printed, never sent to a backend, and true is
                // returned even with no player there, whereas BungeeCord queues the data for that
                // server.
                case "sendData":
                    List<String> strings = new ArrayList<>();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) a[1]));
                    while (in.available() > 0) {
                        strings.add(in.readUTF());
                    }
                    Console.print("[" + name + "] plugin message on " + a[0] + ": " + String.join(" | ", strings));
                    return true;
                default:
                    return null;
            }
        });
    }

    private static Object send(String receiver, Method method, Object[] args) {
        if (!method.getName().startsWith("sendMessage")) {
            return method.getName().equals("hasPermission") ? receiver.equals("CONSOLE") : null;
        }
        Object message = args[args.length - 1];
        if (message instanceof BaseComponent[]) {
            message = TextComponent.toLegacyText((BaseComponent[]) message);
        } else if (message instanceof BaseComponent) {
            message = ((BaseComponent) message).toLegacyText();
        } else if (message instanceof String[]) {
            message = String.join("\n", (String[]) message);
        }
        Console.print("[to " + receiver + "] " + message);
        return null;
    }

    interface Answer {
        Object answer(Method method, Object[] args) throws Exception;
    }

    /** An interface's object answering only the members the plugins call; the others give null, false or 0. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, String name, Answer answer) {
        InvocationHandler handler = (self, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return name;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "getName":
                    return name;
            }
            Object result = answer.answer(method, args);
            Class<?> returned = method.getReturnType();
            if (result == null && returned.isPrimitive() && returned != void.class) {
                return Array.get(Array.newInstance(returned, 1), 0);
            }
            return result;
        };
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    class Scheduler implements TaskScheduler {
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "Scheduler");
            thread.setDaemon(true);
            return thread;
        });
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

        class Task implements ScheduledTask, Runnable {
            private final int id = ids.incrementAndGet();
            private final Plugin owner;
            private final Runnable task;
            private final boolean repeating;
            private Future<?> future;

            Task(Plugin owner, Runnable task, boolean repeating) {
                this.owner = owner;
                this.task = task;
                this.repeating = repeating;
            }

            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    logger.log(java.util.logging.Level.WARNING, "Task " + id + " of " + owner.getDescription().getName() + " failed", e);
                }
                if (!repeating) {
                    tasks.remove(id);
                }
            }

            public int getId() {
                return id;
            }

            public Plugin getOwner() {
                return owner;
            }

            public Runnable getTask() {
                return task;
            }

            public void cancel() {
                future.cancel(false);
                tasks.remove(id);
            }
        }

        void runAll() {
            new ArrayList<>(tasks.values()).forEach(Task::run);
        }

        public void cancel(int id) {
            cancel(tasks.get(id));
        }

        public void cancel(ScheduledTask task) {
            task.cancel();
        }

        public int cancel(Plugin plugin) {
            List<Task> owned = new ArrayList<>(tasks.values());
            owned.removeIf(task -> task.owner != plugin);
            owned.forEach(Task::cancel);
            return owned.size();
        }

        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            Task scheduled = new Task(owner, task, false);
            tasks.put(scheduled.id, scheduled);
            scheduled.future = executor.schedule(scheduled, delay, unit);
            return scheduled;
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task scheduled = new Task(owner, task, true);
            tasks.put(scheduled.id, scheduled);
            scheduled.future = executor.scheduleAtFixedRate(scheduled, delay, period, unit);
            return scheduled;
        }

        public Unsafe unsafe() {
            return null;
        }
    }

    public String getName() {
        return "BungeeProxy stand-in";
    }

    public String getVersion() {
        return "stand-in";
    }

    /**
     * The key itself comes back, with the arguments ignored, unlike BungeeCord, which looks the
     * key up in its message bundle and formats the arguments into it.
     */
    public String getTranslation(String name, Object... args) {
        return name;
    }

    public Logger getLogger() {
        return logger;
    }

    public Collection<ProxiedPlayer> getPlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    /**
     * Names are matched exactly here, so a different letter case finds no player, unlike
     * BungeeCord, whose player lookup by name ignores case.
     */
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    public ProxiedPlayer getPlayer(UUID uuid) {
        return getPlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConfigurationAdapter getConfigurationAdapter() {
        // Always null in this stub, unlike BungeeCord, which returns the adapter that reads its
        // configuration.
        return null;
    }

    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
    }

    public ReconnectHandler getReconnectHandler() {
        return null;
    }

    /**
     * The handler passed in is dropped, so getReconnectHandler still gives null, unlike
     * BungeeCord, which keeps the handler it is given.
     */
    public void setReconnectHandler(ReconnectHandler handler) {
    }

    public void stop() {
        stop("stop");
    }

    /**
     * Players are neither kicked nor sent a disconnect event and the reason is ignored, unlike
     * BungeeCord, which disconnects everyone with that reason before disabling plugins.
     */
    public void stop(String reason) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
            scheduler.cancel(plugin);
            try {
                ((Closeable) plugin.getClass().getClassLoader()).close();
            } catch (IOException ignored) {
            }
        }
        scheduler.executor.shutdownNow();
    }

    /**
     * Nothing is recorded, so getChannels stays empty, unlike BungeeCord, which adds the name to
     * the channels it lists.
     */
    public void registerChannel(String channel) {
    }

    public void unregisterChannel(String channel) {
    }

    public Collection<String> getChannels() {
        return Collections.emptyList();
    }

    public String getGameVersion() {
        return "stand-in";
    }

    /**
     * Fixed at 0, unlike BungeeCord, which reports the protocol number of the game version it
     * supports.
     */
    public int getProtocolVersion() {
        return 0;
    }

    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return serverInfo(name, address);
    }

    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return serverInfo(name, (InetSocketAddress) address);
    }

    public CommandSender getConsole() {
        return console;
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public int getOnlineCount() {
        return players.size();
    }

    /**
     * Printed to the console only, unlike BungeeCord, which also sends the message to every
     * connected player.
     */
    public void broadcast(String message) {
        Console.print("[broadcast] " + message);
    }

    public void broadcast(BaseComponent... message) {
        broadcast(TextComponent.toLegacyText(message));
    }

    public void broadcast(BaseComponent message) {
        broadcast(message.toLegacyText());
    }

    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    public ProxyConfig getConfig() {
        return config;
    }

    /**
     * Always empty, unlike BungeeCord, which returns the player with that exact name, or else the
     * players whose names start with the text.
     */
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        return Collections.emptyList();
    }

    /**
     * Null in this stub, unlike BungeeCord, which hands out a new Title to fill in.
     */
    public Title createTitle() {
        return null;
    }

    public Unsafe unsafe() {
        return null;
    }
}
