/*
 * Starts the next fight of the Gojo awakening quest. It only acts for a player who has technique 2
 * in either slot, the Six Eyes effect and the Gojo clan. While the stored cooldown tick is still
 * ahead of the game time, it only reports the seconds left. Otherwise it spawns the targets for
 * the current step near the player through the manual spawn helper. It then stores a new cooldown
 * and syncs it; the step value itself is not changed here.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.spawn.JjkuManualSpawnHelper;

import net.mcreator.jujutsucraft.entity.FushiguroTojiEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class AwakeningQuestSpawnProcedure {
	/**
	 * Spawns the Gojo Awakening Quest targets for the current quest step.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		// Null arguments and non-player entities do nothing.
		if (world == null || entity == null || !(entity instanceof Player))
			return;

		// Missing capabilities fall back to fresh default objects, so the checks below read
		// defaults instead of failing.
		JujutsucraftaddonModVariables.PlayerVariables vars =
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjk =
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());

		boolean anyGojoCt = (jjk.PlayerCurseTechnique == 2 || jjk.PlayerCurseTechnique2 == 2);
		boolean hasSix = entity instanceof LivingEntity living && living.m_21023_((MobEffect) JujutsucraftModMobEffects.SIX_EYES.get());
		if (!anyGojoCt || !hasSix || !"Gojo".equals(vars.Clans))
			return;

		double questStep = vars.GojoQuest;

		// Only a server level spawns or sets the cooldown; on a client level the call has no
		// effect.
		if (world instanceof ServerLevel _sl) {
			long _gt = _sl.m_46467_();
			if (_gt < (long) vars.GojoQuestCooldown) {
				// The cooldown is an absolute game tick, and the remaining ticks are rounded up to
				// whole seconds. For example, cooldown 6000 at tick 5990 leaves 10 ticks, which is
				// 0.5, shown as 1s.
				int _rem = (int) Math.ceil((vars.GojoQuestCooldown - _gt) / 20.0);
				if (entity instanceof Player _plr && !_plr.m_9236_().m_5776_()) {
					_plr.m_5661_(Component.m_237113_("Cooldown: " + _rem + "s"), false);
				}
			} else {
				// Default spot for single targets is 4 blocks along +Z from the player.
				BlockPos spawnPos = BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_() + 4);

				if (questStep == 0) {
					// Only this target gets the GojoQuestTarget flag in its persistent data, and
					// it is added only if creation returned non-null.
					FushiguroTojiEntity _toji = (FushiguroTojiEntity) JjkuManualSpawnHelper.createPreparedEntity(_sl,
							(EntityType) JujutsucraftModEntities.FUSHIGURO_TOJI.get(), spawnPos, MobSpawnType.MOB_SUMMONED, "mission");
					if (_toji != null) {
						_toji.getPersistentData().m_128379_("GojoQuestTarget", true);
						JjkuManualSpawnHelper.addPreparedEntity(_sl, _toji);
					}
				} else if (questStep == 1) {
					spawnMissionTarget(_sl, (EntityType) JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get(), spawnPos);
				} else if (questStep == 2) {
					// Step 2 places four targets 4 blocks away on +X, -X, +Z and -Z.
					spawnMissionTarget(_sl, (EntityType) JujutsucraftModEntities.JOGO.get(),
							BlockPos.m_274561_(entity.m_20185_() + 4, entity.m_20186_(), entity.m_20189_()));
					spawnMissionTarget(_sl, (EntityType) JujutsucraftModEntities.HANAMI.get(),
							BlockPos.m_274561_(entity.m_20185_() - 4, entity.m_20186_(), entity.m_20189_()));
					spawnMissionTarget(_sl, (EntityType) JujutsucraftModEntities.MAHITO.get(),
							BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_() + 4));
					spawnMissionTarget(_sl, (EntityType) JujutsucraftModEntities.DAGON.get(),
							BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_() - 4));
				} else if (questStep == 3) {
					spawnMissionTarget(_sl, (EntityType) JujutsucraftModEntities.SUKUNA_PERFECT.get(), spawnPos);
				}

				// Runs after any step value, even one with no matching branch, so a step above 3
				// still starts a 6000-tick cooldown.
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(_pv -> {
					_pv.GojoQuestCooldown = _gt + 6000L;
					_pv.syncPlayerVariables(entity);
				});
			}
		}
	}

	/**
	 * Creates a target with the "mission" tag through the helper and adds it at once, without
	 * setting any persistent data.
	 */
	private static void spawnMissionTarget(ServerLevel level, EntityType<?> type, BlockPos pos) {
		Entity e = JjkuManualSpawnHelper.createPreparedEntity(level, type, pos, MobSpawnType.MOB_SUMMONED, "mission");
		JjkuManualSpawnHelper.addPreparedEntity(level, e);
	}
}
