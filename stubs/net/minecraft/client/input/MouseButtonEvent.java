/* Stand-in for the game client's mouse button event (Minecraft), not the real class: SDL buttons, 1 left, 2 middle, 3 right. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
