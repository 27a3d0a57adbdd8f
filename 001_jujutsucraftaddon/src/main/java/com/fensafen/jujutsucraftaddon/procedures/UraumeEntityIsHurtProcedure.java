/*
 * Reacts when this entity is hit. If it has no current target, it targets the attacker, unless it
 * is tamed by that attacker or both have the same friend_num. If it already has a target, it gives
 * the attacker a 100-tick effect at amplifier 59, unless the attacker already has that effect.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

public class UraumeEntityIsHurtProcedure {

	public static void execute(Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		if ((entity instanceof Mob _entGetTarget ? _entGetTarget.m_5448_() : null) == null) {
			if (entity instanceof TamableAnimal _tamIsTamedBy && sourceentity instanceof LivingEntity _ownerE ? _tamIsTamedBy.m_21830_(_ownerE) : false) {
			} else if (entity.getPersistentData().m_128459_("friend_num") != sourceentity.getPersistentData().m_128459_("friend_num")) {
				if (entity instanceof Mob _setAttTarget) {
					if (sourceentity instanceof LivingEntity _setAttTgt)
						_setAttTarget.m_6710_(_setAttTgt);
				}
			}
		} else if ((sourceentity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(MobEffects.f_19614_) : false)) {
		} else if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 59, (false), (false)));
	}
}
