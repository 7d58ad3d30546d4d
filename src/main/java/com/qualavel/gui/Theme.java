/*
 * Shared colour constants for the GUI, grouped by the surface they paint: general text, the
 * workspace and library panels, blocks and their drop indicator, and parameter fields. Every value
 * is a public static final int, so each place that reads a constant picks up the same colour.
 */
package com.qualavel.gui;

public final class Theme {

    public static final int TEXT = 0xFFFFFFFF;
    public static final int TEXT_MUTED = 0xFFA0A0A0;
    public static final int TEXT_PROMPT = 0xFFFFFF55;

    /**
     * Holds the same value as WORKSPACE_TEXT and PARAM_TEXT; they are separate constants, so
     * changing one leaves the others alone.
     */
    public static final int TEXT_ON_BLOCK = 0xFFEDF0E8;

    public static final int WORKSPACE_BACKGROUND = 0xFF171A1F;
    public static final int WORKSPACE_GRID = 0xFF292E36;
    public static final int LIBRARY_BACKGROUND = 0xFF22262D;
    public static final int WORKSPACE_BORDER = 0xFF39414C;
    public static final int WORKSPACE_TEXT = 0xFFEDF0E8;
    public static final int WORKSPACE_MUTED = 0xFFA5ADB8;
    public static final int SLOT_BORDER = 0xFF65707F;
    public static final int ROW_HOVER_OUTLINE = 0xFFFFFFFF;
    public static final int ROW_SELECTED = 0x55FFFFFF;

    public static final int BLOCK_BORDER = 0xFF111419;
    public static final int BLOCK_HOVER = 0xFFFFFFFF;

    public static final int DROP_INDICATOR = 0xFF74C7B2;
    public static final int PARAM_FILL = 0xFF171A1F;
    public static final int PARAM_TEXT = 0xFFEDF0E8;
    public static final int PARAM_FOCUSED = 0xFFFFFFFF;

    /**
     * A private constructor means the class is never instantiated; it only holds constants.
     */
    private Theme() {}
}
