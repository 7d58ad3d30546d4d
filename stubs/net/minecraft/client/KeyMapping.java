/*
 * Stand-in for the game client's KeyMapping (Minecraft), not the real class: a named action bound
 * to one key, which the host sets down and clicks.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class KeyMapping {
    /** Every mapping the game knows, in creation order. */
    private static final List<KeyMapping> ALL = new ArrayList<>();
    /** The host's part: told of each mapping whose down state changed. */
    public static Consumer<KeyMapping> changeListener = mapping -> {
    };

    private final String name;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this.name = name;
        this.key = type.getOrCreate(code);
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    /** The controls screen's part: binds this mapping to another key. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDown() {
        return down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key) && mapping.down != down) {
                mapping.down = down;
                changeListener.accept(mapping);
            }
        }
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) mapping.clickCount++;
        }
    }

    public static KeyMapping byName(String name) {
        for (KeyMapping mapping : ALL) {
            if (mapping.name.equals(name)) return mapping;
        }
        return null;
    }

    public enum Category {
        MISC
    }
}
