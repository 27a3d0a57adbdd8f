/*
 * Runs a server-side air combo as a small state machine per attacker. A flagged attack cast has
 * its knockback replaced by an upward launch; the attacker then chases the target, and both are
 * held sinking slowly while follow-up hits refresh a window. A finisher then throws the target
 * away or drives it down, and both fall until grounded. Space and cast hooks record a per-player
 * CastInput that onKnockback consumes to open a Scene, and tick must run every server tick to
 * advance each Scene through its phases until LANDING removes it. Tuning values come from
 * GameChangeManager keys with inline defaults, and clip, cancel and mode changes reach clients as
 * animation packets.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.LogicGuardSuccessProcedure;
import net.mcreator.jujutsucraft.procedures.LogicRifleProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Air follow-up combat: a variant cast launches the target, the attacker
 * chases it and holds it in the air for follow-up strikes, and a finisher
 * throws it away or drives it down. Gated by the {@code JJKU_AIR_COMBAT}
 * game rule.
 */
public final class AirFollowCombat {
    /** Client-side copy of the game rule, synced from the server. */
    private static boolean clientRule;

    /**
     * Used both as the ability id for the cooldown helpers in ExtensionBalance and as the value
     * written under DAMAGE_KEY while a scripted hit runs.
     */
    private static final String ABILITY = "air_combo";

    private static final boolean LEGACY_KICK = false;

    /**
     * Set in the attacker's persistent data only for the length of a scripted hit, and removed in
     * hit's finally block.
     */
    private static final String DAMAGE_KEY = "jjkur_technique_dmg_key";

    public static final String PRESS_COUNT = "jjku_air_press";
    public static final String PRESS_SLOT = "jjku_air_press_slot";

    /**
     * Read only on the client branch of noAirDoubleJump, as a boolean in the player's persistent
     * data.
     */
    public static final String STRIKE_KEY = "jjku_air_strike";

    /** Downward finisher clips, indexed by attack slot. */
    private static final String[] DOWN_CLIPS = {"air_down_slam", "air_kick", "air_down_finish"};

    /**
     * Entities whose type carries this tag are never launched or picked as air targets.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("forge", "ranged_ammo"));

    /**
     * STOP freezes both sides before applying a stored push, and FOLLOW is a short window after a
     * launch in which the combo key starts a chase. CHASE flies the attacker to the target, AIR
     * holds both, and KICK delivers a scripted dive hit. LANDING waits for both to touch down
     * before the scene is removed.
     */
    private enum Phase { STOP, FOLLOW, CHASE, AIR, KICK, LANDING }

    /**
     * Mutable state of one attacker's combo; every phase change goes through the start/to methods
     * below, which reset ticks.
     */
    private static final class Scene {
        final ServerPlayer attacker;
        final Runnable finish;
        /**
         * Set once when the scene is created and never replaced, so every phase acts on the same
         * entity.
         */
        LivingEntity target;
        Phase phase = Phase.FOLLOW;
        /**
         * Counts ticks within the current phase; onKnockback and airHit set it to -1 so the first
         * increment lands on 0.
         */
        int ticks;
        /**
         * Counts AIR ticks over the whole scene and is never reset, so later AIR phases share one
         * budget against maxHold.
         */
        int holdTicks;
        int hits;
        /**
         * Starts far in the past so the first hit always differs from lastHitTick, and brokeOut's
         * two-tick grace does not apply before any hit.
         */
        long lastHitTick = -100;
        boolean kickWanted;
        /**
         * When true, reaching contact starts KICK instead of AIR, and the target is held during
         * the chase.
         */
        boolean chaseToKick;
        /**
         * Once set, holdTarget stops acting, and the next chase or AIR tick ends the scene.
         */
        boolean targetReleased;
        /**
         * brokeOut's rising-speed test only applies after at least one tick of holding.
         */
        boolean holdStarted;
        /**
         * holdTarget does nothing until this is true; launches set it at once, while air-key
         * scenes get it from onHurt.
         */
        boolean hitLanded;
        /**
         * Only an open clip makes cancelClip send air_cancel; playClip opens clips marked
         * close-by-hit.
         */
        boolean clipOpen;
        /**
         * Server tick at which the current clip runs out, from clipTicks.
         */
        long clipEnd;
        /**
         * True for air_down_* clips, which are always cancelled on teardown or replacement.
         */
        boolean clipTimed;
        /**
         * Tracks whether air_mode_on was sent without a matching air_mode_off.
         */
        boolean modeOn;
        /**
         * Velocity given to the target when the hitstop in STOP runs out.
         */
        Vec3 push = Vec3.f_82478_;
        /**
         * A finisher hitstop ends the scene through finishKick instead of returning to FOLLOW.
         */
        boolean kickStop;
        /**
         * Combo key pressed during a non-finisher hitstop, so tickStop chases as soon as the
         * freeze ends.
         */
        boolean chaseWanted;

        Scene(ServerPlayer attacker, Runnable finish) {
            this.attacker = attacker;
            this.finish = finish;
        }
    }

    /**
     * One scene per attacker UUID; putScene replaces any previous one, and only tickLanding and
     * clearAll remove entries.
     */
    private static final Map<UUID, Scene> SCENES = new HashMap<>();

    /**
     * Created lazily by the cast and Space hooks, and dropped on death, logout, rule-off and
     * clearAll.
     */
    private static final Map<UUID, CastInput> INPUTS = new HashMap<>();

    /**
     * Counts air_cancel packets for debugState; only clearAll resets it.
     */
    private static int cancelsSent;

    private AirFollowCombat() {
    }

    /**
     * Client-side code cannot read the game rule, so it uses the value last given to
     * setClientRule; the server reads the rule from the entity's level.
     */
    public static boolean enabled(Entity entity) {
        if (entity.m_9236_().m_5776_()) return clientRule;
        return entity.m_9236_().m_46469_()
                .m_46207_(JujutsucraftaddonModGameRules.JJKU_AIR_COMBAT);
    }

    public static void setClientRule(boolean enabled) {
        clientRule = enabled;
    }

    /**
     * The rule state travels to the player as an animation packet named air_rule_on or
     * air_rule_off.
     */
    public static void syncRule(ServerPlayer player) {
        ExtensionAnimPlayPacket.sendTo(player, player,
                enabled(player) ? "air_rule_on" : "air_rule_off");
    }

