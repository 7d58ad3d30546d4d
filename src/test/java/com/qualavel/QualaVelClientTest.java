/*
 * Writes a version 3 save file holding one macro, initialises the mod and sets the player and
 * level by hand instead of using a join command. It then fires the end-of-tick event twice and
 * shows that the macro's print reaches chat on the second tick only.
 */
package com.qualavel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

class QualaVelClientTest {

    @Test
    void savedMacroRunsOnTheFirstTickInAWorld() throws Exception {
        // This is the same config path that TestClient deletes and MacroStorageTest overwrites.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("mini-macros/macros.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"version": 3, "macros": [{"name": "greeter", "stacks": [{"x": 20, "y": 16, "blocks": [
                  {"type": "events.when_enabled"},
                  {"type": "messages.print", "args": {"text": "Hello from a macro"}}]}]}]}""");

        // The file is written before initialisation, and the assertion below depends on the macro
        // being found then.
        new QualaVelClient().onInitializeClient();
        Minecraft minecraft = Minecraft.getInstance();
        // Assigning player and level directly gives the tick handler a world without any join
        // command.
        minecraft.player = new LocalPlayer();
        minecraft.level = new ClientLevel();
        // The world's first tick only takes the new world in; events start on the next one.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        assertEquals(List.of(), minecraft.player.chat());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);

        assertEquals(List.of("Hello from a macro"), minecraft.player.chat());
    }
}
