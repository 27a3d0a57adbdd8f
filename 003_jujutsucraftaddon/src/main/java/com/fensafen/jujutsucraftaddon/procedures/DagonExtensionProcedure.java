/*
 * Applies status effects to a living entity while its addon InfusedDomain flag is set, and only
 * when the client-side check is false. Each call applies the two effects named by regenAmp and
 * resistAmp for 40 ticks, so they last only if the procedure keeps being called. When m_20070_ is
 * true they get a higher amplifier and a third effect is added, with a 2% chance per call to spawn
 * a buffed CLONE tied to its owner by UUID.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

public class DagonExtensionProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity living)) return;
		// A missing capability reads the default PlayerVariables, whose InfusedDomain value
		// decides whether the method stops here.
		if (!(entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain) return;
		if (living.m_9236_().m_5776_()) return;
		boolean waterBoost = living.m_20070_();
		// Amplifiers count from zero, so 1 is level II and 2 is level III.
		int regenAmp = waterBoost ? 2 : 1;
		int resistAmp = waterBoost ? 2 : 1;
		living.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, regenAmp, false, false));
		living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, resistAmp, false, false));
		if (waterBoost) living.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, false, false));
		if (waterBoost && world instanceof ServerLevel serverLevel) {
			// The roll happens once per call, so how often a clone appears depends on how often
			// the procedure runs.
			if (Math.random() <= 0.02) {
				// The clone spawns at the block position that contains the entity's coordinates.
				Entity clone = ((EntityType<?>) JujutsucraftaddonModEntities.CLONE.get()).m_262496_(serverLevel, BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()), MobSpawnType.MOB_SUMMONED);
				if (clone != null) {
					// The spawn call has already added the clone; the owner's UUID is stored on it here.
					clone.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
					if (clone instanceof LivingEntity livingClone) {
						// Both clone effects last 600 ticks, much longer than the owner's 40-tick
						// refresh.
						livingClone.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 600, 0, false, false));
						livingClone.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 600, 1, false, false));
					}
				}
			}
		}
	}
}
