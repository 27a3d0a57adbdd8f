package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldSupport;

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

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {

    public enum GilgameshSkillType {
        ATTACK,
        CONFIG,
        DOMAIN
    }

    private static final String NBT_PORTAL_PATTERN = "jjku_gilgamesh_portal_pattern";
    private static final String NBT_PORTAL_SIDE = "jjku_gilgamesh_portal_side_front";
    private static final int MAX_ACTIVE_CASTS = 64;
    private static final int MAX_ACTIVE_WEAPONS = 320;
    private static final int MAX_ACTIVE_WEAPONS_DOMAIN = 560;
    private static final int MAX_WEAPONS_PER_CASTER = 90;
    private static final int MAX_WEAPONS_PER_CASTER_DOMAIN = 180;
    private static final int MAX_STUCK_WEAPONS = 420;
    private static final int MAX_STUCK_WEAPONS_PER_CASTER = 110;
    private static final int MAX_PENDING_SHOTS_PER_CAST = 120;
    private static final int MAX_PENDING_SHOTS_PER_CAST_DOMAIN = 220;
    private static final int MAX_ACTIVE_EA_MANIFESTS = 24;
    private static final int MAX_ACTIVE_EA_ATTACKS = 12;
    private static final boolean ENABLE_SIGNATURE_BLOCK_BREAK = true;
    private static final int SIGNATURE_BLOCK_BREAK_RADIUS = 4;
    private static final int SIGNATURE_BLOCK_BREAK_MAX_BLOCKS = 26;
    private static final int EA_SUMMON_DURATION_TICKS = 62;
    private static final int EA_ATTACK_MIN_CHARGE_TICKS = 8;
    private static final int EA_CHANNEL_ARMUP_TICKS = 14;
    private static final int EA_CHANNEL_INTERVAL_TICKS = 2;
    private static final int EA_ATTACK_FULL_CHARGE_TICKS = 120;
    private static final int EA_ATTACK_COOLDOWN_TICKS = 64;
    private static final int EA_ATTACK_START_COST = 500;
    private static final int EA_ATTACK_MAX_TOTAL_COST = 2000;
    /**
     * This is 2000 - 500 = 1500 CE, the most that can be drawn on top of the start cost while
     * channelling.
     */
    private static final int EA_ATTACK_MAX_EXTRA_COST = EA_ATTACK_MAX_TOTAL_COST - EA_ATTACK_START_COST;
    private static final int EA_FULL_RELEASE_WINDOW_TICKS = 80;
    private static final int EA_ATTACK_SEQUENCE_BASE_TICKS = 18;
    private static final int EA_ATTACK_SEQUENCE_EXTRA_TICKS = 8;
    private static final float EA_HITKILL_FULL_STACK_THRESHOLD = 0.999f;
    private static final float EA_MIN_HIT_AREA_SCALE = 0.50f;
    private static final int DOMAIN_PLAYER_CAST_LIMIT = 3;
    private static final double EA_CT_ID = 119.0D;

    private static final int POST_CAST_CLEANUP_DELAY_TICKS = 12;
    private static final int FORCED_STOP_CLEANUP_DELAY_TICKS = 4;
    private static final List<ActivePortalCast> ACTIVE_CASTS = new ArrayList<>();
    private static final Map<UUID, Integer> ACTIVE_CAST_COUNTS = new HashMap<>();
    private static final List<ActiveWeaponProjectile> ACTIVE_WEAPONS = new ArrayList<>();
    private static final List<EmbeddedWeaponRemnant> EMBEDDED_WEAPONS = new ArrayList<>();
    private static final List<ActiveEaManifest> ACTIVE_EA_MANIFESTS = new ArrayList<>();
    private static final List<ActiveEaBeamAttack> ACTIVE_EA_ATTACKS = new ArrayList<>();
    private static final Map<Long, PendingCastCleanup> PENDING_CAST_CLEANUPS = new HashMap<>();
    private static final Map<Long, Long> CAST_CLEANUP_TICKS = new HashMap<>();
    private static long NEXT_CAST_INSTANCE_ID = 1L;
    private static final String TAG_CAST_COOLDOWN = "jjku_gilgamesh_last_cast";
    private static final int MIN_CAST_GAP_TICKS = 3;

    private static final String TAG_PATTERN_COOLDOWN = "jjku_gilgamesh_pattern_cd";
    private static final String TAG_EA_SUMMON_COOLDOWN = "jjku_gilgamesh_ea_summon_cd";
    private static final String TAG_EA_ATTACK_COOLDOWN = "jjku_gilgamesh_ea_attack_cd";
    private static final String TAG_EA_ATTACK_CHARGE_ACTIVE = "jjku_gilgamesh_ea_charge_active";
    private static final String TAG_EA_CHANNEL_EXTRA_SPENT = "jjku_gilgamesh_ea_extra_spent";
    private static final String TAG_EA_CHANNEL_PEAK_CHARGE = "jjku_gilgamesh_ea_peak_charge";
    private static final String TAG_EA_CHANNEL_LAST_BEAM = "jjku_gilgamesh_ea_last_beam";
    private static final String TAG_EA_ATTACK_LOCK_UNTIL = "jjku_gilgamesh_ea_lock_until";
    private static final String TAG_EA_CHANNEL_CHANT_STEP = "jjku_gilgamesh_ea_chant_step";
    private static final String TAG_EA_CHANNEL_FULL_READY_TICK = "jjku_gilgamesh_ea_full_ready_tick";
    // Total CE spent at which each chant line is shown.
    private static final int[] EA_CHANNEL_CHANT_TOTAL_COST_THRESHOLDS = {500, 860, 1180, 1520, 1820, EA_ATTACK_MAX_TOTAL_COST};
    private static final String[] EA_CHANNEL_CHANT_LINES = {
            "Gilgamesh: Ouca a origem da criacao.",
            "Gilgamesh: A espada da separacao desperta.",
            "Gilgamesh: O mundo comeca a se romper.",
            "Gilgamesh: Gire, Ea...",
            "Gilgamesh: Rasgue o ceu e a terra.",
            "Gilgamesh: Enuma Elish!"
    };
    private static final String TAG_DOMAIN_ACTIVE = "jjku_gilgamesh_domain_active";
    private static final String TAG_DOMAIN_LAST_TICK = "jjku_gilgamesh_domain_last_tick";
    private static final String TAG_DOMAIN_RADIUS = "jjku_gilgamesh_domain_radius";
    private static final String TAG_DOMAIN_CENTER_X = "jjku_gilgamesh_domain_center_x";
    private static final String TAG_DOMAIN_CENTER_Y = "jjku_gilgamesh_domain_center_y";
    private static final String TAG_DOMAIN_CENTER_Z = "jjku_gilgamesh_domain_center_z";
    private static final String TAG_DOMAIN_FLY_OWNED = "jjku_gilgamesh_domain_fly_owned";
    private static final String TAG_DOMAIN_PREV_MAYFLY = "jjku_gilgamesh_prev_mayfly";

    private static final ItemStack[] VISUAL_WEAPONS = buildVisualWeaponPool();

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
         * The execute tick only ever moves later, so extending cannot bring a cleanup forward.
         */
        private void extendTo(long tick) {
            this.executeTick = Math.max(this.executeTick, tick);
        }

        private boolean ready() {
            return level.m_46467_() >= executeTick;
        }
    }

    public static void cast(ServerPlayer player, GilgameshSkill skill) {
        if (player == null || skill == null || skill.type != GilgameshSkillType.ATTACK) return;

        long now = player.m_9236_().m_46467_();
        long last = player.getPersistentData().m_128454_(TAG_CAST_COOLDOWN);
        if (now - last < MIN_CAST_GAP_TICKS) {
            player.m_5661_(Component.m_237113_("Gate ainda abrindo..."), true);
            return;
        }

        Level level = player.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!player.m_6084_()) return;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Gate of Babylon")) return;

        // The gap is stamped before the capacity check, so a cast rejected for too many portals
        // still restarts the 3-tick gap.
        player.getPersistentData().m_128356_(TAG_CAST_COOLDOWN, now);

        if (ACTIVE_CASTS.size() >= MAX_ACTIVE_CASTS) {
            player.m_5661_(Component.m_237113_("Muitos portais ativos. Aguarde."), true);
            return;
        }

        removePlayerCasts(player.m_20148_());
        // Stored pattern values outside 0..2 are clamped, not rejected.
        int pattern = Mth.m_14045_(player.getPersistentData().m_128451_(NBT_PORTAL_PATTERN), 0, 2);
        boolean frontPortals = player.getPersistentData().m_128471_(NBT_PORTAL_SIDE);
        ActivePortalCast cast = new ActivePortalCast(serverLevel, player.m_20148_(), skill, pattern, frontPortals);
        addActiveCast(cast);
        if (skill == GilgameshSkill.TREASURY_VOLLEY) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 80, 0, false, false, true));
            serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.35f, 0.78f);
        }

        player.m_5661_(Component.m_237113_("Gate of Babylon: " + skill.displayName), false);
        serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11858_, SoundSource.PLAYERS, 0.65f, 1.2f);
    }

    public static boolean isGilgameshUser(Player player) {
        if (player == null) return false;
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
        // A player counts as a user when technique 119 is in either slot. A missing capability is
        // checked against a fresh default variables object rather than failing.
        return vars.PlayerCurseTechnique == EA_CT_ID || vars.PlayerCurseTechnique2 == EA_CT_ID;
    }

    public static void castEaManifest(ServerPlayer player) {
        if (player == null || !isGilgameshUser(player)) return;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) return;

        long now = serverLevel.m_46467_();
        long last = player.getPersistentData().m_128454_(TAG_EA_SUMMON_COOLDOWN);
        if (now - last < 26L) {
            player.m_5661_(Component.m_237113_("Ea ainda está se manifestando."), true);
            return;
        }
        // The 26-tick gap is stamped before the duplicate, capacity and owned-item checks, so a
        // refused summon also restarts it.
        player.getPersistentData().m_128356_(TAG_EA_SUMMON_COOLDOWN, now);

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

        ActiveEaManifest summon = ActiveEaManifest.create(serverLevel, player);
        if (summon != null) {
            ACTIVE_EA_MANIFESTS.add(summon);
        }
    }

    public static boolean beginEaCharge(ServerPlayer player) {
        if (player == null || !isGilgameshUser(player)) return false;
        if (!(player.m_9236_() instanceof ServerLevel)) return false;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) return false;
        if (isEaAttackOnCooldown(player)) {
            player.m_5661_(Component.m_237113_("Ea ainda esta em recarga."), true);
            return false;
        }
        // If a charge is already active, this returns true without charging the start cost again.
        // Repeated begin calls therefore do not bill twice.
        if (player.getPersistentData().m_128471_(TAG_EA_ATTACK_CHARGE_ACTIVE)) {
            return true;
        }
        if (!trySpendCursePower(player, EA_ATTACK_START_COST)) {
            player.m_5661_(Component.m_237113_("Energia amaldicoada insuficiente (" + EA_ATTACK_START_COST + " CE)."), true);
            return false;
        }
        player.getPersistentData().m_128379_(TAG_EA_ATTACK_CHARGE_ACTIVE, true);
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_EXTRA_SPENT, 0);
        player.getPersistentData().m_128350_(TAG_EA_CHANNEL_PEAK_CHARGE, 0f);
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_LAST_BEAM, 0L);
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_CHANT_STEP, 0);
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_FULL_READY_TICK, 0L);
        return true;
    }

    public static void tickEaEnumaElish(ServerPlayer player, ItemStack stack, int chargeTicks) {
        if (player == null || stack == null || stack.m_41619_()) return;
        if (!isGilgameshUser(player)) return;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) {
            resetEaChargeState(player);
            player.m_5810_();
            return;
        }
        if (!player.getPersistentData().m_128471_(TAG_EA_ATTACK_CHARGE_ACTIVE)) return;

        // During the first 14 ticks nothing is spent and no state changes. This is the arm-up
        // before the channel starts drawing energy.
        if (chargeTicks < EA_CHANNEL_ARMUP_TICKS) {
            return;
        }
        // A hold longer than 200 ticks (120 + 80) ends the channel and drops the charge, even if
        // energy was spent.
        if (chargeTicks > EA_ATTACK_FULL_CHARGE_TICKS + 80) {
            resetEaChargeState(player);
            player.m_5810_();
            player.m_5661_(Component.m_237113_("Canalizacao da Ea dissipou."), true);
            return;
        }

        long now = serverLevel.m_46467_();
        long lastBeam = player.getPersistentData().m_128454_(TAG_EA_CHANNEL_LAST_BEAM);
        // Energy and effects are only processed every EA_CHANNEL_INTERVAL_TICKS. The last-step
        // tick is stamped right after, before any spending.
        if (now - lastBeam < EA_CHANNEL_INTERVAL_TICKS) {
            return;
        }
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_LAST_BEAM, now);

        float tickProgress = Mth.m_14036_((float) (chargeTicks - EA_CHANNEL_ARMUP_TICKS)
                / Math.max(1, EA_ATTACK_FULL_CHARGE_TICKS - EA_CHANNEL_ARMUP_TICKS), 0f, 1f);
        // The extra cost follows the charge time. For example, chargeTicks 67 gives (67 - 14) /
        // 106 = 0.5, so the desired extra is 750 of the 1500.
        int desiredExtraCost = Mth.m_14045_(Math.round(tickProgress * EA_ATTACK_MAX_EXTRA_COST),
                0, EA_ATTACK_MAX_EXTRA_COST);
        int extraSpent = Math.max(0, player.getPersistentData().m_128451_(TAG_EA_CHANNEL_EXTRA_SPENT));
        int needExtra = Math.max(0, desiredExtraCost - extraSpent);
        if (needExtra > 0) {
            // At most 90 CE is taken per step, and steps come every 2 ticks. The steady need is
            // about 1500 / 106 ≈ 14 CE per tick, so the cap only matters when catching up after a
            // stall.
            int spendNow = Math.min(needExtra, 90);
            // Only whole CE the player currently has is taken. If the spend fails, extraSpent
            // stays put and the shortfall is retried on later steps.
            int affordable = Math.min(spendNow, (int) Math.floor(currentCursePower(player)));
            if (affordable > 0 && trySpendCursePower(player, affordable)) {
                extraSpent += affordable;
            }
        }
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_EXTRA_SPENT, extraSpent);
        pushEaChannelLine(player, extraSpent);

        if (extraSpent >= EA_ATTACK_MAX_EXTRA_COST) {
            long readyTick = player.getPersistentData().m_128454_(TAG_EA_CHANNEL_FULL_READY_TICK);
            // A ready tick of 0 means "not yet full". The first step that reaches the full extra
            // cost stamps it and plays the ready cue once. After that, the player has
            // EA_FULL_RELEASE_WINDOW_TICKS (80 ticks, the "4s" in the message) to release.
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
            // Dropping below the full extra cost clears the ready tick, so the release window only
            // starts once the charge is full.
            player.getPersistentData().m_128356_(TAG_EA_CHANNEL_FULL_READY_TICK, 0L);
        }

        float energyRatio = computeEaEnergyRatio(extraSpent);
        // Charge runs from 0.28 at no extra energy to 1.0 at 1500 extra. For example, 750 extra
        // gives 0.28 + 0.5 × 0.72 = 0.64.
        float charge = Mth.m_14036_(0.28f + energyRatio * 0.72f, 0.28f, 1.0f);
        float peakCharge = Math.max(player.getPersistentData().m_128457_(TAG_EA_CHANNEL_PEAK_CHARGE), charge);
        player.getPersistentData().m_128350_(TAG_EA_CHANNEL_PEAK_CHARGE, peakCharge);
        applyEaLevitation(player, charge);
        damageEaDurability(player, stack, charge);
        // Durability damage can use up the item. The charge state is then dropped so a later
        // release cannot fire from it.
        if (stack.m_41619_()) {
            resetEaChargeState(player);
            return;
        }

        // The channel sound plays only on ticks divisible by 8. Its pitch rises with charge, from
        // 0.60 to 0.73.
        if (now % 8L == 0L) {
            serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.45f, 0.55f + charge * 0.18f);
        }
    }

    public static void castEaEnumaElish(ServerPlayer player, int chargeTicks) {
        if (player == null || !isGilgameshUser(player)) return;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) {
            resetEaChargeState(player);
            return;
        }

        boolean activationPaid = player.getPersistentData().m_128471_(TAG_EA_ATTACK_CHARGE_ACTIVE);
        int extraSpent = Math.max(0, player.getPersistentData().m_128451_(TAG_EA_CHANNEL_EXTRA_SPENT));
        float peakCharge = Math.max(0f, player.getPersistentData().m_128457_(TAG_EA_CHANNEL_PEAK_CHARGE));
        long readyTick = player.getPersistentData().m_128454_(TAG_EA_CHANNEL_FULL_READY_TICK);
        long now = serverLevel.m_46467_();
        // The charge state is read first and cleared before any check, so every release path,
        // including the early returns below, leaves the player with no active charge. Only a
        // charge whose start cost was paid can fire.
        resetEaChargeState(player);
        if (!activationPaid) return;
        if (readyTick > 0L && now - readyTick > EA_FULL_RELEASE_WINDOW_TICKS) {
            player.m_5661_(Component.m_237113_("A janela da Ea expirou."), true);
            return;
        }

        if (chargeTicks > EA_ATTACK_FULL_CHARGE_TICKS + 80) {
            player.m_5661_(Component.m_237113_("Canalizacao da Ea dissipou."), true);
            return;
        }

        // A tap shorter than 8 ticks still pays the start cost. It ends with a short cooldown
        // instead of a beam.
        if (chargeTicks < EA_ATTACK_MIN_CHARGE_TICKS) {
            CustomTechniqueScaffoldSupport.applyCooldown(player, 18);
            return;
        }
        if (isEaAttackOnCooldown(player)) {
            player.m_5661_(Component.m_237113_("Ea ainda esta em recarga."), true);
            return;
        }

        float energyRatio = computeEaEnergyRatio(extraSpent);
        float energyCharge = computeEaChargeFromEnergy(extraSpent);
        // The stored peak wins over the energy-based value, so the highest charge reached during
        // the channel is kept even if later energy shows less.
        float charge = Mth.m_14036_(Math.max(peakCharge, energyCharge), 0.28f, 1.0f);
        // The one-hit kill needs an energy ratio of at least 0.999, which means extraSpent of 1499
        // or more out of 1500.
        boolean hitKill = energyRatio >= EA_HITKILL_FULL_STACK_THRESHOLD;
        // At ratio 0 and charge 0.28, damage is 16 + 7.28 = 23.28. At full charge it is 16 + 26 +
        // 38 = 80. The clamp to 8..96 keeps the result in range.
        float nonLethalDamage = Mth.m_14036_(16.0f + charge * 26.0f + energyRatio * 38.0f, 8.0f, 96.0f);
        // The hit area grows linearly from half size at no extra energy to full size at 1500
        // extra. For example, 750 extra gives 0.75.
        float hitAreaScale = Mth.m_14036_(EA_MIN_HIT_AREA_SCALE + (1.0f - EA_MIN_HIT_AREA_SCALE) * energyRatio,
                EA_MIN_HIT_AREA_SCALE, 1.0f);
        launchEaBeam(player, serverLevel, charge, hitKill, nonLethalDamage, hitAreaScale, true);
    }

    public static boolean castEaAtMaxPower(ServerPlayer player) {
        if (player == null || !isGilgameshUser(player)) return false;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return false;
        if (isBlockedInProtectedArea(player, player.m_20183_(), "Ea")) return false;
        if (isEaAttackOnCooldown(player)) return false;
        return launchEaBeam(player, serverLevel, 1.0f, true, 96.0f, 1.0f, false);
    }

    private static float computeEaChargeFromTicks(int chargeTicks) {
        float tickProgress = Mth.m_14036_((float) (chargeTicks - EA_CHANNEL_ARMUP_TICKS)
                / Math.max(1, EA_ATTACK_FULL_CHARGE_TICKS - EA_CHANNEL_ARMUP_TICKS), 0f, 1f);
        return Mth.m_14036_(0.28f + tickProgress * 0.72f, 0.28f, 1.0f);
    }

    private static void resetEaChargeState(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128379_(TAG_EA_ATTACK_CHARGE_ACTIVE, false);
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_EXTRA_SPENT, 0);
        player.getPersistentData().m_128350_(TAG_EA_CHANNEL_PEAK_CHARGE, 0f);
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_LAST_BEAM, 0L);
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_CHANT_STEP, 0);
        player.getPersistentData().m_128356_(TAG_EA_CHANNEL_FULL_READY_TICK, 0L);
    }

    private static float computeEaChargeFromEnergy(int extraSpent) {
        float energyRatio = computeEaEnergyRatio(extraSpent);
        return Mth.m_14036_(0.28f + energyRatio * 0.72f, 0.28f, 1.0f);
    }

    private static float computeEaEnergyRatio(int extraSpent) {
        return Mth.m_14036_(Math.max(0, extraSpent) / (float) EA_ATTACK_MAX_EXTRA_COST, 0f, 1f);
    }

    private static void pushEaChannelLine(ServerPlayer player, int extraSpent) {
        if (player == null) return;

        // The total counts the already-paid start cost plus the extra, clamped to 500..2000 to
        // match the threshold table.
        int totalSpent = Mth.m_14045_(EA_ATTACK_START_COST + Math.max(0, extraSpent), EA_ATTACK_START_COST, EA_ATTACK_MAX_TOTAL_COST);
        // The stored step is clamped to 0..line count, so a bad saved value cannot index past the
        // arrays.
        int step = Mth.m_14045_(player.getPersistentData().m_128451_(TAG_EA_CHANNEL_CHANT_STEP), 0, EA_CHANNEL_CHANT_LINES.length);
        // This can emit several lines in one call when the spend jumps past more than one
        // threshold. The stored step stops any line from repeating. The first line shows as soon
        // as the start cost alone (500) is counted.
        while (step < EA_CHANNEL_CHANT_LINES.length
                && totalSpent >= EA_CHANNEL_CHANT_TOTAL_COST_THRESHOLDS[step]) {
            player.m_5661_(Component.m_237113_(EA_CHANNEL_CHANT_LINES[step]), false);
            step++;
        }
        player.getPersistentData().m_128405_(TAG_EA_CHANNEL_CHANT_STEP, step);
    }

}
