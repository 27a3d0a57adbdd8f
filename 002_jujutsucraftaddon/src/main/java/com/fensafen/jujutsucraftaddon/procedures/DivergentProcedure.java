/*
 * Picks one target by angle and distance, deals the scaled fist damage at once and plays the
 * sound. It counts the fist for a player, then queues a curse-typed hit of the same amount 6 ticks
 * later. The second hit lands only if the target is still alive.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Divergent Fist: the fist hits the nearest enemy in front (within 4 blocks), and the cursed
 * energy follows 6 ticks later as a second hit of the same damage (ability yuji_divergent_fist).
 * A player gets one Divergent Fist kill credit (jjku_divergent_fist_recent) per landed fist.
 */
public class DivergentProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof LivingEntity user) || !(world instanceof ServerLevel level))
			return;
		// The search starts from the passed coordinates at the user's eye height, not from the
		// entity's own position.
		Vec3 eye = new Vec3(x, y + user.m_20192_(), z);
		Vec3 look = user.m_20154_().m_82541_();
		// A candidate must be inside a 4-block cube, must be an enemy when the user is a player,
		// and must have its mid-height less than 60 degrees off the look direction. The nearest
		// one by squared distance wins.
		LivingEntity target = level.m_6443_(LivingEntity.class, new AABB(eye, eye).m_82400_(4.0),
				e -> e != user && e.m_6084_() && (!(user instanceof Player) || AwakeningTargetFilter.isValidEnemyTarget(user, e))
						&& look.m_82526_(e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(eye).m_82541_()) > 0.5)
				.stream().min(Comparator.comparingDouble(e -> e.m_20238_(eye))).orElse(null);
		if (target == null)
			return;
		AbilityRegistry.Ability ability = AbilityRegistry.find("yuji_divergent_fist");
		float base = ability != null ? ability.vanillaDamage() : 13f;
		double mult = GameChangeManager.getDamageMult("yuji_divergent_fist");
		// The multiplier only applies when it is positive and not 1.
		final float dmg = mult > 0.0D && mult != 1.0D ? (float) (base * mult) : base;
		target.m_6469_(user instanceof Player p ? user.m_269291_().m_269075_(p) : user.m_269291_().m_269333_(user), dmg);
		level.m_5594_(null, BlockPos.m_274561_(x, y, z), JujutsucraftaddonModSounds.DIVERGENTFIST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
		if (user instanceof Player) {
			// The counter goes up whenever a target was found, whatever the hurt call returned.
			user.getPersistentData().m_128405_("jjku_divergent_fist_recent", user.getPersistentData().m_128451_("jjku_divergent_fist_recent") + 1);
		}
		// The delayed cursed energy impact.
		JujutsucraftaddonMod.queueServerWork(6, () -> {
			if (!target.m_6084_())
				return;
			// The damage source is looked up in the damage type registry under the
			// jujutsucraft:damage_curse key, with the user as the attacker.
			DamageSource curse = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
					.m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse"))), user);
			// Resetting this keeps the second hit from being absorbed by the hurt cooldown left by
			// the first hit 6 ticks earlier.
			target.f_19802_ = 0;
			target.m_6469_(curse, dmg);
			level.m_8767_(JujutsucraftaddonModParticleTypes.CURSED_ENERGY.get(), target.m_20185_(), target.m_20186_() + target.m_20206_() / 2,
					target.m_20189_(), 12, 0.3, 0.3, 0.3, 0.1);
		});
	}
}
