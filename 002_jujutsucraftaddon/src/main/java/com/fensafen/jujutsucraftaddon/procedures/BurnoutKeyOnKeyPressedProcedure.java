/*
 * On the server, this key handler checks for any of three burnout markers and charges 200 CE from
 * the JJC pool. It then removes both brain effects and runs RemoveBrokenBrain2Procedure.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * RCT BurnOut: while the mode is on, starting a technique with a burnt-out brain (Broken Brain,
 * JJC Brain Damage or a brokenBrain mark) heals the brain with RCT for 200 CE.
 */
public class BurnoutKeyOnKeyPressedProcedure {
	public static void execute(Entity entity) {
		// Client calls return at once, so the heal and the CE spend happen only on the server.
		if (!(entity instanceof LivingEntity _entity) || _entity.m_9236_().m_5776_())
			return;
		boolean burnt = _entity.m_21023_(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get())
				|| _entity.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())
				|| entity.getPersistentData().m_128459_("brokenBrain") > 0;
		if (!burnt)
			return;
		double ce = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower;
		// CE is checked before anything is spent or removed, so a refused attempt costs nothing.
		// With 199 CE the attempt is refused; with exactly 200 it passes.
		if (ce < 200) {
			if (entity instanceof Player _player)
				_player.m_5661_(Component.m_237113_("RCT BurnOut: not enough CE."), true);
			return;
		}
		JJKURCEMath.safeSpendJJC(entity, 200);
		_entity.m_21195_(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get());
		_entity.m_21195_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
		RemoveBrokenBrain2Procedure.execute(entity);
		if (entity instanceof Player _player)
			_player.m_5661_(Component.m_237113_("RCT BurnOut: brain healed."), true);
	}
}
