package com.qualavel.gui;

import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockType;

import java.util.ArrayList;
import java.util.List;

/**
 * A drag in progress: the dragged blocks, where they came from, and where
 * they are currently drawn under the cursor.
 *
 * <p>An input-slot reporter has a third origin: {@link #fromSlot} remembers
 * the slot it was lifted from so {@link #restore} can put it back.
 */
public final class DragState {

    private final List<BlockInstance> blocks;
    /** The list the blocks were lifted from at origin index, or null. */
    private final List<BlockInstance> originList;
    private final int originIndex;
    /** The socket a reporter was lifted from, when that is where the drag started. */
    private BlockInstance originSlotOwner;
    private String originSlotParam;
    /** Cursor offset from the block's top-left, captured at grab time, in unscaled px. */
    private final int grabOffsetX;
    private final int grabOffsetY;
    private int screenX;
    private int screenY;
    private double scale = 1.0;

    private DragState(List<BlockInstance> blocks, List<BlockInstance> originList, int originIndex,
            int grabOffsetX, int grabOffsetY) {
        // The blocks list is stored as given, not copied, so the caller and this drag share it.
        this.blocks = blocks;
        this.originList = originList;
        this.originIndex = originIndex;
        this.grabOffsetX = grabOffsetX;
        this.grabOffsetY = grabOffsetY;
    }

    public static DragState fromPalette(BlockInstance block, int grabOffsetX, int grabOffsetY) {
        List<BlockInstance> single = new ArrayList<>();
        single.add(block);
        // With no origin list and no slot owner, restore does nothing for a palette drag.
        return new DragState(single, null, 0, grabOffsetX, grabOffsetY);
    }

    public static DragState fromScript(List<BlockInstance> blocks, List<BlockInstance> originList, int originIndex,
            int grabOffsetX, int grabOffsetY) {
        return new DragState(blocks, originList, originIndex, grabOffsetX, grabOffsetY);
    }

    /** Drag a reporter out of {@code owner}'s socket {@code paramId}. */
    public static DragState fromSlot(BlockInstance block, BlockInstance owner, String paramId,
            int grabOffsetX, int grabOffsetY) {
        List<BlockInstance> single = new ArrayList<>();
        single.add(block);
        DragState drag = new DragState(single, null, 0, grabOffsetX, grabOffsetY);
        // Slot drags leave originList null; restore relies on the slot owner instead.
        drag.originSlotOwner = owner;
        drag.originSlotParam = paramId;
        return drag;
    }

    /** True when the dragged thing is a single value block. */
    public boolean isReporter() {
        // Only a one-block drag counts. A lone block of unknown type is neither reporter nor
        // boolean.
        if (blocks.size() != 1) {
            return false;
        }
        BlockType type = blocks.getFirst().type();
        return type != null && type.isReporter();
    }

    public boolean isBoolean() {
        if (blocks.size() != 1) {
            return false;
        }
        BlockType type = blocks.getFirst().type();
        return type != null && type.isBoolean();
    }

    /** True when the dragged stack starts with an event block. */
    public boolean isEvent() {
        // Only the first block is checked, and an empty list gives false.
        return !blocks.isEmpty() && blocks.getFirst().type() != null && blocks.getFirst().type().isEvent();
    }

    public List<BlockInstance> blocks() {
        return blocks;
    }

    public int grabOffsetX() {
        return grabOffsetX;
    }

    public int grabOffsetY() {
        return grabOffsetY;
    }

    public int screenX() {
        return screenX;
    }

    public int screenY() {
        return screenY;
    }

    public double scale() {
        return scale;
    }

    /**
     * Follow the cursor at the last used scale: grab offsets are in unscaled
     * px, so the top-left lands under the cursor by subtracting offset * scale.
     */
    public void moveTo(double mouseX, double mouseY) {
        // This reuses the last scale, which stays 1.0 until a scaled moveTo has run.
        moveTo(mouseX, mouseY, this.scale);
    }

    public void moveTo(double mouseX, double mouseY, double scale) {
        this.scale = scale;
        // With mouse x = 200, grab offset 10 and scale 2, screenX is 180. Results round to the
        // nearest pixel.
        screenX = (int) Math.round(mouseX - grabOffsetX * scale);
        screenY = (int) Math.round(mouseY - grabOffsetY * scale);
    }

    /** Undo the lift: back under a slot's reporter, or back into its origin list. */
    public void restore() {
        // A slot origin takes priority over a list origin.
        if (originSlotOwner != null) {
            originSlotOwner.setInput(originSlotParam, blocks.getFirst());
        } else if (originList != null) {
            // The index is clamped to the list's current size, so a shrunken list gets the blocks
            // appended: originIndex 5 on a 3-element list inserts at 3.
            originList.addAll(Math.min(originIndex, originList.size()), blocks);
        }
    }
}
