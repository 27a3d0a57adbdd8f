// Stand-in for Forge: ForgeRegistries, the registries of the game objects the mod registers and looks up.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Makes ten registries with fixed names and default keys, and at class load fills the block, item
 * and mob-effect registries with a few vanilla entries; Forge has many more registries, and there
 * the game registers every vanilla entry.
 */
public class ForgeRegistries {
	// Made in the order vanilla lists its registries, which is the order RegisterEvent is posted in.
	public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = ForgeRegistry.create("sound_event", null);
	public static final IForgeRegistry<MobEffect> MOB_EFFECTS = ForgeRegistry.create("mob_effect", null);
	/**
	 * Only air and stone are registered here, so getValue of any other vanilla block's id gives
	 * the air block and getKey of any other vanilla block gives minecraft:air, whereas in the game
	 * each vanilla block has its own id.
	 */
	public static final IForgeRegistry<Block> BLOCKS = ForgeRegistry.create("block", "air");
	public static final IForgeRegistry<Enchantment> ENCHANTMENTS = ForgeRegistry.create("enchantment", null);
	public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = ForgeRegistry.create("entity_type", "pig");
	/**
	 * Air is not registered as an item, so getValue of an unknown id finds nothing under
	 * minecraft:air and gives null, while Forge gives the air item; getKey of an item not listed
	 * below still gives minecraft:air instead of its own id.
	 */
	public static final IForgeRegistry<Item> ITEMS = ForgeRegistry.create("item", "air");
	public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = ForgeRegistry.create("particle_type", null);
	public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = ForgeRegistry.create("block_entity_type", null);
	public static final IForgeRegistry<MenuType<?>> MENU_TYPES = ForgeRegistry.create("menu", null);
	public static final IForgeRegistry<Attribute> ATTRIBUTES = ForgeRegistry.create("attribute", null);

	// The vanilla blocks the stand-in world is made of (the flat ground's stone and the air above it) have their ids.
	static {
		BLOCKS.register("minecraft:air", net.minecraft.world.level.block.Blocks.f_50016_);
		BLOCKS.register("minecraft:stone", net.minecraft.world.level.block.Blocks.f_50069_);
	}

