/*
 * Keeps one state per macro id and one event entry per stack headed by an event block, starts an
 * execution when that event's trigger fires, and advances every running execution by one step per
 * client tick. onEndClientTick decides whether macros may run, captures physical input and calls
 * tick. tick replaces a macro's state when its definition object changes, dispatches triggers,
 * advances executions and drops states for macros that are gone. Each event holds at most one
 * execution, at most 16 run at once across all macros, and all events of a macro share one
 * variables map.
 */
package com.qualavel.runtime;

import com.qualavel.QualaVelClient;
import com.qualavel.config.MacroStorage;
import com.qualavel.gui.MacroEditorScreen;
import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockRegistry;
import com.qualavel.macro.MacroDefinition;
import com.qualavel.macro.ScriptStack;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** Client-tick scheduler that dispatches enabled event listeners. */
public final class MacroRunner {
    /**
     * Checked in start by counting running executions across every macro's events.
     */
    private static final int MAX_CONCURRENT = 16;
    private static final MacroRunner INSTANCE = new MacroRunner();
    private final Map<String, MacroState> listeners = new LinkedHashMap<>();
    private final PhysicalInput physicalInput = new PhysicalInput();
    private ClientLevel lastLevel;
    private LocalPlayer lastPlayer;

    MacroRunner() {}

    public static MacroRunner get() {
        return INSTANCE;
    }

    /**
     * Passing allowStarting as false works as a panic switch: every macro is stopped and
     * suppressed, and input is captured as inactive so no edges fire.
     */
    public void onEndClientTick(Minecraft minecraft, boolean allowStarting) {
        if (minecraft.player == null || minecraft.level == null) {
            reset();
            physicalInput.update(Set.of(), false);
            return;
        }
        // Compared by identity, so a new world or a new player object resets all state, and events
        // are held off for that tick.
        boolean worldChanged = minecraft.level != lastLevel || minecraft.player != lastPlayer;
        if (worldChanged) reset();
        lastLevel = minecraft.level;
        lastPlayer = minecraft.player;

        boolean canRun = minecraft.isWindowActive()
                && !minecraft.isPaused()
                && minecraft.player.isAlive()
                && !(minecraft.gui.screen() instanceof MacroEditorScreen);
        // The editor screen blocks running entirely; any other open screen only blocks new events,
        // so running executions keep going.
        boolean allowEvents = canRun && !worldChanged && minecraft.gui.screen() == null;
        // Capture runs even when events are blocked so previous and current stay one tick apart;
        // an inactive tick also prevents edges on the following tick.
        physicalInput.capture(allowEvents && allowStarting);
        tick(MacroStorage.macros(), physicalInput, canRun, allowEvents, !allowStarting);
    }

    /**
     * Takes the list, input and flags as arguments, so it does not read MacroStorage or the client
     * itself.
     */
    void tick(List<MacroDefinition> macros, PhysicalInput input, boolean canRun, boolean allowEvents, boolean panic) {
        Set<String> present = new HashSet<>();
        for (MacroDefinition macro : macros) {
            present.add(macro.id());
            MacroState state = listeners.get(macro.id());
            // Matched by identity: a replaced definition object loses its running executions,
            // variables and fired flags.
            if (state == null || state.macro != macro) {
                if (state != null) state.stop();
                state = new MacroState(macro);
                listeners.put(macro.id(), state);
            }
            // Disabling stops everything, clears variables and lifts suppression, so enabling
            // again starts fresh.
            if (!macro.enabled()) {
                state.disable();
                continue;
            }
            if (!state.enabled) {
                state.enabled = true;
            }
            // Event entries are synchronized before the run checks, so a definition edit is
            // reflected even while macros cannot run.
            synchronizeStacks(state);
            if (!canRun) {
                state.stop();
                continue;
            }
            // Suppression blocks the enabled and timer events until the macro is disabled or its
            // state is rebuilt; key events still work once panic ends.
            if (panic) {
                state.stop();
                state.autoSuppressed = true;
                continue;
            }

            for (ScriptStack stack : macro.stacks()) {
                EventState event = state.events.get(stack);
                if (event == null) continue;
                BlockInstance hat = stack.blocks().getFirst();
                // While events are blocked, while-held executions are stopped because the key
                // state is unreliable; other running executions still advance.
                if (!allowEvents || !input.active()) {
                    if (BlockRegistry.WHILE_HELD.equals(hat.typeId())) {
                        event.heldActive = false;
                        event.stop();
                    }
                    advance(state, event);
                    continue;
                }
                dispatch(state, event, hat, input);
                advance(state, event);
            }
        }
        // Macros no longer in storage are stopped and forgotten, including their variables.
        Iterator<MacroState> iterator = listeners.values().iterator();
        while (iterator.hasNext()) {
            MacroState state = iterator.next();
            if (!present.contains(state.macro.id())) {
                state.stop();
                iterator.remove();
            }
        }
    }

    /**
     * Entries are keyed by stack identity. Stacks no longer in the macro, or no longer headed by
     * an event type, are stopped and removed; new event stacks get a fresh entry.
     */
    private void synchronizeStacks(MacroState state) {
        state.events.entrySet().removeIf(entry -> {
            if (!state.macro.stacks().contains(entry.getKey())) {
                entry.getValue().stop();
                return true;
            }
            return false;
        });
        for (ScriptStack stack : state.macro.stacks()) {
            if (stack.isEmpty() || stack.blocks().getFirst().type() == null
                    || !stack.blocks().getFirst().type().isEvent()) {
                EventState removed = state.events.remove(stack);
                if (removed != null) removed.stop();
            } else {
                state.events.computeIfAbsent(stack, EventState::new);
            }
        }
    }

