/* Stand-in for the game's chat formatting codes (Minecraft), not the real class: the colours the mod uses. */
package net.minecraft;

public enum ChatFormatting {
    GREEN, RED
}
