/*
 * Starts the awakening effect. It runs three commands as the entity, marks the six-eyes flag in
 * the jujutsucraft player capability, and plays the jujutsucraftaddon:purplefinal sound at the
 * given coordinates. The commands only run where the entity's level has m_5776_() false and a
 * server is present.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class AwakeningEffectStartedappliedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        {
            // All three blocks build the same CommandSourceStack. Permission level 4 lets commands
            // such as advancement and effect run, and passing the entity as source makes @s
            // resolve to it.
            Entity _ent = entity;
            if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                Objects.requireNonNull(_ent.m_20194_()).m_129892_().m_230957_(
                    new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(),
                        (ServerLevel) _ent.m_9236_(), 4, _ent.m_7755_().getString(), _ent.m_5446_(),
                        Objects.requireNonNull(_ent.m_20194_()), _ent),
                    "heal");
            }
        }
        {
            Entity _ent = entity;
            if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                // In the standard effect syntax this gives infinity_effect for 300 seconds at
                // amplifier 255, with particles hidden by the trailing true.
                Objects.requireNonNull(_ent.m_20194_()).m_129892_().m_230957_(
                    new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(),
                        (ServerLevel) _ent.m_9236_(), 4, _ent.m_7755_().getString(), _ent.m_5446_(),
                        Objects.requireNonNull(_ent.m_20194_()), _ent),
                    "effect give @s jujutsucraft:infinity_effect 300 255 true");
            }
        }
        {
            Entity _ent = entity;
            if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                Objects.requireNonNull(_ent.m_20194_()).m_129892_().m_230957_(
                    new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(),
                        (ServerLevel) _ent.m_9236_(), 4, _ent.m_7755_().getString(), _ent.m_5446_(),
                        Objects.requireNonNull(_ent.m_20194_()), _ent),
                    "advancement grant @s only jujutsucraft:advancement_six_eyes");
            }
        }
        // Entities without this capability skip this step. For those with it, syncPlayerVariables
        // sends the changed FlagSixEyes value on after it is set.
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.FlagSixEyes = true;
            capability.syncPlayerVariables(entity);
        });
        // When m_5776_() is false, m_5594_ plays the sound at the block position with a null
        // player. Otherwise m_7785_ plays it at the exact coordinates with false as the last
        // argument.
        if (world instanceof Level _level) {
            if (!_level.m_5776_()) {
                _level.m_5594_(null, BlockPos.m_274561_(x, y, z),
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:purplefinal")),
                    SoundSource.NEUTRAL, 1.0F, 1.0F);
            } else {
                _level.m_7785_(x, y, z,
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:purplefinal")),
                    SoundSource.NEUTRAL, 1.0F, 1.0F, false);
            }
        }
    }
}
