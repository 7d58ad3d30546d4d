package com.qualavel.gui;

import com.qualavel.config.MacroStorage;
import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.MacroDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

/**
 * The single macro manager: a searchable list on the left, script name fields on
 * the top, a scrollable script canvas in the middle, and the categorised block
 * palette on the right. {@link MacroListWidget} and {@link ScriptCanvasWidget}
 * do the actual work; this class wires them together, owns the selected draft,
 * and handles drag-and-drop between them.
 */
public class MacroEditorScreen extends Screen {

    /**
     * Layout runs top to bottom: a header of HEADER_HEIGHT, a toolbar row, the content area, then
     * a footer of FOOTER_HEIGHT.
     */
    private static final int MARGIN = 8;
    private static final int HEADER_HEIGHT = 32;
    private static final int FOOTER_HEIGHT = 32;
    private static final int SPLITTER_WIDTH = 10;

    private static final String DEFAULT_NAME = "unnamed macro";
    private static final int MIN_CANVAS_WIDTH = 150;

    private final Screen parent;

    /** Working copies of the stored macros. */
    private final List<MacroDefinition> macros = new ArrayList<>();
    private MacroListWidget macroList;
    private ScriptCanvasWidget canvas;
    private PaletteWidget palette;
    private EditBox searchBox;
    private EditBox nameBox;
    private Button paletteToggle;
    private MacroDefinition draft = new MacroDefinition("");
    /** A pending drag awaiting a drop, or null. */
    private DragState drag;
    private boolean paletteOpen = true;

    private int leftWidth;
    private int contentX;
    private int toolbarY;
    private int contentTop;
    private int contentBottom;
    private int splitterX;
    private double lastMouseX;
    private double lastMouseY;

    public MacroEditorScreen(Screen parent) {
        super(Component.literal("Mini Macros"));
        this.parent = parent;
        // The screen works on copies, so edits reach MacroStorage only through persist or
        // persistEnabledFlags.
        for (MacroDefinition macro : MacroStorage.macros()) {
            this.macros.add(macro.copy());
        }
    }

    @Override
    protected void init() {
        // The left column takes 22% of the width, kept within 100..220; e.g. 640 gives 140 and
        // 1200 gives 220.
        leftWidth = Math.clamp(width * 22 / 100, 100, 220);
        contentX = MARGIN + leftWidth + MARGIN;
        toolbarY = HEADER_HEIGHT + 4;
        // Content starts below the 20-high toolbar row plus spacing; with a 32 header, toolbarY is
        // 36 and contentTop is 62.
        contentTop = toolbarY + Panels.WIDGET_HEIGHT + 4 + 2;
        contentBottom = height - FOOTER_HEIGHT - 4;

        // init runs again on every resize, so widgets are rebuilt here while macros and draft live
        // in fields and survive.
        macroList = new MacroListWidget(font, macros);
        macroList.setOnSelect(this::onMacroSelected);
        canvas = new ScriptCanvasWidget(font, this::beginDrag);
        palette = new PaletteWidget(font);
        // Registered with the screen so focus and typing reach it; layoutPanels decides whether it
        // is visible.
        addRenderableWidget(palette.searchField());

        buildLeftColumn();
        buildTopBar();
        buildBottomBar();
        buildPaletteToggle();
        // Must come after buildPaletteToggle, because it moves paletteToggle.
        layoutPanels();
        nameBox.setValue(draft.name());
        canvas.setStacks(draft.stacks());
    }

    private void buildLeftColumn() {
        searchBox = new EditBox(font, MARGIN, toolbarY, leftWidth, Panels.WIDGET_HEIGHT, Component.literal("Search"));
        searchBox.setHint(Component.literal("Search macros"));
        searchBox.setResponder(text -> macroList.setFilter(text));
        addRenderableWidget(searchBox);
    }

