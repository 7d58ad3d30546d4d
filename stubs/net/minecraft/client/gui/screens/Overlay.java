/*
 * Stand-in for the game client's Overlay (Minecraft), not the real class: something, such as the
 * loading overlay, drawn over every screen.
 */
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
