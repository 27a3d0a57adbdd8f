/*
 * Changes the base mod's reverse cursed technique tick procedure in two ways. A constant
 * replacement rescales the fatigue value 20 inside execute. A head injection runs extra per-tick
 * work before the original body. Both first check the JJKU_DISABLE_RCT game rule and leave
 * everything as it is when it is on. Both start from getFatigueRate, so the scaled fatigue and the
 * self-healing interval share one base. The injected tick runs, in order: RCT output, ally
 * healing, PRESS_M self-healing, the level-two procedure and the blood particle effect.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.RCTLevelProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RCTLevelTwoProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RctOutputProcedure;
import com.fensafen.jujutsucraftaddon.util.HealerAllyHealing;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.ProfessionSystem;
import com.fensafen.jujutsucraftaddon.util.SkillTreeData;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.ReverseCursedTechniqueOnEffectActiveTickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ReverseCursedTechniqueOnEffectActiveTickProcedure.class, remap = false)
public abstract class RCTActiveMixin {

    // Sustituye la constante 20 (fatiga) por un valor escalado con la GameRule,
    // el nivel de Healer y la skill de resistencia RCT.

    @ModifyConstant(
            method = "execute",
            constant = @Constant(intValue = 20),
            remap = false,
            require = 0, expect = 0
    )
    private static int scaledFatigue(int value, LevelAccessor world, double x, double y, double z, Entity entity) {
        // With require = 0 and expect = 0 the mixin loads even if no int constant 20 is found. A
        // null world or entity returns the original 20 unchanged.
        if (world == null || entity == null) return value;

        // Si la gamerule que desactiva RCT está ON, dejamos el valor original
        if (world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT)) return value;

        // Base por GameRule
        int base = JujutsucraftaddonModGameRules.getFatigueRate(world);

        // Healer → menor fatiga con el nivel
        int result = base;
        // A missing capability falls back to a fresh PlayerVariables instance, so entities without
        // player data are read through defaults instead of null.
        var vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        if (vars.Profession.equals("Healer")) {
            int lvl = ProfessionSystem.levelOf(entity);
            double div = ProfessionSystem.healerFatigueDiv(lvl);
            // Example: base 20 with a divisor of 2.5 gives 20 / 2.5 = 8. Math.max keeps the result
            // at 1 or more, so a large divisor never yields zero fatigue.
            result = (int) Math.max(1, Math.round(base / div));
        }

        // Skill "rct_endurance" → reduce a la mitad
        if (SkillTreeData.hasNode(entity, "rct_endurance"))
            result = Math.max(1, result / 2);

        // Example: base 20, a Healer divisor of 2 gives 10, and rct_endurance halves it to 5. The
        // integer halving floors, so 5 would become 2.
        return result;
    }

    /**
     * Runs at the head of every execute call and never cancels, so the original tick body still
     * runs afterwards.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (world == null || entity == null) return;

        // ✅ si admin desactivó RCT, no procesamos nada
        if (world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT)) return;

        // salida RCT activa
        if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).RCTOutputActive)
            RctOutputProcedure.execute(world, entity);

        // Called on every tick that passes the game rule check, whether or not RCT output is
        // active.
        HealerAllyHealing.tick(entity);

        // --- Intervalo base según la GameRule ---
        int rate = JujutsucraftaddonModGameRules.getFatigueRate(world);

        // auto-sanación si PRESS_M (usa 'rate' en vez de 20)
        if (entity.f_19797_ % rate == 0) {
            // Self-healing needs the PRESS_M flag in persistent data and a living entity. It fires
            // only while health is below the maximum and f_19797_ is a multiple of the game-rule
            // rate.
            if (entity.getPersistentData().m_128471_("PRESS_M") && entity instanceof LivingEntity le) {
                if (le.m_21223_() < le.m_21233_()) RCTLevelProcedure.execute(entity);
            }
        }

        // L2 cada 100 ticks
        if (entity.f_19797_ % 100 == 0) RCTLevelTwoProcedure.execute(world, entity);
        // The particle step comes last, after all healing calls for this tick.
        jjku$moduleYujiBloodRct(world, x, y, z, entity);
    }

    /**
     * Visual only: it returns early unless on a server level with a server player, the module
     * active, the REVERSE_CURSED_TECHNIQUE effect present and health below maximum.
     */
    private static void jjku$moduleYujiBloodRct(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(world instanceof ServerLevel serverLevel) || !(entity instanceof ServerPlayer sp)) return;
        if (!ModuleYujiAbilitySystem.isModuleYujiActive(sp)) return;
        if (!sp.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) return;
        if (sp.m_21223_() >= sp.m_21233_()) return;

        // The count comes from GameChangeManager with a default of 4.0 and is rounded, so 2.6
        // becomes 3. A result of zero or below turns the effect off.
        int particleCount = (int) Math.round(
                GameChangeManager.getValue("module_yuji.rct.blood_particles", 4.0));
        if (particleCount <= 0) return;

        // Particles are centred at half the entity's m_20206_ above its position. The spread is a
        // quarter of its dimensions on each axis, and the final argument is 0.5.
        serverLevel.m_8767_(
                JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                x,
                y + entity.m_20206_() * 0.5,
                z,
                particleCount,
                entity.m_20205_() * 0.25,
                entity.m_20206_() * 0.25,
                entity.m_20205_() * 0.25,
                0.5
        );
    }
}
