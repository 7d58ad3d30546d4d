/* Stand-in for the game's text component (Minecraft), not the real class: a line of text. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }

    /** Colours are not drawn here, so the text stays as it is. */
    public Component withStyle(ChatFormatting formatting) {
        return this;
    }
}
