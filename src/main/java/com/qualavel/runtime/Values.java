/*
 * Models dynamic values as Double, Boolean, String or the NONE sentinel. parse turns text into one
 * of these, and truthy, display, toNumber and toInt convert between them. apply combines two
 * values with a binary operator, choosing string or numeric behavior from the operand types. Any
 * other object counts as true and as 0.
 */
package com.qualavel.runtime;

import java.math.BigDecimal;

/** Small typed value system shared by visual-block reporters and expressions. */
public final class Values {
    /**
     * Compared by identity; this is the only object that means "no value".
     */
    public static final Object NONE = new Object() {
        @Override
        public String toString() {
            return "None";
        }
    };
    public static final String TRUE_LITERAL = "True";
    public static final String FALSE_LITERAL = "False";
    public static final String NONE_LITERAL = "None";

    private Values() {}

    /**
     * Null gives NONE and blank text gives "". Literals are case-sensitive, then Double.valueOf is
     * tried, so " 42 " becomes 42.0 and "true" stays a string.
     */
    public static Object parse(String text) {
        if (text == null) return NONE;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return "";
        return switch (trimmed) {
            case TRUE_LITERAL -> Boolean.TRUE;
            case FALSE_LITERAL -> Boolean.FALSE;
            case NONE_LITERAL -> NONE;
            default -> {
                try {
                    yield Double.valueOf(trimmed);
                } catch (NumberFormatException ignored) {
                    yield trimmed;
                }
            }
        };
    }

    /**
     * NaN is truthy because it is not equal to 0.
     */
    public static boolean truthy(Object value) {
        if (value == null || value == NONE) return false;
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Double number) return number != 0.0D;
        if (value instanceof String text) return !text.isEmpty();
        return true;
    }

    /**
     * Whole numbers print without a decimal point or exponent: 3.0 gives "3" and 1e20 gives the
     * full digits. NaN fails the floor check and prints as "NaN".
     */
    public static String display(Object value) {
        if (value == null || value == NONE) return NONE_LITERAL;
        if (value instanceof Boolean bool) return bool ? TRUE_LITERAL : FALSE_LITERAL;
        if (value instanceof Double number) {
            if (number == Math.floor(number) && !number.isInfinite()) {
                return new BigDecimal(number).toPlainString();
            }
            return number.toString();
        }
        return value.toString();
    }

    /**
     * NONE, null, other objects and unparseable strings all become 0.
     */
    public static double toNumber(Object value) {
        if (value instanceof Double number) return number;
        if (value instanceof Boolean bool) return bool ? 1.0D : 0.0D;
        if (value instanceof String text) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException ignored) {
                return 0.0D;
            }
        }
        return 0.0D;
    }

    public static int toInt(Object value) {
        return (int) Math.round(toNumber(value));
    }

    /**
     * An unknown operator yields NONE; "and" and "or" return a Boolean, not one of the operands.
     */
    public static Object apply(String operator, Object a, Object b) {
        return switch (operator) {
            case "+" -> add(a, b);
            case "-" -> toNumber(a) - toNumber(b);
            case "*" -> multiply(a, b);
            case "/" -> divide(a, b, false);
            case "%" -> divide(a, b, true);
            case "**" -> Math.pow(toNumber(a), toNumber(b));
            case "==" -> areEqual(a, b);
            case "!=" -> !areEqual(a, b);
            case "<" -> compare(a, b) < 0;
            case "<=" -> compare(a, b) <= 0;
            case ">" -> compare(a, b) > 0;
            case ">=" -> compare(a, b) >= 0;
            case "and" -> truthy(a) && truthy(b);
            case "or" -> truthy(a) || truthy(b);
            default -> NONE;
        };
    }

    private static Object add(Object a, Object b) {
        // A String on either side means concatenation of display forms: 2.0 + "x" gives "2x".
        if (!(a instanceof String) && !(b instanceof String)) return toNumber(a) + toNumber(b);
        return display(a) + display(b);
    }

    private static Object multiply(Object a, Object b) {
        // A string times a number repeats it; a negative count gives an empty string.
        if (a instanceof String text) return text.repeat(Math.max(0, toInt(b)));
        if (b instanceof String text) return text.repeat(Math.max(0, toInt(a)));
        return toNumber(a) * toNumber(b);
    }

    private static Object divide(Object a, Object b, boolean remainder) {
        double divisor = toNumber(b);
        // Division or remainder by zero yields NONE instead of infinity or NaN. Remainder follows
        // Java's sign of the dividend: -7 % 3 gives -1.
        if (divisor == 0.0D) return NONE;
        return remainder ? toNumber(a) % divisor : toNumber(a) / divisor;
    }

    private static boolean areEqual(Object a, Object b) {
        // NONE equals only NONE. With a string on either side, display forms are compared, so "2"
        // == 2.0 holds; otherwise numbers are compared, so True == 1.
        if (a == NONE || b == NONE) return a == b;
        if (a instanceof String || b instanceof String) return display(a).equals(display(b));
        return toNumber(a) == toNumber(b);
    }

    private static int compare(Object a, Object b) {
        // Two strings compare case-sensitively by character; any other pair compares numerically,
        // with non-numeric strings counting as 0.
        if (a instanceof String left && b instanceof String right) return left.compareTo(right);
        return Double.compare(toNumber(a), toNumber(b));
    }
}
