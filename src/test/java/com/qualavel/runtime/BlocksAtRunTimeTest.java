/*
 * Runs macros through RunnerTestBase's tick, chat and minecraft helpers and checks each block's
 * effect on chat, the action bar, the camera, key mappings and screens. Most tests go through
 * run(), which heads one stack with when_enabled, so the blocks run on the first tick(). Expected
 * values follow the runner's value rules: None for a missing or undefined result, and True and
 * False for booleans.
 */
package com.qualavel.runtime;

import static com.qualavel.Scripts.block;
import static com.qualavel.Scripts.macro;
import static com.qualavel.Scripts.print;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualavel.config.MacroStorage;
import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockRegistry;
import com.qualavel.macro.MacroDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** What each kind of block does when a macro runs, read back from the host. */
class BlocksAtRunTimeTest extends RunnerTestBase {
    /** Stores one macro whose stack runs the blocks when it is enabled. */
    private void run(String... blocks) {
        // Replaces every stored macro, so a second run() in the same test drops the first.
        MacroStorage.replaceAll(List.of(macro(block("events.when_enabled") + "," + String.join(",", blocks))));
    }

    private static String op(String name, String a, String b) {
        return block("vars.op." + name, "a", a, "b", b);
    }

    private static String assign(String name, String value) {
        // Assigns slot b's value to the name in slot a.
        return block("vars.assign", "a", name, "b", value);
    }

    @Test
    void printAndActionBarFillInVariables() {
        // An unset variable fills in as None.
        run(assign("who", "World"), print("Hello ${who}"), block("messages.actionbar", "text", "${who}! ${nobody}"));
        tick();
        assertEquals(List.of("Hello World"), chat());
        assertEquals(List.of("World! None"), minecraft.player.actionBar());
    }

    @Test
    void assignmentTargetsTheNameOrThePluggedVariable() {
        // The second assign targets the plugged variable x, so x becomes 2 + 5 = 7. The bare text
        // "x" prints 7, and the unset y prints None.
        run(assign("x", "2"), block("vars.assign", "a", block("vars.variable", "name", "x"), "b", op("add", "x", "5")),
                print("x"), print(block("vars.variable", "name", "y")));
        tick();
        assertEquals(List.of("7", "None"), chat());
    }

    @Test
    void loopRepeatsByItsCountAndRunsNothingForText() {
        // A count that is not a number runs the branch zero times.
        run(block("control.loop", "times", "3", "0", print("a")), block("control.loop", "times", "many", "0", print("b")));
        tick();
        assertEquals(List.of("a", "a", "a"), chat());
    }

    @Test
    void whileAndIfElseFollowTheirConditions() {
        run(assign("x", "0"),
                block("control.while", "condition", op("less", "x", "3"), "0", assign("x", op("add", "x", "1")) + "," + print("${x}")),
                block("control.if_else", "condition", op("equals", "x", "3"), "0", print("then"), "1", print("else")),
                block("control.if_else", "condition", op("greater", "x", "3"), "0", print("then"), "1", print("else")));
        tick();
        assertEquals(List.of("1", "2", "3", "then", "else"), chat());
    }

    @Test
    void sleepAndWaitUntilHoldTheStackBack() {
        MacroStorage.replaceAll(List.of(macro(
                block("events.when_enabled") + "," + block("control.wait_until", "condition", op("equals", "x", "1")) + "," + print("go"),
                block("events.when_enabled") + "," + print("a") + "," + block("control.sleep", "ticks", "3") + "," + assign("x", "1") + "," + print("b"))));
        tick();
        tick();
        tick();
        assertEquals(List.of("a"), chat());
        tick();
        // The stack that waited is stepped first, so it sees x on the tick after it is set.
        assertEquals(List.of("a", "b"), chat());
        tick();
        assertEquals(List.of("a", "b", "go"), chat());
    }

    @Test
    void waitForNextPressTakesOnlyAPressAfterItIsReached() {
        MacroStorage.replaceAll(List.of(macro(block("events.when_pressed", "button", "t") + ","
                + block("control.wait_next_press", "button", "r") + "," + print("got"))));
        tick();
        // An r pressed together with t does not count, and neither does a tick without input. Only
        // the next lone r does.
        tick("t", "r");
        tick("t", "r");
        tick();
        assertEquals(List.of(), chat());
        tick("r");
        assertEquals(List.of("got"), chat());
    }

