// Stand-in for Minecraft: ItemParticleOption, with only what the mod calls.
package net.minecraft.core.particles;

public class ItemParticleOption implements net.minecraft.core.particles.ParticleOptions {
	private final ParticleType<ItemParticleOption> type;
	private final net.minecraft.world.item.ItemStack itemStack;

	public ItemParticleOption(ParticleType<ItemParticleOption> type, net.minecraft.world.item.ItemStack itemStack) {
		this.type = type;
		this.itemStack = itemStack;
	}

}
