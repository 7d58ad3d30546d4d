/*
 * Tests how stored macros react to event triggers: press, release, hold, enable, timed repeat and
 * key combinations. Each test stores macros, then drives client ticks through the shared runner
 * with chosen keys held. Chat lines show which stacks ran and in what order. A first tick with
 * nothing held sets a baseline before any key goes down.
 */
package com.qualavel.runtime;

import static com.qualavel.Scripts.block;
import static com.qualavel.Scripts.macro;
import static com.qualavel.Scripts.print;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualavel.config.MacroStorage;
import com.qualavel.macro.MacroDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;

import org.junit.jupiter.api.Test;

/** Event triggers, driven through the runner with the stored macros as a client tick does. */
class MacroRunnerTest extends RunnerTestBase {
    /**
     * Replaces every stored macro, so the runner reads only these on the next tick.
     */
    private void store(MacroDefinition... macros) {
        MacroStorage.replaceAll(List.of(macros));
    }

    @Test
    void whenPressedRunsOnceRestartsOrToggles() {
        store(macro(
                block("events.when_pressed", "button", "r", "mode", "run once") + "," + print("once") + ","
                        + block("control.sleep", "ticks", "5") + "," + print("once done"),
                block("events.when_pressed", "button", "t", "mode", "restart") + "," + print("restart") + ","
                        + block("control.sleep", "ticks", "5") + "," + print("restart done"),
                block("events.when_pressed", "button", "y", "mode", "toggle") + "," + print("toggle") + ","
                        + block("control.sleep", "ticks", "5") + "," + print("toggle done")));
        tick();
        tick("r", "t", "y");
        assertEquals(List.of("once", "restart", "toggle"), chat());
        tick();
        tick("r", "t", "y");
        for (int i = 0; i < 8; i++) tick();

        // The second press of r is ignored while its stack still sleeps. The second press of t
        // starts its stack over, so "restart" prints again. The second press of y stops its stack,
        // so "toggle done" never prints. "once done" comes before "restart done" because the
        // restart began two ticks later.
        assertEquals(List.of("once", "restart", "toggle", "restart", "once done", "restart done"), chat());
    }

    @Test
    void whenReleasedAndWhileHeld() {
        // The stack for r runs when the key comes up. The stack for t loops for as long as t stays
        // down.
        store(macro(block("events.when_released", "button", "r") + "," + print("released"),
                block("events.while_held", "button", "t") + "," + print("held") + ","
                        + block("control.sleep", "ticks", "1") + "," + print("held on")));
        tick();
        tick("r");
        assertEquals(List.of(), chat());
        tick();
        assertEquals(List.of("released"), chat());

        tick("t");
        tick("t");
        tick("t");
        tick();
        tick();
        // At 56 "held" prints, and at 57 the one-tick sleep ends with "held on". At 58 the stack
        // starts again with "held". Letting go at 59 stops it in its sleep, so no second "held on"
        // follows.
        assertEquals(List.of("released", "held", "held on", "held"), chat());

        // A key already down when events resume (after a screen closes) starts nothing, and
        // neither does a key that goes down or comes up on the tick they resume.
        tick(false, "t");
        tick("t");
        tick("t");
        tick(false, "r");
        tick("t");
        // The count stays at the four earlier lines.
        assertEquals(4, chat().size());
    }

    @Test
    void whenEnabledRunsOncePerEnable() {
        MacroDefinition macro = macro(block("events.when_enabled") + "," + print("on"));
        store(macro);
        tick();
        tick();
        tick();
        assertEquals(List.of("on"), chat());

        // Turning the macro off and on again lets its enable event fire once more.
        macro.setEnabled(false);
        tick();
        macro.setEnabled(true);
        tick();
        assertEquals(List.of("on", "on"), chat());
    }

