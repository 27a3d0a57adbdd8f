/*
 * Holds a caster in place and spreads the same lockdown to the entities around it. It plays an
 * animation on ErroEntity casters and clears a Mob's attack target. Then, only on the server side,
 * it stacks movement and cooldown effects on the caster and on each living entity within 20 blocks
 * that lacks the addon's SUKUNA effect. Every effect lasts 260 ticks, so each call resets them to
 * full length. Finally it zeroes the caster's cnt_x and cnt_start persistent counters.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.ErroEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SukunaAwaken2OnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof ErroEntity _erotEntity)
			_erotEntity.setAnimation("sukunawaken2");
		// Passing null clears the mob's current attack target; any exception is only printed, so
		// the effects below are still applied.
		if (entity instanceof Mob) {
			try {
				((Mob) entity).m_6710_(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Amplifier 254 is used with ambient and particles both false; the client-side check stops
		// effects from being added to the client copy of the entity.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 260, 254, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 260, 254, false, false));
		// COOLDOWN_TIME and UNSTABLE stack: the new amplifier is the current one plus one, or 1
		// when the effect is absent, so an existing amplifier of 2 becomes 3.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 260,
					(entity instanceof LivingEntity _livEnt27 && _livEnt27.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
							? _livEnt27.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19564_()
							: 0) + 1, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 260,
					(entity instanceof LivingEntity _livEnt33 && _livEnt33.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
							? _livEnt33.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19564_()
							: 0) + 1, false, false));
		// Unlike the two above, COOLDOWN_TIME_COMBAT keeps its current amplifier (0 when absent)
		// and only has its duration reset to 260.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 260, (entity instanceof LivingEntity _livEnt39
					&& _livEnt39.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
							? _livEnt39.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()).m_19564_()
							: 0),
					false, false));

		final Vec3 _center = new Vec3(x, y, z);
		// Inflating a zero-size box by 20 gives a 40-block cube centred on (x, y, z); the
		// predicate accepts every entity, and sorting by squared distance means nearer entities
		// receive their effects first.
		List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(20), e -> true).stream()
				.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
		for (Entity entityiterator : _entfound) {
			// Entities carrying the SUKUNA effect are skipped, and non-living ones fall through
			// every inner check untouched.
			if (!(entityiterator instanceof LivingEntity _entity
					&& _entity.m_21023_(JujutsucraftaddonModMobEffects.SUKUNA.get()))) {
				// Nearby entities get the amplifier-254 effect and the same stacking rules as the
				// caster, but not the second vanilla effect applied to the caster.
				if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 260, 254, false, false));
				if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 260, (entityiterator instanceof LivingEntity _livEnt48
							&& _livEnt48.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
									? _livEnt48.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19564_()
									: 0) + 1, false, false));
				if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 260, (entityiterator instanceof LivingEntity _livEnt54
							&& _livEnt54.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
									? _livEnt54.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19564_()
									: 0) + 1, false, false));
				if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 260,
							(entityiterator instanceof LivingEntity _livEnt60
									&& _livEnt60.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
											? _livEnt60.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()).m_19564_()
											: 0),
							false, false));
			}
		}
		// Both counters are written as doubles set to 0 on every call, after the effects, whatever
		// the entity's type.
		entity.getPersistentData().m_128347_("cnt_x", 0);
		entity.getPersistentData().m_128347_("cnt_start", 0);
	}
}
