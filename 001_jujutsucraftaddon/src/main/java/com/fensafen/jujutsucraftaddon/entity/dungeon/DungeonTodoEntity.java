/*
 * Defines a dungeon boss built on AbstractDungeonBossEntity instead of on an inherited mob class.
 * It fills in that base class's overridable hooks: a default texture name, extra spawn setup, an
 * AI step and a boss bar colour. The constructors give every instance a fixed head, chest, legs
 * and feet loadout. The AI hook passes the entity and its position to AITodoProcedure, so the
 * behaviour lives in that procedure.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AITodoProcedure;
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

public class DungeonTodoEntity extends AbstractDungeonBossEntity {
	public DungeonTodoEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.DUNGEON_TODO.get(), world);
	}

	public DungeonTodoEntity(EntityType<DungeonTodoEntity> type, Level world) {
		super(type, world);
		this.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.PENDANT_TODO_AOI.get()));
		this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.MUSCULAR_BODY_CHESTPLATE.get()));
		this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_TODO_AOI_LEGGINGS.get()));
		this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_BOOTS.get()));
	}

	@Override
	protected String getDefaultTexture() {
		return "todo_aoi";
	}

	@Override
	protected void onBossSpawn() {
		super.onBossSpawn();
		// This is written after the base spawn setup, so the value replaces anything the base
		// stored under the IQ key.
		this.getPersistentData().m_128347_("IQ", 530000);
	}

	@Override
	protected void executeAI(LevelAccessor world, double x, double y, double z) {
		// The coordinates are passed straight through, and this class keeps no AI state of its
		// own.
		AITodoProcedure.execute(world, x, y, z, this);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 700);
		builder = builder.m_22268_(Attributes.f_22284_, 10);
		builder = builder.m_22268_(Attributes.f_22281_, 20);
		builder = builder.m_22268_(Attributes.f_22277_, 64);
		// Unlike the Sukuna and Toji dungeon classes, this table sets f_22285_ and does not set
		// f_22278_.
		builder = builder.m_22268_(Attributes.f_22285_, 6);
		return builder;
	}

	@Override
	protected BossEvent.BossBarColor getBossBarColor() {
		return BossEvent.BossBarColor.YELLOW;
	}
}
