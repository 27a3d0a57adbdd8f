/*
 * Loads the second stored technique slot (KenjakuCT2) into both technique fields of the base mod's
 * player data, following the same steps as CTSet1Procedure. The switch is refused while FATIGUE is
 * active, and each success adds fatigue for the next attempt. Okkotsu-clan entities also receive a
 * hidden 6000-tick MANIFESTATION effect, with TimeLeft set to match. Players get a chat notice,
 * and their open menu is closed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class CTSet2Procedure {

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The FATIGUE check is the cooldown: a living entity that still carries it returns here
		// with no changes made.
		if (!(entity instanceof LivingEntity _entGetArmor) || _entGetArmor.m_21023_(JujutsucraftaddonModMobEffects.FATIGUE.get()))
			return;
		{
			// Reads KenjakuCT2 from the addon capability, or from a default PlayerVariables when
			// that capability is absent.
			double _setval = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).KenjakuCT2;
			entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.PlayerCurseTechnique2 = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		{
			// Both fields receive the same value, so the secondary and primary techniques match
			// after this call.
			double _setval = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).KenjakuCT2;
			entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.PlayerCurseTechnique = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Okkotsu")) {
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.MANIFESTATION.get(), 6000, 0, false, false));
			{
				double _setval = 6000;
				// TimeLeft is set to the same 6000 ticks as the MANIFESTATION effect, so the two
				// stay in step.
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.TimeLeft = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		}
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Changed Technique"), false);
		// With no prior FATIGUE, which the guard guarantees, the new effect lasts 1200 ticks (one
		// minute) at amplifier 1 and is not shown to the player.
		if (entity instanceof LivingEntity _livEnt && !_livEnt.m_9236_().m_5776_())
			_livEnt.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.FATIGUE.get(),
					(entity instanceof LivingEntity _livEnt308 && _livEnt308.m_21023_(JujutsucraftaddonModMobEffects.FATIGUE.get()) ? _livEnt308.m_21124_(JujutsucraftaddonModMobEffects.FATIGUE.get()).m_19557_() : 0) + 1200,
					(entity instanceof LivingEntity _livEnt314 && _livEnt314.m_21023_(JujutsucraftaddonModMobEffects.FATIGUE.get()) ? _livEnt314.m_21124_(JujutsucraftaddonModMobEffects.FATIGUE.get()).m_19564_() : 0) + 1, false, false));
		// Closing the menu comes last, after all data and effects are set.
		if (entity instanceof Player _player)
			_player.m_6915_();
	}
}
