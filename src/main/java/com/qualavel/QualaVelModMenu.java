/*
 * Lets Mod Menu open the macro editor as this mod's config screen, handing the constructor the
 * parent screen.
 */
package com.qualavel;

import com.qualavel.gui.MacroEditorScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class QualaVelModMenu implements ModMenuApi {

	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return MacroEditorScreen::new;
	}
}
