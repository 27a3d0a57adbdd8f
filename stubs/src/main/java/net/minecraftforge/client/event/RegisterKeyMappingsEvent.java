// Stand-in for Forge: RegisterKeyMappingsEvent, on the mod bus: handlers register their key mappings.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Forge's Options parameter is left out (the stand-ins lack that type): the mappings are kept here for the host instead. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
	private final List<KeyMapping> keyMappings = new ArrayList<>();

	public RegisterKeyMappingsEvent() {
	}

	public void register(KeyMapping key) {
		keyMappings.add(key);
	}

	/** The mappings registered, in order (the host presses them by name). */
	public List<KeyMapping> getKeyMappings() {
		return Collections.unmodifiableList(keyMappings);
	}
}
