/*
 * Checks every start of the Domain Expansion effect before the original procedure body runs, in a
 * fixed order. First comes a one-shot persistent-data bypass, then a refusal inside protected
 * regions and a refusal while Hakari is in Jackpot. After those come a small chance of spawning a
 * FUSHIGURO_TOJI_BUG, the barrierless counter and its advancement, the HOUR_CINDERELLA effect, and
 * domain style 1's shortening of the effect. The two refusals strip the effect and cancel the
 * procedure, while the middle steps only add side effects and let it run. Domain style 1 cancels
 * after re-adding a short effect, and that new effect's own start passes back through this hook
 * with the bypass flag set.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.RegistryIdSafety;

import java.util.Objects;

import net.mcreator.jujutsucraft.entity.FushiguroMegumiShibuyaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionEffectStartedappliedProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainExpansionEffectStartedappliedProcedure.class, priority = -10000)
public abstract class DomainExpansionEffectStartedappliedProcedureMixin {

    /**
     * Persistent-data flag that lets exactly one domain start skip every check below (an admin
     * test domain, or the domain style 1 re-add).
     */
    private static final String ADMIN_DOMAIN_BYPASS = "jjku_admin_domain_bypass";

    /**
     * Injecting at HEAD lets each check cancel before any of the original procedure runs. A null
     * entity returns at once, so the original procedure runs unchanged for it.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void execute(Entity entity, CallbackInfo ci) {
        if (entity == null)
            return;

        // Admin bypass flag: consume it and let the original procedure run.
        if (entity.getPersistentData().m_128471_(ADMIN_DOMAIN_BYPASS)) {
            // Removing the flag makes the bypass good for one start only, so the next start of the
            // same entity goes through every check again. Because this test comes first, a
            // bypassed start also skips the protected-region refusal.
            entity.getPersistentData().m_128473_(ADMIN_DOMAIN_BYPASS);
            return;
        }

        // ========================================
        // 1. PROTECTED REGION: Hard cancel — no domain in safe zones
        // ========================================
        if (ProtectedRegionRegistry.isProtected(entity.m_9236_(),
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_())) {
            // Only living entities carry mob effects, so only they have it removed. A non-living
            // entity in a protected region still has its start cancelled.
            if (entity instanceof LivingEntity livingEntity) {
                livingEntity.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
            }
            if (entity instanceof ServerPlayer serverPlayer) {
                // Passing true sends the text to the action bar rather than to chat.
                serverPlayer.m_5661_(Component.m_237113_("§4§l⚠ §cDomains are disabled inside safe zones."), true);
            }
            ci.cancel();
            return;
        }

        // ========================================
        // 2. HAKARI JACKPOT FIX
        // ========================================
        if (entity instanceof LivingEntity livingEntity) {
            // Get capabilities once
            JujutsucraftModVariables.PlayerVariables jjcVars = entity
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());

            // Hakari is recognised either by technique 29 in either technique slot of the base
            // mod's variables, or by the entity type id string.
            String entityTypeId = RegistryIdSafety.idOf(entity);
            boolean isHakari = (jjcVars.PlayerCurseTechnique == 29 || jjcVars.PlayerCurseTechnique2 == 29)
                    || "jujutsucraft:hakari_kinji".equals(entityTypeId);

            // The Jackpot effect from either the base mod or the addon counts.
            boolean isInJackpot = livingEntity
                    .m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.JACKPOT.get()))
                    || livingEntity.m_21023_(
                            Objects.requireNonNull(JujutsucraftaddonModMobEffects.JACKPOT.get()));

            // Both conditions are needed. Hakari outside Jackpot, or another entity in Jackpot,
            // goes on to the later steps.
            if (isHakari && isInJackpot) {
                livingEntity.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
                if (entity instanceof ServerPlayer player) {
                    player.m_5661_(
                            Objects.requireNonNull(Component.m_237113_("You cannot use Domain Expansion during Jackpot.")),
                            true);
                }
                ci.cancel(); // Stop procedure
                return;
            }
        }

        // ========================================
        // 3. FUSHIGURO TOJI
        // ========================================
        LevelAccessor world = entity.m_9236_();
        // Only a FushiguroMegumiShibuyaEntity in a server level rolls. With probability of about
        // 0.0143 (about 1.4%) per start, it spawns a FUSHIGURO_TOJI_BUG at its block position. The
        // domain start goes on either way.
        if (entity instanceof FushiguroMegumiShibuyaEntity && Math.random() < 0.014285714365541935D
                && world instanceof ServerLevel _level) {
            // Spawn Entity
            var entityToSpawn = ((EntityType<?>) JujutsucraftModEntities.FUSHIGURO_TOJI_BUG.get()).m_262496_(
                    _level,
                    Objects.requireNonNull(BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())),
                    MobSpawnType.MOB_SUMMONED);
            // The spawn call can return null. Only an entity that was actually spawned has its
            // velocity zeroed.
            if (entityToSpawn != null) {
                entityToSpawn.m_20334_(0, 0, 0);
            }
        }

        // ========================================
        // 4. BARRIERLESS LOGIC
        // ========================================
        // Retrieve capability once for multiple checks
        var addonVars = entity
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        // The counter rises by one per domain start until it reaches 200. A start that reads 199
        // stores 200, and every later start takes the else branch instead. addonVars was read
        // before the increment, so later steps here see the old value.
        if (addonVars.BarrierlessCount <= 199) {
            // Increment the barrierless counter and sync it
            double newBarrierlessCount = addonVars.BarrierlessCount + 1;
            // If the entity has no addon capability, ifPresent does nothing, so nothing is stored
            // or synced.
            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(capability -> {
                        capability.BarrierlessCount = newBarrierlessCount;
                        capability.syncPlayerVariables(entity);
                    });
        } else {
            // Achievement Logic
            if (!(entity instanceof ServerPlayer serverPlayer)
                    || !AdvancementHelper.hasAdvancement(serverPlayer,
                            "jujutsucraftaddon:barrierless_domain_perfected")) {

                // The outer test lets non-players through, but only server players can be awarded;
                // players who already hold the advancement are skipped by the outer test.
                if (entity instanceof ServerPlayer _player) {
                    Advancement _adv = _player.f_8924_.m_129889_()
                            .m_136041_(new ResourceLocation("jujutsucraftaddon:barrierless_domain_perfected"));
                    // requireNonNull throws if the advancement id is not loaded on the server.
                    // Awarding each criterion that is still remaining completes the advancement.
                    AdvancementProgress _ap = _player.m_8960_().m_135996_(Objects.requireNonNull(_adv));
                    if (!_ap.m_8193_()) {
                        for (String s : _ap.m_8219_()) {
                            _player.m_8960_().m_135988_(_adv, Objects.requireNonNull(s));
                        }
                    }
                }
            }
        }

        // ========================================
        // 5. HOUR CINDERELLA EFFECT
        // ========================================
        if (addonVars.OstVariable == 0) {
            var baseVars = entity
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());

            // Only when the addon's OstVariable is 0 and the base mod's second technique slot is
            // 20 is the effect applied. It is HOUR_CINDERELLA for 100 ticks (5 seconds) at
            // amplifier 1, with ambient and visible both false, and it is applied only on the
            // server.
            if (baseVars.PlayerCurseTechnique2 == 20) {
                if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                    _entity.m_7292_(new MobEffectInstance(
                            Objects.requireNonNull(JujutsucraftaddonModMobEffects.HOUR_CINDERELLA.get()), 100,
                            1, false, false));
                }
            }
        }

        // ========================================
        // 6. DOMAIN STYLE 1
        // ========================================
        // Cut the domain expansion effect down to 4 ticks (0.2 seconds),
        // keeping its amplifier.
        if (addonVars.domainStyle == 1) {
            if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
                var deInstance = _entity
                        .m_21124_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
                // Only effects longer than 4 ticks are shortened, so the re-added 4-tick effect is
                // never shortened again. For example, a 1200-tick effect at amplifier 2 becomes a
                // 4-tick effect at amplifier 2.
                if (deInstance != null && deInstance.m_19557_() > 4) {
                    int currentAmplifier = deInstance.m_19564_();
                    _entity.m_21195_(
                            Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

                    // The re-add starts the effect again; the flag lets that start run only the original logic.
                    entity.getPersistentData().m_128379_(ADMIN_DOMAIN_BYPASS, true);
                    _entity.m_7292_(new MobEffectInstance(
                            Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()),
                            4, currentAmplifier, false, false));
                    // Clearing the flag again covers the case where the nested start did not
                    // consume it, so it cannot leak into a later, unrelated start.
                    entity.getPersistentData().m_128473_(ADMIN_DOMAIN_BYPASS);
                    // The original start logic already ran for the re-added effect.
                    ci.cancel();

                    // ci.cancel() only marks the callback and does not leave the method, so the
                    // message below is still sent.
                    if (entity instanceof ServerPlayer player) {
                        player.m_5661_(Component.m_237113_("§6§l0.2 Second Domain Expansion!"), true);
                    }
                }
            }
        }
    }
}
