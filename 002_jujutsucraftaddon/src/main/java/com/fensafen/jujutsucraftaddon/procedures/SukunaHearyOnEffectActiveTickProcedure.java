/*
 * Drops a mob's current target and puts the entity under several effects for 260 ticks. It raises
 * COOLDOWN_TIME and UNSTABLE by one level each and keeps COOLDOWN_TIME_COMBAT at its level. It
 * then applies QUAKE to every living entity around (x, y, z) that lacks the addon's SUKUNA effect.
 * Finally it zeroes two persistent counters. Because the levels are read and then raised, repeated
 * calls keep stacking them.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import java.util.Comparator;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SukunaHearyOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Only Mob instances have m_6710_ called with null. Any exception is printed and the
		// remaining steps still run.
		if (entity instanceof Mob _mobEnt) {
			try {
				_mobEnt.m_6710_(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 260, 254, (false), false));
		// A missing effect reads as level 0, so the first call sets level 1. An existing level 3
		// becomes 4. The duration is reset to 260 each time.
		MobEffectInstance _shsl12 = entity instanceof LivingEntity _livEnt11 && _livEnt11.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()) ? _livEnt11.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()) : null;
		int len = (int) (_shsl12 != null ? _shsl12.m_19564_() : 0);
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 260, len + 1, (false), false));
		// Uses the same read-and-add-one rule as COOLDOWN_TIME, but on UNSTABLE.
		MobEffectInstance _shsl15 = entity instanceof LivingEntity _livEnt14 && _livEnt14.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()) ? _livEnt14.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()) : null;
		int len1 = (int) (_shsl15 != null ? _shsl15.m_19564_() : 0);
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 260, len1 + 1, (false), false));
		// There is no +1 here, so the level is kept and only the duration is refreshed to 260.
		MobEffectInstance _shsl18 = entity instanceof LivingEntity _livEnt17 && _livEnt17.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()) ? _livEnt17.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()) : null;
		int len2 = (int) (_shsl18 != null ? _shsl18.m_19564_() : 0);
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 260, len2, (false), false));
		// The search box is a zero-size box at (x, y, z) grown by 20.0 through m_82400_. Results
		// are sorted by m_20238_ against that point. The order does not change the outcome, since
		// every match gets the same effect.
		for (Entity entityiterator : world.m_6443_(Entity.class, new AABB(new Vec3(x, y, z), new Vec3(x, y, z)).m_82400_(20.0), e -> true).stream()
				.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(new Vec3(x, y, z)))).toList()) {
			// Non-living entities are skipped. Living ones that carry the addon's SUKUNA effect
			// are spared QUAKE.
			if (!(entityiterator instanceof LivingEntity _livEnt
					? _livEnt.m_21023_(JujutsucraftaddonModMobEffects.SUKUNA.get())
					: false) && entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.QUAKE.get(), 260, 254, (false), false));
		}
		// Both counters are written as 0 on every call that gets past the null check.
		entity.getPersistentData().m_128347_("cnt_x", 0);
		entity.getPersistentData().m_128347_("cnt_start", 0);
	}
}
