/*
 * Replaces the base mod's per-tick second-technique procedure for players by choosing which second
 * cursed technique the player's capability should hold. The choice runs on the server every sixth
 * tick and takes the first matching case: the loudspeaker, then the Sukuna effect, then the
 * addon's SecondAllowed flag, then a death painting stack of at least 9, then a fallback to the
 * primary technique. When a case writes a new value, it stores the speed attribute value in the
 * addon capability and plays a click sound. It then sets noChangeTechnique, runs the base
 * key-change procedure and applies the addon trait fix, in that order.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.FixTraitAfterTechniqueSwitchProcedure;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.PlayerTickSecondTechniqueProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnInsideItemProcedure;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerTickSecondTechniqueProcedure.class, priority = 1000000)
public abstract class PlayerSecondTechniqueMixin {

    /**
     * Injecting at HEAD with cancellable lets this method stand in for the whole static execute.
     * Its parameters mirror execute's signature, with the CallbackInfo added at the end.
     */
    @Inject(at = @At("HEAD"), method = "execute", remap = false, cancellable = true)
    private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {

        // Only players are handled; the logic runs on the server every 6 ticks
        if (!(entity instanceof Player)) {
            // Non-players return without cancelling, so the base procedure still runs unchanged
            // for them.
            return;
        }
        // For example, a tick counter of 12 passes and 13 does not, so a player is handled on one
        // tick in six.
        if (entity instanceof ServerPlayer _serverPlayer && _serverPlayer.f_19797_ % 6 == 0) {
           ci.cancel(); // Cancels the original procedure
        } else {
            // Both branches cancel, so for players the base procedure never runs; on the client
            // and on the skipped ticks nothing changes.
            ci.cancel();
            return;
        }
        // Main procedure start

        if (entity == null)
            return;

        // Set only when a branch writes a different PlayerCurseTechnique2; the sound, flag and
        // follow-up procedures at the end depend on it. The death painting branch writes 10
        // without setting it.
        boolean changeTechnique = false;

        // The labeled block lets the loudspeaker case jump past everything else; the remaining
        // cases form an if/else-if chain, so only the first match applies.
        techniqueSelection: {
            { // An unused loudspeaker in the main hand, off cooldown, selects technique 3 as the second
                // Starts as the empty stack, so an entity that is not a LivingEntity never matches
                // the loudspeaker.
                ItemStack _stk = ItemStack.f_41583_;
                if (entity instanceof LivingEntity _entGetArmor)
                    _stk = _entGetArmor.m_21205_();
                if (_stk.m_41720_() == JujutsucraftModItems.LOUDSPEAKER.get()) {
                    ItemStack _stk2 = ItemStack.f_41583_;
                    if (entity instanceof LivingEntity _entGetArmor)
                        _stk2 = _entGetArmor.m_21205_();
                    if (_stk2.m_41784_().m_128471_("Used") == false) {
                        // The cooldown is checked against the item in the same hand. A loudspeaker
                        // on cooldown or already used falls through to the other cases instead of
                        // breaking out.
                        if (!(entity instanceof Player _plyr1 && _plyr1.m_36335_().m_41519_((entity instanceof LivingEntity _ent ? _ent.m_21205_() : ItemStack.f_41583_).m_41720_()))) {
                            // SecondTechnique is set even when the second technique is already 3;
                            // only changeTechnique depends on the value differing.
                            boolean _setval = true;
                            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                                capability.SecondTechnique = _setval;
                                capability.syncPlayerVariables(entity);
                            });
                            if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                    .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 != 3) {
                                {
                                    double _setval2 = 3;
                                    entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                            .ifPresent(capability -> {
                                                capability.PlayerCurseTechnique2 = _setval2;
                                                capability.syncPlayerVariables(entity);
                                            });
                                }
                                changeTechnique = true;
                            }
                            // Reached whether or not the value changed, so a usable loudspeaker
                            // always outranks the Sukuna effect and the later cases.
                            break techniqueSelection;
                        }
                    }
                }
            }

            // The Sukuna effect forces second technique 1, and SecondTechnique is set only when
            // that value actually changes.
            if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
                if ((double) ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2) != 1) {
                    {
                        double _setval = 1;
                        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                            capability.PlayerCurseTechnique2 = _setval;
                            capability.syncPlayerVariables(entity);
                        });
                        boolean _setval1 = true;
                        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                            capability.SecondTechnique = _setval1;
                            capability.syncPlayerVariables(entity);
                        });
                    }
                    changeTechnique = true;
                }
                // Checked independently of the change above: when the second technique was already
                // 1, SecondTechnique is still set true when the primary technique is 21.
                if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 21) {
                    {
                        boolean _setval = true;
                        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                            capability.SecondTechnique = _setval;
                            capability.syncPlayerVariables(entity);
                        });
                    }
                }
            } else if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).SecondAllowed == true) {
                // Two capabilities are involved here: the addon's SecondTechnique is a number that
                // is copied into the base PlayerCurseTechnique2 when they differ, while the base
                // SecondTechnique is a boolean flag set true.
                if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 != (entity
                        .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).SecondTechnique) {
                    {
                        double _setval = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).SecondTechnique;
                        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                            capability.PlayerCurseTechnique2 = _setval;
                            capability.syncPlayerVariables(entity);
                        });
                        boolean _setval1 = true;
                        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                            capability.SecondTechnique = _setval1;
                            capability.syncPlayerVariables(entity);
                        });
                    }
                    changeTechnique = true;
                }
            } else if (ReturnInsideItemProcedure.execute(entity).m_41720_() == JujutsucraftModItems.DEATH_PAINTING.get()
                    && ReturnInsideItemProcedure.execute(entity).m_41613_() >= 9) {
                // Needs the item returned by ReturnInsideItemProcedure to be a death painting with
                // a count of 9 or more; a count of 8 falls to the fallback case. SecondTechnique
                // is left untouched here.
                if ((double) ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2) != 10) {
                    {
                        double _setval = 10;
                        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                            capability.PlayerCurseTechnique2 = _setval;
                            capability.syncPlayerVariables(entity);
                        });
                    }
                }
            } else {
                {
                    // Fallback: clears the second-technique flag and mirrors the primary
                    // technique. For example, primary 5 with second 3 makes second 5 and marks a
                    // change, while equal values mark none.
                    boolean _setval = false;
                    entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                        capability.SecondTechnique = _setval;
                        capability.syncPlayerVariables(entity);
                    });
                }
                if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 != (entity
                        .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique) {
                    {
                        double _setval = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique;
                        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                            capability.PlayerCurseTechnique2 = _setval;
                            capability.syncPlayerVariables(entity);
                        });
                    }
                    changeTechnique = true;
                }
            }
        }
        if (changeTechnique) {
            // Save true base speed and sync it to the client
            if (entity instanceof LivingEntity livingEntity) {
                net.minecraft.world.entity.ai.attributes.AttributeInstance speedAttr = livingEntity
                        .m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
                if (speedAttr != null) {
                    // Read before the key-change and trait-fix procedures run, so TrueSpeed holds
                    // the attribute value from before the switch.
                    double trueBase = speedAttr.m_22115_();
                    entity.getCapability(com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                            .ifPresent(cap -> {
                                cap.TrueSpeed = trueBase;
                                cap.syncPlayerVariables(entity);
                            });
                }
            }
            {
                Entity _ent = entity;
                // The command runs only on the server, with permission level 4 at the player's
                // position and with the player as the source entity, so @s targets this player
                // alone.
                if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
                    Objects.requireNonNull(_ent.m_20194_()).m_129892_().m_230957_(
                            new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(),
                                    (ServerLevel) _ent.m_9236_(), 4, _ent.m_7755_().getString(), _ent.m_5446_(),
                                    Objects.requireNonNull(_ent.m_20194_()), _ent),
                            "playsound ui.button.click master @s");
                }
            }
            {
                // Set before the key-change procedure runs; that procedure is called with the same
                // world, coordinates and entity this tick received.
                boolean _setval = true;
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    capability.noChangeTechnique = _setval;
                    capability.syncPlayerVariables(entity);
                });
            }
            // The trait fix runs after the key-change procedure, so it sees the technique state
            // that procedure left behind.
            KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, entity);
            // Apply trait fix after technique switch
            FixTraitAfterTechniqueSwitchProcedure.execute(entity);
        }
    }

}
