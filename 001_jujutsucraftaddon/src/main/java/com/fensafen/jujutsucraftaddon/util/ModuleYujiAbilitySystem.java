/*
 * Keeps the server-side state for a custom cursed technique identified by CT_ID. It covers who may
 * select the technique, a one-time move from the legacy ID 21, and a mastery check through an
 * advancement. It also holds a set of combat abilities whose state is kept under NBT keys in each
 * entity's persistent data, so windows, channels and poison carry from tick to tick. tickPlayer,
 * tickLivingPoison and the two hurt handlers read and advance that state. A cast runs canBegin,
 * then a cursed energy spend, then a cooldown, and then either deals damage at once or opens a
 * timed channel through beginCastState that tickActiveCast later finishes. spendCe and refundCe
 * are the only methods here that write the player's cursed energy.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.Effect5Procedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Server-side state and effects for the Module Yuji technique abilities.
 */
public final class ModuleYujiAbilitySystem {

    /**
     * Technique number written into both technique slots of the base mod's player variables when
     * this module is chosen; isModuleYujiActive compares against it.
     */
    public static final int CT_ID = 999;
    public static final String DISPLAY_NAME = "Modulo Yuji";
    /**
     * Persistent-data flag that, besides mastery, lets tryActivateTechnique succeed and lets
     * migrateLegacyTechnique run.
     */
    public static final String OWNERSHIP_KEY = "module_yuji";
    /**
     * Set once the legacy ID has been replaced or the technique was activated directly, so
     * migrateLegacyTechnique does nothing on later logins.
     */
    public static final String MIGRATION_MARKER_KEY = "jjku_module_yuji_ct_migration_v1";
    public static final String ADVANCEMENT_ID = "jujutsucraftaddon:strongest_of_today";

    public static final String NAME_REINFORCEMENT = "Cursed Energy Reinforcement";
    public static final String NAME_DIVERGENT = "Divergent Fist";
    public static final String NAME_BLACK_FLASH = "Black Flash";
    public static final String NAME_PIERCING_BLOOD = "Piercing Blood";
    public static final String NAME_CLEAVE = "Dismantle: Radial Release";
    public static final String NAME_RCT = "Reverse Cursed Technique";

    /**
     * Ability IDs passed to AbilityRegistry and GameChangeManager for cooldowns, cost, charge-time
     * multipliers and damage tagging; they must match the registry entries or startCooldown
     * silently skips the cooldown.
     */
    public static final String ID_REINFORCEMENT = "yuji_ce_reinforcement";
    public static final String ID_DIVERGENT = "yuji_divergent_fist";
    public static final String ID_BLACK_FLASH = "yuji_black_flash";
    public static final String ID_PIERCING_BLOOD = "yuji_piercing_blood";
    public static final String ID_CLEAVE = "yuji_cleave_imbued";
    public static final String ID_RCT = "yuji_reverse_cursed_technique";

    /**
     * Registry key of the base mod's curse damage type; curseDamage resolves it against the
     * level's registry and falls back when the lookup throws.
     */
    private static final ResourceKey<DamageType> CURSE_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_curse"));

    /**
     * Boolean toggle; while true, tickReinforcement drains energy and both hurt handlers change
     * damage.
     */
    private static final String NBT_REINFORCEMENT = "jjku_yuji_reinforcement";
    /**
     * Game tick at which the Black Flash window closes; 0 or absent means no window.
     */
    private static final String NBT_BLACK_FLASH_WINDOW = "jjku_yuji_black_flash_window_end";
    /**
     * Game tick at which the speed bonus granted by a landed Black Flash ends.
     */
    private static final String NBT_ZONE_END = "jjku_yuji_zone_end";
    /**
     * Name of the running channel: "piercing", "cleave" or "rct"; an empty string means no
     * channel, since reading a missing string key yields empty here.
     */
    private static final String NBT_CAST = "jjku_yuji_cast";
    private static final String NBT_CAST_START = "jjku_yuji_cast_start";
    private static final String NBT_CAST_END = "jjku_yuji_cast_end";
    /**
     * Cursed energy paid for the current channel or Black Flash window, kept so an interrupt or a
     * missed window can refund part of it.
     */
    private static final String NBT_CAST_COST = "jjku_yuji_cast_cost";
    /**
     * Count of RCT heal pulses already given in the current channel, so tickRctChannel never heals
     * the same threshold twice.
     */
    private static final String NBT_RCT_HEALS = "jjku_yuji_rct_heals";
    private static final String NBT_DIVERGENT_TARGET = "jjku_yuji_divergent_target";
    private static final String NBT_DIVERGENT_DUE = "jjku_yuji_divergent_due";
    /**
     * Poison keys live on the target, not the caster: end tick, next damage tick, pulses dealt and
     * the UUID of the player credited with the damage.
     */
    private static final String NBT_POISON_END = "jjku_yuji_poison_end";
    private static final String NBT_POISON_NEXT = "jjku_yuji_poison_next";
    private static final String NBT_POISON_HITS = "jjku_yuji_poison_hits";
    private static final String NBT_POISON_OWNER = "jjku_yuji_poison_owner";
    /**
     * Damage tag key written on the attacker while ability damage is dealt; handleOutgoingHurt
     * treats a non-empty value as "not a plain melee hit".
     */
    private static final String NBT_DAMAGE_KEY = "jjkur_technique_dmg_key";

    private static final int LEGACY_YUJI_CT_ID = 21;

    /**
     * Fixed UUIDs let the same attribute modifier be found and removed again on later ticks and
     * after relog, instead of stacking copies.
     */
    private static final UUID ZONE_SPEED_UUID = UUID.fromString("4396e29b-3097-4eb9-b591-6fceadcf09a4");
    private static final UUID CAST_SLOW_UUID = UUID.fromString("cae13440-bf52-4566-b0a8-570d456bf7da");

    private ModuleYujiAbilitySystem() {
    }

    /**
     * Switch for the legacy combat implementation. It is disabled, so the tick and hurt handlers
     * only clear leftover state.
     */
    private static boolean legacyCombatEnabled() {
        return false;
    }

    /** Maps this module's technique ID to the legacy technique ID; other IDs pass through. */
    public static double nativeStartTechnique(double technique) {
        // For example, 999 becomes 21 and 5 stays 5, so the base mod's start logic receives the ID
        // it already knows.
        return technique == CT_ID ? LEGACY_YUJI_CT_ID : technique;
    }

    public static boolean isModuleYujiActive(Entity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        // If the capability is absent, a fresh default PlayerVariables is read instead of failing,
        // so the check falls back to that object's default technique values.
        JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // The SecondTechnique flag chooses which of the two slots counts as the active technique.
        double activeTechnique = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
        return activeTechnique == CT_ID;
    }

