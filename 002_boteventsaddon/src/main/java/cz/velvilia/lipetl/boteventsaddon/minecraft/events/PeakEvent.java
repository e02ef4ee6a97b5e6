/*
 * Tracks the highest online count since setUp, checking every five seconds after a five-second
 * delay, and posts each time the count beats it.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.events;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.minecraft.utils.MessuredEvents;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.scheduler.ScheduledTask;

public class PeakEvent implements MessuredEvents {

    /**
     * Starts at 0 and is kept only in memory, so the first check with anyone online posts.
     */
    private int peak;
    private BotEventsAddon plugin = null;
    private ScheduledTask updateTask;
    private final Runnable updateRunnable = () -> {
        int online = this.plugin.getProxy().getOnlineCount();
        // Only a strictly higher count posts. If the peak is 1 and a second player joins and
        // leaves between checks, the check sees 1 and posts nothing.
        if (online > this.peak) {
            this.peak = online;
            this.plugin.getLogger().info("New peak: " + online);
            this.plugin.sendEvent("peak", this.plugin.getConfig().get().getString("discord.peak.text").replace("%peak%", "" + online));
        }
    };

    @Override
    public void setUp(BotEventsAddon plugin) {
        this.plugin = plugin;
        startTheEvent(plugin);
    }

    public void startTheEvent(BotEventsAddon plugin) {
        this.updateTask = plugin.getProxy().getScheduler().schedule(plugin, updateRunnable, 5, 5, TimeUnit.SECONDS);
    }

    public ScheduledTask getUpdateTask() {
        return this.updateTask;
    }
}
