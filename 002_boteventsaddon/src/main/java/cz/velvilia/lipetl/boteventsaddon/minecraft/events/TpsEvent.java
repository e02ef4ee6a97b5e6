/*
 * Posts a proxy status report to Discord at a fixed interval. Each scheduled run refreshes the
 * config, formats the plugin's TPS and calls postData. postData resolves the channel and collects
 * memory use, uptime, online players, backend server counts and a CPU reading. It substitutes
 * these into the configured text and sends the embed. The interval comes from
 * intervals.events-rate in minutes, and a missing channel surfaces as an IOException that the run
 * logs.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.events;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.discord.commands.framework.EmbedUtils;
import cz.velvilia.lipetl.boteventsaddon.minecraft.utils.CPUDaemon;
import cz.velvilia.lipetl.boteventsaddon.minecraft.utils.MessuredEvents;

import java.awt.Color;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.TextChannel;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;

public class TpsEvent implements MessuredEvents {

    /**
     * "#.##" prints at most two decimals and drops trailing zeros. For example, 19.996 becomes
     * "20" and 19.5 stays "19.5".
     */
    public static final DecimalFormat FORMAT = new DecimalFormat("#.##");

    private Configuration config;
    private BotEventsAddon plugin = null;
    private ScheduledTask updateTask;
    private final Runnable updateRunnable = () -> {
        // Must come before postData, which reads this.config.
        this.config = this.plugin.getConfig().get();
        final String tps = TpsEvent.FORMAT.format(this.plugin.getTps().getTPS());
        try {
            postData(tps, this.plugin);
            this.plugin.getLogger().info("TPS: " + tps);
            this.plugin.getLogger().info("Successfully POST data to an API server.");
        } catch (IOException e) {
            this.plugin.getLogger().info("Cant POST data to an API server is the server down?");
        }
    };

    @Override
    public void setUp(BotEventsAddon plugin) {
        this.plugin = plugin;
        startTheEvent(plugin);
    }

    private void postData(String tps, BotEventsAddon plugin) throws IOException {
        TextChannel txt = null;
        EmbedBuilder embed = EmbedUtils.defaultEmbed();
        long serverUptime = System.currentTimeMillis() - plugin.getStartMillis();
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Heap in use is the allocated heap minus its free part. The limit shown is the JVM's
        // maximum heap.
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        String memoryUsage = "**" + convertBytes(usedMemory) + "**/**" + convertBytes(maxMemory) + "**";
        try {
            if (this.config.getBoolean("discord.status.admin-log")) {
                txt = plugin.getBot().getJda().getGuildById(this.config.getString("discord.guild-id")).getTextChannelById(this.config.getString("discord.admin-log-channel-id"));
            } else {
                txt = plugin.getBot().getJda().getGuildById(this.config.getString("discord.guild-id")).getTextChannelById(this.config.getString("discord.log-channel-id"));
            }
        } catch (Exception e) {
            plugin.getLogger().info("Cant find guild Id: " + this.config.getString("discord.guild-id") + " or TextChannel Id: " + this.config.getString("discord.log-channel-id") + "!");
        }
        // Checked before any server is probed, so a run without a channel does no network work.
        if (txt == null) {
            throw new IOException("No text channel");
        }
        final StringBuilder sb = new StringBuilder();
        for (final String line : this.config.getStringList("discord.status.text")) {
            sb.append(line);
        }
        int onlineServers = 0;
        for (final String server : plugin.getProxy().getServers().keySet()) {
            if (isReachable(plugin.getProxy().getServers().get(server).getAddress())) {
                onlineServers++;
            }
        }
        // "%server%" does not occur inside "%servers%" or "%serversonline%" because of its closing
        // percent sign, so the replacement order does not matter.
        String description = sb.toString().replace("%server%", plugin.getConfig().get().getString("server-name"))
                .replace("%tps%", tps)
                .replace("%memory%", memoryUsage)
                .replace("%uptime%", convertMillis(serverUptime))
                .replace("%online%", "" + plugin.getProxy().getOnlineCount())
                .replace("%servers%", "" + plugin.getProxy().getServers().size())
                .replace("%serversonline%", "" +  onlineServers)
                .replace("%cpu%", FORMAT.format(CPUDaemon.get() * 10000.0 / 100.0) + "%");
        embed.setAuthor(this.config.getString("discord.status.title"), this.config.getString("discord.status.link"), this.config.getString("discord.status.image"))
                .setDescription(description)
                .setTimestamp(new Date().toInstant())
                .setColor(Color.decode(this.config.getString("discord.colors.status-color")))
                .setFooter(this.config.getString("discord.status.footer"));
        txt.sendMessage(embed.build()).queue();
    }


    /**
     * Uses decimal, 1000-based units. Values from -999 to 999 print as plain bytes. Otherwise the
     * value is divided by 1000 while its magnitude is at least 999,950, and the unit steps from k
     * to M, G and so on. One final division is shown with one decimal. For example, 1,500,000
     * becomes 1500 with M and prints "1.5 MB". The value 999,960 becomes 999 with M and prints
     * "1.0 MB" rather than "1000.0 kB".
     */
    private String convertBytes(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999_950L || bytes >= 999_950L) {
            bytes /= 1000L;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    /**
     * Hours are not wrapped into days. For example, 3,725,000 ms gives 1h, the 125,000 ms left
     * give 2m, and the final 5,000 ms give 5s: "1h 2m 5s".
     */
    private String convertMillis(long uptime) {
        return String.format("%dh %dm %ds",
                TimeUnit.MILLISECONDS.toHours(uptime),
                TimeUnit.MILLISECONDS.toMinutes(uptime % (1000 * 60 * 60)),
                TimeUnit.MILLISECONDS.toSeconds(uptime % (1000 * 60 * 60) % (1000 * 60)));
    }

    public void startTheEvent(BotEventsAddon plugin) {
        // The same config value serves as both initial delay and period, in minutes. It is read
        // only when the task is scheduled.
        this.updateTask = plugin.getProxy().getScheduler().schedule(plugin, updateRunnable, plugin.getConfig().get().getInt("intervals.events-rate"), plugin.getConfig().get().getInt("intervals.events-rate"), TimeUnit.MINUTES);
    }

    private boolean isReachable(InetSocketAddress address) {
        // Any IOException, including a refusal or the 500 ms timeout, counts as unreachable.
        try (Socket socket = new Socket()) {
            socket.connect(address, 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public ScheduledTask getUpdateTask() {
        return this.updateTask;
    }
}
