package cz.velvilia.lipetl.boteventsaddon.minecraft.utils;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.ChatEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.PeakEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.RegisterEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.StatusCheckEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.TpsEvent;

import java.util.HashMap;
import java.util.Map;

public class Events {

    private int newRegistrations;
    private int newRegistrationsDaily;
    private int sendedMessages;
    private final static Map<String, MessuredEvents> AVAILABLE_EVENTS = new HashMap<>();

    static {
        AVAILABLE_EVENTS.put("notify", new TpsEvent());
        AVAILABLE_EVENTS.put("registrations", new RegisterEvent());
        AVAILABLE_EVENTS.put("status", new StatusCheckEvent());
        AVAILABLE_EVENTS.put("peak", new PeakEvent());
        AVAILABLE_EVENTS.put("chat", new ChatEvent());
    }

    private final BotEventsAddon plugin;

    public Events(BotEventsAddon plugin) {
        this.plugin = plugin;
    }

    public void startEventService() {
        for (String event : plugin.getEnabledEvents()) {
            if (AVAILABLE_EVENTS.containsKey(event)) {
                AVAILABLE_EVENTS.get(event).setUp(plugin);
            }
        }
    }

    public void stopEventService() {
        for (String event : plugin.getEnabledEvents()) {
            if (AVAILABLE_EVENTS.containsKey(event)) {
                AVAILABLE_EVENTS.get(event).setUp(plugin);
            }
        }
    }


    public void incrementRegisteredPlayers() {
        this.newRegistrations++;
        this.newRegistrationsDaily++;
        this.sendedMessages++;
    }

    public void resetRegisteredPlayers() {
        this.newRegistrations = 0;
    }

    public void resetDaily() {
        this.newRegistrationsDaily = 0;
        this.sendedMessages = 0;
    }

    public int getNewRegistrations() {
        return this.newRegistrations;
    }

    public int getNewRegistrationsDaily() {
        return this.newRegistrationsDaily;
    }

    public int getSendedMessages() {
        return this.sendedMessages;
    }
}
