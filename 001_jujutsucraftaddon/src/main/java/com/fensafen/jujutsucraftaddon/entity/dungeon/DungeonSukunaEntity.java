/*
 * Defines a dungeon version of the inherited Sukuna mob that spawns in a fixed uniform and joins
 * the CURSE_USER faction. The constructors equip the chest, legs and feet slots on every instance,
 * including copies built from a network spawn packet. The spawn hook runs the parent's setup
 * first, then adds a hidden Sukuna effect and seeds persistent-data keys. The overridden
 * no-argument method re-applies the faction flags after the inherited behaviour, and
 * createAttributes supplies this type's attribute values.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.SukunaEntity;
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

public class DungeonSukunaEntity extends SukunaEntity {
	/**
	 * The packet contents are ignored; the call goes to the type constructor with the type from
	 * JujutsucraftaddonModEntities, so client-side copies get the same equipment.
	 */
	public DungeonSukunaEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.DUNGEON_SUKUNA.get(), world);
	}

	public DungeonSukunaEntity(EntityType<DungeonSukunaEntity> type, Level world) {
		super(type, world);
		this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.UNIFORM_ITADORI_CHESTPLATE.get()));
		this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.UNIFORM_ITADORI_LEGGINGS.get()));
		this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		// Runs after the inherited logic on every call, so the CURSE_USER flags are set again each
		// time.
		DungeonBossSupport.applyFactionFlags(this, AbstractDungeonBossEntity.NpcFaction.CURSE_USER);
	}

	@Override
	@Deprecated
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data,
			@Nullable CompoundTag tag) {
		SpawnGroupData result = super.m_6518_(world, difficulty, reason, data, tag);
		// Amplifier 19 means effect level 20, with ambient and visible both false; the no-shirt
		// variant uses amplifier 9.
		this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 19, false, false));
		this.getPersistentData().m_128379_("FlagSukuna", true);
		// Seeds TenShadowsTechnique1 through TenShadowsTechnique14 with 1, but only where a key is
		// missing, so a value already stored under a key such as TenShadowsTechnique3 is kept.
		for (int i = 1; i <= 14; i++) {
			String key = "TenShadowsTechnique" + i;
			if (!this.getPersistentData().m_128441_(key)) {
				this.getPersistentData().m_128347_(key, 1);
			}
		}
		return result;
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base mob attribute set and overrides seven values. It differs from
		// DungeonTojiEntity in two values and also sets f_22282_, which that class leaves alone.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 3000);
		builder = builder.m_22268_(Attributes.f_22284_, 20);
		builder = builder.m_22268_(Attributes.f_22281_, 40);
		builder = builder.m_22268_(Attributes.f_22277_, 64);
		builder = builder.m_22268_(Attributes.f_22278_, 1);
		builder = builder.m_22268_(Attributes.f_22282_, 3);
		return builder;
	}
}
