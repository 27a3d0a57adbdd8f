/*
 * Drives an automated capture run that is switched on only by JVM system properties. Once enabled,
 * it opens a flat creative world and stages a scene with chat commands and integrated-server
 * actions. It then casts the technique one or more times and records the result as PNG frames or
 * as log probes. tick advances a staged state machine held in static fields: stage 0 prepares the
 * scene, stage 1 casts the first time, stage 2 releases and observes, and stage 3 recasts. frame
 * saves screenshots during stage 2 for runs without the LOOK flag. server queues work on the
 * integrated server thread, and finish ends the run exactly once by writing a report and stopping
 * the client.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtRadialService;
import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.UroTibGlassGeometry;
import com.fensafen.jujutsucraftaddon.util.UroTibHold;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroAnimeAutoCapture {
    /**
     * MODE becomes "tib" only when the property is exactly "uro:tib", and is null for anything
     * else. A null MODE makes both event handlers return at once, so the class does nothing unless
     * the property is set.
     */
    private static final String MODE = parse(System.getProperty("jjkur.autocapture", ""));
    /**
     * Boolean.getBoolean yields true only when the named property exists and equals "true",
     * ignoring case, so a missing property leaves each flag false.
     */
    private static final boolean A137 = Boolean.getBoolean("jjkur.a137capture");
    private static final boolean A138 = Boolean.getBoolean("jjkur.a138capture");
    private static final boolean A139 = Boolean.getBoolean("jjkur.a139capture");
    private static final boolean A140B = Boolean.getBoolean("jjkur.a140bcapture");
    private static final boolean A141 = Boolean.getBoolean("jjkur.a141capture");
    /**
     * A140 is also forced on by A140B or A141, so every `A140` check below fires for those runs
     * too. This is why A141 is always tested before A140 wherever both matter.
     */
    private static final boolean A140 = Boolean.getBoolean("jjkur.a140capture") || A140B || A141;
    /**
     * LOOK is set by any capture flag. It selects the elevated glass scene with a
     * surface-following camera, whereas runs without LOOK build a ground scene and save PNG
     * frames.
     */
    private static final boolean LOOK = Boolean.getBoolean("jjkur.a136look") || A137 || A138 || A139 || A140;
    /**
     * The start time in milliseconds makes the world name differ on each launch.
     */
    private static final String WORLD = "a134_uro_" + MODE + "_" + System.currentTimeMillis();
    /**
     * Each entry is a game-time age after triggerTick at which frame saves a screenshot, so one
     * non-LOOK pass saves at most 15 images, ending at age 32.
     */
    private static final int[] FRAMES = {0, 4, 8, 10, 11, 12, 13, 14, 15, 16, 18, 20, 22, 26, 32};
    /**
     * SAVED deduplicates both screenshot labels and probe keys, and finish reports its size as the
     * frame count. Probe entries are therefore included in that count.
     */
    private static final Set<String> SAVED = new HashSet<>();
    /**
     * A zero value means the run has not started; the first tick sets it, and the ten-minute
     * timeout is measured from it.
     */
    private static long startedAt;
    /**
     * Holds the game time of the most recent cast; every stage-2 age in tick and frame is computed
     * as the current game time minus this value.
     */
    private static long triggerTick;
    /**
     * Holds the state-machine position: 0 scene setup, 1 first cast, 2 release and observe, 3
     * recast.
     */
    private static int stage;
    /**
     * Counts ticks spent waiting in stages 0, 1 and 3, and is reset to 0 on each transition into a
     * waiting stage.
     */
    private static int waitTicks;
    /**
     * Starts at 0 for the first cast and grows after each observed cast; A140B runs skip from 0
     * straight to 2.
     */
    private static int pass;
    /**
     * releaseSent and hitChecked latch once per cast and are cleared at every cast, so the release
     * and the hit log each run once per pass.
     */
    private static boolean releaseSent;
    private static boolean hitChecked;
    private static boolean finished;
    private static String failure;
    /**
     * The stand is built on the client and used only as the camera entity, and it is not added to
     * the level here. A null value stops frameTibSurface from running.
     */
    private static ArmorStand sideCamera;
    /**
     * Remembers the last surface id that was logged, so the camera log line appears only when the
     * followed surface changes.
     */
    private static int framedSurfaceId = -1;
    /**
     * Stays null unless the FOV was changed. Each restore checks it first, so runs that never set
     * the FOV keep the user's value.
     */
    private static Integer originalFov;

    private UroAnimeAutoCapture() {
    }

    private static String parse(String value) {
        return "uro:tib".equals(value) ? "tib" : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the state machine advances once per client tick.
        if (MODE == null || finished || event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.getInstance();
        try {
            // Runs on the first enabled tick only. It mutes master volume, fixes the window at
            // 1280x720 for LOOK runs, and widens the FOV to 100 for the flagged runs after saving
            // the old value.
            if (startedAt == 0) {
                startedAt = System.currentTimeMillis();
                client.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0);
                if (LOOK) {
                    client.getWindow().setWindowed(1280, 720);
                    if (A137 || A138 || A139 || A140) {
                        originalFov = client.options.fov().get();
                        client.options.fov().set(100);
                    }
                    JujutsucraftaddonMod.LOGGER.info("A136b capture framebuffer={}x{}", client.getWindow().getWidth(), client.getWindow().getHeight());
                }
                JujutsucraftaddonMod.LOGGER.info("A134 autocapture {} starting; gameDir={}", MODE, client.gameDirectory);
                // Open the capture world, creating a flat one on first run
                if (client.level == null) {
                    // A saved world with this name is loaded if it exists. Otherwise a flat
                    // creative world is created with the fixed seed 13459, so the terrain is the
                    // same on every run.
                    if (client.getLevelSource().levelExists(WORLD)) client.createWorldOpenFlows().loadLevel(client.screen, WORLD);
                    else {
                        LevelSettings settings = new LevelSettings("A134 Uro Autotest", GameType.CREATIVE, false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
                        client.createWorldOpenFlows().createFreshLevel(WORLD, settings, new WorldOptions(13459, false, false), access -> access.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions());
                    }
                }
            }
            // 600_000 ms is ten minutes; when it passes, the run ends and the report records the
            // stage it was stuck in.
            if (System.currentTimeMillis() - startedAt > 600_000L) {
                finish(client, "Timed out at stage " + stage);
                return;
            }
            // Nothing below runs until the world, the player and the integrated server all exist,
            // so waitTicks only counts loaded ticks.
            if (client.level == null || client.player == null || client.getSingleplayerServer() == null) return;
            // The camera is re-aimed before the stage logic every tick, so it tracks the surface
            // while it moves.
            if (LOOK && sideCamera != null) frameTibSurface(client);
            if (A140) probeTib(client);
            // Setup starts 40 ticks after the world is ready, which is about two seconds at 20
            // ticks per second.
            if (stage == 0 && ++waitTicks >= 40) {
                JujutsucraftaddonMod.LOGGER.info("A134 autocapture {} preparing scene", MODE);
                client.player.connection.sendCommand("time set noon");
                client.player.connection.sendCommand("gamerule doDaylightCycle false");
                client.player.connection.sendCommand("gamerule doWeatherCycle false");
                client.player.connection.sendCommand("gamerule doMobSpawning false");
                client.player.connection.sendCommand("weather clear");
                client.player.connection.sendCommand(A138 || A139 || A140 ? "gamemode survival @s" : "gamemode creative @s");
                // Fills a glass strip at y 98 from x -3 to 3 and z -3 to 8, below the teleport
                // height of 100 that LOOK runs use.
                if (A138 || A139 || A140) client.player.connection.sendCommand("fill -3 98 -3 3 98 8 minecraft:glass");
                if (!LOOK) {
                    // The ground scene gets a stone floor at y 64, a brick wall on the plane z =
                    // 20, and a glass stripe one block in front of that wall.
                    client.player.connection.sendCommand("fill -20 64 -20 20 64 24 minecraft:smooth_stone");
                    client.player.connection.sendCommand("fill -10 65 20 10 76 20 minecraft:stone_bricks");
                    client.player.connection.sendCommand("fill -8 66 19 8 67 19 minecraft:light_blue_stained_glass");
                }
                client.player.connection.sendCommand(LOOK ? "tp @s 0 100 0 0 -15" : "tp @s 0 65 0 0 0");
                // A husk target is spawned for non-LOOK runs and for A138, A139 and A140 runs,
                // which include A140B and A141. A136 and A137 LOOK runs get no target.
                if (!LOOK || A138 || A139 || A140) server(client, player -> {
                    JujutsucraftModVariables.MapVariables jjc = JujutsucraftModVariables.MapVariables.get(player.serverLevel());
                    jjc.config_doVanillaMobSpawning = true;
                    jjc.syncData(player.serverLevel());
                    player.serverLevel().getGameRules().getRule(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA)
                            .set(false, player.serverLevel().getServer());
                    Husk target = EntityType.HUSK.create(player.serverLevel());
                    if (target == null) {
                        JujutsucraftaddonMod.LOGGER.error("A134 autocapture target creation failed");
                        return;
                    }
                    // The ground scene places the husk at (0.5, 65, 5.8). The elevated scenes
                    // place it at (0.5, 102, 3.3) with gravity off, so it floats above the glass.
                    target.moveTo(0.5, !A138 && !A139 && !A140 ? 65.0 : 102.0,
                            !A138 && !A139 && !A140 ? 5.8 : 3.3, 0, 0);
                    target.setNoAi(true);
                    if (A138 || A139 || A140) target.setNoGravity(true);
                    target.addTag("a134_target");
                    // A141 moves the husk further out to z = 7. configureA141Target then turns its
                    // AI back on with no goals.
                    if (A141) target.moveTo(0.5, 102.0, 7.0, 0, 0);
                    configureA141Target(target);
                    AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
                    // MAX_HEALTH is raised before setHealth because setHealth clamps to the
                    // current maximum; without this, the 1000 or 10000 value would be cut down.
                    if (health != null) health.setBaseValue(!A138 && !A139 && !A140 ? 1000.0 : 10000.0);
                    target.setHealth(!A138 && !A139 && !A140 ? 1000.0F : 10000.0F);
                    boolean added = player.serverLevel().addFreshEntity(target);
                    JujutsucraftaddonMod.LOGGER.info(
                        "A134 autocapture target added={} id={} hp={} jjcVanilla={} jjkurNoVanilla={} world={}",
                        added, target.getId(), target.getHealth(), jjc.config_doVanillaMobSpawning,
                        player.serverLevel().getGameRules().getBoolean(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA),
                        WORLD);
                });
                // Every LOOK run except A138 floats the player with gravity off and zero velocity,
                // keeping them at the teleport height.
                if (LOOK && !A138) server(client, player -> {
                    player.setNoGravity(true);
                    player.setDeltaMovement(Vec3.ZERO);
                });
                client.player.connection.sendCommand("advancement grant @s only jujutsucraftaddon:extension_technique");
                // The elevated camera starts at (12, 103, -10) with yaw 44, and the ground camera
                // at (5.8, 65, 2.8) with yaw 90, both pitched down 6 degrees. In LOOK runs,
                // frameTibSurface overrides this once a surface exists.
                sideCamera = LOOK ? new ArmorStand(client.level, 12, 103, -10)
                        : new ArmorStand(client.level, 5.8, 65, 2.8);
                sideCamera.setYRot(LOOK ? 44 : 90);
                sideCamera.yRotO = LOOK ? 44 : 90;
                sideCamera.setXRot(6);
                sideCamera.xRotO = 6;
                client.setCameraEntity(sideCamera);
                client.options.setCameraType(CameraType.FIRST_PERSON);
                // A141 switches to third-person back, which orbits the view behind the stand
                // rather than looking from its eyes.
                if (A141) client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                // A140B drops the side camera straight away, so its first pass is seen from the
                // player at the original FOV and no surface following happens.
                if (A140B) {
                    sideCamera = null;
                    client.setCameraEntity(client.player);
                    if (originalFov != null) client.options.fov().set(originalFov);
                }
                stage = 1;
                waitTicks = 0;
            } else if (stage == 1 && ++waitTicks >= (A141 ? 100 : 30)) {
                JujutsucraftaddonMod.LOGGER.info("A134 autocapture {} casting outside", MODE);
                if (LOOK) UroSkyCapture.armTib();
                cast(client);
                triggerTick = client.level.getGameTime();
                releaseSent = false;
                hitChecked = false;
                stage = 2;
            } else if (stage == 2) {
                long age = client.level.getGameTime() - triggerTick;
                // For example, A141 on pass 0 releases at age 0; A141 on later passes, and A137,
                // A138, A139 and A140, release at 60; plain runs release at 11.
                int releaseAge = A141 && pass == 0 ? 0 : A137 || A138 || A139 || A140 ? 60 : 11;
                if (age >= releaseAge && !releaseSent) {
                    releaseSent = true;
                    // && binds tighter than ||, so this is true for A139 on pass 1, or for A140 on
                    // passes 0 and 1.
                    boolean egoTarget = A139 && pass == 1 || A140 && pass < 2;
                    // Pass 0 targets the husk from setup; later passes look for the husk spawned
                    // during the reset between passes.
                    String releaseTargetTag = pass == 0 ? "a134_target" : "a139_ego_target";
                    server(client, player -> {
                        // Place the target in front of the player right before release
                        if (egoTarget) {
                            Husk target = player.serverLevel().getEntitiesOfClass(Husk.class,
                                            player.getBoundingBox().inflate(128),
                                            husk -> husk.getTags().contains(releaseTargetTag))
                                    .stream().findFirst().orElse(null);
                            if (target != null) {
                                Vec3 look = player.getLookAngle();
                                // The husk is placed 7 blocks ahead for A141 pass 0, or 3.3
                                // otherwise, along the horizontal part of the look vector and 2
                                // blocks above the player's feet. Vertical aim is ignored.
                                if (A141 && pass == 0) {
                                    target.moveTo(player.getX() + look.x * 7, player.getY() + 2,
                                            player.getZ() + look.z * 7, player.getYRot(), 0);
                                } else target.moveTo(player.getX() + look.x * 3.3, player.getY() + 2,
                                        player.getZ() + look.z * 3.3, player.getYRot(), 0);
                                target.setDeltaMovement(Vec3.ZERO);
                                JujutsucraftaddonMod.LOGGER.info("A139 ego target aligned to release player={} target={}",
                                        player.position(), target.position());
                            }
                        }
                        // Clearing PRESS_Z is the step this stage sends as the release, whether or
                        // not a target was moved.
                        player.getPersistentData().putBoolean("PRESS_Z", false);
                    });
                }
                // For A138 and A139 only, the player's counters, the stored centre, the husk
                // health and the held target are logged once, 10 ticks after release.
                if ((A138 || A139) && age >= releaseAge + 10 && !hitChecked) {
                    hitChecked = true;
                    server(client, player -> {
                        Husk target = player.serverLevel().getEntitiesOfClass(Husk.class,
                                        player.getBoundingBox().inflate(64),
                                        husk -> husk.getTags().contains("a134_target"))
                                .stream().findFirst().orElse(null);
                        JujutsucraftaddonMod.LOGGER.info(
                                "A139 dev hit check pass={} cnt1={} cnt3={} cnt6={} center=({},{},{}) targetHp={} heldTarget={}",
                                pass,
                                player.getPersistentData().getDouble("cnt1"),
                                player.getPersistentData().getDouble("cnt3"),
                                player.getPersistentData().getDouble("cnt6"),
                                player.getPersistentData().getDouble("x_pos"),
                                player.getPersistentData().getDouble("y_pos"),
                                player.getPersistentData().getDouble("z_pos"),
                                target == null ? "missing" : target.getHealth(),
                                UroTibHold.firstTarget(player));
                    });
                }
                if (LOOK) {
                    // A LOOK pass ends once 134 ticks have passed since release and UroSkyCapture
                    // reports the capture as complete. For example, with release at 60, it ends at
                    // age 194 or later.
                    if (age >= releaseAge + 134 && UroSkyCapture.devTibComplete()) {
                        // A141 finishes once pass is not 0, after two casts. A140 needs pass 2 or
                        // more, which takes three casts, or two for A140B because it jumps by 2.
                        // A136-only LOOK runs finish on the first pass, and A137, A138 and A139
                        // finish after two.
                        if (A141 ? pass != 0 : A140 ? pass >= 2 : !A137 && !A138 && !A139 || pass != 0) finish(client, A141
                                ? "A141 direct and full-charge side captures saved"
                                : A140B ? "A140b ego-hit and front-no-target captures saved"
                                : A140 ? "A140 side, ego and front-no-target captures saved"
                                : A139 ? "A139 side and ego captures saved"
                                : A138 ? "A138 side and ego captures saved"
                                : A137 ? "A137 side and ego captures saved" : "A136 no-target capture saved");
                        else {
                            // Reset for the next capture pass
                            pass += A140B ? 2 : 1;
                            stage = 3;
                            waitTicks = 0;
                            // Before the next pass, the view returns to the player in first person
                            // and the FOV is restored. The flagged branches below may set up a new
                            // side camera.
                            client.setCameraEntity(client.player);
                            sideCamera = null;
                            client.options.setCameraType(CameraType.FIRST_PERSON);
                            if (originalFov != null) client.options.fov().set(originalFov);
                            server(client, player -> {
                                // Clearing the technique state, removing the cooldown effect and
                                // clearing PRESS_Z let the next cast start fresh.
                                UroTechniqueHelper.clear(player);
                                player.removeEffect(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
                                player.getPersistentData().putBoolean("PRESS_Z", false);
                                // pass has already been incremented here. A new ego husk is added
                                // at (0.5, 102, 3.3) for A139, or for A140 when pass is now 1;
                                // A140B, which is now at 2, gets none.
                                if (A139 || A140 && pass == 1) {
                                    Husk target = EntityType.HUSK.create(player.serverLevel());
                                    if (target != null) {
                                        target.moveTo(0.5, 102, 3.3, 0, 0);
                                        target.setNoAi(true);
                                        target.setNoGravity(true);
                                        configureA141Target(target);
                                        target.addTag("a139_ego_target");
                                        AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
                                        if (health != null) health.setBaseValue(10000);
                                        target.setHealth(10000);
                                        JujutsucraftaddonMod.LOGGER.info("A139 ego target added={} id={} hp={}",
                                                player.serverLevel().addFreshEntity(target), target.getId(), target.getHealth());
                                    }
                                }
                            });
                            // The third A140 pass happens 128 blocks east, away from the earlier
                            // scene.
                            client.player.connection.sendCommand(A140 && pass == 2 ? "tp @s 128 100 0 0 -15" : "tp @s 0 100 0 0 -15");
                            if (A141) {
                                // A141 follows its second pass from a stand at (0, 103, 30) in
                                // third-person back at FOV 100.
                                sideCamera = new ArmorStand(client.level, 0, 103, 30);
                                client.setCameraEntity(sideCamera);
                                client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                                client.options.fov().set(100);
                            } else if (A140 && pass == 2) {
                                sideCamera = new ArmorStand(client.level, 128, 103, 30);
                                client.setCameraEntity(sideCamera);
                                client.options.fov().set(100);
                                if (A140B) client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                            }
                        }
                    }
                } else if (age >= 44) {
                    if (pass == 1) finish(client, "OK");
                    else {
                        pass = 1;
                        stage = 3;
                        waitTicks = 0;
                        client.setCameraEntity(client.player);
                        sideCamera = null;
                        client.options.setCameraType(CameraType.FIRST_PERSON);
                        server(client, player -> {
                            UroTechniqueHelper.clear(player);
                            player.removeEffect(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
                            player.getPersistentData().putBoolean("PRESS_Z", false);
                        });
                        client.player.connection.sendCommand("tp @s 0 65 0 0 0");
                    }
                }
            } else if (stage == 3 && ++waitTicks >= 15) {
                JujutsucraftaddonMod.LOGGER.info("A134 autocapture {} casting ego", MODE);
                // The sky capture is re-armed only for the flagged LOOK runs that actually reach a
                // second cast.
                if (A137 || A138 || A139 || A140) UroSkyCapture.armTib();
                cast(client);
                triggerTick = client.level.getGameTime();
                releaseSent = false;
                hitChecked = false;
                stage = 2;
            }
        } catch (RuntimeException exception) {
            JujutsucraftaddonMod.LOGGER.error("A134 Uro autocapture failed", exception);
            finish(client, exception.toString());
        }
    }

    // Runs the action on the integrated server thread for the first connected player
    private static void server(Minecraft client, Consumer<ServerPlayer> action) {
        // The action is queued rather than run now, so its effects appear on the server after this
        // client step returns, and queued actions run in the order they were submitted.
        client.getSingleplayerServer().execute(() -> {
            ServerPlayer server = client.getSingleplayerServer().getPlayerList().getPlayers().stream()
                    .findFirst().orElse(null);
            // If no player is connected, the action is dropped without any log.
            if (server != null) action.accept(server);
        });
    }

    /**
     * Does nothing unless A141 is set. Otherwise it re-enables AI but clears every goal and target
     * goal, so the husk keeps its normal entity ticking but picks no behaviour.
     */
    private static void configureA141Target(Husk target) {
        if (!A141) {
            return;
        }
        target.setNoAi(false);
        target.goalSelector.removeAllGoals(goal -> true);
        target.targetSelector.removeAllGoals(goal -> true);
    }

    private static void frameTibSurface(Minecraft client) {
        // Follows the first style-0 surface owned by the local player within 64 blocks, and
        // returns quietly until one exists.
        UroSkySurfaceEntity sheet = client.level.getEntitiesOfClass(UroSkySurfaceEntity.class,
                        client.player.getBoundingBox().inflate(64),
                        candidate -> candidate.style() == 0 && candidate.ownerId() == client.player.getId())
                .stream().findFirst().orElse(null);
        if (sheet == null) return;
        double yaw = Math.toRadians(sheet.surfaceYaw());
        double pitch = Math.toRadians(sheet.surfacePitch());
        // These formulas match Minecraft's look vector for yaw and pitch in degrees, and right is
        // the horizontal vector perpendicular to it. For yaw 0 and pitch 0, normal is (0, 0, 1)
        // and right is (1, 0, 0).
        Vec3 normal = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
        Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 center = sheet.position();
        // For example, A141 sits 30 along right, 20 along the normal and 4 up. A140 sits 36 along
        // the normal plus 1 right on pass 2, else 36 right and 4 up. The rest use 21 along the
        // normal, 60 against it, or 19 along it, then shift right by 11, 8 or 3 and up by 4 or 1.
        Vec3 camera = A141
                ? center.add(right.scale(30)).add(normal.scale(20)).add(0, 4, 0)
                : A140
                ? pass == 2 ? center.add(normal.scale(36)).add(right)
                : center.add(right.scale(36)).add(0, 4, 0)
                : (A138 ? center.add(normal.scale(21)) : A137 ? center.subtract(normal.scale(60))
                : center.add(normal.scale(19))).add(right.scale(A138 ? 11 : A137 ? 8 : 3))
                .add(0, A138 ? 4 : 1, 0);
        sideCamera.setPos(camera.x, camera.y, camera.z);
        // Setting the previous position equal to the new one stops the renderer from interpolating
        // a slide between ticks.
        sideCamera.xo = camera.x;
        sideCamera.yo = camera.y;
        sideCamera.zo = camera.z;
        // The non-A141 A140 first pass aims 8 blocks in front of the centre along the normal;
        // every other case aims at the centre itself.
        Vec3 aim = !A141 && A140 && pass == 0 ? center.add(normal.scale(8)) : center;
        Vec3 towardCenter = aim.subtract(sideCamera.getEyePosition());
        // atan2(-dx, dz) gives Minecraft yaw, and the pitch is negative when looking up. A point
        // straight toward +z gives yaw 0, and one toward +x gives yaw -90.
        float look = (float) Math.toDegrees(Math.atan2(-towardCenter.x, towardCenter.z));
        float lookPitch = (float) Math.toDegrees(Math.atan2(-towardCenter.y, Math.hypot(towardCenter.x, towardCenter.z)));
        sideCamera.setYRot(look);
        sideCamera.yRotO = look;
        sideCamera.setYHeadRot(look);
        sideCamera.yHeadRotO = look;
        sideCamera.setXRot(lookPitch);
        sideCamera.xRotO = lookPitch;
        if (framedSurfaceId != sheet.getId()) {
            framedSurfaceId = sheet.getId();
            JujutsucraftaddonMod.LOGGER.info("A136b camera follows TIB surface id={} center={} yaw={} pitch={} camera={}",
                    framedSurfaceId, center, sheet.surfaceYaw(), sheet.surfacePitch(), camera);
        }
    }

    private static void probeTib(Minecraft client) {
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof UroSkySurfaceEntity sheet) || sheet.ownerId() != client.player.getId()
                    || sheet.tibStrikeTick() == Long.MIN_VALUE) continue;
            long age = client.level.getGameTime() - sheet.tibStrikeTick();
            // Only ages 0 to 24 after the strike are probed. The SAVED key limits this to one
            // probe per surface and age, even though probeTib runs every tick.
            if (age < 0 || age > 24 || !SAVED.add("probe_" + sheet.getId() + "_" + age)) continue;
            if (age == 0 || age == 3 || age == 6 || age == 10 || age == 14 || age == 22) {
                UroTibGlassGeometry.Mesh mesh = UroTibGlassGeometry.create(sheet.tibSeed());
                // Picks the mesh cell nearest the mesh origin by Euclidean distance; orElseThrow
                // fails the run if the mesh has no cells.
                UroTibGlassGeometry.Cell cell = mesh.cells().stream().min(Comparator.comparingDouble(c -> Math.hypot(c.x(), c.y()))).orElseThrow();
                // Flight time is the age minus the shatter tick, clamped at 0, so ages before the
                // shatter use time zero; the radius is half the full plane size.
                UroTibGlassGeometry.Flight flight = UroTibGlassGeometry.flight(cell, sheet.tibSeed(), sheet.tibFullPlaneSize() * 0.5F, Math.max(0, age - sheet.tibShatterTick()), sheet.tibShardLife());
                Vec3 normal = Vec3.directionFromRotation(sheet.surfacePitch(), sheet.surfaceYaw());
                JujutsucraftaddonMod.LOGGER.info(
                        "A140 scene pass={} age={} target={} timeline={}/{}/{}/{} cell={} forwardMeters={} normal={} center={}",
                        pass, age, sheet.tibTargetId(), sheet.tibCrackTick(), sheet.tibCrackFullTick(), sheet.tibShatterTick(),
                        sheet.tibHoldTicks(), cell.id(), flight.z() * sheet.tibSizeScale(), normal, sheet.position());
                if (A141) JujutsucraftaddonMod.LOGGER.info(
                        "A141 scene pass={} age={} charge={} diameter={} full={} scale={} target={}",
                        pass, age, sheet.charge(), sheet.surfaceWidth(), sheet.tibFullPlaneSize(),
                        sheet.tibSizeScale(), sheet.tibTargetId());
            }
            // pass and the strike tick are copied first because the lambda runs later on the
            // server, while pass may change in between.
            int capturePass = pass;
            long strikeTick = sheet.tibStrikeTick();
            server(client, player -> {
                String tag = capturePass == 0 ? "a134_target" : "a139_ego_target";
                Husk target = player.serverLevel().getEntitiesOfClass(Husk.class,
                                player.getBoundingBox().inflate(128),
                                husk -> husk.getTags().contains(tag))
                        .stream().findFirst().orElse(null);
                // Target logs cover passes 0 and 1 only; the server-side age is computed
                // separately so it can be compared with the client age.
                if (target != null && capturePass < 2) JujutsucraftaddonMod.LOGGER.info(
                        "A140 target pass={} clientAge={} serverAge={} id={} hp={} velocity={} held={}",
                        capturePass, age, player.serverLevel().getGameTime() - strikeTick,
                        target.getId(), target.getHealth(), target.getDeltaMovement(), UroTibHold.held(target));
                if (A141 && target != null) JujutsucraftaddonMod.LOGGER.info(
                        "A141 track pass={} age={} target={} position={} velocity={} held={}",
                        capturePass, player.serverLevel().getGameTime() - strikeTick, target.getId(),
                        target.position(), target.getDeltaMovement(), UroTibHold.held(target));
            });
        }
    }

    private static void cast(Minecraft client) {
        server(client, player -> {
            JujutsucraftModVariables.PlayerVariables vanilla = CtRadialService.variables(player);
            // Writes fixed technique, selection and power values into the player variables; the
            // addon capability is updated only if present.
            vanilla.PlayerCurseTechnique = 38;
            vanilla.SecondTechnique = false;
            vanilla.PlayerCursePower = 10000;
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(addon -> {
                addon.InfusedDomain = true;
                addon.syncPlayerVariables(player);
            });
            vanilla.PlayerSelectCurseTechnique = 10;
            vanilla.PassiveTechnique = false;
            vanilla.PhysicalAttack = false;
            // The variables are synced before the key procedure runs, so the cast sees the values
            // set above.
            vanilla.syncPlayerVariables(player);
            KeyStartTechniqueOnKeyPressedProcedure.execute(player.level(),
                    player.getX(), player.getY(), player.getZ(), player);
            // A141 pass 0 clears PRESS_Z right after starting, which matches its release age of 0.
            if (A141 && pass == 0) player.getPersistentData().putBoolean("PRESS_Z", false);
        });
    }

    @SubscribeEvent
    public static void frame(RenderGuiEvent.Pre event) {
        // Screenshots are taken only by non-LOOK runs during stage 2.
        if (MODE == null || LOOK || finished || stage != 2) return;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;
        long age = client.level.getGameTime() - triggerTick;
        boolean wanted = false;
        for (int frame : FRAMES) if (frame == age) wanted = true;
        // For example, pass 0 at age 8 gives "outside_08". The GUI event can fire several times in
        // one tick, so SAVED keeps it to one file per label.
        String label = (pass == 0 ? "outside" : "ego") + String.format("_%02d", age);
        if (!wanted || !SAVED.add(label)) return;
        try {
            // Frames go under build/uro-anime/tib next to the game directory's parent, as one PNG
            // per label.
            Path output = client.gameDirectory.toPath().toAbsolutePath().normalize().getParent()
                    .resolve("build/uro-anime").resolve(MODE).resolve(label + ".png");
            UroSkyCapture.saveAutoFrame(output);
        } catch (IOException exception) {
            JujutsucraftaddonMod.LOGGER.error("A134 Uro frame {} failed", label, exception);
            // The error is recorded and the run continues; finish later writes the last recorded
            // error into the report.
            failure = exception.toString();
        }
    }

    private static void finish(Minecraft client, String status) {
        // Only the first call takes effect, so a timeout, an exception and a normal end cannot
        // each write a report.
        if (finished) return;
        finished = true;
        if (client.player != null) {
            client.setCameraEntity(client.player);
        }
        if (originalFov != null) client.options.fov().set(originalFov);
        sideCamera = null;
        JujutsucraftaddonMod.LOGGER.info("A134 autocapture {} finished: {}; frames={}", MODE, status, SAVED.size());
        try {
            Path output = client.gameDirectory.toPath().toAbsolutePath().normalize().getParent()
                    .resolve("build/uro-anime").resolve(MODE).resolve("autocapture_done.txt");
            Files.createDirectories(output.getParent());
            // The report has status, frame count and error lines; the error line is empty when no
            // frame failed to save.
            Files.writeString(output, "status=" + status + "\nframes=" + SAVED.size() + "\nerror=" + (failure == null ? "" : failure) + "\n", StandardCharsets.UTF_8);
        } catch (IOException exception) {
            JujutsucraftaddonMod.LOGGER.error("A134 Uro report failed", exception);
        }
        // Stopping the client closes the game once the report has been written.
        client.stop();
    }
}
