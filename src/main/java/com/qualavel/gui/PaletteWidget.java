/*
 * Shows a searchable, category-filtered, scrollable shelf with one template block per registered
 * type, and hands out a new instance of whichever template the cursor grabs. Changes to the
 * bounds, the search text or the category only mark the layout dirty. rebuild(), called from
 * render, mouseClicked, blockAt and mouseScrolled, lays the entries out again only when the layout
 * is dirty; otherwise it shifts the existing nodes by the change in scroll. The category menu is
 * drawn separately by renderCategoryMenu, and while it is open it takes clicks and wheel input for
 * itself.
 */
package com.qualavel.gui;

import com.qualavel.macro.BlockCategory;
import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockRegistry;
import com.qualavel.macro.BlockType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The block palette: a search box plus a category picker over a scrollable
 * shelf of block templates (one representative each), drawn with
 * {@link BlockRenderer}. Picking a template yields a fresh {@link BlockInstance}.
 */
public final class PaletteWidget {
    private static final int INSET = 8;
    private static final int PICKER_HEIGHT = 20;
    private static final int OPTION_HEIGHT = 18;
    private static final int ENTRY_GAP = 10;

    /**
     * Menu options are indexed so that 0 means "All blocks" and i means CATEGORIES[i - 1], giving
     * CATEGORIES.length + 1 options in all.
     */
    private static final BlockCategory[] CATEGORIES = BlockCategory.values();

    /**
     * height is the first node's height, which render uses to skip entries lying wholly outside
     * the shelf.
     */
    private record Entry(BlockType type, BlockLayout.Layout layout, int height) {}

    private final Font font;
    private final EditBox searchField;
    private final Scrollbar scrollbar = new Scrollbar();
    private final List<Entry> entries = new ArrayList<>();

    private int x;
    private int y;
    private int width;
    private int height;

    // null = show every category; otherwise the one category to show.
    private BlockCategory category;
    private boolean categoryMenuOpen;
    /**
     * The option index shown in the menu's top row, kept between 0 and the option count minus
     * menuRows() so the menu never shows empty rows.
     */
    private int firstOption;

    /**
     * Starts true so the first rebuild lays out the entries.
     */
    private boolean layoutDirty = true;
    private int contentHeight;
    /**
     * The scroll offset already applied to node positions; rebuild moves the nodes only by the
     * difference from this value.
     */
    private int appliedScroll;

    public PaletteWidget(Font font) {
        this.font = font;
        this.searchField = new EditBox(font, 0, 0, 100, Panels.WIDGET_HEIGHT, Component.literal("Search blocks"));
        this.searchField.setHint(Component.literal("Search blocks..."));
        this.searchField.setBordered(false);
        this.searchField.setTextColor(Theme.WORKSPACE_TEXT);
        // Any edit to the search text returns the shelf to the top and forces a new layout.
        this.searchField.setResponder(text -> {
            scrollbar.reset();
            layoutDirty = true;
        });
    }

    public EditBox searchField() {
        return searchField;
    }

