/*
 * Edits one parameter's text in place: charTyped inserts a filtered character at the caret,
 * keyPressed handles the editing and caret keys, and the caller reads value() and cursor() to draw
 * the text and caret. Every edit and caret move keeps the caret within 0 to value.length(). Each
 * accepted input restarts the blink clock, so the caret shows solid right after typing.
 */
package com.qualavel.gui;

import com.qualavel.macro.ParamSpec;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.sdl.SDLScancode;

/**
 * A small single-line text editor for one param box, filtering typed
 * characters by the param's literal kind.
 */
public final class InlineTextField {

    /**
     * Inserts stop once the value reaches this length; an initial value longer than this is kept
     * as given.
     */
    private static final int MAX_LENGTH = 256;
    /** Caret blink half-period. */
    private static final long CARET_BLINK_MS = 500L;

    private final ParamSpec spec;
    private String value;
    private int cursor;
    /**
     * Origin of the blink phase that caretVisible measures elapsed time from.
     */
    private long startedAt = System.currentTimeMillis();

    public InlineTextField(ParamSpec spec, String initial) {
        this.spec = spec;
        this.value = initial == null ? "" : initial;
        // The caret starts after the last character, so typing appends.
        this.cursor = value.length();
    }

    public String value() {
        return value;
    }

    public int cursor() {
        return cursor;
    }

    public boolean caretVisible() {
        // Shown on even half-periods: 1200 ms elapsed gives 1200 / 500 = 2, so the caret is
        // visible; 1600 ms gives 3, so it is hidden.
        return ((System.currentTimeMillis() - startedAt) / CARET_BLINK_MS) % 2 == 0;
    }

    /** Types one character if it passes the kind's filter; true when consumed. */
    public boolean charTyped(CharacterEvent event) {
        char c = (char) event.codepoint();
        if (!accepts(c)) {
            return false;
        }
        if (value.length() >= MAX_LENGTH) {
            // A character that passes the filter is still reported as consumed when the value is
            // full, so the caller doesn't handle it elsewhere.
            return true; // swallowed, but full
        }
        value = value.substring(0, cursor) + c + value.substring(cursor);
        cursor++;
        resetBlink();
        return true;
    }

    /** Handles the editing and caret keys; true when the key was consumed. */
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case SDLScancode.SDL_SCANCODE_BACKSPACE -> {
                if (cursor > 0) {
                    // Removes the character left of the caret; at index 0 nothing changes but the
                    // key is still consumed.
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
                resetBlink();
                return true;
            }
            case SDLScancode.SDL_SCANCODE_DELETE -> {
                if (cursor < value.length()) {
                    // The caret stays put, because the text after it shifts left.
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
                resetBlink();
                return true;
            }
            case SDLScancode.SDL_SCANCODE_LEFT -> {
                cursor = Math.max(0, cursor - 1);
                resetBlink();
                return true;
            }
            case SDLScancode.SDL_SCANCODE_RIGHT -> {
                cursor = Math.min(value.length(), cursor + 1);
                resetBlink();
                return true;
            }
            case SDLScancode.SDL_SCANCODE_HOME -> {
                cursor = 0;
                resetBlink();
                return true;
            }
            case SDLScancode.SDL_SCANCODE_END -> {
                cursor = value.length();
                resetBlink();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private boolean accepts(char c) {
        if (c < 32 || c == 127) {
            return false; // no control characters
        }
        return switch (spec.literalKind()) {
            // A minus passes only with the caret at index 0, so "-12" can be typed but "1-2"
            // cannot.
            case INT -> Character.isDigit(c) || (c == '-' && cursor == 0);
            case NUMBER -> Character.isDigit(c) || c == '.' || (c == '-' && cursor == 0);
            default -> true;
        };
    }

    private void resetBlink() {
        startedAt = System.currentTimeMillis();
    }
}
