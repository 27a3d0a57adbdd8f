/*
 * Runs a multi-phase boss on the server. Each decision builds scored candidate moves from
 * distance, height gap, story phase and cooldowns. tickActiveAction then drives the running action
 * tick by tick, and onActionFinished clears every per-action victim set, aim and hold. On the
 * server, a health value below one is held at one unless a bypassing hurt call is in progress;
 * reaching that floor queues a scene that advances storyPhase through a kneel, a Hiten spear
 * throw, a timed domain, the loss of the lower arms and a kneeling finish that only a head stab
 * with the Hiten ends. Grabs write an owner UUID and a three-tick expiry into the victim's
 * persistent data and refresh them every held tick, so other bosses skip a held victim. Thrown
 * blocks and debris are tracked as missiles that damage each hostile entity once, the story flags
 * are synced to clients and saved, and a nested event listener plus a static helper let the boss's
 * attacks strip or pass through Infinity.
 */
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
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import com.fensafen.jujutsucraftaddon.entity.SukunaNetDismantleEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.procedures.TeleportAttackProcedure;
import com.fensafen.jujutsucraftaddon.util.CinematicQuestHelper;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiRadialDismantleReleaseProcedure;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeySimpleDomainOnKeyPressedProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.LogicSwordProcedure;
import net.mcreator.jujutsucraft.procedures.SupremeMartialSolutionRightClickedInAirProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.RegistryObject;
import java.util.Iterator;
import net.mcreator.jujutsucraft.entity.EntityAttackStrikeEntity;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.effect.MobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.mcreator.jujutsucraft.entity.EntityBlackFlashEntity;
import net.mcreator.jujutsucraft.entity.FlameArrowEntity;
import net.minecraft.world.entity.MobSpawnType;

/**
 * Builds on AbstractWindBossEntity, whose inherited helpers (startAction, finishAction,
 * getActiveAction, selectActionClip, clipTicks, contactPoint, tuning and abilityDamage) nearly
 * every method below calls; tuning takes a key and the default written next to it.
 */
public class SukunaHeianBossEntity extends AbstractWindBossEntity {
    /**
     * Public action names; each string is also a case label in tickActiveAction, so a rename has
     * to change both places or the move loses its handler.
     */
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
         * Acts only on the server and only when the hit entity has the Infinity effect. The
         * attacker is the source's first entity getter when that is non-null, else its second, so
         * a source without any entity is ignored.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void attacked(LivingAttackEvent event) {
            LivingEntity target = event.getEntity();
            var source = event.getSource().m_7639_() != null
                    ? event.getSource().m_7639_()
                    : event.getSource().m_7640_();
            if (!target.m_9236_().m_5776_() && source != null
                    && target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) {
                // Besides the boss itself, any entity that attackOwner maps to a heian boss
                // counts; every other attacker leaves Infinity untouched.
                if (!(source instanceof SukunaHeianBossEntity
                        || attackOwner(source) instanceof SukunaHeianBossEntity)) {
                    return;
                }
                // The target gets Neutralization for one tick at amplifier 1 and loses Infinity
                // inside this attack event, so the attack that raised the event is not stopped by
                // it.
                target.m_7292_(new MobEffectInstance(
                        JujutsucraftModMobEffects.NEUTRALIZATION.get(), 1, 1));
                target.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
                if (FIGHT_LOG) {
                    System.out.println("BossFight infinityBreak "
                            + target.m_6095_().m_147048_()
                            + " by=" + source.m_6095_().m_147048_()
                            + " amount=" + event.getAmount());
                }
                return;
            }
        }

        /**
         * Plays the boss's kill line when a player dies on the server to a heian boss, or to
         * something attackOwner maps to one; the chance of 1.0 still passes through sayMaybe's
         * free-voice and final-state gates.
         */
        @SubscribeEvent
        public static void died(LivingDeathEvent event) {
            if (!(event.getEntity() instanceof Player)
                    || event.getEntity().m_9236_().m_5776_()) {
                return;
            }
            var src = event.getSource().m_7639_() != null
                    ? event.getSource().m_7639_() : event.getSource().m_7640_();
            if (src == null) {
                return;
            }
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
        // Only a server level and a living user qualify; anything else reports that no attack was
        // let through.
        if (!(world instanceof ServerLevel sl) || !(user instanceof LivingEntity living)) {
            return false;
        }
        // The search radius grows with the user's size. For m_20205_ 0.6 and m_20206_ 1.8 it is 8
        // + max(1.2, 3.6) * 2 = 15.2, and the box below extends half of that, 7.6 blocks, from the
        // body's middle.
        double radius = 8 + Math.max(user.m_20205_() * 2F, user.m_20206_() * 2F) * 2F;
        Vec3 c = user.m_20182_().m_82520_(0, user.m_20206_() * 0.5D, 0);
        boolean stopped = false;
        // Other bosses are filtered out. Each remaining entity is mapped to its owner, and only
        // attacks owned by a heian boss hostile to this user lose the Stop key in their persistent
        // data.
        for (Entity e : sl.m_6249_(user, new AABB(c, c).m_82400_(radius / 2),
                e -> !(e instanceof AbstractWindBossEntity))) {
            Entity owner = attackOwner(e);
            if (owner instanceof SukunaHeianBossEntity boss && boss.isHostileTo(living)) {
                e.getPersistentData().m_128473_("Stop");
                stopped = true;
            }
        }
        // Logging is limited to game ticks divisible by 20, so at most one line per second while
        // attacks keep passing.
        if (stopped && FIGHT_LOG && sl.m_46467_() % 20L == 0L) {
            System.out.println("BossFight Infinity laesst Boss-Angriff durch bei "
                    + user.m_6095_().m_147048_() + " gameTime=" + sl.m_46467_());
        }
        return stopped;
    }

