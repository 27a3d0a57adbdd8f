/*
 * Defines a dungeon version of the inherited FushiguroTojiEntity that spawns with a fixed outfit
 * and a main-hand weapon and joins the CURSE_USER faction. The constructors equip every instance,
 * including client copies made from a spawn packet. At spawn, the parent's setup runs first; then
 * the PHYSICAL_GIFTED_EFFECT effect is added and three weapon flags are set in persistent data.
 * The overridden no-argument method re-applies the faction flags after the inherited behaviour
 * each time it runs.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.FushiguroTojiEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class DungeonTojiEntity extends FushiguroTojiEntity {
	public DungeonTojiEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.DUNGEON_TOJI.get(), world);
	}

	public DungeonTojiEntity(EntityType<DungeonTojiEntity> type, Level world) {
		super(type, world);
		this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_CHESTPLATE.get()));
		this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_LEGGINGS.get()));
		this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_BOOTS.get()));
		// PLAYFUL_CLOUD goes in the main hand, while the other three slots hold clothing items.
		this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.PLAYFUL_CLOUD.get()));
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		DungeonBossSupport.applyFactionFlags(this, AbstractDungeonBossEntity.NpcFaction.CURSE_USER);
	}

	@Override
	@Deprecated
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data,
			@Nullable CompoundTag tag) {
		SpawnGroupData result = super.m_6518_(world, difficulty, reason, data, tag);
		// Amplifier 4 means effect level 5, with ambient and visible both false.
		this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), -1, 4, false, false));
		// Unlike the Sukuna loop, these three flags are written without a presence check, so any
		// existing value under HasWeapon1 to HasWeapon3 is overwritten with true.
		this.getPersistentData().m_128379_("HasWeapon1", true);
		this.getPersistentData().m_128379_("HasWeapon2", true);
		this.getPersistentData().m_128379_("HasWeapon3", true);
		return result;
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Shares the 0.3, 3000, 64 and 1 values with DungeonSukunaEntity but uses 15 and 30 where
		// that class uses 20 and 40. It also leaves f_22282_ at the base default.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 3000);
		builder = builder.m_22268_(Attributes.f_22284_, 15);
		builder = builder.m_22268_(Attributes.f_22281_, 30);
		builder = builder.m_22268_(Attributes.f_22277_, 64);
		builder = builder.m_22268_(Attributes.f_22278_, 1);
		return builder;
	}
}
