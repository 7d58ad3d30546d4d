package com.qualavel.macro;

import com.qualavel.runtime.ExecutionContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Static description of a kind of block: its palette category, label, parameters and behaviour. */
public final class BlockType {

    /** The shape of a block, which decides whether and how it can be nested into other blocks. */
    public enum Shape {
        /** Can be stacked vertically; may contain C-mouths. */
        STACK,
        /** Returns a value, so it can be plugged into an input slot. */
        REPORTER,
        /** Returns true/false, so it can be plugged into a boolean slot. */
        BOOLEAN,
        /** Starts the stacks beneath it, so it is always the top block of a script. */
        EVENT
    }

    /**
     * Performs the block.
     *
     * @return extra ticks the runtime must wait after this block completes, or 0 for none
     */
    @FunctionalInterface
    public interface Action {
        /**
         * Returns the extra ticks the runtime waits after the block completes; 0 means continue at
         * once.
         */
        int run(BlockInstance block, ExecutionContext ctx);
    }

    /** Computes a reporter value. */
    @FunctionalInterface
    public interface Evaluator {
        Object evaluate(BlockInstance block, ExecutionContext ctx);
    }

    private final String id;
    private final BlockCategory category;
    private final String label;
    private final List<ParamSpec> params;
    private final List<String> branchLabels;
    private final Shape shape;
    private final Action action;
    private final Evaluator evaluator;
    private final List<String> labelSegments;

    private BlockType(Builder builder) {
        this.id = builder.id;
        this.category = builder.category;
        this.label = builder.label;
        // Defensive immutable copies. List.copyOf also throws on a null element, so a null spec
        // fails at registration.
        this.params = List.copyOf(builder.params);
        this.branchLabels = List.copyOf(builder.branchLabels);
        this.shape = builder.shape;
        this.action = builder.action;
        this.evaluator = builder.evaluator;
        // Precompute the split; -1 keeps trailing segments so a trailing "%s" still yields a part.
        this.labelSegments = List.of(builder.label.split("%s", -1));
    }

    public static Builder builder(String id, BlockCategory category, String label) {
        return new Builder(id, category, label);
    }

    public String id() {
        return id;
    }

    public BlockCategory category() {
        return category;
    }

    public String label() {
        return label;
    }

    public List<ParamSpec> params() {
        return params;
    }

    /** The label split around its "%s" placeholders (parts.size() == params.size() + 1). */
    public List<String> labelSegments() {
        // The build() check guarantees the size rule. Example: "%s = %s" splits to "", " = ", "":
        // three parts for two params.
        return labelSegments;
    }

    public int branchCount() {
        return branchLabels.size();
    }

    public String branchLabel(int index) {
        return branchLabels.get(index);
    }

    public Shape shape() {
        return shape;
    }

    public boolean isReporter() {
        // A predicate is a reporter specialised to booleans; either kind returns a value and plugs into a slot.
        return shape == Shape.REPORTER || shape == Shape.BOOLEAN;
    }

    public boolean isBoolean() {
        return shape == Shape.BOOLEAN;
    }

    public boolean isEvent() {
        return shape == Shape.EVENT;
    }

    public Action action() {
        return action;
    }

    public Evaluator evaluator() {
        return evaluator;
    }

    public static final class Builder {
        private final String id;
        private final BlockCategory category;
        private final String label;
        private List<ParamSpec> params = Collections.emptyList();
        private List<String> branchLabels = Collections.emptyList();
        /**
         * STACK unless reporter, predicate or event is called; the last of those calls wins.
         */
        private Shape shape = Shape.STACK;
        private Action action;
        /**
         * Stays null for stack and event blocks; only reporter and predicate set it.
         */
        private Evaluator evaluator;

        private Builder(String id, BlockCategory category, String label) {
            this.id = id;
            this.category = category;
            this.label = label;
        }

        public Builder params(ParamSpec... specs) {
            // This wraps the varargs array; the BlockType constructor copies it.
            this.params = Arrays.asList(specs);
            return this;
        }

        public Builder branches(String... labels) {
            this.branchLabels = Arrays.asList(labels);
            return this;
        }

        /**
         * Does not change the shape. A block with no action() has nothing run directly through it.
         */
        public Builder action(Action action) {
            this.action = action;
            return this;
        }

        public Builder reporter(Evaluator evaluator) {
            this.shape = Shape.REPORTER;
            this.evaluator = evaluator;
            return this;
        }

        public Builder predicate(Evaluator evaluator) {
            this.shape = Shape.BOOLEAN;
            this.evaluator = evaluator;
            return this;
        }

        /** Marks the block as an event: the thing a program's stacks hang off of. */
        public Builder event() {
            this.shape = Shape.EVENT;
            return this;
        }

        public BlockType build() {
            // The -1 keeps trailing empty parts. Example: "When %s is pressed %s" splits into 3
            // parts, so 2 placeholders; without -1 the trailing "" is dropped and it counts 1.
            int placeholders = label.split("%s", -1).length - 1;
            if (placeholders != params.size()) {
                // BlockRegistry builds every type in its static initialiser, so a mismatch here
                // stops that class from loading at all.
                throw new IllegalStateException("Block '" + id + "' has " + placeholders
                        + " placeholders but " + params.size() + " params");
            }
            return new BlockType(this);
        }
    }
}
