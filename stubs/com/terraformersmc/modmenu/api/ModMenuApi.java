/* Stand-in for Mod Menu's entrypoint type, not the real interface. */
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
