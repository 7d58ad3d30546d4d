/* Stand-in for the game's item stack (Minecraft), not the real class: a named item, its count and its wear. */
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("Air", 0, 0, 0);

    private final String name;
    private final int count;
    private final int maxDamage;
    private final int damage;

    /** A maxDamage of 0 is an item that does not wear. */
    public ItemStack(String name, int count, int maxDamage, int damage) {
        this.name = name;
        this.count = count;
        this.maxDamage = maxDamage;
        this.damage = damage;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    public Component getHoverName() {
        return Component.literal(name);
    }

    public int getCount() {
        return count;
    }

    public boolean isDamageableItem() {
        return maxDamage > 0;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public int getDamageValue() {
        return damage;
    }
}
