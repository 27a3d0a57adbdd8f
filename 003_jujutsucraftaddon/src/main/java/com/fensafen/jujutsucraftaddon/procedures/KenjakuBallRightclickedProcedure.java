package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Kenjaku's cursed tool throw (ability kenjaku_ball): pays the CE and cooldown through
 * ExtensionBalance, throws the ball, which is used up outside creative, and hits the first enemy
 * along the look direction within 24 blocks with the ability's damage.
 */
public class KenjakuBallRightclickedProcedure {
	public static void execute(Entity entity, ItemStack itemstack) {
		if (!(entity instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level))
			return;
		ExtensionBalance.runAbilityWithCooldown(player, "kenjaku_ball", false, finish -> {
			finish.run();
			if (!player.m_7500_())
				itemstack.m_41774_(1);
			AbilityRegistry.Ability ability = AbilityRegistry.find("kenjaku_ball");
			float dmg = ability != null ? ability.vanillaDamage() : 90f;
			double mult = GameChangeManager.getDamageMult("kenjaku_ball");
			// The multiplier only applies when it is positive and not 1.
			if (mult > 0.0D && mult != 1.0D)
				dmg = (float) (dmg * mult);
			Vec3 eye = player.m_20299_(1f);
			Vec3 look = player.m_20252_(1f).m_82541_();
			DamageSource ds = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
					.m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse"))), player);
			// The ball flies in half-block steps until it reaches an enemy or 24 blocks.
			for (double d = 0.5; d <= 24.0; d += 0.5) {
				Vec3 at = eye.m_82549_(look.m_82490_(d));
				level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
				LivingEntity hit = level.m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(0.6),
						e -> e != player && e.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, e)).stream().findFirst().orElse(null);
				if (hit != null) {
					hit.m_6469_(ds, dmg);
					level.m_8767_(ParticleTypes.f_123813_, hit.m_20185_(), hit.m_20186_() + 1.0, hit.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
					break;
				}
			}
		});
	}
}
