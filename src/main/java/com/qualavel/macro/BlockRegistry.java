/*
 * Builds a fixed catalogue of block types once, in the static initializer, registering each under
 * its id in an insertion-ordered map and then freezing the values into an unmodifiable list that
 * all() returns. Behaviour is attached as lambdas over a BlockInstance and an ExecutionContext:
 * actions return the extra ticks to wait, and reporters and predicates return a value. Operator
 * blocks are generated from symbol tables. operatorBlockId searches the same tables, which lets
 * BlockInstance's migration turn an old stored operator symbol into one of these block ids.
 */
package com.qualavel.macro;

import com.qualavel.runtime.Values;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

/** The catalogue of built-in block types. */
public final class BlockRegistry {

    // Control flow.
    public static final String LOOP = "control.loop";
    public static final String WHILE = "control.while";
    public static final String IF_ELSE = "control.if_else";
    public static final String WAIT_UNTIL = "control.wait_until";
    public static final String WAIT_NEXT_PRESS = "control.wait_next_press";

    // Events: the button triggers, the enable trigger and the repeating timer.
    public static final String WHEN_PRESSED = "events.when_pressed";
    public static final String WHEN_RELEASED = "events.when_released";
    public static final String WHILE_HELD = "events.while_held";
    public static final String WHEN_ENABLED = "events.when_enabled";
    public static final String EVERY = "events.every";

    // Variables: assignment and the variable reporter.
    public static final String ASSIGN = "vars.assign";
    public static final String VARIABLE = "vars.variable";

    // Input actions.
    public static final String BUTTON_DOWN = "input.button_down";
    public static final String BUTTON_UP = "input.button_up";
    /**
     * The id string differs from the constant's name; blocks store and look up this id, so the
     * string is what must stay stable.
     */
    public static final String TYPE_TEXT = "input.echo";

    /**
     * A LinkedHashMap, so iteration follows registration order; registering an id a second time
     * replaces the type but keeps its original position.
     */
    private static final Map<String, BlockType> TYPES = new LinkedHashMap<>();
    /**
     * Filled once, after every register call has run. List.copyOf makes it unmodifiable, so
     * callers of all() cannot change the catalogue.
     */
    private static final List<BlockType> ALL;

    /** Operator id suffixes and their symbols, one block per entry. */
    private static final String[][] MATH_OPERATORS = {
            {"add", "+"}, {"subtract", "-"}, {"multiply", "*"}, {"divide", "/"}, {"modulo", "%"}, {"power", "**"}
    };

    /**
     * Each row becomes a boolean block "vars.op.<suffix>"; the symbol is both shown in the label
     * and passed to Values.apply.
     */
    private static final String[][] COMPARISON_OPERATORS = {
            {"greater", ">"}, {"less", "<"}, {"equals", "=="}, {"greater_equal", ">="}, {"less_equal", "<="}, {"not_equals", "!="}
    };

    /**
     * Here each symbol is the same word as its id suffix.
     */
    private static final String[][] LOGIC_OPERATORS = {
            {"and", "and"}, {"or", "or"}
    };

    static {
        // The call order here, not the order of the methods below, fixes the order of ALL: events
        // come first, then input actions, input predicates, control, and so on.
        registerEvents();
        registerInput();
        registerInputPredicates();
        registerControl();
        registerMessages();
        registerVariables();
        registerPlayerState();
        registerOperators();
        registerComparators();
        ALL = List.copyOf(TYPES.values());
    }

    private BlockRegistry() {}

    /**
     * Returns null for an unknown id, such as a saved block whose type is not registered.
     * BlockInstance.type() passes that null on, and normalize then skips back-filling.
     */
    public static BlockType get(String id) {
        return TYPES.get(id);
    }

    public static List<BlockType> all() {
        return ALL;
    }

    private static void register(BlockType type) {
        TYPES.put(type.id(), type);
    }

