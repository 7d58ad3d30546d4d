/* Stand-in for the game client's connection to a server (Minecraft), not the real class. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
