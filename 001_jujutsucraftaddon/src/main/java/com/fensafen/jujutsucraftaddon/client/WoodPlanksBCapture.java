/*
 * Runs an automated capture of the wood techniques, active only when a system property selects it.
 * The first client tick creates an output folder and a fresh world. After that, a stage machine
 * driven by server ticks runs each case in CASES: it prepares the player and a dummy target,
 * presses and releases the technique key, then counts leftover entities. Client ticks configure
 * VFX and clouds, report readiness and end the run. Render and GUI events log shader, camera and
 * particle state and save screenshots asynchronously. The volatile static fields (stage, pass,
 * now, pressed, released) are written on the server thread and read on the client and render
 * threads; stages go 0 gamerules, 1 prepare, 2 wait and press, 3 hold and flight, 4 pause, 6
 * finish, 7 done.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.shader.UroFoldGripDistortionEffect;
import com.fensafen.jujutsucraftaddon.client.shader.UroFoldSpaceDistortionEffect;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodSlamTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.StreamSupport;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Client-only subscriber whose handlers all return at once unless ENABLED is true.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodPlanksBCapture {

    /**
     * True only when the property equals this exact string; any other value, or no value, leaves
     * the whole class inert.
     */
    private static final boolean ENABLED = "wood:planksb".equals(System.getProperty("jjkur.autocapture", ""));
    /**
     * The start time makes each run's world name and output subfolder distinct.
     */
    private static final String WORLD = "WoodPlanksB_" + System.currentTimeMillis();
    private static final boolean RELEASE_ONLY = Boolean.getBoolean("jjkur.wood.planksb.releaseOnly");
    /**
     * Indexed by pass: two cases in release-only mode, five otherwise. vfx() and clouds() decode
     * the same index, so reordering this array changes which settings each case gets.
     */
    private static final String[] CASES = RELEASE_ONLY
            ? new String[]{"Barrage_RELEASE_CE", "Slam_OWNER_LOOK"}
            : new String[]{
            "Barrage_VFX_ON_CLOUDS_ON",
            "Barrage_VFX_OFF_CLOUDS_ON",
            "Barrage_VFX_ON_CLOUDS_OFF",
            "Barrage_VFX_OFF_CLOUDS_OFF",
            "Slam_OWNER_LOOK"};
    /**
     * Holds file names already captured in this run, so each scene and phase pair is written at
     * most once.
     */
    private static final Set<String> SAVED = new HashSet<>();
    /**
     * Counts screenshots still being written in the background; frame() stops at two pending
     * writes and the finish step waits for zero.
     */
    private static final AtomicInteger WRITES = new AtomicInteger();

    private static volatile Path output;
    /**
     * Current stage of the run. Only serverTick advances stages 0 to 4; any handler may force 6,
     * and clientTick moves 6 to 7.
     */
    private static volatile int stage;
    private static volatile int pass;
    private static volatile int wait;
    private static volatile long now;
    /**
     * Game time of the key press and release for the current pass; -1 means it has not happened
     * yet.
     */
    private static volatile long pressed = -1;
    private static volatile long released = -1;
    private static volatile boolean configured;
    private static volatile boolean ready;
    private static volatile boolean failed;
    private static volatile boolean lookup;
    /**
     * Refreshed by clientTick from the local player; serverTick looks up the matching server
     * player by this id and does nothing while it is null.
     */
    private static volatile UUID owner;
    private static Husk target;
    /**
     * Zero means the one-time setup in clientTick has not run yet.
     */
    private static long began;
    /**
     * Starts true and is toggled only when vfx() disagrees with it, so a handler class is never
     * registered twice or unregistered when absent.
     */
    private static boolean vfxRegistered = true;

    private WoodPlanksBCapture() {
    }

    /**
     * Valid only while pass is below CASES.length; once the last pass ends, stage becomes 6 and
     * the callers stop.
     */
    private static String scene() {
        return CASES[pass];
    }

    private static boolean slam() {
        return scene().startsWith("Slam");
    }

    /**
     * Full run: passes 1 and 3 turn VFX off, and passes 0, 2 and 4 leave it on. Release-only mode
     * always keeps it on.
     */
    private static boolean vfx() {
        return RELEASE_ONLY || (pass != 1 && pass != 3);
    }

    /**
     * Clouds are on only for passes 0 and 1 of the full run, so the slam pass (4) renders without
     * clouds.
     */
    private static boolean clouds() {
        return !RELEASE_ONLY && pass < 2;
    }

    /**
     * Sends the command text to the server's dispatcher from a source built from the player, with
     * 4 applied to that source. The int result is returned, but no caller uses it.
     */
    private static int command(ServerPlayer player, String value) {
        return player.m_284548_().m_7654_().m_129892_()
                .m_230957_(player.m_20203_().m_81325_(4).m_81324_(), value);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Works only at the end of the tick, after the game has updated.
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // One-time setup: it creates the folder, mutes master volume, sets the 30 fps limit
            // and starts a new world with seed 4803. It then returns so later ticks wait for the
            // world.
            if (began == 0) {
                began = System.currentTimeMillis();
                output = Path.of(System.getProperty("jjkur.wood.output", "build/WoodPlanksB/Capture"))
                        .toAbsolutePath().resolve(WORLD);
                Files.createDirectories(output);
                mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0);
                mc.f_91066_.m_232035_().m_231514_(30);
                LevelSettings settings = new LevelSettings("Planks render counterprobe", GameType.SURVIVAL,
                        false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(4803L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                log("CONFIG cases=" + CASES.length + " nativeCharge="
                        + Boolean.getBoolean("jjkur.wood.planksb.nativeCharge")
                        + " releaseOnly=" + RELEASE_ONLY + " muted=true fpsLimit=30 cameraOverride=false windowHidden=true");
                return;
            }
            // A 600000 ms (ten minute) limit marks the run invalid and jumps to the finish stage.
            if (System.currentTimeMillis() - began > 600000 && stage < 6) {
                failed = true;
                log("TIMEOUT");
                stage = 6;
            }
            // Nothing below runs until the local player, client level and integrated server all
            // exist.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
            owner = mc.f_91074_.m_20148_();
            // Each tick forces the camera back onto the player in first person, so captures always
            // come from the owner's view.
            mc.m_91118_(mc.f_91074_);
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            // Runs once per pass, because prepare() clears configured. The particle reset stops
            // leftovers from the previous case showing in this one.
            if (stage == 2 && !configured) {
                boolean wanted = vfx();
                if (wanted != vfxRegistered) {
                    if (wanted) {
                        MinecraftForge.EVENT_BUS.register(WoodVfx.class);
                        MinecraftForge.EVENT_BUS.register(WoodSlamVfx.class);
                    } else {
                        MinecraftForge.EVENT_BUS.unregister(WoodVfx.class);
                        MinecraftForge.EVENT_BUS.unregister(WoodSlamVfx.class);
                    }
                    vfxRegistered = wanted;
                }
                mc.f_91066_.m_232050_().m_231514_(clouds() ? CloudStatus.FANCY : CloudStatus.OFF);
                mc.f_91061_.m_107342_(mc.f_91073_);
                configured = true;
                log("CLIENT_CONFIG " + scene() + " vfxRegistered=" + vfxRegistered
                        + " clouds=" + mc.f_91066_.m_232050_().m_231551_()
                        + " particleReset=same_client_level master=" + mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_());
            }
            // The client reports ready only once it sees the position and zero pitch set by
            // prepare()'s teleport, with no screen or overlay open. Only x and y are checked, not
            // z.
            if (stage == 2 && configured && Math.abs(mc.f_91074_.m_20186_() - 63) < 0.01
                    && Math.abs(mc.f_91074_.m_20185_() - 0.5) < 0.01 && Math.abs(mc.f_91074_.m_146909_()) < 0.01
                    && mc.f_91080_ == null && mc.m_91265_() == null)
                ready = true;
            // Waiting for WRITES to reach zero keeps pending PNGs from being cut off. Moving to
            // stage 7 makes this finish step run only once.
            if (stage == 6 && WRITES.get() == 0) {
                stage = 7;
                log("RESULT invalid=" + failed + " scenes=" + pass + " pngs=" + SAVED.size());
                mc.m_91395_();
            }
        } catch (Exception ex) {
            fail("CLIENT", ex);
            stage = 6;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Once stage reaches 6, the server does no more work.
        if (!ENABLED || event.phase != TickEvent.Phase.END || owner == null || stage >= 6) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(owner);
        if (player == null) return;
        // Server game time, shared with the client handlers, which measure every age against
        // pressed and released.
        now = player.m_284548_().m_46467_();
        try {
            // Stage 0 waits 50 ticks after the player is found, then fixes spawning, daylight,
            // griefing and time so every case runs under the same world rules.
            if (stage == 0 && ++wait >= 50) {
                command(player, "gamerule doMobSpawning false");
                command(player, "gamerule doDaylightCycle false");
                command(player, "gamerule mobGriefing false");
                command(player, "time set noon");
                var map = JujutsucraftModVariables.MapVariables.get(player.m_284548_());
                map.config_doVanillaMobSpawning = true;
                map.syncData(player.m_284548_());
                var noVanilla = player.m_284548_().m_46469_()
                        .m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA);
                noVanilla.m_46246_(false, server);
                stage = 1;
                wait = 0;
            } else if (stage == 1 && ++wait >= 20) {
                prepare(player);
                stage = 2;
                wait = 0;
            } else if (stage == 2 && ready && ++wait >= 80) {
                pressed = now;
                KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                stage = 3;
                log("START " + scene() + " time=" + now + " casting="
                        + (slam() ? WoodSlamTechnique.casting(player) : WoodBarrageTechnique.casting(player))
                        + " skill=" + player.getPersistentData().m_128459_("skill"));
                // If the technique did not start casting, the exception is caught below and the
                // run ends as invalid.
                if (slam() ? !WoodSlamTechnique.casting(player) : !WoodBarrageTechnique.casting(player))
                    throw new IllegalStateException("Native start failed");
            } else if (stage == 3) {
                // Slam only: 48 ticks after the press, the owner is turned to pitch -82 once.
                // frame() uses this for the HELD_OWNER_LOOKUP shot.
                if (slam() && !lookup && now - pressed >= 48) {
                    command(player, "tp @s ~ ~ ~ 0 -82");
                    lookup = true;
                    log("OWNER_LOOK_UP time=" + now + " serverPitch=" + player.m_146909_());
                }
                // Release comes 70 ticks after the press for slam and 60 for barrage. Slam first
                // restores pitch 0 so the release happens looking level.
                if (released < 0 && now - pressed >= (slam() ? 70 : 60)) {
                    if (slam()) command(player, "tp @s ~ ~ ~ 0 0");
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                    released = now;
                    log("RELEASE " + scene() + " time=" + now + " serverPitch=" + player.m_146909_());
                }
                // 190 ticks after release, it counts carriers, fragments and item drops within 200
                // blocks of the player's box. Damage is 1024 minus the target's health, matching
                // the health set in prepare(). Any leftover entity marks the run invalid.
                if (released >= 0 && now - released >= 190) {
                    int fireballs = player.m_284548_().m_45976_(WoodShootingEntity.class,
                            player.m_20191_().m_82400_(200)).size();
                    int fragments = player.m_284548_().m_45976_(WoodFragmentEntity.class,
                            player.m_20191_().m_82400_(200)).size();
                    int drops = player.m_284548_().m_45976_(ItemEntity.class,
                            player.m_20191_().m_82400_(200)).size();
                    log("END " + scene() + " hp=" + target.m_21223_()
                            + " damage=" + (1024 - target.m_21223_())
                            + " carriers=" + fireballs + " fragments=" + fragments + " drops=" + drops);
                    if (fireballs != 0 || fragments != 0 || drops != 0) failed = true;
                    stage = 4;
                    wait = 0;
                }
            } else if (stage == 4 && ++wait >= 20) {
                pass++;
                if (pass == CASES.length) stage = 6;
                else {
                    stage = 1;
                    wait = 0;
                }
            }
        } catch (Exception ex) {
            fail("SERVER", ex);
            stage = 6;
        }
    }

    /**
     * Resets the player, target and arena for the current pass, then clears the per-pass flags so
     * clientTick reconfigures and checks readiness again.
     */
    private static void prepare(ServerPlayer player) {
        // Removes the previous pass's target so only one husk exists at a time.
        if (target != null) target.m_146870_();
        player.m_21219_();
        player.getPersistentData().m_128347_("skill", 0);
        SetWoodProcedure.set(player);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(data -> {
            data.SecondTechnique = false;
            data.PlayerCurseTechnique2 = 0;
            // Selects slot 7 for slam and 6 for barrage, with full curse power so cost never
            // blocks the cast.
            data.PlayerSelectCurseTechnique = slam() ? 7 : 6;
            data.noChangeTechnique = true;
            data.PhysicalAttack = false;
            data.PassiveTechnique = false;
            data.PlayerCursePowerMAX = 10000;
            data.PlayerCursePower = 10000;
            data.syncPlayerVariables(player);
        });
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(data -> {
            data.Output = 0;
            data.syncPlayerVariables(player);
        });
        String id = slam() ? "wood_slam" : "wood_shooting_barrage";
        // Both multipliers are reset to 1 so earlier game changes don't skew timing or cost.
        GameChangeManager.setCooldownMult(id, 1f);
        GameChangeManager.setCECostMult(id, 1f);
        // Chunk x -1 to 4 covers blocks -16 to 79, and chunk z -7 to 2 covers blocks -112 to 47.
        // Together these span the fill region below.
        for (int x = -1; x <= 4; x++) for (int z = -7; z <= 2; z++)
            player.m_284548_().m_6325_(x, z);
        // A bedrock floor at y 62 and an air corridor from z -2 to 30 keep the line clear between
        // the player and the target at z 25.5.
        command(player, "fill -8 62 -105 75 62 45 minecraft:bedrock");
        command(player, "fill -2 63 -2 2 105 30 minecraft:air");
        player.m_143403_(GameType.SURVIVAL);
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        // This teleport gives the exact x, y and pitch that clientTick checks before setting
        // ready.
        command(player, "tp @s 0.5 63 0.5 0 0");
        player.m_20256_(Vec3.f_82478_);
        target = new Husk(EntityType.f_20458_, player.m_284548_());
        target.m_21557_(true);
        target.m_20242_(true);
        // Health of 1024 is the baseline for the damage figure logged at END.
        target.m_21051_(Attributes.f_22276_).m_22100_(1024);
        target.m_21051_(Attributes.f_22284_).m_22100_(0);
        target.m_21051_(Attributes.f_22285_).m_22100_(0);
        target.m_21153_(1024);
        target.m_7678_(0.5, 63, 25.5, 0, 0);
        player.m_284548_().m_7967_(target);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 0, false, false));
        // Resetting these flags re-arms every timer and the one-time client configure for the new
        // pass.
        released = -1;
        pressed = -1;
        lookup = false;
        ready = false;
        configured = false;
        log("PREPARE " + scene() + " time=" + now + " slot=" + (slam() ? 7 : 6)
                + " serverPitch=" + player.m_146909_());
    }

    // Clears client particles for ticks 6-8 after release in the first pass.
    @SubscribeEvent
    public static void beforeFrame(TickEvent.RenderTickEvent event) {
        // Acting at the start of the render tick clears particles before the frame is drawn. Only
        // pass 0 of the full run does this, matching the _PARTICLES_CLEARED tag in frame().
        if (!ENABLED || RELEASE_ONLY || stage != 3 || event.phase != TickEvent.Phase.START ||
                pass != 0 || released < 0) return;
        if (now - released < 6 || now - released > 8) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) mc.f_91061_.m_107342_(mc.f_91073_);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        // Logs the shader state only during the first 12 ticks after release, at the two listed
        // level stages.
        if (!ENABLED || stage != 3 || released < 0 || now - released > 12) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                && event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        ShaderInstance shader = RenderSystem.getShader();
        log("RENDER " + scene() + " tick=" + (now - released) + " stage=" + event.getStage()
                + " shader=" + (shader == null ? "null" : shader.m_173365_())
                + " shaderColor=" + Arrays.toString(RenderSystem.getShaderColor()));
    }

    /**
     * Picks a phase label for the current frame, then logs state, dumps nearby particles and saves
     * a screenshot.
     */
    @SubscribeEvent
    public static void frame(RenderGuiEvent.Post event) {
        if (!ENABLED || stage != 3 || output == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        String phase;
        // Before release, only slam captures, from 38 ticks after the press: a level view before
        // the look-up, and pitch -82 from 54 ticks on.
        if (released < 0) {
            long age = now - pressed;
            if (!slam() || age < 38) return;
            if (!lookup && Math.abs(mc.f_91074_.m_146909_()) < 0.01) phase = "HELD_NORMAL";
            else if (lookup && Math.abs(mc.f_91074_.m_146909_() + 82) < 0.01 && age >= 54)
                phase = "HELD_OWNER_LOOKUP";
            else return;
        } else {
            // After release, only barrage captures, on even ages 2 to 20. For example, age 6
            // becomes FLIGHT_t006, and in pass 0 ages 6 and 8 also get the cleared-particles
            // suffix.
            long age = now - released;
            if (slam() || age < 2 || age > 20 || age % 2 != 0) return;
            phase = "FLIGHT_t" + String.format(Locale.ROOT, "%03d", age);
            if (!RELEASE_ONLY && pass == 0 && age >= 6 && age <= 8) phase += "_PARTICLES_CLEARED";
        }
        String file = scene() + "_" + phase + ".png";
        // WRITES is checked first, so a frame skipped for back-pressure does not reserve its name
        // and can be taken on a later frame.
        if (WRITES.get() >= 2 || !SAVED.add(file)) return;

        Camera camera = mc.f_91063_.m_109153_();
        // Counts client entities whose class simple name contains UroSky, as a negative check
        // logged with the shot.
        long uro = StreamSupport.stream(mc.f_91073_.m_104735_().spliterator(), false)
                .filter(entity -> entity.getClass().getSimpleName().contains("UroSky")).count();
        log("SCREEN file=" + file + " time=" + now + " clientTime=" + mc.f_91073_.m_46467_()
                + " camera=" + mc.m_91288_().getClass().getSimpleName()
                + " ownerPitch=" + mc.f_91074_.m_146909_()
                + " cameraPitch=" + camera.m_90589_()
                + " cameraYaw=" + camera.m_90590_()
                + " cameraPos=" + camera.m_90583_()
                + " cameraOverride=false vfx=" + vfxRegistered
                + " clouds=" + mc.f_91066_.m_232050_().m_231551_()
                + " uroEntities=" + uro);
        log("URO_NEGATIVE selected=" + UroFoldSpaceDistortionEffect.selectedSceneIdThisFrame()
                + " applied=" + UroFoldSpaceDistortionEffect.appliedThisFrame()
                + " targets=" + UroFoldSpaceDistortionEffect.hasTargets()
                + " gripApplied=" + UroFoldGripDistortionEffect.appliedThisFrame()
                + " gripTargets=" + UroFoldGripDistortionEffect.hasTargets()
                + " gripBuilt=" + (UroFoldGripDistortionEffect.builtThisFrame() != null));
        particles(mc, event.getPartialTick());
        // The screenshot is read on the render thread. The PNG is written on a background
        // executor, and the finally block closes the image and frees the WRITES slot even when the
        // write fails.
        NativeImage image = Screenshot.m_92279_(mc.m_91385_());
        WRITES.incrementAndGet();
        Util.m_183992_().execute(() -> {
            try {
                image.m_85066_(output.resolve(file));
            } catch (Exception ex) {
                fail("PNG", ex);
            } finally {
                image.close();
                WRITES.decrementAndGet();
            }
        });
    }

    /**
     * Reads the particle engine's particles map by reflection, counts particles per class (sorted
     * by the TreeMap) and logs detail for each particle within 6 blocks of the camera. Any
     * reflection error marks the run invalid instead of throwing.
     */
    private static void particles(Minecraft mc, float partialTick) {
        try {
            Field field = mc.f_91061_.getClass().getDeclaredField("particles");
            field.setAccessible(true);
            Map<?, ?> all = (Map<?, ?>) field.get(mc.f_91061_);
            Map<String, Integer> counts = new TreeMap<>();
            Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
            for (Object group : all.values()) for (Object value : (Iterable<?>) group) {
                Particle particle = (Particle) value;
                String name = particle.getClass().getName();
                counts.merge(name, 1, Integer::sum);
                Vec3 center = new Vec3(coordinate(particle, "x", partialTick),
                        coordinate(particle, "y", partialTick), coordinate(particle, "z", partialTick));
                double distance = center.m_82554_(camera);
                if (distance < 6) {
                    // Particles that are not SingleQuadParticle log a quad size of -1.
                    float quad = particle instanceof SingleQuadParticle single
                            ? single.m_5902_(partialTick) : -1;
                    log("PARTICLE class=" + name + " center=" + center + " distance=" + distance
                            + " quadSize=" + quad + " rgb=" + color(particle, "rCol")
                            + "," + color(particle, "gCol") + "," + color(particle, "bCol")
                            + " alpha=" + color(particle, "alpha")
                            + " renderType=" + particle.m_7556_());
                }
            }
            log("PARTICLE_COUNTS " + counts);
        } catch (Exception ex) {
            fail("PARTICLE_OBSERVATION", ex);
        }
    }

    /**
     * Reads a private float field of Particle by its name.
     */
    private static float color(Particle particle, String field)
            throws ReflectiveOperationException {
        Field accessor = Particle.class.getDeclaredField(field);
        accessor.setAccessible(true);
        return accessor.getFloat(particle);
    }

    /**
     * Blends the previous and current positions by the partial tick. For example, xo 10, x 14 and
     * partialTick 0.25 give 11.
     */
    private static double coordinate(Particle particle, String axis, float partialTick)
            throws ReflectiveOperationException {
        Field current = Particle.class.getDeclaredField(axis);
        Field previous = Particle.class.getDeclaredField(axis + "o");
        current.setAccessible(true);
        previous.setAccessible(true);
        return Mth.m_14139_(partialTick, previous.getDouble(particle), current.getDouble(particle));
    }

    /**
     * Synchronized because the client, server, render and writer threads all log. Each message
     * goes to the mod logger and is appended to the run's log file; a file error marks the run
     * invalid but does not throw.
     */
    private static synchronized void log(String message) {
        JujutsucraftaddonMod.LOGGER.info("WPLANKSB {}", message);
        try {
            Files.writeString(output.resolve("WoodPlanksBMeasurements.log"),
                    message + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ex) {
            failed = true;
            JujutsucraftaddonMod.LOGGER.error("Planks B log failed", ex);
        }
    }

    /**
     * Marks the run invalid and logs the label with the exception text; callers set stage 6
     * themselves.
     */
    private static void fail(String label, Exception ex) {
        failed = true;
        log(label + " " + ex);
    }
}
