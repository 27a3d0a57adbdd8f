/*
 * Keeps each server player's quest HUD fields, held in their capability variables, in step with
 * the Yuji quest state. Login, respawn, dimension change and every twentieth end-phase tick each
 * run repairPlayerQuestState and then refresh, in that order, so refresh reads already-normalized
 * text and an already-cleared stale target. refresh builds a snapshot from the Yuji quest and
 * either writes it or clears the display. setDisplay and clearDisplay let other callers claim or
 * release the HUD by source and priority. Every writer compares old and new values first and syncs
 * to the client only when something changed.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.events.YujiQuestEvents;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class QuestStateService {
    /**
     * A trial outranks the plain Yuji quest. In setDisplay, another source at priority 95 cannot
     * replace an active trial (100 > 95), but it can replace the plain quest (90 is not > 95).
     */
    private static final int PRIORITY_YUJI_TRIAL = 100;
    private static final int PRIORITY_YUJI = 90;

    private QuestStateService() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            repairPlayerQuestState(player);
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            repairPlayerQuestState(player);
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            repairPlayerQuestState(player);
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the end phase and only server players, so each tick runs once and
        // client-side players are skipped.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Throttles repair and refresh to tick counts that are multiples of 20, such as 0, 20 and
        // 40.
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        repairPlayerQuestState(player);
        refresh(player);
    }

    /**
     * Repairs text and target fields in place and never touches the Yuji stage. ifPresent skips
     * the whole body when the capability is absent.
     */
    public static void repairPlayerQuestState(ServerPlayer player) {
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
            JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) cap;
            boolean changed = false;

            // Normalizing trims whitespace and maps a literal quoted None to empty, so "  Hunt "
            // is stored as "Hunt".
            String normalizedTitle = normalize(vars.QuestActive);
            String normalizedDescription = normalize(vars.Description);
            if (!normalizedTitle.equals(vars.QuestActive)) {
                vars.QuestActive = normalizedTitle;
                changed = true;
            }
            if (!normalizedDescription.equals(vars.Description)) {
                vars.Description = normalizedDescription;
                changed = true;
            }

            // A blank title that still has a nonzero priority is a display emptied without
            // releasing its claim. Resetting to NONE at priority 0 lets setDisplay accept any
            // source with a non-negative priority.
            if (isQuestBlank(vars.QuestActive) && vars.questDisplay.priority != 0) {
                vars.questDisplay.source = QuestDisplaySource.NONE.name();
                vars.questDisplay.priority = 0;
                vars.questDisplay.progress = -1D;
                vars.questDisplay.rewardHint = "";
                vars.questDisplay.accentColor = accentForSource(QuestDisplaySource.NONE);
                changed = true;
            }

            // The target counts as stale when the UUID is malformed or no entity is found for it.
            if (!vars.YujiQuestTargetUUID.isEmpty() && !isValidEntityUuid(player, vars.YujiQuestTargetUUID)) {
                // A stale target is only cleared while no won trial is recorded on the player
                String trialTier = player.getPersistentData().m_128461_("JJKUR_YujiTrialWon");
                if (trialTier.isEmpty()) {
                    vars.YujiQuestTargetUUID = "";
                    vars.YujiQuestDeadline = 0D;
                    // The persistent deadline tag is removed together with the variable, so
                    // neither copy is left behind.
                    player.getPersistentData().m_128473_("JJKU_YujiQuestDeadline");
                    changed = true;
                }
            }

            if (changed) {
                vars.syncPlayerVariables(player);
            }
        });
    }

    /**
     * With no active quest, this clears using the currently stored source. That always passes
     * clearDisplay's owner check, so the HUD is emptied whatever claimed it.
     */
    public static void refresh(ServerPlayer player) {
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
            JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) cap;
            QuestSnapshot desired = resolveActiveQuest(player, vars);
            if (desired == null) {
                clearDisplay(player, parseSource(vars.questDisplay.source));
                return;
            }
            applyResolvedDisplay(player, desired);
        });
    }

    /**
     * A different source is rejected only when the stored priority is strictly higher. The same
     * source may always overwrite itself, even at a lower priority. For example, with YUJI_TRIAL
     * stored at 100, a YUJI call at 90 is ignored, while a YUJI call at 100 replaces it.
     */
    public static void setDisplay(ServerPlayer player, QuestDisplaySource source, String title,
                                  String description, double progressPercent, String rewardHint,
                                  int accentColor, int priority) {
        if (player == null || source == null) {
            return;
        }
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
            JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) cap;
            QuestDisplaySource currentSource = parseSource(vars.questDisplay.source);
            int currentPriority = vars.questDisplay.priority;
            if (currentSource != source && currentPriority > priority) {
                return;
            }

            String normalizedTitle = normalize(title);
            String normalizedDescription = normalize(description);
            String normalizedReward = normalize(rewardHint);
            double normalizedProgress = normalizeProgress(progressPercent);
            // changed is computed before the writes so it compares against the old values.
            // vars.random ends up 1 for a non-blank title and 0 for a blank one.
            boolean changed = !normalizedTitle.equals(vars.QuestActive)
                || !normalizedDescription.equals(vars.Description)
                || !source.name().equals(vars.questDisplay.source)
                || vars.questDisplay.priority != priority
                || Double.compare(vars.questDisplay.progress, normalizedProgress) != 0
                || !normalizedReward.equals(vars.questDisplay.rewardHint)
                || vars.questDisplay.accentColor != accentColor
                || vars.random != (isQuestBlank(normalizedTitle) ? 0D : 1D);

            vars.QuestActive = normalizedTitle;
            vars.Description = normalizedDescription;
            vars.questDisplay.source = source.name();
            vars.questDisplay.priority = priority;
            vars.questDisplay.progress = normalizedProgress;
            vars.questDisplay.rewardHint = normalizedReward;
            vars.questDisplay.accentColor = accentColor;
            vars.random = isQuestBlank(normalizedTitle) ? 0D : 1D;

            if (changed) {
                vars.syncPlayerVariables(player);
            }
        });
    }

    /**
     * Passing NONE clears unconditionally. Any other source clears only when it is the stored
     * owner, so one source cannot wipe another's display.
     */
    public static void clearDisplay(ServerPlayer player, QuestDisplaySource source) {
        if (player == null || source == null) {
            return;
        }
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
            JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) cap;
            QuestDisplaySource currentSource = parseSource(vars.questDisplay.source);
            if (source != QuestDisplaySource.NONE && currentSource != source) {
                return;
            }

            // A reward hint that is only whitespace or a quoted None counts as already cleared. It
            // is still reset to empty below, but that reset alone triggers no sync.
            boolean changed = !isQuestBlank(vars.QuestActive)
                || !isQuestBlank(vars.Description)
                || currentSource != QuestDisplaySource.NONE
                || vars.questDisplay.priority != 0
                || Double.compare(vars.questDisplay.progress, -1D) != 0
                || !normalize(vars.questDisplay.rewardHint).isEmpty()
                || vars.questDisplay.accentColor != accentForSource(QuestDisplaySource.NONE)
                || vars.random != 0D;

            vars.QuestActive = "";
            vars.Description = "";
            vars.questDisplay.source = QuestDisplaySource.NONE.name();
            vars.questDisplay.priority = 0;
            vars.questDisplay.progress = -1D;
            vars.questDisplay.rewardHint = "";
            vars.questDisplay.accentColor = accentForSource(QuestDisplaySource.NONE);
            vars.random = 0D;

            if (changed) {
                vars.syncPlayerVariables(player);
            }
        });
    }

    /**
     * Writes the snapshot without the priority check that setDisplay applies, so each refresh with
     * an active quest overwrites any other source's display. vars.random is set to 1 here even if
     * the title normalizes to empty.
     */
    private static void applyResolvedDisplay(ServerPlayer player, QuestSnapshot snapshot) {
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
            JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) cap;
            String normalizedTitle = normalize(snapshot.title);
            String normalizedDescription = normalize(snapshot.description);
            String normalizedReward = normalize(snapshot.rewardHint);
            double normalizedProgress = normalizeProgress(snapshot.progressPercent);
            boolean changed = !normalizedTitle.equals(vars.QuestActive)
                || !normalizedDescription.equals(vars.Description)
                || !snapshot.source.name().equals(vars.questDisplay.source)
                || vars.questDisplay.priority != snapshot.priority
                || Double.compare(vars.questDisplay.progress, normalizedProgress) != 0
                || !normalizedReward.equals(vars.questDisplay.rewardHint)
                || vars.questDisplay.accentColor != snapshot.accentColor
                || vars.random != 1D;

            vars.QuestActive = normalizedTitle;
            vars.Description = normalizedDescription;
            vars.questDisplay.source = snapshot.source.name();
            vars.questDisplay.priority = snapshot.priority;
            vars.questDisplay.progress = normalizedProgress;
            vars.questDisplay.rewardHint = normalizedReward;
            vars.questDisplay.accentColor = snapshot.accentColor;
            vars.random = 1D;

            if (changed) {
                vars.syncPlayerVariables(player);
            }
        });
    }

    /**
     * Only the Yuji quest is consulted; null means there is nothing to show.
     */
    private static QuestSnapshot resolveActiveQuest(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        QuestSnapshot yuji = resolveYujiQuest(player, vars);
        if (yuji != null) {
            return yuji;
        }

        return null;
    }

    private static QuestSnapshot resolveYujiQuest(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        // Both the master flag and the player's path check must pass before any quest state is
        // read.
        if (!QuestWipGuard.YUJI_QUEST_LIVE || !YujiQuestSystem.isYujiQuestPath(player)) {
            return null;
        }
        // A negative stage is clamped to 0. Stage 20 and above yields no snapshot, so stage 19
        // shows and stage 20 hides.
        int stage = Math.max(0, (int) vars.YujiQuestStage);
        if (stage >= 20) {
            return null;
        }

        // A trial counts as active when either persistent trial flag is set or a target UUID is
        // held. That selects YUJI_TRIAL at priority 100; otherwise the snapshot is YUJI at 90.
        boolean activeTrial = player.getPersistentData().m_128471_("JJKU_YujiQ2Active")
            || player.getPersistentData().m_128471_("JJKU_YujiQ6Active")
            || !vars.YujiQuestTargetUUID.isEmpty();

        return new QuestSnapshot(
            activeTrial ? QuestDisplaySource.YUJI_TRIAL : QuestDisplaySource.YUJI,
            yujiTitle(stage),
            YujiQuestEvents.getQuestDisplayDescription(player, vars),
            YujiQuestEvents.getQuestProgress(player, vars),
            YujiQuestEvents.getNextRewardPreview(stage),
            YujiQuestEvents.getHudAccentColor(stage, activeTrial),
            activeTrial ? PRIORITY_YUJI_TRIAL : PRIORITY_YUJI
        );
    }

    public static String yujiTitle(int stage) {
        return YujiQuestEvents.getQuestTitle(stage);
    }

    private static String yujiDescription(int stage, ServerPlayer player) {
        return YujiQuestEvents.getQuestDescription(stage);
    }

    /**
     * Returns false for a blank string, for a string that UUID.fromString rejects, or for a UUID
     * whose lookup returns null.
     */
    private static boolean isValidEntityUuid(ServerPlayer player, String uuidString) {
        if (uuidString == null || uuidString.isBlank()) {
            return false;
        }
        try {
            return player.m_284548_().m_8791_(Objects.requireNonNull(UUID.fromString(uuidString))) != null;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Null, whitespace-only text and the literal quoted None all become empty; anything else is
     * returned trimmed.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "\"None\"".equals(trimmed)) {
            return "";
        }
        return trimmed;
    }

    private static boolean isQuestBlank(String value) {
        return normalize(value).isEmpty();
    }

    /**
     * Negative values collapse to the -1 marker that clearDisplay also writes for no progress.
     * Other values are clamped to 0..100, so 150 gives 100 and -5 gives -1.
     */
    private static double normalizeProgress(double progress) {
        if (progress < 0D) {
            return -1D;
        }
        return Math.max(0D, Math.min(100D, progress));
    }

    /**
     * In this class, only the NONE case is requested, as the reset value in repairPlayerQuestState
     * and clearDisplay.
     */
    private static int accentForSource(QuestDisplaySource source) {
        return switch (source) {
            case YUJI -> 0xFFB53B2D;
            case YUJI_TRIAL -> 0xFFE26A3B;
            case NONE -> 0xFF6A4A;
        };
    }

    /**
     * Null, blank and unrecognized names map to NONE. valueOf is case-sensitive, so "yuji" also
     * yields NONE.
     */
    private static QuestDisplaySource parseSource(String value) {
        if (value == null || value.isBlank()) {
            return QuestDisplaySource.NONE;
        }
        try {
            return QuestDisplaySource.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return QuestDisplaySource.NONE;
        }
    }

    /**
     * Holds raw values from resolveYujiQuest; applyResolvedDisplay normalizes the text and
     * progress when writing them.
     */
    private record QuestSnapshot(QuestDisplaySource source, String title, String description,
                                 double progressPercent, String rewardHint, int accentColor,
                                 int priority) {
    }
}
