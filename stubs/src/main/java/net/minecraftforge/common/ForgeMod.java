// Stand-in for Forge: ForgeMod, with only what the mod calls.
package net.minecraftforge.common;

public class ForgeMod {
	protected ForgeMod() {
	}

	/** Forge's attribute of how far a player reaches entities, registered as forge:entity_reach. */
	public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.entity.ai.attributes.Attribute> ENTITY_REACH = registerAttribute("entity_reach", new net.minecraft.world.entity.ai.attributes.RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D));

	@SuppressWarnings("unchecked")
	private static net.minecraftforge.registries.RegistryObject<net.minecraft.world.entity.ai.attributes.Attribute> registerAttribute(String name, net.minecraft.world.entity.ai.attributes.Attribute attribute) {
		net.minecraft.resources.ResourceLocation id = new net.minecraft.resources.ResourceLocation("forge", name);
		((net.minecraftforge.registries.ForgeRegistry<net.minecraft.world.entity.ai.attributes.Attribute>) net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES).register(id, attribute);
		return net.minecraftforge.registries.RegistryObject.create(id, net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES);
	}
}
