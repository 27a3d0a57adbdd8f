/*
 * Client-to-server button press from the technique changer screen, carrying a button id, the block
 * position of the open menu, and whether the second technique slot is targeted. On the server
 * thread, handleButtonAction acts only when the level check on that position passes and the
 * player's open container is a CTChangerMenu at exactly that position. Button 0 then goes to
 * TechniqueSelectionController.handleRandom and every other id to handleButton.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.selection.TechniqueSelectionController;
import com.fensafen.jujutsucraftaddon.util.JjkuPermissionUtil;
import com.fensafen.jujutsucraftaddon.world.inventory.CTChangerMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class CTChangerButtonMessage {
   private final int buttonID;
   private final int x;
   private final int y;
   private final int z;
   private final boolean selectSecondTechnique;

   /**
    * Reads fields in the same order buffer writes them: four ints, then a boolean.
    */
   public CTChangerButtonMessage(FriendlyByteBuf buffer) {
      this.buttonID = buffer.readInt();
      this.x = buffer.readInt();
      this.y = buffer.readInt();
      this.z = buffer.readInt();
      this.selectSecondTechnique = buffer.readBoolean();
   }

   public CTChangerButtonMessage(int buttonID, int x, int y, int z, boolean selectSecondTechnique) {
      this.buttonID = buttonID;
      this.x = x;
      this.y = y;
      this.z = z;
      this.selectSecondTechnique = selectSecondTechnique;
   }

   public static void buffer(CTChangerButtonMessage message, FriendlyByteBuf buffer) {
      buffer.writeInt(message.buttonID);
      buffer.writeInt(message.x);
      buffer.writeInt(message.y);
      buffer.writeInt(message.z);
      buffer.writeBoolean(message.selectSecondTechnique);
   }

   public static void handler(CTChangerButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         Player entity = context.getSender();
         if (entity != null) {
            handleButtonAction(entity, message.buttonID, message.x, message.y, message.z, message.selectSecondTechnique);
         }
      });
      context.setPacketHandled(true);
   }

   public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z, boolean selectSecondTechnique) {
      if (entity == null || entity.m_9236_().m_5776_()) {
         return;
      }
      Level world = entity.m_9236_();
      if (world.m_46805_(new BlockPos(x, y, z))) {
         // The press is ignored unless the open container is a CTChangerMenu whose x, y and z all
         // equal the packet's. A packet naming another position, or one arriving after that menu
         // was replaced, therefore returns without effect.
         if (!(entity.f_36096_ instanceof CTChangerMenu) || ((CTChangerMenu)entity.f_36096_).x != x || ((CTChangerMenu)entity.f_36096_).y != y || ((CTChangerMenu)entity.f_36096_).z != z) {
            return;
         }
         CTChangerMenu menu = (CTChangerMenu)entity.f_36096_;
         // For a menu flagged as the admin technique list, a player rejected by JjkuPermissionUtil
         // gets m_6915_ called and no selection runs.
         if (menu.isAdminTechniqueList() && JjkuPermissionUtil.rejectTechniqueList(entity)) {
            entity.m_6915_();
            return;
         }

         // Button 0 is reserved for the random pick; any other id is passed through unchanged,
         // along with the slot flag.
         if (buttonID == 0) {
            TechniqueSelectionController.handleRandom(entity, x, y, z, selectSecondTechnique);
         } else {
            TechniqueSelectionController.handleButton(entity, x, y, z, buttonID, selectSecondTechnique);
         }
      }
   }

   @SubscribeEvent
   public static void registerMessage(FMLCommonSetupEvent event) {
      JujutsucraftaddonMod.addNetworkMessage(CTChangerButtonMessage.class, CTChangerButtonMessage::buffer, CTChangerButtonMessage::new, CTChangerButtonMessage::handler);
   }
}
