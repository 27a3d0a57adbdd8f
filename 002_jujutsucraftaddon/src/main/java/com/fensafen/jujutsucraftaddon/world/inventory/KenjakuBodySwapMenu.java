/*
 * Builds a container menu with no item slots for the player whose inventory opens it. It records
 * that player, the player's level and, when the opening buffer carries one, a block position. The
 * constructor reads the position and wraps it in a level access. The other members return fixed
 * values or hand back the slot map.
 */
package com.fensafen.jujutsucraftaddon.world.inventory;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMenus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class KenjakuBodySwapMenu extends AbstractContainerMenu implements java.util.function.Supplier<Map<Integer, Slot>> {
   /**
    * Static, so every instance of this menu shares this one map.
    */
   public static final HashMap<String, Object> guistate = new HashMap<>();
   @Nonnull
   public final Level world;
   @Nonnull
   public final Player entity;
   public int x;
   public int y;
   public int z;
   private ContainerLevelAccess access = ContainerLevelAccess.f_39287_;
   /**
    * Starts empty and nothing in this class adds to it; get() returns this same map, not a copy.
    */
   private final Map<Integer, Slot> customSlots = new HashMap<>();

   private final boolean bound = false;
   private final java.util.function.Supplier<Boolean> boundItemMatcher = null;
   private final Entity boundEntity = null;
   private final BlockEntity boundBlockEntity = null;

   public KenjakuBodySwapMenu(int id, @Nonnull Inventory inv, FriendlyByteBuf extraData) {
      super(JujutsucraftaddonModMenus.KENJAKU_BODY_SWAP.get(), id);
      this.entity = Objects.requireNonNull(inv.f_35978_);
      this.world = Objects.requireNonNull(inv.f_35978_.m_9236_());
      BlockPos pos = null;
      // With no buffer, x, y and z stay 0 and access keeps its default value.
      if (extraData != null) {
         pos = extraData.m_130135_();
         this.x = pos.m_123341_();
         this.y = pos.m_123342_();
         this.z = pos.m_123343_();
         // The access is built from the player's own level, so it always points into that level.
         this.access = ContainerLevelAccess.m_39289_(this.world, pos);
      }

   }

   /**
    * Returns true for every player and never checks the stored position.
    */
   public boolean m_6875_(@Nonnull Player player) {
      return true;
   }

   public ItemStack m_7648_(@Nonnull Player playerIn, int index) {
      return ItemStack.f_41583_;
   }

   public Map<Integer, Slot> get() {
      return this.customSlots;
   }
}
