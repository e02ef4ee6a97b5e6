/*
 * Boots the plugin jar in a BungeeProxy with two backends, a listening lobby and a survival port
 * with nothing behind it, and drives players, chat and Discord messages through console lines.
 * Discord posts appear in the console as lines naming the channel. posts filters those lines and
 * clears the buffer, so each assertion sees only what came after the last call. The periodic posts
 * are checked after the tasks console line, and writeConfig edits the jar's config.yml before
 * start.
 */
package cz.velvilia.lipetl.boteventsaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.api.plugin.Plugin;

import standin.BungeeProxy;
import standin.Console;

class BotEventsAddonTest {
    private static final File JAR = new File(System.getProperty("plugin.jar"));
    /**
     * Channel prefixes for the normal log and the admin log, as the console prints them.
     */
    private static final String LOG = "[discord #100000000000000002] ";
    private static final String ADMIN = "[discord #100000000000000003] ";
    @TempDir
    File dir;
    private BungeeProxy proxy;
    private ServerSocket lobby;
    private final Map<String, Integer> servers = new LinkedHashMap<>();

    @BeforeEach
    void backends() throws Exception {
        // Port 0 lets the system pick a free port. The lobby socket stays open, so the lobby
        // counts as online.
        lobby = new ServerSocket(0);
        // Opening and closing a socket yields a port with nothing listening, so survival counts as
        // offline.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        servers.put("lobby", lobby.getLocalPort());
        servers.put("survival", closed.getLocalPort());
    }

    // Starts the proxy and returns the Discord posts up to the bot's ONLINE post
    private List<String> start() throws Exception {
        Console.output().clear();
        proxy = new BungeeProxy(dir, servers, List.of(JAR));
        // Waits up to about five seconds, 100 rounds of 50 ms, for the bot's "is online." post.
        for (int i = 0; i < 100 && Console.output().stream().noneMatch(line -> line.contains("is online.")); i++) {
            Thread.sleep(50);
        }
        return posts("[discord");
    }

    @AfterEach
    void stop() throws Exception {
        proxy.stop();
        // Only lobby needs closing here; the survival socket was already closed during setup.
        lobby.close();
    }

