/*
 * Implements a player technique with four slot abilities, a domain, a chargeable blade and a melee
 * damage proc, all run on the server. A cast enters through executeNative, which picks an ability
 * from the resolved skill slot. The blade is driven in a fixed order: tickExcaliburCharge runs on
 * each held tick and only shows feedback, then useExcaliburRelease spends energy and fires the
 * beam. Timed buffs are kept as absolute tick deadlines in the player's persistent data, and
 * onServerTick refreshes them. While a domain lasts, refreshDomainBlessing must be called
 * repeatedly, because each call stamps the empowered window and keeps a per-player grove of
 * temporary trees alive; cleanupDomainBlessing, grove expiry and server shutdown restore the
 * replaced blocks.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The annotation registers the static handlers below on the Forge event bus for this mod id.
 * Nothing creates an instance, so all state sits in static fields and in per-player or per-item
 * NBT.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class SacredTechniqueProcedure {
    /**
     * Compared against both of the player's technique variables in isSacredUser and passed to slot
     * resolution and domain preparation. The comparison uses a 1.0E-4 tolerance because the stored
     * values are doubles.
     */
    public static final double CT_ID = 122.0;
    /**
     * Handed to the custom domain preparation, and only for slot 20.
     */
    public static final double DOMAIN_STYLE_ID = 152.0;

    private static final String CT_NAME = "Sagrado";
    /**
     * Absolute tick deadline set 600 ticks ahead by blessGoldenFlash. hasGoldenFlashFocus and
     * tickPlayerBuffs treat the flash as active while the current tick is strictly below it.
     */
    private static final String TAG_FLASH_UNTIL = "jjkur_sacred_flash_until";
    /**
     * Deadline written by invokeAvalon and read only by tickPlayerBuffs, which keeps reapplying
     * the regeneration package until the tick passes it.
     */
    private static final String TAG_REGEN_UNTIL = "jjkur_sacred_regen_until";
    /**
     * Tick of the latest domain refresh. isDomainEmpowered accepts it for 12 further ticks, and
     * cleanupDomainBlessing writes 0 to end it.
     */
    private static final String TAG_DOMAIN_LAST_TICK = "jjkur_sacred_domain_last_tick";
    /**
     * Tick of the last successful proc in onLivingHurt. It enforces a gap of 4 ticks between
     * procs.
     */
    private static final String TAG_LAST_FLASH_PROC = "jjkur_sacred_last_flash_proc";
    /**
     * The same key is used in two places: the player's persistent data caches the tier from
     * resolveGradeTier, and the blade's tag records the tier it was last synced with.
     */
    private static final String TAG_LAST_GRADE_TIER = "jjkur_sacred_last_grade_tier";
    /**
     * Blade tag holding the translation key chosen by the private resolveBladeNameTranslationKey.
     * The public overload reads it back.
     */
    private static final String TAG_BLADE_NAME_KEY = "jjkur_sacred_blade_name_key";
    /**
     * Charge thresholds in ticks. Below 8 a release fizzles, chargeRatio climbs from 0 to 1
     * between 8 and 36, and overchargeRatio climbs from 0 to 1 between 36 and 90. Any longer
     * charge is clamped to 90.
     */
    private static final int EXCALIBUR_MIN_CHARGE_TICKS = 8;
    private static final int EXCALIBUR_SOFT_FULL_CHARGE_TICKS = 36;
    private static final int EXCALIBUR_MAX_CHARGE_TICKS = 90;
    /**
     * Parts of the energy cost used by computeExcaliburCeCost: a flat base, a step per tier, and
     * two amounts scaled by chargeRatio and overchargeRatio.
     */
    private static final int EXCALIBUR_BASE_CE_COST = 120;
    private static final int EXCALIBUR_TIER_CE_COST = 26;
    private static final int EXCALIBUR_FULL_CHARGE_CE_COST = 180;
    private static final int EXCALIBUR_OVERCHARGE_CE_COST = 240;
    private static final float PURPLE_DAMAGE_BENCHMARK = 378_000.0F;
    /**
     * Values 1 to 7 double as the tiers returned by resolveGradeTier, so for a non-empowered
     * player resolveModelData returns the tier itself. Value 8 is used only while the domain
     * empowers the blade.
     */
    private static final int MODEL_BASE = 1;
    private static final int MODEL_GRADE_1 = 2;
    private static final int MODEL_SPECIAL = 3;
    private static final int MODEL_SPECIAL_ONE = 4;
    private static final int MODEL_STRONG_SPECIAL = 5;
    private static final int MODEL_TRANSCENDENT = 6;
    private static final int MODEL_TRUE = 7;
    private static final int MODEL_DOMAIN = 8;

    private static final String ADV_GRADE_2 = "jujutsucraft:sorcerer_grade_2";
    /**
     * resolveGradeTier tests the ids it uses in descending order of tier and stops at the first
     * completed one. The two ids checked together both map to tier 6.
     */
    private static final String ADV_GRADE_1 = "jujutsucraft:sorcerer_grade_1";
    private static final String ADV_SPECIAL = "jujutsucraft:sorcerer_grade_special";
    private static final String ADV_SPECIAL_ONE = "jujutsucraftaddon:special_grade_one";
    private static final String ADV_STRONG_SPECIAL = "jujutsucraftaddon:strong_sorcerer_grade";
    private static final String ADV_WU = "jujutsucraftaddon:grade_wu";
    private static final String ADV_RYOMEN = "jujutsucraftaddon:grade_ryomen_sage";
    private static final String ADV_YIN_YANG = "jujutsucraftaddon:grade_yin_yang";

    /**
     * Holds one grove per player UUID. refreshGrove creates entries; cleanupDomainBlessing, expiry
     * in onServerTick and onServerStopping remove them, and each of these calls restore so the
     * replaced blocks come back.
     */
    private static final Map<UUID, SacredGrove> ACTIVE_GROVES = new HashMap<>();

    /**
     * Non-players only have their cast cleared, and client-side calls return at once. The resolved
     * slot picks the ability, and an unknown slot clears the cast so nothing stays pending.
     */
    public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Player player)) {
            CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
            return;
        }
        // Every ability changes world or NBT state, so only the server side proceeds.
        if (player.m_9236_().m_5776_())
            return;

        int slot = CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID);
        switch (slot) {
            case 3 -> summonExcalibur(player);
            case 4 -> blessGoldenFlash(player);
            case 5 -> invokeAvalon(player);
            case 6 -> sacredRelease(player);
            // For the domain slot, a counter tag is set and the custom domain is prepared with
            // this technique's two ids before the shared domain procedure runs at the cast
            // position.
            case 20 -> {
                player.getPersistentData().m_128347_("cnt2", 1.0D);
                CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
                OtherDomainExpansionProcedure.execute(world, x, y, z, player);
            }
            default -> CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
        }
    }

    /**
     * True when either technique variable equals CT_ID within 1.0E-4. A player without the
     * capability falls back to a newly constructed variables object, which is compared the same
     * way.
     */
    public static boolean isSacredUser(Player player) {
        if (player == null)
            return false;
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        return Math.abs(vars.PlayerCurseTechnique - CT_ID) < 1.0E-4D
                || Math.abs(vars.PlayerCurseTechnique2 - CT_ID) < 1.0E-4D;
    }

    /**
     * Meant to run repeatedly while the domain lasts. Each call stamps TAG_DOMAIN_LAST_TICK,
     * reapplies five short effects with amplifiers scaled by tier, heals on every tenth tick, and
     * keeps the grove alive. The effects last only 30 to 40 ticks, so they run out soon after the
     * calls stop.
     */
    public static void refreshDomainBlessing(Player player, Vec3 center, double radius, boolean openDomain) {
        if (!(player instanceof ServerPlayer serverPlayer) || !(player.m_9236_() instanceof ServerLevel serverLevel))
            return;

        long now = serverLevel.m_46467_();
        int tier = resolveGradeTier(serverPlayer);
        player.getPersistentData().m_128356_(TAG_DOMAIN_LAST_TICK, now);

        // Amplifiers grow by one for every two tiers and are capped. Tier 7 gives min(5, 1+3) = 4
        // here and min(4, 2+3) = 4 for the last effect, since 7/2 is 3 in integer division.
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 30, Math.min(5, 1 + tier / 2));
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 30, Math.min(3, openDomain ? 2 : 1));
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 30, openDomain ? 1 : 0);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19605_, 30, Math.min(4, 1 + tier / 2));
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 40, Math.min(4, 2 + tier / 2));

        // The heal fires only on ticks divisible by 10. Tier 7 in an open domain heals 2.5 + 2.45
        // + 1.5 = 6.45 each time.
        if (now % 10L == 0L) {
            player.m_5634_(2.5F + tier * 0.35F + (openDomain ? 1.5F : 0.0F));
        }

        // Runs last, after the buffs, so a grove rebuild never blocks the blessing.
        refreshGrove(serverLevel, serverPlayer, center, radius);
    }

    /**
     * Zeroing the stamp makes isDomainEmpowered false once world time passes 12. The player's
     * grove is then removed from the map and its blocks restored.
     */
    public static void cleanupDomainBlessing(Player player) {
        if (player == null)
            return;
        player.getPersistentData().m_128356_(TAG_DOMAIN_LAST_TICK, 0L);
        SacredGrove grove = ACTIVE_GROVES.remove(player.m_20148_());
        if (grove != null) {
            grove.restore();
        }
    }

    /**
     * True for the stamp tick and the 12 ticks after it. A stamp at tick 1000 holds through tick
     * 1012 and fails from tick 1013.
     */
    public static boolean isDomainEmpowered(Player player) {
        return player != null
                && player.m_9236_() != null
                && player.getPersistentData().m_128454_(TAG_DOMAIN_LAST_TICK) + 12L >= player.m_9236_().m_46467_();
    }

    /**
     * Uses a strict comparison, so a deadline of 1600 is active up to tick 1599.
     */
    public static boolean hasGoldenFlashFocus(Player player) {
        return player != null
                && player.m_9236_() != null
                && player.getPersistentData().m_128454_(TAG_FLASH_UNTIL) > player.m_9236_().m_46467_();
    }

    /**
     * Acts only on the Excalibur item. It writes four tags: a model id from tier and domain state,
     * an empowered flag that golden-flash focus also sets, the tier, and the name key.
     * tickExcaliburCharge and summonExcalibur call it, so the blade's look follows the player's
     * current state.
     */
    public static void syncBladeAppearance(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_() || stack.m_41720_() != JujutsucraftaddonModItems.SACRED_EXCALIBUR.get())
            return;

        int tier = resolveGradeTier(player);
        boolean empowered = isDomainEmpowered(player);
        int model = resolveModelData(tier, empowered);
        stack.m_41784_().m_128405_("CustomModelData", model);
        stack.m_41784_().m_128379_("jjkur_sacred_empowered", empowered || hasGoldenFlashFocus(player));
        stack.m_41784_().m_128405_(TAG_LAST_GRADE_TIER, tier);
        stack.m_41784_().m_128359_(TAG_BLADE_NAME_KEY, resolveBladeNameTranslationKey(tier, empowered));
    }

    /**
     * Holding the blade (selected) gives stronger buffs. At tier 5, selected gives the first
     * effect min(3, 1+2) = 3 and the second min(2, 1+1) = 2; unselected gives min(2, 5/3) = 1 and
     * 0. The third effect is applied when selected or empowered, but its amplifier is 1 only when
     * both hold.
     */
    public static void applyExcaliburPassive(Player player, boolean selected) {
        if (player == null || player.m_9236_() == null || !isSacredUser(player))
            return;

        int tier = resolveGradeTier(player);
        boolean empowered = isDomainEmpowered(player);
        int strengthAmp = selected ? Math.min(3, 1 + tier / 2) : Math.min(2, tier / 3);
        int speedAmp = selected ? Math.min(2, 1 + tier / 3) : 0;
        int resistAmp = selected ? (empowered ? 1 : 0) : 0;

        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 14, strengthAmp);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 14, speedAmp);
        if (selected || empowered) {
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 14, resistAmp);
        }
        // The longest-lasting buff is added only when the blade is held inside an empowered
        // domain.
        if (selected && empowered) {
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 18, Math.min(2, 1 + tier / 3));
        }
    }

    /**
     * Maps slots 3 to 6 and 20 to display names. The domain name is withheld while a domain is
     * active, and every other slot yields an empty string.
     */
    public static String resolveSkillName(double slot, boolean domainActive) {
        if (Math.abs(slot - 3.0D) < 1.0E-4D)
            return "Sagrado: Manifestar Excalibur";
        if (Math.abs(slot - 4.0D) < 1.0E-4D)
            return "Sagrado: Golden Flash";
        if (Math.abs(slot - 5.0D) < 1.0E-4D)
            return "Sagrado: Avalon";
        if (Math.abs(slot - 6.0D) < 1.0E-4D)
            return "Sagrado: Sacred Release";
        if (Math.abs(slot - 20.0D) < 1.0E-4D && !domainActive)
            return "Sagrado: Jardim de Camelot";
        return "";
    }

    /**
     * A name needs replacing when it is null or blank, equals the dash placeholder, or contains
     * either listed substring. The checks run after trimming and lowercasing with Locale.ROOT.
     */
    public static boolean shouldReplaceBrokenSelectionName(String name) {
        if (name == null)
            return true;
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank()
                || normalized.equals("-----")
                || normalized.contains("rozetsu")
                || normalized.contains("wip");
    }

    /**
     * Reads the key stored by syncBladeAppearance. It falls back to the base item key when the
     * stack is empty or the tag is blank.
     */
    public static String resolveBladeNameTranslationKey(ItemStack stack) {
        if (stack == null || stack.m_41619_())
            return "item.jujutsucraftaddon.sacred_excalibur";
        String key = stack.m_41784_().m_128461_(TAG_BLADE_NAME_KEY);
        return key == null || key.isBlank() ? "item.jujutsucraftaddon.sacred_excalibur" : key;
    }

    /**
     * Releases as if charged for exactly 36 ticks, which is soft full charge: chargeRatio 1 and
     * overchargeRatio 0.
     */
    public static boolean useExcaliburRelease(ServerPlayer player, ItemStack stack) {
        return useExcaliburRelease(player, stack, EXCALIBUR_SOFT_FULL_CHARGE_TICKS);
    }

    /**
     * Checked before charging starts. It requires a non-empty stack, the technique, and no
     * cooldown on the item; each refusal is sent with the action-bar flag set.
     */
    public static boolean canBeginExcaliburCharge(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_())
            return false;
        if (!isSacredUser(player)) {
            player.m_5661_(Component.m_237113_("Somente usuarios da CT Sagrado podem empunhar a Excalibur."), true);
            return false;
        }
        if (player.m_36335_().m_41519_(stack.m_41720_()))
            {
            player.m_5661_(Component.m_237113_("A Excalibur ainda esta ressoando."), true);
            return false;
        }
        return true;
    }

    /**
     * Runs once per held tick with the running charge count. It applies a movement penalty and the
     * aura, plays milestone sounds, and reports the percentage and the CE cost that a release
     * would take now. No energy is spent here; useExcaliburRelease takes it.
     */
    public static void tickExcaliburCharge(ServerPlayer player, ItemStack stack, int chargeTicks) {
        if (player == null || stack == null || stack.m_41619_() || stack.m_41720_() != JujutsucraftaddonModItems.SACRED_EXCALIBUR.get())
            return;
        if (!isSacredUser(player)) {
            player.m_5810_();
            return;
        }

        // The clamped copy drives all the math. The raw chargeTicks drives the sound milestones,
        // so ticks past 90 still trigger the every-ten sound, while the 90-tick sound plays only
        // at exactly 90.
        int clampedCharge = Mth.m_14045_(chargeTicks, 0, EXCALIBUR_MAX_CHARGE_TICKS);
        boolean empowered = isDomainEmpowered(player);
        int tier = resolveGradeTier(player);
        float chargeRatio = computeExcaliburChargeRatio(clampedCharge);
        float overchargeRatio = computeExcaliburOverchargeRatio(clampedCharge);
        int ceCost = computeExcaliburCeCost(tier, clampedCharge, empowered);
        Vec3 origin = player.m_146892_().m_82492_(0.0D, 0.25D, 0.0D);
        Vec3 look = player.m_20154_().m_82541_();

        syncBladeAppearance(player, stack);
        spawnExcaliburChargeAura(player, origin, look, clampedCharge, chargeRatio, overchargeRatio, empowered);

        // The effect amplifier steps from 0 to 1 at soft full charge. Horizontal velocity is
        // scaled by 0.78 on each tick while vertical velocity is left alone.
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19597_, 4, clampedCharge >= EXCALIBUR_SOFT_FULL_CHARGE_TICKS ? 1 : 0);
        player.m_20256_(player.m_20184_().m_82542_(0.78D, 1.0D, 0.78D));
        player.f_19864_ = true;

        // At most one branch of this chain runs per tick. Tick 1 and tick 36 take priority over
        // the every-ten hum, and tick 90 adds its own sound on top of the hum.
        if (chargeTicks == 1) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_, net.minecraft.sounds.SoundSource.PLAYERS, 0.45F, 0.9F);
        } else if (chargeTicks == EXCALIBUR_SOFT_FULL_CHARGE_TICKS) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, net.minecraft.sounds.SoundSource.PLAYERS, 0.65F, 1.3F);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 1.2F);
        } else if (chargeTicks % 10 == 0) {
            // Pitch rises with charge. At tick 22, chargeRatio is 0.5 and the pitch is 0.96 +
            // 0.125 = 1.085; at tick 90 outside a domain it is 0.96 + 0.25 + 0.14 = 1.35.
            float pitch = 0.96F + (chargeRatio * 0.25F) + (overchargeRatio * 0.14F) + (empowered ? 0.08F : 0.0F);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, net.minecraft.sounds.SoundSource.PLAYERS, 0.30F, pitch);
        }
        if (chargeTicks == EXCALIBUR_MAX_CHARGE_TICKS) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, net.minecraft.sounds.SoundSource.PLAYERS, 0.40F, 1.7F);
        }

        // The bar updates every 6 ticks and also on ticks 1 and 36, and stops after tick 90.
        if (chargeTicks <= EXCALIBUR_MAX_CHARGE_TICKS && (chargeTicks % 6 == 0 || chargeTicks == 1 || chargeTicks == EXCALIBUR_SOFT_FULL_CHARGE_TICKS)) {
            // The percentage is relative to the 90-tick maximum, not to soft full charge. Tick 36
            // shows 40% and tick 45 shows 50%.
            int percent = Math.round(Mth.m_14036_(clampedCharge / (float) EXCALIBUR_MAX_CHARGE_TICKS, 0.0F, 1.0F) * 100.0F);
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sagrado: Excalibur " + Math.max(0, Math.min(100, percent)) + "% | CE " + ceCost);
        }
    }

    /**
     * Rejects players without the technique and fizzles under 8 ticks. Otherwise it spends CE,
     * builds the beam's geometry and damage from tier, charge, focus and domain state, hits
     * enemies inside the cone, draws particles, destroys blocks, plays sounds, sets the cooldown
     * and wears the blade. It returns true only when the beam fired.
     */
    public static boolean useExcaliburRelease(ServerPlayer player, ItemStack stack, int chargeTicks) {
        if (player == null || stack == null || stack.m_41619_())
            return false;
        if (!isSacredUser(player)) {
            player.m_5661_(Component.m_237113_("Somente usuarios da CT Sagrado podem liberar a Excalibur."), true);
            return false;
        }

        int clampedCharge = Mth.m_14045_(chargeTicks, 0, EXCALIBUR_MAX_CHARGE_TICKS);
        // A fizzle costs no energy but still locks the item for 8 ticks.
        if (clampedCharge < EXCALIBUR_MIN_CHARGE_TICKS) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sagrado: segure mais tempo para materializar o corte.");
            player.m_36335_().m_41524_(stack.m_41720_(), EXCALIBUR_MIN_CHARGE_TICKS);
            return false;
        }

        int tier = resolveGradeTier(player);
        boolean empowered = isDomainEmpowered(player);
        boolean focus = hasGoldenFlashFocus(player);
        // Full charge starts at 36 ticks, and cataclysm needs full charge inside an empowered
        // domain. Apex also needs overchargeRatio of at least 0.35, reached at tick 55 since 36 +
        // 0.35 * 54 = 54.9, or else tier 6 or higher.
        boolean fullCharge = clampedCharge >= EXCALIBUR_SOFT_FULL_CHARGE_TICKS;
        boolean cataclysm = empowered && fullCharge;
        float chargeRatio = computeExcaliburChargeRatio(clampedCharge);
        float overchargeRatio = computeExcaliburOverchargeRatio(clampedCharge);
        boolean apex = cataclysm && (overchargeRatio >= 0.35F || tier >= 6);
        int ceCost = computeExcaliburCeCost(tier, clampedCharge, empowered);
        int destructionLevel = resolveDestructionLevel(player.m_9236_());

        // Energy is taken before any effect. If the player lacks it, nothing is drawn or damaged
        // and no cooldown is set.
        if (!trySpendCursePower(player, ceCost)) {
            player.m_5661_(Component.m_237113_("Energia amaldicoada insuficiente para sustentar a Excalibur."), true);
            return false;
        }

        // Tier 1 at 36 ticks outside a domain gives 11.5 + 2.4 + 14 = 27.9. The full-charge bonus
        // below adds 9.25 to reach 37.15, and the cinematic scale of 1.12 makes it about 41.6
        // blocks.
        double range = 11.5D
                + (tier * 2.4D)
                + (chargeRatio * 14.0D)
                + (overchargeRatio * 18.0D)
                + (empowered ? 6.5D : 0.0D);
        double startRadius = 1.10D + (tier * 0.10D) + (chargeRatio * 0.80D) + (overchargeRatio * 0.55D) + (empowered ? 0.60D : 0.0D);
        double endRadius = 2.80D + (tier * 0.62D) + (chargeRatio * 4.60D) + (overchargeRatio * 5.60D) + (empowered ? 2.80D : 0.0D);
        // For the same case, damage is 14 + 4.6 + 18 = 36.6. Times 1.20 that is 43.92, and the
        // full-charge bonus of 20.8 brings it to 64.72. The cinematic scale never touches damage.
        float damage = 14.0F
                + (tier * 4.6F)
                + (chargeRatio * 18.0F)
                + (overchargeRatio * 28.0F)
                + (focus ? 8.0F : 0.0F)
                + (empowered ? 8.0F : 0.0F);
        if (fullCharge) {
            damage *= empowered ? 1.55F : 1.20F;
        }
        // Cataclysm damage is the larger of a floor of at least 406,000 and a multiple of the
        // computed value. For tiers 1 to 7 the floor always wins, since even tier 7 at maximum
        // gives under 700 through the second formula.
        if (cataclysm) {
            range += 22.0D + (tier * 2.8D) + (overchargeRatio * 12.0D);
            startRadius += 2.35D + (overchargeRatio * 1.45D);
            endRadius += 9.50D + (tier * 0.85D) + (overchargeRatio * 6.40D);
            damage = Math.max(406_000.0F + (tier * 12_000.0F) + (overchargeRatio * 64_000.0F),
                    (damage * 2.35F) + 88.0F + (tier * 18.0F) + (overchargeRatio * 60.0F));
        }
        // Apex adds on top of the cataclysm values; it can only be true when cataclysm is.
        if (apex) {
            range += 10.0D;
            startRadius += 0.85D;
            endRadius += 4.50D;
            damage += 62_000.0F + (tier * 9_000.0F);
        }
        // This bonus and the cataclysm bonus never both apply. Placing it after apex changes
        // nothing, because apex implies cataclysm.
        if (fullCharge && !cataclysm) {
            range += 8.0D + (tier * 1.25D) + (overchargeRatio * 6.0D);
            startRadius += 0.65D + (overchargeRatio * 0.50D);
            endRadius += 4.80D + (tier * 0.42D) + (overchargeRatio * 4.20D);
            damage += 18.0F + (tier * 2.8F) + (overchargeRatio * 18.0F);
        }

        // Scales range and both radii, but not damage or knockback.
        double cinematicScale = computeExcaliburCinematicScale(destructionLevel, fullCharge, cataclysm, apex, chargeRatio, overchargeRatio);
        range *= cinematicScale;
        startRadius *= cinematicScale;
        endRadius *= cinematicScale;

        // At 90 ticks in a cataclysm, knockback is 0.34 + 0.20 + 0.26 + 0.12 + 0.18 = 1.10 and
        // lift is 0.08 + 0.08 + 0.14 + 0.08 = 0.38.
        double knockback = 0.34D + (chargeRatio * 0.20D) + (overchargeRatio * 0.26D) + (empowered ? 0.12D : 0.0D) + (cataclysm ? 0.18D : 0.0D);
        double lift = 0.08D + (chargeRatio * 0.08D) + (overchargeRatio * 0.14D) + (cataclysm ? 0.08D : 0.0D);
        Vec3 origin = player.m_146892_().m_82492_(0.0D, 0.25D, 0.0D);
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = origin.m_82549_(look.m_82490_(range));
        // The visible beam's width has a floor. With full charge and no cataclysm and an endRadius
        // of 10, it is max(3.10, 7.2) = 7.2.
        double beamRadius = Math.max(fullCharge ? 3.10D : 2.00D, endRadius * (cataclysm ? 1.20D : fullCharge ? 0.72D : 0.46D));

        int hits = 0;
        // A broad first pass: the player's box stretched along the whole beam and inflated by
        // endRadius + 2 gives one query region. isValidEnemy filters it, and the cone test below
        // does the exact check.
        AABB box = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(endRadius + 2.0D);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box,
                living -> CustomTechniqueScaffoldSupport.isValidEnemy(player, living))) {
            // The cone's end radius is widened by 0.65 of the target's width, so a large mob whose
            // centre lies just outside still counts.
            if (!isPointInsideCone(target.m_20191_().m_82399_(), origin, look, range, startRadius, endRadius + (target.m_20205_() * 0.65D)))
                continue;
            // Only targets that the damage call reports as hurt get knockback and debuffs and
            // count as hits.
            if (!CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, damage))
                continue;

            CustomTechniqueScaffoldSupport.knockbackFrom(player, target, knockback, lift);
            CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19619_, 70, 0);
            // chargeRatio reaches 0.55 at tick 24, since 8 + 0.55 * 28 = 23.4.
            if (chargeRatio >= 0.55F) {
                CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 40, 1);
            }
            if (empowered || overchargeRatio > 0.0F) {
                CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 60, 1);
            }
            hits++;
        }

        // Particles only: the cone outline, then the centre line, then two line bursts whose
        // counts grow with range above fixed minimums.
        spawnExcaliburCone(player.m_9236_(), origin, look, range, startRadius, endRadius, empowered, overchargeRatio, cataclysm);
        spawnExcaliburLine(player.m_9236_(), origin, end, beamRadius, empowered || cataclysm, cataclysm);
        CustomTechniqueScaffoldSupport.spawnLineBurst(
                player.m_9236_(),
                origin,
                end,
                ParticleTypes.f_123810_,
                ParticleTypes.f_123815_,
                Math.max(cataclysm ? 164 : 72, Mth.m_14165_(range * (cataclysm ? 8.0D : 3.8D))),
                0.18D + (beamRadius * (cataclysm ? 0.16D : 0.08D)),
                0.02D);
        CustomTechniqueScaffoldSupport.spawnLineBurst(
                player.m_9236_(),
                origin,
                end,
                new DustParticleOptions(new Vector3f(1.0F, 0.92F, 0.28F), cataclysm ? 2.15F : 1.25F),
                ParticleTypes.f_175830_,
                Math.max(cataclysm ? 148 : 62, Mth.m_14165_(range * (cataclysm ? 6.8D : 3.2D))),
                beamRadius * (cataclysm ? 0.12D : 0.05D),
                0.01D);
        // Bursts and shockwaves at both the caster and the beam's end, sized by charge and widened
        // in a cataclysm.
        CustomTechniqueScaffoldSupport.spawnImpactBurst(player.m_9236_(), player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), ParticleTypes.f_123815_, ParticleTypes.f_123810_, 2.8D + (chargeRatio * 1.4D) + (cataclysm ? 3.8D : 0.0D), 32 + Math.round((chargeRatio * 24.0F) + (cataclysm ? 52.0F : 0.0F)));
        CustomTechniqueScaffoldSupport.spawnImpactBurst(player.m_9236_(), end, ParticleTypes.f_123810_, ParticleTypes.f_123815_, 4.8D + (endRadius * (cataclysm ? 0.92D : 0.58D)), 48 + Math.round((chargeRatio * 28.0F) + (overchargeRatio * 24.0F) + (cataclysm ? 72.0F : 0.0F)));
        CustomTechniqueScaffoldSupport.spawnShockwave(player.m_9236_(), player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), ParticleTypes.f_123810_, ParticleTypes.f_123815_, 3.0D + (chargeRatio * 2.0D) + (cataclysm ? 4.4D : 0.0D), cataclysm ? 54 : 36);
        CustomTechniqueScaffoldSupport.spawnShockwave(player.m_9236_(), end, ParticleTypes.f_123810_, ParticleTypes.f_123815_, 5.2D + (chargeRatio * 3.2D) + (overchargeRatio * 3.0D) + (cataclysm ? 9.0D : 0.0D), cataclysm ? 74 : 46);
        // Destruction uses the feet position plus 1.05 as the cone origin, while the beam itself
        // starts at eye height minus 0.25. The radii passed in already include the cinematic
        // scale, and the destruction scale is applied on top.
        destroyExcaliburBeam(player.m_9236_(), player.m_20182_().m_82520_(0.0D, 1.05D, 0.0D), origin, end, look, range, startRadius, endRadius, player,
                cataclysm, apex, fullCharge, chargeRatio, overchargeRatio, destructionLevel);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, net.minecraft.sounds.SoundSource.PLAYERS, 0.58F, 1.25F + (chargeRatio * 0.22F));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12521_, net.minecraft.sounds.SoundSource.PLAYERS, 0.72F, 1.05F + (chargeRatio * 0.25F) + (overchargeRatio * 0.12F));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, net.minecraft.sounds.SoundSource.PLAYERS, 0.52F, 1.28F + (overchargeRatio * 0.18F));
        if (cataclysm) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.PLAYERS, 0.85F, 0.75F);
        }

        // The cooldown grows with charge. At 36 ticks outside a domain it is 20 + 18 = 38; at 90
        // ticks in a cataclysm it is 20 + 18 + 20 + 12 - 4 = 66.
        player.m_36335_().m_41524_(
                stack.m_41720_(),
                Math.round(20.0F + (chargeRatio * 18.0F) + (overchargeRatio * 20.0F) + (cataclysm ? 12.0F : 0.0F) - (empowered ? 4.0F : 0.0F)));
        // Costs 2 durability at full charge and 1 otherwise. The callback runs the main-hand break
        // handling.
        stack.m_41622_(clampedCharge >= EXCALIBUR_SOFT_FULL_CHARGE_TICKS ? 2 : 1, player, living -> living.m_21190_(InteractionHand.MAIN_HAND));

        if (hits == 0) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sagrado: o feixe varreu a area sem encontrar alvo.");
        }
        return true;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only a player with the technique hitting a valid enemy with one specific damage type can
        // proc, and only on the server.
        if (!(event.getSource().m_7639_() instanceof Player attacker))
            return;
        if (!(attacker.m_9236_() instanceof ServerLevel serverLevel))
            return;
        LivingEntity target = event.getEntity();
        if (!isSacredUser(attacker) || !CustomTechniqueScaffoldSupport.isValidEnemy(attacker, target))
            return;
        if (!event.getSource().m_276093_(DamageTypes.f_268464_))
            return;

        // Procs are at least 4 ticks apart. A proc at tick 100 blocks ticks 101 to 103 and allows
        // 104, and the stamp is written only after the roll succeeds.
        long now = serverLevel.m_46467_();
        if (attacker.getPersistentData().m_128454_(TAG_LAST_FLASH_PROC) + 4L > now)
            return;
        int tier = resolveGradeTier(attacker);
        boolean empowered = isDomainEmpowered(attacker);
        boolean focus = hasGoldenFlashFocus(attacker);
        boolean holdingBlade = attacker.m_21205_().m_41720_() == JujutsucraftaddonModItems.SACRED_EXCALIBUR.get();
        // Tier 3 with focus and the blade held gives 0.40 + 0.09 + 0.18 + 0.06 = 0.73. The chance
        // is clamped to between 0.40 and 0.92, and a roll at or above it cancels the proc.
        double chance = 0.40D + (tier * 0.03D) + (focus ? 0.18D : 0.0D) + (empowered ? 0.12D : 0.0D) + (holdingBlade ? 0.06D : 0.0D);
        if (Math.random() >= Mth.m_14008_(chance, 0.40D, 0.92D))
            return;

        attacker.getPersistentData().m_128356_(TAG_LAST_FLASH_PROC, now);
        // Tier 7 with focus, domain and blade gives 1.45 + 0.84 + 0.20 + 0.30 + 0.08 = 2.87, which
        // is clamped to 2.85. Tier 1 with nothing extra gives 1.57.
        float multiplier = (float) Mth.m_14008_(1.45D + (tier * 0.12D) + (focus ? 0.20D : 0.0D) + (empowered ? 0.30D : 0.0D) + (holdingBlade ? 0.08D : 0.0D), 1.45D, 2.85D);
        event.setAmount(event.getAmount() * multiplier);
        // Grants the effect for 160 ticks at amplifier 1 when empowered and 0 otherwise. Both
        // trailing flags are false, so it is not ambient and shows no particles.
        attacker.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 160, empowered ? 1 : 0, false, false));

        // Particles and sounds are centred on the target's box, not on the attacker.
        Vec3 hitPos = target.m_20191_().m_82399_();
        serverLevel.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.20F), 1.55F), hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 26, 0.38D, 0.42D, 0.38D, 0.01D);
        serverLevel.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.96F, 0.45F), 1.0F), hitPos.f_82479_, hitPos.f_82480_ + 0.10D, hitPos.f_82481_, 18, 0.28D, 0.30D, 0.28D, 0.01D);
        serverLevel.m_8767_(ParticleTypes.f_123810_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 16, 0.24D, 0.32D, 0.24D, 0.02D);
        serverLevel.m_8767_(ParticleTypes.f_175830_, hitPos.f_82479_, hitPos.f_82480_ + 0.15D, hitPos.f_82481_, 18, 0.26D, 0.22D, 0.26D, 0.02D);
        serverLevel.m_8767_(ParticleTypes.f_123815_, hitPos.f_82479_, hitPos.f_82480_ + 0.15D, hitPos.f_82481_, 14, 0.28D, 0.28D, 0.28D, 0.01D);
        serverLevel.m_5594_(null, target.m_20183_(), SoundEvents.f_12089_, net.minecraft.sounds.SoundSource.PLAYERS, 0.55F, 1.65F);
        serverLevel.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, net.minecraft.sounds.SoundSource.PLAYERS, 0.45F, 1.15F);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null)
            return;

        for (ServerLevel level : event.getServer().m_129785_()) {
            long now = level.m_46467_();
            for (ServerPlayer player : level.m_6907_()) {
                tickPlayerBuffs(player, now);
            }
        }

        if (!ACTIVE_GROVES.isEmpty()) {
            // Uses an explicit iterator so entries can be removed during the loop without a
            // ConcurrentModificationException.
            java.util.Iterator<SacredGrove> iterator = ACTIVE_GROVES.values().iterator();
            while (iterator.hasNext()) {
                SacredGrove grove = iterator.next();
                if (grove.shouldExpire()) {
                    grove.restore();
                    iterator.remove();
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Every live grove puts its blocks back before the world is saved.
        for (SacredGrove grove : ACTIVE_GROVES.values())
            grove.restore();
        // The map is static, so without clearing it would carry entries past this server instance
        // within the same JVM.
        ACTIVE_GROVES.clear();
    }

    /**
     * If a blade is already in the scanned inventory list, it is only re-synced. Otherwise a new
     * one is synced before insertion, so it appears with the right model and name. When the
     * inventory is full, the ability aborts without particles, and every path clears the cast.
     */
    private static void summonExcalibur(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer))
            return;

        for (ItemStack stack : serverPlayer.m_150109_().f_35974_) {
            if (stack.m_41720_() == JujutsucraftaddonModItems.SACRED_EXCALIBUR.get()) {
                syncBladeAppearance(serverPlayer, stack);
                CustomTechniqueScaffoldSupport.sendActionBar(serverPlayer, "Sagrado: Excalibur ja estava manifestada.");
                CustomTechniqueScaffoldSupport.clearTechniqueCast(serverPlayer);
                return;
            }
        }

        ItemStack blade = new ItemStack(JujutsucraftaddonModItems.SACRED_EXCALIBUR.get());
        syncBladeAppearance(serverPlayer, blade);
        if (!serverPlayer.m_150109_().m_36054_(blade)) {
            CustomTechniqueScaffoldSupport.sendActionBar(serverPlayer, "Sagrado: inventario cheio, a Excalibur nao pode ser manifestada.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(serverPlayer);
            return;
        }
        CustomTechniqueScaffoldSupport.spawnImpactBurst(serverPlayer.m_9236_(), serverPlayer.m_20182_().m_82520_(0.0D, 1.1D, 0.0D), ParticleTypes.f_123810_, ParticleTypes.f_276452_, 1.9D, 22);
        CustomTechniqueScaffoldSupport.spawnParticles(serverPlayer.m_9236_(), ParticleTypes.f_123810_, serverPlayer.m_20182_().m_82520_(0.0D, 1.1D, 0.0D), 20, 0.45D, 0.70D, 0.45D, 0.02D);
        serverPlayer.m_9236_().m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_276532_, net.minecraft.sounds.SoundSource.PLAYERS, 0.60F, 1.40F);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(serverPlayer);
    }

    /**
     * Sets a deadline 600 ticks ahead and applies two 120-tick effects at amplifier 1.
     * tickPlayerBuffs keeps reapplying them until the deadline, and the same deadline supplies
     * focus for release damage and for the proc's chance and multiplier.
     */
    private static void blessGoldenFlash(Player player) {
        long until = player.m_9236_().m_46467_() + 600L;
        player.getPersistentData().m_128356_(TAG_FLASH_UNTIL, until);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 120, 1);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 120, 1);
        CustomTechniqueScaffoldSupport.spawnShockwave(player.m_9236_(), player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), ParticleTypes.f_123810_, ParticleTypes.f_123815_, 2.8D, 22);
        CustomTechniqueScaffoldSupport.spawnParticles(player.m_9236_(), ParticleTypes.f_123810_, player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 20, 0.55D, 0.50D, 0.55D, 0.02D);
        CustomTechniqueScaffoldSupport.spawnParticles(player.m_9236_(), new DustParticleOptions(new Vector3f(1.0F, 0.88F, 0.24F), 1.3F), player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 24, 0.60D, 0.44D, 0.60D, 0.01D);
        CustomTechniqueScaffoldSupport.spawnParticles(player.m_9236_(), ParticleTypes.f_175830_, player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 14, 0.45D, 0.28D, 0.45D, 0.02D);
        CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), player.m_20182_(), SoundEvents.f_11736_, net.minecraft.sounds.SoundSource.PLAYERS, 0.45F, 1.35F);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Heals 24 at once, applies three effects, and sets a 600-tick deadline. tickPlayerBuffs uses
     * that deadline to keep the effects and a periodic heal going.
     */
    private static void invokeAvalon(Player player) {
        long until = player.m_9236_().m_46467_() + 600L;
        player.getPersistentData().m_128356_(TAG_REGEN_UNTIL, until);
        player.m_5634_(24.0F);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19605_, 140, 4);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 160, 4);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 140, 1);
        CustomTechniqueScaffoldSupport.spawnImpactBurst(player.m_9236_(), player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), ParticleTypes.f_276452_, ParticleTypes.f_123810_, 2.5D, 26);
        CustomTechniqueScaffoldSupport.spawnParticles(player.m_9236_(), ParticleTypes.f_276452_, player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 28, 0.80D, 0.50D, 0.80D, 0.03D);
        CustomTechniqueScaffoldSupport.playSound(player.m_9236_(), player.m_20182_(), SoundEvents.f_12376_, net.minecraft.sounds.SoundSource.PLAYERS, 0.60F, 1.25F);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Tier 3 gives a radius of 5.5 + 2.25 = 7.75 and a damage of 10 + 7.2 = 17.2 per target.
     */
    private static void sacredRelease(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer))
            return;

        int tier = resolveGradeTier(serverPlayer);
        double radius = 5.5D + (tier * 0.75D);
        int hits = 0;
        for (LivingEntity target : CustomTechniqueScaffoldSupport.livingAroundPoint(serverPlayer, serverPlayer.m_20182_(), radius)) {
            if (CustomTechniqueScaffoldSupport.hurtWithFallback(serverPlayer, target, 10.0F + tier * 2.4F)) {
                CustomTechniqueScaffoldSupport.knockbackFrom(serverPlayer, target, 0.45D, 0.22D);
                CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19619_, 60, 0);
                hits++;
            }
        }

        CustomTechniqueScaffoldSupport.addEffect(serverPlayer, MobEffects.f_19617_, 120, 2);
        CustomTechniqueScaffoldSupport.addEffect(serverPlayer, MobEffects.f_19600_, 100, 1);
        CustomTechniqueScaffoldSupport.spawnImpactBurst(serverPlayer.m_9236_(), serverPlayer.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), ParticleTypes.f_123810_, ParticleTypes.f_276452_, radius * 0.28D, 30);
        CustomTechniqueScaffoldSupport.spawnShockwave(serverPlayer.m_9236_(), serverPlayer.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), ParticleTypes.f_123810_, ParticleTypes.f_276452_, radius * 0.62D, 28);
        // Blocks are destroyed only when at least one target was hit. The cylinder radius is
        // capped, for example min(4.8, 7.75 * 0.38) = 2.945 at tier 3.
        if (hits > 0) {
            CustomTechniqueScaffoldSupport.destroyBlocksCylinder(serverPlayer.m_9236_(), serverPlayer.m_20182_(), Math.min(4.8D, radius * 0.38D), 1, 1, serverPlayer);
        }
        CustomTechniqueScaffoldSupport.spawnParticles(serverPlayer.m_9236_(), ParticleTypes.f_123810_, serverPlayer.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 26, radius * 0.14D, 0.45D, radius * 0.14D, 0.02D);
        CustomTechniqueScaffoldSupport.spawnParticles(serverPlayer.m_9236_(), new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.20F), 1.2F), serverPlayer.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 22, radius * 0.12D, 0.38D, radius * 0.12D, 0.01D);
        CustomTechniqueScaffoldSupport.playSound(serverPlayer.m_9236_(), serverPlayer.m_20182_(), SoundEvents.f_12518_, net.minecraft.sounds.SoundSource.PLAYERS, 0.60F, 1.35F);
        if (hits == 0) {
            CustomTechniqueScaffoldSupport.sendActionBar(serverPlayer, "Sagrado: a radiancia nao encontrou alvo.");
        }
        CustomTechniqueScaffoldSupport.clearTechniqueCast(serverPlayer);
    }

    /**
     * Called for every online player at the end of each server tick. It reapplies short effects
     * while each deadline is in the future, so they fade within about 30 to 40 ticks after it
     * passes.
     */
    private static void tickPlayerBuffs(ServerPlayer player, long now) {
        if (player == null)
            return;

        if (player.getPersistentData().m_128454_(TAG_FLASH_UNTIL) > now) {
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19600_, 30, 1);
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 30, 1);
        }
        if (player.getPersistentData().m_128454_(TAG_REGEN_UNTIL) > now) {
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19605_, 30, 4);
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19617_, 40, 3);
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 30, 1);
            // The tier is looked up only on healing ticks, so advancement checks happen every
            // tenth tick rather than every tick. Tier 7 heals 3.8 + 2.1 = 5.9 each time.
            if (now % 10L == 0L) {
                player.m_5634_(3.8F + resolveGradeTier(player) * 0.3F);
            }
        }
    }

    /**
     * Particle counts grow with charge. At 30 ticks the gold dust uses 10 + min(18, 10) = 20
     * particles and the second layer 6 + min(16, 5) = 11.
     */
    private static void spawnExcaliburChargeAura(ServerPlayer player, Vec3 origin, Vec3 look, int chargeTicks, float chargeRatio, float overchargeRatio, boolean empowered) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel))
            return;
        Vec3 center = player.m_20182_().m_82520_(0.0D, 1.05D, 0.0D);
        float scale = 0.80F + (chargeRatio * 0.40F) + (overchargeRatio * 0.35F) + (empowered ? 0.15F : 0.0F);
        serverLevel.m_8767_(
                new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.20F), scale),
                center.f_82479_, center.f_82480_, center.f_82481_,
                10 + Math.min(18, chargeTicks / 3),
                0.30D + (chargeRatio * 0.24D), 0.55D, 0.30D + (chargeRatio * 0.24D),
                0.01D);
        serverLevel.m_8767_(
                ParticleTypes.f_123810_,
                center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_,
                6 + Math.min(16, chargeTicks / 6),
                0.22D + (chargeRatio * 0.14D), 0.40D, 0.22D + (chargeRatio * 0.14D),
                0.01D);

        // The preview point moves ahead along the look direction, from 1.8 blocks at tick 8 to 4.2
        // blocks at tick 36 and 6.0 blocks at tick 90.
        Vec3 preview = origin.m_82549_(look.m_82490_(1.8D + (chargeRatio * 2.4D) + (overchargeRatio * 1.8D)));
        serverLevel.m_8767_(
                ParticleTypes.f_123815_,
                preview.f_82479_, preview.f_82480_, preview.f_82481_,
                6 + Math.round(chargeRatio * 8.0F + overchargeRatio * 6.0F),
                0.12D + (chargeRatio * 0.08D), 0.14D, 0.12D + (chargeRatio * 0.08D),
                0.01D);
        // Extra sparks appear from half charge, tick 22, and the bright dust only on every fourth
        // tick.
        if (chargeRatio >= 0.50F) {
            serverLevel.m_8767_(
                    ParticleTypes.f_175830_,
                    preview.f_82479_, preview.f_82480_, preview.f_82481_,
                    4 + Math.round(chargeRatio * 8.0F + overchargeRatio * 10.0F),
                    0.16D + (chargeRatio * 0.10D), 0.12D, 0.16D + (chargeRatio * 0.10D),
                    0.02D);
        }
        if (chargeTicks % 4 == 0) {
            serverLevel.m_8767_(
                    new DustParticleOptions(new Vector3f(1.0F, 0.96F, 0.45F), 0.72F + (chargeRatio * 0.28F) + (overchargeRatio * 0.22F)),
                    preview.f_82479_, preview.f_82480_, preview.f_82481_,
                    8,
                    0.16D, 0.16D, 0.16D,
                    0.00D);
        }
    }

    /**
     * Draws the cone as slices along its axis, each with a radius interpolated from start to end,
     * plus a ring of dust on every third slice. The frame built next lets the rings lie across the
     * beam.
     */
    private static void spawnExcaliburCone(Level level, Vec3 origin, Vec3 direction, double length, double startRadius, double endRadius, boolean empowered, float overchargeRatio, boolean cataclysm) {
        if (!(level instanceof ServerLevel serverLevel) || origin == null || direction == null || length <= 0.0D)
            return;
        // A zero direction falls back to +Z instead of normalising a zero vector.
        Vec3 forward = direction.m_82556_() <= 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
        // A sideways axis comes from the cross product with world up. Looking straight up or down
        // makes it zero, so +X is used instead.
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() <= 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }
        // The second cross product completes a perpendicular frame, so the rings lie flat across
        // the beam.
        Vec3 localUp = right.m_82537_(forward).m_82541_();
        // Slice count follows length, with a minimum. A 40-block non-cataclysm cone uses ceil(124)
        // = 124 slices, which exceeds the minimum of 34.
        int steps = Math.max(cataclysm ? 82 : 34, Mth.m_14165_(length * (cataclysm ? 6.6D : 3.1D)));
        for (int i = 0; i <= steps; i++) {
            double progress = i / (double) steps;
            Vec3 center = origin.m_82549_(forward.m_82490_(length * progress));
            double radius = Mth.m_14139_(progress, startRadius, endRadius);
            serverLevel.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, cataclysm ? 8 : 2, 0.04D, 0.04D, 0.04D, 0.0D);
            serverLevel.m_8767_(new DustParticleOptions(new Vector3f(1.0F, empowered ? 0.94F : 0.86F, empowered ? 0.38F : 0.20F), cataclysm ? 1.55F : (empowered ? 1.20F : 0.95F)), center.f_82479_, center.f_82480_, center.f_82481_, cataclysm ? 12 : 2, radius * (cataclysm ? 0.18D : 0.07D), 0.05D, radius * (cataclysm ? 0.18D : 0.07D), 0.0D);
            if (i % 2 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_123815_, center.f_82479_, center.f_82480_, center.f_82481_, cataclysm ? 8 : 2, radius * (cataclysm ? 0.14D : 0.05D), 0.05D, radius * (cataclysm ? 0.14D : 0.05D), 0.0D);
            }
            if (i % 3 == 0) {
                // Ring density grows along the cone. A non-cataclysm slice at progress 0.5 with no
                // overcharge draws 6 + 5 = 11 points at 0.72 of the slice radius.
                int ringSamples = (cataclysm ? 18 : 6) + Math.max(0, (int) Math.round(progress * 10.0D + overchargeRatio * (cataclysm ? 10.0D : 6.0D)));
                double rim = radius * (cataclysm ? 0.96D : 0.72D);
                for (int sample = 0; sample < ringSamples; sample++) {
                    double angle = Math.PI * 2.0D * sample / ringSamples;
                    Vec3 offset = right.m_82490_(Math.cos(angle) * rim).m_82549_(localUp.m_82490_(Math.sin(angle) * rim));
                    Vec3 point = center.m_82549_(offset);
                    serverLevel.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.94F, 0.32F), (cataclysm ? 1.10F : 0.78F) + (float) progress * 0.42F), point.f_82479_, point.f_82480_, point.f_82481_, cataclysm ? 5 : 2, 0.02D, 0.02D, 0.02D, 0.0D);
                }
            }
        }
    }

    /**
     * Samples points evenly from start to end; the step count is the length times a density with a
     * minimum. In a cataclysm each sample also scales its particle counts with radius, for example
     * max(14, ceil(radius * 0.72)) gold dust.
     */
    private static void spawnExcaliburLine(Level level, Vec3 start, Vec3 end, double radius, boolean empowered, boolean cataclysm) {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        Vec3 delta = end.m_82546_(start);
        int steps = Math.max(cataclysm ? 56 : 18, Mth.m_14165_(delta.m_82553_() * (cataclysm ? 6.8D : (empowered ? 4.0D : 3.2D))));
        for (int i = 0; i <= steps; i++) {
            double progress = i / (double) steps;
            Vec3 point = start.m_82549_(delta.m_82490_(progress));
            serverLevel.m_8767_(ParticleTypes.f_123810_, point.f_82479_, point.f_82480_, point.f_82481_, cataclysm ? Math.max(8, Mth.m_14165_(radius * 0.28D)) : (empowered ? 3 : 2), 0.03D, 0.03D, 0.03D, 0.0D);
            serverLevel.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.20F), empowered ? 1.45F : 1.05F), point.f_82479_, point.f_82480_, point.f_82481_, cataclysm ? Math.max(14, Mth.m_14165_(radius * 0.72D)) : (empowered ? 3 : 2), radius * (cataclysm ? 0.11D : 0.05D), 0.03D, radius * (cataclysm ? 0.11D : 0.05D), 0.0D);
            if (cataclysm) {
                serverLevel.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.96F, 0.42F), 1.75F), point.f_82479_, point.f_82480_, point.f_82481_, Math.max(10, Mth.m_14165_(radius * 0.56D)), radius * 0.08D, 0.03D, radius * 0.08D, 0.0D);
            }
            if (i % 2 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_123815_, point.f_82479_, point.f_82480_, point.f_82481_, cataclysm ? Math.max(8, Mth.m_14165_(radius * 0.30D)) : (empowered ? 3 : 1), radius * (cataclysm ? 0.07D : 0.03D), 0.03D, radius * (cataclysm ? 0.07D : 0.03D), 0.0D);
            }
            if (i % (cataclysm ? 2 : 4) == 0) {
                serverLevel.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_, cataclysm ? Math.max(6, Mth.m_14165_(radius * 0.22D)) : 2, radius * (cataclysm ? 0.05D : 0.02D), 0.02D, radius * (cataclysm ? 0.05D : 0.02D), 0.01D);
            }
        }
    }

    /**
     * Projects the point onto the axis. It accepts points up to startRadius behind the origin and
     * endRadius past the tip, clamps progress so those ends use the end radii, then compares
     * squared sideways distance. For length 20 and radii 1 and 5, a point 10 along and 2.5
     * sideways has radius 3, and 6.25 <= 9 counts as inside.
     */
    private static boolean isPointInsideCone(Vec3 point, Vec3 origin, Vec3 direction, double length, double startRadius, double endRadius) {
        if (point == null || origin == null || direction == null || length <= 0.0D)
            return false;
        Vec3 dir = direction.m_82556_() <= 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
        Vec3 to = point.m_82546_(origin);
        double forward = to.m_82526_(dir);
        if (forward < -startRadius || forward > length + endRadius)
            return false;
        double progress = Mth.m_14008_(forward / length, 0.0D, 1.0D);
        double radius = Mth.m_14139_(progress, startRadius, endRadius);
        Vec3 lateral = to.m_82546_(dir.m_82490_(forward));
        return lateral.m_82556_() <= (radius * radius);
    }

    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSq = segment.m_82556_();
        if (lengthSq <= 1.0E-6D)
            return point.m_82557_(start);
        double t = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / lengthSq, 0.0D, 1.0D);
        Vec3 projection = start.m_82549_(segment.m_82490_(t));
        return point.m_82557_(projection);
    }

    /**
     * Ticks up to 8 give 0. Tick 22 gives (22 - 8) / 28 = 0.5, and tick 36 or later gives 1.
     * Math.max(1, ...) keeps the divisor positive if the thresholds are ever set equal.
     */
    private static float computeExcaliburChargeRatio(int chargeTicks) {
        if (chargeTicks <= EXCALIBUR_MIN_CHARGE_TICKS)
            return 0.0F;
        return Mth.m_14036_((chargeTicks - EXCALIBUR_MIN_CHARGE_TICKS) / (float) Math.max(1, EXCALIBUR_SOFT_FULL_CHARGE_TICKS - EXCALIBUR_MIN_CHARGE_TICKS), 0.0F, 1.0F);
    }

    /**
     * Ticks up to 36 give 0. Tick 63 gives (63 - 36) / 54 = 0.5, and tick 90 gives 1.
     */
    private static float computeExcaliburOverchargeRatio(int chargeTicks) {
        if (chargeTicks <= EXCALIBUR_SOFT_FULL_CHARGE_TICKS)
            return 0.0F;
        return Mth.m_14036_((chargeTicks - EXCALIBUR_SOFT_FULL_CHARGE_TICKS) / (float) Math.max(1, EXCALIBUR_MAX_CHARGE_TICKS - EXCALIBUR_SOFT_FULL_CHARGE_TICKS), 0.0F, 1.0F);
    }

    /**
     * Tier 1 at 36 ticks outside a domain costs 120 + 26 + 180 = 326, plus 68, for 394. Inside a
     * domain it is 386 + 68 + 298 = 752. Tier 1 at 90 ticks outside a domain costs 566 + 68 + 70 =
     * 704.
     */
    private static int computeExcaliburCeCost(int tier, int chargeTicks, boolean empowered) {
        float chargeRatio = computeExcaliburChargeRatio(chargeTicks);
        float overchargeRatio = computeExcaliburOverchargeRatio(chargeTicks);
        int cost = Math.round(EXCALIBUR_BASE_CE_COST
                + (tier * EXCALIBUR_TIER_CE_COST)
                + (chargeRatio * EXCALIBUR_FULL_CHARGE_CE_COST)
                + (overchargeRatio * EXCALIBUR_OVERCHARGE_CE_COST)
                + (empowered ? 60.0F : 0.0F));
        // The surcharges stack. Full charge adds 60 + 8 per tier, full charge in a domain adds 280
        // + 18 per tier more, and ticks 88 to 90 add another 70.
        if (chargeTicks >= EXCALIBUR_SOFT_FULL_CHARGE_TICKS)
            cost += 60 + (tier * 8);
        if (empowered && chargeTicks >= EXCALIBUR_SOFT_FULL_CHARGE_TICKS)
            cost += 280 + (tier * 18);
        if (chargeTicks >= EXCALIBUR_MAX_CHARGE_TICKS - 2)
            cost += 70;
        return cost;
    }

    /**
     * Reads the destruction game rule with a floor of 1. A null level also gives 1.
     */
    private static int resolveDestructionLevel(Level level) {
        if (level == null)
            return 1;
        return Math.max(1, level.m_6106_().m_5470_().m_46215_(JujutsucraftaddonModGameRules.JJKU_DESTRUCTION_LEVEL));
    }

    /**
     * For apex at full overcharge and destruction level 3, the scale is 1 + 0.04 + 0.08 + 0.08 +
     * 0.10 + 0.06 + 0.08 = 1.44.
     */
    private static double computeExcaliburCinematicScale(int destructionLevel, boolean fullCharge, boolean cataclysm, boolean apex, float chargeRatio, float overchargeRatio) {
        double scale = 1.0D + (chargeRatio * 0.04D) + (overchargeRatio * 0.08D);
        if (fullCharge)
            scale += 0.08D;
        if (cataclysm)
            scale += 0.10D;
        if (apex)
            scale += 0.06D;
        scale += Math.max(0, destructionLevel - 1) * 0.04D;
        return scale;
    }

    /**
     * Same inputs as the cinematic scale, but with larger steps. The apex case at level 3 gives 1
     * + 0.06 + 0.12 + 0.12 + 0.18 + 0.10 + 0.28 = 1.86.
     */
    private static double computeExcaliburDestructionScale(int destructionLevel, boolean fullCharge, boolean cataclysm, boolean apex, float chargeRatio, float overchargeRatio) {
        double scale = 1.0D + (chargeRatio * 0.06D) + (overchargeRatio * 0.12D);
        if (fullCharge)
            scale += 0.12D;
        if (cataclysm)
            scale += 0.18D;
        if (apex)
            scale += 0.10D;
        scale += Math.max(0, destructionLevel - 1) * 0.14D;
        return scale;
    }

    /**
     * The upper bound grows for each destruction level above 1 by at least 4 blocks, or by 18% of
     * maxBase if that is larger. maxBase 14 at level 3 allows 22, and maxBase 58 at level 2 allows
     * 68.44.
     */
    private static double clampDestructionRadius(double radius, double min, double maxBase, int destructionLevel) {
        double max = maxBase + (Math.max(0, destructionLevel - 1) * Math.max(4.0D, maxBase * 0.18D));
        return Mth.m_14008_(radius, min, max);
    }

    /**
     * A non-positive amount succeeds without touching the capability. A missing capability, or
     * less power than the amount, fails and deducts nothing. The one-element array lets the lambda
     * report the result.
     */
    private static boolean trySpendCursePower(ServerPlayer player, int amount) {
        if (player == null)
            return false;
        if (amount <= 0)
            return true;

        final boolean[] spent = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            if (capability.PlayerCursePower >= amount) {
                capability.PlayerCursePower = Math.max(0.0D, capability.PlayerCursePower - amount);
                // Syncs right after the deduction, so the client's energy display matches.
                capability.syncPlayerVariables(player);
                spent[0] = true;
            }
        });
        return spent[0];
    }

    /**
     * The domain model takes priority over every tier. Otherwise each tier from 1 to 7 maps to the
     * constant with the same value.
     */
    private static int resolveModelData(int tier, boolean empowered) {
        if (empowered)
            return MODEL_DOMAIN;
        if (tier >= 7)
            return MODEL_TRUE;
        if (tier >= 6)
            return MODEL_TRANSCENDENT;
        if (tier >= 5)
            return MODEL_STRONG_SPECIAL;
        if (tier >= 4)
            return MODEL_SPECIAL_ONE;
        if (tier >= 3)
            return MODEL_SPECIAL;
        if (tier >= 2)
            return MODEL_GRADE_1;
        return MODEL_BASE;
    }

    /**
     * Being empowered or tier 7 gives the top key. Lower tiers fall through in steps down to the
     * base key for tier 1.
     */
    private static String resolveBladeNameTranslationKey(int tier, boolean empowered) {
        if (empowered || tier >= 7)
            return "item.jujutsucraftaddon.sacred_excalibur.true";
        if (tier >= 6)
            return "item.jujutsucraftaddon.sacred_excalibur.primordial";
        if (tier >= 5)
            return "item.jujutsucraftaddon.sacred_excalibur.sovereign";
        if (tier >= 4)
            return "item.jujutsucraftaddon.sacred_excalibur.camelot";
        if (tier >= 3)
            return "item.jujutsucraftaddon.sacred_excalibur.noble";
        if (tier >= 2)
            return "item.jujutsucraftaddon.sacred_excalibur.awakened";
        return "item.jujutsucraftaddon.sacred_excalibur.weak";
    }

    /**
     * Breaks terrain in layers: the cone, the centre line, evenly spaced spheres, trenches at full
     * charge, two deep cylinders in a cataclysm, a ring of spheres around the end at full charge,
     * and a final cylinder and sphere at the end. Each radius is a beam radius times the
     * destruction scale and a mode multiplier, clamped by clampDestructionRadius.
     */
    private static void destroyExcaliburBeam(Level level, Vec3 coneOrigin, Vec3 start, Vec3 end, Vec3 direction, double length, double startRadius, double endRadius, Player player,
            boolean cataclysm, boolean apex, boolean fullCharge, float chargeRatio, float overchargeRatio, int destructionLevel) {
        if (level == null || coneOrigin == null || start == null || end == null || direction == null || player == null)
            return;

        double destructionScale = computeExcaliburDestructionScale(destructionLevel, fullCharge, cataclysm, apex, chargeRatio, overchargeRatio);
        // In the full-charge case outside a domain, a startRadius of 4 with destruction scale 1.18
        // becomes 4 * 1.18 * 1.18, about 5.57, inside the bounds 2.1 and 14 at level 1.
        double coneStartRadius = clampDestructionRadius(
                startRadius * destructionScale * (cataclysm ? (apex ? 1.68D : 1.48D) : (fullCharge ? 1.18D : 1.00D)),
                fullCharge ? 2.1D : 1.6D,
                cataclysm ? (apex ? 32.0D : 24.0D) : (fullCharge ? 14.0D : 8.0D),
                destructionLevel);
        double coneEndRadius = clampDestructionRadius(
                endRadius * destructionScale * (cataclysm ? (apex ? 1.84D : 1.60D) : (fullCharge ? 1.26D : 1.00D)),
                fullCharge ? 4.4D : 2.8D,
                cataclysm ? (apex ? 78.0D : 58.0D) : (fullCharge ? 24.0D : 14.0D),
                destructionLevel);
        double lineRadius = clampDestructionRadius(
                Math.max(fullCharge ? 3.2D : 2.0D, endRadius * (cataclysm ? (apex ? 1.28D : 1.05D) : (fullCharge ? 0.76D : 0.46D))) * destructionScale,
                fullCharge ? 3.2D : 2.0D,
                cataclysm ? (apex ? 40.0D : 30.0D) : (fullCharge ? 14.0D : 8.0D),
                destructionLevel);

        CustomTechniqueScaffoldSupport.destroyBlocksCone(level, coneOrigin, direction, length, coneStartRadius, coneEndRadius, player);
        CustomTechniqueScaffoldSupport.destroyBlocksAlongLine(level, start, end, lineRadius, player);

        // Spheres sit at i/(n+1) along the line, so the endpoints are skipped. Three bursts land
        // at 0.25, 0.5 and 0.75.
        int beamBursts = cataclysm ? (apex ? 14 : 10) : (fullCharge ? 6 : 3);
        Vec3 delta = end.m_82546_(start);
        for (int i = 1; i <= beamBursts; i++) {
            double progress = i / (double) (beamBursts + 1);
            Vec3 point = start.m_82549_(delta.m_82490_(progress));
            double pointRadius = clampDestructionRadius(
                    Math.max(1.6D, Mth.m_14139_(progress, startRadius, endRadius) * destructionScale * (cataclysm ? (apex ? 1.10D : 0.90D) : (fullCharge ? 0.60D : 0.45D))),
                    1.6D,
                    cataclysm ? (apex ? 24.0D : 18.0D) : (fullCharge ? 9.0D : 5.0D),
                    destructionLevel);
            CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, point, pointRadius, player);
        }

        // Trench cylinders reach 2 blocks, or 4 in a cataclysm, in both of their extent arguments,
        // and are spaced like the bursts.
        if (fullCharge || cataclysm) {
            int trenchBursts = cataclysm ? (apex ? 7 : 5) : 3;
            for (int i = 1; i <= trenchBursts; i++) {
                double progress = i / (double) (trenchBursts + 1);
                Vec3 point = start.m_82549_(delta.m_82490_(progress));
                double trenchRadius = clampDestructionRadius(
                        Mth.m_14139_(progress, startRadius, endRadius) * destructionScale * (cataclysm ? 0.42D : 0.22D),
                        2.0D,
                        cataclysm ? (apex ? 18.0D : 14.0D) : 7.5D,
                        destructionLevel);
                CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, point, trenchRadius, cataclysm ? 4 : 2, cataclysm ? 4 : 2, player);
            }
        }

        // Two deep cylinders at 55% and 82% of the beam. The later one is wider and deeper.
        if (cataclysm) {
            Vec3 mid = start.m_82549_(delta.m_82490_(0.55D));
            Vec3 late = start.m_82549_(delta.m_82490_(0.82D));
            CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, mid,
                    clampDestructionRadius(Math.max(5.0D, endRadius * destructionScale * 1.18D), 5.0D, apex ? 22.0D : 18.0D, destructionLevel),
                    apex ? 6 : 5, apex ? 7 : 6, player);
            CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, late,
                    clampDestructionRadius(Math.max(5.8D, endRadius * destructionScale * 1.28D), 5.8D, apex ? 26.0D : 21.0D, destructionLevel),
                    apex ? 7 : 6, apex ? 8 : 7, player);
        }

        // Places impact spheres on a flat circle around the end point. Four bursts sit at 0, 90,
        // 180 and 270 degrees, at a distance of impactSpread.
        if (fullCharge) {
            int impactBursts = cataclysm ? (apex ? 8 : 6) : 4;
            double impactSpread = clampDestructionRadius(endRadius * destructionScale * (cataclysm ? 0.36D : 0.18D), 2.6D, cataclysm ? 18.0D : 8.0D, destructionLevel);
            double impactRadius = clampDestructionRadius(endRadius * destructionScale * (cataclysm ? 0.60D : 0.28D), 3.0D, cataclysm ? 26.0D : 10.0D, destructionLevel);
            for (int i = 0; i < impactBursts; i++) {
                double angle = (Math.PI * 2.0D * i) / impactBursts;
                Vec3 offset = new Vec3(Math.cos(angle) * impactSpread, 0.0D, Math.sin(angle) * impactSpread);
                CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, end.m_82549_(offset), impactRadius, player);
            }
        }

        // The final crater at the end point runs every time, even on a partial charge, with a
        // minimum radius of 4.8.
        CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, end,
                clampDestructionRadius(
                        Math.max(4.8D, endRadius * destructionScale * (cataclysm ? 1.58D : (fullCharge ? 0.88D : 0.58D))),
                        4.8D,
                        cataclysm ? (apex ? 30.0D : 24.0D) : (fullCharge ? 12.0D : 8.0D),
                        destructionLevel),
                cataclysm ? 8 : (fullCharge ? 4 : 2), cataclysm ? 8 : (fullCharge ? 4 : 3), player);
        CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, end,
                clampDestructionRadius(
                        Math.max(5.2D, endRadius * destructionScale * (cataclysm ? 1.34D : (fullCharge ? 0.68D : 0.55D))) + (apex ? 4.5D : 0.0D),
                        5.2D,
                        cataclysm ? (apex ? 36.0D : 28.0D) : (fullCharge ? 14.0D : 9.0D),
                        destructionLevel),
                player);
    }

    /**
     * Starts a new grove when none exists, when the level differs, or when the centre has moved
     * more than 6 blocks. The old grove is restored first, so its blocks are not left standing.
     */
    private static void refreshGrove(ServerLevel level, ServerPlayer player, Vec3 center, double radius) {
        SacredGrove grove = ACTIVE_GROVES.get(player.m_20148_());
        if (grove == null || !grove.matches(level, center)) {
            if (grove != null) {
                grove.restore();
            }
            grove = new SacredGrove(level, player.m_20148_(), center);
            ACTIVE_GROVES.put(player.m_20148_(), grove);
        }
        // The refresh time is updated before building, so shouldExpire always measures from the
        // latest call.
        grove.refresh(level.m_46467_());
        grove.ensureBuilt(player, radius);
    }

    /**
     * On the server, finds the highest completed advancement, caches the tier in persistent data
     * and returns it. Elsewhere it returns the cached value, at least MODEL_BASE.
     */
    public static int resolveGradeTier(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            int tier;
            if (hasAdvancement(serverPlayer, ADV_YIN_YANG)) {
                tier = MODEL_TRUE;
            } else if (hasAnyAdvancement(serverPlayer, ADV_WU, ADV_RYOMEN)) {
                tier = MODEL_TRANSCENDENT;
            } else if (hasAdvancement(serverPlayer, ADV_STRONG_SPECIAL)) {
                tier = MODEL_STRONG_SPECIAL;
            } else if (hasAdvancement(serverPlayer, ADV_SPECIAL_ONE)) {
                tier = MODEL_SPECIAL_ONE;
            } else if (hasAdvancement(serverPlayer, ADV_SPECIAL)) {
                tier = MODEL_SPECIAL;
            } else if (hasAdvancement(serverPlayer, ADV_GRADE_1)) {
                tier = MODEL_GRADE_1;
            } else {
                tier = MODEL_BASE;
            }
            serverPlayer.getPersistentData().m_128405_(TAG_LAST_GRADE_TIER, tier);
            return tier;
        }
        // Off the server, the cache is the only source. A player with no cache reads as tier 1
        // because of the Math.max floor.
        return Math.max(MODEL_BASE, player != null ? player.getPersistentData().m_128451_(TAG_LAST_GRADE_TIER) : MODEL_BASE);
    }

    /**
     * Looks the id up in the server's advancement list. An unknown id, or an advancement that is
     * not done, gives false.
     */
    private static boolean hasAdvancement(ServerPlayer player, String id) {
        if (player == null || id == null || id.isEmpty())
            return false;
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Stops at the first completed id, and a null array gives false.
     */
    private static boolean hasAnyAdvancement(ServerPlayer player, String... ids) {
        if (ids == null)
            return false;
        for (String id : ids) {
            if (hasAdvancement(player, id))
                return true;
        }
        return false;
    }

    /**
     * The position and the block state it held before the grove first replaced it.
     */
    private record BlockSwap(BlockPos pos, BlockState previousState) {
    }

    // Temporary trees grown around the domain; replaced blocks are remembered and put back on restore.
    private static final class SacredGrove {
        private final ServerLevel level;
        private final UUID ownerUuid;
        /**
         * Keyed by the position's packed long, so each position keeps only its first original
         * state.
         */
        private final Map<Long, BlockSwap> swaps = new HashMap<>();
        private Vec3 center;
        /**
         * Tick of the last refreshGrove call, read by shouldExpire.
         */
        private long lastRefresh;

        private SacredGrove(ServerLevel level, UUID ownerUuid, Vec3 center) {
            this.level = level;
            this.ownerUuid = ownerUuid;
            this.center = center;
        }

        /**
         * 36 is 6 squared, so a centre within 6 blocks is treated as the same grove.
         */
        private boolean matches(ServerLevel level, Vec3 center) {
            return this.level == level && this.center.m_82557_(center) <= 36.0D;
        }

        private void refresh(long gameTime) {
            this.lastRefresh = gameTime;
        }

        /**
         * Expires when the owner is offline or not alive, or when more than 30 ticks have passed
         * since the last refresh.
         */
        private boolean shouldExpire() {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerUuid);
            return owner == null || !owner.m_6084_() || level.m_46467_() - lastRefresh > 30L;
        }

        /**
         * Builds only while nothing has been placed yet, so repeated refreshes don't regrow trees.
         * If every placement was refused, the map stays empty and the next refresh tries again.
         */
        private void ensureBuilt(ServerPlayer player, double radius) {
            if (player == null || !swaps.isEmpty())
                return;

            List<BlockPos> anchors = new ArrayList<>();
            // The ring radius is the domain radius times 0.24, clamped to between 10 and 26. A
            // radius of 50 gives 12.
            double groveRadius = Math.min(26.0D, Math.max(10.0D, radius * 0.24D));
            // Ten anchors: four on the axes at the full radius, four diagonals at 0.72 per axis
            // (about 1.02 times the radius from the centre), and two inner points at 0.40.
            anchors.add(resolveSurface(player, center.m_82520_(groveRadius, 0.0D, 0.0D)));
            anchors.add(resolveSurface(player, center.m_82520_(-groveRadius, 0.0D, 0.0D)));
            anchors.add(resolveSurface(player, center.m_82520_(0.0D, 0.0D, groveRadius)));
            anchors.add(resolveSurface(player, center.m_82520_(0.0D, 0.0D, -groveRadius)));
            anchors.add(resolveSurface(player, center.m_82520_(groveRadius * 0.72D, 0.0D, groveRadius * 0.72D)));
            anchors.add(resolveSurface(player, center.m_82520_(-groveRadius * 0.72D, 0.0D, groveRadius * 0.72D)));
            anchors.add(resolveSurface(player, center.m_82520_(groveRadius * 0.72D, 0.0D, -groveRadius * 0.72D)));
            anchors.add(resolveSurface(player, center.m_82520_(-groveRadius * 0.72D, 0.0D, -groveRadius * 0.72D)));
            anchors.add(resolveSurface(player, center.m_82520_(groveRadius * 0.40D, 0.0D, 0.0D)));
            anchors.add(resolveSurface(player, center.m_82520_(0.0D, 0.0D, groveRadius * 0.40D)));

            int index = 0;
            // Trunk heights cycle 5, 6, 7, 8 by anchor index. Anchors refused by protection are
            // skipped but still advance the index.
            for (BlockPos anchor : anchors) {
                if (anchor != null) {
                    buildTree(player, anchor, 5 + ((index % 4)));
                }
                index++;
            }
        }

        /**
         * The heightmap gives the first free y above the column, so subtracting 1 lands on the top
         * solid block. Protection is checked at the block above, where the trunk starts.
         */
        private BlockPos resolveSurface(ServerPlayer player, Vec3 target) {
            int x = Mth.m_14107_(target.f_82479_);
            int z = Mth.m_14107_(target.f_82481_);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos pos = new BlockPos(x, y, z);
            return JjkuSpawnProtectionService.canModifyBlock(level, pos.m_7494_(), player) ? pos : null;
        }

        /**
         * Builds a trunk column of one state, then canopy layers of another around and above its
         * top.
         */
        private void buildTree(ServerPlayer player, BlockPos ground, int height) {
            BlockPos trunkBase = ground.m_7494_();
            for (int i = 0; i < height; i++) {
                placeBlock(player, trunkBase.m_6630_(i), Blocks.f_271170_.m_49966_());
            }

            BlockPos top = trunkBase.m_6630_(height);
            // The two lower canopy layers form a diamond within a 7 by 7 square (|dx| + |dz| <=
            // 4). The cap layer above is limited to the inner 5 by 5.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= 4) {
                        placeBlock(player, top.m_7918_(dx, 0, dz), Blocks.f_271115_.m_49966_());
                        placeBlock(player, top.m_7918_(dx, -1, dz), Blocks.f_271115_.m_49966_());
                        if (Math.abs(dx) <= 2 && Math.abs(dz) <= 2) {
                            placeBlock(player, top.m_7918_(dx, 1, dz), Blocks.f_271115_.m_49966_());
                        }
                    }
                }
            }
            placeBlock(player, top.m_7494_(), Blocks.f_271115_.m_49966_());
            placeBlock(player, ground.m_7494_(), Blocks.f_271445_.m_49966_());
        }

        /**
         * Skips unloaded or protected positions and blocks that canReplace rejects. putIfAbsent
         * keeps the first original state, so overwriting a grove block with another grove block
         * still restores the true original. Flag 3 sends block updates and notifies clients.
         */
        private void placeBlock(ServerPlayer player, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
            if (pos == null || state == null || !level.m_46805_(pos))
                return;
            if (!JjkuSpawnProtectionService.canModifyBlock(level, pos, player))
                return;

            BlockState existing = level.m_8055_(pos);
            if (!canReplace(existing))
                return;

            long key = pos.m_121878_();
            swaps.putIfAbsent(key, new BlockSwap(pos.m_7949_(), existing));
            level.m_7731_(pos, state, 3);
        }

        /**
         * Accepts air, replaceable states, a few listed states, and the grove's own states, so
         * overlapping canopies can overwrite each other.
         */
        private boolean canReplace(BlockState state) {
            return state.m_60795_()
                    || state.m_247087_()
                    || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50034_)
                    || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50359_)
                    || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50035_)
                    || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50360_)
                    || state.m_60713_(Blocks.f_271445_)
                    || state.m_60713_(Blocks.f_271115_);
        }

        /**
         * Writes back each original state with flag 3 and then empties the map, so a second
         * restore does nothing.
         */
        private void restore() {
            for (BlockSwap swap : swaps.values()) {
                level.m_7731_(swap.pos(), swap.previousState(), 3);
            }
            swaps.clear();
        }
    }
}