    @Test
    void everyRunsOneIntervalLaterAndRoundsUpToWholeTicks() {
        // At 20 ticks a second, 0.06 seconds is 1.2 ticks, which rounds up to 2.
        String[] seconds = {"1", "0.06", "soon", "0", "-1"};
        List<String> stacks = new ArrayList<>();
        for (String value : seconds) stacks.add(block("events.every", "seconds", value) + "," + print(value));
        store(macro(stacks.toArray(String[]::new)));
        tick();
        // Nothing runs on the tick the intervals are set up.
        assertEquals(List.of(), chat());
        for (int i = 0; i < 200; i++) tick();

        // Over 200 ticks after scheduling: every 20 ticks, every 2 (1.2 rounded up), every 100 for
        // text that is not a number, never for zero or less.
        assertEquals(List.of(10, 100, 2, 0, 0), List.of(Collections.frequency(chat(), "1"),
                Collections.frequency(chat(), "0.06"), Collections.frequency(chat(), "soon"),
                Collections.frequency(chat(), "0"), Collections.frequency(chat(), "-1")));
        // The two-tick interval fires before any other.
        assertEquals("0.06", chat().getFirst());
    }

    @Test
    void combinationNeedsEveryKeyAndStartsOnItsLastKey() {
        store(macro(block("events.when_pressed", "button", "left.shift + r") + "," + print("combo")));
        tick();
        tick("r");
        tick();
        tick("left.shift");
        assertEquals(List.of(), chat());
        // Holding left.shift and then pressing r completes the combination on its last key.
        tick("left.shift", "r");
        tick("left.shift");
        // Pressing r again with left.control also held still starts the stack, so an extra held
        // key does not block it.
        tick("left.shift", "r", "left.control");
        assertEquals(List.of("combo", "combo"), chat());
    }

    @Test
    void noEventsWithAScreenOpenOrTheWindowInactive() {
        store(macro(block("events.when_enabled") + "," + print("on")));
        // Goes through the real end-of-tick entry, which checks for an open screen and window
        // focus.
        runner.onEndClientTick(minecraft, true);
        minecraft.gui.openChatScreen(ChatComponent.ChatMethod.MESSAGE);
        runner.onEndClientTick(minecraft, true);
        minecraft.setScreenAndShow(null);
        minecraft.windowActive = false;
        runner.onEndClientTick(minecraft, true);
        assertEquals(List.of(), chat());

        minecraft.windowActive = true;
        runner.onEndClientTick(minecraft, true);
        assertEquals(List.of("on"), chat());
    }

    @Test
    void atMostSixteenExecutionsRunAtOnce() {
        List<MacroDefinition> macros = new ArrayList<>();
        for (int i = 1; i <= 17; i++) {
            macros.add(macro(block("events.when_enabled") + "," + print("macro " + i) + ","
                    + block("control.sleep", "ticks", "3")));
        }
        MacroStorage.replaceAll(macros);
        tick();
        // Only sixteen stacks can run at once, so the seventeenth waits for a free slot.
        assertEquals(16, chat().size());
        for (int i = 0; i < 3; i++) tick();
        // Once the three-tick sleeps end, slots open and macro 17 runs.
        assertEquals("macro 17", chat().getLast());
    }

    @Test
    void eventsOfOneMacroShareVariablesUntilItIsDisabled() {
        MacroDefinition macro = macro(block("events.when_pressed", "button", "r") + "," + block("vars.assign", "a", "x", "b", "5"),
                block("events.when_pressed", "button", "t") + "," + print("${x}"));
        store(macro, macro(block("events.when_pressed", "button", "t") + "," + print("other ${x}")));
        tick();
        tick("r");
        tick();
        tick("t");
        // The value set under the r event is seen by the t event of the same macro. The other
        // macro sees no value and prints "None".
        assertEquals(List.of("5", "other None"), chat());

        macro.setEnabled(false);
        tick();
        macro.setEnabled(true);
        tick("t");
        // Disabling the macro dropped its variables, so x reads "None" again.
        assertEquals(List.of("5", "other None", "None", "other None"), chat());
    }
}
