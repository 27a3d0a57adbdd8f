/*
 * Runs a server-side weapon-summoning technique. Portal casts open gate entities and fire weapon
 * projectiles in timed waves, and those weapons stay embedded where they land. A summon grants an
 * Ea item, and a charged Ea beam breaks blocks and hits entities. Live work sits in static lists
 * that onServerTick advances at the END phase in a fixed order: casts, projectiles, summons,
 * beams, remnants, delayed cleanups, then movement locks. A cast id ties a cast's projectiles and
 * remnants together for grouped cleanup. Per-player state lives in persistent NBT, so the Ea
 * charge needs beginEaCharge, then tickEaEnumaElish on each use tick, then castEaEnumaElish on
 * release.
 */
package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldSupport;
import com.fensafen.jujutsucraftaddon.procedures.GilgameshGateOfBabylonTechniqueProcedure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.common.Mod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import java.util.Iterator;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.joml.Vector3f;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.EaBeamVisualPacket;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;
import java.util.HashSet;
import java.util.Set;
import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import com.fensafen.jujutsucraftaddon.entity.EmbeddedWeaponEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.item.Items;
import com.fensafen.jujutsucraftaddon.entity.GilgameshGateEntity;
import com.fensafen.jujutsucraftaddon.entity.GilgameshWeaponProjectileEntity;
import com.fensafen.jujutsucraftaddon.entity.TechniqueBossCasterBridge;
import com.fensafen.jujutsucraftaddon.entity.TechniqueBossCasterPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.registries.ForgeRegistries;
import com.fensafen.jujutsucraftaddon.procedures.ZTargetSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Registered as an event-bus subscriber so the static onServerTick handler receives server ticks.
 * Most public methods here only queue work in the static lists or edit player NBT, and that
 * handler advances the queued work one tick at a time.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {

    /**
     * Kind of a GilgameshSkill. cast accepts only ATTACK skills and returns silently for CONFIG
     * and DOMAIN ones, so those two kinds never create an ActivePortalCast.
     */
    public enum GilgameshSkillType {
        ATTACK,
        CONFIG,
        DOMAIN
    }

    /**
     * NBT key for the portal layout variant. cast reads it and clamps it to 0..2, and
     * portalPositions uses it to pick a variant; for example, 2 moves Gate Shot portals to the
     * left shoulder.
     */
    private static final String NBT_PORTAL_PATTERN = "jjku_gilgamesh_portal_pattern";
    /**
     * NBT key for the portal side flag, flipped by cyclePortalPattern. In portalPositions, true
     * reverses placementForward, so gates placed at eye minus placementForward times back land in
     * front of the eye instead of behind it.
     */
    private static final String NBT_PORTAL_SIDE = "jjku_gilgamesh_portal_side_front";
    /**
     * Global cap on running portal casts. cast and spawnDomainRainPulse both check it before a new
     * cast is added, and a full list refuses the request.
     */
    private static final int MAX_ACTIVE_CASTS = 64;
    /**
     * Global projectile caps used as the base in remainingSpawnBudget. The domain value applies
     * while isDomainEmpowered is true for the caster, and a skill's own cap can only lower it.
     */
    private static final int MAX_ACTIVE_WEAPONS = 320;
    private static final int MAX_ACTIVE_WEAPONS_DOMAIN = 560;
    /**
     * Per-caster projectile caps, also used as bases in remainingSpawnBudget. A skill's own cap
     * can only lower them, because the two are combined with Math.min.
     */
    private static final int MAX_WEAPONS_PER_CASTER = 90;
    private static final int MAX_WEAPONS_PER_CASTER_DOMAIN = 180;
    /**
     * Embedded remnant caps. Before each new remnant, trimEmbeddedWeapons evicts the oldest
     * remnants until the global list is below 420 and the caster's own count is below 110.
     */
    private static final int MAX_STUCK_WEAPONS = 420;
    private static final int MAX_STUCK_WEAPONS_PER_CASTER = 110;
    /**
     * Base caps on queued shots per cast. pendingShotCap combines them with a per-skill cap by
     * Math.min, and launchWaveWeapons never queues shots past the result.
     */
    private static final int MAX_PENDING_SHOTS_PER_CAST = 120;
    private static final int MAX_PENDING_SHOTS_PER_CAST_DOMAIN = 220;
    /**
     * Caps on simultaneous Ea summons and Ea beams across all players. Over either cap the request
     * is refused with a message and no state changes.
     */
    private static final int MAX_ACTIVE_EA_MANIFESTS = 24;
    private static final int MAX_ACTIVE_EA_ATTACKS = 12;
    private static final boolean ENABLE_SIGNATURE_BLOCK_BREAK = true;
    /**
     * Radius and block budget for applySignatureGroundDestruction, which scans three layers of a
     * radius-4 disc and stops after 26 broken blocks.
     */
    private static final int SIGNATURE_BLOCK_BREAK_RADIUS = 4;
    private static final int SIGNATURE_BLOCK_BREAK_MAX_BLOCKS = 26;
    /**
     * Length of an Ea summon in ticks. The gate opens over the first 10 ticks and starts fading
     * after tick 54, over the last 8 ticks. The item is granted when the summon's tick reaches 62.
     */
    private static final int EA_SUMMON_DURATION_TICKS = 62;
    /**
     * A release shorter than 8 charge ticks fires nothing. castEaEnumaElish then only applies an
     * 18-tick cooldown, and the 500 CE already paid in beginEaCharge is not returned.
     */
    private static final int EA_ATTACK_MIN_CHARGE_TICKS = 8;
    /**
     * Charge ticks before the channel starts. Below 14, tickEaEnumaElish does nothing, so channel
     * progress runs over the 106 ticks from 14 to 120.
     */
    private static final int EA_CHANNEL_ARMUP_TICKS = 14;
    /**
     * Minimum gap in ticks between two channel steps, enforced through the last-beam tag. Steps
     * therefore run at most every other tick.
     */
    private static final int EA_CHANNEL_INTERVAL_TICKS = 2;
    /**
     * Charge tick at which the tick-based progress reaches 1. With the 14-tick arm-up, progress at
     * charge tick 67 is (67 - 14) / 106 = 0.5.
     */
    private static final int EA_ATTACK_FULL_CHARGE_TICKS = 120;
    /**
     * Ticks that must pass after a beam launch before another may start. They are measured from
     * the launch tick that launchEaBeam stores under the attack cooldown tag.
     */
    private static final int EA_ATTACK_COOLDOWN_TICKS = 64;
    /**
     * Ea costs: 500 CE is paid once when charging begins, and up to 1500 more is drawn during the
     * channel, for a total of at most 2000.
     */
    private static final int EA_ATTACK_START_COST = 500;
    private static final int EA_ATTACK_MAX_TOTAL_COST = 2000;
    private static final int EA_ATTACK_MAX_EXTRA_COST = EA_ATTACK_MAX_TOTAL_COST - EA_ATTACK_START_COST;
    /**
     * Window after full charge during which release still fires. It is also added to the 120
     * full-charge ticks to give a hard limit of 200 charge ticks, past which the channel
     * dissipates.
     */
    private static final int EA_FULL_RELEASE_WINDOW_TICKS = 80;
    private static final int EA_ATTACK_SEQUENCE_BASE_TICKS = 18;
    private static final int EA_ATTACK_SEQUENCE_EXTRA_TICKS = 8;
    /**
     * Energy ratio at which the beam switches to kill mode. An extra spend of 1499 of 1500 CE
     * gives 0.99933 and qualifies, while 1498 gives 0.99867 and does not.
     */
    private static final float EA_HITKILL_FULL_STACK_THRESHOLD = 0.999f;
    /**
     * Smallest hit-area scale. castEaEnumaElish maps the energy ratio linearly from this value to
     * 1.0, so half the extra CE gives 0.75.
     */
    private static final float EA_MIN_HIT_AREA_SCALE = 0.50f;
    /**
     * Most casts a caster may have running before spawnDomainRainPulse stops adding rain pulses.
     * Manual casts and earlier pulses are counted alike through ACTIVE_CAST_COUNTS.
     */
    private static final int DOMAIN_PLAYER_CAST_LIMIT = 3;
    /**
     * Technique id that isGilgameshUser compares against both technique slots of the player's
     * variables.
     */
    private static final double EA_CT_ID = GilgameshGateOfBabylonTechniqueProcedure.CT_ID;

    /**
     * Ticks a finished cast holds its gates open before collapsing them. It is also the delay
     * before the grouped cleanup when a cast loses its caster.
     */
    private static final int POST_CAST_CLEANUP_DELAY_TICKS = 12;
    /**
     * Delay before the grouped cleanup after removePlayerCasts force-stops a cast; the cast's
     * projectiles and remnants are discarded then.
     */
    private static final int FORCED_STOP_CLEANUP_DELAY_TICKS = 4;
    /**
     * Running casts. ACTIVE_CAST_COUNTS must mirror this list per caster, so adds and removes go
     * only through addActiveCast and removeActiveCast.
     */
    private static final List<ActivePortalCast> ACTIVE_CASTS = new ArrayList<>();
    private static final Map<UUID, Integer> ACTIVE_CAST_COUNTS = new HashMap<>();
    /**
     * Weapon projectiles that are emerging from a gate or in flight. spawnWeaponFromPortal adds
     * them, and onServerTick or a grouped cleanup removes them.
     */
    private static final List<ActiveWeaponProjectile> ACTIVE_WEAPONS = new ArrayList<>();
    /**
     * Embedded remnants in spawn order, oldest first, because spawnSingleEmbeddedWeapon only
     * appends. trimEmbeddedWeapons relies on this order to evict the oldest.
     */
    private static final List<EmbeddedWeaponRemnant> EMBEDDED_WEAPONS = new ArrayList<>();
    /**
     * Ea summons in progress. There is at most one per caster, because castEaManifest checks
     * belongsTo on every entry before adding.
     */
    private static final List<ActiveEaManifest> ACTIVE_EA_MANIFESTS = new ArrayList<>();
    /**
     * Ea beam attacks still growing. Each one ticks until its progress reaches 1 or its caster is
     * lost.
     */
    private static final List<ActiveEaBeamAttack> ACTIVE_EA_ATTACKS = new ArrayList<>();
    /**
     * Deferred cleanups keyed by cast instance id, so scheduling the same cast twice updates one
     * entry instead of adding another.
     */
    private static final Map<Long, PendingCastCleanup> PENDING_CAST_CLEANUPS = new HashMap<>();
    /**
     * Mirror of each pending cleanup's execute tick. spawnEmbeddedWeaponRemnant reads it so
     * remnants spawned after scheduling still live until the cleanup runs. Entries are removed
     * when the cleanup executes.
     */
    private static final Map<Long, Long> CAST_CLEANUP_TICKS = new HashMap<>();
    /**
     * Next cast instance id. Ids start at 1 and stay positive, because cleanup scheduling ignores
     * ids of 0 or below.
     */
    private static long NEXT_CAST_INSTANCE_ID = 1L;
    /**
     * Player NBT key holding the tick of the last accepted cast attempt; cast refuses another
     * attempt within 3 ticks of it.
     */
    private static final String TAG_CAST_COOLDOWN = "jjku_gilgamesh_last_cast";
    private static final int MIN_CAST_GAP_TICKS = 3;

    /**
     * NBT key for the 2-tick debounce in cyclePortalPattern, which reads and writes it through the
     * same literal string.
     */
    private static final String TAG_PATTERN_COOLDOWN = "jjku_gilgamesh_pattern_cd";
    /**
     * NBT key for the last Ea summon attempt; castEaManifest refuses another within 26 ticks.
     */
    private static final String TAG_EA_SUMMON_COOLDOWN = "jjku_gilgamesh_ea_summon_cd";
    /**
     * NBT key for the last Ea beam launch tick, read by isEaAttackOnCooldown. Both places use the
     * same literal string rather than this constant.
     */
    private static final String TAG_EA_ATTACK_COOLDOWN = "jjku_gilgamesh_ea_attack_cd";
    /**
     * True between a paid beginEaCharge and the next reset. castEaEnumaElish fires only if it was
     * set, so a release without a paid start does nothing.
     */
    private static final String TAG_EA_ATTACK_CHARGE_ACTIVE = "jjku_gilgamesh_ea_charge_active";
    /**
     * Extra CE drawn during the current channel, from 0 to 1500. The beam's energy ratio is this
     * value divided by 1500.
     */
    private static final String TAG_EA_CHANNEL_EXTRA_SPENT = "jjku_gilgamesh_ea_extra_spent";
    /**
     * Highest charge reached during the channel, so a release after charge stopped rising still
     * fires at the peak.
     */
    private static final String TAG_EA_CHANNEL_PEAK_CHARGE = "jjku_gilgamesh_ea_peak_charge";
    /**
     * Tick of the last channel step. It is reset to 0 so the first step after arm-up passes the
     * 2-tick interval check.
     */
    private static final String TAG_EA_CHANNEL_LAST_BEAM = "jjku_gilgamesh_ea_last_beam";
    /**
     * NBT key for the tick at which the post-launch movement lock ends. The lock code uses the
     * same string through EA_CAST_LOCK_UNTIL.
     */
    private static final String TAG_EA_ATTACK_LOCK_UNTIL = "jjku_gilgamesh_ea_lock_until";
    /**
     * Index of the next chant line to show, so each line appears once per channel.
     */
    private static final String TAG_EA_CHANNEL_CHANT_STEP = "jjku_gilgamesh_ea_chant_step";
    /**
     * Tick at which the extra spend first reached 1500, or 0 while it is not full. The 80-tick
     * release window counts from it.
     */
    private static final String TAG_EA_CHANNEL_FULL_READY_TICK = "jjku_gilgamesh_ea_full_ready_tick";
    // Total CE spent at which each chant line is shown.
    private static final int[] EA_CHANNEL_CHANT_TOTAL_COST_THRESHOLDS = {500, 860, 1180, 1520, 1820, EA_ATTACK_MAX_TOTAL_COST};
    /**
     * Chant lines shown in order as total spend crosses the threshold at the same index.
     * pushEaChannelLine indexes both arrays with one step, so the two arrays must keep the same
     * length.
     */
    private static final String[] EA_CHANNEL_CHANT_LINES = {
            "Gilgamesh: Ouca a origem da criacao.",
            "Gilgamesh: A espada da separacao desperta.",
            "Gilgamesh: O mundo comeca a se romper.",
            "Gilgamesh: Gire, Ea...",
            "Gilgamesh: Rasgue o ceu e a terra.",
            "Gilgamesh: Enuma Elish!"
    };
    /**
     * Domain keys written on every domain tick by onDomainTick and cleared by onDomainEnd. The
     * active flag and last tick drive isDomainEmpowered, and the radius and center steer where
     * rain pulses place their gates.
     */
    private static final String TAG_DOMAIN_ACTIVE = "jjku_gilgamesh_domain_active";
    private static final String TAG_DOMAIN_LAST_TICK = "jjku_gilgamesh_domain_last_tick";
    private static final String TAG_DOMAIN_RADIUS = "jjku_gilgamesh_domain_radius";
    private static final String TAG_DOMAIN_CENTER_X = "jjku_gilgamesh_domain_center_x";
    private static final String TAG_DOMAIN_CENTER_Y = "jjku_gilgamesh_domain_center_y";
    private static final String TAG_DOMAIN_CENTER_Z = "jjku_gilgamesh_domain_center_z";
    /**
     * Flight bookkeeping, set once per domain by ensureDomainFlight. onDomainEnd restores f_35936_
     * from the saved value only when this code owned the change.
     */
    private static final String TAG_DOMAIN_FLY_OWNED = "jjku_gilgamesh_domain_fly_owned";
    private static final String TAG_DOMAIN_PREV_MAYFLY = "jjku_gilgamesh_prev_mayfly";

    /**
     * Fallback pool of weapon stacks, built once when the class loads. chooseStack uses it only
     * when called with no preferred items.
     */
    private static final ItemStack[] VISUAL_WEAPONS = buildVisualWeaponPool();

    /**
     * Deferred discard of everything a cast left behind. processPendingCastCleanups runs it once
     * the stored level reaches executeTick.
     */
    private static final class PendingCastCleanup {
        private final ServerLevel level;
        private final long castInstanceId;
        private long executeTick;

        private PendingCastCleanup(ServerLevel level, long castInstanceId, long executeTick) {
            this.level = level;
            this.castInstanceId = castInstanceId;
            this.executeTick = executeTick;
        }

        /**
         * Only moves the execute tick later, so repeated scheduling keeps the latest deadline.
         * rescheduleCastCleanupSooner replaces the whole object when a deadline must move earlier.
         */
        private void extendTo(long tick) {
            this.executeTick = Math.max(this.executeTick, tick);
        }

        /**
         * True once the stored level's tick reaches the execute tick; a cleanup for another level
         * is judged by that level's own clock.
         */
        private boolean ready() {
            return level.m_46467_() >= executeTick;
        }
    }

    /**
     * Starts an attack skill for a player. The 3-tick gap is checked first, then the level type,
     * the player check and area protection. The timestamp is stored after those, so a request
     * turned away by the global cap still starts a new gap. A new cast replaces the caster's
     * earlier ones: removePlayerCasts force-stops them and their projectiles and remnants are
     * discarded 4 ticks later. Example: last cast at tick 100 and a request at 102 give 2 < 3, so
     * it is refused.
     */
    public static void cast(ServerPlayer player, GilgameshSkill skill) {
        if (player == null || skill == null || skill.type != GilgameshSkillType.ATTACK) return;

        long now = player.m_9236_().m_46467_();
        // A tag that was never written reads as 0, so the first cast on a fresh player passes
        // unless the level's tick is still below 3.
        long last = player.getPersistentData().m_128454_(TAG_CAST_COOLDOWN);
        if (now - last < MIN_CAST_GAP_TICKS) {
            player.m_5661_(Component.m_237113_("Gate ainda abrindo..."), true);
            return;
        }

        Level level = player.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!player.m_6084_()) return;
        // Protection is checked at the player's own block position, not where the portals will
        // appear.
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Gate of Babylon")) return;

        player.getPersistentData().m_128356_(TAG_CAST_COOLDOWN, now);

        if (ACTIVE_CASTS.size() >= MAX_ACTIVE_CASTS) {
            player.m_5661_(Component.m_237113_("Muitos portais ativos. Aguarde."), true);
            return;
        }

        // Replacing rather than stacking: every earlier cast of this caster is stopped before the
        // new one is added, so the per-caster count is at most 1 after a manual cast.
        removePlayerCasts(player.m_20148_());
        // Pattern is clamped to 0..2 so a stray NBT value still maps onto a layout branch in
        // portalPositions.
        int pattern = Mth.m_14045_(player.getPersistentData().m_128451_(NBT_PORTAL_PATTERN), 0, 2);
        boolean frontPortals = player.getPersistentData().m_128471_(NBT_PORTAL_SIDE);
        // Pattern and side are captured now; later changes to the player's NBT do not affect a
        // cast that is already running.
        ActivePortalCast cast = new ActivePortalCast(serverLevel, player.m_20148_(), skill, pattern, frontPortals);
        addActiveCast(cast);
        // Treasury Volley also gives the caster an 80-tick effect at amplifier 0 and plays a low
        // sound at the caster.
        if (skill == GilgameshSkill.TREASURY_VOLLEY) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 80, 0, false, false, true));
            serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.35f, 0.78f);
        }

        player.m_5661_(Component.m_237113_("Gate of Babylon: " + skill.displayName), false);
        serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11858_, SoundSource.PLAYERS, 0.65f, 1.2f);
    }

    /**
     * Reads the player's variables capability, using a fresh default PlayerVariables when it is
     * absent. It reports whether either technique slot equals EA_CT_ID by exact double comparison.
     */
    public static boolean isGilgameshUser(Player player) {
        if (player == null) return false;
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
        return vars.PlayerCurseTechnique == EA_CT_ID || vars.PlayerCurseTechnique2 == EA_CT_ID;
    }

    /**
     * Starts an Ea summon. The 26-tick cooldown is stamped before the duplicate, cap and
     * already-owned checks, so a refusal from any of them also restarts the cooldown. Each caster
     * may have one summon running, and none starts while hasEaItem finds the item in the scanned
     * inventory lists.
     */
    public static void castEaManifest(ServerPlayer player) {
        if (player == null || !isGilgameshUser(player)) return;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) return;

        long now = serverLevel.m_46467_();
        long last = player.getPersistentData().m_128454_(TAG_EA_SUMMON_COOLDOWN);
        // Example: a last attempt at 400 and a request at 420 give 20 < 26, so the request is
        // refused.
        if (now - last < 26L) {
            player.m_5661_(Component.m_237113_("Ea ainda está se manifestando."), true);
            return;
        }
        player.getPersistentData().m_128356_(TAG_EA_SUMMON_COOLDOWN, now);

        // One summon per caster, found by scanning the list, because summons are not counted per
        // caster anywhere else.
        for (ActiveEaManifest summon : ACTIVE_EA_MANIFESTS) {
            if (summon.belongsTo(player.m_20148_())) {
                player.m_5661_(Component.m_237113_("Portal da Ea já está aberto."), true);
                return;
            }
        }
        if (ACTIVE_EA_MANIFESTS.size() >= MAX_ACTIVE_EA_MANIFESTS) {
            player.m_5661_(Component.m_237113_("Muitos portais ativos. Aguarde."), true);
            return;
        }

        if (hasEaItem(player)) {
            player.m_5661_(Component.m_237113_("Você já possui a Ea."), true);
            return;
        }

        // create returns null only for a null level or caster, both ruled out above, and the check
        // keeps nulls out of the list.
        ActiveEaManifest summon = ActiveEaManifest.create(serverLevel, player);
        if (summon != null) {
            ACTIVE_EA_MANIFESTS.add(summon);
        }
    }

    /**
     * Opens an Ea channel and returns whether charging may proceed. If a channel is already active
     * it returns true without paying again, so repeated calls during one use cost nothing extra.
     * Otherwise it pays 500 CE all-or-nothing, then sets the active flag and zeroes every channel
     * tag so no state from an earlier channel leaks into this one.
     */
    public static boolean beginEaCharge(ServerPlayer player) {
        if (player == null || !isGilgameshUser(player)) return false;
        if (!(player.m_9236_() instanceof ServerLevel)) return false;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) return false;
        // The cooldown is checked before the active flag, so a channel cannot begin or be resumed
        // while a recent beam's cooldown runs.
        if (isEaAttackOnCooldown(player)) {
            player.m_5661_(Component.m_237113_("Ea ainda esta em recarga."), true);
            return false;
        }
        if (player.getPersistentData().m_128471_(TAG_EA_ATTACK_CHARGE_ACTIVE)) {
            return true;
        }
        // trySpendCursePower deducts nothing unless the full 500 is available, and a failed
        // payment leaves the channel tags untouched.
        if (!trySpendCursePower(player, EA_ATTACK_START_COST)) {
            player.m_5661_(Component.m_237113_("Energia amaldicoada insuficiente (" + EA_ATTACK_START_COST + " CE)."), true);
            return false;
        }
        // Every channel tag is reset here, so the last-beam tag of 0 lets the first step after
        // arm-up run at once.
        player.getPersistentData().m_128379_(TAG_EA_ATTACK_CHARGE_ACTIVE, true);
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_EXTRA_SPENT, 0);
        player.getPersistentData().m_128350_(TAG_EA_CHANNEL_PEAK_CHARGE, 0f);
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_LAST_BEAM, 0L);
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_CHANT_STEP, 0);
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_FULL_READY_TICK, 0L);
        return true;
    }

    /**
     * Advances the channel for one use tick of the held item. After the 14-tick arm-up, a step
     * runs at most every 2 ticks. It draws the extra CE the elapsed ticks call for, shows chant
     * lines, tracks the full-charge window, raises the peak charge, applies the charge effect and
     * wears the item. Abort paths reset the channel state, and most also call m_5810_, so a later
     * release finds no paid activation.
     */
    public static void tickEaEnumaElish(ServerPlayer player, ItemStack stack, int chargeTicks) {
        if (player == null || stack == null || stack.m_41619_()) return;
        if (!isGilgameshUser(player)) return;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        // Entering a protected area mid-channel ends it; CE already paid stays spent.
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) {
            resetEaChargeState(player);
            player.m_5810_();
            return;
        }
        // Without a paid beginEaCharge, the channel spends nothing and shows nothing.
        if (!player.getPersistentData().m_128471_(TAG_EA_ATTACK_CHARGE_ACTIVE)) return;

        // During the 14-tick arm-up nothing is spent or shown, so a short tap costs only the start
        // fee.
        if (chargeTicks < EA_CHANNEL_ARMUP_TICKS) {
            return;
        }
        // Past 200 charge ticks the channel ends, even if the full-charge window check below has
        // not fired.
        if (chargeTicks > EA_ATTACK_FULL_CHARGE_TICKS + EA_FULL_RELEASE_WINDOW_TICKS) {
            resetEaChargeState(player);
            player.m_5810_();
            player.m_5661_(Component.m_237113_("Canalizacao da Ea dissipou."), true);
            return;
        }

        long now = serverLevel.m_46467_();
        long lastBeam = player.getPersistentData().m_128454_(TAG_EA_CHANNEL_LAST_BEAM);
        // Throttles steps to one every 2 ticks; the stored tick is updated only when a step runs.
        if (now - lastBeam < EA_CHANNEL_INTERVAL_TICKS) {
            return;
        }
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_LAST_BEAM, now);

        // Target extra spend follows elapsed charge ticks: at charge tick 67 progress is 0.5, and
        // desiredExtraCost is round(0.5 * 1500) = 750.
        float tickProgress = Mth.m_14036_((float) (chargeTicks - EA_CHANNEL_ARMUP_TICKS)
                / Math.max(1, EA_ATTACK_FULL_CHARGE_TICKS - EA_CHANNEL_ARMUP_TICKS), 0f, 1f);
        int desiredExtraCost = Mth.m_14045_(Math.round(tickProgress * EA_ATTACK_MAX_EXTRA_COST),
                0, EA_ATTACK_MAX_EXTRA_COST);
        int extraSpent = Math.max(0, player.getPersistentData().m_128451_(TAG_EA_CHANNEL_EXTRA_SPENT));
        int needExtra = Math.max(0, desiredExtraCost - extraSpent);
        // Draws at most 90 CE per step and no more than the floor of the player's current CE.
        // Progress asks for about 14.2 CE per tick, about 28 per step, so the 90 cap matters only
        // when catching up. A player who runs short falls behind, and the beam ends weaker.
        if (needExtra > 0) {
            int spendNow = Math.min(needExtra, 90);
            int affordable = Math.min(spendNow, (int) Math.floor(currentCursePower(player)));
            if (affordable > 0 && trySpendCursePower(player, affordable)) {
                extraSpent += affordable;
            }
        }
        // The spent total is written back every step, even when nothing new was affordable, so
        // castEaEnumaElish always reads the amount actually paid.
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_EXTRA_SPENT, extraSpent);
        // Chant lines follow what was actually spent, not elapsed ticks.
        pushEaChannelLine(player, extraSpent);

        // The first step that reaches the full 1500 stamps the ready tick and plays the ready cue.
        // A later step more than 80 ticks after that ends the channel. Example: ready at 1000 and
        // a step at 1082 give 82 > 80, so the channel dissipates.
        if (extraSpent >= EA_ATTACK_MAX_EXTRA_COST) {
            long readyTick = player.getPersistentData().m_128454_(TAG_EA_CHANNEL_FULL_READY_TICK);
            if (readyTick <= 0L) {
                readyTick = now;
                player.getPersistentData().m_128356_(TAG_EA_CHANNEL_FULL_READY_TICK, readyTick);
                serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.95f, 0.74f);
                serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.55f, 0.70f);
                player.m_5661_(Component.m_237113_("Ea concluida. Libere em ate 4s."), true);
            } else if (now - readyTick > EA_FULL_RELEASE_WINDOW_TICKS) {
                resetEaChargeState(player);
                player.m_5810_();
                player.m_5661_(Component.m_237113_("Canalizacao da Ea dissipou."), true);
                return;
            }
        } else {
            // While not full, the ready tick is held at 0, so the window starts only once the
            // spend is complete.
            player.getPersistentData().m_128356_(TAG_EA_CHANNEL_FULL_READY_TICK, 0L);
        }

        // Displayed charge maps the energy ratio onto 0.28..1.0: half the extra spend gives 0.28 +
        // 0.5 * 0.72 = 0.64.
        float energyRatio = computeEaEnergyRatio(extraSpent);
        float charge = Mth.m_14036_(0.28f + energyRatio * 0.72f, 0.28f, 1.0f);
        // Peak charge only rises, and castEaEnumaElish fires at the larger of this peak and the
        // charge computed from energy.
        float peakCharge = Math.max(player.getPersistentData().m_128457_(TAG_EA_CHANNEL_PEAK_CHARGE), charge);
        player.getPersistentData().m_128350_(TAG_EA_CHANNEL_PEAK_CHARGE, peakCharge);
        // Charge selects the effect amplifier in applyEaLevitation and the durability cost in
        // damageEaDurability.
        applyEaLevitation(player, charge);
        damageEaDurability(player, stack, charge);
        // If the durability loss used up the stack, the channel is reset so no beam follows from
        // an item that is gone.
        if (stack.m_41619_()) {
            resetEaChargeState(player);
            return;
        }

        // The channel sound plays on the step that falls in the first two ticks of each 8-tick
        // window, so about once every 8 ticks. Its pitch rises with charge, from 0.60 to 0.73.
        if (now % 8L < EA_CHANNEL_INTERVAL_TICKS) {
            serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.45f, 0.55f + charge * 0.18f);
        }
    }

    /**
     * Fires the charged beam on release. It reads all channel state first and resets it at once,
     * so every return path below leaves a clean channel. The 500 CE start cost and any extra
     * already drawn stay spent on the refusal paths. Firing needs a paid activation, an unexpired
     * release window, between 8 and 200 charge ticks, and no active attack cooldown.
     */
    public static void castEaEnumaElish(ServerPlayer player, int chargeTicks) {
        if (player == null || !isGilgameshUser(player)) return;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) {
            resetEaChargeState(player);
            return;
        }

        // Channel values are copied into locals before the reset on the next lines wipes them.
        boolean activationPaid = player.getPersistentData().m_128471_(TAG_EA_ATTACK_CHARGE_ACTIVE);
        int extraSpent = Math.max(0, player.getPersistentData().m_128451_(TAG_EA_CHANNEL_EXTRA_SPENT));
        float peakCharge = Math.max(0f, player.getPersistentData().m_128457_(TAG_EA_CHANNEL_PEAK_CHARGE));
        long readyTick = player.getPersistentData().m_128454_(TAG_EA_CHANNEL_FULL_READY_TICK);
        long now = serverLevel.m_46467_();
        // Reset comes before any refusal, so even a refused release ends the channel.
        resetEaChargeState(player);
        if (!activationPaid) return;
        // A ready tick of 0 means the spend never filled, so only a completed channel can expire
        // here.
        if (readyTick > 0L && now - readyTick > EA_FULL_RELEASE_WINDOW_TICKS) {
            player.m_5661_(Component.m_237113_("A janela da Ea expirou."), true);
            return;
        }

        // Same 200-tick hard limit as the channel, for a release that arrives after it.
        if (chargeTicks > EA_ATTACK_FULL_CHARGE_TICKS + EA_FULL_RELEASE_WINDOW_TICKS) {
            player.m_5661_(Component.m_237113_("Canalizacao da Ea dissipou."), true);
            return;
        }

        // Too short a hold fires nothing and only applies an 18-tick cooldown through
        // CustomTechniqueScaffoldSupport.
        if (chargeTicks < EA_ATTACK_MIN_CHARGE_TICKS) {
            CustomTechniqueScaffoldSupport.applyCooldown(player, 18);
            return;
        }
        // Cooldown is checked again at release, because beginEaCharge returns true for a channel
        // that was already active without rechecking it.
        if (isEaAttackOnCooldown(player)) {
            player.m_5661_(Component.m_237113_("Ea ainda esta em recarga."), true);
            return;
        }

        // Example with 750 extra CE: ratio 0.5, energy charge 0.64, charge max(peak, 0.64), damage
        // 16 + 0.64 * 26 + 0.5 * 38 = 51.64, hit area 0.5 + 0.5 * 0.5 = 0.75, and not kill mode.
        // At the full 1500: charge 1.0, damage 16 + 26 + 38 = 80, hit area 1.0, and kill mode.
        float energyRatio = computeEaEnergyRatio(extraSpent);
        float energyCharge = computeEaChargeFromEnergy(extraSpent);
        float charge = Mth.m_14036_(Math.max(peakCharge, energyCharge), 0.28f, 1.0f);
        // Kill mode is reached only by a channel that drew essentially all 1500 extra CE.
        boolean hitKill = energyRatio >= EA_HITKILL_FULL_STACK_THRESHOLD;
        // Non-lethal damage is clamped to 8..96, and executeEaDamage clamps it again to 1..300.
        float nonLethalDamage = Mth.m_14036_(16.0f + charge * 26.0f + energyRatio * 38.0f, 8.0f, 96.0f);
        float hitAreaScale = Mth.m_14036_(EA_MIN_HIT_AREA_SCALE + (1.0f - EA_MIN_HIT_AREA_SCALE) * energyRatio,
                EA_MIN_HIT_AREA_SCALE, 1.0f);
        // The final true consumes one Ea item after a successful launch; a launch refused by the
        // beam cap consumes nothing.
        launchEaBeam(player, serverLevel, charge, hitKill, nonLethalDamage, hitAreaScale, true);
    }

    /**
     * Launches a full-power kill-mode beam directly, skipping the channel, all CE costs and item
     * consumption. It still respects area protection and the attack cooldown, and returns whether
     * the beam started.
     */
    public static boolean castEaAtMaxPower(ServerPlayer player) {
        if (player == null || !isGilgameshUser(player)) return false;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return false;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) return false;
        if (isEaAttackOnCooldown(player)) return false;
        return launchEaBeam(player, serverLevel, 1.0f, true, 96.0f, 1.0f, false);
    }

    /**
     * Maps charge ticks onto the same 0.28..1.0 curve the channel uses, but from elapsed ticks
     * instead of spent CE; tick 67 gives 0.64.
     */
    private static float computeEaChargeFromTicks(int chargeTicks) {
        float tickProgress = Mth.m_14036_((float) (chargeTicks - EA_CHANNEL_ARMUP_TICKS)
                / Math.max(1, EA_ATTACK_FULL_CHARGE_TICKS - EA_CHANNEL_ARMUP_TICKS), 0f, 1f);
        return Mth.m_14036_(0.28f + tickProgress * 0.72f, 0.28f, 1.0f);
    }

    /**
     * Clears every channel tag but leaves the attack cooldown and any movement lock as they are.
     */
    private static void resetEaChargeState(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128379_(TAG_EA_ATTACK_CHARGE_ACTIVE, false);
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_EXTRA_SPENT, 0);
        player.getPersistentData().m_128350_(TAG_EA_CHANNEL_PEAK_CHARGE, 0f);
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_LAST_BEAM, 0L);
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_CHANT_STEP, 0);
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_FULL_READY_TICK, 0L);
    }

    /**
     * Charge from spent energy on the 0.28..1.0 curve; 0 extra CE still gives 0.28.
     */
    private static float computeEaChargeFromEnergy(int extraSpent) {
        float energyRatio = computeEaEnergyRatio(extraSpent);
        return Mth.m_14036_(0.28f + energyRatio * 0.72f, 0.28f, 1.0f);
    }

    /**
     * Extra spend as a fraction of 1500, clamped to 0..1; negative input counts as 0.
     */
    private static float computeEaEnergyRatio(int extraSpent) {
        return Mth.m_14036_(Math.max(0, extraSpent) / (float) EA_ATTACK_MAX_EXTRA_COST, 0f, 1f);
    }

    private static void pushEaChannelLine(ServerPlayer player, int extraSpent) {
        if (player == null) return;

        int totalSpent = Mth.m_14045_(EA_ATTACK_START_COST + Math.max(0, extraSpent), EA_ATTACK_START_COST, EA_ATTACK_MAX_TOTAL_COST);
        int step = Mth.m_14045_(player.getPersistentData().m_128451_(TAG_EA_CHANNEL_CHANT_STEP), 0, EA_CHANNEL_CHANT_LINES.length);
        while (step < EA_CHANNEL_CHANT_LINES.length
                && totalSpent >= EA_CHANNEL_CHANT_TOTAL_COST_THRESHOLDS[step]) {
            player.m_5661_(Component.m_237113_(EA_CHANNEL_CHANT_LINES[step]), false);
            step++;
        }
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_CHANT_STEP, step);
    }

	/**
	 * Beam geometry scales linearly with charge. At charge 1.0 the range is 72 + 408 = 480 blocks,
	 * the radius 2.8 + 10.4 = 13.2 and the duration 18 + 8 = 26 ticks. At the 0.28 floor the range
	 * is about 186 blocks.
	 */
	private static final double EA_BEAM_BASE_RANGE = 72.0D;
	private static final double EA_BEAM_EXTRA_RANGE = 408.0D;
	/**
	 * Step count grows the same way, from 1800 to 12000; launchEaBeam passes the result to the
	 * attack as maxBlocks.
	 */
	private static final int EA_BEAM_BASE_MAX_STEPS = 1800;
	private static final int EA_BEAM_EXTRA_MAX_STEPS = 10200;
	private static final double EA_BEAM_BASE_RADIUS = 2.8D;
	private static final double EA_BEAM_EXTRA_RADIUS = 10.4D;
	private static final int EA_BEAM_BASE_DURATION = 18;
	private static final int EA_BEAM_EXTRA_DURATION = 8;
	/**
	 * After launch, the movement lock lasts the beam duration plus these 6 ticks, and at least 8
	 * ticks.
	 */
	private static final int EA_ATTACK_LOCK_EXTRA_TICKS = 6;
	/**
	 * Durability cost per channel step at charge 0.8 or more; lower charge costs 1.
	 */
	private static final int EA_DURABILITY_COST_CHARGED = 2;
	/**
	 * Same NBT key string as TAG_EA_ATTACK_LOCK_UNTIL. It holds the tick at which the lock ends,
	 * or 0 when there is none.
	 */
	private static final String EA_CAST_LOCK_UNTIL = "jjku_gilgamesh_ea_lock_until";

	/**
	 * Sets or extends the lock end to now plus the duration, clamped to 2..240. It never shortens
	 * a longer lock already in place, and applies the lock at once so it takes hold this tick.
	 */
	private static void applyEaAttackMovementLock(ServerPlayer player, int durationTicks) {
		if (player == null || durationTicks <= 0 || player.m_9236_() == null) {
			return;
		}

		// The clamp means a request of 1 still locks for 2 ticks and a request of 500 for only
		// 240.
		long now = player.m_9236_().m_46467_();
		long until = now + Mth.m_14045_(durationTicks, 2, 240);
		long previousUntil = player.getPersistentData().m_128454_(EA_CAST_LOCK_UNTIL);
		// Only a later end tick is written, so overlapping calls from the launch and from each
		// beam tick merge into the furthest deadline.
		if (until > previousUntil) {
			player.getPersistentData().m_128356_(EA_CAST_LOCK_UNTIL, until);
		}
		enforceEaAttackMovementLock(player, now, player.getPersistentData().m_128454_(EA_CAST_LOCK_UNTIL));
	}

	/**
	 * Applies one tick of the lock: sprinting and horizontal motion are cancelled and only a
	 * damped fall remains. It does nothing once the lock tick has passed.
	 */
	private static void enforceEaAttackMovementLock(ServerPlayer player, long now, long lockUntil) {
		if (player == null || player.m_9236_() == null || lockUntil <= now) {
			return;
		}

		// Stop sprinting.
		player.m_6858_(false);

		// Cancel horizontal motion; only a damped fall is allowed.
		Vec3 velocity = player.m_20184_();
		// When m_20096_ is true, vertical motion is zeroed; otherwise upward motion is dropped and
		// a fall keeps a quarter of its speed, so -0.8 becomes -0.2.
		double yLock = player.m_20096_() ? 0.0D : Math.min(0.0D, velocity.f_82480_ * 0.25D);
		player.m_20334_(0.0D, yLock, 0.0D);
		player.f_19864_ = true;
		player.f_19789_ = 0.0F;

		// Heavy slowness for the rest of the lock.
		int remaining = Mth.m_14045_((int) (lockUntil - now), 2, 20);
		// The effect runs for the remaining lock clamped to 2..20 ticks, so it is refreshed every
		// tick and runs out soon after the lock ends.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, remaining, 7, false, false, false));
	}

	/**
	 * Builds and registers a beam from the player's eye. The cap check comes before any state
	 * change. Then the cooldown is stamped, the attack added, the movement lock applied and the
	 * first tick run at once, so blocks and entities are hit on the launch tick. Example at charge
	 * 0.64: range 333.12, radius 9.456, duration 18 + round(5.12) = 23, a 29-tick lock and a
	 * scaffold cooldown of (int)(62 + 58.88) = 120.
	 */
	private static boolean launchEaBeam(ServerPlayer player, ServerLevel level, float chargeNorm, boolean hitKill,
			float nonLethalDamage, float hitAreaScale, boolean consumeEaItemOnSuccess) {
		if (player == null || level == null) {
			return false;
		}

		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_().m_82541_();
		// The origin sits 0.98 blocks ahead of the eye along the look direction.
		Vec3 origin = eye.m_82549_(look.m_82490_(0.98D));
		double range = EA_BEAM_BASE_RANGE + (EA_BEAM_EXTRA_RANGE * chargeNorm);
		int maxSteps = (int) Math.round(EA_BEAM_BASE_MAX_STEPS + (EA_BEAM_EXTRA_MAX_STEPS * (double) chargeNorm));
		double radius = EA_BEAM_BASE_RADIUS + (EA_BEAM_EXTRA_RADIUS * chargeNorm);
		int duration = EA_BEAM_BASE_DURATION + Math.round(chargeNorm * EA_BEAM_EXTRA_DURATION);
		// Right and up form a frame around the look direction. Looking straight up or down makes
		// the cross product vanish, so fixed axes are used instead.
		Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
		if (right.m_82556_() < 1.0E-4D) {
			right = new Vec3(1.0D, 0.0D, 0.0D);
		} else {
			right = right.m_82541_();
		}
		Vec3 up = right.m_82537_(look);
		if (up.m_82556_() < 1.0E-4D) {
			up = new Vec3(0.0D, 1.0D, 0.0D);
		} else {
			up = up.m_82541_();
		}
		// When the cap refuses, castEaEnumaElish has already reset the channel, so that charge is
		// gone; only the cooldown and the item stay untouched.
		if (ACTIVE_EA_ATTACKS.size() >= MAX_ACTIVE_EA_ATTACKS) {
			player.m_5661_(Component.m_237113_("Muitos feixes da Ea ativos. Aguarde."), true);
			return false;
		}

		// The launch tick becomes the start of the 64-tick attack cooldown that
		// isEaAttackOnCooldown reads.
		player.getPersistentData().m_128356_("jjku_gilgamesh_ea_attack_cd", level.m_46467_());
		ActiveEaBeamAttack attack = new ActiveEaBeamAttack(level, player.m_20148_(), origin, look, right, up, range, radius,
				maxSteps, chargeNorm, duration, hitKill, nonLethalDamage, hitAreaScale);
		ACTIVE_EA_ATTACKS.add(attack);
		// The lock lasts duration + 6 ticks, at least 8, and each attack tick keeps it at least 4
		// ticks ahead.
		applyEaAttackMovementLock(player, Math.max(8, duration + EA_ATTACK_LOCK_EXTRA_TICKS));
		// Ticking once here means the first stretch is destroyed and damaged immediately, before
		// onServerTick reaches the attack list.
		attack.tick();

		if (consumeEaItemOnSuccess) {
			consumeEaItemAfterUse(player);
		}

		level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS,
				0.94F, 0.52F + (0.10F * chargeNorm));
		level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS,
				0.80F, 0.56F + (0.08F * chargeNorm));
		// Scaffold cooldown grows with charge: 62 ticks at 0 and 154 at full charge.
		CustomTechniqueScaffoldSupport.applyCooldown(player, (int) (62 + (92 * chargeNorm)));
		return true;
	}

	/**
	 * Enforces active locks every server tick for each level the server lists and each player in
	 * it. A tag of 0 means no lock, and an expired tag is zeroed so later ticks skip that player
	 * early.
	 */
	private static void tickEaAttackMovementLocks(TickEvent.ServerTickEvent event) {
		if (event == null || event.getServer() == null) {
			return;
		}
		for (ServerLevel world : event.getServer().m_129785_()) {
			long now = world.m_46467_();
			for (ServerPlayer player : world.m_6907_()) {
				long lockUntil = player.getPersistentData().m_128454_(EA_CAST_LOCK_UNTIL);
				if (lockUntil <= 0L) {
					continue;
				}
				// Reaching the lock tick ends the lock without one more enforcement, so movement
				// is free on that tick.
				if (now >= lockUntil) {
					player.getPersistentData().m_128356_(EA_CAST_LOCK_UNTIL, 0L);
					continue;
				}
				enforceEaAttackMovementLock(player, now, lockUntil);
			}
		}
	}

	/**
	 * Applies an 8-tick effect whose amplifier steps with charge: 5 at 0.85 or more, 4 at 0.55 or
	 * more, else 3. Channel steps every 2 ticks refresh it well before it runs out, and f_19789_
	 * is zeroed on each call.
	 */
	private static void applyEaLevitation(ServerPlayer player, float chargeNorm) {
		if (player == null || chargeNorm <= 0.0F) {
			return;
		}
		int amplifier = chargeNorm >= 0.85F ? 5 : (chargeNorm >= 0.55F ? 4 : 3);
		player.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 8, amplifier, false, false, true));
		player.f_19789_ = 0.0F;
	}

	/**
	 * Wears the held Ea stack by 1 per step, or 2 at charge 0.8 and above. Stacks that fail the
	 * damageable check are left alone, and the break callback calls m_21190_ with the hand from
	 * m_7655_.
	 */
	private static void damageEaDurability(ServerPlayer player, ItemStack heldStack, float chargeNorm) {
		if (player == null || heldStack == null || heldStack.m_41619_()) {
			return;
		}
		if (!heldStack.m_41763_()) {
			return;
		}
		int durabilityLoss = chargeNorm >= 0.80F ? EA_DURABILITY_COST_CHARGED : 1;
		heldStack.m_41622_(durabilityLoss, player, living -> living.m_21190_(player.m_7655_()));
	}

	/**
	 * Spawns red dust at the computed weapon tip; progress uses the same 14-to-120-tick curve as
	 * the channel. Example at progress 0.5: 3 + 4 = 7 bright particles with spread 0.15, and,
	 * since 0.5 > 0.18, also 2 + 2 = 4 dark ones with spread 0.108.
	 */
	private static void spawnEaChargeWeaponParticles(ServerLevel level, ServerPlayer player, int chargeTicks) {
		if (level == null || player == null || !player.m_6117_()) {
			return;
		}

		Vec3 look = player.m_20154_().m_82541_();
		Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
		if (right.m_82556_() < 1.0E-4D) {
			right = new Vec3(1.0D, 0.0D, 0.0D);
		} else {
			right = right.m_82541_();
		}
		Vec3 up = right.m_82537_(look);
		if (up.m_82556_() < 1.0E-4D) {
			up = new Vec3(0.0D, 1.0D, 0.0D);
		} else {
			up = up.m_82541_();
		}

		// Progress is clamped, so charge ticks below 14 give 0 and anything past 120 gives 1.
		float progress = Mth.m_14036_((chargeTicks - EA_CHANNEL_ARMUP_TICKS) / (float) Math.max(1, EA_ATTACK_FULL_CHARGE_TICKS - EA_CHANNEL_ARMUP_TICKS), 0.0F, 1.0F);
		Vec3 weaponTip = computeEaWeaponTip(player, look, right, up, progress);
		double spread = 0.04D + (progress * 0.22D);

		// Dust size grows with progress, from 0.72 to 1.84 for the bright color.
		DustParticleOptions weaponFx = new DustParticleOptions(new Vector3f(1.0F, 0.04F, 0.06F), 0.72F + (1.12F * progress));
		DustParticleOptions weaponFxDark = new DustParticleOptions(new Vector3f(0.82F, 0.02F, 0.02F), 0.36F + (0.64F * progress));

		level.m_8767_(weaponFx, weaponTip.f_82479_, weaponTip.f_82480_, weaponTip.f_82481_,
				3 + (int) (progress * 8.0F), spread, spread, spread, 0.0D);
		if (progress > 0.18F) {
			level.m_8767_(weaponFxDark, weaponTip.f_82479_, weaponTip.f_82480_, weaponTip.f_82481_,
					2 + (int) (progress * 5.0F), spread * 0.72D, spread * 0.72D, spread * 0.72D, 0.0D);
		}
	}

	/**
	 * Places the tip ahead of the eye, slightly below it and to one side: forward 0.96 to 1.18,
	 * down 0.34 to 0.28, and sideways 0.24, with the side negated when isUsingLeftHand is true.
	 */
	private static Vec3 computeEaWeaponTip(ServerPlayer player, Vec3 look, Vec3 right, Vec3 up, float progress) {
		boolean leftHand = isUsingLeftHand(player);
		double handSideSign = leftHand ? -1.0D : 1.0D;
		double forward = 0.96D + (0.22D * progress);
		double upward = 0.34D - (0.06D * progress);
		double sideward = 0.24D * handSideSign;
		return player.m_146892_()
				.m_82549_(look.m_82490_(forward))
				.m_82549_(up.m_82490_(-upward))
				.m_82549_(right.m_82490_(sideward));
	}

	/**
	 * Works out whether the hand from m_7655_ is on the left. The main hand counts as left when
	 * m_5737_ is LEFT, and the off hand counts as left when it is RIGHT. A null hand is treated as
	 * the main hand.
	 */
	private static boolean isUsingLeftHand(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		InteractionHand usedHand = player.m_7655_();
		if (usedHand == null) {
			usedHand = InteractionHand.MAIN_HAND;
		}
		HumanoidArm mainArm = player.m_5737_();
		if (usedHand == InteractionHand.MAIN_HAND) {
			return mainArm == HumanoidArm.LEFT;
		}
		return mainArm == HumanoidArm.RIGHT;
	}

	/**
	 * True while fewer than 64 ticks have passed since the last launch; a tag that was never
	 * written reads as 0.
	 */
	private static boolean isEaAttackOnCooldown(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		long now = level.m_46467_();
		long last = player.getPersistentData().m_128454_("jjku_gilgamesh_ea_attack_cd");
		return (now - last) < EA_ATTACK_COOLDOWN_TICKS;
	}

	/**
	 * Current CE from the capability, read from a default PlayerVariables when the capability is
	 * absent, and never below 0.
	 */
	private static double currentCursePower(Player player) {
		if (player == null) {
			return 0.0D;
		}
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return Math.max(0.0D, vars.PlayerCursePower);
	}

	/**
	 * Deducts the amount only when the player has all of it, then syncs the variables and reports
	 * success. A non-positive amount counts as paid, and a missing capability counts as failure.
	 */
	private static boolean trySpendCursePower(ServerPlayer player, int amount) {
		if (player == null || amount <= 0) {
			return true;
		}
		// One-element array, so the lambda can record success.
		boolean[] success = { false };
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(vars -> {
					// Spends only when the whole amount is there.
					if (vars.PlayerCursePower >= amount) {
						vars.PlayerCursePower -= amount;
						vars.syncPlayerVariables(player);
						success[0] = true;
					}
				});
		return success[0];
	}

	/**
	 * Flips the portal side flag with a 2-tick debounce and tells the player the new side; the
	 * pattern tag is left as it is.
	 */
	public static void cyclePortalPattern(ServerPlayer player) {
		if (player == null) {
			return;
		}

		long now = player.m_9236_().m_46467_();
		// Requests within 2 ticks of the last toggle are ignored without a message.
		long last = player.getPersistentData().m_128454_("jjku_gilgamesh_pattern_cd");
		if ((now - last) < 2L) {
			return;
		}
		player.getPersistentData().m_128356_("jjku_gilgamesh_pattern_cd", now);

		// The flag is negated from its stored value, so a player who never toggled starts at false
		// and the first toggle gives front portals.
		boolean next = !player.getPersistentData().m_128471_("jjku_gilgamesh_portal_side_front");
		player.getPersistentData().m_128379_("jjku_gilgamesh_portal_side_front", next);
		player.m_5661_(Component.m_237113_("Portal side -> " + portalPatternName(player)), true);
	}

	/**
	 * Labels the side flag: true gives front portals and false gives back portals.
	 */
	public static String portalPatternName(Player player) {
		return player.getPersistentData().m_128471_("jjku_gilgamesh_portal_side_front")
				? "Front Portals" : "Back Portals";
	}

	/**
	 * Per-tick domain hook. It rewrites the domain tags on every call, which keeps
	 * isDomainEmpowered true, and grants flight to server players. It also draws particles and,
	 * while the open domain is active, adds a rain pulse every 8 ticks. The center and radius
	 * stored here steer where rain pulse gates appear.
	 */
	public static void onDomainTick(ServerLevel level, Player player, Vec3 centerAtTime, double radius, long currentTime,
			boolean openDomainActive) {
		if (level == null || player == null) {
			return;
		}

		// The active flag and last tick together form a keep-alive that lapses 30 ticks after
		// these writes stop.
		player.getPersistentData().m_128379_("jjku_gilgamesh_domain_active", true);
		player.getPersistentData().m_128356_("jjku_gilgamesh_domain_last_tick", level.m_46467_());
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_radius", radius);
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_center_x", centerAtTime.f_82479_);
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_center_y", centerAtTime.f_82480_);
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_center_z", centerAtTime.f_82481_);
		// Flight is handled only for server players, so the flight keys stay unset for any other
		// Player.
		if (player instanceof ServerPlayer sp) {
			ensureDomainFlight(sp);
		}

		// Particles orbit a point 0.35 above the player's position, with a trail 1.2 or 1.8 blocks
		// ahead along the look.
		Vec3 orbitCenter = player.m_20182_().m_82520_(0.0D, 0.35D, 0.0D);
		Vec3 look = player.m_20154_().m_82541_();
		Vec3 lookTrail = orbitCenter.m_82549_(look.m_82490_(openDomainActive ? 1.8D : 1.2D));
		// Main particles on tick 1 and on every even tick.
		if (currentTime == 1L || (currentTime % 2L) == 0L) {
			double spread = openDomainActive ? 1.6D : 1.1D;
			double ySpread = openDomainActive ? 0.35D : 0.25D;
			level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.16F), openDomainActive ? 1.35F : 1.0F),
					orbitCenter.f_82479_, orbitCenter.f_82480_, orbitCenter.f_82481_,
					openDomainActive ? 26 : 16, spread, ySpread, spread, 0.01D);
			level.m_8767_(ParticleTypes.f_123810_,
					lookTrail.f_82479_, lookTrail.f_82480_ + 0.05D, lookTrail.f_82481_,
					openDomainActive ? 12 : 8, spread * 0.35D, 0.18D, spread * 0.35D, 0.01D);
		}

		// Extra sparks every 6 ticks.
		if ((currentTime % 6L) == 0L) {
			level.m_8767_(ParticleTypes.f_175830_,
					orbitCenter.f_82479_, orbitCenter.f_82480_ + 0.03D, orbitCenter.f_82481_,
					6, 0.32D, 0.12D, 0.32D, 0.03D);
		}

		// A rain pulse every 8 ticks while open; spawnDomainRainPulse enforces the cast limits.
		if (openDomainActive && player instanceof ServerPlayer sp && (currentTime % 8L) == 0L) {
			spawnDomainRainPulse(sp, currentTime);
		}
	}

	/**
	 * Clears the domain tags. If ensureDomainFlight owned the flight change, it restores f_35936_
	 * from the saved value and clears f_35935_ when that value was false. The m_7500_ and m_5833_
	 * checks can skip the restore, but m_6885_ is still called. The ownership keys are always
	 * removed.
	 */
	public static void onDomainEnd(Player player) {
		if (player == null) {
			return;
		}
		// The last tick is zeroed as well as the flag, so isDomainEmpowered returns false from the
		// next call.
		player.getPersistentData().m_128379_("jjku_gilgamesh_domain_active", false);
		player.getPersistentData().m_128356_("jjku_gilgamesh_domain_last_tick", 0L);
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_radius", 0.0D);
		player.getPersistentData().m_128473_("jjku_gilgamesh_domain_center_x");
		player.getPersistentData().m_128473_("jjku_gilgamesh_domain_center_y");
		player.getPersistentData().m_128473_("jjku_gilgamesh_domain_center_z");

		if (player instanceof ServerPlayer sp) {
			// Only flight granted by this code is undone; a player with no ownership tag keeps
			// their flight flags.
			boolean flyOwned = sp.getPersistentData().m_128471_("jjku_gilgamesh_domain_fly_owned");
			if (flyOwned) {
				boolean prevMayfly = sp.getPersistentData().m_128471_("jjku_gilgamesh_prev_mayfly");
				if (!sp.m_7500_() && !sp.m_5833_()) {
					sp.m_150110_().f_35936_ = prevMayfly;
					if (!prevMayfly) {
						sp.m_150110_().f_35935_ = false;
					}
				}
				sp.m_6885_();
			}
		}
		// The ownership keys go even when no restore ran, so the next domain records a fresh
		// previous value.
		player.getPersistentData().m_128473_("jjku_gilgamesh_domain_fly_owned");
		player.getPersistentData().m_128473_("jjku_gilgamesh_prev_mayfly");
	}

	/**
	 * True while the active flag is set and the last domain tick is at most 30 ticks old, so
	 * empowerment lapses 30 ticks after domain ticks stop, even without onDomainEnd. Example: last
	 * at 1000 and now 1031 give 31 > 30, so it returns false.
	 */
	public static boolean isDomainEmpowered(Player player) {
		if (player == null) {
			return false;
		}
		if (!player.getPersistentData().m_128471_("jjku_gilgamesh_domain_active")) {
			return false;
		}
		long last = player.getPersistentData().m_128454_("jjku_gilgamesh_domain_last_tick");
		return last > 0L && (player.m_9236_().m_46467_() - last) <= 30L;
	}

	/**
	 * Saves f_35936_ only on the first call of a domain, then sets it true. It sets f_35935_ true
	 * only while m_20096_ is false, and calls m_6885_ only when either flag was off.
	 */
	private static void ensureDomainFlight(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// Saving once means later ticks cannot overwrite the earlier value with the flag this
		// method itself set.
		if (!player.getPersistentData().m_128471_("jjku_gilgamesh_domain_fly_owned")) {
			player.getPersistentData().m_128379_("jjku_gilgamesh_domain_fly_owned", true);
			player.getPersistentData().m_128379_("jjku_gilgamesh_prev_mayfly", player.m_150110_().f_35936_);
		}

		// While m_20096_ is true, f_35935_ stays false, so this branch and m_6885_ repeat every
		// tick until the player leaves the ground.
		if (!player.m_150110_().f_35936_ || !player.m_150110_().f_35935_) {
			player.m_150110_().f_35936_ = true;
			if (!player.m_20096_()) {
				player.m_150110_().f_35935_ = true;
			}
			player.m_6885_();
		}
	}

	/**
	 * Adds a one-shot Rain of Treasures cast for the domain: one wave, 2 windup ticks, a 1-tick
	 * interval, one portal and one shot. It is skipped when the player check fails, the global
	 * cast cap is reached or the caster already has 3 casts. Unlike cast, it does not remove the
	 * caster's other casts.
	 */
	private static void spawnDomainRainPulse(ServerPlayer player, long currentTime) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		if (!player.m_6084_()) {
			return;
		}
		if (ACTIVE_CASTS.size() >= MAX_ACTIVE_CASTS) {
			return;
		}
		// Counts manual casts too, so a caster with three running casts gets no pulses until one
		// finishes.
		if (activeCastCount(player.m_20148_()) >= DOMAIN_PLAYER_CAST_LIMIT) {
			return;
		}

		// Pattern 0 and back portals are passed, but a domain pulse places its gate through
		// fillRainGateCache, which ignores both.
		ActivePortalCast pulse = new ActivePortalCast(level, player.m_20148_(), GilgameshSkill.RAIN_OF_TREASURES, 0, false);
		pulse.domainPulse = true;
		pulse.wavesOverride = 1;
		pulse.windupOverride = 2;
		pulse.intervalOverride = 1;
		// Called only on ticks divisible by 8, so this seeds tick with 0. The cast then fires on
		// its third tick, when local = 1 and 1 % 1 == 0.
		pulse.tick = (int) (currentTime % 2L);
		addActiveCast(pulse);
	}

	/**
	 * Advances all live work once per tick at the END phase. Casts run before projectiles, so a
	 * weapon spawned this tick also takes its first step now. Projectiles run before remnants, so
	 * a remnant from an impact this tick also ticks now. Each list drops finished entries through
	 * its iterator; delayed cleanups run after all lists, followed by movement locks.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase runs, so each piece of work advances once per server tick rather than
		// twice.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		if (!ACTIVE_CASTS.isEmpty()) {
			Iterator<ActivePortalCast> iterator = ACTIVE_CASTS.iterator();
			while (iterator.hasNext()) {
				ActivePortalCast cast = iterator.next();
				cast.tick();
				if (cast.isFinished()) {
					removeActiveCast(iterator, cast);
				}
			}
		}
		if (!ACTIVE_WEAPONS.isEmpty()) {
			Iterator<ActiveWeaponProjectile> projectileIterator = ACTIVE_WEAPONS.iterator();
			while (projectileIterator.hasNext()) {
				ActiveWeaponProjectile projectile = projectileIterator.next();
				projectile.tick();
				if (projectile.isFinished()) {
					projectileIterator.remove();
				}
			}
		}
		if (!ACTIVE_EA_MANIFESTS.isEmpty()) {
			Iterator<ActiveEaManifest> summonIterator = ACTIVE_EA_MANIFESTS.iterator();
			while (summonIterator.hasNext()) {
				ActiveEaManifest summon = summonIterator.next();
				summon.tick();
				if (summon.isFinished()) {
					summonIterator.remove();
				}
			}
		}
		if (!ACTIVE_EA_ATTACKS.isEmpty()) {
			Iterator<ActiveEaBeamAttack> attackIterator = ACTIVE_EA_ATTACKS.iterator();
			while (attackIterator.hasNext()) {
				ActiveEaBeamAttack attack = attackIterator.next();
				attack.tick();
				if (attack.isFinished()) {
					attackIterator.remove();
				}
			}
		}
		if (!EMBEDDED_WEAPONS.isEmpty()) {
			Iterator<EmbeddedWeaponRemnant> iterator = EMBEDDED_WEAPONS.iterator();
			while (iterator.hasNext()) {
				EmbeddedWeaponRemnant remnant = iterator.next();
				remnant.tick();
				if (remnant.isFinished()) {
					iterator.remove();
				}
			}
		}
		// Cleanups run after every list has ticked, so a cast's last projectile step happens
		// before its group is discarded.
		if (!PENDING_CAST_CLEANUPS.isEmpty()) {
			processPendingCastCleanups();
		}
		// Locks run last, after any beam tick this tick has extended them.
		tickEaAttackMovementLocks(event);
	}

	/**
	 * Scans the two inventory lists for the Ea item, skipping empty slots.
	 */
	private static boolean hasEaItem(Player player) {
		if (player == null) {
			return false;
		}
		Item eaItem = JujutsucraftaddonModItems.EA_ENUMA_ELISH.get();
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (!stack.m_41619_() && stack.m_150930_(eaItem)) {
				return true;
			}
		}
		for (ItemStack stack : player.m_150109_().f_35976_) {
			if (!stack.m_41619_() && stack.m_150930_(eaItem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes one Ea item, trying the main hand, then the off hand, then the two inventory lists.
	 * A held stack also triggers m_21190_ for that hand. Returns false when no item is found.
	 */
	private static boolean consumeEaItemAfterUse(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		Item eaItem = JujutsucraftaddonModItems.EA_ENUMA_ELISH.get();
		ItemStack main = player.m_21205_();
		if (!main.m_41619_() && main.m_150930_(eaItem)) {
			main.m_41774_(1);
			player.m_21190_(InteractionHand.MAIN_HAND);
			return true;
		}
		ItemStack off = player.m_21206_();
		if (!off.m_41619_() && off.m_150930_(eaItem)) {
			off.m_41774_(1);
			player.m_21190_(InteractionHand.OFF_HAND);
			return true;
		}
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (!stack.m_41619_() && stack.m_150930_(eaItem)) {
				stack.m_41774_(1);
				return true;
			}
		}
		for (ItemStack stack : player.m_150109_().f_35976_) {
			if (!stack.m_41619_() && stack.m_150930_(eaItem)) {
				stack.m_41774_(1);
				return true;
			}
		}
		return false;
	}

    /**
     * Breaks blocks along rays spread through a cone in golden-angle spiral directions, each
     * walked from 0.8 blocks out to range. The seen set makes each block position get tried once.
     * Work stops at maxBlocks broken or when the sample budget runs out. Example at charge 1: 980
     * rays with a 0.70-block step; at charge 0: 220 rays with a 0.94 step.
     */
    private static int breakBlocksInCone(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            double range, double tanHalfAngle, int maxBlocks, float charge) {
        if (level == null || player == null || origin == null || forward == null || range <= 0.0D || maxBlocks <= 0)
            return 0;
        // Side is horizontal and perpendicular to forward; a vertical forward leaves it near zero,
        // so a fixed axis is used instead.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        if (side.m_82556_() < 1.0E-4D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.m_82541_();
        }
        Vec3 up = forward.m_82537_(side);
        if (up.m_82556_() < 1.0E-4D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            up = up.m_82541_();
        }
        // At least 140 rays, so a negative charge still samples the cone.
        int rayCount = Math.max(140, (int) Math.round(220.0D + charge * 760.0D));
        double step = Mth.m_14008_(0.94D - charge * 0.24D, 0.62D, 0.94D);
        // Set capacity is sized from the block budget, but never below 2048 and never above
        // 280000.
        Set<Long> seen = new HashSet<>(Math.max(2048, Math.min(maxBlocks * 2, 280000)));
        int broken = 0;
        int samples = 0;
        // A budget of at least 36000 samples bounds the work, even where few blocks break.
        int sampleBudget = Math.max(36000, maxBlocks * 24);
        // Golden angle, about 2.39996 radians; stepping by it spreads successive samples evenly
        // around the disc.
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int i = 0; i < rayCount && broken < maxBlocks; i++) {
            Vec3 dir = sampleConeDirection(forward, side, up, tanHalfAngle, i, rayCount, goldenAngle);
            for (double t = 0.8D; t <= range && broken < maxBlocks; t += step) {
                samples++;
                if (samples > sampleBudget)
                    return broken;
                Vec3 sample = origin.m_82549_(dir.m_82490_(t));
                BlockPos pos = BlockPos.m_274561_(sample.f_82479_, sample.f_82480_, sample.f_82481_);
                // Positions are keyed by their packed long, so the same block reached by two rays
                // counts once.
                long key = pos.m_121878_();
                if (!seen.add(key))
                    continue;
                if (tryBreakEaBlock(level, player, pos))
                    broken++;
            }
        }
        return broken;
    }
    /**
     * Breaks blocks in a cylinder around the forward axis: at each step along the axis it samples
     * a golden-angle spiral disc of the given radius. Example: radius 4 at charge 0.5 gives 64 +
     * 90 + 40 = 194 samples per disc and a 0.77-block step.
     */
    private static int breakBlocksInCylinder(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            double range, double radius, int maxBlocks, float charge) {
        if (level == null || player == null || origin == null || forward == null || range <= 0.0D || radius <= 0.0D
                || maxBlocks <= 0)
            return 0;
        Vec3 side = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0E-4D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.m_82541_();
        }
        Vec3 up = side.m_82537_(forward);
        if (up.m_82556_() < 1.0E-4D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            up = up.m_82541_();
        }
        // Samples per disc grow with both charge and radius, with a floor of 36.
        int sampleCount = Math.max(36, (int) Math.round(64.0D + charge * 180.0D + radius * 10.0D));
        // Higher charge takes finer steps, clamped to 0.38..0.86 blocks.
        double step = Mth.m_14008_(0.86D - charge * 0.18D, 0.38D, 0.86D);
        Set<Long> seen = new HashSet<>(Math.max(2048, Math.min(maxBlocks * 2, 320000)));
        int broken = 0;
        int samples = 0;
        int sampleBudget = Math.max(42000, maxBlocks * 22);
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (double t = 0.8D; t <= range && broken < maxBlocks; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            for (int i = 0; i < sampleCount && broken < maxBlocks; i++) {
                samples++;
                if (samples > sampleBudget)
                    return broken;
                // The square root of the sample fraction spreads samples evenly by area over the
                // disc; without it they would bunch near the center.
                double u = (i + 0.5D) / sampleCount;
                double rr = Math.sqrt(u) * radius;
                double theta = i * goldenAngle;
                Vec3 point = center.m_82549_(side.m_82490_(Math.cos(theta) * rr))
                        .m_82549_(up.m_82490_(Math.sin(theta) * rr));
                BlockPos pos = BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_);
                long key = pos.m_121878_();
                if (!seen.add(key))
                    continue;
                if (tryBreakEaBlock(level, player, pos))
                    broken++;
            }
        }
        return broken;
    }
    /**
     * Like the cylinder sweep, but only between minT and maxT and in a ring from innerRadius to
     * outerRadius. minT is raised to at least 0.8, the span is kept at least 0.2 long, and the
     * outer radius is at least 0.2.
     */
    private static int breakBlocksInCylinderLayer(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            Vec3 side, Vec3 up, double minT, double maxT, double innerRadius, double outerRadius, int maxBlocks,
            float charge) {
        if (level == null || player == null || origin == null || forward == null || side == null || up == null
                || maxT <= 0.0D || outerRadius <= 0.0D || maxBlocks <= 0)
            return 0;
        // A minT above maxT is pulled down to maxT, so the sweep still covers at least the last
        // 0.2 blocks.
        double clampedMinT = Math.max(0.8D, Math.min(minT, maxT));
        double clampedMaxT = Math.max(clampedMinT + 0.2D, maxT);
        double inner = Math.max(0.0D, Math.min(innerRadius, outerRadius));
        double outer = Math.max(0.2D, outerRadius);
        int sampleCount = Math.max(20, (int) Math.round(44.0D + charge * 110.0D + outer * 8.0D));
        double step = Mth.m_14008_(0.90D - charge * 0.20D, 0.38D, 0.90D);
        Set<Long> seen = new HashSet<>(Math.max(1024, Math.min(maxBlocks * 2, 120000)));
        int broken = 0;
        int samples = 0;
        int sampleBudget = Math.max(14000, maxBlocks * 20);
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (double t = clampedMinT; t <= clampedMaxT && broken < maxBlocks; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            for (int i = 0; i < sampleCount && broken < maxBlocks; i++) {
                samples++;
                if (samples > sampleBudget)
                    return broken;
                double u = (i + 0.5D) / sampleCount;
                double rr = Math.sqrt(u);
                // Radial distance runs from inner to outer with the same square-root spacing, so a
                // zero inner radius gives a full disc.
                double radial = inner + (outer - inner) * rr;
                double theta = i * goldenAngle;
                Vec3 point = center.m_82549_(side.m_82490_(Math.cos(theta) * radial))
                        .m_82549_(up.m_82490_(Math.sin(theta) * radial));
                BlockPos pos = BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_);
                long key = pos.m_121878_();
                if (!seen.add(key))
                    continue;
                if (tryBreakEaBlock(level, player, pos))
                    broken++;
            }
        }
        return broken;
    }
    /**
     * Carves a solid tunnel by testing every block offset inside a slightly tall ellipsoid at each
     * step along forward. The y term is weighted 0.76, so within the ir cube the tunnel reaches
     * about 1.15 times further vertically than sideways. The seen set keeps each block from being
     * tried twice where steps overlap.
     */
    private static int carveEaCoreTunnel(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            double range, float charge, double coreRadius, int maxBlocks) {
        if (level == null || player == null || origin == null || forward == null || range <= 0.0D || maxBlocks <= 0)
            return 0;
        int broken = 0;
        Set<Long> seen = new HashSet<>(Math.max(1024, Math.min(maxBlocks * 3, 320000)));
        double step = Mth.m_14008_(0.82D - charge * 0.20D, 0.44D, 0.82D);
        for (double t = 1.1D; t <= range && broken < maxBlocks; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            double radius = Math.max(0.55D, coreRadius);
            int ir = Mth.m_14165_(radius);
            double radiusSq = radius * radius;
            for (int x = -ir; x <= ir && broken < maxBlocks; x++) {
                for (int y = -ir; y <= ir && broken < maxBlocks; y++) {
                    for (int z = -ir; z <= ir && broken < maxBlocks; z++) {
                        double ox = x + 0.5D;
                        double oy = y + 0.5D;
                        double oz = z + 0.5D;
                        // Offsets are shifted by half a block, so the tested points sit on cell
                        // centers relative to the sample point.
                        double distSq = ox * ox + oy * oy * 0.76D + oz * oz;
                        if (distSq > radiusSq)
                            continue;
                        BlockPos pos = BlockPos.m_274561_(center.f_82479_ + ox, center.f_82480_ + oy, center.f_82481_ + oz);
                        long key = pos.m_121878_();
                        if (!seen.add(key))
                            continue;
                        if (tryBreakEaBlock(level, player, pos))
                            broken++;
                    }
                }
            }
        }
        return broken;
    }
    /**
     * Tunnel carving limited to the span from minT to maxT, with the same ellipsoid test and its
     * own seen set; minT is raised to 0.8 and the span kept at least 0.2 long.
     */
    private static int carveEaCoreTunnelLayer(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward,
            double minT, double maxT, float charge, double coreRadius, int maxBlocks) {
        if (level == null || player == null || origin == null || forward == null || maxT <= 0.0D || maxBlocks <= 0)
            return 0;
        double clampedMinT = Math.max(0.8D, Math.min(minT, maxT));
        double clampedMaxT = Math.max(clampedMinT + 0.2D, maxT);
        int broken = 0;
        Set<Long> seen = new HashSet<>(Math.max(800, Math.min(maxBlocks * 3, 120000)));
        double step = Mth.m_14008_(0.84D - charge * 0.20D, 0.40D, 0.84D);
        for (double t = clampedMinT; t <= clampedMaxT && broken < maxBlocks; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            double radius = Math.max(0.55D, coreRadius);
            int ir = Mth.m_14165_(radius);
            double radiusSq = radius * radius;
            for (int x = -ir; x <= ir && broken < maxBlocks; x++) {
                for (int y = -ir; y <= ir && broken < maxBlocks; y++) {
                    for (int z = -ir; z <= ir && broken < maxBlocks; z++) {
                        double ox = x + 0.5D;
                        double oy = y + 0.5D;
                        double oz = z + 0.5D;
                        double distSq = ox * ox + oy * oy * 0.76D + oz * oz;
                        if (distSq > radiusSq)
                            continue;
                        BlockPos pos = BlockPos.m_274561_(center.f_82479_ + ox, center.f_82480_ + oy, center.f_82481_ + oz);
                        long key = pos.m_121878_();
                        if (!seen.add(key))
                            continue;
                        if (tryBreakEaBlock(level, player, pos))
                            broken++;
                    }
                }
            }
        }
        return broken;
    }
    /**
     * Returns a unit direction for sample i of total inside a cone. Offsets on the plane one unit
     * ahead reach at most tanHalfAngle and are spread by golden angle and square-root radius. A
     * degenerate sum falls back to forward.
     */
    private static Vec3 sampleConeDirection(Vec3 forward, Vec3 side, Vec3 up, double tanHalfAngle, int i, int total,
            double goldenAngle) {
        // The half-sample shift keeps sample 0 off the exact axis; total is at least 1 to avoid
        // dividing by zero.
        double u = (i + 0.5D) / Math.max(1, total);
        double r = Math.sqrt(u) * tanHalfAngle;
        double theta = i * goldenAngle;
        Vec3 offset = side.m_82490_(Math.cos(theta) * r).m_82549_(up.m_82490_(Math.sin(theta) * r));
        Vec3 dir = forward.m_82549_(offset);
        if (dir.m_82556_() < 1.0E-6D)
            return forward;
        return dir.m_82541_();
    }
    /**
     * Tries to clear one block for the player. It refuses without touching the world when m_46805_
     * fails for the position, protection denies it, or m_60795_ is true for the state. Then it
     * tries up to three removal calls in turn and reports whether any succeeded.
     */
    private static boolean tryBreakEaBlock(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (!level.m_46805_(pos))
            return false;
        if (!JjkuSpawnProtectionService.canModifyBlock(level, pos, player))
            return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_())
            return false;
        // Tries m_7731_ with the default state of Blocks.f_50016_ first, then m_46953_, then
        // m_7471_, stopping at the first that reports success.
        boolean removed = level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        if (!removed)
            removed = level.m_46953_(pos, false, player);
        if (!removed)
            removed = level.m_7471_(pos, false);
        return removed;
    }
    /**
     * Returns true after telling the player the named action is blocked, when protection denies
     * the player modifying the position. Null input counts as not blocked.
     */
    private static boolean isBlockedInProtectedArea(ServerPlayer player, BlockPos pos, String actionName) {
        if (player == null || pos == null)
            return false;
        if (JjkuSpawnProtectionService.canModifyBlock(player.m_9236_(), pos, player))
            return false;
        player.m_5661_(Component.m_237113_(actionName + " bloqueada em area protegida."), true);
        return true;
    }
    /**
     * Kills valid enemies inside a cone. An inflated box around the axis picks candidates; each
     * must project between 0.4 and range + 2 along forward and lie within t * tanHalfAngle + 0.75
     * * width + 0.75 of the axis. Example: at t = 10 with tanHalfAngle 0.2 and width 0.6, the
     * allowed distance is 2 + 0.45 + 0.75 = 3.2.
     */
    private static int damageEntitiesInCone(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 forward,
            double range, double tanHalfAngle, float charge) {
        if (level == null || caster == null || origin == null || forward == null || range <= 0.0D)
            return 0;
        Vec3 end = origin.m_82549_(forward.m_82490_(range));
        double maxLateral = range * tanHalfAngle + 3.0D;
        // The box is inflated by the widest the cone gets plus 3 in every direction, so no
        // candidate inside the cone is missed by the broad search.
        AABB area = new AABB(origin, end).m_82377_(maxLateral, maxLateral, maxLateral);
        int hits = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                living -> CustomTechniqueScaffoldSupport.isValidEnemy(caster, living))) {
            Vec3 center = target.m_20191_().m_82399_();
            Vec3 rel = center.m_82546_(origin);
            // t is the target center's projection onto forward, which must be unit length for t to
            // be a distance.
            double t = rel.m_82526_(forward);
            if (t <= 0.4D || t > range + 2.0D)
                continue;
            Vec3 radial = rel.m_82546_(forward.m_82490_(t));
            double allowed = t * tanHalfAngle + target.m_20205_() * 0.75D + 0.75D;
            if (radial.m_82556_() > allowed * allowed)
                continue;
            if (executeEaKill(level, caster, target))
                hits++;
        }
        return hits;
    }
    /**
     * Kills valid enemies in a straight cylinder. The allowed distance from the axis is radius +
     * 0.75 * width + 0.9, and along the axis a target must project between 0.4 and range + 2.
     */
    private static int damageEntitiesInCylinder(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 forward,
            double range, double radius, float charge) {
        if (level == null || caster == null || origin == null || forward == null || range <= 0.0D || radius <= 0.0D)
            return 0;
        Vec3 end = origin.m_82549_(forward.m_82490_(range));
        double inflate = radius + 3.5D + charge * 1.8D;
        AABB area = new AABB(origin, end).m_82377_(inflate, inflate, inflate);
        int hits = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                living -> CustomTechniqueScaffoldSupport.isValidEnemy(caster, living))) {
            Vec3 center = target.m_20191_().m_82399_();
            Vec3 rel = center.m_82546_(origin);
            double t = rel.m_82526_(forward);
            if (t <= 0.4D || t > range + 2.0D)
                continue;
            Vec3 radial = rel.m_82546_(forward.m_82490_(t));
            double allowed = radius + target.m_20205_() * 0.75D + 0.90D;
            if (radial.m_82556_() > allowed * allowed)
                continue;
            if (executeEaKill(level, caster, target))
                hits++;
        }
        return hits;
    }
    /**
     * Hits valid enemies in one stretch of the beam, from minT (at least 0.2) to maxT plus 1.6 of
     * slack, within radius + 0.75 * width + 0.9 of the axis. The beam passes overlapping stretches
     * on consecutive ticks, so a target can be hit again later in the same beam. Example: radius 5
     * and width 0.6 allow 6.35 blocks from the axis.
     */
    private static int damageEntitiesInCylinderSegment(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 forward,
            double minT, double maxT, double radius, float charge, boolean hitKill, float nonLethalDamage) {
        if (level == null || caster == null || origin == null || forward == null || maxT <= 0.0D || radius <= 0.0D)
            return 0;
        double clampedMinT = Math.max(0.2D, Math.min(minT, maxT));
        double clampedMaxT = Math.max(clampedMinT + 0.2D, maxT);
        Vec3 start = origin.m_82549_(forward.m_82490_(clampedMinT));
        Vec3 end = origin.m_82549_(forward.m_82490_(clampedMaxT));
        double inflate = radius + 3.0D + charge * 1.4D;
        AABB area = new AABB(start, end).m_82377_(inflate, inflate, inflate);
        int hits = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                living -> CustomTechniqueScaffoldSupport.isValidEnemy(caster, living))) {
            Vec3 center = target.m_20191_().m_82399_();
            Vec3 rel = center.m_82546_(origin);
            double t = rel.m_82526_(forward);
            // The lower bound has no slack, so targets behind the stretch are left to earlier
            // ticks, which already covered them.
            if (t < clampedMinT || t > clampedMaxT + 1.6D)
                continue;
            Vec3 radial = rel.m_82546_(forward.m_82490_(t));
            double allowed = radius + target.m_20205_() * 0.75D + 0.90D;
            if (radial.m_82556_() > allowed * allowed)
                continue;
            if (executeEaHit(level, caster, target, hitKill, nonLethalDamage))
                hits++;
        }
        return hits;
    }
    /**
     * Kill mode delegates to executeEaKill; otherwise a single damage hit is dealt.
     */
    private static boolean executeEaHit(ServerLevel level, ServerPlayer caster, LivingEntity target, boolean hitKill,
            float nonLethalDamage) {
        if (hitKill)
            return executeEaKill(level, caster, target);
        return executeEaDamage(level, caster, target, nonLethalDamage);
    }
    /**
     * Deals damage clamped to 1..300 with a source built from the caster. If that is refused, it
     * retries with a second source at 70 percent, at least 1, and returns whether either hit
     * landed.
     */
    private static boolean executeEaDamage(ServerLevel level, ServerPlayer caster, LivingEntity target, float damage) {
        if (level == null || caster == null || target == null || !target.m_6084_())
            return false;
        float scaled = Mth.m_14036_(damage, 1.0F, 300.0F);
        boolean hit = target.m_6469_(level.m_269111_().m_269075_(caster), scaled);
        if (!hit)
            hit = target.m_6469_(level.m_269111_().m_269425_(), Math.max(1.0F, scaled * 0.7F));
        return hit;
    }
    /**
     * Sends the visual packet for one beam stretch to each player within range of the stretch's
     * midpoint; nothing is sent when the level has no players. The range is at least 96: a 20-long
     * stretch of radius 10 gives max(96, 10 + 10 + 24) = 96.
     */
    private static void spawnEaBoundaryBeams(ServerLevel level, UUID casterId, Vec3 origin, Vec3 forward, Vec3 side,
            Vec3 up, double minT, double maxT, double radius, float charge, int phaseTick) {
        if (level == null || casterId == null || origin == null || forward == null || side == null || up == null
                || maxT <= minT || radius <= 0.0D)
            return;
        if (level.m_6907_().isEmpty())
            return;

        Vec3 start = origin.m_82549_(forward.m_82490_(minT));
        Vec3 end = origin.m_82549_(forward.m_82490_(maxT));
        Vec3 center = start.m_165921_(end, 0.5D);
        double halfLength = start.m_82554_(end) * 0.5D;
        // Range grows with the stretch length and radius so long or wide stretches still reach
        // players near their ends.
        double syncRange = Math.max(96.0D, halfLength + radius + 24.0D);
        double syncRangeSq = syncRange * syncRange;

        EaBeamVisualPacket packet = new EaBeamVisualPacket(casterId, origin, forward, side, up, minT, maxT, radius,
                charge, phaseTick, 4);
        for (ServerPlayer player : level.m_6907_()) {
            if (player == null)
                continue;
            if (player.m_20238_(center) > syncRangeSq)
                continue;
            JujutsucraftaddonModNetworkHandler.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
    /**
     * Walks the beam stretch from max(0.4, minT) to at least 0.2 further, applying the destruction
     * at each step; at charge 1 the step is 0.68 blocks.
     */
    private static void destroyEaSegmentPurpleStyle(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 forward,
            double minT, double maxT, double radius, float charge, double blockPower) {
        if (level == null || caster == null || origin == null || forward == null || maxT <= minT || radius <= 0.0D)
            return;
        double from = Math.max(0.4D, minT);
        double to = Math.max(from + 0.2D, maxT);
        // Step shrinks with charge, within 0.36..0.92 blocks, so a stronger beam samples more
        // points.
        double step = Mth.m_14008_(0.92D - charge * 0.24D, 0.36D, 0.92D);

        for (double t = from; t <= to; t += step) {
            Vec3 center = origin.m_82549_(forward.m_82490_(t));
            applyEaPurpleStyleDestroy(level, caster, center, radius, charge, blockPower);
        }
    }
    /**
     * Destroys blocks around one point by running the external destroy procedure with this caster,
     * then a local fallback sphere. Five keys on the caster's persistent data are set just for the
     * call, and their earlier values are written back after it. Example: radius 10, power 1 and
     * charge 1 give a block range of clamp(27.8) = 18 and damage (12 + 38 + 9) = 59.
     */
    private static void applyEaPurpleStyleDestroy(ServerLevel level, ServerPlayer caster, Vec3 center, double radius,
            float charge, double blockPower) {
        if (level == null || caster == null || center == null || radius <= 0.0D)
            return;

        // Range is clamped to 2..18 and damage to 10..96, whatever radius and power are passed.
        double blockRange = Mth.m_14008_(radius * (2.5D + blockPower * 0.28D), 2.0D, 18.0D);
        double blockDamage = Mth.m_14008_((12.0D + radius * 3.8D + charge * 9.0D) * blockPower, 10.0D, 96.0D);

        CompoundTag data = caster.getPersistentData();
        double oldRange = data.m_128459_("BlockRange");
        double oldDamage = data.m_128459_("BlockDamage");
        boolean oldNoParticle = data.m_128471_("noParticle");
        boolean oldNoEffect = data.m_128471_("noEffect");
        boolean oldExtinction = data.m_128471_("ExtinctionBlock");

        data.m_128347_("BlockRange", blockRange);
        data.m_128347_("BlockDamage", blockDamage);
        data.m_128379_("noParticle", true);
        data.m_128379_("noEffect", true);
        data.m_128379_("ExtinctionBlock", true);

        // The external call and the fallback both run for every sample point, so blocks it leaves
        // can still be cleared by the sphere.
        BlockDestroyAllDirectionProcedure.execute(level, center.f_82479_, center.f_82480_, center.f_82481_, caster);
        destroyEaBlocksFallbackSphere(level, caster, center, radius, charge, blockPower);

        // A key that was absent reads back as 0 or false and is written as such, so after the call
        // it exists with that value.
        data.m_128347_("BlockRange", oldRange);
        data.m_128347_("BlockDamage", oldDamage);
        data.m_128379_("noParticle", oldNoParticle);
        data.m_128379_("noEffect", oldNoEffect);
        data.m_128379_("ExtinctionBlock", oldExtinction);
    }

    /**
     * Weapon shape chosen per shot. It sets speed, damage and homing bonuses in specFor, timing in
     * emergeTicksFor, and visuals and sounds elsewhere.
     */
    private enum WeaponArchetype {
        SWORD,
        SPEAR,
        AXE,
        HEAVY_BLADE
    }

    /**
     * Local fallback that breaks blocks in a sphere of radius max(1.2, radius * (0.34 + 0.08 *
     * intensity)), up to a block budget clamped to 18..220. Example: radius 10 at intensity 1 and
     * charge 1 gives rr 4.2, ir 5, and a budget of round(18 + 100.8 + 18) = 137.
     */
    private static void destroyEaBlocksFallbackSphere(ServerLevel level,
                                                      ServerPlayer caster,
                                                      Vec3 center,
                                                      double radius,
                                                      float charge,
                                                      double intensity) {
        if (level == null || caster == null || center == null || radius <= 0.0D) {
            return;
        }

        // The sphere is about a third of the beam radius, so it clears the core around each sample
        // point rather than the full width.
        double rr = Math.max(1.2D, radius * (0.34D + intensity * 0.08D));
        int ir = Mth.m_14165_(rr);
        double rrSq = rr * rr;
        int maxBreak = Mth.m_14045_((int) Math.round(18.0D + rr * 24.0D + charge * 18.0D), 18, 220);
        int broken = 0;
        Set<Long> visited = new HashSet<>(Math.max(128, maxBreak * 3));

        for (int x = -ir; x <= ir && broken < maxBreak; x++) {
            for (int y = -ir; y <= ir && broken < maxBreak; y++) {
                for (int z = -ir; z <= ir && broken < maxBreak; z++) {
                    double nx = x + 0.5D;
                    double ny = y + 0.5D;
                    double nz = z + 0.5D;
                    // Cells are tested at half-block offsets against the squared radius, so the
                    // shape is a true sphere within the ir cube.
                    if (nx * nx + ny * ny + nz * nz > rrSq) {
                        continue;
                    }
                    BlockPos pos = BlockPos.m_274561_(center.f_82479_ + nx, center.f_82480_ + ny, center.f_82481_ + nz);
                    if (!visited.add(pos.m_121878_())) {
                        continue;
                    }
                    if (tryBreakEaBlock(level, caster, pos)) {
                        broken++;
                    }
                }
            }
        }
    }

    // Escalates from a player attack to generic kill damage, then zero health, then a forced kill.
    private static boolean executeEaKill(ServerLevel level, ServerPlayer caster, LivingEntity target) {
        if (level == null || caster == null || target == null || !target.m_6084_()) {
            return false;
        }

        // resetIFrames runs before each damage attempt. The method returns true for any target
        // that passed the entry check, whether or not it dies.
        CustomTechniqueScaffoldSupport.resetIFrames(target);
        target.m_6469_(level.m_269111_().m_269075_(caster), 999999.0F);
        if (target.m_6084_()) {
            CustomTechniqueScaffoldSupport.resetIFrames(target);
            target.m_6469_(level.m_269111_().m_269425_(), 999999.0F);
        }
        if (target.m_6084_()) {
            target.m_21153_(0.0F);
            CustomTechniqueScaffoldSupport.resetIFrames(target);
        }
        if (target.m_6084_()) {
            target.m_6074_();
        }
        return true;
    }

    /**
     * Draws the beam as particles: 40 to 82 slices along the cone, each with dust clouds sized to
     * the cone radius there. Even slices get four spiral arms, and there is a ring at the origin
     * and a burst up to 70 blocks out. Example at charge 0.5: 61 slices, ring radius 5.1, and the
     * burst at min(range, 44).
     */
    private static void spawnEaConeParticles(ServerLevel level, Vec3 origin, Vec3 forward, double range, double tanHalfAngle, float charge) {
        if (level == null || origin == null || forward == null) {
            return;
        }

        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(forward);
        if (up.m_82556_() < 0.0001D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            up = up.m_82541_();
        }

        DustParticleOptions outerRed = new DustParticleOptions(new Vector3f(0.98F, 0.05F, 0.08F), 1.3F + charge * 1.9F);
        DustParticleOptions innerRed = new DustParticleOptions(new Vector3f(1.0F, 0.16F, 0.2F), 0.95F + charge * 1.3F);
        DustParticleOptions voidDark = new DustParticleOptions(new Vector3f(0.05F, 0.01F, 0.01F), 1.1F + charge * 1.2F);

        // Slice count grows with charge, and each slice's particle counts also grow toward the far
        // end.
        int slices = 40 + (int) (charge * 42.0F);
        int arms = 4;
        level.m_8767_(ParticleTypes.f_123747_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                4 + (int) (charge * 6.0F), 0.15D, 0.15D, 0.15D, 0.0D);
        level.m_8767_(ParticleTypes.f_123812_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                1 + (int) (charge * 2.0F), 0.18D, 0.18D, 0.18D, 0.0D);
        level.m_8767_(ParticleTypes.f_123777_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                18 + (int) (charge * 24.0F), 0.25D, 0.18D, 0.25D, 0.03D);
        for (int i = 0; i <= slices; i++) {
            double t = i / (double) slices;
            double dist = range * t;
            double radius = Math.max(0.35D, dist * tanHalfAngle);
            Vec3 center = origin.m_82549_(forward.m_82490_(dist));

            int coreCount = 8 + (int) (charge * 18.0F) + (int) (t * 10.0D);
            int darkCount = 6 + (int) (charge * 14.0F) + (int) (t * 8.0D);
            level.m_8767_(outerRed, center.f_82479_, center.f_82480_, center.f_82481_, coreCount,
                    radius * 0.16D, radius * 0.10D, radius * 0.16D, 0.04D);
            level.m_8767_(voidDark, center.f_82479_, center.f_82480_, center.f_82481_, darkCount,
                    radius * 0.18D, radius * 0.08D, radius * 0.18D, 0.025D);
            level.m_8767_(innerRed, center.f_82479_, center.f_82480_, center.f_82481_, 2 + (int) (charge * 4.0F),
                    0.035D, 0.035D, 0.035D, 0.0D);
            level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_, center.f_82481_,
                    4 + (int) (charge * 7.0F), radius * 0.14D, radius * 0.08D, radius * 0.14D, 0.015D);

            if (i % 2 == 0) {
                for (int k = 0; k < arms; k++) {
                    // Arm angle advances with distance, turning 18 to 46 radians over the full
                    // range, and the four arms are a quarter turn apart.
                    double theta = t * (18.0D + charge * 28.0D) + (Math.PI * 2.0D * k / arms);
                    Vec3 p = center.m_82549_(right.m_82490_(Math.cos(theta) * radius)).m_82549_(up.m_82490_(Math.sin(theta) * radius * 0.95D));
                    level.m_8767_(outerRed, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.06D, 0.06D, 0.06D, 0.0D);
                    level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.01D, 0.01D, 0.01D, 0.0D);
                }
            }

            if (i % 6 == 0) {
                level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_,
                        1 + (int) (charge * 2.0F), radius * 0.05D, 0.02D, radius * 0.05D, 0.0D);
            }
        }

        // The ring's vertical extent is 75 percent of its width.
        double ringRadius = Math.max(1.2D, 2.2D + charge * 5.8D);
        int ringPoints = 22 + (int) (charge * 18.0F);
        for (int i = 0; i < ringPoints; i++) {
            double ang = Math.PI * 2.0D * i / ringPoints;
            Vec3 p = origin.m_82549_(right.m_82490_(Math.cos(ang) * ringRadius)).m_82549_(up.m_82490_(Math.sin(ang) * ringRadius * 0.75D));
            level.m_8767_(outerRed, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            if (i % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        // The burst sits at most 70 blocks out and never beyond the range.
        Vec3 burst = origin.m_82549_(forward.m_82490_(Math.min(range, 18.0D + charge * 52.0D)));
        level.m_8767_(ParticleTypes.f_123747_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 2 + (int) (charge * 4.0F),
                0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123812_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 2 + (int) (charge * 3.0F),
                0.25D + charge * 0.45D, 0.20D + charge * 0.35D, 0.25D + charge * 0.45D, 0.0D);
        level.m_8767_(outerRed, burst.f_82479_, burst.f_82480_, burst.f_82481_, 32 + (int) (charge * 48.0F),
                0.42D + charge * 0.60D, 0.28D + charge * 0.42D, 0.42D + charge * 0.60D, 0.08D);
        level.m_8767_(ParticleTypes.f_123777_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 20 + (int) (charge * 32.0F),
                0.30D + charge * 0.35D, 0.24D + charge * 0.30D, 0.30D + charge * 0.35D, 0.03D);
        level.m_8767_(ParticleTypes.f_123755_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 16 + (int) (charge * 20.0F),
                0.45D, 0.36D, 0.45D, 0.05D);
    }

    /**
     * Force-stops every cast of the caster: each has its gates cleared and a cleanup set 4 ticks
     * out, then it leaves the list and its count drops.
     */
    public static void removePlayerCasts(UUID casterId) {
        if (casterId == null || ACTIVE_CASTS.isEmpty()) {
            return;
        }
        Iterator<ActivePortalCast> iterator = ACTIVE_CASTS.iterator();
        while (iterator.hasNext()) {
            ActivePortalCast cast = iterator.next();
            // Casts of other casters are left untouched.
            if (!cast.belongsTo(casterId)) {
                continue;
            }
            cast.forceStopAndScheduleCleanup();
            removeActiveCast(iterator, cast);
        }
    }

    /**
     * Number of running casts for the caster, 0 when none.
     */
    private static int activeCastCount(UUID casterId) {
        if (casterId == null) {
            return 0;
        }
        return ACTIVE_CAST_COUNTS.getOrDefault(casterId, 0);
    }

    /**
     * Adds the cast and bumps its caster's count, so the per-caster limit is a single map lookup.
     */
    private static void addActiveCast(ActivePortalCast cast) {
        if (cast == null) {
            return;
        }
        ACTIVE_CASTS.add(cast);
        ACTIVE_CAST_COUNTS.merge(cast.casterId, 1, Integer::sum);
    }

    /**
     * Removes through the caller's iterator, so it works inside a loop over ACTIVE_CASTS, and
     * decrements the count.
     */
    private static void removeActiveCast(Iterator<ActivePortalCast> iterator, ActivePortalCast cast) {
        if (iterator == null || cast == null) {
            return;
        }
        iterator.remove();
        // At a count of 1 or less the entry is dropped rather than kept at zero, so the map holds
        // only casters with running casts.
        ACTIVE_CAST_COUNTS.compute(cast.casterId, (id, count) -> {
            if (count == null || count <= 1) {
                return null;
            }
            return count - 1;
        });
    }

    /**
     * Hands out increasing positive ids; synchronized makes the read-and-increment atomic among
     * callers. After Long.MAX_VALUE the counter wraps negative and is reset to 1.
     */
    private static synchronized long nextCastInstanceId() {
        long id = NEXT_CAST_INSTANCE_ID++;
        if (NEXT_CAST_INSTANCE_ID <= 0L) {
            NEXT_CAST_INSTANCE_ID = 1L;
        }
        return id;
    }

    /**
     * Schedules or postpones the grouped cleanup for a cast, at least 1 tick out. An existing
     * entry only moves later, the tick mirror records this request's deadline, and remnants
     * already spawned are kept alive at least until then.
     */
    private static void scheduleCastCleanup(ServerLevel level, long castInstanceId, int delayTicks) {
        if (level == null || castInstanceId <= 0L) {
            return;
        }
        // Delays below 1 become 1, so a cleanup never runs in the tick it was scheduled.
        long executeTick = level.m_46467_() + Math.max(1, delayTicks);
        PendingCastCleanup existing = PENDING_CAST_CLEANUPS.get(castInstanceId);
        if (existing == null) {
            PENDING_CAST_CLEANUPS.put(castInstanceId, new PendingCastCleanup(level, castInstanceId, executeTick));
        } else {
            existing.extendTo(executeTick);
        }
        CAST_CLEANUP_TICKS.put(castInstanceId, executeTick);
        extendRemnantLifetimeForCast(level, castInstanceId, executeTick);
    }

    /**
     * Moves a cast's cleanup to a fresh deadline, replacing any entry even if it was later.
     * Remnant lifetimes are not extended here, and the cleanup discards them when it runs.
     */
    private static void rescheduleCastCleanupSooner(ServerLevel level, long castInstanceId, int delayTicks) {
        if (level == null || castInstanceId <= 0L) {
            return;
        }
        long executeTick = level.m_46467_() + Math.max(1, delayTicks);
        PENDING_CAST_CLEANUPS.put(castInstanceId, new PendingCastCleanup(level, castInstanceId, executeTick));
        CAST_CLEANUP_TICKS.put(castInstanceId, executeTick);
    }

    /**
     * Pending cleanup tick for a cast, or -1 when none is scheduled.
     */
    private static long cleanupTickForCast(long castInstanceId) {
        Long tick = CAST_CLEANUP_TICKS.get(castInstanceId);
        return tick != null ? tick : -1L;
    }

    /**
     * Raises the keep-alive on every remnant of the cast so none expires before the cleanup.
     */
    private static void extendRemnantLifetimeForCast(ServerLevel level, long castInstanceId, long keepAliveUntilTick) {
        if (level == null || castInstanceId <= 0L || keepAliveUntilTick <= 0L) {
            return;
        }
        for (EmbeddedWeaponRemnant remnant : EMBEDDED_WEAPONS) {
            if (remnant.belongsToCast(level, castInstanceId)) {
                remnant.keepAliveUntil(keepAliveUntilTick);
            }
        }
    }

    /**
     * Runs each ready cleanup, drops its tick mirror and removes the entry; entries not yet due
     * stay for later ticks.
     */
    private static void processPendingCastCleanups() {
        Iterator<Map.Entry<Long, PendingCastCleanup>> iterator = PENDING_CAST_CLEANUPS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingCastCleanup cleanup = iterator.next().getValue();
            if (!cleanup.ready()) {
                continue;
            }
            executeCastCleanup(cleanup.level, cleanup.castInstanceId);
            CAST_CLEANUP_TICKS.remove(cleanup.castInstanceId);
            iterator.remove();
        }
    }

    /**
     * Discards everything tied to the cast id in this level: any cast still running, its
     * projectiles and its remnants, whatever life they have left.
     */
    private static void executeCastCleanup(ServerLevel level, long castInstanceId) {
        if (level == null || castInstanceId <= 0L) {
            return;
        }

        if (!ACTIVE_CASTS.isEmpty()) {
            Iterator<ActivePortalCast> iterator = ACTIVE_CASTS.iterator();
            while (iterator.hasNext()) {
                ActivePortalCast cast = iterator.next();
                if (!cast.belongsToCast(level, castInstanceId)) {
                    continue;
                }
                cast.forceDiscardNow();
                removeActiveCast(iterator, cast);
            }
        }

        if (!ACTIVE_WEAPONS.isEmpty()) {
            Iterator<ActiveWeaponProjectile> iterator = ACTIVE_WEAPONS.iterator();
            while (iterator.hasNext()) {
                ActiveWeaponProjectile projectile = iterator.next();
                if (!projectile.belongsToCast(level, castInstanceId)) {
                    continue;
                }
                projectile.discard();
                iterator.remove();
            }
        }

        if (!EMBEDDED_WEAPONS.isEmpty()) {
            Iterator<EmbeddedWeaponRemnant> iterator = EMBEDDED_WEAPONS.iterator();
            while (iterator.hasNext()) {
                EmbeddedWeaponRemnant remnant = iterator.next();
                if (!remnant.belongsToCast(level, castInstanceId)) {
                    continue;
                }
                remnant.discard();
                iterator.remove();
            }
        }
    }

    /**
     * Leaves a weapon stuck at an impact. It trims old remnants first, points a missing or zero
     * velocity straight down, and finds a resting spot. Life is 560 ticks for a signature drop,
     * 320 for Gate Shot and King's Arsenal and 240 otherwise, plus 200 when isPlayerCaster is
     * true. Remnants also survive until any pending cleanup of their cast.
     */
    private static void spawnEmbeddedWeaponRemnant(ServerLevel level,
                                                   UUID casterId,
                                                   long castInstanceId,
                                                   ItemStack stack,
                                                   Vec3 impactPos,
                                                   Vec3 incomingVelocity,
                                                   GilgameshSkill sourceSkill,
                                                   WeaponArchetype archetype,
                                                   boolean blockHit,
                                                   boolean signatureDrop) {
        if (level == null || stack == null || stack.m_41619_()) {
            return;
        }
        trimEmbeddedWeapons(casterId);
        // Trimming before spawning keeps both caps satisfied after the new remnant and its ring
        // copies are added, apart from the ring's own six.
        Vec3 dir = incomingVelocity == null || incomingVelocity.m_82556_() <= 0.0001D
                ? new Vec3(0.0D, -1.0D, 0.0D)
                : incomingVelocity.m_82541_();
        Vec3 basePos = resolveGroundEmbedPosition(level, impactPos, dir, blockHit);

        boolean playerOwned = isPlayerCaster(level, casterId);
        // Base life in ticks, chosen by drop kind and source skill.
        int baseLife = signatureDrop ? 28 * 20 : sourceSkill == GilgameshSkill.GATE_SHOT ? 16 * 20 : sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 16 * 20 : 12 * 20;
        int life = playerOwned ? baseLife + 10 * 20 : baseLife;
        // -1 when no cleanup is pending; the remnant clamps it to 0, meaning no hold.
        long keepAliveUntilTick = cleanupTickForCast(castInstanceId);
        spawnSingleEmbeddedWeapon(level, casterId, castInstanceId, stack, basePos, dir, sourceSkill, archetype, life, true, signatureDrop, keepAliveUntilTick);
        // Ring copies alternate radii 1.25 and 0.90. Each tilts slightly outward while pointing
        // mostly down, and lives 360 ticks for a player caster and 240 otherwise.
        if (signatureDrop) {
            // Ring of six extra copies around the signature weapon
            Vec3 flat = new Vec3(dir.f_82479_, 0.0D, dir.f_82481_);
            if (flat.m_82556_() < 0.0001D) {
                flat = new Vec3(0.0D, 0.0D, 1.0D);
            }
            flat = flat.m_82541_();
            Vec3 right = new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_).m_82541_();
            for (int i = 0; i < 6; i++) {
                // Example: i = 0 gives angle 0 and radius 1.25, so the copy sits 1.25 blocks along
                // right; i = 1 gives 60 degrees and 0.90.
                double angle = Math.PI * 2.0D * i / 6.0D;
                double r = 0.90D + (i % 2 == 0 ? 0.35D : 0.0D);
                Vec3 offset = right.m_82490_(Math.cos(angle) * r).m_82549_(flat.m_82490_(Math.sin(angle) * r));
                Vec3 p = basePos.m_82549_(offset);
                // A quarter of the horizontal offset plus a full downward component, normalized,
                // gives each copy a slight outward lean.
                Vec3 d = new Vec3(offset.f_82479_ * 0.25D, -1.0D, offset.f_82481_ * 0.25D).m_82541_();
                spawnSingleEmbeddedWeapon(level, casterId, castInstanceId, stack.m_41777_(), p, d, sourceSkill, archetype, playerOwned ? 18 * 20 : 12 * 20, false, false, keepAliveUntilTick);
            }
            level.m_8767_(ParticleTypes.f_123812_, basePos.f_82479_, basePos.f_82480_ + 0.05D, basePos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Evicts remnants before a new one is added: the oldest first until fewer than 420 remain
     * overall, then the caster's oldest until the caster has fewer than 110. A single addition
     * therefore keeps both caps.
     */
    private static void trimEmbeddedWeapons(UUID casterId) {
        while (EMBEDDED_WEAPONS.size() >= MAX_STUCK_WEAPONS) {
            EmbeddedWeaponRemnant oldest = EMBEDDED_WEAPONS.remove(0);
            oldest.discard();
        }

        if (casterId == null) {
            return;
        }
        int count = 0;
        for (EmbeddedWeaponRemnant remnant : EMBEDDED_WEAPONS) {
            if (remnant.belongsTo(casterId)) {
                count++;
            }
        }
        // Each pass takes the caster's first remnant in list order, which is its oldest.
        while (count >= MAX_STUCK_WEAPONS_PER_CASTER) {
            EmbeddedWeaponRemnant victim = null;
            for (EmbeddedWeaponRemnant remnant : EMBEDDED_WEAPONS) {
                if (remnant.belongsTo(casterId)) {
                    victim = remnant;
                    break;
                }
            }
            if (victim == null) {
                break;
            }
            EMBEDDED_WEAPONS.remove(victim);
            victim.discard();
            count--;
        }
    }

    /**
     * Picks where a remnant rests. A block hit is pulled back 0.16 along the flight direction.
     * Otherwise a ray from 1.25 above to 2.8 below the impact finds the surface and the remnant
     * sits 0.02 above it; with no surface, the impact point is used.
     */
    private static Vec3 resolveGroundEmbedPosition(ServerLevel level, Vec3 impactPos, Vec3 dir, boolean blockHit) {
        Vec3 p = impactPos == null ? Vec3.f_82478_ : impactPos;
        if (blockHit) {
            return p.m_82546_(dir.m_82490_(0.16D));
        }
        // The downward ray lets weapons that struck an entity settle on the ground below it.
        Vec3 start = p.m_82520_(0.0D, 1.25D, 0.0D);
        Vec3 end = p.m_82520_(0.0D, -2.8D, 0.0D);
        BlockHitResult down = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        if (down.m_6662_() != HitResult.Type.MISS) {
            return down.m_82450_().m_82520_(0.0D, 0.02D, 0.0D);
        }
        return p;
    }

    /**
     * Breaks soft blocks around a signature impact in three layers, from y - 1 to y + 1, within
     * about radius 4. The y term is weighted 1.8, so the outer layers reach less far: at y = ±1 a
     * block needs x * x + z * z ≤ about 17.1. Blocks that protection denies, that the state checks
     * reject, or whose hardness is below 0 or above 4.5 are skipped. Work stops after 26 breaks.
     */
    private static void applySignatureGroundDestruction(ServerLevel level, ServerPlayer caster, Vec3 pos) {
        if (level == null || pos == null) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123777_, pos.f_82479_, pos.f_82480_ + 0.06D, pos.f_82481_, 10, 0.38D, 0.06D, 0.38D, 0.015D);
        level.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_ + 0.06D, pos.f_82481_, 12, 0.45D, 0.12D, 0.45D, 0.08D);
        BlockPos center = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        int broken = 0;
        int radius = SIGNATURE_BLOCK_BREAK_RADIUS;
        for (int y = -1; y <= 1 && broken < SIGNATURE_BLOCK_BREAK_MAX_BLOCKS; y++) {
            for (int x = -radius; x <= radius && broken < SIGNATURE_BLOCK_BREAK_MAX_BLOCKS; x++) {
                for (int z = -radius; z <= radius && broken < SIGNATURE_BLOCK_BREAK_MAX_BLOCKS; z++) {
                    // The allowed distance is radius + 0.35, so at y = 0 the disc includes x * x +
                    // z * z up to about 18.9.
                    double dist = Math.sqrt(x * x + z * z + y * y * 1.8D);
                    if (dist > radius + 0.35D) {
                        continue;
                    }
                    BlockPos p = center.m_7918_(x, y, z);
                    if (!JjkuSpawnProtectionService.canModifyBlock(level, p, caster)) {
                        continue;
                    }
                    BlockState state = level.m_8055_(p);
                    if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_()) {
                        continue;
                    }
                    float hardness = state.m_60800_(level, p);
                    // A negative hardness and any value above 4.5 both skip the block, so only the
                    // softer blocks break.
                    if (hardness < 0.0F || hardness > 4.5F) {
                        continue;
                    }
                    if (level.m_46953_(p, false, caster)) {
                        broken++;
                    }
                }
            }
        }
    }

    /**
     * Tuning for one projectile: flight speed per tick, life in ticks, direct and splash damage,
     * and splash range. It also holds the explosion radius (0 for none), hit radius, piercing and
     * its target limit, homing blend, knockback and vertical boost, roll per tick, and the trail
     * particle with its count.
     */
    private record WeaponSpec(double speed, int maxLifeTicks, float damage, float splashDamage, double splashRange, float blastRadius, double hitRadius, boolean pierce, int maxPierceTargets, double homingStrength, double knockback, double yBoost, float spin, ParticleOptions trailParticle, int trailCount) {
    }

	/**
	 * Spawns one embedded weapon entity, sets its look from the skill and archetype, and registers
	 * a remnant that drives it. Ring copies get 65 percent glow and 4 extra degrees of pitch. Gate
	 * Shot blades are pitched at least 65 degrees.
	 */
	private static void spawnSingleEmbeddedWeapon(ServerLevel level, UUID casterId, long castInstanceId, ItemStack stack, Vec3 pos, Vec3 dir, GilgameshSkill sourceSkill, WeaponArchetype archetype, int lifeTicks, boolean mainBlade, boolean signatureDrop, long keepAliveUntilTick) {
		if (stack == null || stack.m_41619_()) {
			return;
		}

		EmbeddedWeaponEntity item = new EmbeddedWeaponEntity(JujutsucraftaddonModEntities.GILGAMESH_EMBEDDED_WEAPON.get(), level);
		item.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
		item.setVisualItem(stack.m_41777_());
		item.m_20242_(true);
		item.m_20331_(true);
		item.m_20256_(Vec3.f_82478_);
		item.setEmbeddedStyle(weaponProjectileVisualStyleFor(sourceSkill, signatureDrop && mainBlade));
		item.setEmbeddedScale(embeddedWeaponScaleFor(sourceSkill, archetype, mainBlade, signatureDrop && mainBlade));
		item.setEmbeddedRoll(embeddedWeaponRollFor(sourceSkill, archetype, mainBlade, pos, signatureDrop && mainBlade));
		// Only the main blade of a signature drop uses the signature glow; ring copies use the
		// skill's normal glow scaled down.
		item.setGlowPulse(mainBlade ? embeddedWeaponBaseGlowFor(sourceSkill, signatureDrop && mainBlade) : embeddedWeaponBaseGlowFor(sourceSkill, false) * 0.65f);
		item.setFadeAlpha(1f);
		item.m_146922_(yawFromDirStatic(dir));
		float pitch = pitchFromDirStatic(dir);
		// Gate Shot remnants are forced steep, so they stand upright even after a shallow hit.
		if (sourceSkill == GilgameshSkill.GATE_SHOT) {
			pitch = Math.max(65.0f, pitch);
		}
		item.m_146926_(pitch + (mainBlade ? 0.0f : 4.0f));
		// Lifetime tag: at least 500 ticks, or the weapon's life plus a small margin.
		item.getPersistentData().m_128405_("jjkuTemporaryDuration", Math.max(500, lifeTicks + 40));
		level.m_7967_(item);

		if (mainBlade) {
			level.m_8767_(new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.18f), sourceSkill == GilgameshSkill.GATE_SHOT ? 1.25f : 0.9f), pos.f_82479_, pos.f_82480_ + 0.08, pos.f_82481_, sourceSkill == GilgameshSkill.GATE_SHOT ? 10 : 4, 0.16, 0.08, 0.16, 0.01);
		}
		EMBEDDED_WEAPONS.add(new EmbeddedWeaponRemnant(level, casterId, castInstanceId, item, sourceSkill, archetype, lifeTicks, signatureDrop && mainBlade, keepAliveUntilTick));
	}

    /**
     * True when m_46003_ returns a player for the caster id in this level.
     */
    private static boolean isPlayerCaster(ServerLevel level, UUID casterId) {
        return level != null && casterId != null && level.m_46003_(casterId) != null;
    }

    /**
     * Yaw in degrees from a direction: atan2(z, x) minus 90, so +z gives 0 and +x gives -90.
     */
    private static float yawFromDirStatic(Vec3 dir) {
		return (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0 / Math.PI)) - 90.0f;
	}

	/**
	 * Pitch in degrees, negative upward: straight down (0, -1, 0) gives 90.
	 */
	private static float pitchFromDirStatic(Vec3 dir) {
		double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
		return (float) -(Mth.m_14136_(dir.f_82480_, h) * (180.0 / Math.PI));
	}

	/**
	 * Deterministic archetype from the shot's indices: roll = (13w + 7p + 5s) mod 12. Example:
	 * wave 1, portal 0 and shot 0 give 1, a sword for King's Arsenal and a spear for Rain of
	 * Treasures (roll < 4).
	 */
	private static WeaponArchetype weaponArchetypeFor(GilgameshSkill skill, int waveIndex, int portalIndex, int shotIndex) {
		int roll = Math.floorMod(waveIndex * 13 + portalIndex * 7 + shotIndex * 5, 12);
		return switch (skill) {
			case GATE_SHOT -> WeaponArchetype.HEAVY_BLADE;
			case KINGS_ARSENAL -> switch (roll % 4) {
				case 0 -> WeaponArchetype.SPEAR;
				case 1 -> WeaponArchetype.SWORD;
				case 2 -> WeaponArchetype.AXE;
				default -> WeaponArchetype.HEAVY_BLADE;
			};
			case RAIN_OF_TREASURES -> roll < 4 ? WeaponArchetype.SPEAR : (roll < 9 ? WeaponArchetype.SWORD : WeaponArchetype.AXE);
			case TREASURY_VOLLEY -> switch (roll % 4) {
				case 0 -> WeaponArchetype.SPEAR;
				case 1 -> WeaponArchetype.SWORD;
				case 2 -> WeaponArchetype.AXE;
				default -> WeaponArchetype.SWORD;
			};
			case GATE_BARRAGE -> roll < 8 ? WeaponArchetype.SWORD : (roll < 10 ? WeaponArchetype.SPEAR : WeaponArchetype.AXE);
			case CHAIN_VOLLEY -> roll < 6 ? WeaponArchetype.SPEAR : WeaponArchetype.SWORD;
			default -> WeaponArchetype.SWORD;
		};
	}

	/**
	 * Builds the projectile tuning. Spears add speed and homing, axes lose speed, heavier shapes
	 * add damage, and a hard lock adds 0.14 speed and 0.18 homing. Example: a hard-locked King's
	 * Arsenal spear gets speed 2.2 + 0.42 = 2.62 and homing 0.14 + 0.22 = 0.36. King's shots
	 * explode when wave + portal + shot is divisible by 4 and pierce when the shot index is
	 * divisible by 5.
	 */
	private static WeaponSpec specFor(GilgameshSkill skill, WeaponArchetype archetype, int waveIndex, int portalIndex, int shotIndex, boolean hardLock, boolean domainPulse) {
		boolean signatureGateShot = isSignatureGateShot(skill, portalIndex, shotIndex);
		double speedBonus = (archetype == WeaponArchetype.SPEAR ? 0.28 : 0.0) + (archetype == WeaponArchetype.AXE ? -0.12 : 0.0);
		float dmgBonus = (archetype == WeaponArchetype.HEAVY_BLADE ? 5.0f : 0.0f) + (archetype == WeaponArchetype.AXE ? 2.5f : 0.0f) + (archetype == WeaponArchetype.SPEAR ? 1.5f : 0.0f);
		double homingBonus = (archetype == WeaponArchetype.SPEAR ? 0.04 : 0.0) + (hardLock ? 0.18 : 0.0);
		speedBonus += hardLock ? 0.14 : 0.0;
		return switch (skill) {
			case GATE_SHOT -> {
				// The signature shot ignores most bonuses: it is fast, long-lived and heavy, with
				// a large explosion and no homing.
				if (signatureGateShot) {
					yield new WeaponSpec(2.05 + speedBonus * 0.35, 52, 64.0f + waveIndex * 4.5f + dmgBonus * 1.6f, 30.0f, 7.2, 5.4f, 1.45, false, 0, 0.0, 1.75, 0.42, 12.0f, ParticleTypes.f_123744_, 16);
				}
				yield new WeaponSpec(1.45 + speedBonus, 34, 34.0f + waveIndex * 2.6f + dmgBonus * 1.25f, 12.0f, 3.4, 2.0f, 0.76, false, 0, 0.02 + homingBonus * 0.2, 0.95, 0.20, 28.0f, ParticleTypes.f_123744_, 6);
			}
			case KINGS_ARSENAL -> {
				// Explosive King's shots also get stronger splash and a blast radius; the others
				// keep a small 0.8 blast.
				boolean explosive = ((waveIndex + portalIndex + shotIndex) % 4) == 0;
				yield new WeaponSpec(2.2 + speedBonus, 32, 24.0f + waveIndex * 2.0f + dmgBonus * 1.3f, explosive ? 11.0f + (archetype == WeaponArchetype.AXE ? 3.5f : 0.0f) : 5.5f + (archetype == WeaponArchetype.AXE ? 2.0f : 0.0f), explosive ? 3.8 : 2.4, explosive ? (archetype == WeaponArchetype.HEAVY_BLADE ? 2.8f : 2.2f) : 0.8f, 0.56, (shotIndex % 5) == 0, 2, 0.14 + homingBonus, 0.78, 0.24, archetype == WeaponArchetype.SPEAR ? 38.0f : 62.0f, explosive ? ParticleTypes.f_123744_ : ParticleTypes.f_123810_, explosive ? 8 : 5);
			}
			case RAIN_OF_TREASURES -> new WeaponSpec(1.85 + speedBonus, 30, 20.0f + waveIndex * 1.6f + dmgBonus * 1.15f, domainPulse ? 5.0f : 6.5f, domainPulse ? 2.4 : 2.8, domainPulse ? 0.0f : (archetype == WeaponArchetype.AXE ? 1.7f : 1.1f), 0.50, false, 0, 0.06 + homingBonus * 0.5, domainPulse ? 0.0 : 0.60, domainPulse ? 0.0 : 0.18, 46.0f, ParticleTypes.f_123810_, 5);
			case TREASURY_VOLLEY -> new WeaponSpec(2.35 + (archetype == WeaponArchetype.SPEAR ? 0.2 : 0.0) + (hardLock ? 0.1 : 0.0), 28, 14.0f + dmgBonus * 0.8f, archetype == WeaponArchetype.AXE ? 3.8f : 1.6f, archetype == WeaponArchetype.AXE ? 1.9 : 1.2, archetype == WeaponArchetype.AXE ? 0.55f : 0.0f, archetype == WeaponArchetype.SPEAR ? 0.34 : 0.28, false, 0, hardLock ? 0.05 : 0.0, 0.26, 0.08, archetype == WeaponArchetype.SPEAR ? 18.0f : 28.0f, ParticleTypes.f_123797_, 2);
			case GATE_BARRAGE -> new WeaponSpec(2.0 + speedBonus, 24, 18.0f + waveIndex * 1.5f + dmgBonus * 1.2f, archetype == WeaponArchetype.AXE ? 6.2f : 4.2f, 2.2, archetype == WeaponArchetype.AXE ? 0.9f : 0.0f, 0.42, false, 0, 0.10 + homingBonus, 0.40, 0.12, 34.0f, ParticleTypes.f_123797_, 3);
			case CHAIN_VOLLEY -> new WeaponSpec(2.35 + speedBonus, 28, 16.0f + waveIndex * 1.3f + dmgBonus * 1.1f, 0.0f, 0.0, 0.0f, archetype == WeaponArchetype.SPEAR ? 0.34 : 0.38, true, archetype == WeaponArchetype.SPEAR ? 3 : 2, 0.08 + homingBonus, 0.35, 0.08, 56.0f, ParticleTypes.f_123766_, 2);
			default -> new WeaponSpec(1.8, 20, 10.0f, 0.0f, 0.0, 0.0f, 0.35, false, 0, 0.0, 0.3, 0.06, 28.0f, ParticleTypes.f_123797_, 2);
		};
	}

	/**
	 * Ticks a weapon takes to slide out of its gate: a base per skill, plus one for heavy blades
	 * or Gate Barrage spears, clamped to 1..8.
	 */
	private static int emergeTicksFor(GilgameshSkill skill, WeaponArchetype archetype) {
		int base = switch (skill) {
			case GATE_SHOT -> 5;
			case KINGS_ARSENAL -> 4;
			case RAIN_OF_TREASURES -> 3;
			case TREASURY_VOLLEY -> 2;
			case GATE_BARRAGE -> 2;
			case CHAIN_VOLLEY -> 3;
			default -> 2;
		};
		if (archetype == WeaponArchetype.HEAVY_BLADE) {
			base += 1;
		} else if (archetype == WeaponArchetype.SPEAR && skill == GilgameshSkill.GATE_BARRAGE) {
			base += 1;
		}
		return Mth.m_14045_(base, 1, 8);
	}

	/**
	 * How far behind the gate center a weapon starts; spawnWeaponFromPortal places it at portal -
	 * dir * inset.
	 */
	private static double gateSpawnInsetFor(GilgameshSkill skill, WeaponArchetype archetype) {
		double base = switch (skill) {
			case GATE_SHOT -> 0.34;
			case KINGS_ARSENAL -> 0.30;
			case RAIN_OF_TREASURES -> 0.20;
			case TREASURY_VOLLEY -> 0.12;
			case GATE_BARRAGE -> 0.18;
			case CHAIN_VOLLEY -> 0.22;
			default -> 0.16;
		};
		if (archetype == WeaponArchetype.HEAVY_BLADE) {
			base += 0.06;
		}
		return base;
	}

	/**
	 * How far in front of the gate the emergence ends, at portal + dir * exit; spears travel 0.05
	 * further.
	 */
	private static double gateMuzzleExitFor(GilgameshSkill skill, WeaponArchetype archetype) {
		double base = switch (skill) {
			case GATE_SHOT -> 0.38;
			case KINGS_ARSENAL -> 0.34;
			case RAIN_OF_TREASURES -> 0.16;
			case TREASURY_VOLLEY -> 0.16;
			case GATE_BARRAGE -> 0.22;
			case CHAIN_VOLLEY -> 0.28;
			default -> 0.18;
		};
		if (archetype == WeaponArchetype.SPEAR) {
			base += 0.05;
		}
		return base;
	}

	/**
	 * Visual stack picked at random from three items per archetype.
	 */
	private static ItemStack weaponVisualFor(WeaponArchetype archetype) {
		return switch (archetype) {
			case SPEAR -> chooseStack(Items.f_42713_, Items.f_42001_, Items.f_42585_);
			case AXE -> chooseStack(Items.f_42433_, Items.f_42386_, Items.f_42391_);
			case HEAVY_BLADE -> chooseStack(Items.f_42393_, Items.f_42388_, Items.f_42430_);
			case SWORD -> chooseStack(Items.f_42430_, Items.f_42383_, Items.f_42388_);
		};
	}

    /**
     * The first shot of gate 0 in a Gate Shot wave. The wave index is not checked, so each wave of
     * a two-wave domain Gate Shot has one.
     */
    private static boolean isSignatureGateShot(GilgameshSkill skill, int portalIndex, int shotIndex) {
        return skill == GilgameshSkill.GATE_SHOT && portalIndex == 0 && shotIndex == 0;
    }

    /**
     * Style id for a projectile or remnant; a signature Gate Shot gets its own id.
     */
    private static int weaponProjectileVisualStyleFor(GilgameshSkill skill) {
        return weaponProjectileVisualStyleFor(skill, false);
    }

    private static int weaponProjectileVisualStyleFor(GilgameshSkill skill, boolean signatureDrop) {
        if (signatureDrop && skill == GilgameshSkill.GATE_SHOT) {
            return 6;
        }
        return switch (skill) {
            case GATE_SHOT -> 1;
            case KINGS_ARSENAL -> 5;
            case RAIN_OF_TREASURES -> 4;
            case TREASURY_VOLLEY -> 5;
            case GATE_BARRAGE -> 2;
            case CHAIN_VOLLEY -> 3;
            default -> 0;
        };
    }

    private static float weaponProjectileBaseScaleFor(GilgameshSkill skill, WeaponArchetype archetype) {
        return weaponProjectileBaseScaleFor(skill, archetype, false);
    }

	/**
	 * Visual scale is the shape factor times the skill factor, and a signature Gate Shot is 2.45
	 * times larger; a heavy blade there is 1.36 * 1.60 * 2.45 ≈ 5.33.
	 */
	private static float weaponProjectileBaseScaleFor(GilgameshSkill skill, WeaponArchetype archetype, boolean signatureDrop) {
		float archetypeScale = switch (archetype) {
			case SWORD -> 1.0f;
			case SPEAR -> 1.10f;
			case AXE -> 1.18f;
			case HEAVY_BLADE -> 1.36f;
		};
		float skillScale = switch (skill) {
			case GATE_SHOT -> 1.60f;
			case KINGS_ARSENAL -> 1.18f;
			case RAIN_OF_TREASURES -> 1.06f;
			case TREASURY_VOLLEY -> 0.92f;
			case GATE_BARRAGE -> 0.92f;
			case CHAIN_VOLLEY -> 1.0f;
			default -> 1.0f;
		};
		float scale = archetypeScale * skillScale;
		if (signatureDrop && skill == GilgameshSkill.GATE_SHOT) {
			scale *= 2.45f;
		}
		return scale;
	}

	/**
	 * Remnant scale is the projectile scale times a factor per skill. Gate Shot main blades keep
	 * 1.05, ring copies shrink to 0.82, and a signature blade grows to 1.38.
	 */
	private static float embeddedWeaponScaleFor(GilgameshSkill skill, WeaponArchetype archetype, boolean mainBlade, boolean signatureDrop) {
		float base = weaponProjectileBaseScaleFor(skill, archetype, signatureDrop);
		float embedFactor = switch (skill) {
			case GATE_SHOT -> signatureDrop ? 1.38f : (mainBlade ? 1.05f : 0.82f);
			case KINGS_ARSENAL -> mainBlade ? 1.06f : 0.90f;
			case RAIN_OF_TREASURES -> 0.92f;
			case TREASURY_VOLLEY -> 0.78f;
			case GATE_BARRAGE -> 0.86f;
			case CHAIN_VOLLEY -> 0.90f;
			default -> 0.90f;
		};
		return base * embedFactor;
	}

	/**
	 * Roll in degrees for a remnant. A position hash gives a wobble from -9 to 9 for ring copies,
	 * plus shape and skill biases. Main blades skip the wobble, and a signature drop uses a fixed
	 * -10 plus the shape bias.
	 */
	private static float embeddedWeaponRollFor(GilgameshSkill skill, WeaponArchetype archetype, boolean mainBlade, Vec3 pos, boolean signatureDrop) {
		int seed = Math.floorMod((int) Math.round(pos.f_82479_ * 31.0) * 17 + (int) Math.round(pos.f_82480_ * 23.0) * 31 + (int) Math.round(pos.f_82481_ * 29.0) * 13, 360);
		// The hash is taken mod 360 and then mod 19, giving 0..18, which shifts to -9..9.
		float wobble = seed % 19 - 9;
		float archetypeBias = switch (archetype) {
			case SWORD -> 0.0f;
			case SPEAR -> 6.0f;
			case AXE -> -7.0f;
			case HEAVY_BLADE -> -4.0f;
		};
		float skillBias = switch (skill) {
			case GATE_SHOT -> -8.0f;
			case KINGS_ARSENAL -> -3.0f;
			case TREASURY_VOLLEY -> 0.0f;
			case CHAIN_VOLLEY -> 10.0f;
			default -> 0.0f;
		};
		if (signatureDrop) {
			return -10.0f + archetypeBias;
		}
		return (mainBlade ? 0.0f : wobble) + archetypeBias + skillBias;
	}

	/**
	 * Base glow per skill; a signature Gate Shot glows brightest, at 1.35.
	 */
	private static float embeddedWeaponBaseGlowFor(GilgameshSkill skill, boolean signatureDrop) {
		if (signatureDrop && skill == GilgameshSkill.GATE_SHOT) {
			return 1.35f;
		}
		return switch (skill) {
			case GATE_SHOT -> 1.05f;
			case KINGS_ARSENAL -> 0.80f;
			case RAIN_OF_TREASURES -> 0.55f;
			case TREASURY_VOLLEY -> 0.38f;
			case GATE_BARRAGE -> 0.50f;
			case CHAIN_VOLLEY -> 0.62f;
			default -> 0.45f;
		};
	}

	/**
	 * Returns a fresh stack of one of the given items chosen with Math.random, or a copy from
	 * VISUAL_WEAPONS when none are given.
	 */
	private static ItemStack chooseStack(Item... preferred) {
		if (preferred != null && preferred.length > 0) {
			return new ItemStack(preferred[levelRandomInt(preferred.length)]);
		}
		if (VISUAL_WEAPONS.length > 0) {
			return VISUAL_WEAPONS[levelRandomInt(VISUAL_WEAPONS.length)].m_41777_();
		}
		return new ItemStack(Items.f_42430_);
	}

	/**
	 * Uniform int in 0..bound-1 from Math.random; the max keeps a non-positive bound from
	 * producing a negative index.
	 */
	private static int levelRandomInt(int bound) {
		return Math.max(0, (int) Math.floor(Math.random() * bound));
	}

	/**
	 * Collects the listed registry items that resolve, falling back to one stack so the array is
	 * never empty.
	 */
	private static ItemStack[] buildVisualWeaponPool() {
		List<ItemStack> pool = new ArrayList<>();
		addIfPresent(pool, "minecraft:golden_sword");
		addIfPresent(pool, "minecraft:golden_axe");
		addIfPresent(pool, "minecraft:golden_pickaxe");
		addIfPresent(pool, "minecraft:trident");
		addIfPresent(pool, "minecraft:iron_sword");
		addIfPresent(pool, "minecraft:diamond_sword");
		addIfPresent(pool, "minecraft:crossbow");
		addIfPresent(pool, "minecraft:spectral_arrow");
		if (pool.isEmpty()) {
			pool.add(new ItemStack(Items.f_42430_));
		}
		return pool.toArray(new ItemStack[0]);
	}

    /**
     * Adds the item when the registry resolves the id to something other than Items.f_41852_; an
     * exception from a malformed id is swallowed.
     */
    private static void addIfPresent(List<ItemStack> pool, String id) {
        try {
            ResourceLocation rl = new ResourceLocation(id);
            Item item = ForgeRegistries.ITEMS.getValue(rl);
            if (item != null && item != Items.f_41852_) {
                pool.add(new ItemStack(item));
            }
        } catch (Exception ignored) {
            // Invalid item ids are ignored.
        }
    }

    /**
     * Random offset uniform on each axis within ±amount, so the spread fills a cube rather than a
     * sphere.
     */
    private static Vec3 randomSpread(double amount) {
        return new Vec3(
                ((Math.random() * 2.0D) - 1.0D) * amount,
                ((Math.random() * 2.0D) - 1.0D) * amount,
                ((Math.random() * 2.0D) - 1.0D) * amount
        );
    }

    /**
     * Impact sound per weapon shape.
     */
    private static SoundEvent impactSoundFor(WeaponArchetype archetype) {
        return switch (archetype) {
            case SPEAR -> SoundEvents.f_12514_;
            case AXE -> SoundEvents.f_12314_;
            case HEAVY_BLADE -> SoundEvents.f_12057_;
            case SWORD -> SoundEvents.f_12313_;
        };
    }

    /**
     * Computes gate positions relative to the caster's eye for one skill and pattern. Layouts use
     * the horizontal look and its perpendicular right; most place gates at eye - placementForward
     * * back, which is behind the caster unless frontPortals flips it. Rain of Treasures always
     * arcs in front of and above the caster.
     */
    public static Vec3[] portalPositions(ServerPlayer caster, int pattern, GilgameshSkill skill, int portalCount, boolean frontPortals) {
        Vec3 eye = caster.m_20182_().m_82520_(0.0D, caster.m_20192_(), 0.0D);
        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (flatLook.m_82556_() < 0.0001D) {
            flatLook = new Vec3(0.0D, 0.0D, 1.0D);
        }
        flatLook = flatLook.m_82541_();
        Vec3 right = new Vec3(-flatLook.f_82481_, 0.0D, flatLook.f_82479_).m_82541_();
        // placementForward is the look when portals go behind and its reverse when they go in
        // front, so subtracting it moves gates the chosen way.
        Vec3 placementForward = frontPortals ? flatLook.m_82490_(-1.0D) : flatLook;
        Vec3[] portals = new Vec3[portalCount];
        // Rain arc: portals spread over ±1.2 radians around an angle of π, so they sit on the left
        // of a point 4.2 ahead and 4.8 up, with the middle ones highest. With 4 portals t is -1,
        // -1/3, 1/3, 1, giving heights of 0.55 at the ends and about 1.52 inside.
        if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
            Vec3 center = eye.m_82549_(flatLook.m_82490_(4.2D)).m_82520_(0.0D, 4.8D, 0.0D);
            for (int i = 0; i < portalCount; i++) {
                double t = portalCount == 1 ? 0.0D : ((double) i / (portalCount - 1)) * 2.0D - 1.0D;
                double angle = Math.PI + t * 1.2D;
                Vec3 around = right.m_82490_(Math.cos(angle) * 2.8D)
                        .m_82549_(flatLook.m_82490_(Math.sin(angle) * 1.7D));
                double y = 0.55D + 1.45D * (1.0D - Math.abs(t));
                portals[i] = center.m_82549_(around).m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        // Gate Shot: a rising staircase over one shoulder, 1.22 to 1.58 back and 0.2 to 1.34 up.
        // Pattern 2 uses the left shoulder, and pattern 1 adds a small arch.
        if (skill == GilgameshSkill.GATE_SHOT) {
            double shoulderSide = pattern == 2 ? -1.05D : 1.05D;
            for (int i = 0; i < portalCount; i++) {
                double t = portalCount <= 1 ? 0.0D : (double) i / (portalCount - 1);
                double back = 1.22D + 0.36D * t;
                double y = 0.2D + 1.14D * t;
                double side = shoulderSide + 0.08D * Math.sin((i + 1) * 1.25D);
                if (pattern == 1) {
                    back += 0.12D * (1.0D - t);
                    y += 0.1D * (1.0D - Math.abs((t * 2.0D) - 1.0D));
                }
                portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        // Treasury wall: 15 columns wide and as many rows as needed. 150 portals make 10 rows
        // climbing 10 blocks and spanning about ±8 sideways, with rows staggered back in groups of
        // three.
        if (skill == GilgameshSkill.TREASURY_VOLLEY) {
            int cols = 15;
            int rows = (int) Math.ceil((double) portalCount / cols);
            Vec3 center = eye.m_82546_(placementForward.m_82490_(2.8D)).m_82520_(0.0D, 1.2D, 0.0D);
            for (int i = 0; i < portalCount; i++) {
                int row = i / cols;
                int col = i % cols;
                double tx = cols <= 1 ? 0.0D : ((double) col / (cols - 1)) * 2.0D - 1.0D;
                double ty = rows <= 1 ? 0.0D : (double) row / (rows - 1);
                int depthLayer = row % 3;
                double side = tx * (8.0D + depthLayer * 0.4D);
                double back = 2.2D + (row / 3) * 0.7D + depthLayer * 0.6D;
                double y = 0.85D + ty * 10.0D + ((col % 2) == 0 ? 0.08D : -0.05D);
                portals[i] = center.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        // Barrage: two interleaved rows. Even indices sit low, and odd ones sit higher and further
        // back, spread across about ±2 blocks.
        if (skill == GilgameshSkill.GATE_BARRAGE) {
            int cols = Math.max(1, (portalCount + 1) / 2);
            for (int i = 0; i < portalCount; i++) {
                int row = i % 2;
                int col = i / 2;
                double t = cols <= 1 ? 0.0D : ((double) col / (cols - 1)) * 2.0D - 1.0D;
                double side = t * (2.05D + row * 0.52D);
                double back = 1.55D + row * 0.40D + Math.abs(t) * 0.14D;
                double y = 0.22D + row * 0.58D;
                if (pattern == 1) {
                    y += 0.12D * (1.0D - Math.abs(t));
                } else if (pattern == 2) {
                    side += 0.22D * Math.sin((col + 1) * 1.2D);
                }
                portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        if (skill == GilgameshSkill.CHAIN_VOLLEY) {
            for (int i = 0; i < portalCount; i++) {
                double t = portalCount <= 1 ? 0.5D : (double) i / (portalCount - 1);
                if (pattern == 1) {
                    t = 1.0D - t;
                }
                double side = (t * 2.0D - 1.0D) * 1.85D;
                double back = 1.1D + t * 1.05D;
                double y = 1.12D - t * 1.08D + 0.1D * Math.sin(i * 0.95D);
                if (pattern == 2) {
                    back += (i % 2 == 0) ? 0.22D : -0.06D;
                    y += (i % 2 == 0) ? 0.12D : -0.03D;
                }
                portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        if (skill == GilgameshSkill.KINGS_ARSENAL) {
            for (int i = 0; i < portalCount; i++) {
                double t = portalCount == 1 ? 0.0D : ((double) i / (portalCount - 1)) * 2.0D - 1.0D;
                int layer = i % 3;
                int ring = i / 3;
                double side = t * (2.25D + ring * 0.28D);
                double back = 1.7D + Math.abs(t) * 0.3D + ring * 0.16D;
                double y = 0.35D + layer * 0.42D + ring * 0.10D;
                if (pattern == 1) {
                    y += 0.18D * (1.0D - Math.abs(t));
                } else if (pattern == 2) {
                    side += 0.20D * Math.sin((i + 1) * 0.90D);
                }
                portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        for (int i = 0; i < portalCount; i++) {
            double t = portalCount == 1 ? 0.0D : ((double) i / (portalCount - 1)) * 2.0D - 1.0D;
            double back = 1.8D;
            double side;
            double y;
            if (pattern == 1) {
                side = t * 1.55D;
                y = 0.08D + 0.65D * (1.0D - Math.abs(t));
            } else if (pattern == 2) {
                double angle = Math.PI + t * 0.85D;
                Vec3 around = right.m_82490_(Math.cos(angle) * 1.45D)
                        .m_82549_(placementForward.m_82490_(Math.sin(angle) * 0.6D));
                portals[i] = eye.m_82546_(placementForward.m_82490_(1.55D))
                        .m_82549_(around)
                        .m_82520_(0.0D, 0.5D, 0.0D);
                continue;
            } else {
                side = t * 1.35D;
                y = 0.12D + ((i % 2) == 0 ? 0.0D : 0.42D);
            }
            portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                    .m_82549_(right.m_82490_(side))
                    .m_82520_(0.0D, y, 0.0D);
        }
        return portals;
    }

    private static final class ActiveEaManifest {
        private final ServerLevel level;
        private final UUID casterId;
        private final GilgameshGateEntity gate;
        private final GilgameshWeaponProjectileEntity visual;
        private int tick;
        private boolean granted;
        private boolean finished;

        private ActiveEaManifest(ServerLevel level, UUID casterId, GilgameshGateEntity gate, GilgameshWeaponProjectileEntity visual) {
            this.level = level;
            this.casterId = casterId;
            this.gate = gate;
            this.visual = visual;
        }

        private static ActiveEaManifest create(ServerLevel level, ServerPlayer caster) {
            if (level == null || caster == null) {
                return null;
            }
            Vec3 portalPos = portalPosition(caster);
            GilgameshGateEntity gate = new GilgameshGateEntity(JujutsucraftaddonModEntities.GILGAMESH_GATE.get(), level);
            gate.m_6034_(portalPos.f_82479_, portalPos.f_82480_, portalPos.f_82481_);
            gate.setPortalStyle(7);
            gate.setPortalScale(0.01F);
            gate.setPortalIntensity(0.22F);
            gate.setPortalAperture(0.0F);
            gate.setPortalOpenProgress(0.0F);
            gate.setPortalIrisOpen(0.0F);
            gate.setPortalFirePulse(0.0F);
            gate.setPortalDepth(0.0F);
            gate.setPortalAnimState(1);
            gate.m_20242_(true);
            gate.m_20256_(Vec3.f_82478_);
            gate.getPersistentData().m_128405_("jjkuTemporaryDuration", 600);
            level.m_7967_(gate);

            GilgameshWeaponProjectileEntity visual = new GilgameshWeaponProjectileEntity(JujutsucraftaddonModEntities.GILGAMESH_WEAPON_PROJECTILE.get(), level);
            visual.m_6034_(portalPos.f_82479_, portalPos.f_82480_ + 0.95D, portalPos.f_82481_);
            visual.setVisualItem(new ItemStack(JujutsucraftaddonModItems.EA_ENUMA_ELISH.get()));
            visual.setProjectileScale(2.2F);
            visual.setTrailIntensity(0.12F);
            visual.setFlashPulse(0.18F);
            visual.setProjectileStyle(6);
            visual.setProjectileRoll(-8.0F);
            visual.m_20242_(true);
            visual.m_20331_(true);
            visual.m_20256_(Vec3.f_82478_);
            visual.getPersistentData().m_128405_("jjkuTemporaryDuration", 600);
            level.m_7967_(visual);

            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11858_, SoundSource.PLAYERS, 0.64F, 0.78F);
            return new ActiveEaManifest(level, caster.m_20148_(), gate, visual);
        }

        private void tick() {
            if (finished) {
                return;
            }

            tick++;
            ServerPlayer caster = TechniqueBossCasterBridge.resolveCaster(level, casterId);
            if (caster == null || !caster.m_6084_() || caster.m_9236_() != level || !isGilgameshUser(caster)) {
                discard();
                finished = true;
                return;
            }

            Vec3 portalPos = portalPosition(caster);
            Vec3 look = horizontalLook(caster);
            float yaw = yawFrom(look);
            double progressLinear = Mth.m_14008_((tick - 6.0D) / 56.0D, 0.0D, 1.0D);
            double progress = progressLinear * progressLinear * (3.0D - 2.0D * progressLinear);
            Vec3 handTarget = caster.m_146892_().m_82549_(look.m_82490_(0.52D)).m_82520_(0.0D, -0.64D, 0.0D);
            Vec3 start = portalPos.m_82520_(0.0D, 0.95D, 0.0D);
            Vec3 visualPos = start.m_82549_(handTarget.m_82546_(start).m_82490_(progress))
                    .m_82520_(0.0D, Math.sin((1.0D - progress) * Math.PI) * 0.18D, 0.0D);

            if (gate.m_6084_()) {
                float open = Mth.m_14036_(tick / 10.0F, 0.0F, 1.0F);
                if (tick > 54) {
                    open *= Mth.m_14036_((EA_SUMMON_DURATION_TICKS - tick) / 8.0F, 0.0F, 1.0F);
                }
                gate.m_6034_(portalPos.f_82479_, portalPos.f_82480_, portalPos.f_82481_);
                gate.m_146922_(yaw);
                gate.m_146926_(89.5F);
                gate.setPortalStyle(7);
                gate.setPortalScale(0.82F + open * 0.48F);
                gate.setPortalIntensity(0.74F + open * 0.52F);
                gate.setPortalAperture(Mth.m_14036_(0.12F + open * 1.08F, 0.0F, 1.4F));
                gate.setPortalOpenProgress(open);
                gate.setPortalIrisOpen(open * 0.92F);
                gate.setPortalFirePulse(0.20F + open * 0.66F);
                gate.setPortalDepth(0.42F + open * 0.54F);
                gate.setPortalAnimState(open > 0.70F ? 4 : 2);
            }

            if (visual.m_6084_()) {
                visual.m_6034_(visualPos.f_82479_, visualPos.f_82480_, visualPos.f_82481_);
                visual.m_146922_(yaw + 180.0F);
                visual.m_146926_(90.0F);
                visual.f_19859_ = visual.m_146908_();
                visual.f_19860_ = visual.m_146909_();
                visual.setProjectileRoll((float) (-8.0D + tick * (9.0D + progress * 15.0D)));
                visual.setProjectileScale((float) (2.15D - progress * 0.40D));
                visual.setTrailIntensity((float) (0.24D + (1.0D - progress) * 0.40D));
                visual.setFlashPulse((float) (0.18D + progress * 0.82D));
                if (tick >= 6 && tick <= EA_SUMMON_DURATION_TICKS) {
                    spawnDescendingRedRays(visualPos, look, progressLinear);
                }
            }

            if (tick % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, visualPos.f_82479_, visualPos.f_82480_, visualPos.f_82481_, 4, 0.08D, 0.1D, 0.08D, 0.01D);
                level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.14F), 1.1F), visualPos.f_82479_, visualPos.f_82480_, visualPos.f_82481_, 3, 0.05D, 0.05D, 0.05D, 0.0D);
            }

            if (tick == Math.max(18, 31)) {
                level.m_5594_(null, caster.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.45F, 0.7F);
            }

            if (tick >= EA_SUMMON_DURATION_TICKS) {
                grantWeapon(caster);
                discard();
                finished = true;
            }
        }

        private void spawnDescendingRedRays(Vec3 origin, Vec3 look, double progressLinear) {
            if (origin == null || look == null) {
                return;
            }

            RandomSource random = level.f_46441_;
            int rayCount = 3 + (progressLinear > 0.65D ? 1 : 0);
            float glowSize = (float) (0.85D + progressLinear * 0.55D);
            DustParticleOptions redDust = new DustParticleOptions(new Vector3f(1.0F, 0.10F, 0.10F), glowSize);

            for (int i = 0; i < rayCount; i++) {
                double angle = (level.m_46467_() * 0.31D) + (i * (Math.PI * 2.0D / rayCount)) + (random.m_188500_() * 0.35D);
                Vec3 side = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                Vec3 rawDir = side.m_82490_(0.35D + random.m_188500_() * 0.40D)
                        .m_82549_(look.m_82490_(0.24D))
                        .m_82520_(0.0D, -0.44D - random.m_188500_() * 0.22D, 0.0D);
                Vec3 dir = rawDir.m_82556_() < 0.0001D ? new Vec3(0.0D, -1.0D, 0.0D) : rawDir.m_82541_();
                double length = 0.9D + random.m_188500_() * 1.1D;

                for (int step = 0; step <= 4; step++) {
                    double t = step / 4.0D;
                    Vec3 p = origin.m_82549_(dir.m_82490_(length * t));
                    level.m_8767_(redDust, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }

                Vec3 tip = origin.m_82549_(dir.m_82490_(length));
                level.m_8767_(ParticleTypes.f_175830_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 1, 0.01D, 0.01D, 0.01D, 0.01D);
            }
        }

        private void grantWeapon(ServerPlayer caster) {
            if (granted || caster == null) {
                return;
            }
            granted = true;
            if (hasEaItem(caster)) {
                caster.m_5661_(Component.m_237113_("Ea já está no inventário."), true);
                return;
            }

            ItemStack reward = new ItemStack(JujutsucraftaddonModItems.EA_ENUMA_ELISH.get());
            if (caster instanceof TechniqueBossCasterPlayer) {
                caster.m_21008_(InteractionHand.MAIN_HAND, reward);
                level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.55F, 0.62F);
                caster.m_5661_(Component.m_237113_("Ea manifestada."), true);
                return;
            }

            if (!caster.m_150109_().m_36054_(reward)) {
                ItemEntity drop = caster.m_36176_(reward, false);
                if (drop != null) {
                    drop.m_32061_();
                    drop.m_266426_(caster.m_20148_());
                }
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.55F, 0.62F);
            caster.m_5661_(Component.m_237113_("Ea manifestada."), true);
        }

        private void discard() {
            if (gate.m_6084_()) {
                gate.m_146870_();
            }
            if (visual.m_6084_()) {
                visual.m_146870_();
            }
        }

        private boolean isFinished() {
            return finished;
        }

        private boolean belongsTo(UUID playerId) {
            return casterId.equals(playerId);
        }

        private static Vec3 portalPosition(ServerPlayer caster) {
            Vec3 look = horizontalLook(caster);
            Vec3 eye = caster.m_20182_().m_82520_(0.0D, caster.m_20192_(), 0.0D);
            return eye.m_82549_(look.m_82490_(1.85D)).m_82520_(0.0D, 0.92D, 0.0D);
        }

        private static Vec3 horizontalLook(ServerPlayer caster) {
            Vec3 look = caster.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (flat.m_82556_() < 0.0001D) {
                flat = new Vec3(0.0D, 0.0D, 1.0D);
            }
            return flat.m_82541_();
        }

        private static float yawFrom(Vec3 dir) {
            return (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0D / Math.PI)) - 90.0F;
        }
    }


	private static final class PendingShot {
		private int delayTicks;
		private final Vec3 portalPos;
		private final UUID targetId;
		private final int waveIndex;
		private final int portalIndex;
		private final int localShot;
		private final boolean hardLock;
		private PendingShotPhase phase = PendingShotPhase.PRIME;
		private boolean prefireTriggered;
		private Vec3 cachedAimDir;
		private ActiveWeaponProjectile activeProjectile;

		private PendingShot(int delayTicks, Vec3 portalPos, UUID targetId, int waveIndex, int portalIndex, int localShot, boolean hardLock) {
			this.delayTicks = Math.max(1, delayTicks);
			this.portalPos = portalPos;
			this.targetId = targetId;
			this.waveIndex = waveIndex;
			this.portalIndex = portalIndex;
			this.localShot = localShot;
			this.hardLock = hardLock;
		}

		private boolean isQueued() {
			return this.phase != PendingShotPhase.ACTIVE_FLIGHT;
		}
	}

	private static final class ActiveEaBeamAttack {
		private final ServerLevel level;
		private final UUID casterId;
		private final Vec3 origin;
		private final Vec3 forward;
		private final Vec3 right;
		private final Vec3 up;
		private final double range;
		private final double beamRadius;
		private final int maxBlocks;
		private final float charge;
		private final int totalTicks;
		private final boolean hitKill;
		private final float nonLethalDamage;
		private final float hitAreaScale;
		private int age;
		private boolean finished;

		private ActiveEaBeamAttack(ServerLevel level, UUID casterId, Vec3 origin, Vec3 forward, Vec3 right, Vec3 up,
								   double range, double beamRadius, int maxBlocks, float charge, int totalTicks,
								   boolean hitKill, float nonLethalDamage, float hitAreaScale) {
			this.level = level;
			this.casterId = casterId;
			this.origin = origin;
			this.forward = forward;
			this.right = right;
			this.up = up;
			this.range = range;
			this.beamRadius = beamRadius;
			this.maxBlocks = maxBlocks;
			this.charge = charge;
			this.totalTicks = Math.max(8, totalTicks);
			this.hitKill = hitKill;
			this.nonLethalDamage = nonLethalDamage;
			this.hitAreaScale = Mth.m_14036_(hitAreaScale, 0.50f, 1.00f);
		}

		private void tick() {
			if (this.finished) {
				return;
			}
			this.age++;
			ServerPlayer caster = TechniqueBossCasterBridge.resolveCaster(this.level, this.casterId);
			if (caster == null || !caster.m_6084_() || caster.m_9236_() != this.level) {
				this.finished = true;
				return;
			}
			applyEaAttackMovementLock(caster, 4);
			float progress = Mth.m_14036_((float) this.age / (float) this.totalTicks, 0.0f, 1.0f);
			float prevProgress = Mth.m_14036_((float) (this.age - 1) / (float) this.totalTicks, 0.0f, 1.0f);
			double rangeNow = Math.max(0.8, this.range * Math.pow(progress, 1.2));
			double rangePrev = Math.max(0.0, this.range * Math.pow(prevProgress, 1.2));
			if (rangeNow <= rangePrev + 0.2) {
				rangeNow = Math.min(this.range, rangePrev + 0.8);
			}
			double radiusNow = this.beamRadius * (0.08 + 0.92 * Math.pow(progress, 1.2));

			destroyEaSegmentPurpleStyle(this.level, caster, this.origin, this.forward, rangePrev, rangeNow, radiusNow, this.charge, 1.0);
			if (progress > 0.30f) {
				double sideOffset = 0.22 + radiusNow * 0.72;
				destroyEaSegmentPurpleStyle(this.level, caster, this.origin.m_82549_(this.right.m_82490_(sideOffset)), this.forward, rangePrev, rangeNow * 0.99, radiusNow * 0.80, this.charge, 0.82);
				destroyEaSegmentPurpleStyle(this.level, caster, this.origin.m_82546_(this.right.m_82490_(sideOffset)), this.forward, rangePrev, rangeNow * 0.99, radiusNow * 0.80, this.charge, 0.82);
			}
			if (progress > 0.56f) {
				double wingOffset = radiusNow * 0.30;
				destroyEaSegmentPurpleStyle(this.level, caster, this.origin.m_82549_(this.up.m_82490_(wingOffset)), this.forward, rangePrev, rangeNow * 0.95, radiusNow * 0.62, this.charge, 0.68);
				destroyEaSegmentPurpleStyle(this.level, caster, this.origin.m_82546_(this.up.m_82490_(wingOffset * 0.85)), this.forward, rangePrev, rangeNow * 0.95, radiusNow * 0.62, this.charge, 0.68);
			}
			destroyEaSegmentPurpleStyle(this.level, caster, this.origin, this.forward, rangePrev, rangeNow, Math.max(0.70, radiusNow * 0.58), this.charge, 1.22);
			damageEntitiesInCylinderSegment(this.level, caster, this.origin, this.forward, Math.max(0.0, rangePrev - 1.2), rangeNow + 1.8, radiusNow * 1.18 * this.hitAreaScale, this.charge, this.hitKill, this.nonLethalDamage);
			spawnEaBoundaryBeams(this.level, this.casterId, this.origin, this.forward, this.right, this.up, rangePrev, rangeNow, Math.max(0.28, radiusNow * 1.02), this.charge, this.age);

			if (this.age % 4 == 0) {
				this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12558_, SoundSource.PLAYERS, 0.42f + progress * 0.26f, 0.58f + progress * 0.20f);
			}
			if (progress >= 1.0f) {
				this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.95f, 0.70f);
				this.finished = true;
			}
		}

		private boolean isFinished() {
			return this.finished;
		}
	}

	private static final class ActivePortalCast {
		private final ServerLevel level;
		private final UUID casterId;
		private final long castInstanceId;
		private final GilgameshSkill skill;
		private final int pattern;
		private final boolean frontPortals;
		private final List<GateVisual> gates = new ArrayList<>();
		private final List<PendingShot> pendingShots = new ArrayList<>();
		private Vec3[] gatePosCache = new Vec3[0];
		private Vec3[] gateAimPointCache = new Vec3[0];
		private UUID[] gateTargetCache = new UUID[0];
		private Vec3[] gateIdleAimCache = new Vec3[0];
		private int gateCacheTick = Integer.MIN_VALUE;
		private int wavesOverride = -1;
		private int windupOverride = -1;
		private int intervalOverride = -1;
		private boolean domainPulse;
		private int tick;
		private int firedWaves;
		private int cleanupHoldTicks = -1;
		private boolean closingGates;
		private boolean cleanupScheduled;
		private boolean finished;

		private ActivePortalCast(ServerLevel level, UUID casterId, GilgameshSkill skill, int pattern, boolean frontPortals) {
			this.level = level;
			this.casterId = casterId;
			this.castInstanceId = GilgameshPortalSkillSystem.nextCastInstanceId();
			this.skill = skill;
			this.pattern = pattern;
			this.frontPortals = frontPortals;
		}

		private boolean hasQueuedShots() {
			for (PendingShot shot : this.pendingShots) {
				if (shot.isQueued()) {
					return true;
				}
			}
			return false;
		}

		private int queuedShotCount() {
			int count = 0;
			for (PendingShot shot : this.pendingShots) {
				if (shot.isQueued()) {
					count++;
				}
			}
			return count;
		}

		private int configuredWaves() {
			if (this.skill == GilgameshSkill.GATE_SHOT) {
				return isDomainEmpowered(this.level.m_46003_(this.casterId)) ? 2 : 1;
			}
			return this.wavesOverride > 0 ? this.wavesOverride : this.skill.waves;
		}

		private int configuredWindupTicks() {
			return this.windupOverride >= 0 ? this.windupOverride : windupTicksFor(this.skill);
		}

		private int configuredWaveIntervalTicks() {
			if (this.skill == GilgameshSkill.GATE_SHOT && this.intervalOverride <= 0) {
				return isDomainEmpowered(this.level.m_46003_(this.casterId)) ? 10 : 12;
			}
			return this.intervalOverride > 0 ? this.intervalOverride : this.skill.waveIntervalTicks;
		}

		private Vec3[] gatePositions(ServerPlayer caster) {
			refreshGateCache(caster);
			return this.gatePosCache;
		}

		private UUID gateTargetId(int gateIndex) {
			return gateIndex >= 0 && gateIndex < this.gateTargetCache.length ? this.gateTargetCache[gateIndex] : null;
		}

		private Vec3 gateAimPoint(int gateIndex) {
			return gateIndex >= 0 && gateIndex < this.gateAimPointCache.length ? this.gateAimPointCache[gateIndex] : null;
		}

		private Vec3 gateIdleAim(int gateIndex, ServerPlayer caster) {
			if (gateIndex >= 0 && gateIndex < this.gateIdleAimCache.length && this.gateIdleAimCache[gateIndex] != null) {
				return this.gateIdleAimCache[gateIndex];
			}
			return caster.m_20154_().m_82541_();
		}

		private void refreshGateCache(ServerPlayer caster) {
			if (caster == null) {
				this.gatePosCache = new Vec3[0];
				this.gateAimPointCache = new Vec3[0];
				this.gateTargetCache = new UUID[0];
				this.gateIdleAimCache = new Vec3[0];
				this.gateCacheTick = this.tick;
				return;
			}
			if (this.gateCacheTick == this.tick && this.gatePosCache.length > 0) {
				return;
			}
			int count = effectivePortalCount(caster);
			this.gatePosCache = new Vec3[count];
			this.gateAimPointCache = new Vec3[count];
			this.gateTargetCache = new UUID[count];
			this.gateIdleAimCache = new Vec3[count];
			if (this.skill == GilgameshSkill.GATE_SHOT) {
				this.fillGateShotGiantCache(caster, count);
			} else if (this.skill == GilgameshSkill.RAIN_OF_TREASURES || this.domainPulse) {
				this.fillRainGateCache(caster, count);
			} else {
				Vec3[] positions = GilgameshPortalSkillSystem.portalPositions(caster, this.pattern, this.skill, count, this.frontPortals);
				Vec3 look = caster.m_20154_().m_82541_();
				for (int i = 0; i < count; ++i) {
					this.gatePosCache[i] = positions[i];
					this.gateAimPointCache[i] = null;
					this.gateIdleAimCache[i] = look;
					this.gateTargetCache[i] = null;
				}
			}
			this.gateCacheTick = this.tick;
		}

		private void fillGateShotGiantCache(ServerPlayer caster, int count) {
			Vec3 look = caster.m_20154_().m_82541_();
			Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
			if (flatLook.m_82556_() < 0.0001) {
				flatLook = new Vec3(0.0, 0.0, 1.0);
			}
			flatLook = flatLook.m_82541_();
			Vec3 right = new Vec3(-flatLook.f_82481_, 0.0, flatLook.f_82479_).m_82541_();
			LivingEntity target = resolvePrimaryFocus(caster);
			Vec3 strikeCenter;
			if (target != null && target.m_6084_()) {
				strikeCenter = new Vec3(target.m_20185_(), target.m_20186_() + 0.08, target.m_20189_());
			} else {
				Vec3 eye = caster.m_146892_();
				Vec3 end = eye.m_82549_(caster.m_20154_().m_82541_().m_82490_(60.0));
				BlockHitResult hit = this.level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
				strikeCenter = hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
				strikeCenter = new Vec3(strikeCenter.f_82479_, strikeCenter.f_82480_ + 0.05, strikeCenter.f_82481_);
			}
			// Gate 0 sits right above the strike center; the rest circle it in rings of four that rotate with the tick.
			for (int i = 0; i < count; ++i) {
				double side = 0.0;
				double forward = 0.0;
				if (i > 0) {
					int idx = i - 1;
					int ring = idx / 4;
					int slot = idx % 4;
					double r = 1.2 + (double) ring * 0.85;
					double ang = 1.5707963267948966 * (double) slot + (double) this.tick * 0.06;
					side = Math.cos(ang) * r;
					forward = Math.sin(ang) * r;
				}
				Vec3 strikePoint = strikeCenter.m_82549_(right.m_82490_(side)).m_82549_(flatLook.m_82490_(forward));
				double height = 9.0 + (i == 0 ? 3.5 : 1.6 + (double) (i % 2) * 1.0);
				this.gatePosCache[i] = strikePoint.m_82520_(0.0, height, 0.0);
				this.gateAimPointCache[i] = strikePoint;
				this.gateTargetCache[i] = (i == 0 && target != null && target.m_6084_()) ? target.m_20148_() : null;
				this.gateIdleAimCache[i] = new Vec3(0.0, -1.0, 0.0);
			}
		}

		private void fillRainGateCache(ServerPlayer caster, int count) {
			List<LivingEntity> targets = this.collectRainTargets(caster, count);
			Map<UUID, Integer> targetStacks = new HashMap<>();
			Vec3 look = caster.m_20154_().m_82541_();
			Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
			if (flatLook.m_82556_() < 0.0001) {
				flatLook = new Vec3(0.0, 0.0, 1.0);
			}
			flatLook = flatLook.m_82541_();
			Vec3 right = new Vec3(-flatLook.f_82481_, 0.0, flatLook.f_82479_);
			if (right.m_82556_() < 0.0001) {
				right = new Vec3(1.0, 0.0, 0.0);
			}
			right = right.m_82541_();
			Vec3 domainCenter = null;
			double domainRadius = 0.0;
			if (this.domainPulse) {
				CompoundTag nbt = caster.getPersistentData();
				if (nbt.m_128441_("jjku_gilgamesh_domain_center_x") && nbt.m_128441_("jjku_gilgamesh_domain_center_y") && nbt.m_128441_("jjku_gilgamesh_domain_center_z")) {
					domainCenter = new Vec3(nbt.m_128459_("jjku_gilgamesh_domain_center_x"), nbt.m_128459_("jjku_gilgamesh_domain_center_y"), nbt.m_128459_("jjku_gilgamesh_domain_center_z"));
				}
				domainRadius = Math.max(8.0, nbt.m_128459_("jjku_gilgamesh_domain_radius"));
			}
			for (int i = 0; i < count; ++i) {
				LivingEntity target = targets.isEmpty() ? null : targets.get(i % targets.size());
				if (target != null && target.m_6084_()) {
					UUID targetId = target.m_20148_();
					Vec3 head = new Vec3(target.m_20185_(), target.m_20186_() + (double) target.m_20206_() * 0.92, target.m_20189_());
					if (this.domainPulse) {
						Vec3 portalDir = head.m_82546_(caster.m_146892_());
						if (portalDir.m_82556_() < 0.0001) {
							portalDir = flatLook;
						}
						portalDir = portalDir.m_82541_();
						double standoff = Mth.m_14008_(7.0 + domainRadius * 0.18, 7.0, 13.5);
						Vec3 pos = head.m_82546_(portalDir.m_82490_(standoff)).m_82520_(0.0, 1.65, 0.0);
						Vec3 aim = head.m_82546_(pos);
						if (aim.m_82556_() < 0.0001) {
							aim = new Vec3(0.0, -1.0, 0.0);
						}
						this.gatePosCache[i] = pos;
						this.gateTargetCache[i] = targetId;
						this.gateAimPointCache[i] = head;
						this.gateIdleAimCache[i] = aim.m_82541_();
						continue;
					}
					int stackIndex = targetStacks.getOrDefault(targetId, 0);
					targetStacks.put(targetId, stackIndex + 1);
					int ringSlot = stackIndex % 4;
					int ringLayer = stackIndex / 4;
					double ringAngle = 1.5707963267948966 * (double) ringSlot + (double) i * 0.22;
					double ringRadius = this.domainPulse ? 1.35 + 0.32 * (double) ringLayer : 0.60 + 0.24 * (double) ringLayer;
					double yLift = this.domainPulse ? 1.85 + 0.55 * (double) ringLayer : 1.05 + 0.42 * (double) ringLayer;
					head = target.m_20191_().m_82399_().m_82520_(0.0, (double) target.m_20206_(), 0.0);
					Vec3 ringOffset = right.m_82490_(Math.cos(ringAngle) * ringRadius).m_82549_(flatLook.m_82490_(Math.sin(ringAngle) * ringRadius));
					Vec3 pos = head.m_82549_(ringOffset).m_82520_(0.0, yLift, 0.0);
					this.gatePosCache[i] = pos;
					this.gateTargetCache[i] = targetId;
					this.gateAimPointCache[i] = new Vec3(target.m_20185_(), target.m_20186_() + (this.domainPulse ? 0.22 : 0.08), target.m_20189_());
					Vec3 centerMass = target.m_20191_().m_82399_().m_82520_(0.0, (double) target.m_20206_() * 0.20, 0.0);
					Vec3 aim = centerMass.m_82546_(pos);
					if (aim.m_82556_() < 0.0001) {
						aim = new Vec3(0.0, -1.0, 0.0);
					}
					this.gateIdleAimCache[i] = new Vec3(aim.f_82479_ * 0.22, aim.f_82480_ - 0.40, aim.f_82481_ * 0.22).m_82541_();
					continue;
				}
				if (this.domainPulse && domainCenter != null) {
					Vec3 base = domainCenter.m_82549_(flatLook.m_82490_(Math.min(10.0, Math.max(5.0, domainRadius * 0.28))));
					Vec3 fallback = base.m_82520_(0.0, 6.8 + Math.min(2.8, domainRadius * 0.05), 0.0);
					this.gatePosCache[i] = fallback;
					this.gateAimPointCache[i] = new Vec3(base.f_82479_, base.f_82480_ + 1.6, base.f_82481_);
					this.gateTargetCache[i] = null;
					this.gateIdleAimCache[i] = this.gateAimPointCache[i].m_82546_(fallback).m_82541_();
					continue;
				}
				Vec3 fallback = caster.m_146892_().m_82549_(flatLook.m_82490_(6.0 + (double) i * 0.60)).m_82549_(right.m_82490_(((double) i - (double) (count - 1) * 0.5) * 0.85)).m_82520_(0.0, 3.8, 0.0);
				this.gatePosCache[i] = fallback;
				this.gateAimPointCache[i] = fallback.m_82520_(0.0, -4.2, 0.0);
				this.gateTargetCache[i] = null;
				this.gateIdleAimCache[i] = new Vec3(flatLook.f_82479_ * 0.12, -1.0, flatLook.f_82481_ * 0.12).m_82541_();
			}
		}

		private List<LivingEntity> collectRainTargets(ServerPlayer caster, int count) {
			List<LivingEntity> out = new ArrayList<>();
			Set<UUID> seen = new HashSet<>();
			if (caster == null || count <= 0) {
				return out;
			}
			Entity z = ZTargetSystem.getTarget(caster);
			if (z instanceof LivingEntity living && CustomTechniqueScaffoldSupport.isValidEnemy(caster, living)) {
				this.addRainTarget(out, seen, living);
			}
			LivingEntity lookTarget = CustomTechniqueScaffoldSupport.findLookTarget(caster, this.domainPulse ? 46.0 : 34.0, 3.0);
			if (lookTarget != null) {
				this.addRainTarget(out, seen, lookTarget);
			}
			Vec3 center = !out.isEmpty() ? out.get(0).m_20182_() : caster.m_20182_().m_82549_(caster.m_20154_().m_82490_(8.0));
			if (this.domainPulse) {
				CompoundTag nbt = caster.getPersistentData();
				if (nbt.m_128441_("jjku_gilgamesh_domain_center_x") && nbt.m_128441_("jjku_gilgamesh_domain_center_y") && nbt.m_128441_("jjku_gilgamesh_domain_center_z")) {
					center = new Vec3(nbt.m_128459_("jjku_gilgamesh_domain_center_x"), nbt.m_128459_("jjku_gilgamesh_domain_center_y"), nbt.m_128459_("jjku_gilgamesh_domain_center_z"));
				}
			}
			double radius = this.domainPulse ? Mth.m_14008_(caster.getPersistentData().m_128459_("jjku_gilgamesh_domain_radius") * 0.65, 14.0, 28.0) : 9.5;
			for (LivingEntity nearby : CustomTechniqueScaffoldSupport.livingAroundPoint(caster, center, radius)) {
				if (out.size() >= count) {
					break;
				}
				this.addRainTarget(out, seen, nearby);
			}
			return out;
		}

		private void addRainTarget(List<LivingEntity> targets, Set<UUID> seen, LivingEntity candidate) {
			if (candidate == null || seen == null || targets == null) {
				return;
			}
			if (seen.add(candidate.m_20148_())) {
				targets.add(candidate);
			}
		}

        private void tick() {
            tick++;
            ServerPlayer caster = TechniqueBossCasterBridge.resolveCaster(level, casterId);
            if (caster == null || !caster.m_6084_() || caster.m_9236_() != level) {
                scheduleCleanupOnce(POST_CAST_CLEANUP_DELAY_TICKS);
                clearGates();
                finished = true;
                return;
            }
            ensureGates(caster);
            updateGates(caster);
            tickPendingShots(caster);

            if (closingGates) {
                if (gates.isEmpty() && !hasQueuedShots()) {
                    finished = true;
                }
                return;
            }

            if (cleanupHoldTicks >= 0) {
                if (cleanupHoldTicks > 0) {
                    cleanupHoldTicks--;
                    return;
                }
                beginGateCollapse();
                if (gates.isEmpty()) {
                    finished = true;
                }
                return;
            }
            renderSkillSpecificTelegraphFlavor(caster);
            if (skill == GilgameshSkill.KINGS_ARSENAL) {
                renderKingsLockMarker(caster);
            }

            int windup = configuredWindupTicks();
            if (tick <= windup) {
                renderPortalTelegraph(caster, 0.35 + tick * 0.02, true);
                return;
            }

            int local = tick - windup;
            int telegraphLead = waveTelegraphLeadTicks(skill);
            int waveInterval = configuredWaveIntervalTicks();
            int totalWaves = configuredWaves();
            if (telegraphLead > 0 && firedWaves < totalWaves) {
                int ticksToWave = waveInterval - (local % waveInterval);
                if (ticksToWave == telegraphLead) {
                    renderPortalTelegraph(caster, 0.82, false);
                }
            }
            if (local % waveInterval == 0 && firedWaves < totalWaves) {
                firedWaves++;
                if (telegraphLead <= 0) {
                    renderPortalTelegraph(caster, 1.0, false);
                }
                renderMuzzleFlash(caster, firedWaves);
                launchWaveWeapons(caster, firedWaves);
            }
            if (firedWaves >= totalWaves && !hasQueuedShots()
                    && local > totalWaves * waveInterval + postCastTailTicks(skill)) {
                beginPostCastCleanupHold();
            }
        }

        private void renderPortalTelegraph(ServerPlayer caster, double intensity, boolean chargePhase) {
            Vec3[] portals = gatePositions(caster);
            for (int portalIdx = 0; portalIdx < portals.length; portalIdx++) {
                Vec3 portal = portals[portalIdx];
                boolean rainLike = skill == GilgameshSkill.RAIN_OF_TREASURES || domainPulse;
                boolean giantShot = skill == GilgameshSkill.GATE_SHOT;
                boolean treasuryWall = skill == GilgameshSkill.TREASURY_VOLLEY;
                if (treasuryWall && ((portalIdx + tick) % (chargePhase ? 4 : 3)) != 0) {
                    continue;
                }
                level.m_8767_(ParticleTypes.f_123760_, portal.f_82479_, portal.f_82480_,
                        portal.f_82481_, giantShot ? (chargePhase ? 18 : 34) : (treasuryWall ? (chargePhase ? 2 : 4) : (rainLike ? (chargePhase ? 8 : 14) : (chargePhase ? 12 : 24))),
                        giantShot ? 0.32 : (treasuryWall ? 0.06 : (rainLike ? 0.12 : 0.20)), giantShot ? 0.24 : (treasuryWall ? 0.06 : (rainLike ? 0.12 : 0.30)), giantShot ? 0.32 : (treasuryWall ? 0.06 : (rainLike ? 0.12 : 0.20)),
                        (giantShot ? 0.025 : (treasuryWall ? 0.010 : (rainLike ? 0.012 : 0.020))) + intensity * (giantShot ? 0.040 : (treasuryWall ? 0.012 : (rainLike ? 0.018 : 0.030))));
                level.m_8767_(ParticleTypes.f_123810_, portal.f_82479_, portal.f_82480_,
                        portal.f_82481_, giantShot ? (chargePhase ? 4 : 9) : (treasuryWall ? 1 : (rainLike ? (chargePhase ? 1 : 2) : (chargePhase ? 2 : 5))), giantShot ? 0.18 : (treasuryWall ? 0.03 : (rainLike ? 0.06 : 0.12)),
                        giantShot ? 0.14 : (treasuryWall ? 0.03 : (rainLike ? 0.08 : 0.16)), giantShot ? 0.18 : (treasuryWall ? 0.03 : (rainLike ? 0.06 : 0.12)), 0);
                if (!treasuryWall || (portalIdx % 6) == 0) {
                    renderGoldenPortalRing(portal, giantShot ? (chargePhase ? 1.55 : 2.25) : (chargePhase ? 0.55 : 0.72),
                        intensity, chargePhase);
                }

                if (rainLike && !chargePhase) {
                    level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.86f, 0.18f), 0.85F),
                            portal.f_82479_, portal.f_82480_ - 0.12, portal.f_82481_, 4, 0.08, 0.04, 0.08, 0);
                }
            }
            if (skill == GilgameshSkill.GATE_SHOT && gateAimPointCache.length > 0 && gateAimPointCache[0] != null) {
                Vec3 strike = gateAimPointCache[0];
                double ringR = chargePhase ? (1.25 + intensity * 0.55) : (1.85 + intensity * 0.90);
                renderGoldenPortalRing(strike.m_82520_(0, 0.05, 0), ringR, intensity * 1.15, chargePhase);
                if (!chargePhase) {
                    level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.82f, 0.16f), 1.45F),
                            strike.f_82479_, strike.f_82480_ + 0.04, strike.f_82481_, 12, 0.36, 0.02, 0.36, 0.01);
                    level.m_8767_(ParticleTypes.f_123747_, strike.f_82479_, strike.f_82480_ + 0.05, strike.f_82481_,
                            1, 0.0, 0.0, 0.0, 0.0);
                } else if ((tick & 1) == 0) {
                    level.m_8767_(ParticleTypes.f_175830_, strike.f_82479_, strike.f_82480_ + 0.05, strike.f_82481_,
                            4, 0.25, 0.02, 0.25, 0.01);
                }
            }
            if (!chargePhase) {
                level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11859_, SoundSource.PLAYERS, styleVolume(skill), stylePitch(skill));
                level.m_5594_(null, caster.m_20183_(), styleTelegraphAccent(skill), SoundSource.PLAYERS, 0.35F, styleAccentPitch(skill));
            }
        }

        private void renderMuzzleFlash(ServerPlayer caster, int waveIndex) {
            Vec3[] portals = gatePositions(caster);
            int shotsPerWave = effectiveShotsPerWave(caster);
            Vec3 look = caster.m_20154_().m_82541_();
            for (int portalIdx = 0; portalIdx < portals.length; portalIdx++) {
                Vec3 portal = portals[portalIdx];
                boolean rainLike = skill == GilgameshSkill.RAIN_OF_TREASURES || domainPulse;
                boolean giantShot = skill == GilgameshSkill.GATE_SHOT;
                boolean treasuryWall = skill == GilgameshSkill.TREASURY_VOLLEY;
                if (treasuryWall && ((portalIdx + waveIndex) % 2) != 0) {
                    continue;
                }
                Vec3 burst = rainLike ? portal.m_82520_(0.0, -0.18, 0.0) : portal.m_82549_(look.m_82490_(0.65));
                level.m_8767_(ParticleTypes.f_123797_, burst.f_82479_, burst.f_82480_,
                        burst.f_82481_, giantShot ? 22 : (treasuryWall ? 3 : (rainLike ? (4 + Math.min(12, shotsPerWave / 2)) : (7 + Math.min(24, shotsPerWave)))),
                    giantShot ? 0.38 : (treasuryWall ? 0.09 : (rainLike ? 0.14 : 0.25)), giantShot ? 0.28 : (treasuryWall ? 0.06 : (rainLike ? 0.10 : 0.25)), giantShot ? 0.38 : (treasuryWall ? 0.09 : (rainLike ? 0.14 : 0.25)),
                    giantShot ? 0.16 : (treasuryWall ? 0.05 : (rainLike ? 0.06 : 0.12)));
                level.m_8767_(giantShot ? ParticleTypes.f_123744_ : (rainLike ? ParticleTypes.f_175830_ : ParticleTypes.f_123744_), burst.f_82479_, burst.f_82480_,
                    burst.f_82481_, giantShot ? 14 : (treasuryWall ? 2 : (rainLike ? Math.max(1, shotsPerWave / 4) : Math.max(2, shotsPerWave / 2))), giantShot ? 0.12 : (treasuryWall ? 0.03 : (rainLike ? 0.05 : 0.08)),
                    giantShot ? 0.10 : (treasuryWall ? 0.03 : (rainLike ? 0.04 : 0.08)), giantShot ? 0.12 : (treasuryWall ? 0.03 : (rainLike ? 0.05 : 0.08)),
                    giantShot ? 0.03 : (treasuryWall ? 0.01 : (rainLike ? 0.02 : 0.01)));
                level.m_8767_(ParticleTypes.f_123747_, burst.f_82479_, burst.f_82480_,
                        burst.f_82481_, 1, 0, 0, 0, 0);
                level.m_8767_(new DustParticleOptions(new Vector3f(0.98f, 0.83f, 0.2f), 1.25F),
                    burst.f_82479_, burst.f_82480_, burst.f_82481_, giantShot ? 16 : (rainLike ? 5 : 8), giantShot ? 0.14 : (rainLike ? 0.06 : 0.10), giantShot ? 0.10 : (rainLike ? 0.05 : 0.10), giantShot ? 0.14 : (rainLike ? 0.06 : 0.10), 0.01);
                if (skill == GilgameshSkill.CHAIN_VOLLEY) {
                    level.m_8767_(ParticleTypes.f_123766_, burst.f_82479_, burst.f_82480_,
                            burst.f_82481_, 2, 0.10, 0.05, 0.10, 0);
                } else if (skill == GilgameshSkill.KINGS_ARSENAL) {
                    level.m_8767_(ParticleTypes.f_123762_, burst.f_82479_, burst.f_82480_,
                            burst.f_82481_, 2, 0.12, 0.08, 0.12, 0.01);
                } else if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
                    level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.88f, 0.2f), 0.95F), burst.f_82479_,
                            burst.f_82480_ - 0.15, burst.f_82481_, 2, 0.04, 0.18, 0.04, 0.005);
                }
            }
            if (skill == GilgameshSkill.GATE_SHOT && gateAimPointCache.length > 0 && gateAimPointCache[0] != null) {
                Vec3 strike = gateAimPointCache[0];
                level.m_8767_(ParticleTypes.f_123813_, strike.f_82479_, strike.f_82480_ + 0.08,
                        strike.f_82481_, 2, 0.10, 0.03, 0.10, 0.02);
                level.m_8767_(new DustParticleOptions(new Vector3f(1f, 0.84f, 0.18f), 1.6F),
                        strike.f_82479_, strike.f_82480_ + 0.06, strike.f_82481_, 14, 0.45, 0.03, 0.45, 0.02);
            }
            level.m_5594_(null, caster.m_20183_(), styleBatteryFireSound(skill), SoundSource.PLAYERS,
                styleBatteryVolume(skill), styleBatteryPitch(skill, waveIndex));
        }

        private void launchWaveWeapons(ServerPlayer caster, int waveIndex) {
            Vec3[] portals = gatePositions(caster);
            LivingEntity focus = resolvePrimaryFocus(caster);
            boolean hardLock = skill == GilgameshSkill.KINGS_ARSENAL && isZTargetLocked(caster, focus);
            int shotBudget = effectiveShotsPerWave(caster);
            int pendingCap = pendingShotCap(caster);
            shotBudget = Math.min(shotBudget, Math.max(0, pendingCap - queuedShotCount()));
            int allowedBudget = Math.min(shotBudget, remainingSpawnBudget(caster));
            if (allowedBudget <= 0) {
                return;
            }
            int base = allowedBudget / Math.max(1, portals.length);
            int rem = allowedBudget % Math.max(1, portals.length);
            for (int i = 0; i < portals.length; i++) {
                int shots = base + (i < rem ? 1 : 0);
                UUID gateTargetId = (skill == GilgameshSkill.RAIN_OF_TREASURES || domainPulse) ? gateTargetId(i)
                        : (focus == null ? null : focus.m_20148_());
                int serialSpacing = perGateSerialSpacing(skill);
                for (int s = 0; s < shots; s++) {
                    int delay = microDelayFor(skill, i, s) + rainStageDelay(skill, s) + (s * serialSpacing);
                    if (skill == GilgameshSkill.GATE_SHOT) {
                        // The first shot of the first gate fires almost at once; all others follow staggered.
                        if (i == 0 && s == 0) {
                            delay = Math.min(delay, 1);
                        } else {
                            delay += 4 + Math.min(6, i * 2 + s);
                        }
                    }
                    pendingShots.add(new PendingShot(delay, portals[i], gateTargetId, waveIndex, i, s, hardLock));
                }
            }
        }

        private void renderGoldenPortalRing(Vec3 center, double radius, double intensity, boolean chargePhase) {
            int points = chargePhase ? 10 : 16;
            double phase = (tick % 40) * 0.18;
            for (int i = 0; i < points; i++) {
                double angle = (Math.PI * 2.0 * i / points) + phase;
                double x = center.f_82479_ + Math.cos(angle) * radius;
                double z = center.f_82481_ + Math.sin(angle) * radius;
                double y = center.f_82480_ + (chargePhase ? (0.03 * Math.sin(angle * 2.0)) : 0.0);
                level.m_8767_(new DustParticleOptions(
                        chargePhase ? new Vector3f(0.95f, 0.67f, 0.10f) : new Vector3f(1f, 0.88f, 0.22f),
                        (float) (0.80 + intensity * 0.65)), x, y, z, 1, 0, 0, 0, 0);
            }
            if (!chargePhase) {
                level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_,
                        center.f_82481_, 3, 0.18, 0.18, 0.18, 0.02);
            }
        }

        private ActiveWeaponProjectile spawnWeaponFromPortal(ServerPlayer caster, Vec3 portal, LivingEntity focus,
                                                    int waveIndex, int portalIndex, int localShot, boolean hardLock) {
            return spawnWeaponFromPortal(caster, portal, null, focus, waveIndex, portalIndex, localShot, hardLock);
        }

		private ActiveWeaponProjectile spawnWeaponFromPortal(ServerPlayer caster, Vec3 portal, Vec3 forcedLaunchDir,
				LivingEntity focus, int waveIndex, int portalIndex, int localShot, boolean hardLock) {
			Vec3 look = caster.m_20154_().m_82541_();
			Vec3 aimPoint = aimPointFor(caster, portal, focus);
			Vec3 cachedAim = gateAimPoint(portalIndex);
			if (cachedAim != null && (skill == GilgameshSkill.GATE_SHOT || skill == GilgameshSkill.RAIN_OF_TREASURES
					|| domainPulse)) {
				aimPoint = cachedAim;
			}
			if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
				aimPoint = aimPoint.m_82549_(rainClusterOffset(waveIndex, portalIndex, localShot));
			}
			double spreadBase = skill == GilgameshSkill.GATE_SHOT ? 0.015
					: skill == GilgameshSkill.KINGS_ARSENAL ? 0.15
					: skill == GilgameshSkill.RAIN_OF_TREASURES ? 0.12 : 0.08;
			if (hardLock) {
				spreadBase *= 0.35;
			}
			Vec3 dir = aimPoint.m_82546_(portal);
			if (dir.m_82556_() < 1.0E-4) {
				dir = look;
			}
			// если верхний слой уже посчитал прелидный vector, берем его напрямую
			if (forcedLaunchDir != null && forcedLaunchDir.m_82556_() > 1.0E-4) {
				dir = forcedLaunchDir.m_82541_();
			} else {
				dir = dir.m_82541_().m_82549_(GilgameshPortalSkillSystem.randomSpread(spreadBase));
				if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
					// мягкий наклон вниз, чтобы видно было падение
					dir = new Vec3(dir.f_82479_, dir.f_82480_ - 0.22, dir.f_82481_);
				} else if (skill == GilgameshSkill.GATE_SHOT) {
					// single-shot просто падает из портала
					dir = new Vec3(dir.f_82479_ * 0.2, dir.f_82480_ - 0.3, dir.f_82481_ * 0.2);
				}
			}
			if (dir.m_82556_() < 1.0E-4) {
				dir = look;
			}
			dir = dir.m_82541_();
			boolean signatureDrop = isSignatureGateShot(skill, portalIndex, localShot);
			if (signatureDrop) {
				dir = new Vec3(dir.f_82479_ * 0.08, Math.min(-0.92, dir.f_82480_ - 0.55), dir.f_82481_ * 0.08);
				if (dir.m_82556_() < 1.0E-4) {
					dir = new Vec3(0.0, -1.0, 0.0);
				}
				dir = dir.m_82541_();
			}
			WeaponArchetype archetype = weaponArchetypeFor(skill, waveIndex, portalIndex, localShot);
			WeaponSpec spec = specFor(skill, archetype, waveIndex, portalIndex, localShot, hardLock, domainPulse);
			int emergeTicks = emergeTicksFor(skill, archetype) + (signatureDrop ? 4 : 0);
			double gateInset = gateSpawnInsetFor(skill, archetype) + (signatureDrop ? 0.32 : 0.0);
			double gateExit = gateMuzzleExitFor(skill, archetype) + (signatureDrop ? 0.38 : 0.0);
			Vec3 spawnPos = portal.m_82546_(dir.m_82490_(gateInset));
			Vec3 releasePos = portal.m_82549_(dir.m_82490_(gateExit));
			ItemStack visualStack = weaponVisualFor(archetype);
			GilgameshWeaponProjectileEntity visual = new GilgameshWeaponProjectileEntity(
					(EntityType) JujutsucraftaddonModEntities.GILGAMESH_WEAPON_PROJECTILE.get(), this.level);
			visual.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
			visual.setVisualItem(visualStack);
			visual.setProjectileStyle(weaponProjectileVisualStyleFor(skill, signatureDrop));
			visual.setProjectileScale(weaponProjectileBaseScaleFor(skill, archetype, signatureDrop));
			visual.setTrailIntensity(0.0F);
			visual.setFlashPulse(0.0F);
			visual.setProjectileRoll(0.0F);
			visual.m_146922_(GilgameshPortalSkillSystem.yawFromDirStatic(dir));
			visual.m_146926_(GilgameshPortalSkillSystem.pitchFromDirStatic(dir));
			visual.m_20242_(true);
			visual.m_20331_(true);
			visual.m_20256_(Vec3.f_82478_);
			visual.getPersistentData().m_128405_("jjkuTemporaryDuration", Math.max(40, emergeTicks + 40));
			this.level.m_7967_(visual);
			ActiveWeaponProjectile projectile = new ActiveWeaponProjectile(this.level, caster.m_20148_(),
					this.castInstanceId, focus != null ? focus.m_20148_() : null, visual, dir.m_82490_(spec.speed),
					spec, archetype, skill, spawnPos, releasePos, dir, emergeTicks, signatureDrop);
			ACTIVE_WEAPONS.add(projectile);
			return projectile;
		}

		private boolean isFinished() {
			return this.finished;
		}

		private boolean belongsTo(UUID playerId) {
			return this.casterId.equals(playerId);
		}

		private void ensureGates(ServerPlayer caster) {
			Vec3[] portals = gatePositions(caster);
			while (this.gates.size() < portals.length) {
				int i = this.gates.size();
				GateVisual gate = GateVisual.create(this.level, portals[i], i);
				gate.snapAim(gateIdleAim(i, caster), this.skill);
				this.gates.add(gate);
			}
			while (this.gates.size() > portals.length) {
				this.gates.remove(this.gates.size() - 1).discard();
			}
		}

		private void updateGates(ServerPlayer caster) {
			Vec3[] portals = gatePositions(caster);
			for (int i = 0; i < this.gates.size() && i < portals.length; i++) {
				this.gates.get(i).tick(portals[i], this.tick, this.skill, gateIdleAim(i, caster));
			}
			this.gates.removeIf(GateVisual::isFinished);
		}

		private void tickPendingShots(ServerPlayer caster) {
			for (int i = this.pendingShots.size() - 1; i >= 0; i--) {
				PendingShot shot = this.pendingShots.get(i);
				if (shot.phase == PendingShotPhase.ACTIVE_FLIGHT) {
					if (shot.activeProjectile == null || shot.activeProjectile.isFinished()) {
						this.pendingShots.remove(i);
					}
				} else {
					// Resolve focus у do fire чтобы preaim matching actual shot direction
					GateVisual gate = shot.portalIndex >= 0 && shot.portalIndex < this.gates.size()
							? this.gates.get(shot.portalIndex)
							: null;
					LivingEntity preFocus = null;
					if (shot.targetId != null
							&& this.level.m_8791_(shot.targetId) instanceof LivingEntity living
							&& living.m_6084_()) {
						preFocus = living;
					}
					if (preFocus == null) {
						preFocus = resolvePrimaryFocus(caster);
					}
					Vec3 preAimDir = previewAimDirection(
							caster, shot.portalPos, preFocus, shot.waveIndex, shot.portalIndex, shot.localShot);
					int prefireLead = prefireLeadTicks(this.skill);
					shot.cachedAimDir = preAimDir;

					if (shot.phase == PendingShotPhase.PRIME
							&& shot.delayTicks <= prefireLead) {
						shot.phase = PendingShotPhase.EMERGE;
					}

					if ((shot.phase == PendingShotPhase.PRIME || shot.phase == PendingShotPhase.EMERGE)
							&& gate != null
							&& shot.delayTicks <= prefireLead) {
						gate.primeFiring(this.skill, Math.max(1, shot.delayTicks), shot.localShot,
								preAimDir, caster);
						shot.prefireTriggered = true;
					}

					if (shot.phase == PendingShotPhase.PRIME
							|| shot.phase == PendingShotPhase.EMERGE) {
						--shot.delayTicks;
						if (shot.delayTicks > 0) {
							continue;
						}
						if (gate != null && !gate.canAcceptFire(this.skill)) {
							shot.delayTicks = 1;
							shot.phase = PendingShotPhase.EMERGE;
							gate.primeFiring(this.skill, 1, shot.localShot,
									preAimDir, caster);
							continue;
						}
						shot.phase = PendingShotPhase.RELEASE;
					}

					if (shot.phase == PendingShotPhase.RELEASE) {
						LivingEntity focus = preFocus;
						// use cached aim direction через consistency
						Vec3 fireAimDir = shot.cachedAimDir != null ? shot.cachedAimDir : preAimDir;
						Vec3 launchPos = shot.portalPos;
						if (gate != null) {
							gate.onFired(this.skill, shot.waveIndex, fireAimDir, caster);
							launchPos = gate.launchPoint(shot.portalPos, this.skill);
						}
						shot.activeProjectile = spawnWeaponFromPortal(
								caster, launchPos, fireAimDir, focus, shot.waveIndex, shot.portalIndex, shot.localShot, shot.hardLock);
						shot.phase = PendingShotPhase.ACTIVE_FLIGHT;
					}
				}
			}
		}

		private LivingEntity resolvePrimaryFocus(ServerPlayer caster) {
			Entity targetEntity = ZTargetSystem.getTarget(caster);
			if (targetEntity instanceof LivingEntity living && CustomTechniqueScaffoldSupport.isValidEnemy(caster, living)) {
				return living;
			}
			return CustomTechniqueScaffoldSupport.findLookTarget(caster, 36.0, 2.3);
		}

		private void renderKingsLockMarker(ServerPlayer caster) {
			LivingEntity focus = resolvePrimaryFocus(caster);
			if (focus == null || !isZTargetLocked(caster, focus)) {
				return;
			}
			Vec3 center = focus.m_20191_().m_82399_().m_82520_(0.0, focus.m_20206_() * 0.25, 0.0);
			if ((this.tick & 1) == 0) {
				this.level.m_8767_(
						new DustParticleOptions(new Vector3f(1.0F, 0.88F, 0.18F), 1.15F),
						center.f_82479_, center.f_82480_, center.f_82481_,
						6, 0.35, 0.55, 0.35, 0.01);
			}
			if (this.tick % 4 == 0) {
				this.level.m_8767_(
						ParticleTypes.f_123797_,
						center.f_82479_, center.f_82480_, center.f_82481_,
						4, 0.18, 0.28, 0.18, 0.05);
			}
		}

		private void renderSkillSpecificTelegraphFlavor(ServerPlayer caster) {
			// trim telegraph noise чтобы не было перегруза
			if ((this.tick & 1) == 1) {
				return;
			}
			Vec3[] portals = gatePositions(caster);
			if (this.skill == GilgameshSkill.KINGS_ARSENAL) {
				for (Vec3 portal : portals) {
					this.level.m_8767_(
							ParticleTypes.f_123762_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							1, 0.08, 0.12, 0.08, 0.005);
					this.level.m_8767_(
							new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.12F), 0.9F),
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							2, 0.10, 0.10, 0.10, 0.0);
					if (this.tick % 6 == 0) {
						this.level.m_8767_(
								ParticleTypes.f_123747_,
								portal.f_82479_, portal.f_82480_, portal.f_82481_,
								1, 0.0, 0.0, 0.0, 0.0);
					}
				}
			} else if (this.skill == GilgameshSkill.CHAIN_VOLLEY) {
				for (int i = 0; i < portals.length; i++) {
					Vec3 portal = portals[i];
					this.level.m_8767_(
							ParticleTypes.f_123766_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							1, 0.04, 0.04, 0.04, 0.0);
					if (i + 1 < portals.length) {
						Vec3 next = portals[i + 1];
						Vec3 mid = portal.m_165921_(next, 0.5);
						this.level.m_8767_(
								new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.18F), 0.65F),
								mid.f_82479_, mid.f_82480_, mid.f_82481_,
								1, 0.03, 0.03, 0.03, 0.0);
					}
				}
			} else if (this.skill == GilgameshSkill.GATE_BARRAGE) {
				for (Vec3 portal : portals) {
					this.level.m_8767_(
							ParticleTypes.f_175830_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							3, 0.12, 0.14, 0.12, 0.04);
					this.level.m_8767_(
							ParticleTypes.f_123797_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							2, 0.07, 0.07, 0.07, 0.04);
				}
			} else if (this.skill == GilgameshSkill.TREASURY_VOLLEY) {
				for (int i = 0; i < portals.length; i++) {
					if ((i + this.tick) % 4 != 0) {
						continue;
					}
					Vec3 portal = portals[i];
					this.level.m_8767_(
							ParticleTypes.f_123810_,
							portal.f_82479_, portal.f_82480_, portal.f_82481_,
							1, 0.02, 0.02, 0.02, 0.0);
					if (this.tick % 4 == 0) {
						this.level.m_8767_(
								new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.16F), 0.65F),
								portal.f_82479_, portal.f_82480_, portal.f_82481_,
								1, 0.03, 0.03, 0.03, 0.0);
					}
				}
			} else if (this.skill == GilgameshSkill.GATE_SHOT) {
				if (this.tick % 2 == 0) {
					for (Vec3 portal : portals) {
						this.level.m_8767_(
								ParticleTypes.f_123797_,
								portal.f_82479_, portal.f_82480_, portal.f_82481_,
								6, 0.20, 0.16, 0.20, 0.05);
						this.level.m_8767_(
								ParticleTypes.f_175830_,
								portal.f_82479_, portal.f_82480_, portal.f_82481_,
								4, 0.14, 0.10, 0.14, 0.03);
					}
				}
			} else if (this.skill == GilgameshSkill.RAIN_OF_TREASURES) {
				for (int i = 0; i < portals.length; i++) {
					Vec3 portal = portals[i];
					this.level.m_8767_(
							ParticleTypes.f_123810_,
							portal.f_82479_, portal.f_82480_ - 0.15, portal.f_82481_,
							1, 0.02, 0.02, 0.02, 0.0);
					Vec3 aim = gateAimPoint(i);
					if (aim != null && this.tick % 2 == 0) {
						Vec3 mid = portal.m_165921_(aim, 0.45);
						this.level.m_8767_(
								new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.18F), 0.75F),
								mid.f_82479_, mid.f_82480_, mid.f_82481_,
								2, 0.05, 0.18, 0.05, 0.005);
					}
					if (this.tick % 4 == 0) {
						this.level.m_8767_(
								new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.18F), 0.90F),
								portal.f_82479_, portal.f_82480_ - 0.35, portal.f_82481_,
								3, 0.08, 0.32, 0.08, 0.01);
					}
				}
			}
		}

		private boolean isZTargetLocked(ServerPlayer caster, LivingEntity focus) {
			if (focus == null) {
				return false;
			}
			Entity targetEntity = ZTargetSystem.getTarget(caster);
			return targetEntity != null && targetEntity.m_20148_().equals(focus.m_20148_());
		}

		private int microDelayFor(GilgameshSkill skill, int gateIndex, int shotIndex) {
			int baseDelay;
			switch (skill) {
				case GATE_SHOT -> baseDelay = 3;
				case KINGS_ARSENAL -> baseDelay = 3;
				case RAIN_OF_TREASURES -> baseDelay = domainPulse ? 1 : 2;
				case TREASURY_VOLLEY -> baseDelay = 1;
				case GATE_BARRAGE -> baseDelay = 1;
				case CHAIN_VOLLEY -> baseDelay = 2;
				default -> baseDelay = 1;
			}
			int stagger;
			switch (skill) {
				case KINGS_ARSENAL -> stagger = shotIndex / 2 * 2 + gateIndex % 2;
				case RAIN_OF_TREASURES -> stagger = shotIndex / 2 + (shotIndex & 1) + (shotIndex > 3 ? 1 : 0);
				case TREASURY_VOLLEY -> stagger = gateIndex / 15 * 2 + gateIndex % 15 / 3;
				case GATE_BARRAGE -> stagger = shotIndex; // per-shot уже структурирован
				case CHAIN_VOLLEY -> stagger = shotIndex * 3; // волна портала после портала
				default -> stagger = shotIndex;
			}
			return Math.max(1, gateIndex * baseDelay + stagger + 1);
		}

		private int perGateSerialSpacing(GilgameshSkill skill) {
			int spacing;
			switch (skill) {
				case GATE_SHOT -> spacing = 6;
				case KINGS_ARSENAL -> spacing = 4;
				case RAIN_OF_TREASURES -> spacing = domainPulse ? 2 : 3;
				case TREASURY_VOLLEY -> spacing = 1;
				case GATE_BARRAGE -> spacing = 1;
				case CHAIN_VOLLEY -> spacing = 4;
				default -> spacing = 2;
			}
			return spacing;
		}

		private int effectivePortalCount(ServerPlayer caster) {
			if (this.domainPulse && this.skill == GilgameshSkill.RAIN_OF_TREASURES) {
				return 1;
			}
			int count = this.skill == GilgameshSkill.GATE_SHOT ? 1 : this.skill.portalCount;
			if (isDomainEmpowered(caster)) {
				int domainBonus;
				switch (this.skill) {
					case GATE_SHOT -> domainBonus = 1;
					case KINGS_ARSENAL -> domainBonus = 3;
					case RAIN_OF_TREASURES -> domainBonus = 2;
					case TREASURY_VOLLEY -> domainBonus = 30;
					case GATE_BARRAGE -> domainBonus = 2;
					case CHAIN_VOLLEY -> domainBonus = 2;
					default -> domainBonus = 0;
				}
				count += domainBonus;
			}
			return Mth.m_14045_(count, 1, this.skill == GilgameshSkill.TREASURY_VOLLEY ? 180 : 8);
		}

		private int effectiveShotsPerWave(ServerPlayer caster) {
			if (domainPulse && skill == GilgameshSkill.RAIN_OF_TREASURES) {
				return 1;
			}
			if (skill == GilgameshSkill.TREASURY_VOLLEY) {
				return Mth.m_14045_(effectivePortalCount(caster), 1, 220);
			}
			int shots = skill == GilgameshSkill.GATE_SHOT ? 1 : skill.shotsPerWave;
			if (GilgameshPortalSkillSystem.isDomainEmpowered(caster)) {
				int domainBonus;
				switch (skill) {
					case GATE_SHOT:
						domainBonus = 1;
						break;
					case KINGS_ARSENAL:
						domainBonus = 10;
						break;
					case RAIN_OF_TREASURES:
						domainBonus = 8;
						break;
					case GATE_BARRAGE:
						domainBonus = 5;
						break;
					case CHAIN_VOLLEY:
						domainBonus = 6;
						break;
					default:
						domainBonus = 0;
						break;
				}
				shots += domainBonus;
			}
			return Mth.m_14045_(shots, 1, 48);
		}

		private int pendingShotCap(ServerPlayer caster) {
			boolean domain = GilgameshPortalSkillSystem.isDomainEmpowered(caster);
			int base = domain ? MAX_PENDING_SHOTS_PER_CAST_DOMAIN : MAX_PENDING_SHOTS_PER_CAST;
			int cap;
			switch (skill) {
				case GATE_SHOT:
					cap = domain ? 28 : 14;
					break;
				case KINGS_ARSENAL:
					cap = domain ? 220 : 120;
					break;
				case RAIN_OF_TREASURES:
					cap = domain ? 210 : 110;
					break;
				case TREASURY_VOLLEY:
					cap = domain ? 220 : 170;
					break;
				case GATE_BARRAGE:
					cap = domain ? 180 : 96;
					break;
				case CHAIN_VOLLEY:
					cap = domain ? 160 : 88;
					break;
				default:
					cap = base;
					break;
			}
			if (domainPulse && skill == GilgameshSkill.RAIN_OF_TREASURES) {
				cap = Math.min(cap, 42);
			}
			return Math.min(base, cap);
		}

		// How many more projectiles may spawn, bounded both globally and per caster.
		private int remainingSpawnBudget(ServerPlayer caster) {
			boolean domain = GilgameshPortalSkillSystem.isDomainEmpowered(caster);
			int globalCapBase = domain ? MAX_ACTIVE_WEAPONS_DOMAIN : MAX_ACTIVE_WEAPONS;
			int perCasterCapBase = domain ? MAX_WEAPONS_PER_CASTER_DOMAIN : MAX_WEAPONS_PER_CASTER;
			int globalCapForSkill;
			switch (skill) {
				case GATE_SHOT:
					globalCapForSkill = domain ? 64 : 40;
					break;
				case KINGS_ARSENAL:
					globalCapForSkill = domain ? 420 : 220;
					break;
				case RAIN_OF_TREASURES:
					globalCapForSkill = domain ? 360 : 200;
					break;
				case TREASURY_VOLLEY:
					globalCapForSkill = domain ? 260 : 170;
					break;
				case GATE_BARRAGE:
					globalCapForSkill = domain ? 320 : 170;
					break;
				case CHAIN_VOLLEY:
					globalCapForSkill = domain ? 260 : 150;
					break;
				default:
					globalCapForSkill = globalCapBase;
					break;
			}
			int perCasterCapForSkill;
			switch (skill) {
				case GATE_SHOT:
					perCasterCapForSkill = domain ? 24 : 12;
					break;
				case KINGS_ARSENAL:
					perCasterCapForSkill = domain ? 160 : 76;
					break;
				case RAIN_OF_TREASURES:
					perCasterCapForSkill = domain ? 140 : 68;
					break;
				case TREASURY_VOLLEY:
					perCasterCapForSkill = domain ? 220 : 170;
					break;
				case GATE_BARRAGE:
					perCasterCapForSkill = domain ? 120 : 58;
					break;
				case CHAIN_VOLLEY:
					perCasterCapForSkill = domain ? 110 : 52;
					break;
				default:
					perCasterCapForSkill = perCasterCapBase;
					break;
			}
			if (domainPulse && skill == GilgameshSkill.RAIN_OF_TREASURES) {
				globalCapForSkill = Math.min(globalCapForSkill, 220);
				perCasterCapForSkill = Math.min(perCasterCapForSkill, 44);
			}
			int globalCap = Math.min(globalCapBase, globalCapForSkill);
			int perCasterCap = Math.min(perCasterCapBase, perCasterCapForSkill);
			int globalRemaining = Math.max(0, globalCap - GilgameshPortalSkillSystem.ACTIVE_WEAPONS.size());
			int perCasterActive = 0;
			for (ActiveWeaponProjectile projectile : GilgameshPortalSkillSystem.ACTIVE_WEAPONS) {
				if (projectile.belongsTo(caster.m_20148_())) {
					perCasterActive++;
				}
			}
			int perCasterRemaining = Math.max(0, perCasterCap - perCasterActive);
			return Math.min(globalRemaining, perCasterRemaining);
		}

		// Rain shots fire in three columns of two stages each, staggered in time.
		private int rainStageDelay(GilgameshSkill skill, int shotIndex) {
			if (skill != GilgameshSkill.RAIN_OF_TREASURES) {
				return 0;
			}
			int column = Math.floorMod(shotIndex / 2, 3);
			int stage = shotIndex & 1;
			int columnDelay = column * (domainPulse ? 2 : 1);
			int stageDelay = stage == 0 ? 0 : domainPulse ? 4 : 3;
			return columnDelay + stageDelay;
		}

		private void clearGates() {
			for (GateVisual gate : gates) {
				gate.discard();
			}
			gates.clear();
			pendingShots.clear();
		}

		private void beginGateCollapse() {
			if (closingGates) {
				return;
			}
			closingGates = true;
			for (GateVisual gate : gates) {
				gate.beginClosing(skill);
			}
		}

		private void beginPostCastCleanupHold() {
			// A hold starts only once, and not after the gates have begun closing. No cast cleanup is
			// scheduled here: the gates collapse after the hold and the remnants last their lifetime.
			if (!closingGates && cleanupHoldTicks < 0) {
				cleanupHoldTicks = POST_CAST_CLEANUP_DELAY_TICKS;
				return;
			}
		}

		private void scheduleCleanupOnce(int delayTicks) {
			if (cleanupScheduled) {
				return;
			}
			cleanupScheduled = true;
			GilgameshPortalSkillSystem.scheduleCastCleanup(level, castInstanceId, delayTicks);
		}

		private void forceStopAndScheduleCleanup() {
			cleanupHoldTicks = Math.max(0, FORCED_STOP_CLEANUP_DELAY_TICKS);
			cleanupScheduled = true;
			GilgameshPortalSkillSystem.rescheduleCastCleanupSooner(level, castInstanceId, FORCED_STOP_CLEANUP_DELAY_TICKS);
			clearGates();
			finished = true;
		}

		private void forceDiscardNow() {
			clearGates();
			finished = true;
		}

		private boolean belongsToCast(ServerLevel level, long castInstanceId) {
			return this.level == level && this.castInstanceId == castInstanceId;
		}

		private int prefireLeadTicks(GilgameshSkill skill) {
			int ticks;
			switch (skill) {
				case GATE_SHOT:
					ticks = 4;
					break;
				case KINGS_ARSENAL:
					ticks = 4;
					break;
				case RAIN_OF_TREASURES:
					ticks = 3;
					break;
				case TREASURY_VOLLEY:
					ticks = 5;
					break;
				case GATE_BARRAGE:
					ticks = 1;
					break;
				case CHAIN_VOLLEY:
					ticks = 1;
					break;
				default:
					ticks = 1;
					break;
			}
			return ticks;
		}

		private int windupTicksFor(GilgameshSkill skill) {
			int ticks;
			switch (skill) {
				case GATE_SHOT:
					ticks = 14;
					break;
				case KINGS_ARSENAL:
					ticks = 14;
					break;
				case RAIN_OF_TREASURES:
					ticks = domainPulse ? 4 : 11;
					break;
				case TREASURY_VOLLEY:
					ticks = 26;
					break;
				case GATE_BARRAGE:
					ticks = 5;
					break;
				case CHAIN_VOLLEY:
					ticks = 5;
					break;
				default:
					ticks = skill.windupTicks;
					break;
			}
			return ticks;
		}

		private int waveTelegraphLeadTicks(GilgameshSkill skill) {
			int ticks;
			switch (skill) {
				case GATE_SHOT:
					ticks = 3;
					break;
				case KINGS_ARSENAL:
					ticks = 3;
					break;
				case RAIN_OF_TREASURES:
					ticks = domainPulse ? 1 : 2;
					break;
				case TREASURY_VOLLEY:
					ticks = 6;
					break;
				case GATE_BARRAGE:
					ticks = 1;
					break;
				case CHAIN_VOLLEY:
					ticks = 1;
					break;
				default:
					ticks = 0;
					break;
			}
			return ticks;
		}

		private int postCastTailTicks(GilgameshSkill skill) {
			int ticks;
			switch (skill) {
				case GATE_SHOT:
					ticks = 16;
					break;
				case KINGS_ARSENAL:
					ticks = 14;
					break;
				case RAIN_OF_TREASURES:
					ticks = domainPulse ? 6 : 10;
					break;
				case TREASURY_VOLLEY:
					ticks = 20;
					break;
				case GATE_BARRAGE:
					ticks = 5;
					break;
				case CHAIN_VOLLEY:
					ticks = 6;
					break;
				default:
					ticks = 8;
					break;
			}
			return ticks;
		}

		private static float styleVolume(GilgameshSkill skill) {
			float volume;
			switch (skill) {
				case GATE_SHOT:
					volume = 0.62F;
					break;
				case KINGS_ARSENAL:
					volume = 0.58F;
					break;
				case RAIN_OF_TREASURES:
					volume = 0.48F;
					break;
				case TREASURY_VOLLEY:
					volume = 0.62F;
					break;
				case GATE_BARRAGE:
					volume = 0.38F;
					break;
				case CHAIN_VOLLEY:
					volume = 0.34F;
					break;
				default:
					volume = 0.42F;
					break;
			}
			return volume;
		}

		private static float stylePitch(GilgameshSkill skill) {
			float pitch;
			switch (skill) {
				case GATE_SHOT:
					pitch = 1.55F;
					break;
				case KINGS_ARSENAL:
					pitch = 0.92F;
					break;
				case RAIN_OF_TREASURES:
					pitch = 1.35F;
					break;
				case TREASURY_VOLLEY:
					pitch = 0.78F;
					break;
				case GATE_BARRAGE:
					pitch = 1.48F;
					break;
				case CHAIN_VOLLEY:
					pitch = 1.08F;
					break;
				default:
					pitch = 1.42F;
					break;
			}
			return pitch;
		}

		private static SoundEvent styleTelegraphAccent(GilgameshSkill skill) {
			SoundEvent sound;
			switch (skill) {
				case GATE_SHOT:
					sound = SoundEvents.f_12516_;
					break;
				case KINGS_ARSENAL:
					sound = SoundEvents.f_12376_;
					break;
				case RAIN_OF_TREASURES:
					sound = SoundEvents.f_215671_;
					break;
				case TREASURY_VOLLEY:
					sound = SoundEvents.f_11739_;
					break;
				case GATE_BARRAGE:
					sound = SoundEvents.f_11842_;
					break;
				case CHAIN_VOLLEY:
					sound = SoundEvents.f_144052_;
					break;
				default:
					sound = SoundEvents.f_144243_;
					break;
			}
			return sound;
		}

		private static float styleAccentPitch(GilgameshSkill skill) {
			float pitch;
			switch (skill) {
				case GATE_SHOT:
					pitch = 1.75F;
					break;
				case KINGS_ARSENAL:
					pitch = 0.7F;
					break;
				case RAIN_OF_TREASURES:
					pitch = 1.65F;
					break;
				case TREASURY_VOLLEY:
					pitch = 0.72F;
					break;
				case GATE_BARRAGE:
					pitch = 1.45F;
					break;
				case CHAIN_VOLLEY:
					pitch = 1.1F;
					break;
				default:
					pitch = 1.9F;
					break;
			}
			return pitch;
		}

		private static SoundEvent styleBatteryFireSound(GilgameshSkill skill) {
			SoundEvent sound;
			switch (skill) {
				case GATE_SHOT:
					sound = SoundEvents.f_11847_;
					break;
				case KINGS_ARSENAL:
					sound = SoundEvents.f_11913_;
					break;
				case RAIN_OF_TREASURES:
					sound = SoundEvents.f_11705_;
					break;
				case TREASURY_VOLLEY:
					sound = SoundEvents.f_12558_;
					break;
				case GATE_BARRAGE:
					sound = SoundEvents.f_11847_;
					break;
				case CHAIN_VOLLEY:
					sound = SoundEvents.f_12520_;
					break;
				default:
					sound = SoundEvents.f_11705_;
					break;
			}
			return sound;
		}

		private static float styleBatteryVolume(GilgameshSkill skill) {
			float volume;
			switch (skill) {
				case GATE_SHOT:
					volume = 0.58F;
					break;
				case KINGS_ARSENAL:
					volume = 0.4F;
					break;
				case RAIN_OF_TREASURES:
					volume = 0.46F;
					break;
				case TREASURY_VOLLEY:
					volume = 0.65F;
					break;
				case GATE_BARRAGE:
					volume = 0.48F;
					break;
				case CHAIN_VOLLEY:
					volume = 0.32F;
					break;
				default:
					volume = 0.55F;
					break;
			}
			return volume;
		}

		private static float styleBatteryPitch(GilgameshSkill skill, int waveIndex) {
			float pitch;
			switch (skill) {
				case GATE_SHOT:
					pitch = 1.35F + 0.02F * waveIndex;
					break;
				case KINGS_ARSENAL:
					pitch = 0.6F + 0.02F * waveIndex;
					break;
				case RAIN_OF_TREASURES:
					pitch = 1.15F + 0.015F * waveIndex;
					break;
				case TREASURY_VOLLEY:
					pitch = 0.66F + 0.01F * waveIndex;
					break;
				case GATE_BARRAGE:
					pitch = 1.22F + 0.035F * waveIndex;
					break;
				case CHAIN_VOLLEY:
					pitch = 0.88F + 0.025F * waveIndex;
					break;
				default:
					pitch = 0.9F + 0.03F * waveIndex;
					break;
			}
			return pitch;
		}

		private Vec3 previewAimDirection(ServerPlayer caster, Vec3 portal, LivingEntity focus, int waveIndex,
				int portalIndex, int localShot) {
			Vec3 look = caster.m_20154_().m_82541_();
			Vec3 aimPoint = aimPointFor(caster, portal, focus);
			Vec3 cachedAim = gateAimPoint(portalIndex);
			if (cachedAim != null
					&& (skill == GilgameshSkill.GATE_SHOT || skill == GilgameshSkill.RAIN_OF_TREASURES || domainPulse)) {
				aimPoint = cachedAim;
			}
			if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
				aimPoint = aimPoint.m_82549_(rainClusterOffset(waveIndex, portalIndex, localShot));
			}
			Vec3 dir = aimPoint.m_82546_(portal);
			if (dir.m_82556_() < 0.0001) {
				dir = look;
			}
			dir = dir.m_82541_();
			// Rain and gate shots are tilted downward toward the ground.
			if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
				dir = new Vec3(dir.f_82479_, dir.f_82480_ - 0.24, dir.f_82481_).m_82541_();
			} else if (skill == GilgameshSkill.GATE_SHOT) {
				dir = new Vec3(dir.f_82479_ * 0.22, dir.f_82480_ - 0.35, dir.f_82481_ * 0.22).m_82541_();
			}
			return dir;
		}

		private Vec3 aimPointFor(ServerPlayer caster, Vec3 portal, LivingEntity focus) {
			Vec3 look = caster.m_20154_().m_82541_();
			if (focus != null && focus.m_6084_()) {
				if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
					return new Vec3(focus.m_20185_(), focus.m_20186_() + 0.08, focus.m_20189_());
				}
				if (skill == GilgameshSkill.GATE_SHOT) {
					return new Vec3(focus.m_20185_(), focus.m_20186_() + 0.05, focus.m_20189_());
				}
				double yOffset = 0.15;
				return focus.m_20191_().m_82399_().m_82520_(0.0, focus.m_20206_() * yOffset, 0.0);
			}
			double forward = 24.0 + skill.shotsPerWave * 0.5;
			if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
				return caster.m_146892_().m_82549_(look.m_82490_(forward)).m_82520_(0.0, -2.8, 0.0);
			}
			if (skill == GilgameshSkill.GATE_SHOT) {
				Vec3 eye = caster.m_146892_();
				Vec3 end = eye.m_82549_(look.m_82490_(60.0));
				BlockHitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, caster));
				return (hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_()).m_82520_(0.0, 0.05, 0.0);
			}
			return caster.m_146892_().m_82549_(look.m_82490_(forward));
		}

		// Deterministic spread for rain shots: three columns, two heights, small jitter.
		private Vec3 rainClusterOffset(int waveIndex, int portalIndex, int localShot) {
			int column = Math.floorMod(localShot / 2 + portalIndex, 3) - 1;
			int stage = localShot & 1;
			double side = column * 0.7;
			double down = stage == 0 ? -0.35 : -1.05;
			double jitterX = (Math.floorMod(waveIndex * 13 + portalIndex * 7 + localShot * 3, 5) - 2) * 0.05;
			double jitterZ = (Math.floorMod(waveIndex * 11 + portalIndex * 5 + localShot * 9, 5) - 2) * 0.07;
			return new Vec3(side + jitterX, down, jitterZ);
		}

	}

	private enum PendingShotPhase {
		PRIME,
		EMERGE,
		RELEASE,
		ACTIVE_FLIGHT
	}

	private static final class GateVisual {

		private enum GateAnimState {
			SPAWN_OPEN(0),
			IDLE(1),
			PRE_FIRE(2),
			EMERGE(3),
			RELEASE(4),
			RECOVER(5),
			CLOSING(6);

			private final int id;

			GateAnimState(int id) {
				this.id = id;
			}
		}
		private final ServerLevel level;
		private final GilgameshGateEntity anchor;
		private final int index;
		private GateAnimState animState = GateAnimState.SPAWN_OPEN;
		private int animStateTicks;
		private Vec3 aimDir = new Vec3(0.0, 0.0, 1.0);
		private int ageTicks;
		private int closeTicks;
		private int closeDurationTicks = 6;
		private boolean closing;
		private int prefireTicks;
		private int prefireDurationTicks;
		private int emergeCueTicks;
		private int fireFlashTicks;
		private int recoilTicks;
		private int fireRecoveryTicks;
		private double recoilBack;
		private double recoilVel;

		private GateVisual(ServerLevel level, GilgameshGateEntity anchor, int index) {
			this.level = level;
			this.anchor = anchor;
			this.index = index;
		}

		// Spawns a fully collapsed gate entity that later animates open.
		private static GateVisual create(ServerLevel level, Vec3 pos, int index) {
			GilgameshGateEntity anchor = new GilgameshGateEntity((EntityType) JujutsucraftaddonModEntities.GILGAMESH_GATE.get(),
					level);
			anchor.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
			anchor.setPortalScale(0.01F);
			anchor.setPortalIntensity(0.15F);
			anchor.setPortalStyle(0);
			anchor.setPortalAperture(0.0F);
			anchor.setPortalOpenProgress(0.0F);
			anchor.setPortalIrisOpen(0.0F);
			anchor.setPortalFirePulse(0.0F);
			anchor.setPortalDepth(0.0F);
			anchor.setPortalAnimState(GateAnimState.SPAWN_OPEN.id);
			anchor.getPersistentData().m_128405_("jjkuTemporaryDuration", 500);
			level.m_7967_(anchor);
			return new GateVisual(level, anchor, index);
		}

      private void snapAim(Vec3 desiredDir, GilgameshSkill skill) {
         if (desiredDir != null && desiredDir.m_82556_() > 1.0E-4) {
            this.aimDir = desiredDir.m_82541_();
         }

         float targetYaw = yawFromDir(this.aimDir);
         float targetPitch = pitchFromDir(this.aimDir);
         if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
            targetPitch = 89.5F;
         }

         this.anchor.m_146922_(targetYaw);
         this.anchor.m_146926_(targetPitch);
         this.anchor.f_19859_ = targetYaw;
         this.anchor.f_19860_ = targetPitch;
      }

      private void tick(Vec3 pos, int castTick, GilgameshSkill skill, Vec3 idleAimDir) {
         if (this.anchor.m_6084_()) {
            this.ageTicks++;
            if (this.closing) {
               this.closeTicks++;
            }

            if (this.prefireTicks > 0) {
               this.prefireTicks--;
            }

            if (this.emergeCueTicks > 0) {
               this.emergeCueTicks--;
            }

            if (this.fireFlashTicks > 0) {
               this.fireFlashTicks--;
            }

            if (this.fireRecoveryTicks > 0) {
               this.fireRecoveryTicks--;
            }

            if (this.recoilTicks > 0) {
               this.recoilTicks--;
            }

            // Damped spring pulling the recoil offset back to rest.
            double springK = this.recoilTicks > 0 ? 0.42 : 0.26;
            double damping = this.recoilTicks > 0 ? 0.58 : 0.72;
            double accel = -springK * this.recoilBack - damping * this.recoilVel;
            this.recoilVel += accel;
            this.recoilBack += this.recoilVel;
            if (Math.abs(this.recoilBack) < 0.0015 && Math.abs(this.recoilVel) < 0.0015) {
               this.recoilBack = 0.0;
               this.recoilVel = 0.0;
            }

            this.anchor.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            if (idleAimDir != null && idleAimDir.m_82556_() > 1.0E-4 && this.prefireTicks <= 0 && this.fireFlashTicks <= 0) {
               Vec3 desired = idleAimDir.m_82541_();
               if (this.ageTicks <= 1) {
                  this.aimDir = desired;
               } else {
                  this.aimDir = this.aimDir.m_82490_(0.78).m_82549_(desired.m_82490_(0.22));
                  if (this.aimDir.m_82556_() > 1.0E-4) {
                     this.aimDir = this.aimDir.m_82541_();
                  }
               }
            }

            float targetYaw = yawFromDir(this.aimDir);
            float targetPitch = pitchFromDir(this.aimDir);
            if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
               targetPitch = 89.5F;
            }

            this.anchor.m_146922_(approachDeg(this.anchor.m_146908_(), targetYaw, 18.0F));
            this.anchor.m_146926_(approachDeg(this.anchor.m_146909_(), targetPitch, skill == GilgameshSkill.RAIN_OF_TREASURES ? 28.0F : 14.0F));
            GilgameshGateEntity gate = this.anchor;
            int portalStyle;
            switch (skill) {
               case GATE_SHOT:
                  portalStyle = 6;
                  break;
               case GATE_BARRAGE:
                  portalStyle = 4;
                  break;
               case CHAIN_VOLLEY:
                  portalStyle = 5;
                  break;
               case KINGS_ARSENAL:
                  portalStyle = 1;
                  break;
               case RAIN_OF_TREASURES:
                  portalStyle = 2;
                  break;
               case TREASURY_VOLLEY:
                  portalStyle = 7;
                  break;
               default:
                  portalStyle = 0;
            }

            gate.setPortalStyle(portalStyle);
            float baseScale;
            switch (skill) {
               case KINGS_ARSENAL:
                  baseScale = 1.35F;
                  break;
               case RAIN_OF_TREASURES:
                  baseScale = 1.25F;
                  break;
               case GATE_SHOT:
                  baseScale = this.index == 0 ? 4.1F : 2.15F;
                  break;
               case TREASURY_VOLLEY:
                  baseScale = 0.62F;
                  break;
               default:
                  baseScale = 1.05F;
            }

            float pulse = this.fireFlashTicks > 0 ? 0.04F * ((float)this.fireFlashTicks / 3.0F) : 0.0F;
            float open = this.openProfile(skill);
            float close = this.closing ? smoothStep(Mth.m_14036_(1.0F - (float)this.closeTicks / (float)this.closeDurationTicks, 0.0F, 1.0F)) : 1.0F;
            float lifeScale = open * close;
            float prefireOpen = this.prefireProfile();
            float fireFlash = this.fireFlashTicks > 0 ? (float)this.fireFlashTicks / 3.0F : 0.0F;
            float recoilPulse = (float)Math.max(0.0, this.recoilBack * 2.2);
            float breathing = this.fireRecoveryTicks > 0 ? 0.06F * ((float)this.fireRecoveryTicks / (float)Math.max(1, this.recoveryTicksFor(skill))) : 0.0F;
            this.updateAnimState(skill);
            this.anchor.setPortalScale(Math.max(0.01F, (baseScale + pulse + prefireOpen * 0.12F - recoilPulse * 0.06F - breathing) * lifeScale));
            float baseIntensity = (0.92F + fireFlash * 0.35F + prefireOpen * 0.1F) * lifeScale;
            if (skill == GilgameshSkill.TREASURY_VOLLEY) {
               baseIntensity = Math.max(baseIntensity, 0.95F * lifeScale);
            }

            this.anchor.setPortalIntensity(baseIntensity);
            this.anchor.setPortalAperture(Mth.m_14036_(prefireOpen * 1.35F + fireFlash * 0.6F - recoilPulse * 0.1F + breathing * 0.25F, 0.0F, 1.45F));
            this.pushAnimChannels(skill, lifeScale, prefireOpen, fireFlash, recoilPulse, breathing);
            boolean lodHeavy = skill == GilgameshSkill.TREASURY_VOLLEY;
            boolean emitThisTick = !lodHeavy || (this.index + castTick) % 3 == 0;
            if (!this.closing && emitThisTick) {
               this.level
                  .m_8767_(
                     ParticleTypes.f_123810_,
                     pos.f_82479_,
                     pos.f_82480_,
                     pos.f_82481_,
                     skill == GilgameshSkill.GATE_SHOT ? 3 : (lodHeavy ? 1 : 1),
                     skill == GilgameshSkill.GATE_SHOT ? 0.1 : (lodHeavy ? 0.02 : 0.03),
                     skill == GilgameshSkill.GATE_SHOT ? 0.1 : (lodHeavy ? 0.02 : 0.03),
                     skill == GilgameshSkill.GATE_SHOT ? 0.1 : (lodHeavy ? 0.02 : 0.03),
                     0.0
                  );
            } else {
               if (!lodHeavy || this.index % 4 == 0) {
                  this.level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.02);
               }

               if (this.closeTicks == 1) {
                  this.level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                  this.level.m_5594_(null, this.anchor.m_20183_(), SoundEvents.f_144050_, SoundSource.PLAYERS, 0.35F, 1.7F);
               }
            }

            if ((castTick & 1) == 0 && emitThisTick) {
               float ringScale = skill == GilgameshSkill.RAIN_OF_TREASURES
                  ? 1.25F
                  : (skill == GilgameshSkill.KINGS_ARSENAL ? 1.35F : (skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 4.2F : 2.2F) : 1.0F));
               this.level
                  .m_8767_(
                     new DustParticleOptions(new Vector3f(0.98F, 0.83F, 0.2F), ringScale),
                     pos.f_82479_,
                     pos.f_82480_,
                     pos.f_82481_,
                     skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 12 : 5) : (lodHeavy ? 1 : 2),
                     skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 0.42 : 0.2) : (lodHeavy ? 0.04 : 0.1),
                     skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 0.3 : 0.16) : (lodHeavy ? 0.04 : 0.1),
                     skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 0.42 : 0.2) : (lodHeavy ? 0.04 : 0.1),
                     0.0
                  );
            }

            if (prefireOpen > 0.12F && (castTick & 1) == 0 && (!lodHeavy || this.index % 2 == 0)) {
               this.level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1 + (int)(prefireOpen * 2.0F), 0.12 + prefireOpen * 0.05, 0.1, 0.12 + prefireOpen * 0.05, 0.01);
            }

            if (this.closing && this.closeTicks >= this.closeDurationTicks) {
               this.discard();
            }
         }
      }

      private void beginClosing(GilgameshSkill skill) {
         if (!this.closing) {
            this.closing = true;
            this.closeTicks = 0;
            this.closeDurationTicks = skill == GilgameshSkill.GATE_SHOT ? (this.index == 0 ? 16 : 10)
               : (skill == GilgameshSkill.KINGS_ARSENAL ? 9 : (skill == GilgameshSkill.RAIN_OF_TREASURES ? 8 : 6));
         }
      }

      private void primeFiring(GilgameshSkill skill, int delayRemaining, int localShot, Vec3 shotAimDir, ServerPlayer caster) {
         if (!this.closing && this.anchor.m_6084_()) {
            if (shotAimDir != null && shotAimDir.m_82556_() > 1.0E-4) {
               this.aimDir = shotAimDir.m_82541_();
            }

            int prefireLength;
            switch (skill) {
               case KINGS_ARSENAL:
                  prefireLength = 4;
                  break;
               case RAIN_OF_TREASURES:
                  prefireLength = 3;
                  break;
               case GATE_SHOT:
                  prefireLength = this.index == 0 && localShot == 0 ? 9 : 6;
                  break;
               case CHAIN_VOLLEY:
                  prefireLength = 3;
                  break;
               default:
                  prefireLength = 2;
            }

            this.prefireDurationTicks = prefireLength;
            this.prefireTicks = Math.max(this.prefireTicks, this.prefireDurationTicks);
            this.emergeCueTicks = Math.max(this.emergeCueTicks, this.emergeCueDurationTicks(skill, delayRemaining));
            if (delayRemaining <= 2 || localShot == 0) {
               this.level
                  .m_5594_(
                     null,
                     this.anchor.m_20183_(),
                     skill == GilgameshSkill.KINGS_ARSENAL ? SoundEvents.f_11739_ : SoundEvents.f_144054_,
                     SoundSource.PLAYERS,
                     skill == GilgameshSkill.KINGS_ARSENAL ? 0.16F : 0.12F,
                     skill == GilgameshSkill.RAIN_OF_TREASURES ? 1.65F : 1.35F
                  );
               if (caster != null && this.isOccludedFrom(caster)) {
                  this.level
                     .m_5594_(
                        null, this.anchor.m_20183_(), SoundEvents.f_144242_, SoundSource.PLAYERS, 0.08F, 0.75F
                     );
               }
            }
         }
      }

      private void onFired(GilgameshSkill skill, int waveIndex) {
         this.onFired(skill, waveIndex, this.aimDir, null);
      }

      private void onFired(GilgameshSkill skill, int waveIndex, Vec3 shotAimDir, ServerPlayer caster) {
         if (!this.closing && this.anchor.m_6084_()) {
            if (shotAimDir != null && shotAimDir.m_82556_() > 1.0E-4) {
               this.aimDir = shotAimDir.m_82541_();
            }

            this.fireFlashTicks = Math.max(this.fireFlashTicks, 3);
            this.prefireTicks = 0;
            this.emergeCueTicks = 0;
            this.recoilTicks = skill == GilgameshSkill.KINGS_ARSENAL ? 4 : (skill == GilgameshSkill.GATE_SHOT && this.index == 0 ? 6 : 3);
            this.recoilBack = Math.max(
               this.recoilBack,
               skill == GilgameshSkill.GATE_SHOT
                  ? (this.index == 0 ? 0.52 : 0.24)
                  : (skill == GilgameshSkill.KINGS_ARSENAL ? 0.18 : (skill == GilgameshSkill.RAIN_OF_TREASURES ? 0.12 : 0.1))
            );
            this.recoilVel -= skill == GilgameshSkill.GATE_SHOT
               ? (this.index == 0 ? 0.075 : 0.04)
               : (skill == GilgameshSkill.KINGS_ARSENAL ? 0.03 : 0.018);
            this.fireRecoveryTicks = Math.max(
               this.fireRecoveryTicks, skill == GilgameshSkill.GATE_SHOT && this.index == 0 ? 10 : this.recoveryTicksFor(skill)
            );
            this.level
               .m_8767_(
                  ParticleTypes.f_123747_, this.anchor.m_20185_(), this.anchor.m_20186_(), this.anchor.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0
               );
            boolean occluded = caster != null && this.isOccludedFrom(caster);
            float pitch = localGateShotPitch(skill, waveIndex, this.index) + (caster != null ? this.spatialPitchBias(caster) : 0.0F);
            this.level
               .m_5594_(
                  null,
                  this.anchor.m_20183_(),
                  localGateShotSound(skill),
                  SoundSource.PLAYERS,
                  occluded ? localGateShotVolume(skill) * 0.55F : localGateShotVolume(skill),
                  occluded ? pitch * 0.88F : pitch
               );
            if (occluded) {
               this.level
                  .m_5594_(null, this.anchor.m_20183_(), SoundEvents.f_11669_, SoundSource.PLAYERS, 0.05F, 1.65F);
            }

            if ((waveIndex + this.index) % 2 == 0) {
               this.level
                  .m_5594_(
                     null,
                     this.anchor.m_20183_(),
                     skill == GilgameshSkill.KINGS_ARSENAL ? SoundEvents.f_12558_ : SoundEvents.f_144243_,
                     SoundSource.PLAYERS,
                     0.15F,
                     skill == GilgameshSkill.KINGS_ARSENAL ? 0.88F : 1.55F
                  );
            }
         }
      }

      private boolean isFinished() {
         return !this.anchor.m_6084_();
      }

      private void updateAnimState(GilgameshSkill skill) {
         GilgameshPortalSkillSystem.GateVisual.GateAnimState next;
         if (this.closing) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.CLOSING;
         } else if (this.fireFlashTicks > 0) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.RELEASE;
         } else if (this.emergeCueTicks > 0) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.EMERGE;
         } else if (this.prefireTicks > 0) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.PRE_FIRE;
         } else if (this.fireRecoveryTicks > 0) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.RECOVER;
         } else if (this.ageTicks < this.spawnOpenStateTicks(skill)) {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.SPAWN_OPEN;
         } else {
            next = GilgameshPortalSkillSystem.GateVisual.GateAnimState.IDLE;
         }

         if (next != this.animState) {
            this.animState = next;
            this.animStateTicks = 0;
         } else {
            this.animStateTicks++;
         }
      }

      private void pushAnimChannels(GilgameshSkill skill, float lifeScale, float prefireOpen, float fireFlash, float recoilPulse, float breathing) {
         if (this.anchor.m_6084_()) {
            float aperture = this.anchor.getPortalAperture();
            float openProgress = Mth.m_14036_(lifeScale, 0.0F, 1.15F);
            float irisOpen = Mth.m_14036_(Math.max(aperture / 1.45F, prefireOpen * 0.85F) + fireFlash * 0.1F, 0.0F, 1.25F);
            float firePulse = Mth.m_14036_(fireFlash + (this.animState == GilgameshPortalSkillSystem.GateVisual.GateAnimState.RELEASE ? 0.35F : 0.0F) + recoilPulse * 0.08F, 0.0F, 1.5F);
            float depthBase;
            switch (skill) {
               case KINGS_ARSENAL:
                  depthBase = 0.68F;
                  break;
               case RAIN_OF_TREASURES:
                  depthBase = 0.42F;
                  break;
               case GATE_SHOT:
                  depthBase = this.index == 0 ? 1.45F : 0.95F;
                  break;
               default:
                  depthBase = 0.5F;
            }

            float depth = depthBase + irisOpen * 0.35F + (this.animState == GilgameshPortalSkillSystem.GateVisual.GateAnimState.EMERGE ? 0.12F : 0.0F) + breathing * 0.9F;
            if (this.animState == GilgameshPortalSkillSystem.GateVisual.GateAnimState.CLOSING) {
               depth *= 0.85F;
            }

            this.anchor.setPortalOpenProgress(openProgress);
            this.anchor.setPortalIrisOpen(irisOpen);
            this.anchor.setPortalFirePulse(firePulse);
            this.anchor.setPortalDepth(Mth.m_14036_(depth, 0.0F, 2.0F));
            this.anchor.setPortalAnimState(this.animState.id);
         }
      }

      private int spawnOpenStateTicks(GilgameshSkill skill) {
         int ticks;
         switch (skill) {
            case KINGS_ARSENAL:
               ticks = 6;
               break;
            case RAIN_OF_TREASURES:
               ticks = 5;
               break;
            case GATE_SHOT:
               ticks = this.index == 0 ? 12 : 8;
               break;
            default:
               ticks = 4;
         }

         return ticks;
      }

      private boolean canAcceptFire(GilgameshSkill skill) {
         if (!this.closing && this.anchor.m_6084_()) {
            return this.ageTicks < this.minOpenTicksFor(skill) ? false : this.fireRecoveryTicks <= 0 && this.fireFlashTicks <= 1;
         } else {
            return false;
         }
      }

      private Vec3 launchPoint(Vec3 fallbackCenter, GilgameshSkill skill) {
         Vec3 center = this.anchor.m_6084_() ? this.anchor.m_20182_() : fallbackCenter;
         Vec3 dir = this.aimDir != null && this.aimDir.m_82556_() > 1.0E-4 ? this.aimDir.m_82541_() : new Vec3(0.0, 0.0, 1.0);
         double forwardOffset;
         switch (skill) {
            case KINGS_ARSENAL:
               forwardOffset = 0.2;
               break;
            case RAIN_OF_TREASURES:
               forwardOffset = 0.08;
               break;
            case GATE_SHOT:
               forwardOffset = this.index == 0 ? 0.6 : 0.22;
               break;
            case CHAIN_VOLLEY:
               forwardOffset = 0.15;
               break;
            case GATE_BARRAGE:
               forwardOffset = 0.12;
               break;
            default:
               forwardOffset = 0.1;
         }

         return center.m_82549_(dir.m_82490_(forwardOffset));
      }

      private int minOpenTicksFor(GilgameshSkill skill) {
         int ticks;
         switch (skill) {
            case KINGS_ARSENAL:
               ticks = 5;
               break;
            case RAIN_OF_TREASURES:
               ticks = 4;
               break;
            case GATE_SHOT:
               ticks = this.index == 0 ? 8 : 5;
               break;
            default:
               ticks = 3;
         }

         return ticks;
      }

      private int recoveryTicksFor(GilgameshSkill skill) {
         int ticks;
         switch (skill) {
            case KINGS_ARSENAL:
               ticks = 4;
               break;
            case RAIN_OF_TREASURES:
               ticks = 3;
               break;
            case GATE_SHOT:
               ticks = this.index == 0 ? 8 : 5;
               break;
            case CHAIN_VOLLEY:
               ticks = 3;
               break;
            case GATE_BARRAGE:
               ticks = 2;
               break;
            default:
               ticks = 2;
         }

         return ticks;
      }

      private int emergeCueDurationTicks(GilgameshSkill skill, int delayRemaining) {
         int cueTicks;
         switch (skill) {
            case KINGS_ARSENAL:
               cueTicks = 2;
               break;
            case RAIN_OF_TREASURES:
               cueTicks = 2;
               break;
            case GATE_SHOT:
               cueTicks = this.index == 0 ? 4 : 2;
               break;
            default:
               cueTicks = 1;
         }

         return Math.max(1, Math.min(cueTicks, Math.max(1, delayRemaining)));
      }

      private float openProfile(GilgameshSkill skill) {
         float baseDuration;
         switch (skill) {
            case KINGS_ARSENAL:
               baseDuration = 7.0F;
               break;
            case RAIN_OF_TREASURES:
               baseDuration = 6.0F;
               break;
            case GATE_SHOT:
               baseDuration = this.index == 0 ? 14.0F : 8.5F;
               break;
            default:
               baseDuration = 5.0F;
         }

         float progress = Mth.m_14036_((float)this.ageTicks / baseDuration, 0.0F, 1.0F);
         float eased = smoothStep(progress);
         float overshoot = 1.0F + (1.0F - eased) * eased * 0.22F;
         return eased * overshoot;
      }

      private float prefireProfile() {
         if (this.prefireTicks > 0 && this.prefireDurationTicks > 0) {
            float phase = 1.0F - (float)this.prefireTicks / (float)Math.max(1, this.prefireDurationTicks);
            float rise = phase < 0.75F ? phase / 0.75F : 1.0F;
            float fall = phase > 0.75F ? 1.0F - (phase - 0.75F) / 0.25F : 1.0F;
            return Mth.m_14036_(rise * Math.max(0.0F, fall), 0.0F, 1.0F);
         } else {
            return 0.0F;
         }
      }

      private static float smoothStep(float x) {
         return x * x * (3.0F - 2.0F * x);
      }

      private static float yawFromDir(Vec3 dir) {
         return (float)(Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0D / Math.PI)) - 90.0F;
      }

		private void discard() {
			if (anchor.m_6084_()) {
				anchor.m_146870_();
			}
		}

		private boolean isOccludedFrom(ServerPlayer caster) {
			Vec3 start = anchor.m_20182_().m_82520_(0.0D, 0.05D, 0.0D);
			Vec3 end = caster.m_146892_();
			BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, anchor));
			return hit.m_6662_() != HitResult.Type.MISS;
		}

		private float spatialPitchBias(ServerPlayer caster) {
			Vec3 look = caster.m_20154_();
			Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
			if (right.m_82556_() < 0.0001D) {
				return 0.0F;
			}
			right = right.m_82541_();
			Vec3 rel = anchor.m_20182_().m_82546_(caster.m_146892_());
			if (rel.m_82556_() < 0.0001D) {
				return 0.0F;
			}
			double side = Mth.m_14008_(rel.m_82541_().m_82526_(right), -1.0D, 1.0D);
			return (float) (side * 0.08D);
		}

		private static float approachDeg(float current, float target, float maxDelta) {
			return current + Mth.m_14036_(Mth.m_14177_(target - current), -maxDelta, maxDelta);
		}

		private static float pitchFromDir(Vec3 dir) {
			double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
			return (float) -(Mth.m_14136_(dir.f_82480_, h) * (180.0D / Math.PI));
		}

		private static SoundEvent localGateShotSound(GilgameshSkill skill) {
			return switch (skill) {
				case GATE_SHOT -> SoundEvents.f_11847_;
				case KINGS_ARSENAL -> SoundEvents.f_12558_;
				case RAIN_OF_TREASURES -> SoundEvents.f_12520_;
				case CHAIN_VOLLEY -> SoundEvents.f_11846_;
				default -> SoundEvents.f_11705_;
			};
		}

		private static float localGateShotVolume(GilgameshSkill skill) {
			return switch (skill) {
				case KINGS_ARSENAL -> 0.22F;
				default -> 0.16F;
			};
		}

		private static float localGateShotPitch(GilgameshSkill skill, int waveIndex, int gateIndex) {
			float mod = ((waveIndex + gateIndex) % 3) * 0.04F;
			return switch (skill) {
				case GATE_SHOT -> 1.26F + mod;
				case KINGS_ARSENAL -> 0.82F + mod;
				case RAIN_OF_TREASURES -> 1.18F + mod;
				case CHAIN_VOLLEY -> 1.02F + mod;
				default -> 1.0F + mod;
			};
		}
	}

	private static final class ActiveWeaponProjectile {
		private final ServerLevel level;
		private final UUID casterId;
		private final long castInstanceId;
		private final UUID initialTargetId;
		private final GilgameshWeaponProjectileEntity visual;
		private final WeaponSpec spec;
		private final WeaponArchetype archetype;
		private final GilgameshSkill sourceSkill;
		private final Vec3 emergeStart;
		private final Vec3 emergeRelease;
		private final Vec3 launchDir;
		private final int emergeDurationTicks;
		private final Set<UUID> hitTargets = new HashSet<>();
		private final float baseVisualScale;
		private final boolean signatureDrop;
		private Vec3 velocity;
		private float visualRoll;
		private int age;
		private boolean finished;

		private ActiveWeaponProjectile(
				ServerLevel level,
				UUID casterId,
				long castInstanceId,
				UUID initialTargetId,
				GilgameshWeaponProjectileEntity visual,
				Vec3 velocity,
				WeaponSpec spec,
				WeaponArchetype archetype,
				GilgameshSkill sourceSkill,
				Vec3 emergeStart,
				Vec3 emergeRelease,
				Vec3 launchDir,
				int emergeDurationTicks,
				boolean signatureDrop) {
			this.level = level;
			this.casterId = casterId;
			this.castInstanceId = castInstanceId;
			this.initialTargetId = initialTargetId;
			this.visual = visual;
			this.velocity = velocity;
			this.spec = spec;
			this.archetype = archetype;
			this.sourceSkill = sourceSkill;
			this.emergeStart = emergeStart;
			this.emergeRelease = emergeRelease;
			this.launchDir = launchDir.m_82556_() > 0.0001D ? launchDir.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
			this.emergeDurationTicks = Math.max(0, emergeDurationTicks);
			this.signatureDrop = signatureDrop;
			this.baseVisualScale = weaponProjectileBaseScaleFor(sourceSkill, archetype, signatureDrop);
			this.visualRoll = sourceSkill == GilgameshSkill.CHAIN_VOLLEY ? 24.0F : signatureDrop ? -8.0F : 0.0F;
		}

		private void tick() {
			if (finished) {
				return;
			}
			age++;
			if (!visual.m_6084_() || age > spec.maxLifeTicks) {
				discard();
				return;
			}
			ServerPlayer caster = TechniqueBossCasterBridge.resolveCaster(level, casterId);
			if (caster == null || !caster.m_6084_() || caster.m_9236_() != level) {
				discard();
				return;
			}
			visual.m_20242_(true);
			visual.m_20331_(true);
			visual.setProjectileStyle(weaponProjectileVisualStyleFor(sourceSkill, signatureDrop));
			if (age <= emergeDurationTicks) {
				float p = (float) age / Math.max(1, emergeDurationTicks);
				float emergeP = Mth.m_14036_(p, 0.0F, 1.0F);
				if (signatureDrop) {
					// Slow first stretch of the emergence, then a faster final push out of the gate
					emergeP = emergeP < 0.55F
							? (emergeP / 0.55F) * 0.48F
							: 0.48F + ((emergeP - 0.55F) / 0.45F) * 0.52F;
				}
				float s = smoothStep(Mth.m_14036_(emergeP, 0.0F, 1.0F));
				Vec3 pos = emergeStart.m_165921_(emergeRelease, s);
				visual.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
				visual.m_20256_(Vec3.f_82478_);
				visual.m_146922_(yawFromDir(launchDir));
				visual.m_146926_(pitchFromDir(launchDir));
				visual.setProjectileScale(baseVisualScale * (signatureDrop ? (0.54F + 0.46F * s) : (0.65F + 0.35F * s)));
				visual.setTrailIntensity(signatureDrop ? (0.10F + p * 0.28F) : (0.08F + p * 0.14F));
				visual.setFlashPulse(signatureDrop ? (0.12F + p * 0.32F) : (0.08F + p * 0.18F));
				visualRoll += (signatureDrop ? 6.0F : sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 22.0F : 12.0F) * p;
				visual.setProjectileRoll(visualRoll);
				if ((age & 1) == 0) {
					level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
							1 + (int) (p * 2.0F), 0.03D, 0.03D, 0.03D, 0.01D);
					level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.18F), (signatureDrop ? 1.25F : 0.85F) + p * (signatureDrop ? 0.70F : 0.35F)),
							pos.f_82479_, pos.f_82480_, pos.f_82481_, signatureDrop ? 6 : 2, signatureDrop ? 0.08D : 0.02D, signatureDrop ? 0.06D : 0.02D, signatureDrop ? 0.08D : 0.02D, 0.0D);
					if (signatureDrop) {
						level.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 4, 0.10D, 0.06D, 0.10D, 0.04D);
					}
				}
				if (age == emergeDurationTicks) {
					level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
					level.m_5594_(null, visual.m_20183_(), releaseSoundFor(sourceSkill), SoundSource.PLAYERS, releaseSoundVolume(sourceSkill), releaseSoundPitch(sourceSkill));
					if (signatureDrop) {
						level.m_5594_(null, visual.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.28F, 0.72F);
					}
					visual.setFlashPulse(signatureDrop ? 1.80F : 1.25F);
					visual.setTrailIntensity(signatureDrop ? 1.45F : Math.min(1.25F, 0.45F + spec.trailCount * 0.10F));
					visual.m_20256_(velocity);
				}
				return;
			}
			Vec3 current = visual.m_20182_();
			if (signatureDrop) {
				velocity = new Vec3(velocity.f_82479_ * 0.985D, velocity.f_82480_ - 0.055D, velocity.f_82481_ * 0.985D);
				double maxSpeed = spec.speed * 1.35D;
				if (velocity.m_82556_() > maxSpeed * maxSpeed) {
					velocity = velocity.m_82541_().m_82490_(maxSpeed);
				}
			}
			if (spec.homingStrength > 0.0D) {
				LivingEntity target = resolveTarget(caster);
				if (target != null && target.m_6084_()) {
					Vec3 targetPos = target.m_20191_().m_82399_().m_82520_(0.0D, target.m_20206_() * 0.1D, 0.0D);
					Vec3 desired = targetPos.m_82546_(current);
					if (desired.m_82556_() > 0.0001D) {
						Vec3 desiredVel = desired.m_82541_().m_82490_(spec.speed);
						double h = Mth.m_14008_(spec.homingStrength, 0.0D, 0.95D);
						velocity = velocity.m_82490_(1.0D - h).m_82549_(desiredVel.m_82490_(h)).m_82541_().m_82490_(spec.speed);
					}
				}
			}
			Vec3 next = current.m_82549_(velocity);
			BlockHitResult clip = level.m_45547_(new ClipContext(current, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, visual));
			if (clip.m_6662_() != HitResult.Type.MISS) {
				next = clip.m_82450_();
			}
			visual.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
			visual.m_20256_(velocity);
			visual.m_146922_(yawFromDir(velocity));
			visual.m_146926_(pitchFromDir(velocity));
			visualRoll += spec.spin * (signatureDrop ? 0.22F : (archetype == WeaponArchetype.SPEAR ? 0.75F : 1.0F));
			visual.setProjectileRoll(visualRoll);
			float flashDecay = Math.max(0.0F, (signatureDrop ? 1.15F : 0.80F) - (age - emergeDurationTicks) * (signatureDrop ? 0.05F : 0.08F));
			visual.setFlashPulse(flashDecay);
			visual.setTrailIntensity(Mth.m_14036_((signatureDrop ? 0.75F : 0.35F) + spec.trailCount * (signatureDrop ? 0.10F : 0.08F)
					+ (sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 0.18F : 0.0F), 0.22F, signatureDrop ? 1.50F : 1.25F));
			visual.setProjectileScale(baseVisualScale * ((signatureDrop ? 1.08F : 1.0F) + flashDecay * (signatureDrop ? 0.12F : 0.05F)));
			if ((age & 1) == 0) {
				level.m_8767_(spec.trailParticle, next.f_82479_, next.f_82480_, next.f_82481_,
						spec.trailCount, 0.08D, 0.08D, 0.08D, 0.01D);
				level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.16F), signatureDrop ? 1.35F : (sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 0.9F : 0.72F)),
						next.f_82479_, next.f_82480_, next.f_82481_, (signatureDrop ? 4 : 1) + (sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 1 : 0), signatureDrop ? 0.10D : 0.03D, signatureDrop ? 0.08D : 0.03D, signatureDrop ? 0.10D : 0.03D, 0.0D);
				if (signatureDrop) {
					level.m_8767_(ParticleTypes.f_123744_, next.f_82479_, next.f_82480_, next.f_82481_, 4, 0.06D, 0.06D, 0.06D, 0.015D);
				}
			}
			if (clip.m_6662_() != HitResult.Type.MISS) {
				impact(caster, null, next, true);
				return;
			}
			AABB hitBox = new AABB(next.f_82479_, next.f_82480_, next.f_82481_, next.f_82479_, next.f_82480_, next.f_82481_).m_82400_(spec.hitRadius + 0.16D);
			for (LivingEntity living : level.m_6443_(LivingEntity.class, hitBox, entity -> entity != caster)) {
				if (!CustomTechniqueScaffoldSupport.isValidEnemy(caster, living) || !hitTargets.add(living.m_20148_())) {
					continue;
				}
				boolean hit = CustomTechniqueScaffoldSupport.hurtWithFallback(caster, living, spec.damage);
				if (hit) {
					if (spec.knockback > 0.0D || spec.yBoost > 0.0D) {
						CustomTechniqueScaffoldSupport.knockbackFrom(caster, living, spec.knockback, spec.yBoost);
					}
					level.m_8767_(ParticleTypes.f_123797_, living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.5D, living.m_20189_(), 10, 0.20D, 0.25D, 0.20D, 0.05D);
					impact(caster, living, living.m_20191_().m_82399_(), false);
				} else if (!spec.pierce) {
					impact(caster, null, living.m_20191_().m_82399_(), false);
				}
				if (!spec.pierce) {
					return;
				}
				if (hitTargets.size() > spec.maxPierceTargets) {
					discard();
					return;
				}
			}
		}

		private void impact(ServerPlayer caster, LivingEntity primary, Vec3 pos, boolean blockHit) {
			if (spec.blastRadius > 0.0F) {
				level.m_254849_(caster, pos.f_82479_, pos.f_82480_, pos.f_82481_, spec.blastRadius, blockExplosionInteraction());
			} else {
				level.m_8767_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.05D, 0.05D, 0.05D, 0.01D);
			}
			level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.18F), sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 1.6F : 1.2F),
					pos.f_82479_, pos.f_82480_, pos.f_82481_, sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 16 : 10, 0.22D, 0.18D, 0.22D, 0.01D);
			if (sourceSkill == GilgameshSkill.CHAIN_VOLLEY) {
				level.m_8767_(ParticleTypes.f_123766_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.10D, 0.05D, 0.10D, 0.0D);
			} else if (sourceSkill == GilgameshSkill.GATE_SHOT || sourceSkill == GilgameshSkill.KINGS_ARSENAL) {
				level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
			}
			if (!blockHit && (sourceSkill == GilgameshSkill.GATE_SHOT || sourceSkill == GilgameshSkill.KINGS_ARSENAL)) {
				level.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 14, 0.20D, 0.20D, 0.20D, 0.08D);
			}
			if (signatureDrop) {
				level.m_8767_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_ + 0.05D, pos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.14F), 2.0F), pos.f_82479_, pos.f_82480_ + 0.05D, pos.f_82481_, 24, 0.65D, 0.12D, 0.65D, 0.02D);
				level.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_ + 0.05D, pos.f_82481_, 16, 0.35D, 0.10D, 0.35D, 0.04D);
			}
			if (spec.splashDamage > 0.0F) {
				for (LivingEntity nearby : CustomTechniqueScaffoldSupport.livingAroundPoint(caster, pos, spec.splashRange)) {
					if (nearby == primary) {
						continue;
					}
					CustomTechniqueScaffoldSupport.hurtWithFallback(caster, nearby, spec.splashDamage);
					double splashKnockback = spec.knockback * 0.55D;
					double splashYBoost = spec.yBoost * 0.55D;
					if (splashKnockback > 0.0D || splashYBoost > 0.0D) {
						CustomTechniqueScaffoldSupport.knockbackFrom(caster, nearby, splashKnockback, splashYBoost);
					}
				}
			}
			level.m_5594_(null, visual.m_20183_(), blockHit ? SoundEvents.f_11668_ : impactSoundFor(archetype), SoundSource.PLAYERS,
					impactVolumeFor(sourceSkill, archetype), impactPitchFor(sourceSkill, archetype));
			if (!blockHit && (sourceSkill == GilgameshSkill.GATE_SHOT || sourceSkill == GilgameshSkill.KINGS_ARSENAL)) {
				level.m_5594_(null, visual.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.18F,
						sourceSkill == GilgameshSkill.KINGS_ARSENAL ? 0.72F : 0.94F);
			}
			if (signatureDrop) {
				level.m_5594_(null, visual.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.35F, 0.62F);
				applySignatureGroundDestruction(level, caster, pos);
			}
			spawnEmbeddedWeaponRemnant(level, casterId, castInstanceId, visual.getVisualItem().m_41777_(), pos, velocity, sourceSkill, archetype, blockHit, signatureDrop);
			discard();
		}

		private LivingEntity resolveTarget(ServerPlayer caster) {
			if (initialTargetId != null) {
				Entity locked = level.m_8791_(initialTargetId);
				if (locked instanceof LivingEntity living && CustomTechniqueScaffoldSupport.isValidEnemy(caster, living)) {
					return living;
				}
			}
			return CustomTechniqueScaffoldSupport.findLookTarget(caster, 36.0D, 2.6D);
		}

		private void discard() {
			if (!finished) {
				finished = true;
				if (visual.m_6084_()) {
					visual.m_146870_();
				}
			}
		}

		private boolean isFinished() {
			return finished;
		}

		private boolean belongsTo(UUID playerId) {
			return casterId.equals(playerId);
		}

		private boolean belongsToCast(ServerLevel level, long castInstanceId) {
			return this.level == level && this.castInstanceId == castInstanceId;
		}

		private static float smoothStep(float t) {
			return t * t * (3.0F - 2.0F * t);
		}

        private static float yawFromDir(Vec3 dir) {
            return (float)(Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0D / Math.PI)) - 90.0f;
        }

        private static float pitchFromDir(Vec3 dir) {
            double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
            return (float)(-(Mth.m_14136_(dir.f_82480_, h) * (180.0D / Math.PI)));
        }

        private Level.ExplosionInteraction blockExplosionInteraction() {
            if (this.spec.blastRadius <= 0.0f) {
                return Level.ExplosionInteraction.NONE;
            }
            return Level.ExplosionInteraction.TNT;
        }

        private static SoundEvent releaseSoundFor(GilgameshSkill skill) {
            return switch (skill) {
                case GATE_SHOT -> SoundEvents.f_11841_;
                case KINGS_ARSENAL -> SoundEvents.f_12558_;
                case RAIN_OF_TREASURES -> SoundEvents.f_144243_;
                case GATE_BARRAGE -> SoundEvents.f_11845_;
                case CHAIN_VOLLEY -> SoundEvents.f_12520_;
                default -> SoundEvents.f_11705_;
            };
        }

        private static float releaseSoundVolume(GilgameshSkill skill) {
            return switch (skill) {
                case GATE_SHOT -> 0.2f;
                case KINGS_ARSENAL -> 0.22f;
                case RAIN_OF_TREASURES -> 0.14f;
                default -> 0.16f;
            };
        }

        private static float releaseSoundPitch(GilgameshSkill skill) {
            return switch (skill) {
                case GATE_SHOT -> 0.85f;
                case KINGS_ARSENAL -> 0.78f;
                case RAIN_OF_TREASURES -> 1.55f;
                case GATE_BARRAGE -> 1.2f;
                case CHAIN_VOLLEY -> 1.06f;
                default -> 1.0f;
            };
        }

        private static float impactVolumeFor(GilgameshSkill skill, WeaponArchetype archetype) {
            float base = archetype == WeaponArchetype.SPEAR ? 0.58f : 0.65f;
            return switch (skill) {
                case GATE_SHOT -> base + 0.12f;
                case KINGS_ARSENAL -> base + 0.08f;
                case RAIN_OF_TREASURES -> base - 0.04f;
                default -> base;
            };
        }

        private static float impactPitchFor(GilgameshSkill skill, WeaponArchetype archetype) {
            float base = archetype == WeaponArchetype.SPEAR ? 0.95f : 1.2f;
            return switch (skill) {
                case GATE_SHOT -> base * 0.9f;
                case KINGS_ARSENAL -> base * 0.84f;
                case RAIN_OF_TREASURES -> base * 1.05f;
                default -> base;
            };
        }
	}

    public enum GilgameshSkill {
        GATE_SHOT(3, "Gate Shot", GilgameshSkillType.ATTACK, 2, 3, 2, 6),
        GATE_BARRAGE(4, "Gate Barrage", GilgameshSkillType.ATTACK, 3, 7, 3, 4),
        CHAIN_VOLLEY(5, "Chain Volley", GilgameshSkillType.ATTACK, 3, 10, 4, 3),
        RAIN_OF_TREASURES(6, "Rain of Treasures", GilgameshSkillType.ATTACK, 4, 12, 5, 3),
        KINGS_ARSENAL(10, "King's Arsenal", GilgameshSkillType.ATTACK, 4, 16, 6, 2),
        TREASURY_VOLLEY(11, "Treasury Volley", GilgameshSkillType.ATTACK, 150, 1, 1, 1),
        PORTAL_PATTERN(15, "Portal Side", GilgameshSkillType.CONFIG, 0, 0, 0, 0),
        GATE_OF_BABYLON_DOMAIN(20, "Gate of Babylon", GilgameshSkillType.DOMAIN, 0, 0, 0, 0);

        public final int slot;
        public final String displayName;
        public final GilgameshSkillType type;
        public final int portalCount;
        public final int shotsPerWave;
        public final int waves;
        public final int waveIntervalTicks;
        public final int windupTicks;

        GilgameshSkill(int slot, String displayName, GilgameshSkillType type, int portalCount, int shotsPerWave, int waves, int waveIntervalTicks) {
            this.slot = slot;
            this.displayName = displayName;
            this.type = type;
            this.portalCount = portalCount;
            this.shotsPerWave = shotsPerWave;
            this.waves = waves;
            this.waveIntervalTicks = waveIntervalTicks;
            this.windupTicks = 8;
        }

        public static GilgameshSkill fromSlot(int slot) {
            for (GilgameshSkill skill : values()) {
                if (skill.slot == slot) {
                    return skill;
                }
            }
            return null;
        }
    }

    private static final class EmbeddedWeaponRemnant {
        private final ServerLevel level;
        private final UUID casterId;
        private final long castInstanceId;
        private final EmbeddedWeaponEntity item;
        private final GilgameshSkill sourceSkill;
        private final WeaponArchetype archetype;
        private final boolean signatureDrop;
        private int lifeTicks;
        private long keepAliveUntilTick;
        private boolean finished;

        private EmbeddedWeaponRemnant(ServerLevel level, UUID casterId, long castInstanceId, EmbeddedWeaponEntity item, GilgameshSkill sourceSkill, WeaponArchetype archetype, int lifeTicks, boolean signatureDrop, long keepAliveUntilTick) {
            this.level = level;
            this.casterId = casterId;
            this.castInstanceId = castInstanceId;
            this.item = item;
            this.sourceSkill = sourceSkill;
            this.archetype = archetype;
            this.signatureDrop = signatureDrop;
            this.lifeTicks = Math.max(1, lifeTicks);
            this.keepAliveUntilTick = Math.max(0L, keepAliveUntilTick);
        }

        private void tick() {
            if (this.finished) {
                return;
            }
            this.lifeTicks--;
            long now = this.level.m_46467_();
            if (this.keepAliveUntilTick > now && this.lifeTicks <= 0) {
                this.lifeTicks = 1;
            }
            if (!this.item.m_6084_() || this.lifeTicks <= 0) {
                this.discard();
                return;
            }
            this.item.m_20242_(true);
            this.item.m_20256_(Vec3.f_82478_);
            float fade = this.lifeTicks <= 24 ? this.lifeTicks / 24.0f : 1.0f;
            float pulse = embeddedWeaponBaseGlowFor(this.sourceSkill, this.signatureDrop) * (0.75f + 0.25f * (float)Math.sin((this.item.getEmbedAge() + this.item.m_19879_()) * 0.2)) * (0.65f + 0.35f * fade);
            this.item.setFadeAlpha(Mth.m_14036_(fade, 0.0f, 1.0f));
            this.item.setGlowPulse(Mth.m_14036_(pulse, 0.0f, 1.5f));
            if ((this.lifeTicks & 7) == 0) {
                Vec3 p = this.item.m_20182_();
                if (this.sourceSkill == GilgameshSkill.GATE_SHOT || this.sourceSkill == GilgameshSkill.KINGS_ARSENAL) {
                    this.level.m_8767_(new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.16f), this.sourceSkill == GilgameshSkill.GATE_SHOT ? 0.85f : 0.55f), p.f_82479_, p.f_82480_ + 0.03, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
                } else if (this.archetype == WeaponArchetype.SPEAR) {
                    this.level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_ + 0.02, p.f_82481_, 1, 0.01, 0.01, 0.01, 0.0);
                }
            }
        }

        private boolean isFinished() {
            return this.finished;
        }

        private boolean belongsTo(UUID playerId) {
            return playerId != null && playerId.equals(this.casterId);
        }

        private boolean belongsToCast(ServerLevel level, long castInstanceId) {
            return this.level == level && this.castInstanceId == castInstanceId;
        }

        private void keepAliveUntil(long tick) {
            this.keepAliveUntilTick = Math.max(this.keepAliveUntilTick, tick);
            if (this.lifeTicks <= 0) {
                this.lifeTicks = 1;
            }
        }

        private void discard() {
            if (this.finished) {
                return;
            }
            this.finished = true;
            if (this.item.m_6084_()) {
                this.item.m_146870_();
            }
        }
    }

}
