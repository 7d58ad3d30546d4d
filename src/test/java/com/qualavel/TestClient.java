package com.qualavel;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

/** The stand-in client, started once per test class with no saved macros, driven by its commands. */
public final class TestClient {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Main client;

    public TestClient() throws Exception {
        Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("mini-macros/macros.json"));
        client = new Main(new PrintStream(printed, true, UTF_8));
    }

    /** Runs the commands as a player types them, and returns what they printed. */
    public String run(String... commands) {
        printed.reset();
        for (String command : commands) client.command(command);
        return printed.toString(UTF_8);
    }

    /** The point just inside the first character of that text in the last frame drawn. */
    public String at(String text) {
        return at(text, 0, 0);
    }

    /** As {@link #at(String)}, for text drawn at or right of fromX and at or below fromY. */
    public String at(String text, int fromX, int fromY) {
        for (GuiGraphicsExtractor.Text drawn : client.frame().texts()) {
            if (drawn.text().equals(text) && drawn.x() >= fromX && drawn.y() >= fromY) return (drawn.x() + 1) + " " + (drawn.y() + 1);
        }
        throw new AssertionError("'" + text + "' is not on screen: " + client.frame().texts());
    }

    /** Whether the last frame drew that text. */
    public boolean shows(String text) {
        return client.frame().texts().stream().anyMatch(drawn -> drawn.text().equals(text));
    }
}
