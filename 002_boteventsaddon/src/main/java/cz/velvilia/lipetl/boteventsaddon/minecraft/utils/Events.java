/*
 * Tracks registration and message counters, and starts or stops the measured events named in the
 * config. A static table maps config names to single event instances. startEventService sets up
 * each enabled event with the plugin. stopEventService cancels each enabled event's update task
 * and, for events that are Listeners, unregisters them from the proxy plugin manager.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.utils;

import cz.velvilia.lipetl.boteventsaddon.BotEventsAddon;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.ChatEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.PeakEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.RegisterEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.StatusCheckEvent;
import cz.velvilia.lipetl.boteventsaddon.minecraft.events.TpsEvent;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.plugin.Listener;

public class Events {

    private int newRegistrations; //Number of registrations since last reset
    private int newRegistrationsDaily; //Number of registrations of the last day
    private int sendedMessages; //Number of sendMessage called by plugin from last day

    //Should contain all available events
    private final static Map<String, MessuredEvents> AVAILABLE_EVENTS = new HashMap<>();

    static {
        // The map is static, so every Events instance shares these five event objects; a config
        // name that is not one of these keys is skipped without error.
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

        //Registers all events  from config
        for (String event : plugin.getEnabledEvents()) {

            // Names from getEnabledEvents must match a key exactly, e.g. "notify" sets up the
            // TpsEvent.
            if (AVAILABLE_EVENTS.containsKey(event)) {
                AVAILABLE_EVENTS.get(event).setUp(plugin);

            }
        }
    }

    public void stopEventService() {

        //Cancels the task and unregisters the listener of all events from config
        for (String event : plugin.getEnabledEvents()) {

            if (AVAILABLE_EVENTS.containsKey(event)) {
                MessuredEvents messured = AVAILABLE_EVENTS.get(event);
                // An event may have no update task yet, so a null task is skipped rather than
                // cancelled.
                if (messured.getUpdateTask() != null) {
                    messured.getUpdateTask().cancel();
                }
                if (messured instanceof Listener) {
                    plugin.getProxy().getPluginManager().unregisterListener((Listener) messured);
                }
            }
        }
    }

    public void incrementRegisteredPlayers() {
        // One call raises all three counters by one, so sendedMessages also grows with each
        // registration.
        newRegistrations++;
        newRegistrationsDaily++;
        sendedMessages++;
    }

    /**
     * Clears only newRegistrations; the daily count and message count stay until resetDaily.
     */
    public void resetRegisteredPlayers() {
        newRegistrations = 0;
    }

    public void resetDaily() {
        newRegistrationsDaily = 0;
        sendedMessages = 0;
    }

    public int getNewRegistrations() {
        return newRegistrations;
    }

    public int getNewRegistrationsDaily() {
        return newRegistrationsDaily;
    }

    public int getSendedMessages() { return sendedMessages; }

}
