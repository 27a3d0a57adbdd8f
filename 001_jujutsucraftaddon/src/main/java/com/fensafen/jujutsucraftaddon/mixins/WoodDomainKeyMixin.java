/*
 * When the wood technique is active, the domain expansion key becomes a decision for wood slot 20
 * or 21, followed by the native start procedure. The native key procedure is cancelled for every
 * entity with wood active, even one that then fails the player or advancement check.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.procedures.DomainExpansionOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;

import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DomainExpansionOnKeyPressedProcedure.class)
public abstract class WoodDomainKeyMixin {
    @Inject(method = "execute",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void wood$key(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!WoodTechnique.active(entity)) return;
        ci.cancel();
        if (!(entity instanceof ServerPlayer player) || !AdvancementHelper.canUseDomainExpansion(player)) return;
        // The m_6144_ state picks slot 21, which carries the cancel_domain label. Otherwise slot
        // 20, the Planks cast, is used.
        int slot = player.m_6144_() ? 21 : 20;
        // A true result from ChangeTechniqueTestProcedure ends the press without deciding or
        // starting anything.
        if (ChangeTechniqueTestProcedure.execute(world, x, y, z, entity, WoodTechnique.CT_ID, slot)) return;
        // For slot 21, both boolean flags are true, the cost is 0.0 and the translated
        // cancel_domain label is used. For slot 20, the flags are false, the cost is wood_domain's
        // vanillaCECost and the label is Domain Expansion: Planks.
        TechniqueDecideProcedure.execute(entity, slot == 21, slot == 21,
                slot == 21 ? 0.0 : AbilityRegistry.find("wood_domain").vanillaCECost(), WoodTechnique.CT_ID, slot,
                slot == 21 ? Component.m_237115_("jujutsu.technique.cancel_domain").getString() : "Domain Expansion: Planks");
        // The start procedure runs only after TechniqueDecideProcedure has been given the chosen
        // slot, cost and label.
        KeyStartTechniqueOnKeyPressedProcedure.execute(world, x, y, z, entity);
    }
}
