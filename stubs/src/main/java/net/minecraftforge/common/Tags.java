// Stand-in for Forge: Tags, with only what the mod calls.
package net.minecraftforge.common;

public class Tags {
	protected Tags() {
	}

	public static class EntityTypes {
		protected EntityTypes() {
		}
		public static final net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> BOSSES = net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256939_, new net.minecraft.resources.ResourceLocation("forge", "bosses"));
	}
}
