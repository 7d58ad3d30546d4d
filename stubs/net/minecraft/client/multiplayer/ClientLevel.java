/* Stand-in for the game client's level (Minecraft), not the real class: the world the player is in. */
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