    public void setBounds(int x, int y, int width, int height) {
        // Only a real change of geometry forces a new layout; the menu is closed in every case
        // because its rows depend on the bounds.
        if (this.x != x || this.y != y || this.width != width || this.height != height) {
            layoutDirty = true;
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        categoryMenuOpen = false;
        searchField.setPosition(x + INSET + 5, y + INSET + 6);
        searchField.setWidth(Math.max(1, width - INSET * 2 - 10));
        searchField.setHeight(font.lineHeight + 2);
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;
    }

    /**
     * Top of the category picker: the search frame (INSET + PICKER_HEIGHT) plus a 6 px gap, so y =
     * 0 gives 34.
     */
    private int pickerY() {
        return y + INSET + PICKER_HEIGHT + 6;
    }

    private String categoryLabel(int index) {
        return index == 0 ? "All blocks" : CATEGORIES[index - 1].displayName();
    }

    public boolean categoryMenuOpen() {
        return categoryMenuOpen;
    }

    public void closeCategoryMenu() {
        categoryMenuOpen = false;
    }

    /**
     * Below the picker plus an 8 px gap; with y = 0 this is 34 + 20 + 8 = 62.
     */
    private int shelfTop() {
        return pickerY() + PICKER_HEIGHT + 8;
    }

    /**
     * Counts the whole option rows that fit between the menu top and the inner bottom, minus the 2
     * px border. For example, y = 0 and height = 200 give 192 - 54 - 2 = 136 px, which is 7 rows,
     * capped at the option count.
     */
    private int menuRows() {
        int available = (y + height - INSET) - menuTop() - 2;
        return Math.clamp(available / OPTION_HEIGHT, 0, CATEGORIES.length + 1);
    }

    private int menuTop() {
        return pickerY() + PICKER_HEIGHT;
    }

    private int shelfHeight() {
        return Math.max(0, (y + height - INSET) - shelfTop());
    }

    private void rebuild() {
        if (layoutDirty) {
            rebuildEntries();
        }
        // The track is updated on every call, so a new contentHeight or new bounds reach the
        // scrollbar even when no layout was done.
        scrollbar.setTrack(x + INSET, shelfTop(), Math.max(0, width - INSET * 2),
                shelfHeight(), contentHeight);
        // Apply scrolling by translating instead of re-laying out.
        int scroll = (int) scrollbar.amount();
        // A larger scroll gives a negative delta, which moves the nodes up; going from 0 to 30
        // moves every node by -30.
        int delta = appliedScroll - scroll;
        if (delta != 0) {
            for (Entry entry : entries) {
                for (BlockLayout.Node node : entry.layout().nodes) {
                    node.translate(0, delta);
                }
            }
        }
        appliedScroll = scroll;
    }

    /**
     * Nodes are laid out as if unscrolled and appliedScroll is reset to 0, so the caller, rebuild,
     * then moves them by the current scroll amount.
     */
    private void rebuildEntries() {
        entries.clear();
        // An empty query matches every type, since every string contains "".
        String query = searchField.getValue().strip().toLowerCase(Locale.ROOT);
        int cursorY = shelfTop() + ENTRY_GAP;
        for (BlockType type : BlockRegistry.all()) {
            if (category != null && type.category() != category) {
                continue;
            }
            // A match on the label, the id or the category name keeps the type.
            String searchable = type.label() + " " + type.id() + " " + type.category().displayName();
            if (!searchable.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            BlockLayout.Layout layout = BlockLayout.compute(
                    List.of(BlockInstance.create(type)), x + INSET, cursorY, font);
            int entryHeight = layout.nodes.getFirst().height;
            entries.add(new Entry(type, layout, entryHeight));
            cursorY += entryHeight + ENTRY_GAP;
        }
        // Covers the leading gap and one gap after every entry. For example, entries 20 and 30 px
        // high give 10 + 30 + 40 = 80.
        contentHeight = cursorY - shelfTop();
        appliedScroll = 0;
        layoutDirty = false;
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        rebuild();
        graphics.fill(x, y, x + width, y + height, Theme.LIBRARY_BACKGROUND);
        graphics.outline(x, y, width, height, Theme.WORKSPACE_BORDER);

        // Inset 1 px so the drawing inside cannot cover the outline.
        graphics.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);

        // Search box frame.
        graphics.fill(x + INSET, y + INSET, x + width - INSET,
                y + INSET + PICKER_HEIGHT, Theme.WORKSPACE_BACKGROUND);
        graphics.outline(x + INSET, y + INSET, width - INSET * 2, PICKER_HEIGHT,
                searchField.isFocused() ? 0xFFFFFFFF : Theme.WORKSPACE_BORDER);

        // Category picker (click opens a menu; the selected option is filtered on).
        graphics.fill(x + INSET, pickerY(), x + width - INSET, pickerY() + PICKER_HEIGHT, Theme.WORKSPACE_BACKGROUND);
        graphics.outline(x + INSET, pickerY(), width - INSET * 2, PICKER_HEIGHT,
                categoryMenuOpen ? 0xFF74C7B2 : Theme.WORKSPACE_BORDER);
        // Maps the null "all" filter to option 0, matching categoryLabel.
        int selectedIndex = category == null ? 0 : category.ordinal() + 1;
        graphics.text(font, font.plainSubstrByWidth(categoryLabel(selectedIndex),
                        Math.max(1, width - INSET * 2 - 24)),
                x + INSET + 5, BlockLayout.textTop(pickerY(), PICKER_HEIGHT, font), Theme.WORKSPACE_TEXT);
        graphics.text(font, categoryMenuOpen ? "^" : "v",
                x + width - INSET - 12, BlockLayout.textTop(pickerY(), PICKER_HEIGHT, font),
                Theme.WORKSPACE_MUTED);

        // Separator above the shelf.
        graphics.fill(x + INSET, shelfTop() - 4, x + width - INSET, shelfTop() - 3, Theme.WORKSPACE_BORDER);

        graphics.disableScissor();

        // With no room for the shelf, the entries and the scrollbar are not drawn.
        if (shelfHeight() <= 0) {
            return;
        }
        // The clip leaves out the scrollbar column so blocks never draw over it.
        graphics.enableScissor(x + INSET, shelfTop(),
                x + width - INSET - Panels.SCROLLBAR_WIDTH, y + height - INSET);
        for (Entry entry : entries) {
            BlockLayout.Node node = entry.layout().nodes.getFirst();
            // Skips entries that are wholly above or below the visible shelf.
            if (node.y + entry.height() <= shelfTop() || node.y >= y + height - INSET) {
                continue;
            }
            // No hover highlight while the menu is open or the cursor is off the shelf, so blocks
            // under the menu or the clipped edges don't light up.
            BlockLayout.Node hovered = categoryMenuOpen || !overShelf(mouseX, mouseY)
                    ? null : BlockLayout.hitTest(entry.layout().nodes, mouseX, mouseY);
            BlockRenderer.drawStack(graphics, font, entry.layout().nodes, hovered, null);
        }
        if (entries.isEmpty()) {
            graphics.text(font, "No matching blocks",
                    x + INSET, shelfTop() + ENTRY_GAP, Theme.WORKSPACE_MUTED);
        }
        graphics.disableScissor();
        scrollbar.render(graphics);
    }

    public void renderCategoryMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!categoryMenuOpen) {
            return;
        }
        int rows = menuRows();
        // Moves the menu onto a later layer so it draws above the shelf that render drew.
        graphics.nextStratum();
        graphics.fill(x + INSET, menuTop(), x + width - INSET,
                menuTop() + rows * OPTION_HEIGHT + 2, Theme.LIBRARY_BACKGROUND);
        graphics.outline(x + INSET, menuTop(), width - INSET * 2,
                rows * OPTION_HEIGHT + 2, Theme.WORKSPACE_BORDER);
        for (int row = 0; row < rows; row++) {
            int index = firstOption + row;
            int top = menuTop() + 1 + row * OPTION_HEIGHT;
            boolean hovered = mouseX >= x + INSET && mouseX < x + width - INSET
                    && mouseY >= top && mouseY < top + OPTION_HEIGHT;
            if (hovered) {
                graphics.fill(x + INSET + 1, top, x + width - INSET - 1,
                        top + OPTION_HEIGHT, Theme.WORKSPACE_BORDER);
            }
            BlockCategory option = index == 0 ? null : CATEGORIES[index - 1];
            int accent = option == null ? 0xFF74C7B2 : option.accent();
            graphics.fill(x + INSET + 5, top + 6, x + INSET + 8, top + 11, accent);
            graphics.text(font, font.plainSubstrByWidth(categoryLabel(index),
                            Math.max(1, width - INSET * 2 - 20)),
                    x + INSET + 13, BlockLayout.textTop(top, OPTION_HEIGHT, font),
                    category == option ? accent : Theme.WORKSPACE_TEXT);
        }

