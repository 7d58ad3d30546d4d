/*
 * Keeps a filtered view over the caller's macro list and draws it as a scrollable column of rows,
 * each with a name and an enable checkbox. refresh rebuilds the visible rows from the source list
 * using a case-insensitive substring match on the trimmed filter, so the caller must call it again
 * after adding or removing entries. render and mouseClicked share the same row geometry through
 * rowTop, rowLeft and rowRight, and both re-sync the scrollbar track before use. A click in the
 * checkbox column flips the macro's enabled flag in place, and a click elsewhere on a row selects
 * it and notifies onSelect. The parent screen routes scrollbar drags here through isScrolling,
 * mouseDragged and mouseReleased.
 */
package com.qualavel.gui;

import com.qualavel.macro.MacroDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Scrollable list of saved macros on the far left of the unified editor: a
 * search box filters {@link #visible}, a checkbox enables/disables a macro.
 * One row can be {@link #highlight selected}; clicking one tells the parent
 * screen (via {@link #setOnSelect}) which macro is now active.
 */
public final class MacroListWidget {

    private static final int ROW_HEIGHT = 24;
    private static final int ROW_GAP = 2;
    private static final int INSET = 4;

    private final Font font;
    /**
     * Stored by reference, not copied; visible holds the same objects, so toggling enabled here
     * changes the caller's entries directly.
     */
    private final List<MacroDefinition> source;
    private final List<MacroDefinition> visible = new ArrayList<>();
    private int x;
    private int y;
    private int width;
    private int height;
    private final Scrollbar scrollbar = new Scrollbar();
    private String filter = "";
    /**
     * Compared by identity in renderRow, so after a save replaces an entry the parent must
     * highlight the new object for the row to stay marked.
     */
    private MacroDefinition selected;
    /**
     * A no-op default, so select works even if setOnSelect is never called.
     */
    private Consumer<MacroDefinition> onSelect = macro -> {
    };

    public MacroListWidget(Font font, List<MacroDefinition> source) {
        this.font = font;
        this.source = source;
        refresh();
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setOnSelect(Consumer<MacroDefinition> onSelect) {
        this.onSelect = onSelect;
    }

    public void setFilter(String filter) {
        // A null filter is treated as empty, which shows every macro.
        this.filter = filter == null ? "" : filter;
        refresh();
    }

    /** Highlights {@code macro} and notifies the parent (e.g. loading it into the editor pane). */
    private void select(MacroDefinition macro) {
        this.selected = macro;
        this.onSelect.accept(macro);
    }

    /** Visually highlights {@code macro} without re-notifying the parent (used by saves/deletes). */
    public void highlight(MacroDefinition macro) {
        this.selected = macro;
    }

    public void refresh() {
        visible.clear();
        // For example, a filter of "  Mine " becomes "mine" and matches "Mining Loop".
        String needle = filter.trim().toLowerCase(Locale.ROOT);
        for (MacroDefinition macro : source) {
            if (!needle.isEmpty() && !macro.name().toLowerCase(Locale.ROOT).contains(needle)) continue;
            visible.add(macro);
        }
        // Scrolling returns to the top only when the highlighted macro has been filtered out;
        // otherwise the offset is kept.
        if (selected != null && !visible.contains(selected)) {
            scrollbar.reset();
        }
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private int contentHeight() {
        // For example, three rows give 3 * 26 + 8 = 86 pixels.
        return visible.size() * (ROW_HEIGHT + ROW_GAP) + INSET * 2;
    }

    private void refreshScrollbar() {
        // Called before every render, click and scroll, because the bounds and the visible count
        // can change between calls.
        scrollbar.setTrack(x, y, width, height, contentHeight());
    }

    /** Rows stop short of the scrollbar gutter so content never hides the thumb. */
    private int rowLeft() {
        return x + INSET + 2;
    }

    private int rowRight() {
        return x + width - INSET - Panels.SCROLLBAR_WIDTH;
    }

    private int rowTop(int index) {
        // Rows move up by the scroll amount; when unscrolled, row i starts at y + 4 + 26 * i.
        return y + INSET - (int) scrollbar.amount() + index * (ROW_HEIGHT + ROW_GAP);
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        refreshScrollbar();
        Panels.list(graphics, x, y, width, height, scrollbar.amount());
        graphics.enableScissor(x, y, x + width, y + height);
        for (int i = 0; i < visible.size(); i++) {
            int rowY = rowTop(i);
            // Skips rows that lie wholly outside the panel; the scissor clips rows that are only
            // partly visible.
            if (rowY + ROW_HEIGHT < y || rowY > y + height) continue;
            renderRow(graphics, visible.get(i), rowY, mouseX, mouseY);
        }
        if (visible.isEmpty()) {
            String message = filter.isBlank() ? "No macros yet" : "No matches";
            graphics.centeredText(font, message, x + width / 2, y + (height - font.lineHeight) / 2, Theme.TEXT_MUTED);
        }
        graphics.disableScissor();
        /* Drawn after the scissor is lifted so it is never clipped. */
        scrollbar.render(graphics);
    }

    private void renderRow(GuiGraphicsExtractor graphics, MacroDefinition macro, int rowY, int mouseX, int mouseY) {
        int left = rowLeft();
        int right = rowRight();
        // The contains check stops rows scrolled outside the panel from showing a hover outline.
        boolean hovered = contains(mouseX, mouseY) && mouseX >= left && mouseX < right
                && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
        if (macro == selected) {
            /* Translucent white wash for the selected row. */
            graphics.fill(left, rowY, right, rowY + ROW_HEIGHT, Theme.ROW_SELECTED);
        }
        if (hovered) {
            graphics.outline(left, rowY, right - left, ROW_HEIGHT, Theme.ROW_HOVER_OUTLINE);
        }
        /* Hand-drawn checkbox, sized like the vanilla one. */
        int boxSize = Checkbox.getBoxSize(font);
        int boxX = right - INSET - boxSize;
        int boxY = rowY + (ROW_HEIGHT - boxSize) / 2;
        Panels.checkbox(graphics, boxX, boxY, boxSize, macro.enabled(),
                hovered && mouseX >= boxX && mouseX < boxX + boxSize);
        int textLeft = left + INSET;
        int available = boxX - textLeft - INSET;
        int textY = rowY + (ROW_HEIGHT - font.lineHeight) / 2;
        graphics.text(font, font.plainSubstrByWidth(macro.name(), available), textLeft, textY, Theme.TEXT);
    }

    public boolean mouseClicked(MouseButtonEvent event) {
        refreshScrollbar();
        // The scrollbar is checked first so that a click on its thumb is not read as a row click.
        if (scrollbar.mouseClicked(event.x(), event.y())) return true;
        int left = rowLeft();
        int right = rowRight();
        for (int i = 0; i < visible.size(); i++) {
            int rowY = rowTop(i);
            if (event.y() < rowY || event.y() >= rowY + ROW_HEIGHT) continue;
            if (event.x() < left || event.x() >= right) continue;
            MacroDefinition macro = visible.get(i);
            int boxSize = Checkbox.getBoxSize(font);
            // The hit zone runs from the box's left edge to the row's right edge, a little wider
            // than the drawn box. Toggling does not call onSelect; the parent writes the flag to
            // disk later.
            if (event.x() >= right - INSET - boxSize) {
                macro.setEnabled(!macro.enabled());
            } else {
                select(macro);
            }
            return true;
        }
        return false;
    }

    /** Whether the caller should route drag events here (a drag started on the scrollbar). */
    public boolean isScrolling() {
        return scrollbar.dragging();
    }

    public void mouseDragged(double mouseY) {
        scrollbar.mouseDragged(mouseY);
    }

    public void mouseReleased() {
        scrollbar.mouseReleased();
    }

    public boolean mouseScrolled(double amount) {
        refreshScrollbar();
        // Returns true whether or not the list can scroll, so the wheel event never falls through
        // to other handlers.
        scrollbar.scrollBy(amount, 12.0);
        return true;
    }
}
