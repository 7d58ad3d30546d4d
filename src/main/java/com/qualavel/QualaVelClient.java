/*
 * Client entry point that loads the saved macros, registers an editor key (unbound by default) and
 * a panic key (right shift), and hooks the tick, disconnect and shutdown events. On each tick,
 * queued panic presses are drained first and each one stops every macro. Queued editor presses
 * then open the editor. Finally, the runner gets its tick, with triggering allowed only when no
 * panic press was consumed and the panic key is not held. Disconnecting and stopping the client
 * both reset the runner.
 */
package com.qualavel;

import com.qualavel.config.MacroStorage;
import com.qualavel.gui.MacroEditorScreen;
import com.qualavel.runtime.MacroRunner;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLScancode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualaVelClient implements ClientModInitializer {

	public static final Logger LOGGER = LoggerFactory.getLogger("Mini Macros");
	/**
	 * The unknown key value leaves this mapping unbound until the player assigns a key.
	 */
	private static final KeyMapping OPEN_EDITOR = new KeyMapping("key.mini-macros.open_editor", InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MISC);
	private static final KeyMapping PANIC = new KeyMapping("key.mini-macros.panic", InputConstants.Type.KEYBOARD, SDLScancode.SDL_SCANCODE_RSHIFT, KeyMapping.Category.MISC);

	@Override
	public void onInitializeClient() {
		MacroStorage.load();

		KeyMappingHelper.registerKeyMapping(OPEN_EDITOR);
		KeyMappingHelper.registerKeyMapping(PANIC);

		ClientTickEvents.END_CLIENT_TICK.register(QualaVelClient::onEndClientTick);
		// Never carry a script across a world change.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> MacroRunner.get().reset());
		// Shutdown resets the runner too, so no script stays active while the client stops.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> MacroRunner.get().reset());

		LOGGER.info("Mini Macros ready with {} macro(s)", MacroStorage.macros().size());
	}

	private static void onEndClientTick(Minecraft client) {
		// Drain all queued clicks; panic is handled first and blocks macro triggers this tick.
		boolean panic = false;
		while (PANIC.consumeClick()) {
			panic = true;
			MacroRunner.get().stopAll();
		}
		while (OPEN_EDITOR.consumeClick()) {
			client.setScreenAndShow(new MacroEditorScreen(client.gui.screen()));
		}

		// Checking isDown as well as the consumed clicks keeps macro triggers blocked for as long
		// as panic is held, not just on the tick it was pressed.
		MacroRunner.get().onEndClientTick(client, !panic && !PANIC.isDown());
	}
}
