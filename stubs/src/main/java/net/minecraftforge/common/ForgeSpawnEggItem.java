// Stand-in for Forge: ForgeSpawnEggItem, with only what the mod calls.
package net.minecraftforge.common;

public class ForgeSpawnEggItem {
	protected ForgeSpawnEggItem() {
	}
	public static net.minecraft.world.item.SpawnEggItem fromEntityType(net.minecraft.world.entity.EntityType<?> entityType) {
		return null;
	}
}
