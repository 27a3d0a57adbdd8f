/*
 * Registers the addon's blocks on a Forge deferred register keyed by the mod id. Each supplier
 * creates its block only when the registry event fires, and the RegistryObject stays empty until
 * then. Most entries use addon block classes. NO_DOMAIN and PRISON_REALM_WALL are plain Block
 * instances built from BlockBehaviour.Properties.m_284310_, with the wall adding an m_60913_ call.
 */
package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.block.ClaimAnchorBlock;
import com.fensafen.jujutsucraftaddon.block.CurtainBlockBlock;
import com.fensafen.jujutsucraftaddon.block.DarknessMireBlock;
import com.fensafen.jujutsucraftaddon.block.VeilBlockBlock;
import com.fensafen.jujutsucraftaddon.block.WoodDomainBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block registry. The three wood domain blocks are the outside, inside and floor blocks that
 * WoodDomainTechnique names by id.
 */
public class JujutsucraftaddonModBlocks {
	public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, JujutsucraftaddonMod.MODID);
	/**
	 * Each id here is the name the block entity registry and other code reach through these
	 * RegistryObject fields.
	 */
	public static final RegistryObject<Block> CLAIM_ANCHOR = REGISTRY.register("claim_anchor", () -> new ClaimAnchorBlock());
	public static final RegistryObject<Block> CURTAIN_BLOCK = REGISTRY.register("curtain_block", () -> new CurtainBlockBlock());
	public static final RegistryObject<Block> DARKNESS_MIRE = REGISTRY.register("darkness_mire", () -> new DarknessMireBlock());
	/**
	 * This block has no class of its own, so everything about it comes from the default properties
	 * that m_284310_ returns.
	 */
	public static final RegistryObject<Block> NO_DOMAIN = REGISTRY.register("no_domain", () -> new Block(BlockBehaviour.Properties.m_284310_()));
	// The walls of the prison rooms cannot be broken.
	public static final RegistryObject<Block> PRISON_REALM_WALL = REGISTRY.register("prison_realm_wall", () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
	public static final RegistryObject<Block> VEIL_BLOCK = REGISTRY.register("veil_block", () -> new VeilBlockBlock());
	/**
	 * Each of the three ids gets its own WoodDomainBlock instance, and the class is identical for
	 * all of them. Only the id tells them apart, so code that needs a particular one must compare
	 * by registry entry.
	 */
	public static final RegistryObject<Block> WOOD_DOMAIN_DARK_OAK = REGISTRY.register("wood_domain_dark_oak", () -> new WoodDomainBlock());
	public static final RegistryObject<Block> WOOD_DOMAIN_SPRUCE = REGISTRY.register("wood_domain_spruce", () -> new WoodDomainBlock());
	public static final RegistryObject<Block> WOOD_DOMAIN_OAK = REGISTRY.register("wood_domain_oak", () -> new WoodDomainBlock());
}
