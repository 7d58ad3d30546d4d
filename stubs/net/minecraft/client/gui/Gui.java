/*
 * Stand-in for the game client's Gui (Minecraft), not the real class: the open screen, the
 * overlay and the chat screen.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;
    private Overlay overlay;

    public Screen screen() {
        return screen;
    }

    /** Set by {@link Minecraft#setScreenAndShow}. */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    /** The host's part: a loading overlay covers the game, or null when none does. */
    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public void openChatScreen(ChatComponent.ChatMethod method) {
        Minecraft.getInstance().setScreenAndShow(new ChatScreen());
    }
}
