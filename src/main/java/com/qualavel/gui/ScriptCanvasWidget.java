/*
 * Implements a pannable, zoomable canvas that draws script stacks, lets the user drag, duplicate
 * and drop blocks, and edits block parameters in place. Each render and click first recomputes the
 * layout from the current stacks and active edit, so hit tests and drop targets always match what
 * is drawn. Content coordinates relate to screen coordinates by screen = origin + (content -
 * scroll) * zoom. At most one editor is active at a time: a choice menu, a key-capture edit or an
 * inline text field, and commitEdit ends the choice menu and any edit. Drags are held outside the
 * widget and handed to drop, which decides between joining, slotting, inserting, restoring or
 * making a new stack.
 */
package com.qualavel.gui;

import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockRegistry;
import com.qualavel.macro.BlockType;
import com.qualavel.macro.ParamSpec;
import com.qualavel.macro.ScriptStack;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.sdl.SDLScancode;

public final class ScriptCanvasWidget {
    /**
     * Content-unit offset applied to both axes of a duplicated stack, so the copy sits down and to
     * the right of its source.
     */
    private static final int DUPLICATE_OFFSET = 16;
    /**
     * Snap radii are in screen pixels; they are divided by zoom before being compared with content
     * distances, so snapping feels the same at any zoom.
     */
    private static final double SLOT_SNAP_RADIUS = 34.0;
    private static final double STACK_SNAP_RADIUS = 36.0;

    private final Font font;
    private final Consumer<DragState> dragStarter;

    private int x, y, width, height;
    private double scrollX, scrollY, zoom = 1.0;
    private List<ScriptStack> stacks = new ArrayList<>();
    /**
     * Rebuilt on every render, click and drop; it is null until the first rebuild, which the
     * nearest-target helpers check for.
     */
    private BlockLayout.Layout layout;
    private boolean panning;
    private double lastPanX, lastPanY;
    private BlockRenderer.EditTarget edit;
    /**
     * The open choice menu, if any; choiceSelected is the highlighted option index and
     * choiceScroll the index of the first visible row.
     */
    private ChoiceEdit choice;
    private int choiceSelected;
    private int choiceScroll;
    /**
     * Scancodes of modifier keys pressed during a key capture, in press order, with no duplicates.
     */
    private final List<Integer> pendingModifiers = new ArrayList<>();

    public ScriptCanvasWidget(final Font font, final Consumer<DragState> dragStarter) {
        this.font = font;
        this.dragStarter = dragStarter;
    }

