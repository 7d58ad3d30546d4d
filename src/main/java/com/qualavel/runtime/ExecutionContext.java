package com.qualavel.runtime;

import com.qualavel.QualaVelClient;
import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockType;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Access surface used by trusted block behaviors during execution. */
public final class ExecutionContext {
    private static final Pattern INTERPOLATION = Pattern.compile("\\$\\{([^}]*)}");

    private final MacroExecution execution;
    private final InputSimulator input;
    /** Per-run variables. */
    private final Map<String, Object> variables;
    /**
     * Holds the type-and-parameter keys already warned about in this context, so a count inside a
     * loop logs only once.
     */
    private final Set<String> warnedCounts = new HashSet<>();

    ExecutionContext(final MacroExecution execution, final InputSimulator input) {
        this(execution, input, new LinkedHashMap<>());
    }

    ExecutionContext(
            final MacroExecution execution,
            final InputSimulator input,
            final Map<String, Object> variables
    ) {
        this.execution = execution;
        this.input = input;
        this.variables = variables;
    }

    public LocalPlayer player() {
        return Minecraft.getInstance().player;
    }

    /**
     * Returns the currently open screen, or null when none is open.
     */
    public Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** Resolves a reporter input, an inline value, or {@link Values#NONE} for an empty slot. */
    public Object resolve(final BlockInstance owner, final String paramId) {
        final BlockInstance plugged = owner.input(paramId);
        if (plugged != null) {
            return evaluate(plugged);
        }
        return resolveText(owner.arg(paramId));
    }

    /** Resolves inline text exactly as it would if it were typed into an empty parameter slot. */
    public Object resolveText(final String text) {
        // Trimmed text is looked up as a variable name first. So " x " reads variable x, and a
        // variable named like a literal shadows the parsed value.
        final String trimmed = text == null ? "" : text.trim();
        if (variables.containsKey(trimmed)) {
            return variables.get(trimmed);
        }
        return Values.parse(trimmed);
    }

    public Object evaluate(final BlockInstance reporter) {
        final BlockType type = reporter.type();
        return type == null || type.evaluator() == null
                ? Values.NONE
                : type.evaluator().evaluate(reporter, this);
    }

    /**
     * The fallback applies only to an empty slot. Every other value goes through Values.toInt.
     */
    public int resolveInt(final BlockInstance owner, final String paramId, final int fallback) {
        final Object value = resolve(owner, paramId);
        return value == Values.NONE ? fallback : Values.toInt(value);
    }

    /**
     * Resolves a repetition count by rounding a numeric value. Anything that is not a number,
     * including boolean reporters, warns once per parameter and yields 0.
     */
    public int resolveCount(final BlockInstance owner, final String paramId) {
        final Object value = resolve(owner, paramId);
        // Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2. NaN is not a count and
        // falls through to the warning.
        if (value instanceof Double number && !number.isNaN()) {
            return (int) Math.round(number);
        }
        // The key is type id plus parameter id, so all blocks of one type share a single warning.
        if (warnedCounts.add(owner.typeId() + "." + paramId)) {
            QualaVelClient.LOGGER.warn(
                    "'{}' needs a number of times to repeat but was given {} — use a while block for a condition",
                    owner.typeId(),
                    Values.display(value)
            );
        }
        return 0;
    }

    public double resolveNumber(final BlockInstance owner, final String paramId, final double fallback) {
        final Object value = resolve(owner, paramId);
        return value == Values.NONE ? fallback : Values.toNumber(value);
    }

    /** Formats a resolved value as text after interpolating per-run variables. */
    public String text(final Object value) {
        // Interpolation runs on the displayed value. A variable holding the text "${b}" therefore
        // expands b as well.
        return interpolate(Values.display(value));
    }

    /**
     * Resolves a text parameter. Literal input is interpolated directly; reporter and variable
     * input is resolved first and then formatted as text.
     */
    public String textArgument(final BlockInstance owner, final String paramId) {
        final String literal = owner.arg(paramId);
        // A literal that names a variable yields that variable's value. Otherwise the ${...}
        // tokens in the literal are expanded.
        return owner.input(paramId) == null && !variables.containsKey(literal.trim())
                ? interpolate(literal)
                : text(resolve(owner, paramId));
    }

    /**
     * An existing value is kept. Only a new name starts as NONE.
     */
    public void declare(final String name) {
        variables.putIfAbsent(key(name), Values.NONE);
    }

    public void assign(final String name, final Object value) {
        variables.put(key(name), value);
    }

    public Object variable(final String name) {
        return variables.getOrDefault(key(name), Values.NONE);
    }

    /**
     * Names are trimmed, so " x " and "x" refer to one variable.
     */
    private static String key(final String name) {
        return name == null ? "" : name.trim();
    }

    /** Replaces every ${name} token in text with the named variable's current value. */
    public String interpolate(final String text) {
        // Fast path: text with no '$' is returned unchanged, and null becomes an empty string.
        if (text == null || text.indexOf('$') < 0) {
            return text == null ? "" : text;
        }
        final Matcher matcher = INTERPOLATION.matcher(text);
        final StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps '$' and '\' in a value as plain text; without it,
            // appendReplacement would read them as group references. An undefined name expands to
            // the display of NONE, and an unclosed "${" stays as text.
            matcher.appendReplacement(out, Matcher.quoteReplacement(Values.display(variable(matcher.group(1)))));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Does nothing when there is no local player.
     */
    public void printChat(final String text) {
        final LocalPlayer player = player();
        if (player != null) {
            player.sendSystemMessage(Component.literal(text));
        }
    }

    public void actionBar(final String text) {
        final LocalPlayer player = player();
        if (player != null) {
            player.sendOverlayMessage(Component.literal(text));
        }
    }

    public boolean inputHeld(final String button) {
        return execution.physicalInput().held(button);
    }

    public boolean inputPressed(final String button) {
        return execution.physicalInput().pressed(button);
    }

    public boolean inputReleased(final String button) {
        return execution.physicalInput().released(button);
    }

    /**
     * Presses a key on the active screen. With no screen it simulates a normal held in-game press.
     */
    public void keyDown(final String keyName) {
        final Screen screen = screen();
        if (screen != null) {
            input.keyDownOnScreen(screen, keyName);
        } else {
            input.keyDown(keyName);
        }
    }

    /**
     * Releases a key on the active screen. With no screen it simulates a normal in-game release.
     */
    public void keyUp(final String keyName) {
        final Screen screen = screen();
        if (screen != null) {
            input.keyUpOnScreen(screen, keyName);
        } else {
            input.keyUp(keyName);
        }
    }

    /**
     * Sends normal text input to the active screen. A world with no screen opens an empty chat
     * screen first; the macro never sends the text automatically.
     */
    public void typeText(final String text) {
        if (!input.typeText(screen(), text, () -> {
            final Minecraft minecraft = Minecraft.getInstance();
            // No chat opens without a player and a level, or while an overlay is showing. The null
            // screen then makes typing fail, and the action-bar note appears.
            if (minecraft.player == null || minecraft.level == null || minecraft.gui.overlay() != null) {
                return null;
            }
            minecraft.gui.openChatScreen(ChatComponent.ChatMethod.MESSAGE);
            return minecraft.gui.screen();
        })) {
            actionBar("Type text: the current screen did not accept the text.");
        }
    }

    /**
     * Schedules a smooth rotation of the local camera over the given number of ticks.
     */
    public int turn(final double yawDegrees, final double pitchDegrees, final int ticks) {
        return execution.scheduleTurn(yawDegrees, pitchDegrees, ticks);
    }
}
