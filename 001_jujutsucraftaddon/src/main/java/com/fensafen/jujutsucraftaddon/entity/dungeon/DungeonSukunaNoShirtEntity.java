/*
 * Defines a shirtless dungeon Sukuna on top of the inherited Sukuna mob, and chooses its look with
 * a texture name rather than with equipment. Like DungeonSukunaEntity, it re-applies the
 * CURSE_USER faction flags each time the overridden no-argument method runs. At spawn it adds a
 * hidden Sukuna effect and seeds the Ten Shadows keys, but it uses a lower amplifier and a smaller
 * attribute table.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class DungeonSukunaNoShirtEntity extends SukunaEntity {
	public DungeonSukunaNoShirtEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(JujutsucraftaddonModEntities.DUNGEON_SUKUNA_NO_SHIRT.get(), world);
	}

	public DungeonSukunaNoShirtEntity(EntityType<DungeonSukunaNoShirtEntity> type, Level world) {
		super(type, world);
		// No armour is equipped, so this texture string alone sets the appearance.
		this.setTexture("sukunanoshirt");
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
		// Amplifier 9 means effect level 10, against level 20 for DungeonSukunaEntity; ambient and
		// visible are both false.
		this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 9, false, false));
		this.getPersistentData().m_128379_("FlagSukuna", true);
		// The same fill-if-absent loop as DungeonSukunaEntity: only missing keys among the
		// fourteen receive 1.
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
		// Sets five values: 700, 10 and 20 where DungeonSukunaEntity uses 3000, 20 and 40. The two
		// extra attributes that class sets are left at the base-set default.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 700);
		builder = builder.m_22268_(Attributes.f_22284_, 10);
		builder = builder.m_22268_(Attributes.f_22281_, 20);
		builder = builder.m_22268_(Attributes.f_22277_, 64);
		return builder;
	}
}
