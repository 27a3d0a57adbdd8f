/*
 * Runs an automated client-side test of the wood techniques. On the first client tick it creates a
 * flat creative world, then a stage machine in tick walks CASES in order: it prepares the player,
 * a target and neighbor mobs, presses and releases the technique key, and measures the damage. Any
 * work on server entities is queued through server(), so the server thread and the client thread
 * share target, before, failed and the peak counters through volatile fields. The hurt and damage
 * listeners count hits while a shot is in flight, frame saves screenshots on a background executor
 * tracked by WRITES, and log appends each line to a file in the output directory. finish closes
 * the run once, after the final ratio check, a timeout or an exception.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.WoodBarrageEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.events.WoodBarrageEvents;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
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

/** Automated client-side run of the wood barrage test cases, saving screenshots and damage measurements. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodBarrageCapture {
    /**
     * Both system properties must match, and every event handler returns at once when this is
     * false, so a normal launch runs none of this.
     */
    private static final boolean ENABLED = "wood:barrage".equals(System.getProperty("jjkur.autocapture", ""))
            && Boolean.getBoolean("jjkur.wood.visible");
    /**
     * The timestamp gives each run a new world, and output resolves this name, so each run also
     * gets its own log and screenshot folder.
     */
    private static final String WORLD = "WoodW02_" + System.currentTimeMillis();
    private static final boolean QUICK = Boolean.getBoolean("jjkur.wood.quick");
    /**
     * CASES and HOLD are parallel arrays indexed by pass, and HOLD gives the age in ticks at which
     * the key is released for each case. For example, pass 2 (Barrage_full_side) holds for 40
     * ticks and pass 12 (Purple_normal) for 65.
     */
    private static final String[] CASES = {
            "Barrage_low_side", "Barrage_medium_side", "Barrage_full_side",
            "Barrage_wall_low_side", "Barrage_wall_medium_side", "Barrage_wall_full_side",
            "Barrage_low_ego", "Barrage_medium_ego", "Barrage_full_ego",
            "Barrage_wall_low_ego", "Barrage_wall_medium_ego", "Barrage_wall_full_ego",
            "Purple_normal", "Shooting_full_side"
    };
    private static final int[] HOLD = {4, 20, 40, 4, 20, 40, 4, 20, 40, 4, 20, 40, 65, 40};
    /**
     * The six husks spawned beside the target in barrage cases. prepare discards and clears them,
     * and the damage listener checks membership and records hits per entity id in NEIGHBOR_HITS.
     */
    private static final List<Husk> NEIGHBORS = new CopyOnWriteArrayList<>();
    private static final Map<Integer, Integer> NEIGHBOR_HITS = new ConcurrentHashMap<>();
    /**
     * The ally joins the player's team in barrage cases and must end each case at its full 1024
     * health.
     */
    private static volatile Husk ally;
    /**
     * frameCount numbers flight screenshots across the whole run. visibleFrames is reset in
     * prepare for each case, while totalVisibleFrames keeps growing and appears only in the final
     * line.
     */
    private static int frameCount;
    private static int visibleFrames, totalVisibleFrames;
    /**
     * SAVED stops a file name from being written twice. Its size is the png count in the final
     * line.
     */
    private static final Set<String> SAVED = new HashSet<>();
    /**
     * Counts PNG writes still pending on the background executor. Stage 5 waits for it to drop to
     * zero before finishing.
     */
    private static final AtomicInteger WRITES = new AtomicInteger();

    /**
     * pass is the index into CASES and HOLD, and age counts ticks since the cast in stage 3. Once
     * pass reaches CASES.length, every CASES[pass] access must be avoided.
     */
    private static volatile int pass;
    private static volatile int age;
    private static volatile int stage; // 0 world, 1 prepare, 2 cast, 3 flight, 4 next case, 5 result, 6 finished
    /**
     * Counts ticks inside stages 0, 1, 2, 4 and 5, and is reset to zero at each transition.
     */
    private static int wait;
    /**
     * Zero means the first tick has not run yet. After that it is the base for the ten-minute
     * timeout.
     */
    private static long started;
    private static volatile Husk target;
    /**
     * Target health taken right after the target is restored in stage 2. measure subtracts the
     * later health from it.
     */
    private static volatile float before;
    /**
     * fullWood comes from Barrage_full_side and fullPurple from Purple_normal. They are compared
     * only in stage 5, after every case has run.
     */
    private static volatile double fullWood, fullPurple;
    private static volatile int peakFragments;
    private static volatile double peakPurpleCharge;
    /**
     * Once set, failed is never cleared, so a failure in any case shows as invalid=true in the
     * final RESULT line.
     */
    private static volatile boolean failed;
    /**
     * Per-case hit counters for the target, reset in prepare.
     */
    private static int hurtEvents, damageEvents;
    private static double damageSum;
    private static final Set<Integer> MAIN_IDS = new HashSet<>();
    /**
     * Set on the first tick. log and frame both write files under it.
     */
    private static Path output;
    private static ArmorStand camera;

    private WoodBarrageCapture() {}
    /**
     * True for every case except Purple_normal, so Shooting_full_side counts as a wood case but
     * not as a barrage case.
     */
    private static boolean woodCase() {return !purpleCase();}
    private static boolean barrageCase() {return CASES[pass].startsWith("Barrage_");}
    private static boolean purpleCase() {return CASES[pass].equals("Purple_normal");}
    private static boolean wallCase() {return CASES[pass].contains("wall");}

    /**
     * Finds the local player by UUID on the integrated server and queues work there, so work runs
     * later and not inside the current client tick. If there is no integrated server, no local
     * player, or no matching server player, the work is dropped silently.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
        IntegratedServer integrated = mc.m_91092_();
        if (integrated == null || mc.f_91074_ == null) return;
        UUID id = mc.f_91074_.m_20148_();
        integrated.execute(() -> {
            ServerPlayer player = integrated.m_6846_().m_11259_(id);
            if (player != null) work.accept(player);
        });
    }

    /**
     * Advances at most one stage per client tick. Each branch either waits on wait or checks age
     * before queuing server work and moving stage forward.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // Runs only on the first tick. It mutes master volume, saves options, creates the
            // output folder and starts creating the world with the fixed seed 4801, then returns
            // so nothing else runs before the world loads.
            if (started == 0L) {
                started = System.currentTimeMillis();
                mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
                mc.f_91066_.m_92169_();
                output = Path.of(System.getProperty("jjkur.wood.output", "build/WoodCapture"))
                        .toAbsolutePath().resolve(WORLD);
                Files.createDirectories(output);
                LevelSettings settings = new LevelSettings("Wood W02 Barrage Test", GameType.CREATIVE,
                        false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(4801L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                return;
            }
            // 600000 ms is ten minutes counted from the first tick. The stage number in the
            // message shows where the run stopped.
            if (System.currentTimeMillis() - started > 600000L) {
                finish(mc, "TIMEOUT stage=" + stage); return;
            }
            // wait does not advance until the world is joined and the integrated server exists, so
            // stage 0's 50 ticks count from joining.
            if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) return;
            // The view is set again on every tick. The pass guard is needed because pass equals
            // CASES.length after the last case, and CASES[pass] would then be out of range.
            if (camera != null && pass < CASES.length) frameCamera(mc);

            // The commands go through the local player's connection. The stone floor at y62 spans
            // x -25 to 25 and z -5 to 90, which covers the player at z0.5, the wall at z45 and the
            // target at z60.5.
            if (stage == 0 && ++wait >= 50) {
                mc.f_91074_.f_108617_.m_246623_("gamerule doMobSpawning false");
                mc.f_91074_.f_108617_.m_246623_("gamerule doDaylightCycle false");
                mc.f_91074_.f_108617_.m_246623_("time set noon");
                mc.f_91074_.f_108617_.m_246623_("fill -25 62 -5 25 62 90 minecraft:stone");
                mc.f_91074_.f_108617_.m_246623_("tp @s 0.5 63 0.5 0 0");
                // The same settings are applied on the server side: the mod's map variable is set
                // and synced, and the addon game rule is set to false.
                server(mc, player -> {
                    JujutsucraftModVariables.MapVariables map =
                            JujutsucraftModVariables.MapVariables.get(player.m_284548_());
                    map.config_doVanillaMobSpawning = true;
                    map.syncData(player.m_284548_());
                    player.m_284548_().m_46469_().m_46170_(
                            JujutsucraftaddonModGameRules.JJKU_NO_VANILLA).m_46246_(false, player.m_284548_().m_7654_());
                });
                // The camera stand is only constructed here. frameCamera gives it its actual
                // position and rotation.
                camera = new ArmorStand(mc.f_91073_, 12.0D, 67.0D, -9.0D);
                frameCamera(mc);
                mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
                stage = 1; wait = 0;
            } else if (stage == 1 && ++wait >= 30) {
                server(mc, WoodBarrageCapture::prepare); stage = 2; wait = 0;
            } else if (stage == 2 && ++wait >= 25) {
                mc.f_91065_.m_93076_().m_93795_(false);
                server(mc, player -> {
                    // before is assigned twice: first as a fallback when there is no target, then
                    // again after the target is restored. Every valid case therefore starts from
                    // 1024.
                    before = target == null ? 0.0F : target.m_21223_();
                    if (target != null) {
                        target.m_21219_();
                        target.m_21153_(1024.0F);
                        target.f_19802_ = 0;
                        before = target.m_21223_();
                        log("TARGET " + CASES[pass] + " armor=" + target.m_21230_() + " hp=" + before);
                    }
                    // Infinite duration with amplifier 0. The PLAYER_STRENGTH log line reads back
                    // that amplifier.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 0, false, false));
                    KeyStartTechniqueOnKeyPressedProcedure.execute(
                            player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                    log("START " + CASES[pass] + " hp=" + before
                            + " skill=" + player.getPersistentData().m_128459_("skill"));
                    log("PLAYER_STRENGTH " + CASES[pass] + " amplifier="
                            + player.m_21124_(MobEffects.f_19600_).m_19564_());
                    // In a wood case the start is valid only if the cooldown effect exists with
                    // exactly the registry's vanillaCooldownTicks for the matching ability and the
                    // matching technique reports casting. Any mismatch sets failed.
                    if (woodCase()) {
                        MobEffectInstance cooldown = player.m_21124_(
                                JujutsucraftModMobEffects.COOLDOWN_TIME.get());
                        log("COOLDOWN " + CASES[pass] + " ticks="
                                + (cooldown == null ? 0 : cooldown.m_19557_()));
                        if (cooldown == null || cooldown.m_19557_()
                                != AbilityRegistry.find(barrageCase() ? "wood_shooting_barrage" : "wood_shooting")
                                        .vanillaCooldownTicks() || (barrageCase()
                                ? !WoodBarrageTechnique.casting(player)
                                : !WoodTechnique.isCasting(player))) failed = true;
                    } else if (!purpleCase()) {
                        boolean admitted = player.getPersistentData().m_128459_("skill") == 200.0D
                                && player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
                        log("START_CONTROL nativeAttackAdmitted=" + admitted
                                + " woodCasting=" + WoodTechnique.isCasting(player));
                        if (!admitted || WoodTechnique.isCasting(player)) failed = true;
                    }
                });
                // age restarts at 0 so HOLD[pass] and the later offsets are measured from the
                // cast.
                stage = 3; age = 0;
            } else if (stage == 3) {
                age++;
                server(mc, player -> {
                    // Every flight tick raises the peak fragment count within 128 blocks of the
                    // player. In the purple case it also raises the peak cnt6 charge of any
                    // PurpleEntity within 256 blocks.
                    peakFragments = Math.max(peakFragments,
                            player.m_284548_().m_45976_(WoodFragmentEntity.class,
                                    player.m_20191_().m_82400_(128.0D)).size());
                    if (purpleCase()) for (PurpleEntity purple : player.m_284548_()
                            .m_45976_(PurpleEntity.class, player.m_20191_().m_82400_(256.0D)))
                        peakPurpleCharge = Math.max(peakPurpleCharge,
                                purple.getPersistentData().m_128459_("cnt6"));
                });
                // At the hold age, every carrier within 64 blocks is logged before the key is
                // released. For example, Barrage_low_side releases at age 4 and Barrage_full_side
                // at age 40.
                if (age == HOLD[pass]) server(mc, player -> {
                    log("RELEASE " + CASES[pass] + " cnt6="
                            + player.getPersistentData().m_128459_("cnt6") + " logs="
                            + player.m_284548_().m_45976_(WoodBarrageEntity.class,
                            player.m_20191_().m_82400_(128.0D)).size());
                    for (LivingEntity carrier : player.m_284548_().m_6443_(LivingEntity.class,
                            player.m_20191_().m_82400_(64.0D),
                            e -> e instanceof WoodShootingEntity || e instanceof PurpleEntity)) {
                        MobEffectInstance strength = carrier.m_21124_(MobEffects.f_19600_);
                        log("CARRIER " + CASES[pass] + " type=" + carrier.m_6095_()
                                + " charge=" + carrier.getPersistentData().m_128459_("cnt6")
                                + " strength=" + (strength == null ? -1 : strength.m_19564_())
                                + " attack=" + carrier.m_21133_(Attributes.f_22281_)
                                + " attackBase=" + carrier.m_21051_(Attributes.f_22281_).m_22115_());
                    }
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                });
                // At 145 ticks after release the key is pressed again. The recast counts as
                // blocked when neither technique starts casting; a recast that does start sets
                // failed. The key is released right away in both outcomes.
                if (woodCase() && age == HOLD[pass] + 145) server(mc, player -> {
                    KeyStartTechniqueOnKeyPressedProcedure.execute(
                            player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                    boolean blocked = !WoodTechnique.isCasting(player)
                            && !WoodBarrageTechnique.casting(player);
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                    log("RECAST " + CASES[pass] + " blocked=" + blocked);
                    if (!blocked) failed = true;
                });
                // At 175 ticks after release the measurement is queued on the server.
                // Barrage_full_side, for example, measures at age 215.
                if (age >= HOLD[pass] + 175) { server(mc, player -> measure()); stage = 4; wait = 0; }
            } else if (stage == 4 && ++wait >= 20) {
                // After the fourteenth case the machine moves to stage 5; otherwise it loops back
                // to prepare the next pass.
                if (++pass >= CASES.length) { stage = 5; wait = 0; }
                else { stage = 1; wait = 0; }
            } else if (stage == 5 && WRITES.get() == 0 && ++wait >= 30) {
                // The wood damage must exceed the purple damage by less than 30%. For example,
                // with purple at 400, wood must fall strictly between 400 and 520. The fullPurple
                // > 0 term stops a zero purple result from passing.
                boolean ratio = fullWood > fullPurple && fullWood < fullPurple * 1.30D && fullPurple > 0.0D;
                finish(mc, "RESULT wood=" + fullWood + " purple=" + fullPurple
                        + " woodGreater=" + ratio + " invalid=" + failed);
            }
        } catch (Exception ex) {
            // Any exception in a stage ends the whole run with an ERROR result and marks it
            // invalid.
            failed = true;
            JujutsucraftaddonMod.LOGGER.error("Wood capture failed", ex);
            finish(mc, "ERROR " + ex);
        }
    }

    /**
     * Cases whose names end in ego use the player's first-person view; all others use the fixed
     * camera.
     */
    private static void frameCamera(Minecraft mc) {
        frameCamera(mc, camera, CASES[pass].endsWith("ego"));
    }

    static void frameCamera(Minecraft mc, ArmorStand camera, boolean ego) {
        if (ego) {
            mc.m_91118_(mc.f_91074_);
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            return;
        }
        // The previous position is set equal to the current one so interpolation does not sweep
        // from the old spot. The aim point (0.5, 66, 25) lies on the line between the player and
        // the target.
        camera.m_6034_(48.0D, 77.0D, 25.0D);
        camera.f_19854_ = 48.0D; camera.f_19855_ = 77.0D; camera.f_19856_ = 25.0D;
        Vec3 toward = new Vec3(0.5D, 66.0D, 25.0D).m_82546_(camera.m_146892_());
        // Worked example: dx = 0.5 - 48 = -47.5 and dz = 0, so yaw = atan2(47.5, 0) = 90 degrees.
        // With the camera's eye above y66, dy is negative and the pitch comes out positive,
        // tilting the view down.
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(-toward.f_82480_,
                Math.hypot(toward.f_82479_, toward.f_82481_)));
        // Current, previous, head and body yaw are all set to the same value so the rendered view
        // has no rotation lag.
        camera.m_146922_(yaw); camera.f_19859_ = yaw; camera.m_5616_(yaw); camera.f_20886_ = yaw;
        camera.m_146926_(pitch); camera.f_19860_ = pitch;
        mc.m_91118_(camera);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    /**
     * Clears everything left from the previous case, sets the player's technique for the new case,
     * and spawns the target, the wall and, in barrage cases, the neighbors and the ally.
     */
    private static void prepare(ServerPlayer player) {
        for (Husk mob : NEIGHBORS) mob.m_146870_();
        NEIGHBORS.clear(); NEIGHBOR_HITS.clear();
        // Only the ally removal depends on the if. ally = null and visibleFrames = 0 run on every
        // call.
        if (ally != null) ally.m_146870_(); ally = null; visibleFrames = 0;
        if (target != null) target.m_146870_();
        player.m_21219_();
        player.getPersistentData().m_128347_("skill", 0.0D);
        // In the non-wood branch, Purple_normal selects technique slot 15. Wood cases first apply
        // SetWoodProcedure, then select slot 6 for a barrage or 5 for a single shot. Both branches
        // give 10000 curse power and sync the variables.
        if (!woodCase()) player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(variables -> {
                    variables.PlayerCurseTechnique = 2.0D;
                    variables.PlayerCurseTechnique2 = 2.0D;
                    variables.SecondTechnique = false;
                    variables.PlayerSelectCurseTechnique = purpleCase() ? 15.0D : 0.0D;
                    variables.PlayerCursePowerMAX = 10000.0D;
                    variables.PlayerCursePower = 10000.0D;
                    variables.noChangeTechnique = true;
                    variables.syncPlayerVariables(player);
                });
        else {
            SetWoodProcedure.set(player);
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                    .ifPresent(variables -> {
                        variables.SecondTechnique = false;
                        variables.PlayerSelectCurseTechnique = barrageCase() ? 6.0D : 5.0D;
                        variables.noChangeTechnique = true;
                        variables.PlayerCursePowerMAX = 10000.0D;
                        variables.PlayerCursePower = 10000.0D;
                        variables.syncPlayerVariables(player);
                    });
        }
        target = EntityType.f_20458_.m_20615_(player.m_284548_());
        // If creation fails, target stays null. Stage 2 then skips the health reset and measure
        // reports the target as removed, so the case is marked invalid rather than aborting the
        // run.
        if (target == null) {
            failed = true;
            log("INVALID target creation");
            return;
        }
        target.m_7678_(0.5D, 63.0D, 60.5D, 0.0F, 0.0F);
        target.m_21557_(true);
        target.m_20242_(true);
        target.m_21051_(Attributes.f_22276_).m_22100_(1024.0D);
        target.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        target.m_21051_(Attributes.f_22285_).m_22100_(0.0D);
        target.m_21153_(1024.0F);
        player.m_284548_().m_7967_(target);
        // Runs as the player with permission level 4. It fills x -5 to 5, y 63 to 78 at z45,
        // between the player and the target, with stone in wall cases and with air otherwise,
        // which clears any wall left by the previous case.
        player.m_284548_().m_7654_().m_129892_().m_230957_(
                player.m_20203_().m_81325_(4),
                "fill -5 63 45 5 78 45 " + (wallCase() ? "minecraft:stone" : "minecraft:air"));
        if (barrageCase()) {
            // Even i goes to x -4.3 and odd i to x 5.3, at z 60.5 + i/2 (60.5, 61.0 ... 63.0) and
            // y 64.5. For example, i = 3 gives (5.3, 64.5, 62.0).
            for (int i = 0; i < 6; i++) {
                Vec3 point = new Vec3(0.5D + (i % 2 == 0 ? -4.8D : 4.8D),
                        64.5D, 60.5D + i / 2.0D);
                Husk mob = testMob(player, point);
                NEIGHBORS.add(mob);
                log("NEIGHBOR " + CASES[pass]
                        + " id=" + mob.m_19879_() + " position=" + point);
            }
            ServerScoreboard scoreboard = player.m_284548_().m_6188_();
            PlayerTeam team = scoreboard.m_83489_("WoodTest");
            // The WoodTest team is created once and reused by later passes. The ALLY log line
            // reports it with friendlyFire=true.
            if (team == null) team = scoreboard.m_83492_("WoodTest");
            team.m_83355_(true);
            scoreboard.m_6546_(player.m_6302_(), team);
            if (!NEIGHBORS.isEmpty()) {
                // The ally stands 0.1 blocks from the first neighbor, inside the same spread, so
                // any damage reaching it shows up next to the neighbor hits.
                ally = testMob(player, NEIGHBORS.get(0).m_20182_().m_82520_(0.1D, 0.0D, 0.1D));
                scoreboard.m_6546_(ally.m_6302_(), team);
                log("ALLY " + CASES[pass] + " id=" + ally.m_19879_()
                        + " friendlyFire=true hp=" + ally.m_21223_());
            }
        }
        // Counters are reset only after spawning, so they start from zero before the cast in stage
        // 2.
        peakFragments = 0; peakPurpleCharge = 0.0D;
        hurtEvents = 0; damageEvents = 0; damageSum = 0.0D;
        MAIN_IDS.clear();
        log("PREPARE " + CASES[pass] + " target=" + target.m_19879_() + " hp=" + target.m_21223_());
    }

    /**
     * Spawns a husk the same way as the target. The feet are placed 0.975 below the given point.
     * It throws when the husk cannot be created, instead of setting failed.
     */
    static Husk testMob(ServerPlayer player, Vec3 center) {
        Husk mob = EntityType.f_20458_.m_20615_(player.m_284548_());
        if (mob == null) throw new IllegalStateException("Husk unavailable");
        mob.m_7678_(center.f_82479_, center.f_82480_ - 0.975D, center.f_82481_, 0.0F, 0.0F);
        mob.m_21557_(true);
        mob.m_20242_(true);
        mob.m_21051_(Attributes.f_22276_).m_22100_(1024.0D);
        mob.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        mob.m_21051_(Attributes.f_22285_).m_22100_(0.0D);
        mob.m_21153_(1024.0F);
        player.m_284548_().m_7967_(mob);
        return mob;
    }

    private static void measure() {
        if (target == null || target.m_213877_()) {
            failed = true;
            log("INVALID " + CASES[pass] + " target removed");
            return;
        }
        // The damage is the health drop since before. For example, 1024 before and 608.16 after
        // gives 415.84, the value Shooting_full_side must match to within 0.01.
        double damage = before - target.m_21223_();
        log("MEASURE " + CASES[pass] + " before=" + before
                + " after=" + target.m_21223_() + " delta=" + damage
                + " fragments=" + peakFragments);
        log("HIT_SUM " + CASES[pass]
                + " hurtEvents=" + hurtEvents
                + " damageEvents=" + damageEvents
                + " damageSum=" + damageSum
                + " hpDelta=" + damage
                + " noGravity=" + target.m_20068_());
        if (CASES[pass].equals("Barrage_full_side")) fullWood = damage;
        if (CASES[pass].equals("Shooting_full_side")
                && Math.abs(damage - 415.84002685546875D) > 0.01D) failed = true;
        if (purpleCase()) {
            fullPurple = damage;
            log("PURPLE_CARRIER fullCharge=" + peakPurpleCharge);
            // The purple case is valid only if the carrier's cnt6 peaked at exactly 2.0 during
            // flight.
            if (peakPurpleCharge != 2.0D) failed = true;
        }
        int neighborsHit = 0;
        for (Husk mob : NEIGHBORS) {
            // A neighbor's loss is measured from 1024 and only counted. Whether it was hit does
            // not by itself affect failed.
            double delta = 1024.0F - mob.m_21223_();
            if (delta > 0.0D) neighborsHit++;
            log("SPLINTER_MEASURE " + CASES[pass]
                    + " id=" + mob.m_19879_()
                    + " before=1024 after=" + mob.m_21223_()
                    + " delta=" + delta
                    + " damageEvents=" + NEIGHBOR_HITS.getOrDefault(mob.m_19879_(), 0));
        }
        if (ally != null) {
            log("ALLY_MEASURE " + CASES[pass]
                    + " hp=" + ally.m_21223_());
            // Any change in the ally's health, even a tiny one, invalidates the run.
            if (ally.m_21223_() != 1024.0F) failed = true;
        }
        log("FLIGHT_MEASURE " + CASES[pass]
                + " visibleFrames=" + visibleFrames
                + " neighborsHit=" + neighborsHit);
        // In a wood case at least two screenshots must show a fired shot. An open barrage case
        // needs at least three damage events on the target.
        if (woodCase() && visibleFrames < 2) failed = true;
        if (barrageCase() && !wallCase() && damageEvents < 3) failed = true;
        // An open wood case needs a positive health drop, some fragments and at least one event,
        // and the drop must equal the summed event damage within 0.001. A wall case needs
        // fragments but no damage and no events, which shows the wall stopped the shot.
        if (woodCase() && !wallCase() && (damage <= 0.0D || peakFragments == 0
                || damageEvents < 1 || Math.abs(damage - damageSum) > 1.0E-3D)) failed = true;
        if (wallCase() && (damage != 0.0D || peakFragments == 0
                || damageEvents != 0)) failed = true;
        // The control checks run once, after the last wood case, on the first player in the
        // server's list.
        if (CASES[pass].equals("Shooting_full_side"))
            controls(target.m_20194_().m_6846_().m_11314_().get(0));
    }

    /**
     * Tests three ways of cutting a barrage short. Mode 0 removes the cursed technique effect,
     * mode 1 switches the technique value to 2, and mode 2 releases, ticks once so logs fire, and
     * clears. After each, WoodTechnique.check must leave nothing casting and no WoodBarrageEntity
     * within 128 blocks.
     */
    private static void controls(ServerPlayer player) {
        for (int mode = 0; mode < 3; mode++) {
            player.m_21219_();
            SetWoodProcedure.set(player);
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                    .ifPresent(variables -> {
                        variables.PlayerSelectCurseTechnique = 6.0D;
                        variables.noChangeTechnique = true;
                        variables.PlayerCursePower = 10000.0D;
                        variables.syncPlayerVariables(player);
                    });
            KeyStartTechniqueOnKeyPressedProcedure.execute(
                    player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            // If the barrage does not start, the remaining modes are skipped, and so is the final
            // key release.
            if (!WoodBarrageTechnique.casting(player)) {
                failed = true; log("CONTROL start failed"); return;
            }
            if (mode == 0) player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            if (mode == 1) player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                    .ifPresent(variables -> {
                        variables.PlayerCurseTechnique = 2.0D;
                        variables.syncPlayerVariables(player);
                    });
            if (mode == 2) {
                KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                WoodBarrageTechnique.tick(player);
                long fired = player.m_284548_().m_6443_(WoodBarrageEntity.class,
                        player.m_20191_().m_82400_(128.0D), WoodBarrageEntity::fired).size();
                log("FIRED_CLEANUP fired=" + fired);
                if (fired == 0L) failed = true;
                WoodBarrageEvents.clear(player);
            }
            WoodTechnique.check(player);
            long live = player.m_284548_().m_45976_(WoodBarrageEntity.class,
                    player.m_20191_().m_82400_(128.0D)).size();
            boolean clear = !WoodBarrageTechnique.casting(player) && live == 0L;
            log("CLEANUP mode=" + mode + " clear=" + clear + " logs=" + live);
            if (!clear) failed = true;
        }
        // The key is released after all three modes, leaving the player in a released state.
        KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
    }

    /**
     * LOWEST priority means the logged amount comes after every other listener has adjusted it.
     * Only server-side hurts on the current target are counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        if (!ENABLED || event.getEntity() != target || event.getEntity().m_9236_().m_5776_()) return;
        hurtEvents++;
        log("HURT " + CASES[pass] + " index=" + hurtEvents
                + " amount=" + event.getAmount()
                + " type=" + event.getSource().m_19385_() + " "
                + sourceDetails(event.getSource().m_7640_()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (!ENABLED || event.getEntity().m_9236_().m_5776_()) return;
        // A neighbor hit must come from a source whose type contains damage_curse or
        // damage_combat; any other source sets failed. Neighbor hits never add to the target's
        // counters.
        if (NEIGHBORS.contains(event.getEntity())) {
            NEIGHBOR_HITS.merge(event.getEntity().m_19879_(), 1, Integer::sum);
            log("NEIGHBOR_DAMAGE " + CASES[pass]
                    + " id=" + event.getEntity().m_19879_()
                    + " amount=" + event.getAmount()
                    + " type=" + event.getSource().m_19385_());
            if (!event.getSource().m_19385_().contains("damage_curse")
                    && !event.getSource().m_19385_().contains("damage_combat")) failed = true;
            return;
        }
        // The ally is on the player's team, so any damage event on it fails the run.
        if (event.getEntity() == ally) {
            failed = true;
            log("ALLY_DAMAGE amount=" + event.getAmount());
            return;
        }
        if (event.getEntity() != target) return;
        // damageSum is compared with the health drop in measure, so every damage event that lowers
        // the target's health must be counted here.
        damageEvents++;
        damageSum += event.getAmount();
        log("DAMAGE " + CASES[pass] + " index=" + damageEvents
                + " amount=" + event.getAmount()
                + " healthPre=" + target.m_21223_()
                + " type=" + event.getSource().m_19385_() + " "
                + sourceDetails(event.getSource().m_7640_()));
    }

    /**
     * For a living source, lists its type, id, persistent-data values and strength amplifier, with
     * -1 when it has no strength effect. Any other source, including null, is printed as is.
     */
    private static String sourceDetails(Entity source) {
        if (source instanceof LivingEntity carrier) {
            MobEffectInstance strength = carrier.m_21124_(MobEffects.f_19600_);
            return "direct=" + carrier.m_6095_().toString()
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

    @SubscribeEvent
    public static void frame(RenderGuiEvent.Post event) {
        if (!ENABLED || stage != 3 || output == null) return;
        int relative = age - HOLD[pass];
        // Before release a shot is taken only when age is a multiple of 10. After release every
        // GUI render up to 125 ticks qualifies. For example, with HOLD 40 the held shots are
        // HELD_10, HELD_20 and HELD_30, and the flight shots start at age 40.
        if (relative < 0 ? age % 10 != 0 : relative > 125) return;
        // Held names repeat within a tick, so SAVED keeps one per age. Flight names include the
        // pre-incremented frameCount, so each qualifying render produces a new file.
        String name = CASES[pass] + "_" + (relative < 0 ? "HELD_" + age
                : "FLIGHT_" + String.format("%04d", ++frameCount) + "_t" + relative) + ".png";
        if (!SAVED.add(name)) return;
        Minecraft mc = Minecraft.m_91087_();
        // Counts frames in which a fired shot exists in the client world. These counts feed the
        // visibleFrames checks in measure and the final line.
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
                        + " previous=" + shot.f_19790_ + "," + shot.f_19791_ + "," + shot.f_19792_
                        + " size=" + shot.visualSize(event.getPartialTick())
                        + " angle=" + shot.spin(event.getPartialTick())
                        + " id=" + shot.m_19879_()
                        + " index=" + (shot instanceof WoodBarrageEntity log ? log.index() : -1));
            }
        }
        // The image is read on the render thread, and only the file write goes to the background
        // executor. WRITES goes up before the task is queued and down in finally, so it returns to
        // zero even when a write fails.
        NativeImage snapshot = Screenshot.m_92279_(mc.m_91385_());
        WRITES.incrementAndGet();
        Util.m_183992_().execute(() -> {
            try { snapshot.m_85066_(output.resolve(name)); }
            catch (Exception ex) { failed = true; log("PNG_ERROR " + ex); }
            finally { snapshot.close(); WRITES.decrementAndGet(); }
        });
    }

    /**
     * Synchronized because log is called from the client thread, the server thread and the write
     * executor. Each call appends one line, and a failed write sets failed.
     */
    private static synchronized void log(String line) {
        JujutsucraftaddonMod.LOGGER.info("W02 {}", line);
        try {
            Files.writeString(output.resolve("WoodW02Measurements.log"), line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception ex) {
            failed = true;
            JujutsucraftaddonMod.LOGGER.error("Wood log write failed", ex);
        }
    }

    private static void finish(Minecraft mc, String result) {
        // Ensures finish runs only once, even if a timeout, an error and the final result all
        // reach it.
        if (stage == 6) return;
        stage = 6;
        log(result + " visibleFrames=" + totalVisibleFrames + " pngs=" + SAVED.size() + " world=" + WORLD);
        mc.m_91395_();
    }
}