	// The vanilla items and effects of the stand-ins have their ids too, but for two items: the air item (Items.f_41852_;
	// with it in, an id that nothing has would answer air) and Items.f_42276_ (an icon; nothing in the code tells its id).
	static {
		ITEMS.register("minecraft:anvil", net.minecraft.world.item.Items.f_42146_);
		ITEMS.register("minecraft:apple", net.minecraft.world.item.Items.f_42410_);
		ITEMS.register("minecraft:bamboo", net.minecraft.world.item.Items.f_41911_);
		ITEMS.register("minecraft:blaze_powder", net.minecraft.world.item.Items.f_42593_);
		ITEMS.register("minecraft:blaze_rod", net.minecraft.world.item.Items.f_42585_);
		ITEMS.register("minecraft:bone", net.minecraft.world.item.Items.f_42500_);
		ITEMS.register("minecraft:book", net.minecraft.world.item.Items.f_42517_);
		ITEMS.register("minecraft:bow", net.minecraft.world.item.Items.f_42411_);
		ITEMS.register("minecraft:chainmail_chestplate", net.minecraft.world.item.Items.f_42465_);
		ITEMS.register("minecraft:chainmail_leggings", net.minecraft.world.item.Items.f_42466_);
		ITEMS.register("minecraft:comparator", net.minecraft.world.item.Items.f_42351_);
		ITEMS.register("minecraft:compass", net.minecraft.world.item.Items.f_42522_);
		ITEMS.register("minecraft:diamond", net.minecraft.world.item.Items.f_42415_);
		ITEMS.register("minecraft:diamond_axe", net.minecraft.world.item.Items.f_42391_);
		ITEMS.register("minecraft:diamond_sword", net.minecraft.world.item.Items.f_42388_);
		ITEMS.register("minecraft:emerald", net.minecraft.world.item.Items.f_42616_);
		ITEMS.register("minecraft:enchanted_book", net.minecraft.world.item.Items.f_42690_);
		ITEMS.register("minecraft:end_rod", net.minecraft.world.item.Items.f_42001_);
		ITEMS.register("minecraft:ender_eye", net.minecraft.world.item.Items.f_42545_);
		ITEMS.register("minecraft:ender_pearl", net.minecraft.world.item.Items.f_42584_);
		ITEMS.register("minecraft:feather", net.minecraft.world.item.Items.f_42402_);
		ITEMS.register("minecraft:filled_map", net.minecraft.world.item.Items.f_42573_);
		ITEMS.register("minecraft:golden_apple", net.minecraft.world.item.Items.f_42436_);
		ITEMS.register("minecraft:golden_axe", net.minecraft.world.item.Items.f_42433_);
		ITEMS.register("minecraft:golden_boots", net.minecraft.world.item.Items.f_42479_);
		ITEMS.register("minecraft:golden_chestplate", net.minecraft.world.item.Items.f_42477_);
		ITEMS.register("minecraft:golden_helmet", net.minecraft.world.item.Items.f_42476_);
		ITEMS.register("minecraft:golden_leggings", net.minecraft.world.item.Items.f_42478_);
		ITEMS.register("minecraft:golden_sword", net.minecraft.world.item.Items.f_42430_);
		ITEMS.register("minecraft:iron_axe", net.minecraft.world.item.Items.f_42386_);
		ITEMS.register("minecraft:iron_chestplate", net.minecraft.world.item.Items.f_42469_);
		ITEMS.register("minecraft:iron_helmet", net.minecraft.world.item.Items.f_42468_);
		ITEMS.register("minecraft:iron_hoe", net.minecraft.world.item.Items.f_42387_);
		ITEMS.register("minecraft:iron_leggings", net.minecraft.world.item.Items.f_42470_);
		ITEMS.register("minecraft:iron_sword", net.minecraft.world.item.Items.f_42383_);
		ITEMS.register("minecraft:leather_chestplate", net.minecraft.world.item.Items.f_42408_);
		ITEMS.register("minecraft:leather_leggings", net.minecraft.world.item.Items.f_42462_);
		ITEMS.register("minecraft:lightning_rod", net.minecraft.world.item.Items.f_151041_);
		ITEMS.register("minecraft:name_tag", net.minecraft.world.item.Items.f_42656_);
		ITEMS.register("minecraft:nether_star", net.minecraft.world.item.Items.f_42686_);
		ITEMS.register("minecraft:netherite_axe", net.minecraft.world.item.Items.f_42396_);
		ITEMS.register("minecraft:netherite_chestplate", net.minecraft.world.item.Items.f_42481_);
		ITEMS.register("minecraft:netherite_leggings", net.minecraft.world.item.Items.f_42482_);
		ITEMS.register("minecraft:netherite_sword", net.minecraft.world.item.Items.f_42393_);
		ITEMS.register("minecraft:oak_log", net.minecraft.world.item.Items.f_41837_);
		ITEMS.register("minecraft:oak_sapling", net.minecraft.world.item.Items.f_42799_);
		ITEMS.register("minecraft:paper", net.minecraft.world.item.Items.f_42516_);
		ITEMS.register("minecraft:player_head", net.minecraft.world.item.Items.f_42680_);
		ITEMS.register("minecraft:repeater", net.minecraft.world.item.Items.f_42350_);
		ITEMS.register("minecraft:shield", net.minecraft.world.item.Items.f_42740_);
		ITEMS.register("minecraft:skeleton_skull", net.minecraft.world.item.Items.f_42678_);
		ITEMS.register("minecraft:spyglass", net.minecraft.world.item.Items.f_151059_);
		ITEMS.register("minecraft:totem_of_undying", net.minecraft.world.item.Items.f_42747_);
		ITEMS.register("minecraft:trident", net.minecraft.world.item.Items.f_42713_);
		ITEMS.register("minecraft:water_bucket", net.minecraft.world.item.Items.f_42447_);
		ITEMS.register("minecraft:white_banner", net.minecraft.world.item.Items.f_42660_);
		ITEMS.register("minecraft:writable_book", net.minecraft.world.item.Items.f_42614_);
		ITEMS.register("minecraft:written_book", net.minecraft.world.item.Items.f_42615_);
		// Effects not listed have no id: this registry has no default key, so getKey gives null
		// for them and getResourceKey gives an empty Optional, whereas in the game every vanilla
		// effect is registered.
		MOB_EFFECTS.register("minecraft:absorption", net.minecraft.world.effect.MobEffects.f_19617_);
		MOB_EFFECTS.register("minecraft:blindness", net.minecraft.world.effect.MobEffects.f_19610_);
		MOB_EFFECTS.register("minecraft:conduit_power", net.minecraft.world.effect.MobEffects.f_19592_);
		MOB_EFFECTS.register("minecraft:darkness", net.minecraft.world.effect.MobEffects.f_216964_);
		MOB_EFFECTS.register("minecraft:dolphins_grace", net.minecraft.world.effect.MobEffects.f_19593_);
		MOB_EFFECTS.register("minecraft:fire_resistance", net.minecraft.world.effect.MobEffects.f_19607_);
		MOB_EFFECTS.register("minecraft:glowing", net.minecraft.world.effect.MobEffects.f_19619_);
		MOB_EFFECTS.register("minecraft:haste", net.minecraft.world.effect.MobEffects.f_19598_);
		MOB_EFFECTS.register("minecraft:health_boost", net.minecraft.world.effect.MobEffects.f_19616_);
		MOB_EFFECTS.register("minecraft:hunger", net.minecraft.world.effect.MobEffects.f_19612_);
		MOB_EFFECTS.register("minecraft:instant_health", net.minecraft.world.effect.MobEffects.f_19601_);
		MOB_EFFECTS.register("minecraft:invisibility", net.minecraft.world.effect.MobEffects.f_19609_);
		MOB_EFFECTS.register("minecraft:jump_boost", net.minecraft.world.effect.MobEffects.f_19603_);
		MOB_EFFECTS.register("minecraft:levitation", net.minecraft.world.effect.MobEffects.f_19620_);
		MOB_EFFECTS.register("minecraft:mining_fatigue", net.minecraft.world.effect.MobEffects.f_19599_);
		MOB_EFFECTS.register("minecraft:nausea", net.minecraft.world.effect.MobEffects.f_19604_);
		MOB_EFFECTS.register("minecraft:night_vision", net.minecraft.world.effect.MobEffects.f_19611_);
		MOB_EFFECTS.register("minecraft:poison", net.minecraft.world.effect.MobEffects.f_19614_);
		MOB_EFFECTS.register("minecraft:regeneration", net.minecraft.world.effect.MobEffects.f_19605_);
		MOB_EFFECTS.register("minecraft:resistance", net.minecraft.world.effect.MobEffects.f_19606_);
		MOB_EFFECTS.register("minecraft:saturation", net.minecraft.world.effect.MobEffects.f_19618_);
		MOB_EFFECTS.register("minecraft:slow_falling", net.minecraft.world.effect.MobEffects.f_19591_);
		MOB_EFFECTS.register("minecraft:slowness", net.minecraft.world.effect.MobEffects.f_19597_);
		MOB_EFFECTS.register("minecraft:speed", net.minecraft.world.effect.MobEffects.f_19596_);
		MOB_EFFECTS.register("minecraft:strength", net.minecraft.world.effect.MobEffects.f_19600_);
		MOB_EFFECTS.register("minecraft:unluck", net.minecraft.world.effect.MobEffects.f_19590_);
		MOB_EFFECTS.register("minecraft:water_breathing", net.minecraft.world.effect.MobEffects.f_19608_);
		MOB_EFFECTS.register("minecraft:weakness", net.minecraft.world.effect.MobEffects.f_19613_);
		MOB_EFFECTS.register("minecraft:wither", net.minecraft.world.effect.MobEffects.f_19615_);
	}

