/*
 * Rolls random on-hit effects that depend on what the attacker holds in its main hand. With the
 * playful_cloud or dragon_bone item, a 5% roll pushes the victim along the attacker's facing and
 * may cause an explosion; with an empty hand, a 5% roll adds slowness and stacking nausea and
 * gives the same push. Any other held item skips this block. Two independent rolls follow for the
 * attacker: 1% for stacking strength and 10% for regeneration.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.RegistryIdSafety;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class TojiRCTCutProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		// Explosions need a Level with mobGriefing on, and on a ServerLevel the point x, y, z must
		// not lie in a protected region.
		boolean explodeAllowed = world instanceof Level lvl
				&& lvl.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
				&& !(world instanceof ServerLevel sl && ProtectedRegionRegistry.isProtected(sl, x, y, z));
		// A source that is not a LivingEntity counts as holding ItemStack.EMPTY and falls through
		// to the empty-hand branch.
		if ((sourceentity instanceof LivingEntity _entGetArmor3 ? _entGetArmor3.getMainHandItem() : ItemStack.EMPTY).getItem() != ItemStack.EMPTY.getItem()) {
			if (RegistryIdSafety.idOf((sourceentity instanceof LivingEntity _entGetArmor4 ? _entGetArmor4.getMainHandItem() : ItemStack.EMPTY)).equals("jujutsucraft:playful_cloud")) {
				if (Math.random() <= 0.05) {
					// cos(yaw+90°) equals -sin(yaw) and sin(yaw+90°) equals cos(yaw), Minecraft's
					// horizontal facing vector, so yaw 0 gives (0, 0, 1): the victim moves 1 block
					// per tick along the attacker's view.
					entity.setDeltaMovement(new Vec3(1 * Math.cos((sourceentity.getYRot() + 90) * (Math.PI / 180)), 0, 1 * Math.sin((sourceentity.getYRot() + 90) * (Math.PI / 180))));
					// Power-4 explosion without fire, centred on the given x, y, z and credited to
					// the attacker.
					if (explodeAllowed && world instanceof Level _level && !_level.isClientSide())
						_level.explode(sourceentity, x, y, z, 4, false, Level.ExplosionInteraction.MOB);
				}
			} else if (RegistryIdSafety.idOf((sourceentity instanceof LivingEntity _entGetArmor1 ? _entGetArmor1.getMainHandItem() : ItemStack.EMPTY)).equals("jujutsucraft:dragon_bone")) {
				if (Math.random() <= 0.05) {
					entity.setDeltaMovement(new Vec3(1 * Math.cos((sourceentity.getYRot() + 90) * (Math.PI / 180)), 0, 1 * Math.sin((sourceentity.getYRot() + 90) * (Math.PI / 180))));
					// Unlike the playful_cloud case, this explosion is centred on the victim's
					// current position.
					if (explodeAllowed && world instanceof Level _level && !_level.isClientSide())
						_level.explode(sourceentity, entity.getX(), entity.getY(), entity.getZ(), 4, false, Level.ExplosionInteraction.MOB);
				}
			}
		} else if ((sourceentity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY).getItem() == ItemStack.EMPTY.getItem()) {
			if (Math.random() <= 0.05) {
				if (entity instanceof LivingEntity _entity0 && !_entity0.level().isClientSide())
					_entity0.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 1, false, false));
				// Nausea amplifier is the current one plus 1: none gives 1, then 2 on a repeat hit
				// within its 20 ticks.
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 20,
							(entity instanceof LivingEntity _livEnt1 && _livEnt1.hasEffect(MobEffects.CONFUSION)
									? _livEnt1.getEffect(MobEffects.CONFUSION).getAmplifier()
									: 0)
									+ 1,
							false, false));
				entity.setDeltaMovement(new Vec3(1 * Math.cos((sourceentity.getYRot() + 90) * (Math.PI / 180)), 0, 1 * Math.sin((sourceentity.getYRot() + 90) * (Math.PI / 180))));
			}
		}
		// Strength stacks the same way: 60 ticks at the current amplifier plus 1, so rare repeats
		// build it up.
		if (Math.random() <= 0.01) {
			if (sourceentity instanceof LivingEntity _livingEntity4 && !_livingEntity4.level().isClientSide())
				_livingEntity4.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60,
						(sourceentity instanceof LivingEntity _livEnt && _livEnt.hasEffect(MobEffects.DAMAGE_BOOST)
								? _livEnt.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier()
								: 0)
								+ 1,
						false, false));
		}
		// Regeneration amplifier 3 (level IV) for 20 ticks, and it does not stack.
		if (Math.random() <= 0.1) {
			if (sourceentity instanceof LivingEntity _livingEntity10 && !_livingEntity10.level().isClientSide())
				_livingEntity10.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 20, 3, false, false));
		}
	}
}