    /**
     * Eight-step basic string, mostly kicks. basicCombo indexes it, onBasicAttackStarted advances
     * it modulo the length, and loading clamps a saved value with floorMod, so the index stays in
     * range if the array changes length.
     */
    private static final String[] BASIC_COMBO = { "jjc_punch_right", "jjc_kick_left",
            "jjc_kick_right", "jjc_kick_left", "jjc_kick_right", "jjc_punch_left", "jjc_kick_right",
            "jjc_kick_left" };
    /** Four-hit punch string. */
    private static final String[] PUNCH_COMBO = { "jjc_punch_right", "jjc_punch_left",
            "jjc_punch_right", "jjc_punch_left" };
    /**
     * These ability ids spell out the same strings that the methods below pass literally to
     * BossMove, abilityReady and abilityDamage, so an id change has to be made in both places.
     */
    private static final String WEAPON_ID = "boss_sukuna_heian_weapon";
    private static final String LIGHTNING_ID = "boss_sukuna_heian_lightning";
    private static final String THROW_ROCK_ID = "boss_sukuna_heian_throw_rocks";
    private static final String STONE_ID = "boss_sukuna_heian_stone_throw";
    private static final String DASH_ID = "boss_sukuna_heian_dash";
    private static final String TELEPORT_ID = "boss_sukuna_heian_teleport";
    private static final String NET_ID = "boss_sukuna_heian_dismantle_net";
    private static final String CLEAVE_RELEASE_ID = "boss_sukuna_heian_cleave_release";
    /**
     * Net timing: the net spawns on action tick 4, and tracksActionTarget keeps the boss turned
     * toward the target up to and including that tick.
     */
    private static final int NET_CAST = 4;
    /**
     * Cleave Release timeline in action ticks: stun and lifted debris at 20, the radial visual at
     * 34, the hit and the debris split at 46, and the debris drop at 54.
     */
    private static final int RELEASE_PLANT = 20;
    private static final int RELEASE_NET = 34;
    private static final int RELEASE_EXPAND = 10;
    private static final int RELEASE_CUT = 46;
    private static final int RELEASE_FALL = 54;
    /**
     * The blink happens on tick 3; teleport_strike's length adds this to the left-punch clip, so
     * the whole punch plays after the blink.
     */
    private static final int TELEPORT_AT = 3;
    /**
     * Fixed UUID of the phase speed modifier, so m_6075_ can find, compare and replace the one
     * modifier instead of adding a new one each tick.
     */
    private static final UUID PHASE_SPEED = UUID.fromString(
            "5b0c1f7e-3d2a-4c61-9a57-0d6f3e2b8c41");
    /**
     * Rock-pickup timing in clip ticks: the block is torn loose on pickup tick 6 and flies for 3
     * ticks, reaching the hand on pickup tick 9, where it becomes the held block. It leaves the
     * hand on throw tick 14.
     */
    private static final int BLOCK_GRAB = 6;
    private static final int BLOCK_RISE = 3;
    private static final int BLOCK_RELEASE = 14;
    /**
     * Model-space offsets from the left hand to the block at grab and at release, turned into
     * world space by modelOffset.
     */
    private static final Vec3 BLOCK_AT_GRAB = new Vec3(-0.167, -0.529, 0.037);
    private static final Vec3 BLOCK_AT_RELEASE = new Vec3(0.041, -0.328, -0.198);
    /**
     * Scale given to the rising, held-then-dropped and thrown block debris.
     */
    public static final float BLOCK_SIZE = 0.75F;
    /**
     * Synced block in the left hand, air when empty. It is set when the rising debris is caught
     * and cleared on the throw and in onActionFinished, which drops a block still held.
     */
    private static final EntityDataAccessor<BlockState> HELD_BLOCK =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class,
                    EntityDataSerializers.f_135034_);
    /**
     * Debris flying from the floor to the hand between the rip and the catch; null before and
     * after.
     */
    @Nullable
    private UUID risingBlock;
    /**
     * One tracked thrown block: its entity UUID, the ability whose damage it deals, the UUIDs
     * already hit, and a one-element array used as the remaining-tick counter, since record
     * components cannot be reassigned.
     */
    private record Missile(UUID id, String ability, Set<UUID> hit, int[] left) {}
    /**
     * Processed in m_8024_. An entry leaves when its entity is missing, its counter runs out, it
     * strikes someone, or m_20096_ or f_19862_ is set on it.
     */
    private final List<Missile> missiles = new ArrayList<>();

    private static final String PHASE_SCENE = "phase_scene";
    private static final String HITEN_SPEAR = "hiten_spear";
    private static final String HITEN_SPEAR_ID = "boss_sukuna_heian_hiten_spear";
    private static final int SPEAR_RELEASE = 11;
    private static final String PHASE3_INTRO = "phase3_intro";
    /**
     * Also the duration the second domain's effect is stretched to once it stands.
     */
    private static final int PHASE3_DOMAIN_TICKS = 1200;
    /**
     * Read from the JVM property jjkur.boss.domain1, 0 when unset; a positive value ends the first
     * domain once the phase-three wait counter passes it.
     */
    private static final int TEST_DOMAIN1 = Integer.getInteger("jjkur.boss.domain1", 0);
    private static final String LOSE_ARMS = "lose_arms";
    private static final String FINAL = "final_blow";
    /**
     * Tick of lose_arms on which the arms come off; dropArms samples the stagger clip at the same
     * tick for the hand positions.
     */
    private static final int ARMS_DROP = 8;
    /**
     * Lower bound on the ticks from the head stab to death; finalStab pushes death later when the
     * final voice line runs longer.
     */
    private static final int FINAL_DEATH_DELAY = 70;
    /**
     * Model-space points of the kneeling head and both shoulders, turned by 180 minus yaw degrees
     * into offsets from the boss's position.
     */
    private static final Vec3 HEAD_KNEEL = new Vec3(0.0, 2.733, -0.303);
    private static final Vec3 SHOULDER_RIGHT = new Vec3(0.328, 2.690, 0.200);
    private static final Vec3 SHOULDER_LEFT = new Vec3(-0.328, 2.690, 0.200);
    /** Test switch, JVM property {@code jjkur.boss.final}; 0 when not set. */
    private static final int TEST_FINAL = Integer.getInteger("jjkur.boss.final", 0);
    /**
     * World Dismantle spends 36 ticks chanting; its cut clip begins on the following tick.
     */
    private static final int WORLD_CHANT = 36;

    /** Synced speaking flag. */
    private static final EntityDataAccessor<Boolean> SPEAKING = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Game tick until which SPEAKING reads true; m_6075_ recomputes the synced flag from it every
     * server tick.
     */
    private long speakUntil;
    /** Synced voice line and its start tick. */
    private static final EntityDataAccessor<String> VOICE = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> VOICE_START = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_244073_);

    /**
     * Read from the JVM property jjkur.boss.blackflash. The default -1 keeps the tuned chance in
     * use, and any value of 0 or more replaces it.
     */
    private static final double TEST_BLACK_FLASH = Double.parseDouble(
            System.getProperty("jjkur.boss.blackflash", "-1"));

    /**
     * Actions that need the lower arms; they are dropped from the candidate list once armsLost()
     * is true.
     */
    private static final Set<String> FOUR_ARM_MOVES = Set.of("weapon_lightning",
            "four_arm_rush", "uppercut_left", "four_arm_combo", "run_grab");
    /**
     * Synced story state: ARMS_LOST and WOUNDED are flags, and FINAL_STATE is 0 before the finish,
     * 1 while kneeling for the stab and 2 from the stab until death.
     */
    private static final EntityDataAccessor<Boolean> ARMS_LOST = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> FINAL_STATE = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> WOUNDED = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Read from the JVM property jjkur.boss.phase. A positive value sets storyPhase on tick 40 and
     * then asks for 0 health, which the health floor turns into a phase end.
     */
    private static final int TEST_PHASE = Integer.getInteger("jjkur.boss.phase", 0);
    /**
     * Ranges from 1 to 4. finishPhaseScene raises it by one up to 4, loading clamps it, and move
     * choice, dodging, damage scaling and speed all read it.
     */
    private int storyPhase = 1;
    /**
     * Set when health would fall below one outside the phase-three wait; m_6075_ then ends the
     * running action and starts the scene for the current phase.
     */
    private boolean phaseEndPending;
    /**
     * True once the Hiten has left his hand by spear, toss or absence. Sword moves then drop out,
     * head and leg slams open up, and m_6075_ keeps the main hand empty.
     */
    private boolean hitenLost;
    /**
     * First domain, queued by the end of the spear scene; it stays set until startAction for
     * sukuna_shrine succeeds.
     */
    private boolean domainNext;
    /**
     * 0 before the spear scene ends, 1 while waiting for the first domain to finish, and 2 after
     * the phase-three intro.
     */
    private int phase3Intro;
    /**
     * Ticks spent in state 1 of phase3Intro; also the 200-tick fallback timer when no domain shows
     * up.
     */
    private int phase3Wait;
    private boolean domain1Seen;
    /**
     * domain2Next queues the second domain after the intro, domain2Pending waits until that domain
     * stands, and domain2Until is the game tick it must end, 0 when none is timed.
     */
    private boolean domain2Next;
    private boolean domain2Pending;
    private long domain2Until;
    /**
     * Game tick on which final state 2 kills the boss.
     */
    private long finalDeathAt;
    /**
     * Raised only inside endOwnDomain, which lets the effect-removal override accept the boss
     * ending his own domain.
     */
    private boolean ownDomainEnd;
    /**
     * Ticks the native fuga runs before the boss clears its skill key; also the charge part of
     * sukuna_fuga's length.
     */
    private static final int FUGA_CHARGE = 32;
    /**
     * fugaCopied marks that one of the boss's flame arrows has been adopted; fugaSplit marks that
     * the first one fired and the copies are scheduled.
     */
    private boolean fugaCopied;
    private boolean fugaSplit;
    @Nullable
    private UUID netId;
    /**
     * Entities the current net has already tried to damage; cleared when a new net spawns.
     */
    private final Set<UUID> netHits = new HashSet<>();
    /**
     * Remaining calls for which the net is tracked.
     */
    private int netLeft;
    /**
     * Debris lifted by Cleave Release, split at the cut and released at the fall; leftovers are
     * released at the next plant.
     */
    private final List<ModuleYujiDebrisEntity> releaseDebris = new ArrayList<>();
    /**
     * fugaShot holds the saved data of the first fired arrow, fugaShotsLeft the copies still to
     * fire, fugaNextShot the game tick of the next copy, and fugaArrowsLeft the ticks m_6075_
     * keeps tending the arrows.
     */
    private CompoundTag fugaShot;
    private int fugaShotsLeft;
    private long fugaNextShot;
    private int fugaArrowsLeft;
    @Nullable
    private UUID finalStabber;
    /**
     * True only during a hurt call whose source bypasses, the one time the health floor lets
     * health drop below one.
     */
    private boolean allowDeath;

    /**
     * One hitting window of a heavy move: the bone whose contact point sweeps, the first and last
     * tick inclusive, a damage multiplier and the knockback.
     */
    private record Strike(String bone, int from, int to, float multiplier, double knockback) {
    }

    /**
     * A heavy move: its ability id, the last tick the boss turns toward the target, the
     * ground-shock tick (-1 for none), an upward lift for victims (0 for none), and its strikes in
     * time order.
     */
    private record HeavyMove(String id, int lockTick, int shockTick, double lift,
            Strike... strikes) {
    }

    /**
     * Keyed by action name, which is also the clip name heavyMove reads for the length. Map.of
     * allows at most ten pairs and all ten are used, so one more heavy move needs a different map
     * factory.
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
     * Maps an action name to the number written into the persistent skill key to start the native
     * technique. It has ten pairs, the Map.of limit, and sukuna_shrine being listed makes that
     * action end when the key changes, like the others.
     */
    private static final Map<String, Double> JJC_SKILLS = Map.of(
            "jjc_attack", 100D, "jjc_knockback", 101D, "jjc_barrage", 102D,
            "sukuna_dismantle", 105D, "sukuna_cleave", 106D, "sukuna_fuga", 107D,
            "sukuna_combo1", 111D, "sukuna_combo2", 112D, "sukuna_combo3", 113D,
            "sukuna_shrine", 120D);

    private static final String JJC_ATTACK_ID = "boss_sukuna_heian_jjc_attack";
    private static final String JJC_KNOCKBACK_ID = "boss_sukuna_heian_jjc_knockback";
    private static final String JJC_BARRAGE_ID = "boss_sukuna_heian_jjc_barrage";
    /**
     * Flipped on each jjc_attack start and on every fourth barrage tick, so successive blows
     * alternate right and left.
     */
    private boolean jjcRight;
    /**
     * Counted as ranged for the chase rule: choosing one of these sets chaseUntil, and until then
     * ranged options are withheld while the target is out of melee range.
     */
    private static final Set<String> RANGED_MOVES = Set.of("weapon_lightning", "mahoraga_stones",
            "throw_rocks", "world_dismantle", "sukuna_fuga", "dismantle_net", "sukuna_dismantle",
            "debris_drop");

    /**
     * Game tick until which the chase rule applies.
     */
    private long chaseUntil;
    /**
     * tickDodge reads the suffix: left pushes at -90 degrees from the facing, right at +90, and
     * back at 180.
     */
    private static final String[] DODGES = {
            "jjc_step_back", "jjc_step_left", "jjc_step_right" };
    private static final String DODGE_ID = "boss_sukuna_heian_dodge";

    private static final String RUN_GRAB_ID = "boss_sukuna_heian_run_grab";
    private static final String HEAD_SLAM_ID = "boss_sukuna_heian_head_slam";
    private static final String HEAD_SLAM_GRAB_CLIP = "jjc_both_arm_front";
    private static final String HEAD_SLAM_LIFT_CLIP = "jjc_right_arm_up";
    private static final String HEAD_SLAM_SMASH_CLIP = "jjc_punch_overhead";
    private static final double JJC_STRIKE_RANGE = 1.6D;
    /**
     * Head-slam timing in action ticks: the grab search starts at 2, the forward lunge lasts to 4,
     * slam damage lands on overhead-punch clip tick 2, and the head slam drags for 16 ticks before
     * its throw.
     */
    private static final int HEAD_SLAM_GRAB_FROM = 2;
    private static final int HEAD_SLAM_LUNGE = 4;
    private static final int HEAD_SLAM_SMASH_HIT = 2;
    private static final int HEAD_SLAM_RAMS = 3;
    private static final int HEAD_SLAM_DRAG = 16;

    private static final String LEG_SLAM = "leg_slam";
    private static final String LEG_SLAM_ID = "boss_sukuna_heian_leg_slam";
    /**
     * Synced entity id of the victim held by the legs, -1 when none; the client stamps it into
     * LEG_HELD_CLIENT on each tick of a leg slam.
     */
    private static final EntityDataAccessor<Integer> LEG_HELD = SynchedEntityData.m_135353_(
            SukunaHeianBossEntity.class, EntityDataSerializers.f_135028_);
    /** Client side: entity id to the game time it was last seen held. */
    public static final Map<Integer, Long> LEG_HELD_CLIENT = new ConcurrentHashMap<>();
    private static final String JJC_COMBO_ID = "boss_sukuna_heian_jjc_combo";
    /**
     * Skill value this boss itself wrote. onActionFinished clears the skill key only while it
     * still holds this value, so a value set by something else is left alone.
     */
    private double ownJjcSkill;
    /**
     * Action ticks at which the run grab came within reach and made its catch; 0 means not yet.
     */
    private int runGrabReachAt;
    private int runGrabCaughtAt;
    /**
     * Game tick until which the bleeding heal-over-time runs.
     */
    private long bloodRctUntil;

    /** True while the entity was seen held within the last two ticks. */
    public static boolean heldUpsideDown(Entity entity) {
        // The key is the same entity id that LEG_HELD carries.
        Long at = LEG_HELD_CLIENT.get(entity.m_19879_());
        // Example: last seen at game tick 100, the entity reads as held through tick 102 and not
        // from 103 on.
        return at != null && entity.m_9236_().m_46467_() - at <= 2L;
    }

    /**
     * JVM boolean property jjkur.boss.fightlog, false when unset; every BossFight console line in
     * this class is behind it.
     */
    private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
    /**
     * Victims already hit by the current heavy-move strike. It is cleared on a strike's first tick
     * and shared with groundShock, so a victim the strike hit is skipped by the shock.
     */
    private final Set<UUID> strikeVictims = new HashSet<>();
    /**
     * Highest combat phase that has had its roar; saved, and at least 1 after loading.
     */
    private int roaredPhase = 1;
    private static final String ATTACK_ID = "boss_sukuna_heian_attack";
    private static final String CLEAVE_SPIDERWEB_ID = "boss_sukuna_heian_cleave_spiderweb";
    private static final String DISMANTLE_ID = "boss_sukuna_heian_dismantle";
    private static final String CLEAVE_STORM_ID = "boss_sukuna_heian_cleave_storm";
    private static final String CROSS_CLEAVE_ID = "boss_sukuna_heian_cross_cleave";
    private static final String CLEAVE_FLAME_ID = "boss_sukuna_heian_cleave_flame";
    private static final String DISMANTLE_FAN_ID = "boss_sukuna_heian_dismantle_fan";
    private int basicCombo;
    /**
     * Victims of the current dismantle or spiderweb action; each is damaged once per action.
     */
    private final Set<UUID> cutVictims = new HashSet<>();
    private final Set<UUID> crossCleaveFirstVictims = new HashSet<>();
    private final Set<UUID> crossCleaveSecondVictims = new HashSet<>();
    private final Set<UUID> cleaveFlameVictims = new HashSet<>();
    private final Set<UUID> dismantleFanVictims = new HashSet<>();
    /**
     * Marks carried from a cleave-storm marking tick to its striking tick: enemy UUID to its
     * hitbox center at marking time, in insertion order, at most 12.
     */
    private final Map<UUID, Vec3> cleaveMarks = new LinkedHashMap<>();
    @Nullable
    private Vec3 dismantleOrigin;
    @Nullable
    private Vec3 lockedAim;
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
    /**
     * Victim persistent-data keys holding the holder's UUID and the game tick the hold expires.
     * Each held tick rewrites them with now + 3, so a hold that stops being refreshed lapses
     * within three ticks.
     */
    private static final String GRAB_OWNER = "JJKURBossGrabOwner";
    private static final String GRAB_UNTIL = "JJKURBossGrabUntil";
    /**
     * Cut timing for the cleave grab; reset on its first tick.
     */
    private final BossGrabSequence grabSequence = new BossGrabSequence();
    @Nullable
    private UUID grabbedVictim;
    @Nullable
    private UUID secondVictim;
    /**
     * Hand that caught the first run-grab victim; a second victim goes to the other hand.
     */
    private String firstGrabHand = "lower_hand_left";
    /**
     * Held tick at which the throw clip starts: fixed on held tick 12 to 43 when a second victim
     * is held and to 27 otherwise.
     */
    private int runGrabThrowAt = 27;
    @Nullable
    private Vec3 previousGrabPosition;
    /**
     * grabOpeningHealth is the boss's health when a grab starts, and losing 2.5% of max health
     * (tuned) from it breaks the grab. grabDamageBudget is the cleave grab's total damage, shared
     * out by BossGrabSequence, and grabAttempted allows one capture try per cleave grab.
     */
    private float grabOpeningHealth;
    private float grabDamageBudget;
    private boolean grabAttempted;
    /**
     * Locked aims for the flame arrow and the cleave moves, set shortly before release and cleared
     * in onActionFinished.
     */
    @Nullable
    private Vec3 fireAim;
    @Nullable
    private Vec3 crossCleaveAim;
    @Nullable
    private Vec3 cleaveFlameCutAim;
    @Nullable
    private Vec3 dismantleFanAim;

    /**
     * Air combo timeline in action ticks: kick-up hit 4, jump 6, hovering hold from 12 up to the
     * axe hit at 44, sword slash 26, axe clip start 30, and total length 60.
     */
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

    /**
     * Debris Drop picks and launches its blocks on action tick 3.
     */
    private static final String DEBRIS_DROP = "debris_drop";
    private static final String DEBRIS_ID = "boss_sukuna_heian_debris_drop";
    private static final int DEBRIS_CUT = 3;

    /**
     * Consecutive 12-tick checks in which the boss stood inside a foreign domain; a check outside
     * one resets it to 0.
     */
    private int simpleDomainSpread;
    /**
     * No new line starts before this game tick; say sets it 100 ticks past the end of the chosen
     * line.
     */
    private long voiceFreeAt;
    /**
     * Game tick of the next idle taunt.
     */
    private long nextTauntAt;
    /**
     * Whether the previous tick had a living target; a change from false to true plays the
     * battle-start line.
     */
    private boolean voiceHadTarget;

    /**
     * Spawn-packet constructor: the packet is not read, and the registered heian boss type is
     * built in the given level.
     */
    public SukunaHeianBossEntity(PlayMessages.SpawnEntity packet, Level level) {
        this(JujutsucraftaddonModEntities.SUKUNA_HEIAN_BOSS.get(), level);
    }

    public SukunaHeianBossEntity(EntityType<? extends SukunaHeianBossEntity> type, Level level) {
        // Red boss bar; both hand slots get 0 through m_21409_ before the tick loop fills them
        // with the Hiten and the off-hand item.
        super(type, level, BossEvent.BossBarColor.RED);
        this.m_21409_(EquipmentSlot.MAINHAND, 0F);
        this.m_21409_(EquipmentSlot.OFFHAND, 0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Each stat comes from tuning under boss.heian with the default shown; 64.0 is passed
        // unchanged to baseBossAttributes.
        return baseBossAttributes(
                tuning("boss.heian.max_health", 6800.0),
                tuning("boss.heian.move_speed", 0.60D),
                tuning("boss.heian.attack_damage", 60.0),
                tuning("boss.heian.armor", 30.0),
                tuning("boss.heian.armor_toughness", 32.0),
                64.0);
    }

    /**
     * Empty; calling it only makes the JVM load and initialize the class and its static fields.
     */
    public static void init() {
    }

    @Override
    protected String animationProfile() {
        // Profile name, also passed to BossAnimationData.point by grabCanReach.
        return "sukuna_heian_boss";
    }

    @Override
    protected String bossTuningPrefix() {
        return "boss.heian";
    }

    @Override
    protected void tryStartSpecialAction(ServerLevel level, long now, LivingEntity target) {
        // Distance, combat phase and the count of visible enemies in cleave range drive the
        // candidate list below.
        double distance = m_20270_(target);
        double stormRange = tuning("boss.heian.cleave_range", 16.0);
        int phase = combatPhase();
        int crowd = visibleEnemies(stormRange).size();

        // The first decision after the combat phase rises tries the roar. roaredPhase is raised
        // first, so a roar that fails to start is not retried.
        if (phase > roaredPhase) {
            roaredPhase = phase;
            if (startAction("roar", clipTicks("roar"), target)) return;
        }

        ArrayList<BossMove> moves = new ArrayList<>();
        // JJC blows need the target within 4.5 blocks and less than 2.5 blocks above or below, so
        // a target on a ledge gets none.
        if (distance <= tuning("boss.heian.jjc_attack_range", 4.5)
                && Math.abs(m_20186_() - target.m_20186_()) < 2.5) {
            // BossMove takes the action, its length in ticks, the ability id used for cooldown and
            // damage, a flag, and the score chooseMove weighs.
            moves.add(new BossMove("jjc_attack", 30, "boss_sukuna_heian_jjc_attack", false, 98.0));
            moves.add(new BossMove("jjc_knockback", 40, "boss_sukuna_heian_jjc_knockback", false, 97.0));
            moves.add(new BossMove("jjc_barrage", 60, "boss_sukuna_heian_jjc_barrage", false, 96.0));
        }

        if (distance <= tuning("boss.heian.heavy_move_range", 3.9)
                && Math.abs(m_20186_() - target.m_20186_()) < 2.5) {
            moves.add(heavyMove("heavy_slam", 78.0));
            moves.add(heavyMove("four_arm_rush", 78.0));
            moves.add(heavyMove("axe_kick_left", 76.0));
            moves.add(heavyMove("heavy_slam_right", 76.0));
            moves.add(heavyMove("uppercut_left", 76.0));
            moves.add(heavyMove("high_kick_right", 76.0));
            // Crowds favor the sweeping kicks: with three visible enemies, spin kick and stomp
            // score 80, above heavy slam's 78.
            moves.add(heavyMove("spin_kick", 74 + crowd * 2));
            moves.add(heavyMove("stomp", 74 + crowd * 2));
        }
        // Sword swings exist only while the Hiten is held.
        if (!hitenLost && distance <= tuning("boss.heian.weapon_range", 5.5)
                && Math.abs(m_20186_() - target.m_20186_()) < 2.5) {
            moves.add(heavyMove("weapon_sword_right", 77.0));
            moves.add(heavyMove("weapon_sword_left", 77.0));
        }
        if (distance >= 6.0 && distance < tuning("boss.heian.lightning_range", 40.0)) {
            moves.add(new BossMove("weapon_lightning", 24, "boss_sukuna_heian_lightning", true, 82.0));
        }
        // Stones need more than 8 blocks. Their length is two ticks per stone plus 10, which is 28
        // for the default 9 stones and matches tickStones' odd-tick schedule.
        if (distance >= 6.0 && distance <= tuning("boss.heian.throw_range", 32.0)) {
            if (distance > 8.0) {
                moves.add(new BossMove("mahoraga_stones",
                        (int) tuning("boss.heian.stone_count", 9.0) * 2 + 10, "boss_sukuna_heian_stone_throw", false, 80.0));
            }
            // Length is the pickup clip plus the throw clip, the same split tickBlockThrow uses.
            moves.add(new BossMove("throw_rocks",
                    clipTicks("pickup_block_left") + clipTicks("throw_block_left"),
                    "boss_sukuna_heian_throw_rocks", false, 78.0));
        }
        boolean domain = m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // The shrine is offered from story phase 3 on, when no domain is up, once the boss is
        // older than 120 ticks and the target is inside the domain radius.
        if (storyPhase >= 3 && !domain && f_19797_ > 120
                && distance < tuning("boss.heian.domain_radius", 24.0)) {
            moves.add(new BossMove("sukuna_shrine", 120, "boss_sukuna_heian_domain", true, 110.0));
        }
        // World dismantle from phase two onward.
        if (phase >= 2 && distance >= 6.0 && distance <= tuning("boss.heian.world_range", 48.0)) {
            moves.add(new BossMove("world_dismantle", 96, "boss_sukuna_heian_world_dismantle", true, 70.0));
        }
        // The furnace only while his domain is up: late in it, or any time while domain2Until is set.
        MobEffectInstance openDomain = m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (openDomain != null && distance >= 8.0 && distance <= 48.0
                && (domain2Until > 0 || openDomain.m_19557_() < tuning("boss.heian.fuga_domain_window", 200.0))) {
            // Length is 32 charge ticks plus five jjc_open clips. A timed second domain lifts the
            // score from 85 to 96.
            moves.add(new BossMove("sukuna_fuga",
                    FUGA_CHARGE + 5 * clipTicks("jjc_open"), "boss_sukuna_heian_furnace",
                    true, domain2Until > 0 ? 96.0 : 85.0));
        }
        // The net needs 4 to 32 blocks and a passing m_142582_ check on the target.
        if (distance >= 4.0 && distance <= tuning("boss.heian.net_range", 32.0)
                && m_142582_(target)) {
            moves.add(new BossMove("dismantle_net", clipTicks("net_cast_boss"),
                    "boss_sukuna_heian_dismantle_net", true, 92.0));
        }
        // Offered within 80% of the release radius, which is 19.2 blocks at the default 24.
        if (distance <= tuning("boss.heian.cleave_release_radius", 24.0) * 0.8) {
            moves.add(new BossMove("cleave_release", clipTicks("radial_release_boss"),
                    "boss_sukuna_heian_cleave_release", true, 94.0));
        }
        if (distance >= 4.0 && distance <= tuning("boss.heian.teleport_range", 24.0)
                && m_142582_(target)) {
            // Length is the teleport tick plus the punch clip; the teleport needs 4 to 24 blocks
            // and a passing m_142582_ check.
            moves.add(new BossMove("teleport_strike", TELEPORT_AT + clipTicks("jjc_punch_left"),
                    "boss_sukuna_heian_teleport", false, 86.0));
        }
        // Dash is an option in story phase three only.
        if (storyPhase == 3 && distance >= 4.0 && distance <= tuning("boss.heian.dash_range", 16.0)) {
            moves.add(new BossMove("dash", 8, "boss_sukuna_heian_dash", false, 90.0));
        }
        if (distance > 3.0 && distance <= tuning("boss.heian.dismantle_range", 32.0)) {
            moves.add(new BossMove("sukuna_dismantle", 50, "boss_sukuna_heian_dismantle", true, 97.0));
        }
        if (distance <= 5.0) {
            moves.add(new BossMove("sukuna_cleave", 100, "boss_sukuna_heian_cleave_storm", true, 97.0));
        }
        // One of sukuna_combo1 to 3 is chosen at random, and all three take the jjc_combo1 clip
        // length.
        if (distance < 16.0) {
            moves.add(new BossMove("sukuna_combo" + (1 + this.f_19796_.m_188503_(3)),
                    clipTicks("jjc_combo1"), "boss_sukuna_heian_jjc_combo", false, 95.0));
        }
        // Scores 92 from 5 blocks out and 76 when closer, so the sprint-in grab outranks most
        // close-range moves only at a distance.
        if (distance <= tuning("boss.heian.run_grab_range", 24.0)
                && eligibleGrabTarget(target) && !claimedByAnother(target, now)) {
            moves.add(new BossMove("run_grab", 120, "boss_sukuna_heian_run_grab", false,
                    distance >= 5.0 ? 92.0 : 76.0));
        }
        // Head and leg slams only once his hiten is lost.
        if (hitenLost
                && distance <= tuning("boss.heian.head_slam_range", 3.5)
                && eligibleGrabTarget(target) && !claimedByAnother(target, now)) {
            // Length: the grab clip, one tick, three lift-and-punch cycles, the 16-tick drag and
            // the throw clip.
            moves.add(new BossMove("head_slam", clipTicks("jjc_both_arm_front")
                    + 1 + HEAD_SLAM_RAMS * (clipTicks("jjc_right_arm_up") + 2 + 1) + HEAD_SLAM_DRAG
                    + clipTicks("throw_single_right"),
                    "boss_sukuna_heian_head_slam", false, 84.0));
        }
        if (hitenLost
                && distance <= tuning("boss.heian.head_slam_range", 3.5)
                && eligibleGrabTarget(target) && !claimedByAnother(target, now)) {
            // Same sum as the head slam, without the drag.
            moves.add(new BossMove("leg_slam", clipTicks("jjc_both_arm_front")
                    + 1 + HEAD_SLAM_RAMS * (clipTicks("jjc_right_arm_up") + 2 + 1)
                    + clipTicks("throw_single_right"),
                    "boss_sukuna_heian_leg_slam", false, 84.0));
        }
        if (distance <= tuning("boss.heian.air_combo_range", 4.5)
                && eligibleGrabTarget(target) && !claimedByAnother(target, now)) {
            // The air combo's length is fixed at 60 ticks.
            moves.add(new BossMove("air_combo", AIR_LENGTH, "boss_sukuna_heian_air_combo", false, 86.0));
        }
        if (distance >= 6.0 && distance <= tuning("boss.heian.debris_range", 24.0)
                && m_142582_(target)) {
            // Length is the sword clip plus 4 ticks, past the debris cut at tick 3.
            moves.add(new BossMove("debris_drop", clipTicks("jjc_sword_to_right") + 4,
                    "boss_sukuna_heian_debris_drop", true, 82.0));
        }
        if (distance <= tuning("boss.heian.combo_selection_range", 3.6)) {
            moves.add(new BossMove("four_arm_combo", 40, "boss_sukuna_heian_combo", false, 75.0));
        }

        // Filters run after all candidates exist: lost arms remove the four-arm moves, then the
        // chase rule applies, then the test filter.
        if (armsLost()) moves.removeIf(move -> FOUR_ARM_MOVES.contains(move.action()));
        // While chasing, a target beyond melee range is offered no ranged move.
        if (now < chaseUntil && distance > tuning("boss.heian.jjc_attack_range", 4.5)) {
            moves.removeIf(move -> RANGED_MOVES.contains(move.action()));
        }
        // Single-move isolation for fight testing: -Djjkur.boss.only=move_a,move_b filters
        // the option pool. Unset in play, so the filter is inert there.
        String only = System.getProperty("jjkur.boss.only");
        // Example: -Djjkur.boss.only=stomp,dash leaves at most those two actions in the pool.
        if (only != null) moves.removeIf(move -> !List.of(only.split(",")).contains(move.action()));
        BossMove chosen = chooseMove(target, moves);
        // Only a chosen ranged move opens a chase, lasting its length plus the tuned 60 ticks from
        // now.
        if (chosen != null && RANGED_MOVES.contains(chosen.action())) {
            chaseUntil = now + chosen.ticks()
                    + (long) tuning("boss.heian.chase_ticks", 60.0);
        }
    }

    @Override
    protected int decisionInterval() {
        // The boss reconsiders every tick.
        return 1;
    }

    @Override
    protected int actionRecovery() {
        // Recovery ticks after an action, 1 unless tuned.
        return (int) tuning("boss.heian.action_recovery", 1.0);
    }

    @Override
    protected boolean usesNativeDomain() {
        return true;
    }

    @Override
    protected boolean tryDodge(LivingEntity target) {
        // Outside phase three, no dodge happens while the target is within JJC attack range and
        // any of the three JJC blows is off cooldown.
        long now = m_9236_().m_46467_();
        if (storyPhase != 3 && m_20270_(target) <= tuning("boss.heian.jjc_attack_range", 4.5)
                && (abilityReady("boss_sukuna_heian_jjc_attack", now)
                || abilityReady("boss_sukuna_heian_jjc_knockback", now)
                || abilityReady("boss_sukuna_heian_jjc_barrage", now))) return false;
        // A roll above the phase's chance declines: at the default 0.7, three calls in ten
        // decline.
        if (this.f_19796_.m_188500_() > dodgeChance()) return false;
        // Picks one of the three directions at random for an 8-tick action; tickDodge pushes only
        // on its first 5 ticks.
        return startAbility(DODGES[this.f_19796_.m_188503_(DODGES.length)], 8, target, "boss_sukuna_heian_dodge", false);
    }

    // Story phase three dodges far more often.
    private double dodgeChance() {
        return storyPhase == 3
                ? tuning("boss.heian.phase3_dodge_chance", 0.95)
                : tuning("boss.heian.dodge_chance", 0.7);
    }

    @Override
    protected boolean underMeleeAttack(LivingEntity target) {
        // True when any visible enemy within 6 blocks has f_20911_ set.
        return visibleEnemies(6.0).stream()
                .anyMatch(enemy -> enemy.f_20911_);
    }

    @Override
    protected boolean interruptForDodge(String action, int tick, @Nullable LivingEntity target) {
        // A heavy move yields to a dodge only before its first strike window opens, while the
        // dodge is ready and there is an incoming threat or melee pressure, with the same chance
        // as tryDodge.
        HeavyMove heavy = HEAVY_MOVES.get(action);
        long now = m_9236_().m_46467_();
        if (heavy != null && target != null
                && tick < heavy.strikes()[0].from()
                && abilityReady("boss_sukuna_heian_dodge", now)) {
            if (nearestIncomingThreat() == null && !underMeleeAttack(target)) return false;
            if (this.f_19796_.m_188500_() > dodgeChance()) return false;
            // finishAction runs the usual cleanup first; the combat cooldown effect is then
            // removed so the dodge can start at once, and coupleAbilityCooldown is applied to the
            // dodge id.
            finishAction();
            m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
            coupleAbilityCooldown("boss_sukuna_heian_dodge", now);
            if (FIGHT_LOG) System.out.println("BossFight dodgeCancel " + action + " tick=" + tick);
            return startAction(DODGES[this.f_19796_.m_188503_(DODGES.length)], 8, target);
        }
        return false;
    }

    // Incoming damage is scaled as if the boss had the team health pool; from story phase two
    // it is further divided by the phase toughness.
    @Override
    protected double incomingDamageScale() {
        // Example: max health 6800 against team health 30000 scales hits by 6800 / 30000 ≈ 0.227,
        // and by ≈ 0.151 from phase two at toughness 1.5. A max health above the team value gives
        // 1.
        double toughness = storyPhase >= 2 ? tuning("boss.heian.phase2_toughness", 1.5) : 1.0;
        return m_21233_() / Math.max(m_21233_(), tuning("boss.heian.team_health", 30000.0)) / toughness;
    }

    private void tickBloodRct(ServerLevel level) {
        // Starts a heal-over-time when health is under 65% of max, the RCT id is ready and 110
        // domain energy can be spent. spendDomainEnergy comes last in the chain, so energy is
        // taken only when the other tests pass.
        long now = level.m_46467_();
        if (now >= bloodRctUntil
                && m_21223_() < m_21233_() * tuning("boss.heian.rct_start_fraction", 0.65)
                && abilityReady("boss_sukuna_heian_rct", now)
                && spendDomainEnergy(tuning("boss.heian.rct_energy", 110.0))) {
            coupleAbilityCooldown("boss_sukuna_heian_rct", now);
            // The heal window lasts 60 tuned ticks from now.
            bloodRctUntil = now + (long) tuning("boss.heian.rct_duration", 60.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 0.8f, 0.6f);
            if (FIGHT_LOG) System.out.println("BossFight bloodRct start hp=" + Math.round(m_21223_())
                    + " gameTime=" + now);
        }
        // Each tick of the window heals rct_heal divided by the duration: 180 / 60 = 3 per tick.
        // The max with 1 keeps a duration tuned to 0 from dividing by zero.
        if (now < bloodRctUntil && !(m_21223_() >= m_21233_())) {
            m_5634_((float) (tuning("boss.heian.rct_heal", 180.0)
                    / Math.max(1.0, tuning("boss.heian.rct_duration", 60.0))));
            int blood = (int) tuning("boss.heian.rct_blood_particles", 12.0);
            if (blood > 0) {
                level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                        m_20185_(), m_20186_() + m_20206_() * 0.5, m_20189_(),
                        blood, m_20205_() * 0.25, m_20206_() * 0.25, m_20205_() * 0.25, 0.5);
            }
            return;
        }
    }


    private void tickDodge(String action, int tick) {
        // Only the first 5 ticks push; the rest of the action adds no push.
        if (tick > 5) return;
        // The push turns the facing yaw by -90, +90 or 180 degrees according to the clip name's
        // suffix and keeps the vertical speed.
        Vec3 direction = Vec3.m_82498_(0.0f, m_146908_()
                + (action.endsWith("left") ? -90 : action.endsWith("right") ? 90 : 180));
        double speed = tuning("boss.heian.dodge_speed", 0.95);
        m_20334_(direction.f_82479_ * speed, m_20184_().f_82480_, direction.f_82481_ * speed);
        this.f_19812_ = true;
    }

    // Starts one of his own native JJC skills on the first tick; the action ends once the
    // skill value stored in his data changes.
    private void tickJjcSkill(String action, double skill, int tick) {
        CompoundTag data = getPersistentData();
        // Tick 1 clears Domain Amplification, resets counters, writes the skill number and extra
        // counters (cnt6 5 for skills 100, 101 and 105, cnt7 2 for 105), and adds an endless
        // hidden Cursed Technique effect.
        if (tick == 1) {
            m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
            ResetCounterProcedure.execute(this);
            data.m_128347_("skill", skill);
            if (skill == 100 || skill == 101 || skill == 105) data.m_128347_("cnt6", 5);
            if (skill == 105) data.m_128347_("cnt7", 2);
            ownJjcSkill = skill;
            m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false));
            if (m_9236_() instanceof ServerLevel voiceLevel) {
                if (action.equals("sukuna_dismantle")) sayMaybe(voiceLevel, "dismantle", 0.5);
                else if (action.equals("sukuna_cleave")) sayMaybe(voiceLevel, "cleave", 0.5);
            }
            return;
        }
        // Any later change of the skill value ends the action; onActionFinished then clears the
        // key only if it still holds ownJjcSkill.
        if (data.m_128459_("skill") != skill) {
            if (FIGHT_LOG) System.out.println("BossFight skillEnd " + action + " tick=" + tick);
            finishAction();
        }
    }

    // The run-grab sequence: run at the target, grab it, hit it and throw it, optionally
    // together with a second victim held in the other hand.
    private void tickRunGrab(ServerLevel level, @Nullable LivingEntity target, int tick) {
        // Stages: run to the target, reach, then hold, hit and throw; each stage returns before
        // the next.
        Vec3 forward = Vec3.m_82498_(0.0f, m_146908_());
        double speed = tuning("boss.heian.run_grab_speed", 0.95);
        // Tick 1 drops any hold left from before and records health for the break rule.
        if (tick == 1) {
            releaseGrab();
            runGrabReachAt = 0;
            runGrabCaughtAt = 0;
            grabOpeningHealth = m_21223_();
        }

        // Running lasts at most 40 ticks and needs a target; coming within 3.2 blocks switches to
        // the reach clip.
        if (runGrabReachAt == 0) {
            if (target == null || tick > 40) {
                finishAction();
                return;
            }
            m_20334_(forward.f_82479_ * speed, m_20184_().f_82480_, forward.f_82481_ * speed);
            this.f_19812_ = true;
            if (m_20270_(target) <= tuning("boss.heian.run_grab_reach", 3.2)) {
                runGrabReachAt = tick;
                selectActionClip("grab_reach");
            }
            return;
        }

        // Reach stage: movement slows to 60% speed, capture tries start on reach tick 2, and the
        // stage ends with the reach clip.
        if (grabbedVictim == null) {
            int at = tick - runGrabReachAt;
            if (at >= clipTicks("grab_reach")) {
                finishAction();
                return;
            }
            m_20334_(forward.f_82479_ * speed * 0.6, m_20184_().f_82480_,
                    forward.f_82481_ * speed * 0.6);
            this.f_19812_ = true;
            if (at >= 2 && tryRunGrabCapture(level, at)) {
                runGrabCaughtAt = tick;
                selectActionClip("grab_hold");
            }
            return;
        }

        // The hold breaks when the victim is gone or no longer eligible, is held by another boss,
        // or the boss has lost 2.5% of max health since tick 1, which is 170 at 6800.
        if (!(level.m_8791_(grabbedVictim) instanceof LivingEntity victim)
                || !eligibleGrabTarget(victim) || claimedByAnother(victim, level.m_46467_())
                || grabOpeningHealth - m_21223_() >= m_21233_()
                        * tuning("boss.heian.grab_break_hp", 0.025)) {
            finishAction();
            return;
        }
        int held = tick - runGrabCaughtAt;
        // A second victim is sought only during the first 12 held ticks.
        if (held < 12 && secondVictim == null) tryRunGrabSecond(level, held);
        LivingEntity second = secondVictim != null
                && level.m_8791_(secondVictim) instanceof LivingEntity other
                        && eligibleGrabTarget(other) && !claimedByAnother(other, level.m_46467_())
                        ? other : null;
        // A second victim that stopped qualifying has its claim removed at once.
        if (second == null) releaseSecondVictim();
        // The throw tick is fixed on held tick 12: 43 with a second victim, 27 alone.
        if (held == 12) runGrabThrowAt = second != null ? 43 : 27;
        int throwAt = runGrabThrowAt;

        // Held ticks 0-11 hold, 12-26 hit right, 27 to throwAt - 1 hit left, then throw; clipTick
        // counts from each clip's start. With one victim throwAt is 27, so the left hit is
        // skipped.
        String clip = held < 12 ? "grab_hold"
                : held < 27 ? "grab_hit_right"
                : held < throwAt ? "grab_hit_left" : "grab_throw_both";
        int clipTick = held < 12 ? held
                : held < 27 ? held - 12
                : held < throwAt ? held - 27 : held - throwAt;
        // Clips switch only on their first held tick.
        if (held == 12 || held == 27 || held == throwAt) selectActionClip(clip);

        // Shares of the run-grab damage: 15% on the catch, 45% on the punch and 40% on the throw,
        // 100% in total per victim.
        float budget = abilityDamage("boss_sukuna_heian_run_grab");
        if (held < throwAt) {
            m_20334_(forward.f_82479_ * speed * 0.8, m_20184_().f_82480_,
                    forward.f_82481_ * speed * 0.8);
            this.f_19812_ = true;
        }
        if (held == 16) {
            damageTargetInCombo(victim, budget * 0.45f, 0.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0f, 0.7f);
            if (FIGHT_LOG) System.out.println("BossFight runGrab hit tick=" + tick);
        }
        // Held tick 33 falls in the left-hit clip, which runs only when a second victim is held.
        if (held == 33 && second != null) {
            damageTargetInCombo(second, budget * 0.45f, 0.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0f, 0.7f);
            if (FIGHT_LOG) System.out.println("BossFight runGrab hit second tick=" + tick);
        }
        // The throw lands 21 ticks into the throw clip: held tick 48 with one victim, 64 with two.
        // With two, each flies 0.25 radians to either side of the facing.
        if (held == throwAt + 21) {
            double power = tuning("boss.heian.run_grab_throw", 1.4);
            damageTargetInCombo(victim, budget * 0.4f, 0.0);
            setVictimMotion(victim, forward.m_82524_(second != null ? -0.25f : 0.0f)
                    .m_82490_(power).m_82520_(0.0, 0.45, 0.0));
            if (second != null) {
                damageTargetInCombo(second, budget * 0.4f, 0.0);
                setVictimMotion(second, forward.m_82524_(0.25f)
                        .m_82490_(power).m_82520_(0.0, 0.45, 0.0));
            }
            level.m_5594_(null, m_20183_(), SoundEvents.f_12314_, SoundSource.HOSTILE, 1.0f, 0.6f);
            if (FIGHT_LOG) System.out.println("BossFight runGrab throw tick=" + tick
                    + " two=" + (second != null));
            releaseGrab();
            return;
        }
        if (!victim.m_6084_()) {
            finishAction();
            return;
        }
        // A single victim hangs midway between both lower hands; two victims each hang from the
        // hand that caught them.
        Vec3 left = contactPoint(clip, "lower_hand_left", clipTick);
        Vec3 right = contactPoint(clip, "lower_hand_right", clipTick);
        Vec3 firstHand = second == null ? left.m_82549_(right).m_82490_(0.5)
                : firstGrabHand.equals("lower_hand_left") ? left : right;
        // Losing the first carry ends the action; losing the second only drops that victim.
        if (!carryVictim(level, victim, firstHand)) {
            finishAction();
            return;
        }
        if (second != null && !carryVictim(level, second,
                firstGrabHand.equals("lower_hand_left") ? right : left)) {
            releaseSecondVictim();
        }
    }

	/**
	 * Pulls the held victim toward the hand, keeping the boss's horizontal motion.
	 * Returns false when the move would run the victim into blocks.
	 */
	private boolean carryVictim(ServerLevel level, LivingEntity victim, Vec3 hand) {
		// The 3-tick claim is renewed on every carry, so it lapses soon after carrying stops.
		victim.getPersistentData().m_128362_("JJKURBossGrabOwner", this.m_20148_());
		victim.getPersistentData().m_128356_("JJKURBossGrabUntil", level.m_46467_() + 3);
		Vec3 anchor = hand.m_82520_(0, -victim.m_20206_() * 0.5, 0); // victim centered on the hand
		// Velocity is 70% of the gap to the anchor plus the boss's horizontal motion, scaled by
		// BossCombatMath.speedScale with the 1.6 limit.
		Vec3 v = anchor.m_82546_(victim.m_20182_()).m_82490_(0.7).m_82549_(this.m_20184_().m_82542_(1, 0, 1));
		v = v.m_82490_(BossCombatMath.speedScale(
				v.f_82479_, v.f_82480_, v.f_82481_, 1.6));
		if (!level.m_45756_(victim, victim.m_20191_().m_82383_(v)))
			return false;
		setVictimMotion(victim, v);
		return true;
	}

	/** One more target under the second hand, one hit. */
	private void tryRunGrabSecond(ServerLevel level, int clipTick) {
		// The second victim is sought under the hand that did not make the first catch.
		Vec3 hand = contactPoint("grab_hold", firstGrabHand.equals("lower_hand_left")
				? "lower_hand_right" : "lower_hand_left", clipTick);
		double reach = tuning("boss.heian.run_grab_second_reach", 1.6);
		for (LivingEntity living : level.m_6443_(LivingEntity.class,
				new AABB(hand, hand).m_82400_(reach), this::eligibleGrabTarget)) {
			// The first victim, entities failing m_142582_ and those held by another boss are
			// skipped.
			if (living.m_20148_().equals(grabbedVictim) || !this.m_142582_(living)
					|| claimedByAnother(living, level.m_46467_()))
				continue;
			// only a hit that actually lowered health counts as a catch
			float hpBefore = living.m_21223_() + living.m_6103_();
			// A catch needs damageTargetInCombo to return true and health plus m_6103_ to actually
			// fall; the first such entity becomes the second victim.
			if (damageTargetInCombo(living, abilityDamage("boss_sukuna_heian_run_grab") * 0.15F, 0)
					&& !(living.m_21223_() + living.m_6103_() >= hpBefore)) {
				secondVictim = living.m_20148_();
				if (FIGHT_LOG) System.out.println("BossFight runGrab second "
						+ living.m_6095_().m_147048_() + " held=" + clipTick);
				return;
			}
		}
	}

	/** Grabs the first target under either hand of the lunging rig. */
	private boolean tryRunGrabCapture(ServerLevel level, int at) {
		// The left hand is tried first, then the right, each reaching 1.0 block from its
		// reach-clip contact point; the first catch records which hand made it.
		double reach = tuning("boss.heian.run_grab_contact", 1.0);
		for (String bone : new String[] {"lower_hand_left", "lower_hand_right"}) {
			Vec3 hand = contactPoint("grab_reach", bone, at);
			for (LivingEntity living : level.m_6443_(LivingEntity.class,
					new AABB(hand, hand).m_82400_(reach), this::eligibleGrabTarget)) {
				if (!this.m_142582_(living) || claimedByAnother(living, level.m_46467_()))
					continue;
				float hpBefore = living.m_21223_() + living.m_6103_();
				if (damageTargetInCombo(living, abilityDamage("boss_sukuna_heian_run_grab") * 0.15F, 0)
						&& !(living.m_21223_() + living.m_6103_() >= hpBefore)) {
					grabbedVictim = living.m_20148_();
					firstGrabHand = bone;
					if (FIGHT_LOG) System.out.println("BossFight runGrab caught "
							+ living.m_6095_().m_147048_() + " at=" + at);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Head slam and leg slam: grab with both arms, two overhead slams, then (head slam
	 * only) drag the victim along the ground before throwing it forward. Every exit
	 * drops the NBT hold explicitly.
	 */
	private void tickHeadSlam(ServerLevel level, int tick) {
		if (tick == 1)
			releaseGrab(); // a hold left over from an earlier action must not linger
		boolean leg = "leg_slam".equals(getActiveAction());
		String id = leg ? "boss_sukuna_heian_leg_slam" : "boss_sukuna_heian_head_slam";
		// Example with a 10-tick grab clip and a 6-tick arm-up clip: c = 9, the slams run over
		// ticks 11 to 28, lastDown = 10 + 1 + 18 + 6 + 2 = 37, the leg slam throws from 38 and the
		// head slam from 54.
		int grab = clipTicks("jjc_both_arm_front");    // grab phase length
		int c = clipTicks("jjc_right_arm_up") + 2 + 1; // one slam cycle: lift, then overhead punch
		int slams = 2;
		int lastDown = grab + 1 + slams * c + clipTicks("jjc_right_arm_up") + 2;
		int throwAt = lastDown + 1;
		if (!leg)
			throwAt += HEAD_SLAM_DRAG; // head slam drags before the throw, leg slam throws at once
		String clip;
		int clipTick;
		if (tick <= grab) {
			clip = "jjc_both_arm_front";
			clipTick = tick;
		} else if (tick <= lastDown) {
			// t runs from 0 to c - 1 in each cycle: the arm-up ticks come first, then the 3
			// overhead-punch ticks.
			int t = (tick - grab - 1) % c;
			clip = t < clipTicks("jjc_right_arm_up") ? "jjc_right_arm_up" : "jjc_punch_overhead";
			clipTick = t < clipTicks("jjc_right_arm_up") ? t : t - clipTicks("jjc_right_arm_up");
		} else if (tick < throwAt) {
			clip = "jjc_punch_overhead"; // fists stay down during the drag
			// During the drag, clipTick counts on from two ticks before lastDown.
			clipTick = tick - (lastDown - 2);
		} else {
			clip = "throw_single_right";
			clipTick = tick - throwAt;
		}
		// Re-pick the clip only on its first tick.
		if (grabbedVictim != null && clipTick == 0 && tick > 1)
			selectActionClip(clip);

		Vec3 anchor = contactPoint(clip, "main_hand_right", clipTick);

		// ── no victim yet: search clip ─────────────────────────────────────────
		if (grabbedVictim == null) {
			// The search ends empty-handed on the tick equal to the grab clip's length.
			if (tick >= grab) {
				finishAction(); // grabbed nothing
				return;
			}
			if (tick <= HEAD_SLAM_LUNGE) {
				// short forward lunge
				Vec3 look = Vec3.m_82498_(0, this.m_146908_());
				this.m_20334_(look.f_82479_ * 0.35, this.m_20184_().f_82480_, look.f_82481_ * 0.35);
				this.f_19812_ = true;
			}
			if (tick < HEAD_SLAM_GRAB_FROM)
				return;
			double packReach = tuning("boss.heian.head_slam_contact", 1.6);
			// The box is 2 blocks wider than the contact reach so it collects candidates; the test
			// below then measures the real horizontal gap to each hitbox.
			for (LivingEntity living : level.m_6443_(LivingEntity.class,
					new AABB(anchor, anchor).m_82400_(packReach + 2.0), this::eligibleGrabTarget)) {
				AABB box = living.m_20191_();
				// ddx and ddz are 0 when the hand lies within the hitbox's span on that axis, and
				// otherwise the gap to the nearer face.
				double ddx = Math.max(0, Math.max(box.f_82288_ - anchor.f_82479_, anchor.f_82479_ - box.f_82291_));
				double ddz = Math.max(0, Math.max(box.f_82290_ - anchor.f_82481_, anchor.f_82481_ - box.f_82293_));
				// horizontal distance to the hitbox, and the hand must not be below its bottom
				if (ddx * ddx + ddz * ddz > packReach * packReach
						|| anchor.f_82480_ < box.f_82289_)
					continue;
				if (!this.m_142582_(living))
					continue;
				if (claimedByAnother(living, level.m_46467_()))
					continue; // held by a grab elsewhere
				float hpBefore = living.m_21223_() + living.m_6103_();
				if (!damageTargetInCombo(living, abilityDamage(id) * 0.10F, 0)
						|| living.m_21223_() + living.m_6103_() >= hpBefore)
					continue; // the hit did not land — search on
				grabbedVictim = living.m_20148_();
				// The leg hold is published through LEG_HELD for the client-side held check.
				if (leg)
					this.f_19804_.m_135381_(LEG_HELD, living.m_19879_());
				playJjcSound(level, living.m_20183_(), "punch", 1.4F, 0.8F);
				if (FIGHT_LOG) System.out.println("BossFight " + (leg ? "legSlam" : "headSlam")
						+ " packt " + living.m_6095_().m_147048_() + " tick=" + tick);
				break;
			}
			if (FIGHT_LOG && grabbedVictim == null && tick == grab - 1)
				System.out.println("BossFight headSlam verfehlt");
			return;
		}

		// ── victim held ─────────────────────────────────────────────────────────
		if (!(level.m_8791_(grabbedVictim) instanceof LivingEntity victim)
				|| !eligibleGrabTarget(victim) || claimedByAnother(victim, level.m_46467_())) {
			releaseGrab();
			finishAction(); // victim gone
			return;
		}
		Vec3 hammer = Vec3.m_82498_(0, this.m_146908_());
		// The throw hits 11 ticks into the throw clip.
		if (tick == throwAt + 11) {
			damageTargetInCombo(victim, abilityDamage(id) * 0.20F, 0);
			setVictimMotion(victim,
					hammer.m_82490_(tuning("boss.heian.head_slam_throw", 1.8)).m_82520_(0, 0.6, 0));
			jjcStrike(level, anchor, false);
			playJjcSound(level, this.m_20183_(), "punch", 1.8F, 0.7F);
			if (FIGHT_LOG) System.out.println("BossFight headSlam wirft "
					+ victim.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
			releaseGrab();
			return;
		}
		// slam damage lands on clip tick 2 of the overhead punch
		if (tick > grab && tick <= lastDown && clip.equals("jjc_punch_overhead") && clipTick == HEAD_SLAM_SMASH_HIT) {
			// (tick - grab - 1) / c + 1 numbers the slams from 1.
			slamImpact(level, victim, (tick - grab - 1) / c + 1, id);
			return;
		}
		if (tick > lastDown && tick < throwAt) {
			// drag forward with the victim scraping along the ground
			double drag = tuning("boss.heian.head_slam_drag_speed", 0.55);
			this.m_20334_(hammer.f_82479_ * drag, this.m_20184_().f_82480_, hammer.f_82481_ * drag);
			this.f_19812_ = true;
			BlockState underSlam = level.m_8055_(victim.m_20183_().m_7495_());
			if (tick % 2 == 0 && !underSlam.m_60795_()) // block particles from under the victim
				level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, underSlam),
						victim.m_20185_(), victim.m_20186_() + 0.1, victim.m_20189_(), 14, 0.4, 0.05, 0.4, 0.15);
			// Every fourth drag tick (tick % 4 == 1) adds a crash sound and 2% of the head-slam
			// damage.
			if (tick % 4 == 1) {
				playJjcSound(level, victim.m_20183_(), "stone_crash", 0.8F, 1.3F);
				damageTargetInCombo(victim, abilityDamage("boss_sukuna_heian_head_slam") * 0.02F, 0);
			}
		}
		// The claim is renewed on every held tick.
		victim.getPersistentData().m_128362_("JJKURBossGrabOwner", this.m_20148_());
		victim.getPersistentData().m_128356_("JJKURBossGrabUntil", level.m_46467_() + 3);
		// carried under the hand: by the legs (full height) or by the head (eye height)
		double carry = leg ? victim.m_20206_() : victim.m_20192_();
		Vec3 toAnchor = anchor.m_82549_(hammer.m_82490_(0.3)).m_82492_(0, carry, 0);
		toAnchor = new Vec3(toAnchor.f_82479_, Math.max(toAnchor.f_82480_, this.m_20186_()),
				toAnchor.f_82481_); // never below the boss's feet
		// The pull is 60% of the gap per tick; 1.44 is 1.2 squared, so the cap compares squared
		// lengths.
		Vec3 v = toAnchor.m_82546_(victim.m_20182_()).m_82490_(0.6);
		if (v.m_82556_() > 1.44) // cap speed at 1.2
			v = v.m_82541_().m_82490_(1.2);
		// A pull into blocks drops the hold and ends the action.
		if (!level.m_45756_(victim, victim.m_20191_().m_82383_(v))) {
			releaseGrab();
			finishAction();
			return;
		}
		setVictimMotion(victim, v);
	}

	/** Teleport Strike: blink behind the target, then strike with a left punch. */
	private void tickTeleportStrike(ServerLevel level, @Nullable LivingEntity target, int tick) {
		if (tick < TELEPORT_AT)
			return;
		if (tick == TELEPORT_AT) {
			// Tick 3 needs a target that passes m_6084_; earlier ticks only wind up.
			if (target == null || !target.m_6084_()) {
				finishAction();
				return;
			}
			Vec3 back = target.m_20182_();
			double yaw = Math.toRadians(target.m_146908_());
			// Free space is checked at the point 2 blocks from the target along (-sin, 0, cos) of
			// its yaw; at yaw 0 that is 2 blocks toward +z. The move itself is done by
			// TeleportAttackProcedure.
			back = back.m_82520_(-Math.sin(yaw) * 2.0, 0, Math.cos(yaw) * 2.0);
			// only teleport when there is room behind the target
			if (!level.m_45756_(this, this.m_20191_().m_82383_(back.m_82546_(this.m_20182_())))) {
				if (FIGHT_LOG) System.out.println("BossFight teleport kein Platz hinter "
						+ target.m_6095_().m_147048_());
				finishAction();
				return;
			}
			// Blink effects play at the spot left and again at the spot reached.
			blink(level, this.m_20182_());
			TeleportAttackProcedure.execute(target, this);
			blink(level, this.m_20182_());
			selectActionClip(armed("jjc_punch_left"));
			if (FIGHT_LOG) System.out.println("BossFight teleport hinter " + target.m_6095_().m_147048_()
					+ " bei " + this.m_20183_().m_123344_() + " gameTime=" + level.m_46467_());
		}
		// Subtracting TELEPORT_AT makes the melee clip start at 0 on the teleport tick.
		tickMelee(level, armed("jjc_punch_left"), tick - TELEPORT_AT, "boss_sukuna_heian_teleport", false);
	}

	/**
	 * Dismantle Net: on tick 4 spawns the net in front of the boss, flying toward the
	 * target (or straight ahead), and starts tracking its hits.
	 */
	private void tickDismantleNet(ServerLevel level, @Nullable LivingEntity target, int tick) {
		if (tick != NET_CAST)
			return;
		// flat aim at the target when there is one, otherwise along the look direction
		Vec3 toTarget = target != null
				? new Vec3(target.m_20185_() - this.m_20185_(), 0, target.m_20189_() - this.m_20189_())
				: new Vec3(this.m_20154_().f_82479_, 0, this.m_20154_().f_82481_);
		// A target right above or below gives a near-zero flat vector, so the facing yaw is used
		// instead of normalizing it.
		Vec3 dir = toTarget.m_82556_() > 1.0E-4 ? toTarget.m_82541_() : Vec3.m_82498_(0, this.m_146908_());
		// Yaw from a direction is atan2(-x, z) in degrees: (0, 0, 1) gives 0 and (-1, 0, 0) gives
		// 90.
		float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
		SukunaNetDismantleEntity net = new SukunaNetDismantleEntity(
				JujutsucraftaddonModEntities.SUKUNA_NET_DISMANTLE.get(), level);
		net.m_5602_(this);
		// Net size is 3 by default; half below is half the net's size at that scale.
		net.setScale((float) tuning("boss.heian.net_size", 3.0));
		// half the net's size: its center sits this high so the rim is just above the floor
		double half = SukunaNetDismantleEntity.BASE_NET_SIZE * net.getScale() / 2f;
		Vec3 netPos = this.m_20182_().m_82549_(dir.m_82490_(2.0)).m_82520_(0, half - 0.3, 0);
		net.m_6034_(netPos.f_82479_, netPos.f_82480_, netPos.f_82481_);
		net.setNetYaw(yaw);
		net.setNetPitch(0);
		// keepFlying gets the flat aim scaled to 1.5 blocks per tick.
		net.keepFlying(dir.m_82490_(1.5));
		net.m_146922_(yaw);
		net.m_146926_(0);
		net.f_19859_ = yaw;
		net.f_19860_ = 0;
		net.setChargeFactor(1f);
		level.m_7967_(net);
		// A stored netId makes m_6075_ call tickNetHits, which tracks this net with an empty hit
		// set.
		this.netId = net.m_20148_();
		this.netHits.clear();
		this.netLeft = 62; // ticks the net is tracked for hits
		sayMaybe(level, "dismantle", 0.6);
		for (float pitch : new float[] {0.85f, 0.95f, 1.05f})
			playJjcSound(level, this.m_20183_(), "sword_sweep", 1.0f, pitch);
		level.m_5594_(null, this.m_20183_(), JujutsucraftaddonModSounds.DISMANTLE.get(),
				SoundSource.HOSTILE, 2f, 0.7f);
		Vec3 cast = contactPoint("net_cast_boss", "main_hand_left", NET_CAST);
		level.m_8767_(ParticleTypes.f_123766_, cast.f_82479_, cast.f_82480_, cast.f_82481_,
				3, 0.4, 0.4, 0.4, 0.0);
		level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), cast.f_82479_,
				cast.f_82480_, cast.f_82481_, 14, 0.3, 0.3, 0.3, 0.25);
		// Players within 16 blocks get a small screen shake.
		for (ServerPlayer player : level.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(16.0)))
			CinematicQuestHelper.screenShake(player, 0.35f, 3);
		if (FIGHT_LOG) System.out.println("BossFight Dismantle Net los gameTime=" + level.m_46467_()
				+ " hoehe=" + String.format("%.1f", netPos.f_82480_ - this.m_20186_()));
	}

	/**
	 * Per-tick tracking of the flying net: trail particles, and every fourth net tick
	 * damages each hostile target in reach exactly once.
	 */
	private void tickNetHits(ServerLevel level) {
		// netLeft is tested before it drops, so a start of 62 allows 62 tracked calls; clearing
		// netId stops the calls from m_6075_.
		if (netLeft-- <= 0 || !(level.m_8791_(netId) instanceof SukunaNetDismantleEntity net)
				|| !net.m_6084_()) {
			netId = null;
			return;
		}
		double half = SukunaNetDismantleEntity.BASE_NET_SIZE * net.getScale() / 2f;
		Vec3 flight = net.flight();
		if (net.f_19797_ % 2 == 0 && flight.m_165925_() > 1.0E-6) {
			// (z, 0, -x) is the flight turned a quarter in the horizontal plane; the five trail
			// points span -0.8 to +0.8 of the half-size across it.
			Vec3 side = new Vec3(flight.f_82481_, 0, -flight.f_82479_).m_82541_();
			for (int i = -2; i <= 2; i += 1) {
				Vec3 at = net.m_20182_().m_82549_(side.m_82490_(half * i / 2.5));
				level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_, at.f_82481_,
						1, 0.2, half * 0.6, 0.2, 0.0);
			}
			level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), net.m_20185_(),
					net.m_20186_(), net.m_20189_(), 10, half * 0.5, half * 0.5, half * 0.5, 0.05);
		}
		if (FIGHT_LOG && net.f_19797_ % 10 == 0)
			System.out.println("BossFight Dismantle Net Flug tick=" + net.f_19797_
					+ " weg=" + String.format("%.1f", net.m_20182_().m_82546_(this.m_20182_()).m_165924_()));
		// Hits are checked only on net ticks divisible by 4.
		if (net.f_19797_ % 4 != 0)
			return;
		Vec3 push = flight.m_82556_() > 1.0E-6 ? flight.m_82541_() : Vec3.f_82478_;
		for (LivingEntity living : level.m_6443_(LivingEntity.class,
				new AABB(net.m_20182_(), net.m_20182_()).m_82400_(half), this::isHostileTo)) {
			// The UUID is recorded before damaging, so each entity gets one attempt per net
			// whether or not the damage lands.
			if (!netHits.add(living.m_20148_()))
				continue;
			if (damageTargetInCombo(living, abilityDamage("boss_sukuna_heian_dismantle_net"), 0)) {
				// A landed hit adds 80 ticks of Fatigue and pushes the victim along the net's
				// flight.
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 80, 1, false, false));
				setVictimMotion(living,
						new Vec3(push.f_82479_ * 0.8, 0.35, push.f_82481_ * 0.8));
				level.m_5594_(null, living.m_20183_(), JujutsucraftaddonModSounds.SLASH2.get(),
						SoundSource.HOSTILE, 0.8f, 0.9f + this.f_19796_.m_188501_() * 0.2f);
				if (FIGHT_LOG) System.out.println("BossFight Dismantle Net trifft "
						+ living.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
			}
		}
	}

    // Cleave Release: Aufladen mit Betaeubung und angehobenen Truemmern (Tick 20),
    // Schnitt-Visual (Tick 34), Treffer und Zerteilen (Tick 46), Freigabe (Tick 54).
    private void tickCleaveRelease(ServerLevel level, int tick) {
        // The radius defaults to 24 around the boss's mid-height; each block below runs on exactly
        // one tick.
        double radius = tuning("boss.heian.cleave_release_radius", 24.0);
        Vec3 center = m_20182_().m_82520_(0, m_20206_() * 0.5, 0);
        if (tick == RELEASE_PLANT) {
            BlockState fieldGround = level.m_8055_(m_20097_());
            if (!fieldGround.m_60795_()) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, fieldGround), m_20185_(), m_20186_() + 0.1, m_20189_(), 120, 2.0, 0.05, 2.0, 0.3);
            }
            // 36 particles at 10-degree steps on a unit circle; with a count of 0 the offsets act
            // as an outward direction.
            for (int i = 0; i < 36; i++) {
                double a = (Math.PI * i) / 18;
                level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), m_20185_() + Math.cos(a), m_20186_() + 0.2, m_20189_() + Math.sin(a), 0, Math.cos(a) * 0.5, 0, Math.sin(a) * 0.5, 1);
            }
            level.m_5594_(null, m_20183_(), SoundEvents.f_12442_, SoundSource.HOSTILE, 1.5F, 0.6F);
            level.m_5594_(null, m_20183_(), JujutsucraftaddonModSounds.TSUKUMOGROUND.get(), SoundSource.HOSTILE, 1.4F, 0.45F);
            sayMaybe(level, "cleave", 0.7);
            // Alle Gegner im Radius betaeuben
            int stunned = 0;
            for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius), this::isHostileTo)) {
                // The box is a cube; this distance check trims it to a sphere.
                if (e.m_20182_().m_82554_(center) <= radius) {
                    e.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), 40, 0, false, false));
                    stunned++;
                }
            }
            for (ServerPlayer sp : level.m_45976_(ServerPlayer.class, new AABB(center, center).m_82400_(radius + 8))) {
                CinematicQuestHelper.screenShake(sp, 0.9f, 6);
            }
            // Reste eines frueheren Durchlaufs freigeben
            for (ModuleYujiDebrisEntity old : releaseDebris) {
                if (!old.m_213877_()) {
                    old.release(level.m_46467_());
                }
            }
            releaseDebris.clear();
            // Cap on lifted blocks, 40 by default; 0 or less skips the lift.
            int capLabel = (int) tuning("boss.heian.cleave_release_blocks", 40);
            // Truemmer nur anheben, wenn mobGriefing erlaubt ist
            if (capLabel > 0 && level.m_46469_().m_46207_(GameRules.f_46132_)) {
                // liftDebris adds the lifted debris to releaseDebris for the later split and drop.
                ModuleYujiRadialDismantleReleaseProcedure.liftDebris(level, this,
                    m_20097_(), radius, 2.0, level.m_46467_(), capLabel,
                    GameChangeManager.getValue("module_yuji.cut_grid.lift_speed", 0.35),
                    level.m_46467_(),
                    GameChangeManager.getValue("module_yuji.cut_grid.lift_height_min", 1.0),
                    GameChangeManager.getValue("module_yuji.cut_grid.lift_height_max", 6.0),
                    releaseDebris);
            }
            if (FIGHT_LOG) System.out.println("BossFight Cleave Release Fuss, betaeubt " + stunned + ", Bloecke " + releaseDebris.size() + " gameTime=" + level.m_46467_());
        }
        if (tick == RELEASE_NET) {
            ModuleYujiVisualEntity.spawn(level, this, center, new Vec3(0, 0, 1), 0.11f, (float) radius, 10.0f, 3, 12, Vec3.f_82478_);
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, JujutsucraftaddonModSounds.DISMANTLE.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
        }
        if (tick == RELEASE_CUT) {
            int hits = 0;
            for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius), this::isHostileTo)) {
                // The cut reaches an enemy whose hitbox center is within the radius plus its
                // width, a little past the stun sphere.
                if (e.m_20191_().m_82399_().m_82554_(center) <= radius + e.m_20205_() && damageTargetInCombo(e, abilityDamage("boss_sukuna_heian_cleave_release"), 0)) {
                    level.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), 3, 0.4, 0.5, 0.4, 0);
                    hits++;
                }
            }
            // Every lifted piece still present is split around the center.
            for (ModuleYujiDebrisEntity d : releaseDebris) {
                if (!d.m_213877_()) {
                    d.split(level.m_46467_(), center);
                }
            }
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, JujutsucraftaddonModSounds.SLASH2.get(), SoundSource.HOSTILE, 1.4F, 0.7F);
            for (ServerPlayer sp : level.m_45976_(ServerPlayer.class, new AABB(center, center).m_82400_(radius + 8))) {
                CinematicQuestHelper.screenShake(sp, 0.6f, 4);
            }
            if (hits > 0) sayMaybe(level, "treffer", 0.4);
            if (FIGHT_LOG) System.out.println("BossFight Cleave Release trifft " + hits + ", zerteilt " + releaseDebris.size() + " gameTime=" + level.m_46467_());
        }
        if (tick == RELEASE_FALL) {
            // Truemmer freigeben
            for (ModuleYujiDebrisEntity d : releaseDebris) {
                if (!d.m_213877_()) d.release(level.m_46467_());
            }
            releaseDebris.clear();
        }
    }

    // Air Combo: Ziel hochschlagen, in der Luft vor dem Boss halten und mit
    // Schlaegen bearbeiten, dann per Axttritt zu Boden schicken.
    private void tickAirCombo(ServerLevel level, @Nullable LivingEntity target, int tick) {
        f_19789_ = 0F;
        // Tick 1 clears the victim and the falling flag.
        if (tick == 1) { airVictim = null; airFalling = false; }
        float amp = abilityDamage("boss_sukuna_heian_air_combo");
        if (tick == AIR_KICK_HIT) {
            // On tick 4 the kick needs a target passing m_6084_ and eligibleGrabTarget within 6
            // blocks (the 4.5 range plus 1.5); otherwise the action ends.
            if (target == null || !target.m_6084_() || !eligibleGrabTarget(target) || m_20270_(target) > tuning("boss.heian.air_combo_range", 4.5) + 1.5) {
                if (FIGHT_LOG) System.out.println("BossFight airCombo verfehlt gameTime=" + level.m_46467_());
                finishAction();
                return;
            }
            // Greifen
            if (damageTargetInCombo(target, amp * 0.15F, 0)) {
                airVictim = target.m_20148_();
                // A landed kick sends the victim straight up at 1.05.
                setVictimMotion(target, new Vec3(0, 1.05, 0));
                jjcStrike(level, target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), false);
                playJjcSound(level, target.m_20183_(), "strong_hit", 1.6F, 1.0F);
                sayMaybe(level, "luft", 0.6);
                if (FIGHT_LOG) System.out.println("BossFight airCombo hoch " + target.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
            } else {
                if (FIGHT_LOG) System.out.println("BossFight airCombo verfehlt gameTime=" + level.m_46467_());
                finishAction();
            }
            return;
        }
        // Without a victim, after a miss or before tick 4, nothing else runs.
        if (airVictim == null) return;
        // A victim that is gone or fails m_6084_ ends the action.
        if (!(level.m_8791_(airVictim) instanceof LivingEntity v) || !v.m_6084_()) {
            airVictim = null;
            finishAction();
            return;
        }
        m_7618_(EntityAnchorArgument.Anchor.EYES, v.m_146892_());
        Vec3 fwd = Vec3.m_82498_(0, m_146908_());
        if (tick == AIR_JUMP) {
            // Zum Ziel springen (horizontal gedeckelt), steil nach oben.
            Vec3 d = new Vec3(v.m_20185_() - m_20185_(), 0, v.m_20189_() - m_20189_());
            Vec3 hd = d.m_82556_() > 1.0E-4 ? d.m_82541_() : fwd;
            // Horizontal jump speed covers the gap beyond 2.2 blocks over six: 5.2 blocks apart
            // gives 0.5 per tick, 2 blocks gives 0.
            double sing = Math.max(0.0, d.m_82553_() - 2.2) / 6.0;
            m_20334_(hd.f_82479_ * sing, 1.05, hd.f_82481_ * sing);
            this.f_19812_ = true;
            selectActionClip("jjc_rotation");
            level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.2, m_20189_(), 18, 0.9, 0.1, 0.9, 0.06);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.5F, 0.5F);
        }
        if (tick >= AIR_HOVER && tick < AIR_AXE_HIT) {
            // Boss schwebt in der Luft, das Ziel wird vor ihm gehalten.
            m_20334_(0, 0, 0);
            this.f_19812_ = true;
            // The hold point is 2 blocks plus half the victim's width ahead, at 55% of the boss's
            // height less 60% of the victim's.
            Vec3 hold = m_20182_().m_82549_(fwd.m_82490_(2.0 + v.m_20205_() * 0.5)).m_82520_(0, m_20206_() * 0.55 - v.m_20206_() * 0.6, 0);
            Vec3 pull = hold.m_82546_(v.m_20182_()).m_82490_(0.6);
            if (pull.m_82556_() > 1.44) {
                pull = pull.m_82541_().m_82490_(1.2);
            }
            setVictimMotion(v, pull);
            v.f_19789_ = 0F;
        }
        // Four punches start at ticks 12, 15, 18 and 21 with alternating clips; each deals 10% two
        // ticks later, with rising pitch.
        for (int i = 0; i < 4; i++) {
            int t = 12 + i * 3;
            if (tick == t) selectActionClip(armed(i % 2 == 0 ? "jjc_punch_left" : "jjc_punch_right"));
            if (tick == t + 2 && damageTargetInCombo(v, amp * 0.10F, 0)) {
                jjcStrike(level, v.m_146892_().m_82492_(0, 0.3, 0), true);
                playJjcSound(level, v.m_20183_(), "punch", 1.4F, 0.9F + i * 0.08F);
            }
        }
        // Tick 24 readies the sword clip for the slash on 26.
        if (tick == 24) selectActionClip("jjc_sword_to_right");
        if (tick == AIR_SLASH) {
            // Schwerthieb in der Luft
            damageTargetInCombo(v, amp * 0.25F, 0);
            Vec3 hc = v.m_20182_().m_82520_(0, v.m_20206_() * 0.5, 0);
            level.m_8767_(ParticleTypes.f_123766_, hc.f_82479_, hc.f_82480_, hc.f_82481_, 4, 0.5, 0.6, 0.5, 0);
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), hc.f_82479_, hc.f_82480_, hc.f_82481_, 16, 0.4, 0.5, 0.4, 0.20);
            level.m_5594_(null, v.m_20183_(), JujutsucraftaddonModSounds.DISMANTLE.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
            level.m_5594_(null, v.m_20183_(), JujutsucraftaddonModSounds.SLASH2.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        }
        // Abschluss: Axttritt schickt das Ziel nach unten, beim Aufprall folgt der Slam.
        if (tick == AIR_AXE) selectActionClip("axe_kick_left");
        if (tick == AIR_AXE_HIT) {
            // The axe hit deals 20% and drives the victim down at 3 per tick.
            damageTargetInCombo(v, amp * 0.20F, 0);
            setVictimMotion(v, new Vec3(0, -3.0, 0));
            jjcStrike(level, v.m_20182_().m_82520_(0, v.m_20206_(), 0), false);
            playJjcSound(level, v.m_20183_(), "strong_hit", 2.0F, 0.7F);
            airFalling = true;
            if (FIGHT_LOG) System.out.println("BossFight airCombo Axttritt gameTime=" + level.m_46467_());
        }
        // The slam follows on the first tick after the axe hit on which m_20096_ holds for the
        // victim, or on tick 53 at the latest.
        if (airFalling && tick > AIR_AXE_HIT && (v.m_20096_() || tick > 52)) {
            airFalling = false;
            slamImpact(level, v, 1, "boss_sukuna_heian_air_combo");
            airVictim = null;
        }
    }

    // Debris Drop: Bloecke ueber dem Ziel (oder ohne Decke aus dem Boden im
    // Umkreis) werden als ballistische Truemmer auf das Ziel geschleudert.
    private void tickDebrisDrop(ServerLevel level, @Nullable LivingEntity target, int tick) {
        // All the work happens on tick 3 and needs a target passing m_6084_.
        if (tick == DEBRIS_CUT && target != null && target.m_6084_()) {
            final int pieces = (int) tuning("boss.heian.debris_pieces", 8);
            boolean breaks = level.m_46469_().m_46207_(GameRules.f_46132_);
            BlockPos base = target.m_20183_();
            List<BlockPos> picked = new ArrayList<>();
            // 1) Decke ueber dem Ziel bevorzugen
            for (int dy = 3; dy <= 16 && picked.size() < pieces; dy++) {
                for (int dx = -2; dx <= 2 && picked.size() < pieces; dx++) {
                    for (int dz = -2; dz <= 2 && picked.size() < pieces; dz++) {
                        BlockPos p = base.m_7918_(dx, dy, dz);
                        BlockState st = level.m_8055_(p);
                        if (!st.m_60795_() && takeable(level, p, st) && st.m_60838_(level, p))
                            picked.add(p);
                    }
                }
            }
            // 2) Keine Decke -> Oberflaechenbloecke im Umkreis als Quelle,
            //    die Truemmer steigen aus dem Boden auf.
            boolean aerial = !picked.isEmpty();
            // Without a ceiling, up to three tries per piece pick points 2 to 4.5 blocks from the
            // target and walk down, at most 3 blocks below its level, to the first non-air block.
            for (int guard = 0; !aerial && guard < pieces * 3 && picked.size() < pieces; guard++) {
                double a = f_19796_.m_188500_() * Math.PI * 2;
                double r = 2.0 + f_19796_.m_188500_() * 2.5;
                int bx = Mth.m_14107_(target.m_20185_() + Math.cos(a) * r);
                int bz = Mth.m_14107_(target.m_20189_() + Math.sin(a) * r);
                int by = base.m_123342_();
                while (by >= base.m_123342_() - 3) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    BlockState st = level.m_8055_(p);
                    if (st.m_60795_()) {
                        by--;
                        continue;
                    }
                    if (takeable(level, p, st) && st.m_60838_(level, p) && !picked.contains(p))
                        picked.add(p);
                    break;
                }
            }
            // Zielpunkt mit Vorhalt: aus der Decke kurz, aus dem Boden laenger.
            Vec3 visT = aimPoint(target, aerial ? 10 : 28);
            for (BlockPos bp : picked) {
                BlockState st = level.m_8055_(bp);
                // Blocks leave the world only with mobGriefing on and outside protected regions;
                // otherwise the debris still flies and the block stays.
                if (breaks && !ProtectedRegionRegistry.isProtected(level, bp))
                    level.m_7731_(bp, st.m_60819_().m_76188_(), 3);
                Vec3 from = Vec3.m_82539_(bp).m_82520_(0, 0.125, 0);
                Vec3 to = visT.m_82520_((f_19796_.m_188500_() - 0.5) * 0.8, 0, (f_19796_.m_188500_() - 0.5) * 0.8);
                // Ceiling pieces get a free-fall time of sqrt(drop / 0.02), at least 4 ticks: a
                // 10-block drop gives ceil(sqrt(500)) = 23. Ground pieces take 26 to 31 ticks.
                int dt = aerial ? Math.max(4, (int) Math.ceil(Math.sqrt(Math.max(0, from.f_82480_ - to.f_82480_) / 0.02)))
                    : 26 + f_19796_.m_188503_(6);
                BossDebrisEntity d = BossDebrisEntity.spawn(level, st, from, ballistic(from, to, dt), 0.75f);
                // The missile counter runs 20 ticks past the planned arrival.
                missiles.add(new Missile(d.m_20148_(), "boss_sukuna_heian_debris_drop", new HashSet<>(), new int[]{dt + 20}));
                level.m_8767_(ParticleTypes.f_123766_, from.f_82479_, from.f_82480_ + 0.4, from.f_82481_, 1, 0.2, 0.2, 0.2, 0);
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st), from.f_82479_, from.f_82480_ + 0.4, from.f_82481_, 10, 0.3, 0.3, 0.3, 0.1);
            }
            level.m_5594_(null, m_20183_(), JujutsucraftaddonModSounds.DISMANTLE.get(), SoundSource.HOSTILE, 2.0F, 0.9F);
            for (float pitch : new float[]{0.8f, 1.0f}) playJjcSound(level, base, "sword_sweep", 1.2F, pitch);
            sayMaybe(level, "truemmer", 0.7);
            if (FIGHT_LOG) System.out.println("BossFight Truemmer " + picked.size() + (aerial ? " von oben" : " aus dem Boden") + " gameTime=" + level.m_46467_());
        }
    }

    // Vorhalt: Koerpermitte des Ziels plus seine letzte Bewegung je Tick mal Ticks
    private static Vec3 aimPoint(LivingEntity target, int ticks) {
        // Example: a target that moved 0.2 blocks on x last tick is led by 2 blocks over 10 ticks;
        // vertical motion is ignored.
        Vec3 step = new Vec3(target.m_20185_() - target.f_19854_, 0.0, target.m_20189_() - target.f_19856_);
        return target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.45, 0.0).m_82549_(step.m_82490_(ticks));
    }

    // Simple Domain gegen fremde Domains: alle 12 Ticks pruefen; steht der Boss
    // mehrmals hintereinander in einer gegnerischen Domain, wird sie ausgeloest.
    private void tickSimpleDomain(ServerLevel level) {
        if (f_19797_ % 12 != 0) return;
        // Nothing fires while a skill is running.
        if (getPersistentData().m_128459_("skill") != 0) return;
        if (m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) || m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                || m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get()))
            return;
        // Amplifier gate: a Neutralization effect above amplifier 0 with at least 5 ticks left is
        // required, and amplifier 39, or 37 together with an Unstable effect above amplifier 0,
        // rules it out.
        MobEffectInstance neut = m_21124_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
        MobEffectInstance unstable = m_21124_(JujutsucraftModMobEffects.UNSTABLE.get());
        int amp = neut == null ? -1 : neut.m_19564_();
        if (amp <= 0 || amp == 39 || (amp == 37 && unstable != null && unstable.m_19564_() > 0)
                || neut.m_19557_() < 5)
            return;
        // Trigger: im Bereich einer (Gegner-)Domain
        double rng = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
        boolean inDomain = false;
        for (LivingEntity owner : level.m_6443_(LivingEntity.class, m_20191_().m_82400_(rng + 8), e -> e != this
            && e.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
            && e.getPersistentData().m_128459_("skill_domain") > 0)) {
            CompoundTag d = owner.getPersistentData();
            if (m_20182_().m_82554_(new Vec3(d.m_128459_("x_pos_doma"), d.m_128459_("y_pos_doma"), d.m_128459_("z_pos_doma"))) <= rng)
                inDomain = true;
        }
        if (!inDomain) {
            simpleDomainSpread = 0;
            return;
        }
        // Beim ersten Erkennen ansagen, erst beim dritten Mal ausloesen
        if (simpleDomainSpread == 0) {
            sayMaybe(level, "gegner_domain", 1.0);
        }
        // The counter goes 1, 2 and fires on 3, the third consecutive check, 24 ticks after the
        // first.
        if (++simpleDomainSpread <= 2) return;
        simpleDomainSpread = 0;
        KeySimpleDomainOnKeyPressedProcedure.execute(level, m_20185_(), m_20186_(), m_20189_(), this);
        if (FIGHT_LOG) System.out.println("BossFight Simple Domain " + (m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) ? "an" : "abgelehnt") + " gameTime=" + level.m_46467_());
    }

    // Sichtbarer Blink: Partikel und Sound an der angegebenen Stelle.
    private static void blink(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123796_, pos.f_82479_, pos.f_82480_ + 1.5, pos.f_82481_, 18, 0.5, 1.2, 0.5, 0.05);
        level.m_8767_(ParticleTypes.f_123766_, pos.f_82479_, pos.f_82480_ + 2.0, pos.f_82481_, 2, 0.4, 0.6, 0.4, 0);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12317_, SoundSource.HOSTILE, 1.2F, 0.5F);
    }

	private void slamImpact(ServerLevel level, LivingEntity victim, int hitIndex, String id) {
		// Deals 20% of the ability damage and slams the victim down at 2 per tick; dust and six
		// small debris pieces appear only when there is a block below the lower of the victim's
		// and the boss's heights.
		damageTargetInCombo(victim, abilityDamage(id) * 0.20F, 0.0);
		if (hitIndex == 3 || id.equals("boss_sukuna_heian_air_combo"))
			sayMaybe(level, "treffer", 0.5);
		setVictimMotion(victim, new Vec3(0.0, -2.0, 0.0));
		Vec3 at = new Vec3(victim.m_20185_(), Math.min(victim.m_20186_(), m_20186_()), victim.m_20189_());
		BlockPos pos = BlockPos.m_274446_(at);
		BlockState ground = level.m_8055_(pos.m_7495_());
		if (!ground.m_60795_()) {
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), at.f_82479_,
					at.f_82480_ + 0.1, at.f_82481_, 120, 1.6, 0.1, 1.6, 0.35);
			for (int i = 0; i < 6; i++) {
				double angle = f_19796_.m_188500_() * Math.PI * 2.0;
				BossDebrisEntity.spawn(level, ground,
						at.m_82520_(Math.cos(angle) * 0.6, 0.2, Math.sin(angle) * 0.6),
						new Vec3(Math.cos(angle) * 0.3, 0.45 + f_19796_.m_188500_() * 0.35,
								Math.sin(angle) * 0.3), 0.3F);
			}
		}
		level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 3,
				0.6, 0.1, 0.6, 0.0);
		level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(),
				at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
		jjcStrike(level, at.m_82520_(0.0, 0.6, 0.0), false);
		playJjcSound(level, pos, "strong_hit", 2.0F, 0.8F + hitIndex * 0.05F);
		playJjcSound(level, pos, "stone_crash", 1.6F, 0.9F);
		level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.HOSTILE, 0.8F, 0.7F);
		// Bildschirmwackeln, nimmt mit der Entfernung zum Aufschlag ab.
		for (ServerPlayer player : level.m_45976_(ServerPlayer.class,
				new AABB(at, at).m_82400_(24.0))) {
			// Shake falls linearly from 3 at the impact to 0 at 26 blocks, so a player 13 blocks
			// away gets 1.5; only players inside the 24-block box are reached.
			double dist = player.m_20182_().m_82554_(at);
			CinematicQuestHelper.screenShake(player,
					(float) (3.0 * Math.max(0.0, 1.0 - dist / 26.0)), 8);
		}
		if (FIGHT_LOG)
			System.out.println("BossFight headSlam Stoss " + hitIndex + " "
					+ victim.m_6095_().m_147048_() + " bei " + pos.m_123344_() + " gameTime="
					+ level.m_46467_());
	}

	// Sound aus dem jujutsucraft-Namensraum, nur falls registriert.
	private static void playJjcSound(ServerLevel level, BlockPos pos, String name, float volume,
			float pitch) {
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("jujutsucraft", name));
		if (sound != null)
			level.m_5594_(null, pos, sound, SoundSource.HOSTILE, volume, pitch);
	}

	private BossMove heavyMove(String action, double score) {
		// Precondition: action is a key of HEAVY_MOVES. The length comes from the clip of the same
		// name.
		HeavyMove move = HEAVY_MOVES.get(action);
		return new BossMove(action, clipTicks(action), move.id(), false, score);
	}

	// Zwei Griff-Schichten, die nur laufen, solange die jeweilige Hand eine Waffe haelt.
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		super.registerControllers(controllers);
		controllers.add(gripController("grip_main_right", EquipmentSlot.MAINHAND));
		controllers.add(gripController("grip_lower_left", EquipmentSlot.OFFHAND));
	}

	private AnimationController<SukunaHeianBossEntity> gripController(String clip,
			EquipmentSlot slot) {
		// Loops the grip clip while the slot holds an item and stops when it is empty; the clip
		// name also names the controller.
		RawAnimation grip = RawAnimation.begin().thenLoop(clip);
		return new AnimationController<>(this, clip, 0, state -> m_6844_(slot).m_41619_()
				? PlayState.STOP : state.setAndContinue(grip));
	}

	@Override
	protected String firstClip(String action) {
		// Actions without a case open with the clip of their own name, which covers the heavy
		// moves, the dodges and the plain JJC blows.
		return switch (action) {
			case "sukuna_shrine", "domain_expansion1" -> "jjc_domain_expansion1";
			case "sukuna_dismantle" -> "jjc_sword_to_right";
			case "sukuna_cleave" -> "jjc_sword_to_left";
			case "sukuna_fuga" -> "jjc_open";
			case "sukuna_combo1" -> "jjc_combo1";
			case "sukuna_combo2" -> "jjc_combo2";
			case "sukuna_combo3" -> "jjc_combo3";
			case "jjc_attack", "jjc_barrage" -> armed("jjc_punch_right");
			// Knockback opens with the sword clip when LogicSwordProcedure reports a blade.
			case "jjc_knockback" -> LogicSwordProcedure.execute(this) ? "jjc_sword_to_right" : "jjc_kick_right";
			case "world_dismantle" -> "jjc_domain_expansion1";
			case "mahoraga_stones" -> "jjc_punch_right";
			case "dash" -> "jjc_step_front";
			case "teleport_strike" -> "jjc_step_front";
			case "dismantle_net" -> "net_cast_boss";
			case "cleave_release" -> "radial_release_boss";
			case "throw_rocks" -> "pickup_block_left";
			case "air_combo" -> "jjc_kick_right";
			case "debris_drop" -> "jjc_sword_to_right";
			case "phase3_intro" -> "stagger";
			case "lose_arms" -> "stagger";
			case "final_blow" -> "kneel_final";
			case "hiten_spear" -> "roar";
			case "weapon_lightning" -> "weapon_arm_up";
			case "phase_scene" -> "kneel_not_bad";
			case "backstep" -> "jjc_backstep";
			case "guard", "reverse_cursed_technique" -> "jjc_guard";
			case "divine_flame" -> "divine_flame_bow_boss";
			case "got_hit", "got_hit2" -> "stagger";
			case "four_arm_combo" -> PUNCH_COMBO[0];
			case "run_grab" -> "sprint";
			case "head_slam", "leg_slam" -> "jjc_both_arm_front";
			case "cleave_rush" -> "sprint";
			case "cross_cleave" -> "dismantle_boss";
			case "cleave_to_flame" -> "dismantle_boss";
			case "dismantle_fan" -> "dismantle_boss";
			default -> action;
		};
	}

	@Override
	protected void tickActiveAction(ServerLevel level, String action, int tick,
			@Nullable LivingEntity target) {
		if (FIGHT_LOG && tick == 1)
			System.out.println("BossFight start " + action + " dist="
					+ (target == null ? -1.0 : Math.round(m_20270_(target) * 10.0F) / 10.0)
					+ " hp=" + Math.round(m_21223_()) + "/" + Math.round(m_21233_())
					+ " gameTime=" + level.m_46467_());
		// Heavy moves and scripted scenes return from their own branches. sukuna_shrine only adds
		// its tick-1 toss and voice and then goes on to the JJC skill branch, since it is in
		// JJC_SKILLS.
		HeavyMove heavy = HEAVY_MOVES.get(action);
		if (heavy != null) {
			tickHeavyMove(level, action, heavy, tick);
			return;
		}
		if (action.equals("weapon_lightning")) {
			tickLightning(level, target, tick);
			return;
		}
		if (action.equals("phase_scene")) {
			tickPhaseScene(level, tick);
			return;
		}
		if (action.equals("hiten_spear")) {
			tickHitenSpear(level, target, tick);
			return;
		}
		if (action.equals("phase3_intro")) {
			tickPhase3Intro(level, tick);
			return;
		}
		if (action.equals("lose_arms")) {
			tickLoseArms(level, tick);
			return;
		}
		if (action.equals("final_blow")) {
			tickFinal(level, tick);
			return;
		}
		if (action.equals("sukuna_shrine")) {
			if (tick == 1 && !hitenLost)
				tossHiten(level, null);
			if (tick == 1)
				say(level, "domain", 0);
		}
		if (action.equals("mahoraga_stones")) {
			tickStones(level, target, tick);
			return;
		}
		if (action.equals("throw_rocks")) {
			tickBlockThrow(level, target, tick);
			return;
		}
		if (action.equals("air_combo")) {
			tickAirCombo(level, target, tick);
			return;
		}
		if (action.equals("debris_drop")) {
			tickDebrisDrop(level, target, tick);
			return;
		}
		// tickFourFugas returns true once the boss steers the arrows himself, which skips the JJC
		// skill branch; while it returns false, the native fuga skill keeps running below.
		if (action.equals("sukuna_fuga") && tickFourFugas(level, tick))
			return;
		// Abwechselnd rechts und links; die Barrage schlaegt immer, sonst meist ein Tritt.
		if ((action.equals("jjc_attack") && tick == 1)
				|| (action.equals("jjc_barrage") && tick % 4 == 1)) {
			jjcRight = !jjcRight;
			String side = jjcRight ? "right" : "left";
			String clip = action.equals("jjc_barrage") || f_19796_.m_188501_() < 0.25F
					? "jjc_punch_" + side
					: "jjc_kick_" + side;
			selectActionClip(armed(clip));
		}
		// Remaining JJC skill actions run the native technique and return before the switch.
		Double jjcSkill = JJC_SKILLS.get(action);
		if (jjcSkill != null) {
			tickJjcSkill(action, jjcSkill, tick);
			return;
		}
		switch (action) {
			case "run_grab" -> tickRunGrab(level, target, tick);
			case "head_slam", "leg_slam" -> tickHeadSlam(level, tick);
			case "jjc_step_back", "jjc_step_left", "jjc_step_right" -> tickDodge(action, tick);
			case "dash" -> tickDash(target, tick);
			case "teleport_strike" -> tickTeleportStrike(level, target, tick);
			case "dismantle_net" -> tickDismantleNet(level, target, tick);
			case "cleave_release" -> tickCleaveRelease(level, tick);
			case "cleave_grab_boss" -> tickCleaveGrab(level, tick);
			case "roar" -> {
				if (tick == 12)
					level.m_5594_(null, m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE,
							1.4F, 0.7F);
			}
			case "backstep" -> tickBackstep(tick);
			case "domain_expansion1" -> {
				if (tick == 1)
					level.m_5594_(null, m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE,
							1.1F, 0.65F);
				if (tick == 28)
					openBossDomain(true);
			}
			case "four_arm_combo" -> {
				// Alle 10 Ticks der naechste Schlag der Folge.
				int part = Math.min(3, tick / 10);
				// tick / 10, capped at 3, picks the punch: ticks 0-9 the first, 30-39 the last.
				// tickMelee sees tick % 10, so each punch hits on its ticks 1 to 3.
				String clip = armed(PUNCH_COMBO[part]);
				if (tick % 10 == 0 && tick < 40)
					selectActionClip(clip);
				tickMelee(level, clip, tick % 10, "boss_sukuna_heian_combo", true);
			}
			case "cleave_rush" -> {
				// Anlauf bis nahe ans Ziel, danach der Schlag.
				if (tick < 20 && target != null
						&& m_20270_(target) > tuning("boss.heian.cleave_rush_stop_distance", 2.8)) {
					Vec3 direction = Vec3.m_82498_(0.0F, m_146908_()).m_82490_(0.55);
					m_20334_(direction.f_82479_, m_20184_().f_82480_, direction.f_82481_);
					f_19812_ = true;
				}
				if (tick == 20)
					selectActionClip(armed("jjc_punch_right"));
				if (tick >= 20)
					tickMelee(level, armed("jjc_punch_right"), tick - 20, "boss_sukuna_heian_cleave_rush", false);
			}
			case "world_dismantle" -> {
				// ca counts ticks after the chant: the cut clip starts at ca 1, three cleave
				// visuals appear at 12, 20 and 28, and from ca 30 tickDismantle runs with t = ca -
				// 30, so its cut frames start at ca 38.
				if (tick <= WORLD_CHANT) {
					if (tick == 4)
						say(level, "world", 30);
					break;
				}
				int ca = tick - WORLD_CHANT;
				if (ca == 1) {
					selectActionClip("world_cut_boss");
					level.m_5594_(null, m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE,
							1.2F, 0.7F);
				}
				if (ca == 12 || ca == 20 || ca == 28) {
					Vec3 seal = contactPoint("world_cut_boss", "lower_hand_left", ca);
					BossCleaveVisualEntity.spawn(level, seal, m_146908_(), 90.0F, 0.0F, 0.16F);
				}
				if (ca == 38)
					speak(8);
				if (ca >= 30)
					tickDismantle(level, ca - 30, target, true);
			}
			case "divine_flame" -> {
				if (tick == 1) {
					fireAim = null;
					level.m_5594_(null, m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE,
							1.0F, 0.65F);
				}
				if (tick == 20 && target != null) {
					// The aim locks on tick 20, leading the target by 5.
					fireAim = predictedAim(target, 5.0);
				}
				// Flammen entlang der gespannten Sehne.
				if (tick >= 8 && tick <= 25 && tick % 3 == 0) {
					Vec3 bow = contactPoint("divine_flame_bow_boss", "main_hand_left", tick);
					Vec3 draw = contactPoint("divine_flame_bow_boss", "main_hand_right", tick);
					for (int i = 0; i <= 6; i++) {
						Vec3 point = draw.m_165921_(bow, i / 6.0);
						level.m_8767_(
								JujutsucraftModParticleTypes.PARTICLE_FLAME
										.get(),
								point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
						if (i % 3 == 0)
							level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_FIRE_SPARK
									.get(), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0,
									0.0, 0.0);
					}
				}
				// Ohne Ziel fliegt der Pfeil 40 Bloecke in Blickrichtung.
				if (tick == 26) {
					Vec3 hand = contactPoint("divine_flame_bow_boss", "main_hand_left", tick);
					BossTechniqueProjectile.shoot(this, hand,
							fireAim != null
									? fireAim
									: hand.m_82549_(Vec3.m_82498_(0.0F, m_146908_()).m_82490_(40.0)),
							true, "boss_sukuna_heian_furnace");
				}
			}
			case "reverse_cursed_technique" -> {
				if (tick == 7) {
					// The heal lands in full on tick 7.
					m_5634_((float) tuning("boss.heian.rct_heal", 180.0));
					level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 2.0,
							m_20189_(), 8, 0.4, 0.7, 0.4, 0.005);
					level.m_5594_(null, m_20183_(), SoundEvents.f_144243_,
							SoundSource.HOSTILE, 0.8F, 0.8F);
				}
			}
			case "jjc_punch_right", "jjc_punch_left", "jjc_kick_right", "jjc_kick_left",
			"jjc_sword_to_right", "jjc_sword_to_left" -> tickMelee(level, action, tick,
					"boss_sukuna_heian_attack", false);
			case "dismantle_boss" -> tickDismantle(level, tick, target, false);
			case "cross_cleave" -> tickCrossCleave(level, tick, target);
			case "cleave_to_flame" -> tickCleaveToFlame(level, tick, target);
			case "dismantle_fan" -> tickDismantleFan(level, tick, target);
			case "cleave_storm_boss" -> tickCleaveStorm(level, tick);
			case "cleave_spiderweb_boss" -> tickSpiderweb(level, tick);
			default -> {
			}
		}
	}

	private void tickLightning(ServerLevel level, @Nullable LivingEntity target, int tick) {
		// On tick 8 the boss faces the target's eyes and the lightning procedure runs.
		if (tick == 8 && target != null) {
			m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
			SupremeMartialSolutionRightClickedInAirProcedure.execute(level, this);
			if (FIGHT_LOG)
				System.out.println("BossFight lightning dist=" + Math.round(m_20270_(target))
						+ " gameTime=" + level.m_46467_());
		}
	}

	private void tickStones(ServerLevel level, @Nullable LivingEntity target, int tick) {
		// One stone on each odd tick up to twice the stone count, ticks 1, 3, ..., 17 for 9
		// stones; the clip alternates every two ticks.
		if (tick % 2 != 1 || tick > tuning("boss.heian.stone_count", 9.0) * 2)
			return;
		if (target != null)
			m_7618_(EntityAnchorArgument.Anchor.EYES,
					target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
		selectActionClip(tick % 4 == 1 ? "jjc_punch_right" : "jjc_punch_left");
		// Zufaelliger Startpunkt vor dem Boss, seitlich und nach oben gestreut.
		double yaw = Math.toRadians(m_146908_() + 90.0F + Mth.m_216263_(f_19796_, -45.0, 45.0));
		// yaw + 90 degrees with cos for x and sin for z is the facing direction, spread ±45
		// degrees sideways and up to 45 degrees upward.
		double pitch = Math.toRadians(m_146909_() + Mth.m_216263_(f_19796_, -45.0, 0.0));
		double distance = 2.0F + m_20205_();
		Mob rock = (Mob) ((EntityType) JujutsucraftModEntities.ROCK_FRAGMENT.get()).m_20615_(level);
		if (rock == null)
			return;
		rock.m_7678_(
				m_20185_() + Math.cos(yaw) * Math.cos(pitch) * distance,
				m_20186_() + m_20206_() * 0.75 - Math.sin(pitch) * distance,
				m_20189_() + Math.sin(yaw) * Math.cos(pitch) * distance,
				f_19796_.m_188501_() * 360.0F, 0.0F);
		// Stones get 15 health and size 0.75.
		AttributeInstance health = rock.m_21051_(Attributes.f_22276_);
		if (health != null)
			health.m_22100_(15.0);
		rock.m_21153_(15.0F);
		AttributeInstance size = rock.m_21051_(JujutsucraftModAttributes.SIZE.get());
		if (size != null)
			size.m_22100_(0.75);
		// The stone is launched before it is added to the level.
		launchJjcObject(rock);
		level.m_7967_(rock);
		level.m_5594_(null, m_20183_(), SoundEvents.f_12558_, SoundSource.HOSTILE, 2.0F, 0.75F);
		level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 2.0F, 0.5F);
		if (FIGHT_LOG)
			System.out.println("BossFight stein tick=" + tick + " gameTime=" + level.m_46467_());
	}

	private void tickDash(@Nullable LivingEntity target, int tick) {
		if (tick > 5 || target == null)
			return;
		// Speed is the gap beyond 2.5 blocks divided by 4, capped at dash_speed 1.6: 8.5 blocks
		// gives 1.5 and closer than 2.5 gives 0. It pushes on ticks 1 to 5.
		double speed = Math.min(tuning("boss.heian.dash_speed", 1.6),
				Math.max(0.0, m_20270_(target) - 2.5) / 4.0);
		Vec3 direction = Vec3.m_82498_(0.0F, m_146908_());
		m_20334_(direction.f_82479_ * speed, m_20184_().f_82480_, direction.f_82481_ * speed);
		f_19812_ = true;
	}

    private void tickBlockThrow(ServerLevel level, @Nullable LivingEntity target, int age) {
        // Ages 1 to the pickup length play the pickup clip with clipTick age - 1; from pickupLen +
        // 1 the throw clip counts from 0.
        int pickupLen = clipTicks("pickup_block_left");
        if (age == pickupLen + 1) selectActionClip("throw_block_left");
        boolean lifting = age <= pickupLen;
        int clipTick = lifting ? age - 1 : age - (pickupLen + 1);
        String clip = lifting ? "pickup_block_left" : "throw_block_left";
        Vec3 hand = contactPoint(clip, "main_hand_left", clipTick);
        if (lifting && clipTick == BLOCK_GRAB) {
            // The rip aims at the hand's position on pickup tick 9, where the block is meant to
            // arrive.
            ripBlock(level, contactPoint("pickup_block_left", "main_hand_left", 9)
                    .m_82549_(modelOffset(BLOCK_AT_GRAB)));
        }
        // On pickup tick 9 the rising debris is replaced by the synced held block.
        if (lifting && clipTick == 9 && risingBlock != null
                && level.m_8791_(risingBlock) instanceof BossDebrisEntity debris) {
            f_19804_.m_135381_(HELD_BLOCK, debris.state());
            debris.m_146870_();
            risingBlock = null;
        }
        BlockState block = heldBlock();
        // With nothing held there are no crumbs and no throw.
        if (block.m_60795_()) return;
        if (age % 4 == 0) crumb(level, block, hand, 0.0, 0.08F);
        if (!lifting && clipTick == BLOCK_RELEASE) {
            if (target != null) this.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
            float yaw = this.m_146908_() * 0.017453292F;
            Vec3 origin = hand.m_82549_(modelOffset(BLOCK_AT_RELEASE)).m_82492_(0.0, 0.375, 0.0);
            // Speed is capped at 3.2 and the flight takes distance over speed, at least 8 ticks:
            // 20 blocks at 2.5 gives 8, 30 blocks gives 12.
            double speed = Math.min(3.2, tuning("boss.heian.block_throw_speed", 2.5));
            int floor = (int) Math.max(2.0, tuning("boss.heian.block_throw_min_flight", 8.0));
            int flight = target != null
                    ? Math.max(floor, (int) Math.ceil(origin.m_82554_(target.m_20182_()) / speed))
                    : floor;
            Vec3 aim = target != null
                    ? aimPoint(target, flight)
                    : m_20182_().m_82520_(-Mth.m_14031_(yaw) * 12.0F, 0.0, Mth.m_14089_(yaw) * 12.0F);
            BossDebrisEntity thrown = BossDebrisEntity.spawn(level, block, origin,
                    ballistic(origin, aim, flight), BLOCK_SIZE);
            // Clearing the held block here keeps onActionFinished from dropping a second copy.
            f_19804_.m_135381_(HELD_BLOCK, Blocks.f_50016_.m_49966_());
            missiles.add(new Missile(thrown.m_20148_(), "boss_sukuna_heian_throw_rocks",
                    new HashSet<>(), new int[]{flight + 20}));
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 2.0F, 0.5F);
            if (FIGHT_LOG) System.out.println("BossFight throw block " + block.m_60734_()
                    + " gameTime=" + level.m_46467_());
        }
    }

    public BlockState heldBlock() {
        return f_19804_.m_135370_(HELD_BLOCK);
    }

    /** Model space to entity space. */
    private Vec3 modelOffset(Vec3 model) {
        // Turns around the vertical axis by 180 minus yaw degrees, the same turn finalHeadPoint
        // and dropArms use.
        return model.m_82524_((float) Math.toRadians(180.0F - this.m_146908_()));
    }

    @Override
    protected void m_8097_() {
        // Registers the default of every synced accessor above: HELD_BLOCK starts as air and
        // LEG_HELD as -1.
        super.m_8097_();
        f_19804_.m_135372_(HELD_BLOCK, Blocks.f_50016_.m_49966_());
        f_19804_.m_135372_(LEG_HELD, -1);
        f_19804_.m_135372_(WOUNDED, false);
        f_19804_.m_135372_(ARMS_LOST, false);
        f_19804_.m_135372_(FINAL_STATE, 0);
        f_19804_.m_135372_(SPEAKING, false);
        f_19804_.m_135372_(VOICE, "");
        f_19804_.m_135372_(VOICE_START, 0L);
    }

    public boolean wounded() {
        return f_19804_.m_135370_(WOUNDED);
    }

    private void tickPhase3Flow(ServerLevel level) {
        boolean domain = this.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // During the wait after the spear scene the counter rises. Once the first domain has been
        // seen and is gone, or after 200 ticks without one, and with no action running and no
        // domain queued, the intro starts.
        if (phase3Intro == 1) {
            phase3Wait++;
            if (domain) {
                domain1Seen = true;
                // Test knob: jjkur.boss.domain1=<ticks> ends our own domain early.
                if (TEST_DOMAIN1 > 0 && phase3Wait > TEST_DOMAIN1) endOwnDomain();
            }
            boolean plaidOver = domain1Seen ? !domain : phase3Wait > 200;
            if (plaidOver && !domainNext && getActiveAction().isEmpty()) {
                if (FIGHT_LOG) System.out.println(
                        "BossFight erste Domain vorbei, Phase 3 beginnt gameTime=" + level.m_46467_());
                startAction("phase3_intro", 60, m_5448_());
            }
        }
        // The second domain starts once the intro has queued it, no action runs and a target
        // exists; pending then waits for the effect to appear.
        if (domain2Next && getActiveAction().isEmpty() && m_5448_() != null
                && startAction("sukuna_shrine", 120, m_5448_())) {
            domain2Next = false;
            domain2Pending = true;
            if (FIGHT_LOG) System.out.println("BossFight zweite Domain gameTime=" + level.m_46467_());
        }
        // The minute is timed from when the second domain actually stands.
        if (domain2Pending && domain) {
            domain2Pending = false;
            // PHASE3_DOMAIN_TICKS is one minute. Zero in domain2Until means no timed domain is running.
            domain2Until = level.m_46467_() + PHASE3_DOMAIN_TICKS;
            // Stretch a shorter domain effect to the full minute.
            MobEffectInstance effect = this.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            // Re-applying with the same amplifier and flags for 1200 ticks extends a shorter
            // effect.
            if (effect != null && effect.m_19557_() < PHASE3_DOMAIN_TICKS)
                this.m_7292_(new MobEffectInstance(effect.m_19544_(), PHASE3_DOMAIN_TICKS,
                        effect.m_19564_(), effect.m_19571_(), effect.m_19572_()));
            if (FIGHT_LOG) System.out.println(
                    "BossFight zweite Domain steht, Dauer 1200 gameTime=" + level.m_46467_());
        }
        if (domain2Until > 0 && level.m_46467_() >= domain2Until) {
            // Minute over: the boss drops the domain and restores the normal domain cooldown.
            domain2Until = 0L;
            if (domain) endOwnDomain();
            // Re-arms the domain cooldown from now.
            coupleAbilityCooldown("boss_sukuna_heian_domain", level.m_46467_());
            if (FIGHT_LOG) System.out.println(
                    "BossFight zweite Domain nach 1 Minute vorbei gameTime=" + level.m_46467_());
        }
    }

    private void tickPhase3Intro(ServerLevel level, int age) {
        // Zeroes horizontal motion every tick of the intro.
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        if (age == 1) {
            // The intro's first tick advances the story phase and refills health.
            finishPhaseScene();
            // Stands wounded from here on.
            f_19804_.m_135381_(WOUNDED, true);
        }
        if (age == 8) say(level, "phase3", 24);
    }

    public boolean armsLost() {
        return f_19804_.m_135370_(ARMS_LOST);
    }

    public boolean speaking() {
        return f_19804_.m_135370_(SPEAKING);
    }

    public String voice() {
        return f_19804_.m_135370_(VOICE);
    }

    public long voiceStart() {
        return f_19804_.m_135370_(VOICE_START);
    }

    private void speak(int ticks) {
        // Only sets the timer; the SPEAKING flag follows in m_6075_.
        speakUntil = m_9236_().m_46467_() + ticks;
        if (FIGHT_LOG) System.out.println("BossFight spricht " + ticks
                + " Ticks gameTime=" + m_9236_().m_46467_());
    }

    public int finalState() {
        return f_19804_.m_135370_(FINAL_STATE);
    }

    /** World point his head is held at during the kneeling finish. */
    public Vec3 finalHeadPoint() {
        // World position of HEAD_KNEEL for the current yaw; aimsAtHead measures against it.
        Vec3 model = HEAD_KNEEL.m_82524_((float) Math.toRadians(180.0F - this.m_146908_()));
        return m_20182_().m_82549_(model);
    }

    private void tickLoseArms(ServerLevel level, int age) {
        // Zeroes horizontal motion every tick of the 50-tick action.
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        if (age == ARMS_DROP) dropArms(level);
    }

    private void dropArms(ServerLevel level) {
        // dropArms is also called from onActionFinished, so this guard makes the arms drop once,
        // whichever call comes first.
        if (armsLost()) return;
        f_19804_.m_135381_(ARMS_LOST, true);
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        float yaw = (float) Math.toRadians(180.0F - this.m_146908_());
        for (boolean side : new boolean[]{false, true}) {
            Vec3 shoulder = this.m_20182_().m_82549_(
                    (side ? SHOULDER_LEFT : SHOULDER_RIGHT).m_82524_(yaw));
            // Stagger tick ARMS_DROP matches the call in tickLoseArms, so each arm leaves from that
            // hand pose.
            Vec3 hand = contactPoint("stagger", side ? "lower_hand_left" : "lower_hand_right", ARMS_DROP);
            // Each arm starts midway between shoulder and hand and drifts outward at 0.12 along
            // the flat shoulder-to-hand line, with 0.15 upward.
            Vec3 out = hand.m_82546_(shoulder).m_82542_(1, 0, 1).m_82541_().m_82490_(0.12);
            BossSeveredArmEntity.spawn(level, side, shoulder.m_82549_(hand).m_82490_(0.5),
                    out.m_82520_(0, 0.15, 0), this.m_146908_());
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                    shoulder.f_82479_, shoulder.f_82480_, shoulder.f_82481_, 40,
                    0.15, 0.15, 0.15, 0.4);
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.6F, 0.5F);
        level.m_5594_(null, m_20183_(), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.4F, 0.6F);
        if (FIGHT_LOG) System.out.println("BossFight arme ab gameTime=" + level.m_46467_());
    }

    private void startFinal(ServerLevel level) {
        // Clears the pending end and the timed domain, ends an own domain, enters state 1 and
        // starts a 36000-tick final_blow, 30 minutes of game time.
        phaseEndPending = false;
        domain2Until = 0L;
        if (this.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
            endOwnDomain();
        f_19804_.m_135381_(FINAL_STATE, 1);
        startAction("final_blow", 36000, m_5448_());
        if (FIGHT_LOG) System.out.println("BossFight letzter Stoss wartet gameTime=" + level.m_46467_());
    }

    private void tickFinal(ServerLevel level, int age) {
        // Kneels still.
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        // Tick 8 of the kneel plays the begging line.
        if (age == 8 && finalState() == 1) say(level, "beg", 30);
        if (finalState() == 2 && level.m_46467_() >= finalDeathAt) {
            Entity killer = finalStabber == null
                    ? null : level.m_8791_(finalStabber);
            if (FIGHT_LOG) System.out.println("BossFight Tod durch den letzten Stoss gameTime="
                    + level.m_46467_());
            // The hurt call lands only if this damage carries the f_268738_ tag, since final_blow
            // refuses all other damage in m_6469_.
            this.m_6469_(new DamageSource(this.m_269291_()
                    .m_287172_().m_269150_(), killer), 1e6F);
        }
    }

    private int say(ServerLevel level, String slot, int silentFallback) {
        // Picks a random variant for the slot, or the slot name itself when it has none.
        List<String> variants = BossVoice.variants(slot);
        String pick = variants.isEmpty() ? slot
                : variants.get(f_19796_.m_188503_(variants.size()));
        float[] parts = BossVoice.curve(pick);
        RegistryObject<SoundEvent> sound = JujutsucraftaddonModSounds.BOSS_SUKUNA_VOICE.get(pick);
        int ticks;
        // With both a curve and a sound, the line is published to clients through VOICE and
        // VOICE_START; otherwise only the silent speaking timer runs.
        if (parts != null && sound != null) {
            f_19804_.m_135381_(VOICE, pick);
            f_19804_.m_135381_(VOICE_START, level.m_46467_());
            // The curve length is the duration of the line.
            ticks = parts.length;
        } else {
            if (silentFallback > 0) speak(silentFallback);
            ticks = silentFallback;
        }
        voiceFreeAt = level.m_46467_() + ticks + 100L; // >= 5 seconds of quiet
        if (FIGHT_LOG) System.out.println("BossFight Satz " + pick
                + " Stimme=" + (parts != null) + " ticks=" + ticks
                + " gameTime=" + level.m_46467_());
        return ticks;
    }

    /** Speaks a line for the given moment with the given chance, if the voice is free. */
    void sayMaybe(ServerLevel level, String moment, double chance) {
        // Three gates: the voice is free, a roll falls under chance, and the finale has not begun.
        // A moment with no variants still blocks voices for 100 ticks.
        if (level.m_46467_() >= voiceFreeAt && f_19796_.m_188500_() < chance && finalState() <= 0) {
            if (BossVoice.variants(moment).isEmpty()) {
                if (FIGHT_LOG) System.out.println("BossFight Satz-Moment " + moment
                        + " (noch keine Aufnahme) gameTime=" + level.m_46467_());
                voiceFreeAt = level.m_46467_() + 100L;
                return;
            }
            say(level, moment, 0);
        }
    }

    private void tickVoiceLines(ServerLevel level) {
        boolean target = m_5448_() != null && m_5448_().m_6084_();
        // A new target plays the battle-start line and sets the first taunt 500 to 899 ticks out;
        // later taunts follow 500 to 1199 ticks apart, only while no action runs.
        if (target && !voiceHadTarget) {
            sayMaybe(level, "kampfbeginn", 1.0);
            nextTauntAt = level.m_46467_() + 500L + f_19796_.m_188503_(400);
        }
        voiceHadTarget = target;
        if (target && getActiveAction().isEmpty() && level.m_46467_() >= nextTauntAt) {
            sayMaybe(level, "spott", 1.0);
            nextTauntAt = level.m_46467_() + 500L + f_19796_.m_188503_(700);
        }
    }

    private boolean aimsAtHead(Player player) {
        Vec3 head = finalHeadPoint();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        // along is how far ahead of the eye the head lies and miss is the head's gap from the look
        // ray. A hit needs along between 0 and 6 and miss under 0.7: a head 3 blocks ahead and 0.5
        // off the ray counts.
        double along = head.m_82546_(eye).m_82526_(look);
        double miss = eye.m_82549_(look.m_82490_(Math.max(0.0, along))).m_82554_(head);
        boolean hit = along > 0.0 && along < 6.0 && miss < 0.7;
        if (FIGHT_LOG) System.out.println("BossFight Stich abstand="
                + Math.round(miss * 100) / 100.0 + " kopf=" + hit);
        return hit;
    }

    private void finalStab(Player player) {
        f_19804_.m_135381_(FINAL_STATE, 2);
        finalStabber = player.m_20148_();
        player.m_21205_().m_41774_(1);
        // Death waits at least 70 ticks. With a recorded final line it waits until 10 ticks after
        // the line; without one, say returns 40, so the 70 stands.
        finalDeathAt = m_9236_().m_46467_() + FINAL_DEATH_DELAY;
        if (m_9236_() instanceof ServerLevel level) {
            Vec3 head = finalHeadPoint();
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                    head.f_82479_, head.f_82480_ + 0.3, head.f_82481_, 30, 0.15, 0.15, 0.15, 0.3);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12514_, SoundSource.HOSTILE, 1.6F, 0.7F);
            // The death waits for his last words.
            finalDeathAt = Math.max(finalDeathAt,
                    level.m_46467_() + say(level, "final", 40) + 10L);
        }
    }

    /** Launch velocity making an integrated flight land on a target. */
    private static Vec3 ballistic(Vec3 from, Vec3 to, int ticks) {
        // With gravity 0.04 and drag 0.98 per tick, n is the sum of 0.98^i for i below ticks, the
        // distance a unit start speed covers, and s is how far gravity alone pulls down, which the
        // vertical speed adds back. One tick gives n = 1 and s = 0.04.
        double n = (1.0 - Math.pow(0.98, ticks)) / 0.02;
        double s = 0.0, v = 0.0;
        for (int i = 0; i < ticks; i++) { v -= 0.04; s -= v; v *= 0.98; }
        return new Vec3((to.f_82479_ - from.f_82479_) / n,
                (to.f_82480_ - from.f_82480_ + s) / n,
                (to.f_82481_ - from.f_82481_) / n);
    }

    /** A little block piece flying off at the given point. */
    private void crumb(ServerLevel level, BlockState state, Vec3 at, double upward, float scale) {
        // Random horizontal speed within ±0.06, vertical speed 80 to 120% of upward, and 75 to
        // 135% of the given scale.
        BossDebrisEntity.spawn(level, state, at, new Vec3(
                (f_19796_.m_188500_() - 0.5) * 0.12, upward * (0.8 + f_19796_.m_188500_() * 0.4),
                (f_19796_.m_188500_() - 0.5) * 0.12), scale * (0.75F + f_19796_.m_188501_() * 0.6F));
    }

    private void ripBlock(ServerLevel level, Vec3 handAfterRise) {
        // Searches square rings 0, 1 and 2 around the spot under the hand, skipping cells under
        // the boss. In each column it takes the first non-air block from foot level down 2, if
        // that block is takeable.
        boolean grief = level.m_46469_().m_46207_(GameRules.f_46132_);
        BlockPos wanted = BlockPos.m_274561_(handAfterRise.f_82479_,
                this.m_20186_(), handAfterRise.f_82481_);
        // The footprint is half the boss's width plus 0.3.
        double footprint = this.m_20205_() * 0.5 + 0.3;
        BlockState block = null;
        BlockPos source = null;
        search:
        for (int ring = 0; ring <= 2; ring++) {
            for (int x = -ring; x <= ring; x++) for (int z = -ring; z <= ring; z++) {
                // Only the ring's border is visited: 1 cell for ring 0, 8 for ring 1 and 16 for
                // ring 2.
                if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                // Never rip out the floor he stands on.
                if (Math.abs(wanted.m_123341_() + x + 0.5 - this.m_20185_()) < footprint
                        && Math.abs(wanted.m_123343_() + z + 0.5 - this.m_20189_()) < footprint) continue;
                for (int y = 0; y >= -2; y--) {
                    BlockPos pos = wanted.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    if (takeable(level, pos, state)) {
                        block = state;
                        source = pos;
                    }
                    break; // first solid block below decides
                }
                if (source != null) break search;
            }
        }
        // Without a source, the debris starts 1 block below the hand target.
        Vec3 ripAt = source != null ? Vec3.m_82539_(source) : handAfterRise.m_82492_(0.0, 1.0, 0.0);
        // When it comes free it takes the floor under it: a pit appears.
        if (block == null) {
            // With no takeable block, a fixed default state flies and nothing is removed.
            block = Blocks.f_50652_.m_49966_();
        } else if (grief && !ProtectedRegionRegistry.isProtected(level, source)) {
            level.m_7731_(source, block.m_60819_().m_76188_(), 3);
        }
        for (int i = 0; i < 4; i++) crumb(level, block, ripAt.m_82520_(0, 1.0, 0), 0.3, 0.14F);
        level.m_5594_(null, BlockPos.m_274446_(ripAt), block.m_60827_().m_56775_(),
                SoundSource.BLOCKS, 1.2F, 0.7F);
        Vec3 start = ripAt.m_82520_(0, 0.25, 0);
        // The rising debris follows a ballistic path that reaches the hand in BLOCK_RISE ticks.
        BossDebrisEntity rising = BossDebrisEntity.spawn(level, block, start,
                ballistic(start, handAfterRise.m_82492_(0.0, 0.375, 0.0), BLOCK_RISE), BLOCK_SIZE);
        risingBlock = rising.m_20148_();
    }

    /**
     * What he may rip up: no fluids, no block entities, nothing unbreakable
     * or harder than 50, and no block of this mod.
     */
    private static boolean takeable(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_60819_().m_76178_()) return false;
        // Blocks with block entities stay in place.
        if (state.m_155947_()) return false;
        float strength = state.m_60800_(level, pos);
        if (strength < 0.0f || strength > 50.0f) return false;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id == null || !id.m_135827_().equals("jujutsucraftaddon");
    }

	@Override
	protected void m_8024_() {
		super.m_8024_();
		// Runs after the superclass's version, and only while missiles exist.
		if (missiles.isEmpty() || !(m_9236_() instanceof ServerLevel level))
			return;
		Iterator<Missile> it = missiles.iterator();
		while (it.hasNext()) {
			Missile missile = it.next();
			// The counter in the one-element array is decremented in place.
			if (!(level.m_8791_(missile.id()) instanceof BossDebrisEntity block) || --missile.left()[0] <= 0) {
				it.remove();
				continue;
			}
			float damage = abilityDamage(missile.ability());
			if (missile.ability().equals("boss_sukuna_heian_throw_rocks")) {
				// block particle trail behind the thrown rock
				Vec3 tail = block.m_20182_().m_82520_(0, 0.375, 0);
				Vec3 velocity = block.m_20184_();
				for (int i = 0; i < 3; i++) {
					Vec3 p = tail.m_82546_(velocity.m_82490_(i / 3.0));
					level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, block.state()), p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.12, 0.12, 0.12, 0);
				}
				level.m_8767_(ParticleTypes.f_123759_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 1, 0.05, 0.05, 0.05, 0.01);
			}
			// The box is the debris hitbox stretched back along its velocity divided by 0.98 and
			// padded by 0.375, so it covers the path since the previous tick.
			AABB path = block.m_20191_().m_82369_(block.m_20184_().m_82490_(-1 / 0.98)).m_82400_(0.375);
			boolean struck = false;
			// missile.hit().add inside the filter both records the victim and passes only
			// first-time hits.
			for (LivingEntity victim : level.m_6443_(LivingEntity.class, path, v -> v != this && isHostileTo(v) && missile.hit().add(v.m_20148_()))) {
				damageTarget(victim, damage, 0.6);
				struck = true;
				if (FIGHT_LOG)
					System.out.println("BossFight block hit " + victim.m_6095_().m_147048_() + " " + missile.ability() + " gameTime=" + level.m_46467_());
			}
			// A hit, or m_20096_ or f_19862_ being set, shatters the block into six crumbs and
			// removes it.
			if (struck || block.m_20096_() || block.f_19862_) {
				for (int i = 0; i < 6; i++)
					crumb(level, block.state(), block.m_20182_().m_82520_(0, 0.375, 0), 0.28, 0.14f);
				level.m_5594_(null, block.m_20183_(), block.state().m_60827_().m_56775_(), SoundSource.BLOCKS, 1.4f, 0.8f);
				block.m_146870_();
				it.remove();
			}
		}
	}

	/**
	 * Launches a JJC object along the boss's facing through JJC's ranged-ammo setup,
	 * gives living objects the combat cooldown and cursed technique effects, and
	 * writes the flight data the object reads from its persistent data.
	 */
	private void launchJjcObject(Entity thrown) {
		if (thrown instanceof Mob mob)
			mob.m_21557_(false);
		thrown.m_20242_(false);
		thrown.m_20331_(false);
		// Speed is 6.5 by default along the boss's yaw and pitch; the stored power values are half
		// that speed on each axis.
		double speed = tuning("boss.heian.throw_speed", 6.5);
		float yaw = m_146908_();
		float pitch = m_146909_();
		Vec3 look = Vec3.m_82498_(pitch, yaw);
		SetRangedAmmoProcedure.execute(this, thrown);
		thrown.m_146922_(yaw);
		thrown.m_146926_(pitch);
		thrown.m_20256_(look.m_82490_(speed));
		if (thrown instanceof LivingEntity living) {
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 50, 0, false, false));
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
		}
		CompoundTag data = thrown.getPersistentData();
		data.m_128379_("canFly", true);
		data.m_128347_("skill", 1706.0);
		data.m_128347_("cnt1", 6.0);
		data.m_128347_("cnt6", -1.0);
		data.m_128347_("yaw", yaw);
		data.m_128347_("pitch", pitch);
		data.m_128347_("x_power", look.f_82479_ * speed * 0.5);
		data.m_128347_("y_power", look.f_82480_ * speed * 0.5);
		data.m_128347_("z_power", look.f_82481_ * speed * 0.5);
	}

	/** Sweeps each active strike's bone for contact, lifts victims of lifting moves and fires the ground shock. */
	private void tickHeavyMove(ServerLevel level, String action, HeavyMove move, int tick) {
		double radius = tuning("boss.heian.heavy_move_radius", 1.1);
		// Sword moves add weapon_reach, 1.6 more reach at defaults.
		double extension = tuning("boss.heian.heavy_move_extension", 1.6) + ("boss_sukuna_heian_weapon".equals(move.id()) ? tuning("boss.heian.weapon_reach", 1.6) : 0);
		for (Strike strike : move.strikes()) {
			// On a strike's first tick the victim set clears and one slash spawns; break stops
			// paired strikes that start together, as in heavy slam, from doing it twice.
			if (tick == strike.from()) {
				strikeVictims.clear();
				jjcStrike(level, contactPoint(action, strike.bone(), tick), false);
				break;
			}
		}
		for (Strike strike : move.strikes()) {
			// Every strike whose window contains the tick sweeps its bone, all sharing
			// strikeVictims.
			if (tick >= strike.from() && tick <= strike.to()) {
				int hit = sweepContactWithVictims(action, strike.bone(), tick, radius, extension, move.id(), strike.multiplier(), strike.knockback(), true, strikeVictims);
				if (hit != 0) {
					Vec3 pos = contactPoint(action, strike.bone(), tick);
					level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
					if (FIGHT_LOG)
						System.out.println("BossFight hit " + action + " bone=" + strike.bone() + " tick=" + tick + " hits=" + hit);
					// On a lifting move, every victim in the set, not only new ones, gains 0.75
					// upward speed on each tick that has a hit.
					if (move.lift() > 0)
						for (UUID id : strikeVictims)
							if (level.m_8791_(id) instanceof LivingEntity victim)
								setVictimMotion(victim, victim.m_20184_().m_82520_(0, tuning("boss.heian.uppercut_lift", 0.75), 0));
				}
			}
		}
		// A shockTick of -1 matches no action tick.
		if (tick == move.shockTick())
			groundShock(level, action, move, tick);
	}

	/** Ground wave around the first strike's contact point, hitting grounded visible targets not struck yet. */
	private void groundShock(ServerLevel level, String action, HeavyMove move, int tick) {
		Vec3 contact = contactPoint(action, move.strikes()[0].bone(), tick);
		// The shock's center is the first strike's contact point at the boss's foot height.
		Vec3 at = new Vec3(contact.f_82479_, m_20186_(), contact.f_82481_);
		double radius = tuning("boss.heian.ground_shock_radius", 3.5);
		BlockState floor = level.m_8055_(BlockPos.m_274446_(at).m_7495_());
		if (!floor.m_60795_())
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, floor), at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 40, radius * 0.4, 0.1, radius * 0.4, 0.2);
		level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11913_, SoundSource.HOSTILE, 1, 0.6f);
		// The box spans the radius horizontally and 2 blocks up and down. The squared check trims
		// it to a circle, and only victims passing m_20096_ and m_142582_ are hit.
		for (LivingEntity victim : level.m_6443_(LivingEntity.class, new AABB(at, at).m_82377_(radius, 2, radius), this::isHostileTo)) {
			if (strikeVictims.contains(victim.m_20148_()) || !victim.m_20096_() || !m_142582_(victim))
				continue;
			double dx = victim.m_20182_().f_82479_ - at.f_82479_;
			double dz = victim.m_20182_().f_82481_ - at.f_82481_;
			if (dx * dx + dz * dz > radius * radius)
				continue;
			strikeVictims.add(victim.m_20148_());
			// Shock damage is half the move's ability damage, with 0.8 knockback.
			boolean hurt = damageTargetInCombo(victim, abilityDamage(move.id()) * 0.5f, 0.8);
			if (FIGHT_LOG)
				System.out.println("BossFight shock " + action + " hurt=" + hurt);
		}
	}

	private void tickMelee(ServerLevel level, String action, int tick, String ability, boolean combo) {
		// The bone follows the clip name: sword clips use the right main hand, kicks the foot, and
		// punches the hand on the named side.
		boolean kick = action.contains("kick_");
		String side = action.endsWith("left") ? "left" : "right";
		String bone = action.startsWith("jjc_sword_to_") ? "main_hand_right" : (kick ? "foot_" : "main_hand_") + side;
		double radius = tuning(kick ? "boss.heian.kick_radius" : "boss.heian.punch_radius", kick ? 0.7 : 0.95);
		double extension = tuning(ability.equals("boss_sukuna_heian_cleave_rush") ? "boss.heian.rush_extension" : kick ? "boss.heian.kick_extension" : "boss.heian.punch_extension",
				ability.equals("boss_sukuna_heian_cleave_rush") ? 2.4 : kick ? 1.6 : 1.9);
		int hit = 0;
		if (tick >= 1 && tick <= 3)
			hit = sweepContact(action, bone, tick, radius, extension, ability, kick ? 1.1f : 1.0f, combo ? kick ? 0.5 : 0.03 : kick ? 1.3 : 0.6, combo);
		if (FIGHT_LOG && hit > 0)
			System.out.println("BossFight hit " + action + " tick=" + tick + " hits=" + hit);
		// The slash visual spawns once, on tick 2.
		if (tick == 2)
			jjcStrike(level, contactPoint(action, bone, tick), combo);
		if (hit > 0) {
			Vec3 pos = contactPoint(action, bone, tick);
			level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
		}
	}

	/**
	 * Spawns a JJC attack strike entity as the slash visual at the contact point,
	 * facing the boss's direction; combo strikes get random yaw/pitch variance.
	 */
	private void jjcStrike(ServerLevel level, Vec3 at, boolean combo) {
		// The strike visual's size is twice 1.6, so 3.2. Combo strikes vary yaw by ±22.5 and pitch
		// by ±11.25 degrees and use idle1 or idle2; others use idle3.
		double range = 1.6;
		float yaw = m_146908_();
		float pitch = m_146909_();
		if (combo) {
			yaw += (float) (f_19796_.m_188500_() * 45 - 22.5);
			pitch += (float) (f_19796_.m_188500_() * 22.5 - 11.25);
		}
		EntityAttackStrikeEntity strike = JujutsucraftModEntities.ENTITY_ATTACK_STRIKE.get().m_20615_(level);
		if (strike != null) {
			strike.m_7678_(at.f_82479_, at.f_82480_ - strike.m_20206_() * 0.5, at.f_82481_, yaw, pitch);
			strike.m_5616_(yaw);
			strike.m_5618_(yaw);
			strike.m_21557_(true);
			strike.m_20331_(true);
			strike.setTexture("slash_white");
			AttributeInstance size = strike.m_21051_(JujutsucraftModAttributes.SIZE.get());
			if (size != null)
				size.m_22100_(2.0 * range);
			strike.setAnimation("idle" + (combo ? 1 + f_19796_.m_188503_(2) : 3));
			level.m_7967_(strike);
		}
		level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12317_, SoundSource.HOSTILE, (float) range, 1);
		level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12558_, SoundSource.HOSTILE, (float) (range * 0.25), 1);
	}

	private boolean eligibleGrabTarget(LivingEntity victim) {
		// Eligible means hostile, in the same level, with three m_ checks false, m_213877_ false,
		// at most 1.5 wide (m_20205_) and at most 3.2 tall (m_20206_).
		return isHostileTo(victim) && victim.m_9236_() == m_9236_()
				&& !victim.m_213877_() && !victim.m_20159_() && !victim.m_5803_() && !victim.m_21254_()
				&& victim.m_20205_() <= 1.5 && victim.m_20206_() <= 3.2;
	}

	private boolean grabCanReach(LivingEntity victim) {
		// Tests whether the left lower hand, swept over cleave-grab ticks 4 to 8 as if the boss
		// faced the victim, crosses the victim's box grown by 0.6.
		Vec3 relative = victim.m_20182_().m_82546_(m_20182_());
		float facing = (float) Math.toDegrees(Math.atan2(-relative.f_82479_, relative.f_82481_));
		AABB contact = victim.m_20191_().m_82400_(tuning("boss.heian.grab_contact", 0.6));
		for (int tick = 5; tick <= 8; tick++) {
			Vec3 old = m_20182_().m_82549_(BossAnimationData.point(animationProfile(), "cleave_grab_boss", "lower_hand_left", tick - 1).m_82524_((float) Math.toRadians(180 - facing)));
			Vec3 current = m_20182_().m_82549_(BossAnimationData.point(animationProfile(), "cleave_grab_boss", "lower_hand_left", tick).m_82524_((float) Math.toRadians(180 - facing)));
			if (contact.m_82390_(old) || contact.m_82371_(old, current).isPresent())
				return true;
		}
		return false;
	}

	private boolean claimedByAnother(LivingEntity victim, long now) {
		// True only while another UUID holds the claim and its expiry lies after now; the boss's
		// own claim and an expired one do not count.
		CompoundTag data = victim.getPersistentData();
		return data.m_128403_("JJKURBossGrabOwner") && !m_20148_().equals(data.m_128342_("JJKURBossGrabOwner")) && data.m_128454_("JJKURBossGrabUntil") > now;
	}

	private void tickCleaveGrab(ServerLevel level, int tick) {
		// Tick 1 clears old holds, resets the sequence, and records health and the damage budget.
		if (tick == 1) {
			releaseGrab();
			grabSequence.reset();
			grabAttempted = false;
			grabOpeningHealth = m_21223_();
			grabDamageBudget = abilityDamage("boss_sukuna_heian_cleave_grab");
			level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.8f, 0.65f);
		}
		// m_21224_, m_21525_, a Stun effect, a skill value of -999 or less, or the loss of 2.5% of
		// max health ends the grab.
		boolean interrupted = m_21224_() || m_21525_()
				|| m_21023_(JujutsucraftModMobEffects.STUN.get()) || getPersistentData().m_128459_("skill") <= -999;
		if (interrupted || grabOpeningHealth - m_21223_() >= m_21233_() * tuning("boss.heian.grab_break_hp", 0.025)) {
			finishAction();
			return;
		}

		Vec3 hand = contactPoint("cleave_grab_boss", "lower_hand_left", tick);
		// One capture try per action, on ticks BossGrabSequence.canCapture allows. The hand's path
		// since last tick is cut at the first block, and the nearest unclaimed victim touching it
		// that passes m_142582_ and has no block before its center takes the contact hit.
		if (grabbedVictim == null && !grabAttempted && BossGrabSequence.canCapture(tick)) {
			Vec3 old = contactPoint("cleave_grab_boss", "lower_hand_left", tick - 1);
			BlockHitResult obstruction = level.m_45547_(new ClipContext(old, hand, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			Vec3 limit = obstruction.m_6662_() == HitResult.Type.MISS ? hand : obstruction.m_82450_();
			double radius = tuning("boss.heian.grab_contact", 0.6);
			LivingEntity best = null;
			double bestDistance = Double.MAX_VALUE;
			for (LivingEntity victim : level.m_6443_(LivingEntity.class, new AABB(old, limit).m_82400_(radius), this::eligibleGrabTarget)) {
				if (!m_142582_(victim) || claimedByAnother(victim, level.m_46467_()))
					continue;
				AABB hitbox = victim.m_20191_().m_82400_(radius);
				Vec3 contact = hitbox.m_82390_(old) ? old : hitbox.m_82371_(old, limit).orElse(null);
				if (contact == null)
					continue;
				if (level.m_45547_(new ClipContext(old, victim.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS)
					continue;
				double distance = old.m_82557_(contact);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = victim;
				}
			}
			if (best != null) {
				grabAttempted = true;
				float before = best.m_21223_() + best.m_6103_();
				boolean hit = damageTargetInCombo(best, BossGrabSequence.contactDamage(grabDamageBudget), 0.0);
				// The catch holds only if health plus m_6103_ fell, the victim still qualifies,
				// m_21224_ is false, and the action is still the cleave grab after the hit.
				if (hit && best.m_21223_() + best.m_6103_() < before && eligibleGrabTarget(best) && !m_21224_() && "cleave_grab_boss".equals(getActiveAction())) {
					grabbedVictim = best.m_20148_();
					previousGrabPosition = best.m_20182_();
				}
			}
		}

		if (grabbedVictim == null)
			return;
		if (!(level.m_8791_(grabbedVictim) instanceof LivingEntity victim) || !eligibleGrabTarget(victim) || !m_142582_(victim) || claimedByAnother(victim, level.m_46467_())) {
			finishAction();
			return;
		}
		Vec3 center = victim.m_20191_().m_82399_();
		double held = center.m_82557_(hand);
		double movement = previousGrabPosition == null ? 0 : victim.m_20182_().m_82557_(previousGrabPosition);
		// The grab also breaks when a block lies between the hand and the victim's center.
		if (BossGrabSequence.broken(held, tuning("boss.heian.grab_escape", 2), movement, grabOpeningHealth - m_21223_(), m_21233_(), tuning("boss.heian.grab_break_hp", 0.025), interrupted)
				|| level.m_45547_(new ClipContext(hand, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
			finishAction();
			return;
		}
		previousGrabPosition = victim.m_20182_();

		if (tick >= BossGrabSequence.RELEASE) { // the final throw lands on tick 24; the grab ends from there on
			if (tick == BossGrabSequence.RELEASE) {
				boolean hit = damageTargetInCombo(victim, BossGrabSequence.releaseDamage(grabDamageBudget), 0.0);
				if (hit) {
					BossCleaveVisualEntity.spawn(level, center, m_146908_(), 90, 55, 0.55f);
					setVictimMotion(victim, Vec3.m_82498_(0, m_146908_()).m_82490_(0.65).m_82520_(0, 0.18, 0));
					level.m_5594_(null, m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1, 0.7f);
				}
			}
			releaseGrab();
			return;
		}

		victim.getPersistentData().m_128362_("JJKURBossGrabOwner", m_20148_());
		victim.getPersistentData().m_128356_("JJKURBossGrabUntil", level.m_46467_() + 3);
		// The victim is pulled toward a point 0.35 ahead of the hand and 15% of its height lower,
		// at 40% of the gap plus 20% of its own motion, limited through BossCombatMath.speedScale
		// by grab_pull_speed 0.35.
		Vec3 target = hand.m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(0.35)).m_82520_(0, -victim.m_20206_() * 0.15, 0);
		Vec3 motion = target.m_82546_(center).m_82490_(0.4).m_82549_(victim.m_20184_().m_82490_(0.2));
		double cap = tuning("boss.heian.grab_pull_speed", 0.35);
		motion = motion.m_82490_(BossCombatMath.speedScale(motion.f_82479_, motion.f_82480_, motion.f_82481_, cap));
		if (!level.m_45756_(victim, victim.m_20191_().m_82383_(motion))) {
			finishAction();
			return;
		}
		// A cut that fails to damage ends the grab; every third cut from FIRST_CUT spawns a
		// visual, alternating ±40 roll by tick parity.
		if (grabSequence.takeCut(tick)) {
			if (!damageTargetInCombo(victim, BossGrabSequence.cutDamage(grabDamageBudget), 0.0)) {
				finishAction();
				return;
			}
			if ((tick - BossGrabSequence.FIRST_CUT) % 3 == 0) {
				BossCleaveVisualEntity.spawn(level, center, m_146908_(), 90, tick % 2 == 0 ? 40 : -40, 0.3f);
				level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.55f, 1.15f);
			}
			if (!victim.m_6084_() || m_21224_()) {
				finishAction();
				return;
			}
		}
		setVictimMotion(victim, motion);
	}

	private void releaseGrab() {
		// Clears LEG_HELD, both claims and the grab state.
		f_19804_.m_135381_(LEG_HELD, -1);
		releaseClaim(grabbedVictim);
		releaseSecondVictim();
		grabbedVictim = null;
		previousGrabPosition = null;
	}

	private void releaseSecondVictim() {
		releaseClaim(secondVictim);
		secondVictim = null;
	}

	private void releaseClaim(@Nullable UUID id) {
		// A claim is removed only where this boss still owns it, so a newer holder keeps its
		// claim.
		if (id != null && m_9236_() instanceof ServerLevel server && server.m_8791_(id) instanceof LivingEntity victim) {
			CompoundTag data = victim.getPersistentData();
			if (data.m_128403_("JJKURBossGrabOwner") && m_20148_().equals(data.m_128342_("JJKURBossGrabOwner"))) {
				data.m_128473_("JJKURBossGrabOwner");
				data.m_128473_("JJKURBossGrabUntil");
			}
		}
	}

    private void tickCleaveStorm(ServerLevel level, int t) {
        // Two mark-and-strike rounds: ticks 6 and 16 mark up to 12 visible enemies, and ticks 10
        // and 20 strike each mark.
        double range = tuning("boss.heian.cleave_range", 16.0);
        if (t == 6 || t == 16) {
            cleaveMarks.clear();
            for (LivingEntity enemy : visibleEnemies(range)) {
                if (cleaveMarks.size() >= 12) break;
                Vec3 point = enemy.m_20191_().m_82399_();
                cleaveMarks.put(enemy.m_20148_(), point);
                BossCleaveVisualEntity.spawn(level, point, m_146908_(), 90f, t == 6 ? -40f : 40f, .18f);
            }
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .7f, .6f);
        }
        if (t == 10 || t == 20) {
            for (Map.Entry<UUID, Vec3> mark : cleaveMarks.entrySet()) {
                Vec3 point = mark.getValue();
                BossCleaveVisualEntity.spawn(level, point, m_146908_(), 90f,
                        t == 10 ? -40f : 40f, .75f);
                // A marked enemy is hit only if its center is still within 1 block of the mark, it
                // is within range and it passes m_142582_; the second round adds 0.9 knockback.
                if (level.m_8791_(mark.getKey()) instanceof LivingEntity victim
                        && victim.m_20191_().m_82399_().m_82557_(point) <= 1.0
                        && m_20270_(victim) <= range && m_142582_(victim)) {
                    damageTargetInCombo(victim, abilityDamage("boss_sukuna_heian_cleave_storm"), t == 20 ? .9 : 0);
                }
            }
            cleaveMarks.clear();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.1f, .9f);
        }
    }

    private void tickSpiderweb(ServerLevel level, int t) {
        // Tick 12 chips the ground on a 12-point ring at full range. Ticks 18, 22 and 26 cut rings
        // at 40, 70 and 100% of range, which is 5.6, 9.8 and 14 blocks by default.
        if (t == 1) {
            cutVictims.clear();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12554_,
                    SoundSource.HOSTILE, .8f, .8f);
        }
        double range = tuning("boss.heian.spiderweb_range", 14.0);
        if (t == 12) {
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0;
                Vec3 candidate = m_20182_().m_82520_(Math.cos(angle) * range, 0,
                        Math.sin(angle) * range);
                Vec3 grounded = groundedPoint(level, candidate);
                if (grounded != null) spawnGroundChip(level, grounded);
            }
        }
        if (t != 18 && t != 22 && t != 26) return;
        double radius = range * (t == 18 ? .4 : t == 22 ? .7 : 1.0);
        Vec3 center = groundedPoint(level, m_20182_());
        if (center == null) return;
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6.0;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 point = groundedPoint(level, center.m_82549_(direction.m_82490_(radius)));
            // Ring points more than 1.6 above or below the center are skipped.
            if (point != null && !(Math.abs(point.f_82480_ - center.f_82480_) > 1.6)) {
                BossCleaveVisualEntity.spawn(level, point,
                        (float) -Math.toDegrees(angle), 0f, 0f, .55f);
                spawnGroundChip(level, point);
            }
        }
        for (LivingEntity enemy : nearbyEnemies(radius)) {
            // Each enemy on the ground within the ring and within 1.6 of the center's height is
            // cut once per action.
            if (cutVictims.contains(enemy.m_20148_()) || !enemy.m_20096_()) continue;
            double dx = enemy.m_20185_() - center.f_82479_;
            double dz = enemy.m_20189_() - center.f_82481_;
            if (dx * dx + dz * dz > radius * radius
                    || Math.abs(enemy.m_20186_() - center.f_82480_) > 1.6) continue;
            if (damageTarget(enemy, abilityDamage("boss_sukuna_heian_cleave_spiderweb"), 1.1)) {
                cutVictims.add(enemy.m_20148_());
            }
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_12555_,
                SoundSource.HOSTILE, 1f, 1f);
    }

    private void tickDismantle(ServerLevel level, int t, @Nullable LivingEntity target, boolean world) {
        // The world variant reads its contact points 30 ticks later in the world-cut clip and uses
        // the wider, longer tuning.
        String clip = world ? "world_cut_boss" : "dismantle_boss";
        int offset = world ? 30 : 0;
        if (t == 1) {
            cutVictims.clear();
            dismantleOrigin = null;
            lockedAim = null;
            dismantleBlocked = false;
            dismantleRange = world
                    ? tuning("boss.heian.world_range", 48.0)
                    : tuning("boss.heian.dismantle_range", 32.0);
            dismantleWidth = tuning("boss.heian.dismantle_half_width", 4.0)
                    * (world ? 1.25 : 1.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .8f, .55f);
        }
        // The aim locks on tick 5, leading the target by 4 for the world cut and by 2 otherwise.
        if (t == 5 && target != null) lockedAim = predictedAim(target, world ? 4.0 : 2.0);
        if (t == 6) {
            Vec3 origin = contactPoint(clip, "main_hand_right", t + offset);
            Vec3 aim = lockedAim == null
                    ? origin.m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(dismantleRange))
                    : lockedAim;
            spawnCleavePreview(level, origin, aim, dismantleRange, 0, .08f, .2f);
        }
        if (t == 8) {
            dismantleOrigin = contactPoint(clip, "main_hand_right", t + offset);
            Vec3 towardAim = lockedAim == null
                    ? Vec3.m_82498_(0, m_146908_())
                    : lockedAim.m_82546_(dismantleOrigin);
            dismantleDirection = towardAim.m_82556_() < .001
                    ? Vec3.m_82498_(0, m_146908_())
                    : towardAim.m_82541_();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.3f, .75f);
        }
        if (t < 8 || t > 23 || dismantleOrigin == null || dismantleBlocked) return;
        // The cut moves one sixteenth of the range per tick from t 8 to 23, which is 2 blocks per
        // tick at range 32, and stops at the first block it hits.
        double step = dismantleRange / 16.0;
        Vec3 from = dismantleOrigin.m_82549_(dismantleDirection.m_82490_((t - 8) * step));
        Vec3 to = from.m_82549_(dismantleDirection.m_82490_(step));
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) { to = hit.m_82450_(); dismantleBlocked = true; }
        float yaw = (float) Math.toDegrees(Math.atan2(-dismantleDirection.f_82479_, dismantleDirection.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.asin(dismantleDirection.f_82480_));
        BossCleaveVisualEntity.spawnWave(level, to, yaw, 90f - pitch,
                (float) (dismantleWidth * .5));
        // right is direction × up and up is right × direction; for a vertical direction the cross
        // product vanishes and the x axis is taken.
        Vec3 right = dismantleDirection.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < .001) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = right.m_82537_(dismantleDirection).m_82541_();
        double reached = to.m_82546_(from).m_82526_(dismantleDirection);
        for (LivingEntity enemy : level.m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(dismantleWidth), this::isHostileTo)) {
            if (cutVictims.contains(enemy.m_20148_()) || !m_142582_(enemy)) continue;
            Vec3 center = enemy.m_20191_().m_82399_();
            Vec3 relative = center.m_82546_(from);
            AABB hitbox = enemy.m_20191_();
            double hx = hitbox.m_82362_() / 2, hy = hitbox.m_82376_() / 2, hz = hitbox.m_82385_() / 2;
            double ahead = relative.m_82526_(dismantleDirection);
            // Enemies behind the origin are skipped.
            if (center.m_82546_(dismantleOrigin).m_82526_(dismantleDirection) < 0) continue;
            // projectionExtent gives the hitbox's half-size along an axis, so a thick enemy counts
            // once its edge enters the slab.
            if (ahead < -projectionExtent(dismantleDirection, hx, hy, hz)
                    || ahead > reached) continue;
            double projectedHalfWidth = dismantleWidth
                    + projectionExtent(right, hx, hy, hz);
            if (Math.abs(relative.m_82526_(right)) > projectedHalfWidth) continue;
            // The slab is 0.35 thick on each side of the cut plane, plus the hitbox's extent.
            double projectedHalfHeight = .35 + projectionExtent(up, hx, hy, hz);
            if (Math.abs(relative.m_82526_(up)) > projectedHalfHeight) continue;
            BlockHitResult wall = level.m_45547_(new ClipContext(dismantleOrigin, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (wall.m_6662_() != HitResult.Type.MISS) continue;
            cutVictims.add(enemy.m_20148_());
            // World cuts multiply damage by the 1.5 chant bonus.
            damageTarget(enemy, abilityDamage(world ? "boss_sukuna_heian_world_dismantle" : "boss_sukuna_heian_dismantle")
                    * (world ? (float) tuning("boss.heian.world_chant_bonus", 1.5) : 1f), 1.2);
        }
    }

    private void tickCrossCleave(ServerLevel level, int t, @Nullable LivingEntity target) {
        // Two lines at ticks 8 and 12 from different hands with roll ±35; separate victim sets let
        // one enemy take both.
        if (t == 1) {
            crossCleaveAim = null;
            crossCleaveFirstVictims.clear();
            crossCleaveSecondVictims.clear();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .85f, .6f);
        }
        if (t == 5 && target != null) crossCleaveAim = predictedAim(target, 2.0);
        if (t == 6) {
            double range = tuning("boss.heian.cross_cleave_range", 20.0);
            Vec3 rightStart = contactPoint("dismantle_boss", "main_hand_right", 8);
            Vec3 leftStart = contactPoint("dismantle_boss", "lower_hand_left", 12);
            Vec3 aim = crossCleaveAim == null
                    ? m_20182_().m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(range))
                    : crossCleaveAim;
            spawnCleavePreview(level, rightStart, aim, range, 35, .07f, .2f);
            spawnCleavePreview(level, leftStart, aim, range, -35, .07f, .2f);
        }
        if (t != 8 && t != 12) return;
        String hand = t == 8 ? "main_hand_right" : "lower_hand_left";
        Vec3 start = contactPoint("dismantle_boss", hand, t);
        Vec3 aim = crossCleaveAim == null
                ? start.m_82549_(Vec3.m_82498_(0, m_146908_())
                .m_82490_(tuning("boss.heian.cross_cleave_range", 20.0))) : crossCleaveAim;
        fireCleaveLine(level, start, aim,
                tuning("boss.heian.cross_cleave_range", 20.0),
                tuning("boss.heian.cross_cleave_radius", .35), "boss_sukuna_heian_cross_cleave",
                t == 8 ? crossCleaveFirstVictims : crossCleaveSecondVictims,
                t == 8 ? 35f : -35f, 0);
        level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                SoundSource.HOSTILE, 1.1f, t == 8 ? .78f : .92f);
    }

    private void tickCleaveToFlame(ServerLevel level, int t, @Nullable LivingEntity target) {
        // The cut at tick 8 slows victims for 20 ticks; at the end of the cut clip the bow clip
        // starts and the aim locks, and the arrow flies at draw tick 26.
        int cutTicks = clipTicks("dismantle_boss");
        if (t == 1) {
            cleaveFlameCutAim = null;
            fireAim = null;
            cleaveFlameVictims.clear();
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .8f, .72f);
        }
        if (t == 5 && target != null) cleaveFlameCutAim = predictedAim(target, 2.0);
        if (t == 8) {
            Vec3 start = contactPoint("dismantle_boss", "main_hand_right", t);
            Vec3 aim = cleaveFlameCutAim == null
                    ? start.m_82549_(Vec3.m_82498_(0, m_146908_())
                    .m_82490_(tuning("boss.heian.cleave_flame_range", 30.0))) : cleaveFlameCutAim;
            fireCleaveLine(level, start, aim,
                    tuning("boss.heian.cleave_flame_range", 30.0),
                    tuning("boss.heian.cleave_flame_slash_radius", .4), "boss_sukuna_heian_cleave_flame",
                    cleaveFlameVictims, 12f, 20);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1f, .84f);
        }
        if (t == cutTicks) {
            // Once the cut clip ends, switch to the bow clip and lock the arrow's aim.
            selectActionClip("divine_flame_bow_boss");
            fireAim = target == null ? null : predictedAim(target, 5.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_11874_,
                    SoundSource.HOSTILE, 1f, .65f);
        }
        int drawTick = t - cutTicks;
        if (drawTick >= 8 && drawTick <= 25 && drawTick % 3 == 0) {
            Vec3 nock = contactPoint("divine_flame_bow_boss", "main_hand_left", drawTick);
            Vec3 drawHand = contactPoint("divine_flame_bow_boss", "main_hand_right", drawTick);
            for (int i = 0; i <= 6; i++) {
                Vec3 point = drawHand.m_165921_(nock, i / 6.0);
                level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_FLAME.get(),
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
                if (i % 3 == 0) level.m_8767_(
                        JujutsucraftModParticleTypes.PARTICLE_FIRE_SPARK.get(),
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
            }
        }
        if (drawTick == 26) {
            Vec3 muzzle = contactPoint("divine_flame_bow_boss", "main_hand_left", drawTick);
            Vec3 aim = fireAim == null
                    ? muzzle.m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(40)) : fireAim;
            BossTechniqueProjectile.shoot(this, muzzle, aim, true, "boss_sukuna_heian_cleave_flame");
        }
    }

    private void tickDismantleFan(ServerLevel level, int t, @Nullable LivingEntity target) {
        final int releaseTick = 8;
        // Warning ticks are clamped to 1 to 6, so the preview spawns on tick 2 to 7, 1 to 6 ticks
        // before the release on tick 8; tick 2 at the default.
        int warningTicks = Math.max(1, Math.min(6,
                (int) Math.round(tuning("boss.heian.dismantle_fan_warning_ticks", 6.0))));
        if (t == 1) {
            dismantleFanVictims.clear();
            dismantleFanAim = target == null ? null : predictedAim(target, 2.0);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, .65f, .52f);
        }
        if (t == releaseTick - warningTicks) spawnDismantleFan(level, releaseTick, true);
        if (t == releaseTick) {
            spawnDismantleFan(level, releaseTick, false);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.25f, .82f);
        }
    }

    private void spawnDismantleFan(ServerLevel level, int contactTick, boolean preview) {
        Vec3 center = contactPoint("dismantle_boss", "main_hand_right", contactTick);
        Vec3 aim = dismantleFanAim == null
                ? center.m_82549_(Vec3.m_82498_(0, m_146908_())) : dismantleFanAim;
        Vec3 baseDirection = aim.m_82546_(center);
        baseDirection = baseDirection.m_82556_() < .00001
                ? Vec3.m_82498_(0, m_146908_())
                : baseDirection.m_82541_();
        double range = tuning("boss.heian.dismantle_fan_range", 18.0);
        // Five lines at -2 to 2 times the spread, which is at least 20 degrees, so ±40 at the
        // default; the hit tolerance is at most 0.25.
        double radius = Math.min(.25, tuning("boss.heian.dismantle_fan_tolerance", .25));
        double spread = Math.max(20.0, tuning("boss.heian.dismantle_fan_angle_step", 20.0));
        for (int i = -2; i <= 2; i++) {
            Vec3 direction = baseDirection.m_82524_((float) Math.toRadians(i * spread));
            // Each endpoint sits range - 3 ahead, at least 1.
            Vec3 endpoint = center.m_82549_(direction.m_82490_(Math.max(1.0, range - 3.0)));
            if (preview) {
                spawnCleavePreview(level, center, endpoint, range, i * 9f, .055f, .18f);
            } else {
                fireCleaveLine(level, center, endpoint, range, radius,
                        "boss_sukuna_heian_dismantle_fan", dismantleFanVictims, i * 9f, 0);
            }
        }
    }

    private void spawnCleavePreview(ServerLevel level, Vec3 origin, Vec3 endpoint, double range,
            float roll, float width, float alpha) {
        Vec3 delta = endpoint.m_82546_(origin);
        Vec3 direction = delta.m_82556_() < .00001
                ? Vec3.m_82498_(0, m_146908_()) : delta.m_82541_();
        // Length is 3 past the endpoint, at least 4 and at most range + 4, and cut at the first
        // block: an endpoint 10 away at range 20 gives 13.
        double requestedLength = Math.min(range + 4, Math.max(4, delta.m_82553_() + 3));
        Vec3 intended = origin.m_82549_(direction.m_82490_(requestedLength));
        BlockHitResult hit = level.m_45547_(new ClipContext(origin, intended,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.m_6662_() == HitResult.Type.MISS ? intended : hit.m_82450_();
        double length = origin.m_82554_(end);
        // A line shorter than 0.05 is not drawn.
        if (length < .05) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.asin(direction.f_82480_));
        BossCleaveVisualEntity.spawnLine(level, origin.m_165921_(end, .5), yaw, 90f - pitch,
                roll, (float) length, width, alpha);
    }

    private void fireCleaveLine(ServerLevel level, Vec3 origin, Vec3 endpoint, double range,
            double radius, String abilityId, Set<UUID> victims, float roll, int slowTicks) {
        Vec3 delta = endpoint.m_82546_(origin);
        Vec3 direction = delta.m_82556_() < .00001
                ? Vec3.m_82498_(0, m_146908_()) : delta.m_82541_();
        double requestedLength = Math.min(range + 4, Math.max(4, delta.m_82553_() + 3));
        Vec3 intended = origin.m_82549_(direction.m_82490_(requestedLength));
        BlockHitResult wall = level.m_45547_(new ClipContext(origin, intended,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = wall.m_6662_() == HitResult.Type.MISS ? intended : wall.m_82450_();
        double length = origin.m_82554_(end);
        if (length < .05) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.asin(direction.f_82480_));
        BossCleaveVisualEntity.spawnLine(level, origin.m_165921_(end, .5), yaw, 90f - pitch,
                roll, (float) length, .22f);
        for (LivingEntity enemy : level.m_6443_(LivingEntity.class,
                new AABB(origin, end).m_82400_(radius), this::isHostileTo)) {
            if (victims.contains(enemy.m_20148_())) continue;
            AABB bounds = enemy.m_20191_().m_82400_(radius);
            if (!(bounds.m_82390_(origin) || bounds.m_82371_(origin, end).isPresent())) continue;
            BlockHitResult blocked = level.m_45547_(new ClipContext(origin, enemy.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (blocked.m_6662_() != HitResult.Type.MISS) continue;
            victims.add(enemy.m_20148_());
            if (damageTargetInCombo(enemy, abilityDamage(abilityId), .2) && slowTicks > 0) {
                enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 0));
            }
        }
    }

    private static double projectionExtent(Vec3 axis, double halfX, double halfY, double halfZ) {
        return Math.abs(axis.f_82479_) * halfX + Math.abs(axis.f_82480_) * halfY + Math.abs(axis.f_82481_) * halfZ;
    }

	/** ground contact point below the desired position, or null if there is none within reach. */
	@Nullable
	private Vec3 groundedPoint(ServerLevel level, Vec3 desired) {
		if (!level.m_46749_(BlockPos.m_274446_(desired))) {
			return null; // unloaded chunk
		}
		BlockHitResult hit = level.m_45547_(new ClipContext(desired.m_82520_(0, 3, 0), desired.m_82520_(0, -5, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		return hit.m_6662_() == HitResult.Type.MISS ? null : hit.m_82450_().m_82520_(0, 0.04D, 0);
	}

	/** block-dust chips at a ground point. */
	private void spawnGroundChip(ServerLevel level, Vec3 point) {
		BlockState ground = level.m_8055_(BlockPos.m_274561_(point.f_82479_, point.f_82480_ - 0.08D, point.f_82481_));
		if (!ground.m_60795_()) {
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), point.f_82479_,
					point.f_82480_ + 0.04D, point.f_82481_, 2, 0.08D, 0.03D, 0.08D, 0.025D);
		}
	}

	@Override
	protected void onActionFinished() {
		if ("phase_scene".equals(getActiveAction()) && !m_9236_().m_5776_()) {
			finishPhaseScene();
		}
		if ("lose_arms".equals(getActiveAction()) && m_9236_() instanceof ServerLevel server) {
			dropArms(server);
			finishPhaseScene();
		}
		if ("hiten_spear".equals(getActiveAction()) && m_9236_() instanceof ServerLevel server) {
			// the spear was never thrown: toss it away
			if (!hitenLost) {
				tossHiten(server, null);
			}
			phaseEndPending = false;
			phase3Intro = 1;
			phase3Wait = 0;
			domainNext = true;
		}
		if ("phase3_intro".equals(getActiveAction())) {
			phase3Intro = 2;
			domain2Next = true;
		}
		if (m_9236_() instanceof ServerLevel server) {
			if (risingBlock != null && server.m_8791_(risingBlock) instanceof BossDebrisEntity rising) {
				rising.m_146870_();
			}
			if (!heldBlock().m_60795_()) {
				BossDebrisEntity.spawn(server, heldBlock(), contactPoint("throw_block_left", "main_hand_left", 0),
						Vec3.f_82478_, BLOCK_SIZE);
			}
		}
		risingBlock = null;
		f_19804_.m_135381_(HELD_BLOCK, Blocks.f_50016_.m_49966_());
		if (ownJjcSkill != 0.0 && getPersistentData().m_128459_("skill") == ownJjcSkill) {
			getPersistentData().m_128347_("skill", 0.0);
			m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		}
		ownJjcSkill = 0.0;
		if ("run_grab".equals(getActiveAction())) {
			m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		}
		releaseGrab();
		cutVictims.clear();
		cleaveMarks.clear();
		crossCleaveFirstVictims.clear();
		crossCleaveSecondVictims.clear();
		cleaveFlameVictims.clear();
		dismantleFanVictims.clear();
		strikeVictims.clear();
		dismantleOrigin = null;
		lockedAim = null;
		crossCleaveAim = null;
		cleaveFlameCutAim = null;
		dismantleFanAim = null;
		fireAim = null;
	}

	@Override
	protected String getSignatureAbilityId() {
		return "boss_sukuna_heian_cleave_spiderweb";
	}

	@Override
	protected boolean tracksActionTarget(String action, int tick) {
		HeavyMove heavy = HEAVY_MOVES.get(action);
		if (heavy != null) {
			return tick <= heavy.lockTick();
		}
		if (JJC_SKILLS.containsKey(action)) {
			return true;
		}
		if (action.equals("run_grab")) {
			return runGrabReachAt == 0;
		}
		if (action.equals("head_slam") || action.equals("leg_slam")) {
			return tick < HEAD_SLAM_GRAB_FROM;
		}
		if (action.equals("teleport_strike")) {
			return true;
		}
		if (action.equals("dismantle_net")) {
			return tick <= NET_CAST;
		}
		if (action.equals("cleave_release")) {
			return tick <= 7;
		}
		if (action.equals("weapon_lightning")) {
			return tick <= 8;
		}
		if (action.equals("phase_scene")) {
			return false;
		}
		if (action.equals("hiten_spear")) {
			// Tracking stops at the release tick used in tickHitenSpear.
			return tick <= clipTicks("roar") + 1 + SPEAR_RELEASE;
		}
		if (action.equals("phase3_intro")) {
			return false;
		}
		if (action.equals("lose_arms") || action.equals("final_blow")) {
			return false;
		}
		if (action.equals("throw_rocks")) {
			return tick <= clipTicks("pickup_block_left") + 1 + BLOCK_RELEASE;
		}
		if (action.equals("air_combo")) {
			return tick < AIR_KICK_HIT;
		}
		if (action.equals("debris_drop")) {
			return tick <= DEBRIS_CUT;
		}
		if (action.startsWith("got_hit")) {
			return false;
		}
		if (action.equals("cleave_grab_boss")) {
			return tick <= 3;
		}
		if (action.equals("four_arm_combo")) {
			return tick % 10 <= 3;
		}
		if (action.equals("cleave_rush")) {
			return tick <= 16 || (tick >= 20 && tick <= 23);
		}
		if (action.equals("world_dismantle")) {
			return tick <= 71;
		}
		if (action.equals("divine_flame")) {
			return tick <= 20;
		}
		if (action.equals("cross_cleave")) {
			return tick <= 5;
		}
		if (action.equals("cleave_to_flame")) {
			return tick <= 5 || tick == clipTicks("dismantle_boss");
		}
		if (action.equals("dismantle_fan")) {
			return tick <= 1;
		}
		if (action.startsWith("jjc_")) {
			return tick <= 2;
		}
		return tick <= 5;
	}
	
	@Override
	protected void applyFactionFlags() {

		getPersistentData().m_128473_("JujutsuSorcerer");

		getPersistentData().m_128473_("CursedSpirit");

		getPersistentData().m_128379_("CurseUser", true);

		getPersistentData().m_128347_("UseCursedTechnique", 1.0D);

	}

	@Override
	protected int getDeathAnimationTicks() {
		return clipTicks("death");
	}

	@Override
	protected double meleeStopDistance() {
		return tuning("boss.heian.melee_stop_distance", 2.6D);
	}

	@Override
	protected int getBasicAttackDuration() {
		return clipTicks(getBasicAttackAction());
	}
	
	@Override
	protected String getBasicAttackAction() {
		return armed(BASIC_COMBO[basicCombo]);
	}
	
	/** swaps punch and kick clips for sword swings when LogicSwordProcedure reports a blade in hand. */
	private String armed(String clip) {
		if ((clip.startsWith("jjc_punch_") || clip.startsWith("jjc_kick_")) && LogicSwordProcedure.execute(this)) {
			return clip.endsWith("_left") ? "jjc_sword_to_left" : "jjc_sword_to_right";
		}
		return clip;
	}
	
	@Override
	protected void onBasicAttackStarted() {
		basicCombo = (basicCombo + 1) % BASIC_COMBO.length;
	}
	
	@Override
	protected String getBasicAttackAbilityId() {
		return "boss_sukuna_heian_attack";
	}

	/** health stays at 1 unless death is allowed; reaching it queues the phase end. */
	@Override
	public void m_21153_(float health) {
		if (!m_9236_().m_5776_() && health < 1.0F && !allowDeath && m_21223_() > 0.0F) {
			super.m_21153_(1.0F);
			if (phase3Intro != 1) {
				phaseEndPending = true;
			}
			return;
		}
		super.m_21153_(health);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		boolean bypass = source.m_269533_(DamageTypeTags.f_268738_);
		if ("final_blow".equals(getActiveAction()) && !bypass) {
			// only a direct Hiten hit aimed at the head finishes him
			if (!m_9236_().m_5776_() && finalState() == 1 && source.m_7639_() instanceof Player player) {
				if (source.m_7640_() == player && player.m_21205_().m_150930_(JujutsucraftModItems.HITEN.get())
						&& aimsAtHead(player)) {
					finalStab(player);
				}
			}
			return false;
		}
		if (("phase_scene".equals(getActiveAction()) || "hiten_spear".equals(getActiveAction())
				|| "phase3_intro".equals(getActiveAction())
				|| "lose_arms".equals(getActiveAction())) && !bypass) {
			return false;
		}
		allowDeath = bypass;
		float before = m_21223_();
		try {
			boolean hurt = super.m_6469_(source, amount);
			if (hurt && m_9236_() instanceof ServerLevel server && before - m_21223_() > m_21233_() * 0.05F) {
				sayMaybe(server, "getroffen", 0.6D); // voice line for hits over 5% of max health
			}
			return hurt;
		} finally {
			allowDeath = false;
		}
	}

	public int storyPhase() {
		return storyPhase;
	}

	/** roars, then throws the Hiten at the nearest hostile player or the target. */
	private void tickHitenSpear(ServerLevel server, @Nullable LivingEntity target, int time) {
		int afterKneel = clipTicks("roar");
		m_20334_(0.0, m_20184_().f_82480_, 0.0);
		if (time == 6) {
			say(server, "phase2", 0);
		}
		if (time == afterKneel + 1) {
			selectActionClip("throw_single_right");
		}
		if (time == afterKneel + 1 + SPEAR_RELEASE && !hitenLost) {
			Player magnet = server.m_5788_(m_20185_(), m_20186_(), m_20189_(), 48.0,
					p -> p instanceof LivingEntity living && isHostileTo(living)
							&& EntitySelector.f_20406_.test(p));
			LivingEntity prey = magnet != null ? magnet : target;
			Vec3 hand = contactPoint("throw_single_right", "main_hand_right", SPEAR_RELEASE);
			Vec3 aim = prey != null ? prey.m_20182_().m_82520_(0.0, prey.m_20206_() * 0.5, 0.0)
					: hand.m_82549_(m_20154_().m_82490_(16.0));
			// solve the launch velocity so the spear reaches the aim point under drag and gravity
			int duration = Math.max(3, (int) Math.ceil(hand.m_82554_(aim) / 3.0));
			double series = (1 - Math.pow(0.99, duration)) / 0.01;
			double rate = 0.0;
			double drag = 0.0;
			for (int i = 0; i < duration; i++) {
				drag += rate;
				rate = rate * 0.99 - 0.05;
			}
			Vec3 velocity = new Vec3((aim.f_82479_ - hand.f_82479_) / series,
					(aim.f_82480_ - hand.f_82480_ - drag) / series,
					(aim.f_82481_ - hand.f_82481_) / series);
			if (prey != null) {
				m_7618_(EntityAnchorArgument.Anchor.EYES, prey.m_146892_());
			}
			ThrownHitenEntity.launch(server, this, hand, velocity,
					abilityDamage("boss_sukuna_heian_hiten_spear"));
			loseHiten();
			server.m_5594_(null, m_20183_(), SoundEvents.f_12520_, SoundSource.HOSTILE, 2.0F, 0.6F);
			if (FIGHT_LOG) {
				System.out.println("BossFight hiten spear auf " + (prey == null ? "nichts" : prey.m_6095_().m_147048_())
						+ " gameTime=" + server.m_46467_());
			}
		}
	}

	/** throws the held Hiten away without damage. */
	private void tossHiten(ServerLevel server, @Nullable Vec3 velocity) {
		if (hitenLost || !m_21205_().m_150930_(JujutsucraftModItems.HITEN.get())) {
			// nothing to throw: the Hiten counts as lost
			hitenLost = true;
			return;
		}
		float facing = m_146908_() * 0.017453292F;
		Vec3 outward = velocity != null ? velocity : new Vec3(-Mth.m_14089_(facing) * 0.5, 0.35, -Mth.m_14031_(facing) * 0.5);
		ThrownHitenEntity.launch(server, this, contactPoint("throw_single_right", "main_hand_right", 0), outward, 0.0F);
		loseHiten();
		if (FIGHT_LOG) {
			System.out.println("BossFight hiten weggeworfen gameTime=" + server.m_46467_());
		}
	}

	private void loseHiten() {
		hitenLost = true;
		m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
	}

	private void tickPhaseScene(ServerLevel server, int time) {
		m_20334_(0.0, m_20184_().f_82480_, 0.0);
		if (time == 44 && storyPhase == 1) {
			say(server, "phase1", 0);
		}
	}

	/** advances the story phase and restores full health. */
	private void finishPhaseScene() {
		storyPhase = Math.min(4, storyPhase + 1);
		phaseEndPending = false;
		super.m_21153_(m_21233_());
		if (FIGHT_LOG) {
			System.out.println("BossFight phase " + storyPhase + " beginnt, hp=" + Math.round(m_21223_())
					+ " gameTime=" + m_9236_().m_46467_());
		}
	}

	@Override
	public void m_6075_() {
		if (m_9236_().m_5776_()) {
			if ("leg_slam".equals(getActiveAction()) && f_19804_.m_135370_(LEG_HELD) >= 0) {
				LEG_HELD_CLIENT.put(f_19804_.m_135370_(LEG_HELD), m_9236_().m_46467_());
			}
		}
		if (!m_9236_().m_5776_()) {
			getPersistentData().m_128347_("cnt_target", m_5448_() != null ? 100.0D : 0.0D);
			if (!m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
				m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), Integer.MAX_VALUE, 19, false, false));
			}
			if (hitenLost) { // keep the main hand empty once the Hiten is gone
				if (!m_21205_().m_41619_()) {
					m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
				}
			} else if (!m_21205_().m_150930_(JujutsucraftModItems.HITEN.get())) {
				m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.HITEN.get()));
			}
			if (armsLost()) { // keep the off hand empty once the arms are lost
				if (!m_21206_().m_41619_()) {
					m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
				}
			} else if (!m_21206_().m_150930_(JujutsucraftModItems.SUPREME_MARTIAL_SOLUTION.get())) {
				m_8061_(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftModItems.SUPREME_MARTIAL_SOLUTION.get()));
			}

			// movement speed per story phase; the modifier is only replaced when the multiplier changes
			AttributeInstance speed = m_21051_(Attributes.f_22279_);
			double multiplier = storyPhase == 3 ? tuning("boss.heian.phase3_speed", 1.4D)
					: storyPhase >= 4 ? tuning("boss.heian.phase4_speed", 0.75D) : 1.0D;
			AttributeModifier active = speed == null ? null : speed.m_22111_(PHASE_SPEED);
			if (speed != null && (active == null ? multiplier != 1.0 : active.m_22218_() != multiplier - 1.0)) {
				if (active != null) {
					speed.m_22120_(PHASE_SPEED);
				}
				if (multiplier != 1.0) {
					speed.m_22118_(new AttributeModifier(PHASE_SPEED, "Heian phase speed", multiplier - 1.0,
							AttributeModifier.Operation.MULTIPLY_TOTAL));
				}
				if (FIGHT_LOG) {
					System.out.println("BossFight Phasen-Tempo x" + multiplier + " gameTime=" + m_9236_().m_46467_());
				}
			}
			if (TEST_PHASE > 0 && f_19797_ == 40) {
				storyPhase = TEST_PHASE;
				if (TEST_PHASE >= 3 && m_9236_() instanceof ServerLevel server) {
					tossHiten(server, null);
				}
				m_21153_(0.0F);
			}
			if (TEST_FINAL > 0 && f_19797_ == TEST_FINAL && storyPhase >= 4) {
				m_21153_(0.0F);
			}
			if (m_9236_() instanceof ServerLevel server) {
				tickUnbeatableDomain(server);
			}
			tickDomainAmplification();
			if (fugaArrowsLeft > 0 && m_9236_() instanceof ServerLevel server) {
				fugaArrowsLeft--;
				tickFugaArrows(server);
			}
			if (m_9236_() instanceof ServerLevel server) {
				tickSimpleDomain(server);
			}
			if (m_9236_() instanceof ServerLevel server) {
				tickVoiceLines(server);
			}
			if (netId != null && m_9236_() instanceof ServerLevel server) {
				tickNetHits(server);
			}
			f_19804_.m_135381_(SPEAKING, m_9236_().m_46467_() < speakUntil);
		}
		super.m_6075_();
		if (m_9236_() instanceof ServerLevel server && !m_21224_() && !m_21525_()) {
			if (finalState() == 0) {
				tickBloodRct(server);
			}
			if (phaseEndPending && !"phase_scene".equals(getActiveAction()) && !"hiten_spear".equals(getActiveAction())
					&& !"lose_arms".equals(getActiveAction()) && !"final_blow".equals(getActiveAction())) {
				if (!getActiveAction().isEmpty()) {
					finishAction(); // the triggering attack is cut short at the threshold
				}
				if (FIGHT_LOG) {
					System.out.println("BossFight phaseScene " + storyPhase + " gameTime=" + server.m_46467_());
				}
				if (storyPhase == 2 && !hitenLost) {
					startAction("hiten_spear", clipTicks("roar") + clipTicks("throw_single_right"), m_5448_());
				} else if (storyPhase == 3) {
					startAction("lose_arms", 50, m_5448_());
				} else if (storyPhase >= 4) {
					startFinal(server);
				} else {
					startAction("phase_scene", clipTicks("kneel_not_bad"), m_5448_());
				}
			}
			if (finalState() > 0 && getActiveAction().isEmpty()) {
				startAction("final_blow", 36000, m_5448_());
			}
			if (domainNext && getActiveAction().isEmpty() && m_5448_() != null) {
				// the pending flag holds until the domain cast actually starts
				if (startAction("sukuna_shrine", 120, m_5448_())) {
					domainNext = false;
					if (FIGHT_LOG) {
						System.out.println("BossFight domain nach Speer gameTime=" + server.m_46467_());
					}
				}
			}
			tickPhase3Flow(server);
		}
	}

	@Override
	public boolean m_21195_(MobEffect effect) {
		if (!this.m_9236_().m_5776_() && effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()
				&& !this.ownDomainEnd && !this.m_21224_() && this.m_21023_(effect)) {
			if (FIGHT_LOG)
				System.out.println("BossFight fremdes Ende seiner Domain verhindert gameTime=" + this.m_9236_().m_46467_());
			return false;
		}
		return super.m_21195_(effect);
	}

	@Override
	public boolean m_7301_(MobEffectInstance effect) {
		if (effect.m_19544_() == JujutsucraftModMobEffects.BRAIN_DAMAGE.get()) {
			if (FIGHT_LOG)
				System.out.println("BossFight Brain Damage abgewehrt gameTime=" + this.m_9236_().m_46467_());
			return false;
		}
		return super.m_7301_(effect);
	}

	@Override
	protected boolean rollBlackFlash(LivingEntity victim) {
		double chance = TEST_BLACK_FLASH >= 0 ? TEST_BLACK_FLASH : tuning("boss.heian.black_flash_chance", 0.08);
		return this.f_19796_.m_188500_() < chance * (this.m_21023_(JujutsucraftModMobEffects.ZONE.get()) ? 2 : 1);
	}

	@Override
	protected float blackFlashMultiplier() {
		return (float) tuning("boss.heian.black_flash_multiplier", 4.0);
	}

	@Override
	protected void onBlackFlash(ServerLevel level, LivingEntity victim) {
		EntityBlackFlashEntity flash = JujutsucraftModEntities.ENTITY_BLACK_FLASH.get().m_262496_(
				level, BlockPos.m_274561_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_()), MobSpawnType.MOB_SUMMONED);
		if (flash != null)
			flash.m_146922_(this.f_19796_.m_188501_() * 360.0F);
		this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 6000, 0, true, true));
		if (FIGHT_LOG)
			System.out.println("BossFight Black Flash auf " + victim.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
	}

	private void tickDomainAmplification() {
		if (this.f_19797_ % 5 != 0 || JJC_SKILLS.containsKey(this.getActiveAction()) || this.finalState() > 0)
			return;
		boolean infinity = false;
		boolean technique = false;
		for (LivingEntity enemy : visibleEnemies(16.0)) {
			infinity |= this.m_20270_(enemy) < 8.0F && enemy.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
			net.minecraft.nbt.CompoundTag data = enemy.getPersistentData();
			technique |= data.m_128459_("skill") % 100.0 > 2.0 && !data.m_128471_("attack")
					&& enemy.m_21023_(JujutsucraftModMobEffects.ATTACKING.get());
		}
		if (!infinity && !technique)
			return;
		MobEffectInstance strength = this.m_21124_(MobEffects.f_19600_);
		if (!this.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()) && FIGHT_LOG)
			System.out.println("BossFight Domain Amplification an (" + (infinity ? "Infinity" : "Technik") + ") gameTime=" + this.m_9236_().m_46467_());
		this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(), 20, strength == null ? 0 : strength.m_19564_(), false, true));
	}

	/** Übernimmt den ersten eigenen Flame Arrow und steuert danach die Fuga-Schüsse. */
	private boolean tickFourFugas(ServerLevel level, int tick) {
		if (tick == 1) {
			this.fugaCopied = false;
			this.fugaSplit = false;
			this.fugaShotsLeft = 0;
			say(level, "fuga", 0);
		}
		if (this.fugaCopied) {
			tickFugaArrows(level);
			if (!this.fugaSplit && tick >= FUGA_CHARGE && this.getPersistentData().m_128459_("skill") == JJC_SKILLS.get("sukuna_fuga")) {
				this.getPersistentData().m_128347_("skill", 0.0);
				this.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			}
			if (this.fugaSplit) {
				if (this.fugaShotsLeft == 0 && level.m_46467_() >= this.fugaNextShot)
					finishAction();
				return true;
			}
			return this.getPersistentData().m_128459_("skill") != JJC_SKILLS.get("sukuna_fuga") && !ownFugaArrows(level).isEmpty();
		}
		EntityType<?> arrow = fugaArrowType();
		if (arrow == null)
			return false;
		String me = this.m_20149_();
		List<LivingEntity> arrows = level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(10.0), entity -> entity.m_6095_() == arrow
				&& !entity.getPersistentData().m_128441_("JJKURBossOwner") && me.equals(entity.getPersistentData().m_128461_("OWNER_UUID")));
		if (arrows.isEmpty())
			return false;
		arrows.get(0).getPersistentData().m_128359_("JJKURBossOwner", me);
		this.fugaCopied = true;
		this.fugaArrowsLeft = 400;
		return false;
	}

	/** Hält die eigenen Pfeile aufgeladen, lenkt den ersten gezündeten Fuga und feuert danach drei Kopien. */
	private void tickFugaArrows(ServerLevel level) {
		List<LivingEntity> own = ownFugaArrows(level);
		double charge = tuning("boss.heian.fuga_charge", 200.0);
		own.forEach(arrow -> arrow.getPersistentData().m_128347_("cnt6", Math.max(arrow.getPersistentData().m_128459_("cnt6"), charge)));
		if (FIGHT_LOG) {
			for (LivingEntity arrow : own) {
				if (arrow.m_20088_().m_135370_(FlameArrowEntity.DATA_sync2) && !arrow.getPersistentData().m_128471_("JJKURBossBlastLogged")) {
					arrow.getPersistentData().m_128379_("JJKURBossBlastLogged", true);
					System.out.println("BossFight Fuga-Einschlag bei " + arrow.m_20183_().m_123344_() + " gameTime=" + level.m_46467_());
				}
			}
		}
		EntityDataAccessor<Boolean> sync = FlameArrowEntity.DATA_sync;
		if (!this.fugaSplit) {
			LivingEntity original = own.stream().filter(arrow -> arrow.m_20088_().m_135370_(sync)).findFirst().orElse(null);
			if (original == null)
				return;
			this.fugaSplit = true;
			aimFuga(original, visibleEnemies(48.0), 0);
			this.fugaShot = original.m_20240_(new net.minecraft.nbt.CompoundTag());
			this.fugaShotsLeft = 3;
			nextFugaDraw(level);
			return;
		}
		if (this.fugaShotsLeft == 0 || level.m_46467_() < this.fugaNextShot)
			return;
		EntityType<?> arrowType = fugaArrowType();
		Entity clone = arrowType == null ? null : arrowType.m_20615_(level);
		if (clone instanceof LivingEntity copy) {
			UUID uuid = clone.m_20148_();
			clone.m_20258_(this.fugaShot.m_6426_());
			clone.m_20084_(uuid);
			Vec3 launch = fugaLaunch();
			clone.m_7678_(launch.f_82479_, launch.f_82480_, launch.f_82481_, this.m_146908_(), 0.0F);
			copy.m_20088_().m_135381_(sync, true);
			aimFuga(copy, visibleEnemies(48.0), 4 - this.fugaShotsLeft);
			level.m_7967_(clone);
			this.fugaShotsLeft--;
			nextFugaDraw(level);
		} else
			this.fugaShotsLeft = 0;
	}

	private void nextFugaDraw(ServerLevel level) {
		this.fugaNextShot = level.m_46467_() + clipTicks("jjc_open");
		if (this.fugaShotsLeft > 0 && "sukuna_fuga".equals(this.getActiveAction()))
			selectActionClip("jjc_open");
	}

	private Vec3 fugaLaunch() {
		double yaw = Math.toRadians(this.m_146908_() + 90.0F);
		double pitch = Math.toRadians(this.m_146909_());
		double offset = 1.0F + this.m_20205_();
		return new Vec3(this.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * offset,
				this.m_20186_() + this.m_20206_() * 0.6 - Math.sin(pitch) * offset,
				this.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * offset);
	}

	private void aimFuga(LivingEntity arrow, List<LivingEntity> enemies, int index) {
		LivingEntity aim = enemies.isEmpty() ? this.m_5448_() : enemies.get(index % enemies.size());
		if (aim == null)
			return;
		Vec3 point = aim.m_20191_().m_82399_();
		if (index >= Math.max(1, enemies.size())) {
			Vec3 ahead = new Vec3(aim.m_20185_() - this.m_20185_(), 0, aim.m_20189_() - this.m_20189_()).m_82541_();
			Vec3 side = new Vec3(-ahead.f_82481_, 0, ahead.f_82479_);
			double spread = tuning("boss.heian.fuga_spread", 10.0);
			Vec3 feet = aim.m_20182_();
			Vec3 offset;
			if ((index % 3) == 1)
				offset = side.m_82490_(-spread);

			else if ((index % 3) == 2)
				offset = side.m_82490_(spread);

			else
				offset = ahead.m_82490_(spread);
			point = feet.m_82549_(offset);
		}
		net.minecraft.nbt.CompoundTag pd = arrow.getPersistentData();
		Vec3 power = new Vec3(pd.m_128459_("x_power"), pd.m_128459_("y_power"), pd.m_128459_("z_power"));
		double speed = power.m_82556_() > 0.0001 ? power.m_82553_() : 3.0;
		Vec3 d = point.m_82546_(arrow.m_20182_()).m_82541_().m_82490_(speed);
		pd.m_128347_("x_power", d.f_82479_);
		pd.m_128347_("y_power", d.f_82480_);
		pd.m_128347_("z_power", d.f_82481_);
		if (FIGHT_LOG)
			System.out.println("BossFight Fuga " + (index + 1) + " auf " + aim.m_6095_().m_147048_()
					+ " Punkt " + net.minecraft.core.BlockPos.m_274446_(point).m_123344_() + " von " + arrow.m_20183_().m_123344_()
					+ " gameTime=" + this.m_9236_().m_46467_());
	}

	@Nullable
	private static EntityType<?> fugaArrowType() {
		return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", "flame_arrow"));
	}

	private List<LivingEntity> ownFugaArrows(ServerLevel level) {
		EntityType<?> arrow = fugaArrowType();
		String me = this.m_20149_();
		return level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(160.0), entity -> entity.m_6095_() == arrow
				&& me.equals(entity.getPersistentData().m_128461_("JJKURBossOwner")));
	}

	private void endOwnDomain() {
		this.ownDomainEnd = true;
		try {
			this.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		} finally {
			this.ownDomainEnd = false;
		}
	}

	/** Hält die eigene Domain ungeschlagen und beendet fremde Domains in Reichweite. */
	private void tickUnbeatableDomain(ServerLevel level) {
		var domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
		if (this.m_21023_(domain)) {
			this.getPersistentData().m_128379_("Failed", false);
			this.getPersistentData().m_128379_("DomainDefeated", false);
		}
		double range = tuning("boss.heian.domain_cancel_range", 64.0);
		for (LivingEntity other : level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(range),
				entity -> entity != this && entity.m_21023_(domain))) {
			other.getPersistentData().m_128379_("Failed", false);
			other.getPersistentData().m_128379_("DomainDefeated", true);
			other.m_21195_(domain);
			if (FIGHT_LOG)
				System.out.println("BossFight fremde Domain beendet " + other.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
		}
	}

	@Override
	protected void m_7285_(MobEffectInstance effect) {
		super.m_7285_(effect);
		if (!this.m_9236_().m_5776_() && effect.m_19544_() == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
			this.getPersistentData().m_128347_("select", 0.0);
			this.getPersistentData().m_128347_("skill_domain", 0.0);
			if (FIGHT_LOG)
				System.out.println("BossFight domainRemoved left=" + effect.m_19557_() + " gameTime=" + this.m_9236_().m_46467_());
		}
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128405_("BossBasicCombo", this.basicCombo);
		tag.m_128405_("BossRoaredPhase", this.roaredPhase);
		tag.m_128405_("BossStoryPhase", this.storyPhase);
		tag.m_128379_("BossHitenLost", this.hitenLost);
		tag.m_128379_("BossDomainNext", this.domainNext);
		tag.m_128405_("BossPhase3Intro", this.phase3Intro);
		tag.m_128379_("BossWounded", this.wounded());
		tag.m_128379_("BossDomain2Next", this.domain2Next || this.domain2Pending);
		tag.m_128356_("BossDomain2Left", this.domain2Until > 0 ? this.domain2Until - this.m_9236_().m_46467_() : 0);
		tag.m_128379_("BossArmsLost", this.armsLost());
		tag.m_128405_("BossFinalState", this.finalState());
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		this.basicCombo = Math.floorMod(tag.m_128451_("BossBasicCombo"), BASIC_COMBO.length);
		this.storyPhase = Math.max(1, Math.min(4, tag.m_128451_("BossStoryPhase")));
		this.hitenLost = tag.m_128471_("BossHitenLost");
		this.domainNext = tag.m_128471_("BossDomainNext");
		this.phase3Intro = tag.m_128451_("BossPhase3Intro");
		this.f_19804_.m_135381_(WOUNDED, tag.m_128471_("BossWounded"));
		this.domain2Next = tag.m_128471_("BossDomain2Next");
		long left = tag.m_128454_("BossDomain2Left");
		this.domain2Until = left > 0 ? this.m_9236_().m_46467_() + left : 0;
		this.f_19804_.m_135381_(ARMS_LOST, tag.m_128471_("BossArmsLost"));
		this.f_19804_.m_135381_(FINAL_STATE, tag.m_128451_("BossFinalState"));
		this.roaredPhase = Math.max(1, tag.m_128451_("BossRoaredPhase"));
	}

}
