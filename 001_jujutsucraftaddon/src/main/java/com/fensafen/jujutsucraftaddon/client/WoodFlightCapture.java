/*
 * Drives an unattended client-side test that builds a fresh creative world, runs a list of
 * technique cases against a stationary target, records damage, hit and render data to a log file,
 * and saves screenshots. A client tick handler runs a staged state machine; each step that touches
 * the world is posted to the integrated server thread through server(). Shared static fields carry
 * results between the client tick, server tasks, damage event handlers, the GUI render handler and
 * the background PNG writer. A pass goes prepare, press key, hold, release, recast check, measure;
 * after the last pass a summary line is written and the client is told to stop.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered only on the client side, so all handlers run in a client process that also hosts the
 * integrated server; the damage handlers then see server-side events from that server.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodFlightCapture {
    /**
     * Requires both system properties; when either is missing, every handler returns at once and
     * the class has no effect.
     */
    private static final boolean ENABLED =
            "wood:shooting".equals(System.getProperty("jjkur.autocapture", ""))
                    && Boolean.getBoolean("jjkur.wood.visible");
    /**
     * Timestamp suffix gives each launch its own world save and its own output directory.
     */
    private static final String WORLD = "WoodW01b_" + System.currentTimeMillis();
    private static final boolean QUICK = Boolean.getBoolean("jjkur.wood.quick");
    /**
     * Each name encodes technique (Wood or Purple), whether a stone wall is placed (wall), a
     * charge level (low/medium/full) and a camera mode (side or ego); the quick list keeps only
     * the cases measure() compares or checks by name.
     */
    private static final String[] CASES = QUICK
            ? new String[]{"Wood_full_side", "Wood_full_ego", "Wood_wall_full_side", "Purple_full"}
            : new String[]{
            "Wood_low_side", "Wood_medium_side", "Wood_full_side",
            "Wood_wall_low_side", "Wood_wall_medium_side", "Wood_wall_full_side",
            "Wood_low_ego", "Wood_medium_ego", "Wood_full_ego",
            "Wood_wall_low_ego", "Wood_wall_medium_ego", "Wood_wall_full_ego",
            "Purple_full"
    };
    /**
     * Hold time in ticks for the case at the same index in CASES, so both arrays must stay the
     * same length; in the full list low, medium and full map to 5, 20 and 40 ticks.
     */
    private static final int[] HOLD = QUICK
            ? new int[]{40, 40, 40, 160}
            : new int[]{5, 20, 40, 5, 20, 40, 5, 20, 40, 5, 20, 40, 160};
    /**
     * Extra husks spawned around the wood flight path in prepare(); read by the damage handler and
     * by measure() on the server thread.
     */
    private static final List<Husk> NEIGHBORS = new CopyOnWriteArrayList<>();
    /**
     * Damage-event count per neighbour, keyed by entity id rather than the entity, and cleared at
     * the start of every pass.
     */
    private static final Map<Integer, Integer> NEIGHBOR_HITS = new ConcurrentHashMap<>();
    /**
     * Same-team husk spawned next to the first neighbour; any damage to it marks the run failed.
     */
    private static volatile Husk ally;
    /**
     * Only grows, so every flight screenshot name is unique across the whole run.
     */
    private static int frameCount;
    /**
     * Frames in the current pass that showed a fired wood shot; reset in prepare() while the total
     * below is kept for the final line.
     */
    private static int visibleFrames;
    private static int totalVisibleFrames;
    /**
     * Screenshot names already taken; stops a held-phase frame being saved twice within one tick.
     */
    private static final Set<String> SAVED = new HashSet<>();
    /**
     * Number of PNG writes still running on the background executor; stage 5 waits for it to reach
     * zero before finishing.
     */
    private static final AtomicInteger WRITES = new AtomicInteger();

    /**
     * Index into CASES and HOLD for the case being run; equals CASES.length once all cases are
     * done.
     */
    private static volatile int pass;
    /**
     * Client ticks since the technique key was pressed in stage 2.
     */
    private static volatile int age;
    /**
     * 0 world setup, 1 wait then prepare, 2 press key, 3 hold/release/recast, 4 pause before next
     * pass, 5 wait for PNG writes, 6 finished.
     */
    private static volatile int stage;
    /**
     * Tick counter for the fixed delays in stages 0, 1, 2, 4 and 5; reset to zero on every stage
     * change.
     */
    private static int wait;
    /**
     * Zero until the first enabled tick, which uses it to run the one-time world creation and
     * later for the timeout.
     */
    private static long started;
    private static volatile Husk target;
    /**
     * Target health just before the key press; measure() subtracts current health from it.
     */
    private static volatile float before;
    /**
     * Target health loss in the Wood_full_side and Purple_full passes, compared in the final
     * result line.
     */
    private static volatile double fullWood;
    private static volatile double fullPurple;
    /**
     * Largest number of wood fragments seen near the player in a tick of the current pass.
     */
    private static volatile int peakFragments;
    private static volatile double peakPurpleCharge;
    /**
     * Sticky failure flag set by any failed check or write error; reported as invalid in the final
     * line and never cleared.
     */
    private static volatile boolean failed;
    /**
     * Target-only event counts and damage total for the current pass, reset in prepare().
     */
    private static int hurtEvents;
    private static int damageEvents;
    private static double damageSum;
    private static Path output;
    /**
     * Armor stand created on the client level but never added to it; only used as a camera entity
     * for side views.
     */
    private static ArmorStand camera;

    private WoodFlightCapture() {
    }

    private static boolean woodCase() {
        return CASES[pass].startsWith("Wood_");
    }

    private static boolean purpleCase() {
        return CASES[pass].equals("Purple_full");
    }

    private static boolean wallCase() {
        return CASES[pass].contains("wall");
    }

    /**
     * Runs work on the integrated server thread with the server copy of the local player, found by
     * UUID. The call returns before the work runs; if there is no server, no client player, or the
     * UUID is not found, the work is silently dropped.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
        IntegratedServer integrated = mc.m_91092_();
        if (integrated == null || mc.f_91074_ == null) {
            return;
        }
        UUID id = mc.f_91074_.m_20148_();
        integrated.execute(() -> {
            ServerPlayer player = integrated.m_6846_().m_11259_(id);
            if (player != null) {
                work.accept(player);
            }
        });
    }

    /**
     * Advances the capture one step per client tick at the END phase; each stage returns after its
     * own work, so only one stage runs per tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            // First tick only: mutes master volume, saves options, creates the output directory
            // and starts creating the world; world and player are not ready yet, so it returns.
            if (started == 0L) {
                started = System.currentTimeMillis();
                mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
                mc.f_91066_.m_92169_();
                output = Path.of(System.getProperty("jjkur.wood.output", "build/WoodCapture"))
                        .toAbsolutePath()
                        .resolve(WORLD);
                Files.createDirectories(output);
                // Creative, normal difficulty, default game rules; the world name doubles as the
                // save folder name.
                LevelSettings settings = new LevelSettings(
                        "Wood W01b Flight Test",
                        GameType.CREATIVE,
                        false,
                        Difficulty.NORMAL,
                        true,
                        new GameRules(),
                        WorldDataConfiguration.f_244649_);
                // Fixed seed 4801 with the preset picked from the world-preset registry, so every
                // run gets the same terrain.
                mc.m_231466_().m_233157_(
                        WORLD,
                        settings,
                        new WorldOptions(4801L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
                return;
            }
            // Ten minutes of wall-clock time after start end the run with the stage it was stuck
            // in.
            if (System.currentTimeMillis() - started > 600_000L) {
                finish(mc, "TIMEOUT stage=" + stage);
                return;
            }
            // Skips ticks while the world is loading or after the integrated server is gone.
            if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) {
                return;
            }
            // Re-aims the camera every tick so the view stays fixed even if the client changes the
            // camera entity or perspective.
            if (camera != null && pass < CASES.length) {
                frameCamera(mc);
            }
            if (stage == 0) {
                // Fifty ticks after the world loads: chat commands freeze time at noon, stop
                // spawning, lay a stone floor from x -25 to 25 and z -5 to 90 at y 62, and put the
                // player at the origin facing along +z.
                if (++wait >= 50) {
                    mc.f_91074_.f_108617_.m_246623_("gamerule doMobSpawning false");
                    mc.f_91074_.f_108617_.m_246623_("gamerule doDaylightCycle false");
                    mc.f_91074_.f_108617_.m_246623_("time set noon");
                    mc.f_91074_.f_108617_.m_246623_("fill -25 62 -5 25 62 90 minecraft:stone");
                    mc.f_91074_.f_108617_.m_246623_("tp @s 0.5 63 0.5 0 0");
                    // Server-side switches: a JujutsuCraft map setting and an addon game rule, set
                    // so that they do not interfere with the spawned test husks.
                    server(mc, player -> {
                        JujutsucraftModVariables.MapVariables map =
                                JujutsucraftModVariables.MapVariables.get(player.m_284548_());
                        map.config_doVanillaMobSpawning = true;
                        map.syncData(player.m_284548_());
                        player.m_284548_().m_46469_()
                                .m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA)
                                .m_46246_(false, player.m_284548_().m_7654_());
                    });
                    camera = new ArmorStand(mc.f_91073_, 12.0D, 67.0D, -9.0D);
                    frameCamera(mc);
                    // Volume is set to zero again here, after the world has loaded.
                    mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
                    stage = 1;
                    wait = 0;
                }
                return;
            }
            if (stage == 1) {
                // Thirty ticks before each pass let the previous pass's entities and sounds settle
                // before prepare() rebuilds the scene.
                if (++wait >= 30) {
                    server(mc, WoodFlightCapture::prepare);
                    stage = 2;
                    wait = 0;
                }
                return;
            }
            if (stage == 2) {
                // Twenty-five ticks after prepare() so the spawned target and the technique
                // variables have reached the client before the key press.
                if (++wait >= 25) {
                    mc.f_91065_.m_93076_().m_93795_(false);
                    server(mc, player -> {
                        // Falls back to 0 when no target exists; otherwise the target is restored
                        // to 1024 health with no effects and no hurt invulnerability, so earlier
                        // hits cannot reduce this pass's damage.
                        before = target == null ? 0F : target.m_21223_();
                        if (target != null) {
                            target.m_21219_();
                            target.m_21153_(1024F);
                            target.f_19802_ = 0;
                            before = target.m_21223_();
                            log("TARGET " + CASES[pass] + " armor=" + target.m_21230_() + " hp=" + before);
                        }
                        // The effect the logs report as strength, amplifier 0, lasting
                        // indefinitely and hidden; given every pass so every case fires with the
                        // same boost.
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 0, false, false));
                        // Simulates pressing the technique key on the server; the matching release
                        // is sent in stage 3 once HOLD ticks have passed.
                        KeyStartTechniqueOnKeyPressedProcedure.execute(
                                player.m_9236_(),
                                player.m_20185_(),
                                player.m_20186_(),
                                player.m_20189_(),
                                player);
                        log("START " + CASES[pass] + " hp=" + before
                                + " skill=" + player.getPersistentData().m_128459_("skill"));
                        log("PLAYER_STRENGTH " + CASES[pass] + " amplifier="
                                + player.m_21124_(MobEffects.f_19600_).m_19564_());
                        if (woodCase()) {
                            MobEffectInstance cooldown = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
                            log("COOLDOWN " + CASES[pass] + " ticks="
                                    + (cooldown == null ? 0 : cooldown.m_19557_()));
                            // A wood press is valid only if it applied a cooldown of exactly the
                            // registered wood_shooting cooldown and left the player casting.
                            if (cooldown == null
                                    || cooldown.m_19557_() != AbilityRegistry.find("wood_shooting").vanillaCooldownTicks()
                                    || !WoodTechnique.isCasting(player)) {
                                failed = true;
                            }
                        } else if (!purpleCase()) {
                            boolean admitted = player.getPersistentData().m_128459_("skill") == 200.0D
                                    && player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
                            log("START_CONTROL nativeAttackAdmitted=" + admitted
                                    + " woodCasting=" + WoodTechnique.isCasting(player));
                            if (!admitted || WoodTechnique.isCasting(player)) {
                                failed = true;
                            }
                        }
                    });
                    stage = 3;
                    age = 0;
                }
                return;
            }
            if (stage == 3) {
                age++;
                // Runs every hold tick, keeping the largest fragment count within 128 blocks and,
                // for Purple, the largest cnt6 value on any PurpleEntity within 256 blocks.
                server(mc, player -> {
                    peakFragments = Math.max(peakFragments,
                            player.m_284548_().m_45976_(
                                    WoodFragmentEntity.class,
                                    player.m_20191_().m_82400_(128.0D)).size());
                    if (purpleCase()) {
                        for (PurpleEntity purple : player.m_284548_().m_45976_(
                                PurpleEntity.class,
                                player.m_20191_().m_82400_(256.0D))) {
                            peakPurpleCharge = Math.max(peakPurpleCharge,
                                    purple.getPersistentData().m_128459_("cnt6"));
                        }
                    }
                });
                // At the hold limit, logs each shot or purple carrier within 64 blocks with its
                // charge and attack values, then simulates the key release that fires it.
                if (age == HOLD[pass]) {
                    server(mc, player -> {
                        log("RELEASE " + CASES[pass] + " cnt6="
                                + player.getPersistentData().m_128459_("cnt6"));
                        for (LivingEntity carrier : player.m_284548_().m_6443_(
                                LivingEntity.class,
                                player.m_20191_().m_82400_(64.0D),
                                entity -> entity instanceof WoodShootingEntity
                                        || (Object) entity instanceof PurpleEntity)) {
                            MobEffectInstance strength = carrier.m_21124_(MobEffects.f_19600_);
                            log("CARRIER " + CASES[pass]
                                    + " type=" + carrier.m_6095_()
                                    + " charge=" + carrier.getPersistentData().m_128459_("cnt6")
                                    + " strength=" + (strength == null ? -1 : strength.m_19564_())
                                    + " attack=" + carrier.m_21133_(Attributes.f_22281_)
                                    + " attackBase=" + carrier.m_21051_(Attributes.f_22281_).m_22115_());
                        }
                        KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                    });
                }
                // Ten ticks after release a wood case presses and releases again; the recast must
                // be refused, meaning the player is not casting right after the press.
                if (woodCase() && age == HOLD[pass] + 10) {
                    server(mc, player -> {
                        KeyStartTechniqueOnKeyPressedProcedure.execute(
                                player.m_9236_(),
                                player.m_20185_(),
                                player.m_20186_(),
                                player.m_20189_(),
                                player);
                        boolean blocked = !WoodTechnique.isCasting(player);
                        KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                        log("RECAST " + CASES[pass] + " blocked=" + blocked);
                        if (!blocked) {
                            failed = true;
                        }
                    });
                }
                // Fifty-five ticks after release the shot has had time to land; the target and
                // neighbours are measured on the server.
                if (age >= HOLD[pass] + 55) {
                    server(mc, player -> measure());
                    stage = 4;
                    wait = 0;
                }
                return;
            }
            if (stage == 4) {
                // After 20 more ticks either the next case starts at stage 1 (which waits and
                // prepares) or, after the last case, the run moves to the final wait.
                if (++wait >= 20) {
                    pass++;
                    if (pass >= CASES.length) {
                        stage = 5;
                        wait = 0;
                    } else {
                        stage = 1;
                        wait = 0;
                    }
                }
                return;
            }
            // Because of the short-circuit, wait only counts ticks in which no PNG write is
            // pending, so the 30 ticks begin after the last screenshot is on disk.
            if (stage == 5 && WRITES.get() == 0 && ++wait >= 30) {
                // Wood counts as stronger only if a nonzero purple measurement exists, e.g. wood
                // 40 vs purple 0 gives false.
                boolean greater = fullWood > fullPurple && fullPurple > 0.0D;
                finish(mc, "RESULT wood=" + fullWood
                        + " purple=" + fullPurple
                        + " woodGreater=" + greater
                        + " invalid=" + failed);
            }
        } catch (Exception ex) {
            // Any exception in a stage ends the whole run, not just the pass.
            failed = true;
            JujutsucraftaddonMod.LOGGER.error("Wood capture failed", ex);
            finish(mc, "ERROR " + ex);
        }
    }

    /**
     * Ego cases view through the player in first person. Side cases put the armor stand at (36,
     * 76, 30) and aim it at (0.5, 65, 32), near the start of the flight path.
     */
    private static void frameCamera(Minecraft mc) {
        if (CASES[pass].endsWith("ego")) {
            mc.m_91118_(mc.f_91074_);
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            return;
        }
        camera.m_6034_(36.0D, 76.0D, 30.0D);
        // Old positions match the new one so render interpolation does not slide the camera from
        // its spawn point.
        camera.f_19854_ = 36.0D;
        camera.f_19855_ = 76.0D;
        camera.f_19856_ = 30.0D;
        Vec3 toward = new Vec3(0.5D, 65.0D, 32.0D).m_82546_(camera.m_146892_());
        // Yaw uses the game's convention, atan2(-dx, dz): with dx -35.5 and dz 2 this gives about
        // 86.8 degrees; the aim point is well below the eye, so the pitch comes out positive,
        // looking down.
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(
                -toward.f_82480_, Math.hypot(toward.f_82479_, toward.f_82481_)));
        camera.m_146922_(yaw);
        // Old and head rotations are set too so the camera does not turn between frames.
        camera.f_19859_ = yaw;
        camera.m_5616_(yaw);
        camera.f_20886_ = yaw;
        camera.m_146926_(pitch);
        camera.f_19860_ = pitch;
        mc.m_91118_(camera);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    /**
     * Resets the scene for the current pass on the server thread: removes last pass's husks, sets
     * the player's technique variables, spawns a fresh target, places or clears the wall, and for
     * wood cases spawns neighbours along the expected fragment spread plus a same-team ally.
     */
    private static void prepare(ServerPlayer player) {
        for (Husk mob : NEIGHBORS) {
            mob.m_146870_();
        }
        NEIGHBORS.clear();
        NEIGHBOR_HITS.clear();
        if (ally != null) {
            ally.m_146870_();
        }
        ally = null;
        visibleFrames = 0;
        if (target != null) {
            target.m_146870_();
        }
        // Clears effects and the skill value left by the previous pass before selecting the
        // technique.
        player.m_21219_();
        player.getPersistentData().m_128347_("skill", 0.0D);
        // Purple selects slot 15 of technique 2. Wood uses SetWoodProcedure and slot 5; both get
        // 10000 cursed power.
        if (!woodCase()) {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
                variables.PlayerCurseTechnique = 2.0D;
                variables.PlayerCurseTechnique2 = 2.0D;
                variables.SecondTechnique = false;
                variables.PlayerSelectCurseTechnique = purpleCase() ? 15.0D : 0.0D;
                variables.PlayerCursePowerMAX = 10_000.0D;
                variables.PlayerCursePower = 10_000.0D;
                variables.noChangeTechnique = true;
                variables.syncPlayerVariables(player);
            });
        } else {
            SetWoodProcedure.set(player);
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
                variables.SecondTechnique = false;
                variables.PlayerSelectCurseTechnique = 5.0D;
                variables.noChangeTechnique = true;
                variables.PlayerCursePowerMAX = 10_000.0D;
                variables.PlayerCursePower = 10_000.0D;
                variables.syncPlayerVariables(player);
            });
        }
        // Target is a husk at (0.5, 63, 60.5), about 60 blocks in front of the player, with no AI,
        // no gravity, 1024 max health and no armor, so the health loss equals the damage dealt.
        target = EntityType.f_20458_.m_20615_(player.m_284548_());
        if (target == null) {
            failed = true;
            log("INVALID target creation");
            return;
        }
        target.m_7678_(0.5D, 63.0D, 60.5D, 0F, 0F);
        target.m_21557_(true);
        target.m_20242_(true);
        target.m_21051_(Attributes.f_22276_).m_22100_(1024.0D);
        target.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        target.m_21051_(Attributes.f_22285_).m_22100_(0.0D);
        target.m_21153_(1024F);
        player.m_284548_().m_7967_(target);
        // The stone panel at z 45 spans x -5 to 5 and y 63 to 78, between player and target;
        // non-wall cases fill the same area with air to remove an earlier wall.
        player.m_284548_().m_7654_().m_129892_().m_230957_(
                player.m_20203_().m_81325_(4),
                "fill -5 63 45 5 78 45 " + (wallCase() ? "minecraft:stone" : "minecraft:air"));
        if (woodCase()) {
            // Charge is capped at 5: 5 ticks gives 0.625, 20 gives 2.5, 40 gives 5. Side then
            // grows from 0.6 to 4.0; at 40 ticks side is 4.0 and height is 64.62 + (3.464 - 1.47)
            // = 66.614.
            double charge = Math.min(5.0D, HOLD[pass] * 0.125D);
            double side = 0.6D + (3.4D * charge / 5.0D);
            double height = 64.62D + Math.max(0.0D,
                    side * Math.sqrt(3.0D) / 2.0D - 1.62D + 0.15D);
            // Expected release point sits one triangle height (side·√3/2, about 3.464 at full
            // charge) before the wall, or before the target: 41.536 with the wall, 56.736 without.
            double z = (wallCase() ? 45.0D : 60.2D)
                    - side * Math.sqrt(3.0D) / 2.0D;
            // Spread distance combines the shot size with the configured fragment speed scaled by
            // charge, e.g. factor 0.7 at no charge up to 1.0 at full.
            double radial = side * 0.2D
                    + WoodTechnique.value("wood.fragments.speed") * (0.7D + (0.3D * charge / 5.0D)) * 6.5D;
            // Uses rays 3 through 8 of WoodFragmentEntity's 12-way direction set from that point,
            // lowered by 0.65, pushed 0.5 along z, and kept at y 64.1 or higher.
            for (int i = 3; i <= 8; i++) {
                Vec3 dir = WoodFragmentEntity.direction(i, 12);
                Vec3 point = new Vec3(0.5D, height, z).m_82549_(dir.m_82490_(radial))
                        .m_82520_(0.0D, -0.65D, 0.5D);
                point = new Vec3(point.f_82479_, Math.max(64.1D, point.f_82480_), point.f_82481_);
                // Without a wall, points within 4.8 blocks of the target in both x and z are
                // skipped so neighbours are not confused with the target; with a wall every ray
                // gets a neighbour.
                if (wallCase() || Math.abs(point.f_82479_ - 0.5D) >= 4.8D
                        || Math.abs(point.f_82481_ - 60.5D) >= 4.8D) {
                    Husk mob = testMob(player, point);
                    NEIGHBORS.add(mob);
                    log("NEIGHBOR " + CASES[pass] + " id=" + mob.m_19879_()
                            + " ray=" + i + " position=" + point);
                }
            }
            ServerScoreboard scoreboard = player.m_284548_().m_6188_();
            // Reuses the WoodTest team if it exists, since the scoreboard survives between passes.
            PlayerTeam team = scoreboard.m_83489_("WoodTest");
            if (team == null) {
                team = scoreboard.m_83492_("WoodTest");
            }
            // Friendly fire stays enabled so the ally test shows the technique itself skips
            // teammates, not the team rules.
            team.m_83355_(true);
            scoreboard.m_6546_(player.m_6302_(), team);
            if (!NEIGHBORS.isEmpty()) {
                // Ally stands 0.1 blocks off the first neighbour so it sits in the same fragment
                // path.
                ally = testMob(player, NEIGHBORS.get(0).m_20182_().m_82520_(0.1D, 0.0D, 0.1D));
                scoreboard.m_6546_(ally.m_6302_(), team);
                log("ALLY " + CASES[pass] + " id=" + ally.m_19879_()
                        + " friendlyFire=true hp=" + ally.m_21223_());
            }
        }
        // Counters are reset only after spawning; a failed target creation returns earlier and
        // keeps the old values.
        peakFragments = 0;
        peakPurpleCharge = 0.0D;
        hurtEvents = 0;
        damageEvents = 0;
        damageSum = 0.0D;
        log("PREPARE " + CASES[pass] + " target=" + target.m_19879_()
                + " hp=" + target.m_21223_());
    }

    /**
     * Spawns a test husk configured like the target. The y offset of 0.975 is half a husk's
     * height, so the given point lands at the body's middle.
     */
    private static Husk testMob(ServerPlayer player, Vec3 center) {
        Husk mob = EntityType.f_20458_.m_20615_(player.m_284548_());
        if (mob == null) {
            throw new IllegalStateException("Husk unavailable");
        }
        mob.m_7678_(center.f_82479_, center.f_82480_ - 0.975D, center.f_82481_, 0F, 0F);
        mob.m_21557_(true);
        mob.m_20242_(true);
        mob.m_21051_(Attributes.f_22276_).m_22100_(1024.0D);
        mob.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        mob.m_21051_(Attributes.f_22285_).m_22100_(0.0D);
        mob.m_21153_(1024F);
        player.m_284548_().m_7967_(mob);
        return mob;
    }

    /**
     * Runs 55 ticks after release. Health loss is checked against the damage events: a hit in an
     * open wood case must match their sum within 0.001. Wall cases must deal nothing to the
     * target, though fragments must still appear.
     */
    private static void measure() {
        if (target == null || target.m_213877_()) {
            failed = true;
            log("INVALID " + CASES[pass] + " target removed");
            return;
        }
        // For example before 1024 and after 980 gives damage 44.
        double damage = before - target.m_21223_();
        log("MEASURE " + CASES[pass] + " before=" + before
                + " after=" + target.m_21223_()
                + " delta=" + damage
                + " fragments=" + peakFragments);
        log("HIT_SUM " + CASES[pass]
                + " hurtEvents=" + hurtEvents
                + " damageEvents=" + damageEvents
                + " damageSum=" + damageSum
                + " hpDelta=" + damage
                + " noGravity=" + target.m_20068_());
        // Only these two case names feed the final comparison; others are logged only.
        if (CASES[pass].equals("Wood_full_side")) {
            fullWood = damage;
        }
        if (purpleCase()) {
            fullPurple = damage;
            log("PURPLE_CARRIER fullCharge=" + peakPurpleCharge);
            // A purple carrier must have reached a cnt6 of at least 6 or the comparison is not
            // counted as valid.
            if (peakPurpleCharge < 6.0D) {
                failed = true;
            }
        }
        int neighborsHit = 0;
        for (Husk mob : NEIGHBORS) {
            // A neighbour counts as hit if any health was lost, e.g. 1024 to 1019.5 is a delta of
            // 4.5.
            double delta = 1024.0F - mob.m_21223_();
            if (delta > 0.0D) {
                neighborsHit++;
            }
            log("SPLINTER_MEASURE " + CASES[pass] + " id=" + mob.m_19879_()
                    + " before=1024 after=" + mob.m_21223_()
                    + " delta=" + delta
                    + " damageEvents="
                    + NEIGHBOR_HITS.getOrDefault(mob.m_19879_(), 0));
        }
        if (ally != null) {
            log("ALLY_MEASURE " + CASES[pass] + " hp=" + ally.m_21223_());
            if (ally.m_21223_() != 1024F) {
                failed = true;
            }
        }
        log("FLIGHT_MEASURE " + CASES[pass]
                + " visibleFrames=" + visibleFrames
                + " neighborsHit=" + neighborsHit);
        // Every wood case must have had at least two rendered frames with a fired shot.
        if (woodCase() && visibleFrames < 2) {
            failed = true;
        }
        // Full-charge side case must splinter into at least two neighbours.
        if (CASES[pass].equals("Wood_full_side") && neighborsHit < 2) {
            failed = true;
        }
        if (woodCase() && !wallCase()
                && (damage <= 0.0D || peakFragments == 0 || damageEvents < 1
                || Math.abs(damage - damageSum) > 0.001D)) {
            failed = true;
        }
        if (wallCase() && (damage != 0.0D || peakFragments == 0 || damageEvents != 0)) {
            failed = true;
        }
    }

    /**
     * Lowest priority so the logged amount is the value after other handlers have changed it. Only
     * server-side events on the current target are counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        if (!ENABLED || event.getEntity() != target || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        hurtEvents++;
        log("HURT " + CASES[pass] + " index=" + hurtEvents
                + " amount=" + event.getAmount()
                + " type=" + event.getSource().m_19385_()
                + " " + sourceDetails(event.getSource().m_7640_()));
    }

    /**
     * Lowest priority again, so amounts match the health that is actually lost. Neighbour hits are
     * counted by id and must come from a damage type whose id contains damage_curse or
     * damage_combat; any hit on the ally fails the run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (!ENABLED || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (NEIGHBORS.contains(event.getEntity())) {
            NEIGHBOR_HITS.merge(event.getEntity().m_19879_(), 1, Integer::sum);
            log("NEIGHBOR_DAMAGE " + CASES[pass]
                    + " id=" + event.getEntity().m_19879_()
                    + " amount=" + event.getAmount()
                    + " type=" + event.getSource().m_19385_());
            if (!event.getSource().m_19385_().contains("damage_curse")
                    && !event.getSource().m_19385_().contains("damage_combat")) {
                failed = true;
            }
            return;
        }
        if (event.getEntity() == ally) {
            failed = true;
            log("ALLY_DAMAGE amount=" + event.getAmount());
            return;
        }
        if (event.getEntity() != target) {
            return;
        }
        damageEvents++;
        // Summed here so measure() can compare total event damage with the target's real health
        // loss.
        damageSum += event.getAmount();
        log("DAMAGE " + CASES[pass] + " index=" + damageEvents + " amount=" + event.getAmount()
                + " healthPre=" + target.m_21223_()
                + " type=" + event.getSource().m_19385_()
                + " " + sourceDetails(event.getSource().m_7640_()));
    }

    /**
     * Describes the direct damage source; for living carriers it lists the values that feed their
     * attack, and otherwise just the entity's string, including null.
     */
    private static String sourceDetails(Entity source) {
        if (source instanceof LivingEntity carrier) {
            MobEffectInstance strength = carrier.m_21124_(MobEffects.f_19600_);
            return "direct=" + carrier.m_6095_()
                    + " id=" + carrier.m_19879_()
                    + " pdDamage=" + carrier.getPersistentData().m_128459_("Damage")
                    + " charge=" + carrier.getPersistentData().m_128459_("cnt6")
                    + " life=" + carrier.getPersistentData().m_128459_("cnt_life")
                    + " attackBase=" + carrier.m_21051_(Attributes.f_22281_).m_22115_()
                    + " strength=" + (strength == null ? -1 : strength.m_19564_())
                    + " passive=" + carrier.getPersistentData().m_128459_("PASSIVE_POWERFIX");
        }
        return "direct=" + source;
    }

    /**
     * After each GUI render in stage 3, saves one screenshot per held tick that is a multiple of
     * 10 and every rendered frame from release to 23 ticks after, while counting frames where a
     * fired wood shot exists on the client.
     */
    @SubscribeEvent
    public static void frame(RenderGuiEvent.Post event) {
        if (!ENABLED || stage != 3 || output == null) {
            return;
        }
        int relative = age - HOLD[pass];
        // relative is negative while holding; e.g. HOLD 40 and age 30 gives -10, saved as HELD_30,
        // while age 45 gives 5.
        if (!((relative >= 0 && relative <= 23) || (relative < 0 && age % 10 == 0))) {
            return;
        }
        // Flight names take a fresh frameCount, so several render frames within one tick all get
        // saved; held names repeat within a tick and are deduplicated by SAVED.
        String name = CASES[pass] + "_"
                + (relative < 0
                ? "HELD_" + age
                : "FLIGHT_" + String.format("%04d", ++frameCount) + "_t" + relative)
                + ".png";
        if (!SAVED.add(name)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Every fired WoodShootingEntity in the client level counts, so two shots in one frame add
        // two.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof WoodShootingEntity shot && shot.fired()) {
                visibleFrames++;
                totalVisibleFrames++;
                log("FRAME " + name
                        + " pt=" + event.getPartialTick()
                        + " render=" + shot.visualPosition(event.getPartialTick())
                        + " clientTime=" + mc.f_91073_.m_46467_()
                        + " launchTime=" + shot.launchTime()
                        + " position=" + shot.m_20182_()
                        + " previous=" + shot.f_19790_ + ','
                        + shot.f_19791_ + ','
                        + shot.f_19792_
                        + " size=" + shot.visualSize(event.getPartialTick())
                        + " angle=" + shot.spin(event.getPartialTick()));
            }
        }
        // Screen is grabbed on the render thread; encoding and file output run on Util's executor,
        // which closes the image and lowers WRITES even when the write fails.
        NativeImage snapshot = Screenshot.m_92279_(mc.m_91385_());
        WRITES.incrementAndGet();
        Util.m_183992_().execute(() -> {
            try {
                snapshot.m_85066_(output.resolve(name));
            } catch (Exception ex) {
                failed = true;
                log("PNG_ERROR " + ex);
            } finally {
                snapshot.close();
                WRITES.decrementAndGet();
            }
        });
    }

    /**
     * Synchronized because it is called from the client thread, the server thread and the PNG
     * writer thread, and each call appends to the same file.
     */
    private static synchronized void log(String line) {
        JujutsucraftaddonMod.LOGGER.info("W01b {}", line);
        try {
            Files.writeString(
                    output.resolve("WoodBMeasurements.log"),
                    line + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception ex) {
            failed = true;
            JujutsucraftaddonMod.LOGGER.error("Wood log write failed", ex);
        }
    }

    /**
     * Stage 6 makes later calls and the tick stages inert, so the result line is written only
     * once, before m_91395_ is called on the client.
     */
    private static void finish(Minecraft mc, String result) {
        if (stage == 6) {
            return;
        }
        stage = 6;
        log(result + " visibleFrames=" + totalVisibleFrames + " pngs=" + SAVED.size() + " world=" + WORLD);
        mc.m_91395_();
    }
}
