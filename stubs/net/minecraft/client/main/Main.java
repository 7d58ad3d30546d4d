/*
 * Stand-in client: plays the part of the game client and the Fabric loader, not the real
 * programs. It starts the mods named by fabric.mod.json on the classpath, then reads commands, one
 * a line, and prints what the player would see. See the README for the commands.
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLKeyboard;
import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLVideo;

public final class Main {
    /** SDL modifier bits of the held modifier keys, by scancode. */
    private static final Map<Integer, Integer> MODIFIER_BITS = Map.of(
            224, 0x40, 228, 0x80, 225, 0x01, 229, 0x02, 226, 0x100, 230, 0x200);
    /** X key names for xdotool, of the keys that are not a letter, a digit or a function key. */
    private static final Map<String, String> X_KEYS = Map.ofEntries(Map.entry("left.control", "Control_L"),
            Map.entry("right.control", "Control_R"), Map.entry("left.shift", "Shift_L"), Map.entry("right.shift", "Shift_R"),
            Map.entry("left.alt", "Alt_L"), Map.entry("right.alt", "Alt_R"), Map.entry("escape", "Escape"),
            Map.entry("enter", "Return"), Map.entry("space", "space"), Map.entry("tab", "Tab"),
            Map.entry("backspace", "BackSpace"), Map.entry("up", "Up"), Map.entry("down", "Down"),
            Map.entry("left", "Left"), Map.entry("right", "Right"));

    private final Minecraft minecraft = Minecraft.getInstance();
    private final PrintStream out;
    private final List<ModMenuApi> modMenuEntrypoints = new ArrayList<>();
    private GuiGraphicsExtractor frame = new GuiGraphicsExtractor();
    private Screen shownScreen;
    private int chatShown;
    private int actionBarShown;
    private String clipboardShown = "";
    private double mouseX;
    private double mouseY;
    private int mouseButton = 1;
    /** Whether the game's window is open on an X display, where SDL reads the keyboard and mouse. */
    private boolean window;

    /** Starts the mods on the classpath, as the loader does when the game starts. */
    public Main(PrintStream out) throws IOException, ReflectiveOperationException {
        this.out = out;
        KeyMapping.changeListener = mapping -> out.println("[key] " + mapping.getName() + (mapping.isDown() ? " down" : " up"));
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject entrypoints;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            }
            // Only client entrypoints run, one mod's file at a time; Fabric's loader runs every
            // mod's main entrypoints first and then all client ones, and main entrypoints are
            // never run here.
            for (Object entrypoint : create(entrypoints, "client")) ((ClientModInitializer) entrypoint).onInitializeClient();
            for (Object entrypoint : create(entrypoints, "modmenu")) modMenuEntrypoints.add((ModMenuApi) entrypoint);
        }
    }

    private static List<Object> create(JsonObject entrypoints, String kind) throws ReflectiveOperationException {
        List<Object> created = new ArrayList<>();
        if (entrypoints != null && entrypoints.has(kind)) {
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                // Each entry must be a plain class name string with an accessible no-argument
                // constructor; Fabric also accepts a Class::member reference and an object that
                // names a language adapter, neither of which is read here.
                created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return created;
    }

    public static void main(String[] args) throws Exception {
        // CLIENT_STARTED is never fired here, though Fabric fires it once the game has started, so
        // only CLIENT_STOPPING, on quit, reaches lifecycle listeners.
        Main client = new Main(System.out);
        if (System.getenv("DISPLAY") != null) client.openWindow();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
        } while (client.command(line == null ? "quit" : line));
    }

    /** The game's part on an X display: SDL's video and the game's window. */
    private void openWindow() {
        window = SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO)
                && SDLVideo.SDL_CreateWindow("Minecraft", Minecraft.WINDOW_WIDTH, Minecraft.WINDOW_HEIGHT, 0) != 0;
        if (!window) out.println("[error] no game window: " + SDLError.SDL_GetError());
    }

    /** Runs one command, then draws a frame of the open screen and reports; false on quit. */
    public boolean command(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return true;
        String[] words = trimmed.split("\\s+");
        String rest = trimmed.substring(words[0].length()).strip();
        Screen screen = minecraft.gui.screen();
        switch (words[0]) {
            case "join" -> {
                // Joining only sets the player and level; with Fabric's API the game also fires
                // ClientPlayConnectionEvents.JOIN, which nothing here fires, whereas leave does
                // fire DISCONNECT.
                minecraft.player = new LocalPlayer();
                minecraft.level = new ClientLevel();
                chatShown = 0;
                actionBarShown = 0;
            }
            case "leave" -> {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), minecraft);
                minecraft.player = null;
                minecraft.level = null;
            }
            case "tick" -> {
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) tick();
            }
            case "bind" -> {
                KeyMapping mapping = KeyMapping.byName(words[1]);
                if (mapping == null) out.println("[error] no key mapping " + words[1]);
                else mapping.setKey(key(words[2]));
            }
            case "press" -> press(key(rest), screen);
            case "release" -> release(key(rest), screen);
            case "key" -> {
                press(key(rest), screen);
                release(key(rest), minecraft.gui.screen());
            }
            case "type" -> rest.codePoints().forEach(c -> {
                if (minecraft.gui.screen() != null) minecraft.gui.screen().charTyped(new CharacterEvent(c));
            });
            case "click", "drag", "up", "scroll" -> mouse(words, screen);
            case "modmenu" -> {
                // Every Mod Menu entrypoint's screen is opened in turn, each with the screen open
                // before the command as parent, so only the last stays shown; Mod Menu itself
                // opens one mod's screen when it is chosen in its list.
                for (ModMenuApi api : modMenuEntrypoints) minecraft.setScreenAndShow(api.getModConfigScreenFactory().create(screen));
            }
            case "clipboard" -> {
                minecraft.keyboardHandler.setClipboard(rest);
                clipboardShown = rest;
            }
            case "player" -> player(words);
            case "screen" -> {
                for (GuiGraphicsExtractor.Text text : frame.texts()) out.println(text.x() + " " + text.y() + " " + text.text());
            }
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
                return false;
            }
            default -> out.println("[error] unknown command: " + words[0]);
        }
        // A frame is drawn only here, once per command, so a tick command of many ticks draws none
        // between them, whereas the game draws frames continually.
        drawFrame();
        report();
        return true;
    }

    /** One client tick: the END_CLIENT_TICK event, then what changed, in the order it happened. */
    private void tick() {
        LocalPlayer player = minecraft.player;
        float yaw = player == null ? 0 : player.getYRot();
        float pitch = player == null ? 0 : player.getXRot();
        if (window) SDLEvents.SDL_PumpEvents();
        // Ticks happen only on the tick command, and only END_CLIENT_TICK fires; the game ticks
        // twenty times a second by itself and fires START_CLIENT_TICK at the start of each tick
        // too.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        if (player != null && (player.getYRot() != yaw || player.getXRot() != pitch)) {
            out.println(String.format(Locale.ROOT, "[look] %.1f %.1f", player.getYRot(), player.getXRot()));
        }
        report();
    }

    /** A short key name, such as {@code a}, {@code left.control} or {@code mouse.left}. */
    private static InputConstants.Key key(String name) {
        return InputConstants.getKey(name.startsWith("mouse.") ? "key." + name : "key.keyboard." + name);
    }

    private void press(InputConstants.Key key, Screen screen) {
        if (window) pressOnDisplay(key, true);
        boolean keyboard = key.getType() == InputConstants.Type.KEYBOARD;
        if (keyboard) InputConstants.setKeyDown(key.getValue(), true);
        if (screen == null) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        } else if (keyboard) {
            screen.keyPressed(keyEvent(key));
        } else {
            screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, key.getValue()), false);
        }
    }

    private void release(InputConstants.Key key, Screen screen) {
        if (window) pressOnDisplay(key, false);
        boolean keyboard = key.getType() == InputConstants.Type.KEYBOARD;
        if (keyboard) InputConstants.setKeyDown(key.getValue(), false);
        if (screen == null) KeyMapping.set(key, false);
        else if (keyboard) screen.keyReleased(keyEvent(key));
        else screen.mouseReleased(new MouseButtonEvent(mouseX, mouseY, key.getValue()));
    }

    /**
     * The keyboard's and mouse's part: presses or releases the key or button on the X display, a
     * button at the last mouse position, then pumps SDL's events until SDL sees it, for a second at most.
     */
    private void pressOnDisplay(InputConstants.Key key, boolean down) {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        if (key.getType() == InputConstants.Type.MOUSE) {
            // X numbers SDL's side buttons 4 and 5 as 8 and 9; its 4 to 7 are the wheel.
            int button = key.getValue() <= 3 ? key.getValue() : key.getValue() + 4;
            command.addAll(List.of("mousemove", String.valueOf((int) mouseX), String.valueOf((int) mouseY),
                    down ? "mousedown" : "mouseup", String.valueOf(button)));
        } else {
            String name = key.getName().substring("key.keyboard.".length());
            String xName = name.matches("[a-z0-9]") ? name : name.matches("f\\d+") ? "F" + name.substring(1) : X_KEYS.get(name);
            if (xName == null) return;
            command.addAll(List.of(down ? "keydown" : "keyup", xName));
        }
        try {
            new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            for (int i = 0; i < 200 && sdlHolds(key) != down; i++) {
                SDLEvents.SDL_PumpEvents();
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException exception) {
            out.println("[error] xdotool: " + exception.getMessage());
        }
    }

    /** Whether SDL sees the key or button down. */
    private static boolean sdlHolds(InputConstants.Key key) {
        if (key.getType() == InputConstants.Type.MOUSE) {
            return (SDLMouse.SDL_GetMouseState(null, null) & (1 << (key.getValue() - 1))) != 0;
        }
        ByteBuffer keyboard = SDLKeyboard.SDL_GetKeyboardState();
        return keyboard != null && key.getValue() < keyboard.limit() && keyboard.get(key.getValue()) != 0;
    }

    /** A key event with the modifiers of the keys held. */
    private static KeyEvent keyEvent(InputConstants.Key key) {
        int modifiers = 0;
        for (Map.Entry<Integer, Integer> modifier : MODIFIER_BITS.entrySet()) {
            if (InputConstants.isKeyDown(modifier.getKey())) modifiers |= modifier.getValue();
        }
        return new KeyEvent(key.getValue(), SDLKeyboard.SDL_GetKeyFromScancode(key.getValue(), (short) 0, false), modifiers);
    }

    private void mouse(String[] words, Screen screen) {
        double x = Double.parseDouble(words[1]);
        double y = Double.parseDouble(words[2]);
        double dragX = x - mouseX;
        double dragY = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (screen == null) return;
        switch (words[0]) {
            case "click" -> {
                mouseButton = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                // The position reaches the screen unchanged; the game's mouse handler scales
                // window pixels down by the GUI scale before a screen sees them.
                screen.mouseClicked(new MouseButtonEvent(x, y, mouseButton), false);
            }
            case "drag" -> screen.mouseDragged(new MouseButtonEvent(x, y, mouseButton), dragX, dragY);
            case "up" -> screen.mouseReleased(new MouseButtonEvent(x, y, mouseButton));
            default -> screen.mouseScrolled(x, y, 0, Double.parseDouble(words[3]));
        }
    }

    /** Changes the player as play would: health, food level and saturation, the selected slot, a slot's item. */
    private void player(String[] words) {
        LocalPlayer player = minecraft.player;
        int n = words.length;
        if (player == null) {
            out.println("[error] no player: join a world first");
            return;
        }
        switch (words[1]) {
            case "health" -> player.setHealth(Float.parseFloat(words[2]));
            case "food" -> {
                player.getFoodData().setFoodLevel(Integer.parseInt(words[2]));
                player.getFoodData().setSaturation(Float.parseFloat(words[3]));
            }
            // Hotbar slots as the player counts them, 1 to 9; the inventory counts from 0.
            case "slot" -> player.getInventory().setSelectedSlot(Integer.parseInt(words[2]) - 1);
            case "item" -> player.getInventory().setItem(Integer.parseInt(words[2]) - 1, new ItemStack(
                    String.join(" ", Arrays.copyOfRange(words, 3, n - 3)),
                    Integer.parseInt(words[n - 3]), Integer.parseInt(words[n - 2]), Integer.parseInt(words[n - 1])));
            default -> out.println("[error] unknown player setting: " + words[1]);
        }
    }

    /** The open screen draws a frame at the last mouse position, as the game does every frame. */
    private void drawFrame() {
        frame = new GuiGraphicsExtractor();
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.extractRenderState(frame, (int) mouseX, (int) mouseY, 0);
    }

    /** Prints what changed since the last report. */
    private void report() {
        Screen screen = minecraft.gui.screen();
        if (screen != shownScreen) {
            shownScreen = screen;
            out.println("[screen] " + (screen == null ? "none" : screen.getTitle().getString()));
        }
        LocalPlayer player = minecraft.player;
        if (player != null) {
            for (; chatShown < player.chat().size(); chatShown++) out.println("[chat] " + player.chat().get(chatShown));
            for (; actionBarShown < player.actionBar().size(); actionBarShown++) {
                out.println("[actionbar] " + player.actionBar().get(actionBarShown));
            }
        }
        String clipboard = minecraft.keyboardHandler.getClipboard();
        if (!clipboard.equals(clipboardShown)) {
            clipboardShown = clipboard;
            out.println("[clipboard] " + clipboard);
        }
    }

    /** The text of the last frame drawn. */
    public GuiGraphicsExtractor frame() {
        return frame;
    }
}