    /** The id of the operator block for a symbol, or null if no operator uses it. */
    public static String operatorBlockId(String symbol) {
        // Searches the math table, then comparisons, then logic, and returns on the first exact
        // match. For example, "**" gives "vars.op.power", "==" gives "vars.op.equals", and "="
        // matches nothing and gives null. The comparison is case-sensitive and does no trimming,
        // so callers trim first.
        for (String[][] group : new String[][][]{MATH_OPERATORS, COMPARISON_OPERATORS, LOGIC_OPERATORS}) {
            for (String[] operator : group) {
                if (operator[1].equals(symbol)) {
                    // Built the same way as in operatorBuilder; the two prefixes must stay
                    // identical or migrated blocks would name unregistered types.
                    return "vars.op." + operator[0];
                }
            }
        }
        return null;
    }

    // --- Input --------------------------------------------------------------------------------

    private static void registerInput() {
        // Pressing and releasing are separate blocks, so a held action is a down block followed by an
        // up block.
        register(BlockType.builder(BUTTON_DOWN, BlockCategory.INPUT, "buttonDown %s")
                .params(ParamSpec.keySlot("button"))
                .action((block, ctx) -> {
                    // The slot is resolved first, so it holds either the literal or the plugged
                    // reporter's value, and is then turned into display text for keyDown.
                    // Returning 0 adds no wait.
                    ctx.keyDown(Values.display(ctx.resolve(block, "button")));
                    return 0;
                })
                .build());

        register(BlockType.builder(BUTTON_UP, BlockCategory.INPUT, "buttonUp %s")
                .params(ParamSpec.keySlot("button"))
                .action((block, ctx) -> {
                    // The release counterpart; a held action needs this after BUTTON_DOWN.
                    ctx.keyUp(Values.display(ctx.resolve(block, "button")));
                    return 0;
                })
                .build());

        // Turns the camera by the given degrees over the given number of ticks.
        register(BlockType.builder("input.look_x", BlockCategory.INPUT, "lookX %s degrees over %s ticks")
                .params(ParamSpec.numberSlot("degrees"), ParamSpec.intSlot("duration"))
                .action((block, ctx) -> ctx.turn(ctx.resolveNumber(block, "degrees", 0), 0, ctx.resolveInt(block, "duration", 1)))
                .build());

        // The same as lookX but on the other axis, since degrees go to turn's second argument.
        // Whatever turn returns becomes the ticks to wait, and 1 is the fallback handed to
        // resolveInt for the duration.
        register(BlockType.builder("input.look_y", BlockCategory.INPUT, "lookY %s degrees over %s ticks")
                .params(ParamSpec.numberSlot("degrees"), ParamSpec.intSlot("duration"))
                .action((block, ctx) -> ctx.turn(0, ctx.resolveNumber(block, "degrees", 0), ctx.resolveInt(block, "duration", 1)))
                .build());

        register(BlockType.builder(TYPE_TEXT, BlockCategory.INPUT, "type text %s")
                .params(ParamSpec.slot("text"))
                .action((block, ctx) -> {
                    ctx.typeText(ctx.textArgument(block, "text"));
                    return 0;
                })
                .build());
    }

    // --- Events -------------------------------------------------------------------------------

    private static void registerEvents() {
        // Event blocks take ParamSpec.key rather than keySlot. event() sets only the shape, so
        // action and evaluator stay null. The mode defaults to "run once", out of three choices.
        register(BlockType.builder(WHEN_PRESSED, BlockCategory.EVENTS, "When %s is pressed %s")
                .params(ParamSpec.key("button"), ParamSpec.choice("mode", "run once", List.of("run once", "restart", "toggle")))
                .event()
                .build());

        register(BlockType.builder(WHEN_RELEASED, BlockCategory.EVENTS, "When %s is released")
                .params(ParamSpec.key("button"))
                .event()
                .build());

        register(BlockType.builder(WHILE_HELD, BlockCategory.EVENTS, "While %s is held")
                .params(ParamSpec.key("button"))
                .event()
                .build());

        // A label with no "%s" matches an empty params list, which build() checks.
        register(BlockType.builder(WHEN_ENABLED, BlockCategory.EVENTS, "When this macro is enabled")
                .event()
                .build());

        // "5" is the default filled in by BlockInstance.create and normalize.
        register(BlockType.builder(EVERY, BlockCategory.EVENTS, "Every %s seconds")
                .params(ParamSpec.number("seconds", "5"))
                .event()
                .build());
    }

