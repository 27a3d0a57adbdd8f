package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiDebrisEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PlayMessages;

public class SukunaHeianBossEntity extends AbstractWindBossEntity {
    public static final String ACTION_CLEAVE_SPIDERWEB = "cleave_spiderweb_boss";
    public static final String ACTION_DISMANTLE = "dismantle_boss";
    public static final String ACTION_CLEAVE_STORM = "cleave_storm_boss";
    public static final String ACTION_CROSS_CLEAVE = "cross_cleave";
    public static final String ACTION_CLEAVE_TO_FLAME = "cleave_to_flame";
    public static final String ACTION_DISMANTLE_FAN = "dismantle_fan";

    /**
     * Attacks of the boss break Infinity: the target is neutralized for a tick and loses
     * the effect. A player killed by the boss triggers its kill line.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
    public static final class InfinityBreak {
        /**
         * HIGH priority runs this before NORMAL-priority listeners, so those see the target
         * already stripped of Infinity.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void attacked(LivingAttackEvent event) {
            LivingEntity target = event.getEntity();
            // Prefer the entity credited with the attack, such as a projectile's shooter, and fall
            // back to the direct entity, so ranged boss attacks count as well as melee.
            var source = event.getSource().m_7639_() != null
                    ? event.getSource().m_7639_()
                    : event.getSource().m_7640_();
            // Only on the server, only with a known attacker, and only while the target has
            // Infinity; anything else leaves the event untouched.
            if (!target.m_9236_().m_5776_() && source != null
                    && target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) {
                // The boss itself, or any entity whose resolved owner is the boss; hits from other
                // sources keep Infinity intact.
                if (!(source instanceof SukunaHeianBossEntity
                        || attackOwner(source) instanceof SukunaHeianBossEntity)) {
                    return;
                }
                // One tick of neutralization at amplifier 1 is enough to cover the hit now being
                // processed.
                target.m_7292_(new MobEffectInstance(
                        JujutsucraftModMobEffects.NEUTRALIZATION.get(), 1, 1));
                target.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
                if (FIGHT_LOG) {
                    System.out.println("BossFight infinityBreak "
                            + target.m_6095_().m_147048_()
                            + " by=" + source.m_6095_().m_147048_()
                            + " amount=" + event.getAmount());
                }
                // The event is never cancelled here, so the attack goes on to deal its normal
                // damage.
                return;
            }
        }

        @SubscribeEvent
        public static void died(LivingDeathEvent event) {
            // Only player deaths on the server can trigger the kill line.
            if (!(event.getEntity() instanceof Player)
                    || event.getEntity().m_9236_().m_5776_()) {
                return;
            }
            var src = event.getSource().m_7639_() != null
                    ? event.getSource().m_7639_() : event.getSource().m_7640_();
            if (src == null) {
                return;
            }
            // A kill by one of the boss's own attacks is credited to the boss through the attack's
            // owner.
            var owner = src instanceof SukunaHeianBossEntity
                    ? src : attackOwner(src);
            if (owner instanceof SukunaHeianBossEntity sukuna
                    && sukuna.m_9236_() instanceof ServerLevel sl) {
                sukuna.sayMaybe(sl, "kill", 1.0);
            }
        }
    }

    /**
     * Clears the "Stop" flag of nearby attacks owned by a boss hostile to the user, so they
     * pass through Infinity. Returns whether any such attack was found.
     */
    public static boolean bossAttackInInfinity(LevelAccessor world,
            Entity user) {
        // Only a server level and a living user are handled; otherwise nothing is changed and
        // false is returned.
        if (!(world instanceof ServerLevel sl) || !(user instanceof LivingEntity living)) {
            return false;
        }
        // Worked example: a 0.6 wide, 1.8 tall user gives 8 + max(1.2, 3.6) * 2 = 15.2, so the box
        // reaches 7.6 blocks out from the user's middle on each axis.
        double radius = 8 + Math.max(user.m_20205_() * 2F, user.m_20206_() * 2F) * 2F;
        Vec3 c = user.m_20182_().m_82520_(0, user.m_20206_() * 0.5D, 0);
        boolean stopped = false;
        for (Entity e : sl.m_6249_(user, new AABB(c, c).m_82400_(radius / 2),
                e -> !(e instanceof AbstractWindBossEntity))) {
            Entity owner = attackOwner(e);
            // An attack whose owner is not hostile to this user keeps its "Stop" flag.
            if (owner instanceof SukunaHeianBossEntity boss && boss.isHostileTo(living)) {
                // Removing the key, rather than writing false, is what lets the attack pass this
                // user's Infinity.
                e.getPersistentData().m_128473_("Stop");
                stopped = true;
            }
        }
        // Logs at most once per 20 game ticks, and only when the fight log switch is on.
        if (stopped && FIGHT_LOG && sl.m_46467_() % 20L == 0L) {
            System.out.println("BossFight Infinity laesst Boss-Angriff durch bei "
                    + user.m_6095_().m_147048_() + " gameTime=" + sl.m_46467_());
        }
        return stopped;
    }

