package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.quest.TrainerGojoEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.quest.QuestSpawn;
import com.fensafen.jujutsucraftaddon.util.quest.StorySummons;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

/**
 * "Call Gojo" — suppresses natural Gojo spawns near the calling player and
 * calls the {@link TrainerGojoEntity} training companion to the player's location.
 * The actual domain duel is triggered by right-clicking the companion itself.
 */
public final class GojoTrainingManager {

    /** Active training sessions: player UUID -> session token (which Gojo we called). */
    private static final Map<UUID, String> ACTIVE = new ConcurrentHashMap<>();
    /** Tokens whose spawn FX is still playing (the Gojo hasn't materialized yet). */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    /**
     * Squared to 6400 in range checks; also the half-width of the box searched for bound
     * companions.
     */
    private static final double SUPPRESS_RADIUS = 80;
    /**
     * Compared as a squared distance, 48 × 48 = 2304.
     */
    private static final double ALONE_RADIUS = 48;

    /** Training requires mastered Perfect Ryoiki Tenkai. */
    private static final ResourceLocation ADV_PRT = new ResourceLocation("jujutsucraftaddon",
            "barrierless_domain_perfected");

    /** Trainer yields at or below this HP. */
    public static final float YIELD_HP = 10f;

    /** Variant advancements granted on each trial win, indexed by quest stage. */
    private static final ResourceLocation[] VARIANT_ADV = {
            new ResourceLocation("jujutsucraftaddon", "variant_compress_unlocked"),
            new ResourceLocation("jujutsucraftaddon", "variant_barrierless_unlocked"),
            new ResourceLocation("jujutsucraftaddon", "variant_burst_unlocked")
    };

    /**
     * Entry thresholds for the stage-1 and stage-2 duels; the same constants are quoted in the
     * dialogue and the stage-1 SP cost.
     */
    public static final int USE_Q2 = 200;
    public static final int SP_Q2 = 10_000;
    public static final int USE_Q3 = 500;
    public static final int SP_Q3 = 20_000;
    public static final int KOKUSEN_Q3 = 5;

    /**
     * Minecraft section-sign formatting codes: §b aqua, §l bold, §r resets, so only the speaker
     * name is styled.
     */
    private static final String GOJO_PREFIX = "\u00a7b\u00a7lGojo Satoru: \u00a7r";

    private static final String[] INTRO_LINES = {
            GOJO_PREFIX + "Nice, you finally hit Perfect Ryoiki Tenkai after a hundred tries.",
            GOJO_PREFIX + "Took you long enough, but persistence looks good on you.",
            GOJO_PREFIX + "Now the real fun starts - I'm unlocking three new domain paths for you.",
            GOJO_PREFIX + "First Compressed, then Barrierless, finally 0." + "2 Second Burst.",
            GOJO_PREFIX + "Catch is, you only get them by beating me in a domain battle.",
            GOJO_PREFIX + "Win one, train hard, and Compressed domain is yours.",
            GOJO_PREFIX + "Every battle you win makes your own domain a little stronger too.",
            GOJO_PREFIX + "Don't expect it to be easy though - I'm still the strongest.",
            GOJO_PREFIX + "So come at me whenever you're done being weak."
    };

    private GojoTrainingManager() {}

    // ----------------------------------------------------------- suppression

    /** Is any active training session owner within range of this Gojo spawn spot? */
    public static boolean isNearActiveTrainer(LevelAccessor level, double x, double y, double z) {
        // No sessions means nothing to suppress; non-server levels never suppress.
        if (ACTIVE.isEmpty() || !(level instanceof ServerLevel lvl)) return false;
        // Squared distances avoid a square root per player.
        double r2 = SUPPRESS_RADIUS * SUPPRESS_RADIUS;
        for (UUID id : ACTIVE.keySet()) {
            Player p = lvl.m_46003_(id);
            // An owner who is offline or in another level does not suppress spawns here.
            if (p == null || p.m_9236_() != lvl) continue;
            double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z;
            if (dx * dx + dy * dy + dz * dz <= r2) return true;
        }
        return false;
    }

    public static boolean isTraining(ServerPlayer sp) {
        return ACTIVE.containsKey(sp.m_20148_());
    }

