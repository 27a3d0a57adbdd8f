package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.DismantleCutNerfed;

import java.util.Objects;

import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.item.HitenItem;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives a 2.5% chance to fire DismantleCutNerfed when an entity holding a HitenItem swings
 * and has no cooldown. Applies to Sukuna entities and to Sukuna-clan users whose second
 * technique is 1.
 */
@Mixin(LivingEntity.class)
public abstract class HitenItemMixin {

    /**
     * Targets only the two-argument swing, which the one-argument swing delegates to. This
     * runs at the head of each swing of every LivingEntity.
     */
    @Inject(method = "swing(Lnet/minecraft/world/InteractionHand;Z)V", at = @At("HEAD"))
    private void onSwing(CallbackInfo ci) {
        LivingEntity thisEntity = (LivingEntity) (Object) this;

        // Detect a Sukuna-clan user whose second technique is 1
        boolean isSukunaClan = false;
        // Entities without either capability are judged on fresh default instances.
        var jjkuVars = thisEntity.getCapability(
                Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        var jjcVars = thisEntity.getCapability(
                Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // PlayerCurseTechnique2 is a double, compared exactly to 1.0.
        if (jjkuVars.Clans.equals("Sukuna") && jjcVars.PlayerCurseTechnique2 == 1.0) {
            isSukunaClan = true;
        }

        ItemStack mainHandItem = thisEntity.m_21205_();

        // Must be holding a HitenItem
        if (!(mainHandItem.m_41720_() instanceof HitenItem)) {
            return;
        }

        // Sukuna entities qualify whatever their clan or technique. The else-if gives each swing
        // at most one roll.
        if (thisEntity instanceof SukunaPerfectEntity || thisEntity instanceof SukunaFushiguroEntity) {
            // The float 0.025 widened to double, so a 2.5% chance per swing, and only while
            // COOLDOWN_TIME is absent.
            if (Math.random() < 0.02500000037252903D
                    && !thisEntity.m_21023_(Objects.requireNonNull(
                            JujutsucraftModMobEffects.COOLDOWN_TIME.get()))) {
                DismantleCutNerfed.execute(thisEntity.m_9236_(), thisEntity);
            }
        } else if (isSukunaClan) {
            // Sukuna-clan users get the same chance
            if (Math.random() < 0.02500000037252903D
                    && !thisEntity.m_21023_(Objects.requireNonNull(
                            JujutsucraftModMobEffects.COOLDOWN_TIME.get()))) {
                DismantleCutNerfed.execute(thisEntity.m_9236_(), thisEntity);
            }
        }
    }
}
