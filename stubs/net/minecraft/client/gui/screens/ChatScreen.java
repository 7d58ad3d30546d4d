/*
 * Stand-in for the game client's chat screen (Minecraft), not the real class: its input box has
 * the focus and takes typed text. Nothing is sent from here.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen() {
        super(Component.literal("Chat"));
    }

    @Override
    protected void init() {
        EditBox input = new EditBox(font, 4, height - 12, width - 8, 12, Component.literal("Chat"));
        input.setMaxLength(256);
        setFocused(addRenderableWidget(input));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
