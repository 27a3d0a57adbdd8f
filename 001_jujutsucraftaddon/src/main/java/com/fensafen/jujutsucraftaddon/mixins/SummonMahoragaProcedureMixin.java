/*
 * Hooks the start of the Mahoraga summon procedure without cancelling it, so the base summon
 * always runs afterwards. The hook times its own work and reports that duration to the performance
 * tracker only on a server level. Between those steps, checkAdvancement(Entity) runs a chain of
 * early returns: a server player, a loaded and completed ritual advancement, a registered head
 * item, a wheel with full adaptation, and a loaded target advancement.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.MahoragaAdaptation;
import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;

import net.mcreator.jujutsucraft.procedures.SummonMahoragaProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a player who has completed the bath ritual advancement summons Mahoraga while wearing a
 * fully adapted wheel, grants the save_me_mahoraga advancement. The time spent in this hook is
 * reported to {@link MahoragaPerformance} on the server.
 */
@Mixin(value = SummonMahoragaProcedure.class, priority = -10000)
public abstract class SummonMahoragaProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void checkAdvancement(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo cir) {
        // The start time is taken before the check so the reported figure covers only this hook's
        // own work.
        long jjc$t0 = System.nanoTime();
        try {
            checkAdvancement(entity);
        } finally {
            // Because this sits in finally, the time is still reported when the check throws;
            // client-side calls are not reported.
            if (world instanceof ServerLevel)
                MahoragaPerformance.summon(System.nanoTime() - jjc$t0);
        }
    }

    private static void checkAdvancement(Entity entity) {
        if (entity instanceof ServerPlayer player && player.m_9236_() instanceof ServerLevel) {
            // The ritual is looked up by id in the server's advancement list; null means it isn't
            // loaded, and then nothing is granted.
            Advancement ritual = player.f_8924_.m_129889_()
                    .m_136041_(new ResourceLocation("jujutsucraftaddon:bath_ritual"));
            if (ritual == null)
                return;
            // Stops unless every criterion of the ritual is done for this player.
            if (!player.m_8960_().m_135996_(ritual).m_8193_())
                return;
            ItemStack head = entity instanceof LivingEntity livingEntity
                    ? livingEntity.m_6844_(EquipmentSlot.HEAD)
                    : ItemStack.f_41583_;
            // A head item with no registry key ends the check before the wheel test.
            var key = ForgeRegistries.ITEMS.getKey(head.m_41720_());
            if (key == null)
                return;
            // Only a wheel whose skill205 adaptation has reached 100 counts.
            if (MahoragaAdaptation.wheel(head) && head.m_41784_().m_128459_("skill205") >= 100.0) {
                Advancement save = player.f_8924_.m_129889_()
                        .m_136041_(new ResourceLocation("jujutsucraftaddon:save_me_mahoraga"));
                if (save == null)
                    return;
                AdvancementProgress saveProgress = player.m_8960_().m_135996_(save);
                // Awards each remaining criterion, which completes the advancement; once it is
                // done, later summons change nothing.
                if (!saveProgress.m_8193_()) {
                    for (String criteria : saveProgress.m_8219_())
                        player.m_8960_().m_135988_(save, criteria);
                }
            }
        }
    }
}