    /**
     * Training is one-on-one: no other real, non-spectator, non-creative player may be
     * within 48 blocks of the caller.
     */
    public static boolean canTrain(ServerPlayer sp) {
        ServerLevel lvl = sp.m_284548_();
        for (Player other : lvl.m_6907_()) {
            if (other == sp || other.m_5833_() || other.m_7500_()) continue;
            // Skips entities that are not the server's registered player for that UUID.
            if (sp.f_8924_.m_6846_().m_11259_(other.m_20148_()) != other) continue; // fake player
            if (other.m_20280_(sp) <= ALONE_RADIUS * ALONE_RADIUS) return false;
        }
        return true;
    }

    // -------------------------------------------------------------- lifecycle

    /**
     * Call Gojo: training requires mastered Perfect Ryoiki Tenkai. Returns false only when
     * REFUSING — with a denial message already sent to the player. Plays the arrival
     * effects at once, then materializes the companion after the FX settles.
     */
    public static boolean tryStart(ServerPlayer sp) {
        if (!SafeGameAccess.hasAdvancement(sp, ADV_PRT)) {
            CinematicQuestHelper.say(sp, "§7You haven't mastered Perfect Ryoiki Tenkai yet - "
                    + "Gojo only trains those who reached it.");
            return false;
        }
        // A call while a session exists returns true without spawning, unless the session is
        // stale.
        String running = ACTIVE.get(sp.m_20148_());
        if (running != null) {
            if (!sessionGojos(sp, running).isEmpty()) {
                CinematicQuestHelper.say(sp, GOJO_PREFIX + "I'm already here. Focus.");
                return true;
            }
            if (PENDING.contains(running)) {
                CinematicQuestHelper.say(sp, "§7Gojo is on his way.");
                return true;
            }
            // Stale session — the entity failed to spawn or is gone; allow a fresh call.
            if (sp.getPersistentData().m_128471_("GojoDuelActive")) {
                CinematicQuestHelper.say(sp, "§7Gojo duel still running: go back to him or use /jjkurTrainGojo stop.");
                return false;
            }
        }
        ServerLevel lvl = sp.m_284548_();
        if (!canTrain(sp)) {
            CinematicQuestHelper.say(sp, "§7Gojo trains you one-on-one - make sure no one else is nearby.");
            return false;
        }
        // The spawn spot is chosen first so the deny check can judge that exact position.
        BlockPos pos = StorySummons.spawnPos(lvl, sp, JujutsucraftaddonModEntities.TRAINER_GOJO.get());
        String deny = QuestSpawn.denyReason(sp, pos);
        if (deny != null) {
            CinematicQuestHelper.say(sp, deny);
            return false;
        }
        // All conditions met — commit the session and start the arrival effects.
        String token = UUID.randomUUID().toString();
        // Committed before the delayed spawn; PENDING makes repeat calls during the effects answer
        // "on his way" instead of spawning again.
        ACTIVE.put(sp.m_20148_(), token);
        PENDING.add(token);
        // Block centre on x and z, block floor on y.
        double px = pos.m_123341_() + 0.5, py = pos.m_123342_(), pz = pos.m_123343_() + 0.5;
        CinematicQuestHelper.bossTitle(sp, "GOJO SATORU", "Training - no distractions");
        CinematicQuestHelper.arrivalVfx(lvl, px, py, pz);
        // 20-tick delay; the token captured here is how the task tells whether this call is still
        // the current one.
        JujutsucraftaddonMod.queueServerWork(20, () -> {
            // Cleared first so every exit path below leaves PENDING clean.
            PENDING.remove(token);
            if (sp.m_213877_() || !token.equals(ACTIVE.get(sp.m_20148_()))) {
                return; // cancelled (leave/stop) while the FX played
            }
            // Re-validate: someone may have walked up during the effect window.
            if (!canTrain(sp)) {
                // Two-argument remove clears the session only if it still holds this token.
                ACTIVE.remove(sp.m_20148_(), token);
                CinematicQuestHelper.say(sp, "§7The moment passed - someone showed up. "
                        + "Call Gojo again (Call Gojo button or /jjkurTrainGojo).");
                return;
            }
            TrainerGojoEntity gojo = QuestSpawn.spawn(lvl, JujutsucraftaddonModEntities.TRAINER_GOJO.get(), pos);
            if (gojo == null) {
                ACTIVE.remove(sp.m_20148_(), token);
                CinematicQuestHelper.say(sp, "§cGojo could not appear here (blocked by the server). Try another place.");
                return;
            }
            gojo.setDuelPlayer(sp);
            // The token on the entity links it to this session for sessionGojos, isOrphan and
            // onGojoRemoved.
            gojo.getPersistentData().m_128359_("TrainerSession", token);
            CinematicQuestHelper.bossDropVfx(lvl, px, py, pz);
            CinematicQuestHelper.say(sp, GOJO_PREFIX + "I'm here. Right-click me when you're ready.");
        });
        return true;
    }

