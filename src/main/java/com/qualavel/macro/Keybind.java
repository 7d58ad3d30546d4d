/*
 * Converts integer key codes from older macro files into the SDL scancode values that current
 * keybinds store. MacroDefinition.migrateLegacyKeybind runs fromLegacyCode on the main key and on
 * each modifier. Any code with no mapping comes back as InputConstants.UNKNOWN's value, which
 * MacroDefinition treats as unbound and drops from the modifier list.
 */
package com.qualavel.macro;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.sdl.SDLScancode;

/** Compatibility conversion for pre-SDL macro files and saved physical-input bindings. */
public final class Keybind {
    /**
     * Private so the class is used only through its static method.
     */
    private Keybind() {
    }

    /** Maps an old GLFW value to the equivalent SDL Scancode value for migration only. */
    public static int fromLegacyCode(final int glfwKey) {
        return switch (glfwKey) {
            case 256 -> SDLScancode.SDL_SCANCODE_ESCAPE;
            case 257 -> SDLScancode.SDL_SCANCODE_RETURN;
            case 258 -> SDLScancode.SDL_SCANCODE_TAB;
            case 259 -> SDLScancode.SDL_SCANCODE_BACKSPACE;
            case 260 -> SDLScancode.SDL_SCANCODE_INSERT;
            case 261 -> SDLScancode.SDL_SCANCODE_DELETE;
            case 262 -> SDLScancode.SDL_SCANCODE_RIGHT;
            case 263 -> SDLScancode.SDL_SCANCODE_LEFT;
            case 264 -> SDLScancode.SDL_SCANCODE_DOWN;
            case 265 -> SDLScancode.SDL_SCANCODE_UP;
            case 266 -> SDLScancode.SDL_SCANCODE_PAGEUP;
            case 267 -> SDLScancode.SDL_SCANCODE_PAGEDOWN;
            case 268 -> SDLScancode.SDL_SCANCODE_HOME;
            case 269 -> SDLScancode.SDL_SCANCODE_END;
            case 280 -> SDLScancode.SDL_SCANCODE_CAPSLOCK;
            case 281 -> SDLScancode.SDL_SCANCODE_SCROLLLOCK;
            case 282 -> SDLScancode.SDL_SCANCODE_NUMLOCKCLEAR;
            case 283 -> SDLScancode.SDL_SCANCODE_PRINTSCREEN;
            case 284 -> SDLScancode.SDL_SCANCODE_PAUSE;
            // Relies on SDL_SCANCODE_F1 through F12 being consecutive; for example 295 gives
            // SDL_SCANCODE_F1 + 5.
            case 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301 ->
                    SDLScancode.SDL_SCANCODE_F1 + (glfwKey - 290);
            // F13 to F24 are mapped one by one rather than by offset from F1.
            case 302 -> SDLScancode.SDL_SCANCODE_F13;
            case 303 -> SDLScancode.SDL_SCANCODE_F14;
            case 304 -> SDLScancode.SDL_SCANCODE_F15;
            case 305 -> SDLScancode.SDL_SCANCODE_F16;
            case 306 -> SDLScancode.SDL_SCANCODE_F17;
            case 307 -> SDLScancode.SDL_SCANCODE_F18;
            case 308 -> SDLScancode.SDL_SCANCODE_F19;
            case 309 -> SDLScancode.SDL_SCANCODE_F20;
            case 310 -> SDLScancode.SDL_SCANCODE_F21;
            case 311 -> SDLScancode.SDL_SCANCODE_F22;
            case 312 -> SDLScancode.SDL_SCANCODE_F23;
            case 313 -> SDLScancode.SDL_SCANCODE_F24;
            case 320 -> SDLScancode.SDL_SCANCODE_KP_0;
            case 321 -> SDLScancode.SDL_SCANCODE_KP_1;
            case 322 -> SDLScancode.SDL_SCANCODE_KP_2;
            case 323 -> SDLScancode.SDL_SCANCODE_KP_3;
            case 324 -> SDLScancode.SDL_SCANCODE_KP_4;
            case 325 -> SDLScancode.SDL_SCANCODE_KP_5;
            case 326 -> SDLScancode.SDL_SCANCODE_KP_6;
            case 327 -> SDLScancode.SDL_SCANCODE_KP_7;
            case 328 -> SDLScancode.SDL_SCANCODE_KP_8;
            case 329 -> SDLScancode.SDL_SCANCODE_KP_9;
            // These keypad entries and the one at 348 are looked up by the game's key name, so the
            // result is whatever value InputConstants registers for that name.
            case 330 -> InputConstants.getKey("key.keyboard.keypad.decimal").getValue();
            case 331 -> InputConstants.getKey("key.keyboard.keypad.divide").getValue();
            case 332 -> SDLScancode.SDL_SCANCODE_KP_MULTIPLY;
            case 333 -> InputConstants.getKey("key.keyboard.keypad.subtract").getValue();
            case 334 -> SDLScancode.SDL_SCANCODE_KP_PLUS;
            case 335 -> SDLScancode.SDL_SCANCODE_KP_ENTER;
            case 336 -> SDLScancode.SDL_SCANCODE_KP_EQUALS;
            case 340 -> SDLScancode.SDL_SCANCODE_LSHIFT;
            case 341 -> SDLScancode.SDL_SCANCODE_LCTRL;
            case 342 -> SDLScancode.SDL_SCANCODE_LALT;
            case 343 -> SDLScancode.SDL_SCANCODE_LGUI;
            case 344 -> SDLScancode.SDL_SCANCODE_RSHIFT;
            case 345 -> SDLScancode.SDL_SCANCODE_RCTRL;
            case 346 -> SDLScancode.SDL_SCANCODE_RALT;
            case 347 -> SDLScancode.SDL_SCANCODE_RGUI;
            case 348 -> InputConstants.getKey("key.keyboard.menu").getValue();
            default -> {
                // Letters are mapped by offset from SDL_SCANCODE_A; for example 67 yields
                // SDL_SCANCODE_A + 2.
                if (glfwKey >= 65 && glfwKey <= 90) {
                    yield SDLScancode.SDL_SCANCODE_A + (glfwKey - 65);
                }
                // Offsets from SDL_SCANCODE_1, so 52 gives SDL_SCANCODE_1 + 3; 48 lies outside
                // this range and is mapped to SDL_SCANCODE_0 in the table below.
                if (glfwKey >= 49 && glfwKey <= 57) {
                    yield SDLScancode.SDL_SCANCODE_1 + (glfwKey - 49);
                }
                yield switch (glfwKey) {
                    case 32 -> SDLScancode.SDL_SCANCODE_SPACE;
                    case 39 -> SDLScancode.SDL_SCANCODE_APOSTROPHE;
                    case 44 -> SDLScancode.SDL_SCANCODE_COMMA;
                    case 45 -> SDLScancode.SDL_SCANCODE_MINUS;
                    case 46 -> SDLScancode.SDL_SCANCODE_PERIOD;
                    case 47 -> SDLScancode.SDL_SCANCODE_SLASH;
                    case 48 -> SDLScancode.SDL_SCANCODE_0;
                    case 59 -> SDLScancode.SDL_SCANCODE_SEMICOLON;
                    case 61 -> SDLScancode.SDL_SCANCODE_EQUALS;
                    case 91 -> SDLScancode.SDL_SCANCODE_LEFTBRACKET;
                    case 92 -> SDLScancode.SDL_SCANCODE_BACKSLASH;
                    case 93 -> SDLScancode.SDL_SCANCODE_RIGHTBRACKET;
                    case 96 -> SDLScancode.SDL_SCANCODE_GRAVE;
                    // Every unmatched code becomes the unknown value, which equals
                    // MacroDefinition.UNBOUND. This includes negative values and gaps such as 270
                    // to 279.
                    default -> InputConstants.UNKNOWN.getValue();
                };
            }
        };
    }
}
