/* Stand-in for the Bukkit API (not served by any registry): only the members the plugins call. See standin.BukkitServer. */
package org.bukkit;

public enum ChatColor {
    /**
     * No colour constants here, unlike Bukkit.
     */
    ;

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) > -1) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