    /**
     * Turning the rule off does not remove scenes: each goes to LANDING with its clips cut, so
     * tickLanding still clears fall damage and removes it later. Every online player is resynced
     * whether the rule went on or off.
     */
    public static void onRuleChanged(MinecraftServer server, boolean enabled) {
        if (!enabled) {
            for (Scene scene : SCENES.values()) {
                cutClip(scene);
                stopTimedClip(scene);
                toLanding(scene);
            }
            INPUTS.clear();
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) syncRule(player);
    }

    /** Combo key: continues a running scene with a chase, or starts a new
     *  chase toward an airborne target while the attacker is in the air. */
    public static void keyPressed(ServerPlayer attacker) {
        if (!enabled(attacker)) return;
        Scene scene = SCENES.get(attacker.m_20148_());
        // A running scene consumes the key. FOLLOW chases at once, a non-finisher hitstop queues
        // the chase, and every other phase ignores the press.
        if (scene != null && scene.phase != Phase.LANDING) {
            if (scene.phase == Phase.FOLLOW) {
                startChase(scene, false);
            } else if (scene.phase == Phase.STOP && !scene.kickStop) {
                scene.chaseWanted = true;
            }
            return;
        }
        // Domains and running casts take precedence over air targeting.
        if (domainActive(attacker) || castActive(attacker)) return;
        // Starting in the air needs an airborne attacker who is not already the target of another
        // player's scene.
        if (attacker.m_20096_() || targetOfOtherScene(attacker, attacker)) return;
        double reach = GameChangeManager.getValue("air_pvp.air_start.reach", 8.0);
        LivingEntity target = findAirTarget(attacker, reach);
        if (target == null) return;
        // The scene exists only once the cooldown helper runs this callback, and its finish
        // runnable is what end later calls. hitLanded stays false here, so the target is not held
        // until onHurt sees a hit during AIR.
        ExtensionBalance.runAbilityWithCooldown(attacker, ABILITY, true, finish -> {
            Scene started = new Scene(attacker, finish);
            started.target = target;
            putScene(started);
            startChase(started, false);
        });
    }

