/*
 * Samples keyboard and mouse state through SDL once per tick and keeps the keys held on this and
 * the previous update. held, pressed and released answer queries on "+"-joined key combinations by
 * checking those two sets. Edges are reported only when input was active on both updates, so the
 * first active tick after a pause, screen or world change yields no press or release. Parsed
 * combinations are cached, with at most 256 kept in insertion order.
 */
package com.qualavel.runtime;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.sdl.SDLKeyboard;
import org.lwjgl.sdl.SDLMouse;

/** Polls live keyboard/mouse state once per client tick for event-block edges. */
public final class PhysicalInput {
    private Set<InputConstants.Key> previous = Set.of();
    private Set<InputConstants.Key> current = Set.of();
    private boolean active;
    private boolean edgesAllowed;
    private long tickNumber;
    /**
     * Access-order is off, so the oldest inserted combination is evicted once the cache exceeds
     * 256 entries.
     */
    private final Map<String, List<InputConstants.Key>> combinations = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<InputConstants.Key>> entry) {
            return size() > 256;
        }
    };

    public void capture(boolean gameplayInputActive) {
        Set<InputConstants.Key> down = new HashSet<>();
        ByteBuffer keyboard = SDLKeyboard.SDL_GetKeyboardState();
        if (keyboard != null) {
            // The SDL keyboard state holds one byte per scancode; index 0 is skipped and each
            // nonzero byte becomes a keyboard key with that code.
            for (int code = 1; code < keyboard.limit(); code++) {
                if (keyboard.get(code) != 0) {
                    down.add(InputConstants.Type.KEYBOARD.getOrCreate(code));
                }
            }
        }
        int mouse = SDLMouse.SDL_GetMouseState(null, null);
        // SDL reports button n as bit n-1 of the mask, so bit 0 is mapped to mouse button 1.
        for (int button = 1; button <= 32; button++) {
            if ((mouse & (1 << (button - 1))) != 0) {
                down.add(InputConstants.Type.MOUSE.getOrCreate(button));
            }
        }
        update(down, gameplayInputActive);
    }

    public void update(Set<InputConstants.Key> down, boolean gameplayInputActive) {
        previous = current;
        current = Set.copyOf(down);
        // edgesAllowed reads active before it is overwritten, so it needs two active updates in a
        // row: inactive then active gives false for that tick.
        edgesAllowed = active && gameplayInputActive;
        active = gameplayInputActive;
        tickNumber++;
    }

    public long tickNumber() {
        return tickNumber;
    }

    public boolean active() {
        return active;
    }

    public boolean held(String combination) {
        return active && matches(combination, current);
    }

    public boolean pressed(String combination) {
        return edgesAllowed
                && matches(combination, current)
                && !matches(combination, previous);
    }

    public boolean released(String combination) {
        return edgesAllowed
                && matches(combination, previous)
                && !matches(combination, current);
    }

    /**
     * Null or blank text is trimmed to "". The text is split on '+' keeping empty tokens, and any
     * token that resolves to unknown yields an empty list, which never matches. A match needs
     * every listed key down; extra held keys are allowed.
     */
    private boolean matches(String combination, Set<InputConstants.Key> down) {
        String value = combination == null ? "" : combination.trim();
        List<InputConstants.Key> keys = combinations.computeIfAbsent(value, raw -> {
            List<InputConstants.Key> parsed = new ArrayList<>();
            for (String token : raw.split("\\+", -1)) {
                InputConstants.Key key = InputSimulator.resolveKey(token);
                if (key.equals(InputConstants.UNKNOWN)) return List.of();
                parsed.add(key);
            }
            return List.copyOf(parsed);
        });
        return !keys.isEmpty() && down.containsAll(keys);
    }
}
