/*
 * Declares an event subscriber class with no handlers, so it reacts to no events.
 */
package com.fensafen.jujutsucraftaddon.events;

import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GetoKeepSpiritsTickEvents {
}
