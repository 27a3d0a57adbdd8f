/*
 * Runs an unattended capture, switched on only by system properties, that creates a new world,
 * plays a fixed list of technique scenes, and writes measurement lines to a log and frames to PNG
 * files. The server tick walks a stage counter: 0 sets gamerules, 1 builds the fixture, 2 waits
 * for the client to report steady rendering, 3 plays the scene, and 4 pauses before the next pass
 * or the finish at 5. The client tick and the GUI render handler steer the camera, report
 * readiness and take screenshots, while the damage handlers count hits on the Husk probes. Every
 * failed check sets one sticky flag, which the final RESULT line reports. Fields crossing the
 * client, server and image-writer threads are volatile or concurrent collections.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.renderer.WoodFollowRenderer;
import com.fensafen.jujutsucraftaddon.entity.WoodFollowEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodFollowTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodSlamTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Automated capture run for the Wood Follow technique, enabled only through system properties.
// It creates a fresh world, plays each scene, logs measurements and saves screenshots.
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodFollowCapture {

    /**
     * All three properties must match. When any one does not, every handler below returns at once
     * and nothing is created or logged.
     */
    private static final boolean ENABLED = "wood:follow".equals(System.getProperty("jjkur.autocapture", "")) && Boolean.getBoolean("jjkur.wood.followtest") && Boolean.getBoolean("jjkur.wood.visible");
    /**
     * Only "W04" and the three revised values are accepted. Any other value throws on the first
     * client tick, right after the output directory is made.
     */
    private static final String REVISION = System.getProperty("jjkur.wood.follow.captureRevision", "W04");
    private static final boolean R1 = "W04-R1".equals(REVISION);
    private static final boolean R2 = "W04-R2".equals(REVISION);
    private static final boolean R3 = "W04-R3".equals(REVISION);
    private static final boolean R2_OR_R3 = R2 || R3;
    private static final boolean REVISED = R1 || R2_OR_R3;
    /**
     * The millisecond suffix makes each run a new save name and a new output subdirectory, so a
     * later run never reuses an earlier world.
     */
    private static final String WORLD = (R3 ? "WoodW04_R3_" : R2 ? "WoodW04_R2_" : R1 ? "WoodW04_R1_" : "WoodW04_") + System.currentTimeMillis();
    /**
     * Built once, in play order. The base list has 23 scenes (12 Follow combinations plus 11 fixed
     * ones), R2 adds one terrain scene, and R3 adds that scene plus three area scenes and one load
     * scene, for 28.
     */
    private static final String[] CASES = cases();
    /**
     * Counts screenshots taken but not yet written. The render thread increments it, the
     * background writer decrements it, and stage 5 waits for it to reach zero before the run ends.
     */
    private static final AtomicInteger WRITES = new AtomicInteger();
    private static final int MAX_PENDING_PNGS = 4;
    /**
     * Touched only by the render handler and reported in the RESULT line.
     */
    private static int peakWrites;
    private static int queueSkipped;
    /**
     * File names already used in this run. A name that is already present causes that frame to be
     * skipped.
     */
    private static final Set<String> SAVED = new HashSet<>();
    /**
     * Client game times of the current scene's screenshots. The server thread reads them to check
     * the release frames, so a concurrent set is used, and prepare clears it for each scene.
     */
    private static final Set<Long> SCENE_SCREEN_TIMES = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write because damage events and the server tick iterate it while prepare clears and
     * refills it between scenes.
     */
    private static final CopyOnWriteArrayList<Probe> PROBES = new CopyOnWriteArrayList<>();
    /**
     * Damage amounts and hit counts from LivingDamageEvent, keyed by probe entity id. measure
     * compares them with each probe's actual health loss.
     */
    private static final Map<Integer, Double> DAMAGE = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> HITS = new ConcurrentHashMap<>();

    private static volatile Path output;
    private static volatile UUID ownerId;
    /**
     * pass indexes CASES, stage is the state described above, and relative is the number of ticks
     * from the planned release, negative while the key is held.
     */
    private static volatile int pass, stage, relative;
    /**
     * Server game times of the key press, the release and the ability end. -1 means that event has
     * not happened yet in the current scene.
     */
    private static volatile long now, pressed, released = -1, ended = -1;
    /**
     * failed is never reset once set. renderReady is set by the render handler and read by the
     * server tick to leave stage 2.
     */
    private static volatile boolean failed, renderReady;
    private static volatile float ownerPitch, ownerYaw;
    /**
     * Copied from the server each tick only so that readinessDiagnostic can compare it with the
     * client position.
     */
    private static volatile Vec3 serverOwnerPoint = Vec3.f_82478_;
    private static volatile boolean serverFixtureFloor;
    /**
     * Fields from here on are each read and written on one thread only: the server tick, the
     * client tick, or the render handler.
     */
    private static int wait, peakCarriers, peakPieces, peakDrops, nativeOwnerHits, fpsScheduleRelative;
    /**
     * lastScreen starts at Long.MIN_VALUE so that the first frame of a run never matches it.
     * readySince, readyLast and readyFrames are nanoTime stamps and counts for the readiness
     * window.
     */
    private static long began, readySince, readyLast, readyFrames, lastScreen = Long.MIN_VALUE;
    /**
     * expectedRadius is the storm radius that prepare derives from the hold length, and it places
     * the probes.
     */
    private static double ownerDamage, initialCE, expectedRadius;
    private static float ownerHP;
    /**
     * Created once and reused for every side scene.
     */
    private static ArmorStand camera;
    /**
     * The effect instance put in place by the engine-replaced scene. Later ticks compare it by
     * identity to see whether cleanup left it alone.
     */
    private static MobEffectInstance foreignEngine;
    private static Vec3 movementStart;
    private static double sideFocusY;
    /**
     * Wall-clock time of the most recent entry into stage 2, for the 20-second readiness timeout.
     */
    private static volatile long stage2EnteredMs;
    private static long frameCalls, stage2FrameCalls;
    // Why the last stage-2 frame did not count as ready.
    private static String readyBlockReason = "no_render_callback";
    /**
     * Reset for each scene, so that the first warning sample of a scene is always logged.
     */
    private static long lastWarningSampleTime = Long.MIN_VALUE;
    // Start of the current server tick, for the R3 tick span log.
    private static long serverTickStartedNs;

    private WoodFollowCapture() {
    }

    /**
     * Builds every Follow combination of charge, range and view first, then the fixed scenes, then
     * the revision-only scenes at the end.
     */
    private static String[] cases() {
        ArrayList<String> result = new ArrayList<>();
        for (String charge : new String[] { "low", "medium", "full" })
            for (String range : new String[] { "close", "far" })
                for (String view : new String[] { "side", "ego" })
                    result.add("Follow_" + charge + "_" + range + "_" + view);
        result.add("Cleave_low_side");
        result.add("Cleave_hold20_side");
        result.add("Shooting_full_side");
        result.add("Barrage_full_side");
        result.add("Slam_full_side");
        result.add("Cleanup_effect_hold_side");
        result.add("Cleanup_technique_storm_side");
        result.add("Follow_owner_move_full_close_ego");
        result.add("Cleanup_engine_replaced_storm_side");
        result.add("Follow_strength_snapshot_full_close_side");
        result.add("Follow_stacked_full_close_side");
        if (R2_OR_R3) result.add("Follow_terrain_warning_full_side");
        if (R3) {
            for (String charge : new String[] { "low", "medium", "full" }) result.add("Follow_area_" + charge + "_top");
            result.add("Follow_load_full_top");
        }
        return result.toArray(String[]::new);
    }
    /**
     * Clamps the index, so a read at pass == CASES.length returns the last scene and does not
     * throw.
     */
    private static String scene() { return CASES[Math.min(pass, CASES.length - 1)]; }
    /**
     * Returns the hold ticks from the scene name. "Follow_low_close_side" gives 4,
     * "Cleave_hold20_side" gives 20, and names with neither marker, such as
     * "Cleanup_effect_hold_side" or "Follow_load_full_top", give 40.
     */
    private static int hold() { return scene().contains("_low_") ? 4 : scene().contains("_medium_") || scene().contains("hold20") ? 20 : 40; }
    private static boolean cleave() { return scene().startsWith("Cleave_"); }
    /**
     * Cleanup scenes count as Follow scenes, so they get the same camera, rotation and probe
     * layout.
     */
    private static boolean follow() { return scene().startsWith("Follow_") || cleanup(); }
    private static boolean cleanup() { return scene().startsWith("Cleanup_"); }
    private static boolean ego() { return scene().endsWith("_ego"); }
    private static boolean movingOwner() { return scene().contains("_owner_move_"); }
    private static boolean strengthSnapshot() { return scene().contains("_strength_snapshot_"); }
    private static boolean stacked() { return scene().contains("_stacked_"); }
    private static boolean terrainWarning() { return scene().equals("Follow_terrain_warning_full_side"); }
    // Area scenes only exist in R3.
    private static boolean areaProbe() { return scene().startsWith("Follow_area_") || loadProbe(); }
    private static boolean loadProbe() { return scene().equals("Follow_load_full_top"); }

    private static String round() {
        return R3 ? "R3" : R2 ? "R2" : "R1";
    }

    // Allies and outside probes must take no damage.
    private static boolean protectedProbe(String role) { return role.equals("Ally") || role.contains("Outside") && !role.endsWith("Inside"); }
    /**
     * Cleave scenes also reach "wood_follow" here, but every caller checks cleave() before looking
     * up the registry.
     */
    private static String ability() { return scene().startsWith("Shooting_") ? "wood_shooting" : scene().startsWith("Barrage_") ? "wood_shooting_barrage" : scene().startsWith("Slam_") ? "wood_slam" : "wood_follow"; }
    /**
     * Selects the technique slot that prepare writes into PlayerSelectCurseTechnique: 6 for Cleave
     * and Barrage, 5 for Shooting, 7 for Slam and 8 for the Follow and Cleanup scenes.
     */
    private static int slot() { return cleave() ? 6 : scene().startsWith("Shooting_") ? 5 : scene().startsWith("Barrage_") ? 6 : scene().startsWith("Slam_") ? 7 : 8; }
    /**
     * True while any of the four technique helpers reports the player as casting.
     */
    private static boolean casting(ServerPlayer player) { return WoodTechnique.isCasting(player) || WoodBarrageTechnique.casting(player) || WoodSlamTechnique.casting(player) || WoodFollowTechnique.casting(player); }
    /**
     * Returns 0 when the cooldown effect is absent. Otherwise it returns the effect's duration,
     * the same value that the FOREIGN_ENGINE line logs as duration.
     */
    private static int cd(ServerPlayer player) { MobEffectInstance e = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()); return e == null ? 0 : e.m_19557_(); }
    /**
     * Returns -1.0 when the capability is missing, which keeps the START log line readable.
     */
    private static double ce(ServerPlayer player) { return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(v -> v.PlayerCursePower).orElse(-1.0); }
    /**
     * Runs the command at permission level 4 from the player's command source and returns the
     * dispatcher's integer result, which prepare logs as floorFill and airFill.
     */
    private static int command(ServerPlayer player, String command) { return player.m_284548_().m_7654_().m_129892_().m_230957_(player.m_20203_().m_81325_(4).m_81324_(), command); }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // began is 0 only before the first call. This branch creates the output directory,
            // checks the revision and the private directory, applies the capture options, requests
            // the world and returns.
            if (began == 0) {
                began = System.currentTimeMillis();
                output = Path.of(System.getProperty("jjkur.wood.output", "build/WoodCapture")).toAbsolutePath().resolve(WORLD);
                Files.createDirectories(output);
                // Checked after the directory is made, so the failure line that the catch block
                // logs has somewhere to go.
                if (!REVISION.equals("W04") && !REVISED) throw new IllegalStateException("Unknown Follow capture revision " + REVISION);
                if (REVISED) verifyPrivateRun(mc);
                // Mutes the master volume and sets a 30 fps limit, both of which the CONFIG line
                // records.
                mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0);
                mc.f_91066_.m_232035_().m_231514_(30);
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.f_92062_ = false;
                mc.f_91066_.m_92169_();
                // Survival, not hardcore, normal difficulty, commands allowed, default gamerules.
                LevelSettings settings = new LevelSettings(
                        REVISED ? "Planks " + REVISION + " Follow Test" : "Wood W04 Follow Test",
                        GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(),
                        WorldDataConfiguration.f_244649_);
                // The fixed seed 4804 makes every run generate the same terrain around the
                // fixture.
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(4804L, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                log("CONFIG revision=" + REVISION + " scenes=" + CASES.length + " extendedControls=true holds=4,20,40 world=" + WORLD
                        + " muted=true fpsLimit=30 ownerCamera=unmodified cameraSideDistances=18,42 closeFar=side_distance_and_probe_range fixtureArmor=0 fixtureToughness=0"
                        + " measurementResets=false privateRun=" + mc.f_91069_.toPath().toAbsolutePath().normalize()
                        + " pngPendingLimit=" + MAX_PENDING_PNGS + " renderModelLimit=" + (REVISED ? "256" : "128")
                        + " sideCameraMode=" + (REVISED ? "phase_focus_" + round() : "baseline_fixed")
                        + " egoGazeMode=" + (R2_OR_R3 ? "owner_rotation_debris_ground" : "baseline_owner_rotation")
                        + " nativeBaselineScenes=23 opticalTerrainScenes=" + (R2_OR_R3 ? "1" : "0")
                        + " releaseCaptureFps=" + (R2_OR_R3 ? "60" : "30")
                        + " releaseCaptureWindow=" + (R2_OR_R3 ? "-4..4_ticks" : "none")
                        + " exactReleaseFrameGate=" + (R2_OR_R3 ? "offsets0,1,2_fail_by5" : "external_validation")
                        + ((R3) ? " nativeAreaScenes=3 nativeLoadScenes=1 loadEnemies=48 radiusMin=7 radiusMax=16 areaCamera=opt_in_top"
                                + " terrainWritesAfterStart=0 nativeMetrics=" + Boolean.getBoolean("jjkur.wood.follow.metrics") : ""));
                return;
            }
            // Wall-clock limit of 1,400,000 ms, about 23 minutes, for the whole run. Moving to
            // stage 5 stops the server work and lets the finish logic below run.
            if (System.currentTimeMillis() - began > 1_400_000L && stage < 5) {
                failed = true;
                log("TIMEOUT stage=" + stage);
                stage = 5;
            }
            // Nothing below can run until the integrated server and the client world and player
            // exist.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
            // The server tick and the damage handlers do nothing until this id is set, so the
            // server stages start only after the client player exists.
            if (ownerId == null) ownerId = mc.f_91074_.m_20148_();
            if (R2_OR_R3) {
                // Takes a snapshot of the volatile relative so that the condition and the log line
                // use the same value.
                fpsScheduleRelative = relative;
                // Ego Follow scenes render at 60 fps from 4 ticks before release to 4 after, so
                // the release frames at offsets 0, 1 and 2 are captured. All other times use 30.
                int targetFps = pass < CASES.length && stage == 3 && ego() && follow()
                        && fpsScheduleRelative >= -4 && fpsScheduleRelative <= 4 ? 60 : 30;
                if (mc.f_91066_.m_232035_().m_231551_() != targetFps) {
                    mc.f_91066_.m_232035_().m_231514_(targetFps);
                    // Only the frame-rate limit changes; game time is unaffected.
                    log("CAPTURE_FPS " + (pass < CASES.length ? scene() : "FINISHED")
                            + " clientTime=" + mc.f_91073_.m_46467_()
                            + " relative=" + fpsScheduleRelative
                            + " fps=" + targetFps
                            + " nativeTimeUnchanged=true");
                }
            }
            if (pass < CASES.length) {
                // Copies the angles that advance writes on the server, so the first-person view
                // shows the scripted gaze.
                if (stage == 3 && follow()) {
                    mc.f_91074_.m_146926_(ownerPitch);
                    mc.f_91074_.m_146922_(ownerYaw);
                }
                if (R2_OR_R3 && stage == 3 && terrainWarning() && released >= 0) {
                    // Push the owner east onto the raised terrain while the warning is shown.
                    Vec3 velocity = mc.f_91074_.m_20184_();
                    // True for WoodTechnique.value("wood.follow.warning_ticks") ticks after
                    // release. During that time the owner is driven east at 0.28 per tick.
                    boolean warning = mc.f_91073_.m_46467_() - released < WoodTechnique.value("wood.follow.warning_ticks");
                    // An upward speed of 0.42 is applied only while the player is on the ground
                    // west of x = 3.3, so the owner hops onto the step. Otherwise the current
                    // vertical speed is kept and Z motion is zeroed.
                    mc.f_91074_.m_20334_(warning ? 0.28 : 0, warning && mc.f_91074_.m_20096_() && mc.f_91074_.m_20185_() < 3.3 ? 0.42 : velocity.f_82480_, 0);
                    // Sends the new client position as a movement packet, so the server sees the
                    // owner move without any block changing after START.
                    mc.f_91074_.f_108617_.m_104955_(new ServerboundMovePlayerPacket.PosRot(
                            mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                            mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(), mc.f_91074_.m_20096_()));
                }
                if (ego()) {
                    mc.m_91118_(mc.f_91074_);
                    mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                } else {
                    // The side camera stays 18 blocks out for close scenes and 42 for far scenes.
                    double distance = scene().contains("_far_") ? 42 : 18;
                    // Revised captures follow the storm phase; the baseline uses fixed heights.
                    sideFocusY = follow() ? REVISED ? followFocusY(mc) : relative < 0 ? 67 : 70 : 70;
                    // The focus sits over the owner for Follow scenes, over the Cleave center
                    // probe at z 2.9, and 15 blocks south for the projectile scenes.
                    Vec3 focus = new Vec3(0.5, sideFocusY, follow() ? 0.5 : cleave() ? 2.9 : 15.0);
                    // The camera goes east by the distance, up by 5, and north by 0.3 of the
                    // distance. For a close Follow scene with focus (0.5, 70, 0.5), the point is
                    // (18.5, 75, -4.9).
                    Vec3 point = focus.m_82520_(distance, 5, -distance * 0.3);
                    // R3 area scenes use a top-down view above the owner.
                    if (R3 && areaProbe()) {
                        focus = new Vec3(0.5, mc.f_91074_.m_20186_() + 8, 0.5);
                        // Places the camera 44 blocks above the owner and 12 blocks north, looking
                        // down at the area.
                        point = focus.m_82520_(0, 36, -12);
                    }
                    // A client-only ArmorStand serves as the side camera.
                    if (camera == null) camera = new ArmorStand(mc.f_91073_, point.f_82479_, point.f_82480_, point.f_82481_);
                    camera.m_146884_(point);
                    // The previous and old positions are set to the same point as the current one,
                    // so partial-tick interpolation draws no motion from the jump.
                    camera.f_19854_ = camera.f_19790_ = point.f_82479_;
                    camera.f_19855_ = camera.f_19791_ = point.f_82480_;
                    camera.f_19856_ = camera.f_19792_ = point.f_82481_;
                    // Aims from the stand's eye position, not from its feet, so the pitch centers
                    // the focus.
                    Vec3 toward = focus.m_82546_(camera.m_146892_());
                    // Uses the yaw convention atan2(-dx, dz). The close side camera above has dx
                    // -18 and dz 5.4, which gives about 73 degrees.
                    float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
                    // Positive pitch looks down. The focus below the camera gives a positive
                    // value.
                    float pitch = (float) -Math.toDegrees(Math.atan2(toward.f_82480_, toward.m_165924_()));
                    camera.m_146922_(yaw);
                    // The old yaw, body yaw, head yaw and old pitch are set to the new angles, so
                    // interpolation across the frame cannot bend the view.
                    camera.f_19859_ = yaw;
                    camera.m_5616_(yaw);
                    camera.f_20886_ = yaw;
                    camera.m_146926_(pitch);
                    camera.f_19860_ = pitch;
                    // Switches the view to the stand and uses the third-person mode. The ego
                    // branch above switches back to the player.
                    mc.m_91118_(camera);
                    mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
                }
                // Clear chat while waiting for the scene to render.
                if (stage == 2) mc.f_91065_.m_93076_().m_93795_(false);
                // Logs roughly once a second of client game time while the scene waits for render
                // readiness.
                if (stage == 2 && mc.f_91073_.m_46467_() % 20 == 0) log("WAIT_RENDER " + scene()
                        + " time=" + mc.f_91073_.m_46467_()
                        + " screen=" + (mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getName())
                        + " overlay=" + (mc.m_91265_() == null ? "none" : mc.m_91265_().getClass().getName())
                        + " hideGui=" + mc.f_91066_.f_92062_
                        + " readyFrames=" + readyFrames
                        + (REVISED ? readinessDiagnostic(mc) : ""));
                // Revised runs give up on a scene that is not ready 20 seconds after prepare, so
                // the run ends instead of waiting for the global timeout.
                if (REVISED && stage == 2 && !renderReady && stage2EnteredMs > 0
                        && System.currentTimeMillis() - stage2EnteredMs >= 20_000L) {
                    failed = true;
                    log("INVALID_RENDER_READY " + scene() + " timeoutMs=20000" + readinessDiagnostic(mc));
                    stage = 5;
                }
            }
            // Ends the run only after every queued PNG has been written. Advancing to 6 makes this
            // block run once.
            if (stage == 5 && WRITES.get() == 0) {
                stage = 6;
                log("RESULT invalid=" + failed + " scenes=" + pass + " pngs=" + SAVED.size()
                        + " world=" + WORLD + " pngPendingLimit=" + MAX_PENDING_PNGS
                        + " pngPeakPending=" + peakWrites + " pngQueueSkipped=" + queueSkipped);
                mc.m_91395_();
            }
        } catch (Exception exception) {
            fail("CLIENT_ERROR", exception);
            stage = 5;
        }
    }

    /**
     * Builds a single diagnostic string comparing the client's and the server's clock, position
     * and fixture floor, plus frame counts and window size, to explain a slow readiness wait.
     */
    private static String readinessDiagnostic(Minecraft mc) {
        return " playerY=" + (mc.f_91074_ == null ? "none" : mc.f_91074_.m_20186_())
                + " paused=" + mc.m_91104_()
                + " serverOwnerPoint=" + serverOwnerPoint
                + " serverY=" + serverOwnerPoint.f_82480_
                + " clientOwnerPoint=" + (mc.f_91074_ == null ? "none" : mc.f_91074_.m_20182_())
                + " clientFixtureFloor=" + (mc.f_91073_ != null && mc.f_91073_.m_8055_(new BlockPos(0, 62, 0)).m_60713_(Blocks.f_50752_))
                + " serverFixtureFloor=" + serverFixtureFloor
                + " clientTime=" + (mc.f_91073_ == null ? -1 : mc.f_91073_.m_46467_())
                + " serverTime=" + now
                + " nowDiff=" + (mc.f_91073_ == null ? -1 : mc.f_91073_.m_46467_() - now)
                + " frameCalls=" + frameCalls
                + " stage2FrameCalls=" + stage2FrameCalls
                + " readyBlockReason=" + readyBlockReason
                + " windowWidth=" + mc.m_91268_().m_85441_()
                + " windowHeight=" + mc.m_91268_().m_85442_()
                + " targetWidth=" + mc.m_91385_().f_83915_
                + " targetHeight=" + mc.m_91385_().f_83916_;
    }

    // Camera focus height for the owner's storm phase, relative to the owner's Y.
    private static double followFocusY(Minecraft mc) {
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof WoodFollowEntity block && block.visualOwner() != null
                    && block.visualOwner().m_20148_().equals(ownerId)) {
                CompoundTag data = block.stormData();
                double ground = mc.f_91074_.m_20186_();
                // An absolute height: the storm's visual Y plus its Height value, not an offset
                // from the owner.
                double high = block.visualPosition(0).f_82480_ + data.m_128459_("Height");
                if (block.phase() == 0) return ground + 4;
                if (block.phase() == 1) {
                    // Math.max(1, ...) keeps a RiseTicks of 0 from dividing by zero, and the clamp
                    // holds the fraction in 0..1. With RiseTicks 20 at age 10 the fraction is 0.5,
                    // so the focus is at ground + 7.5.
                    double fraction = Math.max(0, Math.min(1, block.stormAge(0) / Math.max(1, data.m_128451_("RiseTicks"))));
                    return ground + 3 + fraction * 9;
                }
                if (block.phase() == 2) return high;
                if (block.phase() == 3) return ground + 13;
                return ground + 4;
            }
        }
        // With no owned storm, for example before release, the focus stays 4 above the owner.
        return mc.f_91074_.m_20186_() + 4;
    }

    /**
     * Allows a revised run only in its own declared game directory. The directory must be the same
     * file as the property, its path must contain "WoodW04" plus the round tag, and its saves
     * folder must be missing or empty.
     */
    private static void verifyPrivateRun(Minecraft mc) throws IOException {
        String expected = System.getProperty("jjkur.wood.follow.privateRun", "");
        if (expected.isEmpty()) throw new IllegalStateException(REVISION + " private run property is required");
        Path actual = mc.f_91069_.toPath().toAbsolutePath().normalize();
        Path declared = Path.of(expected).toAbsolutePath().normalize();
        if (!Files.isSameFile(actual, declared))
            throw new IllegalStateException(REVISION + " actual game directory differs from isolated run");
        if (!actual.toString().contains("WoodW04" + round()))
            throw new IllegalStateException(REVISION + " run is not marked as its own private directory");
        Path saves = actual.resolve("saves");
        // Only the existence of an entry is checked. Any world folder, whatever its content, stops
        // the run.
        if (Files.isDirectory(saves)) try (DirectoryStream<Path> worlds = Files.newDirectoryStream(saves)) {
            if (worlds.iterator().hasNext()) throw new IllegalStateException(REVISION + " private run already contains world data");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (!ENABLED || ownerId == null || stage >= 5) return;
        ServerPlayer player = event.getServer().m_6846_().m_11259_(ownerId);
        if (player == null) return;
        // Refreshed every phase, so the client readiness check and the diagnostics see the latest
        // server time.
        now = player.m_284548_().m_46467_();
        serverOwnerPoint = player.m_20182_();
        // Read only during stage 2, for the readiness diagnostics.
        if (stage == 2) serverFixtureFloor = player.m_284548_().m_8055_(new BlockPos(0, 62, 0)).m_60713_(Blocks.f_50752_);
        if (event.phase == TickEvent.Phase.START) {
            serverTickStartedNs = System.nanoTime();
            if (stage == 3) tickLog(player, "START");
            return;
        }
        // Measured before this tick's capture work in advance() runs.
        if (R3 && stage == 3 && serverTickStartedNs != 0L)
            log("SERVER_TICK_PERF " + scene() + " time=" + now
                    + " spanNs=" + (System.nanoTime() - serverTickStartedNs)
                    + " scope=Forge_ServerTick_START_to_END_before_capture_advance");
        try {
            // Waits 50 server ticks in stage 0, then sets the gamerules and map options once
            // before the first prepare.
            if (stage == 0 && ++wait >= 50) {
                command(player, "gamerule doMobSpawning false");
                command(player, "gamerule doDaylightCycle false");
                command(player, "gamerule mobGriefing false");
                command(player, "time set noon");
                JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(player.m_284548_());
                map.config_doVanillaMobSpawning = true;
                map.syncData(player.m_284548_());
                player.m_284548_()
                        .m_46469_().m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA)
                        .m_46246_(false, event.getServer());
                stage = 1;
                wait = 0;
            } else if (stage == 1 && ++wait >= 20) {
                prepare(player);
                stage = 2;
                wait = 0;
            } else if (stage == 2 && renderReady) {
                start(player);
            } else if (stage == 3) {
                advance(player);
            } else if (stage == 4 && ++wait >= 20) {
                // pass reaches CASES.length only together with stage 5. The client guards every
                // scene() call with pass < CASES.length, and scene() also clamps its index, so a
                // client read that races this increment never goes past the end of CASES.
                if (++pass == CASES.length) stage = 5;
                else { stage = 1; wait = 0; }
            }
            // Logs after advance, so the END line shows the state after this tick's scripted
            // presses and releases.
            if (stage == 3) tickLog(player, "END");
        } catch (Exception exception) {
            // Any server exception marks the run invalid and stops further server stages.
            fail("SERVER_ERROR", exception);
            stage = 5;
        }
    }

    /**
     * Resets all per-scene state and builds the fixture: old probes go, the player gets the
     * scene's technique and full cursed energy, the arena is refilled, the owner is placed at
     * (0.5, 63, 0.5), and new probes are spawned around the expected radius.
     */
    private static void prepare(ServerPlayer player) {
        // Calls m_146870_ on each earlier probe mob before clearing the list, so the damage
        // handlers stop matching last scene's mobs.
        for (Probe probe : PROBES) probe.mob().m_146870_();
        PROBES.clear();
        DAMAGE.clear();
        HITS.clear();
        player.m_21219_();
        // Clears the skill value left by the previous scene, so start and the Cleave check read a
        // fresh value.
        player.getPersistentData().m_128347_("skill", 0);
        // Cleave scenes keep the native technique; all others are set up with Wood.
        if (!cleave()) SetWoodProcedure.set(player);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(data -> {
            // Cleave scenes force technique 1 instead of Wood. start then expects skill 106 with
            // the technique effect.
            if (cleave()) data.PlayerCurseTechnique = 1;
            data.SecondTechnique = false;
            data.PlayerCurseTechnique2 = 0;
            data.PlayerSelectCurseTechnique = slot();
            data.noChangeTechnique = true;
            data.PhysicalAttack = false;
            data.PassiveTechnique = false;
            // The maximum and the current cursed energy are both set to 10000, so every scene
            // starts from the same pool and the START line can show the cost.
            data.PlayerCursePowerMAX = 10000;
            data.PlayerCursePower = 10000;
            data.syncPlayerVariables(player);
        });
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(data -> {
            data.Output = 0;
            data.syncPlayerVariables(player);
        });
        // Sets the cooldown and cost multipliers of all four Wood abilities to 1, so the START
        // check compares against unscaled registry cooldowns.
        for (String id : new String[] { "wood_shooting", "wood_shooting_barrage", "wood_slam", "wood_follow" }) {
            GameChangeManager.setCooldownMult(id, 1);
            GameChangeManager.setCECostMult(id, 1);
        }
        // Load the fixture chunks.
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 5; z++) player.m_284548_().m_6325_(x, z);

        // A single bedrock layer at y 62 is the floor that readiness, prepare and the ground count
        // all test at (0, 62, 0).
        int floor = command(player, "fill -35 62 -35 50 62 85 minecraft:bedrock");
        // R3 clears a 51 by 28 by 51 box in three 17-deep slabs of 24,276 blocks each, staying
        // under the vanilla fill limit of 32,768 that one 72,828-block fill would pass. The
        // smaller box fits in one fill.
        int air = R3
                ? command(player, "fill -25 63 -25 25 90 -9 minecraft:air")
                        + command(player, "fill -25 63 -8 25 90 8 minecraft:air")
                        + command(player, "fill -25 63 9 25 90 25 minecraft:air")
                : command(player, "fill -15 63 -15 15 90 15 minecraft:air");
        // One-block bedrock at x 1..2 and two-block bedrock from x 3 give surfaces at 63, 64 and
        // 65. The terrain is placed before START, so no block changes during the scene.
        if (terrainWarning()) {
            // Raised bedrock steps east of the owner for the terrain warning scene.
            command(player, R3 ? "fill 1 63 -25 2 63 25 minecraft:bedrock" : "fill 1 63 -15 2 63 15 minecraft:bedrock");
            command(player, R3 ? "fill 3 63 -25 25 64 25 minecraft:bedrock" : "fill 3 63 -15 15 64 15 minecraft:bedrock");
            log("TERRAIN_FIXTURE " + scene() + " surfaceYs=63,64,65 method=private_setup_before_START extent=" + (R3 ? "25" : "15"));
        }
        player.m_143403_(GameType.SURVIVAL);
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        // Teleports through the connection, so the client acknowledges the position before the
        // readiness check waits for y 63.
        player.f_8906_.m_9774_(0.5, 63, 0.5, 0, 0);
        player.m_146922_(0);
        player.m_146926_(0);
        // Reset the owner's motion and fall distance.
        player.m_20260_(false);
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        player.f_19789_ = 0;
        serverOwnerPoint = player.m_20182_();
        // Stops the scene if the bedrock floor at the origin did not appear.
        if (!player.m_284548_().m_8055_(new BlockPos(0, 62, 0)).m_60713_(Blocks.f_50752_))
            throw new IllegalStateException("Fresh test floor unavailable");

        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        // The owner and the Ally probe share this team, which is set with friendlyFire on. Ally
        // damage therefore comes from the technique's own filtering, not from the team rule.
        PlayerTeam team = scoreboard.m_83489_("WoodFollowTest");
        if (team == null) team = scoreboard.m_83492_("WoodFollowTest");
        team.m_83355_(true);
        scoreboard.m_6546_(player.m_6302_(), team);

        // Charge is 0.125 per held tick plus 0.125, capped at 5: hold 4 gives 0.625, hold 20 gives
        // 2.625, and hold 40 gives 5.125, capped to 5.
        double charge = Math.min(5, hold() * 0.125 + 0.125);
        // Interpolates linearly between the technique's minimum and maximum radius. With 7 and 16,
        // as the R3 CONFIG line records, a low hold gives 7 + 9 × 0.125 = 8.125 and a full hold
        // gives 16.
        expectedRadius = WoodTechnique.value("wood.follow.radius_min") + (WoodTechnique.value("wood.follow.radius_max") - WoodTechnique.value("wood.follow.radius_min")) * charge / 5;
        if (terrainWarning()) {
            // The terrain scene is judged on visuals only, so its sole probe stands far away at x
            // 40.5 and must stay unhurt.
            probe(player, "FarOutside", new Vec3(40.5, 63.975, 0.5));
        } else if (areaProbe()) {
            // Golden-angle spiral spreads the load probes evenly.
            if (loadProbe()) for (int i = 0; i < 48; i++) {
                // The step is π(3 - √5), about 2.4 radians or 137.5 degrees, so successive probes
                // never line up on a ray.
                double angle = i * Math.PI * (3 - Math.sqrt(5));
                // Square-root spacing keeps all 48 inside without creating a center cluster.
                double distance = expectedRadius * 0.85 * Math.sqrt((i + 0.5) / 48);
                // Probe 0 is named Center, so measure requires it to take damage like the center
                // probe of other scenes.
                probe(player, i == 0 ? "Center" : "Load" + i, new Vec3(0.5 + Math.cos(angle) * distance, 63.975, 0.5 + Math.sin(angle) * distance));
            }
            else {
                probe(player, "Center", new Vec3(0.5, 63.975, 2.3));
                // Eight probes just inside the rim, 45 degrees apart starting at 22.5.
                for (int i = 0; i < 8; i++) {
                    // Gives 22.5, 67.5, and so on up to 337.5 degrees. Each rim probe center is
                    // 0.1 inside the expected radius.
                    double angle = Math.PI / 8 + i * Math.PI / 4;
                    probe(player, "AreaRim" + i, new Vec3(0.5 + Math.cos(angle) * (expectedRadius - 0.1), 63.975, 0.5 + Math.sin(angle) * (expectedRadius - 0.1)));
                }
                // Probes outside the previous radius but inside the current one.
                double previousRadius = 4 + 4 * charge / 5;
                probe(player, "OldOutsideNowInside", new Vec3(0.5 - previousRadius - 1.5, 63.975, 0.5));
                probe(player, "NewInside", new Vec3(0.5, 63.975, 0.5 - (previousRadius + expectedRadius) / 2));
                // Placed only for full charge, on the +x ray shared with AabbOutside, 0.1 inside
                // the rim.
                if (scene().contains("_full_")) probe(player, "SameRayRim", new Vec3(0.5 + expectedRadius - 0.1, 63.975, 0.5));
            }
            // Recomputed here for the AREA_FIXTURE line, because the copy in the else block is out
            // of scope.
            double previousRadius = 4 + 4 * charge / 5;
            // The center is 0.31 beyond the radius. A box half-width of 0.3 would put its near
            // face just 0.01 outside, which tests the edge of the area check.
            probe(player, "AabbOutside", new Vec3(0.5 + expectedRadius + 0.31, 63.975, 0.5));
            probe(player, "FarOutside", new Vec3(30.5, 63.975, 0.5));
            probe(player, "Ally", new Vec3(-0.5, 63.975, 2));
            // The last probe added is Ally, which joins the owner's team.
            scoreboard.m_6546_(PROBES.get(PROBES.size() - 1).mob().m_6302_(), team);
            log("AREA_FIXTURE " + scene() + " radius=" + expectedRadius + " previousRadius=" + previousRadius
                    + " azimuths=" + (loadProbe() ? 0 : 8)
                    + " stepDegrees=45 initialDegrees=22.5 rimInset=0.1"
                    + " outsideCenterExcess=0.31"
                    + " loadEnemies=" + (loadProbe() ? 48 : 0)
                    + " camera=opt_in_top");
        } else if (follow()) {
            // Close scenes put the center probe 1.8 south of the owner. Far scenes put it at 0.65
            // of the radius, for example 10.4 at radius 16.
            double z = scene().contains("_far_") ? expectedRadius * 0.65 : 1.8;
            probe(player, "Center", new Vec3(0.5, 63.975, 0.5 + z));
            probe(player, "North", new Vec3(0.5 - expectedRadius * 0.45, 63.975, 0.5 + expectedRadius * 0.35));
            probe(player, "South", new Vec3(0.5 + expectedRadius * 0.35, 63.975, 0.5 - expectedRadius * 0.5));
            // Inset 0.1 inside the radius, or 0.001 in the R3 moving-owner scene.
            probe(player, "Edge", new Vec3(0.5 + expectedRadius - (R3 && movingOwner() ? 0.001 : 0.1), 63.975, 0.5));
            probe(player, "Outside", new Vec3(0.5 + expectedRadius + 1.8, 63.975, 0.5));
            probe(player, "FarOutside", new Vec3(30.5, 63.975, 0.5));
            probe(player, "Ally", new Vec3(-0.5, 63.975, 2));
            Probe ally = PROBES.get(PROBES.size() - 1);
            scoreboard.m_6546_(ally.mob().m_6302_(), team);
            // Extra probes stacked above the center probe.
            if (stacked()) {
                // Probes are spaced 1.95 blocks apart in height above the center probe, to test
                // damage on stacked targets.
                probe(player, "StackUpper", new Vec3(0.5, 65.925, 0.5 + z));
                probe(player, "StackHighest", new Vec3(0.5, 67.875, 0.5 + z));
            }
        } else {
            probe(player, "Center", new Vec3(0.5, 63.975, cleave() ? 2.9 : 25.5));
        }
        // Clears readiness and the event times for the new scene, so stage 2 waits for fresh
        // frames and advance starts from "not released".
        renderReady = false;
        readyFrames = readyLast = readySince = 0;
        ended = released = -1;
        // Starts at minus the hold, so the client reads HELD and the name offset t000 before the
        // first advance.
        relative = -hold();
        if (REVISED) {
            stage2EnteredMs = System.currentTimeMillis();
            stage2FrameCalls = 0;
            readyBlockReason = "no_render_callback";
        }
        lastWarningSampleTime = Long.MIN_VALUE;
        SCENE_SCREEN_TIMES.clear();
        ownerYaw = ownerPitch = 0;
        foreignEngine = null;
        movementStart = player.m_20182_();
        nativeOwnerHits = 0;
        peakPieces = peakDrops = peakCarriers = 0;
        ownerDamage = 0;
        // -1 marks Cleave, which has no registry entry. The other scenes log the cooldown that
        // start requires.
        int expected = cleave() ? -1 : AbilityRegistry.find(ability()).vanillaCooldownTicks();
        if (R3) {
            int loaded = 0, ground = 0;
            // Every fixture chunk and ground block must be loaded before START.
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 5; z++) if (player.m_284548_().m_7232_(x, z)) loaded++;
            // A 37 by 37 grid of floor samples gives 1369 positions, all of which must be bedrock.
            for (int x = -18; x <= 18; x++) for (int z = -18; z <= 18; z++)
                if (player.m_284548_().m_8055_(new BlockPos(x, 62, z)).m_60713_(Blocks.f_50752_)) ground++;
            log("AREA_GROUND_READY " + scene() + " loadedChunks=" + loaded
                    + " expectedChunks=63 groundSamples=" + ground + " expectedGroundSamples=1369"
                    + " method=private_setup_before_START");
            // R3 refuses to start a scene whose chunks or floor are not all present, so the area
            // results never depend on loading.
            if (loaded != 63 || ground != 1369) throw new IllegalStateException("R3 fixture terrain is not fully loaded before START");
        }
        log("PREPARE " + scene() + " time=" + now + " slot=" + slot() + " hold=" + hold()
                + " ability=" + (cleave() ? "native_cleave" : ability()) + " expectedCD=" + expected
                + " expectedRadius=" + expectedRadius + " floorFill=" + floor + " airFill=" + air
                + " ownerMode=SURVIVAL friendlyFire=true mobGriefing=false resets=setup_only opticalOnly="
                + terrainWarning() + " setupTeleport=connection_packet_ack"
                + " serverOwnerPoint=" + player.m_20182_());
    }

    /**
     * Spawns a Husk at the point, calls m_21530_ on it, and records its health right after spawn
     * as the baseline that measure subtracts from.
     */
    private static void probe(ServerPlayer player, String role, Vec3 point) {
        Husk mob = WoodBarrageCapture.testMob(player, point);
        mob.m_21530_();
        PROBES.add(new Probe(role, mob, mob.m_21223_()));
        log("PROBE " + scene() + " role=" + role + " id=" + mob.m_19879_() + " hp=" + mob.m_21223_()
                + " point=" + mob.m_20191_().m_82399_()
                + " armor=" + mob.m_21133_(Attributes.f_22284_)
                + " toughness=" + mob.m_21133_(Attributes.f_22285_));
    }

    /**
     * Gives the owner Strength, records health and energy, presses the technique key and enters
     * stage 3. Setting pressed here makes the next advance compute relative from this tick.
     */
    private static void start(ServerPlayer player) {
        // Strength III for the snapshot scene, otherwise Strength I.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, strengthSnapshot() ? 2 : 0, false, false));
        ownerHP = player.m_21223_();
        initialCE = ce(player);
        KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        pressed = now;
        stage = 3;
        // A Cleave cast counts only with skill 106 and the technique effect present. Other scenes
        // ask the Wood helpers.
        boolean active = cleave()
                ? player.getPersistentData().m_128459_("skill") == 106 && player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
                : casting(player);
        log("START " + scene() + " time=" + now + " skill=" + player.getPersistentData().m_128459_("skill")
                + " active=" + active + " ceBefore=" + initialCE
                + " ceAfter=" + ce(player) + " cd=" + cd(player)
                + " strength=" + player.m_21124_(MobEffects.f_19600_).m_19564_()
                + " attackBase=" + player.m_21051_(Attributes.f_22281_).m_22115_()
                + " ownerHP=" + ownerHP);
        // Marks the run invalid if nothing started or, outside Cleave, if the cooldown right after
        // the press is not exactly the registry's value.
        if (!active || !cleave() && cd(player) != AbilityRegistry.find(ability()).vanillaCooldownTicks()) failed = true;
        if (strengthSnapshot()) controllerStrength(player, "PRESS");
    }

    /**
     * Plays one server tick of the scene: it scripts the owner's gaze and motion, the release and
     * cleanup events, logs storms and probes, and ends the scene by completion or by the 500-tick
     * limit.
     */
    private static void advance(ServerPlayer player) {
        // Ticks relative to the planned release; negative while charging.
        relative = (int) (now - pressed) - hold();

        if (follow()) {
            // Scripted owner look direction for each phase.
            int held = (int) (now - pressed);
            // While the key is held, the yaw turns to 15 degrees for held ticks 12..18, so only
            // holds of 20 and 40 reach it.
            ownerYaw = relative < 0 && held >= 12 && held <= 18 ? 15f : 0f;
            // While held, the pitch is -15 with the turned yaw and 0 otherwise. After release it
            // is -65 for 28 ticks, -30 until tick 55, then 0.
            ownerPitch = relative < 0 ? ownerYaw == 0 ? 0 : -15
                    : relative < 28 ? -65 : relative < 55 ? -30 : 0;
            // Ego scenes replace that pitch by storm phase. With several storms, the last one
            // iterated wins.
            if (R2_OR_R3 && ego()) for (WoodFollowEntity block : player.m_284548_()
                    .m_45976_(WoodFollowEntity.class, player.m_20191_().m_82400_(160))) {
                // Look up during rise, cloud and rain, down at the debris afterwards.
                if (block.phase() >= 1 && block.phase() <= 3) ownerPitch = -65;
                else if (block.phase() == 4) ownerPitch = 35;
            }
            player.m_146922_(ownerYaw); player.m_146926_(ownerPitch);
        }

        // For 34 ticks after release, a Z speed of -0.08 is applied. Setting f_19864_ sends the
        // velocity to the client, as the OWNER_MOTION method field states.
        if (movingOwner() && released >= 0 && now - released <= 34) {
            // Move the owner north for 34 ticks after release.
            Vec3 velocity = player.m_20184_();
            player.m_20334_(velocity.f_82479_, velocity.f_82480_, -0.08);
            player.f_19864_ = true;
        }

        if (movingOwner()) log("OWNER_MOTION " + scene() + " time=" + now + " released=" + released
                + " point=" + player.m_20182_() + " start=" + movementStart
                + " velocity=" + player.m_20184_()
                + " distance=" + player.m_20182_().m_82554_(movementStart)
                + " method=velocity_hurtMarked");
        if (terrainWarning() && released >= 0) {
            log("TERRAIN_OWNER_MOTION " + scene() + " time=" + now + " age=" + (now - released)
                    + " point=" + player.m_20182_() + " velocity=" + player.m_20184_()
                    + " method=client_velocity_vanilla_move_packet terrainWritesAfterStart=0");
        }

        // Ego follow scenes need screenshots at 0, 1 and 2 ticks after release.
        if (R2_OR_R3 && ego() && follow() && released >= 0 && now >= released + 5) {
            String missing = "";
            for (int offset = 0; offset <= 2; offset++)
                if (!SCENE_SCREEN_TIMES.contains(released + offset))
                    missing = missing + (missing.isEmpty() ? "" : ",") + offset;
            if (!missing.isEmpty()) {
                failed = true;
                log("INVALID_RELEASE_FRAMES " + scene() + " time=" + now
                        + " release=" + released
                        + " missingOffsets=" + missing
                        + " reason=no_actual_rendered_original");
                stage = 5;
                return;
            }
        }

        // The effect cleanup scene strips the technique effect 10 ticks after the press and then
        // releases. For this scene the hold is 40, so the normal release branch below never runs
        // first.
        if (cleanup() && scene().contains("_effect_") && now - pressed == 10) {
            player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            log("ABORT " + scene() + " time=" + now + " cause=effect_removed");
            KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
            released = now;
        } else if (released < 0 && relative >= 0) {
            if (strengthSnapshot()) {
                // Drop Strength to level I right before release.
                player.m_21195_(MobEffects.f_19600_);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 0, false, false));
                controllerStrength(player, "BEFORE_RELEASE");
            }
            log("RELEASE " + scene() + " time=" + now + " held=" + hold()
                    + " cnt6=" + player.getPersistentData().m_128459_("cnt6")
                    + " cnt1=" + player.getPersistentData().m_128459_("cnt1")
                    + " cnt2=" + player.getPersistentData().m_128459_("cnt2"));
            KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
            released = now;
        }
        // Switches the player to technique 1 24 ticks after release, while the storm is running.
        if (cleanup() && scene().contains("_technique_") && released >= 0 && now == released + 24) {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(data -> {
                data.PlayerCurseTechnique = 1;
                data.syncPlayerVariables(player);
            });
            log("ABORT " + scene() + " time=" + now + " cause=technique_changed");
        }
        // 24 ticks after release, the scene removes the technique effect and sets a new effect and
        // skill value that cleanup must not remove.
        if (scene().equals("Cleanup_engine_replaced_storm_side") && released >= 0 && now == released + 24) {
            MobEffectInstance previous = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            // Replace the technique effect with a foreign one that must survive cleanup.
            player.getPersistentData().m_128347_("skill", 94808);
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 600, 1, false, false));
            // The reference is kept and compared by identity on every later tick of this scene.
            foreignEngine = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            log("ABORT " + scene() + " time=" + now + " cause=engine_replaced newIdentity="
                    + (foreignEngine != previous) + " foreignAmp=" + foreignEngine.m_19564_()
                    + " foreignSkill=" + player.getPersistentData().m_128459_("skill")
                    + " fixtureSkillRestore=true");
        }
        if (foreignEngine != null) {
            // Identity, not equality: a re-applied effect with the same values still counts as not
            // preserved.
            boolean preserved = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) == foreignEngine;
            log("FOREIGN_ENGINE " + scene() + " time=" + now + " preserved=" + preserved
                    + " amp=" + foreignEngine.m_19564_() + " duration=" + foreignEngine.m_19557_());
            if (!preserved) failed = true;
        }

        // Counts entities of each type in a box around the owner grown by 160. The running peaks
        // are logged in MEASURE, and the remaining counts must reach zero there.
        int carriers = player.m_284548_().m_45976_(WoodShootingEntity.class, player.m_20191_().m_82400_(160)).size();
        int pieces = player.m_284548_().m_45976_(WoodFragmentEntity.class, player.m_20191_().m_82400_(160)).size();
        int drops = player.m_284548_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(160)).size();
        peakCarriers = Math.max(peakCarriers, carriers);
        peakPieces = Math.max(peakPieces, pieces);
        peakDrops = Math.max(peakDrops, drops);
        // Every storm near the owner is logged each tick. R3 adds its work counters, and terrain
        // scenes add the warning ground samples.
        for (WoodFollowEntity block : player.m_284548_().m_45976_(WoodFollowEntity.class, player.m_20191_().m_82400_(160))) {
            CompoundTag data = block.stormData();
            if (strengthSnapshot()) log("CONTROLLER_AMPLIFIER " + scene() + " time=" + now
                    + " id=" + block.m_19879_() + " phase=" + block.phase() + " released=" + released
                    + " ownerAmp=" + amplifier(player) + " controllerAmp=" + amplifier(block));
            log("STORM_TICK " + scene() + " time=" + now + " id=" + block.m_19879_() + " phase=" + block.phase()
                    + " age=" + block.stormAge(0) + " radius=" + block.radius() + " charge=" + block.charge()
                    + " size=" + block.side() + " point=" + block.m_20182_() + " ownerPoint=" + player.m_20182_() + " data=" + data);
            if (R3) {
                WoodFollowEntity.WorkStats work = block.workStats();
                log("NATIVE_WORK " + scene() + " time=" + now + " id=" + block.m_19879_()
                        + " phase=" + block.phase()
                        + " targetQueries=" + work.targetQueries()
                        + " targetCandidates=" + work.targetCandidates()
                        + " nativeActivePieces=" + work.nativeActivePieces()
                        + " nativeActivePiecesPeak=" + work.nativeActivePiecesPeak()
                        + " nativeDamageAttempts=" + work.nativeDamageAttempts()
                        + " cosmeticActivePaths=" + work.cosmeticActivePaths()
                        + " cosmeticTerrainQueries=" + work.cosmeticTerrainQueries()
                        + " cosmeticThrottledTicks=" + work.cosmeticThrottledTicks()
                        + " nativeWorkNanos=" + work.nativeWorkNanos()
                        + " nativeWorkNanosPeak=" + work.nativeWorkNanosPeak()
                        + " nanosScope=native_wave_queries_sweep_RangeAttack_wall_elapsed");
            }
            if (block.phase() != 0) log("STORM_DATA " + scene() + " time=" + now + " id=" + block.m_19879_()
                    + " start=" + data.m_128454_("Start") + " rise=" + data.m_128451_("RiseTicks")
                    + " cloud=" + data.m_128451_("CloudTicks") + " waves=" + data.m_128451_("Waves")
                    + " interval=" + data.m_128451_("Interval") + " height=" + data.m_128459_("Height")
                    + " speed=" + data.m_128459_("Speed") + " debris=" + data.m_128451_("DebrisTicks")
                    + " radius=" + data.m_128459_("Radius") + " raw=" + data.m_128459_("Damage")
                    + " rainEnd=" + data.m_128459_("RainEnd") + " end=" + data.m_128459_("End")
                    + " prechargeTicks=" + data.m_128451_("CloudPrechargeTicks")
                    + " collapseTicks=" + data.m_128451_("CloudCollapseTicks"));
            // A sample is logged only when its WarningGroundTime differs from the last one logged,
            // so repeated ticks of one sample are not logged twice.
            if (terrainWarning() && block.phase() != 0
                    && data.m_128454_("WarningGroundTime") != lastWarningSampleTime) {
                // Log each new warning ground sample once.
                lastWarningSampleTime = data.m_128454_("WarningGroundTime");
                ListTag points = data.m_128437_("WarningGround", 10);
                log("WARNING_REFRESH_SAMPLE " + scene() + " time=" + now
                        + " sampleTime=" + lastWarningSampleTime
                        + " sampleAge=" + data.m_128451_("WarningSampleAge")
                        + " warningTicks=" + data.m_128451_("WarningTicks")
                        + " count=" + points.size() + " sampleOwnerY=" + data.m_128459_("WarningGroundOwnerY")
                        + " ownerPoint=" + player.m_20182_());
                for (int i = 0; i < points.size(); i++) {
                    CompoundTag point = points.m_128728_(i);
                    Vec3 offset = new Vec3(point.m_128459_("X"), point.m_128459_("Y"), point.m_128459_("Z"));
                    // X and Z come from the owner's current position plus the offset. Y comes from
                    // the owner height stored with the sample, so drift after sampling shows in
                    // the log.
                    Vec3 actual = new Vec3(player.m_20185_() + offset.f_82479_,
                            data.m_128459_("WarningGroundOwnerY") + offset.f_82480_,
                            player.m_20189_() + offset.f_82481_);
                    // Going 0.026 below the point lands inside the block it rests on. A point at y
                    // 65.0 maps to block 64, whose top is 65.
                    BlockPos surface = BlockPos.m_274561_(actual.f_82479_, actual.f_82480_ - 0.026, actual.f_82481_);
                    log("WARNING_GROUND_SAMPLE " + scene() + " time=" + now
                            + " sampleTime=" + lastWarningSampleTime
                            + " index=" + i + " valid=" + point.m_128471_("Valid") + " relative=" + offset
                            + " point=" + actual
                            + " ownerPoint=" + player.m_20182_()
                            + " sampleOwnerY=" + data.m_128459_("WarningGroundOwnerY")
                            + " surfaceTop=" + (surface.m_123342_() + 1)
                            + " bedrock=" + player.m_284548_().m_8055_(surface).m_60713_(Blocks.f_50752_));
                }
            }
        }
        // Logs each probe's horizontal gap from the owner to its box, which is 0 when the owner is
        // inside the box. A box spanning x 5.2..5.8 with the owner at x 0.5 gives dx = 4.7.
        for (Probe probe : PROBES) {
            Husk mob = probe.mob();
            AABB box = mob.m_20191_();
            double dx = Math.max(Math.max(box.f_82288_ - player.m_20185_(), 0), player.m_20185_() - box.f_82291_);
            double dz = Math.max(Math.max(box.f_82290_ - player.m_20189_(), 0), player.m_20189_() - box.f_82293_);
            log("TARGET_TICK " + scene() + " time=" + now + " role=" + probe.role()
                    + " id=" + mob.m_19879_() + " point=" + box.m_82399_()
                    + " aabbDistance=" + Math.hypot(dx, dz) + " hp=" + mob.m_21223_() + " invulnerableTime=" + mob.f_19802_);
        }

        // Follow scenes stay active while any WoodShootingEntity remains, so the end time waits
        // for those entities and not only the cast.
        boolean active = cleave() ? player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
                : casting(player) || follow() && carriers > 0;
        // ended is set once, on the first inactive tick, and the ABILITY_END line is logged with
        // it.
        if (!active && ended < 0) {
            ended = now;
            log("ABILITY_END " + scene() + " time=" + now + " cd=" + cd(player) + " remaining=" + carriers + " fragments=" + pieces);
        }
        // A scene is measured only after release, 100 ticks past the end, and at least 165 ticks
        // past the release, whichever comes last.
        if (released >= 0 && ended >= 0 && now >= ended + 100 && relative >= 165) {
            measure(player);
            stage = 4;
            wait = 0;
        }
        // A scene still running 500 ticks after the press is marked invalid, measured anyway, and
        // passed over.
        if (now - pressed > 500) {
            failed = true;
            log("INVALID_STUCK " + scene());
            measure(player);
            stage = 4;
            wait = 0;
        }
    }

    /**
     * Returns -1 when the entity has no Strength effect.
     */
    private static int amplifier(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(MobEffects.f_19600_);
        return effect == null ? -1 : effect.m_19564_();
    }

    /**
     * Logs the owner's Strength level beside each nearby storm's level, at the press and just
     * before release.
     */
    private static void controllerStrength(ServerPlayer player, String phase) {
        for (WoodFollowEntity block : player.m_284548_().m_45976_(WoodFollowEntity.class, player.m_20191_().m_82400_(160)))
            log("STRENGTH_CHANGE " + scene() + " time=" + now + " phase=" + phase
                    + " ownerAmp=" + amplifier(player) + " controllerAmp=" + amplifier(block)
                    + " id=" + block.m_19879_());
    }

    private static void tickLog(ServerPlayer player, String phase) {
        log("TICK " + scene() + " time=" + now + " tickPhase=" + phase + " cast=" + casting(player)
                + " cd=" + cd(player) + " cdPresent=" + player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                + " engine=" + player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
                + " skill=" + player.getPersistentData().m_128459_("skill")
                + " cnt6=" + player.getPersistentData().m_128459_("cnt6") + " ce=" + ce(player));
    }

    /**
     * Checks, for each probe, that its health loss matches the summed damage events within 0.015
     * and did not rise by more than 0.01. It also checks protected probes, the center probe, the
     * entity counts left over, and the owner's health and damage.
     */
    private static void measure(ServerPlayer player) {
        int carriers = player.m_284548_().m_45976_(WoodShootingEntity.class, player.m_20191_().m_82400_(160)).size();
        int pieces = player.m_284548_().m_45976_(WoodFragmentEntity.class, player.m_20191_().m_82400_(160)).size();
        int drops = player.m_284548_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(160)).size();
        for (Probe probe : PROBES) {
            double delta = probe.before() - probe.mob().m_21223_();
            double sum = DAMAGE.getOrDefault(probe.mob().m_19879_(), 0.0);
            int hits = HITS.getOrDefault(probe.mob().m_19879_(), 0);
            log("MEASURE_TARGET " + scene() + " role=" + probe.role() + " id=" + probe.mob().m_19879_()
                    + " before=" + probe.before() + " after=" + probe.mob().m_21223_()
                    + " delta=" + delta + " events=" + hits + " eventSum=" + sum);
            if (Math.abs(delta - sum) > 0.015 || delta < -0.01) failed = true;
            if (protectedProbe(probe.role()) && (delta > 0.001 || hits > 0)) failed = true;
            // The center probe must take damage outside cleanup scenes.
            if (!cleanup() && probe.role().equals("Center") && delta <= 0) failed = true;
        }
        log("MEASURE " + scene() + " time=" + now + " release=" + released + " end=" + ended
                + " remaining=" + carriers + " fragments=" + pieces + " drops=" + drops
                + " peakCarriers=" + peakCarriers + " peakFragments=" + peakPieces + " peakDrops=" + peakDrops
                + " ownerBefore=" + ownerHP + " ownerAfter=" + player.m_21223_()
                + " ownerEvents=" + nativeOwnerHits + " ownerDamage=" + ownerDamage
                + " cd=" + cd(player));
        // Any carrier, fragment or dropped item left near the owner, or any damage to the owner,
        // invalidates the scene.
        if (carriers != 0 || pieces != 0 || drops != 0 || nativeOwnerHits != 0 || ownerDamage > 0 || player.m_21223_() < ownerHP - 0.001) failed = true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (!ENABLED || stage != 3 || event.getEntity().m_9236_().f_46443_) return;
        int id = event.getEntity().m_19879_();
        boolean owner = event.getEntity().m_20148_().equals(ownerId);
        // Probes are matched by entity id, the same key used in DAMAGE and HITS.
        if (!owner && PROBES.stream().noneMatch(probe -> probe.mob().m_19879_() == id)) return;
        // Owner hits go to separate counters, which measure requires to stay at zero.
        if (owner) { nativeOwnerHits++; ownerDamage += event.getAmount(); }
        else {
            DAMAGE.merge(id, (double) event.getAmount(), Double::sum);
            HITS.merge(id, 1, Integer::sum);
        }
        Entity direct = event.getSource().m_7640_();
        log("DAMAGE_EVENT " + scene() + " time=" + event.getEntity().m_9236_().m_46467_()
                + " target=" + id + " amount=" + event.getAmount()
                + " direct=" + (direct == null ? -1 : direct.m_19879_())
                + " directType=" + (direct == null ? "none" : direct.getClass().getSimpleName())
                + " source=" + event.getSource().m_19385_()
                + " hpBefore=" + event.getEntity().m_21223_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        if (!ENABLED || stage != 3 || event.getEntity().m_9236_().f_46443_) return;
        if (PROBES.stream().noneMatch(probe -> probe.mob() == event.getEntity())) return;
        log("HURT_EVENT " + scene() + " time=" + event.getEntity().m_9236_().m_46467_()
                + " target=" + event.getEntity().m_19879_() + " amount=" + event.getAmount()
                + " cancelled=" + event.isCanceled() + " invulnerableTime=" + event.getEntity().f_19802_);
    }

    @SubscribeEvent
    public static void frame(RenderGuiEvent.Post event) {
        if (!ENABLED) return;
        if (REVISED) {
            // Counts all frames, and the frames within stage 2, so readinessDiagnostic can tell
            // "no frames" apart from "frames not ready".
            frameCalls++;
            if (stage == 2) stage2FrameCalls++;
        }
        if (output == null || pass >= CASES.length) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (stage == 2) {
            long stamp = System.nanoTime();
            // The reasons are tested in the same order as the readiness condition below.
            // "timing_window" means the frame passed every test and only the two-second window is
            // still open.
            if (REVISED) readyBlockReason = mc.f_91080_ != null ? "screen"
                    : mc.m_91265_() != null ? "overlay"
                    : mc.m_91104_() ? "paused"
                    : Math.abs(mc.f_91073_.m_46467_() - now) > 2 ? "client_server_clock"
                    : Math.abs(mc.f_91074_.m_20186_() - 63) > 0.02 ? "player_height" : "timing_window";
            if (mc.f_91080_ != null || mc.m_91265_() != null || mc.m_91104_()
                    || Math.abs(mc.f_91073_.m_46467_() - now) > 2
                    || Math.abs(mc.f_91074_.m_20186_() - 63) > 0.02) {
                // Any blocked frame breaks the streak, so the next good frame starts a new window.
                readyLast = 0;
                return;
            }
            // A gap longer than 100 ms between good frames also restarts the window and the count.
            if (readyLast == 0 || stamp - readyLast > 100_000_000L) {
                readySince = stamp;
                readyFrames = 0;
            }
            readyLast = stamp;
            readyFrames++;
            // Ready after two seconds of continuous unobstructed frames, at least 40 of them.
            if (!renderReady && stamp - readySince >= 2_000_000_000L && readyFrames >= 40) {
                renderReady = true;
                log("READY " + scene() + " frames=" + readyFrames + " elapsedMs=" + (stamp - readySince) / 1_000_000L);
            }
            return;
        }

        // At most one screenshot per client tick.
        long clientTime = mc.f_91073_.m_46467_();
        // Screens and overlays are never captured, and a tick whose time equals lastScreen is
        // skipped.
        if (stage != 3 || mc.f_91080_ != null || mc.m_91265_() != null || clientTime == lastScreen) return;
        // Checked before lastScreen is updated, so a later frame in the same tick may try again.
        if (WRITES.get() >= MAX_PENDING_PNGS) {
            // A full queue drops a frame, so the run is marked invalid.
            queueSkipped++;
            failed = true;
            if (queueSkipped == 1) log("PNG_QUEUE_FULL " + scene() + " limit=" + MAX_PENDING_PNGS);
            return;
        }
        lastScreen = clientTime;
        // Stays HELD or AFTER from relative when no owned storm is found.
        String phase = relative < 0 ? "HELD" : "AFTER";
        int nativePhase = -1;
        double age = -1, radius = -1;
        float size = -1, charge = -1;
        int id = -1;
        Vec3 visualCenter = Vec3.f_82478_;
        // Uses the first storm owned by the owner and reads its state at the frame's partial tick.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof WoodFollowEntity block) || block.visualOwner() == null
                    || !block.visualOwner().m_20148_().equals(ownerId)) continue;
            nativePhase = block.phase();
            age = block.stormAge(event.getPartialTick());
            radius = block.radius();
            size = block.side();
            charge = block.charge();
            id = block.m_19879_();
            visualCenter = block.visualPosition(event.getPartialTick());
            phase = nativePhase == 0 ? "HELD" : nativePhase == 1 ? "RISE" : nativePhase == 2 ? "CLOUD" : nativePhase == 3 ? "RAIN" : "DEBRIS";
            break;
        }
        WoodFollowRenderer.Stats stats = WoodFollowRenderer.stats(id);
        // Example: "Follow_full_close_side_RISE_t045_g12345.png" means 45 ticks after the press at
        // client time 12345. The t value is relative plus the hold.
        String name = scene() + "_" + phase + "_t" + String.format(Locale.ROOT, "%03d", relative + hold()) + "_g" + clientTime + ".png";
        // A duplicate name means this moment was already saved, so the frame is dropped before its
        // time is recorded.
        if (!SAVED.add(name)) return;
        // Mark the frame time only after the file name is accepted.
        SCENE_SCREEN_TIMES.add(clientTime);
        // Marks the frames at offsets 0, 1 and 2 that the release gate in advance checks.
        if (ego() && follow() && released >= 0 && clientTime >= released && clientTime <= released + 2)
            log("RELEASE_TRANSITION " + scene() + " file=" + name + " offset=" + (clientTime - released)
                    + " clientTime=" + clientTime + " serverTime=" + now
                    + " releaseTime=" + released + " nativePhase=" + nativePhase);
        log("SCREEN " + scene() + " file=" + name + " phase=" + phase + " nativePhase=" + nativePhase
                + " id=" + id
                + " age=" + age + " radius=" + radius + " size=" + size + " charge=" + charge
                + " relative=" + relative + " clientTime=" + clientTime + " serverTime=" + now
                + " camera=" + mc.m_91288_().getClass().getSimpleName()
                + " cameraPoint=" + mc.f_91063_.m_109153_().m_90583_()
                + " cameraYaw=" + mc.f_91063_.m_109153_().m_90590_() + " cameraPitch=" + mc.f_91063_.m_109153_().m_90589_()
                + " pt=" + event.getPartialTick() + " ownerPoint=" + mc.f_91074_.m_20182_()
                + " ownerYaw=" + mc.f_91074_.m_146908_() + " ownerPitch=" + mc.f_91074_.m_146909_()
                + " sideFocusY=" + sideFocusY
                + " sideCameraMode=" + (R3 && areaProbe() ? "opt_in_top_R3" : REVISED ? "phase_focus_" + round() : "baseline_fixed")
                + " sideNominalDistance=" + (scene().contains("_far_") ? "42" : "18")
                + " captureFps=" + mc.f_91066_.m_232035_().m_231551_()
                + " captureFpsScheduleRelative=" + fpsScheduleRelative
                + " egoGazeMode=" + (R2_OR_R3 ? "owner_rotation_debris_ground" : "baseline_owner_rotation")
                + " ownerInterpYaw=" + Mth.m_14179_(event.getPartialTick(), mc.f_91074_.f_19859_, mc.f_91074_.m_146908_())
                + " ownerInterpPitch=" + Mth.m_14179_(event.getPartialTick(), mc.f_91074_.f_19860_, mc.f_91074_.m_146909_())
                + " ownerCameraOverride=false visualCenter=" + visualCenter
                + " renderCloud=" + stats.cloud() + " renderFalling=" + stats.falling() + " renderChips=" + stats.chips()
                + " renderStreaks=" + stats.streaks() + " renderWarnings=" + stats.warnings()
                + " renderCosmeticFalling=" + stats.cosmeticFalling() + " renderQuads=" + stats.quads()
                + " renderPrecharge=" + stats.precharge() + " renderCollapsing=" + stats.collapsing());
        // Logged only when an owned storm was found. With id -1 the stats are still read and
        // written into the SCREEN line.
        if (id >= 0) log("RENDER_STATS " + scene() + " file=" + name + " id=" + id + " time=" + mc.f_91073_.m_46467_() + " phase=" + phase
                + " age=" + age + " cells=" + stats.cells() + " rising=" + stats.rising()
                + " cloud=" + stats.cloud() + " falling=" + stats.falling() + " chips=" + stats.chips()
                + " quads=" + stats.quads() + " streaks=" + stats.streaks()
                + " warnings=" + stats.warnings()
                + " cosmeticFalling=" + stats.cosmeticFalling()
                + " precharge=" + stats.precharge() + " collapsing=" + stats.collapsing()
                + " visualCenter=" + visualCenter);
        // The image is grabbed on the render thread and written on the background executor. The
        // finally block always closes it and decrements WRITES, even when writing fails.
        NativeImage picture = Screenshot.m_92279_(mc.m_91385_());
        peakWrites = Math.max(peakWrites, WRITES.incrementAndGet());
        Util.m_183992_().execute(() -> {
            try {
                picture.m_85066_(output.resolve(name));
            } catch (Exception exception) {
                fail("PNG_ERROR", exception);
            } finally {
                picture.close();
                WRITES.decrementAndGet();
            }
        });
    }

    /**
     * Synchronized because the client, the server and the PNG writer all log. Each line is
     * appended to the measurement file in UTF-8, and a write error marks the run invalid.
     */
    private static synchronized void log(String text) {
        JujutsucraftaddonMod.LOGGER.info("W04C {}", text);
        try {
            Files.writeString(output.resolve("WoodW04Measurements.log"), text + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception exception) {
            failed = true;
            JujutsucraftaddonMod.LOGGER.error("Wood Follow log failed", exception);
        }
    }

    /**
     * Marks the run invalid and logs the label with the exception's text.
     */
    private static void fail(String text, Exception exception) {
        failed = true;
        log(text + " " + exception);
    }

    /**
     * before is the health recorded at spawn, the baseline for the delta that measure computes.
     */
    private record Probe(String role, Husk mob, float before) {
    }
}
