/* Stand-in for the game client's render pipelines (Minecraft), not the real class: only their names. */
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final String GUI_TEXTURED = "gui_textured";

    private RenderPipelines() {
    }
}
