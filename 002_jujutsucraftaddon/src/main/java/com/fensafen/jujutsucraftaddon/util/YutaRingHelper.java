/*
 * Checks and item handling for the player whose technique value is 5.0 in either slot. The checks
 * cover completion of the special-grade advancement, whether the inventory holds the ring item,
 * and whether a living rika or rika_2 whose OWNER_UUID matches the player exists in the player's
 * level. They also cover adding a ring to the inventory and taking a single-ring copy from a
 * stored stack.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import java.util.Objects;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared checks for Yuta's technique, his ring and Rika.
 */
public final class YutaRingHelper {

   private YutaRingHelper() {
   }

   public static boolean hasYutaCt(Entity entity) {
      JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .orElse(new JujutsucraftModVariables.PlayerVariables());
      return jjcVars.PlayerCurseTechnique == 5.0 || jjcVars.PlayerCurseTechnique2 == 5.0;
   }

   public static boolean hasSpecialGrade(ServerPlayer player) {
      // The advancement is not found when not loaded; that case returns false rather than
      // throwing.
      Advancement adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft:sorcerer_grade_special"));
      return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
   }

   public static boolean hasRing(Player player) {
      Item ringItem = Objects.requireNonNull((Item) JujutsucraftaddonModItems.YUTA_RING.get());
      // Compares against a fresh one-item ring stack, so any ring stack in the inventory counts.
      return player.m_150109_().m_36063_(new ItemStack(ringItem));
   }

   /** Whether a living Rika owned by this player (OWNER_UUID matches) exists in the player's level. */
   public static boolean hasOwnedRika(ServerPlayer player) {
      ServerLevel level = player.m_284548_();
      // Scans every entity in the level on each call. Unregistered types and dead entities are
      // skipped before the owner comparison.
      for (Entity entity : level.m_8583_()) {
         ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
         if (key == null)
            continue;
         String id = key.toString();
         if (!"jujutsucraft:rika".equals(id) && !"jujutsucraft:rika_2".equals(id))
            continue;
         if (!entity.m_6084_())
            continue;
         // The owner is matched as the player's UUID string against the stored string.
         if (player.m_20149_().equals(entity.getPersistentData().m_128461_("OWNER_UUID")))
            return true;
      }
      return false;
   }

   public static void giveRing(Player player) {
      Item ringItem = Objects.requireNonNull((Item) JujutsucraftaddonModItems.YUTA_RING.get());
      player.m_150109_().m_150079_(new ItemStack(ringItem));
   }

   @Nullable
   public static ItemStack extractStoredRing(ItemStack stored) {
      // Null, empty and non-ring stacks all yield null. Otherwise it returns a copy trimmed to
      // one, e.g. a stored stack of 3 gives 1 ring and the stored stack is left unchanged.
      if (stored != null && !stored.m_41619_()) {
         Item ringItem = Objects.requireNonNull((Item) JujutsucraftaddonModItems.YUTA_RING.get());
         if (stored.m_41720_() != ringItem)
            return null;
         ItemStack copy = stored.m_41777_();
         copy.m_41764_(1);
         return copy;
      }
      return null;
   }
}
