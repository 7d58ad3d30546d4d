package com.qualavel.macro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One block on the canvas. A block is a tree: it can nest arguments (other blocks that are plugged
 * directly into its parameters) and stack children in mouth slots.
 */
public class BlockInstance {

    /**
     * This is a registry id rather than a BlockType, so a block whose id the registry lacks still
     * loads and keeps its data.
     */
    private String type;
    private Map<String, String> args = new LinkedHashMap<>();
    private List<List<BlockInstance>> branches = new ArrayList<>();
    private Map<String, BlockInstance> inputs = new LinkedHashMap<>();

    /**
     * Kept for construction without a type; a deserialised block may carry null collections, which
     * normalize() replaces.
     */
    @SuppressWarnings("unused")
    BlockInstance() {}

    public BlockInstance(String type) {
        this.type = type;
    }

    /** A fresh block of the given type, with every parameter defaulted and one empty slot per branch. */
    public static BlockInstance create(BlockType blockType) {
        BlockInstance block = new BlockInstance(blockType.id());
        for (ParamSpec param : blockType.params()) {
            block.args.put(param.id(), param.defaultValue());
        }
        for (int i = 0; i < blockType.branchCount(); i++) {
            block.branches.add(new ArrayList<>());
        }
        return block;
    }

    public String typeId() {
        return type;
    }

    public BlockType type() {
        // Returns null for an id the registry does not know; normalize() checks for that.
        return BlockRegistry.get(type);
    }

    /** The current value of a literal parameter. Never null; absent params read as the empty string. */
    public String arg(String id) {
        String value = args.get(id);
        return value == null ? "" : value;
    }

    public void setArg(String id, String value) {
        args.put(id, value);
    }

    /** The reporter/boolean plugged into a parameter slot, or null if the slot holds its literal. */
    public BlockInstance input(String paramId) {
        return inputs.get(paramId);
    }

    public void setInput(String paramId, BlockInstance block) {
        inputs.put(paramId, block);
    }

    public void removeInput(String paramId) {
        inputs.remove(paramId);
    }

    public List<BlockInstance> branch(int index) {
        // Index runs from 0 to the type's branchCount() - 1; List.get throws past the end.
        return branches.get(index);
    }

    /** A deep copy of this block, its plugged inputs and its branches. */
    public BlockInstance copy() {
        BlockInstance clone = new BlockInstance(type);
        // Arg values are immutable strings, so copying the map is enough; plugged inputs and
        // branch children are copied recursively below.
        clone.args.putAll(args);
        for (Map.Entry<String, BlockInstance> plugged : inputs.entrySet()) {
            clone.inputs.put(plugged.getKey(), plugged.getValue().copy());
        }
        for (List<BlockInstance> branch : branches) {
            List<BlockInstance> branchCopy = new ArrayList<>(branch.size());
            for (BlockInstance child : branch) {
                branchCopy.add(child.copy());
            }
            clone.branches.add(branchCopy);
        }
        return clone;
    }

    /**
     * Brings a freshly-deserialised block up to the current schema. Fills in missing collections,
     * drops null entries, migrates replaced blocks in place, then fills in parameters and branches
     * the type declares but the block lacks. Migrating first and back-filling second lets renamed
     * params keep the value they were saved with.
     */
    public void normalize() {
        if (args == null) {
            args = new LinkedHashMap<>();
        }
        if (branches == null) {
            branches = new ArrayList<>();
        }
        if (inputs == null) {
            inputs = new LinkedHashMap<>();
        }
        // After this, a null from input() always means the slot holds its literal.
        inputs.values().removeIf(value -> value == null);
        for (int i = 0; i < branches.size(); i++) {
            if (branches.get(i) == null) {
                branches.set(i, new ArrayList<>());
            }
        }

        migrateReplacedBlocks();

        // This is read after migration, so the back-fill uses the replacement type's params.
        BlockType blockType = type();
        if (blockType != null) {
            for (ParamSpec param : blockType.params()) {
                args.putIfAbsent(param.id(), param.defaultValue());
            }
            // Only grows the list: branches beyond the type's count are kept.
            while (branches.size() < blockType.branchCount()) {
                branches.add(new ArrayList<>());
            }
        }

        for (BlockInstance plugged : inputs.values()) {
            plugged.normalize();
        }
        for (List<BlockInstance> branch : branches) {
            branch.removeIf(child -> child == null);
            for (BlockInstance child : branch) {
                child.normalize();
            }
        }
    }

    /** Swaps out block types that were replaced by newer ones, converting their parameters. */
    private void migrateReplacedBlocks() {
        if (type == null) {
            return;
        }
        switch (type) {
            case "input.key_down" -> {
                type = BlockRegistry.BUTTON_DOWN;
                renameArg("key", "button");
            }
            case "input.key_up" -> {
                type = BlockRegistry.BUTTON_UP;
                renameArg("key", "button");
            }
            case "input.click_down" -> {
                type = BlockRegistry.BUTTON_DOWN;
                // The click blocks already stored the mouse choice under "button", so the value is
                // converted in place rather than renamed.
                args.put("button", mouseNameOf(arg("button")));
            }
            case "input.click_up" -> {
                type = BlockRegistry.BUTTON_UP;
                args.put("button", mouseNameOf(arg("button")));
            }
            case "vars.operation" -> migrateOperation();
            default -> {}
        }
    }

    /**
     * Maps the single Operation block's stored operator onto one of the current operator blocks, by
     * looking the symbol up in the registry. An operator the registry does not know is left alone.
     */
    private void migrateOperation() {
        String operator = arg("op").trim();

        // "=" is not in any operator table, so assignment is handled here before the registry
        // lookup.
        if ("=".equals(operator)) {
            type = BlockRegistry.ASSIGN;
            args.remove("op");
            return;
        }
        String replacement = BlockRegistry.operatorBlockId(operator);
        if (replacement != null) {
            type = replacement;
            args.remove("op");
        }
    }

    /** Moves a parameter's value to a new id, if it had one. */
    private void renameArg(String from, String to) {
        String value = args.remove(from);
        if (value != null) {
            args.put(to, value);
        }
    }

    /** Maps an old mouse dropdown value to its button name; anything unknown is the left button. */
    private static String mouseNameOf(String dropdownValue) {
        // Trimming and lower-casing with Locale.ROOT make " Right " map the same as "right",
        // independent of the default locale.
        return switch (dropdownValue.trim().toLowerCase(Locale.ROOT)) {
            case "right" -> "mouse.right";
            case "middle" -> "mouse.middle";
            default -> "mouse.left";
        };
    }
}
