/*
 * Drives the shared client through join, tick, key, leave and quit commands and reads the results
 * from the player's chat and from the client's printed key log. The first test checks that right
 * shift halts every running macro and holds back automatic starts. The second checks that leaving
 * a world, joining another or quitting stops macros and releases the mappings they held. One
 * client serves both tests. It is created before either test runs, and each run() call returns
 * only what that call printed.
 */
package com.qualavel;

import static com.qualavel.Scripts.block;
import static com.qualavel.Scripts.macro;
import static com.qualavel.Scripts.print;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualavel.config.MacroStorage;
import com.qualavel.macro.MacroDefinition;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The panic key and leaving the world, through the mod's own handlers in the stand-in client. */
class PanicAndLeavingTest {
    private static TestClient client;

    @BeforeAll
    static void startGame() throws Exception {
        client = new TestClient();
    }

    @Test
    void panicStopsEveryMacroAndKeepsAutomaticStartsQuietUntilReEnabled() {
        MacroDefinition macro = macro(block("events.when_enabled") + "," + print("start") + ","
                        + block("control.sleep", "ticks", "2") + "," + print("end"),
                block("events.every", "seconds", "0.05") + "," + print("every"));
        MacroStorage.replaceAll(List.of(macro));
        // The when_enabled stack prints "start" and then sleeps 2 ticks. Right shift arrives
        // during the sleep, so "end" never prints, and neither does the every stack.
        client.run("join", "tick 2", "key right.shift", "tick 4");
        assertEquals(List.of("start"), Minecraft.getInstance().player.chat());

        // Held, it keeps a macro enabled meanwhile from starting, also after release.
        macro.setEnabled(false);
        // Right shift is held over the re-enable and released three ticks later. Chat stays empty
        // across both runs.
        client.run("join", "tick 2", "press right.shift", "tick");
        macro.setEnabled(true);
        client.run("tick 3", "release right.shift", "tick 3");
        assertEquals(List.of(), Minecraft.getInstance().player.chat());

        // Disabling and then enabling again once the key is up starts both stacks in the next two
        // ticks.
        macro.setEnabled(false);
        client.run("tick");
        macro.setEnabled(true);
        client.run("tick 2");
        assertEquals(List.of("start", "every"), Minecraft.getInstance().player.chat());
    }

    @Test
    void leavingTheWorldStopsMacrosAndReleasesTheirKeys() {
        MacroStorage.replaceAll(List.of(macro(block("events.when_enabled") + ","
                + block("input.button_down", "button", "w") + "," + block("control.sleep", "ticks", "3") + "," + print("end"))));
        String down = "[key] key.forward down\n";
        String up = "[key] key.forward up\n";
        // The stack presses forward and sleeps 3 ticks. After "tick 2" it is still asleep, so the
        // only up line comes from leaving.
        assertEquals(down + up, client.run("join", "tick 2", "leave"));
        // A new world and player, without a disconnect first.
        assertEquals(down + up, client.run("join", "tick 2", "join", "tick"));
        // This reuses the world joined in the previous run. One tick starts the macro, and
        // quitting releases its key.
        assertEquals(down + up, client.run("tick", "quit"));
    }
}