    /**
     * Runs for each accepted cast: it recomputes ready, clears variant so a flag never carries
     * over to the next cast, and may end an AIR hold that is over budget.
     */
    public static void onCastAccepted(ServerPlayer player) {
        if (!enabled(player)) return;
        CastInput input = INPUTS.computeIfAbsent(player.m_20148_(), ignored -> new CastInput());
        Scene scene = SCENES.get(player.m_20148_());
        // A launch is possible only for a physical attack cast outside the combat
        // cooldown, with no running scene and no rifle in use.
        boolean physical = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.PhysicalAttack).orElse(false);
        input.ready = physical && attackSkill(player)
                && !player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                && (scene == null || scene.phase == Phase.LANDING)
                && !LogicRifleProcedure.execute(player.m_9236_(), player);
        // Casting again while an AIR hold is past maxHold ends that scene before the new cast is
        // judged.
        if (scene != null && scene.phase == Phase.AIR
                && scene.holdTicks > maxHold()) end(scene);
        input.variant = false;
        input.spaceCnt1 = -1.0;
        // Space pressed this tick or the previous one counts for this cast.
        if (player.f_8924_.m_129921_() - input.spaceTick <= 1L
                && player.getPersistentData().m_128471_("PRESS_Z")) {
            input.spaceCnt1 = player.getPersistentData().m_128459_("cnt1");
            trySwitch(player, input);
        }
    }

    /**
     * Records the tick and cnt1 of the press. If an attack is already charging, the switch to the
     * launch variant is tried right away rather than waiting for the next cast.
     */
    public static void onSpacePressed(ServerPlayer player) {
        if (!enabled(player)) return;
        CastInput input = INPUTS.computeIfAbsent(player.m_20148_(), ignored -> new CastInput());
        input.spaceTick = player.f_8924_.m_129921_();
        input.spaceCnt1 = player.getPersistentData().m_128459_("cnt1");
        if (charging(player)) trySwitch(player, input);
    }

    // --- input hooks ---------------------------------------------------------

    public static boolean noAirDoubleJump(Entity owner) {
        // Returns true to suppress the double jump. The player must be airborne in a plain
        // movement state with the double-jump effect, and the no_jump setting must not be 0.
        if (!(owner instanceof Player player)
                || !enabled(player) || player.m_20096_()
                || !jumpPlace(player)
                || !player.m_21023_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get())
                || GameChangeManager.getValueInt("air_pvp.input.no_jump", 1) == 0) return false;
        // Holding Z with an attack slot selected suppresses the jump on either side. Otherwise the
        // server checks for a running attack cast, and the client checks the STRIKE_KEY flag.
        if (player.getPersistentData().m_128471_("PRESS_Z") && attackSelected(player)) return true;
        return player instanceof ServerPlayer server
                ? normalAttack(server)
                : player.m_9236_().m_5776_()
                        && player.getPersistentData().m_128471_(STRIKE_KEY);
    }

    /** Marks the current cast as the launch variant when the player is
     *  grounded and the launch is enabled. */
    private static void trySwitch(ServerPlayer player, CastInput input) {
        // The variant is set at most once per cast and needs ready from onCastAccepted, a grounded
        // attacker outside the excluded movement states, and no domain.
        if (!input.ready || input.variant || !switchPlace(player) || domainActive(player)
                || GameChangeManager.getValueInt("air_pvp.launch.enabled", 1) == 0) return;
        input.variant = true;
        // The slot is appended to the packet name; slot 1, for example, sends air_variant_1.
        ExtensionAnimPlayPacket.sendTo(player, player, "air_variant_" + attackSlot(player));
    }

    // --- launch ----------------------------------------------------------------

    public static Vec3 onKnockback(Entity sourceEntity, Entity targetEntity, Vec3 vector) {
        // Returns the knockback actually applied. Inside the attacker's own scene, AIR hits and
        // finisher hitstops go to airHit; otherwise a flagged variant hit may launch.
        if (!(sourceEntity instanceof ServerPlayer attacker) || !(targetEntity instanceof LivingEntity target)
                || !enabled(attacker)) return vector;
        Scene own = SCENES.get(attacker.m_20148_());
        if (own != null && own.target == target
                && (own.phase == Phase.AIR || own.phase == Phase.STOP && own.kickStop)) {
            return airHit(own, attacker, target, vector);
        }
        CastInput input = INPUTS.get(attacker.m_20148_());
        // Without a variant flagged by trySwitch, or if any launch condition fails, the original
        // knockback passes through unchanged.
        if (input == null || !input.variant || !launchAllowed(attacker, target)) return vector;

        double factor = GameChangeManager.getValue("air_pvp.launch.push_factor", 0.3);
        long slot = attackSlot(attacker);
        // A barrage launches only once its charge reaches 100.
        if (slot == 2 && attacker.getPersistentData().m_128459_("cnt5") < 100) {
            return new Vec3(vector.f_82479_ * factor, vector.f_82480_, vector.f_82481_ * factor);
        }
        // Clearing both flags makes one cast launch at most once.
        input.variant = false;
        input.ready = false;
        double up = GameChangeManager.getValue(slot == 0 ? "air_pvp.launch.attack_up"
                : slot == 1 ? "air_pvp.launch.knockback_up" : "air_pvp.launch.barrage_up", 1.0);
        // Here the cooldown finisher is fetched directly, since the launch happens inside a
        // knockback hook rather than a cooldown callback.
        Runnable finish = ExtensionBalance.cooldownFinisher(attacker, ABILITY, true);
        Scene scene = new Scene(attacker, finish);
        scene.target = target;
        // A launched target is held from the first AIR tick, without waiting for onHurt.
        scene.hitLanded = true;
        // A target that was running its own scene loses it.
        Scene old = SCENES.get(target.m_20148_());
        // If the target had its own scene as an attacker, that scene loses its clip and is ended
        // unless it was already landing.
        if (old != null) { cutClip(old); if (old.phase != Phase.LANDING) end(old); }
        putScene(scene);

        target.f_19864_ = true;
        target.f_19789_ = 0F;
        // The rise clip plays only when the attacker's main hand is empty.
        if (attacker.m_21205_().m_41619_()) playClip(scene, "air_rise", false);
        shake(attacker, target);

        // For example, knockback (2, 0.5, 0) with factor 0.3 and up 1.0 gives (0.6, 1.0, 0). A
        // knockback resistance of 0.44 gives a factor of 1.2, which lowers the rise to about
        // 0.833.
        Vec3 shot = new Vec3(vector.f_82479_ * factor, up / resistanceFactor(target),
                vector.f_82481_ * factor);
        // With hitstop at 0 or less the launch applies at once, and the scene stays in FOLLOW.
        if (hitstop() <= 0) return shot;
        startStop(scene, shot, false);
        scene.ticks = -1; // the hitstop's own first tick holds velocity too
        // The target only sinks at hold speed now; the stored shot is applied when tickStop's
        // freeze ends.
        return still();
    }

    /** A strike during the air hold: a finisher throws the target away, or
     *  drives it down while the attacker sneaks; other strikes keep it held. */
    private static Vec3 airHit(Scene scene, ServerPlayer attacker, LivingEntity target,
                               Vec3 vector) {
        // Further hits during a finisher hitstop keep the target frozen.
        if (scene.phase == Phase.STOP) return still();
        // Any failed condition lets the game's own knockback through, so the hold is broken for
        // that hit.
        if (!normalAttack(attacker) || guarded(target, attacker) || domainActive(attacker)
                || !AwakeningTargetFilter.isValidEnemyTarget(attacker, target)) return vector;
        long slot = attackSlot(attacker);
        // Slots 0 and 1 always count as finishers; the barrage counts only at a cnt5 charge of 100
        // or more.
        boolean finisher = slot != 2 || attacker.getPersistentData().m_128459_("cnt5") >= 100;
        boolean sneaking = attacker.m_6144_() && !attacker.m_20096_();
        // Slot 0 finishes only while sneaking in the air, and every non-finishing hit returns
        // still, keeping the target held.
        if (!finisher || (slot == 0 && !sneaking)
                || GameChangeManager.getValueInt("air_pvp.launch.enabled", 1) == 0) return still();

        Vec3 push = sneaking ? downVector(slot, vector, target) : throwVector(attacker, target);
        shake(attacker, target);
        // The down clip is picked by slot; slot 1, for example, plays air_kick.
        if (sneaking && attacker.m_21205_().m_41619_()) {
            playClip(scene, DOWN_CLIPS[(int) slot], false);
        }
        // With no hitstop the scene ends at once with the attacker's rebound, and the push is
        // applied as this hit's knockback.
        if (hitstop() <= 0) {
            finishKick(scene);
            return push;
        }
        startStop(scene, push, true);
        scene.ticks = -1;
        return still();
    }

    /**
     * The direction comes from the attacker's horizontal look, then the attacker-to-target line,
     * then yaw. For example, yaw 90° gives (-1, 0, 0), and with side 1.5, up 0.3 and no resistance
     * the throw is (-1.5, 0.3, 0).
     */
    private static Vec3 throwVector(ServerPlayer attacker, LivingEntity target) {
        Vec3 dir = flat(attacker.m_20154_());
        if (dir == null) dir = flat(target.m_20182_().m_82546_(attacker.m_20182_()));
        if (dir == null) {
            double yaw = Math.toRadians(attacker.m_146908_());
            dir = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        double resistance = resistanceFactor(target);
        double side = GameChangeManager.getValue("air_pvp.throw.side", 1.5) / resistance;
        return new Vec3(dir.f_82479_ * side,
                GameChangeManager.getValue("air_pvp.throw.up", 0.3) / resistance, dir.f_82481_ * side);
    }

    /**
     * The horizontal parts are damped like a launch, and the downward speed depends on slot. For
     * example, a barrage at -2.0 against a resistance factor of 1.2 gives about -1.667.
     */
    private static Vec3 downVector(long slot, Vec3 vector, LivingEntity target) {
        double factor = GameChangeManager.getValue("air_pvp.launch.push_factor", 0.3);
        double down = slot == 0 ? GameChangeManager.getValue("air_pvp.down.slam", -1.2)
                : slot == 1 ? GameChangeManager.getValue("air_pvp.down.kick", -1.5)
                : GameChangeManager.getValue("air_pvp.down.barrage", -2.0);
        return new Vec3(vector.f_82479_ * factor, down / resistanceFactor(target), vector.f_82481_ * factor);
    }

    /** Horizontal unit direction, or null when the vector is (nearly) vertical. */
    private static Vec3 flat(Vec3 vector) {
        // For example, (0.05, 1, 0) has a horizontal length of 0.05, which is below 10% of its
        // full length of about 1.001, so it yields null.
        double length = Math.hypot(vector.f_82479_, vector.f_82481_);
        return length < 0.1 * vector.m_82553_() || length < 1.0E-6 ? null
                : new Vec3(vector.f_82479_ / length, 0, vector.f_82481_ / length);
    }

    /**
     * Freezes both sides at once and stores the push; the finisher flag decides whether tickStop
     * ends or resumes the scene.
     */
    private static void startStop(Scene scene, Vec3 push, boolean finisher) {
        scene.phase = Phase.STOP;
        scene.ticks = 0;
        scene.push = push;
        scene.kickStop = finisher;
        holdStill(scene);
    }

    private static void tickStop(Scene scene) {
        // Callers set ticks to -1 and tickScene increments it first, so with hitstop 2 the freeze
        // runs at ticks 0 and 1, and the push lands at tick 2.
        if (scene.ticks < hitstop()) {
            holdStill(scene);
            return;
        }
        pushTarget(scene, scene.push);
        if (scene.kickStop) {
            finishKick(scene);
            return;
        }
        // A non-finisher stop reopens a full FOLLOW window, and a chase queued during the freeze
        // starts at once.
        scene.phase = Phase.FOLLOW;
        scene.ticks = 0;
        if (scene.chaseWanted) startChase(scene, false);
    }

    /**
     * The attacker's fall distance is reset and, unless a grounded gavel barrage owns its
     * movement, the attacker is frozen. The target is frozen through pushTarget, so force blocks
     * still apply.
     */
    private static void holdStill(Scene scene) {
        ServerPlayer attacker = scene.attacker;
        attacker.f_19789_ = 0;
        if (!continueAttack(attacker)) {
            attacker.m_20256_(still());
            attacker.f_19864_ = true;
        }
        pushTarget(scene, still());
    }

    /**
     * Fall distance is cleared even when an admin state or UroTibHold blocks the velocity change.
     */
    private static void pushTarget(Scene scene, Vec3 vector) {
        LivingEntity target = scene.target;
        target.f_19789_ = 0F;
        if (AdminGojoStateManager.shouldBlockExternalForce(target, scene.attacker)
                || UroTibHold.held(target)) return;
        target.m_20256_(vector);
        target.f_19864_ = true;
    }

    /**
     * A hold speed of -0.05 by default, so held entities sink slowly instead of hanging fixed.
     */
    private static Vec3 still() {
        return new Vec3(0, holdSpeed(), 0);
    }

    private static int hitstop() {
        return GameChangeManager.getValueInt("air_pvp.launch.hitstop", 2);
    }

    /**
     * Both sides get the hit packet, the victim only when it is a player.
     */
    private static void shake(ServerPlayer attacker, LivingEntity target) {
        ExtensionAnimPlayPacket.sendTo(attacker, attacker, "air_hit");
        if (target instanceof ServerPlayer victim) {
            ExtensionAnimPlayPacket.sendTo(victim, victim, "air_hit");
        }
    }

    /**
     * Besides the variant, a launch needs a nonzero skill and an attacker with no live scene. The
     * target must not be tagged as ranged ammo, guarded, claimed by another scene, or rejected by
     * the enemy filter, and it must pass comboTarget.
     */
    private static boolean launchAllowed(ServerPlayer attacker, LivingEntity target) {
        return GameChangeManager.getValueInt("air_pvp.launch.enabled", 1) != 0
                && normalAttack(attacker)
                && attacker.getPersistentData().m_128459_("skill") != 0
                && !domainActive(attacker)
                && (SCENES.get(attacker.m_20148_()) == null
                || SCENES.get(attacker.m_20148_()).phase == Phase.LANDING)
                && !target.m_6095_().m_204039_(RANGED_AMMO)
                && !guarded(target, attacker)
                && !targetOfOtherScene(target, attacker)
                && AwakeningTargetFilter.isValidEnemyTarget(attacker, target)
                && comboTarget(target);
    }

    /** Combo targets are players (any health) and mobs with at most
     *  {@code air_pvp.launch.max_mob_health} max health. */
    private static boolean comboTarget(LivingEntity target) {
        // For example, a mob with 200 max health against the default limit of 150 gives 50 and is
        // rejected, while one with exactly 150 gives 0 and is accepted.
        return target instanceof ServerPlayer
                || target.m_21233_()
                - GameChangeManager.getValue("air_pvp.launch.max_mob_health", 150.0) <= 0;
    }

    /**
     * Only a timed clip of the replaced scene is cancelled; its other clips and its finish
     * runnable are left alone.
     */
    private static void putScene(Scene scene) {
        Scene old = SCENES.put(scene.attacker.m_20148_(), scene);
        if (old != null) stopTimedClip(old);
    }

    /** Whether the target is already claimed by another attacker's scene. */
    private static boolean targetOfOtherScene(LivingEntity target, ServerPlayer attacker) {
        // LANDING scenes are checked too, so a target stays claimed until its scene is removed.
        for (Scene other : SCENES.values()) {
            if (other.attacker != attacker && other.target == target) return true;
        }
        return false;
    }

    // --- per tick ----------------------------------------------------------

    private static boolean domainActive(LivingEntity attacker) {
        return attacker.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())
                || attacker.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                || attacker.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
    }

    /**
     * Iterates a copy because scenes are removed by tickLanding and replaced by launches while the
     * pass runs.
     */
    public static void tick() {
        if (SCENES.isEmpty()) return;
        for (Scene scene : new ArrayList<>(SCENES.values())) {
            // Skip scenes replaced during this pass.
            if (SCENES.get(scene.attacker.m_20148_()) == scene) tickScene(scene);
        }
    }

    private static void tickScene(Scene scene) {
        if (scene.phase == Phase.LANDING) {
            tickLanding(scene);
            return;
        }
        // A live scene that turns invalid is ended; its clip is cut as well when the reason is
        // another cast or a domain.
        if (!valid(scene)) {
            if (attackerBusy(scene.attacker)) cutClip(scene);
            end(scene);
            return;
        }
        // The AIR window only runs down while the attacker is free to strike.
        if (scene.phase != Phase.AIR || canStrike(scene.attacker)) scene.ticks++;

        switch (scene.phase) {
            case STOP -> tickStop(scene);
            case FOLLOW -> {
                // With the default window of 14, the scene ends on the 15th FOLLOW tick unless the
                // combo key starts a chase first.
                if (scene.ticks > GameChangeManager.getValueInt("air_pvp.follow.window", 14)) {
                    end(scene);
                }
            }
            case CHASE -> tickChase(scene);
            case AIR -> tickAir(scene);
            case KICK -> tickKick(scene);
            // LANDING returns above, so this branch runs only for a phase missing from the switch.
            default -> throw new IllegalStateException(
                    "Unhandled air combo phase " + scene.phase);
        }
    }

    /**
     * The abort distance runs from the attacker's feet to the target's center, and a target in
     * another level always fails.
     */
    private static boolean valid(Scene scene) {
        ServerPlayer attacker = scene.attacker;
        if (attacker.m_213877_() || !attacker.m_6084_() || attacker.m_5833_()) return false;
        if (attackerBusy(attacker)) return false;
        LivingEntity target = scene.target;
        return !target.m_213877_() && target.m_6084_() && !target.m_5833_()
                && target.m_9236_() == attacker.m_9236_()
                && distance(attacker, target) <= GameChangeManager.getValue("air_pvp.abort_distance", 16.0);
    }

    /** A cast other than a normal attack, or an active domain, interrupts the combo. */
    private static boolean attackerBusy(ServerPlayer attacker) {
        // The && binds first: this is a non-attack cast, or any domain effect whether casting or
        // not.
        return castActive(attacker) && !normalAttack(attacker) || domainActive(attacker);
    }

    /**
     * Clears any queued chase request; afterHit chooses KICK over AIR on contact.
     */
    private static void startChase(Scene scene, boolean afterHit) {
        scene.chaseToKick = afterHit;
        scene.chaseWanted = false;
        scene.phase = Phase.CHASE;
        scene.ticks = 0;
        playClip(scene, "air_chase", true);
    }

    /**
     * The contact test comes before the timeout, so reaching the target on the last allowed tick
     * still counts.
     */
    private static void tickChase(Scene scene) {
        ServerPlayer attacker = scene.attacker;
        attacker.f_19789_ = 0F;
        if (scene.chaseToKick) {
            holdTarget(scene);
            if (scene.targetReleased) {
                end(scene);
                return;
            }
        }

        if (distance(attacker, scene.target) <= contact()) {
            if (scene.chaseToKick) {
                startKick(scene);
            } else {
                startAir(scene);
            }
            return;
        }
        if (scene.ticks > GameChangeManager.getValueInt("air_pvp.chase.max_ticks", 12)) {
            end(scene);
            return;
        }
        // A grounded gavel barrage keeps its own motion and is not steered.
        if (continueAttack(attacker)) return;

        // Each tick sets the velocity straight toward the target's center with length chase.speed,
        // 1.6 by default.
        Vec3 to = center(scene.target).m_82546_(attacker.m_20182_());
        Vec3 step = to.m_82541_().m_82490_(
                GameChangeManager.getValue("air_pvp.chase.speed", 1.6));
        attacker.m_20256_(step);
        attacker.f_19864_ = true;
    }

    // --- AIR phase: hold both combatants, count follow-up hits ---------------

    private static void startAir(Scene scene) {
        scene.phase = Phase.AIR;
        scene.ticks = 0;
        scene.hits = 0;
        cancelClip(scene);
        holdAttacker(scene);
        holdTarget(scene);
        scene.modeOn = true;
        ExtensionAnimPlayPacket.sendTo(scene.attacker, scene.attacker, "air_mode_on");
    }

    /**
     * The scene ends when the target breaks free, when the window runs out without a hit (onHurt
     * resets ticks), or when the hold budget is spent with no strike under way. holdTicks advances
     * only when the window test is false.
     */
    private static void tickAir(Scene scene) {
        scene.attacker.f_19789_ = 0F;
        holdAttacker(scene);
        holdTarget(scene);
        if (scene.targetReleased) {
            end(scene);
            return;
        }
        if (scene.ticks > GameChangeManager.getValueInt("air_pvp.air.window", 16)
                || ++scene.holdTicks > maxHold() && !strikeUnderWay(scene.attacker)) {
            end(scene);
        }
    }

    /** A barrage, or an attack whose Z key is no longer held, keeps the hold
     *  alive past its budget. */
    private static boolean strikeUnderWay(ServerPlayer attacker) {
        // Read together with the hold budget: tickAir ends the scene once maxHold is passed unless
        // this is true.
        return normalAttack(attacker)
                && (attackSlot(attacker) == 2 || !attacker.getPersistentData().m_128471_("PRESS_Z"));
    }

    private static int maxHold() {
        return GameChangeManager.getValueInt("air_pvp.air.max_hold", 60);
    }

    private static void startKick(Scene scene) {
        scene.phase = Phase.KICK;
        scene.ticks = 0;
        playClip(scene, "air_kick", true);
    }

    /**
     * Holds both sides for hit_delay ticks, then lands a scripted hit of 11 × damage_factor, which
     * is 5.5 by default, with downSpeed as vertical knockback.
     */
    private static void tickKick(Scene scene) {
        ServerPlayer attacker = scene.attacker;
        attacker.f_19789_ = 0F;
        holdAttacker(scene);
        holdTarget(scene);
        if (scene.ticks < GameChangeManager.getValueInt("air_pvp.kick.hit_delay", 2)) return;

        double downSpeed = GameChangeManager.getValue("air_pvp.kick.down_speed", -0.9);
        // The guard check comes before the hit, so the outcome of the hit cannot change it.
        boolean guardedKick = guarded(scene.target, attacker);
        // Clear invulnerability frames so the kick can land.
        scene.target.f_19802_ = 0;
        boolean hit = hit(attacker, scene.target,
                11.0 * GameChangeManager.getValue("air_pvp.kick.damage_factor", 0.5),
                GameChangeManager.getValue("air_pvp.kick.push", 1.0), downSpeed);
        // Only an unguarded landed kick forces the dive.
        if (hit && !guardedKick) driveDown(scene, downSpeed);
        // Closing the clip keeps end from sending air_cancel over the kick animation.
        scene.clipOpen = false;
        if (hit) {
            shake(attacker, scene.target);
            if (hitstop() > 0) {
                // The freeze stores the target's current velocity as its push and ends through
                // finishKick.
                startStop(scene, scene.target.m_20184_(), true);
                return;
            }
        }
        finishKick(scene);
    }

    /**
     * Gives the attacker a small upward rebound, 0.2 by default, before ending the scene.
     */
    private static void finishKick(Scene scene) {
        scene.attacker.m_20334_(0, GameChangeManager.getValue("air_pvp.kick.rebound", 0.2), 0);
        scene.attacker.f_19864_ = true;
        end(scene);
    }

    /** Caps the target's vertical speed at the dive speed divided by its
     *  resistance factor; a target already falling faster keeps its speed. */
    private static void driveDown(Scene scene, double downSpeed) {
        LivingEntity target = scene.target;
        if (AdminGojoStateManager.shouldBlockExternalForce(target, scene.attacker)
                || UroTibHold.held(target)) return;
        double allowed = downSpeed / resistanceFactor(target);
        Vec3 delta = target.m_20184_();
        // For example, downSpeed -0.9 with factor 1.2 allows -0.75; a target moving at -0.3 is set
        // to -0.75, while one already at -1.0 is left alone.
        if (delta.f_82480_ > allowed) {
            target.m_20334_(delta.f_82479_, allowed, delta.f_82481_);
        }
    }

    /** √(1 + knockback resistance), never below 1; divides every push applied
     *  to the target. */
    private static double resistanceFactor(LivingEntity target) {
        // A missing attribute counts as 0 resistance, giving a factor of 1.
        AttributeInstance resistance = target.m_21051_(Attributes.f_22278_);
        return Math.sqrt(Math.max(resistance == null ? 0D : resistance.m_22115_(), 0D) + 1);
    }

    /** Sets the hit parameters on the attacker, runs {@code RangeAttackProcedure}
     *  at the target and restores the touched fields. Returns whether the
     *  target's health changed. */
    private static boolean hit(ServerPlayer attacker, LivingEntity target, double damage,
                               double knockback, double yKnockback) {
        // The six numeric values saved here are written back in the finally block, and DAMAGE_KEY
        // is removed, even if the procedure throws.
        CompoundTag nbt = attacker.getPersistentData();
        double oldDamage = nbt.m_128459_("Damage");
        double oldKnockback = nbt.m_128459_("knockback");
        double oldRange = nbt.m_128459_("Range");
        double oldX = nbt.m_128459_("x_knockback");
        double oldY = nbt.m_128459_("y_knockback");
        double oldZ = nbt.m_128459_("z_knockback");
        // A hit that leaves health exactly equal, such as a fully blocked or zero-damage one,
        // returns false.
        float before = target.m_21223_();
        try {
            nbt.m_128347_("Damage", damage);
            nbt.m_128347_("knockback", knockback);
            nbt.m_128347_("Range", GameChangeManager.getValue("air_pvp.hit_range", 2.0));
            nbt.m_128347_("effect", 5);
            nbt.m_128347_("projectile_type", 1);
            nbt.m_128379_("attack", true);
            nbt.m_128347_("x_knockback", 0);
            // A guarded hit gets no vertical knockback.
            nbt.m_128347_("y_knockback", guarded(target, attacker) ? 0 : yKnockback);
            nbt.m_128347_("z_knockback", 0);
            nbt.m_128359_(DAMAGE_KEY, ABILITY);
            Vec3 center = center(target);
            RangeAttackProcedure.execute(attacker.m_9236_(),
                    center.f_82479_, center.f_82480_, center.f_82481_, attacker);
        } finally {
            nbt.m_128347_("Damage", oldDamage);
            nbt.m_128347_("knockback", oldKnockback);
            nbt.m_128347_("Range", oldRange);
            nbt.m_128347_("x_knockback", oldX);
            nbt.m_128347_("y_knockback", oldY);
            nbt.m_128347_("z_knockback", oldZ);
            nbt.m_128473_(DAMAGE_KEY);
        }
        if (target.m_21223_() == before) return false;
        target.f_19864_ = true;
        target.f_19789_ = 0F;
        return true;
    }

    /** Pulls the attacker toward the target until within contact range and
     *  lets it sink at the hold speed. */
    private static void holdAttacker(Scene scene) {
        ServerPlayer attacker = scene.attacker;
        if (continueAttack(attacker)) return;
        Vec3 to = center(scene.target).m_82546_(attacker.m_20182_());
        double distance = to.m_82553_();
        double follow = GameChangeManager.getValue("air_pvp.air.follow_speed", 0.6);
        // The pull always has length follow_speed; for example, 5 blocks away at 0.6 scales the
        // offset by 0.12. Within contact range only the hold speed applies.
        Vec3 pull = distance > contact()
                ? to.m_82490_(follow / distance)
                : Vec3.f_82478_;
        attacker.m_20334_(pull.f_82479_, pull.f_82480_ + holdSpeed(), pull.f_82481_);
        attacker.f_19864_ = true;
    }

    private static void holdTarget(Scene scene) {
        LivingEntity target = scene.target;
        // A release is never undone for the scene, and nothing is held before a hit has landed.
        if (scene.targetReleased || !scene.hitLanded) return;
        boolean blocked = AdminGojoStateManager.shouldBlockExternalForce(target, scene.attacker)
                || UroTibHold.held(target)
                || !LogicAttackProcedure.execute(scene.attacker.m_9236_(), scene.attacker, target);
        // A stun overrides breaking out, but a blocked hold still releases the target.
        if (!blocked && (target.m_21023_(JujutsucraftModMobEffects.STUN.get()) || !brokeOut(scene))) {
            target.m_20334_(0, holdSpeed(), 0);
            target.f_19789_ = 0F;
            target.f_19864_ = true;
            scene.holdStarted = true;
            return;
        }
        scene.targetReleased = true;
    }

    /** The target escapes the hold by casting, guarding, pressing Space, or
     *  rising faster than the release speed between hits. */
    private static boolean brokeOut(Scene scene) {
        // The && chain binds first: the rising-speed test needs a started hold and more than one
        // tick since the last counted hit, so a hit's own upward knockback does not free the
        // target.
        LivingEntity target = scene.target;
        return target.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
                || guarding(target)
                || target.getPersistentData().m_128471_("PRESS_SPACE")
                || scene.holdStarted
                && scene.attacker.f_8924_.m_129921_() - scene.lastHitTick > 1
                && target.m_20184_().f_82480_
                > GameChangeManager.getValue("air_pvp.air.release_speed", 0.4);
    }

    private static boolean guarding(LivingEntity target) {
        return target.m_21023_(JujutsucraftModMobEffects.GUARD.get()) || target.getPersistentData().m_128471_("guard");
    }

    /**
     * Guarding alone is not enough; LogicGuardSuccessProcedure must also accept the guard against
     * this attacker.
     */
    private static boolean guarded(LivingEntity target, LivingEntity attacker) {
        return guarding(target)
                && LogicGuardSuccessProcedure.execute(target, attacker);
    }

    /**
     * The order is: cancel the open clip, run the cooldown finisher, then land. The scene stays in
     * SCENES until tickLanding removes it.
     */
    private static void end(Scene scene) {
        cancelClip(scene);
        scene.finish.run();
        toLanding(scene);
    }

    /**
     * For example, air_down_slam started at tick 1000 gets clipEnd 1012 and is timed; air_chase
     * gets length 0, so its clipEnd is the current tick.
     */
    private static void playClip(Scene scene, String clip, boolean closeByHit) {
        scene.clipOpen = closeByHit;
        scene.clipTimed = clip.startsWith("air_down_");
        scene.clipEnd = scene.attacker.f_8924_.m_129921_() + clipTicks(clip);
        ExtensionAnimPlayPacket.sendToTrackers(scene.attacker, clip);
    }

    /** Clip lengths in ticks; unlisted clips count as 0. */
    private static int clipTicks(String clip) {
        return switch (clip) {
            case "air_kick" -> 10;
            case "air_down_slam", "air_down_finish" -> 12;
            case "air_up_punch" -> 14;
            case "air_uppercut", "air_finish_up" -> 16;
            case "air_rise" -> 20;
            default -> 0;
        };
    }

    /**
     * Sends the cancel packet only once per open clip and clears all clip state.
     */
    private static void cancelClip(Scene scene) {
        if (!scene.clipOpen) return;
        scene.clipOpen = false;
        scene.clipEnd = 0;
        scene.clipTimed = false;
        cancelsSent++;
        ExtensionAnimPlayPacket.sendToTrackers(scene.attacker, "air_cancel");
    }

    /** Cancels the current clip if it is still playing, even one not marked open. */
    private static void cutClip(Scene scene) {
        // For example, air_rise started at tick 1000 ends at 1020, so cutting at 1010 sends the
        // cancel even though the clip was not marked open.
        if (scene.attacker.f_8924_.m_129921_() < scene.clipEnd) {
            scene.clipOpen = true;
        }
        cancelClip(scene);
    }

    /** Timed clips are always cancelled on teardown or replacement. */
    private static void stopTimedClip(Scene scene) {
        if (scene.clipTimed) {
            scene.clipOpen = true;
            cancelClip(scene);
        }
    }

    /**
     * air_mode_off is sent only if mode was on, so repeated calls send it at most once.
     */
    private static void toLanding(Scene scene) {
        scene.phase = Phase.LANDING;
        scene.ticks = 0;
        if (scene.modeOn) {
            scene.modeOn = false;
            ExtensionAnimPlayPacket.sendTo(scene.attacker, scene.attacker, "air_mode_off");
        }
    }

    /** Lets both combatants fall without fall damage until both are down (or
     *  gone), bounded by {@code air_pvp.landing.max_ticks}, then frees the scene. */
    private static void tickLanding(Scene scene) {
        // Fall distance of both sides is cleared every landing tick.
        ServerPlayer attacker = scene.attacker;
        LivingEntity target = scene.target;
        attacker.f_19789_ = 0F;
        if (target != null) target.f_19789_ = 0F;
        // A timed down clip is cancelled once its length has run out.
        if (scene.clipTimed && attacker.f_8924_.m_129921_() >= scene.clipEnd) {
            stopTimedClip(scene);
        }
        // A target that is on the ground but still moving upward does not yet count as landed;
        // dead or removed entities count as down.
        boolean grounded = (attacker.m_20096_() || attacker.m_213877_() || !attacker.m_6084_())
                && (target == null
                || ((target.m_20096_() && target.m_20184_().f_82480_ <= 0D)
                || target.m_213877_() || !target.m_6084_()));
        // ticks advances only while someone is still airborne; with the default 40 the scene is
        // removed by its 40th airborne tick at the latest.
        if (!grounded && ++scene.ticks < GameChangeManager.getValueInt("air_pvp.landing.max_ticks", 40)) return;
        stopTimedClip(scene);
        SCENES.remove(attacker.m_20148_());
    }

    /**
     * source is taken as the attacker; only hurts inside that attacker's AIR phase on its own
     * target count.
     */
    public static void onHurt(LivingEntity victim, Entity source) {
        if (source == null || victim.m_9236_().m_5776_()) return;
        Scene scene = SCENES.get(source.m_20148_());
        if (scene == null || scene.phase != Phase.AIR || scene.target != victim) return;
        // Set before the attack check, so any hurt from the attacker arms the hold.
        scene.hitLanded = true; // the hold owns the target from now on
        // Only normal attacks count, at most once per tick.
        if (!normalAttack(scene.attacker)) return;
        long tick = scene.attacker.f_8924_.m_129921_();
        if (scene.lastHitTick == tick) return;
        scene.lastHitTick = tick;
        scene.hits++;
        scene.ticks = 0; // refresh the combo window
    }

    // --- input snapshots ---------------------------------------------------

    private static final class CastInput {
        long spaceTick = -1000;
        boolean ready;
        boolean variant;
        /**
         * -1 stands for no recorded press; debugState is the only reader.
         */
        double spaceCnt1 = -1;
    }

    // --- lifecycle ----------------------------------------------------------

    public static void clearOnDeath(ServerPlayer player) {
        INPUTS.remove(player.m_20148_());
        Scene scene = SCENES.get(player.m_20148_());
        if (scene != null) {
            cutClip(scene);
            toLanding(scene);
        }
    }

    /**
     * The scene lands without cutting its clip; tickLanding removes it once the removed attacker
     * counts as down.
     */
    public static void clearOnLogout(ServerPlayer player) {
        INPUTS.remove(player.m_20148_());
        Scene scene = SCENES.get(player.m_20148_());
        if (scene != null) toLanding(scene);
    }

    /**
     * Only a live scene is ended, which runs its finisher; a LANDING scene keeps landing.
     */
    public static void clearOnDimensionChange(ServerPlayer player) {
        Scene scene = SCENES.get(player.m_20148_());
        if (scene != null && scene.phase != Phase.LANDING) end(scene);
    }

    /**
     * Scenes are sent to LANDING only for the mode-off packet, then dropped at once, so no landing
     * tick runs for them.
     */
    public static void clearAll() {
        for (Scene scene : SCENES.values()) {
            stopTimedClip(scene);
            toLanding(scene);
        }
        SCENES.clear();
        INPUTS.clear();
        cancelsSent = 0;
    }

    /**
     * One line of text: the phase and counters, the stored push during STOP, then the cast and
     * attack fields, or NONE when no scene exists.
     */
    public static String debugState(ServerPlayer player) {
        Scene scene = SCENES.get(player.m_20148_());
        CastInput input = INPUTS.get(player.m_20148_());
        String castState = (input == null ? " ready=false variant=false"
                : " ready=" + input.ready + " variant=" + input.variant)
                + " cancels=" + cancelsSent;
        String attackState = " charging=" + charging(player)
                + " spaceCnt1=" + (input == null ? -1.0 : input.spaceCnt1)
                + " shift=" + player.m_6144_() + " rule=" + enabled(player);
        if (scene == null) return "NONE" + castState + attackState;
        String push = scene.phase == Phase.STOP
                ? String.format(Locale.ROOT, " push=%.3f,%.3f,%.3f",
                scene.push.f_82479_, scene.push.f_82480_, scene.push.f_82481_) : "";
        return scene.phase + " ticks=" + scene.ticks + " hits=" + scene.hits
                + " hold=" + scene.holdTicks + " released=" + scene.targetReleased
                + " open=" + scene.clipOpen + " clipEnd=" + scene.clipEnd
                + " timed=" + scene.clipTimed + " mode=" + scene.modeOn
                + push + castState + attackState;
    }

    // --- searching & frames -------------------------------------------------

    /** Nearest visible airborne enemy within range and inside the look cone. */
    private static LivingEntity findAirTarget(ServerPlayer attacker, double range) {
        // cone is a dot-product threshold between the look and the target direction; 0.6 allows
        // about 53° off the look line.
        double cone = GameChangeManager.getValue("air_pvp.look_cone", 0.6);
        Vec3 eye = attacker.m_146892_();
        Vec3 look = attacker.m_20154_();
        LivingEntity best = null;
        // Starting at range keeps only candidates nearer than the range, and each accepted one
        // tightens the bound.
        double bestDist = range;
        for (LivingEntity entity : attacker.m_9236_().m_6443_(LivingEntity.class,
                attacker.m_20191_().m_82400_(range),
                e -> e != attacker && e.m_6084_() && !e.m_5833_())) {
            // Grounded entities and mobs over the health cap are skipped before the costlier
            // checks.
            if (entity.m_20096_() || !comboTarget(entity)) continue;
            if (targetOfOtherScene(entity, attacker)) continue;
            // A target running its own live scene cannot be picked.
            Scene targetScene = SCENES.get(entity.m_20148_());
            if (targetScene != null && targetScene.phase != Phase.LANDING) continue;
            if (entity.m_6095_().m_204039_(RANGED_AMMO)) continue;
            if (!LogicAttackProcedure.execute(attacker.m_9236_(), attacker, entity)) continue;
            if (!AwakeningTargetFilter.isValidEnemyTarget(attacker, entity)) continue;
            if (!attacker.m_142582_(entity)) continue;
            double dist = distance(attacker, entity);
            if (dist > bestDist) continue;
            Vec3 to = center(entity).m_82546_(eye);
            // A target almost at the eye skips the cone test, avoiding normalizing a near-zero
            // vector.
            if (to.m_82556_() > 1.0E-4 && look.m_82526_(to.m_82541_()) < cone) continue;
            bestDist = dist;
            best = entity;
        }
        return best;
    }

    private static boolean castActive(LivingEntity entity) {
        return entity.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    /** A running cast of one of the three attack slots. */
    private static boolean normalAttack(LivingEntity entity) {
        return castActive(entity) && attackSkill(entity);
    }

    /**
     * Charging means Z is held during a running attack: slot 0 with cnt2 and cnt5 both 0, slot 1
     * with cnt2 at 0, or the barrage while cnt1 is under 10.
     */
    private static boolean charging(ServerPlayer player) {
        if (!normalAttack(player) || !player.getPersistentData().m_128471_("PRESS_Z")) return false;
        CompoundTag nbt = player.getPersistentData();
        long slot = attackSlot(player);
        if (slot == 0) return nbt.m_128459_("cnt2") == 0 && nbt.m_128459_("cnt5") == 0;
        if (slot == 1) return nbt.m_128459_("cnt2") == 0;
        return slot == 2 && nbt.m_128459_("cnt1") < 10;
    }

    private static boolean switchPlace(ServerPlayer player) {
        return player.m_20096_() && jumpPlace(player);
    }

    /**
     * Excludes six movement states, checked through the player and its abilities, in which neither
     * a launch switch nor the jump suppression applies.
     */
    private static boolean jumpPlace(Player player) {
        return !player.m_20069_() && !player.m_20077_() && !player.m_21255_()
                && !player.m_20159_() && !player.m_150110_().f_35935_
                && !player.m_6147_();
    }

    /** The selected technique is one of the three physical attack slots. */
    private static boolean attackSelected(Player player) {
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> {
                    // For example, a selected technique of 102 gives slot 2; the player must also
                    // have a technique and physical attack on.
                    double slot = vars.PlayerSelectCurseTechnique % 100.0;
                    return vars.PlayerCurseTechnique != 0 && vars.PhysicalAttack && slot >= 0 && slot <= 2;
                }).orElse(false);
    }

    /**
     * For example, skill -98 maps to slot 2 and passes, while -150 fails the -100 bound.
     */
    private static boolean attackSkill(LivingEntity entity) {
        long slot = attackSlot(entity);
        return Math.round(entity.getPersistentData().m_128459_("skill")) >= -100 && slot >= 0 && slot <= 2;
    }

    private static boolean canStrike(LivingEntity attacker) {
        MobEffectInstance cooldown = attacker.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
        // Free to strike means no cast is running and the combat cooldown is either absent or
        // reads 0 on m_19564_.
        return !castActive(attacker) && (cooldown == null || cooldown.m_19564_() == 0);
    }

    /** A grounded barrage by a Higuruma user holding the gavel keeps its own
     *  movement. */
    private static boolean continueAttack(ServerPlayer player) {
        // Only a grounded barrage can keep its own movement, so in the air this always returns
        // false.
        if (!normalAttack(player) || attackSlot(player) != 2 || !player.m_20096_()) return false;
        boolean higuruma = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.PlayerCurseTechnique == 27D || vars.PlayerCurseTechnique2 == 27D).orElse(false);
        return higuruma && (player.m_21205_().m_150930_(JujutsucraftModItems.GAVEL.get())
                || player.m_21206_().m_150930_(JujutsucraftModItems.GAVEL.get()));
    }

    /** Attack slot of the current skill: negative skills are offset by 100,
     *  others reduced modulo 100. */
    private static long attackSlot(LivingEntity entity) {
        // For example, -98 gives 2, 201 gives 1 and 103 gives 3, which the slot checks then
        // reject.
        long skill = Math.round(entity.getPersistentData().m_128459_("skill"));
        return skill < 0 ? skill + 100 : skill % 100;
    }

    // --- geometry ------------------------------------------------------------

    private static Vec3 center(LivingEntity entity) {
        // The target point used throughout is the entity's position raised by half its height.
        return entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0);
    }

    /**
     * Measured from the first entity's feet to the second's center.
     */
    private static double distance(LivingEntity from, LivingEntity target) {
        return from.m_20182_().m_82554_(center(target));
    }

    private static double contact() {
        return GameChangeManager.getValue("air_pvp.chase.contact", 2.5);
    }

    private static double holdSpeed() {
        return GameChangeManager.getValue("air_pvp.air.hold_speed", -0.05);
    }
}
