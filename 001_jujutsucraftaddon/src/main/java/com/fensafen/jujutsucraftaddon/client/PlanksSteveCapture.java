/*
 * Runs an automated visual and measurement pass over the PlanksSteve entity when the
 * jjkur.msb1Capture system property is set. The client tick creates a new world, the server tick
 * steps a state machine through each scene in SCENES, and the render hook saves PNG frames, while
 * every step appends a line to MSB1Measurements.log. Stages go 0 (world setup), 1 (wait), 2
 * (prepare, then wait until ready), 3 (run and sample) and 4 (drain writes, next pass). They loop
 * back to 1 for each scene, reach 6 after a lifecycle probe, then 7 once the client logs RESULT.
 * The stage, pass, now, start, mobId, followId and ready fields are shared by the client, server
 * and render threads, so most of them are volatile. A failed check sets failed, and a thrown
 * exception is logged and jumps straight to stage 6.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.renderer.PlanksSteveDeathRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.PlanksSteveRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.WoodFollowRenderer;
import com.fensafen.jujutsucraftaddon.entity.PlanksSteveEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFollowEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.PlanksSteveDeath;
import com.fensafen.jujutsucraftaddon.util.WoodFollowTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * Subscribed on the client side only; the server handler reaches the integrated server through
 * ServerLifecycleHooks, so the harness relies on the single-player world it creates itself.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class PlanksSteveCapture {
    /**
     * Off unless the JVM runs with -Djjkur.msb1Capture=true; every handler returns at once while
     * this is false.
     */
    private static final boolean ENABLED = Boolean.getBoolean("jjkur.msb1Capture");
    /**
     * World folder name, made unique per launch by the start time in milliseconds; it is also used
     * as the output subfolder name.
     */
    private static final String WORLD = "MSB1_" + System.currentTimeMillis();
    /**
     * Built once at class load, so the scene-selection properties must already be set when the
     * class is first used.
     */
    private static final String[] SCENES = scenes();
    /**
     * PNG writes queued on the background executor and not yet finished; frame caps it at 2, and
     * stages 4 and 6 wait for it to fall to zero.
     */
    private static final AtomicInteger WRITES = new AtomicInteger();
    /**
     * File names already captured; its size is the pngs count in RESULT.
     */
    private static final Set<String> SAVED = new HashSet<>();
    /**
     * Death-scene husks, indexed in step with PROBE_HP and PROBE_DISTANCE.
     */
    private static final List<Husk> PROBES = new ArrayList<>();
    /**
     * Starting health per death probe; index 3 starts at 0.5, below the 1 that inside probes are
     * expected to end at.
     */
    private static final float[] PROBE_HP = {
        40f, 40f, 40f, .5f, 40f};
    /**
     * X offset of each probe from the mob at x 0.5; index 4, at 21 blocks, is the one measureDeath
     * expects to stay at full health.
     */
    private static final double[] PROBE_DISTANCE = {
        1d, 10d, 19d, 6d, 21d};
    /**
     * Absolute capture folder; it is null until the first client tick sets it, and until then log
     * writes only to the logger.
     */
    private static volatile Path output;
    private static volatile java.util.UUID playerId;
    /**
     * stage is the state-machine position from 0 to 7, pass is the index into SCENES, and wait is
     * a per-stage tick counter that is reset on each stage change.
     */
    private static volatile int stage, pass, wait;
    /**
     * Network id of the current mob, used by the client and render threads to find the client
     * copy; it is -1 before the first prepare.
     */
    private static volatile int mobId = -1;
    /**
     * now is the server level time read each server tick, and start is the value of now when the
     * scene began; start stays -1 between scenes, so frame captures nothing then.
     */
    private static volatile long now, start = -1;
    /**
     * The client thread sets ready once the scene is rendering; failed marks the whole run invalid
     * and is never set back to false.
     */
    private static volatile boolean ready, failed;
    /**
     * Server-side scene entities, touched only from the server tick and its helpers.
     */
    private static PlanksSteveEntity mob;
    private static Husk target;
    /**
     * Wall-clock start of the run; zero means the client setup step has not run yet.
     */
    private static long began;
    /**
     * Health readings taken during setup, compared later in measureDeath and in the END line.
     */
    private static float playerHpBefore, targetHpBefore;
    /**
     * Keep each measurement to once per scene; prepare resets both.
     */
    private static boolean deathMeasured, cooldownMeasured;
    /**
     * Follow damage probes: the reused target as Center, plus the Rim, Outside and Ally husks
     * created by followProbe.
     */
    private static final List<FollowProbe> FOLLOW_PROBES = new ArrayList<>();
    /**
     * playerReleased records that the key-release procedure has already run for a playerFollow
     * scene.
     */
    private static boolean followMeasured, playerReleased;
    /**
     * followStableHealth starts at -1, so the first stage 2 tick of a playerFollow scene never
     * counts as stable.
     */
    private static float followOwnerBefore, followStableHealth = -1f;
    private static int followStableTicks;
    /**
     * Radius worked out in prepareFollow from the configured min and max by charge; the Rim and
     * Outside probes sit just inside and just outside it.
     */
    private static double expectedFollowRadius;
    /**
     * Network id of the observed WoodFollowEntity, written by sampleFollow and read on the client
     * for aiming and stats.
     */
    private static volatile int followId = -1;
    /**
     * Highest number of queued writes seen, and frames dropped because the queue was full; both
     * appear in RESULT.
     */
    private static int peakWrites, skipped;
    private PlanksSteveCapture() {}

    /**
     * Returns the comma-separated list from jjkur.msb1.scene when that property is present,
     * untrimmed and in the given order, and otherwise builds the default list. With no properties
     * set that is 10 actions times 2 views, then 5 death scenes and ai_SIDE: 26 scenes, or 28 with
     * jjkur.msb1.follow set. playerFollow scenes run only when they are named in the property.
     */
    private static String[] scenes() {
        List<String> scenes = new ArrayList<>();
        String requested = System.getProperty("jjkur.msb1.scene", "");
        if (!requested.isEmpty()) {
            return requested.split(",");
        }

        for (String action : List.of("idle", "walk", "run", "hurt",
            "attack_right", "attack_left", "heavy_slam", "shooting",
            "barrage", "slam")) {
            scenes.add(action + "_SIDE");
            scenes.add(action + "_EGO");
        }
        if (Boolean.getBoolean("jjkur.msb1.follow")) {
            scenes.add("follow_SIDE");
            scenes.add("follow_EGO");
        }
        // deathCreative, deathOutside and deathSpectator have only an EGO view.
        scenes.add("death_SIDE");
        scenes.add("death_EGO");
        scenes.add("deathCreative_EGO");
        scenes.add("deathOutside_EGO");
        scenes.add("deathSpectator_EGO");
        scenes.add("ai_SIDE");
        return scenes.toArray(String[]::new);
    }

    /**
     * Current scene name; it is valid while pass is below SCENES.length, which stage 4 keeps true
     * by moving to stage 6 at the last pass.
     */
    private static String scene() {
        return SCENES[pass];
    }

    /**
     * The text before the last underscore, so attack_right_SIDE gives attack_right and
     * deathCreative_EGO gives deathCreative; a name with no underscore makes substring throw.
     */
    private static String action() {
        String scene = scene();
        return scene.substring(0, scene.lastIndexOf('_'));
    }

    /**
     * True for the _EGO view; every other suffix is handled as the side view.
     */
    private static boolean ego() {
        return scene().endsWith("_EGO");
    }

    /**
     * Matches death, deathCreative, deathOutside and deathSpectator.
     */
    private static boolean death() {
        return action().startsWith("death");
    }

    /**
     * Player-cast follow scenes, such as playerFollowLow and playerFollowFull.
     */
    private static boolean playerFollow() {
        return action().startsWith("playerFollow");
    }

    /**
     * True for the mob-cast follow scene and for every player-cast one.
     */
    private static boolean followScene() {
        return action().equals("follow") || playerFollow();
    }

    /**
     * True only when every scene is a follow scene; in that case lifecycleProbe tests follow
     * instead of shooting, and CONFIG reports followProof=true.
     */
    private static boolean followOnly() {
        return java.util.Arrays.stream(SCENES).allMatch(scene -> scene.startsWith("follow_")
            || scene.startsWith("playerFollow"));
    }

    /**
     * Scene length in server ticks counted from start; stage 3 calls finish once age reaches it,
     * and frame stops there. Actions not listed, such as idle or attack_left, run 62 ticks.
     */
    private static int duration() {
        return switch (action()) {
            case "shooting" -> 130;
            case "barrage" -> 290;
            case "slam" -> 225;

            case "follow", "playerFollowLow", "playerFollowFull" -> 170;
            case "death", "deathCreative", "deathOutside", "deathSpectator" -> 110;
            case "ai" -> 280;
            default -> 62;
        };
    }

    /**
     * Runs text as a command on the player's server, through a source built from the player with
     * m_81325_(4) and m_81324_; no caller uses the returned count.
     */
    private static int command(ServerPlayer player, String text) {
        return player.m_284548_().m_7654_().m_129892_().m_230957_(
            player.m_20203_().m_81325_(4).m_81324_(), text);
    }

    /**
     * Client-thread handler at the end of each tick. The first call requests the world; later
     * calls keep first-person view, decide readiness in stage 2, aim the player during a
     * playerFollow cast, and close the run at stage 6 once no PNG writes are pending.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        var minecraft = Minecraft.m_91087_();
        try {
            // began also acts as a once-only flag: this block runs on the first enabled tick and
            // returns, so the world is requested before any other step.
            if (began == 0) {
                // A second property must also be set; without it the run fails here, and because
                // output is still null the catch ends the client directly.
                if (!Boolean.getBoolean("jjkur.a144hiddenCapture"))
                    throw new IllegalStateException("Hidden window opt-in missing");
                began = System.currentTimeMillis();
                output = Path.of(System.getProperty("jjkur.msb1.output",
                        "build/MSB1/Capture")).toAbsolutePath().resolve(WORLD);
                // The folder exists before log is first called, so every later message also lands
                // in MSB1Measurements.log.
                Files.createDirectories(output);
                // Client options are set before the world is requested: master sound volume 0, a
                // value of 30 matching fps=30 in the CONFIG line, and clouds off.
                minecraft.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0d);
                minecraft.f_91066_.m_232035_().m_231514_(30);
                minecraft.f_91066_.m_232050_().m_231514_(CloudStatus.OFF);
                minecraft.f_91066_.m_231984_().m_231514_(6);
                minecraft.f_91066_.f_92062_ = true;
                // Survival, normal difficulty and fresh game rules; the fixed seed 480810 in the
                // world options gives the same terrain on every run.
                var settings = new LevelSettings("MS-B1 private visual probe",
                    GameType.SURVIVAL, false, Difficulty.NORMAL, true,
                    new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings,
                    new WorldOptions(480810, false, false),
                    access -> access.m_175515_(Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                log("CONFIG scenes=" + String.join(",", SCENES)
                    + " muted=true hidden=true fps=30 queueLimit=2"
                    + " textureCopiesLoaded=1 cooldownProbes=true lifecycleProbes=true followProof=" + followOnly());
                return;
            }
            // Hard limit of 20 minutes (1,200,000 ms) of wall-clock time; marking failure and
            // jumping to stage 6 still lets the normal RESULT path below run.
            if (System.currentTimeMillis() - began > 1_200_000 && stage < 6) {
                failed = true;
                log("TIMEOUT");
                stage = 6;
            }
            // Nothing else can run until the new world has loaded, with a local player, a level
            // and an integrated server.
            if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                    || minecraft.m_91092_() == null) return;
            // The server tick waits for this id before starting stage 0, so world setup begins
            // only after the client has joined.
            playerId = minecraft.f_91074_.m_20148_();
            minecraft.m_91118_(minecraft.f_91074_);
            // Forced every tick, so the position and angles set by camera are the viewpoint of
            // each PNG.
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            // For most scenes, ready means f_91080_ and m_91265_ are both null and the client copy
            // of the mob already has a controller with a current animation.
            if (stage == 2 && minecraft.f_91080_ == null
                    && minecraft.m_91265_() == null
                    && minecraft.f_91073_.m_6815_(mobId) instanceof
                    PlanksSteveEntity clientMob)
                ready = clientMob.getAnimatableInstanceCache()
                    .getManagerForId(clientMob.m_19879_()).getAnimationControllers()
                    .values().stream().anyMatch(controller ->
                        controller.getCurrentAnimation() != null);
            // playerFollow scenes replace that result: the target must exist on the client, and
            // the player must stand within 0.1 of y 63, the height camera placed them at.
            if (stage == 2 && playerFollow() && minecraft.f_91080_ == null
                    && minecraft.m_91265_() == null)
                ready = target != null && minecraft.f_91073_
                    .m_6815_(target.m_19879_()) != null
                    && Math.abs(minecraft.f_91074_.m_20186_() - 63) < .1;
            // Once the storm has fired, the player looks up at pitch -65 for phases up to 3 and
            // down at 35 after that, at yaw 0, on every client tick of stage 3.
            if (stage == 3 && playerFollow()
                    && minecraft.f_91073_.m_6815_(followId)
                    instanceof WoodFollowEntity client && client.fired()) {
                minecraft.f_91074_.m_146926_(client.phase() <= 3 ? -65f : 35f);
                minecraft.f_91074_.m_146922_(0f);
            }
            // Waits for queued PNG writes to finish, so the files and the pngs count are complete
            // before the client is ended; moving to stage 7 stops this branch from repeating.
            if (stage == 6 && WRITES.get() == 0) {
                stage = 7;
                log("RESULT invalid=" + failed + " scenes=" + pass + " pngs="
                    + SAVED.size() + " queuePeak=" + peakWrites
                    + " queueSkipped=" + skipped);
                minecraft.m_91395_();
            }
        } catch (Exception error) {
            // Any client error invalidates the run and moves it to stage 6.
            fail("CLIENT", error);
            stage = 6;
            // Before output exists there is no player yet, so the stage 6 branch above could never
            // run; the client is ended here instead.
            if (output == null)
                minecraft.m_91395_();
        }
    }

    /**
     * Server-thread state machine, one step per tick, starting once the client has reported a
     * player and stopping at stage 6. now is refreshed before any stage runs, so every age below
     * is in server game ticks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END
                || playerId == null || stage >= 6) return;
        var server = net.minecraftforge.server.ServerLifecycleHooks
            .getCurrentServer();
        if (server == null) return;
        var player = server.m_6846_().m_11259_(playerId);
        if (player == null) return;
        now = player.m_284548_().m_46467_();
        try {
            if (stage == 0) {
                // 50 ticks of settling time after the player first appears, before the world is
                // changed.
                wait++;
                if (wait < 50) return;
                // Turns off spawning, the daylight cycle, griefing and natural regeneration, so
                // health and scenery change only through the scene itself.
                command(player, "gamerule doMobSpawning false");
                command(player, "gamerule doDaylightCycle false");
                command(player, "gamerule mobGriefing false");
                command(player, "gamerule naturalRegeneration false");
                command(player, "time set noon");
                var variables = JujutsucraftModVariables.MapVariables
                    .get(player.m_284548_());
                variables.config_doVanillaMobSpawning = true;
                variables.syncData(player.m_284548_());
                player.m_284548_().m_46469_().m_46170_(
                    JujutsucraftaddonModGameRules.JJKU_NO_VANILLA)
                    .m_46246_(false, server);
                // Calls m_6325_ for chunk x -3 to 3 and z -3 to 5, 63 chunks covering block x -48
                // to 63 and z -48 to 95.
                for (int x = -3; x <= 3; x++)
                    for (int z = -3; z <= 5; z++)
                        player.m_284548_().m_6325_(x, z);
                // Bedrock floor at y 62, so every entity placed at y 63 stands on it; it spans x
                // -35 to 35 and z -35 to 70.
                command(player, "fill -35 62 -35 35 62 70 minecraft:bedrock");
                stage = 1;
                wait = 0;
            } else if (stage == 1 && ++wait >= 20) {
                prepare(player);
                stage = 2;
                wait = 0;
            } else if (stage == 2 && ready) {
                // For player-cast follow, the player must hold the effect logged as
                // nativeHealthBoost, have a max health of at least 24, and keep the same health
                // within 0.00001; any change resets both counters.
                if (playerFollow()) {
                    float health = player.m_21223_();
                    if (!player.m_21023_(MobEffects.f_19616_)
                            || player.m_21233_() < 24f
                            || Math.abs(health - followStableHealth)
                            > .00001f) {
                        followStableHealth = health;
                        followStableTicks = 0;
                        wait = 0;
                        return;
                    }
                    if (++followStableTicks < 10) return;
                }
                // The scene begins 30 ticks after ready; with a steady playerFollow player this is
                // the 40th tick, because the first tick only records the baseline and wait starts
                // counting at the 10th stable tick.
                if (++wait < 30) return;
                begin(player);
                stage = 3;
            } else if (stage == 3) {
                // age counts server ticks since begin; it drives every timed step below and the
                // file names in frame.
                long age = now - start;
                // The technique key is released after 4 ticks for playerFollowLow and after 40
                // otherwise, matching the charge that prepareFollow assumes for each.
                if (playerFollow() && !playerReleased && age >= (action()
                            .equals("playerFollowLow") ? 4 : 40)) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                    playerReleased = true;
                    log("PLAYER_RELEASE scene=" + scene() + " age=" + age
                        + " cnt6=" + player.getPersistentData().m_128459_("cnt6")
                        + " source=KeyStartTechniqueOnKeyReleasedProcedure");
                }
                if (followScene()) sampleFollow(player);
                // Between ages 70 and 84 the mob is pushed 0.035 blocks toward -z each tick, 15
                // ticks or 0.525 blocks in all.
                if (action().equals("follow") && age >= 70 && age <= 84) {
                    var movement = new net.minecraft.world.phys.Vec3(
                        0, 0, -.035);
                    mob.m_20256_(movement);
                    mob.m_6478_(net.minecraft.world.entity.MoverType.SELF,
                        movement);
                    mob.f_19864_ = true;
                }
                // At age 52 the view turns from the player's current spot toward (0.5, 73, 0.5),
                // high above the mob.
                if (action().equals("follow") && age == 52)
                    camera(player, player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), .5, 73, .5);
                // Measured once, as soon as the cast is over: after release with casting ended for
                // the player, or when the mob is back to idle.
                if (followScene() && !followMeasured && (playerFollow()
                            ? playerReleased && !WoodFollowTechnique.casting(player)
                            : mob.combatState().equals("idle")))
                    measureFollow(player);
                // Walk and run are driven here at 0.065 and 0.24 blocks per tick along +z; over
                // ages 1 to 62 that adds up to about 4.0 and 14.9 blocks.
                if (action().equals("walk") || action().equals("run")) {
                    var movement = new net.minecraft.world.phys.Vec3(0,
                        0, action().equals("walk") ? .065 : .24);
                    mob.m_20256_(movement);
                    mob.m_6478_(net.minecraft.world.entity.MoverType.SELF,
                        movement);
                    mob.f_19864_ = true;
                }
                // When an ability scene's mob is back to idle, measureCooldown checks the cooldown
                // gate once.
                if (isAbility() && !cooldownMeasured
                        && mob.combatState().equals("idle"))
                    measureCooldown();
                // A state line every sampleEvery ticks, the same ages frame captures, so each PNG
                // has a TICK line for its age.
                if (age % sampleEvery() == 0 && !mob.m_213877_())
                    log("TICK scene=" + scene() + " age=" + age
                        + " clip=" + mob.animationClip()
                        + " state=" + mob.combatState()
                        + " actionAge=" + mob.currentActionAge()
                        + " mobHP=" + mob.m_21223_()
                        + " targetHP=" + target.m_21223_()
                        + " mobPos=" + mob.m_20182_()
                        + " velocity=" + mob.m_20184_()
                        + " ce=" + mob.cursedEnergy()
                        + " nativeEffects=" + mob.m_21220_()
                        + " death=" + mob.deathScene());
                // Death is measured two ticks after the BurstTick stored in the mob's death-scene
                // data, once that data is non-empty.
                if (death() && !deathMeasured
                        && !mob.deathScene().m_128456_()
                        && age >= mob.deathScene()
                        .m_128451_("BurstTick") + 2)
                    measureDeath(player);
                if (age >= duration()) {
                    finish(player);
                    stage = 4;
                    wait = 0;
                }
            } else if (stage == 4 && ++wait >= 12
                    && WRITES.get() == 0) {
                // After at least 12 ticks, and only when no PNG writes are pending, the next scene
                // starts at stage 1; after the last scene the lifecycle probe runs and the run
                // moves to stage 6.
                pass++;
                if (pass == SCENES.length) {
                    lifecycleProbe(player);
                    stage = 6;
                } else {
                    stage = 1;
                    wait = 0;
                }
            }
        } catch (Exception error) {
            // A server error ends the run the same way a client error does.
            fail("SERVER", error);
            stage = 6;
        }
    }

    /**
     * Clears the previous scene, resets the player, spawns a new mob and target, and places the
     * camera for the scene, then resets the per-scene flags. mobId is updated here, before the
     * client readiness check looks for the new mob.
     */
    private static void prepare(ServerPlayer player) {
        WoodFollowTechnique.cancel(player);
        // The Center probe is the target itself, which is removed just below along with the other
        // scene entities.
        for (FollowProbe probe : FOLLOW_PROBES)
            if (probe.mob() != target)
                probe.mob().m_146870_();
        FOLLOW_PROBES.clear();
        if (mob != null && !mob.m_213877_()) mob.m_146870_();
        if (target != null) target.m_146870_();
        for (Husk probe : PROBES) probe.m_146870_();
        PROBES.clear();
        // deathCreative and deathSpectator change the player's game type; every other scene uses
        // survival.
        player.m_143403_(action().equals("deathCreative") ? GameType.CREATIVE
            : action().equals("deathSpectator") ? GameType.SPECTATOR
            : GameType.SURVIVAL);
        // Set true for every scene (logged as ownerInvulnerable for follow); prepareFollow sets it
        // back to false for player-cast follow.
        player.m_150110_().f_35934_ = true;
        player.m_6885_();
        // Health is filled to max before playerHpBefore is read, so death scenes compare against
        // full health.
        player.m_21153_(player.m_21233_());
        playerHpBefore = player.m_21223_();
        player.m_36324_().m_38705_(20);
        player.m_20256_(Vec3.f_82478_);
        mob = JujutsucraftaddonModEntities.PLANKS_STEVE.get()
            .m_20615_(player.m_284548_());
        if (mob == null)
            throw new IllegalStateException("Registered Steve factory returned null");
        // This is the flag that the ai scene clears with m_21557_(false) in begin.
        mob.m_21557_(true);
        mob.m_21530_();
        mob.m_7678_(.5, 63, .5, 0, 0);
        if (!player.m_284548_().m_7967_(mob))
            throw new IllegalStateException("Steve spawn rejected");
        mobId = mob.m_19879_();
        // Melee scenes put the target 2.6 blocks in front of the mob at z 3.1; all others put it
        // 26 blocks away at z 26.5. Its 2000 health is also its max, because husk uses the larger
        // of 40 and the given value.
        boolean combat = action().startsWith("attack_")
            || action().equals("heavy_slam");
        target = husk(player, .5, combat ? 3.1 : 26.5, 2000);
        targetHpBefore = target.m_21223_();
        mob.m_6710_(target);
        // Five probes are placed along +x at the PROBE_DISTANCE offsets, all aimed at from (0.5,
        // 67, 0.5). The camera stands at (0.5, 63, 12.5) for EGO, (12.5, 63, 10.5) for SIDE, and z
        // 24.5 for deathOutside.
        if (death()) {
            for (int i = 0; i < PROBE_HP.length; i++)
                PROBES.add(husk(player, .5 + PROBE_DISTANCE[i], .5, PROBE_HP[i]));
            camera(player, ego() ? .5 : 12.5, 63,
                action().equals("deathOutside") ? 24.5
                    : ego() ? 12.5 : 10.5, .5, 67, .5);
        } else if (ego()) {
            // body is true for non-abilities and for melee abilities, which are framed close. For
            // example, attack_right EGO stands at (2.5, 63, 4.9), idle EGO at (0.5, 63, 4.9) and
            // shooting EGO at (5.5, 63, 14.5), all aimed at (0.5, 64.4, 0.5).
            boolean body = !isAbility() || combat;
            camera(player, combat ? 2.5 : body ? .5 : 5.5, 63,
                body ? 4.9 : 14.5, .5, 64.4, .5);
        } else {
            // The side view stands toward +x and -z: at (7.5, 63, -3.5) aimed at (0.5, 64.3, 1.5)
            // for body scenes, and at (15.5, 63, -9.5) aimed at (0.5, 64.3, 5.5) otherwise.
            boolean body = !isAbility() || combat;
            camera(player, body ? 7.5 : 15.5, 63,
                body ? -3.5 : -9.5, .5, 64.3, body ? 1.5 : 5.5);
        }
        // ready and start are cleared, so the client must confirm rendering again and frame
        // captures nothing until begin sets start.
        ready = false;
        start = -1;
        cooldownMeasured = false;
        deathMeasured = false;
        // Follow setup moves the target and adds probes around it, so it must run after the target
        // exists.
        if (followScene()) prepareFollow(player);
        log("PREPARE scene=" + scene() + " time=" + now
            + " mob=" + mobId + " side=" + !ego()
            + " maxHP=" + mob.m_21233_()
            + " armor=" + mob.m_21133_(Attributes.f_22284_)
            + " movement=" + mob.m_21133_(Attributes.f_22279_)
            + " melee=" + mob.m_21133_(Attributes.f_22281_)
            + " playerHP=" + playerHpBefore
            + " creative=" + player.m_7500_()
            + " targetHP=" + target.m_21223_());
    }

    /**
     * Spawns a test husk at y 63 facing yaw 180, with two attributes set to zero (f_22284_ is
     * logged elsewhere as armor). Max health becomes the larger of 40 and health, so a request for
     * 0.5 keeps a max of 40 with 0.5 current, while 2000 raises both.
     */
    private static Husk husk(ServerPlayer player, double x, double z,
            float health) {
        Husk result = new Husk(EntityType.f_20458_, player.m_284548_());
        result.m_21557_(true);
        result.m_20242_(true);
        result.m_21051_(Attributes.f_22276_).m_22100_(Math.max(40f, health));
        result.m_21051_(Attributes.f_22284_).m_22100_(0);
        result.m_21051_(Attributes.f_22285_).m_22100_(0);
        result.m_21153_(health);
        result.m_7678_(x, 63, z, 180, 0);
        player.m_284548_().m_7967_(result);
        return result;
    }

    /**
     * Teleports the player to (x, y, z) facing the target point; pitch uses the eye height offset
     * from m_20192_. Yaw is atan2(-dx, dz), so a target straight toward +z gives 0 and one toward
     * -x gives 90. For the side camera at (7.5, 63, -3.5) aimed at x 0.5, z 1.5, dx is -7 and dz
     * is 5, giving about 54.5 degrees.
     */
    private static void camera(ServerPlayer player, double x, double y,
            double z, double targetX, double targetY, double targetZ) {
        double dx = targetX - x, dy = targetY - (y + player.m_20192_());
        double dz = targetZ - z;
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        double pitch = -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // Locale.ROOT keeps a period as the decimal mark under any system locale, so the command
        // parses.
        command(player, String.format(java.util.Locale.ROOT,
            "tp @s %.4f %.4f %.4f %.4f %.4f", x, y, z, yaw, pitch));
    }

    /**
     * Starts the scene at the current server time. Player-cast follow presses the technique key
     * through the base mod's own procedure and must then be casting; other scenes clear the
     * target, apply damage, clear the AI flag, or ask the mob to start the named action, and they
     * throw when it is refused. Ability scenes then try a second start at once, which must be
     * refused.
     */
    private static void begin(ServerPlayer player) {
        start = now;
        if (playerFollow()) {
            followOwnerBefore = player.m_21223_();
            logFollowSetup(player);
            log("FOLLOW_OWNER_STABLE scene=" + scene()
                + " hp=" + player.m_21223_()
                + " maxHP=" + player.m_21233_()
                + " nativeHealthBoost="
                + player.m_21023_(MobEffects.f_19616_)
                + " stableTicks=" + followStableTicks);
            // An effect with unlimited duration and amplifier 0, with both boolean flags off,
            // applied just before the key press.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                Integer.MAX_VALUE, 0, false, false));
            KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            boolean active = WoodFollowTechnique.casting(player);
            log("PLAYER_START scene=" + scene() + " active=" + active
                + " skill=" + player.getPersistentData().m_128459_("skill")
                + " ce=" + playerCE(player)
                + " nativeEffects=" + player.m_21220_()
                + " source=KeyStartTechniqueOnKeyPressedProcedure strength=0");
            if (!active)
                throw new IllegalStateException("Native player Follow start rejected");
        } else switch (action()) {
            case "idle", "walk", "run" -> mob.m_6710_(null);
            case "hurt" -> {
                mob.m_6710_(null);
                // One point of damage from the m_269264_ source; the scene fails if the mob does
                // not accept it.
                if (!mob.m_6469_(player.m_269291_().m_269264_(), 1))
                    throw new IllegalStateException("Hurt rejected");
            }
            case "death", "deathCreative", "deathOutside",
                    "deathSpectator" -> {
                    mob.m_6710_(null);
                    // Float.MAX_VALUE damage must be accepted and must have started the mob's
                    // death-scene data; otherwise the scene fails before any frame is taken.
                    if (!mob.m_6469_(player.m_269291_().m_287172_(),
                            Float.MAX_VALUE))
                        throw new IllegalStateException("Lethal damage rejected");
                    if (mob.deathScene().m_128456_())
                        throw new IllegalStateException(
                            "Real death path did not begin scene");
                }
            // Only the ai scene clears the flag set in prepare, and it keeps the target chosen
            // there.
            case "ai" -> mob.m_21557_(false);
            // Every other action, including follow and all attack and projectile abilities, goes
            // through the mob's own start check.
            default -> {
                if (!mob.startActionForTest(action()))
                    throw new IllegalStateException("Native action gate rejected "
                        + action());
            }
        }
        log("START scene=" + scene() + " time=" + now
            + " state=" + mob.combatState()
            + " clip=" + mob.animationClip()
            + " nativeEffects=" + mob.m_21220_()
            + " death=" + mob.deathScene());
        // A second start right after the first must be refused; if it succeeds, the run is marked
        // invalid.
        if (isAbility()) {
            boolean blocked = !mob.startActionForTest(action());
            log("DOUBLE_CAST scene=" + scene() + " blocked=" + blocked
                + " state=" + mob.combatState());
            if (!blocked) failed = true;
        }
    }

    /**
     * Actions expected to set a cooldown, which measureCooldown checks; idle, walk, run, hurt, the
     * death scenes and ai are not included.
     */
    private static boolean isAbility() {
        return List.of("attack_right", "attack_left", "heavy_slam",
            "shooting", "barrage", "slam", "follow").contains(action());
    }

    /**
     * Reads PlayerCursePower from the base mod's player capability, or -1 when the player has no
     * such capability.
     */
    private static double playerCE(ServerPlayer player) {
        return player.getCapability(
            JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
            .map(capability -> capability.PlayerCursePower).orElse(-1d);
    }

    /**
     * Arranges a follow scene after prepare. It resets the follow flags, works out the expected
     * radius, puts the owner on a team with friendly fire on, and places the Center, Rim, Outside
     * and Ally probes around the owner's spot at (0.5, 0.5). For player-cast follow, the mob is
     * moved away and the player gets a fixed technique setup with curse power 10000 and all
     * multipliers at 1.
     */
    private static void prepareFollow(ServerPlayer player) {
        playerReleased = false;
        followMeasured = false;
        followId = -1;
        followStableHealth = -1f;
        followStableTicks = 0;
        // For playerFollowLow, charge 5/8 gives min + (max - min) / 8; every other follow scene
        // uses charge 5, which gives exactly the max.
        double charge = action().equals("playerFollowLow") ? 5d / 8d : 5d;
        expectedFollowRadius = WoodTechnique.value("wood.follow.radius_min")
            + (WoodTechnique.value("wood.follow.radius_max")
            - WoodTechnique.value("wood.follow.radius_min"))
            * charge / 5d;
        // The team is reused across scenes; with friendly fire on, the Ally probe passes only if
        // the technique itself spares team members.
        var scoreboard = player.m_284548_().m_6188_();
        PlayerTeam team = scoreboard.m_83489_("MSB1Follow");
        if (team == null) team = scoreboard.m_83492_("MSB1Follow");
        team.m_83355_(true);
        scoreboard.m_6546_(player.m_6302_(), team);
        if (playerFollow()) {
            // The mob is moved 48 blocks away along +x, so the player is the only owner near the
            // probes.
            mob.m_6710_(null);
            mob.m_7678_(48.5, 63, .5, 0, 0);
            player.m_21219_();
            // The skill reset, wood setup and capability fields below fix the player's technique
            // state before begin presses the key.
            player.getPersistentData().m_128347_("skill", 0);
            SetWoodProcedure.set(player);
            player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(capability -> {
                    capability.SecondTechnique = false;
                    capability.PlayerCurseTechnique2 = 0;
                    capability.PlayerSelectCurseTechnique = 8;
                    capability.noChangeTechnique = true;
                    capability.PhysicalAttack = false;
                    capability.PassiveTechnique = false;
                    capability.PlayerCursePowerMAX = 10000;
                    capability.PlayerCursePower = 10000;
                    capability.syncPlayerVariables(player);
                });
            player.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(capability -> {
                    capability.Output = 0;
                    capability.syncPlayerVariables(player);
                });
            // Multipliers of 1 keep cooldown, cost and charge time at their base values during the
            // measurement.
            GameChangeManager.setCooldownMult("wood_follow", 1f);
            GameChangeManager.setCECostMult("wood_follow", 1f);
            GameChangeManager.setChargeTimeMult("wood_follow", 1f);
            // The flag set in prepare is undone here, so the owner check in measureFollow is made
            // against a player who can take damage.
            player.m_150110_().f_35934_ = false;
            player.m_6885_();
            camera(player, .5, 63, .5, .5, 64.62, 10.5);
        } else {
            // A mob owner joins the team instead, and the SIDE view moves to (20.5, 63, -17.5)
            // aimed at (0.5, 68, 0.5).
            scoreboard.m_6546_(mob.m_6302_(), team);
            if (!ego()) camera(player, 20.5, 63, -17.5, .5, 68, .5);
        }
        // Center stands 10 blocks in front of the mob at z 0.5, or 1.8 in front of the player for
        // player-cast follow.
        target.m_7678_(.5, 63, 10.5, 180, 0);
        if (playerFollow()) target.m_7678_(.5, 63, 2.3, 180, 0);
        FOLLOW_PROBES.add(new FollowProbe("Center", target,
            target.m_21223_(), playerFollow() ? 1.8 : 10));
        // Rim lies 0.1 inside the expected radius and must be hit; Outside lies 0.31 beyond it and
        // must not be; Ally stands about 1.8 blocks away on the owner's team.
        followProbe(player, "Rim", expectedFollowRadius - .1, 0, false);
        followProbe(player, "Outside", expectedFollowRadius + .31, 0, false);
        followProbe(player, "Ally", -1, 1.5, true);
        // Owner health is read after setup; for player-cast follow, begin reads it again once
        // health is stable.
        followOwnerBefore = playerFollow() ? player.m_21223_() : mob.m_21223_();
        logFollowSetup(player);
    }

    /**
     * Logs the follow arrangement; hold is 4 ticks for playerFollowLow and 40 for every other
     * follow scene.
     */
    private static void logFollowSetup(ServerPlayer player) {
        log("FOLLOW_SETUP scene=" + scene()
            + " owner=" + (playerFollow() ? player.m_19879_() : mobId)
            + " ownerBefore=" + followOwnerBefore
            + " expectedRadius=" + expectedFollowRadius
            + " radiusMin=" + WoodTechnique.value(
                "wood.follow.radius_min")
            + " radiusMax=" + WoodTechnique.value(
                "wood.follow.radius_max")
            + " hold=" + (playerFollow() ? action().equals("playerFollowLow")
                ? 4 : 40 : 40)
            + " friendlyFire=true ownerInvulnerable="
            + (playerFollow() ? player.m_150110_().f_35934_ : mob.m_20147_()));
    }

    /**
     * Spawns a husk with 1024 health at offset (x, z) from (0.5, 0.5), adds it to the follow team
     * when ally is set, and records its flat distance from that point.
     */
    private static void followProbe(ServerPlayer player, String role,
            double x, double z, boolean ally) {
        Husk result = husk(player, .5 + x, .5 + z, 1024f);
        if (ally) {
            player.m_284548_().m_6188_().m_6546_(result.m_6302_(),
                player.m_284548_().m_6188_().m_83489_("MSB1Follow"));
        }
        FOLLOW_PROBES.add(new FollowProbe(role, result, result.m_21223_(),
            Math.hypot(x, z)));
    }

    /**
     * Looks within 180 blocks of the player for WoodFollowEntity instances owned by the current
     * owner and publishes the first one's id for the client; it logs that storm's state on even
     * ages.
     */
    private static void sampleFollow(ServerPlayer player) {
        java.util.UUID owner = playerFollow() ? player.m_20148_() : mob.m_20148_();
        var storms = player.m_284548_().m_6443_(WoodFollowEntity.class,
            player.m_20191_().m_82400_(180),
            entity -> entity.ownedBy(owner));
        if (storms.isEmpty()) return;
        WoodFollowEntity storm = storms.get(0);
        followId = storm.m_19879_();
        if ((now - start) % 2 == 0)
            log("FOLLOW_TICK scene=" + scene() + " age=" + (now - start)
                + " id=" + followId + " phase=" + storm.phase()
                + " radius=" + storm.radius()
                + " charge=" + storm.charge()
                + " ownerPos=" + (playerFollow() ? player.m_20182_() : mob.m_20182_())
                + " stormPos=" + storm.m_20182_()
                + " dataStart=" + storm.stormData().m_128454_("Start")
                + " dataEnd=" + storm.stormData().m_128459_("End")
                + " waves=" + storm.stormData().m_128451_("Waves")
                + " work=" + storm.workStats());
    }

    /**
     * Compares health with the readings from setup. The owner must be unchanged within 0.00001,
     * Ally and Outside must be untouched, and Center and Rim must have lost health; in
     * playerFollowFull that loss must be 57.7555 within 0.02. For example, a Rim husk going from
     * 1024 to 966.25 has lost 57.75 and passes.
     */
    private static void measureFollow(ServerPlayer player) {
        followMeasured = true;
        net.minecraft.world.entity.LivingEntity owner =
            playerFollow() ? player : mob;
        boolean ownerOk = Math.abs(owner.m_21223_() - followOwnerBefore) < .00001;
        log("FOLLOW_HP scene=" + scene() + " role=Owner before="
            + followOwnerBefore + " hp=" + owner.m_21223_()
            + " damage=" + (followOwnerBefore - owner.m_21223_())
            + " pass=" + ownerOk);
        if (!ownerOk) failed = true;
        for (FollowProbe probe : FOLLOW_PROBES) {
            double damage = probe.before() - probe.mob().m_21223_();
            boolean safe = probe.role().equals("Ally")
                || probe.role().equals("Outside");
            boolean ok = safe ? Math.abs(damage) < .00001 : damage > 0;
            if (action().equals("playerFollowFull") && !safe) {
                ok &= Math.abs(damage - 57.7555) < .02;
            }
            log("FOLLOW_HP scene=" + scene() + " role=" + probe.role()
                + " before=" + probe.before()
                + " hp=" + probe.mob().m_21223_()
                + " damage=" + damage + " distance=" + probe.distance()
                + " pass=" + ok);
            if (!ok) failed = true;
        }
    }

    /**
     * Runs once the ability is back to idle. It checks that the cooldown effect is present and
     * blocks a restart, and that removing it lets the action start again. It then checks that
     * hurting the mob during that new action returns it to idle, leaves the cooldown effect on,
     * and removes every unfired shooting carrier the mob held.
     */
    private static void measureCooldown() {
        cooldownMeasured = true;
        // Melee scenes check the combat cooldown effect; all others check the general one.
        var effect = action().startsWith("attack_")
            || action().equals("heavy_slam")
            ? JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
            : JujutsucraftModMobEffects.COOLDOWN_TIME.get();
        var active = mob.m_21124_(effect);
        int remaining = active == null ? 0 : active.m_19557_();
        boolean blocked = !mob.startActionForTest(action());
        log("COOLDOWN_BLOCK scene=" + scene() + " age=" + (now - start)
            + " remaining=" + remaining + " blocked=" + blocked);
        // Without a remaining cooldown or a refused restart, the later checks have no starting
        // point, so the method marks failure and stops here.
        if (remaining <= 0 || !blocked) {failed = true; return;}
        mob.m_21195_(effect);
        boolean reopened = mob.startActionForTest(action());
        log("COOLDOWN_REMOVE scene=" + scene()
            + " reopened=" + reopened
            + " nativeEffects=" + mob.m_21220_());
        if (!reopened) {failed = true; return;}

        // Carriers held by the mob are collected before the hit, so their removal can be checked
        // after it.
        var carriersBefore = mob.m_9236_().m_6443_(
            WoodShootingEntity.class,
            mob.m_20191_().m_82400_(64),
            carrier -> carrier.visualOwner() == mob && !carrier.fired());
        boolean reacted = mob.m_6469_(mob.m_269291_().m_269264_(), 1);
        boolean cancelled = mob.combatState().equals("idle");
        long held = carriersBefore.stream().filter(carrier ->
            !carrier.m_213877_()).count();
        log("CANCEL_HURT scene=" + scene()
            + " reacted=" + reacted + " cancelled=" + cancelled
            + " heldBefore=" + carriersBefore.size()
            + " heldAfter=" + held
            + " nativeCooldownRetained=" + mob.m_21023_(effect));
        if (!reacted || !cancelled || !mob.m_21023_(effect) || held != 0)
            failed = true;
    }

    /**
     * After the last scene, checks that an active ability is torn down both when its mob is
     * unloaded and when it is killed. Each of the two probe mobs starts shooting (follow in a
     * follow-only run) at a distant target and records its unfired carriers, then is unloaded or
     * killed. It must end idle with all carriers removed; having no carriers at the start also
     * counts as a failure.
     */
    private static void lifecycleProbe(ServerPlayer player) {
        if (mob != null && !mob.m_213877_()) mob.m_146870_();
        if (target != null) target.m_146870_();
        target = husk(player, .5, 26.5, 1024f);
        for (boolean death : new boolean[]{false, true}) {
            PlanksSteveEntity probe = JujutsucraftaddonModEntities
                .PLANKS_STEVE.get().m_20615_(player.m_284548_());
            // A null factory result fails only this half; the loop goes on with the other.
            if (probe == null) {failed = true; continue;}
            probe.m_21557_(true);
            probe.m_7678_(.5, 63, .5, 0, 0);
            player.m_284548_().m_7967_(probe);
            probe.m_6710_(target);
            boolean started = probe.startActionForTest(
                followOnly() ? "follow" : "shooting");
            var carriersBefore = player.m_284548_().m_6443_(
                WoodShootingEntity.class,
                probe.m_20191_().m_82400_(64),
                carrier -> carrier.visualOwner() == probe && !carrier.fired());
            if (death) probe.m_6469_(probe.m_269291_().m_287172_(),
                Float.MAX_VALUE);
            else probe.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            long held = carriersBefore.stream().filter(carrier ->
                !carrier.m_213877_()).count();
            boolean cancelled = probe.combatState().equals("idle");
            log("LIFECYCLE type=" + (death ? "death" : "unload")
                + " ability=" + (followOnly() ? "follow" : "shooting")
                + " started=" + started
                + " heldBefore=" + carriersBefore.size()
                + " held=" + held + " cancelled=" + cancelled
                + " removed=" + probe.m_213877_());
            if (!started || carriersBefore.isEmpty() || held != 0
                    || !cancelled) failed = true;
            // Removed afterwards if still present, so neither probe mob remains while the run
            // closes.
            if (!probe.m_213877_()) probe.m_146870_();
        }
    }

    /**
     * Checks the death blast against the stored readings. In survival and inside the stored Radius
     * of the blast centre, the player must end at exactly 1; in creative or spectator, or outside
     * that radius, the player must keep playerHpBefore. Probes 0 to 3 must end at min(start, 1),
     * so 40 becomes 1 and 0.5 stays 0.5, while probe 4 at 21 blocks must keep its 40; every probe
     * must still be alive.
     */
    private static void measureDeath(ServerPlayer player) {
        deathMeasured = true;
        double distance = player.m_20182_().m_82554_(
            PlanksSteveDeath.blastCenter(mob.deathScene()));
        boolean outside = distance > mob.deathScene().m_128459_("Radius");
        float expectedPlayer = player.m_7500_() || player.m_5833_()
            || outside ? playerHpBefore : 1f;
        boolean ok = Math.abs(player.m_21223_() - expectedPlayer) < .00001f;
        log("HP_PLAYER scene=" + scene() + " hp=" + player.m_21223_()
            + " before=" + playerHpBefore
            + " expected=" + expectedPlayer
            + " creative=" + player.m_7500_()
            + " spectator=" + player.m_5833_()
            + " outside=" + outside + " distance=" + distance
            + " pass=" + ok);
        if (!ok) failed = true;
        for (int i = 0; i < PROBES.size(); i++) {
            float expected = i == 4 ? PROBE_HP[i] : Math.min(PROBE_HP[i], 1f);
            Husk probe = PROBES.get(i);
            boolean mobOk = probe.m_6084_()
                && Math.abs(probe.m_21223_() - expected) < .00001f;
            log("HP_MOB scene=" + scene() + " index=" + i
                + " distance=" + PROBE_DISTANCE[i]
                + " before=" + PROBE_HP[i]
                + " hp=" + probe.m_21223_()
                + " expected=" + expected
                + " alive=" + probe.m_6084_() + " pass=" + mobOk);
            if (!mobOk) failed = true;
        }
    }

    /**
     * Ends a scene by counting shooting, slam, fragment, item and follow entities within 180
     * blocks of the player and logging them with the target's damage.
     */
    private static void finish(ServerPlayer player) {
        var bounds = player.m_20191_().m_82400_(180);
        int shooting = player.m_284548_().m_45976_(WoodShootingEntity.class,
            bounds).size();
        int slam = player.m_284548_().m_45976_(WoodSlamEntity.class,
            bounds).size();
        int fragments = player.m_284548_().m_45976_(WoodFragmentEntity.class,
            bounds).size();
        int drops = player.m_284548_().m_45976_(ItemEntity.class,
            bounds).size();
        int follows = player.m_284548_().m_45976_(WoodFollowEntity.class,
            bounds).size();
        log("END scene=" + scene() + " age=" + (now - start)
            + " targetHP=" + target.m_21223_()
            + " beforeHP=" + targetHpBefore
            + " damage=" + (targetHpBefore - target.m_21223_())
            + " shooting=" + shooting
            + " slam=" + slam + " fragments=" + fragments
            + " drops=" + drops + " follow=" + follows
            + " removed=" + mob.m_213877_()
            + " state=" + mob.combatState());
        // Outside the ai scene, any leftover shooting, slam or fragment entity fails the scene,
        // and so does any item drop in a non-death scene.
        if (!action().equals("ai") && (shooting != 0 || slam != 0
                || fragments != 0 || !death() && drops != 0)) failed = true;
        // Death scenes must also have been measured and must have removed the mob.
        if (death() && (!deathMeasured || !mob.m_213877_())) failed = true;
        // Follow scenes need the measurement done, no follow entity left, the player no longer
        // casting, and a general cooldown with time left on the owner.
        if (followScene()) {
            var owner = playerFollow() ? player : mob;
            var cooldown = owner.m_21124_(
                JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            boolean cleaned = follows == 0 && (!playerFollow()
                || !WoodFollowTechnique.casting(player));
            log("FOLLOW_END scene=" + scene()
                + " measured=" + followMeasured + " cleaned=" + cleaned
                + " carriers=" + follows
                + " nativeCooldown=" + (cooldown == null
                    ? 0 : cooldown.m_19557_())
                + " playerCast=" + WoodFollowTechnique.casting(player));
            if (!followMeasured || !cleaned || cooldown == null
                    || cooldown.m_19557_() <= 0) failed = true;
        }
    }

    /**
     * Captures a PNG on the render thread after the level is drawn, during stage 3, at ages 0 to
     * duration on the sampleEvery step. Several render frames fall within one server tick, so the
     * SAVED check keeps one file per age. Each capture logs the animation controller states, a
     * sample of bone rotations, the camera pose and the death and follow renderer stats, then
     * passes the image to a background executor.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void frame(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !ENABLED || stage != 3 || output == null
                || start < 0) return;
        long age = now - start;
        // For example, walk_SIDE at age 4 writes walk_SIDE_t004.png; odd ages are skipped in that
        // scene because sampleEvery is 2.
        if (age < 0 || age > duration()
                || age % sampleEvery() != 0) return;
        String file = scene() + "_t" + String.format(
            java.util.Locale.ROOT, "%03d", age) + ".png";
        if (SAVED.contains(file)) return;
        // At most two writes are in flight; a skipped frame is not marked as saved, so a later
        // frame in the same tick can still capture that age.
        if (WRITES.get() >= 2) {skipped++; return;}
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        // The client copy may already be gone, for example after a death; clip and controllers
        // then log removed.
        Entity entity = minecraft.f_91073_.m_6815_(mobId);
        String clip = "removed";
        String controllers = "removed";
        String bones = "";
        if (entity instanceof PlanksSteveEntity client) {
            clip = client.animationClip();
            AnimatableManager<GeoAnimatable> manager = client
                .getAnimatableInstanceCache().getManagerForId(
                    client.m_19879_());
            StringBuilder states = new StringBuilder();
            for (AnimationController<GeoAnimatable> controller : manager
                    .getAnimationControllers().values()) {
                AnimationProcessor.QueuedAnimation current =
                    controller.getCurrentAnimation();
                states.append(controller.getName()).append(':').append(
                    current == null ? "none" : current.animation().name())
                    .append('/').append(controller.getAnimationState())
                    .append(';');
            }
            controllers = states.toString();
            var renderer = minecraft.m_91290_().m_114382_(client);
            if (renderer instanceof PlanksSteveRenderer planks) {
                StringBuilder sample = new StringBuilder();
                for (String boneName : List.of("torso", "head",
                        "right_upper_arm", "left_upper_arm",
                        "right_thigh"))
                    planks.getGeoModel().getBone(boneName).ifPresent(bone ->
                        sample.append(boneName).append(':').append(bone.getRotX())
                        .append(',').append(bone.getRotY()).append(',')
                        .append(bone.getRotZ()).append(';'));
                bones = sample.toString();
            }
        }
        // Marked as saved once the checks above pass, before the image is taken.
        SAVED.add(file);
        var camera = minecraft.f_91063_.m_109153_();
        var clientFollow = minecraft.f_91073_.m_6815_(followId);
        String followStats = clientFollow instanceof WoodFollowEntity
            ? WoodFollowRenderer.stats(followId).toString() : "none";
        long followEntities = java.util.stream.StreamSupport.stream(
                minecraft.f_91073_.m_104735_().spliterator(), false)
            .filter(candidate -> candidate instanceof
                WoodFollowEntity).count();
        log("SCREEN file=" + file + " scene=" + scene() + " age=" + age
            + " time=" + now + " clip=" + clip
            + " controllers=" + controllers
            + " bones=" + bones
            + " camera=" + camera.m_90583_() + " cameraYaw="
            + camera.m_90590_() + " cameraPitch=" + camera.m_90589_()
            + " override=false deathStats="
            + PlanksSteveDeathRenderer.stats(mobId)
            + " activeDeath=" + PlanksSteveDeathRenderer.activeScenes()
            + " deathParticles=" + PlanksSteveDeathRenderer.particlesThisTick()
            + " followStats=" + followStats
            + " followEntities=" + followEntities
            + " followRadius=" + (clientFollow instanceof WoodFollowEntity follow
                ? follow.radius() : 0d));
        com.mojang.blaze3d.platform.NativeImage image =
            net.minecraft.client.Screenshot.m_92279_(
                minecraft.m_91385_());
        // The counter rises before the task is queued and falls in finally, so stages 4 and 6 see
        // zero only after each file has been written or has failed.
        peakWrites = Math.max(peakWrites, WRITES.incrementAndGet());
        net.minecraft.Util.m_183992_().execute(() -> {
            try {image.m_85066_(output.resolve(file));}
            catch (Exception error) {fail("PNG", error);}
            finally {
                // The image is closed on the worker thread after the write, whether it succeeded
                // or not.
                image.close();
                WRITES.decrementAndGet();}
        });
    }

    /**
     * 1 for death, melee and hurt scenes, so every tick is captured there; 2 for all others.
     */
    private static int sampleEvery() {
        return death() || action().startsWith("attack_")
            || action().equals("heavy_slam") || action().equals("hurt")
            ? 1 : 2;
    }

    /**
     * Synchronized because the client, server and PNG worker threads all log. Each message goes to
     * the mod logger and, once output exists, is appended as a line to MSB1Measurements.log; a
     * file error marks the run invalid instead of throwing.
     */
    private static synchronized void log(String message) {
        JujutsucraftaddonMod.LOGGER.info("MSB1 {}", message);
        if (output == null) return;
        try {Files.writeString(output.resolve("MSB1Measurements.log"), message
            + System.lineSeparator(), java.nio.charset.StandardCharsets.UTF_8,
            java.nio.file.StandardOpenOption.CREATE,
            java.nio.file.StandardOpenOption.APPEND);}
        catch (Exception error) {failed = true;
            JujutsucraftaddonMod.LOGGER.error("MS-B1 capture log failed",
                error);}
    }

    /**
     * Marks the run invalid and logs the phase label with the exception text.
     */
    private static void fail(String phase, Exception error) {
        failed = true;
        log(phase + " " + error);
    }

    /**
     * One follow damage probe: its role, the husk, its health at setup, and its flat distance from
     * the owner's spot.
     */
    private record FollowProbe(String role, Husk mob, float before,
        double distance) {}
}
