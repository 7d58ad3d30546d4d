/* Stand-in for the game client's typed-character event (Minecraft), not the real class. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
