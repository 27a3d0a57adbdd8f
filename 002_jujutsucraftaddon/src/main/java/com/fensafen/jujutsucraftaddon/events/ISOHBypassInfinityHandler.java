/*
 * Lets hits from anyone holding the Inverted Spear of Heaven or the Black Rope get through a
 * target's Infinity effect, on the server only. The attack event finds the attacker, removes
 * Infinity, saves its duration and amplifier in the target's persistent data, and clears
 * invulnerability. The next hurt event puts the effect back. The two events share state only
 * through three persistent-data keys on the target, so for each hit the attack handler must run
 * before the hurt handler.
 */
package com.fensafen.jujutsucraftaddon.events;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Inverted Spear of Heaven / Black Rope bypass Infinity.
 * Removes infinity from the target while the attacker uses these weapons and restores it afterwards.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class ISOHBypassInfinityHandler {
    /**
     * Matching is by registry id string, so a null or empty stack, or an item with no registry
     * key, never counts as the spear.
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
     * Gives the living entity behind a hit: the source itself if it is living, otherwise a
     * projectile's living owner. Any other case gives null, and the callers then fall back to the
     * direct entity.
     */
    private static LivingEntity getAttacker(Entity directOrTrueSource) {
        if (directOrTrueSource instanceof LivingEntity le)
            return le;
        if (directOrTrueSource instanceof Projectile projectile) {
            Object owner = projectile.m_19749_();
            if (owner instanceof LivingEntity le)
                return le;
        }
        return null;
    }

    /**
     * Either hand counts, so a Black Rope held only in the off hand still bypasses; a null
     * attacker never does.
     */
    private static boolean shouldBypass(LivingEntity attacker) {
        if (attacker == null)
            return false;
        ItemStack main = attacker.m_21205_();
        ItemStack off = attacker.m_21206_();
        return isISOH(main) || isISOH(off) || isBlackRope(main) || isBlackRope(off);
    }

    private static void disableInfinityOneTick(LivingEntity target) {
        if (target == null)
            return;

        // This counts restore calls, not game ticks. The bypass attack sets it to 1 and its own
        // hurt event lowers it to 0 and restores Infinity. If that hurt event never fires, the
        // next hurt event or non-bypass attack on this target restores it.
        target.getPersistentData().m_128405_("jjku_isoh_bypass_tick", 1);

        // Saving and removal happen only when Infinity is present. If a second bypass attack comes
        // before the restore, the effect is already gone, so the first saved duration and
        // amplifier are kept while the counter is set back to 1.
        if (target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) {
            MobEffectInstance inst = target.m_21124_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
            if (inst != null) {
                target.getPersistentData().m_128405_("jjku_isoh_inf_dur", inst.m_19557_());
                target.getPersistentData().m_128405_("jjku_isoh_inf_amp", inst.m_19564_());
                target.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
            }
        }
        // Ensure the hit lands.
        target.f_19802_ = 0;
        target.f_20916_ = 0;
    }

    private static void restoreInfinityIfNeeded(LivingEntity target) {
        if (target == null)
            return;
        // Missing keys read as 0, so a target never hit by a bypass weapon returns here at once.
        int t = target.getPersistentData().m_128451_("jjku_isoh_bypass_tick");
        if (t <= 0)
            return;
        t--;
        target.getPersistentData().m_128405_("jjku_isoh_bypass_tick", t);
        // Example: the attack sets the counter to 1 and this call lowers it to 0, so Infinity
        // comes back with the duration it had when it was removed. If nothing was saved, dur reads
        // 0 and no effect is added, but all three keys are still cleared.
        if (t == 0) {
            int dur = target.getPersistentData().m_128451_("jjku_isoh_inf_dur");
            int amp = target.getPersistentData().m_128451_("jjku_isoh_inf_amp");
            if (dur > 0) {
                target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), dur, amp,
                        false, false));
            }
            target.getPersistentData().m_128473_("jjku_isoh_inf_dur");
            target.getPersistentData().m_128473_("jjku_isoh_inf_amp");
            target.getPersistentData().m_128473_("jjku_isoh_bypass_tick");
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        // Client-side events are skipped, so the effect is saved and removed only once, on the
        // server.
        if (target == null || target.m_9236_().m_5776_())
            return;

        Entity srcEntity = event.getSource().m_7639_();
        LivingEntity attacker = getAttacker(srcEntity);
        // Fallback for sources that give no living attacker: the direct entity is used instead.
        if (attacker == null && event.getSource().m_7640_() instanceof LivingEntity le) {
            attacker = le;
        }

        if (!shouldBypass(attacker)) {
            // Make sure infinity doesn't stay disabled from previous hits.
            restoreInfinityIfNeeded(target);
            return;
        }

        disableInfinityOneTick(target);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target == null || target.m_9236_().m_5776_())
            return;

        // Restore infinity early in the hurt pipeline.
        restoreInfinityIfNeeded(target);

        Entity srcEntity = event.getSource().m_7639_();
        LivingEntity attacker = getAttacker(srcEntity);
        if (attacker == null && event.getSource().m_7640_() instanceof LivingEntity le) {
            attacker = le;
        }

        // Only for bypass hits, invulnerability is cleared a second time after the attack step so
        // that this damage is not dropped.
        if (!shouldBypass(attacker))
            return;

        // Ensure the hit lands.
        target.f_19802_ = 0;
    }
}