    private void dispatch(MacroState macro, EventState event, BlockInstance hat, PhysicalInput input) {
        String button = hat.arg("button");
        switch (hat.typeId()) {
            case BlockRegistry.WHEN_PRESSED -> {
                if (input.pressed(button)) {
                    String mode = hat.arg("mode").trim().toLowerCase(Locale.ROOT);
                    // "restart" stops the running execution and starts again, "toggle" only stops
                    // it, and any other mode leaves a running execution alone because start
                    // refuses.
                    if (event.execution != null && ("restart".equals(mode) || "toggle".equals(mode))) {
                        event.stop();
                        if ("toggle".equals(mode)) return;
                    }
                    start(macro, event, input);
                }
            }
            case BlockRegistry.WHEN_RELEASED -> {
                if (input.released(button)) start(macro, event, input);
            }
            case BlockRegistry.WHILE_HELD -> {
                // heldActive is set only by a fresh press edge, so a key already held when events
                // resume does nothing. While held, start is tried every tick, so the body starts
                // again soon after it finishes.
                if (input.pressed(button)) event.heldActive = true;
                if (!input.held(button)) {
                    event.heldActive = false;
                    event.stop();
                } else if (event.heldActive) {
                    start(macro, event, input);
                }
            }
            case BlockRegistry.WHEN_ENABLED -> {
                // The flag is set only when start succeeds, so a start refused by the limit is
                // retried on the next tick.
                if (!event.enabledFired && !macro.autoSuppressed && start(macro, event, input)) event.enabledFired = true;
            }
            case BlockRegistry.EVERY -> {
                if (macro.autoSuppressed) return;
                int interval = intervalTicks(hat.arg("seconds"));
                // The first tick only schedules, so the first run comes one interval later.
                // MacroState.stop zeroes nextRunTick, restarting the schedule.
                if (event.nextRunTick == 0L) {
                    event.nextRunTick = input.tickNumber() + interval;
                } else if (input.tickNumber() >= event.nextRunTick) {
                    event.nextRunTick = input.tickNumber() + interval;
                    start(macro, event, input);
                }
            }
            default -> {}
        }
    }

    /**
     * Converts seconds to ticks at 20 per second, rounding up with a minimum of 1: "0.12" gives
     * 2.4 and then 3. Zero, negative or non-finite values give Integer.MAX_VALUE, and unparseable
     * text gives 100 ticks.
     */
    private static int intervalTicks(String seconds) {
        try {
            double ticks = Double.parseDouble(seconds.trim()) * 20.0D;
            return Double.isFinite(ticks) && ticks > 0.0D
                    ? (int) Math.clamp(Math.ceil(ticks), 1.0D, Integer.MAX_VALUE)
                    : Integer.MAX_VALUE;
        } catch (NumberFormatException exception) {
            return 100;
        }
    }

    /**
     * Returns false if this event already runs or the global limit is reached; the count covers
     * every macro's events.
     */
    private boolean start(MacroState macro, EventState event, PhysicalInput input) {
        if (event.execution != null) return false;
        int running = 0;
        for (MacroState state : listeners.values()) {
            for (EventState other : state.events.values()) if (other.execution != null) running++;
        }
        if (running >= MAX_CONCURRENT) return false;
        event.execution = new MacroExecution(macro.macro, event.stack, input, macro.variables);
        return true;
    }

    /**
     * A runtime error stops only this event and is logged. Clearing a finished execution lets the
     * event start again on a later trigger.
     */
    private static void advance(MacroState macro, EventState event) {
        if (event.execution == null) return;
        try {
            event.execution.tick();
        } catch (RuntimeException exception) {
            event.stop();
            QualaVelClient.LOGGER.error("Stopped event in macro '{}' after an execution error",
                    macro.macro.name(), exception);
        }
        if (event.execution != null && event.execution.finished()) event.execution = null;
    }

    /**
     * Unlike reset, states and variables are kept; suppression only blocks the enabled and timer
     * events.
     */
    public void stopAll() {
        for (MacroState state : listeners.values()) {
            state.stop();
            state.autoSuppressed = true;
        }
    }

    /**
     * Clearing listeners drops variables and fired flags; the next tick rebuilds states from
     * storage.
     */
    public void reset() {
        for (MacroState state : listeners.values()) state.stop();
        listeners.clear();
        lastLevel = null;
        lastPlayer = null;
    }

    private static final class MacroState {
        private final MacroDefinition macro;
        private final Map<String, Object> variables = new LinkedHashMap<>();
        /**
         * Identity map, so two stacks that compare equal still get separate event entries.
         */
        private final Map<ScriptStack, EventState> events = new IdentityHashMap<>();
        private boolean enabled;
        private boolean autoSuppressed;

        private MacroState(MacroDefinition macro) {
            this.macro = macro;
        }

        /**
         * Also clears the held flag and timer schedule, so events start from scratch after a stop.
         */
        private void stop() {
            for (EventState event : events.values()) {
                event.stop();
                event.heldActive = false;
                event.nextRunTick = 0L;
            }
        }

        private void disable() {
            stop();
            for (EventState event : events.values()) event.enabledFired = false;
            variables.clear();
            enabled = false;
            autoSuppressed = false;
        }
    }

    private static final class EventState {
        private final ScriptStack stack;
        private MacroExecution execution;
        private boolean heldActive;
        private boolean enabledFired;
        private long nextRunTick;

        private EventState(ScriptStack stack) {
            this.stack = stack;
        }

        private void stop() {
            if (execution != null) {
                execution.stop();
                execution = null;
            }
        }
    }
}
