/*
 * Revokes certain mastery advancements as soon as a player earns them, when a matching boolean
 * game rule is on in that player's level. The earn handler maps the advancement id to a rule
 * through ruleFor, revokes every completed criterion, and then resets a shared counter for the two
 * domain advancements. A thread-local flag marks the revoke loop, and the handler returns at once
 * while that flag is set. The notice to the player is rate-limited per player and per advancement
 * by timestamps kept in a static map.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.util.JjkuMasteryGrants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class MasteryAdvancementGuard {
    /**
     * Set only inside revokeAllCriteria's loop and removed in its finally block. Earn events
     * raised on this thread during that loop are ignored.
     */
    private static final ThreadLocal<Boolean> REVOKING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Minimum gap between two "disabled" notices for the same player and advancement.
     */
    private static final long SILENT_WINDOW_MS = 60_000L;
    /**
     * Maps player UUID to advancement id to the time of the last notice shown, in milliseconds.
     * Only shouldMessage reads or writes it.
     */
    private static final Map<UUID, Map<ResourceLocation, Long>> LAST_REVOKE_MS = new HashMap<>();

    private static final ResourceLocation ID_SIMPLE_DOMAIN = new ResourceLocation("jujutsucraft", "mastery_simple_domain");
    private static final ResourceLocation ID_DOMAIN_EXPANSION = new ResourceLocation("jujutsucraft", "mastery_domain_expansion");
    private static final ResourceLocation ID_DOMAIN_AMPLIFICATION = new ResourceLocation("jujutsucraft", "mastery_domain_amplification");
    private static final ResourceLocation ID_RCT_1 = new ResourceLocation("jujutsucraft", "reverse_cursed_technique_1");
    private static final ResourceLocation ID_RCT_2 = new ResourceLocation("jujutsucraft", "reverse_cursed_technique_2");

    private MasteryAdvancementGuard() {
    }

    /**
     * Runs at the lowest priority, after other subscribers to the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        if (Boolean.TRUE.equals(REVOKING.get())) {
            return;
        }
        // Grants made while JjkuMasteryGrants reports a bypass are left alone.
        if (JjkuMasteryGrants.isBypassActive()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Advancement adv = event.getAdvancement();
        if (adv == null) {
            return;
        }
        ResourceLocation id = adv.m_138327_();
        if (id == null) {
            return;
        }
        GameRules.Key<GameRules.BooleanValue> rule = ruleFor(id);
        if (rule == null) {
            return;
        }
        // The rule is read from the player's current level, so a player keeps the mastery wherever
        // that rule is off.
        if (!player.m_9236_().m_6106_().m_5470_().m_46207_(rule)) {
            return;
        }

        // Criteria are revoked first, so the counter reset below only happens for an advancement
        // that was just taken back.
        revokeAllCriteria(player, adv);
        resetGrantDriver(player, id);
    }

    private static GameRules.Key<GameRules.BooleanValue> ruleFor(ResourceLocation id) {
        // Both RCT ids share one rule. Any id not listed returns null, and the handler leaves it
        // untouched.
        if (ID_SIMPLE_DOMAIN.equals(id)) return JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_SIMPLE_DOMAIN;
        if (ID_DOMAIN_EXPANSION.equals(id)) return JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_DOMAIN_EXPANSION;
        if (ID_DOMAIN_AMPLIFICATION.equals(id)) return JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_DOMAIN_AMPLIFICATION;
        if (ID_RCT_1.equals(id) || ID_RCT_2.equals(id)) return JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_RCT;
        return null;
    }

    /**
     * 간이 영역 / 영역 전개 어드밴스먼트가 회수되면
     * 공유 카운터 {@code PlayerTechniqueUsedNumber}를 0으로 되돌리고 동기화한다.
     */
    private static void resetGrantDriver(ServerPlayer player, ResourceLocation id) {
        if (ID_SIMPLE_DOMAIN.equals(id) || ID_DOMAIN_EXPANSION.equals(id)) {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(vars -> {
                        JujutsucraftModVariables.PlayerVariables caps =
                                (JujutsucraftModVariables.PlayerVariables) vars;
                        // Resets and syncs only when the counter is above zero, which skips a
                        // redundant sync. Any exception from the sync is swallowed.
                        if (caps.PlayerTechniqueUsedNumber > 0.0) {
                            caps.PlayerTechniqueUsedNumber = 0.0;
                            try { caps.syncPlayerVariables(player); } catch (Throwable ignored) {}
                        }
                    });
        }
    }

    private static boolean shouldMessage(ServerPlayer player, ResourceLocation id) {
        UUID uid = player.m_20148_();
        long now = System.currentTimeMillis();
        Map<ResourceLocation, Long> perPlayer = LAST_REVOKE_MS.computeIfAbsent(uid, k -> new HashMap<>());
        Long last = perPlayer.get(id);
        // Example: a notice at t=0 suppresses one at t=30,000, and allows one at t=60,000 because
        // 60,000 is not below the window. A suppressed call does not move the timestamp.
        if (last != null && (now - last) < SILENT_WINDOW_MS) {
            return false;
        }
        perPlayer.put(id, now);
        return true;
    }

    private static void revokeAllCriteria(ServerPlayer player, Advancement adv) {
        PlayerAdvancements pa = player.m_8960_();
        AdvancementProgress progress = pa.m_135996_(adv);
        // Criteria are collected first and revoked afterwards, rather than revoked while iterating
        // the advancement's criteria map.
        List<String> completed = new ArrayList<>();
        for (String crit : adv.m_138325_().keySet()) {
            var cp = progress.m_8214_(crit);
            if (cp != null && cp.m_12911_()) {
                completed.add(crit);
            }
        }
        // If nothing was completed, nothing is revoked and no notice is sent.
        if (completed.isEmpty()) {
            return;
        }

        REVOKING.set(Boolean.TRUE);
        try {
            for (String crit : completed) {
                pa.m_135998_(adv, crit);
            }
        } finally {
            // remove() runs even if a revoke throws, so the flag never stays set on this thread.
            REVOKING.remove();
        }

        // Sent only after at least one criterion was revoked. A failure to send is ignored.
        if (shouldMessage(player, adv.m_138327_())) {
            try {
                player.m_5661_(Component.m_237113_("§7This mastery is disabled on this server."), true);
            } catch (Throwable ignored) {
            }
        }
    }
}
