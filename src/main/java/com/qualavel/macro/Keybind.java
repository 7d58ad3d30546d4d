package com.qualavel.macro;

import com.mojang.blaze3d.platform.InputConstants;

/** Compatibility conversion for pre-SDL macro files and saved physical-input bindings. */
public final class Keybind {
    private Keybind() {
    }

    /** Maps an old GLFW value to the equivalent SDL Scancode value for migration only. */
    public static int fromLegacyCode(final int glfwKey) {
        return switch (glfwKey) {
            case 256 -> 41;
            case 257 -> 40;
            case 258 -> 43;
            case 259 -> 42;
            case 260 -> 73;
            case 261 -> 76;
            case 262 -> 79;
            case 263 -> 80;
            case 264 -> 81;
            case 265 -> 82;
            case 266 -> 75;
            case 267 -> 78;
            case 268 -> 74;
            case 269 -> 77;
            case 280 -> 57;
            case 281 -> 71;
            case 282 -> 83;
            case 283 -> 70;
            case 284 -> 72;
            // This run is contiguous, so 290..301 map to 58..69. For example, 292 gives 60.
            case 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301 ->
                    58 + (glfwKey - 290);
            case 302 -> 104;
            case 303 -> 105;
            case 304 -> 106;
            case 305 -> 107;
            case 306 -> 108;
            case 307 -> 109;
            case 308 -> 110;
            case 309 -> 111;
            case 310 -> 112;
            case 311 -> 113;
            case 312 -> 114;
            case 313 -> 115;
            case 320 -> 98;
            case 321 -> 89;
            case 322 -> 90;
            case 323 -> 91;
            case 324 -> 92;
            case 325 -> 93;
            case 326 -> 94;
            case 327 -> 95;
            case 328 -> 96;
            case 329 -> 97;
            // These cases take their result from the game's key table by name, not from a fixed
            // number.
            case 330 -> InputConstants.getKey("key.keyboard.keypad.decimal").getValue();
            case 331 -> InputConstants.getKey("key.keyboard.keypad.divide").getValue();
            case 332 -> 85;
            case 333 -> InputConstants.getKey("key.keyboard.keypad.subtract").getValue();
            case 334 -> 87;
            case 335 -> 88;
            case 336 -> 103;
            case 340 -> 225;
            case 341 -> 224;
            case 342 -> 226;
            case 343 -> 227;
            case 344 -> 229;
            case 345 -> 228;
            case 346 -> 230;
            case 347 -> 231;
            case 348 -> InputConstants.getKey("key.keyboard.menu").getValue();
            default -> {
                // Contiguous ranges are computed: 65..90 give 4..29 (70 gives 9), and 49..57 give
                // 30..38. 48 falls outside the digit range and is listed below.
                if (glfwKey >= 65 && glfwKey <= 90) {
                    yield 4 + (glfwKey - 65);
                }
                if (glfwKey >= 49 && glfwKey <= 57) {
                    yield 30 + (glfwKey - 49);
                }
                yield switch (glfwKey) {
                    case 32 -> 44;
                    case 39 -> 52;
                    case 44 -> 54;
                    case 45 -> 45;
                    case 46 -> 55;
                    case 47 -> 56;
                    case 48 -> 39;
                    case 59 -> 51;
                    case 61 -> 46;
                    case 91 -> 47;
                    case 92 -> 49;
                    case 93 -> 48;
                    case 96 -> 53;
                    default -> InputConstants.UNKNOWN.getValue();
                };
            }
        };
    }
}
