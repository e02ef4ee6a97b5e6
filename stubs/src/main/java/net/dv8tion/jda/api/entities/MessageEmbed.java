/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api.entities;

import java.awt.Color;

public class MessageEmbed {
    private final String text;

    public MessageEmbed(String author, String description, String footer, Color color) {
        this.text = "author: " + author + ", description: " + description + ", footer: " + footer
                + (color == null ? "" : String.format(", color: #%06x", color.getRGB() & 0xffffff));
    }

    @Override
    public String toString() {
        return text;
    }
}