	private ForgeRegistries() {
	}

	static void init() {
	}

	public static final class Keys {
		public static final ResourceKey<Registry<Block>> BLOCKS = ForgeRegistries.BLOCKS.getRegistryKey();
		public static final ResourceKey<Registry<Item>> ITEMS = ForgeRegistries.ITEMS.getRegistryKey();
		public static final ResourceKey<Registry<MobEffect>> MOB_EFFECTS = ForgeRegistries.MOB_EFFECTS.getRegistryKey();
		public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = ForgeRegistries.SOUND_EVENTS.getRegistryKey();
		public static final ResourceKey<Registry<Enchantment>> ENCHANTMENTS = ForgeRegistries.ENCHANTMENTS.getRegistryKey();
		public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = ForgeRegistries.ENTITY_TYPES.getRegistryKey();
		public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPES = ForgeRegistries.BLOCK_ENTITY_TYPES.getRegistryKey();
		public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPES = ForgeRegistries.PARTICLE_TYPES.getRegistryKey();
		public static final ResourceKey<Registry<MenuType<?>>> MENU_TYPES = ForgeRegistries.MENU_TYPES.getRegistryKey();
		public static final ResourceKey<Registry<Attribute>> ATTRIBUTES = ForgeRegistries.ATTRIBUTES.getRegistryKey();

		private Keys() {
		}
	}
}
