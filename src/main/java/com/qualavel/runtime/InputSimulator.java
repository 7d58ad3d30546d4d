/*
 * Turns key names written in macros into game keys and presses or releases them. It works either
 * by driving KeyMapping for gameplay or by sending key and character events to an open Screen.
 * resolveKey normalizes a name through an alias table before looking it up. Each instance
 * remembers the keys it pressed, while a static count tracks how many instances hold each key. A
 * mapping is therefore released only when the last holder lets go and the player is not physically
 * holding the key. releaseAll drops everything an instance still holds.
 */
package com.qualavel.runtime;

import com.qualavel.QualaVelClient;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.sdl.SDLKeyboard;
import org.lwjgl.sdl.SDLMouse;

/**
 * Simulates named key and mouse-button input for gameplay and normal `Screen` widgets.
 */
public final class InputSimulator {
    /**
     * Shared by all instances: how many simulators currently hold each key. Each instance counts a
     * key at most once, because keyDown increments only when heldKeys gains the key.
     */
    private static final Map<InputConstants.Key, Integer> HOLD_COUNTS = new HashMap<>();

    /** Keys currently pressed by this simulator. */
    private final Set<InputConstants.Key> heldKeys = new HashSet<>();

    /**
     * Keys are names lowercased with spaces, underscores and hyphens removed; values are the
     * fragment appended after "key." or "key.keyboard.". For example "Left Shift" becomes
     * "leftshift", which maps to "left.shift".
     */
    private static final Map<String, String> KEY_ALIASES = Map.ofEntries(
            Map.entry("shift", "left.shift"),
            Map.entry("lshift", "left.shift"),
            Map.entry("leftshift", "left.shift"),
            Map.entry("rshift", "right.shift"),
            Map.entry("rightshift", "right.shift"),
            Map.entry("ctrl", "left.control"),
            Map.entry("control", "left.control"),
            Map.entry("lctrl", "left.control"),
            Map.entry("leftctrl", "left.control"),
            Map.entry("leftcontrol", "left.control"),
            Map.entry("rctrl", "right.control"),
            Map.entry("rightctrl", "right.control"),
            Map.entry("rightcontrol", "right.control"),
            Map.entry("alt", "left.alt"),
            Map.entry("lalt", "left.alt"),
            Map.entry("leftalt", "left.alt"),
            Map.entry("ralt", "right.alt"),
            Map.entry("rightalt", "right.alt"),
            Map.entry("esc", "escape"),
            Map.entry("return", "enter"),
            Map.entry("win", "left.win"),
            Map.entry("super", "left.win"),
            Map.entry("cmd", "left.win"),
            Map.entry("pageup", "page.up"),
            Map.entry("pgup", "page.up"),
            Map.entry("pagedown", "page.down"),
            Map.entry("pgdn", "page.down"),
            Map.entry("capslock", "caps.lock"),
            Map.entry("numlock", "num.lock"),
            Map.entry("scrolllock", "scroll.lock"),
            Map.entry("printscreen", "print.screen"),
            Map.entry("mouse1", "mouse.left"),
            Map.entry("lmb", "mouse.left"),
            Map.entry("leftclick", "mouse.left"),
            Map.entry("leftmouse", "mouse.left"),
            Map.entry("mouse2", "mouse.right"),
            Map.entry("rmb", "mouse.right"),
            Map.entry("rightclick", "mouse.right"),
            Map.entry("rightmouse", "mouse.right"),
            Map.entry("mouse3", "mouse.middle"),
            Map.entry("mmb", "mouse.middle"),
            Map.entry("middleclick", "mouse.middle"),
            Map.entry("middlemouse", "mouse.middle")
    );

    /**
     * Names already logged as unknown, so each bad name warns only once while the class is loaded.
     */
    private static final Set<String> WARNED_KEYS = new HashSet<>();

    /**
     * Case-insensitive. For example " LMB " trims to "lmb", the alias gives "mouse.left", and the
     * lookup uses "key.mouse.left". An unaliased name keeps its spaces and punctuation, because
     * the stripped form is used only to match aliases.
     */
    public static InputConstants.Key resolveKey(final String value) {
        final String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Null, empty or whitespace-only input returns UNKNOWN without logging.
        if (raw.isEmpty()) {
            return InputConstants.UNKNOWN;
        }
        final String stripped = raw.replace(" ", "").replace("_", "").replace("-", "");
        final String name = KEY_ALIASES.getOrDefault(stripped, raw);
        InputConstants.Key key;
        // A lookup that throws is treated like an unknown name instead of propagating.
        try {
            key = InputConstants.getKey(
                    name.startsWith("mouse.") ? "key." + name : "key.keyboard." + name
            );
        } catch (final RuntimeException exception) {
            key = InputConstants.UNKNOWN;
        }
        // Both a null result and UNKNOWN count as unresolved; callers check for UNKNOWN and press
        // nothing.
        if (key == null || key.equals(InputConstants.UNKNOWN)) {
            if (WARNED_KEYS.add(raw)) {
                QualaVelClient.LOGGER.warn("Macro used an unknown key name '{}' — nothing was pressed", raw);
            }
            return InputConstants.UNKNOWN;
        }
        return key;
    }

