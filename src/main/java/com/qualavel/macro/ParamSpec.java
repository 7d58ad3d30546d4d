/*
 * Describes one block parameter: its id, the editor kind, default text, minimum width, the kind of
 * literal a slot accepts, and the fixed options for CHOICE. The static factories fix valid
 * combinations; for example the SLOT factories differ only in literalKind and width. The compact
 * constructor turns choices into an unmodifiable copy, so a spec never shares a list with its
 * caller.
 */
package com.qualavel.macro;

import java.util.List;
import java.util.Objects;

/** Declares a contextual editor for one typed parameter. */
public record ParamSpec(String id, Kind kind, String defaultValue, int minWidth, Kind literalKind, List<String> choices) {
    /**
     * Minimum widths shared by every factory; boolean slots get the wider value.
     */
    private static final int EMPTY_WIDTH = 12;
    private static final int EMPTY_BOOLEAN_WIDTH = 22;

    public enum Kind {
        INT,
        NUMBER,
        STRING,
        SLOT,
        KEY,
        BOOLEAN,
        CHOICE
    }

    public ParamSpec(
            final String id,
            final Kind kind,
            final String defaultValue,
            final int minWidth,
            final Kind literalKind
    ) {
        // Defaults choices to an empty list so non-choice specs pass the non-null check in the
        // compact constructor.
        this(id, kind, defaultValue, minWidth, literalKind, List.of());
    }

    public ParamSpec {
        // A null list throws NullPointerException, and List.copyOf also rejects null elements. The
        // copy is immutable, so later edits to the caller's list do not reach the spec.
        choices = List.copyOf(Objects.requireNonNull(choices));
    }

    public static ParamSpec string(final String id) {
        return new ParamSpec(id, Kind.STRING, "", EMPTY_WIDTH, Kind.STRING);
    }

    /** A compact recorder for a physical keyboard or mouse combination. */
    public static ParamSpec key(final String id) {
        return new ParamSpec(id, Kind.KEY, "", EMPTY_WIDTH, Kind.KEY);
    }

    public static ParamSpec number(final String id, final String defaultValue) {
        return new ParamSpec(id, Kind.NUMBER, defaultValue, EMPTY_WIDTH, Kind.NUMBER);
    }

    public static ParamSpec slot(final String id) {
        return new ParamSpec(id, Kind.SLOT, "", EMPTY_WIDTH, Kind.STRING);
    }

    public static ParamSpec intSlot(final String id) {
        return new ParamSpec(id, Kind.SLOT, "", EMPTY_WIDTH, Kind.INT);
    }

    public static ParamSpec numberSlot(final String id) {
        return new ParamSpec(id, Kind.SLOT, "", EMPTY_WIDTH, Kind.NUMBER);
    }

    public static ParamSpec keySlot(final String id) {
        return new ParamSpec(id, Kind.SLOT, "", EMPTY_WIDTH, Kind.KEY);
    }

    public static ParamSpec booleanSlot(final String id) {
        return new ParamSpec(id, Kind.SLOT, "", EMPTY_BOOLEAN_WIDTH, Kind.BOOLEAN);
    }

    public static ParamSpec choice(final String id, final String defaultValue, final List<String> choices) {
        return new ParamSpec(id, Kind.CHOICE, defaultValue, EMPTY_WIDTH, Kind.CHOICE, choices);
    }

    /**
     * Both checks read literalKind, not kind. So booleanSlot passes this check, and both key and
     * keySlot pass capturesKey.
     */
    public boolean acceptsOnlyBoolean() {
        return literalKind == Kind.BOOLEAN;
    }

    public boolean capturesKey() {
        return literalKind == Kind.KEY;
    }
}
