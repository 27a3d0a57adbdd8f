/*
 * Gives a server-side player a permanent fist-buff when they press the Cursed Fists key, if they
 * have the cursed_fists advancement, do not already have IMBUED_FISTS and have an addon
 * OutputLevel of at least 4. The player's curse technique number from the base mod's capability
 * picks one of six effects, applied by running an effect command as the player. The addon's own
 * IMBUED_FISTS effect is then added for every qualifying player, and a bluefist animation is sent
 * to trackers. IMBUED_FISTS is both the result and the guard, so a player who holds it gets
 * nothing from further presses.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class CursedFistsKeybindOnKeyPressedProcedure {
    /**
     * Expects the entity that pressed the key; world is not read, since every level access goes
     * through the entity itself.
     */
    public static void execute(LevelAccessor world, Entity entity) {
        // A null entity returns at once, before any capability lookup.
        if (entity == null)
            return;
        // All four checks must pass together: a non-player, an entity in a non-server level, a
        // player lacking the advancement, or one that already has IMBUED_FISTS all return silently
        // with no effect or animation.
        if (entity instanceof ServerPlayer _plr
                && _plr.m_9236_() instanceof ServerLevel
                && ProcedureSafety.hasAdvancement(_plr, "jujutsucraftaddon:cursed_fists")
                && !(entity instanceof LivingEntity _livEnt
                        && _livEnt.m_21023_(JujutsucraftaddonModMobEffects.IMBUED_FISTS.get()))) {
            // A missing addon capability falls back to a fresh PlayerVariables, so the threshold
            // is tested against its default OutputLevel. With OutputLevel 3 the whole block is
            // skipped; with 4 or more it runs.
            if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).OutputLevel >= 4) {
                // Each curse technique gets its own fist effect
                if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 2) {
                    {
                        // Each branch runs the same kind of command under a source built from the
                        // player, at permission level 4, so that @s resolves to this player. In
                        // the vanilla effect syntax the command gives an infinite effect at
                        // amplifier 254 with particles hidden.
                        Entity _ent = entity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel _sl) {
                            _sl.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_,
                                    _ent.m_20182_(), _ent.m_20155_(), _sl, 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _sl.m_7654_(), _ent),
                                    "effect give @s jjkueffects:fist_gojo_potion infinite 254 true");
                        }
                    }
                } else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 29) {
                    {
                        // Technique 29 differs from the branch above only in the effect id,
                        // fist_hakari_potion. The chain tests techniques in the order 2, 29, 21,
                        // 5, 1, 15, and at most one branch runs.
                        Entity _ent = entity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel _sl) {
                            _sl.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_,
                                    _ent.m_20182_(), _ent.m_20155_(), _sl, 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _sl.m_7654_(), _ent),
                                    "effect give @s jjkueffects:fist_hakari_potion infinite 254 true");
                        }
                    }
                } else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 21) {
                    {
                        Entity _ent = entity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel _sl) {
                            _sl.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_,
                                    _ent.m_20182_(), _ent.m_20155_(), _sl, 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _sl.m_7654_(), _ent),
                                    "effect give @s jjkueffects:fist_itadori_potion infinite 254 true");
                        }
                    }
                } else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 5) {
                    {
                        // As a traced example, PlayerCurseTechnique 5 fails the tests for 2, 29
                        // and 21 and lands here, giving fist_yuta_potion. A missing base
                        // capability falls back to a default PlayerVariables instead.
                        Entity _ent = entity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel _sl) {
                            _sl.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_,
                                    _ent.m_20182_(), _ent.m_20155_(), _sl, 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _sl.m_7654_(), _ent),
                                    "effect give @s jjkueffects:fist_yuta_potion infinite 254 true");
                        }
                    }
                } else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 1) {
                    {
                        Entity _ent = entity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel _sl) {
                            _sl.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_,
                                    _ent.m_20182_(), _ent.m_20155_(), _sl, 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _sl.m_7654_(), _ent),
                                    "effect give @s jjkueffects:fist_sukuna_potion infinite 254 true");
                        }
                    }
                } else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 15) {
                    {
                        // The last branch gives fist_mahito_potion for technique 15. A technique
                        // matching none of the six values, such as 7, gets no fist effect but
                        // still reaches the IMBUED_FISTS grant and the animation below.
                        Entity _ent = entity;
                        if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel _sl) {
                            _sl.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_,
                                    _ent.m_20182_(), _ent.m_20155_(), _sl, 4,
                                    _ent.m_7755_().getString(), _ent.m_5446_(), _sl.m_7654_(), _ent),
                                    "effect give @s jjkueffects:fist_mahito_potion infinite 254 true");
                        }
                    }
                }
                // IMBUED_FISTS is added for every technique value once the OutputLevel check
                // passes. Duration -1 makes it infinite and amplifier 1 is level II, with the
                // ambient and visible flags both false. Because it never expires, the guard above
                // blocks further presses for as long as the player has it.
                if (entity instanceof LivingEntity _entity) {
                    if (!_entity.m_9236_().m_5776_())
                        _entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.IMBUED_FISTS.get(), -1, 1,
                                (false), (false)));
                }
                // Plays the bluefist animation on the player's client and the clients tracking it.
                ExtensionAnimPlayPacket.sendToTrackers(_plr, "bluefist");
            }
        }
    }
}
