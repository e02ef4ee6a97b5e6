/*
 * Runs the plugin jar inside a BukkitServer in a temporary folder and drives it through console
 * lines such as "join Steve" or "Steve stafflist add Bob mod", which act as players. start writes
 * config.yml from the jar's copy, optionally switching storage to MySQL, then boots the server.
 * out collects the messages sent to players and clears the buffer, so each call sees only what
 * came after the previous one. sql checks the database directly, and the file-storage cases read
 * data.yml.
 */
package cz.velvilia.lipetl.stafflist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.BukkitServer;
import standin.Console;

// The MySQL cases use the MariaDB that .ci/run sets up (README): database, user and password stafflist
class StaffListPlusTest {
    private static final File JAR = new File(System.getProperty("plugin.jar"));
    /**
     * Every reply to Steve carries this prefix, so assertions add only the message text.
     */
    private static final String PREFIX = "[to Steve] §8[§bStaffList§8] ";
    @TempDir
    File dir;
    private BukkitServer server;

    private void start(boolean mysql, boolean luckPerms, String... fromTo) throws Exception {
        if (mysql) {
            // Dropping the table first makes each MySQL case start with no stored members.
            sql("DROP TABLE IF EXISTS stafflistplus");
            // With MySQL on, any pairs the caller passed are replaced by the two pairs that turn
            // on both mysql and setuped.
            fromTo = new String[]{"mysql: false", "mysql: true", "setuped: false", "setuped: true"};
        }
        File config = new File(dir, "plugins/StaffListPlus/config.yml");
        config.getParentFile().mkdirs();
        try (JarFile jar = new JarFile(JAR)) {
            String text = new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), "UTF-8");
            // fromTo holds search and replacement pairs, e.g. "mysql: false", "mysql: true" turns
            // one setting on; each pair works on the text the earlier pairs left.
            for (int i = 0; i < fromTo.length; i += 2) {
                text = text.replace(fromTo[i], fromTo[i + 1]);
            }
            Files.writeString(config.toPath(), text);
        }
        // Clearing before boot leaves only this server's log lines for the startup checks.
        Console.output().clear();
        // A null LuckPerms jar boots the server without it, which the plugin reports at startup.
        server = new BukkitServer(dir, JAR, luckPerms ? new File(System.getProperty("luckperms.jar")) : null);
        // Steve is joined and made operator so that his commands pass the permission check;
        // players joined later, such as Alex, are not operators.
        run("join Steve", "op Steve");
    }

    @AfterEach
    void stop() {
        // Disabling the plugin after each test lets it close its storage before the next server
        // starts.
        server.disablePlugin(server.getPlugin());
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    private List<String> out() {
        // Only lines starting with [to are messages to a player; log lines are dropped.
        List<String> lines = Console.output().stream().filter(line -> line.startsWith("[to")).collect(Collectors.toList());
        Console.output().clear();
        return lines;
    }

    private static String sql(String statement) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/stafflist", "stafflist", "stafflist")) {
            // Statements other than SELECT run as updates and return null. A SELECT returns the
            // first column of its first row, or null when there are no rows.
            if (!statement.startsWith("SELECT")) {
                connection.createStatement().executeUpdate(statement);
                return null;
            }
            ResultSet rs = connection.createStatement().executeQuery(statement);
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void enableWithFileStorageCopiesTheFilesAndRegistersCommandsAndListener() throws Exception {
        start(false, false);
        assertTrue(new File(dir, "plugins/StaffListPlus/data.yml").isFile());
        assertTrue(Console.output().contains("[StaffListPlus] LuckPerms not found, support disabled."));
        assertTrue(Console.output().contains("[StaffListPlus] MySQL support is disabled, using local datastorage."));
        // Quitting and rejoining checks that Steve is still listed as online staff after a new
        // join.
        run("Steve stafflist add Steve owner", "quit Steve", "join Steve", "Steve stafflist");
        // Index 0 is the add confirmation, so sublist 1 to 3 holds the online count and the single
        // member line.
        assertEquals(List.of("[to Steve] §7Staff online: §b1", "[to Steve] §bSteve §7- §fowner\n"), out().subList(1, 3));
    }

    @Test
    void enableWithMySQLCreatesTheTable() throws Exception {
        start(true, false);
        assertTrue(Console.output().contains("[StaffListPlus] MySQL support is enabled."));
        assertEquals("stafflistplus", sql("SELECT table_name FROM information_schema.tables WHERE table_name = 'stafflistplus'"));
    }

    @Test
    void mysqlNotSetUpLogsAndDisablesThePlugin() throws Exception {
        // Turning mysql on without setuped leaves the plugin unable to reach storage, so it must
        // log this and disable itself.
        start(false, false, "mysql: false", "mysql: true");
        assertTrue(Console.output().contains("[StaffListPlus] Cant connect to the storage, check configuration!"));
        assertFalse(server.isEnabled());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void addStoresTheMemberOnlyWithThePermission(boolean mysql) throws Exception {
        start(mysql, false);
        // Alex joined without operator rights, so only Steve's add is stored.
        run("join Alex", "Alex stafflist add Bob mod", "Steve stafflist add Bob mod");
        assertEquals(List.of("[to Alex] §8[§bStaffList§8] §cYou do not have permission.", PREFIX + "§aBob was added as mod."), out());
        // The stored rank comes from the table or from data.<nick>.Role in data.yml, depending on
        // the storage in use.
        assertEquals("mod", mysql ? sql("SELECT rank FROM stafflistplus WHERE nick = 'Bob'") : readData("Bob"));
    }

    private String readData(String nick) throws Exception {
        YamlConfiguration data = new YamlConfiguration();
        data.load(new File(dir, "plugins/StaffListPlus/data.yml"));
        return data.getString("data." + nick + ".Role");
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void addAndUpdateTakeTheGroupFromLuckPerms(boolean mysql) throws Exception {
        start(mysql, true);
        assertTrue(Console.output().contains("[StaffListPlus] LuckPerms found! Hooked in!"));
        // lp sets a LuckPerms group. add and update given no group take it from there, and a
        // player without a group is reported as not found.
        run("lp Bob admin", "Steve stafflist add Bob", "lp Bob owner", "Steve stafflist update Bob", "Steve stafflist add Nobody", "Steve stafflist update Nobody");
        assertEquals(List.of(PREFIX + "§aBob was added as admin.", PREFIX + "§aBob is now owner.",
                PREFIX + "§cNobody was not found!", PREFIX + "§cNobody was not found!"), out());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void removeDeletesTheMember(boolean mysql) throws Exception {
        start(mysql, false);
        run("Steve stafflist add Bob mod", "Steve stafflist remove Bob", "Steve stafflist list");
        assertEquals(List.of(PREFIX + "§cBob was removed.", "[to Steve] §7Staff members:\n"), out().subList(1, 3));
        run("Steve stafflist remove Zed");
        // A missing member is reported differently: MySQL storage says it cannot find the user,
        // while file storage confirms the removal.
        assertEquals(mysql ? List.of(PREFIX + "§cCannot find user with nickname §7Zed§c!") : List.of(PREFIX + "§cZed was removed."), out());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void updateChangesTheGroupAndListShowsEveryMember(boolean mysql) throws Exception {
        start(mysql, false);
        run("Steve stafflist add Bob mod", "Steve stafflist add Alex admin", "Steve stafflist update Bob helper", "Steve stafflist list");
        // Sublist 2 to 4 skips the two add confirmations; the list keeps the order in which
        // members were added.
        assertEquals(List.of(PREFIX + "§aBob is now helper.", "[to Steve] §7Staff members:\n§bBob §7- §fhelper\n§bAlex §7- §fadmin\n"), out().subList(2, 4));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void onlineStaffAreListedFromJoinUntilQuitButNotVanished(boolean mysql) throws Exception {
        start(mysql, false);
        run("Steve stafflist add Bob mod", "Steve stafflist add Eve admin", "Steve stafflist");
        assertEquals(List.of("[to Steve] §7Staff online: §b0", "[to Steve] §7No staff member is online.\n"), out().subList(2, 4));
        // Eve joins vanished, so only Bob is counted although both are staff.
        run("join Bob", "join Eve vanished", "Steve stafflist");
        assertEquals(List.of("[to Steve] §7Staff online: §b1", "[to Steve] §bBob §7- §fmod\n"), out());
        if (mysql) {
            // The active column follows the member's presence: 1 after the join and 0 after the
            // quit.
            assertEquals("1", sql("SELECT active FROM stafflistplus WHERE nick = 'Bob'"));
        }
        run("quit Bob", "Steve stafflist");
        assertEquals("[to Steve] §7Staff online: §b0", out().get(0));
        if (mysql) {
            assertEquals("0", sql("SELECT active FROM stafflistplus WHERE nick = 'Bob'"));
        }
    }

    @Test
    void removedMemberJoiningIsNotListed() throws Exception {
        start(false, false);
        // Bob is removed before joining, so his join must not put him on the online list.
        run("Steve stafflist add Bob mod", "Steve stafflist remove Bob", "join Bob", "Steve stafflist");
        assertEquals(List.of("[to Steve] §7Staff online: §b0", "[to Steve] §7No staff member is online.\n"), out().subList(2, 4));
    }

    @Test
    void anythingElseShowsTheHelp() throws Exception {
        start(false, false);
        run("Steve stafflist foo");
        List<String> help = out();
        assertEquals(6, help.size());
        assertEquals("[to Steve] §b/stafflist §7- the online staff", help.get(0));
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        start(false, false);
        File config = new File(dir, "plugins/StaffListPlus/config.yml");
        // The copied config is edited on disk, and the reload must make the plugin use the new
        // reload message.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("&7Plugin was reloaded!", "&7Reloaded again"));
        run("Steve stafflist-reload");
        assertEquals(List.of(PREFIX + "§7Reloaded again"), out());
    }

    @Test
    void asyncWorkRunsOnAsyncThreadWorkerThreads() throws Exception {
        start(true, false);
        // Plugin classes live in the plugin's class loader, so the connection object, its async()
        // and ThrowableConsumer are reached by reflection.
        Object mysql = server.getPlugin().getClass().getMethod("getConnection").invoke(server.getPlugin());
        Object async = mysql.getClass().getMethod("async").invoke(mysql);
        Class<?> consumer = server.getPlugin().getClass().getClassLoader().loadClass("cz.dorsavik.easymysql.utils.ThrowableConsumer");
        List<String> threads = new CopyOnWriteArrayList<>();
        // A dynamic proxy implements ThrowableConsumer. Its handler records the thread name joined
        // with whether the given connection is valid within one second.
        Object work = Proxy.newProxyInstance(consumer.getClassLoader(), new Class<?>[]{consumer}, (proxy, method, args) -> {
            threads.add(Thread.currentThread().getName() + ((Connection) args[0]).isValid(1));
            return null;
        });
        async.getClass().getMethod("schedule", consumer).invoke(async, work);
        // Polls every 50 ms for at most 100 rounds, about five seconds, until the job has run.
        for (int i = 0; i < 100 && threads.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Expects e.g. "EasyMySQL Worker #1true": a worker thread with a one-digit id and a valid
        // connection.
        assertTrue(threads.get(0).matches("EasyMySQL Worker #\\dtrue"), threads.toString());
        // the idle workers hold no pooled connection
        Field dataSource = mysql.getClass().getDeclaredField("dataSource");
        dataSource.setAccessible(true);
        // Reads the private pool through reflection to ask Hikari how many connections are in use.
        Object pool = dataSource.get(mysql).getClass().getMethod("getHikariPoolMXBean").invoke(dataSource.get(mysql));
        Method active = pool.getClass().getMethod("getActiveConnections");
        // The job's connection may still be on its way back to the pool, so the count is polled
        // until it drops to zero.
        for (int i = 0; i < 100 && (int) active.invoke(pool) > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, active.invoke(pool));
    }
}
