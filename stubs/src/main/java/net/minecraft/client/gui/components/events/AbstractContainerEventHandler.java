// Stand-in for Minecraft: AbstractContainerEventHandler, with only what the mod calls.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements net.minecraft.client.gui.components.events.ContainerEventHandler {
	protected AbstractContainerEventHandler() {
	}
}
