/*
 * Intercepts two points inside StartCursedTechniqueProcedure.execute on the server: the read of
 * the selected technique cost, and each effect the procedure applies. Both build a skill number,
 * map it through AbilityIdResolver.forCast to an ability id and scale by a multiplier from
 * GameChangeManager; if there is no id, the vanilla value stays. Both catch any Throwable and fall
 * back to the unscaled value, so a failing lookup never aborts the cast. BalanceDebug receives
 * each decision with its base value, its result and its multiplier.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.BalanceDebug;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodCooldown;
import com.fensafen.jujutsucraftaddon.util.WoodDomainTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodFollowTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodSlamTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityIdResolver;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Skaliert die Kosten jeder Technik-Aktivierung (StartCursedTechniqueProcedure):
 *  - CE-Kosten: der gelesene Kostenwert des Spielers wird mit
 *    getCECostMult() des aktiven Skills multipliziert.
 *  - Cooldown: per-Technik via getCooldownMult(). Bei den Wood-Techniken
 *    greift stattdessen WoodCooldown.
 * Clientseitig bleiben Kosten und Cooldown unveraendert.
 */
@Mixin(StartCursedTechniqueProcedure.class)
public abstract class StartCursedTechniqueBalanceMixin {
    /**
     * Replaces each GETFIELD of PlayerSelectCurseTechniqueCost in execute, so the procedure works
     * with the returned value as the cost; require = 1 makes loading fail if that read is absent.
     */
    @Redirect(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerSelectCurseTechniqueCost:D", opcode = Opcodes.GETFIELD, remap = false),
            remap = false, require = 1)
    private static double jjku$scaleCeCost(JujutsucraftModVariables.PlayerVariables pVars) {
        double baseCost = pVars.PlayerSelectCurseTechniqueCost;
        try {
            // On the client the unscaled cost is returned, so client-side reads stay vanilla.
            if (EffectiveSide.get().isClient())
                return baseCost;
            // Skill-Nummer = Technik * 100 + ausgewaehlte Technik-Stufe
            double technique = pVars.SecondTechnique ? pVars.PlayerCurseTechnique2 : pVars.PlayerCurseTechnique;
            // The raw technique number goes through nativeStartTechnique first, so the lookup uses
            // the mapped technique.
            technique = ModuleYujiAbilitySystem.nativeStartTechnique(technique);
            // Technique 5 with selected stage 3 gives round(503.0) = 503; rounding absorbs small
            // fractional drift in the doubles.
            long skill = Math.round(technique * 100.0 + pVars.PlayerSelectCurseTechnique);
            String abilityId = AbilityIdResolver.forCast(skill);
            if (abilityId == null) {
                BalanceDebug.castAll("CE", skill, null, baseCost, baseCost, 1.0F);
                return baseCost;
            }
            float mult = GameChangeManager.getCECostMult(abilityId);
            // Cost 50 with multiplier 1.5 gives 75; a negative multiplier is clamped to 0, so the
            // cost never drops below zero.
            double scaled = Math.max(0.0, baseCost * mult);
            BalanceDebug.castAll("CE", skill, abilityId, baseCost, mult == 1.0f ? baseCost : scaled, mult);
            // A multiplier of exactly 1 returns the original value instead of the product.
            return mult == 1.0f ? baseCost : scaled;
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("jjku$scaleCeCost: CE-Regler uebersprungen, Basiskosten bleiben stehen", t);
            return baseCost;
        }
    }

    /**
     * Every addEffect call in execute passes through here, not only cooldowns, so jjku$scaled must
     * hand other effects back unchanged.
     */
    @Redirect(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
            require = 1)
    private static boolean jjku$scaleCooldown(LivingEntity living, MobEffectInstance effect) {
        MobEffectInstance use = effect;
        try {
            // If scaling throws, use still holds the original instance, so the cast keeps its
            // vanilla cooldown.
            use = jjku$scaled(living, effect);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("jjku$scaleCooldown: Cooldown-Regler uebersprungen, Basisdauer bleibt stehen", t);
        }
        // The chosen instance goes to m_7292_ on the same entity, and its boolean result is handed
        // back to the procedure.
        return living.m_7292_(use);
    }

    @Unique
    private static MobEffectInstance jjku$scaled(LivingEntity living, MobEffectInstance effect) {
        if (living.m_9236_().m_5776_())
            return effect;
        MobEffect eff = effect.m_19544_();
        // Only COOLDOWN_TIME and COOLDOWN_TIME_COMBAT are scaled; any other effect is returned as
        // is.
        if (eff != JujutsucraftModMobEffects.COOLDOWN_TIME.get()
                && eff != JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
            return effect;
        // skill aus den persistenten Daten; ohne zugeordnete Ability bleibt der Effekt unveraendert.
        long skill = Math.round(living.getPersistentData().m_128459_("skill"));
        // The skill is read from the entity's persistent "skill" value rather than from player
        // variables, so this path works for any LivingEntity.
        String abilityId = AbilityIdResolver.forCast(skill);
        if (abilityId == null) {
            BalanceDebug.cast(living, "Cooldown", skill, null, effect.m_19557_(), effect.m_19557_(), 1.0f);
            return effect;
        }
        // Nur der normale Cooldown der gerade castenden Wood-Techniken wird von WoodCooldown bestimmt.
        boolean wood = eff == JujutsucraftModMobEffects.COOLDOWN_TIME.get()
                && living instanceof ServerPlayer
                && ((skill == WoodTechnique.SHOOTING_SKILL && WoodTechnique.isCasting((ServerPlayer) living))
                || (skill == WoodBarrageTechnique.SKILL && WoodBarrageTechnique.casting((ServerPlayer) living))
                || (skill == WoodSlamTechnique.SKILL && WoodSlamTechnique.casting((ServerPlayer) living))
                || (skill == WoodFollowTechnique.SKILL && WoodFollowTechnique.casting((ServerPlayer) living))
                || skill == WoodDomainTechnique.SKILL);
        // For wood casts, baseTicks comes from the registry's vanilla cooldown and only feeds the
        // debug line; the applied ticks come from WoodCooldown.duration. The domain skill counts
        // as wood without a casting check, and combat cooldowns are never treated as wood.
        int baseTicks = wood ? AbilityRegistry.find(abilityId).vanillaCooldownTicks() : effect.m_19557_();
        float mult = GameChangeManager.getCooldownMult(abilityId);
        int scaled = wood
                ? WoodCooldown.duration(abilityId)
                : mult == 1.0f ? baseTicks : Math.max(1, Math.round(effect.m_19557_() * mult));
        BalanceDebug.cast(living, "Cooldown", skill, abilityId, baseTicks, scaled, mult);
        // An unchanged tick count reuses the original instance instead of building a copy.
        if (scaled == effect.m_19557_())
            return effect;
        // The copy keeps the effect and the original's m_19564_, m_19571_, m_19572_ and m_19575_
        // values; only the tick count changes.
        return new MobEffectInstance(eff, scaled, effect.m_19564_(), effect.m_19571_(), effect.m_19572_(),
                effect.m_19575_());
    }
}
