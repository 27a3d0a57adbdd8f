/*
 * Ends a meditation session: it removes the two effects that the passive meditation tick reapplies
 * (f_19610_ and f_19597_), clears the "Meditation" tag that gates that tick, copies the off state
 * into the addon player capability, and runs a stop-sound command as the entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MeditationOnKeyReleasedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// stop meditation effects
		if (entity instanceof LivingEntity _entity)
			_entity.m_21195_(MobEffects.f_19610_);
		if (entity instanceof LivingEntity _entity)
			_entity.m_21195_(MobEffects.f_19597_);
		// set persistent flag
		entity.getPersistentData().m_128379_("Meditation", false);
		// sync to capability
		if (!entity.m_9236_().m_5776_()) {
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.Meditating = false;
				capability.syncPlayerVariables(entity);
			});
		}
		// stop meditation sound
		Entity ent = entity;
		if (!ent.m_9236_().m_5776_() && ent.m_20194_() != null) {
			// Runs at permission level 4 with the entity as the source, so @s resolves to this
			// entity; skipped when m_20194_() is null.
			Objects.requireNonNull(ent.m_20194_()).m_129892_().m_230957_(
					new CommandSourceStack(CommandSource.f_80164_, ent.m_20182_(), ent.m_20155_(), (ServerLevel) ent.m_9236_(), 4,
							ent.m_7755_().getString(), ent.m_5446_(), Objects.requireNonNull(ent.m_20194_()), ent),
					"stopsound @s");
		}
	}
}
