/*
 * Applies to both the Kusakabe and the Iai Yuduki procedures so that non-player casters need line
 * of sight to their target. A redirect adds a sight test to the procedure's attack check for
 * non-players. A head injection cancels two skill phases and sets skill to 0 when the target, or
 * the mob's attack target, is out of sight.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.JJKURTargeting;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueIaiYudukiProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueKusakabe1Procedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Non-player users of these techniques need line of sight to their target.
 */
@Mixin({ TechniqueKusakabe1Procedure.class, TechniqueIaiYudukiProcedure.class })
public abstract class KusakabeLineOfSightMixin {

    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/LogicAttackProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Z"),
            remap = false,
            require = 1,
            allow = 1
    )
    private static boolean jjku$onlyVisibleTarget(LevelAccessor world, Entity entity, Entity target) {
        // The attack check runs first and the || short-circuits, so players skip the sight test
        // and it runs only when the attack check passes.
        return LogicAttackProcedure.execute(world, entity, target)
                && (entity instanceof Player || JJKURTargeting.hasLineOfSight(entity, target, true));
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void jjku$stopWithoutSight(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Players, null entities and client-side calls are never stopped here.
        if (entity == null || entity instanceof Player || entity.m_9236_().m_5776_()) return;
        CompoundTag data = entity.getPersistentData();
        // Subtracting 3100 and rounding maps 3105.0 to 5 and 3107.0 to 7; any other skill value
        // falls through both branches and the procedure runs normally.
        long skill = Math.round(data.m_128459_("skill") - 3100.0);
        // Skill 3105: stop when the target is out of sight.
        if (skill == 5 && data.m_128459_("cnt7") == 1.0) {
            Entity target = GetEntityFromUUIDProcedure.execute(world, data.m_128461_("TARGET1"));
            // A missing or dead target does not cancel; the original procedure then handles it.
            if (target instanceof LivingEntity && target.m_6084_() && !JJKURTargeting.hasLineOfSight(entity, target, true)) {
                data.m_128347_("skill", 0.0);
                ci.cancel();
            }
        // Skill 3107: drop Simple Domain when the mob has no visible target.
        } else if (skill == 7 && entity instanceof Mob mob && data.m_128459_("cnt1") > 20.0 && data.m_128459_("cnt3") < 1.0) {
            // This branch applies only once cnt1 exceeds 20 while cnt3 is below 1. It tests the
            // mob's current attack target, not TARGET1, and a null target also ends the skill.
            LivingEntity target = mob.m_5448_();
            if (target == null || !JJKURTargeting.hasLineOfSight(mob, target, true)) {
                mob.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
                data.m_128347_("skill", 0.0);
                ci.cancel();
            }
        }
    }
}
