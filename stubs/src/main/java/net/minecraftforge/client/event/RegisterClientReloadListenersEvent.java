// Stand-in for Forge: RegisterClientReloadListenersEvent, on the mod bus: handlers add reload listeners for the client's resources.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Forge's ReloadableResourceManager parameter is left out (the stand-ins lack that type): the listeners are kept here for the host. */
public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
	private final List<PreparableReloadListener> listeners = new ArrayList<>();

	public RegisterClientReloadListenersEvent() {
	}

	public void registerReloadListener(PreparableReloadListener reloadListener) {
		listeners.add(reloadListener);
	}

	/** The listeners registered, in order. */
	public List<PreparableReloadListener> getListeners() {
		return Collections.unmodifiableList(listeners);
	}
}