    public void keyDown(final String value) {
        final InputConstants.Key key = resolveKey(value);
        if (key.equals(InputConstants.UNKNOWN)) {
            return;
        }
        // set marks the mapping as down and click adds a press, so one keyDown both holds the key
        // and registers a click. Repeating keyDown on a held key clicks again but does not raise
        // the hold count.
        KeyMapping.set(key, true);
        KeyMapping.click(key);
        if (heldKeys.add(key)) {
            HOLD_COUNTS.merge(key, 1, Integer::sum);
        }
    }

    public void keyUp(final String value) {
        final InputConstants.Key key = resolveKey(value);
        if (key.equals(InputConstants.UNKNOWN)) {
            return;
        }
        // Only keys this instance pressed are released; a keyUp for a key held by another
        // simulator or by the player is ignored here.
        if (heldKeys.remove(key)) {
            releaseOwnedKey(key);
        }
    }

    /**
     * Presses a key while a screen is active. Keyboard keys go to the screen as a key event;
     * mouse buttons use the ordinary simulated-button path so clicking behavior matches a
     * player press.
     */
    public void keyDownOnScreen(final Screen screen, final String value) {
        final InputConstants.Key key = resolveKey(value);
        if (key.equals(InputConstants.UNKNOWN)) {
            return;
        }
        // Mouse buttons go through keyDown, which records them in heldKeys and the hold count.
        // Keyboard presses on a screen are not recorded there.
        if (key.getType() == InputConstants.Type.MOUSE) {
            keyDown(value);
            return;
        }
        screen.keyPressed(screenKeyEvent(key));
    }

    /** Releases a key and gives a keyboard screen its normal key-release event. */
    public void keyUpOnScreen(final Screen screen, final String value) {
        // keyUp runs first, so a mouse button, or a key pressed earlier in gameplay, is released.
        // The second resolveKey call does not warn again for an unknown name, because the name is
        // already recorded.
        keyUp(value);
        final InputConstants.Key key = resolveKey(value);
        if (key.equals(InputConstants.UNKNOWN)) {
            return;
        }
        if (key.getType() == InputConstants.Type.MOUSE) {
            return;
        }
        screen.keyReleased(screenKeyEvent(key));
    }

    /**
     * Passes the scancode, the SDL keycode derived from it with no modifier state, and 0 as the
     * last argument.
     */
    private static KeyEvent screenKeyEvent(final InputConstants.Key key) {
        final int scancode = key.getValue();
        return new KeyEvent(
                scancode,
                SDLKeyboard.SDL_GetKeyFromScancode(scancode, (short) 0, false),
                0
        );
    }

    /**
     * Sends text to a screen. Empty text is a no-op, so an idle macro never invokes the opener.
     */
    boolean typeText(final Screen screen, final String text, final Supplier<Screen> openChat) {
        // Returning true for empty text means the caller shows no failure message. If openChat
        // returns null, typeIntoScreen reports false.
        if (text == null || text.isEmpty()) {
            return true;
        }
        return typeIntoScreen(screen == null ? openChat.get() : screen, text);
    }

    /** Sends each Unicode code point as its own text event, preserving emoji and symbols. */
    public boolean typeIntoScreen(final Screen screen, final String text) {
        if (screen == null || text == null || text.isEmpty()) {
            return false;
        }
        boolean accepted = false;
        // Steps by code point rather than char, so a surrogate pair goes out as one event: "a😀"
        // sends two events though its length is 3.
        for (int offset = 0; offset < text.length(); ) {
            final int codePoint = text.codePointAt(offset);
            // The result is true if any code point was accepted, even when others were rejected.
            accepted |= screen.charTyped(new CharacterEvent(codePoint));
            offset += Character.charCount(codePoint);
        }
        return accepted;
    }

    public void releaseAll() {
        // Each owned key drops one hold count. The set is cleared after the loop rather than
        // during it, so it is not modified while iterating.
        for (final InputConstants.Key key : heldKeys) {
            releaseOwnedKey(key);
        }
        heldKeys.clear();
    }

    private static void releaseOwnedKey(final InputConstants.Key key) {
        // A missing count defaults to 1 so the key is still released. With two instances holding a
        // key, the count goes from 2 to 1 and the mapping stays down.
        final int remaining = HOLD_COUNTS.getOrDefault(key, 1) - 1;
        if (remaining > 0) {
            HOLD_COUNTS.put(key, remaining);
            return;
        }
        HOLD_COUNTS.remove(key);
        // Keep the mapping pressed while the player is still physically holding the key.
        if (!physicallyHeldInWorld(key)) {
            KeyMapping.set(key, false);
        }
    }

    private static boolean physicallyHeldInWorld(final InputConstants.Key key) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Returns false when the window is unfocused, a screen is open, or no world is loaded, so
        // in those cases the mapping is released regardless of the real key state.
        if (!minecraft.isWindowActive() || minecraft.gui.screen() != null
                || minecraft.player == null || minecraft.level == null) {
            return false;
        }
        if (key.getType() == InputConstants.Type.MOUSE) {
            final int button = key.getValue();
            // Checks SDL's button bit mask, where button n uses bit n - 1; for example button 3
            // tests mask 4. Values outside 1 to 32 count as not held.
            return button > 0 && button <= 32
                    && (SDLMouse.SDL_GetMouseState(null, null) & (1 << (button - 1))) != 0;
        }
        return InputConstants.isKeyDown(key.getValue());
    }
}
