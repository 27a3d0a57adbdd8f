/*
 * On each call it steps a counter in the entity's ForgeData, re-adds two permanent effects
 * whenever either is missing, and with a small random chance raises the OutputLevel player
 * variable. ForgeData is read and written by saving the whole entity to NBT and loading it back.
 * Every getValue call is therefore a full save of the entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class HeianOnEffectActiveTickProcedure {
    public static void execute(Entity entity) {
        if (entity == null)
            return;
        // Advance the cnt6 counter in ForgeData while it is running and below 100
        if (((new Object() {
            public double getValue() {
                CompoundTag tag = new CompoundTag();
                entity.m_20240_(tag);
                return tag.m_128469_("ForgeData").m_128459_("skill");
            }
        }.getValue()) != 107) && new Object() {
            public double getValue() {
                CompoundTag tag = new CompoundTag();
                entity.m_20240_(tag);
                return tag.m_128469_("ForgeData").m_128459_("cnt6");
            }
        }
                .getValue() > 0
                && new Object() {
                    public double getValue() {
                        CompoundTag tag = new CompoundTag();
                        entity.m_20240_(tag);
                        return tag.m_128469_("ForgeData").m_128459_("cnt6");
                    }
                }.getValue() < 100) {
            {
                // The write saves the entity, changes cnt6 inside the saved ForgeData, and loads
                // the whole tag back, so 42 becomes 43.
                CompoundTag _compTag = new CompoundTag();
                entity.m_20240_(_compTag);
                _compTag.m_128469_("ForgeData").m_128347_("cnt6", new Object() {
                    public double getValue() {
                        CompoundTag tag = new CompoundTag();
                        entity.m_20240_(tag);
                        return tag.m_128469_("ForgeData").m_128459_("cnt6");
                    }
                }.getValue() + 1);
                entity.m_20258_(_compTag);
            }
        }
        // The effect is re-added only when it is absent and only on the server, so an existing
        // instance is left as it is, whatever its amplifier or duration.
        if ((entity instanceof LivingEntity _livEnt2 && _livEnt2.m_21023_(MobEffects.f_19605_)) == false) {
            if (entity instanceof LivingEntity _entity) {
                if (!_entity.m_9236_().m_5776_())
                    _entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 1, false, false));
            }
        }
        // This uses the same absent-only, server-only pattern for a second permanent effect at
        // amplifier 6.
        if ((entity instanceof LivingEntity _livEnt7 && _livEnt7.m_21023_(MobEffects.f_19598_)) == false) {
            if (entity instanceof LivingEntity _entity) {
                if (!_entity.m_9236_().m_5776_())
                    _entity.m_7292_(new MobEffectInstance(MobEffects.f_19598_, -1, 6, false, false));
            }
        }
        // The roll passes in about one call out of 1200. For whole values, the <= 4 check lets
        // OutputLevel climb from 4 to 5 but never past 5.
        if (Math.random() < 0.0008333333535119891) {
            if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).OutputLevel) <= 4) {
                {
                    // The new value is computed from the capability or from fresh defaults, but it
                    // is stored and synced only if the capability exists.
                    double _setval = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                            .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).OutputLevel) + 1;
                    entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,
                            null).ifPresent(capability -> {
                                capability.OutputLevel = _setval;
                                capability.syncPlayerVariables(entity);
                            });
                }
            }
        }
    }
}
