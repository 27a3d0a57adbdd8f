/*
 * Hooks every swing of a living entity holding a HitenItem and, with about a 2.5% chance per swing
 * and no COOLDOWN_TIME effect, calls DismantleCutNerfed. SukunaPerfectEntity and
 * SukunaFushiguroEntity qualify by type alone. Any other entity qualifies only if its addon Clans
 * value is "Sukuna" and its base PlayerCurseTechnique2 equals 1.0.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.DismantleCutNerfed;

import java.util.Objects;

import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.item.HitenItem;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class HitenItemMixin {
   /**
    * Targets only the two-argument swing, which the one-argument swing delegates to. There is no
    * side check, so this runs on each swing on either side.
    */
   @Inject(
      method = {"swing(Lnet/minecraft/world/InteractionHand;Z)V"},
      at = {@At("HEAD")}
   )
   private void onSwing(CallbackInfo ci) {
      LivingEntity entity = (LivingEntity)(Object)this;
      boolean sukuna = false;
      // Missing capabilities fall back to freshly built PlayerVariables, so entities without them
      // are judged on default values.
      if (((JujutsucraftaddonModVariables.PlayerVariables)entity.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans.equals("Sukuna") && ((JujutsucraftModVariables.PlayerVariables)entity.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 1.0) {
         sukuna = true;
      }

      ItemStack mainHandItem = entity.m_21205_();
      if (mainHandItem.m_41720_() instanceof HitenItem) {
         // The two Sukuna entity types skip the clan check and take the else branch, which rolls
         // with no sukuna requirement.
         if (!(entity instanceof SukunaPerfectEntity) && !((Object)entity instanceof SukunaFushiguroEntity)) {
            // The roll succeeds roughly one swing in forty, and the cooldown test keeps it from
            // firing while COOLDOWN_TIME is present.
            if (sukuna && Math.random() < 0.02500000037252903 && !entity.m_21023_(Objects.requireNonNull((MobEffect)JujutsucraftModMobEffects.COOLDOWN_TIME.get()))) {
               DismantleCutNerfed.execute(entity.m_9236_(), entity);
            }
         } else if (Math.random() < 0.02500000037252903 && !entity.m_21023_(Objects.requireNonNull((MobEffect)JujutsucraftModMobEffects.COOLDOWN_TIME.get()))) {
            DismantleCutNerfed.execute(entity.m_9236_(), entity);
         }
      }
   }
}