    public static void activateTechnique(net.minecraft.world.entity.Entity entity) {
        if (entity == null) {
            return;
        }
        // Setting the migration marker here keeps migrateLegacyTechnique from running later on a
        // player who got the technique this way.
        entity.getPersistentData().m_128379_(OWNERSHIP_KEY, true);
        entity.getPersistentData().m_128379_(MIGRATION_MARKER_KEY, true);
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
            // Both slots are overwritten, so switching between primary and secondary technique
            // keeps this module active; the sync sends the change to the client.
            jjc.PlayerCurseTechnique = CT_ID;
            jjc.PlayerCurseTechnique2 = CT_ID;
            jjc.syncPlayerVariables(entity);
        });
    }

    /**
     * Activates the technique for players with mastery or the ownership flag.
     */
    public static boolean tryActivateTechnique(net.minecraft.world.entity.Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return false;
        }
        // hasMastery is checked first and may itself grant the advancement when the quest stage is
        // high enough, so the ownership flag is only the fallback.
        if (!hasMastery(player) && !player.getPersistentData().m_128471_(OWNERSHIP_KEY)) {
            player.m_5661_(Component.m_237113_("Finish the Strongest of Today questline to awaken this technique."), true);
            // Each denial is recorded in the audit log with the advancement ID that was missing.
            JjkuAuditLog.log(JjkuAuditLog.Category.SECURITY, player, "MODULE_YUJI_DENIED", "missing " + ADVANCEMENT_ID);
            return false;
        }
        activateTechnique(player);
        return true;
    }

    /**
     * One-time migration of the legacy technique ID 21 to this module's ID for players that hold
     * the ownership flag.
     */
    public static boolean migrateLegacyTechnique(ServerPlayer player) {
        // Returns early for a null player, for one already migrated, or for one without the
        // ownership flag; none of these paths set the marker.
        if (player == null || player.getPersistentData().m_128471_(MIGRATION_MARKER_KEY)
                || !player.getPersistentData().m_128471_(OWNERSHIP_KEY)) {
            return false;
        }
        JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (jjc == null) {
            return false;
        }
        boolean legacyPrimary = jjc.PlayerCurseTechnique == LEGACY_YUJI_CT_ID;
        boolean legacySecondary = jjc.PlayerCurseTechnique2 == LEGACY_YUJI_CT_ID;
        // With neither slot on ID 21 the marker stays unset, so the check runs again on a later
        // call once the player has the legacy ID.
        if (!legacyPrimary && !legacySecondary) {
            return false;
        }
        // Only the ownership flag authorizes this correction; the ID alone is not proof of ownership.
        if (legacyPrimary) {
            jjc.PlayerCurseTechnique = CT_ID;
        }
        if (legacySecondary) {
            jjc.PlayerCurseTechnique2 = CT_ID;
        }
        // The marker is set only after at least one slot changed, then the variables are synced to
        // the client.
        player.getPersistentData().m_128379_(MIGRATION_MARKER_KEY, true);
        jjc.syncPlayerVariables(player);
        return true;
    }

    public static boolean hasMastery(ServerPlayer player) {
        // Creative bypass counts as mastery and also sets the mirror flag, so later checks on
        // entities that are not server players agree.
        if (AdvancementHelper.isCreativeBypass(player)) {
            syncMasteryMirror(player);
            return true;
        }
        // Running the advancement award first means a player who has just reached quest stage 20
        // passes in this same call.
        ensureMasteryAdvancement(player);
        boolean unlocked = AdvancementHelper.hasAdvancement(player, ADVANCEMENT_ID);
        // The mirror flag is only ever raised here, never lowered; losing the advancement does not
        // clear it.
        if (unlocked) {
            syncMasteryMirror(player);
        }
        return unlocked;
    }

    /**
     * Checks mastery for technique selection; entities that are not server players fall back to
     * the addon's mastery mirror flag.
     */
    public static boolean hasMasteryForSelection(net.minecraft.world.entity.Entity entity) {
        if (AdvancementHelper.isCreativeBypass(entity)) {
            return true;
        }
        if (entity instanceof ServerPlayer serverPlayer) {
            return hasMastery(serverPlayer);
        }
        // Any entity other than a server player, a client-side player for instance, relies on the
        // synced YujiFullMasteryUnlocked flag; null or a missing capability yields false.
        return entity != null && entity.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.YujiFullMasteryUnlocked)
                .orElse(false);
    }

    /**
     * Writes and syncs only when the flag is still false, so repeated mastery checks do not send a
     * packet every time.
     */
    private static void syncMasteryMirror(ServerPlayer player) {
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addonVars -> {
            if (!addonVars.YujiFullMasteryUnlocked) {
                addonVars.YujiFullMasteryUnlocked = true;
                addonVars.syncPlayerVariables(player);
            }
        });
    }

    /**
     * Awards every criterion of the mastery advancement once the quest stage reaches 20.
     */
    public static void ensureMasteryAdvancement(ServerPlayer player) {
        if (AdvancementHelper.hasAdvancement(player, ADVANCEMENT_ID)) {
            return;
        }
        // A negative stage is clamped to 0 and a missing capability counts as 0, so either one
        // blocks the award.
        int questStage = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> Math.max(0, (int) vars.YujiQuestStage))
                .orElse(0);
        // f_8924_ is null-checked because the advancement lookup goes through it; with no server
        // reference nothing is awarded.
        if (questStage < 20 || player.f_8924_ == null) {
            return;
        }
        Advancement advancement = player.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation(ADVANCEMENT_ID));
        // If no advancement with this ID is loaded, the method returns quietly instead of
        // throwing.
        if (advancement == null) {
            return;
        }
        // Each remaining criterion of the advancement's progress is awarded in turn, which
        // completes the advancement.
        for (String criterion : player.m_8960_().m_135996_(advancement).m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }

    public static boolean isCoreSelection(String selectedName) {
        // Exactly two names count as core selections: reinforcement and RCT.
        return NAME_REINFORCEMENT.equals(selectedName) || NAME_RCT.equals(selectedName);
    }

    /**
     * Core selections only clear leftover state and report the cast as handled; other selections
     * return false.
     */
    public static boolean castSelected(ServerPlayer player, String selectedName) {
        if (!isCoreSelection(selectedName)) {
            return false;
        }
        // A core selection wipes all transient and poison state before reporting the cast as
        // handled.
        clearAllPlayerStates(player);
        return true;
    }

    public static boolean castRctKey(ServerPlayer player) {
        // Inactive players are left untouched; for active ones the state is cleared and false is
        // still returned, so callers see the key press as not handled either way.
        if (!isModuleYujiActive(player)) {
            return false;
        }
        clearAllPlayerStates(player);
        return false;
    }

    private static void toggleReinforcement(ServerPlayer player) {
        // Flips the stored flag; a missing key reads as false, so the first toggle turns
        // reinforcement on.
        boolean active = !player.getPersistentData().m_128471_(NBT_REINFORCEMENT);
        player.getPersistentData().m_128379_(NBT_REINFORCEMENT, active);
        player.m_5661_(Component.m_237113_(active
                ? "Cursed Energy Reinforcement: ON"
                : "Cursed Energy Reinforcement: OFF"), true);
        if (active) {
            // The animation runs only when switching on; switching off shows only the status
            // message.
            JJKURAnimHelper.playAnimation(player.m_9236_(), player, -3.0);
        }
    }

    private static void castDivergentFist(ServerPlayer player) {
        if (!canBegin(player)) {
            return;
        }
        // The cost is paid before the target search, so a miss still costs energy and starts the
        // cooldown.
        double cost = abilityCost(ID_DIVERGENT, 12.0);
        if (!spendCe(player, cost)) {
            noCe(player);
            return;
        }
        // Searches 3 blocks ahead in a 0.45-wide lane; frontalTarget returns the nearest valid
        // enemy in that lane or null.
        LivingEntity target = frontalTarget(player, 3.0, 0.45);
        if (target == null) {
            player.m_5661_(Component.m_237113_("Divergent Fist missed."), true);
            startCooldown(player, ID_DIVERGENT, true);
            return;
        }
        startCooldown(player, ID_DIVERGENT, true);
        JJKURAnimHelper.playAnimation(player.m_9236_(), player, -7.0);
        // Immediate first hit of 8 base damage with no armour penetration and with the target's
        // hit cooldown left in place.
        dealAbilityDamage(player, target, 8.0F, 0.0F, ID_DIVERGENT, false);
        spawnJjcPunchHit(player, target);
        // Target UUID and due tick are stored so tickDivergentDelay can deliver the delayed second
        // hit.
        player.getPersistentData().m_128362_(NBT_DIVERGENT_TARGET, target.m_20148_());
        // For example, a charge multiplier of 1.5 gives round(13.5) = 14 ticks; a multiplier of 0
        // would give 0, which is raised to 1.
        int delay = Math.max(1, Math.round(9.0F * GameChangeManager.getChargeTimeMult(ID_DIVERGENT)));
        player.getPersistentData().m_128356_(NBT_DIVERGENT_DUE, player.m_9236_().m_46467_() + delay);
    }

    private static void castBlackFlashWindow(ServerPlayer player) {
        if (!canBegin(player)) {
            return;
        }
        double cost = abilityCost(ID_BLACK_FLASH, 24.0);
        if (!spendCe(player, cost)) {
            noCe(player);
            return;
        }
        startCooldown(player, ID_BLACK_FLASH, true);
        // The window stays open 60 ticks, the 3 seconds in the message at 20 ticks per second; a
        // qualifying melee hit before then consumes it.
        player.getPersistentData().m_128356_(NBT_BLACK_FLASH_WINDOW, player.m_9236_().m_46467_() + 60L);
        // Stores the price paid so a missed window can refund part of it; paying 24 refunds 10.
        player.getPersistentData().m_128347_(NBT_CAST_COST, cost);
        player.m_5661_(Component.m_237113_("Black Flash ready: land a melee hit within 3 seconds."), true);
        ModuleYujiParticleBudget.send(player.m_284548_(), JujutsucraftModParticleTypes.PARTICLE_BLACK_FLASH_1.get(),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                4, 0.35, 0.65, 0.35, 0.0);
    }

    private static void beginPiercingBlood(ServerPlayer player) {
        // A new channel cannot start while another is stored; hasActiveCast also tells the player
        // why.
        if (!canBegin(player) || hasActiveCast(player)) {
            return;
        }
        double cost = abilityCost(ID_PIERCING_BLOOD, 22.0);
        if (!spendCe(player, cost)) {
            noCe(player);
            return;
        }
        // A base of 24 charge ticks is scaled by the charge multiplier; for example, 0.5 gives 12
        // ticks.
        int chargeTicks = Math.max(1, Math.round(24.0F * GameChangeManager.getChargeTimeMult(ID_PIERCING_BLOOD)));
        // A slow of -0.35 with MULTIPLY_TOTAL scales movement speed by 0.65 while charging.
        beginCastState(player, "piercing", chargeTicks, cost, -0.35);
        startCooldown(player, ID_PIERCING_BLOOD, false);
        JJKURAnimHelper.playAnimation(player.m_9236_(), player, -4.0);
    }

    private static void beginRadialCleave(ServerPlayer player) {
        if (!canBegin(player) || hasActiveCast(player)) {
            return;
        }
        double cost = abilityCost(ID_CLEAVE, 18.0);
        if (!spendCe(player, cost)) {
            noCe(player);
            return;
        }
        int castTicks = Math.max(1, Math.round(12.0F * GameChangeManager.getChargeTimeMult(ID_CLEAVE)));
        // Passes a slow of 0.0, so beginCastState adds no slow modifier and the cleave can be cast
        // while moving at full speed.
        beginCastState(player, "cleave", castTicks, cost, 0.0);
        startCooldown(player, ID_CLEAVE, false);
        JJKURAnimHelper.playAnimation(player.m_9236_(), player, -8.0);
    }

    private static void beginRct(ServerPlayer player) {
        if (!canBegin(player) || hasActiveCast(player)) {
            return;
        }
        // Checked before spending, so a player at full health pays nothing.
        if (player.m_21223_() >= player.m_21233_()) {
            player.m_5661_(Component.m_237113_("Reverse Cursed Technique is not needed at full health."), true);
            return;
        }
        double cost = abilityCost(ID_RCT, 32.0);
        if (!spendCe(player, cost)) {
            noCe(player);
            return;
        }
        // The default channel is 60 ticks; tickRctChannel spreads four heals across that span.
        int channelTicks = Math.max(1, Math.round(60.0F * GameChangeManager.getChargeTimeMult(ID_RCT)));
        beginCastState(player, "rct", channelTicks, cost, -0.45);
        // Resets the heal counter so pulses from an earlier channel do not count toward this one.
        player.getPersistentData().m_128405_(NBT_RCT_HEALS, 0);
        startCooldown(player, ID_RCT, false);
        JJKURAnimHelper.playAnimation(player.m_9236_(), player, -4.0);
    }

    public static void tickPlayer(ServerPlayer player) {
        if (!legacyCombatEnabled()) {
            clearAllPlayerStates(player);
            return;
        }
        // When the technique is no longer selected, state is cleared only if something is left,
        // which avoids writing persistent data every tick.
        if (!isModuleYujiActive(player)) {
            if (hasTransientState(player)) {
                clearActiveStates(player, true);
            }
            return;
        }
        ensureMasteryAdvancement(player);
        if (!hasMastery(player)) {
            clearActiveStates(player, true);
            return;
        }
        // All sub-ticks share one game time value; the order matters because tickActiveCast may
        // release a channel that started earlier in the same tick.
        long now = player.m_9236_().m_46467_();
        tickReinforcement(player, now);
        tickBlackFlashWindow(player, now);
        tickZone(player, now);
        tickDivergentDelay(player, now);
        tickActiveCast(player, now);
    }

    private static void tickReinforcement(ServerPlayer player, long now) {
        if (!player.getPersistentData().m_128471_(NBT_REINFORCEMENT)) {
            return;
        }
        // Drains the reinforcement cost once every 10 ticks, 2 charges per second at cost 1.0; the
        // first failed payment turns reinforcement off.
        if (now % 10L == 0L && !spendCe(player, abilityCost(ID_REINFORCEMENT, 1.0))) {
            player.getPersistentData().m_128379_(NBT_REINFORCEMENT, false);
            player.m_5661_(Component.m_237113_("Cursed Energy Reinforcement ended: not enough CE."), true);
            return;
        }
        // Particles every 4 ticks keep the visual cheap; ModuleYujiParticleBudget.send is the
        // single send path for all effects here.
        if (now % 4L == 0L) {
            ModuleYujiParticleBudget.send(player.m_284548_(),
                    JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get(),
                    player.m_20185_(), player.m_20186_() + 0.9, player.m_20189_(),
                    3, 0.35, 0.65, 0.35, 0.01);
        }
    }

    private static void tickBlackFlashWindow(ServerPlayer player, long now) {
        long end = player.getPersistentData().m_128454_(NBT_BLACK_FLASH_WINDOW);
        // A missing key reads as 0, so players with no window skip the rest.
        if (end <= 0L) {
            return;
        }
        if (now >= end) {
            player.getPersistentData().m_128473_(NBT_BLACK_FLASH_WINDOW);
            // The window key and the stored cost are removed before the refund, so a later tick
            // cannot refund twice; the refund is min(10, paid).
            double paid = player.getPersistentData().m_128459_(NBT_CAST_COST);
            player.getPersistentData().m_128473_(NBT_CAST_COST);
            refundCe(player, Math.min(10.0, paid));
            player.m_5661_(Component.m_237113_("Black Flash missed: 10 CE refunded."), true);
            return;
        }
        if (now % 5L == 0L) {
            ModuleYujiParticleBudget.send(player.m_284548_(),
                    JujutsucraftModParticleTypes.PARTICLE_BLACK_FLASH_1.get(),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    2, 0.25, 0.45, 0.25, 0.0);
        }
    }

    private static void tickZone(ServerPlayer player, long now) {
        long end = player.getPersistentData().m_128454_(NBT_ZONE_END);
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // A missing end key reads as 0, which is at or before now, so this branch also serves as
        // cleanup for players who were never in the zone.
        if (end <= now) {
            if (speed != null && speed.m_22111_(ZONE_SPEED_UUID) != null) {
                speed.m_22120_(ZONE_SPEED_UUID);
            }
            player.getPersistentData().m_128473_(NBT_ZONE_END);
            return;
        }
        // The modifier is added only when missing, since a second modifier with the same UUID
        // would be rejected by the attribute instance; +0.10 MULTIPLY_TOTAL gives 110% speed.
        if (speed != null && speed.m_22111_(ZONE_SPEED_UUID) == null) {
            speed.m_22118_(new AttributeModifier(ZONE_SPEED_UUID, "Module Yuji Zone speed", 0.10,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Once per second the zone refunds 0.25 energy while either cooldown effect is active and
        // 0.60 otherwise.
        if (now % 20L == 0L) {
            boolean fighting = player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                    || player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            refundCe(player, fighting ? 0.25 : 0.60);
        }
    }

    private static void tickDivergentDelay(ServerPlayer player, long now) {
        long due = player.getPersistentData().m_128454_(NBT_DIVERGENT_DUE);
        // A missing due tick reads as 0 and skips; once the tick is reached the due key is removed
        // first, so the second hit fires at most once.
        if (due <= 0L || now < due) {
            return;
        }
        player.getPersistentData().m_128473_(NBT_DIVERGENT_DUE);
        if (!player.getPersistentData().m_128403_(NBT_DIVERGENT_TARGET)) {
            return;
        }
        UUID targetId = player.getPersistentData().m_128342_(NBT_DIVERGENT_TARGET);
        player.getPersistentData().m_128473_(NBT_DIVERGENT_TARGET);
        Entity found = player.m_284548_().m_8791_(targetId);
        // The delayed hit needs the stored target to be found, alive and within 5 blocks (squared
        // distance 25); otherwise it is dropped with no refund.
        if (found instanceof LivingEntity target && target.m_6084_()
                && target.m_20280_(player) <= 25.0) {
            // Second hit: 5 base damage, 25% armour penetration and the hit cooldown cleared so it
            // lands right after the first.
            dealAbilityDamage(player, target, 5.0F, 0.25F, ID_DIVERGENT, true);
        }
    }

    private static void tickActiveCast(ServerPlayer player, long now) {
        String cast = player.getPersistentData().m_128461_(NBT_CAST);
        // With no channel, the slow is still removed each tick, which covers a modifier left
        // behind after a relog.
        if (cast.isEmpty()) {
            removeCastSlow(player);
            return;
        }
        long start = player.getPersistentData().m_128454_(NBT_CAST_START);
        long end = player.getPersistentData().m_128454_(NBT_CAST_END);
        // Duration is at least 1 to avoid dividing by zero; for example, start 100, end 160 and
        // now 130 give a progress of 30/60 = 0.5, clamped to 0..1.
        long duration = Math.max(1L, end - start);
        double progress = Mth.m_14008_((double) (now - start) / duration, 0.0, 1.0);
        switch (cast) {
            case "piercing" -> tickPiercingCharge(player, now, end);
            case "cleave" -> tickCleaveExpansion(player, now, end, progress);
            case "rct" -> tickRctChannel(player, now, end, progress);
            // An unknown channel name is cleared instead of staying stuck.
            default -> clearCastState(player);
        }
    }

    private static void tickPiercingCharge(ServerPlayer player, long now, long end) {
        if (now % 2L == 0L) {
            Vec3 hand = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.55));
            ModuleYujiParticleBudget.send(player.m_284548_(),
                    JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                    hand.f_82479_, hand.f_82480_ - 0.1, hand.f_82481_,
                    4, 0.08, 0.08, 0.08, 0.01);
        }
        // During the last 3 ticks before release an aim trace of 30 blocks is drawn to show where
        // the beam will go.
        if (end - now <= 3L) {
            spawnAimTrace(player, 30.0, 2.0);
        }
        // The channel state is cleared before the beam fires, so the slow ends and the next tick
        // finds no channel.
        if (now >= end) {
            clearCastState(player);
            firePiercingBlood(player);
        }
    }

    private static void tickCleaveExpansion(ServerPlayer player, long now, long end, double progress) {
        // The sphere shrinks toward the player's center and grows from 0.75 at progress 0 to 8.0
        // at progress 1, the same radius as the release.
        spawnSlashSphere(player.m_284548_(),
                player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0),
                0.75 + 7.25 * progress, 28);
        if (now >= end) {
            clearCastState(player);
            releaseRadialCleave(player);
        }
    }

    private static void tickRctChannel(ServerPlayer player, long now, long end, double progress) {
        // Heal thresholds sit at 1/6, 1/2, 5/6 and 1 of the channel, giving at most 4 heals of 4
        // health each, 16 in all.
        int wantedHeals = progress >= 1.0 ? 4 : progress >= 0.8333333333333334 ? 3
                : progress >= 0.5 ? 2 : progress >= 0.16666666666666666 ? 1 : 0;
        int completed = player.getPersistentData().m_128451_(NBT_RCT_HEALS);
        // The loop catches up on skipped thresholds: if progress jumps from 0.1 to 0.6, two heals
        // are given in that tick, and the counter is saved after each one.
        while (completed < wantedHeals) {
            player.m_5634_(4.0F);
            completed++;
            player.getPersistentData().m_128405_(NBT_RCT_HEALS, completed);
        }

        if (now % 3L == 0L) {
            ModuleYujiParticleBudget.send(player.m_284548_(),
                    JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(),
                    player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(),
                    4, 0.35, 0.55, 0.35, 0.02);
        }
        if (now >= end) {
            clearCastState(player);
            // Ends by removing a vanilla mob effect and any piercing poison keys that were set on
            // the caster.
            player.m_21195_(MobEffects.f_19614_);
            // Clear any piercing-blood poison state stored on the caster.
            player.getPersistentData().m_128473_(NBT_POISON_END);
            player.getPersistentData().m_128473_(NBT_POISON_NEXT);
            player.getPersistentData().m_128473_(NBT_POISON_HITS);
            player.getPersistentData().m_128473_(NBT_POISON_OWNER);
            player.m_5661_(Component.m_237113_("Reverse Cursed Technique complete."), true);
        }
    }

    private static void firePiercingBlood(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 start = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.55));
        // The beam aims 30 blocks along the look direction from a point 0.55 ahead of the eyes and
        // is cut short at the first solid block it meets.
        Vec3 desiredEnd = start.m_82549_(player.m_20154_().m_82490_(30.0));
        BlockHitResult blockHit = level.m_45547_(new ClipContext(
                start, desiredEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_() : desiredEnd;

        Vec3 axis = end.m_82546_(start);
        // Squared length is kept at least 1e-4 so a beam of zero length cannot divide by zero.
        double axisLengthSqr = Math.max(1.0e-4, axis.m_82556_());
        List<BeamTarget> candidates = new ArrayList<>();
        // The candidate box around the beam is grown by 1.2 so targets whose body is near the line
        // are included before the exact test below.
        AABB box = new AABB(start, end).m_82400_(1.2D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                candidate -> AwakeningTargetFilter.isValidEnemyTarget(player, candidate))) {
            Vec3 center = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            // projection is the fraction along the beam of the point nearest the target's center;
            // values outside 0..1 lie behind the start or past the end and are skipped.
            double projection = center.m_82546_(start).m_82526_(axis) / axisLengthSqr;
            if (projection < 0.0 || projection > 1.0) {
                continue;
            }
            Vec3 closest = start.m_82549_(axis.m_82490_(projection));
            // A target is hit when its center lies within 0.45 plus half its width of the beam
            // line; for width 0.6 that is 0.75 blocks.
            double allowed = 0.45D + target.m_20205_() * 0.5D;
            if (closest.m_82557_(center) <= allowed * allowed) {
                candidates.add(new BeamTarget(target, projection));
            }
        }
        // Sorting by projection orders the hits from nearest to farthest along the beam, so the
        // pierce limit keeps the first targets.
        candidates.sort(Comparator.comparingDouble(BeamTarget::projection));
        spawnBloodBeam(level, start, end);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11928_, SoundSource.PLAYERS, 1.0F, 1.75F);

        int hitIndex = 0;
        for (BeamTarget candidate : candidates) {
            // At most 3 targets are hit, with 16 × 0.75^index base damage: 16, 12 and 9.
            if (hitIndex >= 3) {
                break;
            }
            float damage = (float) (16.0 * Math.pow(0.75, hitIndex));
            dealAbilityDamage(player, candidate.target(), damage, 0.40F, ID_PIERCING_BLOOD, true);
            // Every pierced target also gets the poison state that tickLivingPoison later turns
            // into damage.
            applyPiercingPoison(player, candidate.target());
            hitIndex++;
        }
    }

    private static void releaseRadialCleave(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        spawnSlashSphere(level, center, 8.0, 96);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.5F, 0.55F);

        // The box is the player's bounding box grown by 8; the distance test below trims its
        // corners to a sphere.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(8.0D),
                candidate -> AwakeningTargetFilter.isValidEnemyTarget(player, candidate))) {
            double distance = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0)
                    .m_82554_(center);
            // The reach grows with the target's size: 8 plus half its width, measured between the
            // two center points.
            if (distance > 8.0 + target.m_20205_() * 0.5) {
                continue;
            }
            // Damage bands by distance: 2 blocks gives 14, 5 gives 12, and anything beyond 6 up to
            // the edge gives 9.
            float damage = distance <= 3.0 ? 14.0F : distance <= 6.0 ? 12.0F : 9.0F;
            // When m_21254_ holds for the target, the damage is capped at 9, so only the close
            // bands are lowered.
            if (target.m_21254_()) {
                damage = Math.min(damage, 9.0F);
            }
            dealAbilityDamage(player, target, damage, 0.35F, ID_CLEAVE, true);
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
            // Targets almost exactly on the player's position are not pushed, because normalizing
            // a near-zero vector is not meaningful.
            if (away.m_82556_() > 1.0e-3) {
                away = away.m_82541_().m_82490_(1.15);
                // The push is horizontal with strength 1.15 away from the player, plus a fixed
                // upward 0.22.
                target.m_5997_(away.f_82479_, 0.22, away.f_82481_);
                target.f_19864_ = true;
            }
        }
    }

    public static void handleOutgoingHurt(LivingHurtEvent event) {
        if (!legacyCombatEnabled()) {
            return;
        }
        Entity sourceEntity = event.getSource().m_7639_();
        long now = event.getEntity().m_9236_().m_46467_();
        if (!(sourceEntity instanceof ServerPlayer attacker)
                || !isModuleYujiActive(attacker) || !hasMastery(attacker)) {
            return;
        }
        String explicitAbility = attacker.getPersistentData().m_128461_(NBT_DAMAGE_KEY);
        // Only direct melee counts: the direct source entity must be the attacker and no ability
        // tag may be set, so projectiles and ability damage are ignored.
        boolean directMelee = event.getSource().m_7640_() == attacker;
        if (!directMelee || !explicitAbility.isEmpty()) {
            return;
        }

        long blackFlashWindow = attacker.getPersistentData().m_128454_(NBT_BLACK_FLASH_WINDOW);
        // A window still open consumes itself and its stored cost, so one window yields only one
        // Black Flash and no miss refund.
        if (blackFlashWindow > now) {
            attacker.getPersistentData().m_128473_(NBT_BLACK_FLASH_WINDOW);
            attacker.getPersistentData().m_128473_(NBT_CAST_COST);
            attacker.getPersistentData().m_128359_(NBT_DAMAGE_KEY, ID_BLACK_FLASH);
            float base = scaledBaseDamage(22.0F);
            // The hit's amount is replaced, not added to: 22 scaled base with 35% armour
            // penetration.
            event.setAmount(armorPenetratingInput(event.getEntity(), base, 0.35F));
            Vec3 push = attacker.m_20154_().m_82541_().m_82490_(1.35);
            event.getEntity().m_5997_(push.f_82479_, 0.35, push.f_82481_);
            event.getEntity().f_19864_ = true;
            // Landing the hit opens the speed zone for 160 ticks (8 seconds), which tickZone
            // applies on the next tick.
            attacker.getPersistentData().m_128356_(NBT_ZONE_END, now + 160L);
            spawnBlackFlashVisual(attacker.m_284548_(), event.getEntity());
            YujiQuestSystem.onYujiBlackFlash(attacker.m_9236_(), attacker);
            attacker.m_5661_(Component.m_237113_("BLACK FLASH — In the Zone!"), true);
        } else if (attacker.getPersistentData().m_128471_(NBT_REINFORCEMENT)) {
            attacker.getPersistentData().m_128359_(NBT_DAMAGE_KEY, ID_REINFORCEMENT);
            float reinforced = event.getAmount() + scaledBaseDamage(2.0F);
            event.setAmount(armorPenetratingInput(event.getEntity(), reinforced, 0.15F));
        }
    }

    public static void handleIncomingHurt(LivingHurtEvent event) {
        if (!legacyCombatEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isModuleYujiActive(player) || !hasMastery(player)) {
            return;
        }
        if (player.getPersistentData().m_128471_(NBT_REINFORCEMENT)) {
            // Reinforcement cuts incoming damage by 20% before the interrupt check, so a 7-damage
            // hit becomes 5.6 and no longer breaks a piercing charge.
            event.setAmount(event.getAmount() * 0.80F);
        }
        String cast = player.getPersistentData().m_128461_(NBT_CAST);
        // Piercing breaks at 6 damage and RCT at 7; any other state, cleave included, uses
        // Float.MAX_VALUE, so no hit can reach it.
        float interruptThreshold = "piercing".equals(cast) ? 6.0F
                : "rct".equals(cast) ? 7.0F : Float.MAX_VALUE;
        if (event.getAmount() >= interruptThreshold) {
            // Only an interrupted piercing charge refunds 70%; for example, a 22-energy charge
            // returns 15.4, while an RCT interrupt refunds nothing.
            interruptCast(player, "piercing".equals(cast));
        }
    }

    public static void handleHeal(LivingHealEvent event) {
    }

    public static void tickLivingPoison(LivingEntity target) {
        if (!legacyCombatEnabled()) {
            clearPoison(target);
            return;
        }
        long now = target.m_9236_().m_46467_();
        long end = target.getPersistentData().m_128454_(NBT_POISON_END);
        if (end <= 0L) {
            return;
        }
        // Targets counted by isBossLike take at most 2 poison pulses, the others 4.
        int hitLimit = isBossLike(target) ? 2 : 4;
        // With the poison starting 80 ticks out and pulses every 20 ticks, pulses fall at +20,
        // +40, +60 and +80; the check uses now > end, so the pulse at +80 still counts.
        if (now > end || target.getPersistentData().m_128451_(NBT_POISON_HITS) >= hitLimit) {
            clearPoison(target);
            return;
        }
        long next = target.getPersistentData().m_128454_(NBT_POISON_NEXT);
        if (now < next) {
            return;
        }
        // The next tick advances from the stored schedule, not from now, so a late tick does not
        // push later pulses back.
        target.getPersistentData().m_128356_(NBT_POISON_NEXT, next + 20L);
        // The pulse is counted before the owner lookup, so pulses keep being used up even when the
        // owner is offline and no damage is dealt.
        target.getPersistentData().m_128405_(NBT_POISON_HITS,
                target.getPersistentData().m_128451_(NBT_POISON_HITS) + 1);

        if (!(target.m_9236_() instanceof ServerLevel level)
                || !target.getPersistentData().m_128403_(NBT_POISON_OWNER)) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(
                target.getPersistentData().m_128342_(NBT_POISON_OWNER));
        // An offline owner or a target at 1 health or less takes no pulse damage.
        if (owner == null || target.m_21223_() <= 1.0F) {
            return;
        }
        // The pulse asks for at most health minus 1, so on its own it never requests a lethal
        // amount; for example, a target at 1.5 health is asked for 0.5.
        float damage = Math.min(scaledBaseDamage(1.0F), target.m_21223_() - 1.0F);
        // The owner is tagged during the hurt call so handleOutgoingHurt sees ability damage
        // instead of melee; the finally block clears the tag even if the hurt call throws.
        owner.getPersistentData().m_128359_(NBT_DAMAGE_KEY, ID_PIERCING_BLOOD);
        try {
            target.f_19802_ = 0;
            target.m_6469_(level.m_269111_().m_269104_(owner, owner), damage);
            ModuleYujiParticleBudget.send(level, JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_(),
                    7, 0.20, 0.30, 0.20, 0.01);
        } finally {
            owner.getPersistentData().m_128473_(NBT_DAMAGE_KEY);
        }
    }

    /**
     * Clears channels, windows, the delayed hit and the zone together with the zone speed
     * modifier; poison and the damage tag are left to clearAllPlayerStates.
     */
    public static void clearActiveStates(Player player, boolean disableReinforcement) {
        clearCastState(player);
        player.getPersistentData().m_128473_(NBT_BLACK_FLASH_WINDOW);
        player.getPersistentData().m_128473_(NBT_DIVERGENT_DUE);
        player.getPersistentData().m_128473_(NBT_DIVERGENT_TARGET);
        player.getPersistentData().m_128473_(NBT_ZONE_END);
        if (disableReinforcement) {
            player.getPersistentData().m_128379_(NBT_REINFORCEMENT, false);
        }
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(ZONE_SPEED_UUID) != null) {
            speed.m_22120_(ZONE_SPEED_UUID);
        }
    }

    public static void clearAllPlayerStates(Player player) {
        clearActiveStates(player, true);
        clearPoison(player);
        player.getPersistentData().m_128473_(NBT_DAMAGE_KEY);
    }

    private static boolean hasTransientState(Player player) {
        // True when any key that tickPlayer would have to clean up is present; the checks match
        // what clearActiveStates removes.
        return player.getPersistentData().m_128471_(NBT_REINFORCEMENT)
                || !player.getPersistentData().m_128461_(NBT_CAST).isEmpty()
                || player.getPersistentData().m_128454_(NBT_BLACK_FLASH_WINDOW) > 0L
                || player.getPersistentData().m_128454_(NBT_DIVERGENT_DUE) > 0L
                || player.getPersistentData().m_128454_(NBT_ZONE_END) > 0L;
    }

    private static boolean canBegin(ServerPlayer player) {
        // Defers to the base mod's start check, which decides whether an ability may begin now.
        return LogicStartProcedure.execute(player);
    }

    private static boolean hasActiveCast(ServerPlayer player) {
        if (player.getPersistentData().m_128461_(NBT_CAST).isEmpty()) {
            return false;
        }
        player.m_5661_(Component.m_237113_("Finish or interrupt the current channel first."), true);
        return true;
    }

    private static void startCooldown(ServerPlayer player, String abilityId, boolean physical) {
        AbilityRegistry.Ability ability = AbilityRegistry.find(abilityId);
        if (ability == null) {
            return;
        }
        // Cooldown ticks are the registry's base cooldown times the game-change multiplier,
        // rounded; a missing registry entry means no cooldown at all.
        int ticks = Math.round(ability.vanillaCooldownTicks()
                * GameChangeManager.getCooldownMult(abilityId));
        // Physical abilities use the combat cooldown effect, the others the general one; both flag
        // arguments are false.
        player.m_7292_(new MobEffectInstance(
                physical ? JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
                        : JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                ticks, 0, false, false, false));
    }

    private static double abilityCost(String abilityId, double base) {
        // A negative multiplier is clamped so a cost never turns into a gain.
        return Math.max(0.0, base * GameChangeManager.getCECostMult(abilityId));
    }

    private static boolean spendCe(ServerPlayer player, double amount) {
        // A one-element array lets the lambda report success; it stays false when the capability
        // is missing.
        boolean[] paid = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(jjc -> {
                    // The 1e-6 slack absorbs rounding, so a balance of 11.9999995 still pays for a
                    // cost of 12.
                    if (jjc.PlayerCursePower + 1.0e-6 < amount) {
                        return;
                    }
                    jjc.PlayerCursePower = JJKURCEMath.spend(jjc.PlayerCursePower, amount);
                    jjc.syncPlayerVariables(player);
                    paid[0] = true;
                });
        return paid[0];
    }

    private static void refundCe(ServerPlayer player, double amount) {
        if (amount <= 0.0) {
            return;
        }
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(jjc -> {
                    // Refunds are capped at the player's maximum, so a refund to a nearly full
                    // pool is partly lost.
                    jjc.PlayerCursePower = Math.min(jjc.PlayerCursePowerMAX,
                            jjc.PlayerCursePower + amount);
                    jjc.syncPlayerVariables(player);
                });
    }

    private static void noCe(ServerPlayer player) {
        player.m_5661_(Component.m_237113_("Not enough cursed energy."), true);
    }

    private static void beginCastState(ServerPlayer player, String cast, int ticks,
                                       double paidCost, double slow) {
        long now = player.m_9236_().m_46467_();
        player.getPersistentData().m_128359_(NBT_CAST, cast);
        player.getPersistentData().m_128356_(NBT_CAST_START, now);
        player.getPersistentData().m_128356_(NBT_CAST_END, now + ticks);
        // The paid cost is kept with the channel so interruptCast can refund part of it.
        player.getPersistentData().m_128347_(NBT_CAST_COST, paidCost);
        // Only negative values add a modifier; 0.0 means no slow.
        if (slow < 0.0) {
            applyCastSlow(player, slow);
        }
    }

    private static void interruptCast(ServerPlayer player, boolean refundSeventyPercent) {
        if (refundSeventyPercent) {
            // The refund is read before clearCastState, because clearing removes the stored cost.
            refundCe(player, player.getPersistentData().m_128459_(NBT_CAST_COST) * 0.70);
        }
        String cast = player.getPersistentData().m_128461_(NBT_CAST);
        clearCastState(player);
        // Any cast other than "rct" is reported with the Piercing Blood name.
        player.m_5661_(Component.m_237113_((("rct".equals(cast)
                ? "Reverse Cursed Technique" : "Piercing Blood") + " interrupted.")), true);
    }

    private static void clearCastState(Player player) {
        player.getPersistentData().m_128473_(NBT_CAST);
        player.getPersistentData().m_128473_(NBT_CAST_START);
        player.getPersistentData().m_128473_(NBT_CAST_END);
        player.getPersistentData().m_128473_(NBT_CAST_COST);
        // The heal counter and the slow go with the channel so nothing stale carries over into the
        // next cast.
        player.getPersistentData().m_128473_(NBT_RCT_HEALS);
        removeCastSlow(player);
    }

    private static void applyCastSlow(Player player, double amount) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        // Any existing modifier with this UUID is removed first, because the attribute instance
        // rejects a duplicate UUID; this also lets a new channel replace the old slow amount.
        if (speed.m_22111_(CAST_SLOW_UUID) != null) {
            speed.m_22120_(CAST_SLOW_UUID);
        }
        speed.m_22118_(new AttributeModifier(CAST_SLOW_UUID, "Module Yuji channel slow", amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeCastSlow(Player player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(CAST_SLOW_UUID) != null) {
            speed.m_22120_(CAST_SLOW_UUID);
        }
    }

    private static LivingEntity frontalTarget(ServerPlayer player, double range, double width) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(range));
        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 reachEnd = blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_() : end;
        Vec3 axis = reachEnd.m_82546_(eye);
        double lengthSqr = Math.max(1.0e-4, axis.m_82556_());
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity target : player.m_284548_().m_6443_(
                LivingEntity.class, new AABB(eye, reachEnd).m_82400_(width + 0.75D),
                candidate -> AwakeningTargetFilter.isValidEnemyTarget(player, candidate))) {
            Vec3 center = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            double projection = center.m_82546_(eye).m_82526_(axis) / lengthSqr;
            if (projection < 0.0 || projection > 1.0) {
                continue;
            }
            Vec3 closest = eye.m_82549_(axis.m_82490_(projection));
            double allowed = width + target.m_20205_() * 0.5D;
            // Among targets inside the lane, the one with the smallest squared distance to the
            // player wins.
            if (closest.m_82557_(center) <= allowed * allowed && target.m_20280_(player) < bestDistance) {
                best = target;
                bestDistance = target.m_20280_(player);
            }
        }
        return best;
    }

    private static void dealAbilityDamage(ServerPlayer attacker, LivingEntity target,
                                          float baseDamage, float armorPenetration,
                                          String abilityId, boolean removeIFrames) {
        // Applies the global multiplier first and then armour penetration, so penetration scales
        // the already multiplied value.
        float damage = armorPenetratingInput(target, scaledBaseDamage(baseDamage), armorPenetration);
        DamageSource source = curseDamage(attacker.m_284548_(), attacker);
        // When removeIFrames is set the target's f_19802_ is zeroed, so a hit right after another
        // one is not absorbed.
        if (removeIFrames) {
            target.f_19802_ = 0;
        }
        JJKURDamageHelper.dealDamage(target, source, damage, attacker, abilityId);
    }

    private static float scaledBaseDamage(float baseDamage) {
        double global = GameChangeManager.getValue("globalAbilityDamageMultiplier", 1.0);
        // A negative global multiplier is treated as 0, which turns all ability damage off.
        return (float) (baseDamage * Math.max(0.0, global));
    }

    /**
     * Scales the damage input so that, after vanilla armour reduction, the result matches the
     * damage against armour lowered by the given penetration fraction.
     */
    private static float armorPenetratingInput(LivingEntity target, float damage, float penetration) {
        // Zero damage, zero penetration or a target with no armour return the input unchanged.
        if (damage <= 0.0F || penetration <= 0.0F || target.m_21230_() <= 0) {
            return damage;
        }
        float armor = target.m_21230_();
        float toughness = (float) target.m_21133_(Attributes.f_22285_);
        float normal = CombatRules.m_19272_(damage, armor, toughness);
        float penetrated = CombatRules.m_19272_(damage,
                armor * (1.0F - Mth.m_14036_(penetration, 0.0F, 1.0F)), toughness);
        // For example, if the vanilla reduction gives 4 at full armour and 6.8 at reduced armour,
        // an input of 10 becomes 17; a near-zero normal result returns the input to avoid dividing
        // by it.
        return normal <= 0.001F ? damage : damage * (penetrated / normal);
    }

    private static DamageSource curseDamage(ServerLevel level, Entity attacker) {
        try {
            Holder<DamageType> holder = level.m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_246971_(CURSE_DAMAGE);
            return new DamageSource(holder, attacker, attacker);
        } catch (RuntimeException exception) {
            // If the registry lookup throws, a built-in source from the level's damage sources is
            // used, with the attacker cast to LivingEntity.
            return level.m_269111_().m_269333_((LivingEntity) attacker);
        }
    }

    public static boolean isVessel(LivingEntity target) {
        // Any one of three signals marks a vessel: the Sukuna effect, the base mod's flag_sukuna,
        // or either of the addon's vessel flags.
        if (target.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
            return true;
        }
        boolean jjcVessel = target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.flag_sukuna)
                .orElse(false);
        boolean addonVessel = target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(addon -> {
                    return addon.IsVessel || addon.enchainAsVessel;
                })
                .orElse(false);
        return jjcVessel || addonVessel;
    }

    private static boolean isBossLike(LivingEntity target) {
        // Boss-like means max health of at least 100, an event boss damage tag in persistent data,
        // or an entity class from a dungeon package.
        return target.m_21233_() >= 100.0F
                || target.getPersistentData().m_128441_("jjku_event_boss_dmg_mult")
                || target.getClass().getName().contains(".entity.dungeon.");
    }

    private static void spawnBlackFlashVisual(ServerLevel level, LivingEntity target) {
        @SuppressWarnings("unchecked")
        EntityType<?> type = (EntityType<?>) JujutsucraftModEntities.ENTITY_BLACK_FLASH.get();
        // The visual entity spawns at the target's block position; if spawning fails and returns
        // null, nothing further happens.
        var spawned = type.m_262496_(level, BlockPos.m_274446_(target.m_20182_()), MobSpawnType.MOB_SUMMONED);
        if (spawned != null) {
            // A random yaw from 0 to 360 is applied to both rotation setters so the visual faces
            // the same random way.
            spawned.m_146922_(level.m_213780_().m_188501_() * 360.0F);
            spawned.m_5616_(spawned.m_146908_());
        }
    }

    private static void applyPiercingPoison(ServerPlayer owner, LivingEntity target) {
        long now = target.m_9236_().m_46467_();
        // Each new hit resets the poison: it ends 80 ticks from now, first pulses at +20, with the
        // hit count back to 0, and the owner is replaced by the latest caster.
        target.getPersistentData().m_128356_(NBT_POISON_END, now + 80L);
        target.getPersistentData().m_128356_(NBT_POISON_NEXT, now + 20L);
        target.getPersistentData().m_128405_(NBT_POISON_HITS, 0);
        target.getPersistentData().m_128362_(NBT_POISON_OWNER, owner.m_20148_());
    }

    private static void clearPoison(LivingEntity target) {
        target.getPersistentData().m_128473_(NBT_POISON_END);
        target.getPersistentData().m_128473_(NBT_POISON_NEXT);
        target.getPersistentData().m_128473_(NBT_POISON_HITS);
        target.getPersistentData().m_128473_(NBT_POISON_OWNER);
    }

    private static void spawnAimTrace(ServerPlayer player, double range, double spacing) {
        // Starts from the same point 0.55 ahead of the eyes as the beam, so the trace shows the
        // beam's path.
        Vec3 start = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.55));
        Vec3 step = player.m_20154_().m_82541_().m_82490_(spacing);
        Vec3 point = start;
        // Distances 0, 2, ... 30 give 16 particles for range 30 and spacing 2; the trace does not
        // stop at blocks.
        for (double distance = 0.0; distance <= range; distance += spacing) {
            ModuleYujiParticleBudget.send(player.m_284548_(),
                    JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
            point = point.m_82549_(step);
        }
    }

    private static void spawnBloodBeam(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        // A beam shorter than 1e-3 draws nothing, which also avoids normalizing a zero vector.
        if (length <= 1.0e-3) {
            return;
        }
        Vec3 step = delta.m_82541_().m_82490_(0.35D);
        Vec3 point = start;
        // Points every 0.35 blocks; a 30-block beam draws about 86 of them.
        for (double distance = 0.0; distance <= length; distance += 0.35D) {
            ModuleYujiParticleBudget.send(level,
                    JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    2, 0.035, 0.035, 0.035, 0.0);
            point = point.m_82549_(step);
        }
    }

    /**
     * Spreads the points evenly over a sphere shell using a golden-angle spiral.
     */
    private static void spawnSlashSphere(ServerLevel level, Vec3 center, double radius, int points) {
        ParticleOptions particle = Objects.requireNonNull(
                JujutsucraftModParticleTypes.PARTICLE_DISMANTLE_ITADORI.get());
        // The golden angle, π(3 − √5) ≈ 2.39996 radians, rotates each point so neighbours never
        // line up in columns.
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < points; i++) {
            // Heights go evenly from near +1 to near −1 in steps of 2/points; with 28 points the
            // first is 1 − 1/28 ≈ 0.964.
            double y = 1.0 - (2.0 * (i + 0.5)) / points;
            // The ring radius at height y is √(1 − y²), clamped at 0 against rounding, so every
            // point sits on the unit sphere before scaling.
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = goldenAngle * i;
            double px = center.f_82479_ + Math.cos(angle) * horizontal * radius;
            double py = center.f_82480_ + y * radius;
            double pz = center.f_82481_ + Math.sin(angle) * horizontal * radius;
            ModuleYujiParticleBudget.send(level, particle, px, py, pz,
                    1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /**
     * Runs JJC's punch-hit effect with a temporary knockback value, then restores the previous
     * knockback tag or removes it if it was absent.
     */
    private static void spawnJjcPunchHit(ServerPlayer player, LivingEntity target) {
        // Whether the key existed is remembered apart from its value, because reading an absent
        // key would give 0 and restoring 0 would create a key that was not there.
        boolean hadKnockback = player.getPersistentData().m_128441_("knockback");
        double oldKnockback = player.getPersistentData().m_128459_("knockback");
        try {
            // The knockback value is set only for the duration of the base mod's effect call; the
            // finally block restores it even if that call throws.
            player.getPersistentData().m_128347_("knockback", 0.25);
            Effect5Procedure.execute(player.m_284548_(), player, target);
        } finally {
            if (hadKnockback) {
                player.getPersistentData().m_128347_("knockback", oldKnockback);
            } else {
                player.getPersistentData().m_128473_("knockback");
            }
        }
    }

    /**
     * Pairs a beam candidate with its fraction along the beam so the candidates can be sorted
     * nearest first.
     */
    private record BeamTarget(LivingEntity target, double projection) {
    }
}
