/*
 * Stand-in for the game client's Font (Minecraft), not the real class: a fixed advance of six
 * pixels per character and a line height of nine.
 */
package net.minecraft.client.gui;

public class Font {
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / ADVANCE);
        return fits >= text.codePointCount(0, text.length()) ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }
}
