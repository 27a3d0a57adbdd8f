package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

/**
 * Itadori (Shinjuku) is hurt. Without a target it turns on the attacker, unless the attacker is
 * its tamer or shares its friend_num. Once it has a target, the attacker is hit by its blood
 * manipulation: Death Painting blood for 5 seconds, not refreshed while the attacker still has it.
 */
public class ItadoriShinjukuEntityIsHurtProcedure {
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
		} else if ((sourceentity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get()) : false)) {
		} else if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get(), 100, 4, false, false));
	}
}
