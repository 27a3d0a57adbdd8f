// Stand-in for Minecraft: ContainerEventHandler, with only what the mod calls.
package net.minecraft.client.gui.components.events;

public interface ContainerEventHandler extends net.minecraft.client.gui.components.events.GuiEventListener {
}
