/*
 * Runs a macro's block stacks as separate strands, each holding its own stack of frames, and
 * advances them a bounded number of blocks per client tick. tick() first applies any pending
 * camera-turn slice on every strand. It then steps each unfinished strand until the strand yields,
 * waits or uses up its budget. step dispatches on the block type, pushing frames for loops, while
 * and if-else bodies, and shouldRepeat rewinds a frame whose loop continues. The run finishes when
 * every strand is done or a stop is requested, and finishing releases all simulated input.
 */
package com.qualavel.runtime;

import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockRegistry;
import com.qualavel.macro.BlockType;
import com.qualavel.macro.MacroDefinition;
import com.qualavel.macro.ScriptStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Runs independent macro stacks with yielding iterative interpreters. */
public final class MacroExecution {
    /**
     * Caps the blocks one strand may process per tick, so a loop with no waits yields instead of
     * stalling the client; a body-less endless while runs 1000 steps per tick and resumes on the
     * next.
     */
    private static final int BLOCK_BUDGET_PER_TICK = 1_000;
    /**
     * Frame nesting limit per strand; exceeding it in push stops the whole execution, not just the
     * strand that overflowed.
     */
    private static final int MAX_DEPTH = 128;
    private final MacroDefinition macro;
    private final InputSimulator input = new InputSimulator();
    private final ExecutionContext context;
    private final PhysicalInput physicalInput;
    private final List<Strand> strands = new ArrayList<>();
    /**
     * Set only while tickStrand runs, so scheduleTurn can attach a turn to the strand whose block
     * called it; outside that it is null and turns are ignored.
     */
    private Strand active;
    /**
     * Raised by push on depth overflow; tickStrand and tick both check it so every strand ends on
     * the same tick.
     */
    private boolean stopRequested;
    private boolean finished;

    public MacroExecution(MacroDefinition macro) {
        this(macro, null, new PhysicalInput());
    }

    public MacroExecution(MacroDefinition macro, ScriptStack eventStack, PhysicalInput physicalInput) {
        this(macro, eventStack, physicalInput, new LinkedHashMap<>());
    }

    /**
     * Without an event stack, every non-empty stack of the definition becomes a strand; with one,
     * only that stack runs. The caller's variables map goes to the ExecutionContext, so callers
     * passing the same map share variables between executions.
     */
    MacroExecution(MacroDefinition macro, ScriptStack eventStack, PhysicalInput physicalInput,
            Map<String, Object> variables) {
        this.macro = macro;
        this.physicalInput = physicalInput;
        this.context = new ExecutionContext(this, input, variables);
        for (ScriptStack stack : eventStack == null ? macro.stacks() : List.of(eventStack)) {
            if (!stack.isEmpty()) {
                // An event stack's block 0 is its event hat, so the body starts at index 1;
                // subList is a view over the stack's own list.
                int first = eventStack == null ? 0 : 1;
                strands.add(new Strand(stack.blocks().subList(first, stack.blocks().size())));
            }
        }
    }

    PhysicalInput physicalInput() {
        return this.physicalInput;
    }

    public MacroDefinition macro() {
        return this.macro;
    }

    public boolean finished() {
        return finished;
    }

    /**
     * Safe to call repeatedly: input is released only on the first call.
     */
    public void stop() {
        if (!finished) {
            finished = true;
            input.releaseAll();
        }
    }

    /**
     * Returns how many ticks the calling block should wait while the turn plays out. A non-finite
     * angle or no active strand returns 0 without turning; ticks of 1 or less turn at once and
     * return 0. A new turn replaces any turn still pending on the same strand.
     */
    int scheduleTurn(double yawDegrees, double pitchDegrees, int ticks) {
        Strand strand = active;
        if (strand == null || !Double.isFinite(yawDegrees) || !Double.isFinite(pitchDegrees)) return 0;
        strand.turnYawRemaining = yawDegrees;
        strand.turnPitchRemaining = pitchDegrees;
        if (ticks <= 1) {
            strand.turnTicksRemaining = 1;
            applyTurnSlice(strand);
            return 0;
        }
        strand.turnTicksRemaining = ticks;
        return ticks;
    }