    // --- Control flow -------------------------------------------------------------------------

    private static void registerControl() {
        // The action's return value is the wait itself; a negative count is clamped, so -3 waits 0
        // ticks.
        register(BlockType.builder("control.sleep", BlockCategory.CONTROL, "sleep %s ticks")
                .params(ParamSpec.intSlot("ticks"))
                .action((block, ctx) -> Math.max(0, ctx.resolveInt(block, "ticks", 0)))
                .build());

        // A single mouth with no label.
        register(BlockType.builder(LOOP, BlockCategory.CONTROL, "loop %s")
                .params(ParamSpec.intSlot("times"))
                .branches("")
                .build());

        // branches("") gives one unlabelled mouth, and create adds one empty child list for it. No
        // action is set, so action() returns null.
        register(BlockType.builder(WHILE, BlockCategory.CONTROL, "while %s")
                .params(ParamSpec.booleanSlot("condition"))
                .branches("")
                .build());

        // Two mouths: index 0 is unlabelled and runs when the condition holds, and index 1 is
        // labelled "else".
        register(BlockType.builder(IF_ELSE, BlockCategory.CONTROL, "if %s")
                .params(ParamSpec.booleanSlot("condition"))
                .branches("", "else")
                .build());

        // No branches and no action; only the boolean condition slot.
        register(BlockType.builder(WAIT_UNTIL, BlockCategory.CONTROL, "wait until %s")
                .params(ParamSpec.booleanSlot("condition"))
                .build());

        register(BlockType.builder(WAIT_NEXT_PRESS, BlockCategory.CONTROL, "wait for next press of %s")
                .params(ParamSpec.keySlot("button"))
                .build());
    }

    // --- Messages -----------------------------------------------------------------------------

    private static void registerMessages() {
        register(BlockType.builder("messages.print", BlockCategory.MESSAGES, "print %s")
                .params(ParamSpec.slot("text"))
                .action((block, ctx) -> {
                    // The resolved value is passed through ctx.text before it reaches chat.
                    ctx.printChat(ctx.text(ctx.resolve(block, "text")));
                    return 0;
                })
                .build());

        register(BlockType.builder("messages.actionbar", BlockCategory.MESSAGES, "actionbar %s")
                .params(ParamSpec.slot("text"))
                .action((block, ctx) -> {
                    // The same pipeline as print, but it shows the text on the action bar.
                    ctx.actionBar(ctx.text(ctx.resolve(block, "text")));
                    return 0;
                })
                .build());
    }

    // --- Variables ----------------------------------------------------------------------------

    private static void registerVariables() {
        // The assignment's target is the variable plugged into its left slot, or the slot's literal
        // text when none is plugged (see assignmentTarget).
        register(BlockType.builder(ASSIGN, BlockCategory.VARIABLES, "%s = %s")
                .params(ParamSpec.slot("a"), ParamSpec.slot("b"))
                .action((block, ctx) -> {
                    // The target name comes from assignmentTarget and the value from slot "b". For
                    // example, with a var block named "x" plugged into "a", this assigns to "x".
                    ctx.assign(assignmentTarget(block), ctx.resolve(block, "b"));
                    return 0;
                })
                .build());

        // Reading a variable declares it first.
        register(BlockType.builder(VARIABLE, BlockCategory.VARIABLES, "var %s")
                .params(ParamSpec.string("name"))
                .reporter((block, ctx) -> {
                    String name = block.arg("name");
                    // Declaring before reading means a variable that has never been assigned can
                    // still be read instead of being looked up blind.
                    ctx.declare(name);
                    return ctx.variable(name);
                })
                .build());

        // Registered with reporter, so their shape is REPORTER and isBoolean() is false, even
        // though they yield Boolean values.
        register(BlockType.builder("vars.true", BlockCategory.VARIABLES, "True")
                .reporter((block, ctx) -> Boolean.TRUE)
                .build());

        register(BlockType.builder("vars.false", BlockCategory.VARIABLES, "False")
                .reporter((block, ctx) -> Boolean.FALSE)
                .build());

        // Values.NONE is the same sentinel that player readings return when there is no player.
        register(BlockType.builder("vars.none", BlockCategory.VARIABLES, "None")
                .reporter((block, ctx) -> Values.NONE)
                .build());
    }

