/*
 * Stand-in for the game client's text input manager (Minecraft), not the real class: there is no
 * input method or on-screen keyboard here to start or stop.
 */
package net.minecraft.client;

public class TextInputManager {
    public void onTextInputFocusChange(Object owner, boolean focused) {
        // Typed characters reach the focused widget without an input method.
    }
}