    @Test
    void lookTurnsTheCameraOverTheTicksAndKeepsPitchInRange() {
        run(block("input.look_x", "degrees", "90", "duration", "3"), block("input.look_y", "degrees", "200", "duration", "2"),
                block("input.look_x", "degrees", "-45"));
        LocalPlayer player = minecraft.player;
        // Yaw has not moved after the first tick. Then 90 degrees over 3 ticks adds 30 per tick,
        // reaching 90 on the fourth tick.
        tick();
        assertEquals(0.0F, player.getYRot());
        tick();
        assertEquals(30.0F, player.getYRot());
        tick();
        tick();
        assertEquals(90.0F, player.getYRot());
        // Pitch 200 over 2 ticks is held at 90. The -45 turn has no duration and completes on the
        // same tick as the second pitch step, taking yaw from 90 to 45.
        tick();
        assertEquals(90.0F, player.getXRot());
        tick();
        assertEquals(90.0F, player.getXRot());
        assertEquals(45.0F, player.getYRot());
    }

    @Test
    void buttonDownHoldsAMappingUntilButtonUp() {
        KeyMapping forward = KeyMapping.byName("key.forward");
        KeyMapping attack = KeyMapping.byName("key.attack");
        // The mouse.left mapping is released by "lmb", so both names reach the same mapping.
        run(block("input.button_down", "button", "w"), block("input.button_down", "button", "mouse.left"),
                block("control.sleep", "ticks", "2"), block("input.button_up", "button", "w"), block("input.button_up", "button", "lmb"));
        tick();
        // Pressing the mapping also registers a click that consumeClick takes.
        assertTrue(forward.isDown() && attack.isDown() && forward.consumeClick());
        tick();
        tick();
        assertEquals(List.of(false, false), List.of(forward.isDown(), attack.isDown()));
    }

    @Test
    void typeTextGoesToAChatBoxThatKeysThenEdit() {
        // The text goes into a chat box, with the unset variable shown as None. The backspace
        // after the sleep deletes one character, and nothing is sent to chat.
        run(block("input.echo", "text", "hi ${nobody}"), block("control.sleep", "ticks", "1"),
                block("input.button_down", "button", "backspace"), block("input.button_up", "button", "backspace"));
        tick();
        ChatScreen chatScreen = assertInstanceOf(ChatScreen.class, minecraft.gui.screen());
        assertEquals("hi None", ((EditBox) chatScreen.getFocused()).getValue());
        tick();
        assertEquals("hi Non", ((EditBox) chatScreen.getFocused()).getValue());
        assertEquals(List.of(), chat());
    }

    @Test
    void typeTextSaysSoWhenNoChatCanOpen() {
        // With an overlay up, chat cannot open, so the block reports this in the action bar
        // instead.
        minecraft.gui.setOverlay(new Overlay() {
        });
        run(block("input.echo", "text", "hi"));
        tick();
        assertNull(minecraft.gui.screen());
        assertEquals(List.of("Type text: the current screen did not accept the text."), minecraft.player.actionBar());
    }

    @Test
    void playerReadingsAndNoneForAnItemThatDoesNotWear() {
        LocalPlayer player = minecraft.player;
        // Health 13.456 shows rounded to 13.46, slot 2 shows as 3, and the durability 1500 is 1561
        // less 61.
        player.setHealth(13.456F);
        player.getInventory().setSelectedSlot(2);
        player.getInventory().setItem(2, new ItemStack("Diamond Sword", 1, 1561, 61));
        List<String> readings = new ArrayList<>();
        for (String reading : List.of("health", "food_level", "saturation_level", "selected_item_name",
                "selected_item_qty", "selected_item_durability", "selected_item_slot")) {
            readings.add(print(block("player." + reading)));
        }
        run(readings.toArray(String[]::new));
        tick();
        assertEquals(List.of("13.46", "20", "5", "Diamond Sword", "1", "1500", "3"), chat());

        // An item with zero maximum durability gives None.
        player.getInventory().setItem(2, new ItemStack("Stick", 12, 0, 0));
        run(print(block("player.selected_item_durability")));
        tick();
        assertEquals("None", chat().getLast());
    }

