/*
 * On a 1% roll per call, lifts both the hit entity and the source entity six blocks, plays a dash
 * sound, snaps the target to the source's new height and gives both a 100-tick effect. If the
 * source already has that effect, the roll does nothing, which stops a lift from chaining while
 * the effect lasts. After each move of a player, its position is also sent through that player's
 * connection so the client sees the teleport.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class AirCombatProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		// Math.random() returns a value in [0, 1), so this passes on roughly one call in a
		// hundred.
		if (Math.random() <= 0.01) {
			// This is the same effect that is applied at the end, so a source still under it from
			// an earlier trigger cannot lift again.
			if (sourceentity instanceof LivingEntity _living3 && _living3.m_21023_(MobEffects.f_19591_))
				return;
			if (world instanceof Level _level) {
				// The server broadcasts the sound to nearby players, while the client side only
				// plays it locally.
				if (!_level.m_5776_()) {
					_level.m_5594_(null, BlockPos.m_274561_(x, y, z), (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:dash")), SoundSource.NEUTRAL, 1, 1);
				} else {
					_level.m_7785_(x, y, z, (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:dash")), SoundSource.NEUTRAL, 1, 1, false);
				}
			}
			// Each entity moves relative to its own current height; for example, a target at y=64
			// goes to 70.
			entity.m_6021_(entity.m_20185_(), entity.m_20186_() + 6, entity.m_20189_());
			if (entity instanceof ServerPlayer _serverPlayer) {
				_serverPlayer.f_8906_.m_9774_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
			}
			sourceentity.m_6021_(sourceentity.m_20185_(), sourceentity.m_20186_() + 6, sourceentity.m_20189_());
			if (sourceentity instanceof ServerPlayer _serverPlayer) {
				_serverPlayer.f_8906_.m_9774_(sourceentity.m_20185_(), sourceentity.m_20186_(), sourceentity.m_20189_(), sourceentity.m_146908_(), sourceentity.m_146909_());
			}
			// The target is then set to the source's new Y: if the source went from 66 to 72, the
			// target ends at 72 wherever it was, so both hang level in the air.
			entity.m_6021_(entity.m_20185_(), sourceentity.m_20186_(), entity.m_20189_());
			if (entity instanceof ServerPlayer _serverPlayer) {
				_serverPlayer.f_8906_.m_9774_(entity.m_20185_(), sourceentity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
			}
			// 100 ticks is 5 seconds at 20 ticks per second, at amplifier 0 with the ambient and
			// visible flags off; the effect is only added on the server side.
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false));
			if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false));
			if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false));
		}
	}
}
