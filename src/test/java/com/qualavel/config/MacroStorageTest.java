/*
 * Checks MacroStorage's save file and single-macro JSON, including its migrations of older
 * layouts. load() overwrites the one shared config file and reads it through MacroStorage.load.
 * json() renders macros with toJson so whole macros can be compared as strings. All tests share
 * that file and MacroStorage's static list, so each test writes its own content before reading
 * anything back.
 */
package com.qualavel.config;

import static com.qualavel.Scripts.block;
import static com.qualavel.Scripts.macro;
import static com.qualavel.Scripts.print;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.MacroDefinition;
import com.qualavel.macro.ScriptStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** The save file and single-macro JSON, with the migrations of older formats. */
class MacroStorageTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("mini-macros/macros.json");

    private static List<MacroDefinition> load(String json) throws Exception {
        // The config directory may not exist yet if this class runs first.
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, json);
        MacroStorage.load();
        return MacroStorage.macros();
    }

    /**
     * Comparing the toJson strings checks every saved field at once.
     */
    private static List<String> json(List<MacroDefinition> macros) {
        List<String> json = new ArrayList<>();
        for (MacroDefinition macro : macros) json.add(MacroStorage.toJson(macro));
        return json;
    }

    @Test
    void saveThenLoadGivesTheSameMacros() throws Exception {
        // Covers a when_pressed hat with a modifier combination and an if_else with a plugged
        // reporter and both branches filled.
        MacroDefinition first = macro(block("events.when_pressed", "button", "left.shift + r", "mode", "toggle") + ","
                + block("control.if_else", "condition", block("vars.op.less", "a", "x", "b", "3"), "0", print("a"), "1", print("b")));
        first.setName("first");
        first.setKeybind(21, List.of(225));
        MacroDefinition second = macro(print("hi"), block("events.every", "seconds", "2"));
        second.setEnabled(false);
        MacroStorage.replaceAll(List.of(first, second));
        // Captured before save so the reload below is compared against the in-memory form.
        List<String> saved = json(MacroStorage.macros());
        MacroStorage.save();

        String file = Files.readString(FILE);
        assertAll(() -> assertFalse(file.contains("keyCode") || file.contains("modifierKeys"), file),
                () -> assertEquals(3, JsonParser.parseString(file).getAsJsonObject().get("version").getAsInt()));
        // Emptying the list first makes the comparison depend only on what load read from the
        // file.
        MacroStorage.replaceAll(List.of());
        MacroStorage.load();
        assertEquals(saved, json(MacroStorage.macros()));
    }

    @Test
    void versionOneKeybindBecomesAPressHatOnStacksWithoutAnEvent() throws Exception {
        // A version 1 macro with a top-level keybind and a separate script list. The expected
        // result has the script as a third stack and the keybind as when_pressed hats.
        MacroDefinition macro = load("""
                {"version": 1, "macros": [{"name": "old", "keyCode": 82, "modifierKeys": [340, 999],
                  "stacks": [{"blocks": [{"type": "messages.print", "args": {"text": "a"}}]},
                             {"blocks": [{"type": "events.when_enabled"}]}],
                  "script": [{"type": "messages.print", "args": {"text": "b"}}]}]}""").getFirst();

        assertEquals(3, macro.stacks().size());
        // Stacks 0 and 2 start without an event and gain the hat. Stack 1 already starts with
        // when_enabled and is left as it was.
        for (int i : new int[] {0, 2}) {
            BlockInstance hat = macro.stacks().get(i).blocks().getFirst();
            assertEquals(List.of("events.when_pressed", "left.shift + r", "restart"), List.of(hat.typeId(), hat.arg("button"), hat.arg("mode")));
        }
        assertEquals("events.when_enabled", macro.stacks().get(1).blocks().getFirst().typeId());
        ScriptStack script = macro.stacks().get(2);
        // The migrated script sits at 20,16. The hat inserted ahead of it moves its print to index
        // 1.
        assertEquals(List.of(20, 16, "b"), List.of(script.x(), script.y(), script.blocks().get(1).arg("text")));
        // The keybind now lives in hats, so the macro itself has none.
        assertFalse(macro.hasKeybind());
    }

    @Test
    void replacedAndUnknownBlockTypesLoad() throws Exception {
        // Old type names become input.button_down, with " Right " trimmed to mouse.right.
        // vars.operation splits by its op into vars.op.add or vars.assign. future.block is unknown
        // and must still load.
        List<BlockInstance> blocks = load("""
                {"version": 3, "macros": [{"stacks": [{"blocks": [
                  {"type": "input.key_down", "args": {"key": "w"}},
                  {"type": "input.click_down", "args": {"button": " Right "}},
                  {"type": "vars.operation", "args": {"op": "+", "a": "1", "b": "2"}},
                  {"type": "vars.operation", "args": {"op": "=", "a": "x", "b": "5"}},
                  {"type": "future.block", "args": {"speed": "fast"}},
                  {"type": "vars.operation", "args": {"op": "^", "a": "2", "b": "3"}}]}]}]}""").getFirst().stacks().getFirst().blocks();

        assertEquals(List.of("input.button_down w", "input.button_down mouse.right", "vars.op.add 1 2", "vars.assign x 5"),
                List.of(blocks.get(0).typeId() + " " + blocks.get(0).arg("button"), blocks.get(1).typeId() + " " + blocks.get(1).arg("button"),
                        blocks.get(2).typeId() + " " + blocks.get(2).arg("a") + " " + blocks.get(2).arg("b"),
                        blocks.get(3).typeId() + " " + blocks.get(3).arg("a") + " " + blocks.get(3).arg("b")));
        assertEquals("fast", blocks.get(4).arg("speed"));
        // A save and reload must keep the unknown block's args and the op of the "^" operation.
        MacroStorage.save();
        MacroStorage.load();
        blocks = MacroStorage.macros().getFirst().stacks().getFirst().blocks();
        assertEquals(List.of("fast", "^"), List.of(blocks.get(4).arg("speed"), blocks.get(5).arg("op")));
    }

    @Test
    void aTruncatedOrBrokenFileLoadsAsNoMacros() throws Exception {
        // One file is cut mid-string and the other is empty.
        for (String broken : new String[] {"{\"macros\": [{\"name\": \"cut", ""}) {
            // A valid one-macro file is loaded first, so an empty result proves the broken file
            // replaced it.
            load("{\"macros\": [{}]}");
            assertEquals(List.of(), load(broken), broken);
        }
    }

    @Test
    void fromJsonRefusesWhatIsNotAMacro() {
        // Each input fails in its own way: no stacks, an array, not JSON, stacks that are not an
        // array, empty text and null.
        for (String text : new String[] {"{\"name\": \"no stacks\"}", "[1, 2]", "not json at all", "{\"stacks\": 5}", "", null}) {
            assertNull(MacroStorage.fromJson(text), text);
        }
    }

    @Test
    void fromJsonMigratesOnlyKeyCodesThatToJsonDidNotWrite() {
        String stacks = "\"stacks\": [{\"blocks\": [{\"type\": \"messages.print\"}]}]";
        // Both macros carry the same keyCode. Only the one without keyFormat is read as a legacy
        // code, so the two resolve to different buttons.
        MacroDefinition legacy = MacroStorage.fromJson("{\"keyCode\": 82, " + stacks + "}");
        MacroDefinition current = MacroStorage.fromJson("{\"keyFormat\": \"sdl-scancode\", \"keyCode\": 82, " + stacks + "}");

        assertEquals("r", legacy.stacks().getFirst().blocks().getFirst().arg("button"));
        assertEquals("up", current.stacks().getFirst().blocks().getFirst().arg("button"));
        // toJson output must read back unchanged, so a saved keybind is not migrated a second
        // time.
        assertEquals(MacroStorage.toJson(current), MacroStorage.toJson(MacroStorage.fromJson(MacroStorage.toJson(current))));
    }
}