    // --- Reporters: player state --------------------------------------------------------------

    private static void registerPlayerState() {
        // Health is a float and is rounded to two decimals, giving a Double.
        register(BlockType.builder("player.health", BlockCategory.VARIABLES, "health")
                .reporter(ofPlayer(player -> rounded(player.getHealth())))
                .build());

        // The int food level is widened to double, so numeric player readings all report as
        // Double.
        register(BlockType.builder("player.food_level", BlockCategory.VARIABLES, "foodLevel")
                .reporter(ofPlayer(player -> (double) player.getFoodData().getFoodLevel()))
                .build());

        register(BlockType.builder("player.saturation_level", BlockCategory.VARIABLES, "saturationLevel")
                .reporter(ofPlayer(player -> rounded(player.getFoodData().getSaturationLevel())))
                .build());

        // An empty hand reports "" rather than the empty stack's hover name.
        register(BlockType.builder("player.selected_item_name", BlockCategory.VARIABLES, "selectedItemName")
                .reporter(ofHeldItem(stack -> stack.isEmpty() ? "" : stack.getHoverName().getString()))
                .build());

        register(BlockType.builder("player.selected_item_qty", BlockCategory.VARIABLES, "selectedItemQty")
                .reporter(ofHeldItem(stack -> (double) stack.getCount()))
                .build());

        // Durability remaining, not damage taken; None for items without durability.
        register(BlockType.builder("player.selected_item_durability", BlockCategory.VARIABLES, "selectedItemDurability")
                .reporter(ofHeldItem(stack -> stack.isDamageableItem()
                        ? (double) (stack.getMaxDamage() - stack.getDamageValue())
                        : Values.NONE))
                .build());

        // One-indexed, like the hotbar slots a player sees; the game indexes from 0.
        register(BlockType.builder("player.selected_item_slot", BlockCategory.VARIABLES, "selectedItemSlot")
                .reporter(ofPlayer(player -> (double) (player.getInventory().getSelectedSlot() + 1)))
                .build());
    }

    /** Reads live player state, reporting None rather than throwing when there is no player. */
    private static BlockType.Evaluator ofPlayer(Function<LocalPlayer, Object> reading) {
        // The player is fetched again on every evaluation, never captured when the block type is
        // built.
        return (block, ctx) -> {
            LocalPlayer player = ctx.player();
            // The reading function only runs with a non-null player, so readings need no null
            // checks of their own.
            return player == null ? Values.NONE : reading.apply(player);
        };
    }

    private static BlockType.Evaluator ofHeldItem(Function<ItemStack, Object> reading) {
        // Composed over ofPlayer, so a missing player yields None before the inventory is touched.
        return ofPlayer(player -> reading.apply(player.getInventory().getSelectedItem()));
    }

    /** Two decimals only: "19.999999523925781" in a label is noise. */
    private static Double rounded(float value) {
        // Math.round of the scaled double gives a long, and dividing by 100.0 brings it back to a
        // double. For example, 19.999999523925781 becomes 1999.99… then 2000 then 20.0, and 0.125
        // becomes 12.5 then 13 then 0.13.
        return Math.round(value * 100.0) / 100.0;
    }

