package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Choso's Blood Hit from the technique wheel (ability choso_blood_burst, Blood Burst): pays the CE
 * and cooldown through ExtensionBalance, then hits every enemy within 8 blocks in front of the
 * player with the ability's damage and a burst of blood.
 */
public class BloodHitProcedure {
	public static void executeRadial(ServerLevel world, ServerPlayer player) {
		if (world == null || player == null)
			return;
		ExtensionBalance.runAbilityWithCooldown(player, "choso_blood_burst", false, finish -> {
			finish.run();
			AbilityRegistry.Ability ability = AbilityRegistry.find("choso_blood_burst");
			float dmg = ability != null ? ability.vanillaDamage() : 50f;
			double mult = GameChangeManager.getDamageMult("choso_blood_burst");
			// The multiplier only applies when it is positive and not 1.
			if (mult > 0.0D && mult != 1.0D)
				dmg = (float) (dmg * mult);
			Vec3 look = player.m_20154_().m_82541_();
			Vec3 center = player.m_20182_().m_82520_(0, 1.0, 0);
			List<LivingEntity> targets = world.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(8.0),
					e -> e != player && AwakeningTargetFilter.isValidEnemyTarget(player, e)).stream()
					.sorted(Comparator.comparingDouble(e -> e.m_20238_(center))).toList();
			DamageSource ds = new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_)
					.m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse"))), player);
			for (LivingEntity target : targets) {
				Vec3 to = target.m_20182_().m_82546_(center);
				// Only targets within about 60 degrees of the look direction are hit.
				if (to.m_82553_() > 0.0001 && look.m_82526_(to.m_82541_()) < 0.5)
					continue;
				target.m_6469_(ds, dmg);
				world.m_8767_(JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(), target.m_20185_(), target.m_20186_() + 1.0,
						target.m_20189_(), 8, 0.3, 0.5, 0.3, 0.1);
			}
		});
	}
}
