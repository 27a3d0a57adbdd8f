/*
 * An ErroEntity is set to play animation.malevolent_shrine. Then every living entity in a box
 * around the given point, the caller included, receives four effects lasting 60 ticks. The list is
 * sorted nearest first by squared distance, though each entity gets the same treatment.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.ErroEntity;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MalevolentOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null) {
			return;
		}
		if (entity instanceof ErroEntity) {
			((ErroEntity) entity).setAnimation("animation.malevolent_shrine");
		}
		{
			// A zero-size box at the point, grown by 35 each way, spans 70 blocks per axis, so its
			// corners reach past 35 blocks. Non-living entities pass the filter but are skipped in
			// the loop.
			Vec3 _center = new Vec3(x, y, z);
			List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(35.0), e -> true).stream()
					.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
			for (Entity entityiterator : _entfound) {
				// Amplifier 254 gives level 255 of f_19597_ for 60 ticks (3 s).
				if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 254, false, false));
				// UNSTABLE, and below it COOLDOWN_TIME and COOLDOWN_TIME_COMBAT, are re-added at
				// the amplifier the entity already has, or 0 when absent, so their level never
				// rises here.
				if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 60,
							(entityiterator instanceof LivingEntity _livEnt
									&& _livEnt.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
											? _livEnt.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19564_()
											: 0),
							false, false));
				if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 60,
							(entityiterator instanceof LivingEntity _livEnt
									&& _livEnt.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
											? _livEnt.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19564_()
											: 0),
							false, false));
				if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60,
							(entityiterator instanceof LivingEntity _livEnt
									&& _livEnt.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
											? _livEnt.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()).m_19564_()
											: 0),
							false, false));
			}
		}
	}
}
