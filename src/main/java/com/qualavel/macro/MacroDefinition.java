/*
 * Holds one saved macro: an id, a display name, an enabled flag, an optional key combination and
 * the script stacks on the canvas. normalize repairs instances whose fields were left null and
 * folds the legacy single script list into a stack. The two migrate methods convert old GLFW-coded
 * keybinds, first into SDL scancodes and then into "When pressed" hat blocks placed at the top of
 * each stack.
 */
package com.qualavel.macro;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/** Persisted macro data. */
public class MacroDefinition {
    /**
     * Shares the unknown key's value, so Keybind.fromLegacyCode's fallback and an unbound macro
     * compare equal.
     */
    public static final int UNBOUND = InputConstants.UNKNOWN.getValue();

    /**
     * Each new instance gets a random UUID string; copy carries the same id over instead of
     * generating a new one.
     */
    private String id = UUID.randomUUID().toString();
    private String name = "New Macro";
    private boolean enabled = true;
    /** SDL Scancode value, or {@link #UNBOUND}. */
    private int keyCode = UNBOUND;
    /**
     * modifierKeys() returns this list directly, so a caller's edits change the macro. setKeybind
     * and clearKeybind replace the list rather than mutating it.
     */
    private List<Integer> modifierKeys = new ArrayList<>();
    private List<ScriptStack> stacks = new ArrayList<>();
    /** Legacy field, moved into a stack by {@link #normalize()}. */
    private List<BlockInstance> script;

    public MacroDefinition() {
    }

    public MacroDefinition(final String name) {
        this.name = name;
    }

    public String id() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String name() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public int keyCode() {
        return keyCode;
    }

    public List<Integer> modifierKeys() {
        return modifierKeys;
    }

    /**
     * Copies the given modifiers so later changes to the caller's list do not leak in. keyCode is
     * stored as given, with no range check.
     */
    public void setKeybind(final int keyCode, final List<Integer> modifierKeys) {
        this.keyCode = keyCode;
        this.modifierKeys = new ArrayList<>(modifierKeys);
    }

    public void clearKeybind() {
        keyCode = UNBOUND;
        modifierKeys = new ArrayList<>();
    }

    /**
     * Treats the stored codes as GLFW values, so running this on already-converted scancodes would
     * remap them again. Unmapped modifiers are dropped, while an unmapped main key becomes
     * UNBOUND, which makes hasKeybind false.
     */
    public void migrateLegacyKeybind() {
        keyCode = Keybind.fromLegacyCode(keyCode);
        modifierKeys = modifierKeys.stream()
                .map(Keybind::fromLegacyCode)
                .filter(key -> key != UNBOUND)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /** Converts a legacy keybind into the equivalent "When pressed" hat of every stack. */
    public void migrateLegacyKeybindToEvents() {
        // With no keybind or no stacks, nothing is added, but the keybind is still cleared below.
        // Tokens are joined modifiers first, then the main key: tokens "a" and "b" become "a + b".
        if (hasKeybind() && !stacks.isEmpty()) {
            final List<String> keys = new ArrayList<>(modifierKeys.size() + 1);
            for (final int modifier : modifierKeys) {
                keys.add(keyToken(modifier));
            }
            keys.add(keyToken(keyCode));
            final String combination = String.join(" + ", keys);
            for (final ScriptStack stack : stacks) {
                // Stacks already headed by an event block are left alone so no second hat is
                // placed above it; an empty stack receives just the trigger.
                final BlockType firstType = stack.blocks().isEmpty() ? null : stack.blocks().getFirst().type();
                if (firstType == null || !firstType.isEvent()) {
                    final BlockInstance trigger = BlockInstance.create(BlockRegistry.get(BlockRegistry.WHEN_PRESSED));
                    trigger.setArg("button", combination);
                    trigger.setArg("mode", "restart");
                    stack.blocks().add(0, trigger);
                }
            }
        }
        // Runs unconditionally, so after this call the macro has no direct keybind even if no
        // stack received a trigger.
        clearKeybind();
    }

    /**
     * getOrCreate yields a key entry for any scancode. Names without the "key.keyboard." prefix
     * are returned unchanged.
     */
    private static String keyToken(final int scancode) {
        final String name = InputConstants.Type.KEYBOARD.getOrCreate(scancode).getName();
        final String prefix = "key.keyboard.";
        return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    }

    public boolean hasKeybind() {
        return keyCode != UNBOUND;
    }

    public List<ScriptStack> stacks() {
        return stacks;
    }

    /**
     * Deep copy: the id is kept, the modifier list is rebuilt, and each stack is duplicated
     * through ScriptStack.copy.
     */
    public MacroDefinition copy() {
        final MacroDefinition clone = new MacroDefinition(name);
        clone.id = id;
        clone.enabled = enabled;
        clone.keyCode = keyCode;
        clone.modifierKeys = new ArrayList<>(modifierKeys);
        for (final ScriptStack stack : stacks) {
            clone.stacks.add(stack.copy());
        }
        return clone;
    }

    /**
     * Running it twice adds nothing new, because the legacy script is set to null after it is
     * moved. A legacy list that is empty once nulls are removed is discarded instead of becoming
     * an empty stack.
     */
    public void normalize() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        if (name == null) {
            name = "Macro";
        }
        if (modifierKeys == null) {
            modifierKeys = new ArrayList<>();
        }
        modifierKeys.removeIf(key -> key == null);
        if (stacks == null) {
            stacks = new ArrayList<>();
        }
        stacks.removeIf(stack -> stack == null);
        if (script != null) {
            script.removeIf(block -> block == null);
            if (!script.isEmpty()) {
                // Legacy blocks become one stack at canvas position (20, 16); the loop below then
                // normalizes it along with the others.
                stacks.add(new ScriptStack(20, 16, script));
            }
            script = null;
        }
        for (final ScriptStack stack : stacks) {
            stack.normalize();
        }
    }
}
