/* Stand-in for JDA 4 (not on Maven Central): only the members the plugins call. See standin.Discord. */
package net.dv8tion.jda.api;

import java.awt.Color;
import java.time.temporal.TemporalAccessor;

import net.dv8tion.jda.api.entities.MessageEmbed;

public class EmbedBuilder {
    private String author;
    private String description;
    private String footer;
    private Color color;

    public EmbedBuilder setAuthor(String name, String url, String iconUrl) {
        this.author = name;
        return this;
    }

    public EmbedBuilder setDescription(CharSequence description) {
        this.description = description.toString();
        return this;
    }

    /**
     * The timestamp is ignored in this stub, unlike JDA, where it shows on the built embed.
     */
    public EmbedBuilder setTimestamp(TemporalAccessor timestamp) {
        return this;
    }

    public EmbedBuilder setColor(Color color) {
        this.color = color;
        return this;
    }

    public EmbedBuilder setFooter(String text) {
        this.footer = text;
        return this;
    }

    public MessageEmbed build() {
        return new MessageEmbed(author, description, footer, color);
    }
}