    // --- Predicates ---------------------------------------------------------------------------

    private static void registerInputPredicates() {
        // True for as long as the button is held.
        register(BlockType.builder("input.is_held", BlockCategory.INPUT, "%s is held")
                .params(ParamSpec.keySlot("button"))
                .predicate((block, ctx) -> ctx.inputHeld(Values.display(ctx.resolve(block, "button"))))
                .build());

        // True only on the tick the button changed state.
        register(BlockType.builder("input.was_pressed", BlockCategory.INPUT, "%s was pressed this tick")
                .params(ParamSpec.keySlot("button"))
                .predicate((block, ctx) -> ctx.inputPressed(Values.display(ctx.resolve(block, "button"))))
                .build());

        register(BlockType.builder("input.was_released", BlockCategory.INPUT, "%s was released this tick")
                .params(ParamSpec.keySlot("button"))
                .predicate((block, ctx) -> ctx.inputReleased(Values.display(ctx.resolve(block, "button"))))
                .build());
    }

    // --- Operators, math and logic ------------------------------------------------------------

    /** One reporter per maths operator; the label shows the symbol. */
    private static void registerOperators() {
        // The enhanced-for variable is fresh on each pass, so each lambda keeps its own row's
        // symbol rather than the last one.
        for (String[] operator : MATH_OPERATORS) {
            // For example, {"add", "+"} registers "vars.op.add" with the label "%s + %s" and two
            // plain slots.
            register(operatorBuilder(operator[0], operator[1], BlockCategory.OPERATORS)
                    .params(ParamSpec.slot("a"), ParamSpec.slot("b"))
                    .reporter((block, ctx) -> Values.apply(operator[1], ctx.resolve(block, "a"), ctx.resolve(block, "b")))
                    .build());
        }
    }

    /** Comparisons and logic operators evaluate through {@link Values#apply} with their symbol. */
    private static void registerComparators() {
        // Comparisons use plain slots, so any value can be compared, but they register as
        // predicates, giving a BOOLEAN shape.
        for (String[] operator : COMPARISON_OPERATORS) {
            register(operatorBuilder(operator[0], operator[1], BlockCategory.COMPARATORS)
                    .params(ParamSpec.slot("a"), ParamSpec.slot("b"))
                    .predicate((block, ctx) -> Values.apply(operator[1], ctx.resolve(block, "a"), ctx.resolve(block, "b")))
                    .build());
        }

        // Logic operators take boolean slots.
        for (String[] operator : LOGIC_OPERATORS) {
            // Logic operators share the COMPARATORS category, but both of their slots are boolean
            // slots.
            register(operatorBuilder(operator[0], operator[1], BlockCategory.COMPARATORS)
                    .params(ParamSpec.booleanSlot("a"), ParamSpec.booleanSlot("b"))
                    .predicate((block, ctx) -> Values.apply(operator[1], ctx.resolve(block, "a"), ctx.resolve(block, "b")))
                    .build());
        }
    }

    private static BlockType.Builder operatorBuilder(String idSuffix, String symbol, BlockCategory category) {
        // For example, ("power", "**") gives the id "vars.op.power" and the label "%s ** %s". Its
        // two placeholders must match the two params the callers add, or build() throws.
        return BlockType.builder("vars.op." + idSuffix, category, "%s " + symbol + " %s");
    }

    /** The name of the variable plugged into the left slot, else the slot's literal text. */
    private static String assignmentTarget(BlockInstance operation) {
        BlockInstance plugged = operation.input("a");
        // Only a plugged VARIABLE block supplies its name; any other plugged reporter is ignored
        // here and the literal text is used.
        if (plugged != null && VARIABLE.equals(plugged.typeId())) {
            return plugged.arg("name");
        }
        // arg never returns null, so an absent literal yields "" as the target.
        return operation.arg("a");
    }
}
