package cz.velvilia.lipetl.boteventsaddon.minecraft.utils;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;

public interface MessuredEvents {

    void setUp(BotEventsAddon plugin);
}
