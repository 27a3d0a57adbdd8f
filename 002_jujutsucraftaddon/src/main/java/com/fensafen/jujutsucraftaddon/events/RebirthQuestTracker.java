/*
 * Turns kills and combat feats into rebirth quest progress through RebirthManager. The death
 * handler reads tag flags in the dead entity's persistent data and its effects, and one kill can
 * raise several counters at once. For example, a tagged cursed spirit carrying the checked effect
 * at amplifier 5 adds KillCursedSpirit, KillJJKEntity, KillBoss and RebirthKills.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class RebirthQuestTracker {

    /**
     * LOW priority runs this after normal-priority listeners have handled the same death.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDeath(LivingDeathEvent event) {
        Entity source = event.getSource().m_7639_();
        // Only deaths whose source entity is a server player count; environmental deaths and mob
        // kills are ignored.
        if (!(source instanceof ServerPlayer killer))
            return;

        LivingEntity dead = event.getEntity();
        if (dead == null)
            return;

        boolean isCursedSpirit = dead.getPersistentData().m_128471_("CursedSpirit");
        boolean isCurseUser = dead.getPersistentData().m_128471_("CurseUser");
        boolean isJjkChara = dead.getPersistentData().m_128471_("jjkChara");

        if (isCursedSpirit) {
            RebirthManager.incrementQuestProgress(killer, "KillCursedSpirit");
        }
        // A cursed spirit also counts as a JJK entity, as do entities tagged as curse users or
        // jjkChara.
        if (isCursedSpirit || isCurseUser || isJjkChara) {
            RebirthManager.incrementQuestProgress(killer, "KillJJKEntity");
        }

        if (dead.m_21023_(MobEffects.f_19600_)) {
            MobEffectInstance eff = dead.m_21124_(MobEffects.f_19600_);
            // The effect's amplifier must be at least 5 for the kill to count as a boss.
            if (eff != null && eff.m_19564_() >= 5) {
                RebirthManager.incrementQuestProgress(killer, "KillBoss");
            }
        }

        if (dead instanceof Player) {
            RebirthManager.incrementQuestProgress(killer, "PlayerKill");
        }

        // Every kill by a player counts here, whatever was killed.
        RebirthManager.incrementQuestProgress(killer, "RebirthKills");
    }

    /**
     * These two are not event subscribers; callers invoke them directly when a black flash lands
     * or a domain is used.
     */
    public static void onBlackFlash(ServerPlayer player) {
        RebirthManager.incrementQuestProgress(player, "BlackFlash");
    }

    public static void onDomainUsed(ServerPlayer player) {
        RebirthManager.incrementQuestProgress(player, "DomainExpansion");
    }
}