    @Test
    void inputPredicatesSeeHeldPressedAndReleased() {
        run(block("control.wait_until", "condition", block("input.was_pressed", "button", "r")), print("pressed"),
                block("control.wait_until", "condition", block("input.was_released", "button", "r")), print("released"),
                block("control.wait_until", "condition", block("input.is_held", "button", "left.shift + t")), print("held"));
        tick();
        // The first r tick counts as a press. The second r tick shows no release. A tick without r
        // is the release, and t together with left.shift satisfies the combination.
        tick("r");
        tick("r");
        assertEquals(List.of("pressed"), chat());
        tick("t");
        assertEquals(List.of("pressed", "released"), chat());
        tick("t", "left.shift");
        assertEquals(List.of("pressed", "released", "held"), chat());
    }

    @Test
    void operatorsAndComparatorsOnNumbersTextAndNone() {
        // Among the cases: text plus a number concatenates, text times a number repeats, division
        // or modulo by zero gives None, 10 to the 20th prints in full, 3 equals 3.0, and None
        // differs from 0.
        String[][] cases = {
                {"add", "2", "3", "5"}, {"add", "a", "1", "a1"}, {"subtract", "5", "7.5", "-2.5"},
                {"multiply", "ab", "3", "ababab"}, {"multiply", "4", "2.5", "10"}, {"divide", "7", "2", "3.5"},
                {"divide", "1", "0", "None"}, {"modulo", "7", "3", "1"}, {"modulo", "7", "0", "None"},
                {"power", "2", "10", "1024"}, {"equals", "3", "3.0", "True"}, {"equals", "None", "None", "True"},
                {"power", "10", "20", "100000000000000000000"},
                {"equals", "None", "0", "False"}, {"not_equals", "a", "b", "True"}, {"greater", "b", "a", "True"},
                {"less", "10", "9", "False"}, {"greater_equal", "2", "2", "True"}, {"less_equal", "3", "2", "False"},
                {"and", "True", "False", "False"}, {"or", "False", "True", "True"}};
        List<String> prints = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (String[] c : cases) {
            prints.add(print(op(c[0], c[1], c[2])));
            // Each result carries its operator name, so a mismatch shows which case failed.
            expected.add(c[0] + " " + c[3]);
        }
        run(prints.toArray(String[]::new));
        tick();
        List<String> shown = new ArrayList<>();
        // Chat line i matches case i because all prints run in order within one tick.
        for (int i = 0; i < cases.length; i++) shown.add(cases[i][0] + " " + chat().get(i));
        assertEquals(expected, shown);
    }

    @Test
    void aLoopWithoutWaitsYieldsEachTick() {
        run(block("control.while", "condition", block("vars.true"), "0", block("messages.actionbar", "text", "spin")));
        tick();
        int firstTick = minecraft.player.actionBar().size();
        tick();
        // The never-ending loop must stop within the tick after the same number of steps, so two
        // ticks give exactly twice the first count.
        assertTrue(firstTick > 0 && firstTick < 1000 && minecraft.player.actionBar().size() == 2 * firstTick,
                firstTick + " then " + minecraft.player.actionBar().size());
    }

    @Test
    void nestingPastTheDepthLimitEndsTheExecution() {
        MacroDefinition macro = macro(block(BlockRegistry.WHEN_ENABLED) + "," + print("before") + "," + print("after"));
        BlockInstance nested = BlockInstance.create(BlockRegistry.get("messages.print"));
        nested.setArg("text", "deep");
        // Wraps the print in 130 loops of one pass each, built directly on BlockInstance.
        for (int depth = 0; depth < 130; depth++) {
            BlockInstance loop = BlockInstance.create(BlockRegistry.get(BlockRegistry.LOOP));
            loop.setArg("times", "1");
            loop.branch(0).add(nested);
            nested = loop;
        }
        // Index 2 places the nest after the hat and "before". Neither "deep" nor "after" may
        // appear, even after a second tick.
        macro.stacks().getFirst().blocks().add(2, nested);
        MacroStorage.replaceAll(List.of(macro));
        tick();
        tick();
        assertEquals(List.of("before"), chat());
    }
}