    private void buildTopBar() {
        int available = width - MARGIN - contentX;
        int gap = 6;
        // Three equal cells separated by two gaps; e.g. 300 available gives (300 - 12) / 3 = 96.
        int cell = (available - gap * 2) / 3;

        nameBox = new EditBox(font, contentX, toolbarY, cell, Panels.WIDGET_HEIGHT, Component.literal("Name"));
        nameBox.setHint(Component.literal("Macro name"));
        nameBox.setMaxLength(64);
        addRenderableWidget(nameBox);

        addRenderableWidget(Button.builder(Component.literal("Save").withStyle(ChatFormatting.GREEN),
                b -> commitDraft()).bounds(contentX + cell + gap, toolbarY, cell, Panels.WIDGET_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.literal("Delete").withStyle(ChatFormatting.RED),
                b -> deleteSelected()).bounds(contentX + (cell + gap) * 2, toolbarY, cell, Panels.WIDGET_HEIGHT).build());
    }

    private void buildBottomBar() {
        // Each button is at most 150 wide or a third of the inner width, and the pair is centred.
        int buttonWidth = Math.min(150, (width - MARGIN * 2) / 3);
        int gap = 8;
        int total = buttonWidth * 2 + gap;
        int startX = (width - total) / 2;
        int barY = height - FOOTER_HEIGHT + 6;

        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(startX, barY, buttonWidth, Panels.WIDGET_HEIGHT).build());