    public void setBounds(final int x, final int y, final int width, final int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    /**
     * Commits first so a pending edit is written to its block in the old stacks before the list is
     * replaced; the view then resets to the origin at zoom 1.
     */
    public void setStacks(final List<ScriptStack> stacks) {
        commitEdit();
        this.stacks = stacks;
        scrollX = 0;
        scrollY = 0;
        zoom = 1;
    }

    public List<ScriptStack> stacks() { return stacks; }
    public boolean contains(final double mouseX, final double mouseY) { return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height; }
    /**
     * Inverse of the render transform, rounded to the nearest content unit; for example at x =
     * 100, zoom 2 and scrollX 10, screen 140 maps to 20 / 2 + 10 = 30.
     */
    private int toContentX(final double screenX) { return (int) Math.round((screenX - x) / zoom + scrollX); }
    private int toContentY(final double screenY) { return (int) Math.round((screenY - y) / zoom + scrollY); }
    public double zoom() { return zoom; }

    private void rebuild() {
        layout = BlockLayout.compute(stacks, font, edit);
    }

    public void pruneEmptyStacks() {
        stacks.removeIf(ScriptStack::isEmpty);
    }

    public void render(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final DragState drag) {
        // Skipped while dragging, so a stack emptied by taking its blocks stays in the list until
        // the drop finishes.
        if (drag == null) pruneEmptyStacks();
        rebuild();
        graphics.fill(x, y, x + width, y + height, Theme.WORKSPACE_BACKGROUND);
        graphics.enableScissor(x, y, x + width, y + height);
        // Translate to the widget origin, scale, then shift by the scroll, matching toContentX and
        // toContentY so drawing happens in content coordinates.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale((float) zoom, (float) zoom);
        graphics.pose().translate((float) -scrollX, (float) -scrollY);
        // First dot column at or before the left edge, on the grid of multiples of 24 offset by
        // 12; scrollX 30 gives floor(18 / 24) * 24 + 12 = 12, and scrollX -5 gives -24 + 12 = -12.
        final int firstGridX = (int) Math.floor((scrollX - 12.0) / 24.0) * 24 + 12;
        final int firstGridY = (int) Math.floor((scrollY - 12.0) / 24.0) * 24 + 12;
        for (int py = firstGridY; py < scrollY + height / zoom; py += 24)
            for (int px = firstGridX; px < scrollX + width / zoom; px += 24) graphics.fill(px, py, px + 1, py + 1, Theme.WORKSPACE_GRID);

        // Hover highlighting is suppressed during a drag and when the pointer is outside the
        // canvas.
        final BlockLayout.Node hovered = contains(mouseX, mouseY) && drag == null
            ? BlockLayout.hitTest(layout.nodes, toContentX(mouseX), toContentY(mouseY)) : null;
        BlockRenderer.drawStack(graphics, font, layout.nodes, hovered, edit);
        if (choice != null) renderChoice(graphics, toContentX(mouseX), toContentY(mouseY));
        if (drag != null && contains(mouseX, mouseY)) {
            final int aimX = toContentX(mouseX);
            final int aimY = toContentY(mouseY);
            // A slot outline takes priority; the insertion bar is drawn only for non-reporter
            // drags with no slot in reach, at least 60 units wide.
            final BlockLayout.SlotTarget slot = nearestSlot(drag, aimX, aimY);
            if (slot != null) {
                graphics.outline(slot.x - 1, slot.y - 1, slot.width + 2, slot.height + 2, Theme.DROP_INDICATOR);
            } else if (!drag.isReporter()) {
                final BlockLayout.DropTarget target = nearestTarget(drag, aimX);
                if (target != null) graphics.fill(target.x, target.y - 1, target.x + Math.max(target.width, 60), target.y + 3, Theme.DROP_INDICATOR);
            }
        }
        graphics.pose().popMatrix();
        graphics.disableScissor();
        graphics.outline(x, y, width, height, Theme.WORKSPACE_BORDER);
        // The hint is drawn after the content transform is popped, in screen coordinates, clipped
        // one pixel inside the border.
        if (stacks.isEmpty() && drag == null) {
            graphics.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
            graphics.centeredText(font, "Drag blocks here from the library", x + width / 2, y + (height - font.lineHeight) / 2, Theme.WORKSPACE_MUTED);
            graphics.disableScissor();
        }
    }

    public boolean mouseClicked(final MouseButtonEvent event) {
        // Rebuilt first so hit tests use the current stacks rather than the layout from the last
        // frame.
        rebuild();
        // Any click closes the open menu and is consumed; only a button-1 click on one of its
        // visible rows applies that option.
        if (choice != null) {
            final ChoiceBounds bounds = choiceBounds();
            final int cx = toContentX(event.x()), cy = toContentY(event.y());
            if (contains(event.x(), event.y())
                    && cx >= bounds.x() && cx < bounds.x() + bounds.width()
                    && cy >= bounds.y() && cy < bounds.y() + bounds.rows() * bounds.rowHeight()
                    && event.button() == 1) {
                // The row index plus choiceScroll stays below the option count because rows is at
                // most the option count and choiceScroll is clamped to count minus rows.
                int index = choiceScroll + (cy - bounds.y()) / bounds.rowHeight();
                choice.block().setArg(choice.anchor().spec.id(), choice.anchor().spec.choices().get(index));
            }
            choice = null;
            return true;
        }
        // During key capture the next mouse button becomes the value, with held modifiers added
        // for blocks that take combinations.
        if (edit != null && edit.capturing()) {
            edit.block().setArg(edit.paramId(), capturedName(InputConstants.Type.MOUSE.getOrCreate(event.button())));
            edit = null;
            return true;
        }
        final int contentX = toContentX(event.x());
        final int contentY = toContentY(event.y());
        final BlockLayout.Node node = BlockLayout.hitTest(layout.nodes, contentX, contentY);
        // Clicking empty canvas ends any edit and starts panning from this point; mouseDragged
        // moves the view until mouseReleased.
        if (node == null) {
            commitEdit();
            panning = true;
            lastPanX = event.x();
            lastPanY = event.y();
            return true;
        }
        // Button 3 duplicates instead of dragging, leaving the source untouched.
        if (event.button() == 3) {
            commitEdit();
            duplicateFrom(node);
            return true;
        }
        final BlockLayout.ParamBox param = BlockLayout.paramAt(node, contentX, contentY);
        if (param != null) {
            commitEdit();
            openParam(node.block, param);
            return true;
        }
        commitEdit();
        startDrag(node, event);
        return true;
    }

    /**
     * Dispatches on the parameter kind: a choice opens the menu, boolean-only parameters get no
     * editor, key parameters start capturing, and anything else gets a text field.
     */
    private void openParam(final BlockInstance block, final BlockLayout.ParamBox param) {
        if (param.spec.kind() == ParamSpec.Kind.CHOICE) {
            if (param.spec.choices().isEmpty()) return;
            choice = new ChoiceEdit(block, param);
            // Preselects the current value; a value not among the options gives indexOf -1, so the
            // first option is highlighted.
            choiceSelected = Math.max(0, param.spec.choices().indexOf(block.arg(param.spec.id())));
            choiceScroll = 0;
            keepChoiceVisible();
            return;
        }
        if (param.spec.acceptsOnlyBoolean()) return;
        if (param.spec.capturesKey()) {
            // A capture edit has no text field; edit.capturing() is what the key and mouse
            // handlers test.
            edit = new BlockRenderer.EditTarget(block, param.spec.id(), null);
            pendingModifiers.clear();
            return;
        }
        edit = new BlockRenderer.EditTarget(block, param.spec.id(), new InlineTextField(param.spec, block.arg(param.spec.id())));
        Minecraft.getInstance().textInputManager().onTextInputFocusChange(this, true);
    }

    /**
     * The grab offset is kept so the dragged blocks follow the pointer from where they were picked
     * up.
     */
    private void startDrag(final BlockLayout.Node node, final MouseButtonEvent event) {
        final int grabX = toContentX(event.x()) - node.x;
        final int grabY = toContentY(event.y()) - node.y;
        // A block plugged into a slot is dragged alone and unplugged from its owner; a block in a
        // list takes every block below it along.
        if (node.isNestedInSlot()) {
            node.slotOwner.removeInput(node.slotParamId);
            dragStarter.accept(DragState.fromSlot(node.block, node.slotOwner, node.slotParamId, grabX, grabY));
            return;
        }
        final List<BlockInstance> parent = node.parentList;
        final int index = node.indexInParent;
        // The tail is copied before clearing, because subList is a view of the parent and would
        // empty along with it.
        final List<BlockInstance> taken = new ArrayList<>(parent.subList(index, parent.size()));
        parent.subList(index, parent.size()).clear();
        dragStarter.accept(DragState.fromScript(taken, parent, index, grabX, grabY));
    }

    /**
     * Copies mirror what a drag would take: the single slotted block, or the block and all blocks
     * after it, placed as a new free stack.
     */
    private void duplicateFrom(final BlockLayout.Node node) {
        final List<BlockInstance> copies = new ArrayList<>();
        if (node.isNestedInSlot()) {
            copies.add(node.block.copy());
        } else {
            for (final BlockInstance block : node.parentList.subList(node.indexInParent, node.parentList.size())) copies.add(block.copy());
        }
        stacks.add(new ScriptStack(node.x + DUPLICATE_OFFSET, node.y + DUPLICATE_OFFSET, copies));
    }

    public void mouseDragged(final double mouseX, final double mouseY) {
        if (!panning) return;
        // The pointer delta is divided by zoom, so content moves exactly with the pointer; at zoom
        // 2 a 10-pixel move shifts scroll by 5.
        scrollX -= (mouseX - lastPanX) / zoom;
        scrollY -= (mouseY - lastPanY) / zoom;
        lastPanX = mouseX;
        lastPanY = mouseY;
    }

    public void mouseReleased() {
        panning = false;
    }

    public boolean mouseScrolled(final double mouseX, final double mouseY, final double amount) {
        // With the menu open the wheel scrolls the option list one row per event instead of
        // zooming, clamped between 0 and options minus visible rows.
        if (choice != null) {
            choiceScroll = Math.clamp(choiceScroll - (int) Math.signum(amount), 0,
                Math.max(0, choice.anchor().spec.choices().size() - choiceBounds().rows()));
            return true;
        }
        if (!Double.isFinite(amount) || amount == 0) return true;
        // Each wheel step scales zoom by 1.1, kept within 0.5 to 2.0; non-finite or zero amounts
        // are consumed without change.
        final double nextZoom = Math.clamp(zoom * Math.pow(1.1, amount), 0.5, 2.0);
        // Adjusts the scroll so the content point under the pointer stays put; at zoom 1 going to
        // 1.1 with the pointer 110 pixels in, scroll grows by 110 - 100 = 10, and 100 + 10 still
        // equals 110.
        scrollX += (mouseX - x) / zoom - (mouseX - x) / nextZoom;
        scrollY += (mouseY - y) / zoom - (mouseY - y) / nextZoom;
        zoom = nextZoom;
        return true;
    }

    /**
     * Cases are tried in order: an event joining the top of a stack, an event over a stack body, a
     * reporter snapping into a slot, a reporter with no slot, and finally insertion at a target or
     * a new free stack.
     */
    public void drop(final DragState drag, final double mouseX, final double mouseY) {
        rebuild();
        final int aimX = toContentX(mouseX);
        final int aimY = toContentY(mouseY);
        final BlockLayout.DropTarget target = nearestTarget(drag, aimX);
        if (drag.isEvent() && target != null) {
            // Event targets are only accepted when their list is a stack's root list, so this
            // lookup finds that stack.
            final ScriptStack root = stacks.stream().filter(s -> s.blocks() == target.list).findFirst().orElseThrow();
            final List<BlockInstance> joined = new ArrayList<>(drag.blocks());
            joined.addAll(root.blocks());
            // The dragged blocks are prepended and the stack origin moves up by their height, so
            // the existing blocks stay where they were on screen.
            stacks.set(stacks.indexOf(root), new ScriptStack(root.x(), root.y() - eventAdvance(drag), joined));
            pruneEmptyStacks();
            return;
        }
        if (drag.isEvent() && overStackBody(aimX, aimY)) {
            // An event dropped onto a stack body, away from any top connector, goes back to where
            // it came from.
            drag.restore();
            pruneEmptyStacks();
            return;
        }
        final BlockLayout.SlotTarget slot = nearestSlot(drag, aimX, aimY);
        if (slot != null) {
            slot.owner.setInput(slot.spec.id(), drag.blocks().getFirst());
            pruneEmptyStacks();
            return;
        }
        if (drag.isReporter()) {
            drag.restore();
            pruneEmptyStacks();
            return;
        }
        if (target != null) {
            // Index is clamped to the list end so an insertion index past the list's current size
            // still appends.
            target.list.addAll(Math.min(target.index, target.list.size()), drag.blocks());
        } else {
            // A free drop places the new stack at the drag's screen position converted to content
            // units.
            stacks.add(new ScriptStack(toContentX(drag.screenX()), toContentY(drag.screenY()), drag.blocks()));
        }
        pruneEmptyStacks();
    }

    /**
     * Distance is measured at the dragged header's y from both the pointer x and the header x, and
     * the closer one wins; the snap radius at zoom 2 is 18 content units.
     */
    private BlockLayout.DropTarget nearestTarget(final DragState drag, final int contentX) {
        if (drag.isEvent()) return nearestEventTarget(drag, contentX);
        if (layout == null || layout.targets.isEmpty()) return null;
        BlockLayout.DropTarget best = null;
        double bestDistance = STACK_SNAP_RADIUS / zoom;
        final int headerX = toContentX(drag.screenX());
        final int headerY = toContentY(drag.screenY());
        for (final BlockLayout.DropTarget target : layout.targets) {
            final double distance = Math.min(target.distanceTo(contentX, headerY), target.distanceTo(headerX, headerY));
            if (distance < bestDistance) { bestDistance = distance; best = target; }
        }
        return best;
    }

    /**
     * Height of the dragged blocks laid out alone at the origin, used as the offset between an
     * event's top and its bottom connector.
     */
    private int eventAdvance(final DragState drag) {
        return BlockLayout.stackHeight(BlockLayout.compute(drag.blocks(), 0, 0, font).nodes);
    }

    /**
     * Only targets at index 0 of a non-empty top-level stack qualify, and not when that stack
     * already starts with an event or reporter block.
     */
    private BlockLayout.DropTarget nearestEventTarget(final DragState drag, final int contentX) {
        if (layout == null) return null;
        BlockLayout.DropTarget best = null;
        double bestDistance = STACK_SNAP_RADIUS / zoom;
        final int headerX = toContentX(drag.screenX());
        // The connector is the bottom edge of the dragged blocks, which should meet the top of the
        // stack being joined.
        final int connectorY = toContentY(drag.screenY()) + eventAdvance(drag);
        final int pointerY = toContentY(drag.screenY()) + drag.grabOffsetY();
        for (final BlockLayout.DropTarget target : layout.targets) {
            if (target.index != 0 || target.list.isEmpty()) continue;
            final BlockType firstType = target.list.getFirst().type();
            if ((firstType != null && (firstType.isEvent() || firstType.isReporter()))
                    || stacks.stream().noneMatch(stack -> stack.blocks() == target.list)
                    || (pointerY > target.y + 4 && overStackBody(contentX, pointerY))) continue;
            final double distance = Math.min(target.distanceTo(contentX, connectorY),
                target.distanceTo(headerX, connectorY));
            if (distance < bestDistance) { bestDistance = distance; best = target; }
        }
        return best;
    }

    /**
     * A point counts as over a body if it hits any node or falls inside any node's header-width
     * rectangle spanning the node's full height.
     */
    private boolean overStackBody(final int contentX, final int contentY) {
        if (BlockLayout.hitTest(layout.nodes, contentX, contentY) != null) return true;
        for (final BlockLayout.Node node : layout.nodes) {
            if (contentX >= node.x && contentX < node.x + node.headerWidth
                    && contentY >= node.y && contentY < node.y + node.height) return true;
        }
        return false;
    }

    private BlockLayout.SlotTarget nearestSlot(final DragState drag, final int contentX, final int contentY) {
        if (layout == null || !drag.isReporter()) return null;
        BlockLayout.SlotTarget best = null;
        double bestDistance = SLOT_SNAP_RADIUS / zoom;
        for (final BlockLayout.SlotTarget slot : layout.slotTargets) {
            // Slots inside the dragged block's own tree are skipped, so a block cannot be plugged
            // into itself, and the slot's boolean-only flag must match the dragged block.
            if (contains(drag.blocks().getFirst(), slot.owner) || slot.spec.acceptsOnlyBoolean() != drag.isBoolean()) continue;
            final double distance = slot.distanceTo(contentX, contentY);
            if (distance < bestDistance) { bestDistance = distance; best = slot; }
        }
        return best;
    }

    /**
     * Depth-first search through every plugged input of root; a block with no type ends the search
     * on that branch.
     */
    private static boolean contains(final BlockInstance root, final BlockInstance candidate) {
        if (root == candidate) return true;
        final BlockType type = root.type();
        if (type == null) return false;
        for (final ParamSpec spec : type.params()) {
            final BlockInstance plugged = root.input(spec.id());
            if (plugged != null && contains(plugged, candidate)) return true;
        }
        return false;
    }

    public boolean keyPressed(final KeyEvent event) {
        // While the menu is open every key is consumed; Escape closes it without changing the
        // value and Enter applies the highlighted option.
        if (choice != null) {
            if (event.key() == SDLScancode.SDL_SCANCODE_ESCAPE) {
                choice = null;
            } else if (event.key() == SDLScancode.SDL_SCANCODE_RETURN || event.key() == SDLScancode.SDL_SCANCODE_KP_ENTER) {
                choice.block().setArg(choice.anchor().spec.id(), choice.anchor().spec.choices().get(choiceSelected));
                choice = null;
            } else if (event.key() == SDLScancode.SDL_SCANCODE_UP || event.key() == SDLScancode.SDL_SCANCODE_DOWN) {
                // Up and Down move the highlight by one, clamped to the option range, then scroll
                // it into view.
                choiceSelected = Math.clamp(choiceSelected
                    + (event.key() == SDLScancode.SDL_SCANCODE_UP ? -1 : 1), 0, choice.anchor().spec.choices().size() - 1);
                keepChoiceVisible();
            }
            return true;
        }
        if (edit == null) return false;
        if (edit.capturing()) {
            // For blocks that take combinations, modifier keys are collected rather than captured,
            // so a following key or a modifier release completes the value.
            if (supportsCombination(edit.block()) && isModifier(event.key())) {
                if (!pendingModifiers.contains(event.key())) pendingModifiers.add(event.key());
                return true;
            }
            // Escape cancels capture without writing a value; any other key becomes the value with
            // whichever modifiers are held.
            if (event.key() != SDLScancode.SDL_SCANCODE_ESCAPE) {
                edit.block().setArg(edit.paramId(), capturedName(InputConstants.Type.KEYBOARD.getOrCreate(event.key())));
            }
            edit = null;
            pendingModifiers.clear();
            return true;
        }
        // Both Enter and Escape commit the typed text; neither discards it.
        if (event.key() == SDLScancode.SDL_SCANCODE_RETURN || event.key() == SDLScancode.SDL_SCANCODE_KP_ENTER
                || event.key() == SDLScancode.SDL_SCANCODE_ESCAPE) {
            commitEdit();
            return true;
        }
        return edit.field().keyPressed(event);
    }

    /**
     * Strips the "key.keyboard." prefix, or else just "key.", so "key.keyboard.a" gives "a" and
     * "key.mouse.left" gives "mouse.left".
     */
    private static String nameOf(final InputConstants.Key key) {
        final String name = key.getName();
        if (name.startsWith("key.keyboard.")) return name.substring("key.keyboard.".length());
        return name.startsWith("key.") ? name.substring("key.".length()) : name;
    }

    public boolean charTyped(final CharacterEvent event) {
        // All typed characters are swallowed while the menu is open; otherwise they go only to an
        // active text field.
        return choice != null || (edit != null && !edit.capturing() && edit.field().charTyped(event));
    }

    /** Releasing a held modifier commits a combination made of the pending modifiers alone. */
    public boolean keyReleased(final KeyEvent event) {
        if (edit != null && edit.capturing()
                && supportsCombination(edit.block())
                && pendingModifiers.contains(event.key())) {
            final List<String> names = new ArrayList<>();
            // Names follow MODIFIER_KEYS order, not the order the modifiers were pressed.
            for (final int modifier : MODIFIER_KEYS) {
                if (pendingModifiers.contains(modifier)) names.add(nameOf(InputConstants.Type.KEYBOARD.getOrCreate(modifier)));
            }
            edit.block().setArg(edit.paramId(), String.join(" + ", names));
            edit = null;
            pendingModifiers.clear();
            return true;
        }
        return false;
    }

    /**
     * Closes the menu without applying it, writes a text field's value back to its block and
     * releases text input focus, and drops a capture edit unchanged.
     */
    public void commitEdit() {
        choice = null;
        pendingModifiers.clear();
        if (edit == null) return;
        if (!edit.capturing()) {
            Minecraft.getInstance().textInputManager().onTextInputFocusChange(this, false);
            edit.block().setArg(edit.paramId(), edit.field().value());
        }
        edit = null;
    }

    public boolean choiceOpen() { return choice != null; }

    /**
     * The menu opens below its anchor, flips above when it would overflow the visible area, and is
     * then clamped inside the visible content region.
     */
    private ChoiceBounds choiceBounds() {
        final int rowHeight = font.lineHeight + 6;
        // Visible rows are capped by how many fit in the canvas height at the current zoom, with a
        // minimum of one.
        final int rows = Math.max(1, Math.min(choice.anchor().spec.choices().size(), (int) (height / zoom) / rowHeight));
        int menuWidth = choice.anchor().width;
        for (final String option : choice.anchor().spec.choices()) menuWidth = Math.max(menuWidth, font.width(option) + 12);
        menuWidth = Math.max(1, Math.min(menuWidth, (int) (width / zoom)));
        final int minX = (int) Math.ceil(scrollX);
        final int maxX = (int) Math.floor(scrollX + width / zoom) - menuWidth;
        final int minY = (int) Math.ceil(scrollY);
        final int maxY = (int) Math.floor(scrollY + height / zoom) - rows * rowHeight;
        int menuY = choice.anchor().y + choice.anchor().height;
        if (menuY > maxY) menuY = choice.anchor().y - rows * rowHeight;
        // The upper bounds are raised to the lower ones, because Math.clamp throws when min
        // exceeds max, which happens when the menu is larger than the view.
        return new ChoiceBounds(Math.clamp(choice.anchor().x, minX, Math.max(minX, maxX)), Math.clamp(menuY, minY, Math.max(minY, maxY)), menuWidth, rows, rowHeight);
    }

    /**
     * Keeps the highlight within the visible rows; with 5 rows, selection 7 and scroll 0, scroll
     * becomes 7 - 5 + 1 = 3, showing options 3 through 7.
     */
    private void keepChoiceVisible() {
        final int rows = choiceBounds().rows();
        choiceScroll = Math.clamp(choiceScroll, Math.max(0, choiceSelected - rows + 1), choiceSelected);
    }

    private void renderChoice(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final ChoiceBounds bounds = choiceBounds();
        // Drawn in a later stratum so the menu covers blocks drawn earlier.
        graphics.nextStratum();
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.rows() * bounds.rowHeight(), Theme.PARAM_FILL);
        for (int row = 0; row < bounds.rows(); row++) {
            final int option = choiceScroll + row;
            final int top = bounds.y() + row * bounds.rowHeight();
            if (option == choiceSelected || (mouseX >= bounds.x() && mouseX < bounds.x() + bounds.width() && mouseY >= top && mouseY < top + bounds.rowHeight())) {
                graphics.fill(bounds.x(), top, bounds.x() + bounds.width(), top + bounds.rowHeight(), Theme.ROW_SELECTED);
            }
            // Option text is trimmed to fit the menu width less 8 units of padding.
            graphics.text(font, font.plainSubstrByWidth(choice.anchor().spec.choices().get(option), Math.max(1, bounds.width() - 8)), bounds.x() + 4, BlockLayout.textTop(top, bounds.rowHeight(), font), Theme.PARAM_TEXT);
        }
        graphics.outline(bounds.x(), bounds.y(), bounds.width(), bounds.rows() * bounds.rowHeight(), Theme.PARAM_FOCUSED);
    }

