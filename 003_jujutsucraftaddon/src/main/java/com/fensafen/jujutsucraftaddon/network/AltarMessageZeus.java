/*
 * Carries one int page from client to server and, on the server thread, runs
 * ZeusTechniqueProcedure.executeMenuSkill for the sending player with that page. The int-reading
 * constructor and buffer fix the wire format as that single int. registerMessage hands the codec
 * and handler to the mod's network registry during common setup, so both sides must load this
 * class before the message can travel.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ZeusTechniqueProcedure;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageZeus {
   private final int page;

   public AltarMessageZeus(int page) {
      this.page = page;
   }

   public AltarMessageZeus(FriendlyByteBuf buffer) {
      this.page = buffer.readInt();
   }

   public static void buffer(AltarMessageZeus message, FriendlyByteBuf buffer) {
      buffer.writeInt(message.page);
   }

   /**
    * Runs on the network thread, so the work is queued for the main thread. A message received on
    * the client side is dropped, and a missing sender ends the task with no effect.
    */
   public static void handler(AltarMessageZeus message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         if (!context.getDirection().getReceptionSide().isServer()) {
            return;
         } else {
            ServerPlayer entity = context.getSender();
            if (entity != null) {
               pressAction(entity, message.page);
            }

         }
      });
      context.setPacketHandled(true);
   }

   /**
    * The null check lets server code other than the packet handler call this directly.
    */
   public static void pressAction(Player entity, int page) {
      if (entity != null) {
         ZeusTechniqueProcedure.executeMenuSkill(entity, page);
      }
   }

   @SubscribeEvent
   public static void registerMessage(FMLCommonSetupEvent event) {
      JujutsucraftaddonMod.addNetworkMessage(AltarMessageZeus.class, AltarMessageZeus::buffer, AltarMessageZeus::new, AltarMessageZeus::handler);
   }
}
