package com.qualavel;

import com.google.gson.JsonPrimitive;
import com.qualavel.config.MacroStorage;
import com.qualavel.macro.MacroDefinition;

import java.util.StringJoiner;
import java.util.TreeMap;

/** Macros written as save-file JSON and read by the mod's own {@link MacroStorage#fromJson}. */
public final class Scripts {
    private Scripts() {
    }

    /** A macro with one stack per argument; each holds that stack's blocks, joined by commas. */
    public static MacroDefinition macro(String... stacks) {
        StringJoiner json = new StringJoiner(",", "{\"stacks\":[", "]}");
        for (String stack : stacks) json.add("{\"blocks\":[" + stack + "]}");
        return MacroStorage.fromJson(json.toString());
    }

    /**
     * One block: {@code type} then name/value pairs. A value that is itself a block is plugged
     * into that slot; a name that is a number is that branch, and its value the blocks in it.
     */
    public static String block(String type, String... pairs) {
        StringJoiner args = new StringJoiner(",", "{", "}");
        StringJoiner inputs = new StringJoiner(",", "{", "}");
        TreeMap<String, String> branches = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            String name = pairs[i];
            String value = pairs[i + 1];
            if (Character.isDigit(name.charAt(0))) branches.put(name, "[" + value + "]");
            else if (value.startsWith("{")) inputs.add(new JsonPrimitive(name) + ":" + value);
            else args.add(new JsonPrimitive(name) + ":" + new JsonPrimitive(value));
        }
        return "{\"type\":\"" + type + "\",\"args\":" + args + ",\"inputs\":" + inputs
                + ",\"branches\":[" + String.join(",", branches.values()) + "]}";
    }

    /** A print block showing the text, which may name variables as {@code ${name}}. */
    public static String print(String text) {
        return block("messages.print", "text", text);
    }
}
