/*
 * Adds steps after SixEyesOnEffectActiveTickProcedure.execute finishes; it cannot cancel the
 * original, which has already run in full. When the JJKU_GOJO_ONLY_SIX_EYES game rule is on,
 * living entities that have the SIX_EYES effect are passed to NoSixEyesGojoProcedure.
 * DisplayOverlayProcedure runs for every non-null call. Server players whose PlayerCurseTechnique2
 * is 2 and who have completed the gojo_training_part_1 advancement then get GojoMoveBlueProcedure.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.DisplayOverlayProcedure;
import com.fensafen.jujutsucraftaddon.procedures.GojoMoveBlueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NoSixEyesGojoProcedure;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SixEyesOnEffectActiveTickProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SixEyesOnEffectActiveTickProcedure.class, priority = -10000)
public abstract class SixEyesOnEffectActiveTickProcedureMixin {
	@Inject(method = "execute",
			at = @At("TAIL"),
			remap = false)
	private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo cir) {
		// Both world and entity are used by every step below, so a null for either skips them all.
		if ((world == null) || (entity == null))
			return;

		if (world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_GOJO_ONLY_SIX_EYES))
			if (entity instanceof LivingEntity && ((LivingEntity) entity).m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
				NoSixEyesGojoProcedure.execute(world, entity);
			}

		DisplayOverlayProcedure.execute(world, entity);

		{
			// When the capability is missing, a fresh PlayerVariables object supplies the default
			// field values, so entities that are not players can still be read here.
			JujutsucraftModVariables.PlayerVariables _vars = entity
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
			if (_vars.PlayerCurseTechnique2 == 2)
				if (entity instanceof ServerPlayer _player && _player.m_9236_() instanceof ServerLevel) {
					Advancement _adv = _player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:gojo_training_part_1"));
					// GojoMoveBlueProcedure only runs when the advancement exists and the player's
					// progress on it reports as done.
					if (_adv != null && _player.m_8960_().m_135996_(_adv).m_8193_()) {
						GojoMoveBlueProcedure.execute(world, x, y, z, entity);
					}
				}
			return;
		}
	}
}
