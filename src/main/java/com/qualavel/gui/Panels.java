package com.qualavel.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Drawing helpers built on vanilla GUI textures and sprites: the menu-list
 * background, its header/footer separators, the scroller and the checkbox.
 * The in-world variants are used while a level is loaded.
 */
public final class Panels {
    /** Thickness of {@link #scrollbar(GuiGraphicsExtractor, int, int, int, int, int)}, px. */
    public static final int SCROLLBAR_WIDTH = 6;

    /** Height of the rule {@link #horizontalSeparator} draws, px. */
    public static final int SEPARATOR_HEIGHT = 2;

    /** The standard widget height. */
    public static final int WIDGET_HEIGHT = 20;

    /**
     * Full texture paths, drawn with blit, unlike the widget/ sprite ids below, which are drawn
     * with blitSprite.
     */
    private static final Identifier MENU_LIST_BACKGROUND =
            Identifier.withDefaultNamespace("textures/gui/menu_list_background.png");
    private static final Identifier INWORLD_MENU_LIST_BACKGROUND =
            Identifier.withDefaultNamespace("textures/gui/inworld_menu_list_background.png");

    private static final Identifier SCROLLER =
            Identifier.withDefaultNamespace("widget/scroller");
    private static final Identifier SCROLLER_BACKGROUND =
            Identifier.withDefaultNamespace("widget/scroller_background");
    private static final Identifier CHECKBOX =
            Identifier.withDefaultNamespace("widget/checkbox");
    private static final Identifier CHECKBOX_HIGHLIGHTED =
            Identifier.withDefaultNamespace("widget/checkbox_highlighted");
    private static final Identifier CHECKBOX_SELECTED =
            Identifier.withDefaultNamespace("widget/checkbox_selected");
    private static final Identifier CHECKBOX_SELECTED_HIGHLIGHTED =
            Identifier.withDefaultNamespace("widget/checkbox_selected_highlighted");

    private Panels() {
    }

    /**
     * Any loaded level counts as in-world.
     */
    private static boolean inWorld() {
        return Minecraft.getInstance().level != null;
    }

    /** The background and both separators of a list box, as a menu list looks. */
    public static void list(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            double scroll) {
        background(graphics, x, y, width, height, scroll);
        separators(graphics, x, y, width, height);
    }

    /**
     * The menu background inside a rectangle. {@code scroll} offsets the
     * texture vertically.
     */
    private static void background(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            double scroll) {
        // Texture coordinates come from screen position, so the 32x32 tiles line up across boxes.
        // Adding scroll makes the pattern move with the content.
        graphics.blit(RenderPipelines.GUI_TEXTURED,
                inWorld() ? INWORLD_MENU_LIST_BACKGROUND : MENU_LIST_BACKGROUND,
                x, y, x + width, (float) (y + height + scroll), width, height, 32, 32);
    }

    /** The header and footer separator strips, drawn just outside the rectangle. */
    private static void separators(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // The header sits in the SEPARATOR_HEIGHT px above y and the footer starts at y + height,
        // both outside the rectangle.
        horizontalSeparator(graphics, x, y - SEPARATOR_HEIGHT, width, true);
        horizontalSeparator(graphics, x, y + height, width, false);
    }

    /** One separator strip of the current look: header or footer, by world state. */
    public static void horizontalSeparator(GuiGraphicsExtractor graphics, int x, int y, int width, boolean header) {
        Identifier sprite;
        if (header) {
            sprite = inWorld() ? Screen.INWORLD_HEADER_SEPARATOR : Screen.HEADER_SEPARATOR;
        } else {
            sprite = inWorld() ? Screen.INWORLD_FOOTER_SEPARATOR : Screen.FOOTER_SEPARATOR;
        }
        // The 32 px wide texture repeats across the given width.
        graphics.blit(RenderPipelines.GUI_TEXTURED, sprite,
                x, y, 0.0F, 0.0F, width, SEPARATOR_HEIGHT, 32, SEPARATOR_HEIGHT);
    }

    /** A scroller track with its thumb, {@link #SCROLLBAR_WIDTH} px wide. */
    public static void scrollbar(GuiGraphicsExtractor graphics, int barX, int trackY,
            int trackHeight, int thumbY, int thumbHeight) {
        // The track is drawn first so the thumb paints over it.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SCROLLER_BACKGROUND, barX, trackY, SCROLLBAR_WIDTH, trackHeight);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SCROLLER, barX, thumbY, SCROLLBAR_WIDTH, thumbHeight);
    }

    /** A vanilla checkbox with its top-left corner at x, y, in the current pack's look. */
    public static void checkbox(GuiGraphicsExtractor graphics, int x, int y, int size, boolean checked, boolean hovered) {
        Identifier sprite;
        if (checked) {
            sprite = hovered ? CHECKBOX_SELECTED_HIGHLIGHTED : CHECKBOX_SELECTED;
        } else {
            sprite = hovered ? CHECKBOX_HIGHLIGHTED : CHECKBOX;
        }
        // The sprite is square, size px on each side.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, size, size);
    }
}
