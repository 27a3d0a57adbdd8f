// Stand-in for Forge: AddReloadListenerEvent, posted when the server's data is (re)loaded: handlers add their reload listeners.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Forge's ReloadableServerResources and RegistryAccess parameters are left out: the stand-ins lack those types and the mod does not use them. */
public class AddReloadListenerEvent extends Event {
	private final List<PreparableReloadListener> listeners = new ArrayList<>();

	/** The server's own listeners (ReloadableServerResources: its advancements, its dimensions) come first, as Minecraft runs them before the mods'. */
	public AddReloadListenerEvent() {
		net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
		if (server != null)
			listeners.addAll(server.standInReloadListeners());
	}

	public void addListener(PreparableReloadListener listener) {
		listeners.add(listener);
	}

	/** The server's listeners, then those added, in order (the host runs them). */
	public List<PreparableReloadListener> getListeners() {
		return Collections.unmodifiableList(listeners);
	}
}
