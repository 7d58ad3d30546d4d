/*
 * Stand-in for the game client's key event (Minecraft), not the real class: the SDL scancode, the
 * SDL keycode and the SDL modifier bits.
 */
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {
}
