/*
 * Sends one configured announcement to a backend server as plugin messages, in a plain and a
 * hex-colored variant, through the sending player's connection. With no argument it picks the next
 * entry of the enabled message list in rotation; with an argument like /name it sends that named
 * message and tags it with the player's name. The chosen name is kept in the command field, which
 * execute sets before the send methods read it, and execute is synchronized so those steps are not
 * interleaved between calls.
 */
package cz.velvilia.lipetl.globalannouncement.commands;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import cz.velvilia.lipetl.globalannouncement.GlobalAnnouncement;

import java.util.Collection;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AnnCommand extends Command {
    private final GlobalAnnouncement plugin;
    /**
     * Index of the next message in the rotation; it advances after every completed send, including
     * ones triggered by name.
     */
    private int selected = 0;
    private String command;

    public AnnCommand(GlobalAnnouncement plugin) {
        super("ann");
        this.plugin = plugin;
    }

    public synchronized void execute(CommandSender sender, String[] args) {
        // Console and other non-player senders are ignored, since the data is sent over a player's
        // server connection.
        if (!(sender instanceof ProxiedPlayer)) {
            return;
        }
        final ProxiedPlayer player = (ProxiedPlayer) sender;
        StringBuilder noHexLines = new StringBuilder();
        StringBuilder hexLines = new StringBuilder();
        List<String> enabled = this.plugin.getEnabledMessages();
        String endData;
        if (args.length > 0) {
            // The argument carries a leading slash, as ChatListener dispatches ann /name;
            // substring(1) turns /help into help. A name not in the enabled list ends the command
            // without sending anything.
            String cmd = args[0].substring(1);
            this.command = null;
            for (final String message : enabled) {
                if (message.equals(cmd)) {
                    this.command = cmd;
                    break;
                }
            }
            if (this.command == null) {
                return;
            }
            endData = player.getName();
        } else {
            // Wraps the rotation: with three enabled messages, selected runs 0, 1, 2, and on
            // reaching 3 is reset to 0 before the lookup.
            int size = enabled.size() - 1;
            if (this.selected > size) {
                this.selected = 0;
            }
            this.command = enabled.get(this.selected);
            endData = "end";
        }
        // raw-text lines are joined with no separator, so entries a and b become ab.
        for (String line : plugin.getConfig().get().getStringList("announcements.no-hex.messages." + command + ".raw-text")) {
            noHexLines.append(line);
        }
        for (String line : plugin.getConfig().get().getStringList("announcements.hex.messages." + command + ".raw-text")) {
            hexLines.append(line);
        }
        // Each variant is sent independently and is skipped when the player's server is in that
        // variant's disabled-servers list.
        sendCustomDataNoHex(player, parseEmojis(noHexLines.toString()), plugin.getConfig().get().getString("announcements.no-hex.messages." + command + ".type"), plugin.getConfig().get().getString("announcements.no-hex.messages." + command + ".button-text"), plugin.getConfig().get().getString("announcements.no-hex.messages." + command + ".button-type"), plugin.getConfig().get().getString("announcements.no-hex.messages." + command + ".button-action"), plugin.getConfig().get().getString("announcements.no-hex.messages." + command + ".button-line"), plugin.getConfig().get().getString("announcements.no-hex.messages." + command + ".button-hover-text"), endData);
        sendCustomDataHex(player, parseEmojis(hexLines.toString()), plugin.getConfig().get().getString("announcements.hex.messages." + command + ".type"), plugin.getConfig().get().getString("announcements.hex.messages." + command + ".button-text"), plugin.getConfig().get().getString("announcements.hex.messages." + command + ".button-type"), plugin.getConfig().get().getString("announcements.hex.messages." + command + ".button-action"), plugin.getConfig().get().getString("announcements.hex.messages." + command + ".button-line"), plugin.getConfig().get().getString("announcements.hex.messages." + command + ".button-hover-text"), endData);
        ++this.selected;
    }

    public void sendCustomDataNoHex(ProxiedPlayer player, String lines, String type, String btnText, String btnType, String btnAction, String btnLine, String btnHover, String endData) {
        Collection<ProxiedPlayer> networkPlayers = ProxyServer.getInstance().getPlayers();
        if (networkPlayers == null || networkPlayers.isEmpty()) {
            return;
        }
        // Compared with the exact name of the backend server the player is currently connected to.
        for (String server : plugin.getConfig().get().getStringList("announcements.no-hex.messages." + command + ".disabled-servers")) {
            if (player.getServer().getInfo().getName().equals(server)) {
                return;
            }
        }
        // Eight values go out as four messages of two fields each, and each field is marked by its
        // prefix.
        this.sendData(player, "nohex-lines;;", "nohex-type;;", lines, type);
        this.sendData(player, "nohex-btnText;;", "nohex-btnType;;", btnText, btnType);
        this.sendData(player, "nohex-btnAction;;", "nohex-btnLine;;", btnAction, btnLine);
        this.sendData(player, "nohex-btnHover;;", "nohex-end;;", btnHover, endData);
    }

    public void sendCustomDataHex(ProxiedPlayer player, String lines, String type, String btnText, String btnType, String btnAction, String btnLine, String btnHover, String endData) {
        Collection<ProxiedPlayer> networkPlayers = ProxyServer.getInstance().getPlayers();
        if (networkPlayers == null || networkPlayers.isEmpty()) {
            return;
        }
        for (String server : plugin.getConfig().get().getStringList("announcements.hex.messages." + command + ".disabled-servers")) {
            if (player.getServer().getInfo().getName().equals(server)) {
                return;
            }
        }
        this.sendData(player, "hex-lines;;", "hex-type;;", lines, type);
        this.sendData(player, "hex-btnText;;", "hex-btnType;;", btnText, btnType);
        this.sendData(player, "hex-btnAction;;", "hex-btnLine;;", btnAction, btnLine);
        this.sendData(player, "hex-btnHover;;", "hex-end;;", btnHover, endData);
    }

    private void sendData(ProxiedPlayer player, String dataFirstType, String dataSecondType, String firstPart, String secondPart) {
        // The payload is three UTF strings: DataChannel, then each prefix joined to its value, so
        // prefix nohex-lines;; with value Hi gives nohex-lines;;Hi.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("DataChannel");
        out.writeUTF(dataFirstType + firstPart);
        out.writeUTF(dataSecondType + secondPart);
        // Goes only to the backend server the player is on, on the my:channel channel.
        player.getServer().getInfo().sendData("my:channel", out.toByteArray());
    }

    private String parseEmojis(String rawMessage) {
        String message = rawMessage;
        for (String emoji : plugin.getEnabledEmojis()) {
            // Each enabled emoji token is replaced everywhere in the message by the value stored
            // under emojis.<token> in the emoji file.
            if (message.contains(emoji)) {
                message = message.replace(emoji, plugin.getEmoji().get().getString("emojis." + emoji));
            }
        }
        return message;
    }
}
