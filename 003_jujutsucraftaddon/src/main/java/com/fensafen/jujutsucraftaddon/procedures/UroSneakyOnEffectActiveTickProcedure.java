/*
 * Runs each tick while the effect is active. It keeps the bearer invisible, then goes through
 * every other entity within a 20-block cube around the given point, nearest first. Each of those
 * entities is blinded unless it is already blind, and its cnt_x and cnt_target counters are zeroed
 * both in persistent data and through a save-and-reload of the entity's tag.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class UroSneakyOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A 40-tick invisibility is reapplied every tick, so it never runs out while the effect
		// lasts and ends about two seconds after it stops.
		if (entity instanceof LivingEntity _entGetArmor && !entity.level().isClientSide())
			_entGetArmor.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false));
		// AABB.ofSize is centred on the point, so the box reaches 10 blocks each way.
		for (Entity entityiterator : world.getEntitiesOfClass(Entity.class, AABB.ofSize(new Vec3(x, y, z), 20, 20, 20), e -> true).stream()
				.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.distanceToSqr(new Vec3(x, y, z)))).toList()) {
			if (!(entityiterator == entity)) {
				// An entity that is already blind keeps its current blindness instead of having it
				// refreshed; otherwise it gets 60 ticks at amplifier 254 (level 255).
				if (!(entityiterator instanceof LivingEntity _livEnt2 && _livEnt2.hasEffect(MobEffects.BLINDNESS))) {
					if (entityiterator instanceof LivingEntity _entity && !entityiterator.level().isClientSide())
						_entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 254, false, false));
				}
				(entityiterator.getPersistentData()).putDouble("cnt_x", 0);
				(entityiterator.getPersistentData()).putDouble("cnt_target", 0);
				{
					// Writes cnt_target into the ForgeData compound of a full save, then reloads
					// the entity from that tag.
					CompoundTag _tag = new CompoundTag();
					entityiterator.saveWithoutId(_tag);
					CompoundTag _forgeData = _tag.getCompound("ForgeData");
					_forgeData.putDouble("cnt_target", 0);
					entityiterator.load(_tag);
				}
				{
					CompoundTag _tag = new CompoundTag();
					entityiterator.saveWithoutId(_tag);
					CompoundTag _forgeData = _tag.getCompound("ForgeData");
					_forgeData.putDouble("cnt_x", 0);
					entityiterator.load(_tag);
				}
			}
		}
	}
}
