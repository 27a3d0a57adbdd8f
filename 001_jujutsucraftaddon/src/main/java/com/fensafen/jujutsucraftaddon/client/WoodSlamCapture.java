/*
 * Runs an automated test of the wood slam, shooting and barrage techniques inside a freshly
 * created world, but only when six system properties are set. The first client tick creates the
 * output folder and the world. After that, serverTick drives a stage machine: 0 sets gamerules, 1
 * prepares the scene, 2 waits for the client render warm-up, 3 presses, holds and releases the
 * technique key and observes the cast, 4 pauses and moves to the next pass, 5 drains pending
 * screenshot writes, and 6 logs the result. The client, render and server handlers share static
 * fields: stage, pass, relative, the probe list and the peak counters. measure compares health
 * changes, damage-event sums and hit lines parsed from the runtime log, and any mismatch or
 * exception sets failed.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.renderer.WoodSlamRenderer;
import com.fensafen.jujutsucraftaddon.entity.WoodBarrageEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodShootingMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMassMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Automated capture and measurement run for the wood slam techniques. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodSlamCapture {
    /**
     * The autocapture property must equal "wood:slam" and five boolean properties must all be
     * true. If any one is missing, every handler returns at its first check and the class does
     * nothing.
     */
    private static final boolean ENABLED =
            "wood:slam".equals(System.getProperty("jjkur.autocapture", ""))
                    && Boolean.getBoolean("jjkur.wood.visible")
                    && Boolean.getBoolean("jjkur.wood.slamtest")
                    && Boolean.getBoolean("jjkur.wood.slam")
                    && Boolean.getBoolean("jjkur.wood.barrage")
                    && Boolean.getBoolean("jjkur.wood.targettest");
    /**
     * Switches the run to the reduced scene list and a different world-name prefix.
     */
    private static final boolean FINALCHECK =
            Boolean.getBoolean("jjkur.wood.slam.finalcheck");
    /**
     * Takes effect only together with FINALCHECK. In this mode frames are logged under ".frame"
     * names, and no screenshot or warm-up readback is taken.
     */
    private static final boolean MEASUREONLY =
            FINALCHECK && Boolean.getBoolean("jjkur.wood.slam.measureonly");
    /**
     * The millisecond suffix gives every run a new world and output subfolder. For example,
     * measure-only mode gives "WoodW03R3Performance_" followed by the current time.
     */
    private static final String WORLD =
            (MEASUREONLY ? "WoodW03R3Performance_" : FINALCHECK
                    ? "WoodW03R3Check_" : "WoodW03R3_")
                    + System.currentTimeMillis();
    /**
     * The helper predicates parse the parameters out of these names: "_low_" and "_medium_" set
     * the hold, "_close_" or an "Owner_shake_" token sets the distance, "_ego" selects first
     * person, and the prefix selects the scene kind. The array order is the run order.
     */
    private static final String[] ALL_CASES = {
            "Warmup_side", "Slam_low_side", "Slam_medium_side",
            "Slam_full_side", "Slam_low_ego", "Slam_medium_ego",
            "Slam_full_ego", "Ground_full_side", "Ground_full_ego",
            "Slam_low_close_side", "Slam_medium_close_side", "Slam_full_close_side",
            "Slam_low_close_ego", "Slam_medium_close_ego", "Slam_full_close_ego",
            "Wall_full_side", "Wall_full_ego",
            "Enemy_path_full_side", "Enemy_path_full_ego",
            "Dodge_full_side", "Dodge_full_ego",
            "Dodge_full_close_side", "Dodge_full_close_ego",
            "Dodge_reactive_close_side", "Dodge_reactive_close_ego",
            "Owner_team_full_side", "Shooting_full_side",
            "Barrage_full_side",
            "Splinter_low_close_side", "Splinter_medium_close_side",
            "Splinter_full_close_side",
            "Terrain_step_close_side", "Terrain_step_close_ego",
            "Terrain_wall_close_side", "Terrain_wall_close_ego",
            "Owner_shake_near_ego", "Owner_shake_radius_ego",
            "Owner_shake_outer_ego", "Owner_shake_outside_ego"
    };
    /**
     * pass indexes this array. Every per-scene predicate reads the name at that index.
     */
    private static final String[] CASES = FINALCHECK
            // Reduced scene set for the final check.
            ? new String[] {
                    "Slam_full_close_side", "Slam_full_close_ego",
                    "Dodge_reactive_close_ego", "Owner_shake_radius_ego",
                    "Shooting_full_side", "Barrage_full_side"}
            : ALL_CASES;
    /**
     * Counts screenshot writes still queued on the background executor. Stage 5 completes only at
     * zero, and the warm-up refuses to report ready while any write is pending.
     */
    private static final AtomicInteger WRITES = new AtomicInteger();
    /**
     * Frame names already emitted in this run. A name that is already present is skipped, so each
     * name yields at most one screenshot or measure line.
     */
    private static final Set<String> SAVED = new HashSet<>();
    private static final Set<String> MEASURED = new HashSet<>();
    /**
     * A copy-on-write list, so each iteration or stream works on a fixed snapshot even when probe
     * adds a new entry during the scene.
     */
    private static final CopyOnWriteArrayList<Probe> PROBES = new CopyOnWriteArrayList<>();
    /**
     * Damage per probe entity id, summed from LivingDamageEvent during stage 3. measure compares
     * it with each probe's actual health drop.
     */
    private static final Map<Integer, Double> EVENT_DAMAGE = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> EVENT_COUNT = new ConcurrentHashMap<>();
    /**
     * Ids of fragments that already produced a late probe, so one fragment spawns at most one
     * probe.
     */
    private static final Set<Integer> FRAGMENT_PROBES = new HashSet<>();
    /**
     * Late Splinter probes spawned after impact. This stops at three, and only then can a late
     * Ally be added.
     */
    private static int lateEnemies;
    private static boolean lateAlly;

    /**
     * Written by the server thread and read by the client and render handlers, hence volatile. Its
     * values run from 0 (world setup) to 6 (result logged).
     */
    private static volatile int stage;
    private static volatile int pass;
    /**
     * Ticks relative to release: negative while the key is held, 0 on the release tick, positive
     * afterwards. With a hold of 20, it is -20 on the press tick and reaches 0 twenty ticks later.
     */
    private static volatile int relative;
    private static volatile boolean failed;
    private static volatile boolean renderReady;
    private static volatile boolean obstaclePlaced;
    private static volatile long serverTime;
    private static volatile Path output;
    private static volatile Path runtimeLog;
    private static volatile UUID playerId;
    private static volatile Husk target;
    /**
     * Drop target of the first slam entity seen in phase 1. It is logged once per scene and
     * cleared by prepare.
     */
    private static volatile Vec3 frozen;
    /**
     * Filled from the first phase-2 impact data seen in a scene. An impactTime of -1 means no
     * impact has been observed yet, and measure fails slam scenes that end that way.
     */
    private static volatile Vec3 impact;
    private static volatile long impactTime = -1L;
    private static volatile String impactKind = "none";
    private static volatile int visibleFrames;
    /**
     * Computed on the server tick and applied again on the client tick and at the start of the
     * player tick.
     */
    private static volatile float nativeOwnerPitch;
    /**
     * Gaps between successive GUI frames during stage 3, used for the mean fps and the worst frame
     * time.
     */
    private static volatile long frameSamples;
    private static volatile long frameNanos;
    private static volatile long frameMaxGap;
    private static long previousFrameNanos;
    /**
     * Nonzero only between the START and END of a server tick that began in stage 3, so only scene
     * ticks are timed.
     */
    private static long tickStartedNanos;
    private static long tickSamples;
    private static long tickNanos;
    private static long tickMaxNanos;
    /**
     * Per-scene maxima. prepare resets them and measure reports them.
     */
    private static int peakCarriers;
    private static int peakDrops;
    private static int peakCells;
    private static volatile int peakRenderedCells;
    private static volatile int peakQuads;
    private static volatile int peakVertices;
    private static volatile int peakGroupedCells;
    private static volatile int peakParticles;
    private static volatile int peakBursts;
    private static volatile int peakTrails;
    private static volatile int peakRingVertices;
    private static volatile int peakWarningVertices;
    private static volatile int peakGroundVertices;
    private static volatile int peakSettlingParticles;
    /**
     * Server ticks spent in the current stage 0, 1, 2 or 4. It is reset on every change between
     * stages.
     */
    private static int wait;
    private static int peakFragments;
    private static int totalVisibleFrames;
    private static int hurtEvents;
    /**
     * Zero until the first enabled client tick, which does the one-time setup.
     */
    private static long started;
    private static long pressedAt;
    private static long releasedAt;
    /**
     * Client game time of the last processed frame. Further render frames within the same tick are
     * ignored.
     */
    private static long renderedTime = Long.MIN_VALUE;
    private static float ownerBefore;
    private static int ownerEvents;
    private static double ownerDamage;
    private static int stoneBefore;
    private static ArmorStand camera;
    /**
     * Starts at -1, so the first warm-up call sees a changed pass and resets its counters.
     */
    private static int renderWarmupPass = -1;
    private static int renderWarmupFrames;
    private static int renderWarmupReadbacks;
    private static long renderWarmupSinceNanos;
    private static long renderWarmupLastNanos;
    private static long renderWarmupReadbackTime = Long.MIN_VALUE;
    /**
     * The exact event object recorded by cameraBefore. cameraAfter logs only when the same object
     * reaches it, so the before and after angles belong to one camera computation.
     */
    private static ViewportEvent.ComputeCameraAngles angleSample;
    private static float anglePitch;
    private static float angleYaw;
    private static float angleRoll;

    private WoodSlamCapture() {
    }

    /**
     * Every caller checks pass first. The index is also clamped, so a read that races the
     * server's last pass increment never goes past the end of CASES.
     */
    private static String scene() {
        return CASES[Math.min(pass, CASES.length - 1)];
    }

    /**
     * Charge ticks: 4 for "_low_", 20 for "_medium_", and 40 otherwise. A name without a level
     * token, such as "Wall_full_side", also gets 40.
     */
    private static int hold() {
        return scene().contains("_low_") ? 4
                : scene().contains("_medium_") ? 20 : 40;
    }

    private static boolean shooting() {
        return scene().equals("Shooting_full_side");
    }

    private static boolean barrage() {
        return scene().equals("Barrage_full_side");
    }

    /**
     * Everything except the two named scenes counts as a slam, including Warmup, Ground, Terrain,
     * Wall, Dodge and Owner scenes.
     */
    private static boolean slam() {
        return !shooting() && !barrage();
    }

    private static boolean dodge() {
        return scene().startsWith("Dodge_");
    }

    /**
     * Reactive dodges start moving 6 ticks after release; other dodge scenes move from the release
     * tick.
     */
    private static int dodgeStart() {
        return scene().startsWith("Dodge_reactive_") ? 6 : 0;
    }

    private static boolean terrain() {
        return scene().startsWith("Terrain_");
    }

    /**
     * Terrain scenes also count as ground scenes, so they aim at the floor and spawn no Center
     * probe.
     */
    private static boolean ground() {
        return scene().startsWith("Ground_") || terrain();
    }

    private static boolean splinterCase() {
        return scene().startsWith("Splinter_");
    }

    private static boolean shakeCase() {
        return scene().startsWith("Owner_shake_");
    }

    /**
     * Owner scenes run in survival on a bedrock floor, and measure requires that the owner took no
     * damage at all.
     */
    private static boolean ownerCase() {
        return scene().startsWith("Owner_team_") || shakeCase();
    }

    private static boolean ego() {
        return scene().endsWith("_ego");
    }

    /**
     * Shake scenes place the target 3, 9, 16 or 40 blocks away. All other scenes use 25 for
     * "_close_" and 60 otherwise. The target stands at z = distance + 0.5.
     */
    private static double distance() {
        if (shakeCase()) return scene().contains("_near_") ? 3.0
                : scene().contains("_radius_") ? 9.0
                : scene().contains("_outer_") ? 16.0 : 40.0;
        return scene().contains("_close_") ? 25.0 : 60.0;
    }

    private static float aimPitch() {
        // Downward angle from an eye height of 1.62 to a floor point at the given distance. At 60
        // it is about 1.55 degrees and at 25 about 3.71 degrees. Non-ground scenes keep a level 0.
        return ground() ? (float) Math.toDegrees(Math.atan2(1.62, distance())) : 0.0F;
    }

    /**
     * True only while charging. Holds of 4 or less look up in their second half: with hold 4, held
     * runs 0..3 and the last two ticks look up. Longer holds alternate in blocks of five ticks:
     * with hold 20, held values 5-9 and 15-19 look up.
     */
    private static boolean lookup() {
        int held = relative + hold();
        return relative < 0 && (hold() <= 4 ? held >= hold() / 2 : held % 10 >= 5);
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Acts only at the end phase, once per client tick.
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // The first tick sets up paths, mutes sound, creates a creative world on Normal
            // difficulty with fixed seed 4801, logs the configuration and returns. All other work
            // starts on a later tick.
            if (started == 0L) {
                started = System.currentTimeMillis();
                output = Path.of(System.getProperty("jjkur.wood.output", "build/WoodCapture"))
                        .toAbsolutePath().resolve(WORLD);
                // The game's latest.log is read back by measure to find the hit lines written by
                // the techniques.
                runtimeLog = mc.f_91069_.toPath()
                        .resolve("logs/latest.log")
                        .toAbsolutePath()
                        .normalize();
                Files.createDirectories(output);
                // The MASTER sound option is set to 0.0 before the world is created.
                mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0);
                mc.f_91066_.m_92169_();
                LevelSettings settings = new LevelSettings("Wood W03 R3 Slam Test",
                        GameType.CREATIVE, false, Difficulty.NORMAL, true,
                        new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(4801L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                // These counts are fixed text that matches the two scene lists. The full list has
                // 3 Splinter, 4 Terrain, 2 reactive and 4 shake scenes; the final check has 1
                // reactive and 1 shake scene.
                log("CONFIG revision=R3 soundRevision=target_plus_8 finalcheck="
                        + FINALCHECK + " measureonly=" + MEASUREONLY
                        + " screenshotsExpected=" + (MEASUREONLY ? 0 : -1)
                        + " scenes=" + CASES.length
                        + " splinterCases=" + (FINALCHECK ? 0 : 3)
                        + " terrainCases=" + (FINALCHECK ? 0 : 4)
                        + " reactiveCases=" + (FINALCHECK ? 1 : 2)
                        + " shakeCases=" + (FINALCHECK ? 1 : 4)
                        + " reactiveMoveStart=6 distances=60,25,3,9,16,40 movePerTick=0.28"
                        + " moveStart=0 moveEnd=65"
                        + " warmupFps=20 warmupSeconds=4 world=" + WORLD);
                log("RUNTIME_LOG path=" + runtimeLog + " parse=ASCII-byte-snapshot");
                return;
            }
            // A 20-minute budget measured from the first tick. When it runs out, the run is marked
            // failed and forced to stage 5, so serverTick stops and the result is logged once
            // writes drain. Stage 6 is excluded so a finished run is never flagged.
            if (System.currentTimeMillis() - started > 20 * 60_000L && stage != 6) {
                failed = true;
                log("TIMEOUT stage=" + stage);
                stage = 5;
            }
            // Nothing runs until the client level, the local player and the integrated server all
            // exist. Setting playerId here is what lets serverTick start.
            if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) return;
            if (playerId == null) playerId = mc.f_91074_.m_20148_();
            if (camera == null) camera = new ArmorStand(mc.f_91073_, 48, 82, 29);
            if (pass < CASES.length) frameCamera(mc);
            // Keep the local owner pitch at the value driven from the server side.
            if (stage == 3 && ego() && slam()) mc.f_91074_.m_146926_(nativeOwnerPitch);
            // Clear the chat so it stays out of the captures.
            if (stage == 2) mc.f_91065_.m_93076_().m_93795_(false);
            // Waits until every queued screenshot write has finished. Moving to stage 6 makes this
            // block run exactly once.
            if (stage == 5 && WRITES.get() == 0) {
                stage = 6;
                log("RESULT invalid=" + failed + " scenes=" + pass
                        + " visibleFrames=" + totalVisibleFrames
                        + " pngs=" + SAVED.size()
                        + " measuredFrames=" + MEASURED.size()
                        + " world=" + WORLD);
                mc.m_91395_();
            }
        } catch (Exception ex) {
            fail("CLIENT_ERROR", ex);
            stage = 5;
        }
    }

    /**
     * Chooses the viewpoint for the current scene. Ego scenes view from the player in first
     * person; close side scenes use a stand that trails the slam; far side scenes use a fixed
     * stand looking across the whole path.
     */
    private static void frameCamera(Minecraft mc) {
        if (ego()) {
            mc.m_91118_(mc.f_91074_);
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            return;
        }
        if (distance() < 30.0) {
            Vec3 focus = closeFocus(mc, 0.0F);
            // Follow the focus from 22 blocks to the side.
            Vec3 next = focus.m_82520_(22.0, 2.5 - camera.m_20192_(), 0.0);
            // Before the move, the current position is copied into both older-position field
            // triples, so both describe the previous tick's position.
            Vec3 previous = camera.m_20182_();
            camera.f_19854_ = previous.f_82479_;
            camera.f_19855_ = previous.f_82480_;
            camera.f_19856_ = previous.f_82481_;
            camera.f_19790_ = previous.f_82479_;
            camera.f_19791_ = previous.f_82480_;
            camera.f_19792_ = previous.f_82481_;
            camera.m_146884_(next);
            aimCamera(camera, focus.m_82546_(camera.m_146892_()));
            mc.m_91118_(camera);
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            return;
        }
        // Reached only when distance is at least 30, which selects x 68. z is the midpoint between
        // the owner at z 0.5 and the target at distance + 0.5; for distance 60 that is 30.5.
        double x = distance() < 30.0 ? 55.0 : 68.0;
        double z = distance() / 2.0 + 0.5;
        camera.m_6034_(x, 89.0, z);
        camera.f_19854_ = x;
        camera.f_19855_ = 89.0;
        camera.f_19856_ = z;
        Vec3 toward = new Vec3(0.5, 84.0, z).m_82546_(camera.m_146892_());
        // Yaw follows atan2(-dx, dz) and pitch is positive when looking down. From x 68 toward x
        // 0.5 with no z change, the yaw comes out at 90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(-toward.f_82480_,
                Math.hypot(toward.f_82479_, toward.f_82481_)));
        camera.m_146922_(yaw);
        camera.f_19859_ = yaw;
        camera.m_5616_(yaw);
        camera.f_20886_ = yaw;
        camera.m_146926_(pitch);
        camera.f_19860_ = pitch;
        mc.m_91118_(camera);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    /**
     * Terrain scenes look 1 block above the impact point, or above the target floor point before
     * any impact. Other scenes follow the first slam entity in the client level, or fall back to
     * the last impact or a point above the player.
     */
    private static Vec3 closeFocus(Minecraft mc, float partialTick) {
        if (terrain()) return (impact != null ? impact : new Vec3(0.5, 63.0, distance() + 0.5))
                .m_82520_(0.0, 1.0, 0.0);
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof WoodSlamEntity block) {
                // Before impact follow the rendered mass; afterwards use
                // the recorded mass point.
                if (block.phase() != 2) {
                    return block.visualPosition(partialTick);
                }
                // This local tag shadows the static impact field inside this branch only.
                CompoundTag impact = block.impactData();
                return new Vec3(impact.m_128459_("MassX"), impact.m_128459_("MassY"),
                        impact.m_128459_("MassZ"));
            }
        }
        // With no slam entity present, the view goes 3 above the recorded impact, or 10 above and
        // 1.5 behind the player before any impact.
        return impact != null ? impact.m_82520_(0.0, 3.0, 0.0)
                : mc.f_91074_.m_20182_().m_82520_(0.0, 10.0, -1.5);
    }

    /**
     * Same yaw and pitch convention as the far side camera, written into both the current and the
     * older rotation fields.
     */
    private static void aimCamera(ArmorStand entity, Vec3 toward) {
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(-toward.f_82480_,
                Math.hypot(toward.f_82479_, toward.f_82481_)));
        entity.m_146922_(yaw);
        entity.f_19859_ = yaw;
        entity.m_5616_(yaw);
        entity.f_20886_ = yaw;
        entity.m_146926_(pitch);
        entity.f_19860_ = pitch;
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (!ENABLED || pass >= CASES.length || !slam()) return;
        // The per-tick camera placement is refined here with the frame's partial tick, so the
        // close side view stays aimed at the moving focus between ticks.
        if (!ego() && distance() < 30.0) {
            // Keep the close side camera aimed at the slam.
            if (stage < 2 || stage > 3) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null) return;
            Vec3 delta = closeFocus(mc, (float) event.getPartialTick())
                    .m_82546_(event.getCamera().m_90583_());
            event.setYaw((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
            event.setPitch((float) Math.toDegrees(Math.atan2(-delta.f_82480_,
                    Math.hypot(delta.f_82479_, delta.f_82481_))));
            return;
        }
        // In ego scenes the pitch is overridden only after release, and only while a slam entity
        // is in phase 1.
        if (stage != 3 || !ego() || relative < 0) return;
        if (terrain() || shakeCase()) {
            // Terrain and shake scenes keep the unmodified pitch.
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof WoodSlamEntity block && block.phase() == 1) {
                Vec3 delta = block.visualPosition((float) event.getPartialTick())
                        .m_82546_(mc.f_91074_.m_20299_((float) event.getPartialTick()));
                // Follows the falling mass but is clamped to the range -82 to 0, so this view
                // never tilts below the horizon.
                event.setPitch((float) Math.max(-82.0, Math.min(0.0,
                        Math.toDegrees(Math.atan2(-delta.f_82480_,
                                Math.hypot(delta.f_82479_, delta.f_82481_))))));
                return;
            }
        }
    }

    /** Records the camera angles before the other handlers run. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cameraBefore(ViewportEvent.ComputeCameraAngles event) {
        // Runs before other handlers, only for shake scenes during stage 3.
        if (!ENABLED || pass >= CASES.length || stage != 3 || !shakeCase()) {
            return;
        }
        angleSample = event;
        anglePitch = event.getPitch();
        angleYaw = event.getYaw();
        angleRoll = event.getRoll();
    }

    /** Logs the final camera angles after all other handlers ran. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cameraAfter(ViewportEvent.ComputeCameraAngles event) {
        // The identity check pairs this call with the cameraBefore call for the same event.
        if (!ENABLED || pass >= CASES.length || stage != 3 || !shakeCase()
                || angleSample != event) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        WoodSlamVfx.ShakeStats feel = WoodSlamVfx.shakeStats();
        Vec3 playerCenter = mc.f_91074_.m_20182_().m_82520_(
                0.0, mc.f_91074_.m_20206_() / 2.0F, 0.0);
        log("SHAKE_EVENT " + scene()
                + " clientTime=" + mc.f_91073_.m_46467_()
                + " pt=" + event.getPartialTick()
                + " relative=" + relative
                + " impactTime=" + impactTime
                + " cameraEntity=" + mc.m_91288_().getClass().getSimpleName()
                + " playerCenter=" + playerCenter
                + " cameraPos=" + event.getCamera().m_90583_()
                + " impactDistance=" + (impact == null ? -1.0
                        : playerCenter.m_82554_(impact))
                + " beforePitch=" + anglePitch
                + " beforeYaw=" + angleYaw
                + " beforeRoll=" + angleRoll
                + " afterPitch=" + event.getPitch()
                + " afterYaw=" + event.getYaw()
                + " afterRoll=" + event.getRoll()
                + " deltaPitch=" + (event.getPitch() - anglePitch)
                + " deltaYaw=" + (event.getYaw() - angleYaw)
                + " deltaRoll=" + (event.getRoll() - angleRoll)
                + " activeCues=" + feel.activeCues()
                + " cueAge=" + feel.age()
                + " cueDistance=" + feel.distance()
                + " cueRadius=" + feel.radius()
                + " cuePitch=" + feel.pitch()
                + " cueYaw=" + feel.yaw());
        // Clearing the sample means each recorded event is logged at most once.
        angleSample = null;
    }

    /** Logs play-sound events observed while a scene runs. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sound(PlayLevelSoundEvent event) {
        // Records sounds only while a scene is prepared or running, and only for the two
        // positioned event kinds.
        if (!ENABLED || output == null || pass >= CASES.length || stage < 2
                || stage > 3 || event.getSound() == null) return;
        Vec3 at;
        if (event instanceof PlayLevelSoundEvent.AtPosition position) {
            at = position.getPosition();
        } else if (event instanceof PlayLevelSoundEvent.AtEntity attached) {
            at = attached.getEntity().m_20182_();
        } else return;
        ResourceLocation key = ForgeRegistries.SOUND_EVENTS.getKey(event.getSound().m_203334_());
        log("SOUND_OBSERVED " + scene() + " time=" + event.getLevel().m_46467_()
                + " side=" + (event.getLevel().f_46443_ ? "client" : "server")
                + " sound=" + key + " point=" + at + " channel=" + event.getSource()
                + " cancelled=" + event.isCanceled()
                + " originalVolume=" + event.getOriginalVolume()
                + " originalPitch=" + event.getOriginalPitch()
                + " volume=" + event.getNewVolume()
                + " pitch=" + event.getNewPitch());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Stops once stage 5 is reached and waits until the client has recorded the player id.
        if (!ENABLED || playerId == null || stage >= 5) return;
        if (event.phase == TickEvent.Phase.START) {
            // The START phase only stamps the time, and only when a scene is running. The END
            // phase adds the elapsed time to the tick statistics.
            tickStartedNanos = stage == 3 ? System.nanoTime() : 0L;
            return;
        }
        if (tickStartedNanos != 0L) {
            long elapsed = System.nanoTime() - tickStartedNanos;
            tickSamples++;
            tickNanos += elapsed;
            tickMaxNanos = Math.max(tickMaxNanos, elapsed);
            tickStartedNanos = 0L;
        }
        // The player is looked up by the id recorded on the client, so a missing player simply
        // skips the tick.
        ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
        if (player == null) return;
        try {
            long now = player.m_284548_().m_46467_();
            // Published for the client, which compares its own game time with it before declaring
            // the render ready and logs the difference on every frame.
            serverTime = now;
            // After 50 ticks in the new world, mob spawning and the daylight cycle are turned off
            // and time is set to noon. The mod's map variable and the JJKU_NO_VANILLA rule are
            // also set before the first scene is prepared.
            if (stage == 0 && ++wait >= 50) {
                command(player, "gamerule doMobSpawning false");
                command(player, "gamerule doDaylightCycle false");
                command(player, "time set noon");
                JujutsucraftModVariables.MapVariables map =
                        JujutsucraftModVariables.MapVariables.get(player.m_284548_());
                map.config_doVanillaMobSpawning = true;
                map.syncData(player.m_284548_());
                player.m_284548_().m_46469_().m_46170_(
                        JujutsucraftaddonModGameRules.JJKU_NO_VANILLA).m_46246_(false,
                        event.getServer());
                stage = 1;
                wait = 0;
                return;
            }
            // Gives 30 ticks before each scene is built, both after setup and after every stage-4
            // pause.
            if (stage == 1 && ++wait >= 30) {
                prepare(player);
                stage = 2;
                wait = 0;
                return;
            }
            // Needs at least 25 ticks and a ready report from the client warm-up. Ground scenes
            // have no Center probe and so accept a null target; other scenes need a target that
            // passes the m_6084_() check and not the m_213877_() check.
            if (stage == 2 && ++wait >= 25 && renderReady) {
                if (ground() || target != null && target.m_6084_()
                        && !target.m_213877_()) {
                    // The owner's health before the cast is the baseline for the owner damage
                    // check in measure.
                    ownerBefore = player.m_21223_();
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                            Integer.MAX_VALUE, 0, false, false));
                    double outputValue = player.getCapability(JujutsucraftaddonModVariables
                                    .PLAYER_VARIABLES_CAPABILITY)
                            .map(cap -> cap.Output).orElse(-1.0);
                    log("NATIVE_INPUT " + scene() + " Output=" + outputValue
                            + " hold=" + hold() + " time=" + now);
                    // prepare set Output to 0.0, so any other value here marks the run failed.
                    if (outputValue != 0.0) failed = true;
                    KeyStartTechniqueOnKeyPressedProcedure.execute(
                            player.m_9236_(), player.m_20185_(), player.m_20186_(),
                            player.m_20189_(), player);
                    pressedAt = now;
                    // Starting at -hold makes the recomputed relative value reach 0, and trigger
                    // the release, exactly hold ticks after the press.
                    relative = -hold();
                    MobEffectInstance cooldown = player.m_21124_(
                            JujutsucraftModMobEffects.COOLDOWN_TIME.get());
                    // Right after the press, a cooldown must exist with exactly the registry's
                    // tick count for this scene's ability, and the matching technique must report
                    // casting.
                    int expected = AbilityRegistry.find(ability()).vanillaCooldownTicks();
                    boolean active = casting(player);
                    log("START " + scene() + " time=" + now + " skill="
                            + player.getPersistentData().m_128459_("skill")
                            + " ownerHP=" + ownerBefore);
                    log("COOLDOWN " + scene() + " ticks="
                            + (cooldown == null ? 0 : cooldown.m_19557_())
                            + " expected=" + expected + " active=" + active);
                    if (cooldown == null || cooldown.m_19557_() != expected || !active)
                        failed = true;
                    stage = 3;
                } else {
                    failed = true;
                    log("INVALID_TARGET " + scene());
                    stage = 5;
                }
                return;
            }
            // Stage 4 waits 20 ticks, then advances pass. After the last scene it goes to stage 5;
            // otherwise it returns to stage 1 to prepare the next one.
            if (stage != 3) {
                if (stage == 4 && ++wait >= 20) {
                    pass++;
                    if (pass >= CASES.length) stage = 5;
                    else {
                        stage = 1;
                        wait = 0;
                    }
                }
                return;
            }
            // Derived from game time rather than counted, so it stays tied to the press tick. For
            // example, with hold 4 and a press at 1000, tick 1002 gives -2 and tick 1004 gives 0.
            relative = (int) (now - pressedAt) - hold();
            // Drive the owner's pitch in first-person slam scenes.
            if (ego() && slam()) {
                // While charging, alternate between looking up and the
                // aim pitch; after release keep the aim pitch.
                nativeOwnerPitch = relative < 0 && lookup()
                        ? -82.0F : aimPitch();
                player.m_146926_(nativeOwnerPitch);
            }
            // All entity searches use the player's box inflated by 160 blocks, which covers the
            // FarOutside probe at x 70.5.
            List<WoodFragmentEntity> fragments =
                    player.m_284548_().m_45976_(WoodFragmentEntity.class,
                            player.m_20191_().m_82400_(160.0));
            peakFragments = Math.max(peakFragments, fragments.size());
            peakCarriers = Math.max(peakCarriers,
                    player.m_284548_().m_45976_(WoodSlamEntity.class,
                            player.m_20191_().m_82400_(160.0)).size());
            List<ItemEntity> drops = player.m_284548_().m_45976_(ItemEntity.class,
                    player.m_20191_().m_82400_(160.0));
            peakDrops = Math.max(peakDrops, drops.size());
            if (relative == 0) {
                releasedAt = now;
                log("RELEASE " + scene() + " time=" + now + " held=" + hold()
                        + " cnt6=" + player.getPersistentData().m_128459_("cnt6")
                        + " ownerPitch=" + player.m_146909_()
                        + " aimPitch=" + aimPitch());
                KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
            }
            // Per slam entity: on the first phase-1 sighting it records the drop target, arc and
            // ground profile and places obstacles; it logs the path on every phase-1 tick and the
            // impact data on the first phase-2 sighting.
            for (WoodSlamEntity block : player.m_284548_().m_45976_(WoodSlamEntity.class,
                    player.m_20191_().m_82400_(160.0))) {
                if (block.phase() == 1 && frozen == null) {
                    frozen = block.dropTarget();
                    log("FROZEN " + scene() + " id=" + block.m_19879_()
                            + " cast=" + block.m_20148_() + " point=" + frozen
                            + " time=" + now);
                    CompoundTag arc = block.arcData();
                    log("ARC_SNAPSHOT " + scene()
                            + " id=" + block.m_19879_()
                            + " duration=" + block.flightDuration()
                            + " windup=" + arc.m_128459_("Windup")
                            + " transfer=" + arc.m_128459_("Transfer")
                            + " exponent=" + arc.m_128459_("Exponent")
                            + " fallStart=" + block.fallStartAge()
                            + " warningPoint=" + new Vec3(arc.m_128459_("WarningX"),
                                    arc.m_128459_("WarningY"), arc.m_128459_("WarningZ"))
                            + " warningRadius=" + arc.m_128459_("WarnRadius")
                            + " warningValid=" + arc.m_128471_("WarningValid")
                            + " time=" + now);
                    groundProfile(arc, "launch", now);
                }
                peakCells = Math.max(peakCells, block.visualCellCount());
                if (block.phase() == 1) {
                    log("PATH_TICK " + scene()
                            + " id=" + block.m_19879_()
                            + " time=" + now
                            + " age=" + (now - block.launchTime())
                            + " duration=" + block.flightDuration()
                            + " windupEnd=" + block.flightDuration()
                            * block.arcData().m_128459_("Windup")
                            + " fallStart=" + block.fallStartAge()
                            + " point=" + block.flightPoint(now - block.launchTime()));
                }
                // The obstaclePlaced flag limits obstacle placement to the first tick a slam is
                // seen in flight.
                if (block.phase() == 1 && !obstaclePlaced) placeObstacle(player, block);
                // Only the first impact of a scene is recorded, because impactTime stays
                // non-negative afterwards.
                if (block.phase() == 2 && impactTime < 0L) {
                    CompoundTag data = block.impactData();
                    impactTime = data.m_128454_("Time");
                    impactKind = data.m_128461_("Kind");
                    impact = new Vec3(data.m_128459_("X"), data.m_128459_("Y"),
                            data.m_128459_("Z"));
                    log("OBSERVED_IMPACT " + scene() + " id=" + block.m_19879_()
                            + " cast=" + block.m_20148_() + " time=" + impactTime
                            + " point=" + impact
                            + " kind=" + impactKind + " radius=" + data.m_128459_("Radius")
                            + " shakeRadius=" + data.m_128459_("Radius")
                            * data.m_128459_("ShakeRange")
                            + " shakeTicks=" + data.m_128459_("ShakeTicks")
                            + " shakeDegrees=" + data.m_128459_("Shake"));
                    groundProfile(data, "impact", now);
                }
                if (splinterCase() && block.phase() == 2) {
                    placeFragmentProbes(player, block, now);
                }
            }
            // Probes are logged for 141 ticks from the release.
            if (relative >= 0 && relative <= 140) {
                for (Probe probe : PROBES) {
                    Husk mob = probe.mob();
                    Vec3 nativeMotion = mob.m_20184_();
                    if (dodge() && probe.role().equals("Center")) {
                        // Move the center target sideways by 0.28 blocks
                        // per tick inside the dodge window.
                        mob.m_20256_(Vec3.f_82478_);
                        // Velocity is zeroed and a fixed 0.28 step is applied instead. Moving from
                        // 0 to 65 gives 66 ticks, or 18.48 blocks; the reactive window 6 to 65
                        // gives 60 ticks, or 16.8 blocks.
                        if (relative >= dodgeStart() && relative <= 65) {
                            mob.m_6478_(MoverType.SELF, new Vec3(0.28, 0.0, 0.0));
                        }
                        mob.f_19864_ = true;
                    }
                    log("TARGET_TICK " + scene()
                            + " role=" + probe.role()
                            + " id=" + mob.m_19879_()
                            + " relative=" + relative
                            + " time=" + now
                            + " point=" + mob.m_20191_().m_82399_()
                            + " nativeMotion=" + nativeMotion
                            + " hp=" + mob.m_21223_());
                }
            }
            // At 145 ticks after release, a second cast is attempted. It must be blocked (no
            // technique casting), and the cooldown effect must still be present.
            if (relative == 145) {
                KeyStartTechniqueOnKeyPressedProcedure.execute(
                        player.m_9236_(), player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), player);
                boolean blocked = !WoodTechnique.isCasting(player)
                        && !WoodBarrageTechnique.casting(player)
                        && !WoodSlamTechnique.casting(player);
                KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                MobEffectInstance cooldown = player.m_21124_(
                        JujutsucraftModMobEffects.COOLDOWN_TIME.get());
                log("RECAST " + scene() + " blocked=" + blocked
                        + " ticks=" + (cooldown == null ? 0 : cooldown.m_19557_()));
                if (!blocked || cooldown == null) failed = true;
            }
            // measure runs once, because relative passes 175 on one tick and stage 4 stops the
            // scene logic.
            if (relative >= 175) {
                measure(player);
                stage = 4;
                wait = 0;
            }
        } catch (Exception ex) {
            fail("SERVER_ERROR", ex);
            stage = 5;
        }
    }

    /**
     * Registry id for this scene's ability. Its cooldown is checked at press time.
     */
    private static String ability() {
        return shooting() ? "wood_shooting"
                : barrage() ? "wood_shooting_barrage" : "wood_slam";
    }

    /**
     * Picks the casting check that matches the scene's technique.
     */
    private static boolean casting(ServerPlayer player) {
        return shooting() ? WoodTechnique.isCasting(player)
                : barrage() ? WoodBarrageTechnique.casting(player)
                : WoodSlamTechnique.casting(player);
    }

    /**
     * Runs the text as a server command from a source derived from the player, at level 4. The
     * result is not checked.
     */
    private static void command(ServerPlayer player, String command) {
        player.m_284548_().m_7654_().m_129892_()
                .m_230957_(player.m_20203_().m_81325_(4).m_81324_(), command);
    }

    /**
     * The mob's health at spawn becomes the Probe's baseline. A Center probe also becomes the
     * target that stage 2 checks.
     */
    private static void probe(ServerPlayer player, String role, Vec3 point) {
        Husk mob = WoodBarrageCapture.testMob(player, point);
        // Keep the probe from despawning.
        mob.m_21530_();
        PROBES.add(new Probe(role, mob, mob.m_21223_()));
        if (role.equals("Center")) target = mob;
        log("PROBE " + scene() + " role=" + role + " id=" + mob.m_19879_()
                + " hp=" + mob.m_21223_() + " point=" + mob.m_20191_().m_82399_());
    }

    /**
     * Rebuilds the scene from scratch. It removes old probes, resets the owner's technique
     * variables and power, lays out the arena, spawns the probes, puts the owner on the test team
     * and zeroes all per-scene counters.
     */
    private static void prepare(ServerPlayer player) {
        renderReady = false;
        for (Probe previous : PROBES) previous.mob().m_146870_();
        PROBES.clear();
        target = null;
        player.m_21219_();
        player.getPersistentData().m_128347_("skill", 0.0);
        SetWoodProcedure.set(player);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(cap -> {
                    cap.SecondTechnique = false;
                    cap.PlayerCurseTechnique2 = 0.0;
                    // Technique slot 5 for shooting, 6 for barrage and 7 for every slam scene.
                    cap.PlayerSelectCurseTechnique = shooting() ? 5.0
                            : barrage() ? 6.0 : 7.0;
                    cap.noChangeTechnique = true;
                    cap.PlayerCursePowerMAX = 10000.0;
                    cap.PlayerCursePower = 10000.0;
                    cap.syncPlayerVariables(player);
                });
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(cap -> {
                    cap.Output = 0.0;
                    cap.syncPlayerVariables(player);
                });
        boolean ownerCase = ownerCase();
        player.m_143403_(ownerCase ? GameType.SURVIVAL : GameType.CREATIVE);
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        // Owner scenes use bedrock, so only the other scenes count stone. Ground_full_side is the
        // only scene with mobGriefing on, and measure accepts a changed stone count only there.
        command(player, "fill -20 62 -5 75 62 90 "
                + (ownerCase ? "minecraft:bedrock" : "minecraft:stone"));
        // Four floor blocks around (4, 62, 60) are removed, and the centre block stays.
        if (scene().startsWith("Ground_")) {
            // Cut four holes into the floor around x=4, z=60.
            command(player, "setblock 3 62 60 minecraft:air");
            command(player, "setblock 5 62 60 minecraft:air");
            command(player, "setblock 4 62 59 minecraft:air");
            command(player, "setblock 4 62 61 minecraft:air");
        }
        // The cleared volume is split in two. The parts are 17×26×51 and 17×27×51 blocks, each
        // under the vanilla fill limit of 32768, which the combined 45951 would exceed.
        command(player, "fill -8 63 15 8 88 65 minecraft:air");
        command(player, "fill -8 89 15 8 115 65 minecraft:air");
        // Terrain scenes lay a contrasting floor band and add a bottom-slab step at x 4..7 or a
        // five-high side wall at x -7.
        if (terrain()) {
            command(player, "fill -15 62 10 15 62 40 minecraft:light_blue_terracotta");
            if (scene().startsWith("Terrain_step_")) {
                command(player, "fill 4 63 20 7 63 32 minecraft:stone_brick_slab[type=bottom]");
            } else {
                command(player, "fill -7 63 18 -7 67 32 minecraft:orange_terracotta");
            }
            log("TERRAIN " + scene() + " floorY=63"
                    + " contrast=light_blue_terracotta feature="
                    + (scene().startsWith("Terrain_step_")
                    ? "bottom_stone_brick_slabs" : "orange_terracotta_sidewall")
                    + " featureX=" + (scene().startsWith("Terrain_step_") ? "4..7" : "-7")
                    + " mobGriefing=false physics=frozen_ground_plane");
        }
        command(player, "gamerule mobGriefing " + scene().equals("Ground_full_side"));
        float pitch = aimPitch();
        nativeOwnerPitch = pitch;
        // The owner stands at (0.5, 63, 0.5) with yaw 0 and the aim pitch, so every probe lies
        // along +z at the same z.
        command(player, "tp @s 0.5 63 0.5 0 " + pitch);
        // Owner_team_ scenes put the probes only 3.5 blocks ahead; all others put them at the
        // scene distance.
        double z = scene().startsWith("Owner_team_") ? 3.5 : distance() + 0.5;
        // Probes stand on the floor at y=63 with their center 0.975 above it.
        if (!ground()) probe(player, "Center", new Vec3(0.5, 63.975, z));
        if (slam()) {
            // Charge rises by 0.125 per held tick and is capped at 5: hold 4 gives 0.5, 20 gives
            // 2.5 and 40 gives 5. It blends the configured minimum and maximum radius.
            double charge = Math.min(5.0, hold() * 0.125);
            double radius = WoodShootingMath.blend(
                    WoodTechnique.value("wood.slam.radius_min"),
                    WoodTechnique.value("wood.slam.radius_max"), charge);
            // Ground scenes spawn Edge and NearOutside 40 blocks further along +x. placeObstacle
            // moves them back 40 blocks at launch.
            double groundOffset = ground() ? 40.0 : 0.0;
            // Dodge and terrain scenes use no edge or near-outside probes.
            if (!dodge() && !terrain()) {
                // Edge stands at 0.8·r + 0.8 blocks from x 0 and NearOutside at r + 1.8, so only
                // Edge should lie inside the area. measure fails any area damage on NearOutside.
                probe(player, "Edge", new Vec3(0.8 * radius + 0.8 + groundOffset,
                        63.975, z));
                probe(player, "NearOutside", new Vec3(radius + 1.8
                        + groundOffset, 63.975, z));
            }
            // Control probe far outside the slam radius, still inside
            // the 160-block server-side search.
            probe(player, "FarOutside", new Vec3(70.5, 63.975, z));
        }
        // The team is created once and reused by later scenes. It is flagged with m_83355_(true),
        // which the PREPARE line reports as friendlyFire=true.
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        PlayerTeam team = scoreboard.m_83489_("WoodSlamTest");
        if (team == null) team = scoreboard.m_83492_("WoodSlamTest");
        team.m_83355_(true);
        scoreboard.m_6546_(player.m_6302_(), team);
        // The Ally probe joins the owner's team. measure requires that it takes no damage.
        if (ownerCase) {
            probe(player, "Ally", new Vec3(1.5, 63.975, z));
            Probe ally = PROBES.get(PROBES.size() - 1);
            scoreboard.m_6546_(ally.mob().m_6302_(), team);
        }
        ownerDamage = 0.0;
        ownerEvents = 0;
        hurtEvents = 0;
        peakFragments = 0;
        visibleFrames = 0;
        peakCarriers = 0;
        peakDrops = 0;
        peakCells = 0;
        tickSamples = 0L;
        tickNanos = 0L;
        tickMaxNanos = 0L;
        peakRenderedCells = 0;
        peakQuads = 0;
        peakVertices = 0;
        peakGroupedCells = 0;
        peakParticles = 0;
        peakBursts = 0;
        peakTrails = 0;
        peakRingVertices = 0;
        peakWarningVertices = 0;
        peakGroundVertices = 0;
        peakSettlingParticles = 0;
        frameSamples = 0L;
        frameNanos = 0L;
        frameMaxGap = 0L;
        previousFrameNanos = 0L;
        EVENT_DAMAGE.clear();
        EVENT_COUNT.clear();
        frozen = null;
        impact = null;
        impactTime = -1L;
        impactKind = "none";
        obstaclePlaced = false;
        angleSample = null;
        FRAGMENT_PROBES.clear();
        lateEnemies = 0;
        lateAlly = false;
        // Counted after all fills for this scene, so the later comparison covers only what the
        // cast changes.
        stoneBefore = countStone(player);
        log("PREPARE " + scene() + " target="
                + (target == null ? -1 : target.m_19879_())
                + " hold=" + hold() + " time=" + player.m_284548_().m_46467_()
                + " distance=" + distance() + " moveStart=" + dodgeStart()
                + " moveEnd=65"
                + " friendlyFire=true ownerMode=" + player.f_8941_.m_9290_()
                + " mobGriefing=" + scene().equals("Ground_full_side")
                + " stone=" + stoneBefore);
    }

    /**
     * Runs on the first phase-1 tick of a slam. It moves the ground neighbours into place and, for
     * Wall_ and Enemy_path_ scenes, blocks the flight path.
     */
    private static void placeObstacle(ServerPlayer player, WoodSlamEntity block) {
        obstaclePlaced = true;
        if (ground()) {
            for (Probe probe : PROBES) {
                if (!probe.role().equals("Edge") && !probe.role().equals("NearOutside"))
                    continue;
                probe.mob().m_6478_(MoverType.SELF, new Vec3(-40.0, 0.0, 0.0));
                probe.mob().f_19864_ = true;
                log("GROUND_NEIGHBOR " + scene() + " role=" + probe.role()
                        + " id=" + probe.mob().m_19879_()
                        + " point=" + probe.mob().m_20191_().m_82399_()
                        + " health=" + probe.mob().m_21223_());
            }
        }
        if (!scene().startsWith("Wall_") && !scene().startsWith("Enemy_path_")) return;
        Vec3 end = block.dropTarget();
        // A point 55% of the way from fall start to landing. With fall start 10 and duration 30,
        // it lies at age 10 + 20 × 0.55 = 21.
        double age = block.fallStartAge()
                + (block.flightDuration() - block.fallStartAge()) * 0.55;
        Vec3 obstacle = block.flightPoint(age);
        if (scene().startsWith("Enemy_path_")) {
            probe(player, "Obstacle", obstacle);
        } else {
            // Wall scenes fill a one-block-thick bedrock sheet across x -8..8, from 4 below to 2
            // above the path point.
            int z = (int) Math.floor(obstacle.f_82481_);
            int y = (int) Math.floor(obstacle.f_82480_);
            command(player, "fill -8 " + (y - 4) + " " + z
                    + " 8 " + (y + 2) + " " + z + " minecraft:bedrock");
        }
        log("OBSTACLE " + scene() + " point=" + obstacle + " frozen=" + end
                + " time=" + player.m_284548_().m_46467_());
    }

    /**
     * Called on each post-impact tick of a splinter scene. Within the window it adds up to three
     * Splinter probes in front of moving slam fragments and then one Ally.
     */
    private static void placeFragmentProbes(
            ServerPlayer player, WoodSlamEntity block, long now) {
        // Spawn late probes only between 6 and 20 ticks after impact.
        long age = now - impactTime;
        if (age < 6L || age > 20L) return;
        if (lateEnemies == 3 && lateAlly) return;
        double groundY = block.impactData().m_128459_("GroundY");
        List<WoodFragmentEntity> pieces = player.m_284548_().m_6443_(
                WoodFragmentEntity.class, block.m_20191_().m_82400_(40.0),
                fragment -> fragment.slamPiece() && fragment.ownedBy(player.m_20148_()));
        // Sorting by entity id makes the choice of fragments repeat the same way for the same set
        // of pieces.
        pieces.sort(Comparator.comparingInt(Entity::m_19879_));
        for (WoodFragmentEntity piece : pieces) {
            // Skips fragments that already spawned a probe, and those whose velocity gives an
            // m_165924_() value below 0.05.
            if (FRAGMENT_PROBES.contains(piece.m_19879_()) || piece.m_20184_().m_165924_() < 0.05)
                continue;
            Vec3 start = piece.m_20191_().m_82399_();
            Vec3 velocity = piece.m_20184_();
            // Linear look-ahead of 1.5 ticks along the current velocity.
            Vec3 future = start.m_82549_(velocity.m_82490_(1.5));
            // Only use points in the lowest two blocks above the ground.
            if (future.f_82480_ < groundY + 0.05 || future.f_82480_ > groundY + 1.95)
                continue;
            Vec3 center = new Vec3(future.f_82479_, groundY + 0.975, future.f_82481_);
            // A candidate within 3 blocks of any existing Splinter or Ally probe is rejected, so
            // the late probes do not crowd each other.
            boolean overlaps = PROBES.stream()
                    .filter(probe -> probe.role().startsWith("Splinter")
                            || probe.role().equals("Ally"))
                    .anyMatch(probe -> probe.mob().m_20191_().m_82399_()
                            .m_82554_(center) < 3.0);
            if (overlaps) continue;
            // The fourth accepted point becomes the Ally, after three enemies. It joins the
            // owner's team so friendly fire from fragments can be checked.
            boolean ally = lateEnemies == 3;
            String role = ally ? "Ally" : "Splinter" + (lateEnemies + 1);
            probe(player, role, center);
            Probe born = PROBES.get(PROBES.size() - 1);
            if (ally) {
                ServerScoreboard scoreboard = player.m_284548_().m_6188_();
                scoreboard.m_6546_(born.mob().m_6302_(),
                        scoreboard.m_83489_("WoodSlamTest"));
                lateAlly = true;
            } else lateEnemies++;
            FRAGMENT_PROBES.add(piece.m_19879_());
            log("SPLINTER_BIRTH " + scene() + " role=" + role
                    + " target=" + born.mob().m_19879_()
                    + " piece=" + piece.m_19879_()
                    + " time=" + now + " impactTime=" + impactTime
                    + " age=" + age
                    + " groundY=" + groundY
                    + " piecePoint=" + start
                    + " velocity=" + velocity
                    + " future=" + future
                    + " targetPoint=" + center
                    + " hp=" + born.mob().m_21223_()
                    + " invulnerableTime=" + born.mob().f_19802_
                    + " raw=" + piece.rawDamage()
                    + " friendlyFire=true");
            if (lateEnemies == 3 && lateAlly) return;
        }
    }

    /**
     * Counts stone in a 31×31 patch at y 62, centred on x 0 and on z = (int) distance. For
     * distance 25 that covers z 10..40.
     */
    private static int countStone(ServerPlayer player) {
        int count = 0;
        int center = (int) distance();
        for (int x = -15; x <= 15; x++) {
            for (int z = center - 15; z <= center + 15; z++) {
                if (player.m_284548_().m_8055_(new BlockPos(x, 62, z))
                        .m_60713_(Blocks.f_50069_)) count++;
            }
        }
        return count;
    }

    /**
     * GroundHeights stores double bit patterns in a long array. Non-finite entries are listed in
     * values but left out of min and max, which become NaN if none remain.
     */
    private static void groundProfile(CompoundTag data, String phase, long now) {
        long[] encoded = data.m_128467_("GroundHeights");
        double[] heights = Arrays.stream(encoded).mapToDouble(Double::longBitsToDouble).toArray();
        double[] finite = Arrays.stream(heights).filter(Double::isFinite).toArray();
        String values = Arrays.stream(heights).mapToObj(Double::toString)
                .collect(Collectors.joining(","));
        log("GROUND_PROFILE " + scene() + " phase=" + phase + " time=" + now
                + " x=" + data.m_128459_("GroundX") + " z=" + data.m_128459_("GroundZ")
                + " radius=" + data.m_128459_("GroundRadius")
                + " samples=" + heights.length
                + " finite=" + finite.length
                + " min=" + Arrays.stream(finite).min().orElse(Double.NaN)
                + " max=" + Arrays.stream(finite).max().orElse(Double.NaN)
                + " values=(" + values + ")");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void prePlayerTick(TickEvent.PlayerTickEvent event) {
        if (!ENABLED || stage != 3 || event.phase != TickEvent.Phase.START
                || pass >= CASES.length || !ego() || !slam()
                || !(event.player instanceof ServerPlayer player)
                || !player.m_20148_().equals(playerId)) return;
        // Apply the owner pitch before the player tick runs.
        player.m_146926_(nativeOwnerPitch);
    }

    /**
     * Judges one scene. It cross-checks each probe's health drop against the damage events and the
     * hit lines from the runtime log, then checks the owner, the blocks, leftover entities and
     * impact kinds, setting failed on any violation.
     */
    private static void measure(ServerPlayer player) throws Exception {
        // Parse the hit lines written to the runtime log.
        String snapshot = Files.readString(runtimeLog, StandardCharsets.ISO_8859_1);
        // Area hits are keyed by target id (group 2) with the health delta in group 8.
        Pattern areaPattern = Pattern.compile(
                "W03 AREA_HIT id=(\\d+) target=(\\d+) distance=([^ ]+) radius=([^ ]+)"
                        + " raw=([^ ]+) before=([^ ]+) after=([^ ]+) delta=([0-9.Ee+-]+)");
        Pattern barragePattern = Pattern.compile(
                "W02 HIT id=(\\d+) index=(\\d+) target=(\\d+) raw=([^ ]+) before=([^ ]+)"
                        + " after=([^ ]+) delta=([0-9.Ee+-]+)");
        Pattern fragmentPattern = Pattern.compile(
                "W01b FRAGMENT piece=(\\d+) target=(\\d+) raw=([^ ]+)"
                        + " before=([^ ]+) after=([^ ]+) delta=([0-9.Ee+-]+)");
        Map<Integer, Double> areaDamage = new HashMap<>();
        Map<Integer, Integer> mainCounts = new HashMap<>();
        Map<Integer, Double> fragmentDamage = new HashMap<>();
        Map<Integer, Integer> fragmentContacts = new HashMap<>();
        Set<String> fragmentPairs = new HashSet<>();
        snapshot.lines().forEach(row -> {
            Matcher match = areaPattern.matcher(row);
            if (match.find()) {
                int areaId = Integer.parseInt(match.group(2));
                double areaDelta = Double.parseDouble(match.group(8));
                areaDamage.merge(areaId, areaDelta, Double::sum);
                mainCounts.merge(areaId, 1, Integer::sum);
            }
            if (barrage()) {
                match = barragePattern.matcher(row);
                // Count only barrage hits that dealt damage.
                if (match.find() && Double.parseDouble(match.group(7)) > 0.0) {
                    // Barrage hits go into the same main-hit count by target id (group 3), so the
                    // Center check can require exactly ten.
                    mainCounts.merge(Integer.parseInt(match.group(3)), 1, Integer::sum);
                }
            }
            match = fragmentPattern.matcher(row);
            if (match.find()) {
                int targetId = Integer.parseInt(match.group(2));
                // Ignore fragment hits on entities that are not probes.
                if (PROBES.stream().noneMatch(known -> known.mob().m_19879_() == targetId))
                    return;
                // Each surviving shard can hit a target at most once.
                if (!fragmentPairs.add(match.group(1) + ":" + targetId)) failed = true;
                fragmentDamage.merge(targetId, Double.parseDouble(match.group(6)),
                        Double::sum);
                fragmentContacts.merge(targetId, 1, Integer::sum);
                log("NATIVE_FRAGMENT " + scene() + " piece=" + match.group(1)
                        + " target=" + targetId + " raw=" + match.group(3)
                        + " before=" + match.group(4)
                        + " after=" + match.group(5)
                        + " delta=" + match.group(6));
            }
        });
        // Each probe's delta is its spawn health minus its current health. It must match the
        // summed damage events within 0.001, and the probe must pass the m_6084_() check.
        for (Probe probe : PROBES) {
            int id = probe.mob().m_19879_();
            double after = probe.mob().m_21223_();
            double delta = probe.before() - after;
            double eventDelta = EVENT_DAMAGE.getOrDefault(id, 0.0);
            double area = areaDamage.getOrDefault(id, 0.0);
            int events = EVENT_COUNT.getOrDefault(id, 0);
            int mainHits = mainCounts.getOrDefault(id, 0);
            log("MEASURE_TARGET " + scene()
                    + " role=" + probe.role() + " id=" + id
                    + " before=" + probe.before()
                    + " after=" + after + " delta=" + delta
                    + " damageSum=" + eventDelta
                    + " events=" + events + " area=" + area
                    + " fragmentDelta=" + (slam() ? delta - area : 0.0)
                    + " mainHits=" + mainHits
                    + " nativeFragmentDelta=" + fragmentDamage.getOrDefault(id, 0.0)
                    + " nativeFragmentContacts="
                    + fragmentContacts.getOrDefault(id, 0)
                    + " point=" + probe.mob().m_20191_().m_82399_());
            if (!probe.mob().m_6084_() || Math.abs(delta - eventDelta) > 0.001) failed = true;
            if (slam() && mainHits > 1) failed = true;
            if (probe.role().equals("FarOutside") && delta != 0.0) failed = true;
            if (probe.role().equals("NearOutside") && area != 0.0) failed = true;
            if (probe.role().equals("Ally") && delta != 0.0) failed = true;
            // Late Splinter probes must be hurt only by fragments: no area damage, a positive
            // drop, and a drop equal to the parsed fragment damage.
            if (probe.role().startsWith("Splinter")
                    && (area != 0.0 || delta <= 0.0
                    || Math.abs(delta - fragmentDamage.getOrDefault(id, 0.0)) > 0.001))
                failed = true;
            if (probe.role().equals("Center")) {
                // Expected shooting damage on the center target.
                if (shooting() && Math.abs(delta - 415.84002685546875) > 0.01)
                    failed = true;
                // Barrage must land ten hits with the expected total damage.
                if (barrage() && (mainHits != 10
                        || Math.abs(delta - 144.3890380859375) > 0.01))
                    failed = true;
                if (dodge() && area != 0.0) failed = true;
                if (scene().startsWith("Slam_") && area <= 0.0) failed = true;
            }
        }
        // Splinter scenes need all three late enemies and the ally.
        if (splinterCase() && (lateEnemies != 3 || !lateAlly)) {
            failed = true;
            log("INVALID_SPLINTER_PROBES " + scene()
                    + " enemies=" + lateEnemies + " ally=" + lateAlly);
        }
        // Owner scenes fail if the owner lost more than 0.001 health or saw any damage event.
        double ownerDelta = ownerBefore - player.m_21223_();
        log("OWNER " + scene() + " before=" + ownerBefore
                + " after=" + player.m_21223_() + " delta=" + ownerDelta
                + " damageSum=" + ownerDamage
                + " events=" + ownerEvents);
        if (ownerCase() && (ownerDelta > 0.001 || ownerEvents != 0
                || ownerDamage != 0.0)) failed = true;
        int stoneAfter = countStone(player);
        log("BLOCKS " + scene() + " before=" + stoneBefore
                + " after=" + stoneAfter + " destroyed="
                + (stoneBefore - stoneAfter)
                + " mobGriefing=" + scene().equals("Ground_full_side"));
        // Block loss is allowed only in Ground_full_side, the one scene with mobGriefing enabled.
        if (!scene().equals("Ground_full_side") && stoneAfter != stoneBefore) failed = true;
        int remaining = player.m_284548_().m_45976_(WoodSlamEntity.class,
                player.m_20191_().m_82400_(160.0)).size();
        int remainingFragments = player.m_284548_().m_45976_(WoodFragmentEntity.class,
                player.m_20191_().m_82400_(160.0)).size();
        log("RUNTIME_BUDGET " + scene() + " carriers=" + peakCarriers
                + " damagingFragments=" + peakFragments
                + " cosmeticCells=" + peakCells
                + " itemDrops=" + peakDrops
                + " remainingCarriers=" + remaining
                + " remainingFragments=" + remainingFragments);
        log("CLIENT_BUDGET " + scene() + " renderedCells=" + peakRenderedCells
                + " quads=" + peakQuads
                + " vertices=" + peakVertices
                + " groupedCells=" + peakGroupedCells
                + " particlesPerTick=" + peakParticles
                + " activeBursts=" + peakBursts
                + " activeTrails=" + peakTrails
                + " ringVertices=" + peakRingVertices
                + " warningVertices=" + peakWarningVertices
                + " groundVertices=" + peakGroundVertices
                + " settlingParticles=" + peakSettlingParticles);
        log("PERFORMANCE " + scene()
                + " frameSamples=" + frameSamples
                + " fps=" + (frameNanos == 0L ? 0.0
                : frameSamples * 1_000_000_000.0 / frameNanos)
                + " maxFrameMs=" + frameMaxGap / 1_000_000.0
                + " tickSamples=" + tickSamples
                + " meanTickMs=" + (tickSamples == 0L ? 0.0
                : tickNanos / 1_000_000.0 / tickSamples)
                + " maxTickMs=" + tickMaxNanos / 1_000_000.0
                + " scope=Forge_START_to_END_before_capture");
        // By 175 ticks after release, no slam carrier or fragment may remain, and no item drop may
        // have appeared during the scene.
        if (peakDrops != 0 || remaining != 0 || remainingFragments != 0) failed = true;
        log("MEASURE " + scene() + " time=" + player.m_284548_().m_46467_()
                + " release=" + releasedAt + " impactTime=" + impactTime
                + " kind=" + impactKind + " fragments=" + peakFragments
                + " visibleFrames=" + visibleFrames
                + " probes=" + PROBES.size()
                + " hurtEvents=" + hurtEvents);
        // Require at least three visible flight frames, fragments, and an impact for slams.
        if (visibleFrames < 3 || peakFragments == 0 || (slam() && impactTime < 0L)) failed = true;
        // Ground, Wall and Enemy_path scenes also require the impact kind their layout forces:
        // "block" for the first two and "entity" for the last.
        if (ground() && !impactKind.equals("block")) failed = true;
        if (scene().startsWith("Wall_") && !impactKind.equals("block")) failed = true;
        if (scene().startsWith("Enemy_path_") && !impactKind.equals("entity")) failed = true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        // Counts only server-side hurt events on probes during a running scene.
        if (!ENABLED || stage != 3 || event.getEntity().m_9236_().m_5776_()) return;
        if (PROBES.stream().anyMatch(p -> p.mob() == event.getEntity())) hurtEvents++;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (!ENABLED || stage != 3 || event.getEntity().m_9236_().m_5776_()) return;
        int id = event.getEntity().m_19879_();
        // Damage to the owner is tallied apart from probe damage and feeds the owner check in
        // measure.
        if (event.getEntity().m_20148_().equals(playerId)) {
            ownerEvents++;
            ownerDamage += event.getAmount();
        } else if (PROBES.stream().anyMatch(p -> p.mob() == event.getEntity())) {
            EVENT_DAMAGE.merge(id, (double) event.getAmount(), Double::sum);
            EVENT_COUNT.merge(id, 1, Integer::sum);
            log("DAMAGE " + scene() + " target=" + id
                    + " amount=" + event.getAmount()
                    + " healthPre=" + event.getEntity().m_21223_()
                    + " time=" + event.getEntity().m_9236_().m_46467_()
                    + " type=" + event.getSource().m_19385_());
        }
    }

    @SubscribeEvent
    public static void frame(RenderGuiEvent.Post event) {
        if (!ENABLED || output == null || pass >= CASES.length) return;
        Minecraft mc = Minecraft.m_91087_();
        // Before the cast only the render warm-up runs.
        if (stage == 2) {
            renderWarmup(mc);
            return;
        }
        if (stage != 3 || relative > 140 || mc.f_91073_ == null) return;
        long renderNow = System.nanoTime();
        // Frame gaps are sampled on every rendered frame, while the logging below runs once per
        // client tick.
        if (previousFrameNanos != 0L) {
            long gap = renderNow - previousFrameNanos;
            frameSamples++;
            frameNanos += gap;
            frameMaxGap = Math.max(frameMaxGap, gap);
        }
        previousFrameNanos = renderNow;
        WoodSlamVfx.Stats vfx = WoodSlamVfx.stats();
        peakParticles = Math.max(peakParticles, vfx.particlesThisTick());
        peakBursts = Math.max(peakBursts, vfx.activeBursts());
        peakTrails = Math.max(peakTrails, vfx.activeTrails());
        peakRingVertices = Math.max(peakRingVertices, vfx.ringVertices());
        peakWarningVertices = Math.max(peakWarningVertices, vfx.warningVertices());
        peakGroundVertices = Math.max(peakGroundVertices, vfx.groundVertices());
        peakSettlingParticles = Math.max(peakSettlingParticles,
                vfx.settlingParticles());
        long now = mc.f_91073_.m_46467_();
        if (now == renderedTime) return;
        renderedTime = now;
        boolean lookup = ego() && slam() && lookup();
        // During the hold the phase is HELD_k, where k counts ticks since the press from 0 to
        // hold-1, with a LOOKUP tag when looking up. After release it is FLIGHT_t followed by
        // three digits, such as FLIGHT_t007 at relative 7.
        String phase = relative < 0
                ? (lookup ? "HELD_LOOKUP_" : "HELD_") + (relative + hold())
                : "FLIGHT_t" + String.format("%03d", relative);
        String name = scene() + "_" + phase + "_g" + now
                + (MEASUREONLY ? ".frame" : ".png");
        // The name carries the scene and the game time, so a name already in the set is never
        // written twice.
        if (!(MEASUREONLY ? MEASURED : SAVED).add(name)) return;
        log((MEASUREONLY ? "MEASURE_FRAME " : "SCREEN ") + name
                + " phase=" + phase
                + " clientTime=" + now + " serverTime=" + serverTime
                + " pt=" + event.getPartialTick()
                + " camera=" + (ego() ? "FIRST_PERSON_PLAYER"
                : "SIDE_ARMOR_STAND") + " lookup=" + lookup
                + " ownerPitch=" + nativeOwnerPitch
                + " localPitch=" + (mc.f_91074_ == null ? "none"
                : mc.f_91074_.m_146909_())
                + " cameraPitch=" + mc.f_91063_.m_109153_().m_90589_()
                + " warningVertices=" + vfx.warningVertices()
                + " groundVertices=" + vfx.groundVertices()
                + " settlingParticles=" + vfx.settlingParticles()
                + " cameraPos=" + mc.f_91063_.m_109153_().m_90583_()
                + " cameraEntity=" + (mc.m_91288_() == null ? "none"
                : mc.m_91288_().getClass().getSimpleName())
                + " cameraEntityPos=" + (mc.m_91288_() == null ? "none"
                : mc.m_91288_().m_20182_()));
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof WoodShootingEntity shot)) continue;
            WoodSlamRenderer.Stats actual =
                    WoodSlamRenderer.stats(shot.m_19879_());
            if (shot instanceof WoodSlamEntity) {
                peakRenderedCells = Math.max(peakRenderedCells, actual.cells());
                peakQuads = Math.max(peakQuads, actual.quads());
                peakVertices = Math.max(peakVertices, actual.vertices());
                peakGroupedCells = Math.max(peakGroupedCells,
                        actual.groupedCells());
            }
            String state = shot instanceof WoodSlamEntity block
                    ? "slam" + block.phase()
                    : shot instanceof WoodBarrageEntity ? "barrage" : "shooting";
            // A frame counts as visible once the shot is fired and its launch time is reached. For
            // a slam it also has to be in phase 1, and measure needs at least three such frames.
            if (shot.fired() && now >= shot.launchTime()
                    && (!(shot instanceof WoodSlamEntity block) || block.phase() == 1)) {
                visibleFrames++;
                totalVisibleFrames++;
            }
            log((MEASUREONLY ? "MEASURE_ENTITY " : "FRAME ") + name + " id=" + shot.m_19879_()
                    + " state=" + state
                    + " index=" + (shot instanceof WoodBarrageEntity volley ? volley.index() : -1)
                    + " fired=" + shot.fired()
                    + " clientTime=" + now + " launchTime=" + shot.launchTime()
                    + " pt=" + event.getPartialTick()
                    + " render=" + shot.visualPosition(event.getPartialTick())
                    + " size=" + shot.visualSize(event.getPartialTick())
                    + " cameraDistance=" + mc.f_91063_.m_109153_().m_90583_()
                    .m_82554_(shot.visualPosition(event.getPartialTick()))
                    + " cells=" + (shot instanceof WoodSlamEntity block
                    ? block.visualCellCount() : 0)
                    + " fullCells=" + (shot instanceof WoodSlamEntity
                    ? WoodSlamMassMath.fullCellCount(
                            shot.visualSize(event.getPartialTick())) : 0)
                    + " renderedCells=" + actual.cells()
                    + " quads=" + actual.quads()
                    + " vertices=" + actual.vertices()
                    + " groupedCells=" + actual.groupedCells()
                    + " debrisTicks=" + (shot instanceof WoodSlamEntity block
                    ? block.debrisTicks() : 0)
                    + " debrisAge=" + (shot instanceof WoodSlamEntity block
                    && block.phase() == 2
                    ? now - block.impactData().m_128454_("Time")
                    + event.getPartialTick() : -1.0F)
                    + " debrisFade=" + (shot instanceof WoodSlamEntity block
                    && block.phase() == 2
                    ? WoodSlamMassMath.fade(now - block.impactData().m_128454_("Time")
                    + event.getPartialTick(), block.debrisTicks(),
                    block.impactData().m_128459_("FadeTicks")) : -1.0)
                    + " serverTime=" + serverTime
                    + " clockDiff=" + (now - serverTime));
        }
        if (MEASUREONLY) return;
        // The image is read on the render thread but encoded and written on the Util.m_183992_()
        // executor. WRITES is raised before the task is queued so stage 5 cannot finish early, and
        // the finally block closes the image and lowers the count even when writing fails.
        NativeImage screenshot = Screenshot.m_92279_(mc.m_91385_());
        WRITES.incrementAndGet();
        Util.m_183992_().execute(() -> {
            try {
                screenshot.m_85066_(output.resolve(name));
            } catch (Exception ex) {
                fail("PNG_ERROR", ex);
            } finally {
                screenshot.close();
                WRITES.decrementAndGet();
            }
        });
    }

    /**
     * Reports the render ready only after conditions hold: no open screen or overlay, no pause, no
     * pending writes, and client and server clocks within 2 ticks. It then needs four readbacks at
     * distinct game times and a sustained rate of at least 20 fps.
     */
    private static void renderWarmup(Minecraft mc) {
        long now = System.nanoTime();
        // Reset the warm-up counters when a new scene starts.
        if (renderWarmupPass != pass) {
            renderWarmupPass = pass;
            renderWarmupLastNanos = 0L;
            renderWarmupFrames = 0;
            renderWarmupReadbacks = 0;
            renderWarmupReadbackTime = Long.MIN_VALUE;
        }
        // Any interruption resets the frame window, so the 4-second measurement must run without a
        // break.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null
                || mc.m_91265_() != null || mc.m_91104_()) {
            renderReady = false;
            renderWarmupLastNanos = 0L;
            renderWarmupFrames = 0;
            return;
        }
        long clientTime = mc.f_91073_.m_46467_();
        long difference = clientTime - serverTime;
        if (WRITES.get() > 0 || Math.abs(difference) > 2L) {
            renderReady = false;
            renderWarmupLastNanos = 0L;
            renderWarmupFrames = 0;
            return;
        }
        if (renderReady) return;
        // First take four readbacks at distinct game times.
        if (renderWarmupReadbacks < 4) {
            // Readbacks must come from different game ticks. Each readback restarts the frame
            // window, so the fps test starts after the fourth.
            if (renderWarmupReadbackTime == clientTime) return;
            renderWarmupReadbackTime = clientTime;
            if (!MEASUREONLY) {
                NativeImage image = Screenshot.m_92279_(mc.m_91385_());
                image.close();
            }
            renderWarmupReadbacks++;
            log((MEASUREONLY ? "WARMUP_RENDER_FRAME " : "WARMUP_READBACK ") + scene()
                    + " count=" + renderWarmupReadbacks
                    + " clientTime=" + clientTime + " serverTime=" + serverTime
                    + " clockDiff=" + difference);
            // Restart the frame-rate window after each readback.
            renderWarmupLastNanos = 0L;
            renderWarmupFrames = 0;
            return;
        }
        // A gap of more than 100 ms between frames restarts the window.
        if (renderWarmupLastNanos == 0L || now - renderWarmupLastNanos > 100_000_000L) {
            renderWarmupSinceNanos = now;
            renderWarmupFrames = 0;
        }
        renderWarmupLastNanos = now;
        renderWarmupFrames++;
        long elapsed = now - renderWarmupSinceNanos;
        // Needs at least 4 seconds and 80 frames. For example, 90 frames in 4.2 seconds is about
        // 21.4 fps and passes. A lower rate keeps the window running rather than resetting it.
        if (elapsed >= 4_000_000_000L && renderWarmupFrames >= 80) {
            double fps = renderWarmupFrames * 1_000_000_000.0 / elapsed;
            if (fps < 20.0) return;
            log("RENDER_READY " + scene() + " frames=" + renderWarmupFrames
                    + " milliseconds=" + (elapsed / 1_000_000)
                    + " fps=" + fps
                    + " readbacks=" + (MEASUREONLY ? 0 : renderWarmupReadbacks)
                    + " renderChecks=" + renderWarmupReadbacks
                    + " clientTime=" + clientTime + " serverTime=" + serverTime
                    + " clockDiff=" + difference);
            renderReady = true;
        }
    }

    /**
     * Synchronized because the client, render and server threads and the writer executor all log.
     * A line that cannot be appended to WoodW03Measurements.log marks the run failed.
     */
    private static synchronized void log(String line) {
        JujutsucraftaddonMod.LOGGER.info("W03C {}", line);
        try {
            Files.writeString(output.resolve("WoodW03Measurements.log"), line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ex) {
            failed = true;
            JujutsucraftaddonMod.LOGGER.error("W03 capture log failed", ex);
        }
    }

    /**
     * Marks the run failed and records the label and exception in both the measurement log and the
     * game log.
     */
    private static void fail(String label, Exception ex) {
        failed = true;
        log(label + " " + ex);
        JujutsucraftaddonMod.LOGGER.error("W03 capture failed", ex);
    }

    /**
     * before holds the mob's health at spawn, the baseline for every health delta in measure.
     */
    private record Probe(String role, Husk mob, float before) {
    }
}
