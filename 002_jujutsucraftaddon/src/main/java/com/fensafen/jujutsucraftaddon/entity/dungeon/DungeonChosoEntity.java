/*
 * Choso boss built on the dungeon boss base. It wears four pieces of gear from the base mod's item
 * registry, starts with the "choso" texture, and hands its position to AIChosoProcedure on each
 * tick through executeAI. Its YELLOW bar makes onBossSpawn grant the YELLOW tier of permanent
 * effects. getFaction is not overridden, so it keeps SORCERER.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIChosoProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class DungeonChosoEntity extends AbstractDungeonBossEntity {

	/**
	 * Network spawn constructor: it delegates with the registered DUNGEON_CHOSO type and takes
	 * nothing from the packet.
	 */
	public DungeonChosoEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.DUNGEON_CHOSO.get(), world);
	}

	public DungeonChosoEntity(EntityType<DungeonChosoEntity> type, Level world) {
		// Gear is set after super returns, by which time the base constructor has already built
		// the boss bar.
		super(type, world);
		// Choso's gear in the armor slots
		this.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CLOTHES_CHOSO_HELMET.get()));
		this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_CHOSO_CHESTPLATE.get()));
		this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_LEGGINGS.get()));
		this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
	}

	@Override
	protected String getDefaultTexture() {
		return "choso";
	}

	@Override
	protected void executeAI(LevelAccessor world, double x, double y, double z) {
		// Delegate to JJK's Choso AI procedure
		AIChosoProcedure.execute(world, x, y, z, this);
	}

	/**
	 * Creates attributes for the Choso boss.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		// Starts from Mob.m_21552_ and overrides five values, with 600 for f_22276_ and 15 for
		// f_22281_. Dagon differs only in f_22281_.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3d);
		builder = builder.m_22268_(Attributes.f_22276_, 600d);
		builder = builder.m_22268_(Attributes.f_22284_, 8.0d);
		builder = builder.m_22268_(Attributes.f_22281_, 15.0d);
		builder = builder.m_22268_(Attributes.f_22277_, 64.0d);
		return builder;
	}

	@Override
	protected BossEvent.BossBarColor getBossBarColor() {
		// This one value sets both the bar colour and the effect tier chosen in onBossSpawn.
		return BossEvent.BossBarColor.YELLOW;
	}
}
