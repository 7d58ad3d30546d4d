/* Stand-in for the game's food data (Minecraft), not the real class: a full food bar. */
package net.minecraft.world.food;

public class FoodData {
    private final int foodLevel = 20;
    private final float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }
}
