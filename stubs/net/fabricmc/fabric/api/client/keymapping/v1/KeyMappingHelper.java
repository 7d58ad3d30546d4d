/*
 * Stand-in for the Fabric API's key mapping helper, not the real class. Every key mapping the
 * game creates is already known to the host's controls, so registering hands it back.
 */
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }
}
