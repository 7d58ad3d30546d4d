/*
 * Stand-in for the game client (Minecraft), not the real class: the world, the open screen, the
 * window and the vanilla key mappings, as far as the mod reaches them. It draws nothing.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    public static final int WINDOW_WIDTH = 640;
    public static final int WINDOW_HEIGHT = 360;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    /** The host's part: whether the game window has the focus. */
    public boolean windowActive = true;
    private final TextInputManager textInputManager = new TextInputManager();

    private Minecraft() {
        String[][] vanilla = {{"key.forward", "keyboard.w"}, {"key.back", "keyboard.s"}, {"key.left", "keyboard.a"},
                {"key.right", "keyboard.d"}, {"key.jump", "keyboard.space"}, {"key.sneak", "keyboard.left.shift"},
                {"key.chat", "keyboard.t"}, {"key.inventory", "keyboard.e"}, {"key.attack", "mouse.left"}, {"key.use", "mouse.right"}};
        for (String[] mapping : vanilla) {
            InputConstants.Key key = InputConstants.getKey("key." + mapping[1]);
            new KeyMapping(mapping[0], key.getType(), key.getValue(), KeyMapping.Category.MISC);
        }
    }

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Closes the open screen (removed) and opens the given one, sized to the window; null opens none. */
    public void setScreenAndShow(Screen screen) {
        Screen old = gui.screen();
        if (old != null) old.removed();
        gui.setScreen(screen);
        if (screen != null) screen.init(WINDOW_WIDTH, WINDOW_HEIGHT);
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    /** A pause screen is open. */
    public boolean isPaused() {
        return gui.screen() != null && gui.screen().isPauseScreen();
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }
}