    private void writeConfig(String... fromTo) throws Exception {
        File config = new File(dir, "plugins/BotEventsAddon/config.yml");
        config.getParentFile().mkdirs();
        try (JarFile jar = new JarFile(JAR)) {
            String text = new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), "UTF-8");
            // Even entries are search texts and odd entries their replacements, applied in turn.
            for (int i = 0; i < fromTo.length; i += 2) {
                text = text.replace(fromTo[i], fromTo[i + 1]);
            }
            Files.writeString(config.toPath(), text);
        }
    }

    private List<String> posts(String part) {
        List<String> lines = Console.output().stream().filter(line -> line.contains(part)).collect(Collectors.toList());
        Console.output().clear();
        return lines;
    }

    @Test
    void enableLogsInRegistersTheListenersAndStartsTheEnabledEvents() throws Exception {
        // The first post is the proxy's own online status in the log channel.
        assertEquals(List.of(LOG + "author: Server online, description: Proxy is online., footer: Status, color: #00aa00"), start());
        assertTrue(new File(dir, "plugins/BotEventsAddon/config.yml").isFile());
        proxy.console("tasks");
        List<String> posts = posts("[discord");
        // One tasks run gives two posts: the network status to the log channel and the new-player
        // count to the admin channel.
        assertEquals(2, posts.size(), posts.toString());
        assertTrue(posts.get(0).startsWith(LOG + "author: Network status"));
        assertTrue(posts.get(1).startsWith(ADMIN + "author: New players, description: New players: 0"));
        Plugin plugin = proxy.getPluginManager().getPlugin("BotEventsAddon");
        Object events = plugin.getClass().getMethod("getEvents").invoke(plugin);
        // After stopEventService a tasks run posts nothing, and startEventService brings both
        // posts back.
        events.getClass().getMethod("stopEventService").invoke(events);
        proxy.console("tasks");
        assertEquals(List.of(), posts("[discord"));
        events.getClass().getMethod("startEventService").invoke(events);
        proxy.console("tasks");
        assertEquals(2, posts("[discord").size());
    }

    @Test
    void joinSwitchAndLeaveArePostedToTheLogChannel() throws Exception {
        start();
        proxy.console("join Steve lobby");
        proxy.console("switch Steve survival");
        proxy.console("quit Steve");
        assertEquals(List.of(
                LOG + "author: null, description: **Steve** joined the network., footer: Join, color: #55ff55",
                LOG + "author: null, description: **Steve** moved from lobby to survival., footer: Switch, color: #55ffff",
                LOG + "author: null, description: **Steve** left the network., footer: Leave, color: #ff5555"), posts("[discord"));
    }

    @Test
    void eventsNotEnabledPostNothingAndAdminLogRoutesToTheAdminChannel() throws Exception {
        // The first pair cuts enabled-events down to leave, and the second sends leave posts to
        // the admin channel, so join and switch post nothing.
        writeConfig("  - join\n  - switch\n  - leave\n", "  - leave\n", "  leave:\n    admin-log: false", "  leave:\n    admin-log: true");
        start();
        proxy.console("join Steve lobby");
        proxy.console("switch Steve survival");
        proxy.console("quit Steve");
        assertEquals(List.of(ADMIN + "author: null, description: **Steve** left the network., footer: Leave, color: #ff5555"), posts("[discord"));
    }

    @Test
    void notifyPostsTheNetworkStatus() throws Exception {
        start();
        proxy.console("join Steve lobby");
        // Every line contains the empty string, so this clears all output before the status check.
        posts("");
        proxy.console("tasks");
        String status = posts("Network status").get(0);
        assertTrue(status.startsWith(LOG + "author: Network status, description: Proxy: TPS 20, memory **"), status);
        assertTrue(status.matches(".*uptime 0h 0m \\d+s, online 1, servers 1/2 online, CPU [\\d.]+%, footer: Status, color: #5555ff"), status);
        // used memory (total less free) against the most the JVM may take
        Matcher memory = Pattern.compile("memory \\*\\*([\\d.]+) (\\w)B\\*\\*/\\*\\*([\\d.]+) (\\w)B").matcher(status);
        assertTrue(memory.find(), status);
        // Used memory must stay under half of the JVM maximum; both sides are converted to bytes
        // first.
        assertTrue(bytes(memory.group(1), memory.group(2)) < bytes(memory.group(3), memory.group(4)) / 2, status);
    }

    private static double bytes(String number, String unit) {
        // Scales by the unit letter's place in kMGTPE: k gives 1000, M 1000² and G 1000³, and a
        // letter not in the list gives a factor of 1.
        return Double.parseDouble(number) * Math.pow(1000, "kMGTPE".indexOf(unit) + 1);
    }

    @Test
    void firstTimePlayersAreCountedOnceAcrossARestart() throws Exception {
        start();
        proxy.console("join Steve lobby");
        proxy.console("tasks");
        // Steve's first join counts as one new player.
        assertEquals(List.of(ADMIN + "author: New players, description: New players: 1, footer: Registrations, color: #ffaa00"), posts("New players"));
        proxy.stop();
        start();
        // After the restart Steve is not new again and only Alex counts, so the plugin must
        // remember Steve across the restart for the count to stay at 1.
        proxy.console("join Steve lobby");
        proxy.console("join Alex lobby");
        proxy.console("tasks");
        assertTrue(posts("New players").get(0).contains("New players: 1,"));
    }

    @Test
    void statusPostsWhenAServerGoesOfflineAndComesBack() throws Exception {
        start();
        proxy.console("tasks");
        // With both backends as they were at startup, no status change is posted.
        assertEquals(List.of(), posts("Server o"));
        // Closing the lobby socket makes the next check see lobby as offline.
        lobby.close();
        proxy.console("tasks");
        assertEquals(List.of(ADMIN + "author: Server offline, description: lobby went offline., footer: Status, color: #aa0000"), posts("Server o"));
        // Reopening the same port brings lobby back online.
        lobby = new ServerSocket(servers.get("lobby"));
        proxy.console("tasks");
        assertEquals(List.of(ADMIN + "author: Server online, description: lobby is online., footer: Status, color: #00aa00"), posts("Server o"));
    }

    @Test
    void peakPostsOnlyANewHighestOnlineCount() throws Exception {
        start();
        proxy.console("join Steve lobby");
        proxy.console("tasks");
        assertEquals(List.of(LOG + "author: New peak, description: New player peak: **1** online., footer: Peak, color: #ffff55"), posts("New peak,"));
        proxy.console("join Alex lobby");
        // Alex leaves before the check, so it sees one player, no more than the peak.
        proxy.console("quit Alex");
        proxy.console("tasks");
        assertEquals(List.of(), posts("New peak,"));
    }

    @Test
    void chatMessagesButNotCommandsArePosted() throws Exception {
        start();
        proxy.console("join Steve lobby");
        proxy.console("chat Steve hello all");
        // /spawn is a command and must not be posted.
        proxy.console("chat Steve /spawn");
        assertEquals(List.of(ADMIN + "author: Chat, description: **Steve**: hello all, footer: Chat, color: #aaaaaa"), posts("Chat"));
    }

    @Test
    void tpsCommandRepliesAndOtherMessagesAreIgnored() throws Exception {
        start();
        proxy.console("discord Bob !TPS");
        // Only the first line gets a reply in #commands. The message from bot:Other, the one with
        // the ? prefix and the unknown !nothing produce none.
        proxy.console("discord bot:Other !tps");
        proxy.console("discord Bob ?tps");
        proxy.console("discord Bob !nothing");
        assertEquals(List.of("[discord #commands] author: null, description: TPS: 20, footer: null"), posts("[discord"));
    }

    @Test
    void commandsAreIgnoredWhenBotCommandsIsOff() throws Exception {
        // With bot-commands set to false, even a valid !tps gets no reply.
        writeConfig("bot-commands: true", "bot-commands: false");
        start();
        proxy.console("discord Bob !tps");
        assertEquals(List.of(), posts("[discord"));
    }
}
