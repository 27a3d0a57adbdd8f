/*
 * Replaces SetTagCursedSpritProcedure.execute completely: it runs SetTagProcedure, then sets the
 * "CursedSpirit" flag in persistent data. RoundDeerAIMixin reads that flag to decide how to slow a
 * deer facing that target. Some types then get extra changes: grade 16 spirits are silenced
 * through an entity command, several other grades get double step height, and the Rika types get a
 * SIZE attribute base of 2.5.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.entity.PartialRikaEntity;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade13Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade16Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade21Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade22Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade23Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade25Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade26Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade27Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade28Entity;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.procedures.SetTagCursedSpritProcedure;
import net.mcreator.jujutsucraft.procedures.SetTagProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SetTagCursedSpritProcedure.class, priority = -10000)
public class SetTagCursedSpiritProcedureMixin {
    @Inject(at = @At("HEAD"), method = "execute", remap = false, cancellable = true)
    private static void execute(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // The cancel comes before the null check, so a null entity skips both the original
        // procedure and everything below.
        ci.cancel();
        if (entity == null)
            return;
        SetTagProcedure.execute(world, entity);
        // Every entity that reaches this line gets the flag, before any of the type-specific
        // changes below.
        entity.getPersistentData().m_128379_("CursedSpirit", true);
        if (entity instanceof CursedSpiritGrade16Entity) {
            SafeGameAccess.runEntityCommand(entity, "data merge entity @s {Silent:1b}");
        }
        if (entity instanceof CursedSpiritGrade21Entity || entity instanceof CursedSpiritGrade22Entity
                || entity instanceof CursedSpiritGrade23Entity || entity instanceof CursedSpiritGrade25Entity
                || entity instanceof CursedSpiritGrade26Entity || entity instanceof CursedSpiritGrade27Entity
                || entity instanceof CursedSpiritGrade28Entity || entity instanceof CursedSpiritGrade13Entity) {
            // This doubles the entity's current step height, so a value of 1.0 becomes 2.0.
            entity.m_274367_(entity.getStepHeight() * 2);
        }
        if (entity instanceof RikaEntity
                || entity instanceof Rika2Entity || entity instanceof PartialRikaEntity) {
            // The SIZE base value is set to a fixed 2.5 through the SafeGameAccess helper.
            SafeGameAccess.setAttributeBaseValue((LivingEntity) entity, JujutsucraftModAttributes.SIZE.get(), 2.5D);
        }
    }
}
