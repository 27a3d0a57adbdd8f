/*
 * Runs a scripted, self-checking capture of the wood barrage and wood shooting techniques, but
 * only when a set of system properties switches it on. On its first client tick it requires a
 * hidden window, then creates a fresh creative test world. The server tick then steps each scene
 * in CASES through world setup, scene preparation, render warmup, key press and hold, release and
 * flight, and a pause. Client and render handlers move the camera, take screenshots and record
 * camera and fog data. Damage handlers and a scan of the runtime log feed a final per-scene
 * measurement. All handlers share state through static fields, and every outcome is appended to a
 * measurement log in the output folder.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.WoodBarrageEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTargeting;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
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
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Focused capture for wood barrage target acquisition, lifecycle, pacing, and damage. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodBarrageTargetCapture {
    /**
     * All four properties must match, or every handler returns at once and the class does nothing.
     * The autocapture property needs the exact value shown, and the other three must be "true".
     */
    private static final boolean ENABLED = "wood:barrage-target".equals(System.getProperty("jjkur.autocapture", ""))
            && Boolean.getBoolean("jjkur.wood.visible") && Boolean.getBoolean("jjkur.wood.barrage")
            && Boolean.getBoolean("jjkur.wood.targettest");
    /**
     * The current milliseconds make each run's world and output folder names unique, so a rerun
     * never reuses an earlier save or earlier screenshots.
     */
    private static final String WORLD = "WoodW02c_" + System.currentTimeMillis();
    /**
     * When true, only two scenes run: the warmup and the no-target overview. Otherwise the full
     * list of fifteen runs.
     */
    private static final boolean DIAGNOSTIC = Boolean.getBoolean("jjkur.wood.barrage.overviewDiagnostic");
    /**
     * The index into this array is pass. The helpers below choose behaviour by name prefix and
     * suffix: an "ego" ending selects the close camera, and "Aim_none_side" plus the "Aim_lost_"
     * scenes use the top-down overview camera.
     */
    private static final String[] CASES = DIAGNOSTIC
            ? new String[]{"Warmup_side", "Aim_none_side"}
            : new String[]{"Warmup_side", "Aim_standing_side", "Aim_moving_side", "Aim_offset_side", "Aim_wall_side",
            "Aim_standing_ego", "Aim_moving_ego", "Aim_offset_ego", "Aim_wall_ego", "Aim_none_side", "Aim_team_side",
            "Aim_lost_range_side", "Aim_lost_dead_side", "Aim_lost_removed_side", "Shooting_full_side"};
    /**
     * Server ticks the technique key stays held before release. Timing values are expressed
     * relative to the release, so the hold runs from -40 up to 0.
     */
    private static final int HOLD = 40;
    /**
     * Screenshots waiting to be written on the background executor. Stage 5 finishes only when
     * this is zero, and the render warmup restarts while it is above zero.
     */
    private static final AtomicInteger WRITES = new AtomicInteger();
    /**
     * Screenshot file names already taken. Adding a name twice fails, so each frame name is
     * written once.
     */
    private static final Set<String> SAVED = new HashSet<>();
    /**
     * Ids of barrage entities that dealt damage to the target. damage() fills it during flight,
     * and measure() clears it and rebuilds it from HIT lines in the runtime log.
     */
    private static final Set<Integer> MAIN_IDS = new HashSet<>();
    private static volatile Path output;
    /**
     * These fields are volatile because the server thread writes them while the client and render
     * handlers read them. stage and pass together select the current step and scene.
     */
    private static volatile Path runtimeLog; private static volatile UUID playerId; private static volatile int stage; private static volatile int pass;
    /**
     * relative starts at -HOLD so the frame handler treats the gap before the first press as the
     * start of the hold. renderReady is set by renderWarmup on the render side and consumed by
     * server stage 2.
     */
    private static volatile int relative = -HOLD; private static volatile boolean failed; private static volatile boolean renderReady;
    private static volatile long serverTime; private static volatile Husk target; private static volatile int visibleFrames;
    /**
     * Per-scene counters. prepare() resets them, and measure() compares them with the target's
     * health drop.
     */
    private static int wait; private static int hurtEvents; private static int damageEvents; private static int mainDamageEvents; private static int peakFragments; private static int totalVisibleFrames; private static double damageSum; private static double scriptedHpLoss; private static boolean targetLost; private static volatile float guidedYaw;
    /**
     * renderedTime holds the client game time of the last screenshot, which limits screenshots to
     * one per client tick.
     */
    private static float before; private static long started; private static long pressedAt; private static long releasedAt; private static long renderedTime = Long.MIN_VALUE;
    /**
     * Warmup bookkeeping. It is reset whenever renderWarmup sees a new pass, so every scene warms
     * up from zero.
     */
    private static int renderWarmupPass = -1; private static int renderWarmupFrames; private static int renderWarmupReadbacks; private static long renderWarmupSinceNanos; private static long renderWarmupLastNanos; private static long renderWarmupReadbackTime = Long.MIN_VALUE;
    /**
     * An armor stand used only as the camera entity. The overview height is computed once per pass
     * and cached together with that pass number.
     */
    private static ArmorStand camera; private static int overviewCameraPass = -1; private static double overviewCameraY;
    /**
     * Pass and time markers that throttle camera telemetry and tie fog readings to the scene they
     * came from.
     */
    private static int cameraTelemetryPass = -1; private static int terrainFogPass = -1; private static long cameraTelemetryTime = Long.MIN_VALUE; private static long terrainFogTime = Long.MIN_VALUE;
    private static float terrainFogNear = Float.NaN; private static float terrainFogFar = Float.NaN; private static boolean terrainFogCanceled; private static String terrainFogShape = "unknown";
    private WoodBarrageTargetCapture() {}

    /**
     * Every predicate reads CASES[pass], so none may be called once pass has reached CASES.length.
     * The callers guard against that with their pass checks.
     */
    private static String scene() { return CASES[pass]; } private static boolean shooting() { return scene().equals("Shooting_full_side"); }
    private static boolean moving() { return scene().startsWith("Aim_moving_"); } private static boolean lossScene() { return scene().startsWith("Aim_lost_"); }
    private static boolean overviewScene() { return scene().equals("Aim_none_side") || lossScene(); }

    /**
     * Runs once per client tick after the tick ends. It does one-time world creation, the timeout
     * and finish steps, camera placement, and client-side look control.
     */
    @SubscribeEvent public static void clientTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return; Minecraft mc = Minecraft.m_91087_();
        try {
            // The first enabled tick does only the setup and returns. Everything below waits for
            // the world, the player and the integrated server to exist.
            if (started == 0L) {
                started = System.currentTimeMillis();
                output = Path.of(System.getProperty("jjkur.wood.output", "build/WoodCapture"))
                        .toAbsolutePath().resolve(WORLD); runtimeLog = mc.f_91069_.toPath().resolve("logs/latest.log")
                        .toAbsolutePath().normalize(); Files.createDirectories(output);
                // If the window is visible, the exception reaches the catch, which sets stage 5,
                // so the run ends without creating a world.
                boolean hidden = GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE; log("WINDOW hidden=" + hidden + " flag=" + Boolean.getBoolean("jjkur.wood.barrage.hiddenCapture"));
                if (!hidden) throw new IllegalStateException("W02c requires an invisible GLFW window before creating its private test world");
                // Sets the master sound source option to 0.0 before the world is created.
                mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D); mc.f_91066_.m_92169_();
                // A creative world on normal difficulty with default game rules. Together with the
                // fixed seed 4801 and the chosen preset below, terrain is the same on every run.
                LevelSettings settings = new LevelSettings(
                        "Wood W02c Current View Test", GameType.CREATIVE, false, Difficulty.NORMAL, true, new GameRules(),
                        WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(4801L, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                // These numbers restate constants used in serverTick and renderWarmup, so a change
                // to any of them needs the matching change here to keep the log accurate.
                log("CONFIG hold=" + HOLD + " moveStart=4 moveEnd=35 movePerTick=0.28 lookYawStart=30 lookYawEnd=-30 lossAt=28 warmupFps=20 warmupSeconds=4 scenes=" + CASES.length + " world=" + WORLD + " diagnostic=" + DIAGNOSTIC + " fullSuite=" + !DIAGNOSTIC);
                log("RUNTIME_LOG path=" + runtimeLog + " parse=ASCII-byte-snapshot"); return;
            }
            // After ten minutes (600000 ms) in any stage except finished, the run is marked failed
            // and forced into stage 5, which still waits for pending PNG writes.
            if (System.currentTimeMillis() - started > 600000L && stage != 6) { failed = true; log("TIMEOUT stage=" + stage); stage = 5; }
            // Stage 5 waits until every queued screenshot is written, then logs the summary once
            // and moves to stage 6, so this block cannot repeat.
            if (stage == 5 && WRITES.get() == 0) { stage = 6; log("RESULT invalid=" + failed + " scenes=" + pass + " visibleFrames="
                    + totalVisibleFrames + " pngs=" + SAVED.size() + " world=" + WORLD + " diagnostic=" + DIAGNOSTIC
                    + " fullSuite=" + !DIAGNOSTIC); mc.m_91395_(); return; }
            if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) return;
            if (playerId == null) playerId = mc.f_91074_.m_20148_();
            // The camera stand is created once at a fixed spot; frameCamera repositions it every
            // tick.
            if (camera == null) camera = new ArmorStand(mc.f_91073_, 48.0D, 77.0D, 25.0D);
            if (pass < CASES.length) frameCamera(mc);
            if (stage == 2) mc.f_91065_.m_93076_().m_93795_(false);
            // In the no-target scene, and after a loss scene drops its target, the client's player
            // rotation is set to the yaw the server computed. The client view then follows the
            // same 30 to -30 sweep.
            if (stage == 3 && (scene().equals("Aim_none_side") || targetLost)) {
                mc.f_91074_.m_146922_(guidedYaw); mc.f_91074_.m_5616_(guidedYaw); mc.f_91074_.m_146926_(0.0F);
            }
        } catch (Exception ex) { fail("CLIENT_ERROR", ex); stage = 5; }
    }

    /**
     * Overview scenes get a computed top-down pose. All other scenes are framed by
     * WoodBarrageCapture, with the close view chosen by the "ego" suffix.
     */
    private static void frameCamera(Minecraft mc) {
        if (!overviewScene()) { WoodBarrageCapture.frameCamera(mc, camera, scene().endsWith("ego")); return; }
        // The height is worked out once per pass from the current window aspect and field of view,
        // then reused every tick of that scene.
        if (overviewCameraPass != pass) {
            double aspect = (double) mc.m_91268_().m_85441_() / (double) mc.m_91268_().m_85442_();
            double tangent = Math.tan(Math.toRadians(mc.f_91066_.m_231837_().m_231551_() * 0.5D));
            // Top-down camera high enough that the whole evidence box fits into the view
            overviewCameraY = Math.max(145.0D, 72.0D + Math.max(58.0D, 50.5D / aspect) / tangent + 8.0D);
            // Example with fov 70 and aspect 16/9: tangent is 0.700, and max(58, 50.5/1.778 =
            // 28.4) is 58, so Y = 72 + 58/0.700 + 8 = 162.8. That gives halfZ = 90.8 * 0.700 =
            // 63.6 and halfX = 113, both beyond 58 and 50.5, so the check passes. The 8-block
            // margin keeps this true, and 145 is the lowest height allowed.
            double halfZ = (overviewCameraY - 72.0D) * tangent;
            double halfX = halfZ * aspect;
            // A half-size of 58 around z=48 covers z -10 to 106, and 50.5 around x=0.5 covers x
            // -50 to 51. A smaller view throws, and the catch then ends the run.
            if (halfZ < 58.0D || halfX < 50.5D) {
                throw new IllegalStateException("W02c overview does not cover its evidence box");
            }
            overviewCameraPass = pass;
            log("CAMERA " + scene() + " kind=overview position=(0.5," + overviewCameraY + ",48.0) yaw=0 pitch=90 fov="
                    + mc.f_91066_.m_231837_().m_231551_() + " aspect=" + aspect + " halfX=" + halfX + " halfZ=" + halfZ
                    + " bounds=x[-50,50],z[-10,100],y[63,72] covered=true commandedOnly=true");
        }
        // Each coordinate and angle is written both through the setter and into the entity's other
        // position and rotation fields. Every copy then holds the same pose, looking straight down
        // with pitch 90 and yaw 0.
        camera.m_6034_(0.5D, overviewCameraY, 48.0D); camera.f_19854_ = 0.5D; camera.f_19855_ = overviewCameraY; camera.f_19856_ = 48.0D;
        camera.m_146922_(0.0F); camera.f_19859_ = 0.0F; camera.m_5616_(0.0F); camera.f_20886_ = 0.0F; camera.m_146926_(90.0F); camera.f_19860_ = 90.0F;
        // The stand becomes the view entity. renderedCamera later checks this by comparing the
        // view entity with camera.
        mc.m_91118_(camera); mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    /**
     * Records terrain fog distances for overview scenes during warmup and flight. Lowest priority
     * and receiving canceled events mean the values seen are those left after other listeners have
     * run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true) public static void terrainFog(ViewportEvent.RenderFog event) {
        if (!ENABLED || output == null || pass >= CASES.length || stage < 2 || stage > 3 || !overviewScene()
                || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        terrainFogPass = pass; terrainFogTime = mc.f_91073_.m_46467_(); terrainFogNear = event.getNearPlaneDistance();
        terrainFogFar = event.getFarPlaneDistance(); terrainFogShape = event.getFogShape().toString(); terrainFogCanceled = event.isCanceled();
    }

    /**
     * Logs the actual rendered camera pose, view distance and the latest fog readings for overview
     * scenes, at most once every 5 client game ticks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void renderedCamera(TickEvent.RenderTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END || output == null || pass >= CASES.length || stage < 2
                || stage > 3 || !overviewScene()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        long now = mc.f_91073_.m_46467_();
        // A new pass clears the throttle, so the first rendered frame of each scene is always
        // logged.
        if (cameraTelemetryPass != pass) { cameraTelemetryPass = pass; cameraTelemetryTime = Long.MIN_VALUE; }
        if (cameraTelemetryTime != Long.MIN_VALUE && now - cameraTelemetryTime < 5L) return;
        cameraTelemetryTime = now;
        Camera actual = mc.f_91063_.m_109153_(); Entity entity = mc.m_91288_();
        log("RENDER_CAMERA " + scene() + " stage=" + stage + " relative=" + relative + " clientTime=" + now
                + " serverTime=" + serverTime + " pt=" + event.renderTickTime + " position=" + actual.m_90583_()
                + " yaw=" + actual.m_90590_() + " pitch=" + actual.m_90589_() + " entity=" + (entity == null
                ? "null" : entity.getClass().getSimpleName()) + " entityMatchesCommand=" + (entity == camera)
                + " cameraType=" + mc.f_91066_.m_92176_() + " entityPosition=" + (entity == null
                ? "null" : entity.m_20182_()) + " entityYaw=" + (entity == null ? Float.NaN : entity.m_146908_())
                + " entityPitch=" + (entity == null ? Float.NaN : entity.m_146909_()) + " ownerYaw=" + mc.f_91074_.m_146908_()
                + " ownerPitch=" + mc.f_91074_.m_146909_() + " fov=" + mc.f_91066_.m_231837_().m_231551_()
                + " renderDistanceChunks=" + mc.f_91066_.m_231984_().m_231551_()
                + " effectiveRenderDistanceChunks=" + mc.f_91066_.m_193772_()
                + " renderDistanceBlocks=" + mc.f_91063_.m_109152_()
                + " fogPass=" + terrainFogPass + " fogTime=" + terrainFogTime + " fogNear=" + terrainFogNear
                + " fogFar=" + terrainFogFar + " fogShape=" + terrainFogShape + " fogCanceled=" + terrainFogCanceled
                + " distanceToBoxCenter=" + actual.m_90583_().m_82554_(new Vec3(0.5D, 67.5D, 48.0D)));
    }

    /**
     * Drives the scene state machine on the server thread. Nothing runs until the client has
     * recorded the player id, and nothing runs once stage 5 is reached.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void serverTick(TickEvent.ServerTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END || playerId == null || stage >= 5) return;
        ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId); if (player == null) return;
        try {
            long now = player.m_284548_().m_46467_(); serverTime = now;
            // Stages: 0 world setup, 1 scene preparation, 2 render warmup, 3 cast and flight, 4 pause between scenes
            if (stage == 0 && ++wait >= 50) {
                command(player, "gamerule doMobSpawning false"); command(player, "gamerule doDaylightCycle false");
                command(player, "time set noon"); command(player, "fill -25 62 -5 25 62 90 minecraft:stone");
                JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(player.m_284548_());
                // Sets the base mod's map config and the addon game rule once, before the first
                // scene is prepared.
                map.config_doVanillaMobSpawning = true; map.syncData(player.m_284548_());
                player.m_284548_().m_46469_().m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA).m_46246_(false, event.getServer()); stage = 1; wait = 0; return;
            }
            // Waits 30 ticks before each scene's preparation so that removals and teleports from
            // the previous scene have settled.
            if (stage == 1 && ++wait >= 30) { prepare(player); stage = 2; wait = 0; return; }
            // Needs at least 25 ticks in stage 2 and a finished render warmup. prepare() clears
            // renderReady, so every scene must warm up again.
            if (stage == 2 && ++wait >= 25 && renderReady) {
                // The no-target scene is valid only with no mob. Every other scene needs a mob
                // that is alive and not removed before the key is pressed.
                boolean validTarget = scene().equals("Aim_none_side") ? target == null
                        : target != null && target.m_6084_() && !target.m_213877_();
                log("TARGET_READY " + scene() + " valid=" + validTarget + " target=" + (target == null ? -1
                        : target.m_19879_()) + " alive=" + (target != null && target.m_6084_()) + " removed=" + (target != null
                        && target.m_213877_()) + " reason=" + (target == null ? "none" : target.m_146911_())
                        + " time=" + now);
                if (!validTarget) { failed = true; log("INVALID_TARGET " + scene() + " before native START"); stage = 5; return; }
                // Health at the start of the hold, used by measure() as the baseline. It is 0 when
                // the scene has no target.
                before = target == null ? 0.0F : target.m_21223_();
                // Adds an effect lasting Integer.MAX_VALUE ticks at amplifier 0, with the two
                // flags false.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 0, false, false));
                // The base mod's own key-press procedure starts the technique, and pressedAt marks
                // tick 0 of the 40-tick hold.
                KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                pressedAt = now; relative = -HOLD; MobEffectInstance cooldown = player.m_21124_(
                        JujutsucraftModMobEffects.COOLDOWN_TIME.get());
                // The cooldown expected right after the press comes from the registry entry for
                // whichever technique this scene uses.
                int expected = AbilityRegistry.find(shooting() ? "wood_shooting" : "wood_shooting_barrage").vanillaCooldownTicks();
                boolean active = shooting() ? WoodTechnique.isCasting(player) : WoodBarrageTechnique.casting(player);
                log("START " + scene() + " hp=" + before + " time=" + now + " skill="
                        + player.getPersistentData().m_128459_("skill"));
                log("COOLDOWN " + scene() + " ticks=" + (cooldown == null ? 0 : cooldown.m_19557_()) + " expected=" + expected + " active=" + active);
                // A missing or wrong cooldown, or a technique that is not casting, marks the run
                // failed, but the scene still moves on to stage 3.
                if (cooldown == null || cooldown.m_19557_() != expected || !active) failed = true; stage = 3; return;
            }
            if (stage == 3) {
                // held counts server ticks since the press. For example, 40 ticks after pressedAt,
                // held is 40 and relative is 0, which is the release tick.
                int held = (int) (now - pressedAt); relative = held - HOLD;
                // Keeps the largest fragment count seen within 160 blocks of the player during
                // this scene.
                peakFragments = Math.max(peakFragments, player.m_284548_().m_45976_(WoodFragmentEntity.class,
                        player.m_20191_().m_82400_(160.0D)).size());
                // Server time advances one tick per call, so held equals HOLD on exactly one tick
                // and the release procedure runs once.
                if (held == HOLD) {
                    releasedAt = now; log("RELEASE " + scene() + " time=" + now + " held=" + held + " cnt6=" + player.getPersistentData().m_128459_("cnt6") + " logs=" + player.m_284548_().m_45976_(WoodBarrageEntity.class, player.m_20191_().m_82400_(128.0D)).size());
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                }
                if (relative >= 0 && relative <= 140 && (scene().equals("Aim_none_side") || lossScene())) {
                    // At 28 ticks after release, a loss scene takes its target away in one of
                    // three ways: health set to 0, the mob removed, or the mob moved 120 blocks
                    // along x. The health lost in the dead case is stored so measure() does not
                    // count it as technique damage.
                    if (lossScene() && relative == 28 && target != null) {
                        float lossBefore = target.m_21223_(); String reason;
                        if (scene().equals("Aim_lost_dead_side")) { target.m_21153_(0.0F); scriptedHpLoss = lossBefore - target.m_21223_(); reason = "dead"; }
                        else if (scene().equals("Aim_lost_removed_side")) { target.m_146870_(); reason = "removed"; }
                        else { target.m_6478_(MoverType.SELF, new Vec3(120.0D, 0.0D, 0.0D)); target.m_20256_(Vec3.f_82478_); target.f_19864_ = true; reason = "range"; }
                        targetLost = true;
                        log("TARGET_LOST " + scene() + " reason=" + reason + " relative=" + relative + " time=" + now + " before=" + lossBefore + " after=" + target.m_21223_() + " scriptedHpLoss=" + scriptedHpLoss + " alive=" + target.m_6084_() + " removed=" + target.m_213877_());
                    }
                    if (scene().equals("Aim_none_side") || targetLost) {
                        // Sweep the look direction from 30 to -30 degrees over the remaining flight
                        int first = targetLost ? 28 : 0; int span = targetLost ? 80 : 108;
                        // Example without a loss: first is 0 and span is 108, so relative 54 gives
                        // 0.5 and a yaw of 0, and relative 108 onward stays at -30. After a loss,
                        // first is 28 and span is 80, so relative 68 gives 0.
                        guidedYaw = (float) (30.0D - 60.0D * Math.min(1.0D, Math.max(0.0D, (double) (relative - first) / span)));
                        player.m_146922_(guidedYaw); player.m_5616_(guidedYaw); player.m_146926_(0.0F);
                    }
                    log("LOOK_TICK " + scene() + " relative=" + relative + " time=" + now + " eye=" + player.m_146892_() + " look=" + player.m_20252_(1.0F) + " yaw=" + player.m_146908_() + " point=" + WoodBarrageTargeting.lookPoint(player) + " targetLost=" + targetLost);
                }
                // Logs the target's centre and health every flight tick from 0 to 140 in all
                // scenes that have a target.
                if (relative >= 0 && relative <= 140 && target != null) {
                    Vec3 nativeMotion = target.m_20184_();
                    // Moving scenes cancel the mob's own velocity each tick and push it 0.28
                    // blocks along x on ticks 4 through 35. That is 32 ticks, or 8.96 blocks in
                    // all.
                    if (moving()) {
                        target.m_20256_(Vec3.f_82478_);
                        if (relative >= 4 && relative <= 35) {
                            target.m_6478_(MoverType.SELF, new Vec3(0.28D, 0.0D, 0.0D));
                        }
                        target.f_19864_ = true;
                    }
                    log("TARGET_TICK " + scene() + " relative=" + relative + " time=" + now + " point=" + target.m_20191_().m_82399_() + " nativeMotion=" + nativeMotion + " hp=" + target.m_21223_() + " alive=" + target.m_6084_());
                }
                // At 145 ticks after release, the technique is pressed and released again. This
                // passes only if neither technique starts casting and a cooldown effect is
                // present.
                if (relative == 145) {
                    KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player); boolean blocked = !WoodTechnique.isCasting(player) && !WoodBarrageTechnique.casting(player);
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player); MobEffectInstance cooldown = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()); log("RECAST " + scene() + " blocked=" + blocked + " ticks=" + (cooldown == null ? 0 : cooldown.m_19557_())); if (!blocked || cooldown == null) failed = true;
                }
                // measure() runs at 175 ticks after release, after the 140-tick logging window and
                // the recast at 145. Stage 4 then pauses the scene.
                if (relative >= 175) { measure(player); stage = 4; wait = 0; } return;
            }
            // After a 20-tick pause, the run moves to the next scene's preparation. After the last
            // scene it moves to stage 5, which hands the finish to the client tick.
            if (stage == 4 && ++wait >= 20) { if (++pass >= CASES.length) stage = 5; else { stage = 1; wait = 0; } }
        } catch (Exception ex) { fail("SERVER_ERROR", ex); stage = 5; }
    }

    /**
     * Runs a command through the server's dispatcher with a source built from the player and the
     * argument 4. The result is ignored, so a failed command is not detected here.
     */
    private static void command(ServerPlayer player, String command) { player.m_284548_().m_7654_().m_129892_().m_230957_(player.m_20203_().m_81325_(4).m_81324_(), command); }
    /**
     * Resets the player and the arena for the current scene. The previous target is removed first,
     * so at most one test mob exists.
     */
    private static void prepare(ServerPlayer player) {
        renderReady = false;
        if (target != null) target.m_146870_(); target = null; player.m_21219_(); player.getPersistentData().m_128347_("skill", 0.0D); SetWoodProcedure.set(player);
        // Selects technique 5 for the shooting scene and 6 for the barrage scenes, locks the
        // selection, and fills curse power to 10000 so cost never blocks a cast.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(vars -> { vars.SecondTechnique = false; vars.PlayerSelectCurseTechnique = shooting() ? 5.0D : 6.0D; vars.noChangeTechnique = true; vars.PlayerCursePowerMAX = 10000.0D; vars.PlayerCursePower = 10000.0D; vars.syncPlayerVariables(player); });
        // Offset scenes face 8 degrees, the no-target scene starts at 30 to match the start of the
        // sweep, and all other scenes face 0. The player is then teleported to the same spot on
        // the floor each time.
        float yaw = scene().startsWith("Aim_offset_") ? 8.0F : scene().equals("Aim_none_side") ? 30.0F : 0.0F; guidedYaw = yaw; targetLost = false; scriptedHpLoss = 0.0D; command(player, "tp @s 0.5 63 0.5 " + yaw + " 0");
        // A wall across x -5..5 at z 45, between the player at z 0.5 and the target at z 60.5. It
        // is bedrock for wall scenes and air otherwise, which clears a wall left by an earlier
        // scene.
        command(player, "fill -5 63 45 5 78 45 " + (scene().startsWith("Aim_wall_") ? "minecraft:bedrock" : "minecraft:air"));
        if (!scene().equals("Aim_none_side")) {
            target = WoodBarrageCapture.testMob(player, new Vec3(0.5D, 63.975D, 60.5D));
            // Called on the new mob before it is used. prepare() later logs the result as
            // persistent=.
            target.m_21530_();
        }
        ServerScoreboard scoreboard = player.m_284548_().m_6188_(); PlayerTeam team = scoreboard.m_83489_("WoodTargetTest");
        // The team is created once and reused, with the flag shown set to true. In the team scene
        // the target joins the player's team, and measure() then expects no damage.
        if (team == null) team = scoreboard.m_83492_("WoodTargetTest"); team.m_83355_(true); scoreboard.m_6546_(player.m_6302_(), team);
        if (scene().equals("Aim_team_side") && target != null) scoreboard.m_6546_(target.m_6302_(), team);
        hurtEvents = 0; damageEvents = 0; mainDamageEvents = 0; damageSum = 0.0D; peakFragments = 0; MAIN_IDS.clear(); visibleFrames = 0;
        log("PREPARE " + scene() + " target=" + (target == null ? -1 : target.m_19879_()) + " hp=" + (target == null ? 0.0F : target.m_21223_()) + " yaw=" + yaw + " friendlyFire=true persistent=" + (target != null && target.m_21532_()) + " caseNumber=" + (pass + 1) + " time=" + player.m_284548_().m_46467_());
    }

    private static void measure(ServerPlayer player) {
        // Matches the HIT lines in the runtime log. Group 1 is the barrage entity id, group 3 the
        // target entity id, and group 7 the health delta.
        MAIN_IDS.clear(); mainDamageEvents = 0; Pattern hit = Pattern.compile("W02 HIT id=(\\d+) index=(\\d+) target=(\\d+) raw=([^ ]+) before=([^ ]+) after=([^ ]+) delta=([0-9.Ee+-]+)");
        // Count hits on the current target from the runtime log
        if (target != null) try {
            // ISO-8859-1 maps every byte to one character, so any byte content reads without a
            // decoding error. The whole file is read, and lines from earlier scenes are left out
            // by the target id filter below.
            String snapshot = Files.readString(runtimeLog, StandardCharsets.ISO_8859_1);
            log("CONTACT_SCAN " + scene() + " path=" + runtimeLog + " bytes=" + snapshot.length());
            // Each barrage id counts once, and only when its logged delta is positive, so repeated
            // hits from one log do not raise mainDamageEvents.
            snapshot.lines().forEach(line -> { Matcher matcher = hit.matcher(line); if (matcher.find() && Integer.parseInt(matcher.group(3)) == target.m_19879_()) { double delta1 = Double.parseDouble(matcher.group(7)); if (delta1 > 0.0D && MAIN_IDS.add(Integer.parseInt(matcher.group(1)))) mainDamageEvents++; log("CONTACT " + scene() + " id=" + matcher.group(1) + " index=" + matcher.group(2) + " target=" + matcher.group(3) + " delta=" + delta1); } });
        } catch (Exception ex) { fail("CONTACT_ERROR", ex); }
        // Health drop not caused by the script. For example, before 20, after 5 and no scripted
        // loss give 15. In the dead scene, the health set to 0 at tick 28 is taken away again.
        double after = target == null ? 0.0D : target.m_21223_(); double delta = before - after - scriptedHpLoss;
        log("MEASURE " + scene() + " before=" + before + " after=" + after + " delta=" + delta + " hurtEvents=" + hurtEvents + " damageEvents=" + damageEvents + " mainDamageEvents=" + mainDamageEvents + " mainHits=" + MAIN_IDS.size() + " misses=" + (shooting() ? 0 : 10 - MAIN_IDS.size()) + " damageSum=" + damageSum + " scriptedHpLoss=" + scriptedHpLoss + " fragments=" + peakFragments + " visibleFrames=" + visibleFrames + " release=" + releasedAt + " time=" + player.m_284548_().m_46467_());
        // Every scene needs the damage events to add up to the health drop within 0.001, and at
        // least two sightings of fired shots across its frames.
        if (Math.abs(delta - damageSum) > 0.001D || visibleFrames < 2) failed = true;
        // Standing, offset and warmup scenes need all ten barrage ids to hit. Moving needs some
        // but not all ten. Wall, team and no-target need no damage at all. Shooting needs a fixed
        // total within 0.01. Loss scenes have only the shared checks above.
        if (scene().equals("Warmup_side") || scene().startsWith("Aim_standing_") || scene().startsWith("Aim_offset_")) { if (MAIN_IDS.size() != 10 || delta <= 0.0D) failed = true; }
        else if (moving()) { if (MAIN_IDS.isEmpty() || MAIN_IDS.size() == 10 || delta <= 0.0D) failed = true; }
        else if (scene().startsWith("Aim_wall_") || scene().equals("Aim_team_side") || scene().equals("Aim_none_side")) { if (delta != 0.0D || damageEvents != 0) failed = true; }
        else if (shooting() && Math.abs(delta - 415.84002685546875D) > 0.01D) failed = true;
    }

    /**
     * Counts hurt events on the current target during flight, skipping any that fire on the client
     * copy of the level.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void hurt(LivingHurtEvent event) { if (!ENABLED || stage != 3 || event.getEntity() != target || event.getEntity().m_9236_().m_5776_()) return; hurtEvents++; log("HURT " + scene() + " amount=" + event.getAmount() + " relative=" + relative + " type=" + event.getSource().m_19385_()); }
    /**
     * Adds each damage amount to damageSum, which must equal the measured health drop. When the
     * direct source is a barrage log, its id is recorded as a hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void damage(LivingDamageEvent event) { if (!ENABLED || stage != 3 || event.getEntity() != target || event.getEntity().m_9236_().m_5776_()) return; damageEvents++; damageSum += event.getAmount(); Entity direct = event.getSource().m_7640_(); if (direct instanceof WoodBarrageEntity) { MAIN_IDS.add(direct.m_19879_()); mainDamageEvents++; } log("DAMAGE " + scene() + " amount=" + event.getAmount() + " healthPre=" + target.m_21223_() + " id=" + (direct == null ? -1 : direct.m_19879_()) + " index=" + (direct instanceof WoodBarrageEntity log ? log.index() : -1) + " time=" + target.m_9236_().m_46467_() + " type=" + event.getSource().m_19385_()); }

    /**
     * During render warmup, it drives renderWarmup. During stage 3, it saves one screenshot per
     * client tick: every 10th tick of the hold and every tick of flight from 0 to 140.
     */
    @SubscribeEvent public static void frame(RenderGuiEvent.Post event) {
        if (!ENABLED || output == null || pass >= CASES.length) return;
        if (stage == 2) { renderWarmup(Minecraft.m_91087_()); return; }
        if (stage != 3) return; int sample = relative;
        // The hold keeps held values 0, 10, 20 and 30, so relative -40 is kept and -35 is skipped.
        // Anything after 140 is skipped.
        if ((sample < 0 && ((sample + HOLD) % 10 != 0)) || sample > 140) return;
        Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null) return; long now = mc.f_91073_.m_46467_(); if (now == renderedTime) return; renderedTime = now;
        // For example, "Aim_moving_side_FLIGHT_t007_g1234.png", or "Warmup_side_HELD_10_g1234.png"
        // during the hold. The game time in the name keeps names unique across repeats.
        String name = scene() + (sample < 0 ? "_HELD_" + (sample + HOLD) : "_FLIGHT_t" + String.format("%03d", sample)) + "_g" + now + ".png"; if (!SAVED.add(name)) return;
        // visibleFrames rises once for each fired, launched shot seen in a frame, so one frame
        // with two shots counts twice.
        for (Entity entity : mc.f_91073_.m_104735_()) if (entity instanceof WoodShootingEntity shot && shot.fired() && now >= shot.launchTime()) {
            visibleFrames++; totalVisibleFrames++; log("FRAME " + name + " id=" + shot.m_19879_() + " index=" + (shot instanceof WoodBarrageEntity log ? log.index() : -1) + " clientTime=" + now + " launchTime=" + shot.launchTime() + " pt=" + event.getPartialTick() + " render=" + shot.visualPosition(event.getPartialTick()) + " size=" + shot.visualSize(event.getPartialTick()) + " serverTime=" + serverTime + " clockDiff=" + (now - serverTime));
        }
        // The framebuffer is read on the render thread, and the PNG is written on the background
        // executor. WRITES goes up before the task is submitted and down in finally, after the
        // image is closed.
        NativeImage snapshot = Screenshot.m_92279_(mc.m_91385_()); WRITES.incrementAndGet();
        Util.m_183992_().execute(() -> { try { snapshot.m_85066_(output.resolve(name)); } catch (Exception ex) { fail("PNG_ERROR", ex); } finally { snapshot.close(); WRITES.decrementAndGet(); } });
    }

    /**
     * Sets renderReady once the client has shown a steady 20 fps or more for at least 4 seconds.
     * It also requires no open screen, no overlay, no pause, no pending writes, and a client clock
     * within 2 ticks of the server.
     */
    private static void renderWarmup(Minecraft mc) {
        long now = System.nanoTime();
        if (renderWarmupPass != pass) {
            renderWarmupPass = pass;
            renderWarmupFrames = 0;
            renderWarmupReadbacks = 0;
            renderWarmupLastNanos = 0L;
            renderWarmupReadbackTime = Long.MIN_VALUE;
        }
        // Any screen, overlay or pause drops readiness and restarts the frame count, but the
        // readbacks already done are kept.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91265_() != null
                || mc.m_91104_()) {
            renderReady = false;
            renderWarmupFrames = 0;
            renderWarmupLastNanos = 0L;
            return;
        }
        long clientTime = mc.f_91073_.m_46467_();
        long clockDiff = clientTime - serverTime;
        // Pending PNG writes, or client and server game times more than 2 ticks apart, also
        // restart the count. Screenshots then line up with the server tick they are labelled with.
        if (WRITES.get() > 0 || Math.abs(clockDiff) > 2L) {
            renderReady = false;
            renderWarmupFrames = 0;
            renderWarmupLastNanos = 0L;
            return;
        }
        if (renderReady) return;
        // A few throwaway framebuffer readbacks before measuring the frame rate
        if (renderWarmupReadbacks < 4) {
            if (renderWarmupReadbackTime == clientTime) return;
            renderWarmupReadbackTime = clientTime;
            NativeImage warmup = Screenshot.m_92279_(mc.m_91385_());
            warmup.close();
            renderWarmupReadbacks++;
            log("WARMUP_READBACK " + scene() + " count=" + renderWarmupReadbacks + " milliseconds="
                    + ((System.nanoTime() - now) / 1_000_000L) + " clientTime=" + clientTime + " serverTime="
                    + serverTime + " clockDiff=" + clockDiff);
            renderWarmupFrames = 0;
            renderWarmupLastNanos = 0L;
            return;
        }
        // A gap of more than 100 ms between frames starts a new measuring window, so a stall
        // cannot be averaged away.
        if (renderWarmupLastNanos == 0L || now - renderWarmupLastNanos > 100_000_000L) {
            renderWarmupFrames = 0;
            renderWarmupSinceNanos = now;
        }
        renderWarmupLastNanos = now;
        renderWarmupFrames++;
        long elapsed = now - renderWarmupSinceNanos;
        // Example: 85 frames over 4.2 s gives about 20.2 fps, so the scene is ready. 80 frames
        // over 4.5 s gives about 17.8, so counting continues in the same window.
        if (elapsed < 4_000_000_000L || renderWarmupFrames < 80) return;
        double fps = (double) renderWarmupFrames * 1_000_000_000.0D / (double) elapsed;
        if (fps < 20.0D) return;
        log("RENDER_READY " + scene() + " frames=" + renderWarmupFrames + " milliseconds="
                + (elapsed / 1_000_000L) + " fps=" + fps + " readbacks=" + renderWarmupReadbacks
                + " clientTime=" + clientTime + " serverTime=" + serverTime + " clockDiff=" + clockDiff
                + " screen=null overlay=null paused=false");
        renderReady = true;
    }
    /**
     * Synchronized because the server, client, render and executor threads all log. Each line goes
     * to the mod logger and is appended to the measurement file, and a write error marks the run
     * failed.
     */
    private static synchronized void log(String line) { JujutsucraftaddonMod.LOGGER.info("W02c {}", line); try { Files.writeString(output.resolve("WoodW02cMeasurements.log"), line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); } catch (Exception ex) { failed = true; JujutsucraftaddonMod.LOGGER.error("W02c log write failed", ex); } }
    /**
     * Marks the run failed and records the exception in both logs. Callers decide whether the
     * stage also jumps to 5.
     */
    private static void fail(String label, Exception ex) { failed = true; log(label + " " + ex); JujutsucraftaddonMod.LOGGER.error("W02c capture failed", ex); }
}
