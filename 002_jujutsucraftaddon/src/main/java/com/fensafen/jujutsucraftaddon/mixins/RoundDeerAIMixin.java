/*
 * Takes over AIRoundDeerProcedure.execute for living entities: the head injection cancels the
 * original body and runs its own steps instead. Each call runs the shared AI step and
 * FollowEntityProcedure, then grants lasting Strength and Resistance scaled from the persisted
 * "Strength" value and the attack attribute. It also slows the entity based on its current target
 * and heals it while Reverse Cursed Technique is active, before handing off to
 * DeerBuffedProcedure. Per-entity state is kept in the persistent data keys "cnt_x" and
 * "deer_rct_tick" and carries over from one call to the next.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.entity.PartialRikaEntity;
import com.fensafen.jujutsucraftaddon.procedures.DeerBuffedProcedure;

import java.util.ArrayList;
import java.util.Iterator;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIActiveProcedure;
import net.mcreator.jujutsucraft.procedures.AIRoundDeerProcedure;
import net.mcreator.jujutsucraft.procedures.FollowEntityProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AIRoundDeerProcedure.class, priority = -10000)
public abstract class RoundDeerAIMixin {

    @Inject(
            method = "execute",
            at = @At("HEAD"),
            remap = false,
            cancellable = true)
    private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Entities that are not living, or that fail the m_6084_ check, return before the cancel,
        // so the original procedure body still runs for them.
        if (!(entity instanceof LivingEntity _livEnt && _livEnt.m_6084_()))
            return;

        // From here on the original procedure body never runs, so every step it would have taken
        // has to be done below.
        ci.cancel();

        AIActiveProcedure.execute(world, x, y, z, entity);

        if (!(entity instanceof PartialRikaEntity)) {
            FollowEntityProcedure.execute(world, entity);
        }

        // _livEnt2: same reference as _livEnt, used for the ATTACK_DAMAGE lookup
        LivingEntity _livEnt2 = _livEnt;

        // Math.round rounds half up. For example, Strength 5 gives round(2.5) = 3, so num1 = 7;
        // Strength 0 gives num1 = 4.
        double num1 = 4 + Math.round(entity.getPersistentData().m_128459_("Strength") * 0.5D);

        AttributeInstance _atkAttr = _livEnt2.m_21051_(Attributes.f_22281_);
        double atkBase = _atkAttr != null ? _atkAttr.m_22115_() : 0;
        // The result is capped at 3 and floored. With num1 = 7 and an attack value of 2, (7 + 6) /
        // 4 = 3.25, which is capped to 3. With no attack attribute, 7 / 4 = 1.75, which floors to
        // 1.
        double num2 = Math.round(Math.floor(Math.min((num1 + atkBase * 3) / 4, 3)));

        // Strength: apply only when entity has no Strength at all
        if (!_livEnt.m_21023_(MobEffects.f_19600_)) {
            if (!_livEnt.m_9236_().m_5776_()) {
                // The duration is effectively endless, and it is only applied when no Strength is
                // present. A later change to the "Strength" data therefore does not change an
                // effect that is already running.
                _livEnt.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, (int) num1, false, false));
            }
        }

        // Resistance: apply only when active effect amplifier is below the calculated value
        MobEffectInstance _resEff = _livEnt.m_21124_(MobEffects.f_19606_);
        // A missing effect counts as amplifier 0, so when num2 is 0 and there is no Resistance, 0
        // < 0 fails and no Resistance is added.
        int resAmp = (_livEnt.m_21023_(MobEffects.f_19606_) && _resEff != null) ? _resEff.m_19564_() : 0;
        if (resAmp < num2) {
            if (!_livEnt.m_9236_().m_5776_()) {
                _livEnt.m_7292_(new MobEffectInstance(MobEffects.f_19606_, Integer.MAX_VALUE, (int) num2, false, false));
            }
        }

        // Only Mob instances can have a target; for any other entity the else branch resets the
        // counter.
        LivingEntity target = (entity instanceof Mob _mbEnt) ? _mbEnt.m_5448_() : null;

        if (target != null) {
            // Counts calls in a row that have a target; the else branch resets it to 0 as soon as
            // the target is gone.
            entity.getPersistentData().m_128347_("cnt_x", entity.getPersistentData().m_128459_("cnt_x") + 1);

            if (!target.getPersistentData().m_128471_("CursedSpirit")) {
                // Target is not a cursed spirit
                if (!_livEnt.m_9236_().m_5776_()) {
                    // This 20-tick slowness at amplifier 9 is applied again on every call for as
                    // long as the target stays, so it does not run out.
                    _livEnt.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 9, false, false));
                }
            } else {
                // Target is a cursed spirit — slow down while the first player with the same friend_num is sneaking
                if (entity.getPersistentData().m_128459_("friend_num") != 0) {
                    // A friend_num of 0 skips the search entirely. The loop walks over a copy of
                    // the level's player list.
                    for (Entity p : new ArrayList<>(world.m_6907_())) {
                        if (entity.getPersistentData().m_128459_("friend_num") == p.getPersistentData().m_128459_("friend_num")) {
                            if (p.m_6144_()) {
                                if (!_livEnt.m_9236_().m_5776_()) {
                                    _livEnt.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 9, false, false));
                                }
                            }
                            // The loop stops at the first player whose friend_num matches, whether
                            // or not that player is sneaking.
                            break;
                        }
                    }
                }
            }
        } else {
            entity.getPersistentData().m_128347_("cnt_x", 0);
        }

        // Reverse Cursed Technique regen: heal every 20 ticks
        if (_livEnt.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
            if (!_livEnt.m_9236_().m_5776_()) {
                // The counter goes up once per call. For example, a stored 19 becomes 20, which
                // heals 2 and stores 0 again, so healing happens on every 20th call.
                double t = entity.getPersistentData().m_128459_("deer_rct_tick") + 1;
                if (t >= 20) {
                    t = 0;
                    _livEnt.m_5634_(2);
                }
                entity.getPersistentData().m_128347_("deer_rct_tick", t);
            }
        } else {
            // Resetting while the effect is absent makes the next Reverse Cursed Technique period
            // start counting again from zero.
            entity.getPersistentData().m_128347_("deer_rct_tick", 0);
        }

        // Buff procedure runs last
        DeerBuffedProcedure.execute(world, x, y, z, entity);
    }
}
