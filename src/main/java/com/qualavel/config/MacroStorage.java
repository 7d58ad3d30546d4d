package com.qualavel.config;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.qualavel.QualaVelClient;
import com.qualavel.macro.MacroDefinition;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Versioned JSON save file at {@code <config>/mini-macros/macros.json}.
 * {@code keyCode}/{@code modifierKeys} of {@link MacroDefinition} are excluded from serialization;
 * older formats are migrated on load.
 * Writes are plain (non-atomic), so a bad shutdown can truncate the file;
 * load() swallows IOException/JsonSyntaxException and starts empty in that case rather than
 * crashing.
 */
public final class MacroStorage {

	private static final Gson GSON = new GsonBuilder()
			.setPrettyPrinting()
			.addSerializationExclusionStrategy(new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(FieldAttributes field) {
					// Only MacroDefinition's own keyCode and modifierKeys are skipped. The rule
					// applies to serialization only, so older files that still carry these fields
					// are read into them for migration.
					return field.getDeclaringClass() == MacroDefinition.class
							&& (field.getName().equals("keyCode") || field.getName().equals("modifierKeys"));
				}

				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return false;
				}
			})
			.create();

	private static final int FORMAT_VERSION = 3;

	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("mini-macros").resolve("macros.json");

	private static List<MacroDefinition> macros = new ArrayList<>();

	private MacroStorage() {
	}

	public static List<MacroDefinition> macros() {
		// This is the live list, so callers that edit it change what save() writes.
		return macros;
	}

	/** Replaces the whole list in memory. */
	public static void replaceAll(List<MacroDefinition> replacement) {
		// The list is copied, so later changes to the caller's list do not reach storage.
		macros = new ArrayList<>(replacement);
	}

	/**
	 * Serializes a single macro to JSON, excluding the legacy key fields, and tags it with the
	 * {@code keyFormat} it was written in.
	 */
	public static String toJson(MacroDefinition macro) {
		JsonObject object = GSON.toJsonTree(macro).getAsJsonObject();
		// The marker makes fromJson skip migrateLegacyKeybind for JSON produced here.
		object.addProperty("keyFormat", "sdl-scancode");
		return GSON.toJson(object);
	}

	/**
	 * Parses a single macro: requires {@code stacks} or {@code script}, normalizes and migrates
	 * like {@link #load()}, and returns {@code null} for anything unparseable.
	 */
	public static MacroDefinition fromJson(String json) {
		try {
			JsonObject object = GSON.fromJson(json, JsonObject.class);
			// A JSON object without stacks or script is rejected rather than read as an empty
			// macro.
			if (object == null || !(object.has("stacks") || object.has("script"))) {
				return null;
			}
			MacroDefinition macro = GSON.fromJson(object, MacroDefinition.class);
			if (macro == null) {
				return null;
			}
			macro.normalize();
			// A single macro has no file version, so the presence of keyFormat decides the first
			// migration. The second migration always runs.
			if (!object.has("keyFormat")) {
				macro.migrateLegacyKeybind();
			}
			macro.migrateLegacyKeybindToEvents();
			return macro;
		} catch (JsonSyntaxException | NullPointerException exception) {
			return null;
		}
	}

	public static void load() {
		if (!Files.exists(FILE)) {
			macros = new ArrayList<>();
			return;
		}

		try (Reader reader = Files.newBufferedReader(FILE)) {
			SaveFile file = GSON.fromJson(reader, SaveFile.class);
			// An empty file or a missing list starts empty. A missing version reads as 0, so every
			// migration runs.
			macros = file != null && file.macros != null ? file.macros : new ArrayList<>();
			// Null array entries are dropped before normalize() is called on each element.
			macros.removeIf(macro -> macro == null);
			for (MacroDefinition macro : macros) {
				macro.normalize();
				// file is non-null whenever this loop runs, because a null file leaves the list
				// empty.
				if (file.version < 2) {
					macro.migrateLegacyKeybind();
				}
				if (file.version < 3) {
					macro.migrateLegacyKeybindToEvents();
				}
			}
		} catch (IOException | JsonSyntaxException exception) {
			QualaVelClient.LOGGER.error("Could not read {} — starting with no macros", FILE, exception);
			macros = new ArrayList<>();
		}
	}

	public static void save() {
		try {
			Files.createDirectories(FILE.getParent());
			try (Writer writer = Files.newBufferedWriter(FILE)) {
				// The current FORMAT_VERSION is always written, so an older file is upgraded on
				// its next save.
				GSON.toJson(new SaveFile(FORMAT_VERSION, macros), writer);
			}
		} catch (IOException exception) {
			QualaVelClient.LOGGER.error("Could not write {}", FILE, exception);
		}
	}

	private record SaveFile(int version, List<MacroDefinition> macros) {
	}
}
