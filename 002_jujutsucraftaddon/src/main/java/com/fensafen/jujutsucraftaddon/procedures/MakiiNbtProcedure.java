/*
 * On the server side, gives a living entity four effects with duration -1, which the game treats
 * as never running out. It then replaces the entity's main-hand item with jujutsucraft:dragon_bone
 * by running an item command as that entity at permission level 4. The command runs only when the
 * entity's server is not null.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class MakiiNbtProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Amplifiers are zero-based: 25 gives level 26 of f_19600_, 9 gives level 10 of f_19596_,
		// and 3 gives level 4 of f_19606_.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 25, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 9, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false));
		// PHYSICAL_GIFTED_EFFECT stacks: it becomes the current amplifier plus 3, so none gives 3
		// and an existing 2 gives 5, and every further call raises it again.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), -1, (entity instanceof LivingEntity _livEnt
					&& _livEnt.m_21023_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get())
							? _livEnt.m_21124_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get()).m_19564_()
							: 0) + 3, false, false));
		// Give Maki the Dragon Bone as main-hand weapon
		if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null)
			entity.m_20194_().m_129892_().m_230957_(
					new CommandSourceStack(CommandSource.f_80164_, entity.m_20182_(), entity.m_20155_(),
							(ServerLevel) entity.m_9236_(), 4, entity.m_7755_().getString(), entity.m_5446_(),
							entity.m_20194_(), entity),
					"execute as @s run item replace entity @s weapon.mainhand with jujutsucraft:dragon_bone");
	}
}
