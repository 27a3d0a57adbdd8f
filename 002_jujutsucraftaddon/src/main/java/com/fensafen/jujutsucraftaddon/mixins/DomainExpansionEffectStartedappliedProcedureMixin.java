package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Modifies the behavior when a domain expansion effect starts being applied.
 * Prevents domain expansion in protected zones and adds special effects.
 */
@Mixin(value = DomainExpansionEffectStartedappliedProcedure.class, priority = -10000)
public abstract class DomainExpansionEffectStartedappliedProcedureMixin {
    // Tag that lets an admin test domain expansion, or the style 1 re-add, skip this handler once
    private static final String ADMIN_DOMAIN_BYPASS = "jjku_admin_domain_bypass";

    /**
     * Intercepts the execution when a domain expansion effect starts.
     * Blocks domain expansion in protected areas and spawns special entities.
     * 
     * @param entity The entity activating the domain expansion
     * @param ci Callback info for mixin
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
    private static void execute(Entity entity, CallbackInfo ci) {
        // Ignore invalid entity
        if (entity == null) {
            // A null entity returns without cancelling, so the original procedure still runs. Only
            // the safe-zone and Jackpot branches below cancel it.
            return;
        }
        // Allow admin test domain expansion inside otherwise protected zones
        if (entity.getPersistentData().m_128471_(ADMIN_DOMAIN_BYPASS)) {
            // The tag is cleared before returning, so the bypass works for one expansion only.
            // This early return also skips every extra below: the Toji roll, the barrierless
            // count, Hour Cinderella and the domain style.
            entity.getPersistentData().m_128473_(ADMIN_DOMAIN_BYPASS);
            return;
        }
        // Check if domain is in a protected region
        if (ProtectedRegionRegistry.isProtected(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_())) {
            // Cancel domain and remove effect
            if (entity instanceof LivingEntity protectedLiving)
                protectedLiving.m_21195_(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
            if (entity instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237113_("§4§l⚠ §cDomains are disabled inside safe zones."), true);
            }
            // Cancelling after the effect is removed keeps the original start logic from running
            // at all in a protected region.
            ci.cancel();
            return;
        }

        // Jackpot Compatibility: Prevent Hakari from using Domain
        if (entity instanceof LivingEntity livingEntity) {
            // Entities without the capability are judged on a fresh default instance, and nothing
            // is written back to them.
            var jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // getKey can return null for an unregistered type. The empty string then never matches
            // the Hakari id.
            String entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()) != null 
                    ? ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString() : "";
            // Technique 29 in either slot, or the Hakari entity type, counts.
            boolean isHakari = jjcVars.PlayerCurseTechnique == 29 || jjcVars.PlayerCurseTechnique2 == 29 || 
                               "jujutsucraft:hakari_kinji".equals(entityTypeId);
            
            // Check base or addon jackpot effect
            boolean isInJackpot = livingEntity.m_21023_(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.JACKPOT.get())) || 
                                  livingEntity.m_21023_(Objects.requireNonNull((MobEffect) JujutsucraftaddonModMobEffects.JACKPOT.get()));
            
            // Both conditions are required, so Hakari outside Jackpot may still expand a domain.
            if (isHakari && isInJackpot) {
                livingEntity.m_21195_(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
                if (entity instanceof ServerPlayer player) {
                    player.m_5661_(Objects.requireNonNull(Component.m_237113_("You cannot use Domain Expansion during Jackpot.")), true);
                }
                ci.cancel();
                return;
            }
        }

        LevelAccessor world = entity.m_9236_();
        // Rare Toji bug spawn when Shibuya Megumi expands a domain
        if (entity instanceof FushiguroMegumiShibuyaEntity) {
            // The float 1/70 widened to double, about a 1.43% chance per expansion. It only rolls
            // on a ServerLevel, so clients never spawn the entity.
            if (Math.random() < 0.014285714365541935D && world instanceof ServerLevel sl) {
                Entity entityToSpawn = JujutsucraftModEntities.FUSHIGURO_TOJI_BUG.get().m_262496_(sl, Objects
                        .requireNonNull(BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())),
                        MobSpawnType.MOB_SUMMONED);
                if (entityToSpawn != null) {
                    // Zeroed velocity keeps the spawned entity at the spawn block.
                    entityToSpawn.m_20334_(0.0D, 0.0D, 0.0D);
                }
            }
        }
        // Increment barrierless count
        if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).BarrierlessCount <= 199) {
            // The count stops at 200: 199 passes the check and becomes 200, and from then on every
            // expansion takes the else branch. Without the capability, ifPresent writes nothing.
            double newBarrierless = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).BarrierlessCount + 1;
            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                capability.BarrierlessCount = newBarrierless;
                capability.syncPlayerVariables(entity);
            });
        } else {
            // Award barrierless advancement once the count is maxed
            if (!(entity instanceof ServerPlayer advPlayer && AdvancementHelper.hasAdvancement(advPlayer, "jujutsucraftaddon:barrierless_domain_perfected"))
                    && entity instanceof ServerPlayer _player) {
                // The advancement must be loaded. requireNonNull throws otherwise.
                Advancement _adv = _player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:barrierless_domain_perfected"));
                AdvancementProgress _ap = _player.m_8960_().m_135996_(Objects.requireNonNull(_adv));
                // Every remaining criterion is granted, which completes the advancement. The
                // hasAdvancement check above keeps this from repeating on each expansion past 200.
                if (!_ap.m_8193_()) {
                    for (String criteria : _ap.m_8219_()) {
                        _player.m_8960_().m_135988_(_adv, Objects.requireNonNull(criteria));
                    }
                }
            }
        }
        // Apply Hour Cinderella when OstVariable is unset and the second technique is 20
        if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).OstVariable == 0
                && entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 20
                && entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            // Applied for 100 ticks, amplifier 1, without particles
            _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftaddonModMobEffects.HOUR_CINDERELLA.get()),
                    100, 1, false, false));
        }

        // Domain style 1: cut the domain down to 4 ticks
        var addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // Server side only, so the shortened effect isn't applied twice.
        if (addonVars.domainStyle == 1 && entity instanceof LivingEntity domainLiving
                && !domainLiving.m_9236_().m_5776_()) {
            // Check if domain still has time left
            MobEffectInstance currentDE = domainLiving.m_21124_(
                    Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
            // This only ever shortens. A domain with 4 or fewer ticks left is left untouched, so
            // re-adding below cannot retrigger this branch.
            if (currentDE != null && currentDE.m_19557_() > 4) {
                // Save amplifier, remove old, re-add new with 4 ticks (0.2s)
                int currentAmplifier = currentDE.m_19564_();
                // Removal must come first. Adding a same-amplifier instance with a shorter
                // duration would not replace the longer one already active.
                domainLiving.m_21195_(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
                // The re-add starts the effect again; the tag lets that start run only the original logic.
                entity.getPersistentData().m_128379_(ADMIN_DOMAIN_BYPASS, true);
                domainLiving.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()),
                        4, currentAmplifier, false, false));
                entity.getPersistentData().m_128473_(ADMIN_DOMAIN_BYPASS);
                // The original start logic already ran for the re-added effect.
                ci.cancel();
                // Send message to user
                if (entity instanceof ServerPlayer player) {
                    // 4 ticks at 20 ticks per second is 0.2 s.
                    player.m_5661_(Component.m_237113_("§6§l0.2 Second Domain Expansion!"), true);
                }
            }
        }
    }
}
