/*
 * Holds the latest target info received from the server in a volatile field, and resets it to
 * TargetInfo.empty() when the client logs out.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.network.AdminGojoTargetInfoMessage;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

@OnlyIn(Dist.CLIENT)
public final class AdminGojoTargetClientState {
   private static volatile AdminGojoTargetInfoMessage.TargetInfo current = AdminGojoTargetInfoMessage.TargetInfo.empty();
   private static boolean registered;

   private AdminGojoTargetClientState() {
   }

   public static void register() {
      // Guards against adding the logout listener twice if register() is called again.
      if (registered) {
         return;
      }
      registered = true;
      MinecraftForge.EVENT_BUS.addListener(AdminGojoTargetClientState::onLoggingOut);
   }

   public static void receive(AdminGojoTargetInfoMessage.TargetInfo info) {
      // Null is stored as TargetInfo.empty(), so a null message never leaves current() returning
      // null.
      current = info == null ? AdminGojoTargetInfoMessage.TargetInfo.empty() : info;
   }

   public static AdminGojoTargetInfoMessage.TargetInfo current() {
      return current;
   }

   private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
      current = AdminGojoTargetInfoMessage.TargetInfo.empty();
   }
}
