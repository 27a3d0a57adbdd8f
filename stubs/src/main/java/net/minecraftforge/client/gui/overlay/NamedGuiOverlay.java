// Stand-in for Forge: NamedGuiOverlay, a HUD overlay with its id (as Forge's RenderGuiOverlayEvent names the overlay drawn).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}
