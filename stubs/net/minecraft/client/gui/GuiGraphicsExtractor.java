/*
 * Stand-in for the game client's GUI graphics (Minecraft), not the real class: it draws nothing
 * and keeps the text drawn in the frame, at its position on screen, inside the scissor.
 */
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public record Text(int x, int y, String text) {
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();

    public List<Text> texts() {
        return texts;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * The whole string is kept or dropped by its transformed start point alone, while the game's
     * scissor clips drawn pixels, so text that starts just outside a clip is lost here though
     * partly visible in the game; the font and colour arguments are ignored.
     */
    public void text(Font font, String text, int x, int y, int color) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        int[] clip = scissors.peek();
        if (text.isEmpty() || clip != null && (at.x < clip[0] || at.x >= clip[2] || at.y < clip[1] || at.y >= clip[3])) {
            return;
        }
        texts.add(new Text(Math.round(at.x), Math.round(at.y), text));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    /** Clips to a screen rectangle, nested inside the clip already in place. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f from = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f to = pose.transformPosition(x2, y2, new Vector2f());
        int[] clip = {Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y)};
        int[] outer = scissors.peek();
        if (outer != null) {
            clip = new int[] {Math.max(clip[0], outer[0]), Math.max(clip[1], outer[1]),
                    Math.min(clip[2], outer[2]), Math.min(clip[3], outer[3])};
        }
        scissors.push(clip);
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void nextStratum() {
    }

    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blitSprite(String pipeline, Identifier sprite, int x, int y, int width, int height) {
    }
}
