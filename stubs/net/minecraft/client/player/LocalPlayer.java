/*
 * Stand-in for the game client's local player (Minecraft), not the real class: health, food,
 * inventory and camera angles, and the chat and action-bar messages it was shown.
 */
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;

public class LocalPlayer {
    private final FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory();
    private final List<String> chat = new ArrayList<>();
    private final List<String> actionBar = new ArrayList<>();
    private float health = 20.0F;
    private float yRot;
    private float xRot;

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isAlive() {
        return health > 0.0F;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void sendSystemMessage(Component message) {
        chat.add(message.getString());
    }

    public void sendOverlayMessage(Component message) {
        actionBar.add(message.getString());
    }

    /** The chat lines shown to the player, oldest first. */
    public List<String> chat() {
        return chat;
    }

    /** The action-bar messages shown to the player, oldest first. */
    public List<String> actionBar() {
        return actionBar;
    }
}