        // The indicator is drawn only when some options don't fit. With 10 options and 5 rows, the
        // track is 86 px and the thumb 43 px, and firstOption = 5 puts the thumb top at +43, so
        // the thumb ends at the end of the track.
        if (rows < CATEGORIES.length + 1 && rows > 0) {
            int trackHeight = rows * OPTION_HEIGHT - 4;
            int thumbHeight = Math.max(8, trackHeight * rows / (CATEGORIES.length + 1));
            int thumbTop = menuTop() + 3 + firstOption * (trackHeight - thumbHeight)
                    / (CATEGORIES.length + 1 - rows);
            graphics.fill(x + width - INSET - 3, menuTop() + 3,
                    x + width - INSET - 1, menuTop() + 3 + trackHeight, Theme.WORKSPACE_BORDER);
            graphics.fill(x + width - INSET - 3, thumbTop,
                    x + width - INSET - 1, thumbTop + thumbHeight, Theme.WORKSPACE_MUTED);
        }
    }

    private boolean overShelf(double mouseX, double mouseY) {
        return mouseX >= x + INSET && mouseX < x + width - INSET - Panels.SCROLLBAR_WIDTH
                && mouseY >= shelfTop() && mouseY < y + height - INSET;
    }

    /** Handles clicks on the picker, the open menu, and the shelf scrollbar. */
    public boolean mouseClicked(MouseButtonEvent event) {
        // While the menu is open every click is consumed: a click on a row picks that option, and
        // any click closes the menu.
        if (categoryMenuOpen) {
            // A click above the first row can still truncate to row 0, which is why the condition
            // below also checks event.y() against menuTop() + 1.
            int row = ((int) event.y() - menuTop() - 1) / OPTION_HEIGHT;
            if (event.x() >= x + INSET && event.x() < x + width - INSET
                    && event.y() >= menuTop() + 1 && row >= 0 && row < menuRows()) {
                int index = firstOption + row;
                category = index == 0 ? null : CATEGORIES[index - 1];
                scrollbar.reset();
                layoutDirty = true;
            }
            closeCategoryMenu();
            return true;
        }
        if (!contains(event.x(), event.y())) {
            return false;
        }
        rebuild();
        // The picker opens only if at least one menu row fits below it.
        if (event.x() >= x + INSET && event.x() < x + width - INSET
                && event.y() >= pickerY() && event.y() < pickerY() + PICKER_HEIGHT
                && menuRows() > 0) {
            categoryMenuOpen = true;
            // Opens with the current choice in the top row, clamped so the menu still ends on a
            // full set of rows.
            firstOption = Math.clamp(category == null ? 0 : category.ordinal() + 1L,
                    0, CATEGORIES.length + 1 - menuRows());
            return true;
        }
        // Clicks above the shelf, on the search box or picker, are consumed; otherwise the result
        // is whatever the scrollbar reports.
        return event.y() < shelfTop() || scrollbar.mouseClicked(event.x(), event.y());
    }

    /** The palette template under the cursor, if any, as a fresh instance. */
    public BlockInstance blockAt(double mouseX, double mouseY, int[] grabOffsetOut) {
        // Checked before rebuild, so a cursor off the shelf, including the scrollbar column,
        // returns null without any layout work.
        if (!overShelf(mouseX, mouseY)) {
            return null;
        }
        rebuild();
        for (Entry entry : entries) {
            BlockLayout.Node node = entry.layout().nodes.getFirst();
            if (BlockLayout.hitTest(entry.layout().nodes, (int) mouseX, (int) mouseY) != null) {
                // grabOffsetOut needs at least two elements; they receive the cursor's offset from
                // the block's top-left corner, rounded.
                grabOffsetOut[0] = (int) Math.round(mouseX - node.x);
                grabOffsetOut[1] = (int) Math.round(mouseY - node.y);
                // A new instance is returned, so the shelf's template layout is never handed out.
                return BlockInstance.create(entry.type());
            }
        }
        return null;
    }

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
        if (categoryMenuOpen) {
            // Each wheel event moves the menu by one option whatever its size; a positive amount
            // shows earlier options.
            firstOption = Math.clamp(firstOption - (int) Math.signum(amount),
                    0, CATEGORIES.length + 1 - menuRows());
            return true;
        }
        rebuild();
        scrollbar.scrollBy(amount, 24.0);
        return true;
    }
}
