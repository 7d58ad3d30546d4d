/*
 * Holds a canvas position and an ordered, mutable list of block instances. copy duplicates each
 * block through BlockInstance.copy. normalize replaces a null list, drops null blocks and
 * normalizes the rest.
 */
package com.qualavel.macro;

import java.util.ArrayList;
import java.util.List;

/** A free-positioned vertical block stack on the macro canvas. */
public class ScriptStack {
    private int x;
    private int y;
    private List<BlockInstance> blocks = new ArrayList<>();

    /**
     * Package-private; it leaves the position at (0, 0) with an empty list.
     */
    ScriptStack() {
    }

    public ScriptStack(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public ScriptStack(final int x, final int y, final List<BlockInstance> blocks) {
        this.x = x;
        this.y = y;
        // Copies the list so the stack owns its own ArrayList; the block objects themselves are
        // shared, not copied.
        this.blocks = new ArrayList<>(blocks);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    /**
     * Returns the live list; MacroDefinition inserts trigger blocks into it directly.
     */
    public List<BlockInstance> blocks() {
        return blocks;
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    public ScriptStack copy() {
        final ScriptStack clone = new ScriptStack(x, y);
        for (final BlockInstance block : blocks) {
            clone.blocks.add(block.copy());
        }
        return clone;
    }

    public void normalize() {
        if (blocks == null) {
            blocks = new ArrayList<>();
        }
        blocks.removeIf(block -> block == null);
        for (final BlockInstance block : blocks) {
            block.normalize();
        }
    }
}