    private record ChoiceEdit(BlockInstance block, BlockLayout.ParamBox anchor) {}
    private record ChoiceBounds(int x, int y, int width, int rows, int rowHeight) {}

    /** Modifier key codes, in the order they are named in a combination. */
    private static final int[] MODIFIER_KEYS = {
        SDLScancode.SDL_SCANCODE_LCTRL, SDLScancode.SDL_SCANCODE_RCTRL,
        SDLScancode.SDL_SCANCODE_LSHIFT, SDLScancode.SDL_SCANCODE_RSHIFT,
        SDLScancode.SDL_SCANCODE_LALT, SDLScancode.SDL_SCANCODE_RALT,
        SDLScancode.SDL_SCANCODE_LGUI, SDLScancode.SDL_SCANCODE_RGUI
    };

    /**
     * Combinations are allowed only for block types whose ids start with "events.", "input.is_" or
     * "input.was_", or equal BlockRegistry.WAIT_NEXT_PRESS.
     */
    static boolean supportsCombination(final BlockInstance block) {
        final String id = block.typeId();
        return id.startsWith("events.")
            || id.startsWith("input.is_") || id.startsWith("input.was_")
            || id.equals(BlockRegistry.WAIT_NEXT_PRESS);
    }

    static boolean isModifier(final int key) {
        for (final int modifier : MODIFIER_KEYS) {
            if (key == modifier) return true;
        }
        return false;
    }

    /**
     * Modifiers are read from the live key state at capture time, and only for blocks that allow
     * combinations; other blocks get the bare key name.
     */
    private String capturedName(final InputConstants.Key key) {
        final List<Integer> modifiers = new ArrayList<>();
        if (supportsCombination(edit.block())) {
            for (final int modifier : MODIFIER_KEYS) {
                if (InputConstants.isKeyDown(modifier)) modifiers.add(modifier);
            }
        }
        return combinationName(key, modifiers);
    }

    /**
     * Joins modifier names in MODIFIER_KEYS order followed by the key name, separated by " + ";
     * with left shift and left control held, control is always named first.
     */
    static String combinationName(final InputConstants.Key key, final List<Integer> modifiers) {
        final List<String> names = new ArrayList<>();
        for (final int modifier : MODIFIER_KEYS) {
            if (modifiers.contains(modifier)) {
                names.add(nameOf(InputConstants.Type.KEYBOARD.getOrCreate(modifier)));
            }
        }
        names.add(nameOf(key));
        return String.join(" + ", names);
    }
}
