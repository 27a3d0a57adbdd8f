package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/** Grants advancements through the normal criterion path while a thread-local bypass flag is set. */
public final class JjkuMasteryGrants {

    /** Set only while {@link #runWithBypass} is running on this thread. */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private JjkuMasteryGrants() {}

    /** {@code true} while a {@link #runWithBypass} call is active on this thread. */
    public static boolean isBypassActive() {
        return Boolean.TRUE.equals(BYPASS.get());
    }

    /** Awards every remaining criterion of {@code advancementId} to {@code player} with the bypass
     *  active. Does nothing if the advancement is unknown or already done. */
    public static void grantWithBypass(ServerPlayer player, ResourceLocation advancementId) {
        // Any null input, or a null f_8924_ on the player, makes this a no-op.
        if (player == null || advancementId == null || player.f_8924_ == null) return;
        Advancement adv = player.f_8924_.m_129889_().m_136041_(advancementId);
        if (adv == null) return;
        PlayerAdvancements pa = player.m_8960_();
        AdvancementProgress progress = pa.m_135996_(adv);
        if (progress.m_8193_()) return;
        runWithBypass(() -> {
            for (String crit : progress.m_8219_()) {
                pa.m_135988_(adv, crit);
            }
        });
    }

    /** Runs {@code action} with {@link #isBypassActive()} true and the previous flag restored on
     *  exit, so nested calls keep the outer state. */
    public static void runWithBypass(Runnable action) {
        // A null action returns before the flag is touched.
        if (action == null) return;
        // Captured before setting TRUE so that a nested call restores the outer state instead of
        // clearing it.
        Boolean previous = BYPASS.get();
        try {
            BYPASS.set(Boolean.TRUE);
            action.run();
        } finally {
            // An outer TRUE is put back. Otherwise the entry is removed, and isBypassActive then
            // reads the initial FALSE again.
            if (previous != null && previous) {
                BYPASS.set(previous);
            } else {
                BYPASS.remove();
            }
        }
    }
}
