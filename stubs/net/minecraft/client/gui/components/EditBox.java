/*
 * Stand-in for the game client's EditBox (Minecraft), not the real class: a one-line text box
 * whose typed characters and backspace edit its value at the end and call its responder.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private boolean bordered = true;
    private Consumer<String> responder = text -> {
    };

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        responder.accept(value);
    }

    /**
     * Only the limit is stored, unlike the game's box, which also cuts a current value longer than
     * the new limit.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        // Colour is not drawn here.
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!active || event.codepoint() < 32 || event.codepoint() == 127) return false;
        if (value.length() < maxLength) setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Backspace is the only key handled; the game's box also moves a cursor, deletes forward
        // and selects text.
        if (!active || event.key() != 42) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        int inset = bordered ? 4 : 0;
        String shown = value.isEmpty() && !isFocused() && hint != null ? hint.getString() : value;
        graphics.text(font, font.plainSubstrByWidth(shown, getWidth() - 2 * inset), getX() + inset,
                getY() + (getHeight() - font.lineHeight) / 2, 0xFFE0E0E0);
    }
}