    /** Right-click while the trainer is still idle: plays the intro monologue (first time),
     * then starts the very first domain duel. */
    public static void acceptFirstTrial(ServerPlayer sp, TrainerGojoEntity gojo) {
        // The monologue plays only once per player; later accepts go straight to the duel.
        if (sp.getPersistentData().m_128471_("GojoTrialAccepted")) {
            gojo.startDuel(sp);
            return;
        }
        sp.getPersistentData().m_128379_("GojoTrialAccepted", true);
        CinematicQuestHelper.sayScript(sp, 10, 30, INTRO_LINES);
        UUID gojoId = gojo.m_20148_();
        // Mirrors the sayScript arguments: 10 + 9 × 30 + 10 = 290 ticks, so the duel starts 10
        // ticks after the last line.
        int duelTick = 10 + INTRO_LINES.length * 30 + 10;
        JujutsucraftaddonMod.queueServerWork(duelTick, () -> {
            if (sp.m_213877_()) return;
            // Looked up again by UUID because the companion may be gone after 290 ticks.
            Entity e = sp.m_284548_().m_8791_(gojoId);
            if (e instanceof TrainerGojoEntity g && !g.m_213877_()) {
                g.startDuel(sp);
                CinematicQuestHelper.say(sp, GOJO_PREFIX + "Now show me your domain.");
            }
        });
    }

    /** Right-click the companion: starts the current stage's domain duel if its entry
     * condition (SP / domain uses / Kokusen) is met. */
    public static void tryStartNextDuel(ServerPlayer sp, TrainerGojoEntity gojo) {
        // Stage 0 has no entry condition; only stages 1 and 2 are gated.
        int stage = sp.getPersistentData().m_128451_("GojoQuestStage");
        var opt = sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        // Without the capability the click does nothing and sends no message.
        if (!opt.isPresent()) return;
        JujutsucraftaddonModVariables.PlayerVariables vars = opt.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        int uses = (int) vars.DailyDomainUseCount;
        int items = (int) vars.sp;
        if (stage == 1) {
            if (uses < USE_Q2 || items < SP_Q2) {
                CinematicQuestHelper.say(sp, GOJO_PREFIX + "Not yet. Barrierless needs "
                        + USE_Q2 + " domain uses (you: " + uses + ") and " + SP_Q2 + " SP (you: " + items + ").");
                return;
            }
        } else if (stage == 2) {
            // Counts only black flashes since the baseline set on the stage-1 win. Example:
            // baseline 12, count 17, gives 5, which meets KOKUSEN_Q3. A count below the baseline
            // reads as 0.
            int kokusen = Math.max(0, (int) (vars.DailyBlackFlashCount - vars.GojoKokusenBaseline));
            if (uses < USE_Q3 || items < SP_Q3 || kokusen < KOKUSEN_Q3) {
                CinematicQuestHelper.say(sp, GOJO_PREFIX + "Not yet. The final trial needs " + USE_Q3
                        + " uses (you: " + uses + "), " + SP_Q3 + " SP (you: " + items + ") and "
                        + KOKUSEN_Q3 + " Kokusen (you: " + kokusen + ").");
                return;
            }
        }
        gojo.startDuel(sp);
        CinematicQuestHelper.say(sp, GOJO_PREFIX + "You already accepted my request for a fight, so NOW.");
    }

    /** Duel still in progress: records the game time of the latest combat for the duel player. */
    public static void markCombat(TrainerGojoEntity gojo) {
        ServerPlayer sp = resolveDuelPlayer(gojo);
        if (sp != null) {
            sp.getPersistentData().m_128356_("GojoDuelLastCombat", sp.m_9236_().m_46467_());
        }
    }

