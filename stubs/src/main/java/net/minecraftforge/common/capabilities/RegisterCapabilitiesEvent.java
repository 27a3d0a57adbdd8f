// Stand-in for Forge: RegisterCapabilitiesEvent, posted on the mod bus for mods to register their capability types.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
	public RegisterCapabilitiesEvent() {
	}

	public <T> void register(Class<T> type) {
		CapabilityManager.INSTANCE.register(type);
	}
}
