/*
 * Loads the jar named by the plugin.jar property into a standin.BungeeProxy over a fresh temporary
 * folder with servers lobby and limbo. Tests drive it with console lines such as join, chat, op
 * and tasks, and check the lines Console captured. Each test calls start itself, so it can first
 * write its own config.yml, and stop calls proxy.stop after every test. output filters the
 * captured lines by prefix, then clears them all.
 */
package cz.velvilia.lipetl.globalannouncement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BungeeProxy;
import standin.Console;

class GlobalAnnouncementTest {
    /**
     * Without the plugin.jar property, new File(null) throws, so the class cannot load and no test
     * runs.
     */
    private static final File JAR = new File(System.getProperty("plugin.jar"));
    @TempDir
    File dir;
    private BungeeProxy proxy;

    private void start() throws Exception {
        // Console.output() is reached statically, so lines left by an earlier test are dropped
        // before the new proxy starts.
        Console.output().clear();
        proxy = new BungeeProxy(dir, Map.of("lobby", 1, "limbo", 2), List.of(JAR));
    }

    @AfterEach
    void stop() {
        proxy.stop();
    }

    private List<String> output(String start) {
        List<String> lines = Console.output().stream().filter(line -> line.startsWith(start)).collect(Collectors.toList());
        // Clears every captured line, matching or not, so a later call with another prefix sees
        // only newer lines.
        Console.output().clear();
        return lines;
    }

    private void writeConfig(String from, String to) throws Exception {
        File config = new File(dir, "plugins/GlobalAnnouncement/config.yml");
        config.getParentFile().mkdirs();
        try (JarFile jar = new JarFile(JAR)) {
            String text = new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), "UTF-8");
            // String.replace changes every occurrence, and a from that is absent writes the jar's
            // text unchanged, with no error.
            Files.writeString(config.toPath(), text.replace(from, to));
        }
    }

    @Test
    void enableCopiesTheFilesAndRegistersCommandsListenerAndTimer() throws Exception {
        start();
        for (String name : new String[]{"config.yml", "emoji.yml", "announcements.yml"}) {
            assertTrue(new File(dir, "plugins/GlobalAnnouncement/" + name).isFile(), name);
        }
        assertTrue(proxy.getPluginManager().isExecutableCommand("ann", proxy.getConsole()));
        assertTrue(proxy.getPluginManager().isExecutableCommand("ann-reload", proxy.getConsole()));
        assertEquals(List.of("INFO: [GlobalAnnouncement] was enabled!"), output("INFO: [GlobalAnnouncement]"));
        proxy.console("join Steve lobby");
        proxy.console("chat Steve /vote");
        // Each announcement arrives as eight plugin messages on the player's server, four with
        // nohex- keys and then four with hex- keys, as the timer test checks.
        assertEquals(8, output("[lobby]").size());
        proxy.console("tasks");
        assertEquals(8, output("[lobby]").size());
    }

    @Test
    void invalidRateUnitLogsTheWarningAndUsesMinutes() throws Exception {
        writeConfig("rate-unit: MINUTES", "rate-unit: FORTNIGHTS");
        start();
        // contains rather than equals, so other warnings at start do not fail the test.
        assertTrue(output("WARNING").contains("WARNING: [GlobalAnnouncement] Invalid time unit specified for 'plugin.rate-unit', using MINUTES."));
        proxy.console("join Steve lobby");
        proxy.console("tasks");
        assertEquals(8, output("[lobby]").size());
    }

    @Test
    void timerSendsTheNextMessageThroughTheFirstPlayerToTheirServer() throws Exception {
        start();
        proxy.console("join Steve lobby");
        proxy.console("join Alex limbo");
        proxy.console("tasks");
        List<String> sent = output("[");
        // The prefix [ matches both servers, so eight lines in all means Alex on limbo got none
        // while Steve, who joined first, got them.
        assertEquals(8, sent.size());
        assertEquals("[lobby] plugin message on my:channel: DataChannel | nohex-lines;;&aWelcome to the network ❤ | nohex-type;;chat", sent.get(0));
        assertEquals("[lobby] plugin message on my:channel: DataChannel | nohex-btnHover;;&7Read the rules | nohex-end;;end", sent.get(3));
        assertEquals("[lobby] plugin message on my:channel: DataChannel | hex-lines;;&#55FF55Welcome to the network ❤ | hex-type;;chat", sent.get(4));
        assertTrue(sent.get(7).endsWith("hex-end;;end"));
        proxy.console("tasks");
        assertTrue(output("[lobby]").get(0).contains("nohex-lines;;&6Vote for us ★"));
    }

    @Test
    void serverInDisabledServersGetsNothing() throws Exception {
        start();
        proxy.console("join Alex limbo");
        proxy.console("tasks");
        assertEquals(8, output("[limbo]").size());
        proxy.console("tasks");
        assertEquals(List.of(), output("[limbo]"));
    }

    @Test
    void customCommandIsCancelledAndSentForThatPlayerAlone() throws Exception {
        start();
        proxy.console("join Steve lobby");
        proxy.console("chat Steve /vote");
        List<String> sent = output("[lobby]");
        assertEquals(8, sent.size());
        assertTrue(sent.get(0).contains("nohex-lines;;&6Vote for us ★"));
        // For a command, the last field carries the player's name where the timer's messages carry
        // end.
        assertTrue(sent.get(7).endsWith("hex-end;;Steve"));
        // The command is cancelled, so it never shows as chat, while an unknown one like /spawn
        // passes through.
        assertFalse(sent.contains("[lobby] <Steve> /vote"));
        proxy.console("chat Steve /spawn");
        assertEquals(List.of("[lobby] <Steve> /spawn"), output("[lobby]"));
    }

    @Test
    void reloadReadsTheFilesRestartsTheTimerAndRepliesInColour() throws Exception {
        start();
        proxy.console("join Steve lobby");
        // Written after start, so the new reply only takes effect through the reload below.
        writeConfig("'&aGlobalAnnouncement &#FFAA00reloaded!'", "'&bReloaded &#12ab34now'");
        proxy.console("chat Steve /ann-reload");
        assertEquals(List.of("[to Steve] no_permission"), output("[to"));
        proxy.console("op Steve");
        proxy.console("chat Steve /ann-reload");
        // &b becomes §b and &#12ab34 becomes Bungee's hex form §x§1§2§a§b§3§4, lower-case as
        // written.
        assertEquals(List.of("[to Steve] §bReloaded §x§1§2§a§b§3§4now"), output("[to"));
        proxy.console("tasks");
        assertEquals(List.of("INFO: [GlobalAnnouncement] Sent announcement to all players."), output("INFO: [GlobalAnnouncement] Sent"));
    }
}