    /** The companion went down: the player WON the duel. */
    public static void onGojoDown(TrainerGojoEntity gojo) {
        // Client side or no running duel is ignored; clearing the flag next makes a repeated down
        // event a no-op.
        if (gojo.m_9236_().m_5776_() || !gojo.isDuelActive()) return;
        gojo.getPersistentData().m_128379_("TrainerDuelActive", false);
        gojo.m_6710_(null);
        ServerPlayer sp = resolveDuelPlayer(gojo);
        if (sp == null) return;
        sp.getPersistentData().m_128379_("GojoDuelActive", false);
        // 60 ticks is 3 seconds; amplifier 4 is level V.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 4, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 4, false, false));
        CinematicQuestHelper.bossTitle(sp, "§b§lDOMAIN CLEARED", "Gojo yields");

        int stage = sp.getPersistentData().m_128451_("GojoQuestStage");
        // The reward is indexed by the stage just beaten; stages past the table grant nothing but
        // still advance.
        if (stage >= 0 && stage < VARIANT_ADV.length) {
            JjkuMasteryGrants.grantWithBypass(sp, VARIANT_ADV[stage]);
        }
        sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // Stage 0 is free; stage 1 costs 10,000 SP and stage 2 costs 20,000, clamped at 0.
            int cost = stage == 1 ? SP_Q2 : stage == 2 ? SP_Q3 : 0;
            if (cost > 0) {
                vars.sp = Math.max(0, vars.sp - cost);
            }
            if (stage == 1) {
                // Track FUTURE blackflashes only for the final trial.
                vars.GojoKokusenBaseline = vars.DailyBlackFlashCount;
            }
            vars.syncPlayerVariables(sp);
        });
        // Incremented after the grant so the grant and dialogue use the stage that was won.
        sp.getPersistentData().m_128405_("GojoQuestStage", stage + 1);
        sayWinDialogue(sp, stage);
    }

    /** The player lost the duel: duel flag cleared, Gojo vanishes, session ends. */
    public static void onDuelLost(ServerPlayer sp, String reason) {
        // Acts only on a flagged duel, so repeated loss reports are ignored.
        if (!sp.getPersistentData().m_128471_("GojoDuelActive")) return;
        sp.getPersistentData().m_128379_("GojoDuelActive", false);
        discardDuelGojo(sp);
        // Single-argument remove ends whatever session the player has, regardless of token.
        ACTIVE.remove(sp.m_20148_());
        CinematicQuestHelper.bossTitle(sp, "§c§lYou didn't make it", "Keep going — you can do it!");
        CinematicQuestHelper.say(sp, GOJO_PREFIX + "You didn't make it. Shake it off, get stronger, and call me again.");
    }

    private static void sayWinDialogue(ServerPlayer sp, int stageWon) {
        String[] lines;
        switch (stageWon) {
            case 0 -> lines = new String[]{
                    GOJO_PREFIX + "Heh, not bad. Your Compressed domain is unlocked.",
                    GOJO_PREFIX + "Next is Barrierless — come back with " + USE_Q2 + " domain uses and " + SP_Q2 + " SP.",
                    GOJO_PREFIX + "Sharpen your domain, then face me again."
            };
            case 1 -> lines = new String[]{
                    GOJO_PREFIX + "Barrierless is yours. You're getting dangerous.",
                    GOJO_PREFIX + "Final trial: 0." + "2 Second Burst. Bring " + USE_Q3 + " uses, " + SP_Q3 + " SP,",
                    GOJO_PREFIX + "and land " + KOKUSEN_Q3 + " Kokusen from here on. Then come at me."
            };
            // Covers stage 2 and any later stage.
            default -> lines = new String[]{
                    GOJO_PREFIX + "0." + "2 Second Burst — you did it. All three are yours.",
                    GOJO_PREFIX + "You've mastered every domain path. I'm impressed. Truly."
            };
        }
        CinematicQuestHelper.sayScript(sp, 20, 30, lines);
    }

    private static ServerPlayer resolveDuelPlayer(TrainerGojoEntity gojo) {
        String uuid = gojo.getPersistentData().m_128461_("TrainerDuelUUID");
        // An empty tag or no server yields null; an unparsable UUID is caught below.
        if (uuid.isEmpty() || gojo.m_20194_() == null) return null;
        try {
            return gojo.m_20194_().m_6846_().m_11259_(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void discardDuelGojo(ServerPlayer sp) {
        String eid = sp.getPersistentData().m_128461_("GojoDuelEntityUUID");
        if (!eid.isEmpty()) {
            try {
                Entity e = sp.m_284548_().m_8791_(UUID.fromString(eid));
                if (e instanceof TrainerGojoEntity g) g.m_146870_();
            } catch (IllegalArgumentException ignored) {}
        }
        // Only companions within 80 blocks of the player are found by this sweep.
        despawnGojos(sp); // plus any other Gojo bound to this player nearby
    }

    /**
     * End training: duel flag and session cleared, bound Gojos discarded, and the
     * regular world spawns resume.
     */
    public static void stop(ServerPlayer sp) {
        sp.getPersistentData().m_128379_("GojoDuelActive", false);
        // The duel flag is cleared even when no session existed.
        boolean wasActive = ACTIVE.remove(sp.m_20148_()) != null;
        despawnGojos(sp);
        CinematicQuestHelper.say(sp, wasActive
                ? "§7Training ended. Gojo is gone, the world spawns again."
                : "§7No training was active.");
    }

    /** Soft end: clears the duel flag and the session, Gojo vanishes, and the player is
     * optionally told. */
    public static void leave(ServerPlayer sp, boolean tell) {
        if (sp.getPersistentData().m_128471_("GojoDuelActive")) {
            sp.getPersistentData().m_128379_("GojoDuelActive", false);
        }

        // Without a session nothing is despawned and nothing is said, but the duel flag above is
        // still cleared.
        if (ACTIVE.remove(sp.m_20148_()) == null) return;
        despawnGojos(sp);
        if (tell) {
            CinematicQuestHelper.say(sp, "§7Gojo left. Call him again with /jjkurTrainGojo.");
        }
    }

    /**
     * True for a companion whose call is void: its owner is gone or in another level, its
     * session token is no longer active, or it is a duel-Gojo whose player already resolved
     * the duel. False while the entity has no server.
     */
    public static boolean isOrphan(TrainerGojoEntity gojo) {
        // Without a server nothing can be judged, so the companion is kept.
        if (gojo.m_20194_() == null) return false;
        ServerPlayer sp = resolveDuelPlayer(gojo);
        // An owner who is offline or in another level voids the call.
        if (sp == null || sp.m_9236_() != gojo.m_9236_()) return true;
        String token = ACTIVE.get(sp.m_20148_());
        if (token == null || !token.equals(gojo.getPersistentData().m_128461_("TrainerSession"))) {
            return true;
        }
        // A duel companion whose player no longer has the duel flag set is an orphan.
        return gojo.isDuelActive() && !sp.getPersistentData().m_128471_("GojoDuelActive");
    }

    /** Companion removed by any cause: free the session. */
    public static void onGojoRemoved(TrainerGojoEntity gojo) {
        String owner = gojo.getPersistentData().m_128461_("TrainerDuelUUID");
        String token = gojo.getPersistentData().m_128461_("TrainerSession");
        // Entities lacking either tag were never bound to a session.
        if (owner.isEmpty() || token.isEmpty()) return;
        UUID ownerUuid;
        try {
            ownerUuid = UUID.fromString(owner);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Token-checked remove: a newer session of the same player must not be
        // cleared by an old entity going away.
        ACTIVE.remove(ownerUuid, token);
        // Duel-Gojo gone by ANY removal: clear the player's duel flag.
        ServerPlayer sp = resolveDuelPlayer(gojo);
        // Only the entity recorded as the player's duel Gojo may clear the flag; other companions
        // going away leave it set.
        if (sp != null && gojo.m_20149_().equals(sp.getPersistentData().m_128461_("GojoDuelEntityUUID"))
                && sp.getPersistentData().m_128471_("GojoDuelActive")) {
            sp.getPersistentData().m_128379_("GojoDuelActive", false);
        }
    }

    private static List<TrainerGojoEntity> sessionGojos(ServerPlayer sp, String token) {
        List<TrainerGojoEntity> list = boundGojos(sp);
        // Drops removed companions and those of an older session.
        list.removeIf(g -> g.m_213877_()
                || !token.equals(g.getPersistentData().m_128461_("TrainerSession")));
        return list;
    }

    private static List<TrainerGojoEntity> boundGojos(ServerPlayer sp) {
        ServerLevel lvl = sp.m_284548_();
        String uuid = sp.m_20149_();
        // A cube inflated by 80 blocks on every side, not a sphere.
        AABB box = sp.m_20191_().m_82400_(SUPPRESS_RADIUS);
        List<TrainerGojoEntity> list = lvl.m_45976_(TrainerGojoEntity.class, box);
        list.removeIf(g -> !uuid.equals(g.getPersistentData().m_128461_("TrainerDuelUUID")));
        return list;
    }

    private static void despawnGojos(ServerPlayer sp) {
        for (TrainerGojoEntity g : boundGojos(sp)) {
            g.m_146870_();
        }
    }
}
