/*
 * Drives the macro editor through the client's click, drag, key and type commands and finds
 * on-screen text with at(). Canvas positions come from BlockLayout. Results are read back by
 * copying the draft to the clipboard or by reloading the save file. The constants reproduce the
 * editor's layout so that BlockLayout's canvas coordinates map to screen points. One client is
 * shared and joins a world once. Before each test the open screen is closed, storage and file are
 * emptied, and the editor is opened with the modmenu command.
 */
package com.qualavel.gui;

import static com.qualavel.Scripts.block;
import static com.qualavel.Scripts.macro;
import static com.qualavel.Scripts.print;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualavel.TestClient;
import com.qualavel.config.MacroStorage;
import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockRegistry;
import com.qualavel.macro.MacroDefinition;
import com.qualavel.macro.ScriptStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor, opened as the mod opens it and used through its own input handling. */
class MacroEditorScreenTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("mini-macros/macros.json");
    private static final Minecraft MINECRAFT = Minecraft.getInstance();
    private static final Font FONT = MINECRAFT.font;
    // The editor's layout at the stand-in window's width (MacroEditorScreen.init and layoutPanels):
    // the list is 22% of the width, 8 in; the canvas starts 8 past it and 62 down, under the header
    // and toolbar; the palette (215 wide here) ends 8 before the right edge.
    private static final int LIST_RIGHT = 8 + Math.clamp(Minecraft.WINDOW_WIDTH * 22 / 100, 100, 220);
    private static final int CANVAS_X = LIST_RIGHT + 8;
    private static final int CANVAS_Y = 32 + 4 + 20 + 4 + 2;
    private static final int PALETTE_X = Minecraft.WINDOW_WIDTH - 8 - 215;
    // MacroListWidget: a row's checkbox ends 4 short of the row, which ends 10 short of the list.
    private static final int CHECKBOX_X = LIST_RIGHT - 10 - 4 - Checkbox.getBoxSize(FONT) / 2;
    // PaletteWidget.setBounds: the search field sits 13 right of and 14 below the palette's corner.
    private static final String PALETTE_SEARCH = (PALETTE_X + 14) + " " + (CANVAS_Y + 15);

    private static TestClient client;

    @BeforeAll
    static void startGame() throws Exception {
        client = new TestClient();
        // Ticks twice after joining so the world is taken in before any editor opens.
        client.run("join", "tick 2");
    }

    @BeforeEach
    void openEditor() throws Exception {
        // Closes whatever screen the previous test left open, so modmenu opens with no parent.
        MINECRAFT.setScreenAndShow(null);
        MacroStorage.replaceAll(List.of());
        // Deleting the file means later reloads and existence checks see only what this test
        // saved.
        Files.deleteIfExists(FILE);
        client.run("modmenu");
    }

    private static String command(String name, int x, int y) {
        return name + " " + x + " " + y;
    }

    /** The draft on the canvas, as Ctrl+C copies it. */
    private static MacroDefinition draft() {
        // Ctrl+C in the editor copies the draft as JSON. fromJson gives null if the clipboard
        // holds something else.
        client.run("press left.control", "key c", "release left.control");
        return MacroStorage.fromJson(MINECRAFT.keyboardHandler.getClipboard());
    }

    private static List<String> types(List<BlockInstance> blocks) {
        return blocks.stream().map(BlockInstance::typeId).toList();
    }

    /** Every block on the canvas laid out, outer blocks before the blocks inside them. */
    private static List<BlockLayout.Node> nodes() {
        // The loop walks the list by index while appending, so children added at the end are
        // visited too. That gives outer blocks before nested ones.
        List<BlockLayout.Node> all = new ArrayList<>(BlockLayout.compute(draft().stacks(), FONT, null).nodes);
        for (int i = 0; i < all.size(); i++) {
            for (BlockLayout.Branch branch : all.get(i).branches) all.addAll(branch.children());
            for (BlockLayout.ParamBox box : all.get(i).params) if (box.nested != null) all.add(box.nested);
        }
        return all;
    }

    private static BlockLayout.Node node(String typeId) {
        // Takes the first match in nodes() order, so an outer block wins over a nested block of
        // the same type. Throws if nothing matches.
        return nodes().stream().filter(node -> node.block.typeId().equals(typeId)).findFirst().orElseThrow();
    }

    /** A block's first label, relative to its top-left corner, as the layout places it. */
    private static BlockLayout.TextPart label(String typeId) {
        // A lone block laid out at 0,0 gives its label's offset from the block's corner. place and
        // plug use that offset to turn a corner into a pointer position.
        return BlockLayout.compute(List.of(BlockInstance.create(BlockRegistry.get(typeId))), 0, 0, FONT).nodes.getFirst().textParts.getFirst();
    }

    /** Clicks a text box, empties it and types the text into it. */
    private static void retype(String box, String text) {
        client.run("click " + box);
        // Forty backspaces clear at most 40 characters before the caret.
        client.run(Collections.nCopies(40, "key backspace").toArray(String[]::new));
        client.run("type " + text);
    }

    /** Drags the palette's block of that type by its label so its top-left lands at (x, y) on the canvas. */
    private static void place(String typeId, int x, int y) {
        // Searching for the type narrows the palette so the label found below is that block's.
        retype(PALETTE_SEARCH, typeId);
        BlockLayout.TextPart label = label(typeId);
        // Only text at or right of the palette and below CANVAS_Y + 40 is matched, which skips the
        // search box and list entries. For example, a label offset of (6, 4) and a target of (20,
        // 20) drop at CANVAS_X + 27, CANVAS_Y + 25.
        dragTo(client.at(label.text(), PALETTE_X, CANVAS_Y + 40), CANVAS_X + x + label.x() + 1, CANVAS_Y + y + label.y() + 1);
    }

    /** Drags a reporter from the palette so the pointer drops on the middle of that slot. */
    private static void plug(String typeId, BlockLayout.ParamBox slot) {
        BlockLayout.TextPart label = label(typeId);
        // Subtracting the label offset and 1 cancels what place adds, so the pointer ends on the
        // slot's middle. For example, a slot at x 50 and 30 wide gives pointer x 65.
        place(typeId, slot.x + slot.width / 2 - label.x() - 1, slot.y + slot.height / 2 - label.y() - 1);
    }

    /** Drags a canvas block by its label so its top-left lands at that screen point. */
    private static void move(BlockLayout.Node node, int screenX, int screenY) {
        BlockLayout.TextPart label = node.textParts.getFirst();
        // Label and node positions are canvas coordinates. The grab point is the label, and
        // label.x - node.x shifts the drop so the block's corner lands on the screen point.
        dragTo((CANVAS_X + label.x() + 1) + " " + (CANVAS_Y + label.y() + 1),
                screenX + label.x() - node.x + 1, screenY + label.y() - node.y + 1);
    }

    private static void dragTo(String from, int x, int y) {
        // The drag takes two steps, the first 5 short on each axis, and the button is released on
        // the target.
        client.run("click " + from, command("drag", x - 5, y - 5), command("drag", x, y), command("up", x, y));
    }

    private static String center(BlockLayout.ParamBox box) {
        // Box coordinates are canvas-relative, so the canvas origin is added.
        return (CANVAS_X + box.x + box.width / 2) + " " + (CANVAS_Y + box.y + box.height / 2);
    }

    private static void paste(String json) {
        client.run("clipboard " + json, "press left.control", "key v", "release left.control");
    }

    private static List<MacroDefinition> saved() {
        // Reloads the file so the result reflects what was written, not the in-memory list.
        MacroStorage.load();
        return MacroStorage.macros();
    }

    @Test
    void openEditorKeyAndModMenuOpenOverTheirParentAndCloseBackToIt() {
        // Escape closes the editor that openEditor opened. While F9 is unbound it opens nothing.
        client.run("key escape", "key f9", "tick");
        assertNull(MINECRAFT.gui.screen());
        // Binding the open-editor mapping to F9 makes the same key open the editor on the next
        // tick.
        client.run("bind key.mini-macros.open_editor f9", "key f9", "tick");
        assertInstanceOf(MacroEditorScreen.class, MINECRAFT.gui.screen());
        client.run("click " + client.at("Cancel"));
        assertNull(MINECRAFT.gui.screen());

        // Opened over chat, the editor must return to that same screen instance on Escape.
        MINECRAFT.gui.openChatScreen(ChatComponent.ChatMethod.MESSAGE);
        Screen chat = MINECRAFT.gui.screen();
        client.run("modmenu");
        assertInstanceOf(MacroEditorScreen.class, MINECRAFT.gui.screen());
        client.run("key escape");
        assertSame(chat, MINECRAFT.gui.screen());
    }

    @Test
    void searchFiltersTheListAndSelectingARowLoadsACopy() {
        MacroDefinition gamma = macro(print("gamma"));
        gamma.setName("Gamma");
        MacroDefinition alpha = macro(print("alpha"));
        alpha.setName("Alpha");
        MacroStorage.replaceAll(List.of(alpha, gamma));
        // Reopening shows the stored list. The mixed-case "gA" still matches "Gamma" and hides
        // "Alpha", so the search ignores case.
        client.run("key escape", "modmenu", "click " + client.at("Search macros"), "type gA");
        assertFalse(client.shows("Alpha"));

        client.run("click " + client.at("Gamma"));
        assertEquals(MacroStorage.toJson(gamma), MacroStorage.toJson(draft()));
        assertTrue(client.shows("gamma"));
        // Editing the draft and selecting the row again brings back the stored macro unchanged, so
        // the draft was a copy.
        place("messages.print", 20, 120);
        client.run("click " + client.at("Gamma"));
        assertEquals(MacroStorage.toJson(gamma), MacroStorage.toJson(draft()));
    }

    @Test
    void checkboxesToggleAndOnlyDoneWritesTheChangedFlags() throws Exception {
        MacroDefinition alpha = macro(print("alpha"));
        alpha.setName("Alpha");
        MacroDefinition beta = macro(print("beta"));
        beta.setName("Beta");
        MacroStorage.replaceAll(List.of(alpha, beta));
        MacroStorage.save();
        client.run("key escape", "modmenu");
        // Moves the click from Beta's label to its checkbox, keeping the row's y, which unticks
        // Beta.
        client.run("click " + client.at("Beta").replaceFirst("^\\d+", String.valueOf(CHECKBOX_X)));
        client.run("click " + client.at("Alpha"));
        // A block added to Alpha's draft tests that Done does not save the draft.
        place("messages.print", 20, 120);
        client.run("click " + client.at("Done"));

        assertEquals(List.of(true, false), saved().stream().map(MacroDefinition::enabled).toList());
        // Alpha still has one stack, so Done wrote only the enabled flags.
        assertEquals(1, saved().getFirst().stacks().size());
        String written = Files.readString(FILE);
        client.run("modmenu");
        // Toggling and then cancelling must leave the file byte for byte the same.
        client.run("click " + client.at("Beta").replaceFirst("^\\d+", String.valueOf(CHECKBOX_X)));
        client.run("click " + client.at("Cancel"));
        assertEquals(written, Files.readString(FILE));

        // With nothing changed, Done writes no file at all.
        Files.delete(FILE);
        client.run("modmenu");
        client.run("click " + client.at("Done"));
        assertFalse(Files.exists(FILE));
    }

    @Test
    void paletteBlocksStartJoinAndNestInStacks() {
        place("messages.print", 20, 20);
        BlockLayout.Node first = node("messages.print");
        // Placing the loop's top at the print's bottom less STACK_OVERLAP joins it below the
        // print.
        place(BlockRegistry.LOOP, first.x, first.y + first.height - BlockLayout.STACK_OVERLAP);
        BlockLayout.Node loop = node(BlockRegistry.LOOP);
        // Indenting by BRANCH_INDENT at the branch's y drops the block inside the loop's first
        // branch.
        place("messages.actionbar", loop.x + BlockLayout.BRANCH_INDENT, loop.branches.getFirst().y());

        List<ScriptStack> stacks = draft().stacks();
        assertEquals(1, stacks.size());
        // The stack keeps its first block's position.
        assertEquals(List.of(20, 20), List.of(stacks.getFirst().x(), stacks.getFirst().y()));
        List<BlockInstance> blocks = stacks.getFirst().blocks();
        assertEquals(List.of("messages.print", BlockRegistry.LOOP), types(blocks));
        assertEquals(List.of("messages.actionbar"), types(blocks.get(1).branch(0)));
    }

    @Test
    void reportersPlugIntoSlotsAndBooleanSlotsTakeOnlyBooleans() {
        place("messages.print", 20, 20);
        place(BlockRegistry.IF_ELSE, 20, 100);
        // A health reporter fits print's text slot, but in the if_else condition it is refused and
        // the slot stays empty. vars.op.less is accepted there.
        plug("player.health", node("messages.print").params.getFirst());
        plug("player.health", node(BlockRegistry.IF_ELSE).params.getFirst());
        assertNull(draft().stacks().get(1).blocks().getFirst().input("condition"));
        plug("vars.op.less", node(BlockRegistry.IF_ELSE).params.getFirst());

        List<ScriptStack> stacks = draft().stacks();
        assertEquals(2, stacks.size());
        assertEquals("player.health", stacks.get(0).blocks().getFirst().input("text").typeId());
        assertEquals("vars.op.less", stacks.get(1).blocks().getFirst().input("condition").typeId());
    }

    @Test
    void anEventDroppedOnTopOfAStackHeadsIt() {
        place("messages.print", 40, 80);
        // This is the height of a lone when_enabled, so placing it that far above the print puts
        // its bottom on the print's top.
        int eventHeight = BlockLayout.stackHeight(BlockLayout.compute(
                List.of(BlockInstance.create(BlockRegistry.get(BlockRegistry.WHEN_ENABLED))), 0, 0, FONT).nodes);
        place(BlockRegistry.WHEN_ENABLED, 40, 80 - eventHeight);

        List<ScriptStack> stacks = draft().stacks();
        assertEquals(1, stacks.size());
        assertEquals(List.of(BlockRegistry.WHEN_ENABLED, "messages.print"), types(stacks.getFirst().blocks()));
        // The stack grows upwards, so the print block stays where it was.
        assertEquals(80 - eventHeight, stacks.getFirst().y());
    }

    @Test
    void canvasBlocksMoveWithTheBlocksBelowAreDiscardedOnThePaletteAndDuplicateOnRightClick() {
        paste("{\"stacks\":[{\"x\":20,\"y\":20,\"blocks\":[" + print("a") + "," + print("b") + "," + print("c") + "]}]}");
        // Index 1 is the print "b". Moving it takes "c" with it into a new stack, leaving "a"
        // alone.
        move(nodes().get(1), CANVAS_X + 20, CANVAS_Y + 150);
        List<ScriptStack> stacks = draft().stacks();
        assertEquals(List.of(1, 2), List.of(stacks.get(0).blocks().size(), stacks.get(1).blocks().size()));

        // Dropping "b" on the palette discards it with "c". Dropping "a" at screen y 8, above the
        // canvas, leaves it at 20,20.
        move(nodes().get(1), PALETTE_X + 60, 200);
        move(nodes().getFirst(), 320, 8);
        assertEquals(List.of("a"), draft().stacks().stream().map(stack -> stack.blocks().getFirst().arg("text")).toList());
        assertEquals(List.of(20, 20), List.of(draft().stacks().getFirst().x(), draft().stacks().getFirst().y()));

        BlockLayout.TextPart label = nodes().getFirst().textParts.getFirst();
        // The trailing 3 is the button argument. The copy appears 16 down and right, at 36,36.
        client.run("click " + (CANVAS_X + label.x() + 1) + " " + (CANVAS_Y + label.y() + 1) + " 3");
        stacks = draft().stacks();
        assertEquals(List.of(36, 36, "a"), List.of(stacks.get(1).x(), stacks.get(1).y(), stacks.get(1).blocks().getFirst().arg("text")));
    }

    @Test
    void categoryPickerAndSearchNarrowThePalette() {
        client.run("click " + PALETTE_SEARCH, "type actionbar");
        assertTrue(client.shows("actionbar") && !client.shows("print"));
        retype(PALETTE_SEARCH, "");
        // Opens the category menu by its current label and picks Operators, which shows "+" but
        // neither print nor event blocks.
        client.run("click " + client.at("All blocks"));
        client.run("click " + client.at("Operators"));
        assertTrue(client.shows("+") && !client.shows("print") && !client.shows("When"));
    }

    @Test
    void numberSlotsTakeDigitsAndOneLeadingMinusEditWithTheCaretKeysAndCommitOnEnterOrAClickElsewhere() {
        place("input.look_x", 20, 20);
        // Letters and the trailing minus are dropped, giving "-12.5". Enter commits the value.
        client.run("click " + center(node("input.look_x").params.getFirst()), "type -1a2.5-", "key enter");
        // In the duration slot "3.5x" keeps only "35", so this slot takes no decimal point.
        client.run("click " + center(node("input.look_x").params.get(1)), "type 3.5x");
        // "35", then "-35", "-5", "-51" and "-1": each key moves the caret or deletes at it.
        client.run("key home", "type -", "key right", "key backspace", "key end", "type 1", "key left", "key left", "key delete");
        // A click on empty canvas commits "-1" without Enter.
        client.run(command("click", CANVAS_X + 200, CANVAS_Y + 200));

        BlockInstance look = draft().stacks().getFirst().blocks().getFirst();
        assertEquals(List.of("-12.5", "-1"), List.of(look.arg("degrees"), look.arg("duration")));
    }

    @Test
    void choicesOpenAMenuForArrowKeysOrTheMouse() {
        place(BlockRegistry.WHEN_PRESSED, 20, 20);
        String mode = center(node(BlockRegistry.WHEN_PRESSED).params.get(1));
        // Down moves the highlight one option and Enter takes it.
        client.run("click " + mode, "key down", "key enter");
        assertEquals("restart", draft().stacks().getFirst().blocks().getFirst().arg("mode"));
        client.run("click " + mode);
        client.run("click " + client.at("toggle"));
        assertEquals("toggle", draft().stacks().getFirst().blocks().getFirst().arg("mode"));
    }

    @Test
    void keySlotsRecordTheNextKeyWithModifiersOrButtonAndEscapeKeepsThem() {
        place(BlockRegistry.WHEN_PRESSED, 20, 20);
        String button = center(node(BlockRegistry.WHEN_PRESSED).params.getFirst());
        // A key pressed while a modifier is held is recorded with that modifier.
        client.run("click " + button, "press left.shift", "key r", "release left.shift");
        assertEquals("left.shift + r", draft().stacks().getFirst().blocks().getFirst().arg("button"));

        // The layout is read again because the slot now holds different text.
        button = center(node(BlockRegistry.WHEN_PRESSED).params.getFirst());
        // Escape ends recording without changing the value.
        client.run("click " + button, "key escape");
        assertEquals("left.shift + r", draft().stacks().getFirst().blocks().getFirst().arg("button"));
        // The click given button 3 elsewhere is recorded as mouse.right.
        client.run("click " + button, command("click", CANVAS_X + 200, CANVAS_Y + 200) + " 3");
        assertEquals("mouse.right", draft().stacks().getFirst().blocks().getFirst().arg("button"));
    }

    @Test
    void saveWritesTheDraftUnderItsNameAndDeleteRemovesTheNamedMacro() {
        // Taken before typing, while the empty field still draws its placeholder.
        String name = client.at("Macro name");
        place("messages.print", 20, 20);
        client.run("click " + name, "type Jump", "click " + client.at("Save"));
        // Searching from CANVAS_Y down finds Jump's list row rather than the name field above. Its
        // checkbox is then cleared.
        client.run("click " + client.at("Jump", 0, CANVAS_Y).replaceFirst("^\\d+", String.valueOf(CHECKBOX_X)));
        place("messages.actionbar", 20, 120);
        client.run("click " + client.at("Save"));
        // Saving with an empty name adds a second entry called "unnamed macro". Saving again as
        // Jump updates the first entry.
        retype(name, "");
        client.run("click " + client.at("Save"));
        retype(name, "Jump");
        client.run("click " + client.at("Save"));

        assertEquals(List.of("Jump", "unnamed macro"), saved().stream().map(MacroDefinition::name).toList());
        // Renamed and saved back, each entry keeps its own id, and Jump the flag its checkbox cleared.
        assertFalse(saved().getFirst().enabled());
        assertNotEquals(saved().getFirst().id(), saved().getLast().id());
        assertEquals(2, saved().getFirst().stacks().size());
        // Deleting with the lowercase "jump" removes Jump, so the name match ignores case.
        retype(name, "jump");
        client.run("click " + client.at("Delete"));
        assertEquals(List.of("unnamed macro"), saved().stream().map(MacroDefinition::name).toList());
    }

    @Test
    void copyAndPasteGoThroughTheClipboard() {
        place("messages.print", 20, 20);
        // The client prints a [clipboard] line when the clipboard is set.
        assertTrue(client.run("press left.control", "key c", "release left.control").startsWith("[clipboard] {"));
        assertEquals(1, MacroStorage.fromJson(MINECRAFT.keyboardHandler.getClipboard()).stacks().size());

        // A legacy keyCode macro is pasted. It replaces the draft and keeps its name.
        paste("{\"name\":\"old\",\"keyCode\":82,\"stacks\":[{\"blocks\":[" + print("hi") + "]}]}");
        MacroDefinition pasted = draft();
        assertEquals("old", pasted.name());

        // Text that is not a macro leaves the draft as it was.
        paste("not a macro");
        assertEquals(MacroStorage.toJson(pasted), MacroStorage.toJson(draft()));
        // With the name field focused, Ctrl+C leaves the clipboard as it was set.
        client.run("clipboard kept", "click " + client.at("old"), "press left.control", "key c", "release left.control");
        assertEquals("kept", MINECRAFT.keyboardHandler.getClipboard());
    }
}
