/*
 * Drives an unattended client-side capture run that creates a fresh survival world, builds two
 * test floors and casts the same technique once per case, for up to six cases with different
 * surfaces and camera views, saving every rendered frame. It runs only when two JVM system
 * properties are set. The client tick handler is a stage machine that hands fixture work to the
 * integrated server through server(), while server tick and damage handlers record the caster and
 * six Husk targets into shared static fields. Render hooks pair framebuffer copies taken just
 * before and after the shatter mesh draws, and the GUI post-render hook saves each full frame
 * through a per-case Session that writes PNGs on one background thread. verifyCase checks each
 * case, any failure ends the run through finish, and completeWhenWritten waits for pending writes,
 * writes the evidence files and stops the client.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.renderer.UroShatterWorldMesh;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.mixins.UroDevMixinGate;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtRadialService;
import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Registered on the Forge event bus for the client side only; all state is static, and because
 * finished is never reset, one capture run happens per JVM.
 */
@Mod.EventBusSubscriber(value={Dist.CLIENT}, modid="jujutsucraftaddon")
public final class UroShatterAutoCapture {
    // Both properties must be set, the boolean one true and the autocapture one exactly
    // uro:shatter; otherwise every public entry point returns at its first check.
    private static final boolean ENABLED = Boolean.getBoolean("jjkur.a147capture") && "uro:shatter".equals(System.getProperty("jjkur.autocapture", ""));
    // Save-folder name made unique per launch by the millisecond clock; privateWorld, serverTrace
    // and damage compare server paths against saves/ plus this name to ignore any other world.
    private static final String WORLD = "a147_shatter_" + System.currentTimeMillis();
    // Indexed by pass: 0 to 2 use the grass floor at x 0 and 3 to 5 the concrete floor at x 96,
    // while pass % 3 picks side, under or ego view, so reordering changes both placement and
    // camera.
    private static final String[] CASES = new String[]{"grass_side", "grass_under", "grass_ego", "concrete_side", "concrete_under", "concrete_ego"};
    // Indexed by the value phaseIndex returns; index 0 READY is produced only by frame() before
    // the cast, and SAVED and ALIASES rely on the same length and order.
    private static final String[] PHASES = new String[]{"READY", "RISE", "SPAN", "STRIKE", "CRACK", "NETWORK", "SHATTER", "RING", "TAIL"};
    private static final String[] ALIASES = new String[]{"ready.png", "rise.png", "span.png", "strike.png", "crack.png", "network.png", "shatter.png", "ring.png", "tail.png"};
    // Single daemon writer thread shared by every Session, so PNG writes and pair measurements run
    // one at a time in submission order and do not keep the JVM alive; completeWhenWritten shuts
    // it down.
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "JJKUR-A147-image-writer");
        thread.setDaemon(true);
        return thread;
    });
    // Every Session opened, one per case; finish closes all of them and completeWhenWritten waits
    // on each.
    private static final List<Session> SESSIONS = new ArrayList<Session>();
    // Per-case JSON objects appended in beginCase and filled by frame() and verifyCase;
    // writeCheckpoint serialises the whole array each time it runs.
    private static final JsonArray CASE_EVIDENCE = new JsonArray();
    private static final JsonArray SOURCES = new JsonArray();
    // Rows are added on the server thread by serverTrace and TargetProbe.observe and joined on the
    // client thread by writeCheckpoint, hence the concurrent queue; rows from all passes
    // accumulate, with the pass number as first column.
    private static final ConcurrentLinkedQueue<String> TRAJECTORY = new ConcurrentLinkedQueue<String>();
    // Probes for the current case's Husks; refilled by positionFixture on the server thread and
    // read by verifyCase on the client thread, so every access locks the list itself.
    private static final List<TargetProbe> TARGETS = new ArrayList<TargetProbe>();
    // Stage 0 waits to set up the world, 1 waits for the fixture, 2 captures the pre-cast frame, 3
    // records the live cast, 4 waits for the case's writes to drain, 5 waits after repositioning.
    private static volatile int stage;
    private static volatile int pass;
    // Client tick counter, incremented only while its stage's other conditions hold and reset to
    // zero when stages 1 and 5 are entered.
    private static int wait;
    // Read once from the value registry during server-side setup; phaseIndex, serverTrace, frame
    // and TargetProbe build their time windows from these two values.
    private static int riseTicks;
    private static int windupTicks;
    // Wall-clock start in milliseconds; zero means start-up has not run, and the 15-minute timeout
    // is measured from it.
    private static long started;
    // Server game time of the current cast, or Long.MIN_VALUE before nativeCast has succeeded for
    // this case; most handler guards and every cast-age calculation depend on this sentinel.
    private static volatile long castTick = Long.MIN_VALUE;
    private static volatile long impactTick = Long.MIN_VALUE;
    // Heightmap value at column 0,0, measured once and reused as the floor height for both test
    // floors, every teleport, every target and every camera position.
    private static volatile double groundY;
    // Set by the server task when setup finishes; tick stays in stage 1 until it is true because
    // that task runs after stage has already become 1.
    private static volatile boolean prepared;
    // Set by the server task after positionFixture has prepared the next case; stage 5 waits for
    // it.
    private static volatile boolean readyToReposition;
    // Outcome flags written by serverTrace on the server thread and checked by verifyCase; landed
    // and both cooldown flags are reset in beginCase.
    private static volatile boolean landed;
    private static volatile boolean cooldownObserved;
    private static volatile boolean cooldownExpired;
    private static volatile boolean originalNoGravity;
    private static volatile boolean endNoGravity;
    // Caster health baselines captured in nativeCast, widened every server tick by serverTrace and
    // compared in verifyCase.
    private static volatile float initialHp;
    private static volatile float minimumHp;
    private static volatile float endHp;
    private static volatile float fallDamageTaken;
    private static volatile double startY;
    private static volatile double maximumY;
    // Position of the caster's style-3 scene entity as last seen by serverTrace;
    // TargetProbe.observe needs it to derive each target's outward direction.
    private static volatile Vec3 actualCenter;
    // Curse-power readings around the cast; nativeCast requires the cast to spend exactly 200.
    private static volatile double ceBefore;
    private static volatile double ceAfter;
    private static volatile double ceAtEnd;
    private static volatile int cooldownMaximum;
    // finalStatus marks the run as ending and blocks new work, while finished is set only once all
    // writes drained and the final files are written.
    private static boolean finished;
    // Client option value saved at start-up and put back by finish.
    private static boolean originalPauseOnLostFocus;
    // Whether this case's single RESOLVED frame has been tagged yet.
    private static boolean resolvedSaved;
    private static boolean hiddenObserved;
    private static String finalStatus;
    private static Session session;
    private static JsonObject caseEvidence;
    // Metadata of a world pair made by afterMesh, waiting for frame() to attach it to the same
    // frame's sample; while non-null no further pair is requested.
    private static JsonObject pendingPair;
    private static JsonArray phaseEvidence;
    // Framebuffer copy taken by beforeMesh, owned here until afterMesh hands it to the Session or
    // it is closed.
    private static NativeImage pairBefore;
    private static int pendingPairPhase = -1;
    // Per-case record of which phase aliases were captured; cleared in beginCase and read by
    // verifyCase to list missing phases.
    private static final boolean[] SAVED = new boolean[PHASES.length];
    // True for side and under views; cameraSetup overrides the camera only when it is set.
    private static boolean externalCamera;
    // Reflective handle to Camera.setPosition, looked up on first use and then reused.
    private static Method cameraPosition;

    private UroShatterAutoCapture() {
    }

    // Runs at the end of each client tick and advances the stage machine; any RuntimeException or
    // IOException thrown by a stage ends the whole run through finish, using the error text as
    // status.
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || finished || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            // First enabled tick only: configures the client, checks the environment and starts
            // creating the capture world.
            if (started == 0L) {
                started = System.currentTimeMillis();
                originalPauseOnLostFocus = mc.f_91066_.f_92126_;
                // The previous value is kept in originalPauseOnLostFocus so finish can restore it.
                mc.f_91066_.f_92126_ = false;
                // Mutes the master sound option, sets the option later recorded as fps to 60 and
                // sizes the window to 1280 by 720, the frame size the checkpoint reports.
                mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0);
                mc.f_91066_.m_232035_().m_231514_(60);
                mc.m_91268_().m_166447_(1280, 720);
                // The window must already be hidden on this first tick; the check repeats on every
                // later tick, so a window that becomes visible aborts the run.
                hiddenObserved = GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE;
                if (!hiddenObserved) {
                    throw new IllegalStateException("A147 requires a window hidden at creation");
                }
                // Each listed class must come from a location containing the isolated-build
                // folder, so a run mixing classes from another build stops before any world
                // exists; accepted locations go into SOURCES for the evidence file.
                for (Class<?> source : new Class[]{UroShatterAutoCapture.class, UroTechniqueHelper.class, UroSkySurfaceEntity.class, UroSkyAnimation.class, UroShatterWorldMesh.class, ValueRegistry.class, UroDevMixinGate.class, JujutsucraftaddonMod.class}) {
                    // Backslashes become slashes so the substring test works with either path
                    // separator.
                    String location = source.getProtectionDomain().getCodeSource().getLocation().toExternalForm().replace('\\', '/');
                    if (!location.contains("/uro-anime/a147/private/isolated-build/")) {
                        throw new IllegalStateException("A147 mixed runtime classes: " + source.getName() + " " + location);
                    }
                    JsonObject item = new JsonObject();
                    item.addProperty("class", source.getName());
                    item.addProperty("location", location);
                    SOURCES.add((JsonElement)item);
                }
                JujutsucraftaddonMod.LOGGER.info("A147 own client pid={} hidden=true master={} maxHeapMiB={} fps=60", new Object[]{ProcessHandle.current().pid(), mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_(), Runtime.getRuntime().maxMemory() / 1024L / 1024L});
                // Start-up must happen with no level loaded; an existing world is refused rather
                // than reused.
                if (mc.f_91073_ != null) {
                    throw new IllegalStateException("A147 refuses an already loaded world");
                }
                LevelSettings settings = new LevelSettings("A147 Shatter Capture", GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // Creates a new survival world in the WORLD folder with a fixed seed and the world
                // preset taken from the registry.
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(14759L, false, false), access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            }
            // Once a final status exists, each tick only polls whether the sessions have drained
            // and then writes the final files.
            if (finalStatus != null) {
                UroShatterAutoCapture.completeWhenWritten(mc);
                return;
            }
            // Hard limit of 900000 ms, fifteen minutes from the first tick, whatever the stage.
            if (System.currentTimeMillis() - started > 900000L) {
                UroShatterAutoCapture.finish(mc, "timeout stage=" + stage);
                return;
            }
            // World creation is asynchronous, so the stages wait silently until a level, a local
            // player and the integrated server all exist.
            if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) {
                return;
            }
            if (GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) != GLFW.GLFW_FALSE) {
                throw new IllegalStateException("A147 private capture window became visible");
            }
            // Checked every tick so fixture work never acts on a different save.
            UroShatterAutoCapture.privateWorld(mc);
            // Stage 0 waits 40 client ticks after the world appears before sending the setup
            // commands from the local player.
            if (stage == 0 && ++wait >= 40) {
                mc.f_91074_.f_108617_.m_246623_("gamerule doMobSpawning false");
                mc.f_91074_.f_108617_.m_246623_("gamerule doDaylightCycle false");
                mc.f_91074_.f_108617_.m_246623_("gamerule doWeatherCycle false");
                mc.f_91074_.f_108617_.m_246623_("time set noon");
                mc.f_91074_.f_108617_.m_246623_("weather clear");
                mc.f_91074_.f_108617_.m_246623_("advancement grant @s only jujutsucraftaddon:extension_technique");
                // The remaining setup runs on the server thread for the first connected player: it
                // stores fixed technique and curse-power values, measures groundY, builds both
                // floors and places the first fixture before marking prepared.
                UroShatterAutoCapture.server(mc, player -> {
                    JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(player.m_284548_());
                    map.config_doVanillaMobSpawning = true;
                    map.syncData(player.m_284548_());
                    ((GameRules.BooleanValue)((Object)player.m_284548_().m_46469_().m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA))).m_46246_(false, player.m_284548_().m_7654_());
                    player.m_284548_().m_6325_(0, 0);
                    // groundY must be known before decorateGrass, buildConcrete and
                    // positionFixture, which all place blocks or entities relative to it.
                    groundY = player.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
                    JujutsucraftModVariables.PlayerVariables vars = CtRadialService.variables(player);
                    vars.PlayerCurseTechnique = 38.0;
                    vars.SecondTechnique = false;
                    vars.PlayerCursePowerMAX = 10000.0;
                    vars.PlayerCursePower = 10000.0;
                    vars.syncPlayerVariables((Entity)player);
                    UroShatterAutoCapture.decorateGrass(player);
                    UroShatterAutoCapture.buildConcrete(player);
                    UroShatterAutoCapture.positionFixture(player);
                    // Rounded from the value registry, where GameChangeManager may hold an
                    // override for the key.
                    riseTicks = (int)Math.round(UroShatterAutoCapture.value("uro.shatter.rise_ticks"));
                    windupTicks = (int)Math.round(UroShatterAutoCapture.value("uro.shatter.windup_ticks"));
                    prepared = true;
                });
                // Stage becomes 1 at once while the server task may still be queued, which is why
                // stage 1 also checks prepared.
                stage = 1;
                wait = 0;
            } else if (stage == 1 && prepared && ++wait >= 180) {
                UroShatterAutoCapture.beginCase(mc);
            } else if (stage == 3 && castTick != Long.MIN_VALUE) {
                long age = mc.f_91073_.m_46467_() - castTick;
                if (age >= 170L) {
                    session.close();
                    stage = 4;
                }
            } else if (stage == 4 && session.complete()) {
                UroShatterAutoCapture.verifyCase(mc);
                // After the last case the run ends with status complete; otherwise the next pass
                // is set up.
                if (pass == CASES.length - 1) {
                    UroShatterAutoCapture.finish(mc, "complete");
                } else {
                    ++pass;
                    castTick = Long.MIN_VALUE;
                    readyToReposition = false;
                    stage = 5;
                    wait = 0;
                    // Repositioning fails if the cooldown effect is still present, so a new case
                    // never starts inside the previous cast's cooldown; positionFixture also
                    // replaces the targets.
                    UroShatterAutoCapture.server(mc, player -> {
                        if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                            throw new IllegalStateException("A147 reposition before real cooldown expiration");
                        }
                        UroShatterAutoCapture.positionFixture(player);
                        readyToReposition = true;
                    });
                }
            } else if (stage == 5 && readyToReposition && ++wait >= 100) {
                UroShatterAutoCapture.beginCase(mc);
            }
        }
        catch (RuntimeException | IOException error) {
            JujutsucraftaddonMod.LOGGER.error("A147 capture failed", (Throwable)error);
            UroShatterAutoCapture.finish(mc, error.toString());
            return;
        }
    }

    // Reads a tunable by key, falling back to the default ValueRegistry declares for it.
    private static double value(String key) {
        return GameChangeManager.getValue(key, ValueRegistry.find(key).def());
    }

    // x of the test spot: 0 for the three grass passes, 96 for the three concrete passes.
    private static double centerX() {
        return pass < 3 ? 0.0 : 96.0;
    }

    // Resets all per-case state, opens this case's Session folder under the capture root, starts
    // its evidence object and sets the camera mode; frame() then captures the READY frame in stage
    // 2.
    private static void beginCase(Minecraft mc) throws IOException {
        Arrays.fill(SAVED, false);
        resolvedSaved = false;
        pendingPair = null;
        pendingPairPhase = -1;
        castTick = Long.MIN_VALUE;
        impactTick = Long.MIN_VALUE;
        fallDamageTaken = 0.0f;
        cooldownObserved = false;
        cooldownExpired = false;
        landed = false;
        cooldownMaximum = 0;
        actualCenter = null;
        // Creating the Session makes the case folder and may throw IOException, which tick turns
        // into a failed run.
        session = new Session(UroShatterAutoCapture.outputRoot(mc).resolve(CASES[pass]));
        SESSIONS.add(session);
        caseEvidence = new JsonObject();
        caseEvidence.addProperty("name", CASES[pass]);
        caseEvidence.addProperty("surface", pass < 3 ? "grass" : "concrete");
        caseEvidence.addProperty("view", pass % 3 == 0 ? "side" : (pass % 3 == 1 ? "under" : "ego"));
        caseEvidence.addProperty("riseTicks", (Number)riseTicks);
        caseEvidence.addProperty("windupTicks", (Number)windupTicks);
        caseEvidence.addProperty("captureKind", "LIVE native cast; phase aliases use actual render clocks");
        phaseEvidence = new JsonArray();
        caseEvidence.add("samples", (JsonElement)phaseEvidence);
        CASE_EVIDENCE.add((JsonElement)caseEvidence);
        // Only the ego case, pass % 3 == 2, stays first person with an untouched camera; the other
        // cases use third-person-back mode and have position and angles replaced in cameraSetup.
        externalCamera = pass % 3 != 2;
        mc.f_91066_.m_92157_(externalCamera ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
        // The player becomes the camera entity again, which cameraSetup requires.
        mc.m_91118_((Entity)mc.f_91074_);
        stage = 2;
    }

    // Starts the technique on the server thread through the same procedure the key handler uses,
    // after checking the fixture and recording the baselines that later checks compare against.
    private static void nativeCast(Minecraft mc) {
        UroShatterAutoCapture.server(mc, player -> {
            originalNoGravity = player.m_20068_();
            // The caster must start with gravity and with neither of the other two checked flags
            // set, so endNoGravity and landed later reflect the cast itself.
            if (originalNoGravity || player.m_20147_() || player.m_150110_().f_35935_) {
                throw new IllegalStateException("A147 refuses protected/flying Uro fixture");
            }
            JujutsucraftModVariables.PlayerVariables vars = CtRadialService.variables(player);
            // The technique values set during setup must still be in place; any change between
            // casts fails the run.
            if (vars.PlayerCurseTechnique == 38.0 && !vars.SecondTechnique) {
                vars.PlayerSelectCurseTechnique = 33.0;
                vars.PassiveTechnique = false;
                vars.PhysicalAttack = false;
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(addon -> {
                    addon.InfusedDomain = true;
                    addon.syncPlayerVariables((Entity)player);
                });
                vars.syncPlayerVariables((Entity)player);
                // Health and height baselines; serverTrace widens minimumHp and maximumY from
                // here.
                initialHp = player.m_21223_();
                minimumHp = initialHp;
                endHp = initialHp;
                startY = player.m_20186_();
                maximumY = startY;
                // Each probe records its target's position and health just before the cast, so
                // damage and displacement are measured from this moment.
                synchronized (TARGETS) {
                    for (TargetProbe target : TARGETS) {
                        target.begin(player);
                    }
                }
                ceBefore = vars.PlayerCursePower;
                KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), (Entity)player);
                ceAfter = vars.PlayerCursePower;
                ceAtEnd = ceAfter;
                // The procedure must have taken exactly 200 curse power, compared with a 1e-9
                // tolerance; otherwise the run fails with the measured delta.
                if (Math.abs(ceBefore - ceAfter - 200.0) > 1.0E-9) {
                    throw new IllegalStateException("A147 actual native cast CE delta is " + (ceBefore - ceAfter));
                }
                // castTick is set only after a successful cast, and that is what opens the stage-3
                // branches in tick, serverTrace, damage and the render hooks.
                castTick = player.m_284548_().m_46467_();
                JujutsucraftaddonMod.LOGGER.info("A147 native cast case={} tick={} ct=38 slot=33 hp={} noGravityBefore={} ceBefore={} ceAfter={}", new Object[]{CASES[pass], castTick, Float.valueOf(initialHp), originalNoGravity, ceBefore, ceAfter});
                return;
            }
            throw new IllegalStateException("A147 fixture changed technique between casts");
        });
    }

    // Samples the caster and targets at the end of each server level tick during stage 3.
    @SubscribeEvent
    public static void serverTrace(TickEvent.LevelTickEvent event) {
        if (!ENABLED || finished || finalStatus != null || stage != 3 || castTick == Long.MIN_VALUE || event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)event.level;
        // Only the capture world's level counts; its save path must equal the client's saves
        // folder plus WORLD.
        if (!level.m_7654_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().equals(Minecraft.m_91087_().f_91069_.toPath().toAbsolutePath().normalize().resolve("saves").resolve(WORLD))) {
            return;
        }
        // age is whole server ticks since the cast; with one local player, that player is the
        // caster.
        for (ServerPlayer owner : level.m_6907_()) {
            long age = level.m_46467_() - castTick;
            minimumHp = Math.min(minimumHp, owner.m_21223_());
            endHp = owner.m_21223_();
            ceAtEnd = CtRadialService.variables(owner).PlayerCursePower;
            maximumY = Math.max(maximumY, owner.m_20186_());
            endNoGravity = owner.m_20068_();
            // Scans every entity for the style-3 scene owned by this player; its position becomes
            // actualCenter, and once the scene reaches phase 2 its phase start becomes impactTick.
            for (Entity entity : level.m_8583_()) {
                UroSkySurfaceEntity scene;
                if (!(entity instanceof UroSkySurfaceEntity) || (scene = (UroSkySurfaceEntity)entity).style() != 3 || scene.ownerId() != owner.m_19879_()) continue;
                actualCenter = scene.m_20182_();
                if (scene.phase() != 2) continue;
                impactTick = scene.phaseStart();
            }
            // The cooldown counts as observed if the effect is present on any sampled tick, and as
            // expired only when it is absent again after the impact age of riseTicks +
            // windupTicks.
            boolean cd = owner.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            if (cd) {
                cooldownMaximum = Math.max(cooldownMaximum, owner.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19557_());
            }
            cooldownObserved |= cd;
            if (cooldownObserved && !cd && age > (long)(riseTicks + windupTicks)) {
                cooldownExpired = true;
            }
            // landed needs the player on the ground more than 12 ticks after the impact age; with
            // riseTicks 20 and windupTicks 10 that is from age 43 on.
            if (age > (long)(riseTicks + windupTicks + 12) && owner.m_20096_()) {
                landed = true;
            }
            // The caster's row carries zero in both radial columns, which only mean something for
            // targets.
            TRAJECTORY.add(UroShatterAutoCapture.row(level.m_46467_(), age, "uro", owner, owner.m_21223_(), 0.0, 0.0));
            synchronized (TARGETS) {
                for (TargetProbe probe : TARGETS) {
                    probe.observe(owner, age);
                }
            }
        }
    }

    // During stage 3 in the capture world, sums fall damage taken by any player and every damage
    // amount taken by the tracked Husks, keeping each Husk's last damage source and tick.
    @SubscribeEvent
    public static void damage(LivingDamageEvent event) {
        if (!ENABLED || finished || stage != 3 || castTick == Long.MIN_VALUE || !(event.getEntity().m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)event.getEntity().m_9236_();
        if (!level.m_7654_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().equals(Minecraft.m_91087_().f_91069_.toPath().toAbsolutePath().normalize().resolve("saves").resolve(WORLD))) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer && event.getSource().m_276093_(DamageTypes.f_268671_)) {
            // Negative amounts are clamped to zero so the totals never decrease.
            fallDamageTaken += Math.max(0.0f, event.getAmount());
        }
        synchronized (TARGETS) {
            for (TargetProbe probe : TARGETS) {
                // Matches by entity id, the one recorded when positionFixture spawned the Husk.
                if (probe.id != event.getEntity().m_19879_()) continue;
                probe.finalDamage += Math.max(0.0f, event.getAmount());
                probe.damageSource = event.getSource().m_19385_();
                probe.damageTick = level.m_46467_();
            }
        }
    }

    // Formats one trajectory.csv row in the header order written by writeCheckpoint, with nine
    // decimals under Locale.ROOT so the decimal separator is always a dot.
    private static String row(long tick, long age, String role, Entity entity, float hp, double radial, double displacement) {
        Vec3 v = entity.m_20184_();
        return String.format(Locale.ROOT, "%d,%d,%d,%s,%d,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%s,%.9f,%.9f,%.9f", pass, tick, age, role, entity.m_19879_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), v.f_82479_, v.f_82480_, v.f_82481_, Float.valueOf(hp), entity.m_20068_(), Float.valueOf(entity.f_19789_), radial, displacement);
    }

    // Maps the scene's render-time age to an index into PHASES, or -1 between phases, for a
    // missing scene or for a scene in phase 3; index 0 is never returned here.
    private static int phaseIndex(UroSkySurfaceEntity scene, float partialTick) {
        if (scene == null || scene.phase() == 3) {
            return -1;
        }
        // Ages include the partial tick, so a frame can fall at a fractional age such as 30.5.
        double now = (double)scene.m_9236_().m_46467_() + (double)partialTick;
        double age = now - (double)scene.castStart();
        // Before the break, when the scene phase is not 2, the windows come from riseTicks and
        // windupTicks.
        if (scene.phase() != 2) {
            double impactAge = riseTicks + windupTicks;
            // STRIKE is chosen only in the one-tick window starting at riseTicks + windupTicks,
            // and only on a frame whose animation clip tick is 24 within 1e-7; it is tested first
            // so it wins over SPAN.
            if (scene.phase() == 1 && age >= impactAge && age < impactAge + 1.0 && Math.abs(UroSkyAnimation.clipTick(scene, partialTick) - 24.0) < 1.0E-7) {
                return 3;
            }
            // With riseTicks 20 and windupTicks 10, ages 4 to under 20 give RISE, ages from 25 on
            // give SPAN, and ages below 4 or from 20 to under 25 give -1.
            if (age >= 4.0 && age < (double)riseTicks) {
                return 1;
            }
            if (age >= (double)riseTicks + (double)windupTicks * 0.5) {
                return 2;
            }
            return -1;
        }
        // After the break, the age since the scene's phase start is split by the scene's own
        // crack, network, shatter, ring and tail ticks; each window is half-open, so a boundary
        // value belongs to the later phase.
        double broken = now - (double)scene.phaseStart();
        double crack = scene.shatterVisualValue("crack_tick");
        double network = scene.shatterVisualValue("crack_full_tick");
        double shatter = scene.shatterVisualValue("shatter_tick");
        double ring = scene.shatterVisualValue("ring_tick");
        // The window before crack_tick also returns STRIKE, so STRIKE can be captured on either
        // side of the break.
        if (broken >= 0.0 && broken < crack) {
            return 3;
        }
        if (broken >= crack && broken < network) {
            return 4;
        }
        if (broken >= network && broken < shatter) {
            return 5;
        }
        if (broken >= shatter && broken < ring) {
            return 6;
        }
        double tail = scene.shatterVisualValue("tail_tick");
        if (broken >= ring && broken < tail) {
            return 7;
        }
        if (broken >= tail && broken < scene.shatterVisualValue("visual_ticks")) {
            return 8;
        }
        return -1;
    }

    // Tells a caller whether this frame should get a before/after world pair: only during the live
    // cast, for a phase not yet saved, and while no earlier pair still waits for its frame.
    public static boolean wantsWorldPair(UroSkySurfaceEntity scene, float partialTick) {
        if (!ENABLED || stage != 3 || finalStatus != null || session == null || castTick == Long.MIN_VALUE) {
            return false;
        }
        int phase = UroShatterAutoCapture.phaseIndex(scene, partialTick);
        return phase > 0 && !SAVED[phase] && pendingPair == null;
    }

    // Copies the framebuffer before the mesh draws and remembers which phase the copy is for;
    // afterMesh completes the pair within the same frame.
    public static void beforeMesh(UroSkySurfaceEntity scene, RenderLevelStageEvent event) {
        if (!UroShatterAutoCapture.wantsWorldPair(scene, event.getPartialTick())) {
            return;
        }
        // A stale copy from a frame whose pair never completed is released before being replaced.
        if (pairBefore != null) {
            pairBefore.close();
        }
        pairBefore = UroShatterAutoCapture.readMain();
        pendingPairPhase = UroShatterAutoCapture.phaseIndex(scene, event.getPartialTick());
    }

    // Copies the framebuffer after the mesh draws, hands both images and their metadata to the
    // session, then leaves the metadata in pendingPair so frame() can check it against the
    // GUI-stage frame.
    public static void afterMesh(UroSkySurfaceEntity scene, RenderLevelStageEvent event) {
        if (!ENABLED || pairBefore == null || pendingPairPhase < 1) {
            return;
        }
        NativeImage after = null;
        try {
            after = UroShatterAutoCapture.readMain();
            JsonObject pair = new JsonObject();
            pair.addProperty("kind", "same world frame before/after actual depth-tested Shatter mesh");
            pair.addProperty("phase", PHASES[pendingPairPhase]);
            pair.addProperty("gameTime", (Number)scene.m_9236_().m_46467_());
            pair.addProperty("partialTick", (Number)Float.valueOf(event.getPartialTick()));
            // castAge is computed the same way frame() computes age, so frame() can match the two
            // within 1e-7.
            pair.addProperty("castAge", (double)(scene.m_9236_().m_46467_() - castTick) + (double)event.getPartialTick());
            pair.addProperty("sceneId", (Number)scene.m_19879_());
            pair.addProperty("scenePhase", (Number)scene.phase());
            pair.addProperty("scenePhaseStart", (Number)scene.phaseStart());
            pair.addProperty("breakAge", scene.phase() == 2 ? (double)(scene.m_9236_().m_46467_() - scene.phaseStart()) + (double)event.getPartialTick() : -1.0);
            pair.addProperty("width", (Number)after.m_84982_());
            pair.addProperty("height", (Number)after.m_85084_());
            // File names come from the phase alias; crack.png gives crack_world_original.png and
            // crack_world_mesh.png in the case folder.
            String stem = ALIASES[pendingPairPhase].replace(".png", "");
            String original = stem + "_world_original.png";
            String combined = stem + "_world_mesh.png";
            pair.addProperty("original", CASES[pass] + "/" + original);
            pair.addProperty("mesh", CASES[pass] + "/" + combined);
            session.saveWorldPair(pairBefore, after, pair, original, combined);
            // The session now owns both images and closes them, so the references are cleared
            // before finally runs.
            pairBefore = null;
            after = null;
            pendingPair = pair;
        }
        catch (RuntimeException error) {
            UroShatterAutoCapture.finish(Minecraft.m_91087_(), "A147 world pair: " + error);
            return;
        }
        finally {
            if (pairBefore != null) {
                pairBefore.close();
                pairBefore = null;
            }
            if (after != null) {
                after.close();
            }
        }
    }

    // Compares two equal-size frames pixel by pixel and returns summary numbers; it runs on the
    // writer thread before the PNGs are saved. The low three bytes of each packed pixel are
    // treated as colour channels and the top byte as alpha.
    private static JsonObject measureWorldPair(NativeImage before, NativeImage after) {
        JsonObject pair = new JsonObject();
        long changed = 0L;
        long centerPixels = 0L;
        long nearBlack = 0L;
        int centerMax = 0;
        int alphaMin = 255;
        double sum = 0.0;
        double centerSum = 0.0;
        for (int y = 0; y < after.m_85084_(); ++y) {
            for (int x = 0; x < after.m_84982_(); ++x) {
                int afterArgb;
                int beforeArgb = before.m_84985_(x, y);
                // maximum is the largest of the three per-channel differences; a pixel counts as
                // changed when it reaches 8.
                int maximum = Math.max(Math.abs((beforeArgb & 0xFF) - ((afterArgb = after.m_84985_(x, y)) & 0xFF)), Math.max(Math.abs(((beforeArgb >>> 8) & 0xFF) - ((afterArgb >>> 8) & 0xFF)), Math.abs(((beforeArgb >>> 16) & 0xFF) - ((afterArgb >>> 16) & 0xFF))));
                // diff is the mean of the three channel differences; differences of 30, 0 and 3
                // give 11.
                double diff = (double)(Math.abs((beforeArgb & 0xFF) - (afterArgb & 0xFF)) + Math.abs((beforeArgb >>> 8 & 0xFF) - (afterArgb >>> 8 & 0xFF)) + Math.abs((beforeArgb >>> 16 & 0xFF) - (afterArgb >>> 16 & 0xFF))) / 3.0;
                sum += diff;
                if (maximum >= 8) {
                    ++changed;
                }
                alphaMin = Math.min(alphaMin, afterArgb >>> 24 & 0xFF);
                // Near-black means all three channels of the after image are 3 or less.
                if ((afterArgb & 0xFF) <= 3 && (afterArgb >>> 8 & 0xFF) <= 3 && (afterArgb >>> 16 & 0xFF) <= 3) {
                    ++nearBlack;
                }
                // Pixel centres are measured from the image centre in units of image height, so
                // the 0.065 radius spans about 47 pixels at a height of 720 whatever the width.
                double cx = ((double)x + 0.5 - (double)after.m_84982_() * 0.5) / (double)after.m_85084_();
                double cy = ((double)y + 0.5 - (double)after.m_85084_() * 0.5) / (double)after.m_85084_();
                if (!(Math.hypot(cx, cy) <= 0.065)) continue;
                ++centerPixels;
                centerMax = Math.max(centerMax, maximum);
                centerSum += diff;
            }
        }
        long pixels = (long)after.m_84982_() * (long)after.m_85084_();
        pair.addProperty("changedPixels", (Number)changed);
        // Mean differences are divided by 255 so they fall between 0 and 1.
        pair.addProperty("meanRgbDifference", (Number)(sum / (double)pixels / 255.0));
        pair.addProperty("centerPixels", (Number)centerPixels);
        pair.addProperty("centerMaxDifferenceByte", (Number)centerMax);
        // Dividing by at least 1 keeps the centre mean at 0 instead of NaN when no pixel lies
        // inside the radius.
        pair.addProperty("centerMeanDifference", (Number)(centerSum / (double)Math.max(1L, centerPixels) / 255.0));
        pair.addProperty("alphaMin", (Number)alphaMin);
        pair.addProperty("nearBlackFraction", (Number)((double)nearBlack / (double)pixels));
        return pair;
    }

    // Runs after the GUI renders and captures the full frame on every rendered frame in stages 2
    // and 3, deciding which phase alias, if any, the frame is also saved under; the first capture
    // in stage 2 triggers the cast.
    @SubscribeEvent
    public static void frame(RenderGuiEvent.Post event) {
        if (!ENABLED || finished || finalStatus != null || session == null || stage != 2 && stage != 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        try {
            // age is -1 before the cast, otherwise ticks since the cast plus the partial tick.
            double age = castTick == Long.MIN_VALUE ? -1.0 : (double)(mc.f_91073_.m_46467_() - castTick) + (double)mc.getPartialTick();
            // Live frames stop 20 ticks after the impact age, though stage 3 itself lasts until
            // 170 ticks.
            if (stage == 3 && age > (double)(riseTicks + windupTicks + 20)) {
                return;
            }
            // Finds the caster's own style-3 scene inside the player's box grown by 64 in every
            // direction.
            UroSkySurfaceEntity scene = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class, mc.f_91074_.m_20191_().m_82400_(64.0), s -> s.style() == 3 && s.ownerId() == mc.f_91074_.m_19879_()).stream().findFirst().orElse(null);
            double breakAge = scene != null && scene.phase() == 2 ? (double)(mc.f_91073_.m_46467_() - scene.phaseStart()) + (double)mc.getPartialTick() : -1.0;
            // Stage 2 always yields the READY frame, index 0.
            int phase = stage == 2 ? 0 : UroShatterAutoCapture.phaseIndex(scene, mc.getPartialTick());
            String alias = phase >= 0 && !SAVED[phase] ? ALIASES[phase] : null;
            if (phase > 0 && alias != null) {
                // A phase alias is kept only if afterMesh produced a pair for this same phase;
                // otherwise the frame is saved without an alias and the phase is retried on a
                // later frame.
                if (pendingPair == null || pendingPairPhase != phase) {
                    alias = null;
                } else if (pendingPair.get("gameTime").getAsLong() != mc.f_91073_.m_46467_() || Math.abs(pendingPair.get("partialTick").getAsDouble() - (double)mc.getPartialTick()) > 1.0E-7 || Math.abs(pendingPair.get("castAge").getAsDouble() - age) > 1.0E-7) {
                    throw new IllegalStateException("A147 world pair crossed render frames");
                }
            }
            // The first frame at or after 12 ticks past the impact age is saved once per case as
            // resolved.png, replacing any phase alias for that frame.
            boolean resolved = stage == 3 && age >= (double)(riseTicks + windupTicks + 12) && !resolvedSaved;
            if (resolved) {
                alias = "resolved.png";
                resolvedSaved = true;
            }
            JsonObject sample = new JsonObject();
            sample.addProperty("frame", (Number)session.number);
            sample.addProperty("kind", "LIVE");
            sample.addProperty("gameTime", (Number)mc.f_91073_.m_46467_());
            sample.addProperty("partialTick", (Number)Float.valueOf(mc.getPartialTick()));
            sample.addProperty("castAge", (Number)age);
            sample.addProperty("breakAge", (Number)breakAge);
            sample.addProperty("sceneId", (Number)(scene == null ? -1 : scene.m_19879_()));
            sample.addProperty("scenePhase", (Number)(scene == null ? -1 : scene.phase()));
            sample.addProperty("sceneCastStart", (Number)(scene == null ? Long.MIN_VALUE : scene.castStart()));
            sample.addProperty("scenePhaseStart", (Number)(scene == null ? Long.MIN_VALUE : scene.phaseStart()));
            sample.addProperty("palClipTick", (Number)(scene == null ? -1.0 : UroSkyAnimation.clipTick(scene, mc.getPartialTick())));
            sample.addProperty("palActive", Boolean.valueOf(UroSkyAnimation.firstPersonScene(mc.f_91074_) != null));
            sample.add("camera", (JsonElement)UroShatterAutoCapture.point(mc.f_91063_.m_109153_().m_90583_()));
            sample.add("renderDiagnostics", (JsonElement)UroShatterAutoCapture.diagnostics());
            if (alias != null) {
                sample.addProperty("phase", resolved ? "RESOLVED" : PHASES[phase]);
                sample.addProperty("filename", CASES[pass] + "/" + alias);
                // worldPair is the same object that Session.complete later fills with pixel
                // statistics, so those reach the evidence file.
                if (phase > 0 && pendingPairPhase == phase && pendingPair != null) {
                    sample.add("worldPair", (JsonElement)pendingPair);
                }
                if (resolved) {
                    caseEvidence.add("resolved", (JsonElement)sample);
                } else {
                    phaseEvidence.add((JsonElement)sample);
                    SAVED[phase] = true;
                }
                // The pending pair is consumed whether or not it was attached.
                pendingPair = null;
                pendingPairPhase = -1;
            }
            // Fields follow the frames.csv header written by Session.complete, which appends
            // status and drop count.
            String row = String.format(Locale.ROOT, "%d,%d,%d,%.9f,%.9f,%.9f,%s,%d,%d,%.9f,%s,LIVE,%.9f,%.9f,%.9f", session.number, mc.f_91073_.m_46467_(), castTick, Float.valueOf(mc.getPartialTick()), age, breakAge, resolved ? "RESOLVED" : (phase < 0 ? "TRANSITION" : PHASES[phase]), scene == null ? -1 : scene.m_19879_(), scene == null ? -1 : scene.phase(), scene == null ? -1.0 : UroSkyAnimation.clipTick(scene, mc.getPartialTick()), UroSkyAnimation.firstPersonScene(mc.f_91074_) != null, mc.f_91063_.m_109153_().m_90583_().f_82479_, mc.f_91063_.m_109153_().m_90583_().f_82480_, mc.f_91063_.m_109153_().m_90583_().f_82481_);
            // The session takes ownership of the image and closes it after writing or dropping it.
            session.offer(UroShatterAutoCapture.readMain(), row, alias);
            // Moving to stage 3 before nativeCast makes this READY frame the only stage-2 frame.
            if (stage == 2) {
                stage = 3;
                UroShatterAutoCapture.nativeCast(mc);
            }
        }
        catch (RuntimeException error) {
            UroShatterAutoCapture.finish(mc, "A147 frame: " + error);
        }
    }

    private static JsonObject diagnostics() {
        UroShatterWorldMesh.Diagnostics info = UroShatterWorldMesh.diagnostics();
        JsonObject out = new JsonObject();
        out.addProperty("sceneId", (Number)info.sceneId());
        out.addProperty("frameId", (Number)info.frameId());
        out.addProperty("phase", info.phase());
        out.addProperty("castAge", (Number)info.castAge());
        out.addProperty("breakAge", (Number)info.breakAge());
        out.addProperty("triangles", (Number)info.triangles());
        out.addProperty("crackSegments", (Number)info.crackSegments());
        out.addProperty("shardCells", (Number)info.shardCells());
        out.addProperty("ringSegments", (Number)info.ringSegments());
        out.addProperty("currentHands", (Boolean)info.currentHands());
        out.addProperty("sceneSampled", (Boolean)info.sceneSampled());
        out.addProperty("strikeHandsFrozen", (Boolean)info.strikeHandsFrozen());
        out.addProperty("strikeCenterClamped", (Boolean)info.strikeCenterClamped());
        out.add("strikeCenter", (JsonElement)UroShatterAutoCapture.point(info.strikeCenter()));
        out.add("crackOrigin", (JsonElement)UroShatterAutoCapture.point(info.crackOrigin()));
        out.addProperty("fallback", info.fallback());
        out.addProperty("postShatter", (Boolean)info.postShatter());
        return out;
    }

    private static JsonObject point(Vec3 p) {
        if (p == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        out.addProperty("x", (Number)p.f_82479_);
        out.addProperty("y", (Number)p.f_82480_);
        out.addProperty("z", (Number)p.f_82481_);
        return out;
    }

    // Reads the main framebuffer color texture, restoring the active texture unit and 2D binding afterwards.
    private static NativeImage readMain() {
        // A new image sized to the main render target receives its colour texture; on failure the
        // image is closed before the error is rethrown.
        Minecraft mc = Minecraft.m_91087_();
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        NativeImage image = new NativeImage(mc.m_91385_().f_83915_, mc.m_91385_().f_83916_, false);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, (int)mc.m_91385_().m_83975_());
            image.m_85045_(0, false);
            image.m_85122_();
            return image;
        }
        catch (RuntimeException error) {
            image.close();
            throw error;
        }
        finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL13.glActiveTexture(active);
        }
    }

    // For side and under views, replaces the camera position and angles on every frame so the
    // camera looks from a fixed point at the impact area.
    @SubscribeEvent
    public static void cameraSetup(ViewportEvent.ComputeCameraAngles event) {
        if (!ENABLED || finished || finalStatus != null || !externalCamera || stage < 2 || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            // The camera entity must still be the local player; only the rendered position moves.
            if (mc.m_91288_() != mc.f_91074_) {
                throw new IllegalStateException("A147 external view must preserve real player camera ownership");
            }
            // Side view sits 13 blocks out on x and z and 11.6 up, aiming 4 above ground; under
            // view sits 1.8 up and 4.5 and 7.5 out, aiming 5.4 above ground; both aim at z 2.
            Vec3 position = pass % 3 == 0 ? new Vec3(UroShatterAutoCapture.centerX() + 13.0, groundY + 11.6, -13.0) : new Vec3(UroShatterAutoCapture.centerX() + 4.5, groundY + 1.8, 7.5);
            Vec3 aim = new Vec3(UroShatterAutoCapture.centerX(), groundY + (pass % 3 == 0 ? 4.0 : 5.4), 2.0).m_82546_(position);
            // Angles follow from the aim vector; on the grass side view it is (-13, -7.6, 15),
            // giving yaw atan2(13, 15) of about 40.9 degrees and pitch atan2(7.6, 19.85) of about
            // 21 degrees.
            event.setYaw((float)Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_)));
            event.setPitch((float)Math.toDegrees(Math.atan2(-aim.f_82480_, Math.hypot(aim.f_82479_, aim.f_82481_))));
            // The method is reached by reflection with access checks disabled; the lookup runs
            // once.
            if (cameraPosition == null) {
                cameraPosition = Camera.class.getDeclaredMethod("setPosition", Double.TYPE, Double.TYPE, Double.TYPE);
                cameraPosition.setAccessible(true);
            }
            cameraPosition.invoke(event.getCamera(), position.f_82479_, position.f_82480_, position.f_82481_);
        }
        catch (ReflectiveOperationException | RuntimeException error) {
            UroShatterAutoCapture.finish(mc, "A147 rendering camera: " + error);
        }
    }

    // Runs on the server thread: removes the previous targets, teleports the player to the case's
    // test spot and spawns six fresh Husks with raised health, each registered as a TargetProbe.
    private static void positionFixture(ServerPlayer player) {
        // The previous cast must have restored gravity before the player is moved.
        if (player.m_20068_()) {
            throw new IllegalStateException("A147 previous cast did not restore gravity");
        }
        synchronized (TARGETS) {
            for (TargetProbe probe : TARGETS) {
                Entity old = player.m_284548_().m_6815_(probe.id);
                if (old != null) {
                    old.m_146870_();
                }
            }
            TARGETS.clear();
        }
        // Teleports through the server command dispatcher to (centerX, groundY, 0) with yaw 0 and
        // pitch 20.
        player.f_8924_.m_129892_().m_230957_(player.m_20203_(), "tp @s " + UroShatterAutoCapture.centerX() + " " + groundY + " 0 0 20");
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        // Each offset places its target 3 to about 3.54 blocks from (centerX, 2), the point the
        // cameras aim at; (2.5, 4.5) is hypot(2.5, 2.5) away.
        double[][] places = new double[][]{{3.0, 2.0}, {-3.0, 2.0}, {0.0, 5.0}, {0.0, -1.0}, {2.5, 4.5}, {-2.5, -0.5}};
        for (int i = 0; i < places.length; ++i) {
            double[] place = places[i];
            Husk target = EntityType.f_20458_.m_20615_(player.m_284548_());
            if (target == null) {
                throw new IllegalStateException("A147 Husk creation failed");
            }
            target.m_7678_(UroShatterAutoCapture.centerX() + place[0], groundY, place[1], 180.0f, 0.0f);
            target.m_21557_(false);
            // Both goal selectors of each Husk are given an always-true predicate.
            target.f_21345_.m_262460_(goal -> true);
            target.f_21346_.m_262460_(goal -> true);
            target.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            // Maximum health is raised before current health is set, since current health cannot
            // exceed the maximum.
            AttributeInstance maximum = target.m_21051_(Attributes.f_22276_);
            if (maximum != null) {
                maximum.m_22100_(1000.0);
            }
            target.m_21153_(1000.0f);
            target.m_20049_("a147_case_" + pass);
            // The Husk must actually be added to the level, and its probe is registered only after
            // that.
            if (!player.m_284548_().m_7967_((Entity)target)) {
                throw new IllegalStateException("A147 Husk rejected");
            }
            synchronized (TARGETS) {
                TARGETS.add(new TargetProbe(target));
            }
        }
    }

    // Scatters two block types at ground level around the grass spot, keeping a radius of 7 around
    // (0, 2) clear, and builds two small trees.
    private static void decorateGrass(ServerPlayer player) {
        int floor = (int)groundY;
        for (int x = -18; x <= 18; ++x) {
            for (int z = -18; z <= 18; ++z) {
                // A cell is used only outside radius 7 of (0, 2) and when (13x + 7z) & 15 is 0; x
                // 7, z -13 gives 91 - 91 = 0 at distance about 16.6, and gets the first block
                // because x + z is even.
                if (Math.hypot(x, (double)z - 2.0) <= 7.0 || (x * 13 + z * 7 & 0xF) != 0) continue;
                player.m_284548_().m_7731_(new BlockPos(x, floor, z), (x + z & 1) == 0 ? Blocks.f_50111_.m_49966_() : Blocks.f_50034_.m_49966_(), 3);
            }
        }
        // Trees at x -12 and 12, z 10: a five-block trunk from floor level and a diamond of
        // leaves, |dx| + |dz| at most 3, on layers 3 to 6, with one leaves property set to true.
        for (int x : new int[]{-12, 12}) {
            for (int y = 0; y < 5; ++y) {
                player.m_284548_().m_7731_(new BlockPos(x, floor + y, 10), Blocks.f_49999_.m_49966_(), 3);
            }
            for (int dx = -2; dx <= 2; ++dx) {
                for (int dz = -2; dz <= 2; ++dz) {
                    for (int y = 3; y <= 6; ++y) {
                        if (Math.abs(dx) + Math.abs(dz) > 3) continue;
                        player.m_284548_().m_7731_(new BlockPos(x + dx, floor + y, 10 + dz), (BlockState)Blocks.f_50050_.m_49966_().m_61124_((Property)LeavesBlock.f_54419_, true), 3);
                    }
                }
            }
        }
    }

    // Paves a 49 by 49 square centred on x 96, z 0 one block below groundY, so its top face is at
    // groundY where the player and targets stand, then inlays U-shaped patterns of a second block.
    private static void buildConcrete(ServerPlayer player) {
        int floor = (int)groundY - 1;
        for (int x = 72; x <= 120; ++x) {
            for (int z = -24; z <= 24; ++z) {
                player.m_284548_().m_7731_(new BlockPos(x, floor, z), Blocks.f_50497_.m_49966_(), 3);
            }
        }
        // x steps -10, -6, -2, 2, 6 and z steps -10, -2, 6 give 15 patterns; for x -10, z -10 the
        // sides run along x 86 and 89 from z -10 to -4, joined along z -4 from x 86 to 89.
        for (int x = -10; x <= 6; x += 4) {
            for (int z = -10; z <= 6; z += 8) {
                for (int dz = 0; dz <= 6; ++dz) {
                    player.m_284548_().m_7731_(new BlockPos(96 + x, floor, z + dz), Blocks.f_50494_.m_49966_(), 3);
                    player.m_284548_().m_7731_(new BlockPos(99 + x, floor, z + dz), Blocks.f_50494_.m_49966_(), 3);
                }
                for (int dx = 0; dx <= 3; ++dx) {
                    player.m_284548_().m_7731_(new BlockPos(96 + x + dx, floor, z + 6), Blocks.f_50494_.m_49966_(), 3);
                }
            }
        }
    }

    // Closes a case: records the collected measurements in its evidence, saves a checkpoint, then
    // throws unless every condition for a valid case holds, which tick turns into the end of the
    // run.
    private static void verifyCase(Minecraft mc) {
        ArrayList<String> missing = new ArrayList<String>();
        for (int i = 0; i < SAVED.length; ++i) {
            if (SAVED[i]) continue;
            missing.add(PHASES[i]);
        }
        caseEvidence.addProperty("castTick", (Number)castTick);
        caseEvidence.addProperty("impactTick", (Number)impactTick);
        caseEvidence.addProperty("frames", (Number)session.number);
        caseEvidence.addProperty("drops", (Number)session.drops);
        caseEvidence.addProperty("errors", (Number)session.errors);
        JsonObject owner = new JsonObject();
        owner.addProperty("initialHp", (Number)Float.valueOf(initialHp));
        owner.addProperty("minHp", (Number)Float.valueOf(minimumHp));
        owner.addProperty("endHp", (Number)Float.valueOf(endHp));
        owner.addProperty("startY", (Number)startY);
        owner.addProperty("maxY", (Number)maximumY);
        owner.addProperty("initialNoGravity", Boolean.valueOf(originalNoGravity));
        owner.addProperty("endNoGravity", Boolean.valueOf(endNoGravity));
        owner.addProperty("fallDamageTaken", (Number)Float.valueOf(fallDamageTaken));
        owner.addProperty("landed", Boolean.valueOf(landed));
        owner.addProperty("cooldownObserved", Boolean.valueOf(cooldownObserved));
        owner.addProperty("cooldownExpired", Boolean.valueOf(cooldownExpired));
        owner.addProperty("cooldownMaximum", (Number)cooldownMaximum);
        owner.addProperty("ceBefore", (Number)ceBefore);
        owner.addProperty("ceAfter", (Number)ceAfter);
        owner.addProperty("ceAtEnd", (Number)ceAtEnd);
        owner.addProperty("actualCeSpent", (Number)(ceBefore - ceAfter));
        if (actualCenter != null) {
            caseEvidence.add("impactCenter", (JsonElement)UroShatterAutoCapture.point(actualCenter));
        }
        caseEvidence.add("player", (JsonElement)owner);
        JsonArray targets = new JsonArray();
        // Both start true, so with no probes they stay true; a hit needs lower minimum health and
        // positive recorded damage, moving away needs positive outward velocity and displacement
        // after impact.
        boolean allHit = true;
        boolean allAway = true;
        synchronized (TARGETS) {
            for (TargetProbe target : TARGETS) {
                targets.add((JsonElement)target.json());
                allHit &= target.minHp < target.startHp && target.finalDamage > 0.0f;
                allAway &= target.radialVelocityMax > 0.0 && target.radialDisplacement > 0.0;
            }
        }
        caseEvidence.add("targets", (JsonElement)targets);
        caseEvidence.addProperty("allTargetsHit", Boolean.valueOf(allHit));
        caseEvidence.addProperty("allTargetsAway", Boolean.valueOf(allAway));
        // Starts at 1 because sample 0 is the READY frame, which has no world pair; each later
        // sample must carry a pair from the identical game time, scene and partial tick.
        for (int i = 1; i < phaseEvidence.size(); ++i) {
            JsonObject sample = phaseEvidence.get(i).getAsJsonObject();
            if (!sample.has("worldPair")) {
                throw new IllegalStateException("A147 phase missing actual world pair");
            }
            JsonObject pair = sample.getAsJsonObject("worldPair");
            if (sample.get("gameTime").getAsLong() == pair.get("gameTime").getAsLong() && sample.get("sceneId").getAsInt() == pair.get("sceneId").getAsInt() && !(Math.abs(sample.get("partialTick").getAsDouble() - pair.get("partialTick").getAsDouble()) > 1.0E-7)) continue;
            throw new IllegalStateException("A147 phase pair is not the identical world frame");
        }
        // Written before validation so an invalid case still leaves its evidence on disk.
        UroShatterAutoCapture.writeCheckpoint(mc, "in-progress");
        // Valid only with all nine phases, the resolved frame, no drops or write errors, every
        // target hit and pushed away, no fall damage or health loss, a landing, gravity back on,
        // and a cooldown seen and then expired.
        if (missing.isEmpty() && resolvedSaved && session.drops == 0 && session.errors == 0 && allHit && allAway && !(fallDamageTaken > 0.0f) && !(minimumHp < initialHp) && landed && !endNoGravity && cooldownObserved && cooldownExpired) {
            JujutsucraftaddonMod.LOGGER.info("A147 valid case={} phases=9 frames={} hit={} away={} fall={} cooldownExpired={}", new Object[]{CASES[pass], session.number, allHit, allAway, Float.valueOf(fallDamageTaken), cooldownExpired});
        } else {
            throw new IllegalStateException("A147 invalid case " + CASES[pass] + " missing=" + missing + " resolved=" + resolvedSaved + " hit=" + allHit + " away=" + allAway + " fall=" + fallDamageTaken + " minHp=" + minimumHp + " initialHp=" + initialHp + " landed=" + landed + " gravity=" + endNoGravity + " cooldown=" + cooldownObserved + "/" + cooldownExpired + " drops/errors=" + session.drops + "/" + session.errors);
        }
    }

    // Runs an action for the first player on the integrated server's thread, checking before and
    // inside the task that the server and save are still the capture world; failures are logged
    // and turned into finish on the client thread.
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer ownServer = mc.m_91092_();
        UroShatterAutoCapture.privateWorld(mc);
        ownServer.execute(() -> {
            try {
                if (mc.m_91092_() != ownServer) {
                    throw new IllegalStateException("A147 server changed");
                }
                UroShatterAutoCapture.privateWorld(mc);
                // With no player connected the action is skipped without error.
                ownServer.m_6846_().m_11314_().stream().findFirst().ifPresent(action);
            }
            catch (RuntimeException error) {
                JujutsucraftaddonMod.LOGGER.error("A147 private fixture failed", (Throwable)error);
                // finish is queued onto the client thread, so the client-side state it changes is
                // touched only there.
                mc.execute(() -> UroShatterAutoCapture.finish(mc, error.toString()));
            }
        });
    }

    // Throws unless an integrated server is running whose world folder is exactly saves/WORLD
    // under the game directory.
    private static void privateWorld(Minecraft mc) {
        IntegratedServer server = mc.m_91092_();
        if (server == null) {
            throw new IllegalStateException("A147 requires private singleplayer");
        }
        Path expected = mc.f_91069_.toPath().toAbsolutePath().normalize().resolve("saves").resolve(WORLD).normalize();
        Path actual = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        if (!actual.equals(expected)) {
            throw new IllegalStateException("A147 fixture refused another save: " + actual);
        }
    }

    // Output goes to a capture folder two levels above the game directory.
    private static Path outputRoot(Minecraft mc) {
        return mc.f_91069_.toPath().toAbsolutePath().normalize().getParent().getParent().resolve("capture");
    }

    // Overwrites evidence.json and trajectory.csv in the capture root with everything gathered so
    // far; I/O failures become IllegalStateException so callers see one failure type.
    private static void writeCheckpoint(Minecraft mc, String status) {
        try {
            JsonObject evidence = new JsonObject();
            evidence.addProperty("status", status);
            evidence.addProperty("world", WORLD);
            evidence.addProperty("hiddenAtCreation", Boolean.valueOf(hiddenObserved));
            evidence.addProperty("master", (Number)mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_());
            evidence.addProperty("fps", (Number)mc.f_91066_.m_232035_().m_231551_());
            evidence.addProperty("pid", (Number)ProcessHandle.current().pid());
            evidence.addProperty("frameSize", "1280x720 unfiltered full framebuffer, original GPU alpha");
            evidence.addProperty("worldPairs", "same-frame before/after 3D mesh; HUD is later and absent from world pairs");
            evidence.add("classSources", (JsonElement)SOURCES);
            evidence.add("cases", (JsonElement)CASE_EVIDENCE);
            Path root = UroShatterAutoCapture.outputRoot(mc);
            Files.createDirectories(root);
            Files.writeString(root.resolve("evidence.json"), new GsonBuilder().setPrettyPrinting().create().toJson((JsonElement)evidence) + "\n", StandardCharsets.UTF_8);
            Files.writeString(root.resolve("trajectory.csv"), "pass,tick,castAge,entityRole,id,x,y,z,vx,vy,vz,hp,noGravity,fallDistance,radialDot,radialDisplacement\n" + String.join((CharSequence)"\n", TRAJECTORY) + "\n", StandardCharsets.UTF_8);
        }
        catch (IOException error) {
            throw new IllegalStateException("A147 evidence write failed", error);
        }
    }

    // Ends the run: records the status, frees any pending framebuffer copy, closes every session
    // so queued writes finish but none start, restores the player camera and pause option, then
    // tries to complete.
    private static void finish(Minecraft mc, String status) {
        // A later call, such as a timeout after an error, is ignored so the first status stands.
        if (finished || finalStatus != null) {
            return;
        }
        finalStatus = status;
        if (pairBefore != null) {
            pairBefore.close();
            pairBefore = null;
        }
        for (Session capture : SESSIONS) {
            capture.close();
        }
        if (mc.f_91074_ != null) {
            mc.m_91118_((Entity)mc.f_91074_);
        }
        mc.f_91066_.f_92126_ = originalPauseOnLostFocus;
        UroShatterAutoCapture.completeWhenWritten(mc);
    }

    // Writes the final files and stops the client only when every session reports complete; until
    // then tick calls it again each client tick.
    private static void completeWhenWritten(Minecraft mc) {
        for (Session capture : SESSIONS) {
            if (capture.complete()) continue;
            return;
        }
        if (finished) {
            return;
        }
        // finished is set before writing, so the final files are attempted once even if writing
        // fails.
        finished = true;
        try {
            UroShatterAutoCapture.writeCheckpoint(mc, finalStatus);
            Files.writeString(UroShatterAutoCapture.outputRoot(mc).resolve("autocapture_done.txt"), "status=" + finalStatus + "\ncases=" + CASE_EVIDENCE.size() + "\nfinished=" + Instant.now() + "\n", StandardCharsets.UTF_8);
        }
        catch (IOException | RuntimeException error) {
            JujutsucraftaddonMod.LOGGER.error("A147 completion write failed", (Throwable)error);
        }
        // Every session has nothing outstanding by now, so shutting the writer down leaves no
        // write undone.
        IO.shutdown();
        JujutsucraftaddonMod.LOGGER.info("A147 writers complete status={}; own client stopping", (Object)finalStatus);
        mc.m_91395_();
    }

    // Pairs a world-pair metadata object with the statistics measured for it, so complete() can
    // copy the statistics into that metadata later.
    private record PairStatistics(JsonObject metadata, JsonObject statistics) {
    }

    // Tracks one Husk by entity id through a cast: health, damage taken, and how far it moves away
    // from the scene centre.
    private static final class TargetProbe {
        final int id;
        Vec3 start;
        Vec3 end;
        Vec3 radial;
        float startHp;
        float minHp;
        float endHp;
        float finalDamage;
        double radialVelocityMax;
        double radialDisplacement;
        /**
         * Long.MIN_VALUE and none mean no damage was recorded.
         */
        long damageTick = Long.MIN_VALUE;
        String damageSource = "none";

        /**
         * The start position is provisional; begin overwrites it right before the cast.
         */
        TargetProbe(Husk target) {
            this.id = target.m_19879_();
            this.start = target.m_20182_();
            this.end = this.start;
        }

        /**
         * Resets every measurement for a new cast; the Husk must still be found in the level.
         */
        void begin(ServerPlayer owner) {
            Entity entity = owner.m_284548_().m_6815_(this.id);
            if (!(entity instanceof Husk target && target.m_6084_())) {
                throw new IllegalStateException("A147 target missing before cast " + this.id);
            }
            this.start = target.m_20182_();
            this.end = this.start;
            this.startHp = target.m_21223_();
            this.minHp = this.startHp;
            this.endHp = this.startHp;
            this.radial = null;
            this.finalDamage = 0.0f;
            this.radialVelocityMax = 0.0;
            this.radialDisplacement = 0.0;
        }

        void observe(ServerPlayer owner, long age) {
            Entity entity = owner.m_284548_().m_6815_(this.id);
            if (!(entity instanceof Husk)) {
                throw new IllegalStateException("A147 target vanished during trace " + this.id);
            }
            Husk target = (Husk)entity;
            // The outward direction is fixed on the first observation as the horizontal unit
            // vector from actualCenter to the start position; a target at (3, 2) with the centre
            // at (0, 2) gets (1, 0, 0).
            if (this.radial == null) {
                if (actualCenter == null) {
                    throw new IllegalStateException("A147 requires measured scene center before target trace");
                }
                this.radial = this.start.m_82546_(actualCenter).m_82542_(1.0, 0.0, 1.0).m_82541_();
            }
            this.minHp = Math.min(this.minHp, target.m_21223_());
            this.endHp = target.m_21223_();
            this.end = target.m_20182_();
            // dot is the current velocity along that direction and moved the displacement since
            // begin along it; both are logged every tick but count toward the maxima only from the
            // impact age on.
            double dot = target.m_20184_().m_82526_(this.radial);
            double moved = this.end.m_82546_(this.start).m_82526_(this.radial);
            if (age >= (long)(riseTicks + windupTicks)) {
                this.radialVelocityMax = Math.max(this.radialVelocityMax, dot);
                this.radialDisplacement = Math.max(this.radialDisplacement, moved);
            }
            TRAJECTORY.add(UroShatterAutoCapture.row(owner.m_284548_().m_46467_(), age, "target", target, target.m_21223_(), dot, moved));
        }

        JsonObject json() {
            JsonObject out = new JsonObject();
            out.addProperty("id", (Number)this.id);
            out.addProperty("startHp", (Number)Float.valueOf(this.startHp));
            out.addProperty("minHp", (Number)Float.valueOf(this.minHp));
            out.addProperty("endHp", (Number)Float.valueOf(this.endHp));
            out.addProperty("actualFinalDamage", (Number)Float.valueOf(this.finalDamage));
            out.addProperty("damageSource", this.damageSource);
            out.addProperty("damageTick", (Number)this.damageTick);
            out.add("start", (JsonElement)UroShatterAutoCapture.point(this.start));
            out.add("end", (JsonElement)UroShatterAutoCapture.point(this.end));
            out.add("radialUnit", (JsonElement)UroShatterAutoCapture.point(this.radial));
            out.addProperty("radialVelocityMax", (Number)this.radialVelocityMax);
            out.addProperty("radialDisplacement", (Number)this.radialDisplacement);
            return out;
        }
    }

    // Owns one case's output folder: queues frame and pair images to the shared writer thread
    // within a count and byte budget, tracks drops and errors, and writes frames.csv once
    // everything queued has finished.
    private static final class Session {
        /**
         * At most 256 writes may be outstanding at once.
         */
        private static final int QUEUE_LIMIT = 256;
        /**
         * 512 MiB of raw pixel data; a 1280 by 720 frame reserves 1280 * 720 * 4 = 3,686,400
         * bytes, so about 145 frames fit before offers start dropping.
         */
        private static final long BYTE_LIMIT = 536870912L;
        final Path folder;
        final List<String> rows = new ArrayList<String>();
        final List<PairStatistics> measurements = new ArrayList<PairStatistics>();
        volatile int drops;
        volatile int errors;
        /**
         * Next frame number, advanced for dropped frames too, so dropped frames leave gaps in the
         * f_ file numbering.
         */
        int number;
        int outstanding;
        long bytes;
        boolean closed;
        boolean written;

        Session(Path folder) throws IOException {
            this.folder = folder;
            Files.createDirectories(folder);
        }

        /**
         * Takes ownership of the image: either reserves budget and queues it to be saved as f_
         * plus a five-digit number and, when an alias is given, again under that alias, or records
         * a DROP row and closes it.
         */
        synchronized void offer(NativeImage image, String row, String alias) {
            int frame = this.number++;
            if (!this.reserve(image)) {
                ++this.drops;
                this.rows.add(row + ",DROP," + this.drops);
                image.close();
                return;
            }
            long size = (long)image.m_84982_() * (long)image.m_85084_() * 4L;
            // The writer logs the row as OK or ERROR with the drop count at write time, then
            // releases the reservation under the session lock.
            IO.execute(() -> {
                String status = "OK";
                try {
                    try {
                        image.m_85066_(this.folder.resolve(String.format(Locale.ROOT, "f_%05d.png", frame)));
                        if (alias != null) {
                            image.m_85066_(this.folder.resolve(alias));
                        }
                    }
                    catch (IOException error) {
                        ++this.errors;
                        status = "ERROR";
                    }
                }
                finally {
                    image.close();
                    synchronized (this) {
                        this.rows.add(row + "," + status + "," + this.drops);
                        this.bytes -= size;
                        --this.outstanding;
                    }
                }
            });
        }

        /**
         * Applies the same budget rules as offer but reserves both images; a dropped pair counts
         * as a drop without a CSV row.
         */
        synchronized void saveWorldPair(NativeImage before, NativeImage after, JsonObject pair, String original, String combined) {
            long size = (long)before.m_84982_() * (long)before.m_85084_() + (long)after.m_84982_() * (long)after.m_85084_();
            size *= 4L;
            if (this.closed || this.outstanding >= QUEUE_LIMIT || this.bytes + size > BYTE_LIMIT) {
                ++this.drops;
                before.close();
                after.close();
                return;
            }
            this.bytes += size;
            ++this.outstanding;
            long reserved = size;
            IO.execute(() -> {
                JsonObject statistics = null;
                try {
                    // Statistics are measured before the images are saved, so they are still kept
                    // if a save fails and errors is raised.
                    statistics = UroShatterAutoCapture.measureWorldPair(before, after);
                    before.m_85066_(this.folder.resolve(original));
                    after.m_85066_(this.folder.resolve(combined));
                }
                catch (IOException | RuntimeException error) {
                    ++this.errors;
                }
                finally {
                    before.close();
                    after.close();
                    synchronized (this) {
                        if (statistics != null) {
                            this.measurements.add(new PairStatistics(pair, statistics));
                        }
                        this.bytes -= reserved;
                        --this.outstanding;
                    }
                }
            });
        }

        /**
         * Called with the session lock held from offer; refuses when closed, when 256 writes are
         * outstanding or when the image would pass the byte limit.
         */
        private boolean reserve(NativeImage image) {
            long size = (long)image.m_84982_() * (long)image.m_85084_() * 4L;
            if (this.closed || this.outstanding >= QUEUE_LIMIT || this.bytes + size > BYTE_LIMIT) {
                return false;
            }
            this.bytes += size;
            ++this.outstanding;
            return true;
        }

        /**
         * Closing only stops new reservations; tasks already queued still run and release their
         * budget.
         */
        synchronized void close() {
            this.closed = true;
        }

        /**
         * True once closed with nothing outstanding; the first such call merges pair statistics
         * into their metadata and writes frames.csv, later calls just return true.
         */
        synchronized boolean complete() {
            if (!this.closed || this.outstanding != 0) {
                return false;
            }
            if (!this.written) {
                this.written = true;
                for (PairStatistics measured : this.measurements) {
                    for (Map.Entry<String, JsonElement> entry : measured.statistics().entrySet()) {
                        measured.metadata().add(entry.getKey(), entry.getValue());
                    }
                }
                // Drop rows are added at once and written rows when their task finishes, so rows
                // are sorted by the frame number in their first field; a failed write here only
                // raises errors.
                this.rows.sort(Comparator.comparingInt(row -> Integer.parseInt(row.substring(0, row.indexOf(',')))));
                try {
                    Files.writeString(this.folder.resolve("frames.csv"), "frame,gameTime,castTick,partialTick,castAge,breakAge,phase,sceneId,scenePhase,palClipTick,palActive,kind,cameraX,cameraY,cameraZ,status,drops\n" + String.join((CharSequence)"\n", this.rows) + "\n", StandardCharsets.UTF_8);
                }
                catch (IOException error) {
                    ++this.errors;
                }
            }
            return true;
        }
    }
}
