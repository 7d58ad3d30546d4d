package com.qualavel.runtime;

import com.mojang.blaze3d.platform.InputConstants;
import com.qualavel.config.MacroStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.BeforeEach;

/** A player in a world, and client ticks through the runner with the stored macros, as onEndClientTick runs them. */
abstract class RunnerTestBase {
    final Minecraft minecraft = Minecraft.getInstance();
    final MacroRunner runner = MacroRunner.get();
    final PhysicalInput input = new PhysicalInput();

    @BeforeEach
    void enterWorld() {
        runner.reset();
        minecraft.setScreenAndShow(null);
        minecraft.gui.setOverlay(null);
        minecraft.windowActive = true;
        minecraft.player = new LocalPlayer();
        minecraft.level = new ClientLevel();
    }

    /** One client tick with events allowed and these keys held, as capture would report them. */
    void tick(String... held) {
        tick(true, held);
    }

    void tick(boolean events, String... held) {
        Set<InputConstants.Key> down = new HashSet<>();
        for (String key : held) down.add(InputSimulator.resolveKey(key));
        input.update(down, events);
        runner.tick(MacroStorage.macros(), input, true, events, false);
    }

    List<String> chat() {
        return minecraft.player.chat();
    }
}
