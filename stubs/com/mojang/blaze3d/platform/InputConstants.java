/*
 * Stand-in for the game client's InputConstants (Minecraft), not the real class: key names and
 * numbers by SDL scancode and SDL mouse button, and the keys the host holds down.
 */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final Set<Integer> KEYS_DOWN = new HashSet<>();
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    static {
        name(-1, "unknown");
        for (int i = 0; i < 26; i++) name(4 + i, String.valueOf((char) ('a' + i)));
        for (int i = 1; i <= 9; i++) name(29 + i, String.valueOf(i));
        name(39, "0");
        String[] keys = {"enter", "escape", "backspace", "tab", "space", "minus", "equal", "left.bracket",
                "right.bracket", "backslash", null, "semicolon", "apostrophe", "grave.accent", "comma", "period",
                "slash", "caps.lock"};
        for (int i = 0; i < keys.length; i++) if (keys[i] != null) name(40 + i, keys[i]);
        for (int i = 1; i <= 12; i++) name(57 + i, "f" + i);
        keys = new String[] {"print.screen", "scroll.lock", "pause", "insert", "home", "page.up", "delete", "end",
                "page.down", "right", "left", "down", "up", "num.lock", "keypad.divide", "keypad.multiply",
                "keypad.subtract", "keypad.add", "keypad.enter"};
        for (int i = 0; i < keys.length; i++) name(70 + i, keys[i]);
        for (int i = 1; i <= 9; i++) name(88 + i, "keypad." + i);
        name(98, "keypad.0");
        name(99, "keypad.decimal");
        name(103, "keypad.equal");
        for (int i = 13; i <= 24; i++) name(91 + i, "f" + i);
        name(118, "menu");
        keys = new String[] {"left.control", "left.shift", "left.alt", "left.win",
                "right.control", "right.shift", "right.alt", "right.win"};
        for (int i = 0; i < keys.length; i++) name(224 + i, keys[i]);
        name(Type.MOUSE.getOrCreate(1), "key.mouse.left");
        name(Type.MOUSE.getOrCreate(2), "key.mouse.middle");
        name(Type.MOUSE.getOrCreate(3), "key.mouse.right");
    }

    private InputConstants() {
    }

    private static void name(int scancode, String name) {
        name(Type.KEYBOARD.getOrCreate(scancode), "key.keyboard." + name);
    }

    private static void name(Key key, String name) {
        key.name = name;
        BY_NAME.put(name, key);
    }

    /** A key by its full name, such as {@code key.keyboard.a} or {@code key.mouse.4}; UNKNOWN otherwise. */
    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key != null) return key;
        try {
            if (name.startsWith("key.mouse.")) return Type.MOUSE.getOrCreate(Integer.parseInt(name.substring(10)));
            if (name.startsWith("key.keyboard.scancode.")) return Type.KEYBOARD.getOrCreate(Integer.parseInt(name.substring(22)));
        } catch (NumberFormatException ignored) {
            // not a numbered key
        }
        return UNKNOWN;
    }

    /** Whether the host holds that keyboard key down. */
    public static boolean isKeyDown(int scancode) {
        return KEYS_DOWN.contains(scancode);
    }

    /** The host's part: the player pressed or released a keyboard key. */
    public static void setKeyDown(int scancode, boolean down) {
        if (down) KEYS_DOWN.add(scancode);
        else KEYS_DOWN.remove(scancode);
    }

    public enum Type {
        KEYBOARD, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private String name;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** Its name from the table, else a numbered one that {@link #getKey} reads back. */
        public String getName() {
            if (name != null) return name;
            return type == Type.MOUSE ? "key.mouse." + value : "key.keyboard.scancode." + value;
        }
    }
}
