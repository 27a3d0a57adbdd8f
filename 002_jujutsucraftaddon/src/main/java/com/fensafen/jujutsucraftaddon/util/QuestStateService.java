/*
 * Keeps one quest line per server player, stored in the capability's PlayerVariables, in step with
 * the several questlines the mod tracks. Login, respawn, dimension change and END-phase ticks
 * where f_19797_ is a multiple of 20 each run repairPlayerQuestState and then refresh. Repair
 * drops quest targets whose UUID no longer resolves to an entity and tidies the stored text.
 * Refresh builds one candidate per active questline, keeps the highest priority, and writes it or
 * clears the display. setDisplay and clearDisplay let other code write or drop the display, gated
 * by source and priority, and the getVisible readers expose the normalized result for any entity.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.events.RandomQuestEvents;
import com.fensafen.jujutsucraftaddon.events.YujiQuestEvents;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class QuestStateService {
    /**
     * Higher numbers win in resolveActiveQuest, and setDisplay refuses a different source whose
     * priority is below the current one. Each trial variant sits ten above its base questline, so
     * an active trial shows instead of the plain stage. All ten values are distinct, so resolvers
     * never tie.
     */
    private static final int PRIORITY_YUJI_TRIAL = 100;
    private static final int PRIORITY_YUJI = 90;
    private static final int PRIORITY_SIX_EYES_TRIAL = 80;
    private static final int PRIORITY_SIX_EYES = 70;
    private static final int PRIORITY_REJECTED_ZENIN = 60;
    private static final int PRIORITY_RANDOM = 50;
    private static final int PRIORITY_EXTENSION = 40;
    private static final int PRIORITY_SIMPLE_DOMAIN = 30;
    private static final int PRIORITY_RCT_OUTPUT = 20;
    private static final int PRIORITY_RCT_MASTERY = 10;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private QuestStateService() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances are handled. Repair runs before refresh so that resolution
        // sees targets already cleared. For example, if the Six Eyes target has vanished, the same
        // pass shows SIX_EYES at 70 rather than SIX_EYES_TRIAL at 80.
        if (event.getEntity() instanceof ServerPlayer player) {
            repairPlayerQuestState(player);
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Same repair-then-refresh order as login, so the respawned player entity gets a resolved
        // display straight away.
        if (event.getEntity() instanceof ServerPlayer player) {
            repairPlayerQuestState(player);
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Same repair-then-refresh order as login; a target in another level may now fail the UUID
        // lookup and be cleared.
        if (event.getEntity() instanceof ServerPlayer player) {
            repairPlayerQuestState(player);
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase, so the work runs once per tick rather than twice, and skips
        // players that are not ServerPlayer.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;
        // Throttles the work to ticks where f_19797_ divides evenly by 20, so the capability is
        // rebuilt at that interval rather than every tick.
        if (player.f_19797_ % 20 != 0)
            return;
        repairPlayerQuestState(player);
        refresh(player);
    }

    /**
     * Lets shared code request a refresh with any entity; anything other than a ServerPlayer is
     * ignored.
     */
    public static void refreshIfServer(Entity entity) {
        if (entity instanceof ServerPlayer player)
            refresh(player);
    }

    public static void repairPlayerQuestState(ServerPlayer player) {
        // Objects.requireNonNull throws if the capability field itself is null. If the player
        // lacks the capability, ifPresent skips the whole body and nothing is repaired.
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
            // Collects whether any stored value was altered, so one sync at the end covers all the
            // repairs.
            boolean changed = false;

            String normalizedTitle = normalize(vars.QuestActive);
            String normalizedDescription = normalize(vars.Description);
            // normalize trims and blanks the quoted None marker, so a stored "  Daily Quest "
            // becomes "Daily Quest" and counts as a change.
            if (!normalizedTitle.equals(vars.QuestActive)) {
                vars.QuestActive = normalizedTitle;
                changed = true;
            }
            if (!normalizedDescription.equals(vars.Description)) {
                vars.Description = normalizedDescription;
                changed = true;
            }
            // A blank title with leftover metadata resets source, priority, progress, reward and
            // accent to the NONE state. The title and description are left as they are.
            if (isQuestBlank(vars.QuestActive) && vars.questDisplay.priority != 0) {
                vars.questDisplay.source = QuestDisplaySource.NONE.name();
                vars.questDisplay.priority = 0;
                vars.questDisplay.progress = -1.0;
                vars.questDisplay.rewardHint = "";
                vars.questDisplay.accentColor = accentForSource(QuestDisplaySource.NONE);
                changed = true;
            }
            // When the Rejected Zenin flag is set but the stored target UUID is blank, malformed
            // or finds no entity, the flag and target key are dropped. resolveRejectedZeninQuest
            // then returns null for this player.
            if (player.getPersistentData().m_128471_("JJKU_RejectedZeninQuestActive")) {
                String targetUuid = player.getPersistentData().m_128461_("RejectedZeninQuestTargetUUID");
                if (!isValidEntityUuid(player, targetUuid)) {
                    player.getPersistentData().m_128379_("JJKU_RejectedZeninQuestActive", false);
                    player.getPersistentData().m_128473_("RejectedZeninQuestTargetUUID");
                    changed = true;
                }
            }
            // A blank Six Eyes target means no trial and is skipped. A target that no longer
            // resolves clears both UUID and deadline, which drops the trial countdown in
            // sixEyesDescription.
            if (!vars.SixEyesQuestTargetUUID.isEmpty() && !isValidEntityUuid(player, vars.SixEyesQuestTargetUUID)) {
                vars.SixEyesQuestTargetUUID = "";
                vars.SixEyesQuestDeadline = 0;
                changed = true;
            }
            // Same rule for the Yuji target. The deadline key in persistent data is removed as
            // well, so both copies of the deadline are cleared together.
            if (!vars.YujiQuestTargetUUID.isEmpty() && !isValidEntityUuid(player, vars.YujiQuestTargetUUID)) {
                vars.YujiQuestTargetUUID = "";
                vars.YujiQuestDeadline = 0;
                player.getPersistentData().m_128473_("JJKU_YujiQuestDeadline");
                changed = true;
            }

            // Syncs only when a repair happened, so the per-interval tick does not call
            // syncPlayerVariables for players whose state is already tidy.
            if (changed)
                vars.syncPlayerVariables(player);
        });
    }

    /**
     * Resolves what the player should see from quest state alone and writes it, overwriting
     * anything written through setDisplay since the last pass.
     */
    public static void refresh(ServerPlayer player) {
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
            QuestSnapshot desired = resolveActiveQuest(player, vars);
            // With no active questline, the display is cleared using its own current source. That
            // source always matches, so a stale display is always wiped here.
            if (desired == null) {
                clearDisplay(player, parseSource(vars.questDisplay.source));
                return;
            }
            applyResolvedDisplay(player, desired);
        });
    }

    public static void setDisplay(ServerPlayer player, QuestDisplaySource source, String title, String description, int priority) {
        // Short form with no progress bar (-1.0), no reward hint and the source's default accent.
        setDisplay(player, source, title, description, -1.0, "", accentForSource(source), priority);
    }

    public static void setDisplay(ServerPlayer player, QuestDisplaySource source, String title, String description, double progress, String rewardHint, int accentColor, int priority) {
        // Null player or source is a silent no-op, not an exception.
        if (player == null || source == null)
            return;
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
            QuestDisplaySource currentSource = parseSource(vars.questDisplay.source);
            int currentPriority = vars.questDisplay.priority;
            // A different source can take over only at equal or higher priority. For example, with
            // RANDOM at 50 showing, an EXTENSION call at 40 is ignored, while a RANDOM call may
            // lower its own priority freely.
            if (currentSource != source && currentPriority > priority)
                return;

            String normalizedTitle = normalize(title);
            String normalizedDescription = normalize(description);
            String normalizedReward = normalize(rewardHint);
            double normalizedProgress = normalizeProgress(progress);

            // Compares every field, including the random flag the write below would set, so
            // syncPlayerVariables runs only on a real difference. Double.compare treats two -1.0
            // progress values as equal.
            boolean changed = !normalizedTitle.equals(vars.QuestActive)
                    || !normalizedDescription.equals(vars.Description)
                    || !source.name().equals(vars.questDisplay.source)
                    || vars.questDisplay.priority != priority
                    || Double.compare(vars.questDisplay.progress, normalizedProgress) != 0
                    || !normalizedReward.equals(vars.questDisplay.rewardHint)
                    || vars.questDisplay.accentColor != accentColor
                    || vars.random != (isQuestBlank(normalizedTitle) ? 0.0 : 1.0);

            vars.QuestActive = normalizedTitle;
            vars.Description = normalizedDescription;
            vars.questDisplay.source = source.name();
            vars.questDisplay.priority = priority;
            vars.questDisplay.progress = normalizedProgress;
            vars.questDisplay.rewardHint = normalizedReward;
            vars.questDisplay.accentColor = accentColor;
            // random mirrors whether the title is non-blank: 1.0 when a quest is shown, 0.0
            // otherwise.
            vars.random = isQuestBlank(normalizedTitle) ? 0.0 : 1.0;

            if (changed)
                vars.syncPlayerVariables(player);
        });
    }

    /**
     * Resets all display fields to the NONE state. Passing NONE clears whatever is shown; any
     * other source clears only its own display.
     */
    public static void clearDisplay(ServerPlayer player, QuestDisplaySource source) {
        if (player == null || source == null)
            return;
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
            QuestDisplaySource currentSource = parseSource(vars.questDisplay.source);
            // For example, clearDisplay(player, RANDOM) while YUJI is shown returns without
            // touching anything.
            if (source != QuestDisplaySource.NONE && currentSource != source)
                return;

            // Checks whether anything is already non-cleared, so a repeated clear on an empty
            // display does not sync again.
            boolean changed = !isQuestBlank(vars.QuestActive)
                    || !isQuestBlank(vars.Description)
                    || currentSource != QuestDisplaySource.NONE
                    || vars.questDisplay.priority != 0
                    || Double.compare(vars.questDisplay.progress, -1.0) != 0
                    || !normalize(vars.questDisplay.rewardHint).isEmpty()
                    || vars.questDisplay.accentColor != accentForSource(QuestDisplaySource.NONE)
                    || vars.random != 0.0;

            vars.QuestActive = "";
            vars.Description = "";
            vars.questDisplay.source = QuestDisplaySource.NONE.name();
            vars.questDisplay.priority = 0;
            vars.questDisplay.progress = -1.0;
            vars.questDisplay.rewardHint = "";
            vars.questDisplay.accentColor = accentForSource(QuestDisplaySource.NONE);
            vars.random = 0.0;

            if (changed)
                vars.syncPlayerVariables(player);
        });
    }

    /**
     * Unlike setDisplay, there is no priority gate here: the resolved snapshot always wins. random
     * is forced to 1.0 because resolved snapshots always carry a non-empty title.
     */
    private static void applyResolvedDisplay(ServerPlayer player, QuestSnapshot snapshot) {
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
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
                    || vars.random != 1.0;

            vars.QuestActive = normalizedTitle;
            vars.Description = normalizedDescription;
            vars.questDisplay.source = snapshot.source.name();
            vars.questDisplay.priority = snapshot.priority;
            vars.questDisplay.progress = normalizedProgress;
            vars.questDisplay.rewardHint = normalizedReward;
            vars.questDisplay.accentColor = snapshot.accentColor;
            vars.random = 1.0;

            if (changed)
                vars.syncPlayerVariables(player);
        });
    }

    /**
     * Readable for any entity, not only server players. The getVisible readers all share this
     * capability lookup.
     */
    public static boolean hasVisibleQuest(Entity entity) {
        if (entity == null)
            return false;
        // When the capability is absent, a newly built PlayerVariables is read instead, so the
        // answer then depends on that class's default field values.
        JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        return !isQuestBlank(vars.QuestActive);
    }

    public static String getVisibleQuestTitle(Entity entity) {
        if (entity == null)
            return "";
        JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // Returns the normalized title, so a stored quoted None or whitespace-only title comes
        // back as an empty string.
        return normalize(vars.QuestActive);
    }

    public static String getVisibleQuestDescription(Entity entity) {
        if (entity == null)
            return "";
        JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // Returns the normalized description; callers need no extra trimming.
        return normalize(vars.Description);
    }

    public static QuestHudSnapshot getVisibleQuestHud(Entity entity) {
        if (entity == null)
            return QuestHudSnapshot.EMPTY;
        JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        String title = normalize(vars.QuestActive);
        String description = normalize(vars.Description);
        // A blank title yields EMPTY even when a description is still stored, so the HUD never
        // shows a description without a title.
        if (title.isEmpty())
            return QuestHudSnapshot.EMPTY;
        return new QuestHudSnapshot(
                parseSource(vars.questDisplay.source),
                title,
                description,
                normalizeProgress(vars.questDisplay.progress),
                normalize(vars.questDisplay.rewardHint),
                vars.questDisplay.accentColor
        );
    }

    /**
     * Each resolver returns null when its questline is inactive, so the candidate list holds
     * between zero and eight entries, added in fixed order from Yuji to RCT Mastery.
     */
    private static QuestSnapshot resolveActiveQuest(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        List<QuestSnapshot> candidates = new ArrayList<>();

        QuestSnapshot yuji = resolveYujiQuest(player, vars);
        if (yuji != null)
            candidates.add(yuji);

        QuestSnapshot sixEyes = resolveSixEyesQuest(player, vars);
        if (sixEyes != null)
            candidates.add(sixEyes);

        QuestSnapshot rejectedZenin = resolveRejectedZeninQuest(player, vars);
        if (rejectedZenin != null)
            candidates.add(rejectedZenin);

        QuestSnapshot randomQuest = resolveRandomQuest(player, vars);
        if (randomQuest != null)
            candidates.add(randomQuest);

        QuestSnapshot extension = resolveExtensionQuest(vars);
        if (extension != null)
            candidates.add(extension);

        QuestSnapshot simpleDomain = resolveSimpleDomainQuest(vars);
        if (simpleDomain != null)
            candidates.add(simpleDomain);

        QuestSnapshot rctOutput = resolveRctOutputQuest(vars);
        if (rctOutput != null)
            candidates.add(rctOutput);

        QuestSnapshot rctMastery = resolveRctMasteryQuest(vars);
        if (rctMastery != null)
            candidates.add(rctMastery);

        QuestSnapshot best = null;
        for (QuestSnapshot candidate : candidates) {
            if (candidate == null)
                continue;
            // The comparison is strict, so on equal priority the earlier candidate in the list
            // would stay the winner.
            if (best == null || candidate.priority > best.priority)
                best = candidate;
        }
        
        // Every quest except the extension quest is shown as work in progress
        if (best != null && best.source != QuestDisplaySource.EXTENSION) {
            // For example, a winning Daily Quest becomes "[WIP] Daily Quest", and the suffix is
            // appended to its description. Progress, reward, accent and priority are carried over
            // unchanged.
            best = new QuestSnapshot(
                    best.source,
                    "[WIP] " + best.title,
                    best.description + " (Work in Progress)",
                    best.progressPercent,
                    best.rewardHint,
                    best.accentColor,
                    best.priority
            );
        }
        
        return best;
    }

    private static QuestSnapshot resolveYujiQuest(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        // YujiQuestSystem.isYujiPath decides eligibility; players off that path get no Yuji
        // candidate at any stage.
        if (!YujiQuestSystem.isYujiPath(player))
            return null;
        // The stored stage is cast, which truncates, and negatives clamp to 0. For example, 3.7
        // becomes stage 3, titled "Yuji Quest 4: Mentor's Test".
        int stage = Math.max(0, (int) vars.YujiQuestStage);
        // Stage 20 and above means the twenty-stage line is finished and nothing is shown.
        if (stage >= 20)
            return null;
        // A trial counts as active if either timed-trial flag is set or a target UUID is stored.
        // That raises priority from 90 to 100 and changes the source and accent.
        boolean activeTrial = player.getPersistentData().m_128471_("JJKU_YujiQ2Active")
                || player.getPersistentData().m_128471_("JJKU_YujiQ6Active")
                || !vars.YujiQuestTargetUUID.isEmpty();
        return new QuestSnapshot(
                activeTrial ? QuestDisplaySource.YUJI_TRIAL : QuestDisplaySource.YUJI,
                yujiTitle(stage),
                yujiDescription(stage, player),
                YujiQuestEvents.getQuestProgress(player, vars),
                YujiQuestEvents.getNextRewardPreview(stage),
                YujiQuestEvents.getHudAccentColor(stage, activeTrial),
                activeTrial ? PRIORITY_YUJI_TRIAL : PRIORITY_YUJI
        );
    }

    private static QuestSnapshot resolveSixEyesQuest(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        // Only stages 1 through 10 show. Stage 0 or below means not started; 11 and above is
        // treated as finished.
        int stage = Math.max(0, (int) vars.SixEyesQuestStage);
        if (stage <= 0 || stage >= 11)
            return null;
        // A non-empty target UUID marks the trial variant; repairPlayerQuestState clears it when
        // the target no longer resolves.
        boolean activeTrial = !vars.SixEyesQuestTargetUUID.isEmpty();
        return new QuestSnapshot(
                activeTrial ? QuestDisplaySource.SIX_EYES_TRIAL : QuestDisplaySource.SIX_EYES,
                sixEyesTitle(stage),
                sixEyesDescription(stage, player, vars),
                -1.0,
                "",
                accentForSource(activeTrial ? QuestDisplaySource.SIX_EYES_TRIAL : QuestDisplaySource.SIX_EYES),
                activeTrial ? PRIORITY_SIX_EYES_TRIAL : PRIORITY_SIX_EYES
        );
    }

    private static QuestSnapshot resolveRejectedZeninQuest(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        // Shown only while the persistent flag is set and the completion variable is false; either
        // one alone hides it.
        if (!player.getPersistentData().m_128471_("JJKU_RejectedZeninQuestActive") || vars.RejectedZeninQuestComplete)
            return null;
        return new QuestSnapshot(
                QuestDisplaySource.REJECTED_ZENIN,
                "Rejected Zenin Quest",
                "Kill the buffed Toji trial to earn a Mythic Clan Changer",
                -1.0,
                "",
                accentForSource(QuestDisplaySource.REJECTED_ZENIN),
                PRIORITY_REJECTED_ZENIN
        );
    }

    private static QuestSnapshot resolveRandomQuest(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        // Only stages 1 and 2 show; each reads its own type and target fields, and both share one
        // reward.
        int stage = (int) vars.RandomQuestStage;
        if (stage != 1 && stage != 2)
            return null;
        int type = stage == 1 ? (int) vars.RandomQuestType1 : (int) vars.RandomQuestType2;
        int target = (int) (stage == 1 ? vars.RandomQuestTarget1 : vars.RandomQuestTarget2);
        int reward = (int) vars.RandomQuestReward;
        // For example, displayed progress 7.9 with target 20 and reward 5 reads "Progress 7/20 |
        // Reward +5 points". Progress is floored, not rounded.
        String description = (stage == 1 ? "Step 1: " : "Step 2: ")
                + RandomQuestEvents.getObjectiveLabel(type)
                + " x" + target
                + " | Progress " + (int) Math.floor(RandomQuestEvents.getDisplayedProgress(player, vars, stage)) + "/" + target
                + " | Reward +" + reward + " points";
        return new QuestSnapshot(
                QuestDisplaySource.RANDOM,
                "Daily Quest",
                description,
                target <= 0 ? -1.0 : Math.min(100.0, (RandomQuestEvents.getDisplayedProgress(player, vars, stage) * 100.0) / target),
                "Reward +" + reward + " points",
                accentForSource(QuestDisplaySource.RANDOM),
                PRIORITY_RANDOM
        );
    }

    private static QuestSnapshot resolveExtensionQuest(JujutsucraftaddonModVariables.PlayerVariables vars) {
        // The stored double is rounded, not truncated, so 3.6 becomes step 4 and hides the quest;
        // only steps 1 to 3 show.
        int step = (int) Math.round(vars.ExtensionQuest);
        if (step <= 0 || step >= 4)
            return null;
        String description = switch (step) {
            case 1 -> "Reach 10000 SP";
            case 2 -> "Give a Netherite Sword";
            case 3 -> "Defeat Itadori Yuji (Shinjuku)";
            default -> "";
        };
        return new QuestSnapshot(
                QuestDisplaySource.EXTENSION,
                "Extension Quest #" + step,
                description,
                -1.0,
                "",
                accentForSource(QuestDisplaySource.EXTENSION),
                PRIORITY_EXTENSION
        );
    }

    private static QuestSnapshot resolveSimpleDomainQuest(JujutsucraftaddonModVariables.PlayerVariables vars) {
        // This line has four steps, so the upper bound uses > 4 where the other lines use >= 4.
        int step = (int) Math.round(vars.SimpleQuest);
        if (step <= 0 || step > 4)
            return null;
        String description = switch (step) {
            case 1 -> "Talk With Miwa";
            case 2 -> "Meditate Passively Once";
            case 3 -> "Beat Kasumi Miwa and Yatsuya Kusakabe";
            case 4 -> "Use Simple Domain till unlock Level 2";
            default -> "";
        };
        return new QuestSnapshot(
                QuestDisplaySource.SIMPLE_DOMAIN,
                "Simple Domain Mastery Quest #" + step,
                description,
                -1.0,
                "",
                accentForSource(QuestDisplaySource.SIMPLE_DOMAIN),
                PRIORITY_SIMPLE_DOMAIN
        );
    }

    private static QuestSnapshot resolveRctOutputQuest(JujutsucraftaddonModVariables.PlayerVariables vars) {
        // Rounded like the other step-based lines; steps 1 to 3 show, each with its own
        // description.
        int step = (int) Math.round(vars.QuestOutput);
        if (step <= 0 || step >= 4)
            return null;
        String description = switch (step) {
            case 1 -> "Heal 100 Jujutsu Sorcerers with Medicine";
            case 2 -> "Talk With Shoko";
            case 3 -> "Bring a full stack of White Wool";
            default -> "";
        };
        return new QuestSnapshot(
                QuestDisplaySource.RCT_OUTPUT,
                "Reverse Cursed Technique Output Quest #" + step,
                description,
                -1.0,
                "",
                accentForSource(QuestDisplaySource.RCT_OUTPUT),
                PRIORITY_RCT_OUTPUT
        );
    }

    private static QuestSnapshot resolveRctMasteryQuest(JujutsucraftaddonModVariables.PlayerVariables vars) {
        // Rounded to a step; only 1 to 3 show, and RCT Mastery has the lowest priority of all the
        // lines.
        int step = (int) Math.round(vars.Mastery);
        if (step <= 0 || step >= 4)
            return null;
        String description = switch (step) {
            case 1 -> "Talk With Yuta";
            case 2 -> "Talk With Shoko";
            case 3 -> "Defeat the mastery trial and continue using RCT";
            default -> "";
        };
        return new QuestSnapshot(
                QuestDisplaySource.RCT_MASTERY,
                "RCT Mastery Quest #" + step,
                description,
                -1.0,
                "",
                accentForSource(QuestDisplaySource.RCT_MASTERY),
                PRIORITY_RCT_MASTERY
        );
    }

    /**
     * The stage is zero-based and the title number one-based, so stage 0 reads "Yuji Quest 1".
     * Stages outside 0 to 19 get the generic title.
     */
    private static String yujiTitle(int stage) {
        return switch (stage) {
            case 0 -> "Yuji Quest 1: Raw Strength";
            case 1 -> "Yuji Quest 2: Pain Tolerance";
            case 2 -> "Yuji Quest 3: First Pulse";
            case 3 -> "Yuji Quest 4: Mentor's Test";
            case 4 -> "Yuji Quest 5: Divergent Fist Training";
            case 5 -> "Yuji Quest 6: Survival Trial: The Pit";
            case 6 -> "Yuji Quest 7: The Counter Fighter";
            case 7 -> "Yuji Quest 8: Crucible";
            case 8 -> "Yuji Quest 9: The 0.000001 Second Window";
            case 9 -> "Yuji Quest 10: Accidental Lightning";
            case 10 -> "Yuji Quest 11: Flash Under Pressure";
            case 11 -> "Yuji Quest 12: Chain Lightning";
            case 12 -> "Yuji Quest 13: Lightning God";
            case 13 -> "Yuji Quest 14: Blood Memory";
            case 14 -> "Yuji Quest 15: Blood and Fist";
            case 15 -> "Yuji Quest 16: Precision Strikes";
            case 16 -> "Yuji Quest 17: Blood God";
            case 17 -> "Yuji Quest 18: Hybrid Gauntlet";
            case 18 -> "Yuji Quest 19: Solo Special Grade";
            case 19 -> "Yuji Quest 20: The Strongest Vessel";
            default -> "Yuji Questline";
        };
    }

    private static String yujiDescription(int stage, ServerPlayer player) {
        // The two timed trials take precedence over the stage text. The first check wins if both
        // flags are set.
        if (player.getPersistentData().m_128471_("JJKU_YujiQ2Active")) {
            long deadline = player.getPersistentData().m_128454_("JJKU_YujiQ2Deadline");
            // Divides the remaining difference by 20 and clamps at 0. For example, a deadline of
            // 1200 against 400 gives 800 / 20 = 40s, and a passed deadline shows 0s rather than a
            // negative.
            long secondsLeft = Math.max(0L, (deadline - player.m_9236_().m_46467_()) / 20L);
            return "Survive 60 seconds and stay above 2 hearts. Time left: " + secondsLeft + "s";
        }
        if (player.getPersistentData().m_128471_("JJKU_YujiQ6Active")) {
            long deadline = player.getPersistentData().m_128454_("JJKU_YujiQ6Deadline");
            long secondsLeft = Math.max(0L, (deadline - player.m_9236_().m_46467_()) / 20L);
            return "Survive The Pit for 45 seconds. Time left: " + secondsLeft + "s";
        }
        // Outside a timed trial, the stage text comes from YujiQuestEvents.
        return YujiQuestEvents.getQuestDescription(stage);
    }

    private static String sixEyesTitle(int stage) {
        return switch (stage) {
            case 1 -> "Six Eyes Awakening";
            case 2 -> "Six Eyes Offer";
            case 3 -> "Kill Sukuna 15 Fingers";
            case 4 -> "Kill Sukuna 20 Fingers";
            case 5 -> "Domain Amplification";
            case 6 -> "Hand Over 20 Fingers";
            case 7 -> "Extension Advancement";
            case 9 -> "Buffed Toji Trial";
            case 10 -> "Awakening Roll";
            default -> "Six Eyes Quest";
        };
    }

    private static String sixEyesDescription(int stage, ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        // The countdown is used only for stages 9 and 10 with a positive deadline. Once repair
        // zeroes the deadline, the static text below is shown instead.
        if ((stage == 9 || stage == 10) && vars.SixEyesQuestDeadline > 0.0) {
            // The double deadline is cast to long before subtracting, then converted the same way
            // as the Yuji countdowns.
            long secondsLeft = Math.max(0L, ((long) vars.SixEyesQuestDeadline - player.m_9236_().m_46467_()) / 20L);
            if (stage == 9)
                return "Spawn and defeat the buffed Toji within 5 minutes. Time left: " + secondsLeft + "s";
            return "Drop low against buffed Toji, then kill him for a 1% awakening roll. Time left: " + secondsLeft + "s";
        }
        // Stages without a case, such as 8, get an empty description here and the generic title
        // from sixEyesTitle.
        return switch (stage) {
            case 1 -> "Kill 1000 JujutsuCraft curses";
            case 2 -> "Bring 10 fingers and click the Six Eyes quest";
            case 3 -> "Summon and defeat Sukuna Fushiguro";
            case 4 -> "Summon and defeat Sukuna Perfect";
            case 5 -> "Get domain amplification unlock";
            case 6 -> "Click the Six Eyes quest and turn in 20 fingers";
            case 7 -> "Get the extension_technique advancement";
            case 9 -> "Spawn and defeat the buffed Toji within 5 minutes";
            case 10 -> "Repeat buffed Toji until the 1% awakening roll triggers";
            default -> "";
        };
    }

    /**
     * True only when the string parses as a UUID and the lookup through m_284548_ and m_8791_
     * returns an entity. Null, blank and malformed input all give false.
     */
    private static boolean isValidEntityUuid(ServerPlayer player, String uuidString) {
        if (uuidString == null || uuidString.isBlank())
            return false;
        try {
            return player.m_284548_().m_8791_(Objects.requireNonNull(UUID.fromString(uuidString))) != null;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Null, whitespace-only and the quoted None marker all become "", so the rest of the class
     * needs only one emptiness test.
     */
    private static String normalize(String value) {
        if (value == null)
            return "";
        String trimmed = value.trim();
        return trimmed.isEmpty() || "\"None\"".equals(trimmed) ? "" : trimmed;
    }

    /**
     * Uses normalize, so null, spaces and the quoted None marker all count as blank.
     */
    private static boolean isQuestBlank(String value) {
        return normalize(value).isEmpty();
    }

    /**
     * Any negative value becomes the -1.0 "no progress" value. Others clamp to 0 to 100, so 150
     * gives 100 and -5 gives -1.0.
     */
    private static double normalizeProgress(double value) {
        if (value < 0.0)
            return -1.0;
        return Math.max(0.0, Math.min(100.0, value));
    }

    /**
     * A switch expression over an enum must cover every constant, so a new QuestDisplaySource
     * value needs a case here before the class compiles.
     */
    private static int accentForSource(QuestDisplaySource source) {
        return switch (source) {
            case YUJI_TRIAL -> 0xFFE26A3B;
            case YUJI -> 0xFFB53B2D;
            case SIX_EYES_TRIAL -> 0xFF5ED3FF;
            case SIX_EYES -> 0xFF4299FF;
            case REJECTED_ZENIN -> 0xFFBFA46A;
            case RANDOM -> 0xFFF2C14A;
            case EXTENSION -> 0xFF8B7CFF;
            case SIMPLE_DOMAIN -> 0xFF5FCDB5;
            case RCT_OUTPUT -> 0xFFFF8DA1;
            case RCT_MASTERY -> 0xFFDB79FF;
            case NONE -> 0xFF6B4A;
        };
    }

    /**
     * Stored names that are blank or not an enum constant fall back to NONE. clearDisplay with a
     * specific source then will not match, and setDisplay treats the slot as another source.
     */
    private static QuestDisplaySource parseSource(String value) {
        if (value == null || value.isBlank())
            return QuestDisplaySource.NONE;
        try {
            return QuestDisplaySource.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return QuestDisplaySource.NONE;
        }
    }

    /**
     * Internal candidate built by the resolvers. It carries priority, which QuestHudSnapshot omits
     * because readers only need what to draw.
     */
    private record QuestSnapshot(QuestDisplaySource source, String title, String description, double progressPercent, String rewardHint, int accentColor, int priority) {
    }

    /**
     * Read-only view returned by getVisibleQuestHud, with text and progress already normalized.
     */
    public record QuestHudSnapshot(QuestDisplaySource source, String title, String description, double progressPercent, String rewardHint, int accentColor) {
        /**
         * Shared constant returned whenever no quest is visible.
         */
        public static final QuestHudSnapshot EMPTY = new QuestHudSnapshot(
                QuestDisplaySource.NONE,
                "",
                "",
                -1.0,
                "",
                accentForSource(QuestDisplaySource.NONE)
        );

        /**
         * The title alone decides visibility, so EMPTY reports false.
         */
        public boolean visible() {
            return !title.isBlank();
        }
    }
}
