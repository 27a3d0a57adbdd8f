package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.KillCreditUtil;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.fensafen.jujutsucraftaddon.util.quest.StorySummons;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class RebirthQuestTracker {

    /**
     * LOW priority runs after normal-priority listeners. Without receiveCanceled, Forge does not
     * deliver a death that an earlier listener cancelled, so such deaths count for nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Any failure in quest bookkeeping is logged and swallowed, so it cannot break the death
        // event for other listeners.
        try {
            handleLivingDeath(event);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler RebirthQuestTracker.onLivingDeath failed (crash prevented)", t);
        }
    }

    private static void handleLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead == null) return;

        // Story-mode summons never count as quest kills.
        if (StorySummons.isStorySummon(dead)) return;

        // Prefer direct attacker if it is a player; otherwise resolve summon-owner credit.
        ServerPlayer killer;
        // Only a ServerPlayer on the damage source gets the credit. Any other source entity falls
        // through to summon-owner resolution.
        if (event.getSource().m_7639_() instanceof ServerPlayer direct) {
            killer = direct;
        } else {
            Player resolved = KillCreditUtil.resolveOwnerPlayer(dead);
            // A null or non-server player means no credit at all, not even RebirthKills.
            if (!(resolved instanceof ServerPlayer credited)) return;
            killer = credited;
        }

        // Tags that are absent read as false.
        boolean isCursedSpirit = dead.getPersistentData().m_128471_("CursedSpirit");
        boolean isCurseUser = dead.getPersistentData().m_128471_("CurseUser");
        boolean isJjkChara = dead.getPersistentData().m_128471_("jjkChara");

        // KillCursedSpirit: dead entity has CursedSpirit NBT
        if (isCursedSpirit) {
            RebirthManager.incrementQuestProgress(killer, "KillCursedSpirit");
        }

        // KillJJKEntity: dead entity is any jjk-tagged character (CursedSpirit, CurseUser, or jjkChara)
        if (isCursedSpirit || isCurseUser || isJjkChara) {
            // One kill can advance several quests. A cursed spirit counts for both
            // KillCursedSpirit and KillJJKEntity.
            RebirthManager.incrementQuestProgress(killer, "KillJJKEntity");
        }

        // KillBoss: dead entity has a strength effect with amplifier >= 5
        if (dead.m_21023_(MobEffects.f_19600_)) {
            MobEffectInstance eff = dead.m_21124_(MobEffects.f_19600_);
            // Amplifiers start at 0 for level I, so 5 or more means Strength VI or higher.
            if (eff != null && eff.m_19564_() >= 5) {
                RebirthManager.incrementQuestProgress(killer, "KillBoss");
            }
        }

        // PlayerKill: If the dead entity is a Player
        if (dead instanceof Player) {
            // Any player death counts, including the killer's own if it is credited back to them.
            RebirthManager.incrementQuestProgress(killer, "PlayerKill");
        }

        // RebirthKills: every credited kill
        RebirthManager.incrementQuestProgress(killer, "RebirthKills");
    }

    /**
     * Called externally when player lands a Black Flash.
     */
    public static void onBlackFlash(ServerPlayer player) {
        // The player must be non-null, because progress is keyed on them.
        RebirthManager.incrementQuestProgress(player, "BlackFlash");
    }

    /**
     * Called externally when player uses Domain Expansion
     */
    public static void onDomainUsed(ServerPlayer player) {
        RebirthManager.incrementQuestProgress(player, "DomainExpansion");
    }
}
