/*
 * Turns each &#RRGGBB code into BungeeCord's hex colour form, so &#12ab34 becomes §x§1§2§a§b§3§4,
 * and copies all other text unchanged.
 */
package cz.velvilia.lipetl.globalannouncement.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

public class HexColors {
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");

    // &#RRGGBB becomes Bungee's hex colour; the & codes are left for translateAlternateColorCodes
    public static String translateHexColorCodes(String text) {
        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // appendReplacement treats $ and backslash specially, but the colour string holds only
            // § and letters or digits.
            matcher.appendReplacement(sb, ChatColor.of("#" + matcher.group(1)).toString());
        }
        return matcher.appendTail(sb).toString();
    }
}
