/*
 * Reacts to the entity's "skill" value in persistent data. While the entity has the base mod's
 * domain expansion effect, a skill of exactly 105, 215 or 405 is reset to 1. On a server level, a
 * command then clears the cursed technique effect from the entity. When the entity lacks domain
 * expansion, the domain break effect is removed once "select" reads 0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class DomainBreakOnEffectActiveTickProcedure {

	private static CommandSourceStack sourceStack(Entity entity, ServerLevel level) {
		return new CommandSourceStack(
			Objects.requireNonNull(CommandSource.f_80164_),
			Objects.requireNonNull(entity.m_20182_()),
			Objects.requireNonNull(entity.m_20155_()),
			Objects.requireNonNull(level),
			4,
			Objects.requireNonNull(entity.m_7755_().getString()),
			Objects.requireNonNull(Component.m_237113_("")),
			Objects.requireNonNull(level.m_7654_()),
			entity
		);
	}
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity le && le.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))) {
			var data = entity.getPersistentData();
			// getDouble gives 0 for a missing key, and 0 matches none of the three checked values.
			double skill = data.m_128459_("skill");
			if (skill == 105) {
				data.m_128347_("skill", 1);
				Entity _ent = entity;
				// The command runs only on the server side. On a client level the skill is still
				// reset to 1, but the effect is not cleared.
				if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel serverLevel) {
					CommandSourceStack css = sourceStack(_ent, serverLevel);
					serverLevel.m_7654_().m_129892_().m_230957_(Objects.requireNonNull(css),
						"execute as @s run effect clear @s jujutsucraft:cursed_technique");
				}
			}
			// Skill is read again after each check. A match sets it to 1, so at most one of the
			// three branches fires per call.
			skill = entity.getPersistentData().m_128459_("skill");
			if (skill == 215) {
				entity.getPersistentData().m_128347_("skill", 1);
				Entity _ent = entity;
				if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel serverLevel) {
					CommandSourceStack css = sourceStack(_ent, serverLevel);
					serverLevel.m_7654_().m_129892_().m_230957_(Objects.requireNonNull(css),
						"execute as @s run effect clear @s jujutsucraft:cursed_technique");
				}
			}
			skill = entity.getPersistentData().m_128459_("skill");
			if (skill == 405) {
				entity.getPersistentData().m_128347_("skill", 1);
				Entity _ent = entity;
				if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel serverLevel) {
					CommandSourceStack css = sourceStack(_ent, serverLevel);
					serverLevel.m_7654_().m_129892_().m_230957_(Objects.requireNonNull(css),
						"execute as @s run effect clear @s jujutsucraft:cursed_technique");
				}
			}
		} else if ((!(entity instanceof LivingEntity le2)
				|| !le2.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())))
				&& entity.getPersistentData().m_128459_("select") == 0) {
			// This branch is reached whenever the entity lacks domain expansion. Domain break
			// stays while "select" is nonzero and is removed from a living entity once it reads 0.
			if (entity instanceof LivingEntity le)
				le.m_21195_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.DOMAIN_BREAK.get()));
		}
	}
}
