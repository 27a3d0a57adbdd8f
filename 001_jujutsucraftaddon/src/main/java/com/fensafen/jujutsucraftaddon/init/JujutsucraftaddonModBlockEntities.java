/*
 * Registers three block entity types on a Forge deferred register under the mod id. Each supplier
 * runs only when the registry event fires. By then, the block RegistryObjects it calls get() on
 * must already hold their blocks, or get() throws. WOOD_DOMAIN lists three valid blocks, so any of
 * them can carry a WoodDomainBlockEntity.
 */
package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.block.entity.CurtainBlockBlockEntity;
import com.fensafen.jujutsucraftaddon.block.entity.VeilBlockBlockEntity;
import com.fensafen.jujutsucraftaddon.block.entity.WoodDomainBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block entity registry. One wood domain block entity type serves all three wood domain blocks.
 */
public class JujutsucraftaddonModBlockEntities {
	public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, JujutsucraftaddonMod.MODID);
	/**
	 * Every line passes null to m_58966_ as the sole argument of the last builder step.
	 */
	public static final RegistryObject<BlockEntityType<?>> CURTAIN_BLOCK = REGISTRY.register("curtain_block", () -> BlockEntityType.Builder.m_155273_(CurtainBlockBlockEntity::new, JujutsucraftaddonModBlocks.CURTAIN_BLOCK.get()).m_58966_(null));
	public static final RegistryObject<BlockEntityType<?>> VEIL_BLOCK = REGISTRY.register("veil_block", () -> BlockEntityType.Builder.m_155273_(VeilBlockBlockEntity::new, JujutsucraftaddonModBlocks.VEIL_BLOCK.get()).m_58966_(null));
	/**
	 * The three wood domain blocks share this one type; a fourth WoodDomainBlock would have to be
	 * added to this list as well.
	 */
	public static final RegistryObject<BlockEntityType<?>> WOOD_DOMAIN = REGISTRY.register("wood_domain", () -> BlockEntityType.Builder.m_155273_(WoodDomainBlockEntity::new, JujutsucraftaddonModBlocks.WOOD_DOMAIN_DARK_OAK.get(), JujutsucraftaddonModBlocks.WOOD_DOMAIN_SPRUCE.get(), JujutsucraftaddonModBlocks.WOOD_DOMAIN_OAK.get()).m_58966_(null));
}