    /**
     * Each slice is the remaining angle divided by the remaining ticks, so the last slice applies
     * exactly what is left: yaw 90 over 3 ticks gives 30, then 60/2 = 30, then 30/1 = 30. Pitch is
     * clamped to -90..90, but the remaining amount is reduced by the unclamped slice. With no
     * player the turn is dropped.
     */
    private void applyTurnSlice(Strand strand) {
        if (strand.turnTicksRemaining <= 0) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            strand.turnTicksRemaining = 0;
            return;
        }
        double yaw = strand.turnYawRemaining / strand.turnTicksRemaining;
        double pitch = strand.turnPitchRemaining / strand.turnTicksRemaining;
        player.setYRot((float) (player.getYRot() + yaw));
        player.setXRot(Math.clamp((float) (player.getXRot() + pitch), -90.0F, 90.0F));
        strand.turnYawRemaining -= yaw;
        strand.turnPitchRemaining -= pitch;
        strand.turnTicksRemaining--;
    }

    public void tick() {
        if (finished) return;
        // Turns are applied before any strand steps, and on done strands too, so a multi-tick turn
        // finishes even after its strand has ended.
        for (Strand strand : strands) applyTurnSlice(strand);
        boolean anyRunning = false;
        for (Strand strand : strands) {
            if (strand.done) continue;
            tickStrand(strand);
            // Strands after the overflowing one are not stepped this tick; stop() ends them all.
            if (stopRequested) break;
            anyRunning |= !strand.done;
        }
        if (stopRequested || !anyRunning) stop();
    }

    private void tickStrand(Strand strand) {
        // A wait of n set by step skips the next n-1 calls; on the nth the count reaches 0 and the
        // strand runs. For a wait of 3: 2 and return, 1 and return, 0 and run.
        if (strand.waitTicks > 0 && --strand.waitTicks > 0) return;
        active = strand;
        int budget = BLOCK_BUDGET_PER_TICK;
        try {
            while (budget-- > 0) {
                if (stopRequested) return;
                if (strand.frames.isEmpty()) {
                    strand.done = true;
                    return;
                }
                Frame frame = strand.frames.peek();
                // Because step advances the parent index before pushing, popping a finished body
                // resumes right after its control block.
                if (frame.index >= frame.blocks.size()) {
                    if (!shouldRepeat(frame)) strand.frames.pop();
                    continue;
                }
                BlockInstance block = frame.blocks.get(frame.index);
                BlockType type = block.type();
                // Blocks with no known type are skipped, not treated as errors.
                if (type == null) {
                    frame.index++;
                    continue;
                }
                // A false result means this strand yields for the rest of the tick.
                if (!step(strand, frame, block, type)) return;
            }
        } finally {
            active = null;
        }
    }

    /**
     * Returns true to keep stepping this tick and false to yield. Control blocks advance the index
     * before pushing their body.
     */
    private boolean step(Strand strand, Frame frame, BlockInstance block, BlockType type) {
        switch (type.id()) {
            case BlockRegistry.WAIT_UNTIL -> {
                // The index stays on this block, so the condition is re-evaluated once per tick
                // until it becomes truthy.
                if (!Values.truthy(context.resolve(block, "condition"))) return false;
                frame.index++;
            }
            case BlockRegistry.WAIT_NEXT_PRESS -> {
                // The first visit only records the block and the current tick and yields, so the
                // press must be seen on a later tick than the one where waiting began.
                if (strand.waitingForPress != block) {
                    strand.waitingForPress = block;
                    strand.pressWaitStarted = physicalInput.tickNumber();
                    return false;
                }
                if (physicalInput.tickNumber() <= strand.pressWaitStarted
                        || !context.inputPressed(context.text(context.resolve(block, "button")))) {
                    return false;
                }
                strand.waitingForPress = null;
                frame.index++;
            }
            case BlockRegistry.LOOP -> {
                frame.index++;
                // A count of zero or less skips the body; otherwise the frame starts with that
                // many iterations left.
                int times = context.resolveCount(block, "times");
                if (times > 0) push(strand, block, block.branch(0), times);
            }
            case BlockRegistry.WHILE -> {
                frame.index++;
                // The condition is checked once here; later checks happen in shouldRepeat after
                // each full pass.
                if (Values.truthy(context.resolve(block, "condition"))) push(strand, block, block.branch(0), 0);
            }
            case BlockRegistry.IF_ELSE -> {
                frame.index++;
                boolean condition = Values.truthy(context.resolve(block, "condition"));
                // The if-else frame has no loop block, so it pops after one pass.
                push(strand, null, condition ? block.branch(0) : block.branch(1), 0);
            }
            default -> {
                frame.index++;
                BlockType.Action action = type.action();
                if (action != null) {
                    // A positive result sets the strand's wait and yields; zero or less lets the
                    // strand continue in the same tick.
                    int wait = action.run(block, context);
                    if (wait > 0) {
                        strand.waitTicks = wait;
                        return false;
                    }
                } else if (type.evaluator() != null) {
                    context.evaluate(block);
                }
            }
        }
        return true;
    }

    /**
     * A LOOP frame decrements first and repeats while iterations stay above zero: with 3 the
     * counts after each pass are 2, 1, 0, giving three passes. A WHILE frame re-checks its
     * condition.
     */
    private boolean shouldRepeat(Frame frame) {
        if (frame.loopBlock == null) return false;
        String typeId = frame.loopBlock.typeId();
        if (BlockRegistry.WHILE.equals(typeId)) {
            if (!Values.truthy(context.resolve(frame.loopBlock, "condition"))) return false;
            frame.index = 0;
            return true;
        }
        if (!BlockRegistry.LOOP.equals(typeId)) return false;
        frame.iterationsLeft--;
        if (frame.iterationsLeft <= 0) return false;
        frame.index = 0;
        return true;
    }

    private void push(Strand strand, BlockInstance loopBlock, List<BlockInstance> blocks, int iterations) {
        // Instead of throwing, overflow requests a stop that tickStrand sees on its next
        // iteration.
        if (strand.frames.size() >= MAX_DEPTH) {
            stopRequested = true;
            return;
        }
        strand.frames.push(new Frame(blocks, loopBlock, iterations));
    }

    /**
     * Per-strand state: the frame stack, the remaining wait, the block being waited on for a press
     * with its start tick, and any camera turn still to apply.
     */
    private static final class Strand {
        private final Deque<Frame> frames = new ArrayDeque<>();
        private int waitTicks;
        private boolean done;
        private BlockInstance waitingForPress;
        private long pressWaitStarted;
        private double turnYawRemaining;
        private double turnPitchRemaining;
        private int turnTicksRemaining;

        private Strand(List<BlockInstance> blocks) {
            frames.push(new Frame(blocks, null, 0));
        }
    }

    /**
     * One level of nesting: the block list being walked, the loop block that may repeat it (null
     * for top level and if-else) and its remaining count.
     */
    private static final class Frame {
        private final List<BlockInstance> blocks;
        private final BlockInstance loopBlock;
        private int index;
        private int iterationsLeft;

        private Frame(List<BlockInstance> blocks, BlockInstance loopBlock, int iterations) {
            this.blocks = blocks;
            this.loopBlock = loopBlock;
            this.iterationsLeft = iterations;
        }
    }
}