        // Done writes only the enable toggles; block edits are stored only by Save, and Cancel
        // writes nothing.
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
            persistEnabledFlags();
            onClose();
        }).bounds(startX + buttonWidth + gap, barY, buttonWidth, Panels.WIDGET_HEIGHT).build());
    }

    /** Toggle that shows or collapses the palette. */
    private void buildPaletteToggle() {
        paletteToggle = Button.builder(Component.literal(">"), b -> {
            paletteOpen = !paletteOpen;
            layoutPanels();
        }).bounds(0, contentTop, SPLITTER_WIDTH, contentBottom - contentTop).build();
        addRenderableWidget(paletteToggle);
    }

    /** Sizes the tool panel and canvas around the open/collapsed state. */
    private void layoutPanels() {
        macroList.setBounds(MARGIN, contentTop, leftWidth, contentBottom - contentTop);

        int rightEdge = width - MARGIN;
        int paletteWidth = 0;

        /* The canvas keeps at least MIN_CANVAS_WIDTH, unless that would shrink the
         * palette below 80. */
        if (paletteOpen) {
            int available = width - MARGIN * 3 - leftWidth - SPLITTER_WIDTH;
            int cap = Math.clamp(width * 26 / 100, 215, 280);
            // E.g. width 400: leftWidth 100, available 266, cap 215, so the palette gets 116 and
            // the canvas keeps exactly 150.
            paletteWidth = Math.min(cap, Math.max(80, available - MIN_CANVAS_WIDTH));
        }

        // With the palette collapsed, paletteWidth is 0 and the splitter sits against the right
        // margin, giving the canvas the rest.
        splitterX = rightEdge - paletteWidth - SPLITTER_WIDTH;
        canvas.setBounds(contentX, contentTop, splitterX - contentX, contentBottom - contentTop);
        if (paletteOpen) {
            palette.setBounds(splitterX + SPLITTER_WIDTH, contentTop, paletteWidth, contentBottom - contentTop);
        }

        /* The search field is only shown while the palette is open and it fits
         * above the bottom of the content area. */
        palette.searchField().visible = paletteOpen
                && palette.searchField().getY() + palette.searchField().getHeight() < contentBottom;
        // A hidden field is also made inactive so it cannot take input.
        palette.searchField().active = palette.searchField().visible;

        /* The drop-down belongs to the panel it was opened from; a collapsed
         * palette must not leave a menu floating over the canvas. */
        if (!paletteOpen) palette.closeCategoryMenu();
        // Focus must not stay on a hidden field, or typing would go to it.
        if (!palette.searchField().visible && getFocused() == palette.searchField()) setFocused(null);

        paletteToggle.setPosition(splitterX, contentTop);
        paletteToggle.setMessage(Component.literal(paletteOpen ? ">" : "<"));
    }

    private void onMacroSelected(MacroDefinition macro) {
        // The pending canvas edit belongs to the old draft and must land before the draft is
        // replaced.
        canvas.commitEdit();
        // Null starts a blank draft; a list entry is copied so edits stay out of the list until
        // Save.
        draft = macro == null ? new MacroDefinition("") : macro.copy();
        nameBox.setValue(draft.name());
        canvas.setStacks(draft.stacks());
    }

    private MacroDefinition findByName(String name) {
        for (MacroDefinition macro : macros) {
            // Names are matched case-insensitively and the first match wins, so the name acts as
            // the key.
            if (macro.name().equalsIgnoreCase(name)) return macro;
        }
        return null;
    }

    private void commitDraft() {
        // The pending edit is committed before pruning so a stack being typed into is not counted
        // as empty.
        canvas.commitEdit();
        canvas.pruneEmptyStacks();

        String name = nameBox.getValue().trim();
        if (name.isEmpty()) {
            // A blank or whitespace-only name is saved as DEFAULT_NAME.
            name = DEFAULT_NAME;
        }
        draft.setName(name);

        // Matching is by name: a renamed draft is added as a new entry and the entry under the old
        // name stays.
        MacroDefinition existing = findByName(name);
        if (existing == null) {
            // A new entry gets an id of its own; a renamed or pasted draft still holds its source's.
            draft.setId(UUID.randomUUID().toString());
            macros.add(draft.copy());
        } else {
            // The entry keeps its id and its enabled flag, which only the list's checkbox changes.
            draft.setId(existing.id());
            draft.setEnabled(existing.enabled());
            macros.set(macros.indexOf(existing), draft.copy());
        }
        persist();
        macroList.refresh();
        // highlight rather than select, so the draft is not reloaded and the canvas keeps its
        // state.
        macroList.highlight(findByName(name));
        nameBox.setValue(name);
    }

    private void deleteSelected() {
        // Deletion targets the name in the box, not the highlighted row; an unknown name does
        // nothing.
        MacroDefinition existing = findByName(nameBox.getValue().trim());
        if (existing == null) return;
        macros.remove(existing);
        persist();
        macroList.refresh();
        macroList.highlight(null);
        onMacroSelected(null);
    }

    /** Writes a copy of this screen's working list to disk. */
    private void persist() {
        // Storage receives its own copies, so later edits to the working list do not reach it
        // before the next persist.
        List<MacroDefinition> snapshot = new ArrayList<>(macros.size());
        for (MacroDefinition macro : macros) {
            snapshot.add(macro.copy());
        }
        MacroStorage.replaceAll(snapshot);
        MacroStorage.save();
    }

    /** Flushes per-row enable toggles back to disk without discarding in-progress block edits. */
    private void persistEnabledFlags() {
        boolean changed = false;
        for (MacroDefinition stored : MacroStorage.macros()) {
            // Matched by id, and only the enabled flag is copied; all other stored fields stay as
            // they are.
            MacroDefinition edited = findById(stored.id());
            if (edited != null && edited.enabled() != stored.enabled()) {
                stored.setEnabled(edited.enabled());
                changed = true;
            }
        }
        // The file is written only when a flag actually differs.
        if (changed) {
            MacroStorage.save();
        }
    }

    private MacroDefinition findById(String id) {
        for (MacroDefinition macro : macros) {
            if (macro.id().equals(id)) return macro;
        }
        return null;
    }

    @Override
    public void onClose() {
        // Commits the pending edit before leaving; nothing is persisted here.
        canvas.commitEdit();
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    /** Takes ownership of {@code state} and starts following the cursor. */
    private void beginDrag(DragState state) {
        drag = state;
        // The callback carries no cursor position, so the last known one places the ghost at once.
        moveDrag(lastMouseX, lastMouseY);
    }

    /** Moves the drag to the cursor, scaled by the canvas zoom while over the canvas. */
    private void moveDrag(double mouseX, double mouseY) {
        // Over the canvas the ghost takes the canvas zoom, so it matches the size it will have
        // once dropped.
        drag.moveTo(mouseX, mouseY, canvas.contains(mouseX, mouseY) ? canvas.zoom() : 1.0);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Cached for beginDrag and renderDragGhost, which have no event of their own.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        if (drag != null) moveDrag(mouseX, mouseY);
        graphics.centeredText(font, getTitle(), width / 2, (HEADER_HEIGHT - font.lineHeight) / 2, Theme.TEXT);
        Panels.horizontalSeparator(graphics, 0, HEADER_HEIGHT - Panels.SEPARATOR_HEIGHT, width, true);
        Panels.horizontalSeparator(graphics, 0, height - FOOTER_HEIGHT, width, false);

        macroList.render(graphics, mouseX, mouseY);
        canvas.render(graphics, mouseX, mouseY, drag);
        if (paletteOpen) palette.render(graphics, mouseX, mouseY);
        // Panels are drawn first and widgets on top, then the menu, then the drag ghost last.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        /* The drop-down is drawn after the widgets so it sits above them. */
        if (paletteOpen) palette.renderCategoryMenu(graphics, mouseX, mouseY);
        renderDragGhost(graphics);
    }

    /** The dragged group is drawn above everything so it stays visible over any panel. */
    private void renderDragGhost(GuiGraphicsExtractor graphics) {
        if (drag == null) return;

        /* Topmost layer, so the ghost draws over every panel. */
        graphics.nextStratum();
        moveDrag(lastMouseX, lastMouseY);
        graphics.pose().pushMatrix();
        graphics.pose().translate(drag.screenX(), drag.screenY());
        graphics.pose().scale((float) drag.scale(), (float) drag.scale());
        // Laid out at the origin because the pose translate and scale already place it.
        BlockLayout.Layout ghost = BlockLayout.compute(drag.blocks(), 0, 0, font);
        BlockRenderer.drawStack(graphics, font, ghost.nodes, null, null);
        graphics.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        lastMouseX = event.x();
        lastMouseY = event.y();

        // During a drag, clicks are swallowed; the drop happens on release.
        if (drag != null) return true;

        /* An open choice dropdown or category menu is modal and owns every click. */
        if (canvas.choiceOpen()) {
            return canvas.mouseClicked(event);
        }
        if (paletteOpen && palette.categoryMenuOpen()) {
            return palette.mouseClicked(event);
        }

        /* Widgets (buttons, the name field) take clicks before the panels beneath them. */
        if (super.mouseClicked(event, doubleClick)) {
            // Clicking a widget ends any inline canvas edit.
            canvas.commitEdit();
            return true;
        }

        if (paletteOpen && palette.contains(event.x(), event.y())) {
            // Clears text-field focus so keys and clipboard shortcuts reach the canvas and screen.
            setFocused(null);
            canvas.commitEdit();
            if (palette.mouseClicked(event)) return true; // otherwise a block under the cursor starts a drag
            // Out parameter filled by blockAt and passed on to fromPalette.
            int[] grab = new int[2];
            BlockInstance block = palette.blockAt(event.x(), event.y(), grab);
            if (block != null) {
                beginDrag(DragState.fromPalette(block, grab[0], grab[1]));
            }
            // Clicks on the palette are always consumed, even on empty space.
            return true;
        }

        if (macroList.contains(event.x(), event.y())) {
            setFocused(null);
            canvas.commitEdit();
            return macroList.mouseClicked(event);
        }

        if (canvas.contains(event.x(), event.y())) {
            setFocused(null);
            return canvas.mouseClicked(event);
        }

        return false;
    }

    /** Routes drags to the active drag, a scrolling panel, or the canvas. */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        lastMouseX = event.x();
        lastMouseY = event.y();

        // Checked first, so an active drag keeps following the cursor over any panel.
        if (drag != null) {
            moveDrag(event.x(), event.y());
            return true;
        }
        // A scrollbar drag keeps scrolling even after the cursor leaves its panel.
        if (macroList.isScrolling()) {
            macroList.mouseDragged(event.y());
            return true;
        }
        if (palette.isScrolling()) {
            palette.mouseDragged(event.y());
            return true;
        }
        if (canvas.contains(event.x(), event.y())) {
            canvas.mouseDragged(event.x(), event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Every scrollbar is released whether or not a drag is active, so none stays stuck
        // dragging.
        canvas.mouseReleased();
        macroList.mouseReleased();
        palette.mouseReleased();
        if (drag != null) {
            dropDraggedStack(event);
            drag = null;
            return true;
        }
        return super.mouseReleased(event);
    }

    /** Drops back onto the palette, into the canvas, or (off every panel) back where it began. */
    private void dropDraggedStack(MouseButtonEvent event) {
        // Final position, including zoom, before deciding where it lands.
        moveDrag(event.x(), event.y());
        if (paletteOpen && palette.contains(event.x(), event.y())) {
            /* Dropped on the palette: discarded. */
            canvas.pruneEmptyStacks();
        } else if (canvas.contains(event.x(), event.y())) {
            canvas.drop(drag, event.x(), event.y());
        } else {
            // Off every panel, the group returns to where it came from.
            drag.restore();
            canvas.pruneEmptyStacks();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        /* An open choice dropdown owns the wheel. */
        if (canvas.choiceOpen()) {
            return canvas.mouseScrolled(mouseX, mouseY, scrollY);
        }
        if (paletteOpen && palette.contains(mouseX, mouseY)) {
            return palette.mouseScrolled(scrollY);
        }
        if (macroList.contains(mouseX, mouseY)) {
            return macroList.mouseScrolled(scrollY);
        }
        if (canvas.contains(mouseX, mouseY)) {
            return canvas.mouseScrolled(mouseX, mouseY, scrollY);
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Closes the open category menu and consumes the key.
        if (paletteOpen && palette.categoryMenuOpen() && event.key() == SDLScancode.SDL_SCANCODE_ESCAPE) {
            palette.closeCategoryMenu();
            return true;
        }
        // The canvas gets keys first, so an inline edit sees them before the shortcuts.
        if (canvas.keyPressed(event)) return true;
        /* Clipboard shortcuts; they only apply while no widget has focus. */
        if ((event.modifiers() & SDLKeycode.SDL_KMOD_CTRL) != 0) {
            if (event.keycode() == SDLKeycode.SDLK_C && copySelectedToClipboard()) return true;
            if (event.keycode() == SDLKeycode.SDLK_V && pasteFromClipboard()) return true;
        }
        return super.keyPressed(event);
    }

    /** Copies the current draft to the clipboard as JSON. */
    private boolean copySelectedToClipboard() {
        // With a focused widget, false passes the key on so text fields keep their own shortcuts.
        if (getFocused() != null) return false;
        Minecraft.getInstance().keyboardHandler.setClipboard(MacroStorage.toJson(draft));
        return true;
    }

    /** Loads a macro from clipboard JSON into the editor for editing and saving. */
    private boolean pasteFromClipboard() {
        if (getFocused() != null) return false;
        MacroDefinition pasted = MacroStorage.fromJson(Minecraft.getInstance().keyboardHandler.getClipboard());
        // Unparseable clipboard text leaves the editor unchanged.
        if (pasted == null) return false;
        // Loaded as the draft only; it joins the list when Save is pressed.
        onMacroSelected(pasted);
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return canvas.charTyped(event) || super.charTyped(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return canvas.keyReleased(event) || super.keyReleased(event);
    }

    /** The editor must not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Also runs when another screen replaces this one without onClose.
        canvas.commitEdit();
        super.removed();
    }
}
