/*
 * Runs an automated client test that creates a fresh singleplayer save, builds two floor fixtures,
 * and then runs six cases. In each case it casts technique 38 with skill 30 while a Skeleton's
 * arrow is steered down a lane at the player, and it records frames, paused pose snapshots and a
 * server-side arrow trajectory. The client tick handler advances a numbered stage machine, and
 * server work is posted through server(), which refuses any save other than the one named by
 * WORLD. Pose snapshots pause the world, move the client clock to fixed contact ages and read
 * render targets back in onGripPass. Each Session queues PNG writes on one daemon thread, and
 * finish() waits for every session to drain before writing evidence.json, trajectory.csv and
 * autocapture_done.txt.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldGripMesh;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldHandAnchors;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldWorldMesh;
import com.fensafen.jujutsucraftaddon.client.shader.UroFoldGripDistortionEffect;
import com.fensafen.jujutsucraftaddon.client.shader.UroFoldSpaceDistortionEffect;
import com.fensafen.jujutsucraftaddon.client.shader.UroSkyDistortionEffect;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtRadialService;
import com.fensafen.jujutsucraftaddon.util.UroFoldGripGeometry;
import com.fensafen.jujutsucraftaddon.util.UroFoldPoseTimeline;
import com.fensafen.jujutsucraftaddon.util.UroFoldSpaceMath;
import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.system.MemoryUtil;

/** Dev-game-only private-world visibility and transient evidence capture. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroFoldGripAutoCapture {
    /**
     * Both system properties must match: the boolean property jjkur.a146capture must be true and
     * jjkur.autocapture must equal uro:fold. Otherwise every event handler returns at once and
     * onGripPass does nothing.
     */
    private static final boolean ENABLED = Boolean.getBoolean("jjkur.a146capture")
            && "uro:fold".equals(System.getProperty("jjkur.autocapture",
                    ""));
    /**
     * Contact ages, in ticks after the scene's contactTick, at which paused snapshots are taken.
     * The per-case check at stage 3 requires one sample per entry, so seven. In onGripPass,
     * entries up to 7 must show grip pixels and entries of 15 or more must show none.
     */
    private static final int[] SNAPSHOT_TICKS = {1, 2, 3, 5, 7, 15, 23};
    /**
     * Indexed by pass. Indices 0 to 2 use the floor at x=0 and 3 to 5 the floor at x=96 (see
     * centerX), and pass % 3 picks side, ego or near framing. The names also become per-case
     * output folder names and image path prefixes.
     */
    private static final String[] CASE_NAMES = {
            "grass_side", "grass_ego", "grass_near",
            "concrete_side", "concrete_ego", "concrete_near"
    };
    /**
     * The save name differs on every launch because it carries the start time in milliseconds.
     * privateWorld compares the running server's save folder against saves/<WORLD>, so no other
     * world is ever written to.
     */
    private static final String WORLD = "a146_visibility_" + System.currentTimeMillis();
    /**
     * A single daemon writer thread serialises the PNG writes of every Session. Being a daemon, it
     * does not keep the JVM alive, and completeWhenWritten shuts it down after the summary files
     * are written.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "JJKUR-A146-image-writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Every Session ever opened, kept so finish() can close them all and completeWhenWritten can
     * wait until each one has drained.
     */
    private static final List<Session> sessions = new ArrayList<>();
    private static final List<String> results = new ArrayList<>();
    /**
     * Rows are appended by serverTrace on the server thread and later joined into trajectory.csv
     * on the client thread, which is why a concurrent queue is used.
     */
    private static final ConcurrentLinkedQueue<String> trajectory = new ConcurrentLinkedQueue<>();
    /**
     * One JSON object per case, appended in begin() and filled with samples by startSample and
     * onGripPass.
     */
    private static final JsonArray evidenceCases = new JsonArray();
    /**
     * The stage field drives the client state machine in tick(): 0 world setup, 1 settle, 2 live
     * case, 3 wait for the case's writes, 4 gap between cases, 5 forced-fallback probe, then the
     * cleanup checks 9, 6, 7 and 8 in that order. The wait field counts client ticks within a
     * stage and is reset on each transition.
     */
    private static int stage;
    private static int wait;
    /**
     * Index into CASE_NAMES, from 0 to 5, advanced only after a case passes its checks at stage 3.
     */
    private static int pass;
    private static int snapshotIndex;
    private static int snapshotWarmFrames;
    private static int fallbackFrames;
    private static long started;
    private static long savedClientTick;
    /**
     * The volatile fields below are written inside server() lambdas on the server thread and read
     * on the client thread. Long.MIN_VALUE and -1 mean "not yet set", and begin() resets them for
     * each case.
     */
    private static volatile long castTick = Long.MIN_VALUE;
    private static volatile long acceptedTick = Long.MIN_VALUE;
    private static volatile double fixtureGroundY;
    /**
     * Entity id of the current Skeleton, kept so positionFixture can discard it when the next case
     * is placed and the shot can find it again.
     */
    private static volatile int attackerId = -1;
    private static volatile int arrowId = -1;
    private static volatile boolean prepared;
    private static volatile boolean healthDrop;
    private static volatile boolean cleanupComplete;
    private static volatile boolean bendObserved;
    private static volatile float hpBefore;
    private static volatile float hpAfter;
    private static volatile float hpLast;
    private static volatile float hpMin;
    /**
     * The plain fields below are touched only from client-thread event handlers.
     */
    private static boolean shot;
    private static boolean finished;
    private static boolean readyFrame;
    private static boolean snapshotsStarted;
    private static boolean snapshotsComplete;
    /**
     * 0 for the control capture, 1 for the world-only capture and 2 for the full sample. frame()
     * advances it after each paused capture.
     */
    private static int snapshotMode;
    private static boolean worldCaptured;
    private static boolean originalPauseOnLostFocus;
    private static boolean fallbackObserved;
    private static String finalStatus;
    /**
     * Client-only ArmorStand used as the viewpoint for side and near cases. It is null for ego
     * cases and between cases, which makes frameSide do nothing.
     */
    private static ArmorStand camera;
    private static Session session;
    private static Session fallbackSession;
    private static UroSkySurfaceEntity snapshotScene;
    private static Screen previousScreen;
    private static JsonObject caseEvidence;
    private static JsonObject sampleEvidence;
    private static volatile UroSkySurfaceEntity cleanupScene;
    private static volatile Entity cleanupArrow;
    private static volatile Vec3 cleanupAnchor;
    private static volatile Vec3 cleanupOwnerStart;

    private UroFoldGripAutoCapture() {
    }

    /**
     * Client END-phase tick that drives the whole run. The first call starts a world. Later calls,
     * once a level, a player and an integrated server exist, walk the stage machine described on
     * stage and return after at most one transition per tick. Any RuntimeException or IOException
     * ends the run through finish(), with the error text as status.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || finished || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            // First tick only: started doubles as the "already launched" flag, so the world
            // creation below runs once.
            if (started == 0L) {
                started = System.currentTimeMillis();
                // The value of option f_92126_ is kept in originalPauseOnLostFocus and written
                // back by finish() before the run ends.
                originalPauseOnLostFocus = mc.f_91066_.f_92126_;
                mc.f_91066_.f_92126_ = false;
                // Passes 0 to the MASTER sound option and 30 to the option from m_232035_; the log
                // line then reads master back and prints fps=30.
                mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
                mc.f_91066_.m_232035_().m_231514_(30);
                mc.m_91268_().m_166447_(1280, 720);
                // The window must already be hidden. If GLFW reports it visible, the run stops
                // before any world is created.
                if (GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) != GLFW.GLFW_FALSE) {
                    throw new IllegalStateException("A146 window must be hidden at creation");
                }
                JujutsucraftaddonMod.LOGGER.info(
                        "A146 client pid={} hidden=true master={} maxHeapMiB={} fps=30",
                        ProcessHandle.current().pid(),
                        mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_(),
                        Runtime.getRuntime().maxMemory() / 1024L / 1024L);
                // Each listed class must be loaded from a path containing
                // /uro-anime/a146/isolated-build/. Backslashes become slashes first, so a Windows
                // path passes the same test. A single class from elsewhere aborts the run.
                for (Class<?> source : new Class<?>[] {
                        UroFoldGripAutoCapture.class, UroTechniqueHelper.class,
                        UroSkySurfaceEntity.class, UroSkyAnimation.class,
                        UroFoldSpaceMath.class, UroFoldSpaceDistortionEffect.class,
                        UroFoldSpaceDistortionEffect.Events.class, UroSkyDistortionEffect.class,
                        UroSkyDistortionEffect.ForgeEvents.class,
                        UroFoldHandAnchors.Events.class, UroFoldGripDistortionEffect.class,
                        UroFoldGripMesh.class, UroFoldHandAnchors.class,
                        UroFoldGripGeometry.class,
                        ValueRegistry.class,
                        JujutsucraftaddonMod.class
                }) {
                    String location = source.getProtectionDomain().getCodeSource().getLocation()
                            .toExternalForm().replace('\\', '/');
                    if (!location.contains("/uro-anime/a146/isolated-build/")) {
                        throw new IllegalStateException(
                                "A146 mixed runtime source: " + source.getName() + " " + location);
                    }
                    JujutsucraftaddonMod.LOGGER.info("A146 isolated source {} {}",
                            source.getName(), location);
                }
                // Survival mode, normal difficulty, default game rules and seed 14259. The save
                // folder name is WORLD, which privateWorld later requires on every tick.
                LevelSettings settings = new LevelSettings("A146 Fold Visibility",
                        GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(),
                        WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(14259L, false, false), access -> access
                                .m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            }
            // Once a status is set, each tick only polls the sessions until their writes finish.
            if (finalStatus != null) {
                completeWhenWritten(mc);
                return;
            }
            // 900,000 ms is fifteen minutes of wall time, measured from the first tick and
            // covering all stages.
            if (System.currentTimeMillis() - started > 900_000L) {
                finish(mc, "timeout stage=" + stage);
                return;
            }
            // Nothing advances while the world is still loading.
            if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) {
                return;
            }
            // Checked on every tick, so a changed save throws and ends the run.
            privateWorld(mc);
            // Stage 0 waits 40 ticks after the world appears. It then issues command strings for
            // mob spawning, daylight cycle, time, weather and the advancement, and after that
            // builds the fixtures on the server.
            if (stage == 0 && ++wait >= 40) {
                mc.f_91074_.f_108617_.m_246623_("gamerule doMobSpawning false");
                mc.f_91074_.f_108617_.m_246623_("gamerule doDaylightCycle false");
                mc.f_91074_.f_108617_.m_246623_("time set noon");
                mc.f_91074_.f_108617_.m_246623_("weather clear");
                mc.f_91074_.f_108617_
                        .m_246623_("advancement grant @s only jujutsucraftaddon:extension_technique");
                // On the server, this adjusts the mod's spawning settings, reads the ground
                // height, builds both floors and places the player and Skeleton at x=0. Only then
                // does it set prepared, so stage 1 can start counting.
                server(mc, player -> {
                    JujutsucraftModVariables.MapVariables map =
                            JujutsucraftModVariables.MapVariables.get(player.m_284548_());
                    map.config_doVanillaMobSpawning = true;
                    map.syncData(player.m_284548_());
                    player.m_284548_().m_46469_().m_46170_(
                            JujutsucraftaddonModGameRules.JJKU_NO_VANILLA).m_46246_(false,
                            player.m_284548_().m_7654_());
                    player.m_20242_(true);
                    player.m_284548_().m_6325_(0, 0);
                    // fixtureGroundY is the MOTION_BLOCKING_NO_LEAVES height at column 0,0, and
                    // every later block placement, teleport and camera height is derived from it.
                    fixtureGroundY = player.m_284548_().m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
                    decoratePrivateGrass(player);
                    buildPrivateConcrete(player);
                    positionFixture(player, 0.0D);
                    prepared = true;
                    JujutsucraftaddonMod.LOGGER.info(
                            "A146 private fresh flat grass groundY={} native=true trees=2 arrowLaneX=0 concreteX=96",
                            fixtureGroundY);
                });
                // Stage becomes 1 at once on the client, even though the server lambda may not
                // have run yet. That is why stage 1 also checks prepared.
                stage = 1;
                wait = 0;
                return;
            }
            // Stage 1 waits 400 ticks after prepared before the first cast.
            if (stage == 1 && prepared && ++wait >= 400) {
                begin(mc);
                return;
            }
            // Stage 2 runs only after the server lambda in begin() has set castTick, and age
            // counts client level ticks from that cast. Side and near cases re-aim the ArmorStand
            // on every tick, while ego cases (pass % 3 == 1) leave the view alone.
            if (stage == 2 && castTick != Long.MIN_VALUE) {
                long age = mc.f_91073_.m_46467_() - castTick;
                if (pass % 3 != 1) {
                    frameSide(mc);
                }
                // At age 70 the Skeleton shoots once. The arrow it produced is found within 4
                // blocks of it, then moved to the lane centre at the player's m_20188_ height and
                // z=18, with velocity 1.4 toward -z, so it flies straight down the lane at the
                // player. The health trackers are reset just before this, so serverTrace measures
                // from the shot.
                if (age >= 70L && !shot) {
                    shot = true;
                    server(mc, player -> {
                        Entity entity = player.m_284548_().m_6815_(attackerId);
                        if (!(entity instanceof Skeleton attacker) || !attacker.m_6084_()) {
                            throw new IllegalStateException("A146 attacker missing");
                        }
                        hpBefore = player.m_21223_();
                        hpAfter = hpBefore;
                        hpLast = hpBefore;
                        hpMin = hpBefore;
                        healthDrop = false;
                        attacker.m_6504_(player, 1.0F);
                        AbstractArrow arrow = player.m_284548_()
                                .m_6443_(AbstractArrow.class,
                                        attacker.m_20191_().m_82400_(4.0D),
                                        candidate -> candidate.m_19749_() == attacker)
                                .stream().findFirst().orElse(null);
                        // A missing arrow, or a missing or dead Skeleton, stops the run rather
                        // than recording an empty case.
                        if (arrow == null) {
                            throw new IllegalStateException("A146 Skeleton produced no arrow");
                        }
                        arrow.m_6034_(centerX(), player.m_20188_(), 18.0D);
                        arrow.m_20242_(true);
                        arrow.m_20334_(0.0D, 0.0D, -1.4D);
                        arrow.f_19864_ = true;
                        arrowId = arrow.m_19879_();
                        JujutsucraftaddonMod.LOGGER.info(
                                "A146 shot case={} attacker={} arrow={} hp={} windowAge={}",
                                CASE_NAMES[pass], attackerId, arrowId, player.m_21223_(),
                                player.m_284548_().m_46467_() - castTick);
                    });
                }
                // From age 71 to 140 the server looks, on each tick, for a style-1 scene owned by
                // the player that has contacted this arrow. The first such contactTick becomes
                // acceptedTick and is logged once.
                if (age >= 71L && age <= 140L) {
                    server(mc, player -> {
                        hpAfter = player.m_21223_();
                        for (Entity entity : player.m_284548_().m_8583_()) {
                            if (entity instanceof UroSkySurfaceEntity scene
                                    && scene.style() == 1
                                    && scene.ownerId() == player.m_19879_()
                                    && scene.contactEntityId() == arrowId
                                    && acceptedTick == Long.MIN_VALUE) {
                                acceptedTick = scene.contactTick();
                                Entity arrow = player.m_284548_().m_6815_(arrowId);
                                JujutsucraftaddonMod.LOGGER.info(
                                        "A146 accepted case={} contact={} hpBefore={} hpAfter={} arrow={} pos={} velocity={} protected={} anchor={} foot={}",
                                        CASE_NAMES[pass], acceptedTick, hpBefore, hpAfter,
                                        arrowId, arrow == null ? null : arrow.m_20182_(),
                                        arrow == null ? null : arrow.m_20184_(),
                                        arrow != null && UroTechniqueHelper.protects(arrow, player),
                                        scene.m_20182_(), player.m_20182_());
                            }
                        }
                    });
                }
                // At age 160 the session stops accepting images, and stage 3 waits for its queued
                // writes to finish.
                if (age >= 160L) {
                    session.close();
                    stage = 3;
                }
                return;
            }
            // This block handles every stage except a stage 3 whose writes are done. A stage 3
            // with writes still queued falls through every test below and returns, so the per-case
            // evaluation after the block runs only once the session is complete.
            if (stage != 3 || !session.complete()) {
                // Stage 4 is a 100-tick gap before the next case begins.
                if (stage == 4 && ++wait >= 100) {
                    begin(mc);
                    return;
                }
                // Stage 5 ends only after frame() has saved fallback.png and at least 10 ticks
                // have passed. The forced fallback is then turned off, the view goes back to the
                // player, and the player gets a small +x velocity so stage 9 can see it move.
                if (stage == 5 && ++wait >= 10 && fallbackObserved) {
                    stage = 9;
                    wait = 0;
                    UroFoldSpaceDistortionEffect.devForceFallback(false);
                    camera = null;
                    mc.m_91118_(mc.f_91074_);
                    server(mc, player -> {
                        player.m_20334_(0.06D, 0.0D, 0.0D);
                        player.f_19864_ = true;
                    });
                    return;
                }
                // Stage 9, ten ticks later, requires the scene to still sit at the anchor recorded
                // when stage 5 began while the player has moved at least 0.05 from
                // cleanupOwnerStart. Setting PlayerCurseTechnique to 0 afterwards is the technique
                // switch that stage 6 checks.
                if (stage == 9 && ++wait >= 10) {
                    stage = 6;
                    wait = 0;
                    server(mc, player -> {
                        if (!cleanupScene.m_20182_().equals(cleanupAnchor) || player.m_20182_()
                                .m_82554_(cleanupOwnerStart) < 0.05D) {
                            throw new IllegalStateException("A146 frozen anchor fixture failed");
                        }
                        JujutsucraftaddonMod.LOGGER.info(
                                "A146 cleanup frozenAnchor=true ownerMoved={}",
                                player.m_20182_().m_82554_(cleanupOwnerStart));
                        player.m_20256_(Vec3.f_82478_);
                        player.f_19864_ = true;
                        CtRadialService.variables(player).PlayerCurseTechnique = 0.0D;
                    });
                    return;
                }
                // Reached only while fallbackObserved is false, because otherwise the first stage
                // 5 test would already have moved on. That test also raises wait, so 120 counts
                // ticks since stage 5 began.
                if (stage == 5 && wait >= 120) {
                    finish(mc, "fallback frame timeout; scene=" + (cleanupScene == null ? "null" :
                            cleanupScene.m_19879_()) + " removed=" + (cleanupScene != null &&
                            cleanupScene.m_213877_()) + " reason=" +
                            UroFoldSpaceDistortionEffect.fallbackReason());
                    return;
                }
                // Stage 6, eight ticks after the technique switch, requires the scene to report
                // m_213877_, or the run fails as a leak. A fresh scene is then made with technique
                // 38 restored and a 40-tick NEUTRALIZATION effect applied, for stage 7 to check.
                if (stage == 6 && ++wait >= 8) {
                    stage = 7;
                    wait = 0;
                    server(mc, player -> {
                        if (!cleanupScene.m_213877_()) {
                            throw new IllegalStateException("A146 CT switch tail leak");
                        }
                        JujutsucraftaddonMod.LOGGER.info(
                                "A146 cleanup ctSwitch=true afterContact=true");
                        CtRadialService.variables(player).PlayerCurseTechnique = 38.0D;
                        cleanupScene = fixtureScene(player);
                        player.m_7292_(new MobEffectInstance(
                                JujutsucraftModMobEffects.NEUTRALIZATION.get(), 40, 0, false, false));
                    });
                    return;
                }
                // Stage 7 repeats the test for the effect, removes the effect, makes one more
                // scene and calls UroTechniqueHelper.clearAll, which must remove that scene within
                // the same server task. The probe arrow is then given m_146870_, and
                // cleanupComplete lets stage 8 start counting.
                if (stage == 7 && ++wait >= 8) {
                    stage = 8;
                    wait = 0;
                    server(mc, player -> {
                        if (!cleanupScene.m_213877_()) {
                            throw new IllegalStateException("A146 Neutralization tail leak");
                        }
                        JujutsucraftaddonMod.LOGGER.info(
                                "A146 cleanup neutralization=true afterContact=true");
                        player.m_21195_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
                        cleanupScene = fixtureScene(player);
                        UroTechniqueHelper.clearAll();
                        if (!cleanupScene.m_213877_()) {
                            throw new IllegalStateException("A146 clearAll tail leak");
                        }
                        JujutsucraftaddonMod.LOGGER.info(
                                "A146 cleanup clearAll=true afterContact=true");
                        cleanupArrow.m_146870_();
                        cleanupComplete = true;
                    });
                    return;
                }
                // Stage 8 waits 12 ticks after cleanupComplete. It then requires every client
                // cache and server tracker count to be zero and the fallback image to have been
                // seen, and finishes with status complete.
                if (stage == 8 && cleanupComplete && ++wait >= 12) {
                    int caches = UroFoldWorldMesh.cachedScenes();
                    JujutsucraftaddonMod.LOGGER.info(
                            "A146 cleanup clientCaches={} targets={} tracked={} fallbackObserved={}",
                            caches, UroFoldSpaceDistortionEffect.hasTargets(),
                            UroSkySurfaceEntity.trackedFoldScenes(), fallbackObserved);
                    if (caches != 0 || UroFoldSpaceDistortionEffect.hasTargets() ||
                            UroFoldGripDistortionEffect.hasTargets() ||
                            UroFoldGripMesh.cachedScenes() != 0 ||
                            UroSkySurfaceEntity.trackedFoldScenes() != 0) {
                        throw new IllegalStateException("A146 client/server scene cleanup leak");
                    }
                    if (!fallbackObserved) {
                        throw new IllegalStateException("A146 fallback fixture was not rendered");
                    }
                    finish(mc, "complete");
                    return;
                }
                // Any other stage, including stage 3 with writes pending, just waits.
                return;
            }
            // Stage 3 with all writes done records the case summary, which later goes into
            // autocapture_done.txt.
            String result = "case=" + CASE_NAMES[pass] + " accepted=" + acceptedTick + " hpBefore=" + hpBefore
                    + " hpAfter=" + hpAfter + " hpMin=" + hpMin + " healthDrop=" + healthDrop
                    + " realRightBend=" + bendObserved + " frames=" + session.number + " drops=" + session.drops
                    + " errors=" + session.errors;
            results.add(result);
            JujutsucraftaddonMod.LOGGER.info("A146 {}", result);
            // A case passes only if contact was accepted, health never dropped, the arrow bent
            // toward the owner's right, all seven snapshot samples exist, and no image was dropped
            // or failed to write. Any miss ends the whole run rather than skipping to the next
            // case.
            if (acceptedTick == Long.MIN_VALUE || healthDrop || hpAfter < hpBefore || !bendObserved
                    || !snapshotsComplete || caseEvidence.getAsJsonArray("samples").size() !=
                    SNAPSHOT_TICKS.length || session.drops != 0 || session.errors != 0) {
                finish(mc, "invalid technical case " + CASE_NAMES[pass]);
                return;
            }
            // Before each later case, pass is incremented first, so pass 3 is placed at x=96. The
            // view returns to the player, and on the server the technique state and the
            // COOLDOWN_TIME effect are cleared and the fixture is rebuilt at the new centerX.
            if (pass < CASE_NAMES.length - 1) {
                pass++;
                camera = null;
                mc.m_91118_(mc.f_91074_);
                stage = 4;
                wait = 0;
                server(mc, player -> {
                    UroTechniqueHelper.clear(player);
                    player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
                    positionFixture(player, centerX());
                });
                return;
            }
            // After the sixth case, stage 5 forces the fallback path, frames an ArmorStand view
            // using pass 5's near settings and opens the fallback_probe session.
            stage = 5;
            wait = 0;
            UroFoldSpaceDistortionEffect.devForceFallback(true);
            camera = new ArmorStand(mc.f_91073_, centerX() + 8.5D, fixtureGroundY + 8.0D, -8.5D);
            frameSide(mc);
            mc.m_91118_(camera);
            fallbackSession = new Session(outputRoot(mc).resolve("fallback_probe"));
            sessions.add(fallbackSession);
            // On the server, this spawns an arrow 3 up and 4 along +z from the player and makes a
            // scene in contact with it through fixtureScene. It records the scene position and the
            // player's feet as the anchor and start points that stage 9 tests, then nudges the
            // player.
            server(mc, player -> {
                cleanupArrow = EntityType.f_20548_.m_20615_(player.m_284548_());
                if (cleanupArrow == null) {
                    throw new IllegalStateException("A146 cleanup arrow missing");
                }
                cleanupArrow.m_146884_(player.m_20182_().m_82520_(0.0D, 3.0D, 4.0D));
                cleanupArrow.m_20242_(true);
                player.m_284548_().m_7967_(cleanupArrow);
                cleanupScene = fixtureScene(player);
                cleanupAnchor = cleanupScene.m_20182_();
                cleanupOwnerStart = player.m_20182_();
                JujutsucraftaddonMod.LOGGER.info(
                        "A146 fallback fixture scene={} anchor={} feet={} groundY={}",
                        cleanupScene.m_19879_(), cleanupAnchor, cleanupOwnerStart, fixtureGroundY);
                player.m_20334_(0.06D, 0.0D, 0.0D);
                player.f_19864_ = true;
            });
        } catch (RuntimeException | IOException error) {
            // A failure at any stage becomes the final status, so the evidence and done files are
            // still written.
            JujutsucraftaddonMod.LOGGER.error("A146 capture failed", error);
            finish(mc, error.toString());
        }
    }

    /**
     * Passes 0 to 2 use the grass floor centred at x=0; passes 3 to 5 use the concrete floor
     * centred at x=96.
     */
    private static double centerX() {
        return pass < 3 ? 0.0D : 96.0D;
    }

    /**
     * Decorates a disk of radius sqrt(42), about 6.5, on layer fixtureGroundY around the origin,
     * skipping the x=0 column so the arrow lane stays clear. The block cycles with (x+z) mod 3:
     * x=1, z=1 gives remainder 2 and the third block, while x=-1, z=1 gives 0 and the first.
     */
    private static void decoratePrivateGrass(ServerPlayer player) {
        int ground = (int) fixtureGroundY;
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                if (x == 0 || x * x + z * z > 42) {
                    continue;
                }
                Block block = Math.floorMod(x + z, 3) == 0 ? Blocks.f_50111_ :
                        Math.floorMod(x + z, 3) == 1 ? Blocks.f_50112_ : Blocks.f_50034_;
                player.m_284548_().m_7731_(new BlockPos(x, ground, z), block.m_49966_(), 3);
            }
        }
        // Two small trees stand beside the lane at x=-3, z=3 and x=3, z=4. Each is a three-block
        // column from the ground layer up, with leaves on layers 2 to 4 around it.
        for (int x : new int[] {-3, 3}) {
            int z = x < 0 ? 3 : 4;
            for (int y = 0; y < 3; y++) {
                player.m_284548_().m_7731_(new BlockPos(x, ground + y, z),
                        Blocks.f_49999_.m_49966_(), 3);
            }
            for (int y = 2; y <= 4; y++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // On layer 2 the centre is the top of the column, so it is skipped. Layer
                        // 4 keeps only the centre and its four edge neighbours, those with
                        // |dx|+|dz| <= 1.
                        if ((dx == 0 && dz == 0 && y == 2) ||
                                (y == 4 && Math.abs(dx) + Math.abs(dz) > 1)) {
                            continue;
                        }
                        player.m_284548_().m_7731_(new BlockPos(x + dx, ground + y, z + dz),
                                Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true), 3);
                    }
                }
            }
        }
    }

    /**
     * Lays a 49 by 49 slab (x 72..120, z -24..24) one layer below fixtureGroundY, centred on x=96.
     */
    private static void buildPrivateConcrete(ServerPlayer player) {
        int floor = (int) fixtureGroundY - 1;
        for (int x = 72; x <= 120; x++) {
            for (int z = -24; z <= 24; z++) {
                player.m_284548_().m_7731_(new BlockPos(x, floor, z), Blocks.f_50497_.m_49966_(), 3);
            }
        }
        // Then 15 U-shaped marks in a second block, from x offsets -10, -6, -2, 2 and 6 crossed
        // with z offsets -10, -2 and 6. Each mark is two 7-long strips along z at 96+x and 99+x,
        // joined by a 4-long row at z+6. For x=-10, z=-10 the strips sit at x=86 and x=89 from
        // z=-10 to -4, joined along z=-4.
        for (int x = -10; x <= 6; x += 4) {
            for (int z = -10; z <= 6; z += 8) {
                for (int dz = 0; dz <= 6; dz++) {
                    player.m_284548_().m_7731_(new BlockPos(96 + x, floor, z + dz),
                            Blocks.f_50494_.m_49966_(), 3);
                    player.m_284548_().m_7731_(new BlockPos(99 + x, floor, z + dz),
                            Blocks.f_50494_.m_49966_(), 3);
                }
                for (int dx = 0; dx <= 3; dx++) {
                    player.m_284548_().m_7731_(new BlockPos(96 + x + dx, floor, z + 6),
                            Blocks.f_50494_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Removes the previous Skeleton and arrow by their stored ids and teleports the player to (x,
     * fixtureGroundY, 0) with rotation 0 0. It then spawns a new Skeleton 18 blocks along +z at
     * yaw 180, facing back down the lane, and stores its id. A refused spawn throws.
     */
    private static void positionFixture(ServerPlayer player, double x) {
        Entity previous = player.m_284548_().m_6815_(attackerId);
        if (previous != null) {
            previous.m_146870_();
        }
        Entity previousArrow = player.m_284548_().m_6815_(arrowId);
        if (previousArrow != null) {
            previousArrow.m_146870_();
        }
        player.f_8924_.m_129892_().m_230957_(player.m_20203_(),
                "tp @s " + x + " " + fixtureGroundY + " 0 0 0");
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        Skeleton attacker = EntityType.f_20524_.m_20615_(player.m_284548_());
        if (attacker == null) {
            throw new IllegalStateException("A146 Skeleton creation failed");
        }
        attacker.m_7678_(x, fixtureGroundY, 18.0D, 180.0F, 0.0F);
        attacker.m_21557_(true);
        attacker.m_20242_(true);
        attacker.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        if (!player.m_284548_().m_7967_(attacker)) {
            throw new IllegalStateException("A146 Skeleton rejected");
        }
        attackerId = attacker.m_19879_();
    }

    /**
     * Starts one case. It resets every per-case flag and both developer render toggles, sets the
     * camera type and the player's pitch, chooses the viewpoint, opens the case's Session and
     * evidence object, and moves to stage 2. The cast itself happens later on the server, which
     * sets castTick; until then stage 2 idles in tick().
     */
    private static void begin(Minecraft mc) throws IOException {
        shot = false;
        readyFrame = false;
        bendObserved = false;
        acceptedTick = Long.MIN_VALUE;
        arrowId = -1;
        castTick = Long.MIN_VALUE;
        snapshotScene = null;
        snapshotsStarted = false;
        snapshotsComplete = false;
        snapshotMode = 0;
        worldCaptured = false;
        snapshotIndex = 0;
        snapshotWarmFrames = 0;
        UroFoldSpaceDistortionEffect.devOriginalFrame(false);
        UroFoldGripDistortionEffect.devDisableGrip(false);
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.f_91074_.m_146926_(0.0F);
        mc.f_91074_.f_19860_ = 0.0F;
        // Passes 0, 2, 3 and 5 (side and near) look through the ArmorStand; passes 1 and 4 (ego)
        // look through the player.
        if (pass % 3 != 1) {
            camera = new ArmorStand(mc.f_91073_, centerX() + 8.5D, fixtureGroundY + 8.0D, -8.5D);
            frameSide(mc);
            mc.m_91118_(camera);
        } else {
            mc.m_91118_(mc.f_91074_);
        }
        session = new Session(outputRoot(mc).resolve(CASE_NAMES[pass]));
        sessions.add(session);
        caseEvidence = new JsonObject();
        // The evidence labels follow the same pass arithmetic: pass 4, for example, gives surface
        // concrete and view ego.
        caseEvidence.addProperty("surface", pass < 3 ? "grass" : "concrete");
        caseEvidence.addProperty("view", pass % 3 == 1 ? "ego" : pass % 3 == 2 ? "near" : "side");
        caseEvidence.addProperty("ready", CASE_NAMES[pass] + "/ready.png");
        caseEvidence.addProperty("replay",
                "PAUSED reconstructed poses after live age 6; cloth history reset per phase");
        caseEvidence.add("samples", new JsonArray());
        evidenceCases.add(caseEvidence);
        stage = 2;
        // Gives the player technique 38 with selection 30 and 10000 curse power, and turns on the
        // addon's InfusedDomain. It syncs both variable sets, records hpBefore, invokes the key
        // procedure at the player's position, and stores the server level tick as castTick.
        server(mc, player -> {
            JujutsucraftModVariables.PlayerVariables vars = CtRadialService.variables(player);
            vars.PlayerCurseTechnique = 38.0D;
            vars.SecondTechnique = false;
            vars.PlayerCursePower = 10000.0D;
            vars.PlayerSelectCurseTechnique = 30.0D;
            vars.PassiveTechnique = false;
            vars.PhysicalAttack = false;
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY)
                    .ifPresent(addon -> {
                        addon.InfusedDomain = true;
                        addon.syncPlayerVariables(player);
                    });
            vars.syncPlayerVariables(player);
            hpBefore = player.m_21223_();
            hpAfter = hpBefore;
            KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(),
                    player.m_20186_(), player.m_20189_(), player);
            castTick = player.m_284548_().m_46467_();
            JujutsucraftaddonMod.LOGGER.info(
                    "A146 cast case={} tick={} skill=30 ct=38 hp={} attacker={}",
                    CASE_NAMES[pass], castTick, hpBefore, attackerId);
        });
    }

    /**
     * Server level END tick, active during a live case once the arrow id is known. Health is
     * tracked for every player: a fall of more than 1e-5 from the previous tick sets healthDrop,
     * and hpMin keeps the lowest value. Then the first style-1 scene contacting the arrow yields
     * at most one trajectory row per tick, for contact ages 0 to 10.
     */
    @SubscribeEvent
    public static void serverTrace(TickEvent.LevelTickEvent event) {
        if (!ENABLED || finished || event.phase != TickEvent.Phase.END || stage != 2 || arrowId < 0
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        for (ServerPlayer owner : level.m_6907_()) {
            float hp = owner.m_21223_();
            healthDrop |= hp < hpLast - 1.0E-5F;
            hpMin = Math.min(hpMin, hp);
            hpLast = hp;
        }
        Entity arrow = level.m_6815_(arrowId);
        if (arrow == null) {
            return;
        }
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof UroSkySurfaceEntity scene)
                    || scene.style() != 1
                    || scene.contactEntityId() != arrowId) {
                continue;
            }
            long age = level.m_46467_() - scene.contactTick();
            // Outside that window the handler returns without looking at any other scene.
            if (age < 0L || age > 10L) {
                return;
            }
            Entity owner = level.m_6815_(scene.ownerId());
            Vec3 velocity = arrow.m_20184_();
            // From age 5, while the arrow's f_19794_ is false and the owner protects it, a
            // velocity with a positive component along the owner's horizontal right counts as the
            // bend. Right is (-look.z, 0, look.x) normalised, so look (0, 0, -1) gives (1, 0, 0).
            if (age >= 5L && !arrow.f_19794_ && owner != null
                    && UroTechniqueHelper.protects(arrow, owner)) {
                Vec3 look = owner.m_20154_();
                Vec3 ownerRight = new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82541_();
                if (velocity.m_82526_(ownerRight) > 0.0D) {
                    bendObserved = true;
                }
            }
            // The columns match the trajectory.csv header written in completeWhenWritten, and
            // Locale.ROOT keeps the decimal separator a dot.
            String row = String.format(Locale.ROOT, "%d,%d,%d,%d,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%s,%s",
                    pass, level.m_46467_(), scene.contactTick(), age,
                    arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_(),
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    velocity.m_82553_(), owner != null && UroTechniqueHelper.protects(arrow, owner),
                    arrow.f_19794_);
            trajectory.add(row);
            JujutsucraftaddonMod.LOGGER.info("A146 live trajectory {}", row);
            return;
        }
    }

    /**
     * Render START handler that runs the paused snapshot sequence; outside the sequence it forces
     * both developer toggles off on every frame. Within it, every frame sets the toggles for the
     * current snapshotMode and passes contactTick plus the current SNAPSHOT_TICKS entry to the
     * client level's m_104637_. It then steps UroSkyAnimation once, so the scene is posed for that
     * age before frame() captures it.
     */
    @SubscribeEvent
    public static void poseSnapshot(TickEvent.RenderTickEvent event) {
        if (!ENABLED || finished || event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (stage != 2 || snapshotsComplete || finalStatus != null || mc.f_91073_ == null ||
                mc.f_91074_ == null) {
            UroFoldSpaceDistortionEffect.devOriginalFrame(false);
            UroFoldGripDistortionEffect.devDisableGrip(false);
            return;
        }
        // Snapshots start once the owner's scene for this arrow has been in contact for at least 6
        // client ticks. Samples at ages 1 to 5 are therefore posed afterwards rather than seen
        // live.
        if (!snapshotsStarted) {
            snapshotScene = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class,
                    mc.f_91074_.m_20191_().m_82400_(64.0D),
                    scene -> scene.style() == 1
                            && scene.ownerId() == mc.f_91074_.m_19879_()
                            && scene.contactEntityId() == arrowId)
                    .stream().findFirst().orElse(null);
            if (snapshotScene == null || snapshotScene.contactTick() == Long.MIN_VALUE ||
                    mc.f_91073_.m_46467_() - snapshotScene.contactTick() < 6L) {
                return;
            }
            // The live tick and the current screen are saved so resumeSnapshots can put both back.
            savedClientTick = mc.f_91073_.m_46467_();
            previousScreen = mc.f_91080_;
            snapshotsStarted = true;
            // An empty pausing screen holds the world still while the snapshots are taken.
            mc.m_91152_(new Screen(Component.m_237119_()) {
                @Override
                public boolean m_7043_() {
                    return true;
                }

                @Override
                public void m_88315_(GuiGraphics graphics, int x, int y, float partial) {
                }
            });
            startSample();
            JujutsucraftaddonMod.LOGGER.info(
                    "A146 dev-only paused world case={} contact={} firstLiveAge={}",
                    CASE_NAMES[pass], snapshotScene.contactTick(), savedClientTick -
                            snapshotScene.contactTick());
        }
        // Mode 0 renders the original frame, mode 1 only the world pass, mode 2 adds the grip.
        UroFoldSpaceDistortionEffect.devOriginalFrame(snapshotMode == 0);
        UroFoldGripDistortionEffect.devDisableGrip(snapshotMode != 2);
        mc.f_91073_.m_104637_(snapshotScene.contactTick() + SNAPSHOT_TICKS[snapshotIndex]);
        UroSkyAnimation.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Opens the evidence entry for the current SNAPSHOT_TICKS index, holding the file names of its
     * three paused captures. It clears the UroFoldGripMesh cache and resets worldCaptured, so
     * onGripPass reads this sample exactly once.
     */
    private static void startSample() {
        sampleEvidence = new JsonObject();
        int tick = SNAPSHOT_TICKS[snapshotIndex];
        sampleEvidence.addProperty("tick", tick);
        sampleEvidence.addProperty("image", CASE_NAMES[pass] + "/" + sampleName(tick, "sample"));
        sampleEvidence.addProperty("control", CASE_NAMES[pass] + "/" + sampleName(tick, "control"));
        sampleEvidence.addProperty("worldOnly", CASE_NAMES[pass] + "/" +
                sampleName(tick, "world_only"));
        UroFoldGripMesh.clear();
        caseEvidence.getAsJsonArray("samples").add(sampleEvidence);
        worldCaptured = false;
    }

    /**
     * The tick is padded to two digits: tick 5 of kind sample gives t_05_sample.png.
     */
    private static String sampleName(int tick, String kind) {
        return String.format(java.util.Locale.ROOT, "t_%02d_%s.png", tick, kind);
    }

    /**
     * Ends the paused sequence: both toggles go off, the saved tick and screen are restored, and
     * snapshotsComplete is set. When snapshots never started or already finished, only the toggle
     * reset runs, which lets finish() call this in any state.
     */
    private static void resumeSnapshots(Minecraft mc) {
        UroFoldSpaceDistortionEffect.devOriginalFrame(false);
        UroFoldGripDistortionEffect.devDisableGrip(false);
        if (!snapshotsStarted || snapshotsComplete) {
            return;
        }
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_104637_(savedClientTick);
        }
        mc.m_91152_(previousScreen);
        snapshotsComplete = true;
    }

    /**
     * Places the ArmorStand and aims it at a point 0.8 along z from the lane centre. Near cases
     * (pass % 3 == 2) sit at +3.4, +2.7, -3.8 from the lane centre and ground and aim 1.4 above
     * the ground. Side cases sit at +7.2, +5.4, -7.2 and aim 0.8 above it. The f_19854_ to
     * f_19856_ fields receive the same position.
     */
    private static void frameSide(Minecraft mc) {
        if (camera == null) {
            return;
        }
        Vec3 center = new Vec3(centerX(), fixtureGroundY + (pass % 3 == 2 ? 1.4D : 0.8D), 0.8D);
        Vec3 position = pass % 3 == 2 ? new Vec3(centerX() + 3.4D, fixtureGroundY + 2.7D, -3.8D) :
                new Vec3(centerX() + 7.2D, fixtureGroundY + 5.4D, -7.2D);
        camera.m_146884_(position);
        camera.f_19854_ = position.f_82479_;
        camera.f_19855_ = position.f_82480_;
        camera.f_19856_ = position.f_82481_;
        // Yaw is atan2(-dx, dz) and pitch is atan2(-dy, horizontal distance), in degrees, measured
        // from the ArmorStand's m_146892_. For a side case dx is -7.2 and dz is 8.0, so yaw is
        // atan2(7.2, 8.0), about 42 degrees.
        Vec3 aim = center.m_82546_(camera.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(-aim.f_82480_,
                Math.hypot(aim.f_82479_, aim.f_82481_)));
        camera.m_146922_(yaw);
        camera.f_19859_ = yaw;
        camera.m_5616_(yaw);
        camera.f_20886_ = yaw;
        camera.m_146926_(pitch);
        camera.f_19860_ = pitch;
    }

    /**
     * GUI Post handler that captures frames. In stage 5 it waits for the forced fallback frame. In
     * stage 2 it captures the single ready frame, then live frames and paused snapshots, each as a
     * half-size image with one CSV row.
     */
    @SubscribeEvent
    public static void frame(RenderGuiEvent.Post event) {
        if (!ENABLED || finished || finalStatus != null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (stage == 5 && mc.f_91073_ != null && mc.f_91074_ != null) {
            UroSkySurfaceEntity fixture = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class,
                    mc.f_91074_.m_20191_().m_82400_(64.0D),
                    scene -> scene.style() == 1).stream().findFirst().orElse(null);
            // Logging is limited to the first three frames and every 30th frame after that.
            int triangles = fixture == null ? 0 : UroFoldWorldMesh.triangleCount(fixture);
            if (++fallbackFrames <= 3 || fallbackFrames % 30 == 0) {
                JujutsucraftaddonMod.LOGGER.info(
                        "A146 waiting fallback frame={} clientTick={} scene={} contact={} triangles={} anchor={} cells={} cached={} reason={}",
                        fallbackFrames, mc.f_91073_.m_46467_(),
                        fixture == null ? -1 : fixture.m_19879_(),
                        fixture == null ? Long.MIN_VALUE : fixture.contactTick(), triangles,
                        fixture == null ? null : fixture.m_20182_(),
                        fixture == null ? 0 : UroFoldWorldMesh.coveredCells(fixture),
                        UroFoldWorldMesh.cachedScenes(),
                        UroFoldSpaceDistortionEffect.fallbackReason());
            }
            // The fallback counts as observed only when the scene has triangles, its contact age
            // including the partial tick has passed foldGripTicks plus foldBuildTicks, and the
            // world distortion reports not applied this frame. The screenshot is then saved once
            // and the session closed.
            double contactAge = fixture == null ? -1.0D : mc.f_91073_.m_46467_() +
                    mc.getPartialTick() - fixture.contactTick();
            if (!fallbackObserved && triangles > 0 &&
                    contactAge >= fixture.foldGripTicks() + fixture.foldBuildTicks() &&
                    !UroFoldSpaceDistortionEffect.appliedThisFrame()) {
                fallbackObserved = true;
                fallbackSession.saveImage(Screenshot.m_92279_(mc.m_91385_()), "fallback.png");
                fallbackSession.close();
                JujutsucraftaddonMod.LOGGER.info(
                        "A146 forced fallback worldApplied=false groundTriangles={} reason={}",
                        triangles, UroFoldSpaceDistortionEffect.fallbackReason());
            }
            return;
        }
        if (stage != 2 || session == null || castTick == Long.MIN_VALUE || mc.f_91073_ == null ||
                mc.f_91074_ == null) {
            return;
        }
        // Paused captures wait for the third GUI frame in each mode, giving the toggles and the
        // pose two frames to settle; onGripPass accepts the level pass of the frame on which the
        // counter already stands at 2.
        boolean paused = snapshotsStarted && !snapshotsComplete;
        if (paused && ++snapshotWarmFrames < 3) {
            return;
        }
        long castAge = mc.f_91073_.m_46467_() - castTick;
        // Before live age 78 only a single ready frame is captured.
        String alias = null;
        // Frames below cast age 50 are skipped outright. From age 78 on, alias stays null and
        // every GUI frame is captured under its frame number only.
        if (!paused && castAge < 78L) {
            if (castAge < 50L || readyFrame) {
                return;
            }
            readyFrame = true;
            alias = "ready.png";
            caseEvidence.addProperty("readyGripApplied",
                    UroFoldGripDistortionEffect.appliedThisFrame());
            caseEvidence.addProperty("readyGripCaches", UroFoldGripMesh.cachedScenes());
        }
        UroSkySurfaceEntity scene = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class,
                mc.f_91074_.m_20191_().m_82400_(64.0D),
                s -> s.style() == 1).stream().findFirst().orElse(null);
        // With no scene in view, age is measured from acceptedTick, or from the cast when no
        // contact was accepted, and phase reads END or READY accordingly. With a scene,
        // UroFoldPoseTimeline.phase maps the age onto the grip, swing, hold and return durations.
        double now = mc.f_91073_.m_46467_() + mc.getPartialTick();
        double age = scene == null ? (acceptedTick == Long.MIN_VALUE ? now - castTick : now - acceptedTick) :
                now - scene.contactTick();
        String phase = scene == null ? (acceptedTick == Long.MIN_VALUE ? "READY" : "END") :
                UroFoldPoseTimeline.phase(age, scene.foldGripTicks(), scene.foldSwingTicks(),
                        scene.foldHoldTicks(), scene.foldReturnTicks());
        Entity arrow = mc.f_91073_.m_6815_(arrowId);
        String kind = paused ? snapshotMode == 0 ? "PAUSED_CONTROL" : snapshotMode == 1 ?
                "PAUSED_WORLD_ONLY" : "PAUSED_SAMPLE" : "LIVE";
        if (paused) {
            alias = sampleName(SNAPSHOT_TICKS[snapshotIndex], snapshotMode == 0 ? "control" :
                    snapshotMode == 1 ? "world_only" : "sample");
        }
        // Age is written in milliseconds at 50 per tick, so age 3.5 becomes 175.000. Commas inside
        // the fallback reason become semicolons, so the row keeps its column count.
        String row = String.format(Locale.ROOT, "%d,%d,%.3f,%s,%.3f,%.3f,%d,%.5f,%.5f,%.5f,%.3f,%s,%s,%s,%.6f,%s",
                mc.f_91073_.m_46467_(), scene == null ? acceptedTick : scene.contactTick(), age * 50.0D, phase,
                hpBefore, mc.f_91074_.m_21223_(), arrowId,
                arrow == null ? 0.0D : arrow.m_20185_(), arrow == null ? 0.0D : arrow.m_20186_(),
                arrow == null ? 0.0D : arrow.m_20189_(),
                scene == null ? -1.0D : UroSkyAnimation.clipTick(scene, mc.getPartialTick()),
                UroSkyAnimation.firstPersonScene(mc.f_91074_) != null, kind,
                UroFoldSpaceDistortionEffect.appliedThisFrame(),
                UroFoldSpaceDistortionEffect.strengthThisFrame(),
                UroFoldSpaceDistortionEffect.fallbackReason().replace(',', ';'));
        // The full screenshot is closed here. The half-size copy belongs to the session, which
        // closes it after writing or dropping it.
        NativeImage full = Screenshot.m_92279_(mc.m_91385_());
        try {
            NativeImage half = halfImage(full);
            session.offer(half, row, alias);
        } finally {
            full.close();
        }
        // After a paused capture the mode steps 0, 1, 2. After mode 2, the sample must already
        // have been read back by onGripPass; then the next SNAPSHOT_TICKS entry starts, or after
        // the seventh the world is resumed. Seven entries times three modes gives 21 paused frames
        // per case.
        if (paused) {
            JujutsucraftaddonMod.LOGGER.info(
                    "A146 snapshot case={} kind={} tick={} clock={} clip={} worldApplied={}",
                    CASE_NAMES[pass], kind, SNAPSHOT_TICKS[snapshotIndex], now,
                    scene == null ? -1.0D : UroSkyAnimation.clipTick(scene, mc.getPartialTick()),
                    UroFoldSpaceDistortionEffect.appliedThisFrame());
            snapshotWarmFrames = 0;
            if (snapshotMode < 2) {
                snapshotMode++;
            } else {
                if (!worldCaptured) {
                    finish(mc, "missing world-pass readback at tick " + SNAPSHOT_TICKS[snapshotIndex]);
                    return;
                }
                snapshotMode = 0;
                if (++snapshotIndex >= SNAPSHOT_TICKS.length) {
                    resumeSnapshots(mc);
                } else {
                    startSample();
                }
            }
        }
    }

    /** Reads back and checks the render targets of a paused grip snapshot. */
    public static void onGripPass(UroSkySurfaceEntity scene, RenderLevelStageEvent event,
            Matrix4f viewProjection, Matrix4f inverse, RenderTarget original, RenderTarget worldOnly,
            RenderTarget main, RenderTarget gripMask, UroFoldGripMesh.Built built) {
        // Runs only on the mode 2 frame with the warm counter at 2, once per sample, and only for
        // the scene chosen in poseSnapshot. It reads four colour targets and two depth textures,
        // classifies every pixel, and writes the sample's measurements. It throws on any
        // protection, alpha, depth or visibility rule, then hands the four images to the session.
        if (!ENABLED || finished || finalStatus != null || stage != 2 || !snapshotsStarted ||
                snapshotsComplete || snapshotMode != 2 || snapshotWarmFrames < 2 || worldCaptured ||
                session == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || scene != snapshotScene) {
            return;
        }
        NativeImage before = null;
        NativeImage world = null;
        NativeImage after = null;
        NativeImage mask = null;
        FloatBuffer depth = null;
        FloatBuffer mainDepth = null;
        // GL state is saved before any binding, so the finally block can restore the bound 2D
        // texture and the active unit whatever fails.
        int previousActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            before = rawImage(original);
            world = rawImage(worldOnly);
            after = rawImage(main);
            mask = rawImage(gripMask);
            int width = original.f_83915_;
            int height = original.f_83916_;
            int pixels = width * height;
            if (main.f_83915_ != width || main.f_83916_ != height || gripMask.f_83915_ != width ||
                    worldOnly.f_83915_ != width) {
                throw new IllegalStateException("A146 target dimensions differ");
            }
            // Two float buffers of width*height entries, freed in finally; at 1280x720 that is
            // 921,600 floats each.
            depth = MemoryUtil.memAllocFloat(pixels);
            mainDepth = MemoryUtil.memAllocFloat(pixels);
            // Both depth buffers are read so the grip pass can be checked for depth changes.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, original.m_83980_());
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, main.m_83980_());
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, mainDepth);
            Vec3 cameraPosition = event.getCamera().m_90583_();
            Entity owner = mc.f_91073_.m_6815_(scene.ownerId());
            // The owner box grows by 0.35 sideways and 0.2 vertically. ego holds only when the
            // camera entity is the owner and m_92176_().m_90612_() is true.
            AABB ownerBox = owner.m_20191_().m_82377_(0.35D, 0.2D, 0.35D);
            boolean ego = mc.m_91288_() == owner && mc.f_91066_.m_92176_().m_90612_();
            Vector4f point = new Vector4f();
            int gripPixels = 0;
            int changed = 0;
            int ownerPixels = 0;
            int handPixels = 0;
            int skyOutside = 0;
            int centerPixels = 0;
            int depthMismatch = 0;
            int alphaMin = 255;
            int blackBefore = 0;
            int blackAfter = 0;
            double gripDiff = 0.0D;
            double outsideDiff = 0.0D;
            double ownerMax = 0.0D;
            double handMax = 0.0D;
            double worldHandMax = 0.0D;
            double skyOutsideMax = 0.0D;
            double worldSkyMax = 0.0D;
            double centerMax = 0.0D;
            // Image rows run top-down; depth rows run bottom-up and are indexed through glY.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int beforePixel = before.m_84985_(x, y);
                    int worldPixel = world.m_84985_(x, y);
                    int afterPixel = after.m_84985_(x, y);
                    int maskPixel = mask.m_84985_(x, y);
                    int glY = height - 1 - y;
                    float depthValue = depth.get(glY * width + x);
                    float postDepth = mainDepth.get(glY * width + x);
                    // Depth is compared by bit pattern, so even a last-bit change counts as a
                    // mismatch, and any mismatch fails the sample.
                    if (Float.floatToIntBits(depthValue) != Float.floatToIntBits(postDepth)) {
                        depthMismatch++;
                    }
                    alphaMin = Math.min(alphaMin, afterPixel >>> 24 & 0xFF);
                    // diff and maximum compare the world-only image with the combined one, so they
                    // measure only what the grip pass changed.
                    double diff = meanRgb(worldPixel, afterPixel);
                    double maximum = maxRgb(worldPixel, afterPixel);
                    // The screen-centre test works in height units, with cx scaled by width/height
                    // so the 0.065 radius is a circle. At 1280x720 the radius is about 47 pixels.
                    double cx = ((x + 0.5D) / width - 0.5D) * width / height;
                    double cy = (glY + 0.5D) / height - 0.5D;
                    boolean center = ego && Math.hypot(cx, cy) <= 0.065D;
                    // covered needs mask alpha above 3, while maskSupport needs any alpha above 0.
                    // Faint mask edges therefore still keep sky pixels out of the outside-sky
                    // test.
                    boolean covered = (maskPixel >>> 24 & 0xFF) > 3;
                    boolean maskSupport = (maskPixel >>> 24 & 0xFF) > 0;
                    boolean own = false;
                    boolean hand = false;
                    // Pixels with depth below 0.999999 are unprojected: the pixel centre goes to
                    // NDC, depth is mapped from 0..1 to -1..1, the inverse matrix is applied and
                    // the result divided by w. This gives an offset from the camera, which is
                    // added to the camera's position. Sky pixels, or a w near zero, leave own and
                    // hand false.
                    if (depthValue >= 0.0F && depthValue < 0.999999F) {
                        point.set(((x + 0.5F) / width) * 2.0F - 1.0F,
                                ((glY + 0.5F) / height) * 2.0F - 1.0F, depthValue * 2.0F - 1.0F,
                                1.0F);
                        inverse.transform(point);
                        if (Float.isFinite(point.w) && Math.abs(point.w) > 1.0E-6F) {
                            point.div(point.w);
                            Vec3 actual = cameraPosition.m_82520_(point.x, point.y, point.z);
                            own = ownerBox.m_82390_(actual);
                            // Points near either shoulder-to-grip segment count as hand pixels.
                            if (built != null) {
                                hand = armDistance(actual, built.hands().left()) <= 0.22D ||
                                        armDistance(actual, built.hands().right()) <= 0.22D;
                            }
                        }
                    }
                    if (own) {
                        ownerPixels++;
                        ownerMax = Math.max(ownerMax, maximum);
                    }
                    if (hand) {
                        handPixels++;
                        handMax = Math.max(handMax, maximum);
                        // worldHandMax compares the original image with the world-only one, so a
                        // hand changed by the world pass is caught separately from one changed by
                        // the grip.
                        worldHandMax = Math.max(worldHandMax, maxRgb(beforePixel, worldPixel));
                    }
                    if (center) {
                        centerPixels++;
                        centerMax = Math.max(centerMax, maximum);
                    }
                    if (depthValue >= 0.999999F) {
                        // Sky pixels are tracked separately; those outside the mask must stay unchanged.
                        worldSkyMax = Math.max(worldSkyMax, maxRgb(beforePixel, worldPixel));
                        if (!maskSupport) {
                            skyOutside++;
                            skyOutsideMax = Math.max(skyOutsideMax, maximum);
                        }
                    }
                    // Grip statistics leave out owner, hand and centre pixels. A mean channel
                    // difference of 8 or more out of 255 marks a pixel as changed, and every other
                    // pixel adds to the outside total.
                    if (covered && !own && !hand && !center) {
                        gripPixels++;
                        gripDiff += diff;
                        if (diff >= 8.0D) {
                            changed++;
                        }
                    } else {
                        outsideDiff += diff;
                    }
                    // Black means all three colour channels are at 3 or less.
                    if (isBlack(worldPixel)) {
                        blackBefore++;
                    }
                    if (isBlack(afterPixel)) {
                        blackAfter++;
                    }
                }
            }
            // Differences are stored on a 0..1 scale by dividing by 255. The outside mean divides
            // by at least one pixel, so a mask covering the whole frame cannot divide by zero.
            int tick = SNAPSHOT_TICKS[snapshotIndex];
            sampleEvidence.addProperty("renderAge",
                    mc.f_91073_.m_46467_() + event.getPartialTick() - scene.contactTick());
            sampleEvidence.addProperty("renderPartialTick", event.getPartialTick());
            sampleEvidence.addProperty("palClipTick",
                    UroSkyAnimation.clipTick(scene, event.getPartialTick()));
            sampleEvidence.addProperty("gripPixels", gripPixels);
            sampleEvidence.addProperty("gripMeanAbsDiff",
                    gripPixels == 0 ? 0.0D : gripDiff / gripPixels / 255.0D);
            sampleEvidence.addProperty("gripChangedFraction",
                    gripPixels == 0 ? 0.0D : (double) changed / gripPixels);
            sampleEvidence.addProperty("outsideGripMeanAbsDiff",
                    outsideDiff / Math.max(1, pixels - gripPixels) / 255.0D);
            sampleEvidence.addProperty("ownerPixels", ownerPixels);
            sampleEvidence.addProperty("ownerMaxDiff", ownerMax / 255.0D);
            sampleEvidence.addProperty("handPixels", handPixels);
            sampleEvidence.addProperty("handMaxDiff", handMax / 255.0D);
            sampleEvidence.addProperty("worldOnlyHandMaxDiff", worldHandMax / 255.0D);
            sampleEvidence.addProperty("centerPixels", centerPixels);
            sampleEvidence.addProperty("centerMaxDiff", centerMax / 255.0D);
            sampleEvidence.addProperty("skyOutsidePixels", skyOutside);
            sampleEvidence.addProperty("skyOutsideMaxDiff", skyOutsideMax / 255.0D);
            sampleEvidence.addProperty("worldOnlySkyMaxDiff", worldSkyMax / 255.0D);
            sampleEvidence.addProperty("alphaMin", alphaMin);
            sampleEvidence.addProperty("depthComparedPixels", pixels);
            sampleEvidence.addProperty("depthMismatchPixels", depthMismatch);
            sampleEvidence.addProperty("blackBeforeFraction", (double) blackBefore / pixels);
            sampleEvidence.addProperty("blackAfterFraction", (double) blackAfter / pixels);
            sampleEvidence.addProperty("worldApplied",
                    UroFoldSpaceDistortionEffect.appliedThisFrame());
            sampleEvidence.addProperty("gripApplied",
                    UroFoldGripDistortionEffect.appliedThisFrame());
            sampleEvidence.addProperty("strength", UroFoldSpaceDistortionEffect.strengthThisFrame());
            sampleEvidence.addProperty("gripStrength", built == null ? 0.0D : built.mesh().strength());
            sampleEvidence.addProperty("depthRestored",
                    UroFoldGripDistortionEffect.depthRestoredThisFrame());
            // Hand projections and pinch-row errors are recorded only when a built mesh was passed
            // in.
            if (built != null) {
                sampleEvidence.addProperty("vertices", built.mesh().vertices().size());
                sampleEvidence.addProperty("handFrame", built.hands().frame());
                sampleEvidence.add("leftHandProjection", projectPoint(built.hands().left().grip(),
                        cameraPosition, viewProjection, width, height));
                sampleEvidence.add("rightHandProjection", projectPoint(built.hands().right().grip(),
                        cameraPosition, viewProjection, width, height));
                // Vertices are indexed as two blocks of (rows+1) by (columns+1), and row 0 of each
                // block is checked against one hand's grip. With rows 4 and columns 8, stride is 9
                // and fanSize is 45, so the left row is vertices 0..8 and the right row is 45..53.
                // Every vertex in those rows must lie within 1e-8 of its grip point.
                if (!built.mesh().vertices().isEmpty()) {
                    int stride = built.mesh().columns() + 1;
                    int fanSize = (built.mesh().rows() + 1) * stride;
                    UroFoldGripGeometry.Point leftVertex = built.mesh().vertices().get(0).position();
                    UroFoldGripGeometry.Point rightVertex = built.mesh().vertices().get(fanSize)
                            .position();
                    double maxEndpointError = 0.0D;
                    for (int column = 0; column < stride; column++) {
                        maxEndpointError = Math.max(maxEndpointError, endpointError(
                                built.mesh().vertices().get(column).position(),
                                built.hands().left().grip()));
                        maxEndpointError = Math.max(maxEndpointError, endpointError(
                                built.mesh().vertices().get(fanSize + column).position(),
                                built.hands().right().grip()));
                    }
                    sampleEvidence.addProperty("leftEndpointWorldError",
                            endpointError(leftVertex, built.hands().left().grip()));
                    sampleEvidence.addProperty("rightEndpointWorldError",
                            endpointError(rightVertex, built.hands().right().grip()));
                    sampleEvidence.addProperty("maxPinchRowWorldError", maxEndpointError);
                    sampleEvidence.addProperty("leftEndpointPixelError",
                            projectError(leftVertex, built.hands().left().grip(), cameraPosition,
                            viewProjection, width, height));
                    sampleEvidence.addProperty("rightEndpointPixelError",
                            projectError(rightVertex, built.hands().right().grip(), cameraPosition,
                            viewProjection, width, height));
                    if (maxEndpointError > 1.0E-8D) {
                        throw new IllegalStateException("A146 rendered pinch row detached from hand");
                    }
                }
            }
            JujutsucraftaddonMod.LOGGER.info(
                    "A146 grip readback case={} tick={} maskPixels={} changed={} meanDiff={} handPixels={} handMax={} centerMax={} skyOutsideMax={} worldSkyMax={} alpha={} depthMismatch={}",
                    CASE_NAMES[pass], tick, gripPixels, changed,
                    gripPixels == 0 ? 0.0D : gripDiff / gripPixels / 255.0D,
                    handPixels, handMax, centerMax, skyOutsideMax, worldSkyMax, alphaMin,
                    depthMismatch);
            // Protected regions must be untouched: the frame is opaque everywhere and depth is
            // identical. The grip pass may not change the owner, the hands, the screen centre or
            // the sky outside the mask, and the world pass may not change the hands or the sky.
            if (alphaMin != 255 || depthMismatch != 0 || ownerMax != 0.0D || handMax != 0.0D ||
                    worldHandMax != 0.0D || centerMax != 0.0D || skyOutsideMax != 0.0D ||
                    worldSkyMax != 0.0D) {
                throw new IllegalStateException("A146 actual protection/alpha/depth failure at " +
                        CASE_NAMES[pass] + " +" + tick);
            }
            // Samples at ticks 1 to 7 must show the grip: a non-empty mesh, the effect applied,
            // and at least 20 covered pixels with at least one changed. Samples at 15 and 23 must
            // show no covered pixels and no grip applied.
            if (tick <= 7 && (built == null || built.mesh().vertices().isEmpty() ||
                    !UroFoldGripDistortionEffect.appliedThisFrame() || gripPixels < 20 ||
                    changed == 0 || gripDiff <= 0.0D)) {
                throw new IllegalStateException("A146 expected grip has no visible raster evidence at " +
                        CASE_NAMES[pass] + " +" + tick);
            }
            if (tick >= 15 && (gripPixels != 0 || UroFoldGripDistortionEffect.appliedThisFrame())) {
                throw new IllegalStateException("A146 grip did not fade at " + CASE_NAMES[pass] +
                        " +" + tick);
            }
            // Scene images use names such as t_07_scene_combined.png and are listed in the sample
            // next to the paused captures.
            String beforeName = sampleName(tick, "scene_original");
            String worldName = sampleName(tick, "scene_world_only");
            String afterName = sampleName(tick, "scene_combined");
            String maskName = sampleName(tick, "grip_mask");
            sampleEvidence.addProperty("sceneOriginal", CASE_NAMES[pass] + "/" + beforeName);
            sampleEvidence.addProperty("sceneWorldOnly", CASE_NAMES[pass] + "/" + worldName);
            sampleEvidence.addProperty("sceneCombined", CASE_NAMES[pass] + "/" + afterName);
            sampleEvidence.addProperty("gripMask", CASE_NAMES[pass] + "/" + maskName);
            // Each image is nulled after hand-off, so the finally block closes only those the
            // session does not yet own.
            session.saveImage(before, beforeName);
            before = null;
            session.saveImage(world, worldName);
            world = null;
            session.saveImage(after, afterName);
            after = null;
            session.saveImage(mask, maskName);
            mask = null;
            worldCaptured = true;
        } catch (RuntimeException error) {
            JujutsucraftaddonMod.LOGGER.error("A146 grip evidence failed", error);
            finish(mc, error.toString());
        } finally {
            if (before != null) before.close();
            if (world != null) world.close();
            if (after != null) after.close();
            if (mask != null) mask.close();
            if (depth != null) MemoryUtil.memFree(depth);
            if (mainDepth != null) MemoryUtil.memFree(mainDepth);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            GL13.glActiveTexture(previousActive);
        }
    }

    /**
     * Mean absolute difference of the three low bytes, with the top byte ignored. For 0x102030
     * against 0x102035 only the low byte differs, by 5, giving 5/3, about 1.67; maxRgb on the same
     * pair gives 5.
     */
    private static double meanRgb(int a, int b) {
        return (Math.abs((a & 255) - (b & 255)) + Math.abs((a >>> 8 & 255) - (b >>> 8 & 255)) +
                Math.abs((a >>> 16 & 255) - (b >>> 16 & 255))) / 3.0D;
    }

    private static double maxRgb(int a, int b) {
        return Math.max(Math.abs((a & 255) - (b & 255)), Math.max(
                Math.abs((a >>> 8 & 255) - (b >>> 8 & 255)),
                Math.abs((a >>> 16 & 255) - (b >>> 16 & 255))));
    }

    private static boolean isBlack(int c) {
        return (c & 255) <= 3 && (c >>> 8 & 255) <= 3 && (c >>> 16 & 255) <= 3;
    }

    /**
     * Distance from p to the shoulder-to-grip segment. t is the clamped projection onto the line,
     * or 0 for a degenerate segment, which measures to the shoulder. Shoulder (0,0,0), grip
     * (1,0,0) and p (2,1,0) give a raw t of 2, clamped to 1, so the distance is to (1,0,0): sqrt
     * 2, about 1.41.
     */
    private static double armDistance(Vec3 p, UroFoldHandAnchors.Hand hand) {
        Vec3 line = hand.grip().m_82546_(hand.shoulder());
        double length = line.m_82556_();
        double t = length < 1.0E-6D ? 0.0D :
                Math.max(0.0D, Math.min(1.0D, p.m_82546_(hand.shoulder()).m_82526_(line) /
                        length));
        return p.m_82554_(hand.shoulder().m_82549_(line.m_82490_(t)));
    }

    /**
     * World-space distance between a mesh vertex and a hand point.
     */
    private static double endpointError(UroFoldGripGeometry.Point p, Vec3 hand) {
        return new Vec3(p.x(), p.y(), p.z()).m_82554_(hand);
    }

    /**
     * Projects a world point to pixel coordinates with a top-left origin, first making it relative
     * to the camera. Points with w at or below 1e-6 are reported as not in front. Clip (0,0) maps
     * to (width/2, height/2); an x of exactly 1 maps to width and counts as off-screen.
     */
    private static com.google.gson.JsonObject projectPoint(Vec3 point, Vec3 camera,
            Matrix4f viewProjection, int width, int height) {
        Vec3 relative = point.m_82546_(camera);
        Vector4f clip = new Vector4f((float) relative.f_82479_, (float) relative.f_82480_,
                (float) relative.f_82481_, 1.0F);
        viewProjection.transform(clip);
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        boolean valid = Float.isFinite(clip.w) && clip.w > 1.0E-6D;
        out.addProperty("inFront", valid);
        if (valid) {
            clip.div(clip.w);
            double x = (clip.x * 0.5D + 0.5D) * width;
            // Rendered rows are bottom-origin; image coordinates are intentionally top-origin.
            double y = (0.5D - clip.y * 0.5D) * height;
            out.addProperty("x", x);
            out.addProperty("y", y);
            out.addProperty("onScreen", x >= 0.0D && x < width && y >= 0.0D && y < height);
        } else {
            out.addProperty("onScreen", false);
        }
        return out;
    }

    /**
     * Pixel distance between the projected vertex and the projected hand point, or -1 when either
     * one is not in front of the camera.
     */
    private static double projectError(UroFoldGripGeometry.Point p, Vec3 hand, Vec3 camera,
            Matrix4f viewProjection, int width, int height) {
        com.google.gson.JsonObject sceneProjection = projectPoint(new Vec3(p.x(), p.y(), p.z()),
                camera, viewProjection, width, height);
        com.google.gson.JsonObject handProjection = projectPoint(hand, camera, viewProjection,
                width, height);
        if (!sceneProjection.get("inFront").getAsBoolean() ||
                !handProjection.get("inFront").getAsBoolean()) {
            return -1.0D;
        }
        return Math.hypot(sceneProjection.get("x").getAsDouble() -
                handProjection.get("x").getAsDouble(),
                sceneProjection.get("y").getAsDouble() - handProjection.get("y").getAsDouble());
    }

    /**
     * Copies a target's colour texture into a new image of the target's size. The image is closed
     * if the copy throws; otherwise the caller owns it.
     */
    private static NativeImage rawImage(RenderTarget target) {
        NativeImage image = new NativeImage(target.f_83915_, target.f_83916_, false);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.m_83975_());
            image.m_85045_(0, false);
            image.m_85122_();
            return image;
        } catch (RuntimeException error) {
            image.close();
            throw error;
        }
    }

    /**
     * Halves each dimension with a floor of 1: 1280x720 gives 640x360, and a 1x1 image stays 1x1.
     * The caller keeps ownership of full.
     */
    private static NativeImage halfImage(NativeImage full) {
        NativeImage half = new NativeImage(Math.max(1, full.m_84982_() / 2),
                Math.max(1, full.m_85084_() / 2), false);
        try {
            full.m_85034_(0, 0, full.m_84982_(), full.m_85084_(), half);
            return half;
        } catch (RuntimeException error) {
            half.close();
            throw error;
        }
    }

    /**
     * Creates a fold scene at the player's eye along its look vector and records contact with
     * cleanupArrow at once, so the cleanup stages can test removal without waiting for a real hit.
     * It needs cleanupArrow, which is set when stage 5 begins.
     */
    private static UroSkySurfaceEntity fixtureScene(ServerPlayer player) {
        UroSkySurfaceEntity scene = UroSkySurfaceEntity.createFold(player, player.m_146892_(),
                player.m_20154_(), 3.0D, 2.5D, player.m_284548_().m_46467_() + 43L, 0);
        scene.contact(cleanupArrow, cleanupArrow.m_20182_(), 5);
        return scene;
    }

    /**
     * Runs the action on the integrated server thread for the first listed player, if there is
     * one. The save is checked on the calling client thread and again on the server thread, and
     * the server instance must still be the same. A failure is logged and posted back to the
     * client thread to end the run.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer ownedServer = mc.m_91092_();
        privateWorld(mc);
        ownedServer.execute(() -> {
            try {
                if (mc.m_91092_() != ownedServer) {
                    throw new IllegalStateException("A146 private server changed");
                }
                privateWorld(mc);
                ownedServer.m_6846_().m_11314_().stream().findFirst().ifPresent(action);
            } catch (RuntimeException error) {
                JujutsucraftaddonMod.LOGGER.error("A146 private fixture failed", error);
                mc.execute(() -> finish(mc, error.toString()));
            }
        });
    }

    /**
     * Compares normalised absolute paths: the server's save root must equal <game
     * dir>/saves/<WORLD>. A null server or any other save throws.
     */
    private static void privateWorld(Minecraft mc) {
        IntegratedServer server = mc.m_91092_();
        if (server == null) {
            throw new IllegalStateException("A146 private singleplayer world required");
        }
        Path expected = mc.f_91069_.toPath().toAbsolutePath().normalize()
                .resolve("saves").resolve(WORLD).normalize();
        Path actual = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        if (!actual.equals(expected)) {
            throw new IllegalStateException("A146 fixture refused a different save: " + actual);
        }
    }

    /**
     * Output goes to a capture folder that sits beside the game directory.
     */
    private static Path outputRoot(Minecraft mc) {
        return mc.f_91069_.toPath().toAbsolutePath().normalize()
                .getParent().resolve("capture");
    }

    /**
     * Records only the first status; later calls do nothing. It resumes any paused snapshots,
     * turns off the forced fallback, closes every session so no new images are queued, restores
     * the saved option and returns the view to the player. tick() keeps calling
     * completeWhenWritten until all writes are done.
     */
    private static void finish(Minecraft mc, String status) {
        if (finished || finalStatus != null) {
            return;
        }
        finalStatus = status;
        resumeSnapshots(mc);
        UroFoldSpaceDistortionEffect.devForceFallback(false);
        for (Session capture : sessions) {
            capture.close();
        }
        mc.f_91066_.f_92126_ = originalPauseOnLostFocus;
        if (mc.f_91074_ != null) {
            mc.m_91118_(mc.f_91074_);
        }
        completeWhenWritten(mc);
    }

    /**
     * Waits until every session is complete, which also writes each frames.csv, then writes the
     * three summary files once, shuts the writer pool down and calls mc.m_91395_(). A failure
     * writing the summary files is logged but does not skip those last two steps.
     */
    private static void completeWhenWritten(Minecraft mc) {
        for (Session capture : sessions) {
            if (!capture.complete()) {
                return;
            }
        }
        if (finished) {
            return;
        }
        finished = true;
        try {
            Path root = outputRoot(mc);
            Files.createDirectories(root);
            // The recorded thresholds match the constants in use: isBlack's limit of 3, and the
            // changed cut of 8/255, about 0.031.
            JsonObject evidence = new JsonObject();
            evidence.addProperty("status", finalStatus);
            evidence.addProperty("freshWorld", WORLD);
            evidence.addProperty("blackThreshold", 3);
            evidence.addProperty("changedThreshold", 8.0D / 255.0D);
            evidence.addProperty("meanAbsDiffScale", "0..1");
            evidence.addProperty("ownerMaxDiffMeasure",
                    "maximum absolute RGB channel difference, 0..1");
            evidence.addProperty("ownerSkyDepthResolution", "full actual FBO; actual raster grip mask");
            evidence.addProperty("depthMismatchMeasure", "unequal Float.floatToIntBits; no tolerance");
            evidence.addProperty("worldAlphaMeasuredFromTexture", true);
            evidence.addProperty("fallbackObserved", fallbackObserved);
            evidence.add("cases", evidenceCases);
            Files.writeString(root.resolve("evidence.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(evidence) + "\n",
                    StandardCharsets.UTF_8);
            Files.writeString(root.resolve("trajectory.csv"),
                    "pass,tick,contact,age,x,y,z,vx,vy,vz,speed,protected,noPhysics\n" +
                            String.join("\n", trajectory) + "\n", StandardCharsets.UTF_8);
            Files.writeString(root.resolve("autocapture_done.txt"),
                    "status=" + finalStatus + "\n" + String.join("\n", results) + "\n",
                    StandardCharsets.UTF_8);
        } catch (IOException error) {
            JujutsucraftaddonMod.LOGGER.error("A146 completion output failed", error);
        }
        // Every session is complete by this point, so no write is still pending when the pool
        // shuts down.
        IO.shutdown();
        JujutsucraftaddonMod.LOGGER.info("A146 all image writers finished status={}", finalStatus);
        mc.m_91395_();
    }

    /**
     * Owns one output folder, a frame counter, its CSV rows and a budget of queued writes. Images
     * go to the shared IO thread, which closes each one after writing it; a dropped image is
     * closed at once. Counters change under the session lock, and drops and errors are volatile
     * because the writer thread raises errors.
     */
    private static final class Session {
        /**
         * At most 64 queued images and 192 MiB, counted as width*height*4 bytes. A 640x360 frame
         * reserves 921,600 bytes, so about 218 would fit the byte limit; the 64-image limit is
         * reached first.
         */
        private static final int MAX_OUTSTANDING = 64;
        private static final long MAX_BYTES = 192L * 1024L * 1024L;

        final Path folder;
        final List<String> rows = new ArrayList<>();
        volatile int drops;
        volatile int errors;
        int number;
        int outstanding;
        long bytes;
        boolean closed;
        boolean csvWritten;

        /**
         * The folder is created at once, so a failure surfaces as the IOException that tick()
         * catches.
         */
        Session(Path folder) throws IOException {
            this.folder = folder;
            Files.createDirectories(folder);
        }

        /**
         * Numbers frames in call order, dropped ones included. A dropped frame gets its row
         * immediately with status DROP. A queued one gets OK or ERROR after the write, along with
         * the drop count at that moment. With an alias, the same image is also written under that
         * name.
         */
        synchronized void offer(NativeImage image, String row, String alias) {
            int id = number++;
            if (!reserve(image)) {
                drops++;
                rows.add(id + "," + row + ",DROP," + drops);
                image.close();
                return;
            }
            IO.execute(() -> {
                String status = "OK";
                try {
                    // Frame 12 is written as f_00012.png.
                    image.m_85066_(folder.resolve(String.format(Locale.ROOT, "f_%05d.png", id)));
                    if (alias != null) {
                        image.m_85066_(folder.resolve(alias));
                    }
                } catch (IOException error) {
                    errors++;
                    status = "ERROR";
                } finally {
                    image.close();
                    synchronized (this) {
                        rows.add(id + "," + row + "," + status + "," + drops);
                        release(image);
                    }
                }
            });
        }

        /** Queues a PNG write within the session's outstanding-image and memory budget. */
        synchronized void saveImage(NativeImage image, String name) {
            // Uses the same budget as offer but adds no CSV row and uses no frame number; a drop
            // only raises drops.
            if (!reserve(image)) {
                drops++;
                image.close();
                return;
            }
            IO.execute(() -> {
                try {
                    image.m_85066_(folder.resolve(name));
                } catch (IOException error) {
                    errors++;
                } finally {
                    image.close();
                    synchronized (this) {
                        release(image);
                    }
                }
            });
        }

        /**
         * Refuses once the session is closed, 64 writes are pending, or the image would push
         * reserved bytes past 192 MiB; otherwise it counts the image in. It is called only under
         * the session lock.
         */
        private boolean reserve(NativeImage image) {
            long size = (long) image.m_84982_() * image.m_85084_() * 4L;
            if (closed || outstanding >= MAX_OUTSTANDING || bytes + size > MAX_BYTES) {
                return false;
            }
            bytes += size;
            outstanding++;
            return true;
        }

        /**
         * Undoes reserve with the same width*height*4 size; the writer calls it under the session
         * lock.
         */
        private void release(NativeImage image) {
            bytes -= (long) image.m_84982_() * image.m_85084_() * 4L;
            outstanding--;
        }

        /**
         * Only stops new reservations; writes already queued still finish.
         */
        synchronized void close() {
            closed = true;
        }

        /**
         * Returns true once the session is closed with nothing pending. The first true call sorts
         * rows by the frame number before the first comma, because writes finish out of order and
         * drop rows are added early, and then writes frames.csv. A CSV failure raises errors but
         * still returns true.
         */
        synchronized boolean complete() {
            if (!closed || outstanding != 0) {
                return false;
            }
            if (!csvWritten) {
                csvWritten = true;
                rows.sort(Comparator.comparingInt(row -> Integer.parseInt(
                        row.substring(0, row.indexOf(','))
                )));
                try {
                    Files.writeString(folder.resolve("frames.csv"),
                            "frame,tick,contactTick,ms,phase,hpBefore,hpClient,arrow,x,y,z," +
                                    "clipTick,palActive,kind,worldApplied,strength,fallback," +
                                    "status,drops\n" + String.join("\n", rows) + "\n",
                            StandardCharsets.UTF_8);
                } catch (IOException error) {
                    errors++;
                }
            }
            return true;
        }
    }
}
