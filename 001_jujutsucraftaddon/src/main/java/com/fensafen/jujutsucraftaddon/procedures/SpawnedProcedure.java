package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Mob Difficulty dial for health: a difficulty mob gets its max health scaled by the
 * Mob Difficulty game rule percentage when it spawns (JJKURDamageEvents scales its damage). Quest enemies
 * are exempt: undoMobDifficultyHp takes the boost back and marks them.
 */
@Mod.EventBusSubscriber
public class SpawnedProcedure {
	private static final UUID MOB_DIFFICULTY_HP_UUID = UUID.fromString("5d1f6c0e-2b7a-4c41-9d3e-8a6f0b2c4e71");
	/** Set once the health boost has been applied, so it is applied only once. */
	private static final String APPLIED_KEY = "jjku_mob_difficulty_applied";
	/** Set on quest enemies, which keep normal health and damage. */
	private static final String EXEMPT_KEY = "jjku_mob_difficulty_exempt";

	@SubscribeEvent
	public static void onEntitySpawned(EntityJoinLevelEvent event) {
		execute(event, event.getLevel(), event.getEntity());
	}

	public static void execute(LevelAccessor world, Entity entity) {
		execute(null, world, entity);
	}

	private static void execute(@Nullable Event event, LevelAccessor world, Entity entity) {
		if (entity instanceof LivingEntity living)
			applyMobDifficultyHp(living);
	}

	/** A mob that is no player and is owned by no one. */
	public static boolean isDifficultyMob(Entity entity) {
		return entity instanceof Mob && !(entity instanceof Player) && entity.getPersistentData().m_128461_("OWNER_UUID").isEmpty();
	}

	public static boolean isMobDifficultyExempt(Entity entity) {
		return entity != null && entity.getPersistentData().m_128471_(EXEMPT_KEY);
	}

	/** Scales max health once by the dial; at 100 nothing changes. Idempotent. */
	public static void applyMobDifficultyHp(LivingEntity entity) {
		if (entity == null || entity.m_9236_().m_5776_() || !isDifficultyMob(entity) || isMobDifficultyExempt(entity))
			return;
		if (entity.getPersistentData().m_128471_(APPLIED_KEY))
			return;
		entity.getPersistentData().m_128379_(APPLIED_KEY, true);
		int pct = JujutsucraftaddonModGameRules.getMobDifficulty(entity.m_9236_());
		AttributeInstance maxHealth = entity.m_21051_(Attributes.f_22276_);
		if (pct == 100 || maxHealth == null)
			return;
		maxHealth.m_22120_(MOB_DIFFICULTY_HP_UUID);
		maxHealth.m_22125_(new AttributeModifier(MOB_DIFFICULTY_HP_UUID, "jjku_mob_difficulty_hp", pct / 100.0 - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
		entity.m_21153_(entity.m_21233_());
	}

	/** Takes the health boost back and marks the entity exempt from the dial. */
	public static void undoMobDifficultyHp(LivingEntity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128379_(EXEMPT_KEY, true);
		AttributeInstance maxHealth = entity.m_21051_(Attributes.f_22276_);
		if (maxHealth != null && maxHealth.m_22111_(MOB_DIFFICULTY_HP_UUID) != null) {
			maxHealth.m_22120_(MOB_DIFFICULTY_HP_UUID);
			if (entity.m_21223_() > entity.m_21233_())
				entity.m_21153_(entity.m_21233_());
		}
	}
}