    private static final String[] BASIC_COMBO = { "jjc_punch_right", "jjc_kick_left",
            "jjc_kick_right", "jjc_kick_left", "jjc_kick_right", "jjc_punch_left", "jjc_kick_right",
            "jjc_kick_left" };
    /** Four-hit punch string. */
    private static final String[] PUNCH_COMBO = { "jjc_punch_right", "jjc_punch_left",
            "jjc_punch_right", "jjc_punch_left" };
    private static final String WEAPON_ID = "boss_sukuna_heian_weapon";
    private static final String LIGHTNING_ID = "boss_sukuna_heian_lightning";
    private static final String THROW_ROCK_ID = "boss_sukuna_heian_throw_rocks";
    private static final String STONE_ID = "boss_sukuna_heian_stone_throw";
    private static final String DASH_ID = "boss_sukuna_heian_dash";
    private static final String TELEPORT_ID = "boss_sukuna_heian_teleport";
    private static final String NET_ID = "boss_sukuna_heian_dismantle_net";
    private static final String CLEAVE_RELEASE_ID = "boss_sukuna_heian_cleave_release";
    private static final int NET_CAST = 4;
    private static final int RELEASE_PLANT = 20;
    private static final int RELEASE_NET = 34;
    private static final int RELEASE_EXPAND = 10;
    private static final int RELEASE_CUT = 46;
    private static final int RELEASE_FALL = 54;
    private static final int TELEPORT_AT = 3;
    private static final UUID PHASE_SPEED = UUID.fromString(
            "5b0c1f7e-3d2a-4c61-9a57-0d6f3e2b8c41");
    private static final int BLOCK_GRAB = 6;
    private static final int BLOCK_RISE = 3;
    private static final int BLOCK_RELEASE = 14;
    private static final Vec3 BLOCK_AT_GRAB = new Vec3(-0.167, -0.529, 0.037);
    private static final Vec3 BLOCK_AT_RELEASE = new Vec3(0.041, -0.328, -0.198);
    public static final float BLOCK_SIZE = 0.75F;
    /**
     * Synced data ids follow declaration order in this class, so these accessors must be declared
     * identically wherever the class is loaded.
     */
    private static final EntityDataAccessor<BlockState> HELD_BLOCK =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class,
                    EntityDataSerializers.f_135034_);
    @Nullable
    private UUID risingBlock;
    /**
     * The record is immutable, so the remaining count sits in a one-element array and can be
     * decremented in place.
     */
    private record Missile(UUID id, String ability, Set<UUID> hit, int[] left) {}
    private final List<Missile> missiles = new ArrayList<>();

    private static final String PHASE_SCENE = "phase_scene";
    private static final String HITEN_SPEAR = "hiten_spear";
    private static final String HITEN_SPEAR_ID = "boss_sukuna_heian_hiten_spear";
    private static final int SPEAR_RELEASE = 11;
    private static final String PHASE3_INTRO = "phase3_intro";
    private static final int PHASE3_DOMAIN_TICKS = 1200;
    /**
     * Integer.getInteger yields 0 when the property is missing or not a valid integer.
     */
    private static final int TEST_DOMAIN1 = Integer.getInteger("jjkur.boss.domain1", 0);
    private static final String LOSE_ARMS = "lose_arms";
    private static final String FINAL = "final_blow";
    private static final int ARMS_DROP = 8;
    private static final int FINAL_DEATH_DELAY = 70;
    private static final Vec3 HEAD_KNEEL = new Vec3(0.0, 2.733, -0.303);
    private static final Vec3 SHOULDER_RIGHT = new Vec3(0.328, 2.690, 0.200);
    private static final Vec3 SHOULDER_LEFT = new Vec3(-0.328, 2.690, 0.200);
    /** Test switch, JVM property {@code jjkur.boss.final}; 0 when not set. */
    private static final int TEST_FINAL = Integer.getInteger("jjkur.boss.final", 0);
    private static final int WORLD_CHANT = 36;

    /** Synced speaking flag. */
    private static final EntityDataAccessor<Boolean> SPEAKING = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
    private long speakUntil;
    /** Synced voice line and its start tick. */
    private static final EntityDataAccessor<String> VOICE = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> VOICE_START = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_244073_);

    /**
     * A non-numeric property value throws here and fails class initialization; -1 is used when it
     * is unset.
     */
    private static final double TEST_BLACK_FLASH = Double.parseDouble(
            System.getProperty("jjkur.boss.blackflash", "-1"));

    private static final Set<String> FOUR_ARM_MOVES = Set.of("weapon_lightning",
            "four_arm_rush", "uppercut_left", "four_arm_combo", "run_grab");
    private static final EntityDataAccessor<Boolean> ARMS_LOST = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> FINAL_STATE = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> WOUNDED = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
    /**
     * 0 when the property is missing or unparseable.
     */
    private static final int TEST_PHASE = Integer.getInteger("jjkur.boss.phase", 0);
    /**
     * The fight starts in story phase 1.
     */
    private int storyPhase = 1;
    private boolean phaseEndPending;
    private boolean hitenLost;
    private boolean domainNext;
    private int phase3Intro;
    private int phase3Wait;
    private boolean domain1Seen;
    private boolean domain2Next;
    private boolean domain2Pending;
    private long domain2Until;
    private long finalDeathAt;
    private boolean ownDomainEnd;
    private static final int FUGA_CHARGE = 32;
    private boolean fugaCopied;
    private boolean fugaSplit;
    @Nullable
    private UUID netId;
    private final Set<UUID> netHits = new HashSet<>();
    private int netLeft;
    private final List<ModuleYujiDebrisEntity> releaseDebris = new ArrayList<>();
    private CompoundTag fugaShot;
    private int fugaShotsLeft;
    private long fugaNextShot;
    private int fugaArrowsLeft;
    @Nullable
    private UUID finalStabber;
    private boolean allowDeath;

    private record Strike(String bone, int from, int to, float multiplier, double knockback) {
    }

    private record HeavyMove(String id, int lockTick, int shockTick, double lift,
            Strike... strikes) {
    }

    /**
     * Map.of accepts at most ten pairs and this map already holds ten; another move needs
     * Map.ofEntries. A duplicate key fails class initialization.
     */
    private static final Map<String, HeavyMove> HEAVY_MOVES = Map.of(
            "heavy_slam", new HeavyMove("boss_sukuna_heian_heavy_slam",
                    16, 26, 0D,
                    new Strike("main_hand_right", 24, 26, 1F, 1.6D),
                    new Strike("main_hand_left", 24, 26, 1F, 1.6D)),
            "heavy_slam_right", new HeavyMove("boss_sukuna_heian_heavy_slam_right",
                    7, -1, 0D, new Strike("main_hand_right", 14, 15, 1F, 1.2D)),
            "uppercut_left", new HeavyMove("boss_sukuna_heian_uppercut",
                    6, -1, 1D, new Strike("main_hand_left", 11, 12, 1F, 0.2D),
                    new Strike("lower_hand_left", 11, 12, 1F, 0.2D)),
            "four_arm_rush", new HeavyMove("boss_sukuna_heian_four_arm_rush",
                    27, -1, 0D, new Strike("main_hand_right", 5, 6, 1F, 0.05D),
                    new Strike("lower_hand_left", 10, 11, 1F, 0.05D),
                    new Strike("main_hand_left", 15, 16, 1F, 0.05D),
                    new Strike("lower_hand_right", 20, 21, 1F, 0.05D),
                    new Strike("main_hand_right", 25, 26, 1F, 0.05D),
                    new Strike("main_hand_right", 31, 32, 1.5F, 1.2D),
                    new Strike("main_hand_left", 31, 32, 1.5F, 1.2D)),
            "high_kick_right", new HeavyMove("boss_sukuna_heian_high_kick",
                    2, -1, 0D, new Strike("foot_right", 6, 8, 1F, 1.3D)),
            "axe_kick_left", new HeavyMove("boss_sukuna_heian_axe_kick",
                    5, -1, 0D, new Strike("foot_left", 12, 14, 1F, 0.6D)),
            "spin_kick", new HeavyMove("boss_sukuna_heian_spin_kick",
                    3, -1, 0D, new Strike("foot_right", 9, 13, 1F, 1.6D)),
            "stomp", new HeavyMove("boss_sukuna_heian_stomp",
                    7, 13, 0D, new Strike("foot_right", 12, 14, 1F, 0.4D)),
            "weapon_sword_right", new HeavyMove("boss_sukuna_heian_weapon",
                    1, -1, 0D, new Strike("main_hand_right", 1, 3, 1F, 0.8D)),
            "weapon_sword_left", new HeavyMove("boss_sukuna_heian_weapon",
                    1, -1, 0D, new Strike("main_hand_right", 1, 3, 1F, 0.8D)));

    /**
     * Also at the ten-pair limit of Map.of.
     */
    private static final Map<String, Double> JJC_SKILLS = Map.of(
            "jjc_attack", 100D, "jjc_knockback", 101D, "jjc_barrage", 102D,
            "sukuna_dismantle", 105D, "sukuna_cleave", 106D, "sukuna_fuga", 107D,
            "sukuna_combo1", 111D, "sukuna_combo2", 112D, "sukuna_combo3", 113D,
            "sukuna_shrine", 120D);

    private static final String JJC_ATTACK_ID = "boss_sukuna_heian_jjc_attack";
    private static final String JJC_KNOCKBACK_ID = "boss_sukuna_heian_jjc_knockback";
    private static final String JJC_BARRAGE_ID = "boss_sukuna_heian_jjc_barrage";
    private boolean jjcRight;
    private static final Set<String> RANGED_MOVES = Set.of("weapon_lightning", "mahoraga_stones",
            "throw_rocks", "world_dismantle", "sukuna_fuga", "dismantle_net", "sukuna_dismantle",
            "debris_drop");

    private long chaseUntil;
    private static final String[] DODGES = {
            "jjc_step_back", "jjc_step_left", "jjc_step_right" };
    private static final String DODGE_ID = "boss_sukuna_heian_dodge";

    private static final String RUN_GRAB_ID = "boss_sukuna_heian_run_grab";
    private static final String HEAD_SLAM_ID = "boss_sukuna_heian_head_slam";
    private static final String HEAD_SLAM_GRAB_CLIP = "jjc_both_arm_front";
    private static final String HEAD_SLAM_LIFT_CLIP = "jjc_right_arm_up";
    private static final String HEAD_SLAM_SMASH_CLIP = "jjc_punch_overhead";
    private static final double JJC_STRIKE_RANGE = 1.6D;
    private static final int HEAD_SLAM_GRAB_FROM = 2;
    private static final int HEAD_SLAM_LUNGE = 4;
    private static final int HEAD_SLAM_SMASH_HIT = 2;
    private static final int HEAD_SLAM_RAMS = 3;
    private static final int HEAD_SLAM_DRAG = 16;

    private static final String LEG_SLAM = "leg_slam";
    private static final String LEG_SLAM_ID = "boss_sukuna_heian_leg_slam";
    private static final EntityDataAccessor<Integer> LEG_HELD = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135028_);
    /** Client side: entity id to the game time it was last seen held. */
    public static final Map<Integer, Long> LEG_HELD_CLIENT = new ConcurrentHashMap<>();
    private static final String JJC_COMBO_ID = "boss_sukuna_heian_jjc_combo";
    private double ownJjcSkill;
    private int runGrabReachAt;
    private int runGrabCaughtAt;
    private long bloodRctUntil;

    /** True while the entity was seen held within the last two ticks. */
    public static boolean heldUpsideDown(Entity entity) {
        Long at = LEG_HELD_CLIENT.get(entity.m_19879_());
        // Worked example: last seen at game time 100 gives true through tick 102 and false from
        // 103. An id that was never recorded is false.
        return at != null && entity.m_9236_().m_46467_() - at <= 2L;
    }

    /**
     * True only when the property equals "true", ignoring case.
     */
    private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
    private final Set<UUID> strikeVictims = new HashSet<>();
    private int roaredPhase = 1;
    private static final String ATTACK_ID = "boss_sukuna_heian_attack";
    private static final String CLEAVE_SPIDERWEB_ID = "boss_sukuna_heian_cleave_spiderweb";
    private static final String DISMANTLE_ID = "boss_sukuna_heian_dismantle";
    private static final String CLEAVE_STORM_ID = "boss_sukuna_heian_cleave_storm";
    private static final String CROSS_CLEAVE_ID = "boss_sukuna_heian_cross_cleave";
    private static final String CLEAVE_FLAME_ID = "boss_sukuna_heian_cleave_flame";
    private static final String DISMANTLE_FAN_ID = "boss_sukuna_heian_dismantle_fan";
    private int basicCombo;
    private final Set<UUID> cutVictims = new HashSet<>();
    private final Set<UUID> crossCleaveFirstVictims = new HashSet<>();
    private final Set<UUID> crossCleaveSecondVictims = new HashSet<>();
    private final Set<UUID> cleaveFlameVictims = new HashSet<>();
    private final Set<UUID> dismantleFanVictims = new HashSet<>();
    /**
     * Insertion order is kept, so marks are visited in the order they were added.
     */
    private final Map<UUID, Vec3> cleaveMarks = new LinkedHashMap<>();
    @Nullable
    private Vec3 dismantleOrigin;
    @Nullable
    private Vec3 lockedAim;
    /**
     * Starts as the zero vector, not null.
     */
    private Vec3 dismantleDirection = Vec3.f_82478_;
    private boolean dismantleBlocked;
    private double dismantleRange;
    private double dismantleWidth;
    private static final String DOMAIN_ID = "boss_sukuna_heian_domain";
    private static final String WORLD_ID = "boss_sukuna_heian_world_dismantle";
    private static final String FURNACE_ID = "boss_sukuna_heian_furnace";
    private static final String COMBO_ID = "boss_sukuna_heian_combo";
    private static final String RUSH_ID = "boss_sukuna_heian_cleave_rush";
    private static final String RCT_ID = "boss_sukuna_heian_rct";
    private static final String GRAB_ID = "boss_sukuna_heian_cleave_grab";
    private static final String GRAB_CLIP = "cleave_grab_boss";
    private static final String FLAME_CLIP = "divine_flame_bow_boss";
    private static final String WORLD_CLIP = "world_cut_boss";
    private static final String GRAB_OWNER = "JJKURBossGrabOwner";
    private static final String GRAB_UNTIL = "JJKURBossGrabUntil";
    private final BossGrabSequence grabSequence = new BossGrabSequence();
    @Nullable
    private UUID grabbedVictim;
    @Nullable
    private UUID secondVictim;
    private String firstGrabHand = "lower_hand_left";
    private int runGrabThrowAt = 27;
    @Nullable
    private Vec3 previousGrabPosition;
    private float grabOpeningHealth;
    private float grabDamageBudget;
    private boolean grabAttempted;
    @Nullable
    private Vec3 fireAim;
    @Nullable
    private Vec3 crossCleaveAim;
    @Nullable
    private Vec3 cleaveFlameCutAim;
    @Nullable
    private Vec3 dismantleFanAim;

    private static final String AIR_COMBO = "air_combo";
    private static final String AIR_COMBO_ID = "boss_sukuna_heian_air_combo";
    private static final int AIR_KICK_HIT = 4;
    private static final int AIR_JUMP = 6;
    private static final int AIR_HOVER = 12;
    private static final int AIR_SLASH = 26;
    private static final int AIR_AXE = 30;
    private static final int AIR_AXE_HIT = 44;
    private static final int AIR_LENGTH = 60;
    @Nullable
    private UUID airVictim;
    private boolean airFalling;

    private static final String DEBRIS_DROP = "debris_drop";
    private static final String DEBRIS_ID = "boss_sukuna_heian_debris_drop";
    private static final int DEBRIS_CUT = 3;

    private int simpleDomainSpread;
    private long voiceFreeAt;
    private long nextTauntAt;
    private boolean voiceHadTarget;

    /**
     * The spawn-packet constructor delegates to the registered entity type.
     */
    public SukunaHeianBossEntity(PlayMessages.SpawnEntity packet, Level level) {
        this(JujutsucraftaddonModEntities.SUKUNA_HEIAN_BOSS.get(), level);
    }

    public SukunaHeianBossEntity(EntityType<? extends SukunaHeianBossEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.RED);
        // Drop chance 0 for both hands, so held items never drop on death.
        this.m_21409_(EquipmentSlot.MAINHAND, 0F);
        this.m_21409_(EquipmentSlot.OFFHAND, 0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Each stat can be overridden through its tuning key; the number given is the default.
        return baseBossAttributes(
                tuning("boss.heian.max_health", 6800.0),
                tuning("boss.heian.move_speed", 0.60D),
                tuning("boss.heian.attack_damage", 60.0),
                tuning("boss.heian.armor", 30.0),
                tuning("boss.heian.armor_toughness", 32.0),
                64.0);
    }

    public static void init() {
    }

    @Override
    protected String animationProfile() {
        return "sukuna_heian_boss";
    }

    /**
     * Prefix for this boss's tuning keys, matching the keys read in createAttributes.
     */
    @Override
    protected String bossTuningPrefix() {
        return "boss.heian";
    }

}
