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

public class ForgeRegistries {
	// Made in the order vanilla lists its registries, which is the order RegisterEvent is posted in.
	public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = ForgeRegistry.create("sound_event", null);
	public static final IForgeRegistry<MobEffect> MOB_EFFECTS = ForgeRegistry.create("mob_effect", null);
	public static final IForgeRegistry<Block> BLOCKS = ForgeRegistry.create("block", "air");
	public static final IForgeRegistry<Enchantment> ENCHANTMENTS = ForgeRegistry.create("enchantment", null);
	public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = ForgeRegistry.create("entity_type", "pig");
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
