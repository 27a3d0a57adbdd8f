/*
 * Per-call procedure for an entity whose PlayerCurseTechnique2 is 3 and whose addon InfusedDomain
 * flag is set. It rewrites a selected "Explode" to "Die" and, while CURSED_TECHNIQUE is active,
 * sets off one round of explosions at the other entities near the given point. A persistent-data
 * flag latches that round, so repeated calls do nothing until a failing check clears the flag.
 * Blast strength depends on whether the caller also has REVERSE_CURSED_TECHNIQUE.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ProcedureInumakiProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// When the capability is absent, a fresh default PlayerVariables is used, so the checks
		// below read default fields instead of failing.
		JujutsucraftModVariables.PlayerVariables jjcVars = entity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		if (jjcVars.PlayerCurseTechnique2 != 3.0)
			return;

		boolean infusedDomain = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
		if (!infusedDomain) {
			// Each early exit clears the latch, so the next call where every condition holds
			// counts as a new activation.
			entity.getPersistentData().m_128379_("jjku_inumaki_die_fired", false);
			return;
		}

		// Double quotes are stripped before comparing, so a name stored with surrounding quotes
		// still matches.
		String tech = jjcVars.PlayerSelectCurseTechniqueName.replace("\"", "");
		if ("Explode".equals(tech)) {
			jjcVars.PlayerSelectCurseTechniqueName = "Die";
			// The rewritten name is synced at once, so the stored selection stays "Die" from here
			// on.
			jjcVars.syncPlayerVariables(entity);
			tech = "Die";
		}

		if (!"Die".equals(tech)) {
			entity.getPersistentData().m_128379_("jjku_inumaki_die_fired", false);
			return;
		}
		if (!(entity instanceof LivingEntity living) || !living.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
			entity.getPersistentData().m_128379_("jjku_inumaki_die_fired", false);
			return;
		}

		// Fire only once per activation of the cursed technique
		if (entity.getPersistentData().m_128471_("jjku_inumaki_die_fired"))
			return;
		// The flag is set before exploding and stays true until one of the earlier checks fails
		// and resets it.
		entity.getPersistentData().m_128379_("jjku_inumaki_die_fired", true);

		boolean hasRct = living.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		// For example, a caller with both effects blasts at 20 and one with only CURSED_TECHNIQUE
		// blasts at 8.
		float power = hasRct ? 20f : 8f;

		Vec3 center = new Vec3(x, y, z);
		if (world instanceof Level level && !level.m_5776_()) {
			List<Entity> entitiesFound = world.m_6443_(Entity.class,
					new AABB(center, center).m_82400_(15.0), e -> e != entity);
			for (Entity targetEntity : entitiesFound) {
				// There is one explosion per found entity, with no source entity and
				// ExplosionInteraction.NONE, so five nearby entities give five blasts of equal
				// power.
				level.m_254849_(null, targetEntity.m_20185_(), targetEntity.m_20186_(), targetEntity.m_20189_(), power,
						Level.ExplosionInteraction.NONE);
			}
		}
	}
}
