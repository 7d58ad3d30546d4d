/* Stand-in for the game's player inventory (Minecraft), not the real class: the nine hotbar slots and the selected one. */
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] hotbar = new ItemStack[9];
    private int selected;

    public Inventory() {
        Arrays.fill(hotbar, ItemStack.EMPTY);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return hotbar[selected];
    }

    public void setItem(int slot, ItemStack stack) {
        hotbar[slot] = stack;
    }
}
