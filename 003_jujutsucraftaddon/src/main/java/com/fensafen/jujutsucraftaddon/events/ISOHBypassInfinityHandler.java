/*
 * Removes the target's infinity effect for one hit when the attacker holds one of two items,
 * matched by registry id, or is a Mahoraga-type attacker whose head item has adapted far enough,
 * and puts it back on a later event. onLivingAttack resolves the attacker and either arms a bypass
 * through disableInfinityOneTick or counts down a pending one through restoreInfinityIfNeeded.
 * onLivingHurt always counts down first, then clears the invulnerability timer for bypassing
 * attackers. The two handlers share state only through three persistent-data keys on the target:
 * the counter, the saved duration and the saved amplifier. Both run on the server side only.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.entity.IgrisEntity;
import com.fensafen.jujutsucraftaddon.entity.Shadow1Entity;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class ISOHBypassInfinityHandler {

    /**
     * Matches on the full registry id string, so the check depends only on which item the stack
     * holds, not on its tags or count.
     */
    private static boolean isISOH(ItemStack stack) {
        if (stack == null || stack.m_41619_())
            return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.toString().equals("jujutsucraft:inverted_spear_of_heaven");
    }

    private static boolean isBlackRope(ItemStack stack) {
        if (stack == null || stack.m_41619_())
            return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.toString().equals("jujutsucraft:black_rope");
    }

    /**
     * Resolves a living entity directly, or through a projectile's owner; for example, an arrow
     * shot by a zombie yields the zombie, and an ownerless projectile yields null.
     */
    private static LivingEntity getAttacker(Entity directOrTrueSource) {
        if (directOrTrueSource instanceof LivingEntity le)
            return le;
        if (directOrTrueSource instanceof Projectile proj) {
            Entity owner = proj.m_19749_();
            if (owner instanceof LivingEntity le2)
                return le2;
        }
        return null;
    }

    /**
     * Any single check passing is enough. Entities that lack a capability are checked against a
     * freshly built default variables object instead.
     */
    private static boolean isMahoragaAttacker(LivingEntity attacker) {
        if (attacker == null)
            return false;
        if (attacker.getPersistentData().m_128459_("IsMahoraga") == 1.0d)
            return true;

        JujutsucraftaddonModVariables.PlayerVariables addonVars = attacker
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        if (addonVars.Mahoraga == 1.0d)
            return true;

        JujutsucraftModVariables.PlayerVariables jjcVars = attacker
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Technique value 16 counts in either the primary or the secondary slot.
        if (jjcVars.PlayerCurseTechnique == 16.0d || jjcVars.PlayerCurseTechnique2 == 16.0d)
            return true;

        if (attacker instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)
            return true;

        // Igris and Shadow1 count as Mahoraga as well.
        return attacker instanceof IgrisEntity || attacker instanceof Shadow1Entity;
    }

    /**
     * Both conditions are needed: a Mahoraga-type attacker and a head item whose skill205 tag
     * value is at least 100. A value of 99.9 fails, and 100 passes.
     */
    private static boolean hasMahoragaInfinityAdapt(LivingEntity attacker) {
        if (!isMahoragaAttacker(attacker))
            return false;
        ItemStack head = attacker.m_6844_(EquipmentSlot.HEAD);
        if (head.m_41619_())
            return false;
        return head.m_41784_().m_128459_("skill205") >= 100.0d;
    }

    /**
     * The hand checks come first, so the capability lookups in the Mahoraga test only run when
     * neither hand matches.
     */
    private static boolean shouldBypass(LivingEntity attacker) {
        if (attacker == null)
            return false;
        ItemStack main = attacker.m_21205_();
        ItemStack off = attacker.m_21206_();
        return isISOH(main) || isISOH(off) || isBlackRope(main) || isBlackRope(off) || hasMahoragaInfinityAdapt(attacker);
    }

    /**
     * The counter counts events, not ticks. The attack event sets it to 1, and the hurt event for
     * the same hit drops it to 0 and restores infinity. If that hurt event never fires, the next
     * event does. Duration and amplifier are stored only if infinity was actually present.
     */
    private static void disableInfinityOneTick(LivingEntity target) {
        if (target == null)
            return;

        // Marks the pending bypass so a later event can restore infinity.
        target.getPersistentData().m_128405_("jjku_isoh_bypass_tick", 1);

        // Remove infinity, remembering its duration and amplifier.
        if (target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) {
            MobEffectInstance inst = target.m_21124_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
            if (inst != null) {
                // When infinity was already removed by an earlier bypass still pending, this
                // branch is skipped and the earlier saved duration and amplifier stay in place for
                // the restore.
                target.getPersistentData().m_128405_("jjku_isoh_inf_dur", inst.m_19557_());
                target.getPersistentData().m_128405_("jjku_isoh_inf_amp", inst.m_19564_());
                // Removal has to come after the instance is read, because the duration and
                // amplifier are taken from it.
                target.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
            }
        }

        // Reset invulnerability and hurt timers.
        target.f_19802_ = 0;
        target.f_20916_ = 0;
    }

    /**
     * With the counter at 1, it writes 0, re-adds infinity and deletes all three keys. A counter
     * of 0 or a missing key returns at once. The restored effect uses the duration saved at
     * removal, not the time that is actually left.
     */
    private static void restoreInfinityIfNeeded(LivingEntity target) {
        if (target == null)
            return;
        int t = target.getPersistentData().m_128451_("jjku_isoh_bypass_tick");
        if (t <= 0)
            return;
        target.getPersistentData().m_128405_("jjku_isoh_bypass_tick", t - 1);
        if (t - 1 == 0) {
            int dur = target.getPersistentData().m_128451_("jjku_isoh_inf_dur");
            int amp = target.getPersistentData().m_128451_("jjku_isoh_inf_amp");
            // A duration of 0 means nothing was saved, because the key is absent, so no effect is
            // added. For example, a saved dur of 200 and amp of 1 give infinity back with 200
            // ticks at amplifier 1, with the ambient and particle flags both false.
            if (dur > 0) {
                target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), dur, amp, false,
                        false));
            }
            // Deleting the keys lets the next bypass start from a clean state, rather than
            // restoring stale values.
            target.getPersistentData().m_128473_("jjku_isoh_inf_dur");
            target.getPersistentData().m_128473_("jjku_isoh_inf_amp");
            target.getPersistentData().m_128473_("jjku_isoh_bypass_tick");
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target == null)
            return;
        // Persistent data and effects are changed only on the logical server.
        if (target.m_9236_().m_5776_())
            return;

        Entity srcEntity = event.getSource().m_7639_();
        LivingEntity attacker = getAttacker(srcEntity);
        // When the causing entity does not resolve to a living attacker, the direct entity is
        // tried instead.
        if (attacker == null && event.getSource().m_7640_() instanceof LivingEntity le2)
            attacker = le2;

        if (!shouldBypass(attacker)) {
            // Normal attacks count down a pending bypass and restore infinity.
            restoreInfinityIfNeeded(target);
            return;
        }

        // A further bypassing hit re-arms the counter to 1 even while a restore is pending.
        disableInfinityOneTick(target);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target == null)
            return;
        if (target.m_9236_().m_5776_())
            return;

        // Count down a pending bypass and restore infinity when it runs out.
        restoreInfinityIfNeeded(target);

        // Resolves the attacker the same way the attack handler does. This happens after the
        // countdown, so a bypassing hit gets infinity back within its own hurt event.
        Entity srcEntity = event.getSource().m_7639_();
        LivingEntity attacker = getAttacker(srcEntity);
        if (attacker == null && event.getSource().m_7640_() instanceof LivingEntity le2)
            attacker = le2;

        if (shouldBypass(attacker)) {
            // Make sure nothing adds invulnerable ticks this hit.
            target.f_19802_ = 0;
        }
    }
}
