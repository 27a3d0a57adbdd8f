/*
 * On a 1% roll, lifts an entity and the entity credited as its attacker into the air together,
 * plays a dash sound at the given point and gives both a 100-tick effect. Both rise 6 blocks, then
 * the first entity is moved to the attacker's new height. The effect placed on the attacker also
 * blocks the roll, so it works as a cooldown against repeat triggers.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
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
        if (entity == null || sourceentity == null) {
            return;
        }
        // The roll passes about once in a hundred calls; an attacker that is not a LivingEntity
        // cannot carry the effect, so it is never blocked.
        if (Math.random() <= 0.01 && (!(sourceentity instanceof LivingEntity _livEnt1) || !_livEnt1.m_21023_(Objects.requireNonNull(MobEffects.f_19591_)))) {
            if (world instanceof Level _level) {
                // The server broadcasts the sound to nearby players, while a client plays it only
                // for itself; requireNonNull throws if the sound is not in the Forge registry.
                if (!_level.m_5776_()) {
                    _level.m_5594_(null, Objects.requireNonNull(BlockPos.m_274561_(x, y, z)),
                            Objects.requireNonNull(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:dash"))), SoundSource.NEUTRAL, 1, 1);
                } else {
                    _level.m_7785_(x, y, z, Objects.requireNonNull(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:dash"))),
                            SoundSource.NEUTRAL, 1, 1, false);
                }
            }
            {
                Entity _ent = entity;
                // The entity is moved first; a ServerPlayer's connection is then sent the position
                // read back after the move, so that player's client follows it.
                _ent.m_6021_(entity.m_20185_(), entity.m_20186_() + 6, entity.m_20189_());
                if (_ent instanceof ServerPlayer _serverPlayer) {
                    _serverPlayer.f_8906_.m_9774_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
                }
            }
            {
                Entity _ent = sourceentity;
                _ent.m_6021_(sourceentity.m_20185_(), sourceentity.m_20186_() + 6, sourceentity.m_20189_());
                if (_ent instanceof ServerPlayer _serverPlayer) {
                    _serverPlayer.f_8906_.m_9774_(sourceentity.m_20185_(), sourceentity.m_20186_(), sourceentity.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
                }
            }
            {
                Entity _ent = entity;
                // Uses the attacker's Y after its own lift, so both end level: with the entity at
                // y=64 and the attacker at y=70, the entity goes to 70, the attacker to 76, then
                // the entity to 76.
                _ent.m_6021_(entity.m_20185_(), sourceentity.m_20186_(), entity.m_20189_());
                if (_ent instanceof ServerPlayer _serverPlayer) {
                    _serverPlayer.f_8906_.m_9774_(entity.m_20185_(), sourceentity.m_20186_(), entity.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
                }
            }
            if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19591_), 100, 0, false, false));
            }
            if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19591_), 100, 0, false, false));
            }
            if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19591_), 100, 0, false, false));
            }
            if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19591_), 100, 0, false, false));
            }
        }
    }
}
