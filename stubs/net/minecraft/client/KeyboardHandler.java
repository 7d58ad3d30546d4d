/*
 * Stand-in for the game client's KeyboardHandler (Minecraft), not the real class: the system
 * clipboard, kept in memory.
 */
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
