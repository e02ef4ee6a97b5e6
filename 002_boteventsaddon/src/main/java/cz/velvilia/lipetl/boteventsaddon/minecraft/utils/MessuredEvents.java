package cz.velvilia.lipetl.boteventsaddon.minecraft.utils;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;

import net.md_5.bungee.api.scheduler.ScheduledTask;

/**
 * An event source that the event service sets up.
 */
public interface MessuredEvents {

    void setUp(BotEventsAddon plugin);

    // The repeating task that setUp started, if any
    default ScheduledTask getUpdateTask() {
        return null;
    }
}
