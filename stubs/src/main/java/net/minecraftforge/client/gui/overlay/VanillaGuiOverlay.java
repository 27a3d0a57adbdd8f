// Stand-in for Forge: VanillaGuiOverlay, with only what the mod calls.
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay {
	PLAYER_HEALTH,
	HOTBAR,
	ITEM_NAME,
	;

	/** The overlay's id, e.g. minecraft:player_health. */
	public net.minecraft.resources.ResourceLocation id() {
		return new net.minecraft.resources.ResourceLocation("minecraft", name().toLowerCase(java.util.Locale.ROOT));
	}
}
