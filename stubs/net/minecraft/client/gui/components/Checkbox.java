/*
 * Stand-in for the game client's Checkbox (Minecraft), not the real class: only the box size the
 * mod measures with.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;

public final class Checkbox {
    private Checkbox() {
    }

    public static int getBoxSize(Font font) {
        return font.lineHeight + 8;
    }
}
