/*
 * Stand-in for the game client's ChatComponent (Minecraft), not the real class: only the ways
 * the chat screen can be opened.
 */
package net.minecraft.client.gui.components;

public final class ChatComponent {
    private ChatComponent() {
    }

    public enum ChatMethod {
        MESSAGE
    }
}
